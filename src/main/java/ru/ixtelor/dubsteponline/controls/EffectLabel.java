package ru.ixtelor.dubsteponline.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Single-line label drawn directly in dispatchDraw in a fixed near-black fill, 18dp by default.
 * mText stays null until setText() runs, except in the layout editor.
 */
public class EffectLabel extends View {

	private String mText;
	private TextPaint mTextPaint;
	
	@SuppressLint("NewApi")
	public EffectLabel(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTextPaint = new TextPaint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,18,getContext().getResources().getDisplayMetrics()));
		// setLayerType exists only from API 11, so the version check and the NewApi suppression go
		// together.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			this.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
		
		if(isInEditMode()) mText = "vk.com/sample_page";
	}
	
	
	public void setText(String to_draw) {
		mText = to_draw;
		invalidate();
	}
	
	
	/**
	 * This does not invalidate or request layout, so the new size appears only on the next measure
	 * and draw.
	 */
	public void setTextSize(int dp) {
		mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,getContext().getResources().getDisplayMetrics()));
	}
	
	
	@Override
	public void onMeasure(int wspec, int hspec) {
		int width = MeasureSpec.getSize( wspec );
		if(MeasureSpec.getMode(wspec) == MeasureSpec.AT_MOST) {
			TextPaint p = mTextPaint;
			// The width is the text width plus 2/3 of the text size, which leaves a 1/3 margin on
			// each side to match the left offset in dispatchDraw. At a 36 px size this adds 24 px.
			// Before setText there is no text to measure.
			width = (int) ((mText == null ? 0 : p.measureText(mText)) + p.getTextSize() / 3 * 2);
		}
		int height = MeasureSpec.getSize( hspec );
		setMeasuredDimension(width,height);
	}
	
	
	@Override
	public void dispatchDraw(Canvas canvas) {
		if(mText != null) {
			final TextPaint p = mTextPaint;
			Paint.FontMetrics fm = p.getFontMetrics();
			int h = getHeight();
			canvas.save();
			float text_size = p.getTextSize();
			// Baseline at h/2 + size/2 - descent centers the glyph box vertically. For example,
			// h=100, size=36, descent=9 gives baseline y=59.
			canvas.translate(text_size / 3, h/2 + text_size/2 - fm.descent);
			p.setStyle(Paint.Style.FILL);
			p.setColor(0xff111111);
			canvas.drawText(mText, 0, 0, p);
			canvas.restore();
		}
	}

}
