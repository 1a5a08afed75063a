package org.evnobex.choirmaster.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Rules of the audio path: mixer maths, disk mixer, PCM comparison, cache trimming, codec pump and packet batches. */
public class AudioRulesTest {
    @Rule public final TemporaryFolder folder = new TemporaryFolder();

    private File pcm(String name, short... samples) throws IOException {
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) { for (short sample : samples) { out.write(sample & 255); out.write(sample >> 8 & 255); } }
        return file;
    }

    private static void fails(String message, Runnable action) {
        try { action.run(); fail("expected " + message); } catch (RuntimeException error) { assertEquals(message, error.getMessage()); }
    }

    @Test public void mixMathBuffersGainsAndClamping() {
        assertEquals(11026, MixMath.audioBufferBytes(4000));
        assertEquals(12002, MixMath.audioBufferBytes(12001));
        fails("Invalid minimum audio buffer size", () -> MixMath.audioBufferBytes(0));
        assertEquals(0f, MixMath.gain(-60), 0);
        assertEquals(10f, MixMath.gain(20), 1e-5);
        assertArrayEquals(new float[]{0.425f, 0.425f}, MixMath.gains(new double[]{0, 0}), 1e-6f);
        // A weight of 0 leaves a track out of the sum, so a lone full track is scaled to 0.85.
        assertArrayEquals(new float[]{0.85f, 0.85f}, MixMath.gains(new double[]{0, 0}, new float[]{1f}), 1e-6f);
        assertEquals(32767, MixMath.mix(new short[][]{{30000}, null, {30000}}, 0, new float[]{1, 1, 1}));
        assertEquals(-32767, MixMath.mix(new short[][]{{-30000}, {-30000}}, 0, new float[]{1, 1}));
        assertEquals(4, MixMath.wrap(-1, 5));
        assertEquals(25941, MixMath.framesForSeconds(1, 85));
        assertEquals(0.85, MixMath.secondsForFrames(22050, 85), 1e-9);
        assertArrayEquals(new double[]{9, -90, -90, -90, 6 - 6 - 3, -3 - 9}, MixMath.levels(0, true, 6, new double[]{0, 0, 0, 0, 6, -3}, true), 1e-9);
        assertEquals(5, MixMath.step(0, 10, 1, 3));
        assertEquals(7, MixMath.step(7, 10, 0, 1));
    }

    @Test public void diskMixerReadsFromThePositionAndPadsWithSilence() throws IOException {
        File first = pcm("1.pcm", (short) 100, (short) 200, (short) 300), second = pcm("2.pcm", (short) 10, (short) 20);
        short[] out = new short[3];
        try (DiskMixer mixer = new DiskMixer(new File[]{first, null, second}, 1)) {
            mixer.read(out, 2, new float[]{1, 1, 1});
            assertArrayEquals(new short[]{220, 300, 0}, out);
            mixer.read(out, 1, new float[]{1, 1, 1});
            assertEquals(0, out[0]);
            try { mixer.read(out, 1025, new float[3]); fail(); } catch (IOException error) { assertEquals("Invalid mix block", error.getMessage()); }
        }
        File odd = folder.newFile("odd.pcm");
        try (FileOutputStream stream = new FileOutputStream(odd)) { stream.write(new byte[]{1, 2, 3}); }
        try (DiskMixer mixer = new DiskMixer(new File[]{odd}, 0)) { mixer.read(out, 2, new float[]{1}); fail(); }
        catch (IOException error) { assertEquals("Incomplete audio sample", error.getMessage()); }
    }

    @Test public void pcmAgreementNeedsTheSameLengthAndSmallDifferences() throws IOException {
        File reference = pcm("a.pcm", (short) 1000, (short) -1000, (short) 500);
        assertTrue(PcmAgreement.matches(reference, pcm("b.pcm", (short) 1050, (short) -950, (short) 450)));
        assertFalse(PcmAgreement.matches(reference, pcm("c.pcm", (short) 1200, (short) -1000, (short) 500)));
        assertFalse(PcmAgreement.matches(reference, pcm("d.pcm", (short) 1000, (short) -1000)));
        assertFalse(PcmAgreement.matches(pcm("e.pcm"), pcm("f.pcm")));
    }

    @Test public void cacheTrimmingDropsTheOldestUnprotectedFoldersFirst() throws IOException {
        File root = folder.newFolder("prepared");
        File oldest = new File(root, "oldest"), middle = new File(root, "middle"), kept = new File(root, "kept"), newest = new File(root, "newest");
        long time = 1_000_000_000_000L;
        for (File song : new File[]{kept, oldest, middle, newest}) {
            song.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(song, "1.pcm"))) { out.write(new byte[100]); }
            song.setLastModified(time += 1000);
        }
        try (FileOutputStream out = new FileOutputStream(new File(root, "flag"))) { out.write(new byte[50]); }
        PreparedDiskCache.prune(root, Collections.singleton(kept), 250);
        assertFalse(oldest.exists());
        assertFalse(middle.exists());
        assertTrue(kept.exists());
        assertTrue(newest.exists());
        assertTrue(new File(root, "flag").exists());
        assertEquals(250, PreparedDiskCache.size(root));
    }

    /** A pump port that feeds the given number of inputs, then ends; drain answers from a script. */
    private static final class Port implements CodecPump.Port {
        int inputs, fed, drains; final int[] answers;
        Port(int inputs, int... answers) { this.inputs = inputs; this.answers = answers; }
        @Override public void cancelled() {}
        @Override public int feed() { return fed < inputs ? ++fed : -1; }
        @Override public int drain(long wait) { return drains < answers.length ? answers[drains++] : 0; }
    }

    @Test public void codecPumpEndsOnTheEndOfStreamAndFailsAfterThirtySilentSeconds() throws Exception {
        Port ending = new Port(20, 1, 0, 1, 2);
        CodecPump.run(ending, () -> 0);
        // Eight inputs a round: the end arrives in the second round.
        assertEquals(16, ending.fed);
        long[] clock = {0};
        try {
            CodecPump.run(new Port(3, 1, 0), () -> clock[0] += 1_000_000_000L);
            fail();
        } catch (IOException stalled) { assertEquals("Audio decoder stopped responding", stalled.getMessage()); }
    }

    /** Packets of the given sizes, each stamped with its index times 1000. */
    private static EncodedBatch batch(int... sizes) {
        return new EncodedBatch(new EncodedBatch.Source() {
            int next;
            @Override public long time() { return next * 1000L; }
            @Override public int read(ByteBuffer output) { if (next >= sizes.length) return -1; for (int i = 0; i < sizes[next]; i++) output.put((byte) next); return sizes[next]; }
            @Override public void advance() { next++; }
        });
    }

    @Test public void encodedBatchPacksWholePacketsAndKeepsThePendingOne() throws Exception {
        EncodedBatch packets = batch(417, 417, 417);
        ByteBuffer input = ByteBuffer.allocate(1000);
        assertEquals(834, packets.fill(input, 16));
        assertEquals(2, packets.packets);
        assertEquals(0, packets.timestamp);
        assertEquals(417, packets.fill(input, 16));
        assertEquals(2000, packets.timestamp);
        assertEquals(2, input.get(0));
        assertEquals(-1, packets.fill(input, 16));
        assertEquals(417, batch(417, 417).fill(ByteBuffer.allocate(1000), 1));
        try { batch(600).fill(ByteBuffer.allocate(512), 4); fail(); } catch (IOException error) { assertEquals("Decoder input cannot hold one MP3 packet", error.getMessage()); }
        try { batch(0).fill(input, 4); fail(); } catch (IOException error) { assertEquals("Invalid MP3 packet", error.getMessage()); }
    }
}
