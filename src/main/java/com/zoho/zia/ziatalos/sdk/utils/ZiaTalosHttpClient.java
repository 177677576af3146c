/*
 * Builds Apache HttpClient instances, each backed by its own new pooling connection manager whose
 * size limits come from APIConstants; the default request config sets the timeouts unless the
 * caller passes a RequestConfiguration.
 */
package com.zoho.zia.ziatalos.sdk.utils;

import com.zoho.zia.ziatalos.sdk.constants.APIConstants;
import com.zoho.zia.ziatalos.sdk.pojo.RequestConfiguration;

import shaded.org.apache.http.client.HttpClient;
import shaded.org.apache.http.client.config.RequestConfig;
import shaded.org.apache.http.impl.client.HttpClients;
import shaded.org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class ZiaTalosHttpClient {

    /**
     * Private so the class is used only through its static factories.
     */
    private ZiaTalosHttpClient() {

    }

    /**
     * 30 s each for connecting, leasing a pooled connection and waiting between socket reads.
     */
    private static RequestConfig getRequestConfiguration() {
        return RequestConfig.custom()
                .setConnectTimeout(APIConstants.Http.CONNECTION_TIMEOUT)
                .setConnectionRequestTimeout(APIConstants.Http.CONNECTION_REQUEST_TIMEOUT)
                .setSocketTimeout(APIConstants.Http.CONNECTION_SOCKET_TIMEOUT)
                .build();
    }

    private static PoolingHttpClientConnectionManager getConnectionManager() {
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        // Limits both the pool as a whole and the connections to any single route.
        connectionManager.setMaxTotal(APIConstants.Http.MAX_CONNECTIONS);
        connectionManager.setDefaultMaxPerRoute(APIConstants.Http.CONNECTION_PER_ROUTE);
        return connectionManager;
    }

    /**
     * Each call creates a new pool, so separate clients share no connections; pooling helps only
     * when one returned client is reused.
     */
    public static HttpClient getHttpClient() {
        return HttpClients
                .custom()
                .setConnectionManager(getConnectionManager())
                .setDefaultRequestConfig(getRequestConfiguration())
                .build();
    }

    /**
     * Only the timeouts differ: requestConfiguration.build() replaces the constant-based config,
     * while the pool sizes stay the same.
     */
    public static HttpClient getHttpClient(RequestConfiguration requestConfiguration) {
        return HttpClients
                .custom()
                .setConnectionManager(getConnectionManager())
                .setDefaultRequestConfig(requestConfiguration.build())
                .build();
    }
}
