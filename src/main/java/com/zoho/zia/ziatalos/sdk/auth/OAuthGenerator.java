package com.zoho.zia.ziatalos.sdk.auth;

import com.adventnet.iam.security.SecurityUtil;
import com.zoho.zia.ziatalos.sdk.constants.APIConstants;
import com.zoho.zia.ziatalos.sdk.constants.CRMIntelligenceConstants;
import com.zoho.zia.ziatalos.sdk.storage.StratusUtil;
import com.zoho.zia.ziatalos.sdk.utils.ZiaTalosUtils;

import java.net.URI;
import java.util.Arrays;
import java.util.Optional;
import java.util.logging.Logger;

import shaded.org.apache.http.client.utils.URIBuilder;
import shaded.org.json.JSONObject;

/**
 * Utility class for generating and validating OAuth access tokens.
 * This class provides methods to set and validate the access token for accessing the Stratus service.
 */
public class OAuthGenerator {


    private static final Logger LOGGER = Logger.getLogger(OAuthGenerator.class.getName());
    /**
     * This is one hour in milliseconds, counted from the token generation time reported by the
     * server.
     */
    private static final Long TOKEN_EXPIRE_TIME = 3600000L;
    private static String accessToken = null;
    /**
     * Zero means no token has been fetched yet, and isValidToken treats zero as invalid.
     */
    private static Long tokenGeneratedTime = 0L;


    /**
     * On an empty response or any Throwable, the previous token and time stay unchanged. Before
     * the first success that means a null token and a time of zero.
     */
    private static void setAccessToken() {
        try {
            URI uri = new URIBuilder(APIConstants.ServiceDomain.domain_CRM_INTELLIGENCE +
                    APIConstants.URL.ZIATALOS_STRATUS_URL).
                    setParameter(CRMIntelligenceConstants.ISC_SIGNATURE, SecurityUtil.sign()).
                    setParameter("action", "oauth_token").build();

            Optional<String> response = ZiaTalosUtils.HttpGet(uri, null);
            if (!response.isPresent()) {
                LOGGER.severe("Got empty response while trying to get oauth token, setting null token");
                return;
            }
           JSONObject jsonObject = new JSONObject(response.get());
           accessToken = jsonObject.getString("oauth_token");
           // The token and its time are assigned one after the other. If the time field is
           // missing, the new token is kept with the old time.
           tokenGeneratedTime = jsonObject.getLong("token_generated_time");
        } catch (Throwable th) {
            // Every error is logged and swallowed, so callers never see a failure from the fetch.
            LOGGER.severe("Exception while getting access token. Error :: " + th.getMessage() + " :: " + Arrays.toString(th.getStackTrace()));
        }
    }

    /**
     * Checks if the current access token is valid.
     * The token is considered valid if it was generated recently and is still within its expiration time.
     *
     * @return {@code true} if the access token is valid, otherwise {@code false}.
     */
    public static Boolean isValidToken() {
        // The check keeps a one-second margin before expiry. For example, a token generated at T
        // counts as valid until T + 3,599,000 ms.
        return tokenGeneratedTime > 0 &&
                (System.currentTimeMillis() + 1000) <= (tokenGeneratedTime + TOKEN_EXPIRE_TIME);
    }


    /**
     * Sets the access token for the Stratus service.
     * This method retrieves the access token by calling {@code setAccessToken()} and then applies it to the Stratus service.
     *
     * @return always {@code true}.
     */
    public static Boolean setStratusAccessToken() {
        setAccessToken();
        // Passes on whatever token is held. If the fetch failed, this is the older token or null,
        // yet the method still returns true.
        StratusUtil.setAccessToken(accessToken);
        return true;
    }

}
