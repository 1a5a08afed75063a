/*
 * Draws a vertical fader that maps a bounded value onto a track and lets touch, D-pad keys and
 * accessibility actions move it. All three input paths go through change, which clamps the value,
 * snaps it to half steps, stores it through show and then notifies the Changed callback. Calling
 * show on its own only updates the value and redraws, without notifying anyone. Drawing and touch
 * share one geometry: a track from 45 dp below the top to 40 dp above the bottom, with low at the
 * bottom and high at the top.
 */
package org.evnobex.choirmaster.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Locale;

/** Vertical native slider for balance faders. */
public final class NativeFader extends View {
    /**
     * Called only from change, so it fires for user input and never for updates made through show.
     */
    public interface Changed { void value(double db); }
    private final String title; private double value; private final double low, high; private final Changed changed;
    /**
     * One paint is reused for every shape and label, so each drawing step sets style, width,
     * colour and size before it draws.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public NativeFader(Context context, String title, double value, Changed changed) {
        // Uses a range of -4 to 4, the same bounds PracticeJson applies when it clamps the first
        // five trims.
        this(context, title, value, -4.0, 4.0, changed);
    }
    public NativeFader(Context context, String title, double value, double low, double high, Changed changed) {
        super(context); this.title = title; this.low = low; this.high = high; this.value = PracticeModel.clamp(value, low, high); this.changed = changed;
        setContentDescription(title + " balance"); setFocusable(true); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }
    /**
     * Converts density-independent pixels to whole pixels, adding a half before truncation so the
     * result rounds to the nearest pixel.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + .5f); }
    /**
     * Keeps the stored value inside low..high, so showing 7 on a -4..4 fader stores 4; the
     * callback and the content description are left untouched.
     */
    public void show(double db) { value = PracticeModel.clamp(db, low, high); invalidate(); }
    public double value() { return value; }

    @Override protected void onDraw(Canvas canvas) {
        float x = getWidth() / 2f, top = dp(45), bottom = getHeight() - dp(40);
        paint.setStyle(Paint.Style.FILL); paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(13 * getResources().getDisplayMetrics().scaledDensity);
        paint.setColor(isEnabled() ? AppUi.INK : AppUi.MUTED);
        // Shrinks the text size in proportion when the title is wider than the view less a 3 dp
        // margin on each side.
        if (paint.measureText(title) > getWidth() - dp(6)) paint.setTextSize(paint.getTextSize() * (getWidth() - dp(6)) / paint.measureText(title));
        canvas.drawText(title, x, dp(24), paint);
        // Track, active portion, zero marker and thumb.
        paint.setStrokeWidth(dp(6)); paint.setStrokeCap(Paint.Cap.ROUND); paint.setColor(Color.rgb(220, 227, 216));
        canvas.drawLine(x, top, x, bottom, paint);
        // With low -4, high 4 and value 2, fraction is 0.75, so the thumb sits three quarters of
        // the way up the track; the active line is then drawn from the thumb down to the bottom.
        float fraction = (float) ((value - low) / (high - low)), thumbY = bottom - fraction * (bottom - top);
        paint.setColor(isEnabled() ? AppUi.TEAL : AppUi.MUTED); canvas.drawLine(x, thumbY, x, bottom, paint);
        // The zero tick appears only when the range includes zero, and its y uses the same mapping
        // as the thumb.
        if (low <= 0 && high >= 0) {
            float zeroY = bottom - (float) ((0 - low) / (high - low)) * (bottom - top); paint.setStrokeWidth(dp(1)); paint.setColor(AppUi.MUTED);
            canvas.drawLine(x - dp(9), zeroY, x + dp(9), zeroY, paint);
        }
        paint.setStyle(Paint.Style.FILL); paint.setColor(Color.WHITE); canvas.drawCircle(x, thumbY, dp(11), paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(3)); paint.setColor(isEnabled() ? AppUi.GREEN : AppUi.MUTED);
        canvas.drawCircle(x, thumbY, dp(10), paint); paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity); paint.setColor(AppUi.MUTED);
        String text = String.format(Locale.US, "%+.1f dB", value);
        if (paint.measureText(text) > getWidth() - dp(6)) paint.setTextSize(paint.getTextSize() * (getWidth() - dp(6)) / paint.measureText(text));
        canvas.drawText(text, x, getHeight() - dp(12), paint);
        // Outlines the whole view while it has focus, so D-pad users can see which fader the keys
        // will move.
        if (isFocused()) { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2)); paint.setColor(Color.rgb(180, 108, 36));
            canvas.drawRoundRect(new RectF(dp(2), dp(2), getWidth() - dp(2), getHeight() - dp(2)), dp(8), dp(8), paint); paint.setStyle(Paint.Style.FILL); }
    }

    private void change(double next) {
        // Rounds to the nearest 0.5 after clamping: 1.26 becomes 1.5, and -1.25 becomes -1.0
        // because Math.round rounds halves upward.
        show(Math.round(PracticeModel.clamp(next, low, high) * 2.0) / 2.0);
        changed.value(value);
        // The spoken description follows the value only after user changes; a value set through
        // show keeps the previous description.
        setContentDescription(title + " " + String.format(Locale.US, "%+.1f decibels", value));
    }
    @Override public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            // Stops an enclosing scrolling parent from taking over the vertical drag once the
            // fader has been touched.
            getParent().requestDisallowInterceptTouchEvent(true);
            // Inverts the drawing mapping: a y of 45 dp gives fraction 1 (high), and a y of height
            // minus 40 dp gives 0 (low). The span is kept at least 1 so a tiny view never divides
            // by zero, and the fraction is clamped so drags past either end pin to that end.
            float fraction = 1f - (event.getY() - dp(45)) / Math.max(1, getHeight() - dp(85));
            change(low + PracticeModel.clamp(fraction, 0, 1) * (high - low));
        } else if (event.getAction() == MotionEvent.ACTION_UP) performClick();
        // Every event is consumed while the view is enabled, so the whole gesture stays with this
        // view.
        return true;
    }
    @Override public boolean performClick() { super.performClick(); return true; }
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        double next = value;
        // Each press moves half a step, matching the snapping in change; other keys get the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) next += .5;
        else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) next -= .5;
        else return super.onKeyDown(keyCode, event);
        change(next); return true;
    }
    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        // Reporting the SeekBar class and a float range lets accessibility services present the
        // fader as an adjustable slider with its current dB value.
        super.onInitializeAccessibilityNodeInfo(info); info.setClassName("android.widget.SeekBar");
        info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT, (float) low, (float) high, (float) value));
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS);
        info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD); info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
    }
    @Override public boolean performAccessibilityAction(int action, Bundle arguments) {
        double next = value;
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) next += .5;
        else if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) next -= .5;
        else if (action == android.R.id.accessibilityActionSetProgress && arguments != null)
            next = arguments.getFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE);
        else return super.performAccessibilityAction(action, arguments);
        change(next); return true;
    }
}
