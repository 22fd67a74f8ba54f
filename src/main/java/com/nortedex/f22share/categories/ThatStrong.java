/*
 * Builds a share image for large lifted weight, offered only when the weight is at least 3000.
 * init picks three backgrounds from one of four weight bands and builds the stats layouts:
 * weight/reps/time when reps and duration exist, plus weight only and none. setCanvas must run
 * before setElement, setStats or generateImage, because it creates the inner generator that reads
 * the selections. Unlike the other categories, the parcel path also saves the selected background
 * and stats, restoring them after init has reset both.
 */
package com.nortedex.f22share.categories;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.nortedex.f22share.R;
import com.nortedex.f22share.Utils;
import com.nortedex.f22share.callbacks.OnElementsReadyListener;
import com.nortedex.f22share.model.Element;
import com.nortedex.f22share.model.ParamsObject;

import java.util.ArrayList;
import java.util.List;

public class ThatStrong extends AbstractCategory implements IStatsable, IElement {

    public final static Parcelable.Creator<ThatStrong> CREATOR = new Parcelable.Creator<ThatStrong>() {

        @Override
        public ThatStrong createFromParcel(Parcel source) {
            return new ThatStrong(source);
        }

        @Override
        public ThatStrong[] newArray(int size) {
            return new ThatStrong[size];
        }

    };
    private Element[] mElements;
    private int[] mStatsOptions;
    private int selectedStats;
    private int selectedElementID;

    /**
     * Reads in writeToParcel's order; init runs after the workout values are set so it picks the
     * right band, and the saved selections then override its defaults.
     */
    private ThatStrong(Parcel parcel) {
        super(parcel);
        paramsObject.setWeight(parcel.readDouble());
        paramsObject.setReps(parcel.readInt());
        paramsObject.setDurationInMillis(parcel.readLong());
        paramsObject.setIsMeasurementUnitMetric(parcel.readInt() == 1);
        init();
        selectedElementID = parcel.readInt();
        selectedStats = parcel.readInt();
    }

    /**
     * When shouldAppear is false, init is skipped and the element and stats arrays stay null, so
     * the other methods need shouldAppear to be true.
     */
    public ThatStrong(ParamsObject paramsObject) {
        super(paramsObject);
        if (shouldAppear()) {
            init();
        }
    }

    /**
     * Returns null when no background has the selected ID; generateImage checks for this.
     */
    private Element getSelectedElement() {
        for (Element element : mElements) {
            if (element.getElementID() == selectedElementID) {
                return element;
            }
        }
        return null;
    }

    /**
     * Weight bands: below 5500 gives IDs 1–3, below 8000 gives 4–6, below 12000 gives 7–9,
     * otherwise 10–12. Example: weight 6000 fails the first test and passes the second, giving 4,
     * 5 and 6.
     */
    private void init() {
        mElements = new Element[3];
        Element element1 = new Element();
        Element element2 = new Element();
        Element element3 = new Element();

        /*
          The backgrounds are divided into groups according to the amount of weight.
         */

        if (paramsObject.getWeight() < 5500) {
            element1.setElementID(1);
            element1.setPathToThumbnail("thatstrong_thumb_bg1");

            element2.setElementID(2);
            element2.setPathToThumbnail("thatstrong_thumb_bg2");

            element3.setElementID(3);
            element3.setPathToThumbnail("thatstrong_thumb_bg3");
        } else if (paramsObject.getWeight() < 8000) {

            element1.setElementID(4);
            element1.setPathToThumbnail("thatstrong_thumb_bg4");

            element2.setElementID(5);
            element2.setPathToThumbnail("thatstrong_thumb_bg5");

            element3.setElementID(6);
            element3.setPathToThumbnail("thatstrong_thumb_bg6");
        } else if (paramsObject.getWeight() < 12000) {

            element1.setElementID(7);
            element1.setPathToThumbnail("thatstrong_thumb_bg7");

            element2.setElementID(8);
            element2.setPathToThumbnail("thatstrong_thumb_bg8");

            element3.setElementID(9);
            element3.setPathToThumbnail("thatstrong_thumb_bg9");
        } else {
            element1.setElementID(10);
            element1.setPathToThumbnail("thatstrong_thumb_bg10");

            element2.setElementID(11);
            element2.setPathToThumbnail("thatstrong_thumb_bg11");

            element3.setElementID(12);
            element3.setPathToThumbnail("thatstrong_thumb_bg12");
        }

        // Defaults the selection to the lowest ID of the chosen band.
        selectedElementID = element1.getElementID();

        mElements[0] = element1;
        mElements[1] = element2;
        mElements[2] = element3;

        // Stats IDs: 5 weight/reps/time, 2 weight, 0 no stats
        List<Integer> statsOptionsList = new ArrayList<>();
        // Option 5 needs both reps and duration above zero. Options 2 and 0 are always added, so
        // the array holds two or three entries and index 0 below always exists.
        if (paramsObject.getReps() > 0 && paramsObject.getDurationInMillis() > 0) {
            statsOptionsList.add(5);
        }
        statsOptionsList.add(2);
        statsOptionsList.add(0);

        mStatsOptions = new int[statsOptionsList.size()];

        for (int i = 0; i < statsOptionsList.size(); i++) {
            mStatsOptions[i] = statsOptionsList.get(i);
        }
        selectedStats = mStatsOptions[0];
    }

    @Override
    public boolean shouldAppear() {
        // The same weight threshold also decides whether the public constructor runs init.
        return paramsObject.getWeight() >= 3000;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public Bitmap generateImage() {
        return mImageGenerator.generateImage();
    }

    @Override
    public String getCategoryName(Context context) {
        return context.getString(R.string.category_name_that_strong);
    }

    @Override
    public void getElementsAsync(OnElementsReadyListener onElementsReadyListener) {
        onElementsReadyListener.onElementsReady(mElements);
    }

    @Override
    public int getSelectedElementID() {
        return selectedElementID;
    }

    @Override
    public int getSelectedStatsID() {
        return selectedStats;
    }

    @Override
    public int[] getStatsOptions() {
        int[] array = new int[mStatsOptions.length];
        System.arraycopy(mStatsOptions, 0, array, 0, mStatsOptions.length);
        return array;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.bottom_bar_background);
    }

    @Override
    public Bitmap setCanvas(Context context) {
        mImageGenerator = new ThatStrongImageGenerator(context);
        return mImageGenerator.generateImage();
    }

    @Override
    public Bitmap setElement(int id) {
        // An ID outside the current band makes getSelectedElement return null, so the background
        // already drawn stays.
        selectedElementID = id;
        return mImageGenerator.generateImage();
    }

    @Override
    public Bitmap setStats(int id) {
        // Only listed IDs are accepted; any other returns null and keeps the current selection.
        for (int currentStat : mStatsOptions) {
            if (currentStat == id) {
                selectedStats = id;
                return generateImage();
            }

        }

        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the reads in the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeDouble(paramsObject.getWeight());
        dest.writeInt(paramsObject.getReps());
        dest.writeLong(paramsObject.getDurationInMillis());
        dest.writeInt(paramsObject.isMeasurementUnitMetric() ? 1 : 0);
        dest.writeInt(selectedElementID);
        dest.writeInt(selectedStats);
    }

    private class ThatStrongImageGenerator extends ImageGenerator {

        private TextView leftText;
        private TextView centerText;
        private TextView rightText;
        private LinearLayout statsContainer;

        ThatStrongImageGenerator(Context context) {
            super(context, R.layout.that_strong_layout, paramsObject.getAppName(), paramsObject.getAppLogoResourceID());
            // Views are looked up once and reused on every redraw.
            leftText = mainImage.findViewById(R.id.that_strong_left_text);
            centerText = mainImage.findViewById(R.id.that_strong_center_text);
            rightText = mainImage.findViewById(R.id.that_strong_right_text);
            statsContainer = (LinearLayout) mainImage.findViewById(R.id.frameLayout2);
        }

        @Override
        protected Bitmap generateImage() {
            Element element = getSelectedElement();
            if (element != null) {
                setImageBackground(element.getPathToThumbnail());
            }
            // The container is hidden and all texts cleared first, so stats option 0 draws no
            // stats at all.
            statsContainer.setVisibility(View.GONE);
            centerText.setText("");
            rightText.setText("");
            leftText.setText("");

            // Option 2 fills only the left text; option 5 fills all three texts.
            if (selectedStats == 2) {
                statsContainer.setVisibility(View.VISIBLE);
                leftText.setText(getTextForWeight());

            } else if (selectedStats == 5) {
                statsContainer.setVisibility(View.VISIBLE);
                leftText.setText(getTextForWeight());
                centerText.setText(getTextForReps());
                rightText.setText(getTextForDuration());
            }

            return super.generateImage();
        }

        SpannableString getTextForDuration() {
            // Uppercased so the unit matches the other values.
            String text = Utils.getDurationAsString(mainImage.getContext(), paramsObject.getDurationInMillis()).toUpperCase();

            // Takes the second space-separated token as the unit and needs at least one space in
            // the formatted text. The spans below cover the last unit-length characters, so the
            // unit must end the string.
            String unit = text.split(" ")[1];

            SpannableString ss = new SpannableString(text);
            // Shrink the unit text
            ss.setSpan(new RelativeSizeSpan(0.6f), text.length() - unit.length(), text.length(), 0);
            // Color the unit text
            ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mainImage.getContext(), R.color.yellow)), text.length() - unit.length(), text.length(), 0);
            return ss;
        }

        SpannableString getTextForWeight() {
            String unit = getString((paramsObject.isMeasurementUnitMetric() ? R.string.category_kg : R.string.category_lbs)).toUpperCase();
            // Example: if the formatter returns "6,000" and the unit is "KG", the text is "6,000
            // KG" (8 characters) and the spans cover characters 6 to 8.
            String text = Utils.getWeightAsString(paramsObject.getWeight(), paramsObject.isMeasurementUnitMetric()) + " " + unit;
            SpannableString ss = new SpannableString(text);
            // Shrink the unit text
            ss.setSpan(new RelativeSizeSpan(0.6f), text.length() - unit.length(), text.length(), 0);
            // Color the unit text
            ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mainImage.getContext(), R.color.yellow)), text.length() - unit.length(), text.length(), 0);
            return ss;
        }

        SpannableString getTextForReps() {
            String unit = getString(R.string.category_reps).toUpperCase();
            // The raw reps count is used here, not the reps formatter used in other categories.
            // Example: 12 reps with the unit "REPS" gives "12 REPS", with spans over characters 3
            // to 7.
            String text = paramsObject.getReps() + " " + unit;
            SpannableString ss = new SpannableString(text);
            // Shrink the unit text
            ss.setSpan(new RelativeSizeSpan(0.6f), text.length() - unit.length(), text.length(), 0);
            // Color the unit text
            ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mainImage.getContext(), R.color.yellow)), text.length() - unit.length(), text.length(), 0);
            return ss;
        }

    }
}
