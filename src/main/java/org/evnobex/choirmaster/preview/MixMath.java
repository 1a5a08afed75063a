/*
 * Pure helpers for the mixer at a fixed 22,050 Hz rate: they size the audio buffer, convert
 * decibel levels to normalized per-track gains, sum 16-bit samples with clamping, interpolate
 * values across a block, and convert between frames and seconds at a percentage playback speed.
 */
package org.evnobex.choirmaster.preview;

import java.util.Arrays;

/** Mixer equations. */
public final class MixMath {
    public static final int RATE = 22050, BLOCK = 1024;

    public static int audioBufferBytes(int reported) {
        if (reported <= 0 || reported > Integer.MAX_VALUE - 2) {
            throw new IllegalArgumentException("Invalid minimum audio buffer size");
        }
        // + binds tighter than &, so the size is raised to at least 11025 and then rounded up to
        // an even byte count. For example, 4000 becomes 11026 and 12001 becomes 12002. The
        // upper-bound check above keeps the +1 from overflowing.
        return Math.max(reported, 11025) + 1 & ~1;
    }

    /**
     * Levels of -60 dB or lower become exactly 0; above that, 20 dB is a factor of 10.
     */
    public static float gain(double db) { return db <= -60 ? 0 : (float) Math.pow(10, db / 20); }

    /**
     * The selected slot gets +dynamic and the other slots get the part level minus dynamic. In obb
     * mode, slots 0 to 3 that are not selected are muted at -90 and slot 4 is enabled. draining
     * widens the gap by 3 dB on each side.
     */
    public static double[] levels(int selected, boolean obb, double dynamic, double[] parts, boolean draining) {
        double other = -dynamic;
        if (draining) { dynamic += 3; other -= 3; }
        double[] out = new double[6];
        for (int i = 0; i < 4; i++) out[i] = i == selected ? dynamic : obb ? -90 : parts[i] + other;
        out[4] = obb ? parts[4] + other : -90;
        out[5] = parts[5] - 9;
        return out;
    }

    public static float[] gains(double[] levels) {
        float[] weights = new float[levels.length];
        Arrays.fill(weights, 1f);
        return gains(levels, weights);
    }

    /**
     * Scales so the weighted sum of gains is at most 0.85. Levels of {0, 0} give gains of 1 and 1,
     * a sum of 2, and a scale of 0.425 each. Levels missing from weights count as zero weight, and
     * a sum below 1 still scales by 0.85.
     */
    public static float[] gains(double[] levels, float[] weights) {
        float[] out = new float[levels.length];
        double sum = 0;
        for (int i = 0; i < levels.length; i++) {
            out[i] = gain(levels[i]);
            sum += out[i] * (i < weights.length ? weights[i] : 0);
        }
        float scale = (float) (0.85 / Math.max(1, sum));
        for (int i = 0; i < out.length; i++) out[i] *= scale;
        return out;
    }

    /**
     * Tracks that are null are skipped, and the sum is clamped to ±32767.
     */
    public static short mix(short[][] samples, int position, float[] gains) {
        double sum = 0;
        for (int i = 0; i < samples.length; i++) if (samples[i] != null) sum += samples[i][position] * gains[i];
        return (short) Math.round(Math.max(-32767, Math.min(32767, sum)));
    }

    public static int step(int from, int to, int i, int last) {
        // Linear ramp from `from` at i=0 to `to` at i=last-1. When last is 1 or less, it returns
        // `from`.
        return last > 1 ? (int) Math.round(from + (double) (to - from) * i / (last - 1)) : from;
    }

    public static int wrap(int frame, int length) { return length == 0 ? 0 : Math.floorMod(frame, length); }

    /** Converts between frames and seconds at a practice speed given in percent. */
    public static double secondsForFrames(long frames, int speedPercent) { return frames / (double) RATE * speedPercent / 100.0; }
    public static long framesForSeconds(double seconds, int speedPercent) { return Math.round(seconds * RATE * 100.0 / speedPercent); }
    private MixMath() {}
}
