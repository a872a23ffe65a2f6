// Stand-in for the portal's server, https://client-portal.example/ (a WordPress site), which can't be
// had here; compiled with the tests. HTTPS on 127.0.0.1:443 with the certificate that the build makes
// (the test JVM maps the name here and trusts it). It keeps a signed-in session (cookie and nonce),
// the registered installs and the deliveries, and puts each push that the messaging service would
// carry in the outbox.
package ru.daltador.client;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

final class Portal {
    record Push(String token, Map<String, String> data) {}
    private record Install(String token, boolean enabled) {}
    private record Delivery(String type, String secret, String title, String body, long expiresTs) {}

    private static final Map<String, String> ENDPOINTS = Map.of("client_test", "connection",
            "client_news", "news", "client_confirmation", "confirmation", "client_reminder", "notice");
    /**
     * One cookie and one nonce serve for the object's whole life, with no expiry, whereas
     * WordPress nonces stop verifying after a limited time.
     */
    final String cookie = "wordpress_logged_in=" + random(), nonce = random().substring(0, 10);
    final List<Push> outbox = new ArrayList<>();
    private final Map<String, Install> installs = new HashMap<>();
    private final Map<Long, Delivery> deliveries = new HashMap<>();
    private final Path downloads;
    private final HttpsServer server;

    Portal(Path downloads) throws Exception {
        this.downloads = downloads;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { keys.load(in, password); }
        KeyManagerFactory k = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        k.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(k.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    void stop() { server.stop(0); }

    // Queues a delivery (news, a booking confirmation, a reminder or a test) and pushes it to the
    // install while that install takes notifications.
    synchronized long queue(String type, String secret, String title, String body, long expiresTs) {
        long id = deliveries.size() + 1;
        deliveries.put(id, new Delivery(type, secret, title, body, expiresTs));
        Install to = installs.get(secret);
        if (to != null && to.enabled) outbox.add(new Push(to.token, Map.of("type", type, "delivery_id", "" + id)));
        return id;
    }

    private void handle(HttpExchange x) throws java.io.IOException {
        String path = x.getRequestURI().getPath();
        int status = 200;
        byte[] out;
        try {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/wp-admin/admin-ajax.php")) out = register(body, x.getRequestHeaders().getFirst("Cookie"));
            else if (path.startsWith("/wp-json/garage-client/v1/")) out = notice(path.substring(26), new JSONObject(body));
            else if (path.startsWith("/downloads/")) out = Files.readAllBytes(downloads.resolve(Path.of(path).getFileName()));
            else throw new NoSuchFileException(path);
        } catch (NoSuchFileException e) {
            status = 404; out = new byte[0];
        } catch (Exception refused) {
            // Any failure on any path answers 403 with -1, the reply admin-ajax.php gives for a
            // failed nonce check; WordPress's REST routes answer errors with a JSON error object
            // instead.
            status = 403; out = "-1".getBytes();
        }
        x.getResponseHeaders().set("Connection", "close");
        x.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        x.getResponseBody().write(out);
        x.close();
    }

    // admin-ajax.php: only the signed-in session's gm_client_push, as WordPress checks the nonce.
    private byte[] register(String body, String cookies) throws Exception {
        Map<String, String> f = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            f.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        if (!"gm_client_push".equals(f.get("action")) || !nonce.equals(f.get("nonce"))
                || cookies == null || !Arrays.asList(cookies.split("; ?")).contains(cookie)) throw new Exception("refused");
        boolean enabled = "1".equals(f.get("enabled"));
        synchronized (this) { installs.put(f.get("secret"), new Install(f.get("token"), enabled)); }
        if ("test".equals(f.get("operation"))) queue("client_test", f.get("secret"), "Проверка уведомлений",
                "Уведомления работают: этот телефон подключён к кабинету.", System.currentTimeMillis() / 1000 + 3600);
        return new JSONObject().put("success", true).put("data", new JSONObject().put("registered", enabled)).toString().getBytes(StandardCharsets.UTF_8);
    }

    // A delivery is valid only for its own install, at the endpoint of its type.
    private synchronized byte[] notice(String endpoint, JSONObject q) throws Exception {
        Delivery d = deliveries.get(q.optLong("delivery_id"));
        JSONObject r = new JSONObject().put("valid", d != null && d.secret.equals(q.optString("secret")) && endpoint.equals(ENDPOINTS.get(d.type)));
        if (r.getBoolean("valid")) r.put("title", d.title).put("body", d.body).put("expires_ts", d.expiresTs);
        return r.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String random() { return new BigInteger(128, new SecureRandom()).toString(16); }
}
