package com.nortedex.f22share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads and writes the share kit's images in its cache folder.
 */
public class ImageUtils {

    private static final String USER_IMAGE_NAME = "user_image.png";
    private static final int MAX_IMAGE_SIZE = 1080;

    public static Bitmap getBitmapFromPath(String path) {
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) return null;
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Writes the user's image to the cache.
     *
     * @return the file's path
     */
    public static String writeImageToCache(Context context, Bitmap bitmap) {
        return writeImageToCache(context, bitmap, USER_IMAGE_NAME);
    }

    /**
     * Writes a bitmap as PNG under the given name in the share cache folder.
     *
     * @return the file's path, or null when it could not be written
     */
    public static String writeImageToCache(Context context, Bitmap bitmap, String name) {
        File file = new File(Utils.getCacheShareImageDir(context), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }

    public static Bitmap getCachedBitmapWithName(Context context, String name) {
        return getBitmapFromPath(new File(Utils.getCacheShareImageDir(context), name).getAbsolutePath());
    }

    /**
     * Decodes a photo, sampled down so its larger side is not much above the share image size.
     */
    public static Bitmap getResizedBitmap(String path) {
        if (TextUtils.isEmpty(path)) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int largerSide = Math.max(options.outWidth, options.outHeight);
        int sampleSize = 1;
        while (largerSide / (sampleSize * 2) >= MAX_IMAGE_SIZE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
