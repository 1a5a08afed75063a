/*
 * Collects nanosecond durations and counters for one preparation run, and formats them as a
 * two-line report in which save time is write plus finish.
 */
package org.evnobex.choirmaster.preview;

import java.util.Locale;

public final class PreparationTiming {
  long start = System.nanoTime();
  long setup, extract, codec, scan, write, finish, total, bytes;
  long packets, inputs, outputs, waits, frames;
  String decoder = "unknown";

  /**
   * Uses a US locale so the decimal point is fixed: 1_500_000_000 ns gives "1.50 s"; bytes are
   * divided by 1_048_576 for MB.
   */
  static String seconds(long nanos) {
    return String.format(Locale.US, "%.2f s", nanos / 1_000_000_000.0);
  }

  public String report() {
    return "Total " + seconds(total) + "; open " + seconds(setup)
        + "; read MP3 " + seconds(extract) + "; decoder " + seconds(codec)
        + "; level scan " + seconds(scan) + "; save " + seconds(write + finish) + "\n"
        + decoder + "; " + packets + " packets / " + inputs + " input batches / "
        + outputs + " buffers / " + waits + " waits; "
        + String.format(Locale.US, "%.1f MB", bytes / 1_048_576d) + " prepared";
  }
}
