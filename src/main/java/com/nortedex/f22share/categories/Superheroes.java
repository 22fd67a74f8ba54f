/*
 * Builds a shareable workout image with a superhero-style background and up to three title/value
 * rows of workout stats. The constructors fill six background elements and a list of stat layouts
 * allowed by the values in paramsObject, then select the first of each. setCanvas must run before
 * setElement, setStats or generateImage, because it creates the inner generator that reads the
 * selected element and stats whenever it draws. The parcel path saves only the superclass data and
 * the workout values, then reruns init, so a restored instance starts again on the first
 * background and the first stats option.
 */
package com.nortedex.f22share.categories;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.TextView;

import com.nortedex.f22share.R;
import com.nortedex.f22share.Utils;
import com.nortedex.f22share.callbacks.OnElementsReadyListener;
import com.nortedex.f22share.model.Element;
import com.nortedex.f22share.model.ParamsObject;

import java.util.ArrayList;
import java.util.List;

public class Superheroes extends AbstractCategory implements IElement, IStatsable {

    /**
     * Restores an instance through the private Parcel constructor, which reads the values in the
     * order writeToParcel writes them.
     */
    public static final Parcelable.Creator<Superheroes> CREATOR = new Parcelable.Creator<Superheroes>() {
        @Override
        public Superheroes createFromParcel(Parcel in) {
            return new Superheroes(in);
        }

        @Override
        public Superheroes[] newArray(int size) {
            return new Superheroes[size];
        }
    };
    private Element[] mElements;
    /**
     * Matched against Element IDs in getSelectedElement; init sets it to 1.
     */
    private int selectedElementID;
    /**
     * Stays 0 when init finds no qualifying option, and generateImage then leaves every row blank.
     */
    private int selectedStats;
    /**
     * Stats IDs offered to the user, in preference order; the first one becomes the default
     * selection.
     */
    private int[] mStatsOptions;

    public Superheroes(ParamsObject paramsObject) {
        super(paramsObject);
        init();
    }

    /**
     * Runs after paramsObject is set, because the stats options depend on its workout values.
     */
    private void init() {
        mElements = new Element[6];
        Element element1 = new Element();
        element1.setElementID(1);
        element1.setPathToThumbnail("superhero_thumb_bg1");

        Element element2 = new Element();
        element2.setElementID(2);
        element2.setPathToThumbnail("superhero_thumb_bg2");

        Element element3 = new Element();
        element3.setElementID(3);
        element3.setPathToThumbnail("superhero_thumb_bg3");

        Element element4 = new Element();
        element4.setElementID(4);
        element4.setPathToThumbnail("superhero_thumb_bg4");

        Element element5 = new Element();
        element5.setElementID(5);
        element5.setPathToThumbnail("superhero_thumb_bg5");

        Element element6 = new Element();
        element6.setElementID(6);
        element6.setPathToThumbnail("superhero_thumb_bg6");

        selectedElementID = element1.getElementID();
        mElements[0] = element1;
        mElements[1] = element2;
        mElements[2] = element3;
        mElements[3] = element4;
        mElements[4] = element5;
        mElements[5] = element6;

        // Combined layouts are added before their single-value forms so they win as the default.
        // Example: distance 5.0, duration and calories above zero, no weight or reps gives [4, 1]
        // and selects 4. A distance of 0.05 is below 0.1, so it adds neither 4 nor 1.
        List<Integer> statsOptionsList = new ArrayList<>();

        // Stats IDs: 1 distance, 2 weight, 3 reps, 4 time/distance/calories, 5 weight/reps/time
        if (paramsObject.getDurationInMillis() > 0 && paramsObject.getDistanceInLongUnits() >= 0.1 && paramsObject.getCalories() > 0) {
            statsOptionsList.add(4);
        }
        if (paramsObject.getDistanceInLongUnits() >= 0.1) {
            statsOptionsList.add(1);
        }
        if (paramsObject.getWeight() >= 0.1 && paramsObject.getReps() > 0 && paramsObject.getDurationInMillis() > 0) {
            statsOptionsList.add(5);
        }
        if (paramsObject.getWeight() >= 0.1) {
            statsOptionsList.add(2);
        }
        if (paramsObject.getReps() > 0) {
            statsOptionsList.add(3);
        }

        mStatsOptions = new int[statsOptionsList.size()];

        for (int i = 0; i < statsOptionsList.size(); i++) {
            mStatsOptions[i] = statsOptionsList.get(i);
        }
        // With an empty list, selectedStats keeps its default of 0.
        if (mStatsOptions.length > 0) {
            selectedStats = mStatsOptions[0];
        }
    }

    @Override
    public boolean shouldAppear() {
        // Shown unless the superclass exclusion check lists this class.
        return !isExcluded(Superheroes.class);
    }


    @Override
    public Bitmap generateImage() {
        // Needs setCanvas to have created the generator first.
        return mImageGenerator.generateImage();
    }

    @Override
    public String getCategoryName(Context context) {
        return context.getString(R.string.category_name_superheroes);
    }

    @Override
    public Bitmap setCanvas(Context context) {
        // Each call builds a fresh generator for the given context, replacing the previous one,
        // and draws once with the current selection.
        mImageGenerator = new SuperImageGenerator(context);
        return mImageGenerator.generateImage();
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.bottom_bar_background);
    }

    @Override
    public void getElementsAsync(OnElementsReadyListener onElementsReadyListener) {
        // Hands the elements to the listener at once on the calling thread, before returning.
        onElementsReadyListener.onElementsReady(mElements);
    }

    @Override
    public Bitmap setElement(int elementID) {
        // Any ID is stored; an unknown ID is drawn with the first background through
        // getSelectedElement's fallback.
        selectedElementID = elementID;
        return mImageGenerator.generateImage();
    }

    @Override
    public int getSelectedElementID() {
        return selectedElementID;
    }

    @Override
    public int[] getStatsOptions() {
        // Returns a copy so callers cannot change the stored options.
        int[] array = new int[mStatsOptions.length];
        System.arraycopy(mStatsOptions, 0, array, 0, mStatsOptions.length);
        return array;
    }

    @Override
    public Bitmap setStats(int stats) {
        // Only IDs in mStatsOptions are accepted. Example: with options [5, 2, 3], setStats(1)
        // returns null and the selection stays as it was.
        for (int currentStat : mStatsOptions) {
            if (currentStat == stats) {
                selectedStats = stats;
                return generateImage();
            }
        }

        return null;
    }
    @Override
    public int getSelectedStatsID() {
        return selectedStats;
    }

    /**
     * Linear search by ID, falling back to the first background when nothing matches.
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
        dest.writeDouble(paramsObject.getDistanceInLongUnits());
        dest.writeInt(paramsObject.getCalories());
        dest.writeInt(paramsObject.isMeasurementUnitMetric() ? 1 : 0);
    }

    /**
     * Rebuilds paramsObject before init so the stats options are recomputed from the restored
     * values.
     */
    private Superheroes(Parcel in) {
        super(in);
        paramsObject.setWeight(in.readDouble());
        paramsObject.setReps(in.readInt());
        paramsObject.setDurationInMillis(in.readLong());
        paramsObject.setDistanceInLongUnits(in.readDouble());
        paramsObject.setCalories(in.readInt());
        paramsObject.setIsMeasurementUnitMetric(in.readInt() == 1);
        init();
    }

    private class SuperImageGenerator extends ImageGenerator {

        private TextView topTitle;
        private TextView topValue;
        private TextView middleTitle;
        private TextView middleValue;
        private TextView bottomTitle;
        private TextView bottomValue;

        SuperImageGenerator(Context canvas) {
            super(canvas, R.layout.superheroes_layout, paramsObject.getAppName(), paramsObject.getAppLogoResourceID());
            // Views are looked up once and reused on every redraw.
            topTitle = mainImage.findViewById(R.id.superheroes_top_title);
            topValue = mainImage.findViewById(R.id.superheroes_top_value);

            middleTitle = mainImage.findViewById(R.id.superheroes_middle_title);
            middleValue = mainImage.findViewById(R.id.superheroes_middle_value);

            bottomTitle = mainImage.findViewById(R.id.superheroes_bottom_title);
            bottomValue = mainImage.findViewById(R.id.superheroes_bottom_value);
        }

        @Override
        protected Bitmap generateImage() {

            setImageBackground((getSelectedElement().getPathToThumbnail()));


            // All rows are cleared first so a layout with fewer rows does not keep text from the
            // one drawn before it.
            topTitle.setText("");
            topValue.setText("");
            middleTitle.setText("");
            middleValue.setText("");
            bottomTitle.setText("");
            bottomValue.setText("");


            // Maps the stats ID to rows: 1 distance, 4 distance/calories/time, 3 reps, 2 weight, 5
            // weight/reps/time.
            if (selectedStats == 1) {

                topTitle.setText(R.string.category_i_ran);
                topValue.setText(getTextForDistance());

            } else if (selectedStats == 4) {

                topTitle.setText(R.string.category_i_ran);
                topValue.setText(getTextForDistance());

                middleTitle.setText(R.string.category_burned);
                middleValue.setText(getTextForCalories());

                bottomTitle.setText(R.string.category_time);
                bottomValue.setText(getTextForDuration());

            } else if (selectedStats == 3) {

                topTitle.setText(R.string.category_reps);
                topValue.setText(Utils.getRepsAsString(paramsObject.getReps()));

            } else if (selectedStats == 2) {

                topTitle.setText(R.string.category_i_lifted);
                topValue.setText(getTextForWeight());

            } else if (selectedStats == 5) {

                topTitle.setText(R.string.category_i_lifted);
                topValue.setText(getTextForWeight());

                middleTitle.setText(R.string.category_reps);
                middleValue.setText(Utils.getRepsAsString(paramsObject.getReps()));

                bottomTitle.setText(R.string.category_time);
                bottomValue.setText(getTextForDuration());
            }

            return super.generateImage();
        }

        String getTextForDistance() {
            // Picks the km or mi label from the measurement-unit flag and appends it after a
            // space.
            String unit = (paramsObject.isMeasurementUnitMetric() ? mainImage.getContext().getString(R.string.category_km) : mainImage.getContext().getString(R.string.category_mi));
            return Utils.getTextForDistance(paramsObject.getDistanceInLongUnits()) + " " + unit;
        }

        String getTextForDuration() {
            return Utils.getDurationAsString(mainImage.getContext(), paramsObject.getDurationInMillis());
        }

        String getTextForWeight() {
            // Chooses the kg or lbs resource to match the unit flag, which is also passed to the
            // weight formatter.
            int unit = (paramsObject.isMeasurementUnitMetric() ? R.string.category_kg : R.string.category_lbs);
            return Utils.getWeightAsString(paramsObject.getWeight(), paramsObject.isMeasurementUnitMetric()) + " " + getString(unit);
        }

        String getTextForCalories() {
            String unit = getString(R.string.category_cal);
            return Utils.getCaloriesAsString(paramsObject.getCalories()) + " " + unit;
        }

    }
}
