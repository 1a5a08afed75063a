/*
 * Robolectric tests that pin down, through their assertions, the rules of PracticeStore, Library,
 * RequiredPractice, UsageTracker and ReleaseProbe. PracticeStore tests work only on local
 * SharedPreferences. The others reach the stub music server through a Host, and some stop that
 * server to force failures. Asynchronous results (sync failures, usage uploads) are awaited with
 * host.until and a 5000 ms limit rather than assumed done on return.
 */
package org.evnobex.choirmaster.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the store, the server calls, required-practice records, usage timing and the release probe. */
@RunWith(RobolectricTestRunner.class)
public class StoreAndServerRulesTest {
    private final Host host = new Host();

    @After public void close() { host.close(); }

    /**
     * Each test picks its own preference names, so storeNamesScopesAndLimits can reopen "names"
     * with a second store to check what was persisted.
     */
    private SharedPreferences prefs(String name) { return host.app.getSharedPreferences(name, Context.MODE_PRIVATE); }

    /**
     * Legacy top-level keys stay out of the normal mix (trims[0] is still 0). They show up in the
     * calibration instead: with offset0 = -6 stored, voice 0 reads -4, and offset5 = 2 reads back
     * as the piano offset.
     */
    @Test public void storeMovesLegacyBalancesIntoCalibrations() {
        SharedPreferences prefs = prefs("legacy");
        // commit writes synchronously, so the keys are stored before the PracticeStore constructor
        // reads them.
        prefs.edit().putFloat("balance", 8).putFloat("offset0", -6).putFloat("offset5", 2).putBoolean("hum", true).commit();
        PracticeStore store = new PracticeStore(prefs, 1);
        PracticeModel.Mix mix = store.normal("any", 1);
        assertEquals(6, mix.voicesMe, 1e-9);
        assertEquals(-6, mix.voicesOther, 1e-9);
        assertTrue(mix.hum);
        assertEquals(0, mix.trims[0], 1e-9);
        assertEquals(-4, store.calibration("any", 1).voices[0], 1e-9);
        assertEquals(2, store.calibration("any", 1).pianoOffset, 1e-9);
    }

    /**
     * A version-2 document keeps mixes under "global" by part number. Here part "2" has trims[0] =
     * 3, and loading with part 2 is expected to move that trim into the calibration.
     */
    @Test public void storeMigratesVersionTwoAndRecoversFromBadText() throws JSONException {
        PracticeModel.Mix mix = new PracticeModel.Mix();
        mix.trims[0] = 3;
        JSONObject two = new JSONObject().put("version", 2).put("presets", new JSONArray()).put("progressions", new JSONArray())
                .put("global", new JSONObject().put("2", PracticeJson.mix(mix))).put("songs", new JSONObject()).put("draft", PracticeJson.config(new PracticeModel.Config()));
        SharedPreferences prefs = prefs("two");
        prefs.edit().putString("practice-v2", two.toString()).commit();
        PracticeStore store = new PracticeStore(prefs, 2);
        assertEquals(3, store.calibration("", 2).voices[0], 1e-9);
        assertEquals(0, store.normal("", 2).trims[0], 1e-9);
        assertEquals(two.toString(), prefs.getString("balance-before-loft-v3", ""));
        assertEquals(3, new JSONObject(prefs.getString("practice-v2", "")).getInt("version"));
        SharedPreferences broken = prefs("broken");
        // A version the store does not know, such as 7, counts as unreadable. The store sets a
        // warning and keeps the text under a key starting "practice-recovery-" instead of
        // discarding it.
        broken.edit().putString("practice-v2", "{\"version\": 7}").commit();
        PracticeStore recovered = new PracticeStore(broken, 2);
        assertEquals("Saved practice settings could not be read. A recovery copy was kept.", recovered.warning);
        assertTrue(broken.getAll().keySet().stream().anyMatch(key -> key.startsWith("practice-recovery-")));
    }

    @Test public void storeNamesScopesAndLimits() {
        PracticeStore store = new PracticeStore(prefs("names"), 2);
        // "solo" is expected to be refused as the name of a built-in preset, and blank text is
        // refused with the length rule in its message.
        try { store.savePreset("solo", new PracticeModel.Mix()); fail(); } catch (IllegalArgumentException builtIn) { assertEquals("Use a new name for your customized preset.", builtIn.getMessage()); }
        try { store.savePreset("   ", new PracticeModel.Mix()); fail(); } catch (IllegalArgumentException blank) { assertEquals("Enter a name of up to 100 characters.", blank.getMessage()); }
        store.savePreset("  Warm ", new PracticeModel.Mix());
        String id = store.presets.get(0).id;
        PracticeModel.Mix louder = new PracticeModel.Mix();
        louder.voicesMe = 9;
        // "WARM" matches the earlier "  Warm " despite the spaces and the case. It replaces that
        // preset, keeping its id but taking the new spelling, so there is still one entry.
        store.savePreset("WARM", louder);
        assertEquals(1, store.presets.size());
        assertEquals(id, store.presets.get(0).id);
        assertEquals("WARM", store.presets.get(0).name);
        PracticeModel.Config progression = new PracticeModel.Config();
        progression.name = "Daily";
        store.saveProgression(progression);
        // The caller's Config keeps its empty id while the stored entry gets a "progression-" id,
        // so the store does not write the id back into the object passed in.
        assertEquals("", progression.id);
        assertTrue(store.progressions.get(0).id.startsWith("progression-"));
        PracticeModel.Mix own = new PracticeModel.Mix();
        own.voicesMe = 3;
        // With true the mix applies to "gloria" alone. "ave" still reads voicesMe 6, the value
        // with nothing saved for it.
        store.normal("gloria", 2, own, true);
        assertEquals(3, store.normal("gloria", 2).voicesMe, 1e-9);
        assertEquals(6, store.normal("ave", 2).voicesMe, 1e-9);
        // With false the mix is saved for every song. Both songs then read 9, so gloria's
        // song-only 3 no longer takes effect.
        store.normal("gloria", 2, louder, false);
        assertEquals(9, store.normal("gloria", 2).voicesMe, 1e-9);
        assertEquals(9, store.normal("ave", 2).voicesMe, 1e-9);
        // A second store over the same preferences also reads 9, which shows the save was written,
        // not just kept in memory.
        assertEquals(9, new PracticeStore(prefs("names"), 2).normal("ave", 2).voicesMe, 1e-9);
    }

    private static Library.Song song(JSONObject item, JSONObject data) throws JSONException { return new Library.Song(item, data); }

    @Test public void libraryAddressesRetriesAndErrorTexts() throws Exception {
        // A relative path is resolved against the music server origin.
        assertEquals("https://music-server.example/api/x", Library.url("api/x").toString());
        // Each address differs from the origin in one respect: another host, plain http, an
        // explicit port, or user info. Every one must be refused.
        for (String address : new String[]{"https://other.example/x", "http://music-server.example/x", "https://music-server.example:8443/x", "https://user@music-server.example/x"})
            try { Library.url(address); fail(address); } catch (IOException untrusted) { assertEquals("Untrusted music address", untrusted.getMessage()); }
        // Network errors, 503 and 429 are expected to be retried, while 403 and bad JSON are not.
        assertTrue(Library.retryable(new SocketException()));
        assertTrue(Library.retryable(new Library.HttpError(503)));
        assertTrue(Library.retryable(new Library.HttpError(429)));
        assertFalse(Library.retryable(new Library.HttpError(403)));
        assertFalse(Library.retryable(new JSONException("bad")));
        // 302 and 403 map to user-facing instructions. Other statuses, such as 404, fall back to a
        // message with the bare code.
        assertEquals("Open My access to set up or sign in again.", new Library.HttpError(302).getMessage());
        assertEquals("Choir approval is needed for Anthems. Open My access or refresh songs.", new Library.HttpError(403).getMessage());
        assertEquals("Music server returned 404", new Library.HttpError(404).getMessage());
    }

    @Test public void songFieldsAndRests() throws JSONException {
        JSONObject item = new JSONObject().put("id", "a").put("title", "A").put("manifest", "/m").put("category", "hymn").put("performanceDate", "").put("scheduledFor", "2026-05-01").put("audioRevision", "q");
        // Alto's rests mix a valid time, a negative one, a duplicate, one past the 300 s duration,
        // and a bare number that is not an object.
        JSONObject data = new JSONObject().put("duration", 300).put("hasMaleMelody", true).put("rests", new JSONObject().put("Alto", new JSONArray("[{\"time\": 12.5}, {\"time\": -1}, {\"time\": 12.5}, {\"time\": 400}, 3]")));
        Library.Song hymn = song(item, data);
        // performanceDate is present but empty, and scheduled is still expected to be empty even
        // though scheduledFor is set.
        assertEquals("", hymn.scheduled);
        assertEquals("q", hymn.revision);
        assertEquals("Male Melody", hymn.extraName);
        assertTrue(hymn.hum);
        // From [12.5, -1, 12.5, 400, 3], only one 12.5 survives, after a leading 0.0. Part 1 reads
        // the Alto list, and part 0, which has no rests, gets just [0.0].
        assertEquals("[0.0, 12.5]", java.util.Arrays.toString(hymn.rests(1)));
        assertEquals("[0.0]", java.util.Arrays.toString(hymn.rests(0)));
        item.remove("performanceDate");
        item.put("category", "Hymn");
        Library.Song scheduled = song(item, data.put("audioRevision", "r"));
        assertEquals("2026-05-01", scheduled.scheduled);
        assertEquals("r", scheduled.revision);
        // The category is expected in lower case whatever case the queue sends.
        assertEquals("hymn", scheduled.category);
        assertEquals("Obbligato", scheduled.extraName);
        // A duration of 901 s is rejected, while 300 s passed above.
        try { song(item, data.put("duration", 901)); fail(); } catch (JSONException length) { assertEquals("Unsupported song length", length.getMessage()); }
    }

    @Test public void downloadsKeepWholeFilesOnly() throws Exception {
        host.signIn("member");
        File kept = new File(host.app.getCacheDir(), "kept.mp3");
        java.nio.file.Files.write(kept.toPath(), new byte[]{1});
        // kept already has one byte. The call must not throw even though this path would 404, and
        // the byte must remain, so an existing target file is left alone.
        Library.download("/audio/none.mp3", kept, text -> { }, "");
        assertEquals(1, kept.length());
        File missing = new File(host.app.getCacheDir(), "missing.mp3");
        // With no file on disk the 404 surfaces as an HttpError carrying the status.
        try { Library.download("/audio/none.mp3", missing, text -> { }, ""); fail(); } catch (Library.HttpError absent) { assertEquals(404, absent.status); }
        assertFalse(missing.exists());
        // No leftover under the ".partial" name either, so a failed download leaves nothing
        // behind.
        assertFalse(new File(missing + ".partial").exists());
        File part = new File(host.app.getCacheDir(), "alto.mp3");
        Library.download("/audio/alto-100.mp3", part, text -> { }, "");
        // A successful download must match the served file's length exactly.
        assertEquals(new File(System.getProperty("stubs.data"), "audio/alto-100.mp3").length(), part.length());
    }

    /**
     * Stands in for the current assignment: its id and step 0.
     */
    private static JSONObject plan() throws JSONException { return new JSONObject().put("id", "assignment-1").put("step", 0); }

    /**
     * The outbox for the signed-in owner is read straight from preferences. An absent key reads as
     * an empty array.
     */
    private JSONArray outbox() throws JSONException { return new JSONArray(prefs("required-practice").getString("outbox:member", "[]")); }

    @Test public void requiredRecordsMergeUntilSealed() throws Exception {
        host.signIn("member");
        RequiredPractice required = new RequiredPractice(host.app);
        required.initialize(2);
        Library.Song gloria = Library.load().get(0);
        required.current = plan();
        // 28–30 and then 30.02–40 are 0.02 s apart, so they merge into one entry whose end moves
        // to 40.
        required.record(gloria, 2, 28, 30);
        required.record(gloria, 2, 30.02, 40);
        assertEquals(1, outbox().length());
        assertEquals(40, outbox().getJSONObject(0).getDouble("end"), 1e-9);
        // With the server gone, the entry being sent stays, sealed, and is not extended again.
        host.server.stop();
        boolean[] failed = {false};
        // Only the error callback matters here. host.until waits up to 5000 ms for it once the
        // server is gone.
        required.sync(2, next -> { }, error -> failed[0] = true);
        host.until(5_000, () -> failed[0]);
        assertTrue(outbox().getJSONObject(0).getBoolean("sealed"));
        // The sealed entry is not extended, so 40.01–42 starts a second entry.
        required.record(gloria, 2, 40.01, 42);
        assertEquals(2, outbox().length());
        // The second entry grows to 40.01–50, about 10 s, so the count stays 2.
        required.record(gloria, 2, 42.02, 50);
        assertEquals(2, outbox().length());
        // An entry grows to under 15 s; a span over 90 s is dropped.
        required.record(gloria, 2, 50.01, 60);
        assertEquals(3, outbox().length());
        // 60–151 spans 91 s, so nothing is added.
        required.record(gloria, 2, 60, 151);
        assertEquals(3, outbox().length());
        required.close();
    }

    @Test public void usageNeedsTheOwnersAcknowledgement() throws Exception {
        host.signIn("member");
        UsageTracker usage = new UsageTracker(host.app);
        JSONObject settings = Library.json("/api/membership/status").getJSONObject("practiceActivity");
        usage.configure(settings);
        // The settings come from a fresh status reply, so the notice is still due.
        assertTrue(usage.noticeRequired);
        usage.visit();
        // After the visit and the acknowledgement, the server must end up with exactly one usage
        // event for this member.
        usage.acknowledge();
        host.until(5_000, () -> host.server.usage.containsKey("member"));
        assertEquals(1, host.server.usage.get("member").size());
        // A new tracker on the same settings, which still say the notice is required, reports it
        // as already acknowledged. The acknowledgement is therefore remembered on the device for
        // the owner.
        UsageTracker again = new UsageTracker(host.app);
        again.configure(settings);
        assertFalse(again.noticeRequired);
        // The settings are copied through toString so the original object is not changed.
        // Switching the owner makes the notice required again, so an acknowledgement counts only
        // for the owner who gave it.
        again.configure(new JSONObject(settings.toString()).put("owner", "admin"));
        assertTrue(again.noticeRequired);
        usage.close(); again.close();
    }

    @Test public void releaseProbeChecksOriginAndConditions() throws Exception {
        HttpURLConnection first = (HttpURLConnection) Library.url("/api/client-release").openConnection();
        // The first read passes no ETag and no cached release, so it needs a full reply carrying
        // version 421 and a non-empty ETag.
        ReleaseProbe.Result release = ReleaseProbe.read(first, "https://choir.example", "", null);
        assertEquals(421, release.release.getInt("versionCode"));
        assertFalse(release.etag.isEmpty());
        ReleaseProbe.Result same = ReleaseProbe.read((HttpURLConnection) Library.url("/api/client-release").openConnection(), "https://choir.example", release.etag, release.release);
        // Reference equality: a not-modified reply must return the cached JSONObject itself, not a
        // new parse.
        assertTrue(same.release == release.release);
        assertEquals(release.etag, host.server.releaseTags.get(0));
        // The same reply checked against another expected origin must be refused.
        try { ReleaseProbe.read((HttpURLConnection) Library.url("/api/client-release").openConnection(), "https://other.example", "", null); fail(); }
        catch (IOException wrong) { assertEquals("Wrong choir release information", wrong.getMessage()); }
        // An unknown path on the stub server, requested without a member cookie, gets 401, which
        // must surface as the release-check error text.
        try { ReleaseProbe.read((HttpURLConnection) new URL(Library.ORIGIN + "/nothing").openConnection(), "https://choir.example", "", null); fail(); }
        catch (IOException refused) { assertEquals("Release check returned 401", refused.getMessage()); }
    }
}
