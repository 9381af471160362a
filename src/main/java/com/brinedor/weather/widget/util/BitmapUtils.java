/*
 * Bitmap helpers for the widget: decode a file, blur by shrinking and re-enlarging, and draw
 * shadowed text onto a bitmap sized to fit it.
 */
package com.brinedor.weather.widget.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 图片工具
 */
public class BitmapUtils {

    /**
     * 阴影半径（像素）
     */
    private static final int shadowRadius = 2;

    public static Bitmap loadBitmap(String path) {
        // BitmapFactory returns null when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Shrinks the image by the factor and scales it back with filtering, which averages
     * neighbouring pixels.
     */
    public static Bitmap blur(Bitmap source, int factor) {
        // Math.max keeps each side at least 1 pixel, and factor must be positive because zero
        // divides by zero. Example: an 8x8 image with factor 2 becomes 4x4, then 8x8 again, and
        // the filtered scaling averages neighbours.
        Bitmap small = Bitmap.createScaledBitmap(source, Math.max(1, source.getWidth() / factor),
                Math.max(1, source.getHeight() / factor), true);
        return Bitmap.createScaledBitmap(small, source.getWidth(), source.getHeight(), true);
    }

    /**
     * 将文字绘制到刚好容纳它的图片上
     */
    public static Bitmap createTextBitmap(Context context, String text, int textColor, int textSize,
                                          int shadowColor) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setShadowLayer(shadowRadius, 1, 1, shadowColor);

        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // A margin of twice the shadow radius, 4 pixels on every side, leaves room for the
        // shadow's blur and its 1-pixel offset.
        int margin = 2 * shadowRadius;
        Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(paint.measureText(text)) + 2 * margin,
                metrics.descent - metrics.ascent + 2 * margin, Bitmap.Config.ARGB_8888);
        // Ascent is negative, so margin - ascent places the baseline where the tallest glyph's top
        // lands exactly at the margin.
        new Canvas(bitmap).drawText(text, margin, margin - metrics.ascent, paint);
        return bitmap;
    }
}
