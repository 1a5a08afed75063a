/*
 * Keeps the view informed about whether a newer release of this app can be installed. start shows
 * the last cached release right away, then runs a check now and again every minute on the main
 * looper. Each check runs on one background thread and saves the release JSON, an etag and the
 * next allowed time in private preferences. Results always reach the view on the main thread as a
 * version and a download address, both empty when nothing applies. close ends the loop and the
 * worker for good, and a closed instance cannot be started again.
 */
package org.evnobex.choirmaster.preview;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/** Periodically checks for a newer APK release and reports it to a view. */
public final class AppUpdates {
    /** Applies one result on the UI thread. */
    public interface View { void show(String version, String url); }
    private static final String ROUTE = "/api/client-release";
    /**
     * CHECK is both the loop period and the normal wait before the next check. PAUSE is the
     * minimum elapsed-realtime gap between attempts. RETRY is the first wait after a failure.
     */
    private static final long CHECK = UpdatePolicy.CHECK_INTERVAL, PAUSE = UpdatePolicy.FOREGROUND_GAP, RETRY = UpdatePolicy.RETRY_INTERVAL;
    private final Context context;
    private final View view;
    private final String appId;
    private final long installed;
    private final SharedPreferences prefs;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Stops a new check from starting while a background one is still running.
     */
    private final AtomicBoolean checking = new AtomicBoolean();
    private volatile boolean closed;
    /**
     * Starting lastAttempt at minus PAUSE lets the first attempt pass the gap test at once: with
     * rtc at 0, 0 minus (minus 15000) equals PAUSE.
     */
    private long lastAttempt = -PAUSE, retryDelay = RETRY;

    /**
     * The task posts itself again after every run, so the loop goes on until stop removes it.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            check(false);
            main.postDelayed(this, CHECK);
        }
    };

    public AppUpdates(Context c, View v) {
        context = c.getApplicationContext();
        view = v;
        appId = c.getPackageName();
        prefs = c.getSharedPreferences("app-updates", Context.MODE_PRIVATE);
        try {
            PackageInfo info = c.getPackageManager().getPackageInfo(appId, 0);
            // Before API 28 only the int versionCode exists; from 28 on, the long code is read.
            installed = Build.VERSION.SDK_INT >= 28
                    ? info.getLongVersionCode() : info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public void start() {
        if (closed) return;
        // The cached release is shown before any network work, so the view has something to
        // display right away.
        present(cached());
        // Removing the pending tick first means repeated start calls never run two loops at once.
        main.removeCallbacks(tick);
        check(true);
        main.postDelayed(tick, CHECK);
    }

    public void stop() {
        main.removeCallbacks(tick);
    }

    private void check(boolean startup) {
        long rtc = SystemClock.elapsedRealtime(), now = System.currentTimeMillis();
        // A startup check skips the stored next-time test but still obeys the PAUSE gap and the
        // closed flag.
        if (closed || rtc - lastAttempt < PAUSE
                || !startup && !UpdatePolicy.due(now, prefs.getLong("next:" + AppConfig.ORIGIN, 0)))
            return;
        if (!checking.compareAndSet(false, true))
            return;
        // The time is recorded only after this call has won the checking flag.
        lastAttempt = rtc;
        io.execute(() -> {
            try {
                ReleaseProbe.Result r = ReleaseProbe.read(
                        (HttpURLConnection) Library.url(ROUTE).openConnection(), AppConfig.ORIGIN,
                        prefs.getString("etag:" + AppConfig.ORIGIN, ""), cached());
                present(r.release);
                // A success resets the backoff, so the next failure waits RETRY again.
                retryDelay = RETRY;
                prefs.edit()
                        .putString("release:" + AppConfig.ORIGIN, r.release.toString())
                        .putString("etag:" + AppConfig.ORIGIN, r.etag)
                        .putLong("next:" + AppConfig.ORIGIN, now + CHECK)
                        .apply();
            } catch (Exception e) {
                // The wait uses the current delay before it grows: the first failure waits 60 s,
                // and later ones wait whatever UpdatePolicy.nextRetry returns.
                prefs.edit().putLong("next:" + AppConfig.ORIGIN,
                        System.currentTimeMillis() + retryDelay).apply();
                retryDelay = UpdatePolicy.nextRetry(retryDelay);
                Log.d("ChoirMaster", "Update check will retry later");
            } finally {
                // Clearing the flag in finally lets later checks run even after a failure.
                checking.set(false);
            }
        });
    }

    public void close() {
        // present checks closed inside its posted task, so a result that finishes after close
        // never reaches the view.
        closed = true;
        stop();
        io.shutdownNow();
    }

    private JSONObject cached() {
        try {
            // With no stored release the result is null; stored text that is not valid JSON also
            // gives null.
            return prefs.contains("release:" + AppConfig.ORIGIN)
                    ? new JSONObject(prefs.getString("release:" + AppConfig.ORIGIN, "{}")) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    private void present(JSONObject release) {
        String version = "", url = "";
        if (release != null && release.optBoolean("available", false)
                && UpdatePolicy.available(appId, AppConfig.ORIGIN, installed, Build.VERSION.SDK_INT,
                        release.optString("applicationId"), release.optString("origin"),
                        release.optLong("versionCode", 0), release.optInt("minSdk", 0))) {
            String raw = release.optString("versionName", "");
            // The name must start with a digit and be at most 40 characters from the listed set:
            // 1.2.0-beta passes, but v1.2 and names with spaces fail and leave version and url
            // empty.
            if (raw.matches("[0-9][0-9A-Za-z.+_-]{0,39}")) {
                version = raw;
                // The download address is built from the fixed origin and the version code, not
                // from any address in the response.
                url = AppConfig.ORIGIN + "/android/download?version="
                        + release.optLong("versionCode");
            }
        }
        // Final copies are needed because the lambda cannot capture version and url, which are
        // reassigned above.
        String version2 = version, url2 = url;
        main.post(() -> {
            if (!closed) view.show(version2, url2);
        });
    }
}
