package com.nortedex.f22share.categories;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortedex.f22share.R;

/**
 * Inflates a category's layout and renders it to a square bitmap of IMAGE_SIZE pixels.
 * The layout is inflated in the constructor, so subclasses may look up views at once.
 */
public abstract class ImageGenerator {

    public static final int IMAGE_SIZE = 1080;

    protected View mainImage;

    public ImageGenerator(Context context, int layoutRes, String appName, int appLogoRes) {
        mainImage = LayoutInflater.from(context).inflate(layoutRes, null);

        ((TextView) mainImage.findViewById(R.id.share_image_app_name)).setText(appName);
        ((ImageView) mainImage.findViewById(R.id.share_image_app_logo)).setImageResource(appLogoRes);
    }

    String getString(int resId) {
        return mainImage.getContext().getString(resId);
    }

    /**
     * Sets the drawable with the given name as the image's background.
     */
    void setImageBackground(String drawableName) {
        Context context = mainImage.getContext();
        int resId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
        if (resId != 0) mainImage.setBackgroundResource(resId);
    }

    protected Bitmap generateImage() {
        int spec = View.MeasureSpec.makeMeasureSpec(IMAGE_SIZE, View.MeasureSpec.EXACTLY);
        mainImage.measure(spec, spec);
        mainImage.layout(0, 0, IMAGE_SIZE, IMAGE_SIZE);
        Bitmap bitmap = Bitmap.createBitmap(IMAGE_SIZE, IMAGE_SIZE, Bitmap.Config.ARGB_8888);
        mainImage.draw(new Canvas(bitmap));
        return bitmap;
    }
}
