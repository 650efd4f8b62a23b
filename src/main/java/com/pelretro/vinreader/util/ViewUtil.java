package com.pelretro.vinreader.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class ViewUtil {

    /**
     * Utility method for creating a bitmap from the specified text string and its parameters.
     *
     * @param text     the text to use.
     * @param textSize the size of the text.
     * @param textColor     the color to use for the text.
     */
    public static Bitmap textAsBitmap(String text, float textSize, int textColor) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.LEFT);
        // The baseline at -ascent puts the tallest glyphs on the top edge. The bitmap fits the
        // text's truncated width and ascent-to-descent height. Empty text measures zero width,
        // which createBitmap rejects.
        float baseline = -paint.ascent(); // ascent() is negative
        int width = (int) paint.measureText(text);
        int height = (int) (baseline + paint.descent());
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawText(text, 0, baseline, paint);
        return image;
    }
}
