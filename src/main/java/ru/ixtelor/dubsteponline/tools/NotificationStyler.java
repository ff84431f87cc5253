package ru.ixtelor.dubsteponline.tools;

import android.app.Notification;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import ru.albera.radio.R;
import ru.ixtelor.dubsteponline.Resources;

/**
 * Finds the platform's default notification text colours so custom notifications match the system
 * theme. When the class loads, it builds a legacy Notification whose title and text are the marker
 * strings "title" and "subtitle" and inflates its content view. It then walks that view tree
 * depth-first and records the colours of the TextViews showing each marker. applyStyle later
 * copies those default colours onto the custom layout.
 */
public class NotificationStyler {

    private static final String TEXT_VIEW_TITLE_MARK = "title";
    private static final String TEXT_VIEW_SUBTITLE_MARK = "subtitle";

    private static ColorStateList mTitleColors;
    private static ColorStateList mSubtitleColors;

    static {
        // Any exception during the probe is swallowed and leaves the colour fields null, which
        // applyStyle treats as "keep the layout's colours".
        try {
            Notification ntf = new Notification();
            ntf.setLatestEventInfo(Resources.mAppContext, TEXT_VIEW_TITLE_MARK, TEXT_VIEW_SUBTITLE_MARK, null);
            LinearLayout group = new LinearLayout(Resources.mAppContext);
            ViewGroup layout = (ViewGroup) ntf.contentView.apply(Resources.mAppContext, group);
            parseViewTree(layout);
            // The inflated tree is only needed for reading colours, so the temporary group is
            // emptied once the probe is done.
            group.removeAllViews();
        } catch (Exception e) {

        }
    }

    /**
     * Treats a title colour whose red, green and blue are all below 127 as dark text on a light
     * background. Example: 0xFF333333 has 51 in each channel, so it returns true; 0xFFFFFFFF
     * returns false. It reads mTitleColors, which stays null if the probe failed.
     */
    private static boolean lightThemeUsed() {
        int title_color = mTitleColors.getDefaultColor();
        int r = Color.red(title_color);
        int g = Color.green(title_color);
        int b = Color.blue(title_color);

        return ((r < 127) && (g < 127) && (b < 127));
    }

    private static void parseViewTree(ViewGroup view_group) {
        int child_count = view_group.getChildCount();
        for (int i = 0; i < child_count; i++) {
            View child = view_group.getChildAt(i);
            // A TextView is never a ViewGroup, so at most one of these branches runs for each
            // child.
            if (child instanceof TextView) {
                proceedTextView((TextView) child);
            }

            if (child instanceof ViewGroup) {
                parseViewTree((ViewGroup) child);
            }
        }//for i
    }

    private static void proceedTextView(TextView text_view) {
        CharSequence text = text_view.getText();
        if ((text != null)) {
            String string_text = text.toString();
            // Requires an exact text match. If several views show a marker, the last one visited
            // wins.
            if (string_text.equals(TEXT_VIEW_TITLE_MARK)) {
                mTitleColors = text_view.getTextColors();
            } else {
                if (string_text.equals(TEXT_VIEW_SUBTITLE_MARK)) {
                    mSubtitleColors = text_view.getTextColors();
                }
            }
        }
    }

    /**
     * A color that the static probe did not find is left as the layout gives it.
     */
    public static void applyStyle(RemoteViews view) {
        // Only the default colour is copied, so any per-state colours in the probed lists are
        // dropped.
        if (mTitleColors != null)
            view.setTextColor(R.id.notif_title, mTitleColors.getDefaultColor());
        if (mSubtitleColors != null)
            view.setTextColor(R.id.notif_track_name, mSubtitleColors.getDefaultColor());
    }

}
