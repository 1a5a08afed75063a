/*
 * Stand-in for the phone's audio output: Robolectric's AudioTrack drops write(short[]). This one
 * accepts it at real-time pace like a device: the head moves with the clock while playing (and
 * stalls when it has played everything written), a blocking write returns once its data fits the
 * buffer ahead of the head, pause and flush act as on a device, and the samples written go to
 * ShadowAudioTrack's data listeners so a run can read what was heard. Active in every Robolectric
 * run through robolectric.properties.
 */
package stubs;

import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class AudioOutput extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    /** Frames handed in, frames played up to the last start or stall, and that moment (-1 paused). */
    private long written, base, since = -1;

    private long capacity() {
        int frames = track.getBufferSizeInFrames();
        return frames > 0 ? frames : track.getSampleRate() / 2;
    }

    private long played() {
        if (since < 0) return base;
        long frames = base + (System.nanoTime() - since) * track.getSampleRate() / 1_000_000_000L;
        // Once all that was written has played, the head stalls there until more arrives.
        if (frames >= written) { base = written; since = System.nanoTime(); return written; }
        return frames;
    }

    @Implementation
    protected synchronized int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        int done = 0;
        while (done < size) {
            long room = capacity() - (written - played());
            if (room <= 0) {
                if (!blocking || since < 0) break;
                try { wait(5); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); break; }
                continue;
            }
            int count = (int) Math.min(room, size - done);
            byte[] bytes = new byte[count * 2];
            for (int i = 0; i < count; i++) { short sample = data[offset + done + i]; bytes[2 * i] = (byte) sample; bytes[2 * i + 1] = (byte) (sample >> 8); }
            // The parent hands the bytes to the data listeners.
            super.native_write_byte(bytes, 0, bytes.length, AudioFormat.ENCODING_PCM_16BIT, blocking);
            written += count;
            done += count;
        }
        return done;
    }

    @Implementation
    protected synchronized void native_start() { if (since < 0) since = System.nanoTime(); notifyAll(); }

    @Implementation
    protected synchronized void native_pause() { base = played(); since = -1; notifyAll(); }

    @Implementation
    protected synchronized void native_stop() { native_pause(); }

    @Override
    @Implementation
    protected synchronized void flush() { written = played(); }

    @Override
    @Implementation
    protected synchronized int getPlaybackHeadPosition() { return (int) played(); }
}
