/*
 * Holds the millisecond timing constants and the pure rules that decide whether an update applies
 * and when to check again.
 */
package org.evnobex.choirmaster.preview;

/** Pure update check rules. */
public final class UpdatePolicy {
  public static final long CHECK_INTERVAL = 60_000L;
  public static final long FOREGROUND_GAP = 15_000L;
  public static final long RETRY_INTERVAL = 60_000L;
  public static final long MAX_RETRY_INTERVAL = 15L * 60 * 1000;

  public static boolean available(String currentPackage, String currentOrigin,
                                  long currentVersionCode, int deviceSdk,
                                  String releasePackage, String releaseOrigin,
                                  long releaseVersionCode, int releaseMinimumSdk) {
    // An update needs the same package and origin, a strictly newer version code, and a positive
    // minimum SDK that the device meets.
    return currentPackage.equals(releasePackage)
        && currentOrigin.equals(releaseOrigin)
        && releaseVersionCode > currentVersionCode
        && releaseMinimumSdk > 0
        && deviceSdk >= releaseMinimumSdk;
  }

  /**
   * Doubles the delay within bounds: 0 or 60000 gives 120000, 300000 gives 600000, and 600000 is
   * capped at 900000.
   */
  public static long nextRetry(long previousDelay) {
    return Math.min(MAX_RETRY_INTERVAL,
        Math.max(RETRY_INTERVAL, Math.min(MAX_RETRY_INTERVAL, previousDelay)) * 2);
  }

  /** A recorded future timestamp cannot suppress checks indefinitely. */
  public static boolean due(long now, long nextCheck) {
    // For example, a recorded check 20 minutes ahead is beyond the 15-minute limit, so it counts
    // as due now.
    return nextCheck <= now || nextCheck > now + MAX_RETRY_INTERVAL;
  }
}
