/*
 * Tests StratusUtil.getObject against objects written straight into StandInServer's in-memory
 * store. The store keeps each PUT as a new numbered version and answers a GET only for the token
 * it issued last. put writes where getObject reads. The token test makes the SDK's token stale by
 * asking for a new one, then checks what the refresh flag does and that one-off clients close
 * their connections.
 */
package com.zoho.zia.ziatalos.sdk.storage;

import com.adventnet.iam.IAMProxy;
import com.zoho.zia.ziatalos.sdk.Exceptions;
import com.zoho.zia.ziatalos.sdk.ZiaTalosAPIService;
import com.zoho.zia.ziatalos.sdk.ZiaTalosAPIServiceTest;
import com.zoho.zia.ziatalos.sdk.auth.OAuthGenerator;
import com.zoho.zia.ziatalos.sdk.utils.ObjectSerializerUtil;
import com.zoho.zia.ziatalos.sdk.utils.ZiaTalosUtils;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import shaded.org.apache.http.HttpResponse;
import shaded.org.apache.http.entity.ByteArrayEntity;
import shaded.org.apache.http.util.EntityUtils;
import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StratusUtilTest {

    private static StandInServer standIn;
    private static String crm;
    private static String cpu;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = new StandInServer();
        crm = "http://127.0.0.1:" + standIn.start("crm", 0, true, null);
        cpu = "http://127.0.0.1:" + standIn.start("cpu", 0, true, null);
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop();
    }

    @BeforeEach
    void init() {
        // The GPU and kites domains are null; getObject needs only the CRM listener, which serves
        // the set-up action and the object store.
        ZiaTalosAPIService.init(crm, cpu, null, null);
    }

    /**
     * Stores a new version of the object in the stand-in's store, where getObject looks for it.
     *
     * @return its version id
     */
    private static String put(String bucket, String key, byte[] bytes) throws Exception {
        // The bucket in the path gets a dash and the lower-cased service name, so bucket notes for
        // a service named StandInService is stored as notes-standinservice.
        URI uri = new URI(String.format("%s/stratus/%s-%s/%s", crm, bucket, IAMProxy.getServiceName().toLowerCase(), key));
        HttpResponse response = ZiaTalosUtils.HttpPut(uri, null, new ByteArrayEntity(bytes));
        assertEquals(200, response.getStatusLine().getStatusCode());
        // The store answers with the number of versions it now holds, so the first put of a key
        // returns 1 and the second returns 2.
        return EntityUtils.toString(response.getEntity());
    }

    @Test
    void getsStoredObjectsByTypeAndVersion() throws Exception {
        HashMap<String, Object> model = new HashMap<>();
        model.put("labels", new ArrayList<>(Arrays.asList("won", "lost")));
        put("models", "lead", ObjectSerializerUtil.serialize(model));
        // DataObject bytes are deserialized, giving back an equal map.
        assertEquals(model, StratusUtil.getObject("models", "lead", null, StratusUtil.ObjectType.DataObject, true, "none"));

        put("notes", "greeting", "hello\nworld".getBytes(StandardCharsets.UTF_8));
        // StringObject returns the bytes as text, newline kept.
        assertEquals("hello\nworld", StratusUtil.getObject("notes", "greeting", null, StratusUtil.ObjectType.StringObject, true, ""));

        String first = put("files", "data", new byte[] {1, 2, 3});
        put("files", "data", new byte[] {4});
        // With a null version the latest one is read; passing the id from the first put reads the
        // older version.
        assertArrayEquals(new byte[] {4}, StratusUtil.getObject("files", "data", null, StratusUtil.ObjectType.FileObject, true, new byte[0]));
        assertArrayEquals(new byte[] {1, 2, 3}, StratusUtil.getObject("files", "data", first, StratusUtil.ObjectType.FileObject, true, new byte[0]));
    }

    @Test
    void tokenIsValidAfterInitAndRefreshedAfter401Once() throws Exception {
        // init fetched a token, so it is valid before any read.
        assertTrue(OAuthGenerator.isValidToken());
        put("notes", "fresh", "fresh".getBytes(StandardCharsets.UTF_8));
        String action = crm + "/crm/zia/ziaTalosStratusAction?action=oauth_token";
        // Without iscsignature the action answers 401, which HttpGet reports as an empty Optional.
        assertFalse(ZiaTalosUtils.HttpGet(new URI(action), null).isPresent(), "no token without a signature");
        // This call makes the store issue a new token and reject the one the SDK holds.
        assertTrue(ZiaTalosUtils.HttpGet(new URI(action + "&iscsignature=test"), null).isPresent(), "a new token makes the SDK's stale");
        // With false, the rejected read yields the default. With true, the SDK gets a valid token
        // again and the read returns the stored text.
        assertEquals("default", StratusUtil.getObject("notes", "fresh", null, StratusUtil.ObjectType.StringObject, false, "default"));
        assertEquals("fresh", StratusUtil.getObject("notes", "fresh", null, StratusUtil.ObjectType.StringObject, true, "default"));

        long before = ZiaTalosAPIServiceTest.openFiles();
        // Each round opens two one-off clients, one for a 401 and one for a put, so leaking them
        // over 20 rounds would raise the count by 20 or more.
        for (int i = 0; i < 20; i++) {
            ZiaTalosUtils.HttpGet(new URI(action), null);
            put("notes", "fresh", "fresh".getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(ZiaTalosAPIServiceTest.openFiles() - before < 20, "each one-off client is closed");
    }

    @Test
    void refusesBadArgumentsAndUninitializedStratus() throws Exception {
        // A null bucket is refused with InvalidArgumentException.
        assertThrows(Exceptions.InvalidArgumentException.class, () -> StratusUtil.getObject(null, "k", null, StratusUtil.ObjectType.StringObject, true, ""));
        // An ArrayList as the default of a DataObject read is refused as well.
        assertThrows(Exceptions.InvalidArgumentException.class, () -> StratusUtil.getObject("b", "k", null, StratusUtil.ObjectType.DataObject, true, new ArrayList<>()));
        // A key that was never stored yields the default.
        assertEquals("default", StratusUtil.getObject("notes", "missing", null, StratusUtil.ObjectType.StringObject, true, "default"));

        // A CRM listener that answers 503 to everything leaves the store set-up undone, so
        // getObject throws InitializationException.
        ZiaTalosAPIService.init("http://127.0.0.1:" + standIn.start("crm-down", 0, false, null), cpu, null, null);
        assertThrows(Exceptions.InitializationException.class, () -> StratusUtil.getObject("b", "k", null, StratusUtil.ObjectType.StringObject, true, ""));
    }
}
