/*
 * Packs whole encoded packets from a Source into a decoder input buffer. For each packet the
 * Source is called in order: time, then read, then advance. A packet that has been read but not
 * yet placed stays in the pending buffer across fill calls, so none is lost or read twice. After
 * each call, packets and timestamp describe the batch just filled.
 */
package org.evnobex.choirmaster.preview;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;

public final class EncodedBatch {
  public interface Source {
    long time() throws Exception;
    int read(ByteBuffer output) throws Exception;
    void advance() throws Exception;
  }

  private final Source source;
  private final ByteBuffer pending = ByteBuffer.allocateDirect(8192);
  private int size = -1;
  private long time;
  private boolean ended;

  public int packets;
  public long timestamp;

  public EncodedBatch(Source source) {
    this.source = source;
  }

  // Reads the longest whole-packet sequence that both fits `input` and is
  // capped at `maximum` packets. Returns -1 once the source is exhausted.
  public int fill(ByteBuffer input, int maximum) throws Exception {
    if (maximum < 1) {
      throw new IllegalArgumentException("Empty batch limit");
    }
    input.clear();
    packets = 0;
    while (packets < maximum) {
      if (Thread.currentThread().isInterrupted()) {
        throw new InterruptedIOException("Cancelled");
      }
      if (size < 0 && !ended) {
        pending.clear();
        time = source.time();
        size = source.read(pending);
        if (size < 0) {
          ended = true;
          break;
        }
        // Packets must be non-empty and fit the 8192-byte pending buffer.
        if (size == 0 || size > pending.capacity()) {
          throw new IOException("Invalid MP3 packet");
        }
        pending.position(0);
        pending.limit(size);
      }
      // Example: with 1000 bytes free and 417-byte packets, two fit (834 bytes), the third stays
      // pending for the next call, and 834 is returned.
      if (ended || size > input.remaining()) {
        if (packets == 0 && !ended) {
          throw new IOException("Decoder input cannot hold one MP3 packet");
        }
        break;
      }
      if (packets == 0) {
        timestamp = time;
      }
      input.put(pending);
      packets++;
      size = -1;
      source.advance();
    }
    return packets == 0 && ended ? -1 : input.position();
  }
}
