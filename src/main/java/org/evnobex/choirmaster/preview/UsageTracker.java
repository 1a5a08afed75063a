/*
 * Queues visit and listen events per owner in an SQLite outbox and uploads them to the server in
 * batches. configure and acknowledge decide whether tracking is ready; nothing is recorded or
 * synced until it is. Inserts and uploads both run on one single-thread executor, so an event
 * queued before a sync is stored before that sync reads the outbox. Each sync sends at most the 25
 * oldest events for the current owner and deletes whatever the server reports as accepted or
 * rejected. Anything left over waits for a later sync call.
 */
package org.evnobex.choirmaster.preview;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Owner-scoped usage events queued in a local outbox and synced to the server. */
public final class UsageTracker {
    public volatile boolean noticeRequired;
    public volatile String notice = "", clarification = "";
    private volatile String owner = "", csrf = "";
    private final String client;
    private volatile boolean ready, needAck;
    private final SharedPreferences prefs;
    private final SQLiteOpenHelper db;
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final AtomicBoolean syncing = new AtomicBoolean();
    /**
     * Segments carry their own owner, so a segment flushed after the owner changes is still filed
     * under the owner who played it.
     */
    private final UsageSegments segments = new UsageSegments(this::emit);

    public UsageTracker(Context context) {
        prefs = context.getSharedPreferences("usage", Context.MODE_PRIVATE);
        // The client id is created once and reused on every later start.
        String saved = prefs.getString("client", "");
        if (saved.isEmpty()) {
            saved = UUID.randomUUID().toString();
            prefs.edit().putString("client", saved).apply();
        }
        client = saved;
        db = new SQLiteOpenHelper(context, "practice-usage-outbox.sqlite3", null, 1) {
            @Override public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE events(id TEXT PRIMARY KEY,owner TEXT NOT NULL,data TEXT NOT NULL)");
                db.execSQL("CREATE INDEX owner_events ON events(owner)");
            }
            @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
        };
    }

    public void configure(JSONObject settings) {
        if (settings == null) return;
        String next = settings.optString("owner", "");
        // A literal "null" owner string is treated the same as having no owner.
        if (next.equals("null")) next = "";
        if (!next.equals(owner)) {
            // This runs while owner, csrf and ready still hold the old values, so the open segment
            // is flushed and synced for the previous owner.
            finish();
        }
        owner = next;
        csrf = settings.optString("csrf", "");
        notice = settings.optString("notice", "");
        clarification = settings.optString("clarification", "");
        needAck = settings.optBoolean("noticeRequired", true);
        // Acknowledgement is stored per owner, so switching to an owner who has not acknowledged
        // requires the notice again.
        noticeRequired = !owner.isEmpty() && needAck && !prefs.getBoolean("notice:" + owner, false);
        ready = !owner.isEmpty() && !noticeRequired;
        if (ready) visit();
    }

    public String identity() { return owner; }

    public void acknowledge() {
        if (owner.isEmpty()) return;
        prefs.edit().putBoolean("notice:" + owner, true).apply();
        noticeRequired = false;
        ready = true;
        // Forces the next sync to post the notice before it sends any events.
        needAck = true;
        visit();
    }

    public void visit() {
        if (!ready) return;
        try {
            emit(owner, new JSONObject()
                    .put("id", UUID.randomUUID().toString())
                    .put("kind", "visit")
                    .put("at", System.currentTimeMillis() / 1000d));
        } catch (JSONException ignored) {
        }
        sync();
    }

    private void emit(String scopedOwner, JSONObject event) {
        String json = event.toString();
        String id = event.optString("id");
        io.execute(() -> {
            try {
                ContentValues values = new ContentValues();
                values.put("id", id);
                values.put("owner", scopedOwner);
                values.put("data", json);
                // CONFLICT_IGNORE skips a row whose id is already queued, so the same event is
                // never stored twice.
                db.getWritableDatabase().insertWithOnConflict("events", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            } catch (Exception e) {
                Log.w("ChoirMaster", "Practice timing could not be queued", e);
            }
        });
    }

    /** Queues the played range of a part as timing records. */
    public void record(Library.Song song, int part, String attempt, double start, double end, int speed) {
        if (!ready) return;
        try {
            // A part index outside 0–6 throws here and is logged by the catch below, so the range
            // is dropped.
            segments.record(owner, song.id, song.revision,
                    new String[]{"Soprano", "Alto", "Tenor", "Bass", "Choir Hum", "Piano", "Obbligato"}[part],
                    attempt, start, end, speed, System.currentTimeMillis() / 1000d);
        } catch (Exception e) {
            Log.w("ChoirMaster", "Practice timing range skipped", e);
        }
    }

    public void finish() {
        try {
            segments.flush();
        } catch (JSONException ignored) {
        }
        sync();
    }

    public void sync() {
        // Only one sync runs at a time; a call made while another is running returns at once and
        // does not queue.
        if (!ready || !syncing.compareAndSet(false, true)) return;
        // Owner and csrf are read now, so the upload uses one consistent pair even if configure
        // changes them midway.
        String scopedOwner = owner;
        String scopedCsrf = csrf;
        io.execute(() -> {
            try {
                if (needAck) {
                    Library.postUsage("/api/usage/notice", new JSONObject().put("owner", scopedOwner), scopedCsrf);
                    // needAck is cleared only if the owner is still the one the notice was posted
                    // for.
                    if (scopedOwner.equals(owner)) needAck = false;
                }
                JSONArray events = new JSONArray();
                try (Cursor cursor = db.getReadableDatabase().rawQuery(
                        "SELECT data FROM events WHERE owner=? ORDER BY rowid LIMIT 25", new String[]{scopedOwner})) {
                    while (cursor.moveToNext()) events.put(new JSONObject(cursor.getString(0)));
                }
                // With nothing to send, the finally block still resets syncing.
                if (events.length() == 0) return;
                JSONObject result = Library.postUsage("/api/usage/batch", new JSONObject()
                        .put("owner", scopedOwner)
                        .put("client", client)
                        .put("events", events), scopedCsrf);
                // Both accepted and rejected ids are deleted; ids in neither list stay queued and
                // are sent again.
                for (String key : new String[]{"accepted", "rejected"}) {
                    JSONArray ids = result.optJSONArray(key);
                    if (ids == null) continue;
                    for (int i = 0; i < ids.length(); i++)
                        db.getWritableDatabase().delete("events", "owner=? AND id=?",
                                new String[]{scopedOwner, ids.getString(i)});
                }
            } catch (Exception e) {
                // Events stay in the local outbox for the next attempt.
                Log.d("ChoirMaster", "Practice timing sync will retry: " + e.getClass().getSimpleName());
            } finally {
                syncing.set(false);
            }
        });
    }

    public void close() {
        finish();
        // db.close is queued behind any pending insert or sync, and shutdown still lets queued
        // tasks finish.
        io.execute(db::close);
        io.shutdown();
    }
}
