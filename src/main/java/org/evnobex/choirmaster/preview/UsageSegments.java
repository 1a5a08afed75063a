/*
 * Joins back-to-back played ranges of one part into listen events and passes each to the Sink with
 * its owner. A new range extends the open segment only if its owner, song, revision, part, attempt
 * and speed all match and it starts within 0.03 of the previous end; otherwise the open segment is
 * flushed first. A trailing short piece stays open until flush is called.
 */
package org.evnobex.choirmaster.preview;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** Splits continuous playback into bounded timing records. */
public final class UsageSegments {
    public interface Sink { void accept(String owner, JSONObject event); }

    private final Sink sink;
    private String context;
    private double start, end, at;
    private String owner, song, revision, part, attempt;
    private int speed;

    public UsageSegments(Sink sink) { this.sink = sink; }

    public synchronized void record(
            String owner, String song, String revision, String part, String attempt,
            double start, double end, int speed, double now) throws JSONException {
        if (owner == null || !Double.isFinite(start) || !Double.isFinite(end) || end <= start) return;
        String next = owner + '|' + song + '|' + revision + '|' + part + '|' + attempt + '|' + speed;
        // The gap is measured against the open segment's end, so a seek or a replayed range closes
        // the open segment even when the context is the same.
        if (context != null && (!context.equals(next) || Math.abs(this.end - start) > 0.03d)) flush();
        double cursor = start;
        while (cursor < end) {
            if (context == null) {
                context = next;
                this.owner = owner;
                this.song = song;
                this.revision = revision;
                this.part = part;
                this.attempt = attempt;
                this.speed = speed;
                this.start = cursor;
            }
            // At speed 100, a range from 0 to 125 gives 0–60 and 60–120, each flushed because more
            // remains, then 120–125, which stays open because it lasts under ten real seconds.
            cursor = Math.min(end, this.start + 60d);
            this.end = cursor;
            // The media still left after this piece is divided by the speed percentage to get real
            // time; at speed 50 with 20 media seconds left, at is now minus 40.
            at = now - (end - cursor) / (speed / 100d);
            // Short trailing pieces stay open so a contiguous next range can extend them.
            if ((this.end - this.start) / (speed / 100d) >= 10d || cursor < end) flush();
        }
    }

    public synchronized void flush() throws JSONException {
        if (context != null && end > start) sink.accept(owner, new JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("kind", "listen")
                .put("at", at)
                .put("attempt", attempt)
                .put("song", song)
                .put("revision", revision)
                .put("part", part)
                .put("start", start)
                .put("end", end)
                .put("speed", speed));
        context = null;
    }
}
