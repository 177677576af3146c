package com.zoho.zia.ziatalos.sdk.auth;

/**
 * The {@code CrmIntelAuthProvider} class holds the accessors for CRM Intelligence-specific
 * authentication values. All accessors currently return {@code null}.
 */
public class CrmIntelAuthProvider {


    /**
     * Private constructor: this class only exposes static accessors.
     */
    private CrmIntelAuthProvider() {

    }

    /**
     * Accessor for the Org OAuth token used with the CRM Intelligence service.
     *
     * @return always {@code null}.
     */
    public static String getOrgOAuthToken() {
        // All three accessors return null, so callers receive no token or signature.
        return null;
    }

    /**
     * Accessor for the ISC signature used with the CRM Intelligence service.
     *
     * @return always {@code null}.
     */
    public static String getISCSignature() {
        return null;
    }

    /**
     * Accessor for the User OAuth token used with the CRM Intelligence service.
     *
     * @return always {@code null}.
     */
    public static String getUserOAuthToken() {
        return null;
    }

}
