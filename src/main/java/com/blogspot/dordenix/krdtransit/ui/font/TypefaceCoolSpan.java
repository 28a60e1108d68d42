package com.blogspot.dordenix.krdtransit.ui.font;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws text in the typeface loaded from the given font asset.
 */
public final class TypefaceCoolSpan extends MetricAffectingSpan {

	final Typeface typeface;

	public TypefaceCoolSpan(Context context, String asset) {
		// The asset is loaded once, when the span is built, not on each measure or draw.
		typeface = Typeface.createFromAsset(context.getAssets(), asset);
	}

	/**
	 * Measuring and drawing apply the same changes, so layout size and drawn glyphs match.
	 */
	@Override
	public void updateMeasureState(final TextPaint paint) {
		paint.setTypeface(typeface);
		// OR keeps the paint's other flags; subpixel positioning is only ever added.
		paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}

	@Override
	public void updateDrawState(final TextPaint paint) {
		paint.setTypeface(typeface);
		paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}
}
