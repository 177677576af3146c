/*
 * Carries the URL, method, content type, query parameters, headers and body data of one request,
 * filled in through the nested Builder and read by ZiaTalosConnectionManager when it forms the
 * Apache request. build() rejects a missing URL or method. The maps are passed by reference, never
 * copied, so a builder and every request it built share the same parameter and header maps.
 */
package com.zoho.zia.ziatalos.sdk.utils;

import com.zoho.zia.ziatalos.sdk.Exceptions;
import com.zoho.zia.ziatalos.sdk.HttpMethod;

import java.util.HashMap;
import java.util.Map;

import shaded.org.apache.http.entity.ContentType;

/**
 * JAVA Bean class which holds all the required parameters to form a Http Request.
 */
public class ZiaTalosHttpRequest {

    private final String url;
    private final HttpMethod httpMethod;
    /**
     * May stay null for GET, HEAD and DELETE, which never read it.
     */
    private final ContentType contentType;
    private final Map<String, String> requestParams;
    private final Map<String, String> requestHeaders;
    /**
     * Its required type depends on contentType: a File, FileInputStream or Map for multipart, a
     * File for octet-stream, JSON text for form-urlencoded.
     */
    private final Object data;

    /**
     * Copies the builder's fields without validation; only build() checks them.
     */
    public ZiaTalosHttpRequest(Builder builder) {
        this.url = builder.url;
        this.httpMethod = builder.httpMethod;
        this.contentType = builder.contentType;
        this.requestParams = builder.requestParams;
        this.requestHeaders = builder.requestHeaders;
        this.data = builder.data;
    }

    public String getUrl() {
        return url;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public Object getData() {
        return data;
    }

    public Map<String, String> getRequestParams() {
        return requestParams;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public static class Builder {
        private String url;
        private HttpMethod httpMethod;
        private ContentType contentType;
        private Map<String, String> requestParams;
        private Map<String, String> requestHeaders;
        private Object data;

        /**
         * Both maps start empty so addHeader and addRequestParam work without a prior set call.
         */
        public Builder() {
            this.requestParams = new HashMap<>();
            this.requestHeaders = new HashMap<>();
        }

        /**
         * The copy reuses the request's maps, so addHeader or addRequestParam here also changes
         * the original request.
         */
        public Builder(ZiaTalosHttpRequest request) {
            this.url = request.getUrl();
            this.httpMethod = request.getHttpMethod();
            this.contentType = request.getContentType();
            this.requestParams = request.getRequestParams();
            this.requestHeaders = request.getRequestHeaders();
            this.data = request.getData();
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder httpMethod(HttpMethod method) {
            this.httpMethod = method;
            return this;
        }

        public Builder contentType(ContentType contentType) {
            this.contentType = contentType;
            return this;
        }

        /**
         * The given map is stored, not copied; passing null makes addHeader and the executor's
         * header loop throw NullPointerException.
         */
        public Builder setHeaders(Map<String, String> headers) {
            this.requestHeaders = headers;
            return this;
        }

        public Builder addHeader(String key, String value) {
            this.requestHeaders.put(key, value);
            return this;
        }

        /**
         * As with setHeaders, a null map breaks addRequestParam and the executor's isEmpty check.
         */
        public Builder setRequestParams(Map<String, String> requestParams) {
            this.requestParams = requestParams;
            return this;
        }

        public Builder addRequestParam(String key, String value) {
            this.requestParams.put(key, value);
            return this;
        }

        public Builder data(Object data) {
            this.data = data;
            return this;
        }

        /**
         * Only url and method are checked. contentType is not checked, yet the executor reads it
         * for POST, PUT and DELETE_W_BODY.
         */
        public ZiaTalosHttpRequest build() throws Exceptions.InvalidUrlException, Exceptions.InvalidHttpMethodException {
            ZiaTalosHttpRequest request = new ZiaTalosHttpRequest(this);
            this.validateHttpRequest(request);
            return request;
        }

        /**
         * Public, so a request made through the constructor directly can be checked the same way.
         */
        public void validateHttpRequest(ZiaTalosHttpRequest request) throws Exceptions.InvalidUrlException, Exceptions.InvalidHttpMethodException {
            if (request.getUrl() == null) {
                throw new Exceptions.InvalidUrlException("The Http URL cannot be null");
            }
            if (request.getHttpMethod() == null) {
                throw new Exceptions.InvalidHttpMethodException("The Http method cannot be null");
            }
        }
    }
}
