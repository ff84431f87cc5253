/*
 * Shows elapsed playback time as LED-style hh:mm:ss text over a dim fixed background string.
 * Callers add milliseconds through the static append and clear them through reset; the counter is
 * static, so it keeps counting while no view is focused. The focused view recomputes the digits
 * and posts a redraw only when the shown value changes. The text size is picked from the screen
 * density, and the view's size comes from the measured background string.
 */
package ru.gartavio.clayer.vis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import ru.ixtelor.dubsteponline.Resources;

public class TimerLine extends View
{
    private static int ACTIVE_LED_COLOR = 0xFFFFFFFF;
    private static int INACTIVE_LED_COLOR = 0x11FFFFFF;
    /**
     * Its measured width sets the view's width, and it is drawn dim beneath the lit digits.
     */
    private static String INACTIVE_LEDS = "\u2122\u2122\u2122\u2122\u2122\u2122\u2122\u2122";

    private static Typeface mFont;

    private final TextPaint mActiveLedPaint;
    private final TextPaint mInactiveLedPaint;
    private String mActiveLeds;

    private float mMeasuredWidth;

    private int mLastH;
    private int mLastM;
    private int mLastS;

    // A float would round away the per-frame steps after a few hours of playback
    private static volatile double mMilliseconds;

    /**
     * Static so that append and reset, which are called without a view reference, can reach the
     * focused view.
     */
    private static TimerLine mInstance;
    private static boolean mVisible;

    public TimerLine(Context context, AttributeSet attrs) {
        super (context, attrs);
        if (mFont == null)
            try {
                mFont = Typeface.createFromAsset(getContext().getAssets(), "led_font.ttf");
            } catch (Throwable t) {
                mFont = Typeface.MONOSPACE;
            }
        mActiveLedPaint = new TextPaint();
        mActiveLedPaint.setAntiAlias(true);
        mActiveLedPaint.setTypeface(mFont);
        mActiveLedPaint.setColor(ACTIVE_LED_COLOR);
        mActiveLedPaint.setShadowLayer(Resources.floatByDensity(3F), 0, 0, ACTIVE_LED_COLOR);
        mInactiveLedPaint = new TextPaint();
        mInactiveLedPaint.setAntiAlias(true);
        mInactiveLedPaint.setTypeface(mFont);
        mInactiveLedPaint.setColor(INACTIVE_LED_COLOR);
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // Fixed text sizes for the standard density buckets; other densities scale 24 by the
        // density factor, so a factor of 3.0 gives 72.
        switch(metrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                mActiveLedPaint.setTextSize(16F);
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
            case DisplayMetrics.DENSITY_TV:
                mActiveLedPaint.setTextSize(24F);
                break;
            case DisplayMetrics.DENSITY_HIGH:
                mActiveLedPaint.setTextSize(33F);
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                mActiveLedPaint.setTextSize(42F);
                break;
            default:
                mActiveLedPaint.setTextSize(24F * getContext().getResources().getDisplayMetrics().density);
        }
        mInactiveLedPaint.setTextSize(mActiveLedPaint.getTextSize());
        mActiveLeds = "00:00:00";
        mMeasuredWidth = mActiveLedPaint.measureText(INACTIVE_LEDS);
    }

    /**
     * Time accumulates even while no view is focused, so the display is right when a view regains
     * focus.
     */
    public static final void append(float millis) {
        mMilliseconds += millis;
        // Read once: the UI thread clears mInstance when the window loses focus
        TimerLine instance = mInstance;
        if (instance != null)
            instance.computeTimerLine();
    }

    /**
     * With no focused view only the counter is cleared; the view's digits catch up at its next
     * focus through computeTimerLine.
     */
    public static final void reset() {
        mMilliseconds = 0.0F;
        TimerLine instance = mInstance;
        if (instance != null)
            instance.resetTimerLine();
    }

    @Override
    public void onWindowFocusChanged(boolean has_window_focus) {
        super.onWindowFocusChanged(has_window_focus);
        if (has_window_focus) {
            mVisible = true;
            mInstance = this;
            computeTimerLine();
        } else {
            mVisible = false;
            mInstance = null;
        }
    }

    /**
     * Synchronized on the view because append's thread and the UI thread both call it. For
     * example, 3723500 ms is 3723 s and shows as 01:02:03; hours wrap at 24, so 25 h shows
     * 01:00:00. A redraw is posted only when a field changes, so frequent appends cost about one
     * redraw a second.
     */
    private final synchronized void computeTimerLine() {
        if (mVisible) {
            int total_seconds = (int)(mMilliseconds / 1000.0F);
            int hours = (total_seconds / 3600) % 24;
            int minutes = (total_seconds / 60) % 60;
            int seconds = total_seconds % 60;
            if (mLastH != hours || mLastM != minutes || mLastS != seconds) {
                mLastH = hours;
                mLastM = minutes;
                mLastS = seconds;
                String h = normalizeStringLength(String.valueOf(hours), "0", 2);
                String m = normalizeStringLength(String.valueOf(minutes), "0", 2);
                String s = normalizeStringLength(String.valueOf(seconds), "0", 2);
                mActiveLeds = h + ":" + m + ":" + s;
                postInvalidate();
            }
        }
    }

    private final synchronized void resetTimerLine() {
        mMilliseconds = 0F;
        mLastH = 0;
        mLastM = 0;
        mLastS = 0;
        mActiveLeds = "00:00:00";
        postInvalidate();
    }

    /**
     * Left-pads with char_ until the length is reached, so ("7", "0", 2) gives "07"; longer input
     * is returned unchanged.
     */
    public static final String normalizeStringLength(String src, String char_, int length) {
        while(src.length() < length)
            src = (char_ + src);
        return src;
    }

    @Override
    public void onMeasure(int wspec, int hspec) {
        // The width adds 5 px on each side to match the translation in dispatchDraw, and the
        // height is the text size; the measure specs are ignored.
        setMeasuredDimension(((int)mMeasuredWidth) + 10, ((int)mActiveLedPaint.getTextSize()));
    }

    @Override
    public synchronized void dispatchDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(5F, 0F);
        mActiveLedPaint.setColor(INACTIVE_LED_COLOR);
        // Setting the baseline at text size minus descent keeps descenders inside the view; the
        // dim string goes first so the lit digits cover it.
        canvas.drawText(INACTIVE_LEDS, 0, mInactiveLedPaint.getTextSize() - mInactiveLedPaint.descent(), mInactiveLedPaint);
        mActiveLedPaint.setColor(ACTIVE_LED_COLOR);
        canvas.drawText(mActiveLeds, 0, mActiveLedPaint.getTextSize() - mActiveLedPaint.descent(), mActiveLedPaint);
        canvas.restore();
    }
}
