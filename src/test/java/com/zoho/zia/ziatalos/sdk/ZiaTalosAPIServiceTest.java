/*
 * Tests ZiaTalosAPIService against StandInServer listeners on loopback ports. init fills static
 * domain fields, and execute routes each request path to the crm, cpu, gpu or kites listener. The
 * tests read that listener's JSON echo to check the path, query, headers, method and body bytes.
 * The listeners start once per class, but init runs before every test because tests overwrite the
 * shared static domains and environment. Requests are built with a Builder, sent by execute and
 * decoded by echo and body, and openFiles counts descriptors to catch connections left open.
 */
package com.zoho.zia.ziatalos.sdk;

import com.adventnet.iam.IAMProxy;
import com.sun.management.UnixOperatingSystemMXBean;
import com.zoho.zia.ziatalos.sdk.constants.APIConstants;
import com.zoho.zia.ziatalos.sdk.constants.DataIntelligenceConstants;
import com.zoho.zia.ziatalos.sdk.pojo.RequestConfiguration;
import com.zoho.zia.ziatalos.sdk.storage.StratusUtil;
import com.zoho.zia.ziatalos.sdk.utils.ObjectSerializerUtil;
import com.zoho.zia.ziatalos.sdk.utils.ZiaTalosHttpRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.management.ManagementFactory;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import shaded.org.apache.http.HttpResponse;
import shaded.org.apache.http.entity.ContentType;
import shaded.org.apache.http.util.EntityUtils;
import shaded.org.json.JSONObject;
import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ZiaTalosAPIServiceTest {

    /**
     * Serves all four domains for the whole class, so its in-memory state lasts from one test to
     * the next.
     */
    private static StandInServer standIn;
    /**
     * Base URLs of the four listeners, each on a port the OS picked.
     */
    private static String crm;
    private static String cpu;
    private static String gpu;
    private static String kites;

    /**
     * A fresh temporary directory for each test, removed afterwards; the octet-stream and
     * multipart cases write their files here.
     */
    @TempDir
    Path folder;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = new StandInServer();
        // Port 0 lets the OS pick a free port, which start returns; true makes the listener answer
        // normally, and null keeps it plain HTTP.
        crm = "http://127.0.0.1:" + standIn.start("crm", 0, true, null);
        cpu = "http://127.0.0.1:" + standIn.start("cpu", 0, true, null);
        gpu = "http://127.0.0.1:" + standIn.start("gpu", 0, true, null);
        kites = "http://127.0.0.1:" + standIn.start("kites", 0, true, null);
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop();
    }

    @BeforeEach
    void init() {
        // Runs before each test to undo what earlier tests changed in the static domains and
        // environment, such as setEnv(IDC) or a GPU domain that answers 503.
        ZiaTalosAPIService.init(crm, cpu, gpu, kites);
    }

    /**
     * Starts a request with only a path and a method; tests add parameters, headers, content type
     * and data before build.
     */
    private static ZiaTalosHttpRequest.Builder request(String url, HttpMethod method) {
        return new ZiaTalosHttpRequest.Builder().url(url).httpMethod(method);
    }

    /**
     * Sends the request through execute and returns the stand-in's echo of what arrived.
     */
    private static JSONObject echo(ZiaTalosHttpRequest.Builder request) throws Exception {
        HttpResponse response = ZiaTalosAPIService.execute(request.build());
        // Any status but 200 fails the test here, before the body is parsed as an echo.
        assertEquals(200, response.getStatusLine().getStatusCode());
        return new JSONObject(EntityUtils.toString(response.getEntity()));
    }

    /**
     * @return the body that the echo shows arrived, one char a byte.
     */
    private static String body(JSONObject echo) {
        // The echo carries the body as base64. Mapping each decoded byte to one ISO-8859-1 char
        // keeps binary bodies intact, so getBytes(ISO_8859_1) gives back the exact bytes.
        return new String(Base64.getDecoder().decode(echo.getString("body")), StandardCharsets.ISO_8859_1);
    }

    private static String body(ZiaTalosHttpRequest.Builder request) throws Exception {
        return body(echo(request));
    }

    /**
     * @return the file descriptors this JVM holds open, the stand-in's sockets among them.
     */
    public static long openFiles() {
        // The cast holds only where the platform bean is the Unix one; elsewhere it throws
        // ClassCastException.
        return ((UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getOpenFileDescriptorCount();
    }

    @Test
    void initSetsDomainsServiceNameEnvironmentAndStratus() throws Exception {
        assertEquals(Arrays.asList(crm, cpu, gpu, kites, IAMProxy.getServiceName()), Arrays.asList(
                APIConstants.ServiceDomain.domain_CRM_INTELLIGENCE, APIConstants.ServiceDomain.domain_DATA_INTELLIGENCE_CPU,
                APIConstants.ServiceDomain.domain_DATA_INTELLIGENCE_GPU, APIConstants.ServiceDomain.domain_DATA_INTELLIGENCE_KITES,
                APIConstants.ServiceDomain.remote_service_name));
        // init derives the environment from the CRM domain, and a loopback URL gives DEV.
        assertEquals(APIConstants.Environment.DEV, DataIntelligenceConstants.getEnv());
        // Bucket b and key k were never stored, so getObject returns the given default instead of
        // throwing, which shows that init set up the object store.
        assertEquals("none", StratusUtil.getObject("b", "k", null, StratusUtil.ObjectType.StringObject, true, "none"));

        // With three domains, kites takes a built-in default; with two, gpu is left null and kites
        // takes that default again.
        ZiaTalosAPIService.init(crm, cpu, gpu);
        assertEquals("https://ml-lab.platform.example", APIConstants.ServiceDomain.domain_DATA_INTELLIGENCE_KITES);
        ZiaTalosAPIService.init(crm, cpu);
        assertNull(APIConstants.ServiceDomain.domain_DATA_INTELLIGENCE_GPU);
        assertEquals("https://ml-lab.platform.example", APIConstants.ServiceDomain.domain_DATA_INTELLIGENCE_KITES);
    }

    @Test
    void environmentFollowsCrmDomain() {
        // Each pair sets the CRM domain by hand and reruns DataIntelligenceConstants.init. The
        // last pair puts back the listener's URL, which leaves DEV in place.
        String[][] domainAndEnvironment = {{"https://crm.localzoho.com", "LOCAL"}, {"https://crm.zoho.com", "IDC"}, {crm, "DEV"}};
        for (String[] pair : domainAndEnvironment) {
            APIConstants.ServiceDomain.domain_CRM_INTELLIGENCE = pair[0];
            DataIntelligenceConstants.init();
            assertEquals(APIConstants.Environment.valueOf(pair[1]), DataIntelligenceConstants.getEnv(), pair[0]);
        }
    }

    @Test
    void routesEachPathToItsDomain() throws Exception {
        // The parameter arrives as the query model=lead, and header names come back in lower case
        // because the echo lowers them.
        JSONObject echo = echo(request("/crm/intelligence/models", HttpMethod.GET).addRequestParam("model", "lead").addHeader("X-Trace", "t1"));
        assertEquals("crm", echo.getString("listener"));
        assertEquals("/crm/intelligence/models", echo.getString("path"));
        assertEquals("model=lead", echo.getString("query"));
        assertEquals("t1", echo.getJSONObject("headers").getString("x-trace"));
        // execute adds a remote_service_name header holding the IAMProxy service name.
        assertEquals(IAMProxy.getServiceName(), echo.getJSONObject("headers").getString("remote_service_name"));

        // Routing goes by path: /crm goes to crm, the secret_finder path to kites, /gpu to gpu,
        // and other /numeric or /image paths to cpu, each path arriving unchanged.
        String[][] pathAndListener = {{"/crm/zia/actions", "crm"}, {"/text/api/aegis/secret_finder/get_results", "kites"},
                {"/gpu/image/api/detect", "gpu"}, {"/numeric/api/forecast", "cpu"}, {"/image/api/ocr/other", "cpu"}};
        for (String[] pair : pathAndListener) {
            echo = echo(request(pair[0], HttpMethod.GET));
            assertEquals(pair[1], echo.getString("listener"), pair[0]);
            assertEquals(pair[0], echo.getString("path"));
            assertFalse(echo.getJSONObject("headers").has("authorization"), "no signature in DEV");
        }
        // A path that matches no domain is refused with InvalidUrlException.
        assertThrows(Exceptions.InvalidUrlException.class, () -> ZiaTalosAPIService.execute(request("/api/other", HttpMethod.GET).build()));

        // With no GPU domain, /gpu paths go to cpu instead.
        ZiaTalosAPIService.init(crm, cpu, null, kites);
        assertEquals("cpu", echo(request("/gpu/image/api/detect", HttpMethod.GET)).getString("listener"));
    }

    @Test
    void signsDataIntelligenceRequestsOutsideDev() throws Exception {
        // Outside DEV, Data Intelligence requests carry an Authorization header; the init before
        // each test sets DEV again for the others.
        DataIntelligenceConstants.setEnv(APIConstants.Environment.IDC);
        String authorization = echo(request("/text/api/sentiment", HttpMethod.GET)).getJSONObject("headers").getString("authorization");
        assertTrue(authorization.startsWith("SystemAuth " + IAMProxy.getServiceName() + ":"), authorization);
    }

    @Test
    void unavailableGpuFallsBackToCpuWithoutGpuPrefix() throws Exception {
        // available false makes this listener answer 503 to everything, and it is given to init as
        // the GPU domain.
        ZiaTalosAPIService.init(crm, cpu, "http://127.0.0.1:" + standIn.start("gpu-down", 0, false, null), kites);
        JSONObject echo = echo(request("/gpu/image/api/detect", HttpMethod.POST).contentType(ContentType.APPLICATION_JSON).data("{}"));
        assertEquals("cpu", echo.getString("listener"));
        // After the 503 the request goes to cpu with the /gpu prefix removed, so
        // /gpu/image/api/detect arrives as /image/api/detect.
        assertEquals("/image/api/detect", echo.getString("path"));

        long before = openFiles();
        for (int i = 0; i < 20; i++) {
            echo(request("/gpu/image/api/detect", HttpMethod.GET));
        }
        // Each round gets a 503 from gpu-down before the cpu answer. If those 503 responses kept
        // their connections, 20 rounds would add about 20 descriptors, so a rise below 20 shows
        // they are released.
        assertTrue(openFiles() - before < 20, "the 503 answers' connections are released");
    }

    @Test
    void sendsEachContentTypeAsItsBody() throws Exception {
        File file = Files.write(folder.resolve("part.txt"), "file bytes".getBytes(StandardCharsets.UTF_8)).toFile();
        // TEXT_PLAIN data is sent Java-serialized rather than as raw text, so the bytes go back
        // through ObjectSerializerUtil.deserialize.
        String serialized = body(request("/text/api/x", HttpMethod.POST).contentType(ContentType.TEXT_PLAIN).data("hello"));
        assertEquals("hello", ObjectSerializerUtil.deserialize(serialized.getBytes(StandardCharsets.ISO_8859_1)));
        // OCTET_STREAM with a File sends the file's raw bytes, here with PUT.
        assertEquals("file bytes", body(request("/text/api/x", HttpMethod.PUT).contentType(ContentType.APPLICATION_OCTET_STREAM).data(file)));
        String form = body(request("/text/api/x", HttpMethod.POST).contentType(ContentType.APPLICATION_FORM_URLENCODED)
                .data(new JSONObject().put("a", "1").put("b", "x y")));
        // A JSONObject becomes a form body, a=1 and b=x+y with the space encoded as +. The pairs
        // are compared as a set because the key order is not fixed.
        assertEquals(new HashSet<>(Arrays.asList("a=1", "b=x+y")), new HashSet<>(Arrays.asList(form.split("&"))));
        JSONObject echo = echo(request("/text/api/x", HttpMethod.POST).contentType(ContentType.APPLICATION_JSON).data("{\"k\":1}"));
        assertEquals("{\"k\":1}", body(echo));
        // A JSON string goes out as its UTF-8 bytes, and execute adds the charset to the content
        // type.
        assertEquals("application/json; charset=UTF-8", echo.getJSONObject("headers").getString("content-type"));

        File missing = folder.resolve("missing.bin").toFile();
        // For both file-based content types, a missing file surfaces from execute as
        // FileNotFoundException.
        for (ContentType type : new ContentType[] {ContentType.APPLICATION_OCTET_STREAM, ContentType.MULTIPART_FORM_DATA}) {
            assertThrows(FileNotFoundException.class, () -> ZiaTalosAPIService.execute(request("/text/api/x", HttpMethod.POST).contentType(type).data(missing).build()), type.getMimeType());
        }
    }

    @Test
    void sendsMultipartParts() throws Exception {
        // A File becomes a part named file that carries its file name and bytes.
        File file = Files.write(folder.resolve("part.txt"), "file bytes".getBytes(StandardCharsets.UTF_8)).toFile();
        String fromFile = body(request("/text/api/x", HttpMethod.POST).contentType(ContentType.MULTIPART_FORM_DATA).data(file));
        assertTrue(fromFile.contains("name=\"file\"; filename=\"part.txt\"") && fromFile.contains("file bytes"), fromFile);
        // A stream becomes a part named stream, and try-with-resources closes it after the
        // request.
        try (FileInputStream stream = new FileInputStream(file)) {
            String fromStream = body(request("/text/api/x", HttpMethod.POST).contentType(ContentType.MULTIPART_FORM_DATA).data(stream));
            assertTrue(fromStream.contains("name=\"stream\"") && fromStream.contains("file bytes"), fromStream);
        }
        // A map gives one part per entry, named by its key. LinkedHashMap keeps insertion order,
        // which the regex needs: note comes before doc.
        Map<String, Object> parts = new LinkedHashMap<>();
        parts.put("note", "text part");
        parts.put("doc", file);
        String fromMap = body(request("/text/api/x", HttpMethod.POST).contentType(ContentType.MULTIPART_FORM_DATA).data(parts));
        assertTrue(fromMap.matches("(?s).*name=\"note\".*text part.*name=\"doc\"; filename=\"part.txt\".*file bytes.*"), fromMap);
    }

    @Test
    void deleteWithBodySendsItsBodyWhereGetAndDeleteSendNone() throws Exception {
        // DELETE_W_BODY goes out as a plain DELETE but carries the JSON body.
        JSONObject echo = echo(request("/text/api/x", HttpMethod.DELETE_W_BODY).contentType(ContentType.APPLICATION_JSON).data("{\"id\":7}"));
        assertEquals("DELETE", echo.getString("method"));
        assertEquals("{\"id\":7}", body(echo));
        for (HttpMethod method : new HttpMethod[] {HttpMethod.GET, HttpMethod.DELETE}) {
            // GET and DELETE drop the data, so the echoed body decodes to an empty string.
            assertEquals("", body(request("/text/api/x", method).contentType(ContentType.APPLICATION_JSON).data("{\"id\":7}")), method.name());
        }
    }

    @Test
    void requestConfigurationTimesOutWhereSharedClientWaits() throws Exception {
        // Given delay_ms, the listener sleeps 400 ms before it echoes.
        ZiaTalosHttpRequest slow = request("/text/api/slow", HttpMethod.GET).addRequestParam("delay_ms", "400").build();
        // A RequestConfiguration of 100 makes this call time out before the delay ends. The same
        // built request then succeeds without one, so the limit applies only to that call and the
        // shared client waits longer.
        assertThrows(SocketTimeoutException.class, () -> ZiaTalosAPIService.execute(slow, new RequestConfiguration(100)));
        assertEquals(200, ZiaTalosAPIService.execute(slow).getStatusLine().getStatusCode());
    }
}
