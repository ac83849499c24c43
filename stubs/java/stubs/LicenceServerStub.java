// Stand-in (stubs/): the licence server, which cannot be had here; it always refuses.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the licence server, which can't be had here, and which always refuses. It answers
 * POST /api/v1/challenge with a fresh random challenge and every licence action (/api/v1/activate,
 * /api/v1/renew, /api/v1/transfer) with HTTP 403 and {"error":"INVALID_CODE"}. It serves HTTPS on
 * port 443 of this machine with the certificate that make-certificate.sh makes at build time;
 * stubs/hosts maps activation-server.example to this machine. It keeps each request it was sent.
 */
public final class LicenceServerStub {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Each request as "POST /path body", in order. */
    public static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<>());
    private static HttpsServer server;

    public static synchronized void start() throws Exception {
        if (server != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("target/stubs/server.p12")) {
            keys.load(input, PASSWORD);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", LicenceServerStub::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        REQUESTS.add(exchange.getRequestMethod() + " " + path + " " + request);
        int status;
        String body;
        if (!exchange.getRequestMethod().equals("POST")) {
            status = 405;
            body = "{\"error\":\"METHOD_NOT_ALLOWED\"}";
        } else if (path.equals("/api/v1/challenge")) {
            byte[] challenge = new byte[32];
            RANDOM.nextBytes(challenge);
            status = 200;
            body = "{\"challenge\":\"" + Base64.getUrlEncoder().withoutPadding().encodeToString(challenge) + "\"}";
        } else if (path.matches("/api/v1/(activate|renew|transfer)")) {
            status = 403;
            body = "{\"error\":\"INVALID_CODE\"}";
        } else {
            status = 404;
            body = "{\"error\":\"NOT_FOUND\"}";
        }
        System.out.println("licence server stand-in: " + exchange.getRequestMethod() + " " + path + " -> " + status + " " + body);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
