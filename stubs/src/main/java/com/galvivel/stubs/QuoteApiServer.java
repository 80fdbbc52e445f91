// Stand-in for the quotes web API that the three apps call, whose hosts can't be reached here.
// An HTTPS server on a free loopback port, in the caller's JVM, with a key and certificate for the apps'
// hosts that keytool makes at the first start. It answers <base>/<md5 of an app label>/<what>
// from the quotes in zitate.json beside it (zitat: one random quote; kategorie, autoren: each one once;
// any other <what>: a random quote whose objectId, kategorie_id or autor_id equals it), and the placeholder
// images under /bilder/. An unknown md5 or an id that matches nothing gets a 404.
// start() points the JVM's https.proxyHost/https.proxyPort at a tunnel (HTTP CONNECT) to it, so the apps' own
// URLs reach it, and has the JVM's HTTPS connections trust that certificate; stop() undoes both.
package com.galvivel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class QuoteApiServer {

    private static final String[] APP_LABELS = {"Sapientia LoveLight", "Sapientia SportsLite", "Zitate SportsLite"};
    private static final String HOSTS =
            "dns:api.quotes.example,dns:api.zitate.example,dns:api.zitate-service.example,dns:bilder.zitate.example";
    private static final char[] STORE_PASSWORD = "stand-in".toCharArray();
    private static KeyStore keys;

    private final Set<String> labelHashes = new HashSet<>();
    private final Random random = new Random();
    private final JSONArray quotes;
    private final HttpsServer server;
    private final ServerSocket tunnel;
    private final SSLSocketFactory trusting;
    private SSLSocketFactory trustedBefore;

    private QuoteApiServer() throws Exception {
        for (String label : APP_LABELS) {
            byte[] digest = MessageDigest.getInstance("MD5").digest(label.getBytes(StandardCharsets.UTF_8));
            labelHashes.add(String.format("%032x", new BigInteger(1, digest)));
        }
        quotes = new JSONArray(new String(resource("zitate.json"), StandardCharsets.UTF_8));
        if (keys == null) {
            keys = makeKeys();
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, STORE_PASSWORD);
        SSLContext serving = SSLContext.getInstance("TLS");
        serving.init(keyManagers.getKeyManagers(), null, null);
        KeyStore certificate = KeyStore.getInstance(KeyStore.getDefaultType());
        certificate.load(null, null);
        certificate.setCertificateEntry("api", keys.getCertificate("api"));
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(certificate);
        SSLContext clients = SSLContext.getInstance("TLS");
        clients.init(null, trustManagers.getTrustManagers(), null);
        trusting = clients.getSocketFactory();

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serving));
        server.createContext("/", this::handle);
        tunnel = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
    }

    public static QuoteApiServer start() throws Exception {
        QuoteApiServer api = new QuoteApiServer();
        api.server.start();
        daemon(api::acceptTunnels);
        api.trustedBefore = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(api.trusting);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(api.tunnel.getLocalPort()));
        return api;
    }

    public void stop() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(trustedBefore);
        try {
            tunnel.close();
        } catch (IOException e) {
            // already closed
        }
        server.stop(0);
    }

    /** A new EC key with a self-signed certificate for the apps' hosts, made by the JDK's keytool. */
    private static KeyStore makeKeys() throws Exception {
        File dir = Files.createTempDirectory("quote-api").toFile();
        File file = new File(dir, "keys.p12");
        String password = new String(STORE_PASSWORD);
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "api", "-keyalg", "EC", "-dname", "CN=api.zitate.example", "-ext", "SAN=" + HOSTS,
                "-validity", "2", "-storetype", "PKCS12", "-keystore", file.getPath(),
                "-storepass", password, "-keypass", password).redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool: " + output);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keys.load(in, STORE_PASSWORD);
        }
        file.delete();
        dir.delete();
        return keys;
    }

    /** The proxy side: each CONNECT gets "200" and then its bytes are passed to and from the HTTPS server. */
    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                daemon(() -> connect(client));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void connect(Socket client) {
        try (client; Socket upstream = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            // skip the CONNECT request up to its empty line
            for (int c, matched = 0; matched < 4 && (c = in.read()) != -1; ) {
                matched = c == "\r\n\r\n".charAt(matched) ? matched + 1 : (c == '\r' ? 1 : 0);
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread back = daemon(() -> pass(upstream, client));
            pass(client, upstream);
            back.join();
        } catch (IOException | InterruptedException e) {
            // the client or the server closed the connection
        }
    }

    private static void pass(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // the other side closed the connection
        }
    }

    private static Thread daemon(Runnable task) {
        Thread thread = new Thread(task, "quote-api");
        thread.setDaemon(true);
        thread.start();
        return thread;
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
