package com.zoho.zia.ziatalos.sdk.constants;

/**
 * The {@code APIConstants} class contains constants for the DataIntelligence SDK,
 * including environment configuration, authentication details, and HTTP settings.
 */
public class APIConstants {


    private APIConstants() {
    }

    public enum Service {
        CRM_INTELLIGENCE, DATA_INTELLIGENCE
    }

    /**
     * DataIntelligenceConstants.init chooses one of these values based on the CRM domain.
     */
    public enum Environment {
        DEV,
        LOCAL,
        IDC

    }

    /**
     * The {@code Http} class contains constants related to HTTP connection settings
     * such as connection timeout, socket timeout, and connection pool size.
     */
    public static final class Http {
        private Http() {
        }

        /**
         * The total, pool and per-route counts all share the same value of 800.
         */
        public static final int MAX_CONNECTIONS = 800;
        public static final int CONNECTION_POOL_SIZE = 800;
        public static final int CONNECTION_PER_ROUTE = 800;

        public static final int CONNECTION_TIMEOUT = 30000;
        public static final int CONNECTION_SOCKET_TIMEOUT = 30000;
        public static final int CONNECTION_REQUEST_TIMEOUT = 30000;
    }

    /**
     * The {@code Auth} class provides constants related to authentication,
     * such as client ID, client secret, access token, and refresh token.
     */
    public static final class Auth {
        private Auth() {
        }

        /**
         * These are parameter names, not credential values.
         */
        public static final String CLIENT_ID = "client_id";
        public static final String ACCESS_TOKEN = "access_token";
        public static final String CLIENT_SECRET = "client_secret";
        public static final String REFRESH_TOKEN = "refresh_token";
    }

    /**
     * The {@code URL} class contains URL-related constants,
     * specifically for endpoints used in the integration.
     */
    public static final class URL {
        private URL() {
        }

        /**
         * This path is appended to domain_CRM_INTELLIGENCE when requesting the OAuth token.
         */
        public static final String ZIATALOS_STRATUS_URL = "/crm/zia/ziaTalosStratusAction";
    }


    /**
     * The {@code ServiceDomain} class holds the domains of the different service endpoints,
     * including CRM Intelligence and Data Intelligence, and the remote service name.
     */
    public static final class ServiceDomain {

        private ServiceDomain() {
        }

        /**
         * These are public, mutable and null until setDomains runs. Any code can overwrite them
         * directly.
         */
        public static String domain_CRM_INTELLIGENCE = null;
        public static String domain_DATA_INTELLIGENCE_CPU = null;
        public static String domain_DATA_INTELLIGENCE_GPU = null;
        public static String domain_DATA_INTELLIGENCE_KITES = null;
        public static String remote_service_name = null;

        /**
         * Assigns all five fields together, so a null argument clears a domain set by an earlier
         * call.
         */
        public static void setDomains(String crmIntelligenceDomain, String dataIntelligenceCPUDomain, String dataIntelligenceGPUDomain, String dataIntelligenceKitesDomain, String remoteServiceName) {
            domain_CRM_INTELLIGENCE = crmIntelligenceDomain;
            domain_DATA_INTELLIGENCE_CPU = dataIntelligenceCPUDomain;
            domain_DATA_INTELLIGENCE_GPU = dataIntelligenceGPUDomain;
            domain_DATA_INTELLIGENCE_KITES = dataIntelligenceKitesDomain;
            remote_service_name = remoteServiceName;
        }
    }

}
