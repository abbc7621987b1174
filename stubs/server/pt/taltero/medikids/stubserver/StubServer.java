/*
 * Stand-in replacement for the app's server (MediKidConfig.BASE_APP_TRACK_URL and URL_CHILD_PATH), for runs and
 * tests on this machine only. It listens on 127.0.0.1, keeps everything in memory (users, children, episodes,
 * records, shares, photos, help messages, tracked actions) and answers the app's calls
 * in the keys and formats the app's parsers read.
 * Point the app at it with -Dmedikids.server.base_url=<baseUrl()> -Dmedikids.server.child_img_url=<childImageUrl()>.
 * Run on its own: java -cp gson.jar:<classes> pt.taltero.medikids.stubserver.StubServer [port]
 */
package pt.taltero.medikids.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {

    private static final String NONE = "0000-00-00 00:00:00";
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });

    // state
    private final String versionName = "2.0.5";
    /** The version code initData publishes; a newer one (over 57) makes the app ask for an update. */
    public volatile int versionCode = 57;
    private final Map<String, Integer> devices = new HashMap<>();
    private final Map<Integer, JsonObject> users = new HashMap<>();
    private final Map<String, JsonObject> children = new LinkedHashMap<>(), episodes = new LinkedHashMap<>(),
            records = new LinkedHashMap<>(), shares = new LinkedHashMap<>();
    private final Map<String, byte[]> photos = new HashMap<>();
    private final List<JsonObject> contacts = new ArrayList<>();
    private final JsonArray actions = new JsonArray();
    private final Random random = new Random();
    private int lastUser = 0, ts = (int) (System.currentTimeMillis() / 1000);

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free one. */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/v3/";
    }

    public String childImageUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/img/child/";
    }

    /** The tracked actions received so far (trackMultipleUserActions). */
    public synchronized JsonArray trackedActions() {
        return actions.deepCopy();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("-Dmedikids.server.base_url=" + server.baseUrl());
        System.out.println("-Dmedikids.server.child_img_url=" + server.childImageUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        String type = "application/json; charset=utf-8";
        int status = 200;
        byte[] out;
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                if (path.startsWith("/img/child/")) {
                    out = photos.get(path.substring("/img/child/".length()));
                    type = "image/jpeg";
                    if (out == null) {
                        status = 404;
                        out = new byte[0];
                    }
                } else {
                    out = call(path, params(ex, body)).toString().getBytes(UTF_8);
                }
            }
        } catch (RuntimeException e) {
            out = err(9, "Erro do servidor: " + e).toString().getBytes(UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) ex.getResponseBody().write(out);
        ex.close();
    }

    private JsonObject call(String path, Map<String, String> p) {
        String[] seg = Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
        String method = seg.length > 2 ? seg[2] : "";
        for (int i = 3; i + 1 < seg.length; i++) {
            if (seg[i].equals("app_user_id")) p.putIfAbsent("app_user_id", seg[i + 1]);
        }
        if (method.equals("initData")) {
            JsonObject app = new JsonObject(), data = new JsonObject();
            app.addProperty("version_name", versionName);
            app.addProperty("version_code", versionCode);
            data.add("app", app);
            return ok(data);
        }
        if (method.equals("trackRegisterUser")) return register(p);
        int u = toInt(p.get("app_user_id"));
        if (u <= 0) return err(2, "Utilizador desconhecido");
        switch (method) {
            case "syncChilds2": return sync(u, p.get("childs"));
            case "createShare": return createShare(u, p);
            case "addChild2": return addChild(u, p.getOrDefault("code", "").trim());
            case "changeOwner": return changeOwner(u, children.get(p.get("child_id")), shares.get(p.get("share_id")));
            case "sendContact": return sendContact(u, p.getOrDefault("msg", ""));
            case "trackMultipleUserActions":
                if (p.get("actions") == null) return err(3, "Sem dados");
                actions.addAll(JsonParser.parseString(p.get("actions")).getAsJsonArray());
                return ok(null);
            default: return err(99, "Método desconhecido: " + method);
        }
    }

    private JsonObject register(Map<String, String> p) {
        int id = toInt(p.get("app_user_id"));
        if ("0".equals(p.get("registered")) || id <= 0) {
            String device = p.getOrDefault("device_id", "");
            Integer known = devices.get(device);
            id = known != null && !device.isEmpty() ? known : ++lastUser;
            devices.put(device, id);
        }
        lastUser = Math.max(lastUser, id);
        p.forEach(users.computeIfAbsent(id, k -> new JsonObject())::addProperty);
        JsonObject data = new JsonObject();
        data.addProperty("app_user_id", id);
        return ok(data);
    }

    private JsonObject sync(int u, String childs) {
        if (childs == null) return err(3, "Sem dados");
        for (JsonElement w : JsonParser.parseString(childs).getAsJsonArray()) {
            JsonObject child = obj(w, "object");
            if (child != null) putChild(u, child, w.getAsJsonObject().get("image"));
            for (JsonElement e : arr(w, "episodes")) {
                if (obj(e, "object") != null) putEpisode(u, obj(e, "object"));
                for (JsonElement r : arr(e, "records")) {
                    if (obj(r, "object") != null) putRecord(u, obj(r, "object"));
                }
            }
            for (JsonElement s : arr(w, "shares")) {
                if (obj(s, "object") != null) putShare(u, obj(s, "object"));
            }
        }
        JsonObject data = new JsonObject();
        data.add("childs", tree(u, null));
        return ok(data);
    }

    private void putChild(int u, JsonObject o, JsonElement image) {
        String id = str(o, "_syncID");
        JsonObject old = children.get(id);
        if (id.isEmpty() || old != null && !sees(u, old)) return;
        // Photo names are per phone (Photo-<seconds>.jpg), so they are kept apart by the child's id.
        String photo = str(o, "photoPath");
        if (!photo.isEmpty() && !photo.startsWith(id)) photo = id + "-" + photo;
        if (image != null && !image.isJsonNull()) photos.put(photo, Base64.getMimeDecoder().decode(image.getAsString()));
        JsonObject c = new JsonObject();
        c.addProperty("_sync_id", id);
        c.addProperty("app_user_id", old != null ? num(old, "app_user_id") : u);
        c.addProperty("name", str(o, "name"));
        c.addProperty("weight", o.get("weight").getAsFloat());
        c.addProperty("birthday", date(o, "birthday", "yyyy-MM-dd"));
        c.addProperty("photo_path", photo);
        c.addProperty("episode_sync_id", str(o, "episodeSyncID"));
        c.addProperty("ibuprofeno_dosage", o.get("ibuprofenoDosage").getAsFloat());
        c.addProperty("ibuprofeno_manual_dosage", num(o, "ibuprofenoManualDosage"));
        c.addProperty("paracetamol_dosage", o.get("paracetamolDosage").getAsFloat());
        c.addProperty("paracetamol_manual_dosage", num(o, "paracetamolManualDosage"));
        c.addProperty("alert_msg", str(o, "alertMsg"));
        c.addProperty("alert_date", date(o, "alertDate", "yyyy-MM-dd HH:mm:ss"));
        c.addProperty("ibuprofeno_concentration", o.get("ibuprofenoConcentration").getAsFloat());
        c.addProperty("paracetamol_concentration", o.get("paracetamolConcentration").getAsFloat());
        c.addProperty("active", num(o, "active"));
        c.addProperty("fever_measure_type", num(o, "feverMeasureType"));
        c.addProperty("avatar_preset_image", str(o, "avatarPresetImage"));
        c.addProperty("_sync_timestamp", ++ts);
        children.put(id, c);
    }

    private void putEpisode(int u, JsonObject o) {
        String id = str(o, "_syncID");
        JsonObject child = children.get(str(o, "childSyncID"));
        if (id.isEmpty() || child == null || !sees(u, child)) return;
        JsonObject e = new JsonObject();
        e.addProperty("_sync_id", id);
        e.addProperty("child_sync_id", str(o, "childSyncID"));
        e.addProperty("title", str(o, "title"));
        e.addProperty("type", num(o, "type"));
        e.addProperty("pain_type", num(o, "painType"));
        e.addProperty("start_date", date(o, "startDate", "yyyy-MM-dd HH:mm:ss"));
        e.addProperty("end_date", date(o, "endDate", "yyyy-MM-dd HH:mm:ss"));
        e.addProperty("active", num(o, "active"));
        e.addProperty("_sync_timestamp", ++ts);
        episodes.put(id, e);
    }

    private void putRecord(int u, JsonObject o) {
        String id = str(o, "_syncID"), childId = str(o, "childSyncID");
        JsonObject episode = episodes.get(str(o, "episodeSyncID"));
        if (childId.isEmpty() && episode != null) childId = str(episode, "child_sync_id");
        JsonObject child = children.get(childId);
        if (id.isEmpty() || child == null || !sees(u, child)) return;
        JsonObject r = new JsonObject();
        r.addProperty("_sync_id", id);
        r.addProperty("record_type", num(o, "recordType"));
        r.addProperty("child_sync_id", childId);
        r.addProperty("episode_sync_id", str(o, "episodeSyncID"));
        r.addProperty("share_sync_id", str(o, "shareSyncID"));
        r.addProperty("drug_id", num(o, "drugID"));
        r.addProperty("value", o.get("value").getAsFloat());
        r.addProperty("manual_dosage", num(o, "manualDosage"));
        r.addProperty("date", date(o, "date", "yyyy-MM-dd HH:mm:ss"));
        r.addProperty("active", num(o, "active"));
        r.addProperty("fever_measure_type", num(o, "feverMeasureType"));
        r.addProperty("local", str(o, "local"));
        r.addProperty("doctor", str(o, "doctor"));
        r.addProperty("obs", str(o, "obs"));
        r.addProperty("_sync_timestamp", ++ts);
        records.put(id, r);
    }

    /** Shares are made by createShare; from a phone only the name and the switches are taken. */
    private void putShare(int u, JsonObject o) {
        JsonObject s = shares.get(str(o, "_syncID"));
        if (s == null || num(s, "app_user_id") != u && num(children.get(str(s, "child_sync_id")), "app_user_id") != u) return;
        if (o.has("name") && !o.get("name").isJsonNull()) s.addProperty("name", str(o, "name"));
        String[][] ints = {{"state", "state"}, {"active", "active"}, {"pushNotifications", "push_notifications"}};
        for (String[] k : ints) {
            if (o.has(k[0]) && !o.get(k[0]).isJsonNull()) s.addProperty(k[1], num(o, k[0]));
        }
        s.addProperty("_sync_timestamp", ++ts);
    }

    private JsonObject createShare(int u, Map<String, String> p) {
        JsonObject child = children.get(p.get("child_id"));
        if (child == null || num(child, "app_user_id") != u) return err(4, "Criança não encontrada");
        String code;
        do {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 6; i++) b.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
            code = b.toString();
        } while (findShare(code) != null);
        JsonObject s = new JsonObject();
        s.addProperty("_sync_id", u + "-" + UUID.randomUUID());
        s.addProperty("child_sync_id", str(child, "_sync_id"));
        s.addProperty("app_user_id", 0);
        s.addProperty("name", p.getOrDefault("share_name", ""));
        s.addProperty("state", 1);
        s.addProperty("push_notifications", 1);
        s.addProperty("activation_date", NONE);
        s.addProperty("activation_status", 0);
        s.addProperty("activation_code", code);
        s.addProperty("creation_date", now());
        s.addProperty("active", 1);
        s.addProperty("_sync_timestamp", ++ts);
        shares.put(str(s, "_sync_id"), s);
        JsonObject data = new JsonObject();
        data.addProperty("new_share_id", str(s, "_sync_id"));
        data.add("childs", tree(u, child));
        return ok(data);
    }

    private JsonObject addChild(int u, String code) {
        JsonObject s = findShare(code);
        if (s == null || num(s, "active") != 1 || num(s, "activation_status") != 0) return err(1, "Código inválido");
        s.addProperty("app_user_id", u);
        s.addProperty("activation_status", 1);
        s.addProperty("activation_date", now());
        s.addProperty("_sync_timestamp", ++ts);
        JsonObject data = new JsonObject();
        data.add("childs", tree(u, children.get(str(s, "child_sync_id"))));
        return ok(data);
    }

    private JsonObject changeOwner(int u, JsonObject child, JsonObject s) {
        if (child == null || s == null || num(child, "app_user_id") != u || !str(s, "child_sync_id").equals(str(child, "_sync_id"))
                || num(s, "active") != 1 || num(s, "activation_status") != 1) return err(5, "Partilha inválida");
        child.addProperty("app_user_id", num(s, "app_user_id"));
        child.addProperty("_sync_timestamp", ++ts);
        s.addProperty("active", 0);
        s.addProperty("_sync_timestamp", ++ts);
        return ok(null);
    }

    private JsonObject sendContact(int u, String msg) {
        JsonObject c = new JsonObject();
        c.addProperty("_sync_id", u + "-" + UUID.randomUUID());
        c.addProperty("app_user_id", u);
        c.addProperty("msg", msg);
        c.addProperty("createdon", now());
        c.addProperty("is_user", 1);
        c.addProperty("active", 1);
        c.addProperty("_sync_timestamp", ++ts);
        contacts.add(c);
        JsonArray list = new JsonArray();
        for (JsonObject each : contacts) {
            if (num(each, "app_user_id") == u) list.add(each);
        }
        JsonObject data = new JsonObject();
        data.add("contacts", list);
        return ok(data);
    }

    private JsonObject findShare(String code) {
        for (JsonObject s : shares.values()) {
            if (str(s, "activation_code").equalsIgnoreCase(code)) return s;
        }
        return null;
    }

    /** The owner sees a child, and so does the user of an active, accepted share of it. */
    private boolean sees(int u, JsonObject child) {
        if (num(child, "app_user_id") == u) return true;
        for (JsonObject s : shares.values()) {
            if (str(s, "child_sync_id").equals(str(child, "_sync_id")) && num(s, "app_user_id") == u
                    && num(s, "active") == 1 && num(s, "activation_status") == 1) return true;
        }
        return false;
    }

    /** Full trees (episodes with their records, shares) of one child, or of all children u sees. */
    private JsonArray tree(int u, JsonObject only) {
        JsonArray list = new JsonArray();
        for (JsonObject c : children.values()) {
            if (only != null ? c != only : !sees(u, c)) continue;
            String id = str(c, "_sync_id");
            JsonObject t = c.deepCopy();
            JsonArray eps = new JsonArray(), shs = new JsonArray();
            for (JsonObject e : episodes.values()) {
                if (!str(e, "child_sync_id").equals(id)) continue;
                JsonObject te = e.deepCopy();
                JsonArray recs = new JsonArray();
                for (JsonObject r : records.values()) {
                    if (str(r, "episode_sync_id").equals(str(e, "_sync_id"))) recs.add(r);
                }
                te.add("records", recs);
                eps.add(te);
            }
            if (!episodes.containsKey(str(c, "episode_sync_id"))) t.addProperty("episode_sync_id", "");
            for (JsonObject s : shares.values()) {
                if (str(s, "child_sync_id").equals(id)) shs.add(s);
            }
            t.add("episodes", eps);
            t.add("shares", shs);
            list.add(t);
        }
        return list;
    }

    private static Map<String, String> params(HttpExchange ex, byte[] body) {
        Map<String, String> p = new HashMap<>();
        form(ex.getRequestURI().getRawQuery(), p);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            String boundary = type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
            for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary))) {
                int head = part.indexOf("\r\n\r\n");
                Matcher m = PART_NAME.matcher(head < 0 ? "" : part.substring(0, head));
                if (!m.find()) continue;
                String value = part.substring(head + 4);
                if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
                p.put(m.group(1), new String(value.getBytes(ISO_8859_1), UTF_8));
            }
        } else if (body.length > 0) {
            form(new String(body, UTF_8), p);
        }
        return p;
    }

    private static void form(String text, Map<String, String> p) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
    }

    private static JsonObject ok(JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("error_code", 0);
        if (data != null) o.add("data", data);
        return o;
    }

    private static JsonObject err(int code, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("error_code", code);
        o.addProperty("error_text", text);
        return o;
    }

    private static JsonObject obj(JsonElement w, String key) {
        JsonElement e = w.getAsJsonObject().get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static JsonArray arr(JsonElement w, String key) {
        JsonElement e = w.getAsJsonObject().get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** Text of a key; "" for a missing or null one. */
    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** Int of a key; booleans give 1/0, missing or null 0. */
    private static int num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return 0;
        return e.getAsJsonPrimitive().isBoolean() ? (e.getAsBoolean() ? 1 : 0) : (int) e.getAsDouble();
    }

    private static int toInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * Gson writes dates as "Mar 5, 2020 12:00:00 AM", or with ", " before the time and U+202F before AM/PM on newer
     * platforms. They are read and written back as naive local time; none gives "0000-00-00 00:00:00".
     */
    private static String date(JsonObject o, String key, String pattern) {
        String text = str(o, key).replace('\u202f', ' ').replace('\u00a0', ' ').replaceAll("(\\d{4}),", "$1").trim();
        for (String in : new String[]{"MMM d, yyyy h:mm:ss a", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).format(new SimpleDateFormat(in, Locale.US).parse(text));
            } catch (ParseException e) {
                // next pattern
            }
        }
        return NONE;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
