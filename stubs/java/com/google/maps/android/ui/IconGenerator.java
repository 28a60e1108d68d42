/*
 * Stand-in for the Maps utility library's IconGenerator: draws a TextView with the given
 * background and text appearance into a Bitmap.
 */
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

/**
 * Measures and draws one reused TextView into a bitmap; unlike the library, no bubble background
 * is drawn before setBackground.
 */
public class IconGenerator {

    final TextView textView;

    public IconGenerator(Context context) {
        textView = new TextView(context);
    }

    public void setBackground(Drawable background) {
        textView.setBackground(background);
    }

    public void setTextAppearance(int resId) {
        textView.setTextAppearance(resId);
    }

    public Bitmap makeIcon(CharSequence text) {
        textView.setText(text);
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        textView.measure(unspecified, unspecified);
        int width = Math.max(1, textView.getMeasuredWidth());
        int height = Math.max(1, textView.getMeasuredHeight());
        textView.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        textView.draw(new Canvas(bitmap));
        return bitmap;
    }
}
