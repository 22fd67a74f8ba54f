/*
 * Builds a share image from one of six backgrounds and a single block of text. The text is chosen
 * each time the image is drawn: the user's text from setText, else the text supplied by the app in
 * paramsObject, else a localized default. setCanvas must run before setElement, setText or
 * generateImage, because it creates the inner generator that does the drawing. The parcel path
 * also saves the user text and the selected background.
 */
package com.nortedex.f22share.categories;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.TextView;

import com.nortedex.f22share.R;
import com.nortedex.f22share.callbacks.OnElementsReadyListener;
import com.nortedex.f22share.model.Element;
import com.nortedex.f22share.model.ParamsObject;

public class TextCategory extends AbstractCategory implements ITextable, IElement {

    public static final Parcelable.Creator<TextCategory> CREATOR = new Parcelable.Creator<TextCategory>() {

        @Override
        public TextCategory createFromParcel(Parcel in) {
            return new TextCategory(in);
        }

        @Override
        public TextCategory[] newArray(int size) {
            return new TextCategory[size];
        }
    };
    /**
     * Six backgrounds with IDs 1 to 6, built by init.
     */
    Element[] mElements;
    ImageGenerator mImageGenerator;
    private int selectedElementID;
    /**
     * Null until setText is called, which makes the drawn text fall back to the app text or the
     * default.
     */
    private String userText;

    public TextCategory(ParamsObject paramsObject) {
        super(paramsObject);
        // shouldAppear always returns true, so init always runs here.
        if (shouldAppear()) {
            init();
        }
    }

    private void init() {
        mElements = new Element[6];
        Element element1 = new Element();
        Element element2 = new Element();
        Element element3 = new Element();
        Element element4 = new Element();
        Element element5 = new Element();
        Element element6 = new Element();

        element1.setElementID(1);
        element1.setPathToThumbnail("text_thumb_bg1");

        element2.setElementID(2);
        element2.setPathToThumbnail("text_thumb_bg2");

        element3.setElementID(3);
        element3.setPathToThumbnail("text_thumb_bg3");

        element4.setElementID(4);
        element4.setPathToThumbnail("text_thumb_bg4");

        element5.setElementID(5);
        element5.setPathToThumbnail("text_thumb_bg5");

        element6.setElementID(6);
        element6.setPathToThumbnail("text_thumb_bg6");

        // Defaults the selection to the first background.
        selectedElementID = element1.getElementID();

        mElements[0] = element1;
        mElements[1] = element2;
        mElements[2] = element3;
        mElements[3] = element4;
        mElements[4] = element5;
        mElements[5] = element6;
    }

    @Override
    public boolean shouldAppear() {
        return true;
    }

    @Override
    public Bitmap generateImage() {
        return mImageGenerator.generateImage();
    }


    @Override
    public String getCategoryName(Context context) {
        return context.getString(R.string.category_name_text);
    }

    @Override
    public Bitmap setCanvas(Context context) {
        mImageGenerator = new TextImageGenerator(context);
        return mImageGenerator.generateImage();
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.bottom_bar_background);
    }

    @Override
    public void getElementsAsync(OnElementsReadyListener onElementsReadyListener) {
        onElementsReadyListener.onElementsReady(mElements);
    }

    @Override
    public Bitmap setElement(int elementID) {
        selectedElementID = elementID;
        return mImageGenerator.generateImage();
    }

    @Override
    public int getSelectedElementID() {
        return selectedElementID;
    }

    /**
     * Linear search by ID, falling back to the first background when no ID matches.
     */
    private Element getSelectedElement() {
        for (Element element : mElements) {
            if (element.getElementID() == selectedElementID) {
                return element;
            }
        }
        return mElements[0];
    }

    @Override
    public int getTextableCharLimit() {
        // Reports a fixed limit of 130; setText itself stores text of any length.
        return 130;
    }

    @Override
    public String getDefaultText(Context context) {
        return context.getString(R.string.share_with_friends_place_your_text_here);
    }

    @Override
    public Bitmap setText(String text) {
        // Null or empty text is stored too, and the next draw then falls back to the app text or
        // the default.
        userText = text;
        return mImageGenerator.generateImage();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the reads in the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeDouble(paramsObject.getWeight());
        dest.writeInt(paramsObject.getReps());
        dest.writeLong(paramsObject.getDurationInMillis());
        dest.writeString(paramsObject.getTextFromApp());
        dest.writeString(userText);
        dest.writeInt(selectedElementID);
    }

    private TextCategory(Parcel in) {
        super(in);
        paramsObject.setWeight(in.readDouble());
        paramsObject.setReps(in.readInt());
        paramsObject.setDurationInMillis(in.readLong());
        paramsObject.setTextFromApp(in.readString());
        userText = in.readString();
        // init resets selectedElementID to 1, so the saved ID is read only after it.
        init();
        selectedElementID = in.readInt();
    }

    private class TextImageGenerator extends ImageGenerator {

        TextView textArea;

        TextImageGenerator(Context context) {
            super(context, R.layout.text_layout, paramsObject.getAppName(), paramsObject.getAppLogoResourceID());

            // The text view is looked up once and reused on every redraw.
            textArea = mainImage.findViewById(R.id.text_category_text_view);
        }

        @Override
        protected Bitmap generateImage() {

            setImageBackground((getSelectedElement().getPathToThumbnail()));

            // TextUtils.isEmpty treats null and an empty string alike, so either one falls through
            // to the next source.
            if (TextUtils.isEmpty(userText)) {
                if (TextUtils.isEmpty(paramsObject.getTextFromApp())) {
                    textArea.setText(getDefaultText(textArea.getContext()));
                } else {
                    textArea.setText(paramsObject.getTextFromApp());
                }
            } else {
                textArea.setText(userText);
            }

            return super.generateImage();
        }
    }
}
