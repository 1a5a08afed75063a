/*
 * Builds every colour, shape and control style in code, with no resources, so screens can style
 * plain platform widgets the same way. Sizes pass through dp, and panel makes the rounded,
 * bordered shape that buttons, text fields and spinner pop-ups reuse. Spinners get two parts: an
 * adapter that styles each row and a Selector drawable that paints the field and its chevron. The
 * caller creates each widget and passes it in, and these helpers only change its appearance.
 */
package org.evnobex.choirmaster.preview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

/** Resource-free colors and styling shared by native controls. */
public final class AppUi {
    /** Primary text and dark structural details. */
    public static final int INK = Color.rgb(24, 59, 54);
    /** Secondary text and disabled controls. */
    public static final int MUTED = Color.rgb(97, 113, 107);
    /** Neutral application background. */
    public static final int PAGE = Color.rgb(243, 244, 237);
    /** Quiet edge for application surfaces. */
    public static final int BORDER = Color.rgb(203, 213, 204);
    /** Neutral controls and quiet status surfaces. */
    public static final int PALE = Color.rgb(237, 244, 232);
    /** Primary action and emphasized product color. */
    public static final int GREEN = Color.rgb(34, 94, 80);
    /** Accent for seek controls and touch ripples. */
    public static final int TEAL = Color.rgb(38, 115, 99);
    private AppUi() {}

    /** Converts display points to the device's rendered pixels. */
    public static int dp(Context c, int value) {
        // Rounds to the nearest pixel: at density 2.625, 48 dp gives 126 px and 3 dp gives 8 px
        // (7.875 rounded).
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    /** Creates a rounded, bordered rectangle. */
    public static GradientDrawable panel(Context c, int color, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(c, radius));
        // The outline always uses BORDER at 1 dp, whatever fill colour is passed in.
        d.setStroke(dp(c, 1), BORDER);
        return d;
    }

    /** Applies the shared native action treatment and disabled state. */
    public static void button(Button b, boolean primary) {
        Context c = b.getContext();
        StateListDrawable bg = new StateListDrawable();
        // A StateListDrawable uses the first entry that matches, so disabled is listed first and
        // wins over activated, and activated wins over the plain look.
        bg.addState(new int[] { -android.R.attr.state_enabled },
                panel(c, Color.rgb(239, 241, 236), 10));
        bg.addState(new int[] { android.R.attr.state_activated },
                panel(c, Color.rgb(231, 221, 199), 10));
        // An empty state set matches every state, so it must stay last or it would hide the
        // entries above it.
        bg.addState(new int[0], panel(c, primary ? GREEN : PALE, 10));
        // With a null mask, the ripple is clipped to the content layer, so the touch feedback
        // follows the rounded background.
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22267363), bg, null));
        // The colour list is also matched in order: disabled text is MUTED, and any other state is
        // white on primary buttons and INK on the rest.
        b.setTextColor(new ColorStateList(new int[][] {
                new int[] { -android.R.attr.state_enabled }, new int[0] },
                new int[] { MUTED, primary ? Color.WHITE : INK }));
        b.setAllCaps(false);
        b.setTextSize(14);
        b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // TextView and View each keep their own minimum size, so both are cleared to let short
        // labels shrink. Then both minimum heights are set to 48 dp, a common touch-target size.
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setMinHeight(dp(c, 48));
        b.setMinimumHeight(dp(c, 48));
        b.setPadding(dp(c, 6), dp(c, 3), dp(c, 6), dp(c, 3));
        b.setMaxLines(2);
        b.setGravity(Gravity.CENTER);
        // Removing the state animator drops the default raise-on-press elevation, so the flat
        // panel look stays the same when pressed.
        b.setStateListAnimator(null);
    }

    /** Gives a sibling a compact 3 dp margin on every side. */
    public static void gap(View v) {
        // Only LinearLayout params are changed. A view without params, or inside another layout
        // type, is left as it is, so call this after the view has been added to its LinearLayout
        // parent.
        if (v.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) v.getLayoutParams();
            p.setMargins(dp(v.getContext(), 3), dp(v.getContext(), 3),
                    dp(v.getContext(), 3), dp(v.getContext(), 3));
            // The params are set again so the changed margins cause a new layout pass.
            v.setLayoutParams(p);
        }
    }

    /** Colors a seek control with the teal accent. */
    public static void slider(SeekBar s) {
        s.setProgressTintList(ColorStateList.valueOf(TEAL));
        s.setThumbTintList(ColorStateList.valueOf(TEAL));
        s.setProgressBackgroundTintList(ColorStateList.valueOf(Color.rgb(220, 227, 216)));
        s.setMinimumHeight(dp(s.getContext(), 48));
    }

    /** Styles an editable text field without changing its input behavior. */
    public static void edit(EditText e) {
        e.setTextColor(INK);
        e.setHintTextColor(MUTED);
        e.setTextSize(14);
        e.setBackground(panel(e.getContext(), Color.WHITE, 9));
        e.setPadding(dp(e.getContext(), 9), dp(e.getContext(), 5),
                dp(e.getContext(), 9), dp(e.getContext(), 5));
    }

    /** Creates a spinner adapter using the shared text metrics and 48 dp rows. */
    public static ArrayAdapter<String> adapter(Context c, List<String> values) {
        return new ArrayAdapter<String>(c, android.R.layout.simple_spinner_item, values) {
            @Override
            public View getView(int p, View old, ViewGroup parent) {
                // The cast depends on the platform simple_spinner_item layout being a single
                // TextView.
                TextView v = (TextView) super.getView(p, old, parent);
                v.setTextColor(INK);
                v.setTextSize(14);
                v.setSingleLine(true);
                v.setEllipsize(TextUtils.TruncateAt.END);
                v.setGravity(Gravity.CENTER_VERTICAL);
                // The 26 dp right padding keeps the text clear of the Selector chevron, which runs
                // from 19 dp to 11 dp in from the right edge.
                v.setPadding(dp(c, 10), dp(c, 5), dp(c, 26), dp(c, 5));
                v.setMinHeight(dp(c, 48));
                return v;
            }
            @Override
            public View getDropDownView(int p, View old, ViewGroup parent) {
                TextView v = (TextView) super.getDropDownView(p, old, parent);
                v.setTextColor(INK);
                v.setTextSize(16);
                // Unlike the closed field, which shows one line cut off with an ellipsis,
                // drop-down rows can wrap to three lines at a larger size.
                v.setSingleLine(false);
                v.setMaxLines(3);
                v.setMinHeight(dp(c, 48));
                v.setPadding(dp(c, 14), dp(c, 10), dp(c, 14), dp(c, 10));
                v.setBackgroundColor(Color.WHITE);
                return v;
            }
        };
    }

    /** Creates a spinner adapter from stable option labels. */
    public static ArrayAdapter<String> adapter(Context c, String[] values) {
        // Arrays.asList gives a fixed-size list backed by the array, so add or remove on this
        // adapter throws UnsupportedOperationException.
        return adapter(c, Arrays.asList(values));
    }

    /** Gives a spinner the same bordered field and drawn selection indicator. */
    public static void selector(Spinner s) {
        s.setBackground(new Selector(s.getContext()));
        s.setPopupBackgroundDrawable(panel(s.getContext(), Color.WHITE, 10));
    }

    /** Bordered field background with a drawn drop-down chevron. */
    private static final class Selector extends Drawable {
        /**
         * One Paint is reused for every draw, and each step sets its own colour and style before
         * drawing.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /** The alpha given to setAlpha, put back after each colour, since a colour sets alpha too. */
        private int alpha = 255;
        private final Context c;
        Selector(Context c) { this.c = c; }
        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            // The rectangle is pulled in by one pixel on every side so the stroke, which is
            // centred on the edge, is less clipped by the bounds.
            RectF r = new RectF(b.left + 1, b.top + 1, b.right - 1, b.bottom - 1);
            paint.setColor(Color.WHITE);
            paint.setAlpha(alpha);
            paint.setStyle(Paint.Style.FILL);
            // The white fill is drawn first and the border stroked over it, both with 9 dp corners
            // to match the edit field panels.
            canvas.drawRoundRect(r, dp(c, 9), dp(c, 9), paint);
            paint.setColor(BORDER);
            paint.setAlpha(alpha);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(c, 1));
            canvas.drawRoundRect(r, dp(c, 9), dp(c, 9), paint);
            // The chevron is centred 15 dp in from the right edge and at the vertical middle.
            float right = b.right - dp(c, 15), mid = b.exactCenterY();
            paint.setColor(INK);
            paint.setAlpha(alpha);
            paint.setStrokeWidth(dp(c, 2));
            Path p = new Path();
            // The three points make a V that is 8 dp wide and 4 dp tall and points down.
            p.moveTo(right - dp(c, 4), mid - dp(c, 2));
            p.lineTo(right, mid + dp(c, 2));
            p.lineTo(right + dp(c, 4), mid - dp(c, 2));
            canvas.drawPath(p, paint);
        }
        @Override public void setAlpha(int a) { alpha = a; }
        @Override public void setColorFilter(ColorFilter f) { paint.setColorFilter(f); }
        /**
         * Reported as translucent because the pixels outside the rounded corners are left
         * unpainted.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
