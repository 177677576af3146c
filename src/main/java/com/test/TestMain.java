/*
 * Sends one GET request through the SDK. It sets the service domains, builds a request for a fixed
 * path, and then executes it. init must run first, because execute uses the client that init
 * creates.
 */
package com.test;

import com.zoho.zia.ziatalos.sdk.Exceptions;
import com.zoho.zia.ziatalos.sdk.HttpMethod;
import com.zoho.zia.ziatalos.sdk.ZiaTalosAPIService;
import com.zoho.zia.ziatalos.sdk.utils.ZiaTalosHttpRequest;

import java.io.IOException;

class TestMain {
    public static void main(String[] args) throws Exceptions.InvalidUrlException, IOException, Exceptions.InvalidHttpMethodException, Exceptions.DataIntelSignatureException {
        // This CRM domain contains neither "localzoho" nor "zoho", so the environment becomes DEV.
        ZiaTalosAPIService.init("http://localhost:8000", "http://localhost:8001");
        ZiaTalosHttpRequest.Builder builder = new ZiaTalosHttpRequest.Builder()
                .url("/text/api/aegis/secret_finder/get_results")
                .httpMethod(HttpMethod.GET);
        ZiaTalosHttpRequest req = new ZiaTalosHttpRequest(builder);
        ZiaTalosAPIService.execute(req);
    }
}
