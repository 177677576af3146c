package com.zoho.zia.ziatalos.sdk;

/**
 * Enum representing different HTTP methods that can be used for requests.
 */
public enum HttpMethod {
    /**
     * Represents the GET HTTP method.
     */
    GET,
    /**
     * Represents the PUT HTTP method.
     */
    PUT,
    /**
     * Represents the HEAD HTTP method.
     */
    HEAD,
    /**
     * Represents the POST HTTP method.
     */
    POST,
    /**
     * Represents the DELETE HTTP method.
     */
    DELETE,
    /**
     * Represents the DELETE HTTP method with a request body.
     */
    DELETE_W_BODY
}
