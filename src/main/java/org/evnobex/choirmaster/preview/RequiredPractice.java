/*
 * Queues practice-time entries for the current assignment in private preferences, under one key
 * per owner, and posts them to the server oldest first. initialize() fetches the assignment to
 * learn the owner and CSRF token, loads that owner's queue and then flushes. record() appends or
 * extends entries during playback, and sync() flushes on one background thread. The pending list
 * and the token fields are guarded by the object lock, which is released during network calls.
 */
package org.evnobex.choirmaster.preview;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Holds practice usage in a durable outbox. */
public final class RequiredPractice {
  private static final String[] PARTS = {
    "Soprano", "Alto", "Tenor", "Bass", "Choir Hum", "Piano", "Obbligato"
  };

  /**
   * Set only after the first initialize() call completes its flush.
   */
  public volatile boolean initialized = false;
  /**
   * record() ignores calls while this is null.
   */
  public volatile JSONObject current;
  private final SharedPreferences prefs;
  private String owner = "", csrf = "", key = "";
  private final List<JSONObject> pending = new ArrayList<>();
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * Stops a second sync() from starting while one is in flight.
   */
  private boolean sending = false;

  public RequiredPractice(Context context) {
    prefs = context.getSharedPreferences("required-practice", Context.MODE_PRIVATE);
  }

  /**
   * Indexes outside 0..6 throw ArrayIndexOutOfBoundsException.
   */
  public static String part(int index) {
    return PARTS[index];
  }

  private synchronized void save() {
    JSONArray array = new JSONArray();
    for (JSONObject entry : pending) {
      array.put(entry);
    }
    if (!key.isEmpty()) {
      // commit() writes synchronously; nothing is written until initialize() has set key.
      prefs.edit().putString(key, array.toString()).commit();
    }
  }

  public JSONObject initialize(int part) throws Exception {
    JSONObject root = Library.json("/api/assignments/current?part=" + part(part));
    synchronized (this) {
      csrf = root.optString("csrf", "");
      String nextOwner = root.optString("owner", "");
      // The queue is reloaded only on the first call or an owner change; the previous owner's
      // entries stay stored under their own key.
      if (!nextOwner.equals(owner) || key.isEmpty()) {
        owner = nextOwner; key = "outbox:" + owner; pending.clear();
        JSONArray array = new JSONArray(prefs.getString(key, "[]"));
        for (int i = 0; i < array.length(); i++) {
          pending.add(array.getJSONObject(i));
        }
      }
    }
    JSONObject assignment = flush(part);
    initialized = true;
    return assignment;
  }

  public synchronized void record(Library.Song song, int part, double start, double end) {
    JSONObject target = current;
    // Empty or reversed spans, and spans over 90 seconds, are dropped.
    if (target == null || end <= start || end - start > 90) return;
    try {
      JSONObject last = pending.isEmpty() ? null : pending.get(pending.size() - 1);
      // Merge example: the last unsealed entry has the same id, step and revision, starts at 28
      // and ends at 30.00. A new span 30.02–40 extends it to 40, since the gap is under 0.05 and
      // 40 − 28 = 12 < 15; a span ending at 44 starts a new entry instead.
      if (last != null && !last.optBoolean("sealed")
          && last.getString("id").equals(target.getString("id"))
          && last.getInt("step") == target.getInt("step")
          && last.getString("revision").equals(song.revision)
          && Math.abs(last.getDouble("end") - start) < .05
          && end - last.getDouble("start") < 15) {
        last.put("end", end);
      } else {
        // Each new entry gets a random event id and stores the part by name.
        pending.add(new JSONObject().put("id", target.getString("id")).put("step", target.getInt("step"))
            .put("event", UUID.randomUUID().toString()).put("songId", song.id)
            .put("revision", song.revision).put("part", part(part)).put("start", start).put("end", end));
      }
      save();
    } catch (JSONException error) {
      throw new IllegalArgumentException(error);
    }
  }

  /** Sends queued entries oldest first. The sealed mark keeps record() from
   *  extending an entry that is already being sent. */
  private JSONObject flush(int part) throws Exception {
    // Only entries present now are sent; entries recorded during the flush wait for the next one.
    int count; synchronized (this) { count = pending.size(); }
    for (int i = 0; i < count; i++) {
      JSONObject post, entry;
      synchronized (this) {
        if (pending.isEmpty()) break;
        // The entry is sealed and saved before posting, and the posted copy omits the mark. If
        // postUsage throws, the sealed entry stays first and is retried next time.
        entry = pending.get(0); entry.put("sealed", true); save();
        post = new JSONObject(entry.toString()); post.remove("sealed");
      }
      Library.postUsage("/api/assignments/ranges", post, csrf);
      // The entry is removed only after the post returns, and only that entry, since another flush
      // may have removed it or the owner's queue may have been reloaded meanwhile.
      synchronized (this) { pending.remove(entry); save(); }
    }
    // The assignment is fetched again after the queue drains; csrf keeps its old value if the
    // response has none.
    JSONObject root = Library.json("/api/assignments/current?part=" + part(part));
    synchronized (this) { csrf = root.optString("csrf", csrf); }
    return root.optJSONObject("assignment");
  }

  public synchronized void sync(int part, Consumer<JSONObject> onSuccess,
                                Consumer<Exception> onError) {
    // A call made while a sync is in flight returns without invoking either callback; the
    // callbacks run on the io thread.
    if (sending) return; sending = true;
    io.submit(() -> {
      try { JSONObject next = flush(part); onSuccess.accept(next); }
      catch (Exception exception) { onError.accept(exception); }
      finally { synchronized (this) { sending = false; } }
    });
  }

  public synchronized boolean hasPending() {
    return !pending.isEmpty();
  }

  /**
   * Queued work is allowed to finish.
   */
  public void close() {
    io.shutdown();
  }

  public static PracticeModel.Mix mix(JSONObject root) throws JSONException {
    PracticeModel.Mix mix = new PracticeModel.Mix();
    // An unknown part name gives index -1, which makes the indexing below throw.
    mix.part = Arrays.asList(PARTS).indexOf(root.getString("part"));
    mix.fixedLevels = new double[PARTS.length];
    // The levels array must hold at least 7 numbers, or getDouble throws JSONException.
    JSONArray levels = root.getJSONArray("levels");
    for (int i = 0; i < mix.fixedLevels.length; i++) {
      mix.fixedLevels[i] = levels.getDouble(i);
    }
    // Hum is on when level 4 is above -60.
    mix.hum = mix.fixedLevels[4] > -60;
    mix.voicesMe = mix.humMe = mix.fixedLevels[mix.part];
    mix.piano = mix.fixedLevels[5];
    return mix;
  }
}
