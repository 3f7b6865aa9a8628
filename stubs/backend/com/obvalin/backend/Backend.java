// Stand-in for the app's server: an in-memory HTTP server on 127.0.0.1 answering the app's calls from seed.json.
package com.obvalin.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every call is a POST to its path (the ApiInterface method name in snake case; the maps calls
 * under "maps/"). Replies are {"status", "message", "data"}; status 200 is success, 101 a bad
 * access token, 401 an expired billing plan, 100 a missing parameter, 201 a message to show, 501 a
 * task that no longer exists. Uploaded files are kept in memory and served back at GET files/ID;
 * get_upload_link hands out an uploads/ID URL that takes one PUT of a file.
 */
public final class Backend {

    static final Gson GSON = new GsonBuilder().serializeNulls().create();
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** The server's clock (epoch ms): the host's, or the device's that the start hands it. */
    public static java.util.function.LongSupplier clock = System::currentTimeMillis;

    /** A reply other than success, thrown from a call. */
    static final class Fail extends RuntimeException {
        final int status;
        final JsonElement data;

        Fail(int status, String message, JsonElement data) {
            super(message);
            this.status = status;
            this.data = data;
        }

        Fail(int status, String message) {
            this(status, message, null);
        }
    }

    /** One request: its parameters (form fields, multipart parts, or the JSON body's members). */
    static final class Req {
        final Map<String, String> p = new HashMap<>();
        JsonObject body = new JsonObject();

        String s(String key) {
            return p.get(key);
        }

        String need(String key) {
            String v = p.get(key);
            if (v == null || v.isEmpty()) throw new Fail(100, "Parameter missing: " + key);
            return v;
        }

        int i(String key, int otherwise) {
            try {
                return (int) Double.parseDouble(p.get(key));
            } catch (RuntimeException e) {
                return otherwise;
            }
        }

        /** A parameter holding JSON (a nested body member or a form field with JSON text). */
        JsonElement json(String key) {
            if (body.has(key) && !body.get(key).isJsonPrimitive()) return body.get(key);
            String v = p.get(key);
            if (v == null || v.isEmpty()) return JsonNull.INSTANCE;
            try {
                return JsonParser.parseString(v);
            } catch (RuntimeException e) {
                return new JsonPrimitive(v);
            }
        }
    }

    interface Call {
        JsonObject answer(Req r);
    }

    private HttpServer server;
    private int port;
    final JsonObject state;
    final Map<String, JsonObject> tokens = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    /** Upload links handed out (get_upload_link) and not yet used: a PUT to uploads/ID stores file ID. */
    final Set<String> uploadLinks = new HashSet<>();
    final Map<String, Call> calls = new HashMap<>();
    long nextId = 10000;

    private Backend(JsonObject state) {
        this.state = state;
    }

    public static Backend start(int port, Path seed) throws IOException {
        Backend backend = new Backend(JsonParser.parseString(withDates(Files.readString(seed))).getAsJsonObject());
        backend.seededTokens();
        new Calls(backend).register();
        new Maps(backend).register();
        backend.listen(port);
        return backend;
    }

    /** An agent may come already signed in (as on a device that signed in before) with a seeded token. */
    private void seededTokens() {
        for (JsonElement a : state.getAsJsonArray("agents")) {
            if (a.getAsJsonObject().has("access_token")) tokens.put(a.getAsJsonObject().get("access_token").getAsString(), a.getAsJsonObject());
        }
    }

    private void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        this.port = server.getAddress().getPort();
    }

    /**
     * Serves again at the same URL after stop(): with the data it held, or with [seed]'s when given (the fleet's data
     * changed meanwhile, e.g. a plan that has since expired); the sessions it handed out hold on for the same agents.
     */
    public void restart(Path seed) throws IOException {
        if (seed != null) {
            JsonObject fresh = JsonParser.parseString(withDates(Files.readString(seed))).getAsJsonObject();
            state.entrySet().clear();
            fresh.entrySet().forEach(e -> state.add(e.getKey(), e.getValue()));
            tokens.replaceAll((token, a) -> agentByEmail(a.get("email").getAsString()));
            tokens.values().removeIf(java.util.Objects::isNull);
            seededTokens();
            new Calls(this).register(); // the seeded tasks get their defaults
        }
        listen(port);
    }

    public int port() {
        return port;
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** What the backend now holds (what tests check a job reached, or change as the fleet's admin would). */
    public JsonObject state() {
        return state;
    }

    /** The tasks as the backend now holds them. */
    public com.google.gson.JsonArray tasks() {
        return state.getAsJsonArray("tasks");
    }

    /** Arguments: [port (0 = any free one)] [seed file]. Prints the URL and serves until killed. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path seed = args.length > 1 ? Paths.get(args[1]) : Paths.get("stubs/backend/seed.json");
        System.out.println(start(port, seed).url());
    }

    /** TODAY, TODAY+n and TODAY-n in the seed become yyyy-MM-dd dates counted from today. */
    static String withDates(String seed) {
        Matcher m = Pattern.compile("TODAY([+-]\\d+)?").matcher(seed);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            long days = m.group(1) == null ? 0 : Long.parseLong(m.group(1).replace("+", ""));
            m.appendReplacement(out, LocalDate.now().plusDays(days).toString());
        }
        return m.appendTail(out).toString();
    }

    /** Today's date on the server's clock. */
    static LocalDate today() {
        return LocalDate.ofInstant(java.time.Instant.ofEpochMilli(clock.getAsLong()), java.time.ZoneId.systemDefault());
    }

    static String now() {
        return LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(clock.getAsLong()), java.time.ZoneId.systemDefault()).format(DATE_TIME);
    }

    synchronized String newId() {
        return String.valueOf(++nextId);
    }

    // Replies

    static JsonObject reply(int status, String message, Object data) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", message);
        o.add("data", data instanceof JsonElement ? (JsonElement) data : GSON.toJsonTree(data));
        return o;
    }

    static JsonObject ok(String message, Object data) {
        return reply(200, message, data);
    }

    static JsonObject ok(Object data) {
        return ok("Success", data);
    }

    // Agents and tokens

    JsonObject agentByEmail(String email) {
        for (JsonElement a : state.getAsJsonArray("agents")) {
            if (a.getAsJsonObject().get("email").getAsString().equalsIgnoreCase(email)) return a.getAsJsonObject();
        }
        return null;
    }

    /** The agent of the request's access token; 101 when the token is unknown, 401 when the plan has expired. */
    JsonObject agent(Req r) {
        String token = r.s("access_token");
        JsonObject a = token == null ? null : tokens.get(token);
        if (a == null) throw new Fail(101, "Your session has expired. Please sign in again.");
        checkPlan(a);
        return a;
    }

    static void checkPlan(JsonObject a) {
        if (a.has("plan_expires") && LocalDate.parse(a.get("plan_expires").getAsString()).isBefore(today())) {
            throw new Fail(401, "BILLING_PLAN_EXPIRED");
        }
    }

    String issueToken(JsonObject agent) {
        tokens.values().remove(agent);
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, agent);
        return token;
    }

    // Files

    String saveFile(String name, byte[] bytes) {
        String id = newId() + "-" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(id, bytes);
        return url() + "files/" + id;
    }

    // HTTP

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            byte[] in = ex.getRequestBody().readAllBytes();
            if (path.startsWith("files/")) {
                byte[] file = files.get(path.substring(6));
                send(ex, file == null ? 404 : 200, file == null ? new byte[0] : file, "application/octet-stream");
                return;
            }
            if (path.startsWith("uploads/") && "PUT".equals(ex.getRequestMethod())) {
                boolean issued = uploadLinks.remove(path.substring(8));
                if (issued) files.put(path.substring(8), in);
                send(ex, issued ? 200 : 404, new byte[0], "application/octet-stream");
                return;
            }
            Call call = calls.get(path);
            if (call == null) {
                send(ex, 404, GSON.toJson(reply(404, "No such call: " + path, null)).getBytes(StandardCharsets.UTF_8), "application/json");
                return;
            }
            JsonObject out;
            try {
                out = call.answer(parse(ex.getRequestHeaders().getFirst("Content-Type"), in));
            } catch (Fail f) {
                out = reply(f.status, f.getMessage(), f.data);
            } catch (RuntimeException e) {
                e.printStackTrace();
                out = reply(404, "The server could not complete the request: " + e, null);
            }
            send(ex, 200, GSON.toJson(out).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, byte[] bytes, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private Req parse(String type, byte[] in) {
        Req r = new Req();
        String ct = type == null ? "" : type.toLowerCase();
        if (ct.startsWith("application/json")) {
            JsonElement body = JsonParser.parseString(new String(in, StandardCharsets.UTF_8));
            if (body.isJsonObject()) {
                r.body = body.getAsJsonObject();
                r.body.entrySet().forEach(e -> r.p.put(e.getKey(), e.getValue().isJsonPrimitive()
                        ? e.getValue().getAsString() : e.getValue().isJsonNull() ? null : e.getValue().toString()));
            }
        } else if (ct.startsWith("multipart/form-data")) {
            parseMultipart(r, type.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1"), in);
        } else {
            for (String pair : new String(in, StandardCharsets.UTF_8).split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                r.p.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return r;
    }

    /** Text parts become parameters; a file part is stored and its parameter holds the file's URL. */
    private void parseMultipart(Req r, String boundary, byte[] in) {
        String all = new String(in, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            r.p.put(name.group(1), file.find() ? saveFile(file.group(1), bytes) : new String(bytes, StandardCharsets.UTF_8));
        }
    }
}
