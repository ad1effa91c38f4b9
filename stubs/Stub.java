/*
 * Stand-in for the app's three servers, which can't be had here (see README):
 * - the leaderboard database at DATABASE_URL (https): PUT <path>.json stores the body at that path;
 *   GET <path>.json returns the value stored there, or one object of the children stored under it,
 *   or null;
 * - the remote-log receiver: a POST to any other path is recorded in posts;
 * - the update server at UPDATE_URL (http): GET or HEAD of a file in the served folder returns it
 *   with its Last-Modified.
 * HTTP on port 80, HTTPS on 443 with the key that prepare.sh makes (target/stub.p12). The host
 * names reach it through stubs/hosts. In-process: Stub.start(folder) and Stub.stop(); on its own:
 * java stubs/Stub.java [folder].
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class Stub {
    /** The database: path without ".json" → the JSON text stored there. */
    public static final Map<String, String> data = new ConcurrentHashMap<>();
    /** Bodies posted to the remote-log receiver, in order. */
    public static final List<String> posts = new CopyOnWriteArrayList<>();
    private static final List<HttpServer> servers = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : "target/www"));
        System.out.println("Stand-ins listen on 80 and 443");
    }

    public static synchronized void start(File www) throws Exception {
        data.clear();
        posts.clear();
        char[] pass = "stubpass".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub.p12"))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer s : List.of(HttpServer.create(new InetSocketAddress(80), 0), https)) {
            s.createContext("/", ex -> handle(ex, www));
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
            servers.add(s);
        }
    }

    public static synchronized void stop() {
        servers.forEach(s -> s.stop(0));
        servers.clear();
    }

    private static void handle(HttpExchange ex, File www) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        byte[] out;
        if (path.endsWith(".json")) {
            String key = path.substring(1, path.length() - 5);
            if (method.equals("PUT")) {
                data.keySet().removeIf(k -> k.startsWith(key + "/"));
                data.put(key, body);
            }
            out = (method.equals("PUT") ? body : get(key)).getBytes(UTF_8);
        } else if (method.equals("POST")) {
            posts.add(body);
            out = new byte[0];
        } else {
            File f = new File(www, path);
            if (!f.isFile()) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                .format(Instant.ofEpochMilli(f.lastModified()).atZone(ZoneOffset.UTC)));
            if (method.equals("HEAD")) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(f.length()));
                ex.sendResponseHeaders(200, -1);
                ex.close();
                return;
            }
            out = Files.readAllBytes(f.toPath());
        }
        ex.sendResponseHeaders(200, out.length);
        try (var o = ex.getResponseBody()) {
            o.write(out);
        }
    }

    private static String get(String key) {
        String value = data.get(key);
        if (value != null) return value;
        Map<String, String> children = new TreeMap<>();
        for (String k : data.keySet()) {
            if (k.startsWith(key + "/")) {
                String child = k.substring(key.length() + 1).split("/")[0];
                children.put(child, get(key + "/" + child));
            }
        }
        if (children.isEmpty()) return "null";
        StringBuilder sb = new StringBuilder("{");
        children.forEach((k, v) -> sb.append(sb.length() > 1 ? "," : "").append('"').append(k).append("\":").append(v));
        return sb.append('}').toString();
    }
}
