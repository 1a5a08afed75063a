/*
 * Runs choir-practice playback as a bound and started Android service. Catalog loads, audio
 * preparation and preloading run one at a time on a single worker thread, and a dedicated mixer
 * thread streams the prepared tracks to an AudioTrack. Results come back to the main thread
 * through the main handler, which is the only place shared state changes. Every restart or stop
 * goes through haltAudio, which bumps a generation counter, so late background results see a stale
 * generation and drop themselves. The "practice" preferences keep the queue, part, speed, visit
 * time and a playback bookmark. An active required-practice plan overrides the ordinary controls
 * until its sync reports it done.
 */
package org.evnobex.choirmaster.preview;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

// Foreground-service audio boundary: Android playback focus, wake-lock, and diagnostic handling.
public final class PlaybackService extends Service {
    /**
     * Intent actions handled by onStartCommand. PLAY, PAUSE, NEXT and PREV are also fired by the
     * notification buttons; CHECK and PLAN arrive only as explicit start commands.
     */
    public static final String CHECK = "preparation-check", PLAN = "progression", PLAY = "play", PAUSE = "pause", NEXT = "next", PREV = "previous", STOP = "stop";
    /**
     * Channel id created in onCreate and used by every notification built in notification().
     */
    private static final String CHANNEL = "practice-playback";

    /**
     * The focus request is built once in onCreate, and that same object is passed to both
     * requestAudioFocus and abandonAudioFocusRequest. The wake lock is not reference counted, so
     * one release drops it no matter how many acquire calls came before.
     */
    private AudioFiles files; private AudioManager manager; private AudioFocusRequest focus; private PowerManager.WakeLock wake;
    /**
     * visitSaved throttles saveVisit to one write per five seconds of wall time. lastUsageSync
     * paces usage.sync in bookmarkTick, and lastRequiredSync paces required syncs in recordUsage
     * to one per ten seconds. requiredWaiting is set after a required pass finishes and holds
     * begin back until the next plan has been applied.
     */
    private MediaSession session; private VisitSession visitSession; public UsageTracker usage; private long visitSaved, lastUsageSync; public RequiredPractice required; private long lastRequiredSync = 0; private boolean requiredWaiting = false;
    /**
     * preparation holds the latest worker Future so haltAudio can cancel it, and playback is the
     * current mixer thread. track is volatile because the mixer thread publishes it while clock
     * reads it on the main thread.
     */
    public PracticeStore store; private Thread playback; private Future<?> preparation; private volatile AudioTrack track;
    /**
     * Incremented by every public pause. syncRequired captures it, so a plan that arrives after
     * the user paused is applied without starting playback.
     */
    private long manualPauseEpoch = 0L;

    /**
     * Background threads reach service state only by posting runnables to main. The single-thread
     * executor runs catalog loads, preparations, preloads and checks strictly in submission order.
     */
    private final LocalBinder binder = new LocalBinder(); private final Handler main = new Handler(Looper.getMainLooper()); private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "ChoirMaster preparation"));
    // Prepared audio keyed by song, revision and speed.
    private final Map<String, AudioFiles.Prepared> prepared = new ConcurrentHashMap<>(); private final AtomicInteger generation = new AtomicInteger();
    /**
     * focusInterruption records whether a transient focus loss interrupted active playback, so
     * that a later focus gain resumes only in that case. registeredNoisy guards the unregister in
     * onDestroy.
     */
    private boolean foreground, registeredNoisy; private final FocusInterruption focusInterruption = new FocusInterruption();
    /**
     * outputSpeed is the speed of the track actually playing; after a speed change it keeps the
     * old value until a new track starts. clock and usage records depend on it. usageAttempt is
     * replaced whenever playback restarts a song from zero, so usage records are grouped per
     * attempt.
     */
    private volatile int outputSpeed = 100; private String usageAttempt = UUID.randomUUID().toString();
    /**
     * basePosition is the song time at which the current AudioTrack began. usageAt is the song
     * time up to which usage has already been recorded. pendingBookmark is read in onCreate and
     * consumed once the catalog is loaded.
     */
    private volatile double basePosition; private double usageAt; private long lastBookmarkAt; private PlaybackBookmark pendingBookmark; private boolean visitResetPending;
    /**
     * Runs on the main looper once a second, first five seconds after onCreate, until onDestroy
     * removes it. It records usage and, while active, checkpoints (checkpoint throttles itself to
     * five seconds). It also syncs usage at most every fifteen seconds.
     */
    private final Runnable bookmarkTick = new Runnable() { @Override public void run() { recordUsage(); if (playing || loading) checkpoint(false); if (usage != null && SystemClock.elapsedRealtime() - lastUsageSync > 15_000L) { usage.sync(); lastUsageSync = SystemClock.elapsedRealtime(); } main.postDelayed(this, 1_000L); } };

    /**
     * Starting accent strength; setAccentAmount keeps later values within -10 to 9.
     */
    private static final double DEFAULT_ACCENT_AMOUNT = 3;

    /**
     * allSongs is the whole catalog and songs is only the slice whose category matches
     * musicLibrary. Both are replaced with new unmodifiable lists rather than edited, so a reader
     * holding one reference always sees a consistent list.
     */
    public volatile List<Library.Song> songs = Collections.emptyList(); private List<Library.Song> allSongs = Collections.emptyList(); public volatile String musicLibrary = "anthem"; public volatile boolean libraryReady = false; private String savedLibrary = "";
    /**
     * index points into songs, and song() clamps it. part is 0 to 3 for the regular parts or 6 for
     * obbligato, and regularPart is the regular part to fall back to. completed counts natural
     * song endings; cycles counts finishes of the last queue member.
     */
    public volatile int index, speed = 100, part = 2, completed, cycles; public int regularPart = 2; public volatile boolean playing, loading, accent; public volatile double position, accentAmount = DEFAULT_ACCENT_AMOUNT;
    /**
     * While practice is non-null, song order, mix and preset come from the progression session
     * instead of the queue. message is the status line shown to the user and in the notification.
     */
    public volatile PracticeModel.Session practice; public volatile PracticeModel.Mix mix = new PracticeModel.Mix(); public volatile PracticeModel.Calibration calibration = new PracticeModel.Calibration(); public volatile String presetId = "", message = "Sign in to load your music."; public volatile int preferredSpeed = 100;
    /**
     * mode is one of All, List, Next or New; queue rejects anything else. nextCount and newCount
     * keep each mode's own count, so switching modes does not lose the other mode's setting.
     */
    public volatile String mode = "All"; public volatile int count = 0; public int nextCount = 0, newCount = 0; public volatile Set<String> selectedSongIds = Collections.emptySet();
    /**
     * Latest preparation-check report held in memory. preparationReport() falls back to the copy
     * saved in the diagnostics preferences when this is empty.
     */
    public volatile String preparationReport = "";

    /**
     * Called on the main thread at the end of every notifyState, so the bound UI can refresh.
     */
    public Runnable listener;

    /**
     * Builds the collaborators, the media session, the focus request and the noisy receiver first,
     * then restores saved settings. Library songs arrive later through loadLibrary.
     */
    @Override public void onCreate() {
        // The visit session starts from the last activity time persisted by saveVisit, so a
        // new-visit decision survives a service restart.
        super.onCreate(); files = new AudioFiles(getCacheDir()); usage = new UsageTracker(this); required = new RequiredPractice(this); visitSession = new VisitSession(getSharedPreferences("practice", MODE_PRIVATE).getLong("visit-last-activity-v1", 0)); manager = (AudioManager) getSystemService(AUDIO_SERVICE); wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ChoirMaster:practice"); wake.setReferenceCounted(false);
        // Low importance keeps the playback notification silent.
        NotificationManager notifications = getSystemService(NotificationManager.class); notifications.createNotificationChannel(new NotificationChannel(CHANNEL, "Choir practice playback", NotificationManager.IMPORTANCE_LOW));
        // Lock-screen and headset media buttons reach the same entry points as the app. onStop
        // pauses before stopping the service, so the bookmark and focus are released first.
        session = new MediaSession(this, "ChoirMaster"); session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { begin(); } @Override public void onPause() { pause(); } @Override public void onStop() { pause(); stopSelf(); }
            @Override public void onSkipToNext() { skip(1); } @Override public void onSkipToPrevious() { skip(-1); }
            // Session positions are in milliseconds; 90500 ms becomes seek(90.5). Rewind steps
            // back one rest at the preferred speed without accent.
            @Override public void onSeekTo(long timeMs) { seek(timeMs / 1000.0); } @Override public void onRewind() { rewind(1, false, false); } @Override public void onFastForward() { forward(); }
        }); session.setActive(true);
        // After focus loss, users either wait for the interruption to end or stop explicitly.
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(attributes()).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(focusChange -> {
            // A gain restarts playback only when focusInterruption reports that a transient loss
            // had paused active playback. If restarting throws, the code falls back to a full
            // pause with a message. A permanent loss takes the public pause, which abandons focus
            // and clears the pending interruption.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (focusInterruption.gain()) try { begin(); } catch (RuntimeException resumeError) { pause(); message = "Paused at your saved place. Press Play to continue."; Log.e("ChoirMaster", "Could not resume after audio interruption", resumeError); notifyState(); }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                // Computed before the pause clears playing and loading, so it reflects whether
                // audio was actually running.
                boolean transientLoss = focusInterruption.transientLoss(playing || loading);
                // Keeps focus (abandonFocus false), and keeps the service in the foreground only
                // when it already was and the loss interrupted playback.
                pause(false, foreground && transientLoss);
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) pause();
        }, main).build();
        // Pauses when audio output becomes noisy, for example when headphones are unplugged. API
        // 33 and later require the export flag, and the receiver is registered as not exported.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), Context.RECEIVER_NOT_EXPORTED); else registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)); registeredNoisy = true;

        // Restores settings in dependency order. regularPart is clamped to 0 to 3 and defaults to
        // part when part is below 4: a saved part of 6 with no regularPart key gives 2.
        // preferredSpeed falls back to the older "speed" key. nextCount and newCount fall back to
        // the old single count for their mode. restoreLibraryQueue(true) then carries the old
        // top-level queue into the anthem library's queue. The store needs part to build the
        // starting mix.
        SharedPreferences saved = getSharedPreferences("practice", MODE_PRIVATE); part = saved.getInt("part", 2); regularPart = Math.max(0, Math.min(3, saved.getInt("regularPart", part < 4 ? part : 2))); preferredSpeed = saved.getInt("preferredSpeed", saved.getInt("speed", 100)); speed = preferredSpeed; accentAmount = saved.getFloat("accentAmount", (float) DEFAULT_ACCENT_AMOUNT); mode = saved.getString("queueMode", "All"); count = saved.getInt("queueCount", 0); nextCount = saved.getInt("nextCount", mode.equals("Next") ? count : 0); newCount = saved.getInt("newCount", mode.equals("New") ? count : 0); selectedSongIds = Collections.unmodifiableSet(new HashSet<>(saved.getStringSet("selectedSongs", Collections.emptySet()))); savedLibrary = saved.getString("musicLibrary", ""); musicLibrary = MusicLibrary.kind(savedLibrary); restoreLibraryQueue(true); store = new PracticeStore(saved, part); mix = store.normal("", part); if (!store.warning.isEmpty()) message = store.warning;
        // An unreadable bookmark is only logged, so loading starts from the top instead of
        // failing.
        try { String text = saved.getString("playback-bookmark-v1", ""); if (!text.isEmpty()) pendingBookmark = PlaybackBookmark.read(text); } catch (Exception e) { Log.w("ChoirMaster", "Playback bookmark could not be read", e); }
        // The first tick waits five seconds, then the tick reschedules itself every second.
        main.postDelayed(bookmarkTick, 5_000);
    }

    /**
     * The same attributes are used for the focus request and for the output track.
     */
    private AudioAttributes attributes() { return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build(); }

    /**
     * Bound clients get LocalBinder, which hands out this instance for direct use of its public
     * fields and methods.
     */
    @Override public IBinder onBind(Intent intent) { return binder; }

    /**
     * A null intent is treated as PAUSE. START_NOT_STICKY means the system does not recreate the
     * service with a null intent after killing it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? PAUSE : intent.getAction();
        // The progression config comes as JSON in the "config" extra. A missing extra, bad JSON or
        // a failed validation pauses and shows the exception's message.
        if (PLAN.equals(action)) try { startProgression(PracticeJson.config(new JSONObject(intent.getStringExtra("config")))); } catch (Exception e) { pause(); message = e.getMessage(); notifyState(); }
        else if (CHECK.equals(action)) measurePreparation();
        else if (PLAY.equals(action)) { enterPractice(); enterForeground(); begin(); }
        else if (NEXT.equals(action)) skip(1); else if (PREV.equals(action)) skip(-1); else pause();
        return START_NOT_STICKY;
    }

    /**
     * Reads the volatile list once, so a concurrent replacement cannot change its size between the
     * check and the get. An index past the end gives the last song: index 7 with 5 songs returns
     * the fifth.
     */
    public Library.Song song() { List<Library.Song> list = songs; return list.isEmpty() ? null : list.get(Math.min(index, list.size()-1)); }
    private MusicLibrary.Queue queueState() { return new MusicLibrary.Queue(mode, count, nextCount, newCount, selectedSongIds); }
    private void restoreLibraryQueue() { restoreLibraryQueue(false); }
    /**
     * Each library keeps its queue under its own "libraryQueue:" key. The old top-level queue is
     * offered as the fallback only when migrating into the anthem library, so hymns never inherit
     * it.
     */
    private void restoreLibraryQueue(boolean migrateLegacy) {
        SharedPreferences saved = getSharedPreferences("practice", MODE_PRIVATE);
        MusicLibrary.Queue legacy = migrateLegacy && musicLibrary.equals("anthem") ? queueState() : MusicLibrary.Queue.empty();
        MusicLibrary.Queue queue = MusicLibrary.Queue.read(saved.getString("libraryQueue:" + musicLibrary, ""), legacy);
        mode = queue.mode; count = queue.count; nextCount = queue.next; newCount = queue.newest; selectedSongIds = queue.selected;
    }
    /**
     * Must run while musicLibrary still names the library being left; otherwise the queue would be
     * stored under the new library's key. Failures are logged and not rethrown.
     */
    private void saveLibraryQueue() { try { getSharedPreferences("practice", MODE_PRIVATE).edit().putString("libraryQueue:" + musicLibrary, queueState().json().toString()).apply(); } catch (Exception e) { Log.w("ChoirMaster", "Could not save library queue", e); } }
    /**
     * Chooses the empty-list text from the library kind and the membership status reported by
     * Library.
     */
    private String emptyLibraryMessage() { return musicLibrary.equals("hymn") ? "No active Hymns are posted yet." : Library.membershipStatus.equals("pending") ? "Waiting for choir approval. Choose Hymns to practice." : "No active Anthems are available. Open My access to check approval, or choose Hymns."; }
    /**
     * MusicLibrary.initial picks the library from the saved choice, the catalog and the bookmarked
     * song. If that changes the library, the old queue is saved before switching and the new
     * library's queue is restored. songs is then filtered to the chosen category.
     */
    private void acceptCatalog(List<Library.Song> list) { allSongs = Collections.unmodifiableList(new ArrayList<>(list)); String selected = MusicLibrary.initial(savedLibrary, list, pendingBookmark == null ? "" : pendingBookmark.song, song -> song.id, song -> song.category); if (!selected.equals(musicLibrary)) { saveLibraryQueue(); musicLibrary = selected; restoreLibraryQueue(); } savedLibrary = musicLibrary; songs = Collections.unmodifiableList(MusicLibrary.select(list, musicLibrary, song -> song.category)); libraryReady = true; }
    /**
     * Ignored while required practice is active, while the catalog is not loaded, or when the
     * requested kind is already selected.
     */
    public void selectLibrary(String selected) {
        if (requiredLocked()) return;
        String kind = MusicLibrary.kind(selected);
        if (kind.equals(musicLibrary) || !libraryReady) return;
        // Captured before pause clears the playing and loading flags.
        boolean resume = playing || loading;
        // Switching library starts fresh. The bookmark and progression are dropped, counters
        // reset, and the index moves to the first queue member. If the queue is empty it stays 0.
        pause(); saveLibraryQueue(); pendingBookmark = null; practice = null; savedLibrary = kind; musicLibrary = kind; restoreLibraryQueue(); songs = Collections.unmodifiableList(MusicLibrary.select(allSongs, kind, song -> song.category)); index = 0; List<Library.Song> members = members(); if (!members.isEmpty()) index = songs.indexOf(members.get(0)); position = 0; cycles = 0; completed = 0; usageAttempt = UUID.randomUUID().toString(); accent = false; speed = preferredSpeed; normalMix(); save(); checkpoint(true);
        // Playback restarts only if it was active and the new library has something to play.
        if (songs.isEmpty()) { message = emptyLibraryMessage(); notifyState(); } else if (mode.equals("List") && members.isEmpty()) { message = "No active songs in your list. Use Edit list to choose songs."; notifyState(); } else if (resume) begin(); else { message = "Ready - " + songs.size() + " " + (kind.equals("hymn") ? "Hymns" : "Anthems"); notifyState(); }
    }

    /**
     * Refused during playback because a successful load resets index and position underneath the
     * running mixer.
     */
    public void loadLibrary() {
        if (playing || loading) { message = "Pause playback before refreshing the music list."; notifyState(); return; }
        // With no pending bookmark, the current place is saved and read back, so the reloaded
        // catalog can restore it.
        if (pendingBookmark == null && song() != null) { checkpoint(true); try { pendingBookmark = PlaybackBookmark.read(getSharedPreferences("practice", MODE_PRIVATE).getString("playback-bookmark-v1", "")); } catch (Exception ignored) { } }
        // This method does not bump the generation itself. Any haltAudio before the load finishes
        // makes both the success and the error posts discard themselves. On error the lists are
        // emptied and libraryReady goes false.
        int gen = generation.get();
        worker.submit(() -> {
            try {
                List<Library.Song> loaded = Library.load();
                // Runs on the worker together with the catalog fetch, so the first required plan
                // is ready when the catalog is applied.
                JSONObject requiredPlan = required.initialize(part);
                // Resets to the top of the new catalog, or to the first list member in List mode,
                // before deciding between a new visit and restoring the bookmark.
                main.post(() -> { if (gen != generation.get()) return; acceptCatalog(loaded); usage.configure(Library.usageSession); index = 0; if (mode.equals("List") && !members().isEmpty()) index = songs.indexOf(members().get(0)); position = 0; usageAttempt = UUID.randomUUID().toString(); practice = null; normalMix();
                    // A visit that is new, or flagged earlier by enterPractice, discards the
                    // bookmark. Otherwise restoreBookmark may put back song, part, mix and
                    // position.
                    boolean reset = visitResetPending || visitSession.enter(System.currentTimeMillis(), false); saveVisit(true); boolean restored = false; if (reset) { pendingBookmark = null; resetVisit(); } else restored = restoreBookmark(); save();
                    message = songs.isEmpty() ? emptyLibraryMessage() : restored ? "Paused · restored your place" : "Ready · " + songs.size() + " songs"; notifyState();
                    // Applied last with start true, so an active required plan can replace
                    // whatever was just restored and begin playing.
                    applyRequired(requiredPlan, true);
                });
            } catch (Exception error) { main.post(() -> { if (gen != generation.get()) return; songs=Collections.emptyList(); allSongs=Collections.emptyList(); libraryReady=false; index=0; practice=null; message=error.getMessage(); notifyState(); }); }
        });
    }

    /**
     * Unforced calls write at most once per five seconds of wall-clock time.
     */
    private void saveVisit(boolean force) {
        long now = System.currentTimeMillis();
        if (force || now - visitSaved > 5000) { getSharedPreferences("practice", MODE_PRIVATE).edit().putLong("visit-last-activity-v1", visitSession.last).apply(); visitSaved = now; }
    }
    /**
     * Under required practice, entering triggers a sync and starts playback if idle, instead of
     * any visit reset.
     */
    public void enterPractice() {
        if (requiredLocked()) { syncRequired(true); if (!playing && !loading) begin(); return; }
        // The pending flag is ORed in, so a new visit detected before the catalog loads is applied
        // by loadLibrary later. The reset runs here only once libraryReady is true.
        visitResetPending = visitSession.enter(System.currentTimeMillis(), playing || loading) || visitResetPending; saveVisit(true); if (usage != null) usage.visit(); if (libraryReady && visitResetPending) resetVisit();
    }
    private void resetVisit() {
        // The pending flag is cleared even when required practice blocks the reset, so it will not
        // fire after the lock ends.
        if (requiredLocked()) { visitResetPending = false; return; }
        // Leaves the player paused at the start of the first queue member with fresh counters and
        // attempt id, and saves the new place at once.
        visitResetPending = false; pause(); pendingBookmark = null; practice = null; List<Library.Song> queue = members(); index = queue.isEmpty() ? 0 : songs.indexOf(queue.get(0)); position = 0; cycles = 0; completed = 0; usageAttempt = UUID.randomUUID().toString(); resetStep(); save(); checkpoint(true); message = "Ready · new visit"; notifyState();
    }

    public void select(int selected) {
        if (requiredLocked()) return;
        // The request is wrapped into the range of songs before any checks use it.
        if (songs.isEmpty()) return; selected = MixMath.wrap(selected, songs.size());
        // The list check applies only outside a progression; the progression has its own
        // membership check in selectSong.
        if (practice == null && mode.equals("List") && !selectedSongIds.contains(songs.get(selected).id)) { message = "That song is outside your list. Use Edit list to include it."; notifyState(); return; }
        if (practice != null && !practice.selectSong(songs.get(selected).id)) { message = "That song is outside this progression. Choose a queue mode or build another progression."; notifyState(); return; }
        // Audio halts before index changes, so the old mixer cannot report a finish against the
        // new song.
        boolean resume = playing || loading; haltAudio(); index = selected; position = 0; usageAttempt = UUID.randomUUID().toString(); resetStep(); if (resume) begin(); else notifyState();
    }

    public void chooseList(Set<String> requested) {
        if (requiredLocked()) return;
        // Dates are compared as ISO yyyy-MM-dd strings, whose text order matches date order. A
        // song stays active through its performance day.
        String today = LocalDate.now().toString(); Set<String> active = new HashSet<>();
        // Requested ids not in the current library's songs are silently dropped.
        for (Library.Song song : songs) if (requested.contains(song.id) && (song.performance.isEmpty() || song.performance.compareTo(today) >= 0)) active.add(song.id);
        // Throws before changing anything if nothing active remains. Otherwise List mode is
        // entered and playback starts if idle.
        if (active.isEmpty()) throw new IllegalArgumentException("Choose at least one active song."); selectedSongIds = Collections.unmodifiableSet(active); queue("List", 0); if (!playing && !loading) begin();
    }

    public void queue(String selectedMode, int selectedCount) {
        if (requiredLocked()) return;
        // An unknown mode throws before audio stops. A negative count becomes 0.
        if (!Arrays.asList("All", "List", "Next", "New").contains(selectedMode)) throw new IllegalArgumentException("Choose a song queue."); boolean resume = playing || loading; haltAudio(); practice = null; mode = selectedMode; count = Math.max(0, selectedCount);
        // Stores the count only for the mode that uses it, so each mode keeps its own value.
        if (mode.equals("Next")) nextCount = count; else if (mode.equals("New")) newCount = count;
        // Keeps the current song when it is still in the new queue; otherwise moves to the first
        // member at position zero.
        List<Library.Song> queue = members(); if (!queue.isEmpty() && !queue.contains(song())) { index = songs.indexOf(queue.get(0)); position = 0; usageAttempt = UUID.randomUUID().toString(); } resetStep(); save();
        if (resume) begin(); else notifyState();
    }

    /**
     * Part 6 is valid only for a song with an obbligato line; any other song falls back to the
     * saved regular part.
     */
    private void ensurePart() { if (part == 6 && song() != null && !song().obbligato) part = regularPart; }
    /**
     * Mix and calibration are looked up per song and part; an empty id is passed when no song is
     * loaded. Clearing presetId marks the mix as the user's own.
     */
    private void normalMix() { ensurePart(); mix = store.normal(song()==null ? "" : song().id, part); calibration = store.calibration(song()==null ? "" : song().id, part); presetId = ""; }
    /**
     * Returns a copy. A hum voice is removed only when the current song has no hum track.
     */
    public PracticeModel.Mix visibleMix() { PracticeModel.Mix visible = mix.copy(); return song() == null || song().hum || !visible.hum ? visible : visible.withoutHum(); }
    public boolean songOnly() { return song() != null && store.songOnly(song().id, part); }

    /**
     * validateMix throws before any state changes. During a progression the edit applies only to
     * the running mix and is not stored.
     */
    public void changeMix(PracticeModel.Mix edited, boolean songOnly) { if (requiredLocked()) return; PracticeModel.validateMix(edited); mix = edited.forPart(part); presetId = ""; if (practice == null) store.normal(song() != null ? song().id : "", part, mix, songOnly); notifyState(); }
    // Shows the calibration trims in place of the mix trims, folding the piano offset into the piano level.
    public PracticeModel.Mix loftEditingMix() { PracticeModel.Mix edited = visibleMix(); for (int voice=0; voice<7; voice++) if (voice != 5) edited.trims[voice] = calibration.voices[voice]; edited.piano = PracticeModel.clamp(mix.piano + mix.trims[5] + calibration.pianoOffset, -24, 6); edited.trims[5] = 0; return edited; }
    /**
     * Inverse of loftEditingMix for the piano slider (index 5): offset = edited piano − (mix.piano
     * + mix.trims[5]). With piano −6, trim 2 and an edited piano of −1 the offset becomes 3. A
     * negative slider index re-stores the calibration unchanged. validate may throw before
     * anything is stored.
     */
    public void changeCalibration(PracticeModel.Mix edited, int changedSlider, boolean songOnly) { if (requiredLocked()) return; PracticeModel.Calibration next = calibration.copy(); if (changedSlider == 5) next.pianoOffset = edited.piano - (mix.piano + mix.trims[5]); else if (changedSlider >= 0) next.voices[changedSlider] = edited.trims[changedSlider]; next.validate(); store.calibration(song()==null ? "" : song().id, part, next, songOnly); calibration = next; notifyState(); }
    /**
     * Stores the current calibration again, with songOnly choosing between this song's entry and
     * the general one.
     */
    public void calibrationScope(boolean songOnly) { if (requiredLocked()) return; store.calibration(song()==null ? "" : song().id, part, calibration, songOnly); notifyState(); }
    public void centerCalibration(boolean songOnly) { if (requiredLocked()) return; calibration = new PracticeModel.Calibration(); store.calibration(song()==null ? "" : song().id, part, calibration, songOnly); notifyState(); }
    /**
     * changeMix clears presetId, so the preset id is set after it. Hum is stripped when the
     * current song has no hum track.
     */
    public void choosePreset(PracticeModel.Preset selected) { if (requiredLocked()) return; PracticeModel.Mix shared = selected.mix.forPart(part); changeMix(song()!=null && !song().hum ? shared.withoutHum() : shared, songOnly()); presetId = selected.id; accent = false; notifyState(); }

    /**
     * Usage is recorded before the switch, so time already played counts for the old part. Part 6
     * is accepted only for an obbligato song. Other values clamp to 0 to 3, for example 5 becomes
     * 3, and also become the regular part.
     */
    public void setPart(int selected) { if (requiredLocked()) return; recordUsage(); if (selected == 6 && song()!=null && song().obbligato) { part = 6; } else { part = Math.max(0, Math.min(3, selected)); regularPart = part; } resetStep(); save(); notifyState(); }
    /**
     * −10 to 9, stored with the other settings.
     */
    public void setAccentAmount(double selected) { if (requiredLocked()) return; accentAmount = PracticeModel.clamp(selected, -10, 9); save(); notifyState(); }

    /**
     * Converts library songs into the model's song type with only the fields progression selection
     * needs.
     */
    private List<PracticeModel.Song> catalog(List<Library.Song> source) { ArrayList<PracticeModel.Song> result = new ArrayList<>(); for (Library.Song song : source) result.add(new PracticeModel.Song(song.id, song.performance, song.scheduled, song.postedAt, song.hum)); return result; }
    /**
     * False for an empty selection; true only when every selected song is a hum song.
     */
    public boolean progressionHum(PracticeModel.Config config) { List<PracticeModel.Song> selected = PracticeModel.select(catalog(songs), config, LocalDate.now().toString()); return !selected.isEmpty() && selected.stream().allMatch(song -> song.hum); }
    public int progressionSongs(PracticeModel.Config config) { return PracticeModel.select(catalog(songs), config, LocalDate.now().toString()).size(); }

    /**
     * config.validate throws before audio is halted.
     */
    public void startProgression(PracticeModel.Config config) {
        if (requiredLocked()) return; config.validate(); haltAudio(); enterForeground(); if (!wake.isHeld()) wake.acquire();
        // The generation is read after haltAudio bumped it. Any later control change makes this
        // job's result discard itself.
        loading = true; message = "Refreshing active songs…"; notifyState(); int gen = generation.get();
        preparation = worker.submit(() -> {
            try {
                // Fetches the catalog again so the progression is built from songs active today in
                // the current library.
                List<Library.Song> loaded = Library.load(); List<Library.Song> active = MusicLibrary.select(loaded, musicLibrary, song -> song.category); PracticeModel.Session loadedPractice = new PracticeModel.Session(config, catalog(active), LocalDate.now().toString());
                // loading is cleared before begin, because begin returns early while loading is
                // set.
                main.post(() -> { if (gen != generation.get()) return; allSongs = Collections.unmodifiableList(new ArrayList<>(loaded)); libraryReady = true; songs = Collections.unmodifiableList(active); usage.configure(Library.usageSession); practice = loadedPractice; index = findSong(loadedPractice.current().songId); position = 0; usageAttempt = UUID.randomUUID().toString(); completed = 0; cycles = 0; resetStep(); loading = false; begin(); });
            } catch (Exception error) { if (gen == generation.get()) main.post(() -> fail(gen, error)); }
        });
    }

    /**
     * Linear search by id. Throws when the song left the catalog; the worker and restore paths
     * catch it and report a failure.
     */
    private int findSong(String id) { for (int index = 0; index < songs.size(); index++) if (songs.get(index).id.equals(id)) return index; throw new IllegalArgumentException("Song is no longer active."); }
    /**
     * Outside a progression the stored normal mix is used. Inside one, the current step's preset
     * mix and the calibration for the step's song are used.
     */
    private void resetStep() { ensurePart(); accent = false; speed = preferredSpeed; if (practice == null) normalMix(); else { PracticeModel.Step step = practice.current(); mix = step.preset.mix.forPart(part); calibration = store.calibration(step.songId, part); presetId = step.preset.id; } }
    /**
     * Pass numbers are zero-based inside the session, so the first pass shows as 1.
     */
    public String practiceStatus() { return practice == null ? "Played " + completed + " · Cycles " + cycles : "Pass " + (practice.current().pass + 1) + " / " + practice.config.count + " · Cycle " + practice.cycle; }
    /**
     * Clears stored balances and returns speed, accent and queue to their defaults, then restarts
     * playback if it was running.
     */
    public void restoreDefaults() { if (requiredLocked()) return; boolean resume=playing || loading; haltAudio(); practice=null; store.clearBalances(); speed=100; preferredSpeed=100; accentAmount=DEFAULT_ACCENT_AMOUNT; accent=false; mode="All"; count=0; nextCount=0; newCount=0; selectedSongIds=Collections.emptySet(); normalMix(); save(); if(resume)begin(); else notifyState(); }

    /**
     * PlayerQueue.select applies the mode and count to songs and keeps only the ones passing the
     * active predicate below.
     */
    private List<Library.Song> members() {
        // A song stays active through its performance date; songs without one are always active.
        String today = LocalDate.now().toString(); return PlayerQueue.select(songs, mode, count, selectedSongIds, song -> song.id, song -> song.scheduled, song -> song.postedAt, song -> song.performance.isEmpty() || song.performance.compareTo(today) >= 0);
    }
    /**
     * Null under required practice, so nothing is preloaded for a different song.
     */
    private Library.Song upcoming() {
        if (requiredLocked()) return null;
        // If the current song is not in the queue, indexOf returns −1 and the +1 makes the first
        // member next.
        if (practice != null) return songs.get(findSong(practice.next().songId)); List<Library.Song> queue=members(); Library.Song current=song(); if(queue.isEmpty()) return null; return queue.get(MixMath.wrap(queue.indexOf(current)+1,queue.size()));
    }

    /**
     * Guards in order: required state ready, no required pass waiting, a playable song, not
     * already running, focus granted. Only then does it take the wake lock and start.
     */
    public void begin() {
        // Playback waits until required practice has been checked, so an unchecked plan is never
        // bypassed.
        if (required != null && !required.initialized) { message = "Checking required practice..."; notifyState(); return; }
        if (requiredWaiting) { syncRequired(true); return; }
        // In List mode outside a progression, a current song that left the list is replaced by the
        // first list member.
        if (!requiredLocked() && practice == null && mode.equals("List")) { List<Library.Song> queue = members(); if(queue.isEmpty()) { pause(); message="No active songs in your list. Use Edit list to choose songs."; notifyState(); return; } if(!queue.contains(song())) { index=songs.indexOf(queue.get(0)); position=0; resetStep(); } } if (song()==null) { pause(); message = emptyLibraryMessage(); notifyState(); return; } if (playing || loading) return; enterForeground();
        // A refused focus request pauses with a message and does not retry.
        if (manager.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) { pause(); message = "Another app is using audio. Press Play to try again."; notifyState(); return; }
        if (!wake.isHeld()) wake.acquire(); startPlayback();
    }

    /**
     * Cache key "id|revision|speed". A new recording revision or another speed misses the cache
     * and gets its own preparation.
     */
    private String key(Library.Song song, int speed) { return song.id + "|" + song.revision + "|" + speed; }
    private void startPlayback() {
        // Any seek, skip, or edit invalidates the previous generation before new work begins.
        int gen = generation.incrementAndGet(); int speed = this.speed; Library.Song song = song(); double from = usageAt = position; loading = true; message = "Getting " + song.title + " ready…"; notifyState();
        preparation = worker.submit(() -> {
            try {
                // Status messages posted during authorization still carry this generation and
                // disappear once it is stale.
                Library.authorizeWithRetry(song, text -> status(gen, text));
                AudioFiles.Prepared speedPair = prepared.get(key(song, speed));
                // A cached pair is reused; otherwise it is prepared, with retries, and cached
                // under its key.
                if (speedPair == null) { speedPair = prepareWithRetry(song, speed, gen, false); prepared.put(key(song, speed), speedPair); }
                // Touch the folder so it counts as recently used.
                speedPair.folder.setLastModified(System.currentTimeMillis());
                // Checked again after the possibly long preparation, before anything is posted.
                if (gen != generation.get()) return;
                AudioFiles.Prepared ready = speedPair;
                // Both the flags and the mixer start run only if no control change happened after
                // the post was queued.
                main.post(() -> { if (gen == generation.get()) { loading = false; playing = true; message = "Playing"; startOutput(ready, from, gen); notifyState(); } });
                // Runs after the post on the same worker, so preparing ahead never delays the
                // current song.
                preload(gen, song, speed);
            } catch (Exception error) { if (gen == generation.get()) main.post(() -> fail(gen, error)); }
        });
    }

    /**
     * Ahead-of-time work runs at background priority and current-song work at default. The
     * thread's earlier priority is restored in finally.
     */
    private AudioFiles.Prepared prepareWithRetry(Library.Song song, int speed, int gen, boolean nextSong) throws Exception {
        int priority = android.os.Process.getThreadPriority(android.os.Process.myTid()); android.os.Process.setThreadPriority(nextSong ? android.os.Process.THREAD_PRIORITY_BACKGROUND : android.os.Process.THREAD_PRIORITY_DEFAULT);
        try {
            // Loops only while the generation is current. A control change stops retrying and
            // reaches the "Cancelled" exception.
            for(int delay=0; gen == generation.get(); delay++) {
                Library.cancelled();
                try { return files.prepare(song, speed, text -> status(gen, (nextSong ? "Preparing ahead: " : "") + text)); }
                catch(Exception error){
                    // Retryable failures retry until cancelled, backing off up to 30 seconds.
                    if(!Library.retryable(error)) throw error;
                    // The delay doubles each attempt up to 30 seconds: 1, 2, 4, 8, 16, then 30
                    // from the sixth attempt on.
                    int seconds = Math.min(30, 1 << Math.min(delay, 5));
                    status(gen, (nextSong ? "Playing · " : "") + "Connection interrupted. Retrying in " + seconds + " seconds…");
                    // preparation.cancel(true) interrupts this sleep, and the InterruptedException
                    // leaves the method.
                    Thread.sleep(seconds * 1000L);
                }
            }
            throw new InterruptedIOException("Cancelled");
        } finally { android.os.Process.setThreadPriority(priority); }
    }

    /**
     * With a current speed of 100 the order is next@100, current@85, next@85. With 85 it is
     * next@85, current@100, next@100. The song likely played next comes first, then alternate
     * speeds for slow rewinds. The local array shadows the field.
     */
    private void preload(int gen, Library.Song current, int speed) {
        Library.Song next = upcoming(); if (next == null) return; Library.Song[] songs = new Library.Song[]{next, current, next}; int[] speeds = new int[]{speed, speed==100 ? 85 : 100, speed==100 ? 85 : 100};
        for (int pairIndex=0; pairIndex<songs.length; pairIndex++) {
            // Pairs already cached only get their folder touched.
            if (gen != generation.get() || Thread.currentThread().isInterrupted()) return; Library.Song song = songs[pairIndex]; int playableSpeed = speeds[pairIndex]; String id = key(song, playableSpeed); if (prepared.containsKey(id)) { prepared.get(id).folder.setLastModified(System.currentTimeMillis()); continue; }
            // The first failure stops preloading without affecting playback; the next song change
            // retries.
            try { AudioFiles.Prepared pair = prepareWithRetry(song, playableSpeed, gen, true); prepared.put(id, pair); }
            catch (Exception error) { if (gen == generation.get()) status(gen, "Playing · next preparation will retry at the song change"); return; }
        }
        // Reached only when every pair is ready and the generation is still current. Pairs and
        // folders for any other song or speed are then dropped.
        if (gen == generation.get()) {
            // Keep only the current and next songs at both speeds.
            Set<File> retainedFolders = new HashSet<>(); Set<String> retainedKeys=new HashSet<>(); for (Library.Song song:new Library.Song[]{current,next}) for (int playableSpeed:new int[]{100,85}) { String id=key(song,playableSpeed); retainedKeys.add(id); AudioFiles.Prepared pair=prepared.get(id); if(pair!=null) retainedFolders.add(pair.folder); } prepared.keySet().retainAll(retainedKeys); files.retain(retainedFolders); status(gen, "Playing · next song ready");
        }
    }

    // Mixes the prepared tracks on a dedicated thread and streams them to Android's audio output.
    private void startOutput(AudioFiles.Prepared pair, double from, int gen) {
        // Audio priority for the thread that feeds the device buffer.
        playback = new Thread(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO); AudioTrack output = null;
            // The mixer starts at the frame that matches the start time at the pair's speed, and
            // try-with-resources closes it on every exit.
            try (DiskMixer mixer = new DiskMixer(pair.tracks, MixMath.framesForSeconds(from, pair.speed))) {
                // 22050 Hz mono 16-bit PCM. A negative minimum buffer size means the device
                // reported an error for this format.
                int minimum = AudioTrack.getMinBufferSize(MixMath.RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                if (minimum < 0) throw new IOException("This phone cannot open the audio output");
                // Streaming mode, with a buffer sized from the device minimum by MixMath.
                output = new AudioTrack.Builder().setAudioAttributes(attributes()).setAudioFormat(new AudioFormat.Builder().setSampleRate(MixMath.RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build()).setTransferMode(AudioTrack.MODE_STREAM).setBufferSizeInBytes(MixMath.audioBufferBytes(minimum)).build();
                // Inside the lambda, this is the service, so this lock is the same monitor as the
                // synchronized haltAudio. Either haltAudio ran first and the new track is released
                // unused, or the track is published first and haltAudio pauses and flushes it. The
                // finally block clears track only if it still refers to this output.
                synchronized (this) { if (gen != generation.get()) { output.release(); return; } basePosition = from; outputSpeed = pair.speed; track = output; } output.play();
                // Frames left from the start time to the song's end, never negative, so a start at
                // or past the end writes nothing.
                short[] buffer = new short[MixMath.BLOCK]; long totalFrames = Math.max(0, MixMath.framesForSeconds(pair.song.duration - from, pair.speed)); long writtenFrames = 0;
                // Stops early when the generation changes or the thread is interrupted by
                // haltAudio.
                while (writtenFrames < totalFrames && gen == generation.get() && !Thread.currentThread().isInterrupted()) {
                    // One snapshot keeps a control edit from changing gain across this audio chunk.
                    int frames = (int) Math.min(buffer.length, totalFrames - writtenFrames); PracticeModel.Mix currentMix = pair.song.hum || !mix.hum ? mix : mix.withoutHum(); float[] gains=MixMath.gains(PracticeModel.calibratedLevels(currentMix, calibration, pair.song.hum, accent, accentAmount), pair.peaks); mixer.read(buffer, frames, gains);
                    // Blocking writes can return fewer frames than asked, so the loop advances by
                    // what was written. A negative return is an output error.
                    for (int offset=0; offset<frames;) { if (gen != generation.get()) break; int written=output.write(buffer, offset, frames-offset, AudioTrack.WRITE_BLOCKING); if (written < 0) throw new IOException("Audio output interrupted"); offset += written; }
                    // The next chunk reads mix, calibration and accent again, so edits take effect
                    // within one chunk.
                    writtenFrames += frames;
                }
                while (gen == generation.get() && (output.getPlaybackHeadPosition() & 0xFFFFFFFFL) < writtenFrames) Thread.sleep(10);
                // Reached after the playback head, read as unsigned 32-bit, has caught up with
                // every written frame. The finish is reported only when the audio has been heard
                // and the generation is still current.
                if (gen == generation.get()) main.post(() -> naturalFinish(gen));
            } catch (Exception error) { if (gen == generation.get()) main.post(() -> fail(gen, error)); }
            finally { if (output != null) { synchronized(this) { if (track == output) track=null; } try { output.pause(); output.flush(); output.release(); } catch (Exception ignored) { } } }
        }, "ChoirMaster mixer"); playback.start();
    }

    /**
     * While playing with a track, song time is basePosition plus the frames played converted at
     * outputSpeed, capped at the duration. Otherwise, or if the track throws, the stored position
     * is returned.
     */
    public double clock() { AudioTrack output = track; try { return playing && output != null ? Math.min(song().duration, basePosition + MixMath.secondsForFrames(output.getPlaybackHeadPosition() & 0xFFFFFFFFL, outputSpeed)) : position; } catch (Exception ignored) { return position; } }
    private void naturalFinish(int gen) {
        // A finished required pass saves its usage, stops, and waits in the loading state for the
        // server's next plan instead of moving on locally.
        if (requiredLocked() && gen == generation.get()) { recordUsage(); haltAudio(); requiredWaiting = true; loading = true; message = "Saving required pass..."; notifyState(); syncRequired(true); return; }
        // The generation is rechecked on the main thread because a control change may have run
        // after the post.
        if (gen != generation.get()) return; completed++;
        // A progression advances one step and starts the next step's song from zero at once.
        if (practice != null) { haltAudio(); practice.advance(true, 1); index = findSong(practice.current().songId); position = 0; usageAttempt = UUID.randomUUID().toString(); resetStep(); startPlayback(); return; }
        // A cycle counts when the last queue member finishes; upcoming then wraps to the first.
        List<Library.Song> queue = members(); int finished = queue.indexOf(song()); if (finished == queue.size()-1) cycles++;
        // Without an upcoming song, playback pauses instead of stopping abruptly.
        Library.Song next = upcoming(); haltAudio(); if (next == null) pause(); else { index=songs.indexOf(next); position=0; usageAttempt=UUID.randomUUID().toString(); resetStep(); startPlayback(); }
    }

    public void skip(int direction) {
        if (requiredLocked()) return;
        // Moves through the queue with wrap-around. Going through select keeps the list and
        // progression checks and the resume behaviour.
        if (practice == null) { List<Library.Song> queue = members(); if (queue.isEmpty()) return; int selected=queue.indexOf(song()); select(songs.indexOf(queue.get(MixMath.wrap(selected+direction, queue.size()))));
        } else { boolean resume=playing||loading; haltAudio(); practice.advance(false,direction); index=findSong(practice.current().songId); position=0; usageAttempt=UUID.randomUUID().toString(); resetStep(); if(resume) begin(); else notifyState(); }
    }
    public void seek(double seconds) {
        // Under required practice only forward jumps more than 0.03 s past the current time are
        // checked. RequiredNavigation returns how far forward is allowed, and a jump is dropped
        // when that is not finite or falls short of the request. Backward seeks are free.
        if (requiredLocked() && seconds > clock() + 0.03) { double target = RequiredNavigation.target(RequiredNavigation.ranges(song().data, part), clock(), seconds, song().duration); if (!Double.isFinite(target) || target < seconds - 0.001) return; }
        // Clamps to 0 through the duration and restarts playback from there if it was active.
        if (song()==null) return; boolean resume=playing||loading; haltAudio(); position=Math.max(0,Math.min(song().duration,seconds)); if(resume) begin(); else notifyState(); }
    public void rewind(int restsBack, boolean selectedAccent, boolean selectedSlow) {
        // The target is the last rest more than 0.35 s behind now. With rests 0, 10, 20, 30 and
        // now 25, that is index 2, so restsBack 1 seeks to 20 and 2 seeks to 10. At now 20.2 the
        // rest at 20 is too close, so restsBack 1 gives 10. Accent and speed are set before seek
        // restarts playback with them.
        if (song()==null) return; double now=clock(); double[] rests=song().rests(part); int target=0; for(int index=0;index<rests.length;index++) if(rests[index]<now-.35) target=index; accent=selectedAccent; speed=selectedSlow?85:preferredSpeed; seek(rests[Math.max(0,target-restsBack+1)]);
    }
    /**
     * Lets the UI offer forward only when required navigation allows a target.
     */
    public boolean canRequiredForward() {
        return Double.isFinite(requiredForwardTarget());
    }
    private double requiredForwardTarget() {
        if (song() == null) return Double.NaN;
        // The fallback target is 0.05 s before the end when no rest lies ahead.
        double now = clock(); double target = song().duration - .05;
        // Rests within 0.35 s ahead are skipped, so repeated presses do not land on the same rest.
        for (double rest : song().rests(part)) if (rest > now + .35) { target = rest; break; }
        return RequiredNavigation.target(RequiredNavigation.ranges(song().data, part), now, target, song().duration);
    }
    public void forward() {
        // Under required practice forward goes only as far as RequiredNavigation allows, and does
        // nothing otherwise.
        if (requiredLocked()) { double target = requiredForwardTarget(); if (Double.isFinite(target)) { accent = false; speed = preferredSpeed; seek(target); } return; }
        // Jumps to the next rest more than 0.35 s ahead, or near the end, at the preferred speed
        // without accent.
        if (song()==null) return; double now=clock(); accent=false; speed=preferredSpeed; for(double rest:song().rests(part)) if(rest>now+.35) { seek(rest); return; } seek(song().duration-.05);
    }
    /**
     * Any value other than 85 becomes 100. The time is read before the speed changes, so seek
     * restarts at the same song time at the new speed.
     */
    public void setSpeed(int selected) { if (requiredLocked()) return; double now=clock(); speed=selected==85?85:100; preferredSpeed=speed; seek(now); save(); }

    /**
     * Also saves the current library's queue. apply writes in the background and does not report
     * failure.
     */
    private void save() { saveLibraryQueue(); getSharedPreferences("practice",MODE_PRIVATE).edit().putInt("part",part).putInt("regularPart",regularPart).putInt("preferredSpeed",preferredSpeed).putFloat("accentAmount",(float)accentAmount).putString("musicLibrary",musicLibrary).putString("queueMode",mode).putInt("queueCount",count).putInt("nextCount",nextCount).putInt("newCount",newCount).putStringSet("selectedSongs",new HashSet<>(selectedSongIds)).apply(); }
    private void recordUsage() {
        // While required practice is set up and the catalog is loaded, progress is synced every
        // ten seconds; the current playing state decides whether a returned plan may start audio.
        if (libraryReady && required != null && required.initialized && SystemClock.elapsedRealtime() - lastRequiredSync > 10_000) { lastRequiredSync = SystemClock.elapsedRealtime(); syncRequired(playing); }
        // Any playing time counts as visit activity, saved at most every five seconds.
        if (playing) { visitSession.touch(System.currentTimeMillis()); saveVisit(false); }
        if (usage == null || !playing || track == null || song() == null) return;
        // If the clock did not move forward, for example right after a seek backwards, only the
        // mark moves and nothing is recorded.
        double now=clock(); if(now<=usageAt) { usageAt=now; return; }
        double[] levels=PracticeModel.calibratedLevels(visibleMix(), calibration, song().hum, accent, accentAmount); boolean audible=false;
        // Time counts only when some voice is above −60. Voice 4 counts only for hum songs and
        // voice 6 only for obbligato songs. The span from usageAt to now goes to required practice
        // while it is locked, and always to usage.
        for(int i=0;i<levels.length;i++) if((i!=4||song().hum)&&(i!=6||song().obbligato)&&levels[i] > -60) audible=true; if(audible&&requiredLocked()) required.record(song(),part,usageAt,now); if (audible) usage.record(song(),part,usageAttempt,usageAt,now,outputSpeed); usageAt=now;
    }
    // Unforced saves are throttled to one every five seconds.
    private void checkpoint(boolean force) {
        // Skipped with no song or before the store exists.
        Library.Song selected=song(); if(selected==null||store==null) return; long now=SystemClock.elapsedRealtime(); if(!force&&now-lastBookmarkAt<5_000) return;
        // Holds everything restoreBookmark needs, including the progression config, pass and
        // cycle. clock gives the live position while playing.
        try { PlaybackBookmark value=new PlaybackBookmark(); value.song=selected.id; value.revision=selected.revision; value.position=clock(); value.speed=speed; value.part=part; value.accent=accent; value.mix=mix.copy(); value.preset=presetId; value.completed=completed; value.cycles=cycles; value.usageAttempt=usageAttempt; if(practice!=null){value.progression=practice.config.copy(); value.pass=practice.current().pass; value.cycle=practice.cycle;} getSharedPreferences("practice",MODE_PRIVATE).edit().putString("playback-bookmark-v1",value.json().toString()).apply(); lastBookmarkAt=now; }
        catch(Exception error){ Log.w("ChoirMaster", "Could not save playback place", error); }
    }
    private boolean restoreBookmark() {
        // Taken once: the pending bookmark is cleared before any check, so a failed restore is not
        // attempted again.
        PlaybackBookmark value=pendingBookmark; if(value==null||songs.isEmpty()) return false; pendingBookmark=null;
        try {
            // Only a bookmark whose song is in the current library can be restored.
            int possible=-1; for(int i=0;i<songs.size();i++) if(songs.get(i).id.equals(value.song)){possible=i;break;} if(possible<0) return false;
            // A saved progression that cannot be rebuilt, or a list-mode song no longer in the
            // list, means no restore. resetStep runs first and the saved speed, accent and mix
            // then override it. The saved attempt id is reused only if it is 16 to 100 letters,
            // digits, underscores or hyphens.
            PracticeModel.Session resumed=value.session(catalog(songs),LocalDate.now().toString()); if(value.progression!=null&&resumed==null) return false; if(resumed==null&&mode.equals("List")&&!members().contains(songs.get(possible))) return false; practice=resumed; index=possible; part=value.part; ensurePart(); resetStep(); speed=value.speed; accent=value.accent; completed=value.completed; cycles=value.cycles; if(value.mix!=null) mix=value.mix.forPart(part); presetId=value.preset; position=value.positionFor(song().id,song().revision,song().duration); if(value.usageAttempt.matches("[A-Za-z0-9_-]{16,100}")) usageAttempt=value.usageAttempt; return true;
        } catch(Exception error){ Log.w("ChoirMaster", "Could not restore playback place", error); return false; }
    }

    // Stops output and invalidates any pending preparation and mixing work.
    private synchronized void haltAudio() {
        // Usage is recorded and the position is read from the clock before the generation bump and
        // before the track is cleared; afterwards the clock would fall back to a stale position.
        // Cancelling the Future interrupts worker sleeps, and interrupting the mixer ends its
        // write loop.
        recordUsage(); if(usage!=null) usage.finish(); position=clock(); generation.incrementAndGet(); playing=false; loading=false; if(preparation!=null) preparation.cancel(true); if(playback!=null) playback.interrupt(); AudioTrack output=track; track=null; if(output!=null) try { output.pause(); output.flush(); } catch(Exception ignored){}
    }
    /**
     * Counted as a manual pause, so a required plan that arrives later does not resume on its own.
     */
    public void pause(){ manualPauseEpoch++; pause(true); }
    private void pause(boolean abandonFocus) {
        pause(abandonFocus, false);
    }
    // The interruption pause can keep Android audio focus while still stopping mixing and staying in the foreground.
    private void pause(boolean abandonFocus, boolean waitingForInterruption) {
        // Playback always halts. Only the message differs for an interruption.
        haltAudio(); message = waitingForInterruption ? "Paused for an interruption" : "Paused";
        // Resume is allowed only for the temporary focus loss that actually paused playback.
        if (!waitingForInterruption) focusInterruption.cancel();
        // The wake lock is released and the foreground notification removed, except while waiting
        // out an interruption. The place is saved at once.
        if(abandonFocus) manager.abandonAudioFocusRequest(focus); if(wake.isHeld()) wake.release(); if(foreground && !waitingForInterruption){stopForeground(STOP_FOREGROUND_REMOVE); foreground=false;} checkpoint(true); notifyState();
    }
    /**
     * Pauses with the error's message, or its class name when the message is null.
     */
    private void fail(int gen, Exception error){ if(gen!=generation.get()) return; pause(); message="Playback stopped: " + (error.getMessage()==null ? error.getClass().getSimpleName() : error.getMessage()) + ". Press Play to retry."; notifyState(); }
    /**
     * The generation check runs on the main thread, so progress from a stale job never overwrites
     * the message.
     */
    private void status(int gen,String text){ main.post(()-> { if(gen==generation.get()){message=text; notifyState();} }); }
    /**
     * The notification id 1 is shared with the updates posted in notifyState.
     */
    private void enterForeground(){ if(!foreground){ startForeground(1, notification()); foreground=true; } }
    /**
     * The request code is the command's hash, so each button gets its own PendingIntent instead of
     * replacing the others.
     */
    private PendingIntent action(String command){ return PendingIntent.getService(this, command.hashCode(), new Intent(this,PlaybackService.class).setAction(command), PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT); }
    private Notification notification(){
        PendingIntent open=PendingIntent.getActivity(this,0,new Intent(this,MainActivity.class),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        // Ongoing while playing, loading or waiting for a focus interruption to end. The compact
        // view shows Previous, Play or Pause, and Next.
        return new Notification.Builder(this,CHANNEL).setSmallIcon(R.drawable.app_icon).setContentTitle(song()==null?"ChoirMaster":song().title).setContentText(loading?"Preparing music…":playing?"Choir practice · "+(speed==85?"Slow":"Normal"):"Paused").setContentIntent(open).setVisibility(Notification.VISIBILITY_PUBLIC).setOnlyAlertOnce(true).setOngoing(playing||loading||focusInterruption.pending()).addAction(new Notification.Action.Builder(android.R.drawable.ic_media_previous,"Previous",action(PREV)).build()).addAction(new Notification.Action.Builder(playing||loading?android.R.drawable.ic_media_pause:android.R.drawable.ic_media_play,playing||loading?"Pause":"Play",action(playing||loading?PAUSE:PLAY)).build()).addAction(new Notification.Action.Builder(android.R.drawable.ic_media_next,"Next",action(NEXT)).build()).setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0,1,2)).build();
    }

    private void notifyState(){
        // The session position is in milliseconds and the rate is speed / 100, so 85 reports 0.85.
        // Metadata is set only when a song exists. Each state change also tries a throttled
        // checkpoint and then tells the listener.
        int stateCode=loading?PlaybackState.STATE_BUFFERING:playing?PlaybackState.STATE_PLAYING:PlaybackState.STATE_PAUSED; session.setPlaybackState(new PlaybackState.Builder().setActions(PlaybackState.ACTION_PLAY|PlaybackState.ACTION_PAUSE|PlaybackState.ACTION_PLAY_PAUSE|PlaybackState.ACTION_STOP|PlaybackState.ACTION_SKIP_TO_NEXT|PlaybackState.ACTION_SKIP_TO_PREVIOUS|PlaybackState.ACTION_SEEK_TO|PlaybackState.ACTION_REWIND|PlaybackState.ACTION_FAST_FORWARD).setState(stateCode,(long)(clock()*1000),speed/100f).build()); Library.Song selected=song(); if(selected!=null) session.setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE,selected.title).putString(MediaMetadata.METADATA_KEY_ARTIST,"Sample Chorale Society").putLong(MediaMetadata.METADATA_KEY_DURATION,(long)(selected.duration*1000)).build()); if(foreground) getSystemService(NotificationManager.class).notify(1,notification()); checkpoint(false); if(listener!=null)listener.run();
    }

    // Runs a fresh preparation of the current song and stores the resulting report.
    private void measurePreparation() {
        // Refused while playing or loading, so the check always measures a fresh preparation with
        // nothing else running.
        if(playing||loading) { message="Pause playback before running the preparation check."; notifyState(); return; }
        Library.Song song=song(); if(song==null) { message="Load a song first."; notifyState(); return; }
        // The generation is read after haltAudio, so later controls make this check's results drop
        // themselves.
        haltAudio(); enterForeground(); if(!wake.isHeld()) wake.acquire(); int gen=generation.get(); loading=true; message="Starting fresh preparation check..."; notifyState();
        preparation=worker.submit(()->{
            // Runs at default priority in case an earlier preload left the worker at background
            // priority.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
            try {
                String report=files.measure(song,text->status(gen,text));
                // pause(false) keeps audio focus. The report is kept in memory and in the
                // diagnostics preferences, where preparationReport() falls back to it.
                main.post(()->{ if(gen!=generation.get()) return; pause(false); preparationReport=report; getSharedPreferences("diagnostics",MODE_PRIVATE).edit().putString("lastPreparation",report).apply(); message="Check complete - open Help, then Preparation check for results"; notifyState(); });
            } catch(Exception error){ if(gen==generation.get()) main.post(()->{pause(false); message="Preparation check stopped: "+error.getMessage(); notifyState();}); }
        });
    }
    /**
     * The in-memory report wins. Otherwise the last saved report, or an empty string.
     */
    public String preparationReport(){ return preparationReport.isEmpty()?getSharedPreferences("diagnostics",MODE_PRIVATE).getString("lastPreparation",""):preparationReport; }
    /**
     * Total PSS is reported in kilobytes, so integer division by 1024 gives whole megabytes.
     */
    public String memory(){ Debug.MemoryInfo info=new Debug.MemoryInfo(); Debug.getMemoryInfo(info); return "App memory (test reading): "+info.getTotalPss()/1024+" MB"; }

    /**
     * The tick is removed first so it cannot run against released objects. Pausing saves the
     * bookmark, then the worker is interrupted and the receiver and session released.
     */
    @Override public void onDestroy(){ main.removeCallbacks(bookmarkTick); pause(); worker.shutdownNow(); if(usage!=null) usage.close(); if(required!=null) required.close(); if(registeredNoisy) unregisterReceiver(noisy); session.release(); super.onDestroy(); }
    /**
     * Pauses when the system reports audio becoming noisy.
     */
    private final BroadcastReceiver noisy=new BroadcastReceiver(){@Override public void onReceive(Context context,Intent intent){pause();}};
    /**
     * Gives bound clients this running instance.
     */
    public final class LocalBinder extends Binder{ public PlaybackService service(){return PlaybackService.this;} }

    // An active required-practice step locks the ordinary controls.
    public boolean requiredLocked() { return required != null && required.current != null; }
    /**
     * Plans are compared by "id:step:revision". The player is reset only when that changes, or
     * when the plan's song or fixed-level mix is not in place.
     */
    private void applyRequired(JSONObject plan, boolean start) {
        try {
            String old = required.current == null ? "" : required.current.optString("id")+":"+required.current.optInt("step")+":"+required.current.optString("revision");
            String next = plan == null ? "" : plan.optString("id")+":"+plan.optInt("step")+":"+plan.optString("revision");
            // Also true when a plan is present but its song is not loaded or the mix has no fixed
            // levels.
            boolean requesting = !old.equals(next) || (plan != null && (song() == null || !song().id.equals(plan.optString("songId")) || mix.fixedLevels == null));
            // Nothing new: the plan is stored. If required practice just ended while a fixed-level
            // mix is still loaded, the normal mix comes back.
            if (!requesting && !requiredWaiting) { required.current = plan; if (plan == null && mix.fixedLevels != null) { practice = null; normalMix(); } return; }
            // While a pass is waiting and records are still pending, the sync is retried after 150
            // ms instead of resetting.
            if (requiredWaiting && !requesting && required.hasPending()) { main.postDelayed(() -> syncRequired(true), 150); return; }
            // A new or changed plan stops audio and starts its song from zero with a fresh
            // attempt, at the preferred speed without accent.
            haltAudio(); required.current = plan; requiredWaiting = false; practice = null; accent = false; speed = preferredSpeed; position = 0; usageAttempt = UUID.randomUUID().toString();
            String text;
            if (plan != null) {
                // The plan's category decides the library; the old library's queue is saved before
                // switching.
                if (!musicLibrary.equals(plan.getString("category"))) {
                    saveLibraryQueue(); musicLibrary = plan.getString("category"); restoreLibraryQueue(); savedLibrary = musicLibrary;
                }
                songs = Collections.unmodifiableList(MusicLibrary.select(allSongs, musicLibrary, song -> song.category));
                // normalMix loads calibration for the plan's song and part, and the plan's own mix
                // then replaces the stored mix.
                index = findSong(plan.getString("songId")); part = RequiredPractice.mix(plan).part; normalMix(); mix = RequiredPractice.mix(plan); accent = false;
                text = "Required: " + plan.getString("name") + " - " + plan.getInt("completed") + "/" + plan.getInt("total") + " passes completed";
            } else { normalMix(); text = "Required practice completed. Ordinary controls are available."; }
            // Playback starts only when the caller allowed it and a plan is still active.
            message = text; notifyState(); if (start && plan != null) begin();
        } catch (Exception error) { pause(); message = "Could not load required practice. Refresh music and try again."; notifyState(); }
    }
    /**
     * Forces a sync that may resume playback.
     */
    public void refreshRequiredPractice() { syncRequired(true); }
    /**
     * Does nothing until required practice is set up. The pause count is captured first, so a
     * manual pause during the sync stops the plan from starting audio.
     */
    private void syncRequired(boolean resume) {
        if (required == null || !required.initialized) return;
        long epoch = manualPauseEpoch;
        required.sync(part, plan -> {
            // When the plan names a different recording revision, reload the catalog before applying it.
            if (plan != null && allSongs.stream().anyMatch(song -> song.id.equals(plan.optString("songId")) && !song.revision.equals(plan.optString("revision")))) {
                try {
                    List<Library.Song> fresh = Library.load();
                    main.post(() -> { acceptCatalog(fresh); applyRequired(plan, resume && epoch == manualPauseEpoch); });
                } catch(Exception error) { main.post(() -> { pause(); message="Recording changed. Refresh music to continue required practice."; notifyState(); }); }
                return;
            }
            // Plans are always applied on the main thread.
            main.post(() -> applyRequired(plan, resume && epoch == manualPauseEpoch));
        }, error -> main.post(() -> { if (requiredWaiting) { pause(); message = "Required practice is saved. Press Play to retry when connected."; notifyState(); } }));
    }
}
