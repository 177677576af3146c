// Stand-in for the remote services that the SDK calls (CRM Intelligence, Stratus, the CPU, GPU and Kites domains): see the class comment.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Stand-in for the remote services that the SDK calls and that cannot be had here: the CRM
 * Intelligence domain (its Stratus set-up action and {@code /crm} requests), the Stratus object
 * store and the Data Intelligence domains (CPU/common, GPU, Kites). It is not those services: it
 * computes every answer from the request and keeps its objects and its one valid OAuth token in
 * memory.
 * <ul>
 * <li>{@code GET /crm/zia/ziaTalosStratusAction}: 401 without {@code iscsignature};
 * {@code action=stratus_domains} names this listener's {@code /stratus/bucket_name};
 * {@code action=oauth_token} issues a new token, which becomes the one valid token.</li>
 * <li>{@code /stratus/<bucket>/<key>}: PUT stores the body as a new version and answers its id;
 * GET needs {@code Authorization: Zoho-oauthtoken <valid token>} and answers the latest version,
 * or the one named by {@code versionId}.</li>
 * <li>Anything else: 200 with a JSON echo of the listener's name, the method, path, query, headers
 * (names in lower case) and body (base64), after {@code delay_ms} milliseconds if that parameter
 * is given.</li>
 * </ul>
 * Run it as {@code java -cp <stubs jar> standin.StandInServer name=port[:unavailable][:keystore=FILE] ...}:
 * each argument starts a listener on 127.0.0.1; one with a PKCS12 keystore (password from the
 * system property {@code standin.storepass}, default changeit) speaks HTTPS, an unavailable one
 * answers 503 to everything. Each request is logged on stdout.
 */
public class StandInServer {

    private static final String STRATUS_ACTION = "/crm/zia/ziaTalosStratusAction";
    private static final String STRATUS = "/stratus/";

    private final List<HttpServer> listeners = new ArrayList<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, List<byte[]>> objects = new ConcurrentHashMap<>();
    private volatile String validToken;

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        StandInServer server = new StandInServer();
        for (String arg : args) {
            String[] nameAndOptions = arg.split("=", 2);
            String[] options = nameAndOptions[1].split(":");
            boolean available = true;
            String keyStore = null;
            for (int i = 1; i < options.length; i++) {
                if (options[i].equals("unavailable")) {
                    available = false;
                } else if (options[i].startsWith("keystore=")) {
                    keyStore = options[i].substring("keystore=".length());
                } else {
                    throw new IllegalArgumentException("Unknown option " + options[i] + " in " + arg);
                }
            }
            int port = server.start(nameAndOptions[0], Integer.parseInt(options[0]), available, keyStore);
            System.out.printf("%s listening on %s://127.0.0.1:%d%n", nameAndOptions[0], keyStore == null ? "http" : "https", port);
        }
    }

    /**
     * Starts a listener on 127.0.0.1.
     *
     * @param name      the listener's name, shown in its echoes and log lines
     * @param port      the port, or 0 for a free one
     * @param available false to answer every request with 503
     * @param keyStore  a PKCS12 keystore for HTTPS, or null for plain HTTP
     * @return the port the listener is on
     */
    public int start(String name, int port, boolean available, String keyStore) throws IOException, GeneralSecurityException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        HttpServer listener;
        if (keyStore == null) {
            listener = HttpServer.create(address, 0);
        } else {
            char[] password = System.getProperty("standin.storepass", "changeit").toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore)) {
                store.load(in, password);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            HttpsServer httpsListener = HttpsServer.create(address, 0);
            httpsListener.setHttpsConfigurator(new HttpsConfigurator(context));
            listener = httpsListener;
        }
        listener.createContext("/", exchange -> handle(name, available, exchange));
        listener.setExecutor(executor);
        listener.start();
        listeners.add(listener);
        return listener.getAddress().getPort();
    }

    /**
     * Stops every listener at once.
     */
    public void stop() {
        listeners.forEach(listener -> listener.stop(0));
        executor.shutdownNow();
    }

    private void handle(String name, boolean available, HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Map<String, String> query = parseQuery(uri.getRawQuery());
        byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
        int status;
        try {
            if (!available) {
                status = send(exchange, 503, "Listener " + name + " is unavailable");
            } else if (uri.getPath().equals(STRATUS_ACTION)) {
                status = stratusAction(exchange, query);
            } else if (uri.getPath().startsWith(STRATUS)) {
                status = stratusObject(exchange, uri.getPath().substring(STRATUS.length()), query, body);
            } else {
                status = echo(name, exchange, query, body);
            }
        } finally {
            exchange.close();
        }
        System.out.printf("%s %s %s%s %d%n", name, exchange.getRequestMethod(), uri.getPath(),
                uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery(), status);
    }

    private int stratusAction(HttpExchange exchange, Map<String, String> query) throws IOException {
        if (!query.containsKey("iscsignature")) {
            return send(exchange, 401, "iscsignature is missing");
        }
        String action = query.get("action");
        JSONObject answer = new JSONObject();
        if ("stratus_domains".equals(action)) {
            String scheme = exchange instanceof HttpsExchange ? "https" : "http";
            answer.put("stratus_resource_domain", scheme + "://" + exchange.getRequestHeaders().getFirst("Host") + STRATUS + "bucket_name");
        } else if ("oauth_token".equals(action)) {
            validToken = UUID.randomUUID().toString();
            answer.put("oauth_token", validToken).put("token_generated_time", System.currentTimeMillis());
        } else {
            return send(exchange, 400, "Unknown action " + action);
        }
        return send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @param object the bucket and key, as {@code <bucket>/<key>}
     */
    private int stratusObject(HttpExchange exchange, String object, Map<String, String> query, byte[] body) throws IOException {
        if (object.indexOf('/') < 1) {
            return send(exchange, 400, "The path needs a bucket and a key");
        }
        if (exchange.getRequestMethod().equals("PUT")) {
            List<byte[]> versions = objects.computeIfAbsent(object, key -> new ArrayList<>());
            synchronized (versions) {
                versions.add(body);
                return send(exchange, 200, String.valueOf(versions.size()));
            }
        }
        if (!exchange.getRequestMethod().equals("GET")) {
            return send(exchange, 405, "Only GET and PUT are served for objects");
        }
        if (validToken == null || !("Zoho-oauthtoken " + validToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return send(exchange, 401, "The OAuth token is not valid");
        }
        List<byte[]> versions = objects.getOrDefault(object, Collections.emptyList());
        synchronized (versions) {
            String versionId = query.get("versionId");
            int version = versionId == null ? versions.size() : versionId.matches("\\d{1,9}") ? Integer.parseInt(versionId) : 0;
            if (version < 1 || version > versions.size()) {
                return send(exchange, 404, "No such object or version");
            }
            return send(exchange, 200, "application/octet-stream", versions.get(version - 1));
        }
    }

    private int echo(String name, HttpExchange exchange, Map<String, String> query, byte[] body) throws IOException {
        if (query.containsKey("delay_ms")) {
            try {
                Thread.sleep(Long.parseLong(query.get("delay_ms")));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        JSONObject headers = new JSONObject();
        exchange.getRequestHeaders().forEach((header, values) -> headers.put(header.toLowerCase(Locale.ROOT), String.join(",", values)));
        URI uri = exchange.getRequestURI();
        JSONObject echo = new JSONObject()
                .put("listener", name)
                .put("method", exchange.getRequestMethod())
                .put("path", uri.getPath())
                .put("query", uri.getRawQuery() == null ? "" : uri.getRawQuery())
                .put("headers", headers)
                .put("body", Base64.getEncoder().encodeToString(body));
        return send(exchange, 200, "application/json", echo.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static int send(HttpExchange exchange, int status, String text) throws IOException {
        return send(exchange, status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static int send(HttpExchange exchange, int status, String contentType, byte[] answer) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean noBody = exchange.getRequestMethod().equals("HEAD") || answer.length == 0;
        exchange.sendResponseHeaders(status, noBody ? -1 : answer.length);
        if (!noBody) {
            exchange.getResponseBody().write(answer);
        }
        return status;
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String parameter : rawQuery.split("&")) {
                String[] nameAndValue = parameter.split("=", 2);
                query.put(URLDecoder.decode(nameAndValue[0], "UTF-8"), nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], "UTF-8") : "");
            }
        }
        return query;
    }
}
