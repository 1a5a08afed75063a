/*
 * Talks to one fixed HTTPS music server using the WebView cookie store: it loads membership
 * status, then the song queue and one manifest per song, checks per-song access, downloads tracks
 * to disk and posts usage data. Every GET goes through url() and open(), which reject other hosts,
 * refuse redirects and accept only status 200. load() writes the static volatile membership fields
 * that emptyMessage() and other callers read, and it clears the shared access lease so that later
 * authorize() calls ask the server again. When testTransport is set, json() and download() hand
 * off to it instead of the network.
 */
package org.evnobex.choirmaster.preview;

import android.os.SystemClock;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Library {
    public static final String ORIGIN = "https://music-server.example";
    /**
     * Host name taken from ORIGIN; url() requires every request to resolve to exactly this host.
     */
    public static final String HOST = URI.create(ORIGIN).getHost();

    // Membership state from the last status load.
    public static volatile boolean accessKnown;
    /**
     * Written only by load(); volatile so other threads see the latest status. accessKnown is only
     * ever set to true.
     */
    public static volatile boolean setupComplete;
    public static volatile boolean admin;
    public static volatile String membershipStatus = "";
    public static volatile JSONObject usageSession;

    private static final AccessLease accessLease = new AccessLease();
    /**
     * When non-null, replaces the network in json() and download(); open() and postUsage() still
     * use real connections.
     */
    static volatile Transport testTransport;

    /**
     * Only a member status of exactly "pending" gets the approval message; every other status,
     * including empty, gets the generic one.
     */
    public static String emptyMessage() {
        if (membershipStatus.equals("pending")) return "Waiting for choir approval. No active Hymns are posted yet.";
        return "No active songs are available. Open My access to check choir approval.";
    }
    /**
     * Retries until authorize() succeeds, a failure is not retryable, or the thread is
     * interrupted. The wait doubles per attempt and is capped at 30 s: attempts 0 to 5 wait 1, 2,
     * 4, 8, 16 and 30 seconds, and every later attempt waits 30. An interrupt during the sleep
     * ends the loop with InterruptedException.
     */
    public static void authorizeWithRetry(Song song, Progress progress) throws Exception {
        for (int attempt = 0;; attempt++) {
            cancelled();
            try {
                authorize(song);
                return;
            } catch (Exception failure) {
                if (!retryable(failure)) throw failure;
                int delay = Math.min(30, 1 << Math.min(attempt, 5));
                progress.say("Connection interrupted. Checking song access again in " + delay + " seconds...");
                Thread.sleep(delay * 1000L);
            }
        }
    }

    /**
     * A null cookie becomes "" so the lease comparison always has a string. If the lease still
     * covers this song, cookie and time, no request is made. Any failure, including a refusal,
     * clears the whole lease, so the next call always checks with the server.
     */
    public static void authorize(Song song) throws Exception {
        String cookie = CookieManager.getInstance().getCookie(ORIGIN);
        cookie = cookie == null ? "" : cookie;
        long now = SystemClock.elapsedRealtime();
        if (accessLease.valid(song.id, cookie, now)) return;
        try {
            JSONObject response = json("/api/access?song=" + URLEncoder.encode(song.id, "UTF-8"));
            if (!response.optBoolean("allowed", false)) {
                throw new IOException("Choir approval is needed for Anthems. Open My access.");
            }
            accessLease.allow(song.id, cookie, now);
        } catch (Exception failure) {
            accessLease.clear();
            throw failure;
        }
    }

    /**
     * Only network-level failures, server errors (5xx) and 429 count as temporary. Because &&
     * binds tighter than ||, the status test applies only to HttpError, so 401 or 403 fail at
     * once, and so does a JSON parse error.
     */
    static boolean retryable(Exception failure) {
        return failure instanceof SocketException || failure instanceof SocketTimeoutException
                || failure instanceof UnknownHostException
                || failure instanceof EOFException
                || failure instanceof HttpError
                    && (((HttpError) failure).status >= 500 || ((HttpError) failure).status == 429);
    }

    public static void cancelled() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Cancelled");
    }

    /**
     * Resolves against ORIGIN plus "/", so both "/api/x" and "api/x" reach the server root. An
     * absolute URL still resolves, but it is rejected if its scheme or host differ or if it
     * carries an explicit port or user info.
     */
    public static URL url(String address) throws IOException {
        URL url = new URL(new URL(ORIGIN + "/"), address);
        if (!url.getProtocol().equals("https") || !url.getHost().equals(HOST)
                || url.getPort() != -1 || url.getUserInfo() != null) {
            throw new IOException("Untrusted music address");
        }
        return url;
    }
    /**
     * Checks for cancellation before connecting. Redirects are not followed, so a 302 becomes an
     * HttpError instead of leaving the origin. The connection is closed before any non-200 status
     * is thrown, so callers own only successful connections.
     */
    public static HttpURLConnection open(String address) throws IOException {
        cancelled();
        HttpURLConnection connection = (HttpURLConnection) url(address).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(20_000);
        connection.setInstanceFollowRedirects(false);
        String cookie = CookieManager.getInstance().getCookie(ORIGIN);
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        connection.setRequestProperty("User-Agent", "ChoirMaster-Android/" + AppConfig.VERSION_NAME);
        // getResponseCode() sends the request and blocks, bounded by the 15 s connect and 20 s
        // read timeouts.
        int status = connection.getResponseCode();
        if (status != 200) {
            connection.disconnect();
            throw new HttpError(status);
        }
        return connection;
    }

    interface Transport {
        JSONObject json(String manifest) throws IOException, JSONException;
        void download(String track, File output, Progress progress, String label) throws IOException;
    }

    /**
     * The status is kept so that retryable() can classify it. The message is picked by code: 401
     * or 302 means sign in, 403 means approval, and any other code is reported by number.
     */
    static final class HttpError extends IOException {
        final int status;

        HttpError(int status) {
            super(status == 401 || status == 302 ? "Open My access to set up or sign in again."
                    : status == 403 ? "Choir approval is needed for Anthems. Open My access or refresh songs."
                    : "Music server returned " + status);
            this.status = status;
        }
    }

    public static final class SetupRequired extends IOException {
        SetupRequired() { super("Set up this phone to load music."); }
    }

    /**
     * Reads the body in 8 KiB chunks, checking for interruption after each one. It stops with an
     * error once more than 2,097,152 bytes have arrived, so at most one chunk past the limit is
     * held. The body is decoded as UTF-8 before parsing.
     */
    public static JSONObject json(String address) throws IOException, JSONException {
        if (testTransport != null) return testTransport.json(address);
        HttpURLConnection connection = open(address);
        try (InputStream input = connection.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) {
                cancelled();
                output.write(buffer, 0, read);
                if (output.size() > 2_097_152) throw new IOException("Song information too large");
            }
            return new JSONObject(output.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Bypasses open(), so there is no cancellation check and testTransport is ignored. It sends
     * the caller's CSRF token with an Origin header and a fixed-length UTF-8 JSON body. Only 200
     * is accepted, and the reply is capped at 65,536 bytes.
     */
    public static JSONObject postUsage(String address, JSONObject body, String token)
            throws IOException, JSONException {
        HttpURLConnection request = (HttpURLConnection) url(address).openConnection();
        request.setRequestMethod("POST");
        request.setConnectTimeout(10_000);
        request.setReadTimeout(10_000);
        request.setInstanceFollowRedirects(false);
        request.setDoOutput(true);
        request.setRequestProperty("Origin", ORIGIN);
        request.setRequestProperty("Content-Type", "application/json");
        request.setRequestProperty("X-CSRF-Token", token);
        request.setRequestProperty("User-Agent", "ChoirMaster-Android/" + AppConfig.VERSION_NAME);
        String cookie = CookieManager.getInstance().getCookie(ORIGIN);
        if (cookie != null) request.setRequestProperty("Cookie", cookie);
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        request.setFixedLengthStreamingMode(payload.length);
        try {
            try (OutputStream output = request.getOutputStream()) { output.write(payload); }
            int status = request.getResponseCode();
            if (status != 200) throw new HttpError(status);
            try (InputStream input = request.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    output.write(buffer, 0, read);
                    if (output.size() > 65_536) throw new IOException("Usage response too large");
                }
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally {
            request.disconnect();
        }
    }
    /**
     * Fetches status first, then stores the membership fields and clears the lease before anything
     * can fail, so callers see the new state even when SetupRequired is thrown. One manifest
     * request is made per kept song, and any single failure aborts the whole load.
     */
    public static List<Song> load() throws IOException, JSONException {
        JSONObject status = json("/api/membership/status");
        accessKnown = true;
        setupComplete = status.optBoolean("setupComplete", false);
        admin = status.optBoolean("admin", false);
        JSONObject member = status.optJSONObject("member");
        membershipStatus = member == null ? "" : member.optString("status", "");
        accessLease.clear();
        usageSession = status.optJSONObject("practiceActivity");
        if (!setupComplete) throw new SetupRequired();
        JSONObject queue = json("/queue.json");
        JSONArray entries = queue.getJSONArray("songs");
        List<Song> out = new ArrayList<>();
        // ISO yyyy-MM-dd strings compare lexicographically in date order, so a date before today
        // is skipped while today's date is kept. Songs with no date are always kept.
        String today = LocalDate.now().toString();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject item = entries.getJSONObject(i);
            String scheduled = item.optString("performanceDate", "");
            if (!scheduled.isEmpty() && scheduled.compareTo(today) < 0) continue;
            // "active" defaults to true and "archived" to false, so entries without these keys are
            // kept.
            if (!item.optBoolean("active", true) || item.optBoolean("archived", false)) continue;
            JSONObject data = json(item.getString("manifest"));
            out.add(new Song(item, data));
        }
        // Undated songs get the key "9999", which sorts after any date string that starts with a
        // four-digit year. List.sort is stable, so ties keep their queue order.
        out.sort(Comparator.comparing(song -> song.scheduled.isEmpty() ? "9999" : song.scheduled));
        return out;
    }

    public interface Progress { void say(String text); }
    /**
     * Returns at once when a non-empty file already exists at the output path. Data is written to
     * a ".partial" sibling and renamed only after a full, non-empty transfer, so the output path
     * never holds a partial track.
     */
    public static void download(String address, File output, Progress progress, String label) throws IOException {
        if (output.isFile() && output.length() > 0) return;
        if (testTransport != null) {
            testTransport.download(address, output, progress, label);
            return;
        }
        HttpURLConnection connection = open(address);
        File partial = new File(output + ".partial");
        try (InputStream input = connection.getInputStream();
             FileOutputStream file = new FileOutputStream(partial)) {
            byte[] buffer = new byte[65536];
            long total = 0, reported = 0;
            for (int read; (read = input.read(buffer)) != -1; ) {
                cancelled();
                total += read;
                // Writes are limited to 16,777,216 bytes (16 MiB). Progress is reported after each
                // 256 KiB of new data: with 64 KiB reads, the fifth read brings the total to 320
                // KiB, which is reported as "0.3 MB".
                if (total > 16_777_216L) throw new IOException("Track too large");
                file.write(buffer, 0, read);
                if (total - reported > 256 * 1024) {
                    reported = total;
                    progress.say(label + " · " + String.format(Locale.US, "%.1f MB", total / 1_048_576.0));
                }
            }
            if (total == 0) throw new EOFException("Empty music download");
            // getContentLengthLong() returns -1 when the length is unknown, and then the
            // completeness check is skipped.
            long expected = connection.getContentLengthLong();
            if (expected >= 0 && total != expected) {
                throw new EOFException("Music download was interrupted");
            }
        } finally {
            connection.disconnect();
        }
        if (!partial.renameTo(output)) throw new IOException("Cannot save downloaded music");
    }

    /**
     * Fields come from the queue entry (item) and its downloaded manifest (data). The constructor
     * throws if id, title, manifest or duration is missing.
     */
    public static final class Song {
        public final String id, title, revision, extraName, manifest, postedAt, performance, scheduled, category;
        public final double duration;
        public final boolean hum, obbligato;
        public final JSONObject data;

        Song(JSONObject item, JSONObject data) throws JSONException {
            id = item.getString("id");
            title = item.getString("title");
            manifest = item.getString("manifest");
            postedAt = item.optString("postedAt", "");
            performance = item.optString("performanceDate", "");
            // If the item has performanceDate, that value is used even when it is empty. Otherwise
            // scheduledFor is used, falling back to performance, which is then "".
            scheduled = item.has("performanceDate")
                    ? performance : item.optString("scheduledFor", performance);
            // The manifest's revision wins, then the queue entry's, then "original".
            revision = data.optString("audioRevision", item.optString("audioRevision", "original"));
            category = MusicLibrary.kind(item.optString("category", "anthem"));
            // Unlike kind(), this test is case-sensitive: only a raw category of "hymn" with the
            // manifest flag set gives "Male Melody".
            extraName = item.optString("category", "anthem").equals("hymn")
                    && data.optBoolean("hasMaleMelody", false) ? "Male Melody" : "Obbligato";
            duration = data.getDouble("duration");
            hum = data.optBoolean("hasHum", true);
            obbligato = data.optBoolean("hasObbligato", false);
            this.data = data;
            // Checked after all fields are set. Durations outside (0, 900] seconds are rejected.
            if (duration <= 0 || duration > 900) throw new JSONException("Unsupported song length");
        }

        /**
         * partIndex 0 to 6 picks a part name; the array is indexed only when the manifest has
         * "rests". The result is sorted, free of duplicates, always starts at 0.0 and keeps only
         * times within [0, duration). For example, times 12.5, -1, 12.5 and 400 with a duration of
         * 300 give [0.0, 12.5].
         */
        public double[] rests(int partIndex) {
            JSONObject rests = data.optJSONObject("rests");
            JSONArray raw = rests == null ? null
                    : rests.optJSONArray(new String[]{"Soprano", "Alto", "Tenor", "Bass",
                            "Choir Hum", "Piano", "Obbligato"}[partIndex]);
            TreeSet<Double> all = new TreeSet<>();
            all.add(0.0);
            if (raw != null) for (int i = 0; i < raw.length(); i++) {
                JSONObject rest = raw.optJSONObject(i);
                if (rest == null) continue;
                double time = rest.optDouble("time", 0);
                if (time >= 0 && time < duration) all.add(time);
            }
            double[] out = new double[all.size()];
            int i = 0;
            for (double value : all) out[i++] = value;
            return out;
        }
    }
}
