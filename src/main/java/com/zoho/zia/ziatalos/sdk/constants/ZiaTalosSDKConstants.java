/*
 * Holds the project-relative path of the URL configuration XML file.
 */
package com.zoho.zia.ziatalos.sdk.constants;

public class ZiaTalosSDKConstants {

    private ZiaTalosSDKConstants() {

    }

    public static final String PATH_URL_CONFIG = "src/main/resources/conf/UrlConfig.xml";
}
