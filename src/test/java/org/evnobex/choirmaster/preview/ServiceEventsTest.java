/*
 * Checks how the playback service responds to a restart, to a long absence and to system events.
 * setup() signs in as member and opens a loaded screen for each test. reopen() closes everything
 * and creates the service again, so state can come back only from what was saved. System events
 * reach the service through the focus listener it registered, a broadcast, and its foreground
 * notification's actions.
 */
package org.evnobex.choirmaster.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceEventsTest {
    private final Host host = new Host();

    /**
     * Every test starts signed in as member with the library loaded.
     */
    @Before public void open() {
        host.signIn("member").openLoaded();
    }

    @After public void close() { host.close(); }

    /**
     * Creating the service before opening mimics the service restarting under an existing screen.
     */
    private void reopen() {
        host.close();
        host.createService();
        host.openLoaded();
    }

    /** The place comes back after the service restarts; after 15 minutes away a visit starts fresh. */
    @Test public void placeComesBackUnlessTheVisitIsNew() {
        host.choose("Ave Verum");
        host.tap("S");
        host.tap("Slow");
        host.slide(host.view(DisplaySeekBar.class), 30);
        reopen();
        host.until(5_000, () -> host.texts().contains("Paused · restored your place"));
        assertEquals("ave", host.service.song().id);
        // Part S is index 0, Slow is speed 85, and the slide to 30 comes back as position 3.0.
        assertEquals(0, host.service.part);
        assertEquals(85, host.service.speed);
        assertEquals(3.0, host.service.position, 0.001);
        host.close();
        // Moving the last activity back by GAP plus one minute makes the next open count as a new
        // visit; commit() writes it before reopen reads it.
        host.app.getSharedPreferences("practice", Context.MODE_PRIVATE).edit().putLong("visit-last-activity-v1", System.currentTimeMillis() - VisitSession.GAP - 60_000).commit();
        reopen();
        // A new visit starts from gloria at position 0 instead of the saved place.
        assertEquals("gloria", host.service.song().id);
        assertEquals(0.0, host.service.position, 0.001);
    }

    /** Focus loss and gain, headphones unplugged, and the notification's Next. */
    @Test public void systemEvents() throws Exception {
        host.tap("Play");
        host.until(20_000, () -> host.service.playing);
        // Takes the listener from the service's most recent focus request, to deliver focus
        // changes by hand.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        host.pass(50);
        assertFalse(host.service.playing);
        assertEquals("Paused for an interruption", host.service.message);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Regaining focus after a transient loss resumes playback on its own.
        host.until(20_000, () -> host.service.playing);
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.pass(50);
        // Unplugging pauses without a later resume, so Play has to be tapped again.
        assertFalse(host.service.playing);
        host.tap("Play");
        host.until(20_000, () -> host.service.playing);
        Notification shown = shadowOf(host.service).getLastForegroundNotification();
        // The notification's third action is Next, and sending it moves from gloria to ave.
        assertEquals("Next", shown.actions[2].title.toString());
        shown.actions[2].actionIntent.send();
        host.pass(50);
        assertEquals("ave", host.service.song().id);
    }
}
