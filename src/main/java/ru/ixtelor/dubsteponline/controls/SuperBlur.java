package ru.ixtelor.dubsteponline.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows a blurred copy of the cover behind it: the source is scaled down and back up with
 * filtering, which smooths it out.
 */
public class SuperBlur extends ImageView {

    public SuperBlur(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void setSource(Bitmap source) {
        if (source == null) {
            setImageDrawable(null);
            return;
        }
        Bitmap small = Bitmap.createScaledBitmap(source, Math.max(1, source.getWidth() / 16), Math.max(1, source.getHeight() / 16), true);
        setImageBitmap(Bitmap.createScaledBitmap(small, source.getWidth(), source.getHeight(), true));
    }
}
