package com.zoho.zia.ziatalos.sdk.pojo;

import shaded.org.apache.http.client.config.RequestConfig;

public class RequestConfiguration {
	private int connectionSocketTimeout;

	public RequestConfiguration(int connectionSocketTimeout) {
		this.connectionSocketTimeout = connectionSocketTimeout;
	}

	public void setConnectionSocketTimeout(int connectionSocketTimeout) {
		this.connectionSocketTimeout = connectionSocketTimeout;
	}

	public RequestConfig build() {
		return RequestConfig.custom().setConnectTimeout(30 * 1000)
				.setConnectionRequestTimeout(30 * 1000).setSocketTimeout(this.connectionSocketTimeout).build();
	}

}
