/*
 * Remembers whether a transient focus loss asked to resume later; gain reports this once and
 * clears it, and cancel drops it.
 */
package org.evnobex.choirmaster.preview;

// Tracks whether playback should resume after a transient audio-focus loss.
public final class FocusInterruption {
  private boolean resume;

  public boolean transientLoss(boolean resumeLater) {
    // Once a loss asks for a later resume, it stays pending until gain or cancel.
    resume |= resumeLater;
    return resume;
  }

  /**
   * Reading and clearing together means a second gain returns false.
   */
  public boolean gain() {
    boolean value = resume;
    resume = false;
    return value;
  }

  public void cancel() {
    resume = false;
  }

  public boolean pending() {
    return resume;
  }
}
