/*
 * Two static helpers send a single PUT or GET on a client that lives only for that call. Both log
 * the status line, and on any failure log the path, message and stack trace at SEVERE before
 * rethrowing. HttpPut hands back the whole response with its body buffered, while HttpGet returns
 * only the body text and only for status 200.
 */
package com.zoho.zia.ziatalos.sdk.utils;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

import shaded.org.apache.http.HttpEntity;
import shaded.org.apache.http.HttpResponse;
import shaded.org.apache.http.client.methods.HttpGet;
import shaded.org.apache.http.client.methods.HttpPut;
import shaded.org.apache.http.entity.BufferedHttpEntity;
import shaded.org.apache.http.impl.client.CloseableHttpClient;
import shaded.org.apache.http.impl.client.HttpClients;
import shaded.org.apache.http.util.EntityUtils;

/**
 * One-off calls. Each builds a fresh default client, independent of the pooled client and timeouts
 * in ZiaTalosHttpClient, and closes it before returning.
 */
public class ZiaTalosUtils {

    private static final Logger LOGGER = Logger.getLogger(ZiaTalosUtils.class.getName());

    /**
     * Returns the response for any status code, its entity read into memory before the client is
     * closed. Null headers are skipped.
     */
    public static HttpResponse HttpPut(URI uri, Map<String, String> headers, HttpEntity body) throws IOException{
        // try-with-resources closes the client on return and on failure alike, which is why the
        // entity is buffered below before returning.
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {

            HttpPut request = new HttpPut(uri);

            request.setEntity(body);
            if(headers != null){
                headers.forEach(request::setHeader);
            }

            HttpResponse response = httpClient.execute(request);
            LOGGER.info(String.format("HttpPut call returned %s response with status code %d", response.getStatusLine(), response.getStatusLine().getStatusCode()));
            if (response.getEntity() != null) {
                // BufferedHttpEntity keeps the body in memory when it cannot be reread, so the
                // caller can still read it after the client closes.
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
            return response;

        } catch (Throwable e) {
            LOGGER.severe(
                    String.format(
                            "Exception while making HTTP GET call to %s. Error :: %s :: %s.",
                            uri.getRawPath(),
                            e.getMessage(),
                            Arrays.toString(e.getStackTrace())
                    )
            );
            throw e;
        }
    }

    /**
     * Returns the body text only for status 200; any other status, 201 or 204 included, gives an
     * empty Optional without reading the body.
     */
    public static Optional<String> HttpGet(URI uri, Map<String, String> headers) throws IOException {
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {

            HttpGet request = new HttpGet(uri);

            if(headers != null){
                headers.forEach(request::setHeader);
            }

            HttpResponse response = httpClient.execute(request);
            LOGGER.info(String.format("HttpGet call returned %s response with status code %d", response.getStatusLine(), response.getStatusLine().getStatusCode()));
            if (response.getStatusLine().getStatusCode() == 200) {
                // Read here, while the client is still open.
                return Optional.of(EntityUtils.toString(response.getEntity()));
            }

        } catch (Throwable e) {
            LOGGER.severe(
                    String.format(
                            "Exception while making HTTP GET call to %s. Error :: %s :: %s.",
                            uri.getRawPath(),
                            e.getMessage(),
                            Arrays.toString(e.getStackTrace())
                    )
            );
            throw e;
        }
        return Optional.empty();
    }
}
