/*
 * Lets other code react to where this layout places its children. On each layout pass it lays out
 * the children first, then hands the same bounds and changed flag to the single listener, if one
 * is set.
 */
package ru.ixtelor.dubsteponline.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that reports each layout pass to a listener.
 */
public class JLinearLayout extends LinearLayout {

    public static interface OnLayoutListener {
        public void onLayout(boolean changed, int l, int t, int r, int b);
    }

    private OnLayoutListener mOnLayoutListener;

    public JLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLayoutListener(OnLayoutListener listener) {
        mOnLayoutListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The children are placed before the listener runs, so the listener can measure them.
        super.onLayout(changed, l, t, r, b);
        if (mOnLayoutListener != null)
            mOnLayoutListener.onLayout(changed, l, t, r, b);
    }
}
