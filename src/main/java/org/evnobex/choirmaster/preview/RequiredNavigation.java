/*
 * Reads the required practice ranges for one part from a manifest and chooses a stop time ahead of
 * the next range. ranges() returns null unless practiceActivity has version "vocal-activity-v1"
 * and a list under the part's name in which every entry is a two-number [start, end] array.
 * target() checks the ranges against the playback position and returns a stop time, or NaN when no
 * stop applies.
 */
package org.evnobex.choirmaster.preview;

import org.json.JSONArray;
import org.json.JSONObject;

/** Parses only manifest-declared practice ranges. */
public final class RequiredNavigation {
  private RequiredNavigation() {
  }

  public static double[][] ranges(JSONObject manifest, int part) {
    JSONObject activity = manifest.optJSONObject("practiceActivity");
    if (activity == null || !activity.optString("version").equals("vocal-activity-v1")) {
      return null;
    }
    // Part indexes map to names in the same order as RequiredPractice.PARTS.
    String[] names = {"Soprano", "Alto", "Tenor", "Bass", "Choir Hum", "Piano", "Obbligato"};
    if (part < 0 || part >= names.length) {
      return null;
    }
    JSONObject byPart = activity.optJSONObject("ranges");
    JSONArray rawRanges = byPart == null ? null : byPart.optJSONArray(names[part]);
    if (rawRanges == null) {
      return null;
    }
    // A single bad entry rejects the whole list; an empty list yields an empty array.
    double[][] ranges = new double[rawRanges.length()][2];
    for (int i = 0; i < rawRanges.length(); i++) {
      JSONArray raw = rawRanges.optJSONArray(i);
      if (raw == null || raw.length() != 2
          || !(raw.opt(0) instanceof Number) || !(raw.opt(1) instanceof Number)) {
        return null;
      }
      ranges[i][0] = raw.optDouble(0, Double.NaN);
      ranges[i][1] = raw.optDouble(1, Double.NaN);
    }
    return ranges;
  }

  /** Returns the next stop time before a required range, or NaN when the position
   *  lies inside a range, the input is invalid or no stop is far enough ahead. */
  public static double target(double[][] ranges, double now, double advertisedWarning,
                              double duration) {
    if (ranges == null || !Double.isFinite(now) || !Double.isFinite(duration)
        || duration <= 0 || now < 0 || now >= duration) {
      return Double.NaN;
    }
    double fallbackWarning = duration - .05;
    // An advertised warning is used only if it lies more than 30 ms ahead; otherwise the stop
    // falls 50 ms before the end.
    double warning = Double.isFinite(advertisedWarning) && advertisedWarning > now + .03
        ? advertisedWarning : fallbackWarning;
    warning = Math.min(warning, duration - .05);
    double nextLead = -1;
    for (double[] range : ranges) {
      if (range == null || range.length != 2 || !Double.isFinite(range[0])
          || !Double.isFinite(range[1]) || range[0] < 0
          || range[1] <= range[0] || range[1] > duration + .001 || range[0] < nextLead) {
        return Double.NaN; // Malformed ranges fail open.
      }
      nextLead = range[1];
      // Worked example: range [10, 20], duration 60, now 5 and no advertised warning give lead
      // 9.88 and end 20.1, so the warning drops from 59.95 to 9.88; now 9.9 lies inside [9.88,
      // 20.1) and gives NaN.
      double lead = Math.max(0, range[0] - .12);
      double end = Math.min(duration, range[1] + .10);
      if (now >= lead && now < end) return Double.NaN;
      if (lead > now) warning = Math.min(warning, lead);
    }
    // A stop must still lie more than 30 ms ahead.
    return warning > now + .03 ? warning : Double.NaN;
  }
}
