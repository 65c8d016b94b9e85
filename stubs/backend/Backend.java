// Stand-in for the app's backend, which can't be had: serves data.json and the accounts on this machine.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Holds events, programmes, platinum lists, users and their lists in memory, loaded from a JSON
 * file, and answers the paths the app calls. Keys starting with "$" stay on the server; a "theme"
 * given as a name is taken from "themes". A string
 * "today[+-Nd][+-Nh][+-Nm]" in the file becomes a UTC date relative to today's midnight.
 * Listens on 127.0.0.1 only: the given port, the ports in -Dbackend.httpPorts=80,... and, with
 * -Dbackend.keystore=<jks> (-Dbackend.keystorePassword, default "changeit"), https on
 * -Dbackend.httpsPort (default 443), for the hosts the app names literally.
 */
public class Backend implements HttpHandler {

    private static Backend running;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String[] SUMMARY = {"uid", "name", "image", "thumbnailImage", "officialStart", "officialEnd",
            "shortDescription", "tz", "tags", "programmes", "ticketUrls", "key", "restricted", "location", "streetAddress"};
    private static final Pattern RELATIVE = Pattern.compile("today(?:([+-]\\d+)d)?(?:([+-]\\d+)h)?(?:([+-]\\d+)m)?");

    private final List<HttpServer> servers = new ArrayList<>();
    private final JsonObject db;
    private final Map<String, JsonObject> events = new HashMap<>();
    private final Map<String, JsonObject> programmes = new HashMap<>();
    private final Map<String, JsonObject[]> lineups = new HashMap<>();      // lineup uidString -> {lineup, event}
    private final Map<String, String> sessions = new HashMap<>();          // token -> user uid
    private final Map<String, String> shareTokens = new HashMap<>();       // share token -> user uid
    private final Map<String, String> deleteTokens = new HashMap<>();      // confirmation token -> user uid
    private final Map<String, String[]> uploadSlots = new HashMap<>();     // upload key -> {user uid, event uid}
    private final Map<String, JsonObject> findRequests = new HashMap<>();  // find-me token -> request
    private final Map<String, byte[]> files = new HashMap<>();             // "postcard/<code>", "upload/<key>"
    private final Map<String, JsonObject> channels = new HashMap<>();      // help-alarm location channels
    private final SecureRandom random = new SecureRandom();

    public static synchronized void start(int port) throws IOException {
        start(port, System.getProperty("backend.data", "stubs/backend/data.json"));
    }

    public static synchronized void start(int port, String dataFile) throws IOException {
        stop();
        JsonObject data;
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            data = new JsonParser().parse(in).getAsJsonObject();
        }
        Backend backend = new Backend(data);
        running = backend;
        backend.listen(port, false);
        for (String extra : System.getProperty("backend.httpPorts", "").split(",")) {
            if (!extra.trim().isEmpty()) backend.listen(Integer.parseInt(extra.trim()), false);
        }
        if (System.getProperty("backend.keystore") != null) {
            backend.listen(Integer.parseInt(System.getProperty("backend.httpsPort", "443")), true);
        }
    }

    public static synchronized void stop() {
        if (running != null) {
            for (HttpServer server : running.servers) server.stop(0);
            running = null;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        if (args.length > 1) start(port, args[1]); else start(port);
        System.out.println("Backend stand-in listening on http://localhost:" + port + "/");
        Thread.currentThread().join();
    }

    Backend(JsonObject data) {
        db = data;
        resolveDates(db);
        // a theme given by name is one of "themes"
        for (String list : new String[]{"events", "programmes", "platinums"}) {
            for (JsonElement e : arr(db, list)) {
                JsonObject o = e.getAsJsonObject();
                if (o.has("theme") && o.get("theme").isJsonPrimitive()) o.add("theme", obj(db, "themes").get(str(o, "theme")));
            }
        }
        for (JsonElement e : arr(db, "events")) {
            JsonObject ev = e.getAsJsonObject();
            events.put(str(ev, "uid"), ev);
            prepareEvent(ev);
        }
        for (JsonElement p : arr(db, "programmes")) {
            JsonObject prog = p.getAsJsonObject();
            programmes.put(str(prog, "uid"), prog);
            for (JsonElement id : arr(prog, "events")) {
                JsonObject ev = events.get(id.getAsString());
                if (ev != null) arr(ev, "programmes").add(Long.parseLong(str(prog, "uid")));
            }
        }
    }

    private void listen(int port, boolean tls) throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        HttpServer server;
        if (tls) {
            try {
                char[] pass = System.getProperty("backend.keystorePassword", "changeit").toCharArray();
                KeyStore ks = KeyStore.getInstance("JKS");
                try (InputStream in = new FileInputStream(System.getProperty("backend.keystore"))) {
                    ks.load(in, pass);
                }
                // the JDK's own TLS, also where a test host has put another provider first
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
                kmf.init(ks, pass);
                SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
                ssl.init(kmf.getKeyManagers(), null, null);
                HttpsServer https = HttpsServer.create(address, 0);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                server = https;
            } catch (Exception e) {
                throw new IOException("https setup failed", e);
            }
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", this);
        server.start();
        servers.add(server);
    }

    // ---- request handling ----

    private static class Req {
        HttpExchange ex;
        String method;
        String[] seg;
        Map<String, String> query = new HashMap<>();
        byte[] raw;
        JsonObject body;
        JsonObject user;

        boolean is(String m, String... path) {
            if (!method.equals(m) || seg.length != path.length) return false;
            for (int i = 0; i < path.length; i++) {
                if (!path[i].equals("*") && !path[i].equals(seg[i])) return false;
            }
            return true;
        }

        String b(String key) {
            return body != null && body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : null;
        }
    }

    private static class Reply extends Exception {
        final int code;
        final Object body;
        final String contentType;
        final Map<String, String> headers = new HashMap<>();

        Reply(int code, Object body) {
            this(code, body, "application/json; charset=UTF-8");
        }

        Reply(int code, Object body, String contentType) {
            this.code = code;
            this.body = body;
            this.contentType = contentType;
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            synchronized (this) {
                reply = route(read(ex));
            }
        } catch (Reply r) {
            reply = r;
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, message("server error"));
        }
        try {
            send(ex, reply);
        } finally {
            ex.close();
        }
    }

    private Req read(HttpExchange ex) throws IOException {
        Req req = new Req();
        req.ex = ex;
        req.method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        req.seg = path.isEmpty() ? new String[0] : path.split("/");
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) req.query.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        req.raw = out.toByteArray();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (req.raw.length > 0 && (type == null || type.contains("json"))) {
            try {
                JsonElement json = new JsonParser().parse(new String(req.raw, StandardCharsets.UTF_8));
                if (json.isJsonObject()) {
                    req.body = json.getAsJsonObject();
                    // an org.json JSONObject that Gson serialized keeps its values here
                    if (req.body.has("nameValuePairs")) req.body = req.body.getAsJsonObject("nameValuePairs");
                }
            } catch (Exception ignored) {
                // not JSON: the handler gets only the raw bytes
            }
        }
        String token = ex.getRequestHeaders().getFirst("Authorization");
        if (token != null && sessions.containsKey(token)) req.user = userByUid(sessions.get(token));
        return req;
    }

    private void send(HttpExchange ex, Reply r) throws IOException {
        byte[] bytes = r.body == null ? null
                : r.body instanceof byte[] ? (byte[]) r.body
                : (r.body instanceof String ? (String) r.body : GSON.toJson(r.body)).getBytes(StandardCharsets.UTF_8);
        for (Map.Entry<String, String> h : r.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
        if (bytes != null && r.code == 200 && ex.getRequestMethod().equals("GET")) {
            String etag = "\"" + hex("MD5", bytes).substring(0, 16) + "\"";
            ex.getResponseHeaders().set("ETag", etag);
            if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
                ex.sendResponseHeaders(304, -1);
                return;
            }
        }
        if (bytes == null) {
            ex.sendResponseHeaders(r.code, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", r.contentType);
        ex.sendResponseHeaders(r.code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private Reply route(Req r) throws Reply {
        String first = r.seg.length > 0 ? r.seg[0] : "";
        switch (first) {
            case "event":
            case "event-tags":
                return eventRoutes(r);
            case "programme":
                if (r.is("GET", "programme", "*")) return ok(programmeOut(programme(r.seg[1])));
                if (r.is("GET", "programme", "*", "featured")) return ok(eventList(featured(ids(arr(programme(r.seg[1]), "events")))));
                break;
            case "platinum":
                if (r.is("GET", "platinum", "*")) return ok(platinumOut(r.seg[1]));
                break;
            case "notifications":
                if (r.is("GET", "notifications", "*", "*")) return ok(notifications(r.seg[1], r.seg[2]));
                break;
            case "user":
                return userRoutes(r);
            case "postcard":
                if (r.is("POST", "postcard")) return postcard(r);
                if (r.is("GET", "postcard", "*")) return file("postcard/" + r.seg[1]);
                break;
            case "upload":
                if (r.is("PUT", "upload", "*")) return upload(r);
                if (r.is("GET", "upload", "*")) return file("upload/" + r.seg[1]);
                break;
            case "dev":
                if (r.is("GET", "dev", "timeline", "event")) return ok(socialFeed(r.query.get("eventuid")));
                break;
            case "v1":
                if (r.is("GET", "v1", "current.json")) return ok(weather(r.query.get("key"), r.query.get("q")));
                break;
            case "lambda":
                return lambda(r);
            case "spotify":
                return spotify(r);
            case "bitly":
            case "v4":
                if (r.is("POST", "bitly", "v4", "shorten") || r.is("POST", "v4", "shorten")) return shorten(r);
                break;
            case "s":
                if (r.is("GET", "s", "*") && obj(db, "$links").has(r.seg[1])) {
                    Reply moved = new Reply(301, null);
                    moved.headers.put("Location", str(obj(db, "$links"), r.seg[1]));
                    throw moved;
                }
                break;
            case "share":
            case "share-dev":
                // a shared schedule's web page: <app type>/<the app's own id>/<path the app parses>, opened in that app
                String[] link = r.ex.getRequestURI().getRawPath().split("/", 5);
                if (r.method.equals("GET") && link.length == 5) {
                    Reply moved = new Reply(301, null);
                    moved.headers.put("Location", "festyvent://open/" + link[4]);
                    throw moved;
                }
                break;
            case "img":
                if (r.is("GET", "img", "*")) throw new Reply(200, png(r.seg[1]), "image/png");
                break;
            case "analytics":
            case "push-analytics":
                if (r.is("POST", first)) return record(first, r.body == null ? new JsonObject() : r.body);
                break;
            default:
                JsonObject pages = obj(db, "pages");
                String page = String.join("/", r.seg);
                if (r.method.equals("GET") && pages.has(page)) {
                    throw new Reply(200, str(pages, page), "text/html; charset=UTF-8");
                }
        }
        throw new Reply(404, message("not found"));
    }

    // ---- events, programmes, platinum ----

    private Reply eventRoutes(Req r) throws Reply {
        if (r.is("GET", "event-tags")) return ok(arr(db, "tags"));
        if (r.is("GET", "event", "upcoming")) return ok(eventList(upcoming(allEventIds())));
        if (r.is("GET", "event", "recommended")) return ok(eventList(featured(allEventIds())));
        if (r.is("GET", "event", "search")) return ok(eventList(search(r.query.get("q"))));
        if (r.is("GET", "event", "search", "tags")) return ok(eventList(byTag(r.query.get("t"))));
        if (r.is("POST", "event", "code")) {
            JsonObject ev = byCode(r.b("token"), r.b("eventId"), r.b("puid"));
            if (ev == null) throw new Reply(404, message("unknown code"));
            if (r.user != null) attend(r.user, str(ev, "uid"));
            return ok(eventOut(ev));
        }
        if (r.is("GET", "event", "*")) {
            JsonObject ev = event(r.seg[1]);
            // a locked event shows only to those who attend it
            if (ev.has("$accessKey") && (r.user == null || !contains(arr(r.user, "attending"), str(ev, "uid")))) {
                throw new Reply(404, message("event is locked"));
            }
            return ok(eventOut(ev));
        }
        throw new Reply(404, message("not found"));
    }

    private void prepareEvent(JsonObject ev) {
        if (!ev.has("programmes")) ev.add("programmes", new JsonArray());
        if (ev.has("$accessKey")) {
            ev.addProperty("key", "LOCKED");
            ev.addProperty("restricted", true);
        }
        String tz = ev.has("tz") ? str(ev, "tz") : "UTC";
        if (!ev.has("officialStartString") && ev.has("officialStart")) ev.addProperty("officialStartString", local(str(ev, "officialStart"), tz, "yyyy-MM-dd HH:mm"));
        if (!ev.has("officialEndString") && ev.has("officialEnd")) ev.addProperty("officialEndString", local(str(ev, "officialEnd"), tz, "yyyy-MM-dd HH:mm"));
        Map<String, JsonObject> performances = new HashMap<>();
        for (JsonElement p : arr(ev, "performances")) performances.put(str(p.getAsJsonObject(), "id"), p.getAsJsonObject());
        for (JsonElement a : arr(ev, "areas")) {
            for (JsonElement l : arr(a.getAsJsonObject(), "lineup")) {
                JsonObject lineup = l.getAsJsonObject();
                if (!lineup.has("uidString")) lineup.addProperty("uidString", str(ev, "uid") + "-" + str(lineup, "uid"));
                if (!lineup.has("startString")) lineup.addProperty("startString", local(str(lineup, "startTime"), tz, "yyyy/MM/dd HH:mm"));
                // a lineup names its performance by id; the full performance goes along
                JsonObject perf = lineup.has("performance") ? performances.get(str(lineup.getAsJsonObject("performance"), "id")) : null;
                if (perf != null) lineup.add("performance", perf);
                lineups.put(str(lineup, "uidString"), new JsonObject[]{lineup, ev});
            }
        }
    }

    private List<String> allEventIds() {
        List<String> ids = new ArrayList<>();
        for (JsonElement e : arr(db, "events")) ids.add(str(e.getAsJsonObject(), "uid"));
        return ids;
    }

    private List<String> ids(JsonArray array) {
        List<String> ids = new ArrayList<>();
        for (JsonElement e : array) ids.add(e.getAsString());
        return ids;
    }

    private JsonObject event(String id) throws Reply {
        JsonObject ev = events.get(id);
        if (ev == null) {
            for (JsonObject e : events.values()) if (id.equals(str(e, "uidString"))) ev = e;
        }
        if (ev == null) throw new Reply(404, message("no such event"));
        return ev;
    }

    private JsonObject programme(String id) throws Reply {
        JsonObject p = programmes.get(id);
        if (p == null) throw new Reply(404, message("no such programme"));
        return p;
    }

    /** Listed events: not hidden, sorted by start. */
    private List<JsonObject> listed(List<String> ids) {
        List<JsonObject> list = new ArrayList<>();
        for (String id : ids) {
            JsonObject ev = events.get(id);
            if (ev != null && !bool(ev, "hidden")) list.add(ev);
        }
        list.sort((a, b) -> date(a, "officialStart").compareTo(date(b, "officialStart")));
        return list;
    }

    private List<JsonObject> upcoming(List<String> ids) {
        List<JsonObject> list = new ArrayList<>();
        Date now = new Date();
        for (JsonObject ev : listed(ids)) if (date(ev, "officialEnd").after(now)) list.add(ev);
        return list;
    }

    /** Upcoming events, featured ones first, at most ten (the new event list shows them, going or not). */
    private List<JsonObject> featured(List<String> ids) {
        List<JsonObject> list = upcoming(ids);
        list.sort((a, b) -> Boolean.compare(bool(b, "$featured"), bool(a, "$featured")));
        return list.subList(0, Math.min(10, list.size()));
    }

    private List<JsonObject> search(String q) {
        String needle = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject ev : listed(allEventIds())) {
            StringBuilder text = new StringBuilder();
            for (String k : new String[]{"name", "shortDescription", "longDescription", "streetAddress"}) text.append(' ').append(str(ev, k));
            for (JsonElement t : arr(ev, "tags")) text.append(' ').append(str(t.getAsJsonObject(), "label"));
            for (JsonElement p : arr(ev, "performances")) text.append(' ').append(str(p.getAsJsonObject(), "name"));
            if (text.toString().toLowerCase(Locale.ROOT).contains(needle)) list.add(ev);
        }
        return list;
    }

    private List<JsonObject> byTag(String label) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject ev : listed(allEventIds())) {
            for (JsonElement t : arr(ev, "tags")) {
                if (str(t.getAsJsonObject(), "label").equalsIgnoreCase(label)) {
                    list.add(ev);
                    break;
                }
            }
        }
        return list;
    }

    private JsonObject byCode(String code, String eventId, String puid) {
        if (code == null) return null;
        for (JsonObject ev : events.values()) {
            if (eventId != null && !eventId.equals(str(ev, "uid"))) continue;
            if (puid != null && !contains(arr(ev, "programmes"), puid)) continue;
            for (JsonElement c : arr(ev, "$codes")) if (c.getAsString().equalsIgnoreCase(code.trim())) return ev;
        }
        return null;
    }

    private JsonObject eventList(List<JsonObject> list) {
        JsonArray out = new JsonArray();
        for (JsonObject ev : list) out.add(summary(ev));
        JsonObject o = new JsonObject();
        o.add("events", out);
        return o;
    }

    private JsonObject summary(JsonObject ev) {
        JsonObject s = new JsonObject();
        for (String k : SUMMARY) if (ev.has(k)) s.add(k, ev.get(k).deepCopy());
        return s;
    }

    private JsonElement eventOut(JsonObject ev) {
        return strip(ev);
    }

    /** A programme with its events, and the artists playing at them with their event uids. */
    private JsonElement programmeOut(JsonObject p) {
        JsonObject out = strip(p).getAsJsonObject();
        List<JsonObject> list = listed(ids(arr(p, "events")));
        out.add("events", eventList(list).get("events"));
        JsonArray artists = new JsonArray();
        JsonObject artistEvents = new JsonObject();
        for (JsonObject ev : list) {
            for (JsonElement perf : arr(ev, "performances")) {
                for (JsonElement a : arr(perf.getAsJsonObject(), "artists")) {
                    JsonObject artist = a.getAsJsonObject().getAsJsonObject("artist");
                    String id = str(artist, "id");
                    if (!artistEvents.has(id)) artists.add(artist);
                    if (!contains(arr(artistEvents, id), str(ev, "uid"))) arr(artistEvents, id).add(str(ev, "uid"));
                }
            }
        }
        out.add("artists", artists);
        out.add("artistEvents", artistEvents);
        if (!list.isEmpty() && !out.has("officialStart")) {
            out.addProperty("officialStart", str(list.get(0), "officialStart"));
            JsonObject last = list.get(0);
            for (JsonObject ev : list) if (date(ev, "officialEnd").after(date(last, "officialEnd"))) last = ev;
            out.addProperty("officialEnd", str(last, "officialEnd"));
        }
        return out;
    }

    private JsonElement platinumOut(String id) throws Reply {
        for (JsonElement e : arr(db, "platinums")) {
            JsonObject p = e.getAsJsonObject();
            if (!id.equals(str(p, "uid")) && !id.equals(str(p, "uidString"))) continue;
            JsonObject out = strip(p).getAsJsonObject();
            JsonArray progs = new JsonArray();
            for (JsonElement pid : arr(p, "programmes")) {
                JsonObject prog = programmes.get(pid.getAsString());
                if (prog == null) continue;
                JsonObject pp = new JsonObject();
                pp.addProperty("uid", Long.parseLong(str(prog, "uid")));
                pp.addProperty("uidString", str(prog, "uid"));
                for (String k : new String[]{"name", "image", "bigImage", "promoOrder"}) if (prog.has(k)) pp.add(k, prog.get(k));
                pp.add("events", eventList(listed(ids(arr(prog, "events")))).get("events"));
                progs.add(pp);
            }
            out.add("programmes", progs);
            if (p.has("silverEvent")) out.add("silverEvent", eventOut(event(str(p, "silverEvent"))));
            if (p.has("goldEvent")) out.add("goldEvent", programmeOut(programme(str(p, "goldEvent"))));
            return out;
        }
        throw new Reply(404, message("no such platinum"));
    }

    private JsonObject notifications(String type, String uid) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : arr(db, "notifications")) {
            JsonObject n = e.getAsJsonObject();
            if (type.equals(str(n, "$type")) && uid.equals(str(n, "$uid")) && !date(n, "sent").after(new Date())) list.add(n);
        }
        list.sort((a, b) -> date(b, "sent").compareTo(date(a, "sent")));
        JsonArray out = new JsonArray();
        for (JsonObject n : list) out.add(strip(n));
        JsonObject o = new JsonObject();
        o.add("notifications", out);
        return o;
    }

    private JsonArray socialFeed(String uid) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : arr(db, "social")) {
            JsonObject item = e.getAsJsonObject();
            if (uid != null && uid.equals(str(item, "$uid"))) list.add(item);
        }
        list.sort((a, b) -> date(b, "date").compareTo(date(a, "date")));
        JsonArray out = new JsonArray();
        for (JsonObject item : list) out.add(strip(item));
        return out;
    }

    /** The current weather of the place in the data nearest to "lat,lon". */
    private JsonObject weather(String key, String q) throws Reply {
        JsonObject w = obj(db, "weather");
        // WeatherAPI wraps an error's message in an "error" object with a numeric code. This stub
        // answers {"message"} at the top level.
        if (key == null || !key.equals(str(w, "$key"))) throw new Reply(401, message("API key is invalid"));
        String[] ll = q == null ? new String[0] : q.split(",");
        // Only "lat,lon" is understood here. WeatherAPI's q also accepts place names, postcodes
        // and other forms, which this stub rejects with 400.
        if (ll.length != 2) throw new Reply(400, message("q must be lat,lon"));
        double lat = Double.parseDouble(ll[0].trim()), lon = Double.parseDouble(ll[1].trim());
        JsonObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (JsonElement e : arr(w, "places")) {
            JsonObject loc = e.getAsJsonObject().getAsJsonObject("location");
            // WeatherAPI resolves the coordinates itself. This stub instead returns the stored
            // place with the smallest squared difference in degrees, unchanged and however far
            // away it is.
            double d = Math.pow(loc.get("lat").getAsDouble() - lat, 2) + Math.pow(loc.get("lon").getAsDouble() - lon, 2);
            if (d < bestDistance) {
                bestDistance = d;
                best = e.getAsJsonObject();
            }
        }
        if (best == null) throw new Reply(404, message("no weather"));
        return best;
    }

    // ---- users ----

    private Reply userRoutes(Req r) throws Reply {
        if (r.is("POST", "user", "login")) return login(r);
        if (r.is("POST", "user", "create")) return create(r);
        if (r.is("POST", "user", "forgot-password")) return forgotPassword(r);
        if (r.is("POST", "user", "forgot-password", "confirm")) return resetPassword(r);
        if (r.is("GET", "user", "delete-confirm", "*")) return deleteConfirm(r.seg[2]);
        if (r.is("POST", "user", "beacon")) return beacon(r);
        JsonObject u = r.user;
        if (u == null) throw new Reply(401, message("not logged in"));
        if (r.is("GET", "user")) return ok(userOut(u));
        if (r.is("POST", "user", "update")) {
            String email = r.b("emailAddress"), username = r.b("username"), phone = r.b("phoneNumber");
            if (email != null && !email.isEmpty() && !email.equalsIgnoreCase(str(u, "emailAddress")) && userBy("emailAddress", email) != null) throw new Reply(409, message("email in use"));
            if (phone != null && !phone.isEmpty() && takenPhone(phone, u)) throw new Reply(409, message("phone number in use"));
            if (email != null && !email.isEmpty()) u.addProperty("emailAddress", email.trim().toLowerCase(Locale.ROOT));
            if (username != null && !username.isEmpty()) u.addProperty("username", username);
            if (phone != null) u.addProperty("phoneNumber", phone);
            if (r.body != null && r.body.has("tabsUnlocked") && r.body.get("tabsUnlocked").isJsonArray()) u.add("tabsUnlocked", r.body.get("tabsUnlocked"));
            return ok(userOut(u));
        }
        if (r.is("POST", "user", "phone")) {
            String phone = r.b("phoneNumber");
            if (phone == null || !phone.matches("\\+?\\d{6,}")) throw new Reply(400, message("invalid phone number"));
            if (takenPhone(phone, u)) throw new Reply(409, message("phone number in use"));
            u.addProperty("phoneNumber", phone);
            return ok(userOut(u));
        }
        if (r.is("POST", "user", "delete-request")) {
            String token = token();
            deleteTokens.put(token, str(u, "uid"));
            // no mail goes out from here: the link is logged and returned
            String link = base() + "/user/delete-confirm/" + token;
            System.out.println("Backend: account deletion link for " + str(u, "emailAddress") + ": " + link);
            JsonObject o = message("confirmation sent to " + str(u, "emailAddress"));
            o.addProperty("confirmUrl", link);
            return ok(o);
        }
        if (r.is("POST", "user", "unblock-all")) {
            u.add("blockedGetSocialUsers", new JsonArray());
            return ok(userOut(u));
        }
        if (r.is("POST", "user", "share-token")) {
            String token = token();
            shareTokens.put(token, str(u, "uid"));
            JsonObject o = new JsonObject();
            o.addProperty("token", token);
            return ok(o);
        }
        if (r.is("DELETE", "user", "share-token")) {
            shareTokens.values().removeIf(uid -> uid.equals(str(u, "uid")));
            for (JsonElement other : arr(db, "users")) remove(arr(other.getAsJsonObject(), "$sharedWith"), str(u, "uid"));
            return ok(userOut(u));
        }
        if (r.is("GET", "user", "shared-schedules")) return ok(sharedSchedules(u));
        if (r.is("POST", "user", "shared-schedules")) {
            String owner = shareTokens.get(r.b("token"));
            if (owner == null) throw new Reply(404, message("unknown or withdrawn share"));
            if (!owner.equals(str(u, "uid")) && !contains(arr(u, "$sharedWith"), owner)) arr(u, "$sharedWith").add(owner);
            return ok(sharedSchedules(u));
        }
        if (r.is("DELETE", "user", "shared-schedules")) {
            u.add("$sharedWith", new JsonArray());
            return ok(sharedSchedules(u));
        }
        if (r.is("POST", "user", "attending", "*")) return attendRequest(r, u, event(r.seg[2]));
        if (r.is("DELETE", "user", "attending", "*")) {
            remove(arr(u, "attending"), r.seg[2]);
            return ok(userOut(u));
        }
        if (r.is("POST", "user", "redeem")) {
            JsonObject ev = byCode(r.b("token"), null, null);
            if (ev == null) throw new Reply(404, message("unknown code"));
            JsonObject o = new JsonObject();
            o.addProperty("eventUid", str(ev, "uid"));
            o.addProperty("token", r.b("token"));
            if (ev.has("$accessKey")) {
                o.addProperty("passwordNeeded", true);
            } else {
                attend(u, str(ev, "uid"));
            }
            return ok(o);
        }
        if ((r.is("POST", "user", "lineups", "*", "*") || r.is("DELETE", "user", "lineups", "*", "*"))) {
            JsonObject[] found = lineups.get(r.seg[3]);
            if (found == null || !r.seg[2].equals(str(found[1], "uid"))) throw new Reply(404, message("no such lineup"));
            remove(arr(u, "flaggedAsAttending"), r.seg[3]);
            if (r.method.equals("POST")) arr(u, "flaggedAsAttending").add(r.seg[3]);
            return ok(userOut(u));
        }
        if (r.is("POST", "user", "findme")) return findMe(r, u);
        if (r.is("POST", "user", "findme", "visibility")) {
            String visibility = r.b("visibility");
            if (!"VISIBLE".equals(visibility) && !"PERMISSION".equals(visibility) && !"HIDDEN".equals(visibility)) throw new Reply(400, message("bad visibility"));
            obj(u, "$visibility").addProperty(r.b("eventUid"), visibility);
            return ok(message(visibility));
        }
        if (r.is("POST", "user", "findme", "sayhi")) {
            JsonObject request = findRequests.get(r.b("token"));
            if (request == null || !str(request, "to").equals(str(u, "uid"))) throw new Reply(404, message("no such request"));
            request.addProperty("answered", true);
            if (r.body.has("myLocation")) obj(u, "$lastKnown").add(str(request, "eventUid"), r.body.get("myLocation"));
            return ok(message("sent"));
        }
        if (r.is("GET", "user", "delegate-image-url", "*")) {
            String key = token();
            uploadSlots.put(key, new String[]{str(u, "uid"), event(r.seg[2]).get("uid").getAsString()});
            JsonObject o = new JsonObject();
            o.addProperty("uploadImageUrl", base() + "/upload/" + key);
            return ok(o);
        }
        if (r.seg.length == 3 && r.seg[1].matches("(get|update)-delegate-(bio|weblink)")) {
            JsonObject delegate = obj(obj(u, "$delegate"), event(r.seg[2]).get("uid").getAsString());
            String field = r.seg[1].endsWith("bio") ? "bio" : "weblink";
            if (r.seg[1].startsWith("update") && r.method.equals("POST")) delegate.addProperty(field, r.b("data") == null ? "" : r.b("data"));
            // the text itself is the answer to a GET: a JSON string, which the edit screen unquotes
            if (r.method.equals("GET")) return ok(new JsonPrimitive(str(delegate, field)));
            JsonObject o = new JsonObject();
            o.addProperty("data", str(delegate, field));
            return ok(o);
        }
        if (r.is("POST", "user", "gdpr")) {
            if (r.body == null) throw new Reply(400, message("no consent data"));
            arr(u, "$gdpr").add(r.body);
            return ok(message("stored"));
        }
        throw new Reply(404, message("not found"));
    }

    /** The account whose address the request's "email" names, or null. */
    private JsonObject userByEmail(Req r) {
        return r.b("email") == null ? null : userBy("emailAddress", r.b("email").trim());
    }

    private Reply login(Req r) throws Reply {
        JsonObject u = userByEmail(r);
        if (u == null || r.b("password") == null || !passwordHash(u, r.b("password")).equals(str(u, "$passwordHash"))) {
            throw new Reply(401, message("wrong email or password"));
        }
        return session(u);
    }

    private Reply create(Req r) throws Reply {
        String email = r.b("email"), password = r.b("password"), username = r.b("username");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Reply(400, message("invalid email"));
        if (password == null || password.length() < 7 || (r.b("confirmPassword") != null && !password.equals(r.b("confirmPassword")))) throw new Reply(400, message("invalid password"));
        if (username == null || username.length() < 5) throw new Reply(400, message("invalid username"));
        if (userBy("emailAddress", email) != null || userBy("username", username) != null) throw new Reply(409, message("user exists"));
        JsonObject u = new JsonObject();
        u.addProperty("uid", "u" + (arr(db, "users").size() + 1) + "-" + token().substring(0, 6));
        u.addProperty("username", username);
        u.addProperty("emailAddress", email.trim().toLowerCase(Locale.ROOT));
        u.addProperty("$passwordHash", passwordHash(u, password));
        u.addProperty("active", true);
        arr(db, "users").add(u);
        return session(u);
    }

    /** A reset code for the account, mailed (recorded here, not sent) to its address. */
    private Reply forgotPassword(Req r) throws Reply {
        JsonObject u = userByEmail(r);
        if (u == null) throw new Reply(404, message("no such account"));
        u.addProperty("$resetCode", String.format(Locale.ROOT, "%06d", random.nextInt(1000000)));
        JsonObject mail = new JsonObject();
        mail.addProperty("to", str(u, "emailAddress"));
        mail.addProperty("code", str(u, "$resetCode"));
        record("mail", mail);
        return ok(message("code sent to " + str(u, "emailAddress")));
    }

    /** The mailed code sets a new password, once. */
    private Reply resetPassword(Req r) throws Reply {
        JsonObject u = userByEmail(r);
        if (u == null || !u.has("$resetCode") || !str(u, "$resetCode").equals(r.b("code"))) throw new Reply(403, message("wrong code"));
        if (r.b("password") == null || r.b("password").length() < 7) throw new Reply(400, message("invalid password"));
        u.remove("$resetCode");
        u.addProperty("$passwordHash", passwordHash(u, r.b("password")));
        return ok(message("password changed"));
    }

    private Reply session(JsonObject u) {
        String token = token();
        sessions.put(token, str(u, "uid"));
        Reply reply = new Reply(200, userOut(u));
        reply.headers.put("C-Is-Authorized", token);
        return reply;
    }

    private Reply deleteConfirm(String token) throws Reply {
        String uid = deleteTokens.remove(token);
        if (uid == null) throw new Reply(404, message("unknown link"));
        JsonArray users = arr(db, "users");
        for (int i = 0; i < users.size(); i++) if (uid.equals(str(users.get(i).getAsJsonObject(), "uid"))) users.remove(i--);
        sessions.values().removeIf(uid::equals);
        shareTokens.values().removeIf(uid::equals);
        throw new Reply(200, "<html><body>Your account has been deleted.</body></html>", "text/html; charset=UTF-8");
    }

    /** Going to an event: a locked one needs its key, and a given redeem code must belong to it. */
    private Reply attendRequest(Req r, JsonObject u, JsonObject ev) throws Reply {
        String key = r.b("key"), token = r.b("token");
        if (ev.has("$accessKey") && !str(ev, "$accessKey").equals(key)) throw new Reply(403, message("wrong key"));
        if (token != null && byCode(token, str(ev, "uid"), null) == null) throw new Reply(403, message("wrong code"));
        attend(u, str(ev, "uid"));
        return ok(userOut(u));
    }

    private void attend(JsonObject u, String eventUid) {
        if (!contains(arr(u, "attending"), eventUid)) arr(u, "attending").add(eventUid);
    }

    /** Find a friend by phone number at an event, as far as the friend's visibility allows. */
    private Reply findMe(Req r, JsonObject u) throws Reply {
        if (r.body == null) throw new Reply(400, message("no request"));
        String eventUid = r.b("eventUid");
        if (eventUid == null || !contains(arr(u, "attending"), eventUid)) throw new Reply(403, message("not going to this event"));
        if (r.body.has("location")) obj(u, "$lastKnown").add(eventUid, r.body.get("location"));
        JsonObject o = new JsonObject();
        JsonObject friend = null;
        for (JsonElement e : arr(db, "users")) {
            JsonObject other = e.getAsJsonObject();
            if (other != u && digits(str(other, "phoneNumber")).length() > 0 && digits(str(other, "phoneNumber")).equals(digits(r.b("phoneNumber")))) friend = other;
        }
        String visibility = friend == null ? "HIDDEN" : obj(friend, "$visibility").has(eventUid) ? str(obj(friend, "$visibility"), eventUid) : "VISIBLE";
        boolean answered = false;
        for (JsonObject request : findRequests.values()) {
            if (friend != null && str(request, "from").equals(str(u, "uid")) && str(request, "to").equals(str(friend, "uid"))
                    && eventUid.equals(str(request, "eventUid")) && bool(request, "answered")) answered = true;
        }
        if (friend == null || !contains(arr(friend, "attending"), eventUid) || "HIDDEN".equals(visibility)) {
            o.addProperty("status", "FAILED");
        } else if (("VISIBLE".equals(visibility) || answered) && obj(friend, "$lastKnown").has(eventUid)) {
            o.addProperty("status", "SUCCESS");
            o.addProperty("name", str(friend, "username"));
            o.add("lastKnown", obj(friend, "$lastKnown").get(eventUid));
        } else {
            // the friend is asked by push (recorded here, not sent) and answers with sayhi
            JsonObject request = new JsonObject();
            request.addProperty("from", str(u, "uid"));
            request.addProperty("to", str(friend, "uid"));
            request.addProperty("eventUid", eventUid);
            String token = token();
            findRequests.put(token, request);
            arr(friend, "$findRequests").add(token);
            JsonObject push = new JsonObject();
            push.addProperty("to", str(friend, "uid"));
            push.addProperty("e", eventUid);
            push.addProperty("t", "1");
            push.addProperty("alert", str(u, "username") + " is looking for you, can they find you?");
            push.addProperty("token", token);
            push.addProperty("phone", str(u, "phoneNumber"));
            record("push", push);
            o.addProperty("status", "PENDING");
        }
        return ok(o);
    }

    private JsonObject sharedSchedules(JsonObject u) {
        JsonArray list = new JsonArray();
        for (JsonElement owner : arr(u, "$sharedWith")) {
            JsonObject friend = userByUid(owner.getAsString());
            if (friend == null) continue;
            JsonObject schedule = new JsonObject();
            schedule.addProperty("userName", str(friend, "username"));
            schedule.add("lups", lineupsOut(arr(friend, "flaggedAsAttending")));
            list.add(schedule);
        }
        JsonObject o = new JsonObject();
        o.add("sharedSchedules", list);
        return o;
    }

    private JsonObject userOut(JsonObject u) {
        JsonObject out = strip(u).getAsJsonObject();
        out.add("attending", eventList(listedAny(ids(arr(u, "attending")))).get("events"));
        out.add("flaggedAsAttending", lineupsOut(arr(u, "flaggedAsAttending")));
        out.add("sharedSchedules", sharedSchedules(u).get("sharedSchedules"));
        return out;
    }

    private List<JsonObject> listedAny(List<String> ids) {
        List<JsonObject> list = new ArrayList<>();
        for (String id : ids) if (events.containsKey(id)) list.add(events.get(id));
        return list;
    }

    private JsonArray lineupsOut(JsonArray ids) {
        JsonArray out = new JsonArray();
        for (JsonElement id : ids) {
            JsonObject[] found = lineups.get(id.getAsString());
            if (found != null) out.add(strip(found[0]));
        }
        return out;
    }

    private JsonObject userByUid(String uid) {
        return userBy("uid", uid);
    }

    private JsonObject userBy(String key, String value) {
        for (JsonElement e : arr(db, "users")) {
            if (str(e.getAsJsonObject(), key).equalsIgnoreCase(value)) return e.getAsJsonObject();
        }
        return null;
    }

    private boolean takenPhone(String phone, JsonObject me) {
        for (JsonElement e : arr(db, "users")) {
            if (e.getAsJsonObject() != me && digits(str(e.getAsJsonObject(), "phoneNumber")).equals(digits(phone))) return true;
        }
        return false;
    }

    private static String passwordHash(JsonObject u, String password) {
        return hex("SHA-256", (str(u, "uid") + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    // ---- beacons, postcards, uploads, help alarm, records ----

    /** Checks a beacon sighting in at the event whose beacons hold it. */
    private Reply beacon(Req r) throws Reply {
        if (r.body == null) throw new Reply(400, message("no beacon"));
        for (JsonObject ev : events.values()) {
            for (JsonElement b : arr(ev, "beacons")) {
                JsonObject beacon = b.getAsJsonObject();
                if (str(beacon, "uuid").equalsIgnoreCase(r.b("uuid")) && str(beacon, "major").equals(r.b("major")) && str(beacon, "minor").equals(r.b("minor"))) {
                    JsonObject checkin = r.body.deepCopy();
                    checkin.addProperty("event", str(ev, "uid"));
                    if (r.user != null) {
                        checkin.addProperty("user", str(r.user, "uid"));
                        arr(r.user, "$checkins").add(checkin);
                    }
                    return record("beacon", checkin);
                }
            }
        }
        throw new Reply(404, message("unknown beacon"));
    }

    private Reply postcard(Req r) throws Reply {
        if (r.user == null) throw new Reply(401, message("not logged in"));
        String image = r.b("image");
        if (image == null) throw new Reply(400, message("no image"));
        String code = token().substring(0, 8);
        files.put("postcard/" + code, Base64.getDecoder().decode(image));
        JsonObject card = r.body.deepCopy();
        card.remove("image");
        card.addProperty("code", code);
        card.addProperty("user", str(r.user, "uid"));
        arr(db, "$postcards").add(card);
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        return ok(o);
    }

    private Reply upload(Req r) throws Reply {
        String[] slot = uploadSlots.remove(r.seg[1]);
        if (slot == null) throw new Reply(403, message("unknown upload url"));
        files.put("upload/" + r.seg[1], r.raw);
        JsonObject u = userByUid(slot[0]);
        if (u != null) obj(obj(u, "$delegate"), slot[1]).addProperty("image", "/upload/" + r.seg[1]);
        throw new Reply(200, null);
    }

    private Reply file(String name) throws Reply {
        byte[] bytes = files.get(name);
        if (bytes == null) throw new Reply(404, message("not found"));
        boolean png = bytes.length > 3 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
        throw new Reply(200, bytes, png ? "image/png" : "image/jpeg");
    }

    /** The help alarm's location channels: open one, update it, and show it on a map page. */
    private Reply lambda(Req r) throws Reply {
        if (r.is("POST", "lambda", "location") || r.is("POST", "lambda", "location", "*")) {
            if (r.body == null || !r.body.has("latitude") || !r.body.has("longitude")) throw new Reply(400, message("no location"));
            String id = r.seg.length == 3 ? r.seg[2] : token().substring(0, 12);
            if (r.seg.length == 3 && !channels.containsKey(id)) throw new Reply(404, message("no such channel"));
            channels.put(id, r.body);
            record("location", r.body);
            JsonObject o = new JsonObject();
            o.addProperty("channelId", id);
            o.addProperty("channelIdChecksum", hex("SHA-256", id.getBytes(StandardCharsets.UTF_8)).substring(0, 8));
            o.addProperty("map", base() + "/lambda/map/" + id);
            return ok(o);
        }
        if (r.is("GET", "lambda", "map", "*")) {
            JsonObject loc = channels.get(r.seg[2]);
            if (loc == null) throw new Reply(404, message("no such channel"));
            String link = "https://www.google.com/maps/search/?api=1&query=" + str(loc, "latitude") + "," + str(loc, "longitude");
            throw new Reply(200, "<html><body><a href=\"" + link + "\">" + str(loc, "latitude") + ", " + str(loc, "longitude") + "</a></body></html>", "text/html; charset=UTF-8");
        }
        throw new Reply(404, message("not found"));
    }

    /** The link shortener: POST {"long_url"} with the configured bearer token gives {"link"}. */
    private Reply shorten(Req r) throws Reply {
        String auth = r.ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.equals("Bearer " + str(obj(db, "bitly"), "$token"))) throw new Reply(403, message("FORBIDDEN"));
        String longUrl = r.b("long_url");
        if (longUrl == null || !longUrl.matches("https?://.+")) throw new Reply(400, message("INVALID_ARG_LONG_URL"));
        String code = hex("SHA-256", longUrl.getBytes(StandardCharsets.UTF_8)).substring(0, 7);
        obj(db, "$links").addProperty(code, longUrl);
        JsonObject o = new JsonObject();
        o.addProperty("link", base() + "/s/" + code);
        o.addProperty("long_url", longUrl);
        // Bitly answers a newly created link with 201 and adds fields such as id and created_at.
        // This stub always answers 200 with only link and long_url, and the link points to this
        // server's /s/ path rather than a Bitly domain.
        return ok(o);
    }

    /**
     * The Spotify Web API calls of the app, over the albums, playlists and tracks in the data. The
     * token names the account ("$accounts": product and tokens), whose product /me answers and
     * whose saved tracks these are; an unknown token gets the Web API's 401.
     */
    private Reply spotify(Req r) throws Reply {
        JsonObject sp = obj(db, "spotify");
        String auth = r.ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        String account = null;
        // Tokens listed here never expire. Web API access tokens expire after an hour and then get
        // the same 401.
        for (Map.Entry<String, JsonElement> a : obj(sp, "$accounts").entrySet())
            if (contains(arr(a.getValue().getAsJsonObject(), "tokens"), token)) account = a.getKey();
        if (account == null) {
            JsonObject error = message("Invalid access token");
            error.addProperty("status", 401);
            JsonObject o = new JsonObject();
            o.add("error", error);
            throw new Reply(401, o);
        }
        JsonArray saved = arr(obj(sp, "$saved"), account);
        // No cap on the number of ids here; the Web API rejects more than 50 ids on these
        // saved-track calls.
        String[] ids = r.query.containsKey("ids") ? r.query.get("ids").split(",") : new String[0];
        if (r.is("GET", "spotify", "me")) {
            JsonObject me = new JsonObject();
            me.addProperty("id", account);
            // The Web API's profile also carries fields such as display_name, country and images;
            // this stub gives only id and product.
            me.addProperty("product", str(obj(obj(sp, "$accounts"), account), "product"));
            return ok(me);
        }
        if (r.is("GET", "spotify", "me", "tracks", "contains")) {
            JsonArray out = new JsonArray();
            for (String id : ids) out.add(contains(saved, id));
            return ok(out);
        }
        if (r.is("PUT", "spotify", "me", "tracks") || r.is("DELETE", "spotify", "me", "tracks")) {
            for (String id : ids) {
                remove(saved, id);
                if (r.method.equals("PUT")) saved.add(id);
            }
            return ok(new JsonObject());
        }
        JsonObject found = null;
        if (r.is("GET", "spotify", "albums", "*")) found = obj(sp, "albums").getAsJsonObject(r.seg[2]);
        if (r.is("GET", "spotify", "tracks", "*")) found = obj(sp, "tracks").getAsJsonObject(r.seg[2]);
        if (r.is("GET", "spotify", "users", "*", "playlists", "*")) found = obj(sp, "playlists").getAsJsonObject(r.seg[4]);
        if (found == null) throw new Reply(404, message("not found"));
        return ok(found);
    }

    /** A one-pixel PNG whose colour comes from the name, for the image links in the data. */
    private static byte[] png(String name) {
        int rgb = name.hashCode();
        byte[] pixel = {0, (byte) (64 + (rgb >> 16 & 127)), (byte) (64 + (rgb >> 8 & 127)), (byte) (64 + (rgb & 127))};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        chunk(out, "IHDR", new byte[]{0, 0, 0, 1, 0, 0, 0, 1, 8, 2, 0, 0, 0});
        Deflater deflater = new Deflater();
        deflater.setInput(pixel);
        deflater.finish();
        byte[] data = new byte[64];
        chunk(out, "IDAT", java.util.Arrays.copyOf(data, deflater.deflate(data)));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] typed = (type + new String(data, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(typed);
        writeInt(out, data.length);
        out.write(typed, 0, typed.length);
        writeInt(out, crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, long v) {
        out.write(new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v}, 0, 4);
    }

    private Reply record(String kind, JsonObject entry) {
        arr(obj(db, "$records"), kind).add(entry);
        return ok(message("recorded"));
    }

    /** What the server recorded (analytics, push-analytics, beacon, push, location, mail), for tests. */
    public static synchronized JsonArray records(String kind) {
        return running == null ? new JsonArray() : arr(obj(running.db, "$records"), kind).deepCopy();
    }

    // ---- helpers ----

    private static Reply ok(Object body) {
        return new Reply(200, body);
    }

    private static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    /** This server's own address, for the links it hands out. */
    private String base() {
        return "http://localhost:" + servers.get(0).getAddress().getPort();
    }

    private String token() {
        return UUID.randomUUID().toString().replace("-", "") + Long.toHexString(random.nextLong());
    }

    /** A copy without the server-only keys (those starting with "$"). */
    private static JsonElement strip(JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                if (!entry.getKey().startsWith("$")) out.add(entry.getKey(), strip(entry.getValue()));
            }
            return out;
        }
        if (e.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement item : e.getAsJsonArray()) out.add(strip(item));
            return out;
        }
        return e;
    }

    private static void resolveDates(JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                JsonElement v = entry.getValue();
                if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString()) {
                    Matcher m = RELATIVE.matcher(v.getAsString());
                    if (m.matches()) entry.setValue(new JsonPrimitive(iso(relative(m))));
                } else {
                    resolveDates(v);
                }
            }
        } else if (e.isJsonArray()) {
            for (JsonElement item : e.getAsJsonArray()) resolveDates(item);
        }
    }

    private static Date relative(Matcher m) {
        long day = 24L * 3600 * 1000;
        long t = System.currentTimeMillis() / day * day;
        if (m.group(1) != null) t += Long.parseLong(m.group(1)) * day;
        if (m.group(2) != null) t += Long.parseLong(m.group(2)) * 3600 * 1000;
        if (m.group(3) != null) t += Long.parseLong(m.group(3)) * 60 * 1000;
        return new Date(t);
    }

    private static SimpleDateFormat format(String pattern, String tz) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone(tz));
        return f;
    }

    private static String iso(Date d) {
        return format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "UTC").format(d);
    }

    private static Date date(JsonObject o, String key) {
        try {
            return format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "UTC").parse(str(o, key));
        } catch (Exception e) {
            return new Date(0);
        }
    }

    private static String local(String isoDate, String tz, String pattern) {
        try {
            return format(pattern, tz).format(format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "UTC").parse(isoDate));
        } catch (Exception e) {
            return null;
        }
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    private static String hex(String algorithm, byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(bytes)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static boolean bool(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() && o.get(key).getAsBoolean();
    }

    /** The array under key, created when missing. */
    private static JsonArray arr(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonArray()) o.add(key, new JsonArray());
        return o.getAsJsonArray(key);
    }

    /** The object under key, created when missing. */
    private static JsonObject obj(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonObject()) o.add(key, new JsonObject());
        return o.getAsJsonObject(key);
    }

    private static boolean contains(JsonArray a, String value) {
        for (JsonElement e : a) if (e.getAsString().equals(value)) return true;
        return false;
    }

    private static void remove(JsonArray a, String value) {
        for (int i = a.size() - 1; i >= 0; i--) if (a.get(i).getAsString().equals(value)) a.remove(i);
    }
}
