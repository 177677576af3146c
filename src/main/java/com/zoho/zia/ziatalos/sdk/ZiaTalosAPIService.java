package com.zoho.zia.ziatalos.sdk;

import com.adventnet.iam.IAMProxy;
import com.zoho.zia.ziatalos.sdk.constants.APIConstants;
import com.zoho.zia.ziatalos.sdk.constants.DataIntelligenceConstants;
import com.zoho.zia.ziatalos.sdk.pojo.RequestConfiguration;
import com.zoho.zia.ziatalos.sdk.storage.StratusUtil;
import com.zoho.zia.ziatalos.sdk.utils.ZiaTalosAPIServiceUtil;
import com.zoho.zia.ziatalos.sdk.utils.ZiaTalosHttpClient;
import com.zoho.zia.ziatalos.sdk.utils.ZiaTalosHttpRequest;

import java.io.IOException;

import shaded.org.apache.http.HttpResponse;
import shaded.org.apache.http.client.HttpClient;

/**
 * The {@code ZiaTalosAPIService} class provides methods to initialize and execute API requests.
 * This class is responsible for setting up the HTTP client and processing HTTP requests.
 */
public class ZiaTalosAPIService {

    /**
     * This is set only by init. Until init runs it is null, and the one-argument execute passes it
     * along as is.
     */
    private static HttpClient httpClient;

    private ZiaTalosAPIService() {

    }

    /**
     * Initializes the domains for calling services.
     * This method sets up the default service domains to be used for API requests.
     *
     * @param crmIntelligenceDomain The domain for CRM Intelligence services.
     * @param dataIntelligenceCommonDomain The domain for common Data Intelligence services.
     */
    public static void init(String crmIntelligenceDomain, String dataIntelligenceCommonDomain) {
        // Delegates to the four-argument init with no GPU domain and the default Kites domain.
        init(crmIntelligenceDomain, dataIntelligenceCommonDomain, null, "https://ml-lab.platform.example");
    }

    /**
     * Initializes the domains for services with GPU, CPU, and CRM Intelligence domains.
     * This method sets up specific service domains for various Data Intelligence services.
     *
     * @param crmIntelligenceDomain The domain for CRM Intelligence services.
     * @param dataIntelligenceCommonDomain The domain for common Data Intelligence services.
     * @param dataIntelligenceGPUDomain The domain for GPU-specific Data Intelligence services.
     */
    public static void init(String crmIntelligenceDomain, String dataIntelligenceCommonDomain, String dataIntelligenceGPUDomain) {
        init(crmIntelligenceDomain, dataIntelligenceCommonDomain, dataIntelligenceGPUDomain, "https://ml-lab.platform.example");
    }

    /**
     * Initializes the domains for services with GPU, CPU, CRM Intelligence, and Kites domains.
     * This method sets up specific service domains for various Data Intelligence and Kites services.
     *
     * @param crmIntelligenceDomain The domain for CRM Intelligence services.
     * @param dataIntelligenceCPUDomain The domain for CPU-specific Data Intelligence services.
     * @param dataIntelligenceGPUDomain The domain for GPU-specific Data Intelligence services.
     * @param dataIntelligenceKitesDomain The domain for Kites Data Intelligence services.
     */
    public static void init(String crmIntelligenceDomain, String dataIntelligenceCPUDomain, String dataIntelligenceGPUDomain, String dataIntelligenceKitesDomain) {
        // This must run first. DataIntelligenceConstants.init reads domain_CRM_INTELLIGENCE and
        // throws a NullPointerException while it is still null.
        APIConstants.ServiceDomain.setDomains(crmIntelligenceDomain, dataIntelligenceCPUDomain, dataIntelligenceGPUDomain, dataIntelligenceKitesDomain, IAMProxy.getServiceName());
        // The environment is derived from the CRM domain, so a null CRM domain fails here.
        DataIntelligenceConstants.init();
        StratusUtil.init();
        // Each call to init replaces the shared client and overwrites all five domains, including
        // with nulls.
        httpClient = ZiaTalosHttpClient.getHttpClient();
    }

    /**
     * Executes the provided HTTP request using the default HTTP client.
     *
     * @param httpRequest The HTTP request to be executed.
     * @return The HTTP response received from the server.
     * @throws IOException If an I/O error occurs.
     * @throws Exceptions.InvalidHttpMethodException If the HTTP method is invalid.
     * @throws Exceptions.InvalidUrlException If the URL is invalid.
     * @throws Exceptions.DataIntelSignatureException If there is an error with the Data Intelligence signature.
     */
    public static HttpResponse execute(ZiaTalosHttpRequest httpRequest) throws IOException, Exceptions.InvalidHttpMethodException, Exceptions.InvalidUrlException, Exceptions.DataIntelSignatureException {
        // Uses the shared client stored by init, so init must have been called first.
        return ZiaTalosAPIServiceUtil.processRequest(httpRequest, httpClient);
    }

    /**
     * Executes the provided HTTP request using a configured HTTP client based on the provided request configuration.
     *
     * @param httpRequest The HTTP request to be executed.
     * @param requestConfiguration The configuration to be used for the HTTP request.
     * @return The HTTP response received from the server.
     * @throws Exceptions.InvalidUrlException If the URL is invalid.
     * @throws IOException If an I/O error occurs.
     * @throws Exceptions.InvalidHttpMethodException If the HTTP method is invalid.
     * @throws Exceptions.DataIntelSignatureException If there is an error with the Data Intelligence signature.
     */
    public static HttpResponse execute(ZiaTalosHttpRequest httpRequest, RequestConfiguration requestConfiguration) throws Exceptions.InvalidUrlException, IOException, Exceptions.InvalidHttpMethodException, Exceptions.DataIntelSignatureException {
        // Builds a client from the given configuration for this call instead of using the shared
        // one.
        return ZiaTalosAPIServiceUtil.processRequest(httpRequest, ZiaTalosHttpClient.getHttpClient(requestConfiguration));
    }
}
