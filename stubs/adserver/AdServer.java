// Stand-in for the ad server at https://adserver.example, which cannot be had here. It serves
// HTTPS on 127.0.0.1:443 with the certificate in the keystore given as the first argument (the
// second is its password): GET /m/ad answers an HTML creative that names the requested ad unit,
// with the X- headers the library reads; POST /m/data answers {"ct": 3600000}. Every request is
// printed. Run it with `java stubs/adserver/AdServer.java <keystore> <password>`.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AdServer {

    public static void main(String[] args) throws Exception {
        final char[] password = args[1].toCharArray();
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        final SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        final HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/m/ad", AdServer::ad);
        server.createContext("/m/data", AdServer::data);
        server.start();
        System.out.println("ad server stand-in on https://127.0.0.1:443");
    }

    private static void print(HttpExchange exchange) throws IOException {
        final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body));
    }

    private static void ad(HttpExchange exchange) throws IOException {
        final long start = System.nanoTime();
        print(exchange);
        String unit = "";
        final String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("id=")) unit = URLDecoder.decode(pair.substring(3), StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.getResponseHeaders().set("X-AdType", "html");
        exchange.getResponseHeaders().set("X-Width", "320");
        exchange.getResponseHeaders().set("X-Height", "50");
        exchange.getResponseHeaders().set("X-ResponseTime", String.valueOf((System.nanoTime() - start) / 1000000));
        exchange.getResponseHeaders().set("X-RefreshTime", "30");
        exchange.getResponseHeaders().set("X-ClickThrough", "https://adserver.example/click?id=" + unit);
        send(exchange, "<html><body>Ad for unit " + unit + "</body></html>");
    }

    private static void data(HttpExchange exchange) throws IOException {
        print(exchange);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, "{\"ct\": 3600000}");
    }

    private static void send(HttpExchange exchange, String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
