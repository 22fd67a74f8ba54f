/*
 * A TextView that draws its text in a font file from the app's assets, chosen by the fontName XML
 * attribute or by setFont. Loaded Typefaces go into a static map shared by every instance, so each
 * name is read from assets once per process. All constructors lead to the three-argument one,
 * which skips font loading in the layout editor.
 */
package com.nortedex.f22share.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.nortedex.f22share.R;

/**
 * ShareTextview is a custom TextView with support for fonts located
 * in the assets folder.
 */
public class ShareTextView extends TextView{
    public static final String FONT_1  = "Lato-Regular";
    public static final String FONT_2  = "Lato-Light";
    public static final String FONT_3  = "futuramc";
    public static final String FONT_4  = "NeoSans";
    public static final String FONT_5  = "Exo2-Regular";
    public static final String FONT_5_B  = "Exo2-Bold";
    public static final String FONT_6  = "Helvetica_LT_107_Extra_Black_Condensed";
    public static final String FONT_7  = "Assistant-Regular";
    public static final String FONT_8  = "futurxkc";
    public static final String FONT_9  = "Marvel-Regular";
    public static final String FONT_10 = "BOYCOTT_";
    public static final String FONT_11  = "lobster-two.bold-italic";
    public static final String FONT_12  = "Antonio-Regular";
    public static final String FONT_13  = "HelveticaNeueLight";
    public static final String FONT_14  = "HelveticaNeueMed";


    /**
     * Keyed by the name exactly as passed, so "Lato-Light" and "Lato-Light.ttf" get separate
     * entries even though both load the same file.
     */
    private static ArrayMap<String, Typeface> mTypefaces = new ArrayMap<>();

    public ShareTextView(Context context) {
        this(context, null);
    }

    public ShareTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShareTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // isInEditMode is true in the layout preview, where asset fonts are not loaded and the
        // default typeface shows.
        if(!isInEditMode()) {
            init(attrs);
        }

    }

    /**
     * Returns the cached Typeface, or builds the file name and loads it. For example, "Lato-Light"
     * becomes "Lato-Light.ttf". A name containing ".ttf" anywhere is used unchanged. If the asset
     * is missing, createFromAsset throws and nothing is cached.
     */
    public static Typeface getFont(Context context, String fontName){
        if(mTypefaces.containsKey(fontName)){
            return mTypefaces.get(fontName);
        }else{
            String fontFile = fontName;

            if(!fontName.contains(".ttf")){
                fontFile += ".ttf";
            }
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontFile);
            mTypefaces.put(fontName, typeface);
            return typeface;
        }
    }
    /**
     * Init method, gets the font name attribute specified in the XML.
     * Extract the typeface and sets it.
     * @param attrs - XML attributes
     */
    private void init(AttributeSet attrs){
        // Views built in code pass no attributes, so they keep the default typeface.
        if(attrs == null) return;

        TypedArray a = getContext().getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.ShareTextView,
                0, 0);
        try{
            String fontName = a.getString(R.styleable.ShareTextView_fontName);
            this.setFont(fontName);
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            // Recycled in finally so the TypedArray is released even when loading the font fails.
            a.recycle();
        }
    }

    /**
     * Sets the specified fontName as the text's type face.
     * @param fontName - font name to be set.
     */
    public void setFont(String fontName){
        // Null or empty names leave the current typeface in place.
        if(!TextUtils.isEmpty(fontName)){
            Typeface font = getFont(getContext(), fontName);
            this.setTypeface(font);
        }
    }


}
