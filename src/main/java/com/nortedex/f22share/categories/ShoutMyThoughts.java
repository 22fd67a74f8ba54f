/*
 * Renders a text post on one of six stock backgrounds, each with its own font and color, with
 * optional distance, duration and calories labels, as a bitmap through an inner layout generator.
 * init builds the element list and the stats options from the workout params. The inner generator
 * reads selectedElementID, userText and selectedStats on each render, so every setter stores its
 * value and then re-renders. setCanvas must run before any render, since it creates the generator.
 * Only the workout params cross a Parcel, so a restored instance starts from the init defaults for
 * element, text and stats.
 */
package com.nortedex.f22share.categories;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.nortedex.f22share.R;
import com.nortedex.f22share.Utils;
import com.nortedex.f22share.callbacks.OnElementsReadyListener;
import com.nortedex.f22share.model.Element;
import com.nortedex.f22share.model.LocationPoint;
import com.nortedex.f22share.model.ParamsObject;
import com.nortedex.f22share.views.ShareTextView;

import java.util.ArrayList;
import java.util.List;

public class ShoutMyThoughts extends AbstractCategory implements ITextable, IStatsable, IElement {

  /**
   * Element ids start at 1; getSelectedElement and setFontForSelectedElement match on these
   * values.
   */
  private static final int ELEMENT_ID_1 = 1;
  private static final int ELEMENT_ID_2 = 2;
  private static final int ELEMENT_ID_3 = 3;
  private static final int ELEMENT_ID_4 = 4;
  private static final int ELEMENT_ID_5 = 5;
  private static final int ELEMENT_ID_6 = 6;

  private Element[] mElements;
  private int selectedElementID;
  private String userText;
  private int selectedStats;
  /**
   * Available stats option ids, highest priority first and always ending in 0; built by init.
   */
  private int[] mStatsOptions;

  public static final Parcelable.Creator<ShoutMyThoughts> CREATOR = new Parcelable.Creator<ShoutMyThoughts>() {
    @Override
    public ShoutMyThoughts createFromParcel(final Parcel source) {
      return new ShoutMyThoughts(source);
    }

    @Override
    public ShoutMyThoughts[] newArray(final int size) {
      return new ShoutMyThoughts[size];
    }
  };

  /**
   * Reads in the order writeToParcel writes. init then always runs here, even when the route is
   * empty, which leaves only stats option 0.
   */
  private ShoutMyThoughts(final Parcel parcel) {
    super(parcel);
    final ParamsObject mParamsObject = paramsObject;

    mParamsObject.setWeight(parcel.readDouble());
    mParamsObject.setReps(parcel.readInt());
    mParamsObject.setDurationInMillis(parcel.readLong());
    mParamsObject.setDistanceInLongUnits(parcel.readDouble());
    mParamsObject.setCalories(parcel.readInt());

    final ArrayList<LocationPoint> points = new ArrayList<>();
    parcel.readTypedList(points, LocationPoint.CREATOR);
    mParamsObject.setRouteArray(points);

    mParamsObject.setIsMeasurementUnitMetric(parcel.readInt() == 1);

    init();
  }

  public ShoutMyThoughts(final ParamsObject object) {
    super(object);
    // With no route, init is skipped, so mElements and mStatsOptions stay null; shouldAppear
    // reports false for such params.
    if (shouldAppear()) {
      init();
    }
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
  public String getCategoryName(final Context context) {
    return context.getString(R.string.category_name_shout_my_thoughts);
  }

  @Override
  public String getDefaultText(final Context context) {
    return context.getString(R.string.share_your_thoughts);
  }

  @Override
  public void getElementsAsync(final OnElementsReadyListener onElementsReadyListener) {
    // Passes the array built by init directly, synchronously on the caller's thread.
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
    // The copy keeps the array that setStats checks against out of callers' hands.
    final int[] copyArr = new int[mStatsOptions.length];
    System.arraycopy(mStatsOptions, 0, copyArr, 0, mStatsOptions.length);
    return copyArr;
  }

  @Override
  public int getTextableCharLimit() {
    return 90;
  }

  @Override
  public String getTitle(final Context context) {
    return context.getString(R.string.bottom_bar_background);
  }

  @Override
  public Bitmap setCanvas(final Context context) {
    mImageGenerator = new ShoutMyThoughtsImageGenerator(context);
    return mImageGenerator.generateImage();
  }

  @Override
  public Bitmap setElement(final int id) {
    selectedElementID = id;
    return mImageGenerator.generateImage();
  }

  @Override
  public Bitmap setStats(final int id) {
    // An id that is not offered leaves selectedStats as is and returns null.
    for (int statsOption : mStatsOptions) {
      if (statsOption == id) {
        selectedStats = id;
        return generateImage();
      }
    }
    return null;
  }

  @Override
  public Bitmap setText(final String theText) {
    // Stored as given; an empty value is swapped for the default text at render time, not here.
    userText = theText;
    return mImageGenerator.generateImage();
  }

  @Override
  public boolean shouldAppear() {
    // True only for a non-null, non-empty route.
    return paramsObject.getRouteArray() != null && paramsObject.getRouteArray().size() > 0;
  }

  @Override
  public void writeToParcel(final Parcel dest, final int flags) {
    // Must mirror the Parcel constructor's read order field for field.
    super.writeToParcel(dest, flags);
    dest.writeDouble(paramsObject.getWeight());
    dest.writeInt(paramsObject.getReps());
    dest.writeLong(paramsObject.getDurationInMillis());
    dest.writeDouble(paramsObject.getDistanceInLongUnits());
    dest.writeInt(paramsObject.getCalories());
    dest.writeTypedList(paramsObject.getRouteArray());
    dest.writeInt(paramsObject.isMeasurementUnitMetric() ? 1 : 0);
  }

  private Element getSelectedElement() {
    // Falls back to the first element when selectedElementID matches none, so rendering always has
    // a background.
    for (Element mElement : mElements) {
      if (mElement.getElementID() == selectedElementID) {
        return mElement;
      }
    }
    return mElements[0];
  }

  private void init() {
    mElements = new Element[6];
    final Element element1 = new Element();
    element1.setElementID(ELEMENT_ID_1);
    // These strings are what generateImage passes to setImageBackground for the chosen element.
    element1.setPathToThumbnail("shoutmythoughts_thumb_bg1");

    final Element element2 = new Element();
    element2.setElementID(ELEMENT_ID_2);
    element2.setPathToThumbnail("shoutmythoughts_thumb_bg2");

    final Element element3 = new Element();
    element3.setElementID(ELEMENT_ID_3);
    element3.setPathToThumbnail("shoutmythoughts_thumb_bg3");

    final Element element4 = new Element();
    element4.setElementID(ELEMENT_ID_4);
    element4.setPathToThumbnail("shoutmythoughts_thumb_bg4");

    final Element element5 = new Element();
    element5.setElementID(ELEMENT_ID_5);
    element5.setPathToThumbnail("shoutmythoughts_thumb_bg5");

    final Element element6 = new Element();
    element6.setElementID(ELEMENT_ID_6);
    element6.setPathToThumbnail("shoutmythoughts_thumb_bg6");
    // Element 1 is the default selection.
    selectedElementID = element1.getElementID();

    mElements[0] = element1;
    mElements[1] = element2;
    mElements[2] = element3;
    mElements[3] = element4;
    mElements[4] = element5;
    mElements[5] = element6;

    // Stats option ids: 0 none, 1 distance, 4 distance + duration + calories
    final List<Integer> list = new ArrayList<>();
    // Distance-based options are offered only with a route; the inner route checks repeat this
    // outer one. Example: duration 1800000 ms, distance 5.2 and calories 300 with a route give [4,
    // 1, 0] with default 4; distance 0.05 gives [0].
    if (paramsObject.getRouteArray() != null && paramsObject.getRouteArray().size() > 0) {

      if (paramsObject.getDurationInMillis() > 0
              && paramsObject.getDistanceInLongUnits() >= 0.1
              && paramsObject.getCalories() > 0
              && paramsObject.getRouteArray() != null
              && paramsObject.getRouteArray().size() > 0) {
        list.add(4);
      }
      if (paramsObject.getDistanceInLongUnits() >= 0.1
              && paramsObject.getRouteArray() != null
              && paramsObject.getRouteArray().size() > 0) {
        list.add(1);
      }
    }
    // 0 is always appended, so mStatsOptions[0] below is always valid.
    list.add(0);

    mStatsOptions = new int[list.size()];
    for (int i = 0; i < list.size(); i++) {
      mStatsOptions[i] = list.get(i);
    }
    selectedStats = mStatsOptions[0];
  }

  private class ShoutMyThoughtsImageGenerator extends ImageGenerator {
    /**
     * Looked up after the superclass constructor has set mainImage, because field initializers run
     * after super returns.
     */
    ShareTextView textArea = (ShareTextView) mainImage.findViewById(R.id.shout_my_thoughts_text_area);
    private TextView leftText = (TextView) mainImage.findViewById(R.id.shout_my_thoughts_left_text);
    private TextView centerText = (TextView) mainImage.findViewById(R.id.shout_my_thoughts_center_text);
    private TextView rightText = (TextView) mainImage.findViewById(R.id.shout_my_thoughts_right_text);


    ShoutMyThoughtsImageGenerator(final Context context) {
      super(context, R.layout.shout_my_thoughts_layout, paramsObject.getAppName(), paramsObject.getAppLogoResourceID());
    }

    @Override
    protected Bitmap generateImage() {
      // Background, then font and color, follow the selected element; the text is set after the
      // font.
      final Element element = getSelectedElement();
      setImageBackground(element.getPathToThumbnail());
      setFontForSelectedElement(element);

      textArea.setText(TextUtils.isEmpty(userText) ? getDefaultText(textArea.getContext()) : userText);

      // All three labels are cleared first; option 0 leaves them blank, 1 fills the center with
      // distance, and 4 puts distance, duration and calories left to right.
      centerText.setText("");
      rightText.setText("");
      leftText.setText("");
      if (selectedStats == 1) {
        centerText.setText(getTextForDistance());
      }
      else if (selectedStats == 4) {
        leftText.setText(getTextForDistance());
        centerText.setText(getTextForDuration());
        rightText.setText(getTextForCalories());
      }

      return super.generateImage();
    }

    void setFontForSelectedElement(Element element) {
      // An id outside 1 to 6 matches no branch and keeps whatever font and color the view already
      // had.
      if (element.getElementID() == ELEMENT_ID_1) {
        textArea.setFont("BOYCOTT_");
        textArea.setTextColor(ContextCompat.getColor(textArea.getContext(), R.color.dark_turquoise));
      }

      else if (element.getElementID() == ELEMENT_ID_2) {
        textArea.setFont("lobster-two.bold-italic");
        textArea.setTextColor(ContextCompat.getColor(textArea.getContext(), R.color.azure));
      }

      else if (element.getElementID() == ELEMENT_ID_3) {
        textArea.setFont("Helvetica_LT_107_Extra_Black_Condensed");
        textArea.setTextColor(ContextCompat.getColor(textArea.getContext(), R.color.white));
      }

      else if (element.getElementID() == ELEMENT_ID_4) {
        textArea.setFont("lobster-two.bold-italic");
        textArea.setTextColor(ContextCompat.getColor(textArea.getContext(), R.color.white));
      }

      else if (element.getElementID() == ELEMENT_ID_5) {
        textArea.setFont("BOYCOTT_");
        textArea.setTextColor(ContextCompat.getColor(textArea.getContext(), R.color.dark_grey));
      }

      else if (element.getElementID() == ELEMENT_ID_6) {
        textArea.setFont("Helvetica_LT_107_Extra_Black_Condensed");
        textArea.setTextColor(ContextCompat.getColor(textArea.getContext(), R.color.white));
      }

    }

    /**
     * Returns a String to be placed on an imageView for current distance stat
     *
     * @return String representing current distance
     */
    SpannableString getTextForDistance() {
      final String unit = getString(paramsObject.isMeasurementUnitMetric() ? R.string.category_km : R.string.category_mi);

      final String textToShow = Utils.getTextForDistance(paramsObject.getDistanceInLongUnits()) + " " + unit;
      final SpannableString mSpannableString = new SpannableString(textToShow);
      // Shrinks just the unit suffix to 66% size. Example: "5.2 km" has length 6 and unit length
      // 2, so the span covers indices 4 to 6.
      mSpannableString.setSpan(new RelativeSizeSpan(.66f), textToShow.length() - unit.length(), textToShow.length(), 0);
      return mSpannableString;
    }

    /**
     * Returns a String to be placed on an imageView for current duration stat
     *
     * @return String representing current duration
     */
    SpannableString getTextForDuration() {
      final String durationAsString = Utils.getDurationAsString(this.mainImage.getContext(), paramsObject.getDurationInMillis());
      // Expects at least one space in the duration string, else spited[1] throws. The span covers
      // the last unit.length() characters, which is the second token only when there are exactly
      // two. Example: "45 min" gives unit "min" and a span over indices 3 to 6.
      final String[] spited = durationAsString.split(" ");
      final String unit = spited[1];
      final SpannableString mSpannableString = new SpannableString(durationAsString);

      mSpannableString.setSpan(new RelativeSizeSpan(.66f), durationAsString.length() - unit.length(), durationAsString.length(), 0);
      return mSpannableString;
    }

    /**
     * Returns a String to be placed on an imageView for current Calories stat
     *
     * @return String representing current Calories
     */
    SpannableString getTextForCalories() {
      final String categoryCal = getString(R.string.category_cal);
      final String textToShow = Utils.getCaloriesAsString(paramsObject.getCalories()) + " " + categoryCal;
      final SpannableString mSpannableString = new SpannableString(textToShow);
      // Same suffix shrink as for distance, applied to the calories label.
      mSpannableString.setSpan(new RelativeSizeSpan(.66f), textToShow.length() - categoryCal.length(), textToShow.length(), 0);
      return mSpannableString;
    }
  }
}
