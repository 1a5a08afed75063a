/*
 * Checks the plain rules behind practice playback, with no Android runtime. The tests cover how a
 * mix becomes seven per-slot levels, how presets are ranked and spread into progression passes,
 * how songs are chosen against a fixed reference day, and how a session's cursor and cycle move.
 * They also cover how PracticeJson, PlaybackBookmark, RequiredNavigation, RequiredPractice and
 * UsageSegments read, repair, reject or emit their data. The helpers refused, config, SONGS and
 * select are fixtures shared across the tests.
 */
package org.evnobex.choirmaster.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/** Rules of the practice model, its JSON, the bookmark, required navigation and mix, and usage segments. */
public class PracticeRulesTest {
    /**
     * The action must throw IllegalArgumentException with exactly this message. If it throws
     * nothing, fail's AssertionError is not caught and the test fails. Any other exception type
     * propagates.
     */
    private static void refused(String message, Runnable action) {
        try { action.run(); fail("expected " + message); } catch (IllegalArgumentException error) { assertEquals(message, error.getMessage()); }
    }

    @Test public void mixLevelsRaiseTheOwnPartAndCalibrationSkipsItAndTheMuted() {
        PracticeModel.Mix mix = new PracticeModel.Mix();
        // The default own part is slot 2 at +6, and the other voices sit at −6. Slot 4 is held at
        // the −60 floor and slot 5 at −9.
        assertArrayEquals(new double[]{-6, -6, 6, -6, -60, -9, -6}, mix.levels(true, false, 0), 1e-9);
        // With the second flag set, an offset of −10 sends the own part to the −60 floor, while +5
        // lifts it only to 9.
        assertEquals(-60, mix.levels(true, true, -10)[2], 1e-9);
        assertEquals(9, mix.levels(true, true, 5)[2], 1e-9);
        mix.hum = true;
        // With hum on, every voice except the own part drops to −60, and slot 4 rises to −6.
        assertArrayEquals(new double[]{-60, -60, 6, -60, -6, -9, -60}, mix.levels(true, false, 0), 1e-9);
        // A false first flag keeps slot 4 at −60 even while humming.
        assertEquals(-60, mix.levels(false, false, 0)[4], 1e-9);
        PracticeModel.Calibration calibration = new PracticeModel.Calibration();
        calibration.voices = new double[]{2, 2, 2, 2, 2, 2, 2};
        calibration.pianoOffset = 20;
        double[] levels = PracticeModel.calibratedLevels(new PracticeModel.Mix(), calibration, true, false, 0);
        // The +2 voice calibration moves the other voices from −6 to −4. The own part stays at 6,
        // and the muted slot 4 stays at −60. The piano offset of 20 takes slot 5 from −9 to 6.
        assertArrayEquals(new double[]{-4, -4, 6, -4, -60, 6, -4}, levels, 1e-9);
        calibration.voices[3] = 5;
        // A single voice entry of 5 is enough to fail validation.
        refused("Voice balance must be −4 to +4 dB.", calibration::validate);
        mix.fixedLevels = new double[]{-6, 0, 6, -60, -60, -9, -60};
        // With assigned levels and an offset of 3, the own part goes 6→9 and audible others drop
        // by 3 (−6→−9, 0→−3). The −60 slots and slot 5's −9 do not move.
        assertArrayEquals(new double[]{-9, -3, 9, -60, -60, -9, -60}, mix.levels(true, true, 3), 1e-9);
    }

    /**
     * The default mix reads as slider 0. Setting 25 gives voicesMe +3 and voicesOther −3, and
     * reading back returns 25.
     */
    @Test public void sliderMapsTheGapBothWays() {
        PracticeModel.Mix mix = new PracticeModel.Mix();
        assertEquals(0, mix.sliderProgress());
        mix.sliderProgress(25);
        assertEquals(3, mix.voicesMe, 1e-9);
        assertEquals(-3, mix.voicesOther, 1e-9);
        assertEquals(25, mix.sliderProgress());
        assertEquals(6, mix.humMe, 1e-9);
        mix.fixedLevels = new double[]{-6, 0, 6, -60, -60, -9, -60};
        // Assigned levels are read from fixedLevels here: this set reads as 17, and muting the own
        // slot reads as 100.
        assertEquals(17, mix.sliderProgress(false));
        mix.fixedLevels[2] = -60;
        assertEquals(100, mix.sliderProgress(false));
    }

    /**
     * forPart returns a new mix in which the trims of the old part (2) and the new part (0) are
     * swapped, and the source mix keeps its own trims.
     */
    @Test public void partSwitchCarriesTheTrimAndWithoutHumMovesTheHumLevels() {
        PracticeModel.Mix mix = new PracticeModel.Mix();
        mix.trims[2] = 1; mix.trims[0] = -3;
        PracticeModel.Mix moved = mix.forPart(0);
        assertEquals(1, moved.trims[0], 1e-9);
        assertEquals(-3, moved.trims[2], 1e-9);
        assertEquals(1, mix.trims[2], 1e-9);
        PracticeModel.Mix hum = new PracticeModel.Mix();
        hum.hum = true; hum.humMe = 3; hum.humOther = 0; hum.trims[4] = 2;
        // withoutHum takes voicesMe from humMe (3). The slot-4 trim of 2 is copied to slots 0, 1
        // and 3 but not to the own part 2, and slots 5 and 6 end at 0.
        PracticeModel.Mix voices = hum.withoutHum();
        assertFalse(voices.hum);
        assertEquals(3, voices.voicesMe, 1e-9);
        assertArrayEquals(new double[]{2, 2, 0, 2, 2, 0, 0}, voices.trims, 1e-9);
    }

    @Test public void presetsRankAndConvertToVoices() {
        List<PracticeModel.Preset> builtIns = PracticeModel.builtIns();
        // There are twelve built-ins: index 8 is voices-boost-3, builtIndex finds voices-boost3 at
        // 6, and an unknown id gives −1.
        assertEquals(12, builtIns.size());
        assertEquals("voices-boost-3", builtIns.get(8).id);
        assertEquals(6, PracticeModel.builtIndex("voices-boost3"));
        assertEquals(-1, PracticeModel.builtIndex("nothing"));
        // voicePreset maps built-in 1 to the non-hum voices-boost3.
        PracticeModel.Preset soft = PracticeModel.voicePreset(builtIns.get(1));
        assertEquals("voices-boost3", soft.id);
        assertFalse(soft.mix.hum);
        PracticeModel.Mix quiet = new PracticeModel.Mix(), loud = new PracticeModel.Mix(), humming = new PracticeModel.Mix();
        quiet.voicesMe = 0; loud.voicesMe = 9; humming.hum = true;
        List<PracticeModel.Preset> custom = Arrays.asList(new PracticeModel.Preset("q", "Quiet", quiet), new PracticeModel.Preset("l", "Loud", loud), new PracticeModel.Preset("h", "Hummed", humming));
        // Without hum, the hummed custom preset is dropped, leaving 11 entries. Loud (voicesMe 9)
        // ranks ahead of Quiet (0) at positions 9 and 10. With hum, all 12 built-ins and all 3
        // customs are kept, 15 in total, and the caller's list order is not changed.
        List<String> ids = PracticeModel.ranked(custom, false).stream().map(preset -> preset.id).collect(Collectors.toList());
        assertEquals(Arrays.asList("l", "q"), ids.subList(9, 11));
        assertEquals(11, ids.size());
        assertEquals(15, PracticeModel.ranked(custom, true).size());
        assertEquals("q", custom.get(0).id);
        // The default boost is 12, the gap between the own part at +6 and the others at −6. label
        // numbers from one, so index 2 becomes "3.".
        assertEquals(12, PracticeModel.boost(new PracticeModel.Mix()), 1e-9);
        assertEquals("3. Strong Chord", PracticeModel.label(builtIns.get(2), 2));
    }

    /**
     * Part 4 is refused while part 6 is accepted. A slot-5 trim of 30 passes the check, whereas a
     * 4.5 trim on a voice does not. Piano 10 is refused and −9 is allowed, and assigned levels
     * need seven entries, not six.
     */
    @Test public void mixValidationLimits() {
        PracticeModel.Mix mix = new PracticeModel.Mix();
        mix.part = 4;
        refused("Invalid mix.", () -> PracticeModel.validateMix(mix));
        mix.part = 6; mix.trims[5] = 30;
        PracticeModel.validateMix(mix);
        mix.trims[1] = 4.5;
        refused("Voice balance must be −4 to +4 dB.", () -> PracticeModel.validateMix(mix));
        mix.trims[1] = 0; mix.piano = 10;
        refused("Invalid mix level.", () -> PracticeModel.validateMix(mix));
        mix.piano = -9; mix.fixedLevels = new double[6];
        refused("Invalid assigned levels.", () -> PracticeModel.validateMix(mix));
    }

    /**
     * Builds a progression with only its song rule, pass count and song limit set.
     */
    private static PracticeModel.Config config(String rule, int count, int limit) {
        PracticeModel.Config config = new PracticeModel.Config();
        config.rule = rule; config.count = count; config.limit = limit;
        return config;
    }

    /**
     * Four songs with different date fields around the reference day that select uses. "undated"
     * is built with the five-argument constructor and empty strings.
     */
    private static final List<PracticeModel.Song> SONGS = Arrays.asList(
            new PracticeModel.Song("past", "2026-01-01", "2025-12-01", true), new PracticeModel.Song("undated", "", "", "2026-03-01", true),
            new PracticeModel.Song("late", "2026-09-01", "2026-02-01", true), new PracticeModel.Song("soon", "2026-06-01", "2026-04-01", false));

    /**
     * Runs selection over SONGS against the same fixed day and returns the chosen ids in order.
     */
    private static List<String> select(PracticeModel.Config config) {
        return PracticeModel.select(SONGS, config, "2026-05-01").stream().map(song -> song.id).collect(Collectors.toList());
    }

    @Test public void progressionSongRules() {
        // "all" leaves out "past" and orders soon, late, undated. "next" yields one song, or none
        // when only "past" is offered.
        assertEquals(Arrays.asList("soon", "late", "undated"), select(config("all", 1, 2)));
        assertEquals(Arrays.asList("soon"), select(config("next", 1, 0)));
        assertTrue(PracticeModel.select(SONGS.subList(0, 1), config("next", 1, 0), "2026-05-01").isEmpty());
        // "count" caps at the limit, and a limit of 0 means no cap. "new" with limit 2 picks soon
        // and undated. "list" keeps listed ids that survive selection, so "past" is dropped.
        assertEquals(Arrays.asList("soon", "late"), select(config("count", 1, 2)));
        assertEquals(Arrays.asList("soon", "late", "undated"), select(config("count", 1, 0)));
        assertEquals(Arrays.asList("soon", "undated"), select(config("new", 1, 2)));
        PracticeModel.Config list = config("list", 1, 0);
        list.listIds = Arrays.asList("late", "past");
        assertEquals(Arrays.asList("late"), select(list));
        // Both an unknown rule and a count of 10 give the same message.
        refused("Choose 1–9 passes and a valid song rule.", () -> config("sideways", 1, 0).validate());
        refused("Choose 1–9 passes and a valid song rule.", () -> config("all", 10, 0).validate());
    }

    @Test public void passesStepThroughTheRanksOrInterpolate() {
        // Five passes over ranks 0–11 step by 11/4 = 2.75: 2.75, 5.5 and 8.25 round to 3, 6 and 8.
        List<String> ids = PracticeModel.passes(config("all", 5, 0), true).stream().map(preset -> preset.id).collect(Collectors.toList());
        // Count 5 over ranks 0–11 takes ranks 3, 6 and 8 between the ends.
        assertEquals(Arrays.asList("hum-solo", "voices-boost12", "voices-boost3", "voices-boost-3", "voices-boost-12"), ids);
        // Without hum, the first of two passes starts at voices-boost12.
        assertEquals("voices-boost12", PracticeModel.passes(config("all", 2, 0), false).get(0).id);
        PracticeModel.Config custom = config("all", 3, 0);
        PracticeModel.Mix start = new PracticeModel.Mix(), end = new PracticeModel.Mix();
        start.voicesMe = 0; start.voicesOther = 0; end.voicesMe = 3; end.voicesOther = -3; end.piano = -8;
        custom.first = new PracticeModel.Preset("a", "A", start); custom.last = new PracticeModel.Preset("b", "B", end);
        // With custom first and last presets, a three-pass middle lies halfway. voicesMe 0→3 gives
        // 1.5, and the default piano −9 toward −8 gives −8.5.
        PracticeModel.Preset middle = PracticeModel.passes(custom, false).get(1);
        assertEquals("interpolated-1", middle.id);
        assertEquals(1.5, middle.mix.voicesMe, 1e-9);
        assertEquals(-8.5, middle.mix.piano, 1e-9);
    }

    @Test public void sessionOrdersStepsAndMovesItsCursor() {
        PracticeModel.Config config = config("count", 2, 2);
        PracticeModel.Session bySong = new PracticeModel.Session(config, SONGS, "2026-05-01");
        // The default order runs each song's passes together, while "playlist" runs one pass
        // across all songs before the next.
        assertEquals(Arrays.asList("soon0", "soon1", "late0", "late1"), bySong.steps.stream().map(step -> step.songId + step.pass).collect(Collectors.toList()));
        config.order = "playlist";
        PracticeModel.Session byPass = new PracticeModel.Session(config, SONGS, "2026-05-01");
        assertEquals(Arrays.asList("soon0", "late0", "soon1", "late1"), byPass.steps.stream().map(step -> step.songId + step.pass).collect(Collectors.toList()));
        // The cycle starts at 1. Three steps reach index 3, and the fourth wraps to 0 and raises
        // the cycle to 2.
        byPass.advance(true, 1); byPass.advance(true, 1); byPass.advance(true, 1);
        assertEquals(1, byPass.cycle);
        byPass.advance(true, 1);
        assertEquals(2, byPass.cycle);
        // Stepping back from index 0 wraps to 3 without lowering the cycle.
        byPass.advance(false, -1);
        assertEquals(3, byPass.index);
        assertEquals(2, byPass.cycle);
        // From late1 (index 3), selecting "soon" lands on soon1 at index 2, the same pass. "past"
        // is not in the session, so the call returns false.
        assertTrue(byPass.selectSong("soon"));
        assertEquals(2, byPass.index);
        assertFalse(byPass.selectSong("past"));
        refused("No active songs match this progression.", () -> new PracticeModel.Session(config("all", 1, 0), Collections.emptyList(), "2026-05-01"));
    }

    @Test public void practiceJsonRoundTripsAndChecks() throws JSONException {
        PracticeModel.Mix mix = new PracticeModel.Mix();
        mix.trims[6] = 1; mix.fixedLevels = new double[]{0, 0, 0, 0, -60, -9, 0};
        // A round trip keeps the trims and the assigned levels.
        PracticeModel.Mix back = PracticeJson.mix(PracticeJson.mix(mix));
        assertArrayEquals(mix.trims, back.trims, 1e-9);
        assertArrayEquals(mix.fixedLevels, back.fixedLevels, 1e-9);
        JSONObject six = PracticeJson.mix(new PracticeModel.Mix()).put("trims", new JSONArray(new double[]{-6, 0, 0, 0, 0, 0}));
        // A −6 trim is refused by the strict read but clamped to −4 by the lenient read. Five
        // trims are refused with a JSONException.
        try { PracticeJson.mix(six); fail(); } catch (IllegalArgumentException tooLow) { assertEquals("Voice balance must be −4 to +4 dB.", tooLow.getMessage()); }
        assertEquals(-4, PracticeJson.mix(six, true).trims[0], 1e-9);
        six.put("trims", new JSONArray(new double[]{0, 0, 0, 0, 0}));
        try { PracticeJson.mix(six); fail(); } catch (JSONException five) { assertEquals("Invalid balance", five.getMessage()); }
        PracticeModel.Mix piano = new PracticeModel.Mix();
        piano.piano = 5; piano.trims[5] = 4;
        // The lenient preset read trims the name, moves piano 5 to 6 and clears the slot-5 trim. A
        // blank name is refused.
        PracticeModel.Preset folded = PracticeJson.preset(PracticeJson.preset(new PracticeModel.Preset("p", "  Bright ", piano)), true);
        assertEquals("Bright", folded.name);
        assertEquals(6, folded.mix.piano, 1e-9);
        assertEquals(0, folded.mix.trims[5], 1e-9);
        try { PracticeJson.preset(PracticeJson.preset(new PracticeModel.Preset("p", "   ", piano))); fail(); } catch (JSONException blank) { assertEquals("Invalid preset name", blank.getMessage()); }
        PracticeModel.Config config = config("list", 2, 0);
        // Duplicate list ids collapse, keeping first-seen order.
        JSONObject stored = PracticeJson.config(config).put("listIds", new JSONArray(Arrays.asList("a", "b", "a")));
        assertEquals(Arrays.asList("a", "b"), PracticeJson.config(stored).listIds);
        // A five-voice calibration is padded with 0 up to slot 6, while a single voice is refused.
        assertEquals(0, PracticeJson.calibration(new JSONObject().put("voices", new JSONArray(new double[]{1, 1, 1, 1, 1})).put("pianoOffset", 0)).voices[6], 1e-9);
        try { PracticeJson.calibration(new JSONObject().put("voices", new JSONArray(new double[]{1})).put("pianoOffset", 0)); fail(); } catch (JSONException one) { assertEquals("Invalid choir balance", one.getMessage()); }
    }

    @Test public void bookmarkReadsRepairsAndRejects() throws JSONException {
        PlaybackBookmark place = new PlaybackBookmark();
        place.song = "soon"; place.revision = "r1"; place.position = 200; place.speed = 85; place.part = 6; place.progression = config("count", 2, 2); place.pass = 1; place.cycle = 2;
        // A round trip keeps speed 85 and part 6. positionFor gives 180 for the same song and
        // revision, even though 200 was stored, and 0 once the revision differs.
        PlaybackBookmark back = PlaybackBookmark.read(place.json().toString());
        assertEquals(85, back.speed);
        assertEquals(6, back.part);
        assertEquals(180, back.positionFor("soon", "r1", 180), 1e-9);
        assertEquals(0, back.positionFor("soon", "r2", 180), 1e-9);
        // The session is rebuilt at the saved pass and cycle. A bookmark without a progression
        // yields a null session.
        PracticeModel.Session session = back.session(SONGS, "2026-05-01");
        assertEquals("soon", session.current().songId);
        assertEquals(1, session.current().pass);
        assertEquals(2, session.cycle);
        assertNull(PlaybackBookmark.read(new JSONObject().put("song", "x").put("revision", "").put("position", 1).toString()).session(SONGS, "2026-05-01"));
        // On read, out-of-range values are repaired: speed 90→100, part 4→2, completed −3→0, cycle
        // 0→1. Position 901, an empty song and pass 2 with two passes are rejected with an
        // "Invalid…" message.
        JSONObject odd = place.json().put("speed", 90).put("part", 4).put("completed", -3).put("cycle", 0);
        PlaybackBookmark repaired = PlaybackBookmark.read(odd.toString());
        assertEquals(100, repaired.speed);
        assertEquals(2, repaired.part);
        assertEquals(0, repaired.completed);
        assertEquals(1, repaired.cycle);
        for (JSONObject bad : new JSONObject[]{place.json().put("position", 901), place.json().put("song", ""), place.json().put("pass", 2)})
            try { PlaybackBookmark.read(bad.toString()); fail(); } catch (JSONException rejected) { assertTrue(rejected.getMessage().startsWith("Invalid")); }
    }

    /**
     * Wraps Tenor ranges in a practiceActivity block with the expected version.
     */
    private static JSONObject manifest(Object ranges) throws JSONException {
        return new JSONObject().put("practiceActivity", new JSONObject().put("version", "vocal-activity-v1").put("ranges", new JSONObject().put("Tenor", ranges)));
    }

    @Test public void requiredNavigationStopsBeforeTheNextRange() throws JSONException {
        // Part 2 reads the Tenor ranges. From 5, the target is 0.12 before the next start, 9.88.
        // At 9.9, already past that point, the result is NaN.
        double[][] ranges = RequiredNavigation.ranges(manifest(new JSONArray("[[10, 20], [30, 40]]")), 2);
        assertEquals(9.88, RequiredNavigation.target(ranges, 5, Double.NaN, 60), 1e-9);
        assertTrue(Double.isNaN(RequiredNavigation.target(ranges, 9.9, Double.NaN, 60)));
        assertEquals(29.88, RequiredNavigation.target(ranges, 20.2, Double.NaN, 60), 1e-9);
        // A non-NaN third argument of 25 is returned as the target in place of 29.88. Past the
        // last range, the target is 0.05 before the end, 59.95. Ranges out of order give NaN.
        assertEquals(25, RequiredNavigation.target(ranges, 20.2, 25, 60), 1e-9);
        assertEquals(59.95, RequiredNavigation.target(ranges, 45, Double.NaN, 60), 1e-9);
        assertTrue(Double.isNaN(RequiredNavigation.target(new double[][]{{30, 40}, {10, 20}}, 0, Double.NaN, 60)));
        // A one-number pair, a part with no ranges and a wrong version each give null. An empty
        // array gives zero ranges.
        assertNull(RequiredNavigation.ranges(manifest(new JSONArray("[[10, 20], [30]]")), 2));
        assertNull(RequiredNavigation.ranges(manifest(new JSONArray("[[10, 20]]")), 1));
        assertNull(RequiredNavigation.ranges(new JSONObject().put("practiceActivity", new JSONObject().put("version", "v0")), 2));
        assertEquals(0, RequiredNavigation.ranges(manifest(new JSONArray()), 2).length);
    }

    @Test public void requiredMixTakesThePlansPartAndLevels() throws JSONException {
        // "Alto" maps to part 1, and a slot-4 level of −50 turns hum on. voicesMe comes from slot
        // 1 (6) and piano from slot 5 (−9). Short levels throw JSONException, and an unknown part
        // name throws ArrayIndexOutOfBoundsException.
        PracticeModel.Mix mix = RequiredPractice.mix(new JSONObject().put("part", "Alto").put("levels", new JSONArray(new double[]{-6, 6, -6, -6, -50, -9, -60})));
        assertEquals(1, mix.part);
        assertTrue(mix.hum);
        assertEquals(6, mix.voicesMe, 1e-9);
        assertEquals(-9, mix.piano, 1e-9);
        try { RequiredPractice.mix(new JSONObject().put("part", "Alto").put("levels", new JSONArray(new double[]{0, 0}))); fail(); } catch (JSONException shortLevels) { }
        try { RequiredPractice.mix(new JSONObject().put("part", "Descant").put("levels", new JSONArray(new double[7]))); fail(); } catch (ArrayIndexOutOfBoundsException unknown) { }
    }

    @Test public void usageSegmentsJoinContiguousRangesAndSplitLongOnes() throws JSONException {
        List<JSONObject> sent = new ArrayList<>();
        UsageSegments segments = new UsageSegments((owner, event) -> sent.add(event));
        // 0–125 at speed 100 emits 0–60 and 60–120 at once and holds 120–125 open.
        segments.record("o", "s", "r", "Tenor", "t", 0, 125, 100, 1000);
        assertEquals(2, sent.size());
        assertEquals(60, sent.get(1).getDouble("end") - sent.get(1).getDouble("start"), 1e-9);
        // A start 0.02 after the held end extends it to 127 without sending.
        segments.record("o", "s", "r", "Tenor", "t", 125.02, 127, 100, 1002);
        assertEquals(2, sent.size());
        // A 3-second gap sends the held 120–127.
        segments.record("o", "s", "r", "Tenor", "t", 130, 131, 100, 1003);
        assertEquals(3, sent.size());
        assertEquals(120, sent.get(2).getDouble("start"), 1e-9);
        assertEquals(127, sent.get(2).getDouble("end"), 1e-9);
        // A speed change sends 130–131, and flush then sends 131–132 carrying speed 85.
        segments.record("o", "s", "r", "Tenor", "t", 131, 132, 85, 1004);
        assertEquals(4, sent.size());
        segments.flush();
        assertEquals(85, sent.get(4).getInt("speed"));
        // After the flush, this 0–20 record is sent at once with at 2000 and kind "listen".
        segments.record("o", "s", "r", "Tenor", "t", 0, 20, 50, 2000);
        assertEquals(2000, sent.get(5).getDouble("at"), 1e-9);
        assertEquals("listen", sent.get(5).getString("kind"));
    }
}
