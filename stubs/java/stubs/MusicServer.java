/*
 * Stand-in for the choir's music server (https://music-server.example), which cannot be had here.
 * It listens with HTTPS on port 443 of this machine; the JVM finds it through stubs/hosts
 * (-Djdk.net.hosts.file) and trusts it through stubs/music-server.jks (the trust store). Members,
 * songs, manifests, the release and the MP3 parts come from stubs/data; every reply is computed
 * from what was asked and what was posted: membership by the member cookie, the queue and
 * manifests with dates counted from today, access, speed files, required-practice assignments and
 * their heard ranges, usage timing, admin assignment and the client release with its ETag.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MusicServer {
    public static final String ORIGIN = "https://music-server.example";
    private static final String[] PARTS = {"Soprano", "Alto", "Tenor", "Bass", "Choir Hum", "Piano", "Obbligato"};
    private static final String[] FILES = {"soprano", "alto", "tenor", "bass", "hum", "piano", "obbligato"};
    /** The running server is kept JVM-wide, so a later test sandbox can stop it and start afresh. */
    private static final String RUNNING = "stubs.music-server";

    private final Path data;
    private final JSONArray members, songs;
    private final Map<String, String> csrf = new HashMap<>();
    private final List<JSONObject> assignments = new ArrayList<>();
    /** Heard ranges per "member|assignment|step", and the steps they completed. */
    private final Map<String, List<double[]>> heard = new HashMap<>();
    private final Set<String> completed = new HashSet<>(), rangeEvents = new HashSet<>(), noticed = new HashSet<>();
    /** Accepted usage events per owner, in arrival order; tests read them. */
    public final Map<String, List<JSONObject>> usage = new HashMap<>();
    /** If-None-Match values seen by the release route; tests read them. */
    public final List<String> releaseTags = new ArrayList<>();
    /** The published release; a test may publish another. */
    public volatile JSONObject release;
    private HttpServer server;

    private MusicServer(Path data) throws Exception {
        this.data = data;
        members = new JSONArray(read("members.json"));
        songs = new JSONArray(read("songs.json"));
        release = new JSONObject(read("release.json"));
        for (int i = 0; i < members.length(); i++) csrf.put(members.getJSONObject(i).getString("id"), UUID.randomUUID().toString());
    }

    /** Stops the server a previous run left and starts a fresh one with fresh state. */
    public static synchronized MusicServer restart() throws Exception {
        Object previous = System.getProperties().get(RUNNING);
        if (previous instanceof HttpServer) try { ((HttpServer) previous).stop(0); } catch (IllegalStateException stopped) { }
        MusicServer fresh = new MusicServer(Paths.get(System.getProperty("stubs.data", "stubs/data")));
        fresh.start();
        System.getProperties().put(RUNNING, fresh.server);
        return fresh;
    }

    /** Stops answering, as an unreachable server would. */
    public void stop() { server.stop(0); }

    private void start() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/music-server.jks"))) { keys.load(in, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer https = null;
        // The port may still be closing after the previous server stopped.
        for (int attempt = 0; https == null; attempt++) {
            try { https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0); }
            catch (java.net.BindException busy) { if (attempt > 50) throw busy; Thread.sleep(100); }
        }
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.setExecutor(Executors.newCachedThreadPool(runnable -> { Thread thread = new Thread(runnable, "music-server"); thread.setDaemon(true); return thread; }));
        https.createContext("/", exchange -> {
            try { handle(exchange); }
            catch (Exception error) { reply(exchange, 500, "text/plain", String.valueOf(error).getBytes(StandardCharsets.UTF_8)); }
            finally { exchange.close(); }
        });
        https.start();
        server = https;
    }

    private String read(String name) throws IOException { return new String(Files.readAllBytes(data.resolve(name)), StandardCharsets.UTF_8); }

    private synchronized void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        JSONObject member = member(exchange);
        boolean post = exchange.getRequestMethod().equals("POST");
        if (path.equals("/")) { signIn(exchange, query.get("member")); return; }
        if (path.equals("/api/membership/status")) { json(exchange, status(member)); return; }
        if (path.equals("/api/client-release")) { clientRelease(exchange); return; }
        if (path.startsWith("/audio/")) { audio(exchange, path.substring(7)); return; }
        if (member == null) { reply(exchange, 401, "text/plain", new byte[0]); return; }
        String id = member.getString("id");
        boolean approved = member.getString("status").equals("approved");
        JSONObject body = null;
        if (post) {
            // Posts carry the member's own token and come from the server's origin.
            if (!ORIGIN.equals(exchange.getRequestHeaders().getFirst("Origin")) || !csrf.get(id).equals(exchange.getRequestHeaders().getFirst("X-CSRF-Token"))) { reply(exchange, 403, "text/plain", new byte[0]); return; }
            body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }
        if (path.equals("/queue.json")) json(exchange, queue(approved));
        else if (path.startsWith("/manifests/")) { JSONObject song = song(path.substring(11).replace(".json", "")); if (song == null) reply(exchange, 404, "text/plain", new byte[0]); else json(exchange, manifest(song)); }
        else if (path.equals("/api/access")) { JSONObject song = song(query.get("song")); json(exchange, new JSONObject().put("allowed", song != null && (approved || song.getString("category").equals("hymn")))); }
        else if (path.startsWith("/api/speed/")) speed(exchange, path.substring(11), query.get("song"));
        else if (path.equals("/api/assignments/current")) json(exchange, new JSONObject().put("owner", id).put("csrf", csrf.get(id)).put("assignment", current(member, query.getOrDefault("part", ""))));
        else if (path.equals("/api/assignments/ranges") && post) { ranges(id, body); json(exchange, new JSONObject().put("ok", true)); }
        else if (path.equals("/api/usage/notice") && post) { noticed.add(id); json(exchange, new JSONObject().put("ok", true)); }
        else if (path.equals("/api/usage/batch") && post) json(exchange, batch(id, body));
        else if (path.equals("/api/admin/assignments") && !member.optBoolean("admin")) reply(exchange, 403, "text/plain", new byte[0]);
        else if (path.equals("/api/admin/assignments") && post) json(exchange, assign(id, body));
        else if (path.equals("/api/admin/assignments")) json(exchange, adminMembers(id));
        else reply(exchange, 404, "text/plain", new byte[0]);
    }

    private JSONObject member(HttpExchange exchange) throws Exception {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie == null) return null;
        for (String part : cookie.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals("member")) for (int i = 0; i < members.length(); i++)
                if (members.getJSONObject(i).getString("id").equals(pair[1])) return members.getJSONObject(i);
        }
        return null;
    }

    private JSONObject status(JSONObject member) throws Exception {
        if (member == null) return new JSONObject().put("setupComplete", false);
        String id = member.getString("id");
        return new JSONObject().put("setupComplete", true).put("admin", member.optBoolean("admin"))
                .put("member", new JSONObject().put("status", member.getString("status")).put("name", member.getString("name")))
                .put("practiceActivity", new JSONObject().put("owner", id).put("csrf", csrf.get(id))
                        .put("notice", "Your choir times your practice: visits and the ranges you listen to are sent to the choir's director.")
                        .put("clarification", "Only practice time is sent, never recordings. The timing starts once you acknowledge this notice.")
                        .put("noticeRequired", !noticed.contains(id)));
    }

    private String day(int offset) { return LocalDate.now().plusDays(offset).toString(); }

    /** Pending members get the hymns only, since anthems need approval. */
    private JSONObject queue(boolean approved) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < songs.length(); i++) {
            JSONObject song = songs.getJSONObject(i);
            if (!approved && !song.getString("category").equals("hymn")) continue;
            JSONObject item = new JSONObject().put("id", song.getString("id")).put("title", song.getString("title"))
                    .put("manifest", "/manifests/" + song.getString("id") + ".json").put("category", song.getString("category"))
                    .put("postedAt", day(-song.getInt("postedDaysAgo"))).put("active", true).put("archived", false)
                    .put("audioRevision", song.getString("audioRevision"));
            if (song.has("performanceInDays")) item.put("performanceDate", day(song.getInt("performanceInDays")));
            if (song.has("scheduledInDays")) item.put("scheduledFor", day(song.getInt("scheduledInDays")));
            out.put(item);
        }
        return new JSONObject().put("songs", out);
    }

    private JSONObject song(String id) throws Exception {
        for (int i = 0; i < songs.length(); i++) if (songs.getJSONObject(i).getString("id").equals(id)) return songs.getJSONObject(i);
        return null;
    }

    /** Rests are stored as plain times and sent as {time} objects, per part name. */
    private JSONObject manifest(JSONObject song) throws Exception {
        JSONObject source = song.getJSONObject("manifest");
        JSONObject out = new JSONObject(source.toString()).put("audioRevision", song.getString("audioRevision"));
        JSONObject rests = source.optJSONObject("rests");
        if (rests != null) {
            JSONObject sent = new JSONObject();
            for (String part : PARTS) {
                JSONArray times = rests.optJSONArray(part);
                if (times == null) continue;
                JSONArray list = new JSONArray();
                for (int i = 0; i < times.length(); i++) list.put(new JSONObject().put("time", times.getDouble(i)));
                sent.put(part, list);
            }
            out.put("rests", sent);
        }
        return out;
    }

    /** Six or seven same-origin part addresses; the hum's is null for a song without hum. */
    private void speed(HttpExchange exchange, String speed, String id) throws Exception {
        JSONObject song = song(id);
        if (song == null || !(speed.equals("100") || speed.equals("85"))) { reply(exchange, 404, "text/plain", new byte[0]); return; }
        JSONObject manifest = song.getJSONObject("manifest");
        JSONArray files = new JSONArray();
        int count = manifest.optBoolean("hasObbligato") ? 7 : 6;
        for (int i = 0; i < count; i++)
            files.put(i == 4 && !manifest.optBoolean("hasHum", true) ? JSONObject.NULL : ORIGIN + "/audio/" + FILES[i] + "-" + speed + ".mp3");
        json(exchange, new JSONObject().put("files", files));
    }

    private void audio(HttpExchange exchange, String name) throws IOException {
        Path file = data.resolve("audio").resolve(name).normalize();
        if (!file.startsWith(data.resolve("audio")) || !Files.isRegularFile(file)) { reply(exchange, 404, "text/plain", new byte[0]); return; }
        reply(exchange, 200, "audio/mpeg", Files.readAllBytes(file));
    }

    /** Whether an assignment applies to this member practising this part. */
    private boolean applies(JSONObject assignment, JSONObject member, String part) throws Exception {
        if (!member.getString("status").equals("approved")) return false;
        String scope = assignment.getString("scope"), id = member.getString("id");
        if (scope.equals("all")) return !id.equals(assignment.getString("createdBy"));
        if (scope.equals("part")) return assignment.getString("target").equals(part);
        return assignment.getString("target").equals(id);
    }

    /** The first assignment this member has not finished, at its first step not completed. */
    private JSONObject current(JSONObject member, String part) throws Exception {
        String id = member.getString("id");
        for (JSONObject assignment : assignments) {
            if (!applies(assignment, member, part)) continue;
            JSONArray steps = assignment.getJSONArray("steps");
            int done = 0, next = -1;
            for (int i = 0; i < steps.length(); i++) {
                if (completed.contains(id + "|" + assignment.getString("id") + "|" + i)) done++;
                else if (next < 0) next = i;
            }
            if (next < 0) continue;
            JSONObject step = steps.getJSONObject(next), song = song(step.getString("songId"));
            return new JSONObject().put("id", assignment.getString("id")).put("step", next).put("revision", song.getString("audioRevision"))
                    .put("songId", song.getString("id")).put("category", song.getString("category")).put("name", assignment.getString("name"))
                    .put("completed", done).put("total", steps.length()).put("part", assignment.getString("part"))
                    .put("levels", step.getJSONArray("levels"));
        }
        return null;
    }

    /** A step completes once the ranges posted for it cover most (80 %) of its song. */
    private void ranges(String member, JSONObject range) throws Exception {
        if (!rangeEvents.add(range.getString("event"))) return;
        String key = member + "|" + range.getString("id") + "|" + range.getInt("step");
        List<double[]> list = heard.computeIfAbsent(key, ignored -> new ArrayList<>());
        list.add(new double[]{range.getDouble("start"), range.getDouble("end")});
        JSONObject song = song(range.getString("songId"));
        if (song != null && covered(list) >= 0.8 * song.getJSONObject("manifest").getDouble("duration")) completed.add(key);
    }

    private static double covered(List<double[]> ranges) {
        List<double[]> sorted = new ArrayList<>(ranges);
        sorted.sort((a, b) -> Double.compare(a[0], b[0]));
        double total = 0, reach = Double.NEGATIVE_INFINITY;
        for (double[] range : sorted) {
            double start = Math.max(range[0], reach);
            if (range[1] > start) total += range[1] - start;
            reach = Math.max(reach, range[1]);
        }
        return total;
    }

    /** Visit and listen events of the member's own are accepted; anything else is rejected. */
    private JSONObject batch(String member, JSONObject body) throws Exception {
        JSONArray accepted = new JSONArray(), rejected = new JSONArray(), events = body.getJSONArray("events");
        boolean own = member.equals(body.optString("owner"));
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            String kind = event.optString("kind");
            if (own && (kind.equals("visit") || kind.equals("listen") && event.optDouble("end", 0) > event.optDouble("start", 0))) {
                accepted.put(event.getString("id"));
                usage.computeIfAbsent(member, ignored -> Collections.synchronizedList(new ArrayList<>())).add(event);
            } else rejected.put(event.optString("id"));
        }
        return new JSONObject().put("accepted", accepted).put("rejected", rejected);
    }

    private JSONObject adminMembers(String self) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.getJSONObject(i);
            if (member.getString("status").equals("approved"))
                list.put(new JSONObject().put("id", member.getString("id")).put("name", member.getString("name")).put("isSelf", member.getString("id").equals(self)));
        }
        return new JSONObject().put("csrf", csrf.get(self)).put("members", list);
    }

    private JSONObject assign(String admin, JSONObject request) throws Exception {
        String scope = request.getString("scope");
        if (!scope.equals("all") && !scope.equals("part") && !scope.equals("member")) throw new IllegalArgumentException("scope");
        JSONArray steps = request.getJSONArray("steps");
        if (steps.length() == 0) throw new IllegalArgumentException("steps");
        for (int i = 0; i < steps.length(); i++)
            if (song(steps.getJSONObject(i).getString("songId")) == null || steps.getJSONObject(i).getJSONArray("levels").length() != 7) throw new IllegalArgumentException("step " + i);
        String id = "assignment-" + (assignments.size() + 1);
        assignments.add(new JSONObject().put("id", id).put("name", request.getString("name")).put("scope", scope)
                .put("target", request.optString("target")).put("part", request.getString("part")).put("steps", steps).put("createdBy", admin));
        return new JSONObject().put("ok", true).put("id", id);
    }

    /** The release with an ETag from its content; a matching If-None-Match gets 304. */
    private void clientRelease(HttpExchange exchange) throws Exception {
        byte[] body = new JSONObject().put("origin", release.optString("origin")).put("android", release).toString().getBytes(StandardCharsets.UTF_8);
        StringBuilder tag = new StringBuilder("\"");
        for (byte value : MessageDigest.getInstance("SHA-256").digest(body)) tag.append(String.format("%02x", value));
        String etag = tag.append('"').toString(), asked = exchange.getRequestHeaders().getFirst("If-None-Match");
        if (asked != null) releaseTags.add(asked);
        exchange.getResponseHeaders().set("ETag", etag);
        if (etag.equals(asked)) { exchange.sendResponseHeaders(304, -1); return; }
        reply(exchange, 200, "application/json", body);
    }

    /** A plain sign-in page; choosing a member sets the member cookie. */
    private void signIn(HttpExchange exchange, String chosen) throws Exception {
        StringBuilder page = new StringBuilder("<html><body><h1>Choir music</h1>");
        JSONObject member = null;
        for (int i = 0; i < members.length(); i++) if (members.getJSONObject(i).getString("id").equals(chosen)) member = members.getJSONObject(i);
        if (member != null) {
            exchange.getResponseHeaders().add("Set-Cookie", "member=" + member.getString("id") + "; Path=/; Secure");
            page.append("<p>Signed in as ").append(member.getString("name")).append(".</p>");
        }
        for (int i = 0; i < members.length(); i++)
            page.append("<p><a href=\"/?member=").append(members.getJSONObject(i).getString("id")).append("\">Sign in as ")
                    .append(members.getJSONObject(i).getString("name")).append("</a></p>");
        reply(exchange, 200, "text/html", page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            out.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    private static void json(HttpExchange exchange, JSONObject body) throws IOException {
        reply(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}
