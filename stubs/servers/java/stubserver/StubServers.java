package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-ins for the two servers that the app talks to and that are not reachable here, serving
 * what the data files in target/stub-data (copied from stubs/servers/data) hold:
 * - the ad server, http://localhost:18080 (the app's ad_server string): /ads?key=K answers the
 *   list that ads.json holds for K, an empty list for an unknown key; /files/NAME serves a file;
 *   any other path (the tracking and report URLs) answers 200 with no body.
 * - the update server, https://updates.example (the JVM's hosts file maps the name to 127.0.0.1,
 *   port 443; its key, made by keytool at build time, is also the run's trust store):
 *   /api_update/index?version=V answers download_url and des when update.json holds a newer
 *   version than V, and a reply without them otherwise; /files/NAME serves a file.
 * Every request is logged and kept in {@link #requests}, so that a run can see the pings.
 */
public class StubServers {
    public static final File DATA = new File("target/stub-data");
    public static final List<String> requests = new CopyOnWriteArrayList<String>();

    private static HttpServer adServer;
    private static HttpsServer updateServer;

    public static synchronized void startAdServer() throws IOException {
        if (adServer != null) {
            return;
        }
        adServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        adServer.createContext("/", StubServers::handleAd);
        adServer.setExecutor(Executors.newCachedThreadPool());
        adServer.start();
    }

    public static synchronized void stopAdServer() {
        if (adServer != null) {
            adServer.stop(0);
            adServer = null;
        }
    }

    public static synchronized void startUpdateServer() throws Exception {
        if (updateServer != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Robolectric puts Conscrypt first among the JVM's security providers, and the JDK's own
        // TLS classes fail on its EC parameters: they are set up once without it.
        Provider conscrypt = Security.getProvider("Conscrypt");
        Security.removeProvider("Conscrypt");
        try {
            ssl.createSSLEngine().getSession();
        } finally {
            if (conscrypt != null) {
                Security.insertProviderAt(conscrypt, 1);
            }
        }
        updateServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        updateServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        updateServer.createContext("/", StubServers::handleUpdate);
        updateServer.setExecutor(Executors.newCachedThreadPool());
        updateServer.start();
    }

    private static void handleAd(HttpExchange exchange) throws IOException {
        String path = log(exchange, "ad");
        if (path.equals("/ads")) {
            JsonObject ads = JsonParser.parseString(read("ads.json")).getAsJsonObject();
            String key = query(exchange, "key");
            JsonArray list = ads.has(key) ? ads.getAsJsonArray(key) : new JsonArray();
            send(exchange, 200, list.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/files/")) {
            sendFile(exchange, path);
        } else {
            send(exchange, 200, new byte[0]);
        }
    }

    private static void handleUpdate(HttpExchange exchange) throws IOException {
        String path = log(exchange, "update");
        if (path.equals("/api_update/index")) {
            JsonObject update = JsonParser.parseString(read("update.json")).getAsJsonObject();
            JsonObject data = new JsonObject();
            if (update.get("version").getAsInt() > Integer.parseInt(query(exchange, "version"))) {
                data.addProperty("download_url", "https://updates.example/files/" + update.get("file").getAsString());
                data.addProperty("des", update.get("des").getAsString());
            }
            JsonObject reply = new JsonObject();
            reply.add("data", data);
            send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            sendFile(exchange, path);
        }
    }

    private static String log(HttpExchange exchange, String server) {
        String uri = exchange.getRequestURI().toString();
        requests.add(uri);
        System.out.println("[" + server + " server] " + exchange.getRequestMethod() + " " + uri);
        return exchange.getRequestURI().getPath();
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv[0].equals(name)) {
                    return kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
                }
            }
        }
        return "";
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8);
    }

    private static void sendFile(HttpExchange exchange, String path) throws IOException {
        File file = new File(DATA, path.substring(path.lastIndexOf('/') + 1));
        if (path.startsWith("/files/") && file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
