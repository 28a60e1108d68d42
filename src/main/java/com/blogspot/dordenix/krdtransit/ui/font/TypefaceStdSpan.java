/*
 * Restyles a span of text as sans serif, 5 pixels smaller, raised 10 pixels by a negative baseline
 * shift, with subpixel rendering on. Both methods apply the same changes so that measured layout
 * matches the drawn text.
 */
package com.blogspot.dordenix.krdtransit.ui.font;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public final class TypefaceStdSpan extends MetricAffectingSpan {

	@Override
	public void updateMeasureState(final TextPaint paint) {
		paint.setTypeface(Typeface.SANS_SERIF);
		paint.setTextSize(paint.getTextSize() - 5.0f);
		paint.baselineShift = -10;
		paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}

	@Override
	public void updateDrawState(final TextPaint paint) {
		paint.setTypeface(Typeface.SANS_SERIF);
		paint.setTextSize(paint.getTextSize() - 5.0f);
		paint.baselineShift = -10;
		paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}

}
