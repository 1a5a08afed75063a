/*
 * Opens, configures and starts a decoder for the given format, trying software-only decoders first
 * when asked and otherwise falling back to the platform's default decoder for the MIME type. Each
 * codec is configured with no output surface and no crypto and is returned already started, so the
 * caller owns it and must release it.
 */
package org.evnobex.choirmaster.preview;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import java.io.IOException;

public final class DecoderChoice {
  private DecoderChoice() {}

  public static MediaCodec open(MediaFormat format, boolean softwareOnly) throws IOException {
    String mime = format.getString(MediaFormat.KEY_MIME);
    if (softwareOnly) {
      for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
        String name = info.getName();
        // From API 29 the codec's own vendor and software flags decide; older releases accept only
        // names with the listed prefixes.
        boolean safe = Build.VERSION.SDK_INT >= 29
            ? !info.isVendor() && info.isSoftwareOnly()
            : name.startsWith("OMX.google.") || name.startsWith("c2.android.");
        if (info.isEncoder() || !safe) continue;

        MediaCodec codec = null;
        try {
          boolean supported = false;
          for (String type : info.getSupportedTypes()) {
            if (type.equalsIgnoreCase(mime)) supported = true;
          }
          if (!supported
              || !info.getCapabilitiesForType(mime)
              .isFormatSupported(format)) continue;
          codec = MediaCodec.createByCodecName(name);
          codec.configure(format, null, null, 0);
          codec.start();
          return codec;
        } catch (Exception ignored) {
          if (codec != null) {
            try { codec.release(); } catch (Exception ignored2) {}
          }
        }
      }
    }
    MediaCodec codec = MediaCodec.createDecoderByType(mime);
    try {
      codec.configure(format, null, null, 0);
      codec.start();
      return codec;
    } catch (RuntimeException e) {
      codec.release();
      throw e;
    }
  }
}
