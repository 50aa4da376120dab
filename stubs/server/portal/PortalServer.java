package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's server (https://m.portal.example/mobile/server.php) and for
 * https://ipinfo.io/json/, neither of which can be reached here. It listens on 127.0.0.1:443 with
 * stubs/portal.p12 as its key; stubs/hosts points both names here. It answers from the request and
 * from stubs/portal-data.properties. The tests start it with PortalServer.launch(); by hand:
 * java -cp target/test-classes portal.PortalServer
 */
public final class PortalServer {
    /**
     * Loaded once by start before the server listens; portal reads keys such as "calendar." plus
     * the userid, close_dialog_config and latest_version.
     */
    static final Properties data = new Properties();
    /**
     * A set, so liking the same URL twice leaves the count unchanged.
     */
    static final Set<String> liked = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        start();
    }

    /**
     * Starts the server in a JVM of its own, once for the test run: inside Robolectric's sandbox its
     * TLS connections fail. It ends with the run.
     */
    public static synchronized void launch() throws Exception {
        // The property marks this JVM as having launched the child, and synchronized keeps two
        // callers from starting two servers.
        if (System.getProperty("portal.server") != null) {
            return;
        }
        System.setProperty("portal.server", "started");
        // The child uses the same java binary and class path, and the working directory of this
        // JVM, so the relative stubs paths resolve the same way there.
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), PortalServer.class.getName()).inheritIO().start();
        // Stops the child when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Tries up to 100 times, 100 ms apart (about ten seconds), and returns on the first
        // accepted connection.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        // The property is already set by now, so a later call returns at once without trying
        // again.
        throw new IOException("the stand-in server did not start");
    }

    public static void start() throws Exception {
        // Relative path, so the process must run from the project root.
        try (Reader in = Files.newBufferedReader(Paths.get("stubs/portal-data.properties"))) {
            data.load(in);
        }
        // The same password opens the store and its key entry.
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/portal.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        // Only server keys are given; trust managers and randomness are left to the defaults.
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        // TLS 1.2 only: the platform's client drops the JDK's TLS 1.3 connections after the handshake.
        server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                params.setProtocols(new String[] {"TLSv1.2"});
            }
        });
        server.createContext("/mobile/server.php", PortalServer::portal);
        server.createContext("/json/", exchange -> reply(exchange, 200,
                "{\"ip\":\"" + exchange.getRemoteAddress().getAddress().getHostAddress() + "\"}"));
        server.start();
    }

    static void portal(HttpExchange exchange) throws IOException {
        boolean post = exchange.getRequestMethod().equals("POST");
        // POST parameters come from the body and all others from the raw query, and both are
        // parsed the same way.
        Map<String, String> params = parse(post ? new String(exchange.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8) : exchange.getRequestURI().getRawQuery());
        String mode = params.getOrDefault("mode", "");
        // A get=CALENDAR request wins over any mode. With no userid the lookup key ends in "null",
        // and a missing entry gives "[]".
        if ("CALENDAR".equals(params.get("get"))) {
            reply(exchange, 200, data.getProperty("calendar." + params.get("userid"), "[]"));
        } else if (mode.equals("close_dialog_config")) {
            reply(exchange, 200, data.getProperty("close_dialog_config"));
        } else if (mode.equals("check_update")) {
            int latest = Integer.parseInt(data.getProperty("latest_version"));
            // A missing app_version counts as 0. With latest_version 5 and app_version 3, update
            // is true; with 5 and 5 it is false.
            int current = Integer.parseInt(params.getOrDefault("app_version", "0"));
            reply(exchange, 200, "{\"result\":\"success\",\"latest_version\":" + latest + ",\"app_version\":"
                    + current + ",\"update\":" + (current < latest) + "}");
        } else if (mode.equals("facebook_like") && post) {
            String url = params.get("url");
            if (url == null) {
                reply(exchange, 200, "{\"result\":\"fail\",\"message\":\"url is missing\"}");
            } else {
                liked.add(url);
                reply(exchange, 200, "{\"result\":\"success\",\"message\":\"liked\",\"likes\":" + liked.size() + "}");
            }
        } else {
            reply(exchange, 400, "unknown request");
        }
    }

    static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        // A null query gives an empty map. Pairs without '=' or with an empty name are dropped,
        // and a repeated name keeps its last value: "a=1&b&=2&a=3" gives {a=3}.
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        // Content-Length comes from the encoded bytes, not the characters, so non-ASCII bodies are
        // sized correctly. Every reply, the plain-text 400 included, is labelled JSON.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        // Closing the body stream ends the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
