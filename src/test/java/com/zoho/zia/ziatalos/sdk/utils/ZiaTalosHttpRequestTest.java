/*
 * Checks that Builder.build refuses a request with no URL (InvalidUrlException) or with no HTTP
 * method (InvalidHttpMethodException).
 */
package com.zoho.zia.ziatalos.sdk.utils;

import com.zoho.zia.ziatalos.sdk.Exceptions;
import com.zoho.zia.ziatalos.sdk.HttpMethod;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertThrows;

class ZiaTalosHttpRequestTest {

    @Test
    void buildRefusesMissingUrlOrMethod() {
        assertThrows(Exceptions.InvalidUrlException.class, () -> new ZiaTalosHttpRequest.Builder().httpMethod(HttpMethod.GET).build());
        assertThrows(Exceptions.InvalidHttpMethodException.class, () -> new ZiaTalosHttpRequest.Builder().url("/text/api/x").build());
    }
}
