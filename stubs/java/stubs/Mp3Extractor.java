/*
 * Stand-in for the phone's MediaExtractor, which Robolectric lacks for MP3: it reads the file that
 * setDataSource names, reports one audio track ("audio/mpeg") with the rate and channel count of
 * its MP3 frame headers, and hands out one whole MP3 frame per readSampleData with its time from
 * getSampleTime. Active in every Robolectric run through robolectric.properties.
 */
package stubs;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaExtractor.class)
public class Mp3Extractor {
    private static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[][] RATES = {{11025, 12000, 8000}, {}, {22050, 24000, 16000}, {44100, 48000, 32000}};

    private byte[] file = new byte[0];
    /** Offset and length of each Layer III frame, in file order. */
    private final List<int[]> frames = new ArrayList<>();
    private int rate, channels, samplesPerFrame, next;
    private boolean selected;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        file = Files.readAllBytes(Paths.get(path));
        frames.clear();
        next = 0;
        int at = 0;
        // An ID3v2 tag gives its size in four 7-bit bytes after a 10-byte header.
        if (file.length > 10 && file[0] == 'I' && file[1] == 'D' && file[2] == '3')
            at = 10 + ((file[6] & 0x7f) << 21 | (file[7] & 0x7f) << 14 | (file[8] & 0x7f) << 7 | file[9] & 0x7f);
        while (at + 4 <= file.length) {
            int length = frameLength(at);
            if (length <= 0 || at + length > file.length) { at++; continue; }
            frames.add(new int[]{at, length});
            at += length;
        }
        if (frames.isEmpty()) throw new IOException("No MP3 frames in " + path);
    }

    /** Reads the frame header at the offset; 0 when no Layer III frame starts there. */
    private int frameLength(int at) {
        int b1 = file[at + 1] & 0xff, b2 = file[at + 2] & 0xff, b3 = file[at + 3] & 0xff;
        int version = b1 >> 3 & 3, layer = b1 >> 1 & 3, bitrate = b2 >> 4, rateIndex = b2 >> 2 & 3;
        if ((file[at] & 0xff) != 0xff || (b1 & 0xe0) != 0xe0 || version == 1 || layer != 1 || bitrate == 0 || bitrate == 15 || rateIndex == 3) return 0;
        boolean mpeg1 = version == 3;
        int frameRate = RATES[version][rateIndex], kbps = (mpeg1 ? MPEG1_KBPS : MPEG2_KBPS)[bitrate];
        if (frames.isEmpty()) { rate = frameRate; channels = (b3 >> 6) == 3 ? 1 : 2; samplesPerFrame = mpeg1 ? 1152 : 576; }
        else if (frameRate != rate) return 0;
        return (mpeg1 ? 144 : 72) * kbps * 1000 / frameRate + (b2 >> 1 & 1);
    }

    @Implementation
    protected int getTrackCount() { return frames.isEmpty() ? 0 : 1; }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        if (index != 0 || frames.isEmpty()) throw new IllegalArgumentException("No track " + index);
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", rate, channels);
        format.setLong(MediaFormat.KEY_DURATION, (long) frames.size() * samplesPerFrame * 1_000_000L / rate);
        return format;
    }

    @Implementation
    protected void selectTrack(int index) { selected = index == 0; }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (!selected || next >= frames.size()) return -1;
        int[] frame = frames.get(next);
        buffer.position(offset);
        buffer.put(file, frame[0], frame[1]);
        buffer.position(offset);
        buffer.limit(offset + frame[1]);
        return frame[1];
    }

    @Implementation
    protected long getSampleTime() { return selected && next < frames.size() ? (long) next * samplesPerFrame * 1_000_000L / rate : -1; }

    @Implementation
    protected boolean advance() { if (next < frames.size()) next++; return next < frames.size(); }

    @Implementation
    protected void release() { file = new byte[0]; frames.clear(); }
}
