/*
 * Stand-in for the conversion server (conversion.example and tracker.example), which can't be had here.
 * It listens on 127.0.0.1:80, takes GET /action/conversion.php, records each conversion's c, a, u and sp,
 * prints one line for each and answers 200 with what it recorded.
 * Start it with `java stubs/ConversionServer.java`; stubs/hosts points both names at 127.0.0.1.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ConversionServer {

    private static final String[] KEYS = {"c", "a", "u", "sp"};

    private final BlockingQueue<Map<String, String>> conversions = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public ConversionServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/action/conversion.php", this::handle);
        server.start();
    }

    /** The next conversion recorded, or null when none arrives within the given seconds. */
    public Map<String, String> next(int seconds) throws InterruptedException {
        return conversions.poll(seconds, TimeUnit.SECONDS);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // the query as sent, percent-decoded only: the "+" between the parts of u stays
        Map<String, String> query = new LinkedHashMap<>();
        String queryString = exchange.getRequestURI().getQuery();
        for (String pair : queryString == null ? new String[0] : queryString.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length == 2 ? keyValue[1] : "");
        }
        Map<String, String> conversion = new LinkedHashMap<>();
        StringBuilder recorded = new StringBuilder();
        for (String key : KEYS) {
            conversion.put(key, query.get(key));
            recorded.append(recorded.length() == 0 ? "" : " ").append(key).append('=').append(query.get(key));
        }
        byte[] body = recorded.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        // recorded once answered, so that a stop after next() cuts no answer short
        conversions.add(conversion);
        System.out.println("conversion " + recorded);
    }

    public static void main(String[] args) throws IOException {
        new ConversionServer();
        System.out.println("conversion server listening on 127.0.0.1:80");
    }
}
