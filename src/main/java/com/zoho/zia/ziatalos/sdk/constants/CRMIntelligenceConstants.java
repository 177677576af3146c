package com.zoho.zia.ziatalos.sdk.constants;

/**
 * This class contains constants used for CRM Intelligence API authentication and communication.
 */
public class CRMIntelligenceConstants {

    private CRMIntelligenceConstants() {

    }

    /**
     * Query parameter name under which the signed value is sent with the OAuth token request.
     */
    public static final String ISC_SIGNATURE = "iscsignature";
    public static final String AUTHORIZATION_KEY = "Authorization";
    public static final String AUTHORIZATION_VALUE = "Zoho-oauthtoken";
}
