/*
 * Seek bar whose read-only mode blocks touch, generic-motion, key and accessibility changes while
 * still showing progress. setReadOnly flips a single flag that each override checks before passing
 * the event to SeekBar. The accessibility node is also rewritten so the bar is announced as a
 * plain progress bar.
 */
package org.evnobex.choirmaster.preview;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ProgressBar;
import android.widget.SeekBar;

// Seek bar that can be switched into a display-only state.
public final class DisplaySeekBar extends SeekBar {
  private boolean readOnly = false;

  public DisplaySeekBar(Context context) {
    super(context);
  }

  public void setReadOnly(boolean value) {
    // The flag is checked by every interaction path before SeekBar can notify listeners.
    readOnly = value;
    // Read-only bars drop out of keyboard focus, while touch-mode focus is always off and full
    // opacity is always kept, so the read-only state never dims the bar.
    setFocusable(!value);
    setFocusableInTouchMode(false);
    setAlpha(1.0f);
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Returning false without calling super keeps the thumb from moving and the change listener
    // from firing.
    return !readOnly && super.onTouchEvent(event);
  }

  @Override
  public boolean onGenericMotionEvent(MotionEvent event) {
    return !readOnly && super.onGenericMotionEvent(event);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    return !readOnly && super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean performAccessibilityAction(int action, Bundle arguments) {
    // Only progress-changing actions are refused; focus and other accessibility actions still
    // reach SeekBar.
    if (readOnly && (action == AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.getId()
        || action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
        || action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)) {
      return false;
    }
    return super.performAccessibilityAction(action, arguments);
  }

  @Override
  public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
    super.onInitializeAccessibilityNodeInfo(info);
    if (!readOnly) return;

    // A read-only seek bar is reported as a progress bar and exposes no mutation actions.
    info.setClassName(ProgressBar.class.getName());
    info.setScrollable(false);
    info.setClickable(false);
    info.removeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS);
    info.removeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
    info.removeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
    // The suffix is appended to whatever content description the view already has, if any.
    CharSequence label = getContentDescription();
    info.setContentDescription((label == null ? "" : label + ", ") + "read only during required practice");
  }
}
