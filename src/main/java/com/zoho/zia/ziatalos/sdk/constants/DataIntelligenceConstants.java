package com.zoho.zia.ziatalos.sdk.constants;

import java.util.ArrayList;

/**
 * The {@code DataIntelligenceConstants} class contains constants related to the data intelligence module,
 * including environment mappings, authorization key, and specific routes for Kites integration.
 */
public class DataIntelligenceConstants {

    private DataIntelligenceConstants() {

    }

    public static final String AUTHORIZATION = "Authorization";

    /**
     * This is null until init or setEnv is called.
     */
    private static APIConstants.Environment env;

    /**
     * Public and mutable, filled once when the class loads. The entries are exact path strings,
     * with no domain, such as the secret_finder get_results path.
     */
    public static ArrayList<String> kitesMapping = new ArrayList<>();

    static {
        kitesMapping.add("/text/api/aegis/secret_finder/get_results");
        kitesMapping.add("/text/api/aegis/secret_finder/meta");

        kitesMapping.add("/image/api/ocr/perform_ocr");

        kitesMapping.add("/text/api/v1/singlemodulecreation1");

        kitesMapping.add("/numeric/api/reas/matchmaking/bs_network_matchmaking/bulk_training_api");
        kitesMapping.add("/numeric/api/reas/matchmaking/bs_network_matchmaking/new_attendee_creation_api");
        kitesMapping.add("/numeric/api/reas/matchmaking/bs_network_matchmaking/new_interaction_api");
        kitesMapping.add("/numeric/api/reas/matchmaking/bs_network_matchmaking/add_user_preferences_api");
        kitesMapping.add("/numeric/api/reas/matchmaking/bs_network_matchmaking/get_attendee_recommendations_api");
        kitesMapping.add("/numeric/api/reas/matchmaking/bs_network_matchmaking/attendee_deletion_api");
        kitesMapping.add("/numeric/api/reas/matchmaking/bs_network_matchmaking/event_deletion_api");
        kitesMapping.add("/numeric/api/reas/matchmaking/bs_network_matchmaking/org_deletion_api");
    }

    public static APIConstants.Environment getEnv() {
        return env;
    }

    public static void setEnv(APIConstants.Environment environment) {
        env = environment;
    }

    /**
     * Initializes the environment constant based on the CRM Intelligence domain.
     * Sets the environment to LOCAL, IDC, or DEV depending on the domain.
     */
    public static void init() {
        // The order of these checks matters. Any domain that matches the first substring also
        // matches the second, so swapping them would never select LOCAL. Any other domain falls
        // through to DEV.
        if (APIConstants.ServiceDomain.domain_CRM_INTELLIGENCE.contains("localzoho")) {
            setEnv(APIConstants.Environment.LOCAL);
        } else if (APIConstants.ServiceDomain.domain_CRM_INTELLIGENCE.contains("zoho")) {
            setEnv(APIConstants.Environment.IDC);
        } else {
            setEnv(APIConstants.Environment.DEV);
        }

    }
}
