/*
 * STAND-IN, not the real servers. The app talks to two servers that can't be had here: the
 * sponsor API (R.string.host_url, GET with ?action=...) and the organiser's REST API
 * (R.string.rest_server_url, JSON bodies, Basic auth). This small server serves both on
 * 127.0.0.1:8765 from the seed data in stubs/data.json, keeps what the app sends in memory and
 * answers from that data. It also serves the files the events' URLs name (stubs/files/).
 * Run alone: see README.md; tests and the launcher call start().
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Each request goes through handle, which merges the URL query and any JSON body into one map of
 * strings. It strips the first path segment and answers under the class lock, so requests never
 * change the shared data at the same time. Both APIs read and change the static data loaded by
 * start(), and each call to start() restores the seed. start() also shifts each event's day
 * offsets to dates counted from today and stamps the synced rows with a time one day back. The
 * REST routes other than GET login accept only a Basic "admin_user:token" pair that a GET login
 * call has added to tokens. ApiError becomes its status and a JSON error; any other failure
 * becomes a 400.
 */
public class StandInServer {

    public static final int PORT = 8765;
    public static final String BASE = "http://127.0.0.1:" + PORT;
    private static final File DIR = findDir();

    private static HttpServer server;
    private static JSONObject data;
    private static final Set<String> tokens = new HashSet<>();
    private static long lastStamp;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in server on " + BASE + " (sponsor API /sponsors/, REST API /api/, files /files/)");
        Thread.currentThread().join();
    }

    /** Starts the server once and (re)loads the seed data, so every caller begins from it. */
    public static synchronized void start() throws IOException {
        load();
        // Another class loader of this JVM (a Robolectric sandbox) may hold the port: its server stops
        Object previous = System.getProperties().get(StandInServer.class.getName());
        if (server == null || previous != server) {
            if (previous instanceof HttpServer) {
                ((HttpServer) previous).stop(0);
            }
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            System.getProperties().put(StandInServer.class.getName(), server);
            server.createContext("/sponsors/", ex -> handle(ex, StandInServer::sponsorApi));
            server.createContext("/api/", ex -> handle(ex, StandInServer::restApi));
            server.createContext("/files/", StandInServer::file);
            server.setExecutor(Executors.newFixedThreadPool(4));
            server.start();
        }
    }

    /** The stored table of that name, as the app's requests have left it. */
    public static synchronized JSONArray table(String name) throws JSONException {
        return data.getJSONArray(name);
    }

    private static File findDir() {
        File dir = new File("stubs");
        return dir.isDirectory() ? dir : new File("../stubs");
    }

    private static void load() throws IOException {
        try {
            JSONObject seed = new JSONObject(new String(Files.readAllBytes(new File(DIR, "data.json").toPath()), StandardCharsets.UTF_8));
            lastStamp = System.currentTimeMillis() - 24L * 3600 * 1000;
            String stamp = stamp();
            for (String name : new String[]{"visitors", "alerts", "presentations"}) {
                for (JSONObject row : rows(seed.getJSONArray(name))) {
                    row.put("__updatedat", stamp);
                }
            }
            for (JSONObject event : rows(seed.getJSONArray("events"))) {
                for (String key : new String[]{"fecha_inicio", "fecha_fin"}) {
                    Calendar day = Calendar.getInstance();
                    day.add(Calendar.DAY_OF_YEAR, event.getInt(key));
                    event.put(key, new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()));
                }
                for (String key : new String[]{"url_indicaciones", "url_plano", "url_agenda"}) {
                    if (!event.isNull(key)) {
                        event.put(key, BASE + event.getString(key));
                    }
                }
            }
            data = seed;
            tokens.clear();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** A "yyyy-MM-dd HH:mm:ss" time later than every one given before, so updates sort after syncs. */
    private static String stamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1000);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(lastStamp));
    }

    // ------------------------------------------------------------------ HTTP

    interface Api {
        Object answer(String method, String path, Map<String, String> params, String authorization) throws ApiError, JSONException;
    }

    static class ApiError extends Exception {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static void handle(HttpExchange ex, Api api) throws IOException {
        int status = 200;
        Object answer;
        try {
            Map<String, String> params = query(ex.getRequestURI().getRawQuery());
            byte[] body = read(ex.getRequestBody());
            if (body.length > 0) {
                JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
                for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    params.put(key, json.isNull(key) ? null : json.getString(key));
                }
            }
            String path = ex.getRequestURI().getPath().replaceFirst("^/[a-z]+/", "");
            synchronized (StandInServer.class) {
                answer = api.answer(ex.getRequestMethod(), path, params, ex.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (ApiError e) {
            status = e.status;
            answer = "{\"error\": " + JSONObject.quote(e.getMessage()) + "}";
        } catch (JSONException | RuntimeException e) {
            status = 400;
            answer = "{\"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        send(ex, status, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void file(HttpExchange ex) throws IOException {
        File file = new File(new File(DIR, "files"), new File(ex.getRequestURI().getPath()).getName());
        if (!file.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".pdf") ? "application/pdf" : "text/plain";
        send(ex, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null) {
            return params;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                // a value that isn't URL-encoded is kept as it came
            }
            params.put(key, value);
        }
        return params;
    }

    // ------------------------------------------------------------------ data helpers

    private static List<JSONObject> rows(JSONArray array) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            rows.add(array.getJSONObject(i));
        }
        return rows;
    }

    private static JSONObject find(String table, String key, String value) throws JSONException {
        for (JSONObject row : rows(data.getJSONArray(table))) {
            if (String.valueOf(value).equals(row.optString(key, null))) {
                return row;
            }
        }
        return null;
    }

    private static JSONArray where(String table, String key, Set<String> values) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject row : rows(data.getJSONArray(table))) {
            if (values.contains(row.optString(key))) {
                result.put(row);
            }
        }
        return result;
    }

    private static String required(Map<String, String> params, String key) throws ApiError {
        String value = params.get(key);
        if (value == null || value.isEmpty()) {
            throw new ApiError(400, "Falta el parámetro " + key);
        }
        return value;
    }

    private static String nextId(String table) throws JSONException {
        int max = 0;
        for (JSONObject row : rows(data.getJSONArray(table))) {
            max = Math.max(max, Integer.parseInt(row.getString("id")));
        }
        return String.valueOf(max + 1000);
    }

    /** The event and every event that shares a room with it. */
    private static Set<String> coincidentEvents(String eventId) throws JSONException {
        Set<String> ids = new HashSet<>();
        ids.add(eventId);
        for (JSONObject room : rows(data.getJSONArray("rooms"))) {
            String eventIds = room.getString("event_ids");
            if (eventIds.contains("[" + eventId + "]")) {
                for (String id : eventIds.substring(1, eventIds.length() - 1).split("\\]\\[")) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    private static JSONArray newerThan(JSONArray rows, String time) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject row : rows(rows)) {
            if (time == null || row.getString("__updatedat").compareTo(time) > 0) {
                result.put(row);
            }
        }
        return result;
    }

    // ------------------------------------------------------------------ sponsor API

    private static Object sponsorApi(String method, String path, Map<String, String> p, String authorization) throws ApiError, JSONException {
        String action = required(p, "action");
        switch (action) {
            case "get_events":
                return data.getJSONArray("events");
            case "login_sponsor": {
                // The app sends the password Base64-encoded (and URL-encoded)
                String password = new String(Base64.getDecoder().decode(required(p, "password")), StandardCharsets.UTF_8);
                JSONArray result = new JSONArray();
                JSONObject account = find("sponsor_accounts", "email", p.get("email"));
                if (account != null && account.getString("password").equals(password)) {
                    result.put(new JSONObject().put("id", account.getString("id")).put("nombre", account.getString("nombre")).put("email", account.getString("email")));
                }
                return result;
            }
            case "add_relation": {
                JSONObject visitor = find("visitors", "id", required(p, "visitor_id"));
                JSONArray result = new JSONArray();
                if (visitor == null || !visitor.getString("id_evento").equals(p.get("event_id")) || find("sponsor_accounts", "id", p.get("sponsor_id")) == null) {
                    return result;
                }
                JSONObject relation = relation(p);
                if (relation == null) {
                    relation = new JSONObject().put("sponsor_id", p.get("sponsor_id")).put("visitor_id", p.get("visitor_id"))
                            .put("event_id", p.get("event_id")).put("note", JSONObject.NULL).put("__createdat", stamp());
                    data.getJSONArray("relations").put(relation);
                }
                return result.put(new JSONObject(visitor.toString()).put("__createdat", relation.getString("__createdat")));
            }
            case "update_relation": {
                JSONObject relation = relation(p);
                if (relation == null) {
                    return new JSONObject().put("success", JSONObject.NULL).put("error", "Contacto desconocido");
                }
                if (p.containsKey("note")) {
                    relation.put("note", p.get("note"));
                }
                return new JSONObject().put("success", true);
            }
            default:
                throw new ApiError(400, "Acción desconocida: " + action);
        }
    }

    private static JSONObject relation(Map<String, String> p) throws JSONException {
        for (JSONObject relation : rows(data.getJSONArray("relations"))) {
            if (relation.getString("sponsor_id").equals(p.get("sponsor_id")) && relation.getString("visitor_id").equals(p.get("visitor_id"))
                    && relation.getString("event_id").equals(p.get("event_id"))) {
                return relation;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ REST API

    private static Object restApi(String method, String path, Map<String, String> p, String authorization) throws ApiError, JSONException {
        if (path.equals("login") && method.equals("GET")) {
            JSONObject account = find("admin_accounts", "email", p.get("useremail"));
            if (account == null || !account.getString("password").equals(p.get("userpass"))) {
                throw new ApiError(401, "Usuario o contraseña incorrectos");
            }
            String token = UUID.randomUUID().toString();
            tokens.add(account.getString("admin_user") + ":" + token);
            return new JSONObject().put("admin_user", account.getString("admin_user")).put("admin_token", token)
                    .put("events", data.getJSONArray("events")).put("rooms", data.getJSONArray("rooms"));
        }
        String credentials = authorization == null || !authorization.startsWith("Basic ") ? ""
                : new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        if (!tokens.contains(credentials)) {
            throw new ApiError(401, "Credenciales no válidas");
        }

        switch (method + " " + path) {
            case "GET visitors": {
                Set<String> events = coincidentEvents(required(p, "event_id"));
                return new JSONObject()
                        .put("visitors", newerThan(where("visitors", "id_evento", events), p.get("last_update_time")))
                        .put("presentations", newerThan(where("presentations", "id_evento", events), p.get("last_presentation_time")))
                        .put("sponsors", where("sponsors", "event_id", events))
                        .put("alerts", where("alerts", "id_evento", events))
                        .put("event_alerts", where("event_alerts", "id_evento", events));
            }
            case "GET visitor": {
                JSONObject visitor = visitor(p);
                Set<String> id = new HashSet<>();
                id.add(visitor.getString("id"));
                return new JSONObject().put("visitor", visitor).put("scans", where("scans", "visitor_id", id))
                        .put("presentations", where("presentations", "id_cliente", id)).put("alerts", where("alerts", "id_cliente", id));
            }
            case "PATCH visitor": {
                JSONObject visitor = visitor(p);
                String[][] fields = {{"name", "nombre"}, {"surname", "apellidos"}, {"email", "email"}, {"phone", "telefono"},
                        {"mobile_phone", "telefono_movil"}, {"company", "empresa"}, {"company_position", "cargo"}, {"alert", "alerta"}};
                for (String[] field : fields) {
                    if (p.containsKey(field[0])) {
                        String value = p.get(field[0]);
                        visitor.put(field[1], value == null ? JSONObject.NULL : value);
                    }
                }
                if (p.containsKey("checked_alert")) {
                    visitor.put("checked_alert", "on".equals(p.get("checked_alert")) ? 1 : 0);
                }
                if (p.containsKey("attended")) {
                    visitor.put("attended", "on".equals(p.get("attended")) ? 1 : 0);
                }
                visitor.put("__updatedat", stamp());
                return new JSONObject().put("visitor", visitor).put("success", true);
            }
            case "POST email": {
                JSONObject visitor = visitor(p);
                data.getJSONArray("outbox").put(new JSONObject().put("to", visitor.get("email")).put("visitor_id", visitor.getString("id"))
                        .put("event_id", required(p, "event_id")).put("subject", "Tu entrada"));
                return new JSONObject().put("success", true);
            }
            case "POST presentation":
                return new JSONObject().put("success", done("presentations", required(p, "presentation_id"), required(p, "done")));
            case "POST alert":
                return new JSONObject().put("success", done("alerts", required(p, "alert_id"), required(p, "done")));
            case "POST local_alert": {
                visitor(p);
                JSONObject eventAlert = find("event_alerts", "id_alerta", required(p, "alert_id"));
                if (eventAlert == null) {
                    throw new ApiError(404, "Alerta desconocida");
                }
                JSONObject alert = new JSONObject().put("id", nextId("alerts")).put("id_alerta", eventAlert.getString("id_alerta"))
                        .put("id_evento", required(p, "event_id")).put("id_cliente", p.get("visitor_id"))
                        .put("nombre_alerta", eventAlert.getString("nombre_alerta")).put("realizada", -1).put("hora", "null")
                        .put("__deleted", 0).put("__updatedat", stamp());
                data.getJSONArray("alerts").put(alert);
                return new JSONObject().put("new_alert", alert);
            }
            case "POST local_presentation": {
                visitor(p);
                JSONObject sponsor = find("sponsors", "id", required(p, "sponsor_id"));
                if (sponsor == null) {
                    throw new ApiError(404, "Patrocinador desconocido");
                }
                JSONObject presentation = new JSONObject().put("id", nextId("presentations")).put("id_evento", required(p, "event_id"))
                        .put("id_cliente", p.get("visitor_id")).put("id_patrocinador", sponsor.getString("id"))
                        .put("nombre_patrocinador", sponsor.getString("nombre")).put("tipo", required(p, "type")).put("hora", "null")
                        .put("realizada", -1).put("__deleted", 0).put("__updatedat", stamp());
                data.getJSONArray("presentations").put(presentation);
                return new JSONObject().put("new_presentation", presentation);
            }
            case "GET presentations":
                return new JSONObject().put("presentations",
                        newerThan(where("presentations", "id_evento", coincidentEvents(required(p, "event_id"))), p.get("last_presentation_time")));
            case "GET stats": {
                Set<String> event = new HashSet<>();
                event.add(required(p, "event_id"));
                JSONArray visitors = where("visitors", "id_evento", event);
                int attended = 0;
                for (JSONObject visitor : rows(visitors)) {
                    attended += visitor.getInt("attended") == 1 ? 1 : 0;
                }
                return new JSONObject().put("stats", new JSONObject().put("registred", visitors.length()).put("attended", attended));
            }
            case "POST scan": {
                JSONObject visitor = visitor(p);
                data.getJSONArray("scans").put(new JSONObject().put("visitor_id", visitor.getString("id")).put("event_id", p.get("event_id"))
                        .put("room_id", required(p, "room_id")).put("room_name", p.get("room_name")).put("device", p.get("device"))
                        .put("__createdat", stamp()));
                visitor.put("attended", 1).put("__updatedat", stamp());
                return new JSONObject().put("success", true);
            }
            case "POST room": {
                JSONObject room = new JSONObject().put("id", nextId("rooms")).put("name", required(p, "name"))
                        .put("event_ids", "[" + required(p, "event_id") + "]").put("access_control", 1);
                data.getJSONArray("rooms").put(room);
                return new JSONObject().put("new_room", room);
            }
            case "POST event_to_room": {
                JSONObject room = find("rooms", "id", required(p, "room_id"));
                if (room == null) {
                    throw new ApiError(404, "Sala desconocida");
                }
                String event = "[" + required(p, "event_id") + "]";
                if (!room.getString("event_ids").contains(event)) {
                    room.put("event_ids", room.getString("event_ids") + event);
                }
                return new JSONObject().put("updated_room", room);
            }
            default:
                throw new ApiError(404, "Ruta desconocida: " + method + " " + path);
        }
    }

    private static JSONObject visitor(Map<String, String> p) throws ApiError, JSONException {
        JSONObject visitor = find("visitors", "id", required(p, "visitor_id"));
        if (visitor == null) {
            throw new ApiError(404, "Asistente desconocido");
        }
        return visitor;
    }

    /** Marks an alert or a presentation done (1), cancelled (0) or neither (-1), with its time. */
    private static boolean done(String table, String id, String done) throws ApiError, JSONException {
        JSONObject row = find(table, "id", id);
        if (row == null) {
            throw new ApiError(404, "Registro desconocido");
        }
        int value = Integer.parseInt(done);
        String time = stamp();
        row.put("realizada", value).put("hora", value == -1 ? "null" : time).put("__updatedat", time);
        return true;
    }
}
