/*
 * Runs the playback service end to end under Robolectric: a signed-in member opens the loaded
 * screen, the PLAY action is sent as a foreground-service intent, and every byte written to the
 * shadow AudioTrack is collected in heard. The test then checks that prepared PCM parts appear in
 * the cache, that the queue advances when the song ends, and that the captured audio favours the
 * singer's part. It compares the power of two single tones, worked out by a Goertzel filter over
 * the captured samples.
 */
package org.evnobex.choirmaster.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final Host host = new Host();
    private final ByteArrayOutputStream heard = new ByteArrayOutputStream();

    @After public void close() { host.close(); }

    /**
     * The 50 ms pass gives the service time to handle the intent before the next wait or
     * assertion.
     */
    private void command(String action) { host.app.startForegroundService(new Intent(host.app, PlaybackService.class).setAction(action)); host.pass(50); }

    /** Power of one tone in 16-bit little-endian PCM at 22050 Hz (Goertzel). */
    private static double power(byte[] pcm, double hertz) {
        // For the tenor tone, 2π·261.63/22050 ≈ 0.07455 and its cosine ≈ 0.99722, so the
        // coefficient is about 1.9944.
        double coefficient = 2 * Math.cos(2 * Math.PI * hertz / 22050), previous = 0, before = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            // Each sample is rebuilt from the masked low byte and the shifted high byte, then cast
            // to short to keep its sign. The loop stops before a trailing odd byte.
            double next = (short) ((pcm[i] & 255) | (pcm[i + 1] << 8)) + coefficient * previous - before;
            before = previous; previous = next;
        }
        // The result only has meaning when compared with another call over the same bytes.
        return previous * previous + before * before - coefficient * previous * before;
    }

    /** Play prepares every part, the mix raises the singer's part, and the song's end moves on. */
    @Test public void playMixesThePreparedPartsAndMovesOnAtTheEnd() throws Exception {
        // The listener is registered before anything plays, so the whole song is captured.
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> heard.write(bytes, 0, bytes.length));
        host.signIn("member").openLoaded();
        assertEquals("gloria", host.service.song().id);
        command(PlaybackService.PLAY);
        host.until(20_000, () -> host.service.playing);
        // The directory name joins the key of song and revision with the speed, "-100" here. Seven
        // .pcm files match the seven level slots a mix carries.
        String[] pcm = new File(host.app.getCacheDir(), "prepared-v1/" + AudioFiles.key("gloria|r1") + "-100").list((dir, name) -> name.endsWith(".pcm"));
        assertEquals(7, pcm.length);
        // A completed count of 1 means Gloria reached its end, so the queue has moved on to Ave
        // Verum.
        host.until(20_000, () -> host.service.completed == 1);
        assertEquals("ave", host.service.song().id);
        assertTrue(host.texts().contains("Played 1 · Cycles 0"));
        byte[] audio = heard.toByteArray();
        // Part 2 (tenor, 262 Hz) at +6 dB against the soprano's 523 Hz at -6 dB.
        assertTrue(audio.length > 22050 * 2 * 4);
        // +6 dB against −6 dB is a 12 dB gap. That is an amplitude ratio of about 3.98 and a power
        // ratio of about 15.8, so the threshold of 8 leaves room for piano and the other parts.
        // The power function reads the bytes as a single channel.
        assertTrue(power(audio, 261.63) > 8 * power(audio, 523.25));
    }
}
