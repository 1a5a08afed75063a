/*
 * Mixes several cached raw 16-bit PCM tracks block by block. The constructor opens each non-null
 * cache file at a shared sample offset. Each read call pulls the next block of up to 1024 samples
 * from every file into that track's buffer and combines them with MixMath. The files advance
 * together, so successive reads continue where the last one ended, and close releases them all.
 */
package org.evnobex.choirmaster.preview;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class DiskMixer implements Closeable {
  private final RandomAccessFile[] files;
  private final short[][] tracks;
  private final byte[] bytes = new byte[MixMath.BLOCK * Short.BYTES];

  public DiskMixer(File[] cache, long position) throws IOException {
    files = new RandomAccessFile[cache.length];
    tracks = new short[cache.length][];
    try {
      for (int unit = 0; unit < cache.length; unit++) {
        if (cache[unit] == null) continue;
        files[unit] = new RandomAccessFile(cache[unit], "r");
        // Position counts samples, not bytes, so sample 1000 seeks to byte 2000.
        files[unit].seek(position * Short.BYTES);
        tracks[unit] = new short[MixMath.BLOCK];
      }
    } catch (IOException e) {
      // Closing the files opened so far keeps a failed open from leaking them.
      close();
      throw e;
    }
  }

  public void read(short[] output, int samples, float[] gains) throws IOException {
    if (samples < 0 || samples > MixMath.BLOCK || output.length < samples) {
      throw new IOException("Invalid mix block");
    }
    for (int unit = 0; unit < files.length; unit++) {
      if (files[unit] == null) continue;
      int total = 0;
      while (total < samples * Short.BYTES) {
        int count = files[unit].read(bytes, total,
            samples * Short.BYTES - total);
        if (count == -1) break;
        total += count;
      }
      // An odd byte count means the file ended partway through a sample.
      if ((total & 1) != 0) throw new IOException("Incomplete audio sample");
      short[] track = tracks[unit];
      // Little-endian 16-bit samples; anything past the end of the file is silence.
      for (int index = 0; index < samples; index++) {
        int higher = index * Short.BYTES + 1;
        // Example: 3 samples need 6 bytes; if only 4 arrive, samples 0 and 1 are decoded and
        // sample 2 becomes 0.
        track[index] = index * Short.BYTES < total
            ? (short) ((bytes[index * Short.BYTES] & 0xff) | (bytes[higher] << 8)) : 0;
      }
    }
    for (int sample = 0; sample < samples; sample++) {
      output[sample] = MixMath.mix(tracks, sample, gains);
    }
  }

  @Override
  public void close() {
    for (RandomAccessFile file : files) {
      if (file == null) continue;
      try { file.close(); } catch (IOException ignored) {}
    }
  }
}
