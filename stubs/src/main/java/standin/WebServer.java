// Stand-in for the Google Apps Script translation web app (/exec) and the plugin's update check address (/update).
package standin;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WebServer {
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1]);
    }

    public static HttpServer start(int port, String version) throws IOException {
        List<String[]> phrases;
        try (InputStream in = WebServer.class.getResourceAsStream("/phrases.tsv")) {
            phrases = new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().map(line -> line.split("\t")).sorted(Comparator.comparingInt((String[] fields) -> fields[2].length()).reversed()).toList();
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/update", exchange -> reply(exchange, version));
        server.createContext("/exec", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(parts[0], parts.length == 2 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
            reply(exchange, translate(phrases, query.getOrDefault("q", ""), query.get("source"), query.get("target")));
        });
        server.start();
        return server;
    }

    /**
     * Unlike a real translation service, this only swaps phrases listed in phrases.tsv for the
     * exact source and target pair, trying longer phrases first and ignoring case, and copies
     * every other character as is, so text with no listed phrase comes back unchanged.
     */
    private static String translate(List<String[]> phrases, String text, String source, String target) {
        StringBuilder result = new StringBuilder();
        int i = 0;
        next:
        while (i < text.length()) {
            for (String[] fields : phrases) {
                if (fields[0].equals(source) && fields[1].equals(target) && text.regionMatches(true, i, fields[2], 0, fields[2].length())) {
                    result.append(fields[3]);
                    i += fields[2].length();
                    continue next;
                }
            }
            result.append(text.charAt(i++));
        }
        return result.toString();
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
