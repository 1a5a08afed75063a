/*
 * Stand-in for the phone's "audio/mpeg" decoder, which Robolectric's ShadowMediaCodec lacks: each
 * MP3 decoder it creates gets its own JLayer decoder (javazoom:jlayer), which decodes the whole
 * frames of every input buffer for real into 16-bit little-endian PCM. Input buffers hold 32768
 * bytes and output buffers the PCM of a full batch. Active in every Robolectric run through
 * robolectric.properties.
 */
package stubs;

import android.media.MediaCodec;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class Mp3Decoder extends ShadowMediaCodec {
    @Override
    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        // The codec reads its configuration as it is made, so each decoder gets a fresh one.
        if (!encoder && "audio/mpeg".equals(name)) ShadowMediaCodec.addDecoder("audio/mpeg", new CodecConfig(32768, 262144, new Frames()));
        super.__constructor__(name, nameIsType, encoder);
    }

    /** One stream of frames: JLayer keeps its state (bit reservoir, overlap) from frame to frame. */
    private static final class Frames implements CodecConfig.Codec {
        private final Pending pending = new Pending();
        private final Decoder decoder = new Decoder();
        private Bitstream stream;

        @Override public void process(ByteBuffer in, ByteBuffer out) {
            if (!in.hasRemaining()) return;
            byte[] bytes = new byte[in.remaining()];
            in.get(bytes);
            pending.add(bytes);
            try {
                if (stream == null) stream = new Bitstream(pending);
                for (Header header; (header = stream.readFrame()) != null; ) {
                    SampleBuffer samples = (SampleBuffer) decoder.decodeFrame(header, stream);
                    short[] pcm = samples.getBuffer();
                    for (int i = 0; i < samples.getBufferLength(); i++) { out.put((byte) pcm[i]); out.put((byte) (pcm[i] >> 8)); }
                    stream.closeFrame();
                }
            } catch (Exception error) {
                throw new IllegalStateException("MP3 decoding failed", error);
            }
        }
    }

    /** The bytes queued so far; a read past them ends the stream until more arrive (readFrame then gives null). */
    private static final class Pending extends InputStream {
        private final ByteArrayOutputStream queued = new ByteArrayOutputStream();
        private byte[] data = new byte[0];
        private int at;

        void add(byte[] bytes) {
            queued.reset();
            queued.write(data, at, data.length - at);
            queued.write(bytes, 0, bytes.length);
            data = queued.toByteArray();
            at = 0;
        }

        @Override public int read() { return at < data.length ? data[at++] & 0xff : -1; }
        @Override public int read(byte[] buffer, int offset, int length) {
            if (at >= data.length) return -1;
            int count = Math.min(length, data.length - at);
            System.arraycopy(data, at, buffer, offset, count);
            at += count;
            return count;
        }
    }
}
