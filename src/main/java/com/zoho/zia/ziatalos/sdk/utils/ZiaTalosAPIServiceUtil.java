/*
 * Sends ZiaTalos requests through a caller-supplied HttpClient after turning their relative path
 * into a full service URL. processRequest calls executeRequest, which runs setServiceProperties to
 * pick the domain and headers and then hands the request to a fresh ZiaTalosConnectionManager. A
 * request to a GPU path that comes back 502 or 503 is sent once more without the /gpu prefix.
 */
package com.zoho.zia.ziatalos.sdk.utils;

import com.adventnet.iam.security.SecurityUtil;
import com.zoho.zia.ziatalos.sdk.Exceptions;
import com.zoho.zia.ziatalos.sdk.constants.APIConstants;
import com.zoho.zia.ziatalos.sdk.constants.DataIntelligenceConstants;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import shaded.org.apache.http.HttpResponse;
import shaded.org.apache.http.client.HttpClient;
import shaded.org.apache.http.util.EntityUtils;

public class ZiaTalosAPIServiceUtil {

	private static final Logger LOGGER = Logger.getLogger(ZiaTalosAPIServiceUtil.class.getName());

	private ZiaTalosAPIServiceUtil() {
	//This is a utility class so making the constructor private
	}

    public static HttpResponse processRequest(ZiaTalosHttpRequest httpRequest, HttpClient httpClient) throws IOException, Exceptions.InvalidHttpMethodException, Exceptions.InvalidUrlException, Exceptions.DataIntelSignatureException {

        // httpRequest still holds the path without a domain here, because setServiceProperties
        // returns a newly built request, so the /gpu checks below test the relative path.
        HttpResponse response = executeRequest(httpRequest, httpClient);
		// Send request to CPU service when GPU service is 
		// unavailable - http error code 503 & 502
		if (APIConstants.ServiceDomain.domain_DATA_INTELLIGENCE_GPU != null && httpRequest.getUrl().startsWith("/gpu") && (response.getStatusLine().getStatusCode() == 503 || response.getStatusLine().getStatusCode() == 502)) {
			// Consuming the first entity releases its connection before the second call on the
			// same client.
			EntityUtils.consumeQuietly(response.getEntity());
			// Example: /gpu/text/api/x becomes /text/api/x, which setServiceProperties then routes
			// to the kites or CPU domain; only one such fallback is made.
			ZiaTalosHttpRequest internalRequest = new ZiaTalosHttpRequest.Builder(httpRequest).url(httpRequest.getUrl().replaceFirst("/gpu", "")).build();
			response = executeRequest(internalRequest, httpClient);
		}
		return response;
	}

    private static HttpResponse executeRequest(ZiaTalosHttpRequest httpRequest, HttpClient httpClient) throws IOException, Exceptions.InvalidHttpMethodException, Exceptions.InvalidUrlException, Exceptions.DataIntelSignatureException {

		ZiaTalosConnectionManager ziaTalosConnectionManager = getConnectionManager(httpClient);

		ZiaTalosHttpRequest request = setServiceProperties(httpRequest);

		LOGGER.log(Level.INFO, "Making HTTP {0} call to {1}", new Object[] {request.getHttpMethod(), request.getUrl()});

		HttpResponse response = ziaTalosConnectionManager.executeRequest(request);

		LOGGER.log(Level.INFO,"HTTP response status is {0}",
					new Object[]{response.getStatusLine().getStatusCode()});
		
		return response;
	}

	private static ZiaTalosConnectionManager getConnectionManager(HttpClient httpClient) {
		return new ZiaTalosConnectionManager(httpClient);
	}

	/**
	 * Maps the path prefix to a service. Any other path, including an already absolute URL, raises
	 * InvalidUrlException.
	 */
	private static APIConstants.Service getServiceType(String url) throws Exceptions.InvalidUrlException {

		if(url.startsWith("/numeric/api") || url.startsWith("/text/api") || url.startsWith("/image/api") || url.startsWith("/gpu")) {
			return APIConstants.Service.DATA_INTELLIGENCE;
		}
		if(url.startsWith("/crm/intelligence") || url.startsWith("/crm/zia")) {
			return APIConstants.Service.CRM_INTELLIGENCE;
		}
		throw new Exceptions.InvalidUrlException("Invalid URI path. Path not part of ZiaTalos service.");

	}

	private static ZiaTalosHttpRequest setServiceProperties(ZiaTalosHttpRequest httpRequest) throws Exceptions.InvalidUrlException, Exceptions.InvalidHttpMethodException, Exceptions.DataIntelSignatureException {

		APIConstants.Service serviceType = getServiceType(httpRequest.getUrl());

		// The remote_service_name header is added to httpRequest itself, before the Builder is
		// created from it.
		httpRequest.getRequestHeaders().put("remote_service_name",APIConstants.ServiceDomain.remote_service_name);

		ZiaTalosHttpRequest.Builder builder = new ZiaTalosHttpRequest.Builder(httpRequest);

		if (serviceType == APIConstants.Service.CRM_INTELLIGENCE){
			// CRM intelligence paths get only the domain prefix and no Authorization header.
			return builder.url(APIConstants.ServiceDomain.domain_CRM_INTELLIGENCE + httpRequest.getUrl()).build();

		} else {
			String dataIntelligenceDomain;
			// Kites is chosen only when its domain is set and the exact path is listed in
			// kitesMapping. Otherwise /gpu paths use the GPU domain when it is set, and everything
			// else goes to the CPU domain, including /gpu paths when no GPU domain is set.
			if (APIConstants.ServiceDomain.domain_DATA_INTELLIGENCE_KITES != null && DataIntelligenceConstants.kitesMapping.contains(httpRequest.getUrl())) {
				dataIntelligenceDomain = APIConstants.ServiceDomain.domain_DATA_INTELLIGENCE_KITES;
			}
			else {
				if (httpRequest.getUrl().startsWith("/gpu") && APIConstants.ServiceDomain.domain_DATA_INTELLIGENCE_GPU != null) {
					dataIntelligenceDomain = APIConstants.ServiceDomain.domain_DATA_INTELLIGENCE_GPU;
				}
				else {
					dataIntelligenceDomain = APIConstants.ServiceDomain.domain_DATA_INTELLIGENCE_CPU;
				}
			}
			builder.url(dataIntelligenceDomain + httpRequest.getUrl());

			// Outside DEV each data intelligence request is signed; a signing failure is rethrown
			// as DataIntelSignatureException with the cause attached.
			if (DataIntelligenceConstants.getEnv() != APIConstants.Environment.DEV) {
				try {
					builder.addHeader("Authorization", "SystemAuth " + SecurityUtil.sign());
				} catch (Exception e) {
					throw new Exceptions.DataIntelSignatureException("Failed to Generate ISC Signature", e);
				}
			}
			return builder.build();
		}

	}

}
