/*
 * Holds one time-limited grant that pairs a song with an identity. Every method locks the
 * instance, so a new grant replaces the old one as a whole and a check never sees a half-written
 * grant.
 */
package org.evnobex.choirmaster.preview;

/** Short-lived authorization for one song and identity. */
public final class AccessLease {
    private long until;
    private String song = "";
    private String identity = "";
    /** @return true while the lease is unexpired and song and identity match the grant. */
    public synchronized boolean valid(String source, String account, long atMillis) {
        // After clear sets until to 0, any non-negative time fails this first test, whatever the
        // strings hold.
        return atMillis < until && song.equals(source) && identity.equals(account);
    }
    /** Grants access to the song for the identity for 30 seconds from the given time. */
    public synchronized void allow(String source, String account, long atMillis) {
        song = source;
        identity = account;
        until = atMillis + 30_000;
    }

    /** Removes the current authorization. */
    public synchronized void clear() { until = 0; song = ""; identity = ""; }
}
