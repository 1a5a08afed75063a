package org.evnobex.choirmaster.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Host host = new Host();

    @Before public void open() {
        host.signIn("member").openLoaded();
    }

    @After public void close() { host.close(); }

    /** Refresh music is refused while playing and restores the place when paused. */
    @Test public void refreshMusicWaitsForAPause() {
        host.tap("Play");
        host.until(20_000, () -> host.service.message.equals("Playing · next song ready"));
        host.tap("Refresh music");
        assertTrue(host.texts().contains("Pause playback before refreshing the music list."));
        host.tap("Pause");
        host.tap("Refresh music");
        host.until(10_000, () -> host.texts().contains("Paused · restored your place"));
    }

    /** Hymns and Anthems switch the library. */
    @Test public void libraryChoiceSwitchesBetweenAnthemsAndHymns() {
        host.tap("Hymns");
        assertEquals("hymn", host.service.musicLibrary);
        assertTrue(host.texts().contains("Ready - 2 Hymns"));
        assertTrue(host.texts().contains("Abide with Me"));
        host.tap("Anthems");
        assertEquals("anthem", host.service.musicLibrary);
        assertTrue(host.texts().contains("Gloria"));
    }

    /** The song chooser, Next and Previous move through the queue, wrapping round. */
    @Test public void songChoiceAndSkipping() {
        host.choose("Ave Verum");
        assertEquals("ave", host.service.song().id);
        host.tap("Next");
        assertEquals("gloria", host.service.song().id);
        host.tap("Previous");
        assertEquals("ave", host.service.song().id);
        assertTrue(host.texts().contains("Ave Verum"));
    }

    /** Seek bar, rewind to the last rest, a second tap a phrase further, forward, accent amount. */
    @Test public void positionControls() {
        host.slide(host.view(DisplaySeekBar.class), 45);
        assertEquals(4.5, host.service.position, 0.001);
        assertTrue(host.texts().contains("0:04 / 0:06"));
        // Tenor rests in Gloria: 0, 2 and 4.
        host.tap("≪");
        assertEquals(4.0, host.service.position, 0.001);
        host.tap("≪");
        assertEquals(0.0, host.service.position, 0.001);
        host.tap("≫");
        assertEquals(2.0, host.service.position, 0.001);
        host.tap("AS");
        assertEquals(0.0, host.service.position, 0.001);
        assertTrue(host.service.accent);
        assertEquals(85, host.service.speed);
        host.find("A").performLongClick();
        host.pass(50);
        host.tap("-5 dB");
        assertEquals(-5.0, host.service.accentAmount, 0.001);
        // Holding ≫ steps on through the rests until let go, without a tap on release.
        host.slide(host.view(DisplaySeekBar.class), 0);
        android.view.View ahead = host.find("≫");
        long now = android.os.SystemClock.uptimeMillis();
        ahead.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        host.pass(1000);
        ahead.dispatchTouchEvent(android.view.MotionEvent.obtain(now, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        host.pass(50);
        assertEquals(4.0, host.service.position, 0.001);
    }

    /** Slow prepares and plays the 85 % parts. */
    @Test public void slowPlaysThe85PercentParts() throws Exception {
        host.tap("Slow");
        assertEquals(85, host.service.preferredSpeed);
        host.tap("Play");
        host.until(20_000, () -> host.service.playing);
        String[] pcm = new File(host.app.getCacheDir(), "prepared-v1/" + AudioFiles.key("gloria|r1") + "-85").list((dir, name) -> name.endsWith(".pcm"));
        assertEquals(7, pcm.length);
    }

    /** The part buttons, with the song's extra part where it has one. */
    @Test public void partChoice() {
        host.tap("S");
        assertEquals(0, host.service.part);
        host.tap("Obbligato");
        assertEquals(6, host.service.part);
        host.tap("Hymns");
        host.choose("Abide with Me");
        host.tap("Male Melody");
        assertEquals(6, host.service.part);
    }

    /** Voices / Hum, the Me / Others slider and a preset. */
    @Test public void mixControls() {
        host.tap("Hum");
        assertTrue(host.service.visibleMix().hum);
        host.tap("Voices");
        assertFalse(host.service.visibleMix().hum);
        host.slide(meOthers(), 50);
        assertEquals(0, host.service.visibleMix().me(), 0.001);
        host.choose("6. Voices · +6 dB");
        assertEquals("voices-boost6", host.service.presetId);
        assertEquals(3, host.service.visibleMix().me(), 0.001);
    }

    private android.widget.SeekBar meOthers() {
        android.view.ViewGroup screen = (android.view.ViewGroup) host.find("Me / Others").getParent();
        return (android.widget.SeekBar) screen.getChildAt(screen.indexOfChild(host.find("Me / Others")) + 1);
    }

    /** An edited list plays from the list; Next X keeps the first X songs. */
    @Test public void queueModes() {
        host.tap("Edit list");
        host.tap("Ave Verum");
        host.tap("Use list");
        assertEquals("List", host.service.mode);
        assertEquals(Collections.singleton("ave"), host.service.selectedSongIds);
        host.until(20_000, () -> host.service.playing);
        assertEquals("ave", host.service.song().id);
        host.tap("Pause");
        host.choose("Next X");
        host.view(android.widget.EditText.class).setText("1");
        host.pass(50);
        assertEquals("Next", host.service.mode);
        assertEquals(1, host.service.nextCount);
        assertEquals("gloria", host.service.song().id);
        host.tap("Next");
        assertEquals("gloria", host.service.song().id);
    }

    /** Edit list with nothing ticked is refused with its message and changes nothing. */
    @Test public void emptyListIsRefused() {
        host.tap("Edit list");
        host.tap("Use list");
        assertEquals("Choose at least one active song.", ShadowToast.getTextOfLatestToast());
        assertEquals("All", host.service.mode);
    }

    /** The app's memory reading is shown. */
    @Test public void memoryReadingShows() {
        assertTrue(host.texts().contains(host.service.memory()));
    }
}
