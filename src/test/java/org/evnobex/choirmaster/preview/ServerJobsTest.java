/*
 * Runs whole user flows against Host's server: sign-in through the server's page, assigned
 * practice that locks a member's controls, usage events after the notice, and update checks. Each
 * test drives the screen by its labels and waits with host.until() for texts or service state
 * rather than for fixed times. The practice test uses the admin host first, then closes it and
 * opens the member's own service.
 */
package org.evnobex.choirmaster.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private final Host host = new Host();

    /**
     * Closes whatever the test left open.
     */
    @After public void close() { host.close(); }

    /** My access shows the server's page; with the cookie it sets, closing it loads the songs. */
    @Test public void myAccessSignsInThroughTheServersPage() throws Exception {
        host.open();
        // The setup prompt must be showing before My access can be tapped.
        host.until(10_000, () -> host.texts().contains("Set up this phone to load music."));
        host.tap("My access");
        WebView page = host.view(WebView.class);
        assertEquals(Library.ORIGIN, shadowOf(page).getLastLoadedUrl());
        // The page's sign-in link, followed as the WebView would, leaves its cookie.
        HttpURLConnection link = (HttpURLConnection) Library.url("/?member=member").openConnection();
        assertEquals(200, link.getResponseCode());
        // Stores that header under Library.ORIGIN, where the app is expected to find it once the
        // page closes and the two songs load.
        CookieManager.getInstance().setCookie(Library.ORIGIN, link.getHeaderField("Set-Cookie"));
        host.tap("Close");
        host.until(10_000, () -> host.texts().contains("Ready · 2 songs"));
    }

    /** An admin assigns a one-pass progression to all; the member's plan locks the controls until heard. */
    @Test public void assignedPracticeLocksUntilHeard() {
        host.signIn("admin").openLoaded();
        host.tap("Build progression");
        host.tap("Next");
        host.press("Next");
        host.choose("1");
        host.press("Next");
        host.press("Next");
        host.tap("Assign");
        // Assign opens a confirmation that names the mandatory practice; pressing its own Assign
        // and waiting for it to disappear means the assignment was sent.
        host.until(5_000, () -> host.texts().contains("Assign mandatory practice"));
        host.press("Assign");
        host.until(5_000, () -> !host.texts().contains("Assign mandatory practice"));
        // The admin session is closed before the member signs in, and the service is created
        // before the activity opens.
        host.close();
        host.signIn("member").createService();
        host.open();
        // The member's plan is fetched and starts on its own, so the test waits for the lock
        // rather than tapping anything.
        host.until(10_000, () -> host.service.requiredLocked());
        assertEquals("gloria", host.service.song().id);
        assertFalse(host.find("Slow").isEnabled());
        assertTrue(host.view(DisplaySeekBar.class).isReadOnly());
        // During the lock, speed and seeking are blocked but Pause stays enabled.
        assertTrue(host.find("Pause").isEnabled());
        // The lock lifts only once the song has been heard through, so the wait is long.
        host.until(30_000, () -> !host.service.requiredLocked());
        assertTrue(host.texts().contains("Required practice completed. Ordinary controls are available."));
        assertTrue(host.find("Slow").isEnabled());
        assertFalse(host.view(DisplaySeekBar.class).isReadOnly());
    }

    /** The notice shows until acknowledged; then a visit and a listened range reach the server. */
    @Test public void usageTimingAfterTheNotice() {
        host.signIn("member").openLoaded();
        // The usage notice shows until it is acknowledged.
        assertTrue(host.texts().contains(host.service.usage.notice));
        host.tap("Acknowledge");
        assertFalse(host.texts().contains(host.service.usage.notice));
        host.tap("Play");
        // Polls the server's record for this member until it holds both a visit and a listen event
        // for gloria.
        host.until(40_000, () -> {
            List<JSONObject> events = host.server.usage.get("member");
            return events != null && events.stream().anyMatch(event -> event.optString("kind").equals("visit"))
                    && events.stream().anyMatch(event -> event.optString("kind").equals("listen") && event.optString("song").equals("gloria"));
        });
    }

    /**
     * Lets 16 seconds of main-looper time pass, then takes the activity off screen and back so
     * that an update check runs on return.
     */
    private void showScreenAgain() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        host.activityController.pause().stop();
        host.activityController.start().resume();
        host.pass(1000);
    }

    /** A newer release shows; a later check is conditional and keeps it; a later release shows; a bad name shows nothing. */
    @Test public void updateChecks() throws Exception {
        host.open();
        host.until(5_000, () -> host.texts().contains("ChoirMaster 0.4.21 is available."));
        showScreenAgain();
        // After the second check the server still holds one recorded tag, and the notice from the
        // first check remains.
        assertEquals(1, host.server.releaseTags.size());
        assertTrue(host.texts().contains("ChoirMaster 0.4.21 is available."));
        host.tap("Download update");
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        // The download link carries the release's versionCode, 421.
        assertEquals("https://choir.example/android/download?version=421", opened.getDataString());
        host.server.release = new JSONObject(host.server.release.toString()).put("versionCode", 422).put("versionName", "0.4.22");
        showScreenAgain();
        assertTrue(host.texts().contains("ChoirMaster 0.4.22 is available."));
        // A higher versionCode whose versionName is "v 4.23" is expected to show no notice at all.
        host.server.release = new JSONObject(host.server.release.toString()).put("versionCode", 423).put("versionName", "v 4.23");
        showScreenAgain();
        assertFalse(host.texts().stream().anyMatch(text -> text.contains("is available")));
        assertNotNull(opened);
    }
}
