/*
 * Fetches objects from Stratus storage over HTTP. init must run first: it asks the CRM
 * intelligence service for the resource domain template and has OAuthGenerator fetch an access
 * token, and getObject refuses to run unless both steps succeeded. getObject fills the template
 * with the bucket and key, sends an authenticated GET, and turns a 200 body into a string, a byte
 * array or a deserialized object. Almost every failure is logged and answered with the caller's
 * default value rather than thrown.
 */
package com.zoho.zia.ziatalos.sdk.storage;

import com.adventnet.iam.security.SecurityUtil;
import com.zoho.zia.ziatalos.sdk.Exceptions;
import com.zoho.zia.ziatalos.sdk.auth.OAuthGenerator;
import com.zoho.zia.ziatalos.sdk.constants.APIConstants;
import com.zoho.zia.ziatalos.sdk.utils.ObjectSerializerUtil;
import com.zoho.zia.ziatalos.sdk.utils.ZiaTalosUtils;

import java.net.URI;
import java.util.Arrays;
import java.util.Optional;
import java.util.logging.Logger;

import shaded.com.google.common.io.ByteStreams;
import shaded.org.apache.commons.io.IOUtils;
import shaded.org.apache.http.client.methods.CloseableHttpResponse;
import shaded.org.apache.http.client.methods.HttpGet;
import shaded.org.apache.http.client.utils.URIBuilder;
import shaded.org.apache.http.impl.client.CloseableHttpClient;
import shaded.org.apache.http.impl.client.HttpClients;
import shaded.org.json.JSONObject;

public class StratusUtil {

	private static final Logger LOGGER = Logger.getLogger(StratusUtil.class.getName());
	
	/**
	 * Static state shared by all callers: the token is sent as the Authorization header, the
	 * domain is a URL template holding bucket_name and key_name markers, and the flag gates
	 * getObject.
	 */
	private static String accessToken = "";
	private static String stratusResourceDomain = "";
	private static Boolean isStratusEnabled = false;
	
	/**
	 * Chooses how getObject decodes a 200 body: as text, as raw bytes, or as Java-serialized data.
	 */
	public enum ObjectType {
		StringObject,
		DataObject,
		FileObject;
	}
	
	public static void init() {
		// The && short-circuits, so no token is requested when the domain lookup fails; either
		// failure leaves the flag false.
		isStratusEnabled = setStratusDomains() && OAuthGenerator.setStratusAccessToken();
		LOGGER.info(String.format("Stratus Initialization status :: %b.", isStratusEnabled));
	}
	
	public static void setAccessToken(String accessToken) {
		StratusUtil.accessToken = accessToken;
	}
	
	private static Boolean setStratusDomains() {
		try {
			URI uri = new URIBuilder(APIConstants.ServiceDomain.domain_CRM_INTELLIGENCE + "/crm/zia/ziaTalosStratusAction")
					.setParameter("iscsignature", SecurityUtil.sign())
					.setParameter("action", "stratus_domains")
					.build();
			Optional<String> response = ZiaTalosUtils.HttpGet(uri, null);
			if (!response.isPresent()) {
				LOGGER.info("Unable to get stratus domain details from crmintelligence service, stratus will not be initialized");
				return false;
			}
			JSONObject jsonObject = new JSONObject(response.get());
			// Appends the key_name marker that getObject later replaces with the object key.
			stratusResourceDomain = String.format("%s/key_name", jsonObject.getString("stratus_resource_domain"));
			return true;
		}
		catch (Throwable ex) {
			LOGGER.severe(String.format("Exception while initializing stratus domain. Error :: %s :: %s.", ex.getMessage(), Arrays.toString(ex.getStackTrace())));
			return false;
		}
	}
	
	/**
	 * Returns the fetched object or defaultValue. T is unchecked, so the caller's type must match
	 * objectType (String for StringObject, byte[] for FileObject), or a ClassCastException appears
	 * at the call site.
	 */
	public static <T> T getObject(String bucketName, String keyName, String versionId, ObjectType objectType, Boolean retry, T defaultValue) throws Exceptions.InvalidArgumentException, Exceptions.InitializationException {
		if (!isStratusEnabled) {
			throw new Exceptions.InitializationException("Stratus not enabled during ziatalos initialization");
		}
		if (bucketName == null || keyName == null || defaultValue == null)  {
			Exceptions.InvalidArgumentException invalidArgumentException = new Exceptions.InvalidArgumentException(String.format("Provide valid input arguments, bucketName :: %s, keyName :: %s, defaultValue :: %s", bucketName, keyName, defaultValue));
			LOGGER.severe(invalidArgumentException.getMessage());
			throw invalidArgumentException;
		}
		// DataObject requires a default whose class name contains java.lang., so for example
		// Integer passes and java.util.HashMap is rejected.
		if (objectType == ObjectType.DataObject && !defaultValue.getClass().getName().contains("java.lang.")) {
			Exceptions.InvalidArgumentException invalidArgumentException = new Exceptions.InvalidArgumentException(String.format("Only java.lang.* packages are supported under DataObject, %s is not supported.", defaultValue.getClass().getName()));
			LOGGER.severe(invalidArgumentException.getMessage());
			throw invalidArgumentException;
		}
		try {
			if (!OAuthGenerator.isValidToken()) {
				OAuthGenerator.setStratusAccessToken();
			}
			try(CloseableHttpClient httpClient = HttpClients.createDefault()){
				// Example: bucket reports with a remote service name of CRM puts reports-crm in
				// place of bucket_name; any marker absent from the template is left untouched.
				URIBuilder uriBuilder = new URIBuilder(stratusResourceDomain.replace("bucket_name", String.format("%s-%s", bucketName, APIConstants.ServiceDomain.remote_service_name.toLowerCase())).replace("key_name", keyName)); 
				if (versionId != null) {
					uriBuilder.setParameter("versionId", versionId);
				}
				HttpGet request = new HttpGet(uriBuilder.build());
				request.setHeader("Authorization", "Zoho-oauthtoken ".concat(accessToken));
				LOGGER.info(String.format("Making Stratus HttpGet call for %s", request.getURI()));
				CloseableHttpResponse response = httpClient.execute(request);
				LOGGER.info(String.format("Stratus HttpGet call returned %s response with status code %d", response.getStatusLine(), response.getStatusLine().getStatusCode()));
				// The recursive call passes retry=false, so a second 401 falls through to the
				// default instead of looping.
				if (response.getStatusLine().getStatusCode() == 401 && retry) {
					LOGGER.info("AccessToken expired, getting new token and retrying same api");
					OAuthGenerator.setStratusAccessToken();
					return getObject(bucketName, keyName, versionId, objectType, false, defaultValue);
				}
				if (response.getStatusLine().getStatusCode() == 200) {
					try {
						switch (objectType) {
							case DataObject:
								return (T)ObjectSerializerUtil.deserialize(IOUtils.toByteArray(response.getEntity().getContent()));
							case StringObject:
								return (T) ObjectSerializerUtil.convertStreamToString(response.getEntity().getContent());
							case FileObject:
								return (T) ByteStreams.toByteArray(response.getEntity().getContent());
							default:
								throw new Exceptions.DataDeserializationException(String.format("ObjectType :: %s not supported", objectType));
						}
					}
					catch (Throwable ex) {
						LOGGER.severe(String.format("Exception during Object deserialization for bucket :: %s, key :: %s. Error :: %s :: %s", bucketName, keyName, ex.getMessage(), Arrays.toString(ex.getStackTrace())));
					}
				}
			}
		}
		catch(Throwable th) {
			LOGGER.severe(String.format("Exception during stratus get call for bucket :: %s, key :: %s. Error :: %s :: %s", bucketName, keyName, th.getMessage(), Arrays.toString(th.getStackTrace())));
		}
		// Reached for every non-200 status, for decoding failures and for exceptions caught above.
		return defaultValue;
	}
		
}
