/*
 * Holds the resume point of a playback session and converts it to and from JSON. read rejects bad
 * positions and pass numbers, and quietly repairs speed, part and negative counters. json writes
 * progression, pass and cycle only when a progression is present. positionFor and session then
 * restore the position and the matching practice step for the song being opened.
 */
package org.evnobex.choirmaster.preview;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlaybackBookmark {
    public String song = "", revision = "", preset = "", usageAttempt = "";
    public double position;
    public int speed = 100, part = 2, completed, cycles;
    public boolean accent;
    public PracticeModel.Mix mix;
    public PracticeModel.Config progression;
    /**
     * Meaningful only alongside progression; once read, pass must be below progression.count.
     */
    public int pass, cycle = 1;

    public JSONObject json() throws JSONException {
        JSONObject object = new JSONObject().put("song", song).put("revision", revision)
                .put("position", position).put("speed", speed).put("part", part)
                .put("accent", accent).put("completed", completed).put("cycles", cycles)
                .put("preset", preset).put("usageAttempt", usageAttempt);
        // Optional sections are left out rather than written as null, and read uses has to detect
        // them.
        if (mix != null) object.put("mix", PracticeJson.mix(mix));
        if (progression != null) object.put("progression", PracticeJson.config(progression))
                .put("pass", pass).put("cycle", cycle);
        return object;
    }

    public static PlaybackBookmark read(String text) throws JSONException {
        JSONObject object = new JSONObject(text);
        PlaybackBookmark bookmark = new PlaybackBookmark();
        bookmark.song = object.getString("song"); bookmark.revision = object.getString("revision");
        bookmark.position = object.getDouble("position");
        if (bookmark.song.isEmpty() || !Double.isFinite(bookmark.position)
                || bookmark.position < 0 || bookmark.position > 15 * 60) throw new JSONException("Invalid playback position");
        // Any stored speed other than 85 reads back as 100.
        bookmark.speed = object.optInt("speed", 100) == 85 ? 85 : 100;
        bookmark.part = object.optInt("part", 2);
        // Parts 0-3 and 6 are valid; anything else falls back to 2.
        if (bookmark.part < 0 || bookmark.part > 3 && bookmark.part != 6) bookmark.part = 2;
        bookmark.accent = object.optBoolean("accent", false);
        // Negative counters become 0.
        bookmark.completed = Math.max(0, object.optInt("completed", 0));
        bookmark.cycles = Math.max(0, object.optInt("cycles", 0));
        bookmark.preset = object.optString("preset", ""); bookmark.usageAttempt = object.optString("usageAttempt", "");
        if (object.has("mix")) bookmark.mix = PracticeJson.mix(object.getJSONObject("mix"));
        if (object.has("progression")) {
            bookmark.progression = PracticeJson.config(object.getJSONObject("progression"));
            // A cycle below 1 becomes 1, but an out-of-range pass throws instead.
            bookmark.pass = object.optInt("pass", 0); bookmark.cycle = Math.max(1, object.optInt("cycle", 1));
            if (bookmark.pass < 0 || bookmark.pass >= bookmark.progression.count) throw new JSONException("Invalid practice pass");
        }
        return bookmark;
    }

    public double positionFor(String requestedSong, String requestedRevision, double duration) {
        // A bookmark for another song or revision restarts at 0. Otherwise the saved position is
        // clamped to the new duration, so 200 with a duration of 180 gives 180.
        return song.equals(requestedSong) && revision.equals(requestedRevision)
                ? PracticeModel.clamp(position, 0, duration) : 0;
    }

    /**
     * Rebuilds the session from the progression and moves it to the first step whose song and pass
     * match. Returns null when there is no progression or no step matches.
     */
    public PracticeModel.Session session(List<PracticeModel.Song> songs, String today) {
        if (progression == null) return null;
        PracticeModel.Session session = new PracticeModel.Session(progression, songs, today);
        for (int index = 0; index < session.steps.size(); index++) {
            PracticeModel.Step step = session.steps.get(index);
            if (step.songId.equals(song) && step.pass == pass) { session.index = index; session.cycle = cycle; return session; }
        }
        return null;
    }
}
