package ru.gartavio.clayer.vis;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Status line of the main screen. The text is static, so a line published while no screen is
 * shown appears when the next one is created.
 */
public class TitleLine extends TextView {

    private static String mText = "";
    private static TitleLine mInstance;

    public TitleLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInstance = this;
        setText(mText);
    }

    public static final void setMainText(String text) {
        mText = text;
        if (mInstance != null)
            mInstance.setText(text);
    }
}
