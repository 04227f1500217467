/*
 * Replacement for the app's HTTP backend (not available): a small server on this machine that does
 * the backend's work for the phone app (accounts, devices, XMPP credentials on the local prosody,
 * roster from uploaded contacts, push records, phone numbers, E911 addresses), written from the
 * app's requests (utils/provider/Provider.java and utils/json/*). State lives in memory.
 *
 * Wire format: preemptive HTTP Basic auth (velvalin-app / velvalin-secret, else 401), header
 * Auth-Api-Key with the key of the request type (else 403), GET fields in the query string,
 * POST/PUT fields in a JSON body; errors as {"transaction":{"code":N,"errors":[{"usrmsg":..}],"data":{..}}}.
 *
 * Start: java -jar stubs/backend/target/backend-1.0.jar [port] (default 8085), or in-process with
 * Backend.start(port). Mails (codes, deep links, DUO passwords) and pushes are appended to
 * mailbox.txt and outbox.txt in the folder named by the system property backend.dir
 * (default target/backend), and answered by the inspect/ paths that the accessors below use.
 */
package org.alvalix.backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Backend {

    public static final int DEFAULT_PORT = 8085;

    static final String API_USERNAME = "velvalin-app";
    static final String API_PASSWORD = "velvalin-secret";

    private static final Map<Integer, Backend> STARTED = new HashMap<Integer, Backend>();

    private final int port;
    /** Null when the backend on this port runs elsewhere (another process or class loader). */
    private final HttpServer server;
    private final Api api;

    /** A push the backend recorded for GCM (which is not rebuilt): the data a GCM push would carry. */
    public static final class Push {
        public final String addressFrom;
        public final String message;

        Push(String addressFrom, String message) {
            this.addressFrom = addressFrom;
            this.message = message;
        }
    }

    private Backend(int port, HttpServer server, Api api) {
        this.port = port;
        this.server = server;
        this.api = api;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Backend backend = start(port);
        if (backend.server == null) {
            System.err.println("A backend replacement already runs on port " + port + ".");
            System.exit(1);
        }
        System.out.println("Backend replacement on http://localhost:" + port + "/ (mailbox and outbox in "
                + new File(System.getProperty("backend.dir", "target/backend")).getAbsolutePath() + ")");
        Thread.currentThread().join();
    }

    /**
     * Starts the backend on the port, or returns the one already started there in this class
     * loader. When the port is taken by a backend replacement elsewhere (another process or class
     * loader), returns a handle whose accessors ask that one; anything else on the port is an error.
     */
    public static synchronized Backend start(int port) throws IOException {
        Backend backend = STARTED.get(port);
        if (backend != null) {
            return backend;
        }
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress(port), 0);
        } catch (BindException e) {
            backend = new Backend(port, null, null);
            if (!backend.answers()) {
                throw new IOException("Port " + port + " is in use by something that is not the backend replacement", e);
            }
            STARTED.put(port, backend);
            return backend;
        }
        backend = new Backend(port, server, new Api(new File(System.getProperty("backend.dir", "target/backend")),
                Prosody.fromProperties()));
        final Backend self = backend;
        server.createContext("/", exchange -> self.handle(exchange));
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backend-http");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        STARTED.put(port, backend);
        return backend;
    }

    // ---------------------------------------------------------------- accessors

    /** Every mail sent to the address, oldest first ("To:", "Subject:", then "Code:"/"Link:" lines). */
    public List<String> mails(String email) {
        JSONArray array = new JSONArray(inspect("mails", "email", email));
        List<String> mails = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            mails.add(array.getString(i));
        }
        return mails;
    }

    /** The code of the latest mail with a code (registration or recovery), or null. */
    public String lastCode(String email) {
        return lastLine(email, "Code: ");
    }

    /** The deep link (velvalin://link/signup?code=..&email=.. or /recover?..) of the latest mail with one, or null. */
    public String lastLink(String email) {
        return lastLine(email, "Link: ");
    }

    /** Pushes recorded for the push token (all pushes when token is null), oldest first. */
    public List<Push> pushes(String token) {
        JSONArray array = new JSONArray(token == null ? inspect("pushes") : inspect("pushes", "token", token));
        List<Push> pushes = new ArrayList<Push>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject record = array.getJSONObject(i);
            JSONObject data = record.getJSONObject("data");
            pushes.add(new Push(Api.s(data, "addressfrom"), Api.s(data, "message")));
        }
        return pushes;
    }

    /** The push token the device registered (PUT user/device), or "". */
    public String pushToken(String deviceId) {
        return Api.s(new JSONObject(inspect("device", "id", deviceId)), "pushtoken");
    }

    /** The device's local number (POST user/device phone, then PUT phone/provision), or "". */
    public String localNumber(String deviceId) {
        return Api.s(new JSONObject(inspect("device", "id", deviceId)), "localnumber");
    }

    /** The contacts last uploaded by the user (PUT user/contact), as the JSON array text sent. */
    public String contacts(String email) {
        return inspect("contacts", "email", email);
    }

    /**
     * Adds a physical device (DUO) with this alias to the user's device list, not linked yet, and
     * returns the password on its label (also mailed to the user). Adding an existing alias for a
     * second user shares the device: whoever links it first owns it, the other gets 415.
     */
    public String addPhysicalDevice(String email, String alias) {
        return Api.s(new JSONObject(inspect("duo", "email", email, "alias", alias)), "password");
    }

    private String lastLine(String email, String prefix) {
        List<String> mails = mails(email);
        for (int i = mails.size() - 1; i >= 0; i--) {
            for (String line : mails.get(i).split("\n")) {
                if (line.startsWith(prefix)) {
                    return line.substring(prefix.length());
                }
            }
        }
        return null;
    }

    /** GET inspect/what?k=v.. on the backend of this port (in this process or not). */
    private String inspect(String what, String... params) {
        StringBuilder url = new StringBuilder("http://127.0.0.1:" + port + "/inspect/" + what + "?");
        try {
            for (int i = 0; i + 1 < params.length; i += 2) {
                url.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8")).append('&');
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                    (API_USERNAME + ":" + API_PASSWORD).getBytes(StandardCharsets.UTF_8)));
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(10000);
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = new String(readAll(in), StandardCharsets.UTF_8);
            if (status != 200) {
                throw new IOException("inspect/" + what + " answered " + status + ": " + text);
            }
            return text;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private boolean answers() {
        try {
            return inspect("ping").contains("velvalin");
        } catch (RuntimeException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        int status = 200;
        String body;
        try {
            if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"velvalin\"");
                throw new Api.Fail(401, "The API user name or password is not valid.");
            }
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("inspect/")) {
                body = api.inspect(path.substring("inspect/".length()), query).toString();
            } else {
                String route = method + " " + path;
                String key = api.keyFor(route);
                if (key == null) {
                    throw api.knowsPath(path) ? new Api.Fail(405, "Method not allowed.") : new Api.Fail(404, "Not found.");
                }
                if (!key.equals(exchange.getRequestHeaders().getFirst("Auth-Api-Key"))) {
                    throw new Api.Fail(403, "The API key is not valid for this request.");
                }
                JSONObject params = new JSONObject();
                if ("GET".equals(method)) {
                    for (Map.Entry<String, String> entry : query.entrySet()) {
                        params.put(entry.getKey(), entry.getValue());
                    }
                } else {
                    params = body(readAll(exchange.getRequestBody()));
                }
                body = api.handle(route, params).toString();
            }
        } catch (Api.Fail fail) {
            status = fail.status;
            body = fail.body();
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = new Api.Fail(500, "Internal error: " + e).body();
        }
        System.out.println("[backend] " + method + " " + path + " -> " + status);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean authorized(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return false;
        }
        try {
            String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            return pair.equals(API_USERNAME + ":" + API_PASSWORD);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (!pair.isEmpty()) {
                    int equals = pair.indexOf('=');
                    String name = equals < 0 ? pair : pair.substring(0, equals);
                    String value = equals < 0 ? "" : pair.substring(equals + 1);
                    fields.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
                }
            }
        }
        return fields;
    }

    /** The app's bodies are ISO-8859-1 (StringEntity's default); others send UTF-8. */
    private static JSONObject body(byte[] raw) throws Api.Fail {
        String text;
        try {
            text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(raw)).toString();
        } catch (CharacterCodingException e) {
            text = new String(raw, StandardCharsets.ISO_8859_1);
        }
        if (text.trim().isEmpty()) {
            return new JSONObject();
        }
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            throw new Api.Fail(400, "The body is not a JSON object.");
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        }
        return bytes.toByteArray();
    }
}
