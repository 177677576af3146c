/*
 * Holds the socket timeout for ZiaTalos HTTP calls and turns it into an Apache HttpClient
 * RequestConfig, whose connect and connection-request timeouts come from fixed APIConstants
 * values.
 */
package com.zoho.zia.ziatalos.sdk.pojo;

import com.zoho.zia.ziatalos.sdk.constants.APIConstants;

import shaded.org.apache.http.client.config.RequestConfig;

public class RequestConfiguration {
	private int connectionSocketTimeout;

	public RequestConfiguration(int connectionSocketTimeout) {
		this.connectionSocketTimeout = connectionSocketTimeout;
	}

	public void setConnectionSocketTimeout(int connectionSocketTimeout) {
		this.connectionSocketTimeout = connectionSocketTimeout;
	}

	/**
	 * Only the socket timeout is taken from this instance.
	 */
	public RequestConfig build() {
		return RequestConfig.custom().setConnectTimeout(APIConstants.Http.CONNECTION_TIMEOUT)
				.setConnectionRequestTimeout(APIConstants.Http.CONNECTION_REQUEST_TIMEOUT).setSocketTimeout(this.connectionSocketTimeout).build();
	}

}
