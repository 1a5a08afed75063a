/*
 * Decides whether two raw 16-bit little-endian PCM files match by reading both in step and taking
 * the root mean square of the per-sample differences. The files match when that value is below
 * 100.
 */
package org.evnobex.choirmaster.preview;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

public final class PcmAgreement {
    private PcmAgreement() {}

    /** Compares two 16-bit little-endian PCM files by the RMS of their sample differences. */
    public static boolean matches(File left, File right) throws IOException {
        // Empty files, files of different lengths and odd byte counts are rejected before any
        // reading, so every chunk holds whole samples.
        if (left.length() == 0 || left.length() != right.length() || (left.length() & 1L) != 0) return false;
        byte[] a = new byte[32768], b = new byte[32768]; double sum = 0; long count = 0;
        try (DataInputStream x = new DataInputStream(new BufferedInputStream(new FileInputStream(left)));
             DataInputStream y = new DataInputStream(new BufferedInputStream(new FileInputStream(right)))) {
            long remaining = left.length();
            while (remaining > 0) {
                // Checked once per 32 KB chunk, so a cancelled thread stops with an
                // InterruptedIOException instead of finishing a long file.
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Cancelled");
                int chunk = (int) Math.min(a.length, remaining); x.readFully(a, 0, chunk); y.readFully(b, 0, chunk);
                for (int i = 0; i < chunk; i += 2) {
                    // The low byte is masked to unsigned and the high byte shifted into place,
                    // then the short cast restores the sign of each sample before subtracting.
                    double delta = (short) ((a[i] & 255) | (a[i + 1] << 8)) - (short) ((b[i] & 255) | (b[i + 1] << 8));
                    sum += delta * delta; count++;
                }
                remaining -= chunk;
            }
        }
        return count > 0 && Math.sqrt(sum / count) < 100.0;
    }
}
