/*
 * Puts the user's photo, filtered by one of six picks, behind a caption and up to three stat
 * labels, and renders the result as a bitmap through an inner layout generator.
 * applyAndSaveFilters must run first to write the six filtered thumbnails to cache, and
 * getElementsAsync then hands those paths out. setCanvas must run before generateImage,
 * setElement, setText or setStats, because it creates the generator and records the Context. The
 * selected filter, caption and stats option live in fields that the generator reads on every
 * render. writeToParcel and the private constructor carry these fields, plus the workout params,
 * across a Parcel in one fixed order.
 */
package com.nortedex.f22share.categories;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortedex.f22share.ImageFilter;
import com.nortedex.f22share.ImageUtils;
import com.nortedex.f22share.R;
import com.nortedex.f22share.Utils;
import com.nortedex.f22share.callbacks.OnElementsReadyListener;
import com.nortedex.f22share.model.Element;
import com.nortedex.f22share.model.LocationPoint;
import com.nortedex.f22share.model.ParamsObject;

import java.util.ArrayList;
import java.util.List;

public class PhotoFilter extends AbstractCategory implements IImageable,
                                                             ITextable,
                                                             IStatsable,
                                                             IElement {

  /**
   * Cache paths of the six filtered thumbnails, indexed by filter id 0 to 5; entries stay null
   * until applyAndSaveFilters writes them.
   */
  private String[] thumbsPaths = new String[6];
  private int selectedElementID;
  private String userText;
  private int selectedStats;
  /**
   * Set only by setCanvas; setText needs it to look up the default caption, so setCanvas has to
   * come first.
   */
  private Context mContext;
  /**
   * Stats option ids offered for these params, in priority order with 0 always last; init builds
   * it and its first entry becomes the default selection.
   */
  private int[] mStatsOptions;

  public static final Parcelable.Creator<PhotoFilter> CREATOR = new Parcelable.Creator<PhotoFilter>() {
    @Override
    public PhotoFilter createFromParcel(final Parcel source) {
      return new PhotoFilter(source);
    }

    @Override
    public PhotoFilter[] newArray(final int size) {
      return new PhotoFilter[size];
    }
  };

  /**
   * Reads fields in exactly the order writeToParcel writes them; changing either side alone shifts
   * every later read.
   */
  private PhotoFilter(final Parcel parcel) {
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

    // init runs before the selection fields are read so the restored selectedStats overrides the
    // default that init picks; swapping these steps would lose the saved choice.
    init();
    selectedElementID = parcel.readInt();
    userText = parcel.readString();
    selectedStats = parcel.readInt();
    thumbsPaths = parcel.createStringArray();
  }

  public PhotoFilter(final ParamsObject object) {
    super(object);
    init();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public Bitmap generateImage() {
    return mImageGenerator.generateImage();
  }

  private void init() {
    // Stats option ids: 0 none, 1 distance, 2 weight, 3 reps,
    // 4 distance + calories + duration, 5 weight + reps + duration
    final List<Integer> list = new ArrayList<>();

    // Checks go from the richest combination down, so the order of adds is the priority order.
    // Example: weight 20, reps 10, duration 60000 ms and distance 0 give [5, 2, 3, 0] with default
    // 5; weight 0.05 with nothing else gives only [0].
    if (paramsObject.getWeight() >= 0.1 && paramsObject.getReps() > 0
            && paramsObject.getDurationInMillis() > 0) {
      list.add(5);
    }
    if (paramsObject.getWeight() >= 0.1) {
      list.add(2);
    }
    if (paramsObject.getReps() > 0) {
      list.add(3);
    }
    if (paramsObject.getDurationInMillis() > 0
            && paramsObject.getDistanceInLongUnits() >= 0.1
            && paramsObject.getCalories() > 0) {
      list.add(4);
    }
    if (paramsObject.getDistanceInLongUnits() >= 0.1) {
      list.add(1);
    }
    // 0 (no stats) is always present, so the array is never empty and mStatsOptions[0] below is
    // always valid.
    list.add(0);

    mStatsOptions = new int[list.size()];
    for (int i = 0; i < list.size(); i++) {
      mStatsOptions[i] = list.get(i);
    }
    selectedStats = mStatsOptions[0];
  }

  @Override
  public String getCategoryName(final Context context) {
    return context.getString(R.string.category_name_photo_filter);
  }

  @Override
  public Bitmap setCanvas(final Context context) {
    mContext = context;
    // Creates the generator this class renders through; generateImage, setElement, setText and
    // setStats dereference it without a null check.
    mImageGenerator = new PhotoImageGenerator(context);
    return mImageGenerator.generateImage();
  }

  @Override
  public String getTitle(final Context context) {
    return context.getString(R.string.bot_bar_filter);
  }

  @Override
  public void getElementsAsync(final OnElementsReadyListener onElementsReadyListener) {
    // Builds six elements with ids 0 to 5, each pointing at the thumbnail path cached for that id,
    // which is null if applyAndSaveFilters has not written it yet. Also resets the selection to
    // filter 0, and calls the listener on the caller's thread before returning.
    Element[] elements = new Element[6];
    Element element1 = new Element();
    element1.setElementID(0);
    element1.setPathToThumbnail(getElementPath(element1.getElementID()));

    Element element2 = new Element();
    element2.setElementID(1);
    element2.setPathToThumbnail(getElementPath(element2.getElementID()));

    Element element3 = new Element();
    element3.setElementID(2);
    element3.setPathToThumbnail(getElementPath(element3.getElementID()));

    Element element4 = new Element();
    element4.setElementID(3);
    element4.setPathToThumbnail(getElementPath(element4.getElementID()));

    Element element5 = new Element();
    element5.setElementID(4);
    element5.setPathToThumbnail(getElementPath(element5.getElementID()));

    Element element6 = new Element();
    element6.setElementID(5);
    element6.setPathToThumbnail(getElementPath(element6.getElementID()));

    selectedElementID = element1.getElementID();

    elements[0] = element1;
    elements[1] = element2;
    elements[2] = element3;
    elements[3] = element4;
    elements[4] = element5;
    elements[5] = element6;

    onElementsReadyListener.onElementsReady(elements);
  }

  @Override
  public Bitmap setElement(final int id) {
    // No range check here; an id outside 0 to 5 renders the unfiltered photo through the
    // fallthrough in applyFilterToBitmap.
    selectedElementID = id;
    return mImageGenerator.generateImage();
  }

  @Override
  public int getSelectedElementID() {
    return selectedElementID;
  }

  @Override
  public Bitmap setImage(final Context context, final Bitmap bitmap) {
    paramsObject.setUserImage(context, bitmap);
    // Before setCanvas there is no generator, so the image is only stored and null is returned
    // instead of a render.
    return mImageGenerator != null ? mImageGenerator.generateImage() : null;
  }

  @Override
  public int[] getStatsOptions() {
    // Returns a copy so callers cannot change the options that setStats validates against.
    final int[] copyArr = new int[mStatsOptions.length];
    System.arraycopy(mStatsOptions, 0, copyArr, 0, mStatsOptions.length);
    return copyArr;
  }

  @Override
  public Bitmap setStats(int id) {

    // Only an id present in mStatsOptions is accepted; any other id leaves selectedStats unchanged
    // and returns null.
    for (int statsOption : mStatsOptions) {
      if (statsOption == id) {
        selectedStats = id;
        return generateImage();
      }
    }
    return null;
  }

  @Override
  public int getSelectedStatsID() {
    return selectedStats;
  }

  @Override
  public String getDefaultText(final Context context) {
    return context.getString(R.string.i_feel_great);
  }

  @Override
  public Bitmap setText(final String theText) {
    // A null or empty text falls back to the default caption, read through the Context saved by
    // setCanvas.
    userText = TextUtils.isEmpty(theText) ? getDefaultText(mContext) : theText;
    return mImageGenerator.generateImage();
  }

  @Override
  public int getTextableCharLimit() {
    return 40;
  }

  @Override
  public boolean shouldAppear() {
    return true;
  }

  @Override
  public void writeToParcel(final Parcel dest, final int flags) {
    super.writeToParcel(dest, flags);
    // Write order must mirror the private Parcel constructor: params first, then filter id,
    // caption, stats id and thumbnail paths.
    dest.writeDouble(paramsObject.getWeight());
    dest.writeInt(paramsObject.getReps());
    dest.writeLong(paramsObject.getDurationInMillis());
    dest.writeDouble(paramsObject.getDistanceInLongUnits());
    dest.writeInt(paramsObject.getCalories());
    dest.writeTypedList(paramsObject.getRouteArray());
    dest.writeInt(paramsObject.isMeasurementUnitMetric() ? 1 : 0);
    dest.writeInt(selectedElementID);
    dest.writeString(userText);
    dest.writeInt(selectedStats);
    dest.writeStringArray(thumbsPaths);
  }

  /**
   * Maps a filter id to an ImageFilter call on the stored user image; 0 and any id outside 1 to 5
   * return the image unfiltered.
   */
  private Bitmap applyFilterToBitmap(int currentSelectedID) {
    Bitmap mUserImage = paramsObject.getUserImage();
    if (currentSelectedID == 0) {
      return mUserImage;
    } else if (currentSelectedID == 1) {
      return ImageFilter.getFilter1(mUserImage);
    } else if (currentSelectedID == 2) {
      return ImageFilter.getFilter2(mUserImage);
    } else if (currentSelectedID == 3) {
      return ImageFilter.getFilter3(mUserImage);
    } else if (currentSelectedID == 4) {
      return ImageFilter.getFilter4(mUserImage);
    } else if (currentSelectedID == 5) {
      return ImageFilter.getFilter5(mUserImage);
    }

    return mUserImage;
  }

  public void applyAndSaveFilters(final Context context, final Bitmap initialImage) {
    // Passes 400, 400, 2, JPEG and 60 to Utils.createScaledBitmap; all six thumbnails are derived
    // from this one returned bitmap.
    final Bitmap mUserImage = Utils.createScaledBitmap(
        initialImage, 400, 400,
        2,
        Bitmap.CompressFormat.JPEG,
        60);

    createAndSaveImage(context, mUserImage, 0);
    createAndSaveImage(context, mUserImage, 1);
    createAndSaveImage(context, mUserImage, 2);
    createAndSaveImage(context, mUserImage, 3);
    createAndSaveImage(context, mUserImage, 4);
    createAndSaveImage(context, mUserImage, 5);
    // Recycled only after all six writes, since id 0 writes this very bitmap and each filter reads
    // it.
    mUserImage.recycle();
  }

  /**
   * Id 0 saves the input as is; ids 1 to 5 save the matching ImageFilter result under the cache
   * name photoFilter_ followed by the id.
   */
  private void createAndSaveImage(final Context context, final Bitmap bitmap, final int id) {
    Bitmap thumb = null;
    if (id == 0) {
      thumb = bitmap;
    } else if (id == 1) {
      thumb = ImageFilter.getFilter1(bitmap);
    } else if (id == 2) {
      thumb = ImageFilter.getFilter2(bitmap);
    } else if (id == 3) {
      thumb = ImageFilter.getFilter3(bitmap);
    } else if (id == 4) {
      thumb = ImageFilter.getFilter4(bitmap);
    } else if (id == 5) {
      thumb = ImageFilter.getFilter5(bitmap);
    }

    // A null filter result, or an id outside 0 to 5, skips the write and leaves any earlier path
    // in thumbsPaths.
    if (thumb == null) {
      return;
    }
    thumbsPaths[id] = ImageUtils.writeImageToCache(context, thumb, "photoFilter_" + id);
  }

  private String getElementPath(int id) {
    return thumbsPaths[id];
  }

  private class PhotoImageGenerator extends ImageGenerator {
    /**
     * Field initializers run after the ImageGenerator constructor returns, so mainImage is already
     * set when these views are looked up.
     */
    private ImageView background = (ImageView) mainImage.findViewById(R.id.photo_filter_background);
    private TextView userTextArea = (TextView) mainImage.findViewById(R.id.photo_filter_user_text);

    private TextView leftText = (TextView) mainImage.findViewById(R.id.photo_filter_left_text);
    private TextView centerText = (TextView) mainImage.findViewById(R.id.photo_filter_center_text);
    private TextView rightText = (TextView) mainImage.findViewById(R.id.photo_filter_right_text);

    PhotoImageGenerator(final Context context) {
      super(context, R.layout.photo_filter_layout, paramsObject.getAppName(), paramsObject.getAppLogoResourceID());
    }

    @Override
    protected Bitmap generateImage() {
      // Re-applies the selected filter on every render rather than keeping a filtered bitmap.
      background.setImageBitmap(applyFilterToBitmap(selectedElementID));

      userTextArea.setText(TextUtils.isEmpty(userText) ? getDefaultText(userTextArea.getContext()) : userText);
      // Clears all three stat labels first so switching to fewer stats leaves no stale text;
      // option 0 keeps them all blank.
      leftText.setText("");
      centerText.setText("");
      rightText.setText("");
      // Option 4 fills left, center and right with distance, calories and duration; option 5 fills
      // them with weight, reps and duration; options 1, 2 and 3 fill only the center.
      if (selectedStats == 1) {
        centerText.setText(getTextForDistance());
      }
      else if (selectedStats == 4) {
        leftText.setText(getTextForDistance());
        centerText.setText(getTextForCalories());
        rightText.setText(getTextForDuration());
      }

      else if (selectedStats == 3) {
        centerText.setText(getTextForReps());
      }

      else if (selectedStats == 2) {
        centerText.setText(getTextForWeight());
      }

      else if (selectedStats == 5) {
        leftText.setText(getTextForWeight());
        centerText.setText(getTextForReps());
        rightText.setText(getTextForDuration());
      }

      return super.generateImage();
    }

    /**
     * Returns a String to be placed on an imageView for current distance stat
     *
     * @return String representing current distance
     */
    String getTextForDistance() {
      // The unit label follows the metric flag: km when metric, mi otherwise.
      final int unit = paramsObject.isMeasurementUnitMetric() ? R.string.category_km : R.string.category_mi;
      return Utils.getTextForDistance(paramsObject.getDistanceInLongUnits()) + " " + mainImage.getContext().getString(unit);
    }

    /**
     * Returns a String to be placed on an imageView for current duration stat
     *
     * @return String representing current duration
     */
    String getTextForDuration() {
      return Utils.getDurationAsString(this.mainImage.getContext(), paramsObject.getDurationInMillis());
    }

    /**
     * Returns a String to be placed on an imageView for current weight stat
     *
     * @return String representing current weight
     */
    String getTextForWeight() {
      int unit = paramsObject.isMeasurementUnitMetric() ? R.string.category_kg : R.string.category_lbs;
      return Utils.getWeightAsString(paramsObject.getWeight(), paramsObject.isMeasurementUnitMetric()) + " " + getString(unit);
    }

    /**
     * Returns a String to be placed on an imageView for current reps stat
     *
     * @return String representing current reps
     */
    String getTextForReps() {
      // Example: 12 reps gives "12 " followed by the reps label.
      return String.format("%s %s", paramsObject.getReps(), getString(R.string.category_reps));
    }

    /**
     * Returns a String to be placed on an imageView for current Calories stat
     *
     * @return String representing current Calories
     */
    String getTextForCalories() {
      final String categoryCal = getString(R.string.category_cal);
      return Utils.getCaloriesAsString(paramsObject.getCalories()) + " " + categoryCal;
    }
  }
}
