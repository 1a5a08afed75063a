/*
 * Fetches a song's parts at 100% or 85% speed, decodes each MP3 into raw mono 16-bit 22050 Hz PCM,
 * and caches the results in one folder per song revision and speed. prepare reuses a folder once
 * its "complete" marker and every expected .pcm file exist. Otherwise it fetches the part URLs,
 * decodes any missing track and stores that track's peak beside it. decode drives a MediaCodec
 * through CodecPump and writes to a ".partial" file that is renamed only on success. measure times
 * the batched decoder against the original one and leaves a flag file that prepare later reads to
 * choose the decoder.
 */
package org.evnobex.choirmaster.preview;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AudioFiles {
    public static final class Prepared {
        /**
         * peaks[i] holds the largest absolute sample of track i scaled to 0..1; a track with no
         * URL stays null and keeps peak 0.
         */
        final File folder; final File[] tracks; final int speed; final Library.Song song; final float[] peaks;
        /**
         * Track index i maps to files named i+1, such as "1.peak"; a missing peak file gives 1f.
         */
        Prepared(File folder, File[] tracks, int speed, Library.Song song) throws IOException { this.folder = folder; this.tracks = tracks; this.speed = speed; this.song = song; peaks = new float[tracks.length]; for (int i = 0; i < tracks.length; ++i) if (tracks[i] != null) { File f = new File(folder, (i + 1) + ".peak"); if (f.isFile()) try (DataInputStream in = new DataInputStream(new FileInputStream(f))) { peaks[i] = in.readFloat(); } else peaks[i] = 1f; } }
    }
    private final File root;
    public AudioFiles(File base) { root = new File(base, "prepared-v1"); root.mkdirs(); }
    /**
     * Formats the SHA-256 of the UTF-8 text as 64 lowercase hex digits, two per byte; Locale.US
     * keeps the digits ASCII.
     */
    public static String key(String text) throws Exception { byte[] bytes = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8")); StringBuilder out = new StringBuilder(); for (byte value : bytes) out.append(String.format(Locale.US, "%02x", value)); return out.toString(); }
    public Prepared prepare(Library.Song song, int speed, Library.Progress progress) throws Exception {
        if (speed != 100 && speed != 85) throw new IOException("Unsupported speed");
        // Hashing id and revision together gives each revision and speed its own folder, for
        // example "<64 hex>-85".
        File folder = new File(root, key(song.id + "|" + song.revision) + "-" + speed); folder.mkdirs();
        int partCount = song.obbligato ? 7 : 6;
        File[] tracks = new File[partCount]; boolean alreadyComplete = new File(folder, "complete").isFile();
        // Part index 4 (file "5.pcm") is expected only when song.hum is set; otherwise it stays
        // null and is left out of the completeness check below.
        for (int i = 0; i < partCount; ++i) if (i != 4 || song.hum) tracks[i] = new File(folder, (i + 1) + ".pcm");
        // A cached hit needs both the marker and every non-null track file; it only refreshes the
        // folder's modification time.
        if (alreadyComplete && Arrays.stream(tracks).filter(Objects::nonNull).allMatch(File::isFile)) { folder.setLastModified(System.currentTimeMillis()); return new Prepared(folder, tracks, speed, song); }
        // The request always asks for 7 stems; the number of URLs returned must still match the 6
        // or 7 parts expected for this song.
        JSONObject response = Library.json("/api/speed/" + speed + "?song=" + URLEncoder.encode(song.id, "UTF-8") + "&stems=7");
        JSONArray urls = response.getJSONArray("files");
        if (urls.length() != (song.obbligato ? 7 : 6)) throw new IOException("Incomplete song");
        for (int i = 0; i < urls.length(); ++i) {
            Library.cancelled();
            // A null URL means the part is absent, and its track entry is cleared.
            if (urls.isNull(i)) { tracks[i] = null; continue; }
            File source = new File(folder, (i + 1) + ".mp3"); String label = song.title + " · " + speed + "% · part " + (i + 1);
            Library.download(urls.getString(i), source, progress, label);
            // A .pcm left by an earlier interrupted run is kept, so only parts without one are
            // decoded again.
            if (!tracks[i].isFile()) {
                progress.say("Preparing " + label);
                File master = new File(root, "prefer-batched-platform");
                // The batched flag gives 16 packets of readahead and also implies the preferred
                // decoder; the plain flag selects it with readahead 1.
                int readahead = master.isFile() ? 16 : 1;
                boolean preferred = readahead > 1 || new File(root, "prefer-platform").isFile();
                float peak;
                // Expected frames are duration × 22050 × 100 / speed; a duration of 120 at speed
                // 85 gives 264,600,000 / 85 ≈ 3,112,941.
                try { peak = decode(source, tracks[i], Math.round(song.duration * MixMath.RATE * 100d / speed), progress, label, new PreparationTiming(), preferred, readahead); }
                catch (Exception failure) {
                    // A failing preferred decoder is forgotten and the original decoder is used instead.
                    if (!preferred || failure instanceof InterruptedIOException || Thread.currentThread().isInterrupted()) throw failure;
                    // Both flags are deleted so later parts and songs go straight to the original
                    // decoder; cancellation and interrupts are rethrown instead of retried.
                    new File(root, "prefer-platform").delete(); new File(root, "prefer-batched-platform").delete();
                    peak = decode(source, tracks[i], Math.round(song.duration * MixMath.RATE * 100d / speed), progress, label);
                }
                try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(folder, (i + 1) + ".peak")))) { out.writeFloat(peak); }
            }
        }
        // The marker is written only after every part is ready, so a failure part-way leaves the
        // folder to be checked again on the next call.
        try (FileOutputStream out = new FileOutputStream(new File(folder, "complete"))) { out.write(1); }
        folder.setLastModified(System.currentTimeMillis()); return new Prepared(folder, tracks, speed, song);
    }
    /**
     * Hands the cache root, the folders to keep and a 512 MiB (536,870,912-byte) limit to the
     * pruner.
     */
    public void retain(Set<File> protectedFolders) { PreparedDiskCache.prune(root, protectedFolders, 512L * 1024L * 1024L); }
    /**
     * expectedFrames 0 and a null progress turn progress messages off; the default path uses the
     * original decoder with readahead 1.
     */
    static float decode(File source, File destination) throws Exception { return decode(source, destination, 0, null, ""); }
    static float decode(File source, File destination, PreparationTiming timing, boolean accelerated) throws Exception { return decode(source, destination, 0, null, "", timing, accelerated); }
    private static float decode(File source, File destination, long expectedFrames, Library.Progress progress, String label) throws Exception { return decode(source, destination, expectedFrames, progress, label, new PreparationTiming(), false); }
    private static float decode(File source, File destination, long expectedFrames, Library.Progress progress, String label, PreparationTiming timing, boolean accelerated) throws Exception { return decode(source, destination, expectedFrames, progress, label, timing, accelerated, 1); }

    /**
     * Same as the accelerated path but packs up to 16 packets into each input buffer.
     */
    static float decodeBatched(File source, File destination, PreparationTiming timing) throws Exception { return decode(source, destination, 0, null, "", timing, true, 16); }

    /**
     * Returns the peak as a fraction of 32768; the destination appears only when the whole track
     * decoded.
     */
    private static float decode(File source, File destination, long expectedFrames, Library.Progress progress, String label, PreparationTiming timing, boolean accelerated, int readahead) throws Exception {
        // published records that the rename happened, so the finally block knows whether to delete
        // the partial file.
        MediaExtractor extractor = new MediaExtractor(); File partial = new File(destination + ".partial"); boolean published = false;
        MediaCodec codec = null;
        try {
            extractor.setDataSource(source.getAbsolutePath());
            // Picks the first track whose MIME type starts with "audio/".
            int track = -1; for (int i = 0; i < extractor.getTrackCount(); ++i) if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith("audio/")) { track = i; break; }
            if (track < 0) throw new IOException("No audio in downloaded track");
            extractor.selectTrack(track); MediaFormat format = extractor.getTrackFormat(track);
            // The track must already be 22050 Hz mono, because no resampling or downmixing is
            // done.
            if (format.getInteger(MediaFormat.KEY_SAMPLE_RATE) != MixMath.RATE || format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) != 1) throw new IOException("Unexpected track format");
            // With batching, asks for 32768-byte input buffers so several packets can be packed
            // into one.
            if (readahead > 1) format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 32768);
            // setup measures the time from timing.start until the codec has been opened.
            codec = DecoderChoice.open(format, accelerated); MediaCodec decoder = codec; timing.decoder = decoder.getName(); timing.setup = System.nanoTime() - timing.start; MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Single-element arrays let the anonymous Port and Source classes update these
            // counters.
            long[] frames = {0}; long[] lastProgress = {0}; int[] peak = {0}; byte[] pcm = new byte[32768];
            EncodedBatch reader = new EncodedBatch(new EncodedBatch.Source() {
                // Time spent reading and advancing the extractor is added to timing.extract.
                @Override public int read(ByteBuffer buffer) { long start = System.nanoTime(); int read = extractor.readSampleData(buffer, 0); timing.extract += System.nanoTime() - start; return read; }
                @Override public long time() { return extractor.getSampleTime(); }
                @Override public void advance() { long start = System.nanoTime(); extractor.advance(); timing.extract += System.nanoTime() - start; }
            });
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(partial), 65536)) {
                CodecPump.run(new CodecPump.Port() {
                    @Override public void cancelled() throws Exception { Library.cancelled(); }
                    @Override public int feed() throws Exception {
                        long t = System.nanoTime(); int input = decoder.dequeueInputBuffer(0); timing.codec += System.nanoTime() - t;
                        // A zero timeout means no input buffer is free yet; returning 0 tells the
                        // pump to stop feeding for this round.
                        if (input < 0) return 0; ByteBuffer buffer = decoder.getInputBuffer(input); int read = reader.fill(buffer, readahead);
                        // No more packets: an empty buffer flagged end-of-stream is queued and -1
                        // stops further feeding.
                        if (read < 0) { decoder.queueInputBuffer(input, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); return -1; }
                        t = System.nanoTime(); decoder.queueInputBuffer(input, 0, read, reader.timestamp, 0); timing.codec += System.nanoTime() - t;
                        ++timing.inputs; timing.packets += reader.packets; return 1;
                    }
                    @Override public int drain(long waitMicroseconds) throws Exception {
                        long t = System.nanoTime(); int output = decoder.dequeueOutputBuffer(info, waitMicroseconds); timing.codec += System.nanoTime() - t;
                        if (waitMicroseconds > 0) ++timing.waits;
                        // The decoded format is checked again because the codec could output
                        // something other than 16-bit mono 22050 Hz; returning 1 counts as
                        // progress.
                        if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            MediaFormat actual = decoder.getOutputFormat();
                            if (actual.getInteger(MediaFormat.KEY_SAMPLE_RATE) != MixMath.RATE || actual.getInteger(MediaFormat.KEY_CHANNEL_COUNT) != 1
                                    || actual.containsKey(MediaFormat.KEY_PCM_ENCODING) && actual.getInteger(MediaFormat.KEY_PCM_ENCODING) != AudioFormat.ENCODING_PCM_16BIT)
                                throw new IOException("Unsupported decoded audio format");
                            return 1;
                        }
                        // Other negative codes, such as a try-again timeout, mean no output this
                        // time.
                        if (output < 0) return 0; boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        // The output buffer is released in finally, so a failing write still hands
                        // it back to the codec.
                        try { ByteBuffer buffer = decoder.getOutputBuffer(output); buffer.position(info.offset); buffer.limit(info.offset + info.size);
                            while (buffer.hasRemaining()) {
                                // Output is copied in chunks of at most 32768 bytes through the
                                // shared pcm array.
                                int part = Math.min(buffer.remaining(), pcm.length); long start = System.nanoTime(); buffer.get(pcm, 0, part);
                                // Little-endian 16-bit samples; track the largest absolute amplitude.
                                for (int i = 0; i + 1 < part; i += 2) peak[0] = Math.max(peak[0], Math.abs((short) ((pcm[i] & 255) | (pcm[i + 1] << 8))));
                                // Mono 16-bit gives one frame per two bytes.
                                timing.scan += System.nanoTime() - start; start = System.nanoTime(); out.write(pcm, 0, part); timing.write += System.nanoTime() - start; frames[0] += part / 2; timing.bytes += part;
                            } ++timing.outputs; } finally { t = System.nanoTime(); decoder.releaseOutputBuffer(output, false); timing.codec += System.nanoTime() - t; }
                        // The limit is 22050 × 1100 = 24,255,000 frames, which is 1100 seconds of
                        // audio.
                        if (frames[0] > MixMath.RATE * 1100L) throw new IOException("Decoded track too long");
                        // Reports at most every 0.5 s and caps the figure at 99%; 1,556,470 of
                        // 3,112,941 frames shows 50%. Returning 2 on end-of-stream ends the pump.
                        t = System.nanoTime(); if (progress != null && expectedFrames > 0 && t - lastProgress[0] > 500_000_000L) { progress.say("Preparing " + label + " · " + Math.min(99, frames[0] * 100 / expectedFrames) + "%"); lastProgress[0] = t; } return end ? 2 : 1;
                    }
                });
            } timing.frames = frames[0]; if (frames[0] == 0) throw new IOException("Empty decoded track"); if (!partial.renameTo(destination)) throw new IOException("Cannot save prepared music"); published = true; return peak[0] / 32768f;
        } finally { long t = System.nanoTime(); if (codec != null) { try { codec.stop(); } catch (Exception ignored) {} codec.release(); } extractor.release(); if (!published) partial.delete(); timing.finish += System.nanoTime() - t; timing.total = System.nanoTime() - timing.start; }
    }

    /**
     * Decodes every part at 100% with the batched decoder. The first part is also decoded with the
     * original decoder, and the batched choice is kept only if it matches and is faster.
     */
    public String measure(Library.Song song, Library.Progress progress) throws Exception {
        // A random folder name keeps these throwaway files apart from the prepared cache folders.
        File temporary = new File(root, "measurement-" + UUID.randomUUID()); temporary.mkdirs();
        StringBuilder report = new StringBuilder("Preparation check 0.3.5 · ").append(song.title).append(" · Normal\n"); long clock = System.nanoTime();
        long download = 0,total = 0;int prepared = 0; boolean checked = false,aligned = false,faster = false;
        try {
            JSONObject response = Library.json("/api/speed/100?song=" + URLEncoder.encode(song.id, "UTF-8") + "&stems=7");
            JSONArray urls = response.getJSONArray("files");
            if (urls.length() != (song.obbligato ? 7 : 6)) throw new IOException("Incomplete song");
            for (int i = 0; i < urls.length(); ++i) { Library.cancelled(); if (urls.isNull(i)) continue;
                String label = song.title + " · part " + (i + 1); File mp3 = new File(temporary, (i + 1) + ".mp3"); File pcm = new File(temporary, (i + 1) + ".pcm");
                long started = System.nanoTime(); Library.download(urls.getString(i), mp3, progress, label); long fetched = System.nanoTime() - started; download += fetched;
                progress.say("Measuring preparation · part " + (i + 1)); PreparationTiming timing = new PreparationTiming();
                decode(mp3, pcm, Math.round(song.duration * MixMath.RATE), progress, label, timing, true, 16);
                total += timing.total; ++prepared; report.append("\nPart ").append(i + 1).append(": download ").append(PreparationTiming.seconds(fetched)).append("\n").append(timing.report()).append("\n");
                // The first part is also decoded with the original decoder to compare output and speed.
                if (!checked) { checked = true; progress.say("Comparing original decoder · part " + (i + 1)); File old = new File(temporary, "original.pcm");
                    PreparationTiming original = new PreparationTiming(); decode(mp3, old, Math.round(song.duration * MixMath.RATE), progress, "Original decoder comparison", original, false);
                    // Faster means under 85% of the original time; an original of 10 s requires
                    // the batched decode to take less than 8.5 s.
                    aligned = PcmAgreement.matches(pcm, old); faster = timing.total < original.total * 0.85;
                    report.append("Original decoder comparison: ").append(original.report()).append("\nSame frame count and aligned audio: ").append(aligned ? "PASS" : "FAIL").append("\n");
                    old.delete(); }
            }
            File master = new File(root, "prefer-batched-platform");
            // Only the batched flag is written or deleted here; the plain "prefer-platform" flag
            // is left as it is.
            if (checked && aligned && faster) { try (FileOutputStream out = new FileOutputStream(master)) { out.write(1); }
                report.append("\nFaster batched preparation verified and selected for future preparation.\n"); }
            else { master.delete(); report.append("\nOriginal preparation kept: batching did not pass both alignment and speed checks.\n"); }
            report.append("\n").append(prepared).append(" tracks · download ").append(PreparationTiming.seconds(download)).append(" · preparation ").append(PreparationTiming.seconds(total))
                .append(" · elapsed including comparison ").append(PreparationTiming.seconds(System.nanoTime() - clock)).append("\n\nFresh temporary downloads; existing ready music, sign-in and practice preferences preserved.");
            return report.toString();
        } finally { File[] files = temporary.listFiles(); if (files != null) for (File file : files) file.delete(); temporary.delete(); }
    }
}
