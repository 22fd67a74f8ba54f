/*
 * A text view that takes its font either from the first attribute of its custom styleable or from
 * setFont, and loads that font from the app's assets. Loaded typefaces are kept in a static map
 * shared by all instances, so each font name is read from assets only once per process. Callers
 * may pass a name with or without the ".ttf" extension.
 */
package com.nortedex.running.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.collection.ArrayMap;

import com.nortedex.running.R;
import com.nortedex.running.helpers.RunningApplication;

public class RunningTextView extends androidx.appcompat.widget.AppCompatTextView {

    public static final String FONT_NAME_REGULAR = "gps_regular";
    public static final String FONT_NAME_BOLD = "gps_bold";
    public static final String FONT_NAME_BOLD_ITALIC = "gps_bold_italic";
    public static final String FONT_NAME_GPS_UPGRADE = "molot";

    /**
     * Cache keyed by the name as passed in, not by the asset file name, so "gps_bold" and
     * "gps_bold.ttf" are cached as separate entries.
     */
    private static ArrayMap<String, Typeface> mTypefaces = new ArrayMap<>();

    public RunningTextView(Context context) {
        this(context, null);
    }

    public RunningTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RunningTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public static Typeface getFont(String fontName) {

        if (mTypefaces.containsKey(fontName)) {
            return mTypefaces.get(fontName);
        } else {
            String newFontName = fontName;
            // Example: "molot" becomes "molot.ttf"; a name that already contains ".ttf" is used
            // unchanged.
            if (!fontName.contains(".ttf")) {
                newFontName = newFontName.concat(".ttf");
            }
            // Uses the application context, so a font can be loaded without a view instance.
            Typeface typeface = Typeface.createFromAsset(RunningApplication.getContext().getAssets(), newFontName);
            mTypefaces.put(fontName, typeface);
            return typeface;
        }
    }

    private void init(AttributeSet attrSet) {
        // Skipped in the layout editor preview, and when the view is built in code without
        // attributes.
        if (attrSet != null && !isInEditMode()) {
            TypedArray ta = getContext().getTheme().obtainStyledAttributes(attrSet, R.styleable.RunningTextView, 0, 0);
            try {
                String fontName = ta.getString(0);
                setFont(fontName);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // Recycling in finally returns the TypedArray even when loading the font throws.
                ta.recycle();
            }
        }
    }

    public void setFont(String fontName){
        // A null or empty name leaves the current typeface unchanged.
        if(!TextUtils.isEmpty(fontName)) {
            Typeface typeface = getFont(fontName);
            setTypeface(typeface);
        }
    }
}
