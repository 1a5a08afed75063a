/*
 * Decides whether activity starts a new visit by comparing it with the last activity time in
 * milliseconds.
 */
package org.evnobex.choirmaster.preview;

/**
 * Tracks the last activity time and decides when a new visit begins.
 * Returns within fifteen minutes belong to the same visit.
 */
public final class VisitSession {
    public static final long GAP = 15L * 60L * 1000L;

    public long last;

    public VisitSession(long now) {
        last = Math.max(0L, now);
    }

    /** Records activity and reports whether it starts a new visit. */
    public boolean enter(long now, boolean freshCsrf) {
        // If last is 1,000 and now is 901,001, the gap is 900,001, which exceeds GAP and starts a
        // visit; a gap of exactly GAP does not.
        boolean started = !freshCsrf && (last == 0L || now - last > GAP);
        touch(now);
        return started;
    }

    public void touch(long now) {
        // Using max keeps last from moving back if the clock goes back.
        last = Math.max(last, now);
    }
}
