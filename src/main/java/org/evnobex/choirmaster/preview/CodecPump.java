/*
 * Runs a codec's feed and drain loop until drain reports end of stream, checking for cancellation
 * each round and failing if no output arrives for 30 seconds.
 */
package org.evnobex.choirmaster.preview;

import java.io.IOException;
import java.util.function.LongSupplier;

public final class CodecPump {
    /**
     * feed returns 0 when it cannot queue, a negative value at end of input and a positive value
     * when it queued input; drain returns 0 for nothing, 1 for progress and 2 for end.
     */
    public interface Port { void cancelled() throws Exception; int feed() throws Exception; int drain(long waitMicroseconds) throws Exception; }
    private CodecPump() {}
    public static void run(Port codec) throws Exception { run(codec, System::nanoTime); }

    static void run(Port codec, LongSupplier clock) throws Exception {
        boolean inputEnded = false; long idleSince = clock.getAsLong();
        while (true) {
            codec.cancelled();
            boolean progressed = false;
            // At most 8 inputs per round; feeding stops for good once input has ended.
            for (int i = 0; i < 8 && !inputEnded; ++i) {
                int result = codec.feed();
                if (result == 0) break;
                if (result < 0) inputEnded = true;
                progressed = true;
            }
            // Only decoder output resets the stall timer.
            for (int i = 0; i < 16; ++i) {
                int result = codec.drain(0);
                if (result == 0) break;
                if (result == 2) return;
                progressed = true; idleSince = clock.getAsLong();
            }
            // Blocks for up to 10 ms only when nothing moved, so the loop does not spin.
            if (!progressed) {
                int result = codec.drain(10_000);
                if (result == 2) return;
                if (result == 1) idleSince = clock.getAsLong();
            }
            // 30 s expressed in nanoseconds.
            if (clock.getAsLong() - idleSince > 30_000_000_000L) throw new IOException("Audio decoder stopped responding");
        }
    }
}
