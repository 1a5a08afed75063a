/*
 * Performs one release check on a caller-supplied connection. It sends a conditional request when
 * a cached release and an ETag exist, and returns the cached release on 304. Otherwise it reads at
 * most about 64 KiB of JSON and accepts the "android" object only when the top-level "origin"
 * matches. The connection is disconnected on every path.
 */
package org.evnobex.choirmaster.preview;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/** Bounds and validates one update response. */
public final class ReleaseProbe {
  private ReleaseProbe() {
  }

  /**
   * The ETag is returned with the release so the caller can pass it to the next read() call; an
   * empty ETag means none is usable.
   */
  public static final class Result {
    public final JSONObject release;
    public final String etag;

    Result(JSONObject release, String etag) {
      this.release = release;
      this.etag = etag;
    }
  }

  public static Result read(HttpURLConnection connection, String origin,
                            String previousETag, JSONObject cachedRelease)
      throws IOException, JSONException {
    try {
      // previousETag must be non-null whenever cachedRelease is non-null.
      if (cachedRelease != null && !previousETag.isEmpty()) {
        connection.setRequestProperty("If-None-Match", previousETag);
      }
      int code = connection.getResponseCode();
      if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
        if (cachedRelease == null) {
          throw new IOException("Missing cached release");
        }
        return new Result(cachedRelease, previousETag);
      }
      if (code != HttpURLConnection.HTTP_OK) {
        throw new IOException("Release check returned " + code);
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try (InputStream in = connection.getInputStream()) {
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) != -1;) {
          out.write(buffer, 0, read);
          // The limit is checked after each write, so reading stops once the body exceeds 65536
          // bytes, up to 4096 bytes past it.
          if (out.size() > 64 * 1024) {
            throw new IOException("Release information too large");
          }
        }
      }
      JSONObject root = new JSONObject(out.toString("UTF-8"));
      JSONObject release = origin.equals(root.optString("origin"))
          ? root.optJSONObject("android") : null;
      if (release == null) {
        throw new IOException("Wrong choir release information");
      }
      String etag = connection.getHeaderField("ETag");
      // A missing ETag, or one longer than 200 characters, is returned as "", so the next call
      // sends no If-None-Match.
      return new Result(
          release, etag == null || etag.length() > 200 ? "" : etag);
    } finally {
      connection.disconnect();
    }
  }
}
