/*
 * Holds the status, length, content type, data and headers of one response, set through the nested
 * Builder; the fields are public final and also reachable by getters.
 */
package com.zoho.zia.ziatalos.sdk.utils;

import java.util.HashMap;
import java.util.Map;

import shaded.org.apache.http.entity.ContentType;

/**
 * JAVA Bean class which holds the HTTP response of a Http Request.
 */
public class ZiaTalosHttpResponse {

    public final Object data;
    public final int statusCode;
    /**
     * An int, so a length beyond Integer.MAX_VALUE bytes cannot be held here.
     */
    public final int contentLength;
    public final ContentType contentType;
    public final Map<String, String> responseHeaders;

    public ZiaTalosHttpResponse(Builder builder) {
        this.statusCode = builder.statusCode;
        this.contentLength = builder.contentLength;
        this.contentType = builder.contentType;
        this.data = builder.data;
        this.responseHeaders = builder.responseHeaders;
    }

    public Object getData() {
        return data;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public int getContentLength() {
        return contentLength;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    public static class Builder {
        private int statusCode;
        private int contentLength;
        private ContentType contentType;
        private Object data;
        private Map<String, String> responseHeaders;

        /**
         * Unset values default to 0 for status code and content length and to null for content
         * type and data; headers start as an empty map so addHeader works at once.
         */
        public Builder() {
            this.responseHeaders = new HashMap<>();
        }

        public Builder statusCode(int statusCode) {
            this.statusCode = statusCode;
            return this;
        }

        public Builder contentLength(int contentLength) {
            this.contentLength = contentLength;
            return this;
        }

        public Builder data(Object data) {
            this.data = data;
            return this;
        }

        public Builder contentType(ContentType contentType) {
            this.contentType = contentType;
            return this;
        }

        /**
         * The map is stored, not copied, so it is shared with any response built afterwards; null
         * makes addHeader throw NullPointerException.
         */
        public Builder setHeaders(Map<String, String> headers) {
            this.responseHeaders = headers;
            return this;
        }

        public Builder addHeader(String key, String value) {
            this.responseHeaders.put(key, value);
            return this;
        }

        /**
         * No checks: a builder with nothing set yields status code 0.
         */
        public ZiaTalosHttpResponse build() {
            return new ZiaTalosHttpResponse(this);
        }
    }
}
