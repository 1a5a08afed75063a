/*
 * Checks how AudioFiles turns a library song into per-part tracks, and how NativeFader and
 * DisplaySeekBar react to user input. Each test runs inside a Robolectric Host, signs in through
 * song() where it needs the library, and leaves Library.testTransport cleared for the next test.
 * The preparation tests change one thing at a time: the server is stopped, a substitute transport
 * is installed, or a broken decoder is registered. The input tests lay a view out at a fixed size
 * and then feed it touch, key and accessibility events in turn.
 */
package org.evnobex.choirmaster.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.MediaFormat;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ProgressBar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/** Rules of part preparation (cache, part counts, decoder fallback) and of the fader and seek bar input paths. */
@RunWith(RobolectricTestRunner.class)
public class PreparationAndInputTest {
    /**
     * A fresh Host for each test, closed again by close().
     */
    private final Host host = new Host();

    /**
     * A substitute transport left in place would serve every later test's library calls, so it is
     * cleared before the host closes.
     */
    @After public void close() { Library.testTransport = null; host.close(); }

    /**
     * Signs in as "member", loads the library and returns the song with this id, or fails with the
     * id as its message.
     */
    private Library.Song song(String id) throws Exception {
        host.signIn("member");
        for (Library.Song song : Library.load()) if (song.id.equals(id)) return song;
        throw new AssertionError(id);
    }

    @Test public void preparedPartsAreReusedWithoutTheServer() throws Exception {
        Library.Song ave = song("ave");
        // Prepared tracks go under the app's cache folder, which is also where the second prepare
        // must find them.
        AudioFiles files = new AudioFiles(host.app.getCacheDir());
        AudioFiles.Prepared first = files.prepare(ave, 100, text -> { });
        assertEquals(6, first.tracks.length);
        // The fifth of the six slots is expected to have no file for this song.
        assertNull(first.tracks[4]);
        assertTrue(first.peaks[0] > 0.3f && first.peaks[0] < 0.5f);
        // With the server gone, the second prepare can only succeed from what the first one left
        // in the cache.
        host.server.stop();
        AudioFiles.Prepared again = files.prepare(ave, 100, text -> { });
        assertEquals(first.folder, again.folder);
        // Only 100 is accepted here, and 90 is refused with this exact message even though the
        // parts are cached.
        try { files.prepare(ave, 90, text -> { }); fail(); } catch (IOException speed) { assertEquals("Unsupported speed", speed.getMessage()); }
    }

    @Test public void aWrongNumberOfPartsIsRefused() throws Exception {
        Library.Song gloria = song("gloria");
        Library.testTransport = new Library.Transport() {
            // The list holds six entries, all null, and download writes nothing, so the test
            // expects prepare to refuse the song as incomplete.
            @Override public JSONObject json(String address) throws org.json.JSONException { return new JSONObject().put("files", new JSONArray(new String[6])); }
            @Override public void download(String track, File output, Library.Progress progress, String label) { }
        };
        try { new AudioFiles(host.app.getCacheDir()).prepare(gloria, 100, text -> { }); fail(); }
        catch (IOException incomplete) { assertEquals("Incomplete song", incomplete.getMessage()); }
    }

    @Test public void aFailingPreferredDecoderFallsBackToTheOriginal() throws Exception {
        Library.Song praise = song("praise");
        // Registers a software-only MP3 decoder, mono at 22050 Hz, under this name, so that it can
        // be picked as the preferred decoder.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.mp3.decoder").setIsSoftwareOnly(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createAudioFormat("audio/mpeg", 22050, 1)).build()).build());
        // Every buffer this decoder handles throws, so decoding can only finish through another
        // decoder.
        ShadowMediaCodec.addDecoder("c2.android.mp3.decoder", new ShadowMediaCodec.CodecConfig(32768, 65536, (in, out) -> { throw new IllegalStateException("broken decoder"); }));
        File flag = new File(host.app.getCacheDir(), "prepared-v1/prefer-platform");
        AudioFiles files = new AudioFiles(host.app.getCacheDir());
        // The flag is made only after AudioFiles is constructed because createNewFile needs the
        // prepared-v1 folder to exist already.
        assertTrue(flag.createNewFile());
        AudioFiles.Prepared prepared = files.prepare(praise, 100, text -> { });
        // The failed preferred decoder must remove the flag, so later preparations don't try it
        // again.
        assertFalse(flag.exists());
        // At 22050 samples a second and two bytes a sample, 22050 * 2 * 5 = 220,500 bytes is five
        // seconds of one channel, so each track must hold more than that.
        for (File track : prepared.tracks) assertTrue(track.length() > 22050 * 2 * 5);
    }

    /**
     * Both times are now, x is fixed at 10 and only y varies, since the fader reads position along
     * its height.
     */
    private static MotionEvent touch(int action, float y) { return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, y, 0); }

    /**
     * Packs the value that ACTION_SET_PROGRESS reads from its arguments.
     */
    private static Bundle progress(float value) {
        Bundle arguments = new Bundle();
        arguments.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, value);
        return arguments;
    }

    @Test public void faderInputSnapsClampsAndNotifiesOnlyForTheUser() {
        host.open();
        List<Double> heard = new ArrayList<>();
        NativeFader fader = new NativeFader(host.activity, "S", 0, heard::add);
        // Gives the fader a parent, as it has on screen.
        new android.widget.FrameLayout(host.activity).addView(fader);
        fader.layout(0, 0, 100, 400);
        // The touch height is given in dp and converted to pixels, so the result doesn't depend on
        // the screen density.
        float density = host.activity.getResources().getDisplayMetrics().density;
        fader.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 45 * density));
        // A touch 45 dp from the top gives 4, and a move far below the 400-pixel height clamps to
        // -4, so the asserted range runs from -4 to +4.
        assertEquals(4, fader.value(), 1e-9);
        fader.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 1000));
        assertEquals(-4, fader.value(), 1e-9);
        fader.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        // One key step is 0.5: -4 + 0.5 = -3.5, and a backward scroll takes it back to -4.
        assertEquals(-3.5, fader.value(), 1e-9);
        fader.performAccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, null);
        assertEquals(-4, fader.value(), 1e-9);
        fader.performAccessibilityAction(android.R.id.accessibilityActionSetProgress, progress(1.26f));
        // 1.26 snaps to the nearest half step, because 1.5 is 0.24 away and 1.0 is 0.26 away.
        assertEquals(1.5, fader.value(), 1e-9);
        assertEquals("S +1.5 decibels", fader.getContentDescription().toString());
        // Down, move, key, scroll and set-progress each reported a value, giving five.
        assertEquals(5, heard.size());
        // A value set by the program clamps 7 to 4 but adds no report.
        fader.show(7);
        assertEquals(4, fader.value(), 1e-9);
        assertEquals(5, heard.size());
        fader.setEnabled(false);
        // A disabled fader declines the touch and keeps 4.
        assertFalse(fader.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 300)));
        assertEquals(4, fader.value(), 1e-9);
    }

    /**
     * The bar is laid out before any input so that touches fall inside it.
     */
    @Test public void readOnlySeekBarRefusesEveryInputButStillShowsProgress() {
        host.open();
        DisplaySeekBar bar = new DisplaySeekBar(host.activity);
        bar.setMax(100);
        bar.layout(0, 0, 400, 48);
        bar.setReadOnly(true);
        bar.setProgress(30);
        assertFalse(bar.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 20)));
        assertFalse(bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        // While read-only, touch, key and accessibility input each return false, and progress set
        // by the program (30) still holds.
        assertFalse(bar.performAccessibilityAction(android.R.id.accessibilityActionSetProgress, progress(80)));
        assertEquals(30, bar.getProgress());
        assertFalse(bar.isFocusable());
        AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain();
        bar.setContentDescription("Position");
        bar.onInitializeAccessibilityNodeInfo(info);
        // When read-only, the bar presents itself to accessibility as a plain ProgressBar and adds
        // the read-only phrase to its description.
        assertEquals(ProgressBar.class.getName(), info.getClassName().toString());
        assertEquals("Position, read only during required practice", info.getContentDescription().toString());
        bar.setReadOnly(false);
        // Clearing read-only restores the same accessibility action, focus and visibility.
        assertTrue(bar.performAccessibilityAction(android.R.id.accessibilityActionSetProgress, progress(80)));
        assertEquals(80, bar.getProgress());
        assertTrue(bar.isFocusable());
        assertEquals(View.VISIBLE, bar.getVisibility());
    }
}
