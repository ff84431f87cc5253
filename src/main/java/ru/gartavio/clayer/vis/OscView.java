/*
 * Draws a fading oscilloscope trace of mono samples, keeping all its state in statics shared by
 * every instance. renderOsc, called from the audio side, copies samples into a back buffer under
 * the mOscPaint lock and asks the focused view to redraw. dispatchDraw fades a cached bitmap,
 * draws the new trace into it as connected line segments, and copies the bitmap to the screen
 * inside the padding. onMeasure sets the visible size and onLayout rebuilds the cache bitmap at
 * that size.
 */
package ru.gartavio.clayer.vis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import ru.albera.radio.R;
import ru.gartavio.clayer.SamplesBuffer;

public class OscView extends View
{
    private static int OSC_COLOR = 0xFFFFFFFF;
    private static int FRAMES_INTERVAL = 0;

    private static final Paint mOscPaint = new Paint();
    /**
     * DST_OUT with alpha 0x55 removes about a third of the cached image's opacity on each draw, so
     * old traces fade out over a few frames.
     */
    private static final Paint mOscFadePaint;
    private static final Paint mOscCleanPaint;

    static
    {
        mOscPaint.setAntiAlias(true);
        mOscPaint.setColor(OSC_COLOR);
        mOscFadePaint = new Paint();
        mOscFadePaint.setColor(0x55000000);
        mOscFadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        mOscCleanPaint = new Paint();
        mOscCleanPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    private static Bitmap mCache;
    private static Canvas mCacheCanvas;

    private static int mFramesCounter;

    private static boolean mVisible;
    private static OscView mLastInstance;

    private static int mVisibleWidth;
    private static int mVisibleHeight;

    private static final Rect mPadding = new Rect();
    private static final Rect mDrawingArea = new Rect();

    /**
     * Holds the latest samples across threads; every access holds the mOscPaint lock.
     */
    private static short[] mBackBuffer = new short[SamplesBuffer.MONO_BUFFERSIZE];

    public OscView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.drawable.img_osc_background);
        mPadding.set(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
    }

    private static final void buildCache() {
        if (mVisibleWidth > 0 && mVisibleHeight > 0) {
            mCache = Bitmap.createBitmap(mVisibleWidth, mVisibleHeight, Bitmap.Config.ARGB_8888);
            mCacheCanvas = new Canvas(mCache);
        }
    }

    /**
     * Copies up to mVisibleWidth + 1 samples, one per pixel column, and only while a view has
     * focus, under the same lock that drawing uses.
     */
    public static final void renderOsc(short[] mono_samples) {
        synchronized (mOscPaint) {
            if (mVisible && mVisibleWidth > 0) {
                int buffer_length = mono_samples.length;
                for (int i = 0; i < buffer_length; i++) {
                    if (i <= mVisibleWidth)
                        mBackBuffer[i] = mono_samples[i];
                    else break;
                }
                // With FRAMES_INTERVAL 0 the counter reaches 1 and triggers a redraw on every
                // call; an interval of 2 would redraw on every third call.
                mFramesCounter++;
                if (mFramesCounter > FRAMES_INTERVAL) {
                    mFramesCounter = 0;
                    if (mLastInstance != null)
                        mLastInstance.postInvalidate();
                }
            }
        }
    }

    /**
     * Acts only once a cache exists: it zeroes the samples and clears the bitmap to transparent so
     * no trace remains.
     */
    public static final void resetOsc() {
        synchronized (mOscPaint) {
            if (mCacheCanvas != null) {
                int buffer_length = mBackBuffer.length;
                for (int i = 0; i < buffer_length; i++) {
                    if (i <= mVisibleWidth)
                        mBackBuffer[i] = 0;
                    else break;
                }
                mCacheCanvas.drawPaint(mOscCleanPaint);
                if (mLastInstance != null)
                    mLastInstance.postInvalidate();
            }
        }
    }

    @Override
    public void onMeasure(int wspec, int hspec) {
        int width = MeasureSpec.getSize(wspec);
        int height = MeasureSpec.getSize(hspec);
        // Height is at least 48 px; the visible area subtracts the padding captured by the most
        // recently constructed view, since mPadding is static.
        if (height < 48) height = 48;
        mVisibleWidth = width - mPadding.left - mPadding.right;
        mVisibleHeight = height - mPadding.top - mPadding.bottom;
        mDrawingArea.right = mVisibleWidth;
        mDrawingArea.bottom = mVisibleHeight;
        setMeasuredDimension(width, height);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The cache is rebuilt at the new visible size only when the layout changed; with a zero
        // width or height buildCache keeps the old cache.
        if (changed) buildCache();
    }

    @Override
    public void onWindowFocusChanged(boolean has_window_focus) {
        super.onWindowFocusChanged(has_window_focus);
        // Only the focused view receives redraw requests, and renderOsc copies samples only while
        // one is focused.
        if (has_window_focus) {
            mVisible = true;
            mLastInstance = this;
        } else {
            mVisible = false;
            mLastInstance = null;
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mBackBuffer == null || mCache == null) return;
        synchronized (mOscPaint) {
            int new_value, value;
            int length = mBackBuffer.length;
            // Each draw fades the previous trace before adding the new one, which leaves the
            // trail.
            mCacheCanvas.drawPaint(mOscFadePaint);
            // Maps a sample to a y from 0 to height-1. With height 100, -32768 gives 0, 0 gives 49
            // and 32767 gives 99; since y grows downward, positive samples draw lower.
            value = (((mBackBuffer[0] + Short.MAX_VALUE) * mVisibleHeight) / 65535);
            for (int i = 1; i < length; i++) {
                if (i > mVisibleWidth) break;
                new_value = (((mBackBuffer[i] + Short.MAX_VALUE) * mVisibleHeight) / 65535);
                // Up to 1152 px wide, one sample takes one pixel column; above 2000 px it takes
                // four pixels, otherwise two, and drawing stops once x passes the visible width.
                if (mVisibleWidth <= SamplesBuffer.MONO_BUFFERSIZE) {
                    mCacheCanvas.drawLine(i - 1, value, i, new_value, mOscPaint);
                } else {
                    if (mVisibleWidth > 2000) {
                        mCacheCanvas.drawLine((i - 1) * 4, value, i * 4, new_value, mOscPaint);
                        if (i > length) break;
                        if (i * 4 > mVisibleWidth) break;
                    } else {
                        mCacheCanvas.drawLine((i - 1) * 2, value, i * 2, new_value, mOscPaint);
                        if (i > length) break;
                        if (i * 2 > mVisibleWidth) break;
                    }
                }
                value = new_value;
            }
            // The cache covers only the visible area, so it is drawn at the padding offset.
            canvas.save();
            canvas.translate(mPadding.left, mPadding.top);
            canvas.drawBitmap(mCache, 0, 0, null);
            canvas.restore();
        }
    }
}
