/*
 * Groups the SDK's checked exception types as static nested classes. Each one extends Exception
 * and offers a message-only constructor and a message-plus-cause constructor. Callers catch or
 * declare each type on its own, as the service's execute methods do for URL, HTTP method and
 * signature failures.
 */
package com.zoho.zia.ziatalos.sdk;

public class Exceptions {

    /**
     * The private constructor stops instantiation of the holder. The nested classes are static, so
     * they need no outer instance.
     */
    private Exceptions() {
    }

    /**
     * This is a checked exception, so any method that lets it escape must declare it.
     */
    public static class InvalidHttpMethodException extends Exception {
        public InvalidHttpMethodException(String message) {
            super(message);
        }

        /**
         * Passing the cause keeps the underlying throwable available through getCause, so its
         * stack trace survives the wrapping.
         */
        public InvalidHttpMethodException(String message, Throwable error) {
            super(message, error);
        }
    }

    public static class InvalidAuthenticationException extends Exception {
        public InvalidAuthenticationException(String message) {
            super(message);
        }

        public InvalidAuthenticationException(String message, Throwable error) {
            super(message, error);
        }
    }

    public static class InvalidUrlException extends Exception {
        public InvalidUrlException(String message) {
            super(message);
        }

        public InvalidUrlException(String message, Throwable error) {
            super(message, error);
        }
    }

    public static class InvalidArgumentException extends Exception {
        public InvalidArgumentException(String message) {
            super(message);
        }

        public InvalidArgumentException(String message, Throwable error) {
            super(message, error);
        }
    }

    /**
     * Both execute overloads of the API service declare this type, so every caller of execute must
     * handle it.
     */
    public static class DataIntelSignatureException extends Exception {
        public DataIntelSignatureException(String message) {
            super(message);
        }

        public DataIntelSignatureException(String message, Throwable error) {
            super(message, error);
        }
    }

    public static class DataIntelSignatureKeysException extends Exception {
        public DataIntelSignatureKeysException(String message) {
            super(message);
        }

        public DataIntelSignatureKeysException(String message, Throwable error) {
            super(message, error);
        }
    }

    public static class DataDeserializationException extends Exception {
        public DataDeserializationException(String message) {
            super(message);
        }

        public DataDeserializationException(String message, Throwable error) {
            super(message, error);
        }
    }

    public static class InitializationException extends Exception {
        public InitializationException(String message) {
            super(message);
        }

        public InitializationException(String message, Throwable error) {
            super(message, error);
        }
    }

}
