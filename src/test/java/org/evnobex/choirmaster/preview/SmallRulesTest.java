/*
 * Tests the small rule classes that the app's jobs rest on, on the plain JVM with no Android
 * runner. Each rule takes its times, ids and settings as arguments, so the tests pass fixed
 * numbers and check the exact boundaries. The queue and library helpers are generic over the
 * element type and take lambdas for each key; here the elements are string arrays.
 */
package org.evnobex.choirmaster.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/** Rules of the small parts the jobs rest on: lease, visit, queue, library, focus, updates, timing report. */
public class SmallRulesTest {
    @Test public void accessLeaseHoldsOnlyForItsSongIdentityAndThirtySeconds() {
        AccessLease lease = new AccessLease();
        lease.allow("gloria", "member=a", 1_000);
        // Allowed at 1,000, the lease still holds at 30,999 and ends at 31,000, so the 30-second
        // window excludes its end.
        assertTrue(lease.valid("gloria", "member=a", 30_999));
        assertFalse(lease.valid("gloria", "member=a", 31_000));
        assertFalse(lease.valid("ave", "member=a", 2_000));
        assertFalse(lease.valid("gloria", "member=b", 2_000));
        lease.clear();
        assertFalse(lease.valid("gloria", "member=a", 2_000));
    }

    @Test public void visitStartsAfterMoreThanFifteenMinutesUnlessTheTokenIsFresh() {
        // A last time of 0 lets a visit start only 5 seconds later.
        assertTrue(new VisitSession(0).enter(5_000, false));
        VisitSession visit = new VisitSession(1_000);
        // A gap of exactly GAP is not new, and enter moves last to 1,000 + GAP; then 1,001 + 2*GAP
        // is GAP + 1 past that, so a new visit starts.
        assertFalse(visit.enter(1_000 + VisitSession.GAP, false));
        assertTrue(visit.enter(1_001 + 2 * VisitSession.GAP, false));
        // A fresh token keeps the same visit even after a long gap, but still moves last to 10 *
        // GAP.
        assertFalse(visit.enter(10 * VisitSession.GAP, true));
        visit.touch(5);
        // touch with an earlier time leaves last where it was.
        assertEquals(10 * VisitSession.GAP, visit.last);
    }

    private static List<String> queue(String choice, int next, String... custom) {
        // id, sort key, newest key; "d" is not eligible.
        List<String[]> songs = Arrays.asList(new String[]{"a", "2026-05-01", "1"}, new String[]{"b", "", "3"},
                new String[]{"c", "2026-03-01", "2"}, new String[]{"d", "2026-01-01", "9"});
        // Runs select with id, sort key, newest key and eligibility taken from the array, then
        // keeps only the ids for comparison.
        return PlayerQueue.select(songs, choice, next, Arrays.asList(custom), song -> song[0], song -> song[1], song -> song[2], song -> !song[0].equals("d"))
                .stream().map(song -> song[0]).collect(Collectors.toList());
    }

    @Test public void playerQueueFiltersOrdersAndTrims() {
        // The order is by sort key ascending, c (March) before a (May), with b's empty key last;
        // All ignores the count.
        assertEquals(Arrays.asList("c", "a", "b"), queue("All", 0));
        assertEquals(Arrays.asList("c", "a", "b"), queue("All", 1));
        // List keeps the chosen ids in queue order and drops d because it isn't eligible.
        assertEquals(Arrays.asList("a", "b"), queue("List", 0, "b", "a", "d"));
        assertEquals(Arrays.asList("c", "a"), queue("Next", 2));
        // A count beyond the three eligible songs returns all of them.
        assertEquals(Arrays.asList("c", "a", "b"), queue("Next", 5));
        // New picks the highest newest key among eligible songs: b with 3, since d's 9 isn't
        // eligible.
        assertEquals(Arrays.asList("b"), queue("New", 1));
    }

    @Test public void musicLibraryKindsAndTheFirstLibrary() {
        // Kinds are trimmed and lower-cased, and null becomes anthem.
        assertEquals("hymn", MusicLibrary.kind(" HYMN "));
        assertEquals("anthem", MusicLibrary.kind(null));
        List<String[]> songs = Arrays.asList(new String[]{"a", "hymn"}, new String[]{"b", "anthem"});
        assertEquals(Collections.singletonList(songs.get(0)), MusicLibrary.select(songs, "Hymn", song -> song[1]));
        assertEquals("hymn", MusicLibrary.initial("hymn", songs, "", song -> song[0], song -> song[1]));
        assertEquals("hymn", MusicLibrary.initial("", songs, "a", song -> song[0], song -> song[1]));
        // With no stored kind and an unknown id, a library holding both kinds starts on anthem,
        // one holding only hymns starts on hymn, and an empty one starts on anthem.
        assertEquals("anthem", MusicLibrary.initial("", songs, "x", song -> song[0], song -> song[1]));
        assertEquals("hymn", MusicLibrary.initial("", songs.subList(0, 1), "x", song -> song[0], song -> song[1]));
        assertEquals("anthem", MusicLibrary.initial("", Collections.<String[]>emptyList(), "", song -> song[0], song -> song[1]));
    }

    @Test public void queueSettingsAreBoundedAndSurviveJson() throws Exception {
        char[] longId = new char[151];
        Arrays.fill(longId, 'x');
        // Constructor bounds: unknown mode becomes All, count -4 rises to 0, next 20,000 falls to
        // 10,000, and empty, null and 151-character ids are dropped.
        MusicLibrary.Queue queue = new MusicLibrary.Queue("Sideways", -4, 20_000, 7, Arrays.asList("a", "", null, new String(longId)));
        assertEquals("All", queue.mode);
        assertEquals(0, queue.count);
        assertEquals(10_000, queue.next);
        assertEquals(Collections.singleton("a"), queue.selected);
        // A JSON round trip keeps mode, newest and both selected ids.
        MusicLibrary.Queue back = MusicLibrary.Queue.read(new MusicLibrary.Queue("New", 3, 1, 5, Arrays.asList("b", "a")).json().toString(), MusicLibrary.Queue.empty());
        assertEquals("New", back.mode);
        assertEquals(5, back.newest);
        assertEquals(2, back.selected.size());
        MusicLibrary.Queue fallback = MusicLibrary.Queue.empty();
        // Text that doesn't parse returns the very fallback object passed in.
        assertTrue(MusicLibrary.Queue.read("{not json", fallback) == fallback);
        // Entries that aren't strings, and null entries, are dropped from selected.
        assertEquals(Collections.singleton("z"), MusicLibrary.Queue.read("{\"mode\":\"List\",\"selected\":[\"z\",4,null]}", fallback).selected);
    }

    @Test public void focusInterruptionResumesOnceAndOnlyAfterAnInterruptedLoss() {
        FocusInterruption focus = new FocusInterruption();
        // A loss while not playing asks for no resume; one while playing does, and a later loss
        // while paused keeps it pending.
        assertFalse(focus.transientLoss(false));
        assertTrue(focus.transientLoss(true));
        assertTrue(focus.transientLoss(false));
        // gain() answers true once and then clears the pending resume.
        assertTrue(focus.gain());
        assertFalse(focus.gain());
        focus.transientLoss(true);
        focus.cancel();
        assertFalse(focus.pending());
    }

    @Test public void updatePolicyRules() {
        // Available only when both string pairs match, the new code (421) exceeds 420, the eighth
        // argument is above 0, and the fourth reaches it (35 does, 25 doesn't).
        assertTrue(UpdatePolicy.available("p", "o", 420, 35, "p", "o", 421, 26));
        assertFalse(UpdatePolicy.available("p", "o", 420, 35, "q", "o", 421, 26));
        assertFalse(UpdatePolicy.available("p", "o", 420, 35, "p", "x", 421, 26));
        assertFalse(UpdatePolicy.available("p", "o", 420, 35, "p", "o", 420, 26));
        assertFalse(UpdatePolicy.available("p", "o", 420, 35, "p", "o", 421, 0));
        assertFalse(UpdatePolicy.available("p", "o", 420, 25, "p", "o", 421, 26));
        // Retry waits start at 120,000, double from 300,000 to 600,000, and stop at 900,000 from
        // 600,000.
        assertEquals(120_000, UpdatePolicy.nextRetry(0));
        assertEquals(600_000, UpdatePolicy.nextRetry(300_000));
        assertEquals(900_000, UpdatePolicy.nextRetry(600_000));
        assertTrue(UpdatePolicy.due(1_000, 1_000));
        assertFalse(UpdatePolicy.due(1_000, 2_000));
        // Equal times are due, a second time 1,000 larger is not, and one more than
        // MAX_RETRY_INTERVAL larger is due again.
        assertTrue(UpdatePolicy.due(0, UpdatePolicy.MAX_RETRY_INTERVAL + 1));
    }

    @Test public void preparationReportAddsWriteAndFinishAsSave() {
        PreparationTiming timing = new PreparationTiming();
        // Times are in nanoseconds: 1.5e9 is 1.50 s, write and finish together make 0.50 s of
        // save, and 1,048,576 bytes is 1.0 MB.
        timing.total = 1_500_000_000L; timing.write = 250_000_000L; timing.finish = 250_000_000L; timing.bytes = 1_048_576L; timing.packets = 16; timing.decoder = "mp3";
        String report = timing.report();
        assertTrue(report.startsWith("Total 1.50 s; "));
        assertTrue(report.contains("; save 0.50 s\nmp3; 16 packets"));
        assertTrue(report.endsWith("1.0 MB prepared"));
    }
}
