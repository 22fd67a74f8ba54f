/*
 * Static helpers for a user-profile app: they pick typefaces, turn a birth timestamp into an age,
 * convert weights and heights between metric and imperial units, report screen size, density and
 * connectivity, wrap a progress dialog, and scale bitmaps. Fonts come from a map registered
 * through setTypefaceMap, with bundled assets as the fallback. The real screen size is cached in
 * two static fields and refreshed whenever the resource Configuration changes. Bitmap scaling
 * takes two steps: decodeFile subsamples while decoding, using calculateSampleSize, and
 * createScaledBitmap then draws the region chosen by calculateSrcRect into a canvas sized by
 * calculateDstRect.
 */
package com.nortedex.usermanager.model;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.IntDef;
import androidx.collection.ArrayMap;

import com.nortedex.usermanager.model.Views.AppProgressDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

public class UserManagerUtils {

    /**
     * Font registry keyed by the FONT_TYPE_* names; it is read only by getFont, and null or empty
     * means every lookup falls back to an asset.
     */
    private static ArrayMap<String, Typeface> typefaceMap;

    /**
     * Cached real display size as {width, height} in pixels, valid only while the Configuration
     * still equals screenConfiguration.
     */
    private static int[] screenMetrics;

    private static Configuration screenConfiguration;

    public static void setTypefaceMap(ArrayMap<String, Typeface> typefaceMap) {
        UserManagerUtils.typefaceMap = typefaceMap;
    }

    /**
     * The font name is matched case-insensitively against the four FONT_TYPE_* names. When
     * defaultFont is false and the registry has that key, the registered Typeface is returned;
     * otherwise the matching bundled asset is loaded. A null or unrecognised name always yields
     * the regular asset. Each asset load creates a new Typeface object.
     */
    public static Typeface getFont(Context context, String font, boolean defaultFont) {
        // An empty or null registry is swapped for a fresh empty map, so the containsKey calls
        // below never hit null.
        ArrayMap<String, Typeface> typefaceMap = isValidMapAndHasValue(UserManagerUtils.typefaceMap) ? UserManagerUtils.typefaceMap : new ArrayMap<String, Typeface>();
        if (font != null) {
            if (font.equalsIgnoreCase(FONT_TYPE_LIGHT)) {
                if (!defaultFont) {
                    if (typefaceMap.containsKey(FONT_TYPE_LIGHT)) {
                        return typefaceMap.get(FONT_TYPE_LIGHT);
                    } else {
                        return Typeface.createFromAsset(context.getAssets(), "default_light.otf");
                    }
                } else
                    return Typeface.createFromAsset(context.getAssets(), "default_light.otf");
            } else if (font.equalsIgnoreCase(FONT_TYPE_REGULAR)) {
                if (!defaultFont) {
                    if (typefaceMap.containsKey(FONT_TYPE_REGULAR)) {
                        return typefaceMap.get(FONT_TYPE_REGULAR);
                    } else {
                        return Typeface.createFromAsset(context.getAssets(), "default_regular.otf");
                    }
                } else
                    return Typeface.createFromAsset(context.getAssets(), "default_regular.otf");
            } else if (font.equalsIgnoreCase(FONT_TYPE_SEMI_BOLD)) {
                if (!defaultFont) {
                    if (typefaceMap.containsKey(FONT_TYPE_SEMI_BOLD)) {
                        return typefaceMap.get(FONT_TYPE_SEMI_BOLD);
                    } else {
                        return Typeface.createFromAsset(context.getAssets(), "default_semibold.otf");
                    }
                } else
                    return Typeface.createFromAsset(context.getAssets(), "default_semibold.otf");
            } else if (font.equalsIgnoreCase(FONT_TYPE_BOLD)) {
                if (!defaultFont) {
                    if (typefaceMap.containsKey(FONT_TYPE_BOLD)) {
                        return typefaceMap.get(FONT_TYPE_BOLD);
                    } else {
                        return Typeface.createFromAsset(context.getAssets(), "default_bold.otf");
                    }
                } else
                    return Typeface.createFromAsset(context.getAssets(), "default_bold.otf");
            }
        }
        return Typeface.createFromAsset(context.getAssets(), "default_regular.otf");
    }

    /**
     * Counts whole years from the stored date to the device's current date. A timestamp in the
     * future gives "0".
     */
    public static String getDisplayedAgeFromTimestamp(long appBirthdateTimestamp) {
        Calendar appBirthdate = Calendar.getInstance();
        appBirthdate.setTimeInMillis(appBirthdateTimestamp);
        Calendar today = Calendar.getInstance();
        int diffYears = today.get(Calendar.YEAR) - appBirthdate.get(Calendar.YEAR);
        // One year is taken off if this year's birthday has not come yet. For example, born 15
        // March 2000 and today 10 March 2024 gives 24, then 23.
        if (today.get(Calendar.MONTH) < appBirthdate.get(Calendar.MONTH) || (today.get(Calendar.MONTH) == appBirthdate.get(Calendar.MONTH) && today.get(Calendar.DAY_OF_MONTH) < appBirthdate.get(Calendar.DAY_OF_MONTH))) {
            diffYears = diffYears - 1;
        }
        if (diffYears < 0) {
            diffYears = 0;
        }
        return String.valueOf(diffYears);
    }

    public static double calculateKgToLbs(double kgWeight, boolean isAppRound) {
        if (isAppRound) {
            // Rounds to the nearest half pound: 70 kg becomes 154.3234 lb, times 2 is 308.6468,
            // which rounds to 309, and half of that is 154.5.
            double r = Math.round(kgWeight * 2.20462 * 2) / 2f;
            return r;
        }
        return kgWeight * 2.20462;
    }

    public static double calculateLbsToKg(double lbsWeight, boolean isAppRound) {
        if (isAppRound) {
            // The same half-unit rounding in kilograms: 150 lb becomes 68.0388 kg, times 2 rounds
            // to 136, so the result is 68.0.
            double r = Math.round(lbsWeight * 0.453592 * 2) / 2f;
            return r;
        } else {
            return lbsWeight * 0.453592;
        }
    }

    public static int[] calculateCmToFoot(double heightInCm) {
        // Rounds to whole inches first, then splits them: 180 cm is 70.87 in, which rounds to 71,
        // giving 5 ft 11 in. Feet are capped at 8.
        int totalInches = (int) Math.round((heightInCm) / 2.54);
        int feet = totalInches / 12;
        int inches = totalInches % 12;
        if (feet > 8) {
            feet = 8;
        }
        if (inches > 11) {
            inches = 11;
        }
        return new int[]{feet, inches};
    }

    public static double calculateFootToCm(double feet, double inch, boolean isAppRound) {
        if (isAppRound) {
            // Rounds to the nearest half centimetre, then clamps the result to the range 120 to
            // 243. The unrounded branch below is not clamped.
            double r = Math.round((feet * 30.48 + inch * 2.54) * 2) / 2f;
            if (r > 243) {
                return 243;
            } else if (r < 120) {
                return 120;
            } else {
                return r;
            }
        } else {
            return feet * 30.48 + inch * 2.54;
        }
    }

    /**
     * Returns the shared cached array rather than a copy, so a caller that writes into it changes
     * the cached value.
     */
    public static int[] getRealScreenSize(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        if (screenMetrics == null || !configuration.equals(screenConfiguration)) {
            // Stores a copy, so a later change to the live Configuration object still fails the
            // equals check and forces a fresh measurement.
            screenConfiguration = new Configuration(configuration);
            int[] size = new int[2];
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            // getRealMetrics measures the full display, including areas taken by system bars.
            display.getRealMetrics(displayMetrics);
            size[0] = displayMetrics.widthPixels;
            size[1] = displayMetrics.heightPixels;
            screenMetrics = size;
        }
        return screenMetrics;
    }

    public static int dpToPix(Context context,int dps)
    {
        Resources r = context.getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        // Converts using densityDpi over the 160 dpi baseline: at 480 dpi the factor is 3.0, so 10
        // dp becomes 30 px. The cast truncates fractional pixels.
        float fpixels = metrics.densityDpi / 160f;
        return (int) (dps * fpixels);
    }

    public static int pixToDp(Context context,int pixs)
    {
        Resources r = context.getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        float fpixels = metrics.densityDpi / 160f;
        // The inverse of dpToPix, also truncating: 31 px at 480 dpi gives 10 dp.
        return (int)(pixs/fpixels);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as available.
        return (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());
    }

    public static void showProgressDialog(Context context) {
        AppProgressDialog.show(context);
    }

    public static void hideProgressDialog() {
        AppProgressDialog.dismiss();
    }


    public static Boolean isValidArrayListAndHasValue(ArrayList list) {
        if (list != null && list.size() > 0) {
            return true;
        }
        return false;
    }

    public static Boolean isValidMapAndHasValue(Map map) {
        if (map != null && map.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Any non-String object, including a CharSequence, gives false.
     */
    public static Boolean isValidStringAndHasValue(Object obj) {
        return obj != null && obj instanceof String && !((String) obj).isEmpty();
    }

    public static final int FIT = 1;

    public static final int CROP = 2;

    public static final String FONT_TYPE_BOLD = "Bold";
    public static final String FONT_TYPE_SEMI_BOLD = "Semi_Bold";
    public static final String FONT_TYPE_REGULAR = "Regular";
    public static final String FONT_TYPE_LIGHT = "Light";



    /**
     * Limits scalingLogic parameters to FIT or CROP at compile time. FIT keeps the whole source
     * and shrinks one output side to keep its aspect ratio, while CROP fills the full output size
     * by cutting the centre of the source.
     */
    @IntDef({FIT, CROP})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ScalingLogic {}

    /**
     * Returns null for a null input. The drawn result is compressed in the given format and
     * quality and decoded back, so the returned bitmap carries any loss that the compression
     * introduces.
     */
    public static Bitmap createScaledBitmap(Bitmap unscaledBitmap, int dstWidth, int dstHeight, @ScalingLogic int scalingLogic, Bitmap.CompressFormat format, int quality) {
        if (unscaledBitmap == null) {
            return null;
        }
        Rect srcRect = calculateSrcRect(unscaledBitmap.getWidth(), unscaledBitmap.getHeight(), dstWidth, dstHeight, scalingLogic);
        Rect dstRect = calculateDstRect(unscaledBitmap.getWidth(), unscaledBitmap.getHeight(), dstWidth, dstHeight, scalingLogic);
        Bitmap resultBitmap = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        // FILTER_BITMAP_FLAG asks for bilinear filtering when the source region is resized into
        // dstRect.
        canvas.drawBitmap(unscaledBitmap, srcRect, dstRect, new Paint(Paint.FILTER_BITMAP_FLAG));
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        resultBitmap.compress(format, quality, stream);
        return BitmapFactory.decodeStream(new ByteArrayInputStream(stream.toByteArray()));
    }
    /**
     * Decodes twice: the first pass reads only the image bounds into options, and the second
     * decodes pixels subsampled by a factor chosen from those bounds.
     */
    public static Bitmap decodeFile(String path, int dstWidth, int dstHeight, @ScalingLogic int scalingLogic) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // This must be reset to false, or the second decode would again return no bitmap.
        options.inJustDecodeBounds = false;
        options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, dstWidth, dstHeight, scalingLogic);
        Bitmap unscaledBitmap = BitmapFactory.decodeFile(path, options);
        return unscaledBitmap;
    }
    /**
     * For FIT, the side that limits the fit decides the factor; for CROP, the other side does. For
     * example, 400x200 into 100x100 gives 4 for FIT and 2 for CROP. If the source is smaller than
     * the target, integer division gives 0, which BitmapFactory treats as no subsampling.
     */
    public static int calculateSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight, @ScalingLogic int scalingLogic) {
        if (scalingLogic == FIT) {
            final float srcAspect = (float)srcWidth / (float)srcHeight;
            final float dstAspect = (float)dstWidth / (float)dstHeight;
            if (srcAspect > dstAspect) {
                return srcWidth / dstWidth;
            }
            else {
                return srcHeight / dstHeight;
            }
        }
        else {
            final float srcAspect = (float)srcWidth / (float)srcHeight;
            final float dstAspect = (float)dstWidth / (float)dstHeight;
            if (srcAspect > dstAspect) {
                return srcHeight / dstHeight;
            }
            else {
                return srcWidth / dstWidth;
            }
        }
    }
    public static Rect calculateSrcRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, @ScalingLogic int scalingLogic) {
        if (scalingLogic == CROP) {
            final float srcAspect = (float) srcWidth / (float) srcHeight;
            final float dstAspect = (float) dstWidth / (float) dstHeight;

            if (srcAspect > dstAspect) {
                // The source is wider than the target, so a full-height strip with the target's
                // aspect ratio is taken from the centre. For example, 400x200 into 100x100 gives a
                // width of 200 and Rect(100, 0, 300, 200).
                final int srcRectWidth = (int) (srcHeight * dstAspect);
                final int srcRectLeft = (srcWidth - srcRectWidth) / 2;
                return new Rect(srcRectLeft, 0, srcRectLeft + srcRectWidth, srcHeight);
            } else {
                // The source is taller than or equal in shape to the target, so a full-width band
                // centred vertically is taken instead.
                final int srcRectHeight = (int) (srcWidth / dstAspect);
                final int scrRectTop = (srcHeight - srcRectHeight) / 2;
                return new Rect(0, scrRectTop, srcWidth, scrRectTop + srcRectHeight);
            }
        } else {
            // FIT draws the whole source image.
            return new Rect(0, 0, srcWidth, srcHeight);
        }
    }

    public static Rect calculateDstRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, @ScalingLogic int scalingLogic) {
        if (scalingLogic == FIT) {
            final float srcAspect = (float)srcWidth / (float)srcHeight;
            final float dstAspect = (float)dstWidth / (float)dstHeight;
            // For example, 400x200 fitted into 100x100 becomes a 100x50 output, so the result
            // bitmap may be smaller than the requested size on one side.
            if (srcAspect > dstAspect) {
                return new Rect(0, 0, dstWidth, (int)(dstWidth / srcAspect));
            }
            else {
                return new Rect(0, 0, (int)(dstHeight * srcAspect), dstHeight);
            }
        }
        else {
            // CROP always fills the exact requested size.
            return new Rect(0, 0, dstWidth, dstHeight);
        }
    }
}
