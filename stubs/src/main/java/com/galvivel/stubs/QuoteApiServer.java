// Stand-in for the quotes web API that the three apps call, whose hosts can't be reached here.
// An HTTP server on a free loopback port, in the caller's JVM. It answers <base>/<md5 of an app label>/<what>
// from the quotes in zitate.json beside it (zitat: one random quote; kategorie, autoren: each one once;
// any other <what>: a random quote whose objectId, kategorie_id or autor_id equals it), and the placeholder
// images under /bilder/. An unknown md5 or an id that matches nothing gets a 404.
// start() points the JVM's http.proxyHost/http.proxyPort at it, so the apps' own URLs reach it; stop() clears both.
package com.galvivel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public final class QuoteApiServer {

    private static final String[] APP_LABELS = {"Sapientia LoveLight", "Sapientia SportsLite", "Zitate SportsLite"};

    private final Set<String> labelHashes = new HashSet<>();
    private final Random random = new Random();
    private final JSONArray quotes;
    private final HttpServer server;

    private QuoteApiServer() throws IOException, JSONException, NoSuchAlgorithmException {
        for (String label : APP_LABELS) {
            byte[] digest = MessageDigest.getInstance("MD5").digest(label.getBytes(StandardCharsets.UTF_8));
            labelHashes.add(String.format("%032x", new BigInteger(1, digest)));
        }
        quotes = new JSONArray(new String(resource("zitate.json"), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    public static QuoteApiServer start() throws Exception {
        QuoteApiServer api = new QuoteApiServer();
        api.server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(api.server.getAddress().getPort()));
        return api;
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // "/sapientia-zitat/<md5>/<what>" or "/bilder/<name>.png"
        String[] path = exchange.getRequestURI().getPath().split("/");
        byte[] body = null;
        String type = "application/json; charset=utf-8";
        try {
            if (path.length == 3 && path[1].equals("bilder") && path[2].endsWith(".png")) {
                body = resource("bilder/" + path[2]);
                type = "image/png";
            } else if (path.length == 4 && path[1].equals("sapientia-zitat") && labelHashes.contains(path[2])) {
                JSONArray answer = answer(path[3]);
                body = answer == null ? null : answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private JSONArray answer(String what) throws JSONException {
        if (what.equals("kategorie")) {
            return each("kategorie_id", "kategorie_text");
        }
        if (what.equals("autoren")) {
            return each("autor_id", "autoren_text");
        }
        JSONArray matching = new JSONArray();
        for (int i = 0; i < quotes.length(); i++) {
            JSONObject quote = quotes.getJSONObject(i);
            if (what.equals("zitat") || what.equals(quote.getString("objectId"))
                    || what.equals(quote.getString("kategorie_id")) || what.equals(quote.getString("autor_id"))) {
                matching.put(quote);
            }
        }
        if (matching.length() == 0) {
            return null;
        }
        return new JSONArray().put(matching.get(random.nextInt(matching.length())));
    }

    /** Every value of idField once, in the order of the data, with its text. */
    private JSONArray each(String idField, String textField) throws JSONException {
        JSONArray list = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < quotes.length(); i++) {
            JSONObject quote = quotes.getJSONObject(i);
            if (seen.add(quote.getString(idField))) {
                list.put(new JSONObject().put(idField, quote.getString(idField)).put(textField, quote.getString(textField)));
            }
        }
        return list;
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = QuoteApiServer.class.getResourceAsStream(name)) {
            return in == null ? null : in.readAllBytes();
        }
    }
}
