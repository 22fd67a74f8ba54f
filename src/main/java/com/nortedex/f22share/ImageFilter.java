/*
 * Makes colour-filtered copies of a bitmap. Each public method builds a 4x5 ColorMatrix, sometimes
 * followed by a saturation matrix through postConcat, and passes it to applyColorMatrix. That
 * method draws the source through the matrix onto a new bitmap of the same size. The input bitmap
 * is only read, and a null input gives null.
 */
package com.nortedex.f22share;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/**
 * The five photo filters of the PhotoFilter category, as colour matrices over a copy of the bitmap.
 */
public class ImageFilter {

    /**
     * Black and white.
     */
    public static Bitmap getFilter1(Bitmap bitmap) {
        ColorMatrix matrix = new ColorMatrix();
        // A saturation of 0 gives red, green and blue the same weighted sum of the three channels,
        // so the copy is grey while alpha is kept.
        matrix.setSaturation(0);
        return applyColorMatrix(bitmap, matrix);
    }

    /**
     * Sepia.
     */
    public static Bitmap getFilter2(Bitmap bitmap) {
        return applyColorMatrix(bitmap, new ColorMatrix(new float[]{
                0.393f, 0.769f, 0.189f, 0, 0,
                0.349f, 0.686f, 0.168f, 0, 0,
                0.272f, 0.534f, 0.131f, 0, 0,
                0, 0, 0, 1, 0}));
    }

    /**
     * Strong contrast and saturation.
     */
    public static Bitmap getFilter3(Bitmap bitmap) {
        float contrast = 1.4f;
        // The offset keeps mid-grey fixed while other values spread away from it: with contrast
        // 1.4 it is (1 - 1.4) * 128 = -51.2, and a channel value of 128 becomes 1.4 * 128 - 51.2 =
        // 128.
        float translate = (1 - contrast) * 128;
        ColorMatrix matrix = new ColorMatrix(new float[]{
                contrast, 0, 0, 0, translate,
                0, contrast, 0, 0, translate,
                0, 0, contrast, 0, translate,
                0, 0, 0, 1, 0});
        ColorMatrix saturation = new ColorMatrix();
        saturation.setSaturation(1.5f);
        // postConcat runs the saturation after the contrast matrix, so the boost works on the
        // already stretched colours.
        matrix.postConcat(saturation);
        return applyColorMatrix(bitmap, matrix);
    }

    /**
     * Cool: blue tint.
     */
    public static Bitmap getFilter4(Bitmap bitmap) {
        // Red is damped and blue raised, then shifted up, for example a channel value of 100 gives
        // red 90, green 110 and blue 150; results above 255 are clamped.
        return applyColorMatrix(bitmap, new ColorMatrix(new float[]{
                0.9f, 0, 0, 0, 0,
                0, 1.0f, 0, 0, 10,
                0, 0, 1.2f, 0, 30,
                0, 0, 0, 1, 0}));
    }

    /**
     * Warm and faded.
     */
    public static Bitmap getFilter5(Bitmap bitmap) {
        ColorMatrix matrix = new ColorMatrix(new float[]{
                1.1f, 0, 0, 0, 25,
                0, 1.0f, 0, 0, 10,
                0, 0, 0.8f, 0, 0,
                0, 0, 0, 1, 0});
        ColorMatrix saturation = new ColorMatrix();
        // Applied after the warm shift, saturation 0.7 pulls the tinted colours toward grey, which
        // gives the faded look.
        saturation.setSaturation(0.7f);
        matrix.postConcat(saturation);
        return applyColorMatrix(bitmap, matrix);
    }

    private static Bitmap applyColorMatrix(Bitmap bitmap, ColorMatrix matrix) {
        if (bitmap == null) return null;
        // The result is always ARGB_8888, whatever the source's config, with the source's width
        // and height.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }
}
