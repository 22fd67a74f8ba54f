/*
 * Draws a workout progress strip by stacking FrameLayout layers whose backgrounds are bitmaps
 * painted on a Canvas, or, when isRun is false, a row of vertical bars. setupView stores the
 * workout, sums the durations of its active activities and clears old layers. setActivityMode then
 * picks warm-up, cool-down or active rendering and calls reDraw, deferring it to the next pre-draw
 * pass if the view has no width yet. updateWithPercent slides the active layer over the inactive
 * background layer, and updateVBarsWithIndex recolors the vertical bars for the running interval.
 * Each bitmap is kept in mBitmapsArray and recycled at the start of the next reDraw.
 */
package com.nortedex.running.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nortedex.running.R;
import com.nortedex.running.helpers.CSColor;
import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.running.managers.DataManager;
import com.nortedex.running.managers.SharedDataManager;
import com.nortedex.running.model.ActivityData;
import com.nortedex.running.model.LevelData;
import com.nortedex.running.model.WorkoutInfo;
import com.nortedex.sharedutils.Log;
import com.nortedex.sharedutils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class WorkoutProgressView extends FrameLayout
{
  //Defaults & Customizable vars
  public static final float kGapWidthPrecentsFromBarWidth = 9f;

  /**
   * Extra pixels a vertical bar may gain across the level's value range;
   * calculateChartsizesArrayForActivities divides it by that range to get a per-unit addition.
   */
  public static final int maxAddedHeightForValue = 0;

  public static final double kDividerColor = 0.25;

  /**
   * Text size in dp for the numbers drawn under line marks and time marks.
   */
  public static final int kRunLabelFontSize = 16;

  //---private

  private static final int TEXT_VIEW_LABEL_TAG = 1337;

  /**
   * Milliseconds used by the one-argument updateWithPercent.
   */
  private static final int DEFAULT_ANIMATION_DURATION = 195;

  /**
   * Progress animator shared across updateWithPercent calls, so a new call can see whether the
   * previous slide is still running and cancel it.
   */
  ValueAnimator animator;
  /**
   * Every bitmap made for a layer background since the last reDraw. It is created only in
   * setupView, so setupView must run before any drawing appends to it.
   */
  ArrayList<Bitmap> mBitmapsArray;

  /**
   * Decides whether number and tick mark layers are added on top of the colored layers.
   */
  public enum ProgressViewPresentationMode
  {

    //No marks layers are drawn
    ProgressViewPresentationModeLock,

    //Marks layers are drawn and moved along with the progress
    ProgressViewPresentationModeRegular

  };

  /**
   * Selects what reDraw builds: nothing, a single warm-up or cool-down strip, or the
   * multi-activity strip or vertical bars.
   */
  public enum ProgressViewActivityMode
  {

    //Nothing is rendered
    ProgressViewActivityModeNone,

    //In this mode - The warm up progress bar is rendered with marks
    ProgressViewActivityModeWarmUp,

    // Enum to set mode to Cool down progress bar with marks
    ProgressViewActivityModeCoolDown,

    // Enum to set mode to active progress bar with marks
    ProgressViewActivityModeActive
  }

  /**
   * The one- and two-argument constructors chain here, so onCreate runs once for every way the
   * view is inflated or built.
   */
  public WorkoutProgressView(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
    onCreate();

  }

  public WorkoutProgressView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public WorkoutProgressView(Context context)
  {
    this(context, null);
  }

  private void onCreate()
  {
    // In the layout editor the dp-based sizes stay zero, and kBigMinHeight keeps the value from
    // its field initializer.
    if (isInEditMode())
      return;


    kLableMinimumH = Utils.dpToPix(getContext(), 22);
    kCheckmarkMinimumH = Utils.dpToPix(getContext(), 16);
    kLableVGaps = Utils.dpToPix(getContext(), 5);
    kVbarsTopAndBottomGap = Utils.dpToPix(getContext(), 4);
    kBarsMaxWidth = Utils.dpToPix(getContext(), 50);


    // Smallest height a vertical bar can get: room for a label and a checkmark, a gap above and
    // below, and 4 extra pixels. With 22, 16 and 5 dp at 1x density, this is 22 + 16 + 10 + 4 =
    // 52.
    kBigMinHeight = kLableMinimumH + kCheckmarkMinimumH + (kLableVGaps * 2) + 4;
  }


  public WorkoutInfo workout;
  public ProgressViewPresentationMode currentPresentationMode;
  public ProgressViewActivityMode currentActivityMode;

  public FrameLayout bgView, activityView;

  public FrameLayout bgBarsView, activeViewMarksLayer, bgViewMarksLayer, multyActivityActiveView, vBarsView;

  /**
   * Activities for which SharedDataManager.isActiveActivity is true, in workout order; both the
   * horizontal bars and the vertical bars are built from this list.
   */
  public ArrayList<ActivityData> activeActivities;
  public ArrayList<FrameLayout> vBarsArray;

  public boolean isRun;
  /**
   * Sum of the active activities' values, each truncated to int. Horizontal widths are
   * proportional to it, and the time marks divide it by 60.
   */
  public int totalDuration;
  public int kLableMinimumH, kCheckmarkMinimumH, kLableVGaps, kVbarsTopAndBottomGap;
  /**
   * Field initializers run before onCreate, when the three sizes are still zero, so this starts at
   * 4; onCreate overwrites it with the density-based value.
   */
  public int kBigMinHeight = kLableMinimumH + kCheckmarkMinimumH + (kLableVGaps * 2) + 4;
  public float kBarsMaxWidth;

  /**
   * Resets all state from a previous workout before storing the new one. It does not draw: reDraw
   * runs only through setActivityMode or a direct reDraw call.
   */
  public void setupView(WorkoutInfo workout, ProgressViewPresentationMode presentationMode)
  {
    // A fresh list is made instead of recycling the old bitmaps here; clearBitmaps at the start of
    // reDraw recycles only the bitmaps added after this point.
    mBitmapsArray = new ArrayList<>();
    if (activeActivities != null)
    {
      activeActivities.clear();
    }
    if (vBarsArray != null)
    {
      vBarsArray.clear();
    }
    if (vBarsView != null)
      vBarsView.removeAllViews();
    if (bgView != null)
      bgView.removeAllViews();
    if (bgBarsView != null)
      bgBarsView.removeAllViews();
    if (bgViewMarksLayer != null)
      bgViewMarksLayer.removeAllViews();
    if (activityView != null)
      activityView.removeAllViews();
    if (multyActivityActiveView != null)
      multyActivityActiveView.removeAllViews();
    if (activeViewMarksLayer != null)
      activeViewMarksLayer.removeAllViews();

    currentPresentationMode = presentationMode;
    setAWorkout(workout);

  }

  private void setAWorkout(WorkoutInfo workout)
  {
    this.workout = workout;
    // isRun is always set true here, so reDraw in active mode builds the horizontal strip; the
    // vertical bars appear only if a caller sets the public field to false afterwards.
    this.isRun = true;
    this.totalDuration = 0;
    activeActivities = new ArrayList<ActivityData>();
    // Keeps only active activities and adds their whole-number values. For example, values 300.7
    // and 600 give totalDuration 900.
    for (ActivityData activityData : workout.getActivitiesArray())
    {
      if (SharedDataManager.isActiveActivity(activityData))
      {
        activeActivities.add(activityData);
        this.totalDuration += activityData.value.intValue();
      }
    }
  }

  /**
   * Reloads only when the mode changes; to redraw in the same mode after a new setupView, call
   * reDraw directly.
   */
  public void setActivityMode(ProgressViewActivityMode mode)
  {
    if (currentActivityMode != mode)
    {
      reloadWithActivityMode(mode);
    }
  }

  /**
   * Calls to actually relode view with current activity
   *
   */
  private void reloadWithActivityMode(ProgressViewActivityMode mode)
  {
    currentActivityMode = mode;
    // Widths and heights come from the view's measured size, so drawing waits until the view has a
    // width.
    if (this.getWidth() > 0)
      reDraw();
    else
    {
      this.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
      {
        @Override
        public boolean onPreDraw()
        {
          // The listener removes itself so it fires once. Returning false cancels this frame, and
          // the next frame shows the layers reDraw has just added.
          WorkoutProgressView.this.getViewTreeObserver().removeOnPreDrawListener(this);
          reDraw();
          return false;
        }
      });
    }
  }

  //Call to draw current workout on view
  public void reDraw()
  {
    // The inner layers are emptied before this view drops its children; then the old bitmaps are
    // recycled, since nothing displays them any more.
    if (multyActivityActiveView != null)
      multyActivityActiveView.removeAllViews();
    if (activeViewMarksLayer != null)
      activeViewMarksLayer.removeAllViews();
    this.removeAllViews();
    clearBitmaps();

    // Warm-up and cool-down show a single full-width strip; active mode shows either proportional
    // horizontal bars or vertical bars, depending on isRun. The None mode falls through and leaves
    // the view empty.
    if (currentActivityMode == ProgressViewActivityMode.ProgressViewActivityModeWarmUp ||
            currentActivityMode == ProgressViewActivityMode.ProgressViewActivityModeCoolDown)
    {
      addSingleActivityBgView();
      addSingleActivityActiveView();
    }
    else if (currentActivityMode == ProgressViewActivityMode.ProgressViewActivityModeActive)
    {
      if (isRun)
      {
        addMultiActivityBgView();
        addMultiActivityActiveView();
      }
      else
      {
        addVBars();
      }
    }
  }

  private void addSingleActivityBgView()
  {
    // Warm-up colors the background from the workout's first activity, and cool-down from its
    // last, whether or not that activity is active.
    ActivityData relevantActivity = null;
    if (currentActivityMode == ProgressViewActivityMode.ProgressViewActivityModeWarmUp)
    {
      relevantActivity = workout.getActivitiesArray().get(0);
    }
    else
    {
      relevantActivity = workout.getActivitiesArray().get(workout.getActivitiesArray().size() - 1);
    }
    bgView = new FrameLayout(this.getContext());
    // The background spans the real screen width rather than this view's width, and takes its
    // height from the layout params, so it can be built before measurement.
    FrameLayout.LayoutParams barsLayoutParams = new FrameLayout.LayoutParams(RunningUtils.getRealScreenSize()[0], this.getLayoutParams().height);
    bgView.setLayoutParams(barsLayoutParams);

    int inactiveColor = WorkoutDetailsAndProgressAppearance.getInactiveColorForActivity(relevantActivity);
    bgView.setBackgroundColor(inactiveColor);
    this.addView(bgView);

    // Regular mode adds a layer of minute-style line marks above the inactive color, drawn in the
    // inactive label color.
    if (currentPresentationMode == ProgressViewPresentationMode.ProgressViewPresentationModeRegular)
    {
      bgViewMarksLayer = new FrameLayout(this.getContext());
      FrameLayout.LayoutParams marksParams = new FrameLayout.LayoutParams(this.getWidth(), this.getHeight());
      bgViewMarksLayer.setLayoutParams(marksParams);
      bgView.addView(bgViewMarksLayer);
      int labelinactiveColor = WorkoutDetailsAndProgressAppearance.getInactiveProgressLabelColorForActivity(relevantActivity);
      addLineMarksForActivity(relevantActivity, bgViewMarksLayer, labelinactiveColor);
    }
  }

  private void addSingleActivityActiveView()
  {
    int activeColor;
    ActivityData relevantActivity = null;
    // Warm-up searches forward for the first Warmup or Stretching activity; cool-down searches
    // backward for the last Cooldown or Stretching one. Type names are compared without regard to
    // case.
    if (currentActivityMode == ProgressViewActivityMode.ProgressViewActivityModeWarmUp)
    {
      for (int i = 0; i < workout.getActivitiesArray().size(); i++)
      {
        if (workout.getActivitiesArray().get(i).activityType.equalsIgnoreCase("Warmup") || workout.getActivitiesArray().get(i).activityType.equalsIgnoreCase("Stretching"))
        {
          relevantActivity = workout.getActivitiesArray().get(i);
          break;
        }
      }
      activeColor = WorkoutDetailsAndProgressAppearance.getColorForWarmup();
    }
    else
    {
      for (int i = workout.getActivitiesArray().size() - 1; i >= 0; i--)
      {
        if (workout.getActivitiesArray().get(i).activityType.equalsIgnoreCase("Cooldown") || workout.getActivitiesArray().get(i).activityType.equalsIgnoreCase("Stretching"))
        {
          relevantActivity = workout.getActivitiesArray().get(i);
          break;
        }
      }
      activeColor = WorkoutDetailsAndProgressAppearance.getColorForCooldown();

    }

    // The active layer covers the full view. updateWithPercent later moves it right with a left
    // margin, so only the part past the progress point stays inside this view.
    activityView = new FrameLayout(this.getContext());
    FrameLayout.LayoutParams barsLayoutParams = new FrameLayout.LayoutParams(this.getWidth(), this.getHeight());
    activityView.setLayoutParams(barsLayoutParams);
    activityView.setBackgroundColor(activeColor);
    this.addView(activityView);

    // The active layer's marks use the label color returned for false, while the multi-activity
    // strip passes true.
    if (currentPresentationMode == ProgressViewPresentationMode.ProgressViewPresentationModeRegular)
    {

      activeViewMarksLayer = new FrameLayout(this.getContext());
      FrameLayout.LayoutParams marksParams = new FrameLayout.LayoutParams(this.getWidth(), this.getHeight());
      activeViewMarksLayer.setLayoutParams(marksParams);
      activityView.addView(activeViewMarksLayer);
      int labelactiveColor = WorkoutDetailsAndProgressAppearance.getActiveProgressLabelColorForActivity(false);
      addLineMarksForActivity(relevantActivity, activeViewMarksLayer, labelactiveColor);
    }

  }

  private void addMultiActivityBgView()
  {
    bgView = new FrameLayout(this.getContext());
    this.addView(bgView);
    FrameLayout.LayoutParams barsLayoutParams = new FrameLayout.LayoutParams(this.getWidth(), this.getHeight());
    bgView.setLayoutParams(barsLayoutParams);

    bgBarsView = new FrameLayout(this.getContext());
    bgBarsView.setLayoutParams(new FrameLayout.LayoutParams(this.getWidth(), this.getHeight()));
    bgView.addView(bgBarsView);

    // The bars layer has this view's measured width, so every active activity's share is a
    // fraction of that width.
    float barsLayerMaxW = bgBarsView.getLayoutParams().width;

    // With no active duration, the background bitmap is never created and the bars layer stays
    // empty; the marks may still be added.
    if (totalDuration != 0)
    {
      // Pixels per unit of duration. For example, width 1000 and totalDuration 2000 give 0.5, so
      // an activity worth 600 gets a 300 px bar.
      float kFullDurationWidthPx = barsLayerMaxW / totalDuration;

      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setStyle(Paint.Style.FILL);
      //Create new bitmap based on device
      Bitmap bitmap = Bitmap.createBitmap(getWidth()>0 ? getWidth():RunningUtils.getRealScreenSize()[0], getHeight()>0 ? getHeight(): (int) getResources().getDimension(R.dimen.workout_progress_bar_view_height), Bitmap.Config.ARGB_8888);
      mBitmapsArray.add(bitmap);
      Canvas canvas = new Canvas(bitmap);
      BitmapDrawable bitwapDrawable = new BitmapDrawable(getResources(), bitmap);
      bgBarsView.setBackground(bitwapDrawable);
      float prevX = 0;
      // Bars are painted left to right in activeActivities order; prevX carries each bar's right
      // edge to the next bar's left edge.
      for (ActivityData activityData : activeActivities)
      {
        float mTime = activityData.value.floatValue();

        float barH = bgBarsView.getLayoutParams().height;
        float barW = kFullDurationWidthPx * mTime;
        int inactiveColor = WorkoutDetailsAndProgressAppearance.getInactiveColorForActivity(activityData);
        paint.setColor(inactiveColor);
        canvas.drawRect(prevX, 0, prevX + barW, 0 + barH, paint);
        prevX += barW;
      }
    }

    // The background's time labels are drawn in black, and this color also tints its ticks.
    if (currentPresentationMode == ProgressViewPresentationMode.ProgressViewPresentationModeRegular)
    {
      bgViewMarksLayer = new FrameLayout(this.getContext());
      bgViewMarksLayer.setLayoutParams(new FrameLayout.LayoutParams(bgView.getLayoutParams().width, bgView.getLayoutParams().height));
      bgView.addView(bgViewMarksLayer);
      int labelinactiveColor = Color.BLACK;
      addTimeMarksOnView(bgViewMarksLayer, labelinactiveColor);
    }
  }

  private void addMultiActivityActiveView()
  {
    activityView = new FrameLayout(this.getContext());
    this.addView(activityView);
    FrameLayout.LayoutParams activityLayoutParams = new FrameLayout.LayoutParams(this.getWidth(), this.getHeight());
    activityView.setLayoutParams(activityLayoutParams);


    // This inner layer holds the painted active bars. animateProgress shifts it left by the same
    // margin that moves activityView right, so the bars stay lined up with the background bars.
    multyActivityActiveView = new FrameLayout(this.getContext());
    multyActivityActiveView.setLayoutParams(new FrameLayout.LayoutParams(activityView.getLayoutParams().width, activityView.getLayoutParams().height));
    activityView.addView(multyActivityActiveView);

    float barsLayerMaxW = multyActivityActiveView.getLayoutParams().width;

    //Create new bitmap based on device
    Bitmap bitmap = Bitmap.createBitmap(getWidth()>0 ? getWidth():RunningUtils.getRealScreenSize()[0], getHeight()>0 ? getHeight(): (int) getResources().getDimension(R.dimen.workout_progress_bar_view_height), Bitmap.Config.ARGB_8888);
    mBitmapsArray.add(bitmap);
    Canvas canvas = new Canvas(bitmap);
    BitmapDrawable bitwapDrawable = new BitmapDrawable(getResources(), bitmap);
    multyActivityActiveView.setBackground(bitwapDrawable);

    if (totalDuration != 0)
    {
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setStyle(Paint.Style.FILL);

      // Same scale as the background bars, so each active bar lines up exactly with its inactive
      // twin.
      float kFullDurationWidthPx = barsLayerMaxW / totalDuration;

      float prevX = 0f;
      for (ActivityData activityData : activeActivities)
      {
        float mTime = activityData.value.floatValue();

        float barH = multyActivityActiveView.getLayoutParams().height;
        float barW = kFullDurationWidthPx * mTime;
        int activeColor = WorkoutDetailsAndProgressAppearance.getActiveColorForActivity(activityData);
        paint.setColor(activeColor);
        canvas.drawRect(prevX, 0, prevX + barW, barH, paint);
        prevX += barW;
      }
    }

    if (currentPresentationMode == ProgressViewPresentationMode.ProgressViewPresentationModeRegular)
    {
      activeViewMarksLayer = new FrameLayout(this.getContext());
      FrameLayout.LayoutParams marksParams = new FrameLayout.LayoutParams(this.getWidth(), this.getHeight());
      activeViewMarksLayer.setLayoutParams(marksParams);
      activityView.addView(activeViewMarksLayer);
      int labelactiveColor = WorkoutDetailsAndProgressAppearance.getActiveProgressLabelColorForActivity(true);
      addTimeMarksOnView(activeViewMarksLayer, labelactiveColor);
    }
  }

  private void addLineMarksForActivity(final ActivityData activityData, final FrameLayout view, final int color)
  {
    // The marks need the layer's laid-out height. If it is still zero, drawing waits for the next
    // global layout and runs once, since the listener removes itself.
    if (view.getHeight() > 0)
      addLineMarks(activityData, view, color);
    else
      view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
      {
        @Override
        public void onGlobalLayout()
        {

          view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          addLineMarks(activityData, view, color);
        }
      });
  }

  private void addLineMarks(ActivityData activityData, FrameLayout view, int color)
  {

    // Integer division truncates first, so a value of 150 gives 2 marks and anything under 60
    // returns without drawing.
    float duration = activityData.value.intValue() / 60;

    if (duration < 1)
      return;
    // Mark spacing divides this view's width, not the layer's width, into duration slots. A width
    // of 900 with duration 3 places lines at 300, 600 and 900.
    float timeWidth = getWidth() / duration;

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(Paint.Style.FILL);

    //Create new bitmap based on device
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth()>0 ? view.getWidth():RunningUtils.getRealScreenSize()[0], view.getHeight()>0 ? view.getHeight(): (int) getResources().getDimension(R.dimen.workout_progress_bar_view_height), Bitmap.Config.ARGB_8888);
    mBitmapsArray.add(bitmap);
    Canvas canvas = new Canvas(bitmap);
    BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
    view.setBackground(drawable);

    // Each line rises from the bottom over 70% of the view height.
    float lineH = 0.7f;

    for (int i = 1; i <= duration; i++)
    {
      float curSpaceX = i * timeWidth;

      float curSpaceH = getHeight() * lineH;
      float curSpaceY = getHeight() - curSpaceH;
      float curSpaceW = Utils.dpToPix(getContext(), 1);

      paint.setColor(Color.WHITE);
      // White with alpha 63, so the line shows as a faint tint over the layer's color.
      paint.setAlpha(255 / 4);
      canvas.drawRect(curSpaceX, curSpaceY, curSpaceX + curSpaceW, curSpaceY + curSpaceH, paint);

      //Draw mark number

      String str = String.valueOf(i);

      float fontSize = Utils.dpToPix(getContext(), kRunLabelFontSize);
      paint.setColor(color);
      paint.setTypeface(RunningTextView.getFont("gps_regular"));
      paint.setTextSize(fontSize);

      float strLength = paint.measureText(str);
      float diffGap = Utils.dpToPix(getContext(), 2);

      float diffGap2 = Utils.dpToPix(getContext(), 5);

      // The number sits right-aligned just left of its line, 2 dp away, with its baseline 5 dp
      // above the bottom.
      canvas.drawText(str, curSpaceX - diffGap - strLength, getHeight() - diffGap2, paint);
    }

  }

  private void addTimeMarksOnView(FrameLayout markLayer, int color)
  {
    float timeWidth;
    // totalDuration is integer-divided before the float conversion. For example, 2700 gives 45,
    // which picks step 10 below.
    float duration = totalDuration / 60;

    float step;

    // Labels are spaced more widely for long workouts: every 20 above 100, every 10 above 35,
    // otherwise every 5.
    if (duration > 100)
      step = 20;
    else if (duration > 35)
      step = 10;
    else
      step = 5;

    // timeWidth is first the width of one unit, then is scaled to one labeled step. With width 900
    // and duration 45, one unit is 20 px, so labels fall every 200 px.
    timeWidth = ((float) getWidth() / duration);
    timeWidth *= step;

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(Paint.Style.FILL);

    //Create new bitmap based on device
    Bitmap bitmap = Bitmap.createBitmap(markLayer.getWidth()>0 ? markLayer.getWidth():RunningUtils.getRealScreenSize()[0], markLayer.getHeight()>0 ? markLayer.getHeight(): (int) getResources().getDimension(R.dimen.workout_progress_bar_view_height), Bitmap.Config.ARGB_8888);
    mBitmapsArray.add(bitmap);
    Canvas canvas = new Canvas(bitmap);
    markLayer.setBackground(new BitmapDrawable(getResources(), bitmap));


    // Labels sit on a baseline at 93% of the height, raised 3 dp.
    float textLineY = getHeight() * 0.93f;
    // The float bound allows only whole steps. For example, 45 / 10 = 4.5 gives labels 10, 20, 30
    // and 40 at x 200, 400, 600 and 800.
    for (int i = 1; i <= (duration / step); i++)
    {
      float curSpaceX = i * timeWidth;

      //Draw mark number

      String str = String.valueOf((int) (step * i));

      float fontSize = Utils.dpToPix(getContext(), kRunLabelFontSize);
      paint.setTextSize(fontSize);

      // Labels are always black; the color argument only tints the ticks drawn in the next loop.
      paint.setColor(Color.BLACK);
      paint.setTypeface(RunningTextView.getFont("gps_regular"));
      float strLength = paint.measureText(str);
      float diffGap = Utils.dpToPix(getContext(), 2);
      float diffGap2 = Utils.dpToPix(getContext(), 3);
      canvas.drawText(str, curSpaceX - diffGap - strLength, textLineY - diffGap2, paint);
    }
    // Resets timeWidth to one unit, so the second loop draws a tick for every unit that starts
    // inside the view width.
    timeWidth = ((float) getWidth() / duration);
    int j = 1;
    for (float i = timeWidth; i < getWidth(); i += timeWidth, j++)
    {
      float curLineH;
      float frameH = this.getHeight();
      // Every step-th tick, which sits under a label, is drawn at 27% of the height; the others
      // are short 7% ticks.
      if (j % step == 0)
      {
        curLineH = frameH * 0.27f;
      }
      else
      {
        curLineH = frameH * 0.07f;
      }

      float lineW = (float) 1 * Utils.dpToPix(getContext(), 1);

      // Shifting left by half a pixel centers the 1 dp line on the unit boundary.
      float lineX = i - 0.5f;
      float lineY = getHeight() - curLineH;
      float lineH = curLineH;

      paint.setColor(color);
      canvas.drawRect(lineX, lineY, lineX + lineW, lineY + lineH, paint);
    }


  }

  private void addVBars()
  {
    int numberOfActivitiesInBars = activeActivities.size();

    // Total layout width measured in bar widths: n bars plus n - 1 gaps of 9% each. For 4 bars
    // this is 4 + 0.27 = 4.27.
    float widthByPercent = (numberOfActivitiesInBars - 1) * kGapWidthPrecentsFromBarWidth / 100;
    float allBarsAndGapsW = numberOfActivitiesInBars + widthByPercent;
    // The layer takes at most 80% of the view width, and less if n bars of kBarsMaxWidth fit in
    // that. For example, 4.27 × 50 dp is about 213 dp.
    float vbarsLayerMaxW = (float) getWidth() * 4 / 5;
    float calculatedLayerW = kBarsMaxWidth * allBarsAndGapsW;

    if (calculatedLayerW < vbarsLayerMaxW)
      vbarsLayerMaxW = calculatedLayerW;

    // Bars fill the height minus a gap at the top and bottom, and the layer is centered
    // horizontally.
    float vbarsLayerMaxH = getHeight() - (kVbarsTopAndBottomGap * 2);

    float vbarsLayerX = (this.getWidth() - vbarsLayerMaxW) / 2;
    float vbarsLayerY = kVbarsTopAndBottomGap;

    vBarsView = new FrameLayout(this.getContext());
    vBarsView.setLayoutParams(getLayoutParamsForXYPoint((int) vbarsLayerX, (int) vbarsLayerY, (int) vbarsLayerMaxW, (int) vbarsLayerMaxH));
    this.addView(vBarsView);

    // Solving n·barW + (n − 1)·0.09·barW = layer width gives barW; int truncation of the layer
    // size leaves only a small remainder, which barsX splits evenly on both sides.
    float barW = vBarsView.getLayoutParams().width / allBarsAndGapsW;
    float gapW = barW * kGapWidthPrecentsFromBarWidth / 100;

    float contentw = numberOfActivitiesInBars * barW + (numberOfActivitiesInBars - 1) * gapW;
    float remainingX = vBarsView.getLayoutParams().width - contentw;
    float barsX = remainingX / 2;

    // A layer with no width gives zero or negative bars, so nothing is added and vBarsArray keeps
    // its earlier contents.
    if (gapW <= 0)
    {
      Log.i("Can't Draw Bars (No Space)");
      return;
    }

    //Calculate bar heights

    ArrayList<Integer> sortedHeights = calculateChartsizesArrayForActivities(activeActivities);

    //Add Bars
    vBarsArray = new ArrayList<FrameLayout>();

    int i = 0;
    for (ActivityData activityData : activeActivities)
    {
      int barH = sortedHeights.get(i);
      // Bars are bottom-aligned: the top margin is whatever height the bar leaves free.
      int barY = vBarsView.getLayoutParams().height - barH;
      int barX = (int) (barsX + (barW + gapW) * i);

      FrameLayout vBar = new FrameLayout(this.getContext());
      vBar.setLayoutParams(getLayoutParamsForXYPoint(barX, barY, (int) barW, barH));

      int inactiveColor = CSColor.rgba(1, 1, 1, 0.5f);

      vBar.setBackgroundColor(inactiveColor);
      vBarsView.addView(vBar);

      // The label is inset 2 dp from each side and sits 2 dp above the bar's bottom, and shows the
      // activity's whole-number value.
      int x = Utils.dpToPix(getContext(), 2);
      int y = vBar.getLayoutParams().height - kLableMinimumH - Utils.dpToPix(getContext(), 2);
      int w = vBar.getLayoutParams().width - Utils.dpToPix(getContext(), 4);
      int h = kLableMinimumH;

      RunningTextView tView = new RunningTextView(this.getContext());
      tView.setFont("gps_regular");
      tView.setLayoutParams(getLayoutParamsForXYPoint(x, y, w, h));// 2 is border
      tView.setText(String.valueOf(activityData.value.intValue()));
      int textColor = WorkoutDetailsAndProgressAppearance.getActiveColorForActivity(activityData);
      tView.setTextColor(textColor);
      tView.setGravity(Gravity.CENTER);
      tView.setTag(TEXT_VIEW_LABEL_TAG);
      tView.setTextSize(18);
      vBar.addView(tView);

      vBarsArray.add(vBar);

      i++;
    }
  }

  public void updateWithPercent(float percent)
  {
    updateWithPercent(percent, false, DEFAULT_ANIMATION_DURATION);
  }

  public void updateWithPercent(float percent, boolean reset, int animationDuration)
  {
    // Values outside 0 to 1 and calls before any active layer exists are ignored, leaving the
    // current position unchanged.
    if (percent < 0f || percent > 1f)
      return;
    if (activityView == null)
      return;

    final FrameLayout.LayoutParams activityViewLayoutParams = (FrameLayout.LayoutParams) activityView.getLayoutParams();
    // The target margin is width × percent, expressed as a change from the current margin. For
    // example, width 1000, percent 0.3 and margin 100 give deltaX 200, so the margin animates from
    // 100 to 300.
    float deltaX = this.getWidth() * percent - activityViewLayoutParams.leftMargin;
    int startLeftMargin = activityViewLayoutParams.leftMargin;
    final FrameLayout.LayoutParams multyActivityParams = multyActivityActiveView != null?(FrameLayout.LayoutParams) multyActivityActiveView
            .getLayoutParams():null;

    //Skip while an animation is running, unless a reset is requested
    if (animator != null && animator.isRunning() && !reset)
      return;
    if (animator != null)
      animator.cancel();

    // A zero duration jumps straight to the target margin without an animator.
    if (animationDuration == 0)
    {
      animateProgress(startLeftMargin + (int) deltaX, activityViewLayoutParams, multyActivityParams);
    }
    else
    {
      animator = ValueAnimator.ofInt(startLeftMargin, startLeftMargin + (int) deltaX);
      animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
      {
        @Override
        public void onAnimationUpdate(ValueAnimator animation)
        {
          int value = (int) animation.getAnimatedValue();
          animateProgress(value, activityViewLayoutParams, multyActivityParams);
        }
      });
      animator.setDuration(animationDuration);
      animator.start();
    }
  }

  private void animateProgress(int value, FrameLayout.LayoutParams activityViewLayoutParams, FrameLayout.LayoutParams multyActivityLayoutParams)
  {
    // Moving activityView right leaves the area to its left showing the inactive background.
    activityViewLayoutParams.leftMargin = value;
    activityView.requestLayout();

    // In active mode the bars layer is moved left by the same amount, so its colors stay fixed on
    // screen while the window over them moves.
    if (currentActivityMode == ProgressViewActivityMode.ProgressViewActivityModeActive)
    {
      if(multyActivityLayoutParams != null)
      {
        multyActivityLayoutParams.leftMargin = -value;
        multyActivityActiveView.requestLayout();
      }
    }
    // In Regular mode the marks layer is counter-shifted too, so the active marks stay in line
    // with the background marks.
    if (currentPresentationMode == ProgressViewPresentationMode.ProgressViewPresentationModeRegular)
    {
      FrameLayout.LayoutParams activityViewMarksLayoutParam = (FrameLayout.LayoutParams) activeViewMarksLayer.getLayoutParams();
      activityViewMarksLayoutParam.leftMargin = -value;
      activeViewMarksLayer.requestLayout();
    }
  }

  /**
   * The index points into the workout's full activity list; the matching vertical bar is found by
   * activityID among the active activities.
   */
  public void updateVBarsWithIndex(int intervalInex)
  {
    if (RunningUtils.isValidArrayListAndHasValue(vBarsArray))
    {

      int activeColor;
      // The pulse starts from, and later bars return to, this translucent black.
      final int startColor = CSColor.rgba(0, 0, 0, 0.3f);
      int inactiveColor = CSColor.rgba(0, 0, 0, 0.3f);

      int desiredBarIndex = -1;
      ActivityData activelyRunningActivity = workout.getActivitiesArray().get(intervalInex);

      for (int i = 0; i < activeActivities.size(); i++)
      {
        if (activeActivities.get(i).activityID.intValue() == activelyRunningActivity.activityID.intValue())
        {
          desiredBarIndex = i;
          break;
        }
      }

      if (desiredBarIndex != -1)
      {
        int i = 0;
        for (ActivityData activityData : activeActivities)
        {
          activeColor = WorkoutDetailsAndProgressAppearance.getActiveColorForActivity(activityData);
          final int finalColor = WorkoutDetailsAndProgressAppearance.getActiveColorForActivity(activityData);
          final View reDrawView = vBarsArray.get(i);
          final TextView reDrawLabel = (TextView) reDrawView.findViewWithTag(TEXT_VIEW_LABEL_TAG);

          // A bar's tag holds the pulse animator from the previous call; it is stopped before the
          // bar is recolored, so no old pulse overwrites the new color.
          ValueAnimator a = (ValueAnimator) reDrawView.getTag();
          if (a != null)
          {
            a.removeAllUpdateListeners();
            a.cancel();
          }

          // Earlier bars are filled with their active color and a black label, the current bar
          // pulses, and later bars are dimmed with their labels in the activity's color.
          if (i < desiredBarIndex)
          {
            reDrawView.setBackgroundColor(activeColor);
            reDrawLabel.setTextColor(Color.BLACK);
          }
          else if (i == desiredBarIndex)
          {
            reDrawView.setTag(null);
            reDrawLabel.setTextColor(Color.BLACK);

            final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);

            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
              @Override
              public void onAnimationUpdate(ValueAnimator animation)
              {
                float animatedFraction = animation.getAnimatedFraction();
                int color = blendColors(startColor, finalColor, animatedFraction);
                reDrawView.setBackgroundColor(color);
              }

              // Linear blend of each ARGB channel. For example, with ratio 0.25, a red going from
              // 0 to 200 gives 0·0.75 + 200·0.25 = 50.
              int blendColors(int startColor, int endColor, float ratio)
              {

                float r = 1 - ratio;

                // Then get the red, green blue and alpha channels and map to
                // float
                float startR, startG, startB, startA, endR, endG, endB, endA;

                startR = Color.red(startColor);
                startG = Color.green(startColor);
                startB = Color.blue(startColor);
                startA = Color.alpha(startColor);
                endR = Color.red(endColor);
                endG = Color.green(endColor);
                endB = Color.blue(endColor);
                endA = Color.alpha(endColor);

                // Then calculate the color components of the result

                float mixR = (startR * r) + (endR * ratio);
                float mixG = (startG * r) + (endG * ratio);
                float mixB = (startB * r) + (endB * ratio);
                float mixA = (startA * r) + (endA * ratio);

                return Color.argb((int) mixA, (int) mixR, (int) mixG, (int) mixB);
              }
            });
            // The bar fades to its active color over 500 ms and back, repeating without end until
            // a later call cancels it through the tag.
            animator.setDuration(500);
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.setRepeatCount(-1);
            animator.start();
            reDrawView.setTag(animator);
          }
          else if (i > desiredBarIndex)
          {
            reDrawView.setBackgroundColor(inactiveColor);
            reDrawLabel.setTextColor(WorkoutDetailsAndProgressAppearance.getColorForActivity(activityData));
          }

          i++;
        }
      }
      else
      {
        // When the running activity has no bar, the previous workout activity is used instead, and
        // that bar and all earlier ones are shown as done with no pulse. Index 0 has no previous
        // activity, so nothing changes.
        if (intervalInex < 1)
          return;
        ActivityData previousActivity = workout.getActivitiesArray().get(intervalInex - 1);
        for (int i = 0; i < activeActivities.size(); i++)
        {
          if (activeActivities.get(i).activityID.intValue() == previousActivity.activityID.intValue())
          {
            desiredBarIndex = i;
            break;
          }
        }
        // If the previous activity has no bar either, all bars keep their current colors and
        // animations.
        if (desiredBarIndex == -1)// if could not find next and previous activity then we give up
          return;
        int i = 0;
        for (ActivityData activityData : activeActivities)
        {
          activeColor = WorkoutDetailsAndProgressAppearance.getActiveColorForActivity(activityData);
          int textInactiveColorToBeUsed = WorkoutDetailsAndProgressAppearance.getActiveColorForActivity(activityData);
          final FrameLayout reDrawView = vBarsArray.get(i);
          final TextView reDrawLabel = (TextView) reDrawView.findViewWithTag(TEXT_VIEW_LABEL_TAG);
          ValueAnimator a = (ValueAnimator) reDrawView.getTag();
          if (a != null)
          {
            a.removeAllUpdateListeners();
            a.cancel();
          }
          if (i <= desiredBarIndex)
          {
            reDrawView.setBackgroundColor(activeColor);
            reDrawLabel.setTextColor(Color.BLACK);
          }
          else if (i > desiredBarIndex)
          {
            reDrawView.setBackgroundColor(inactiveColor);
            reDrawLabel.setTextColor(textInactiveColorToBeUsed);
          }

          i++;
        }
      }
    }
  }


  private ArrayList<Integer> calculateChartsizesArrayForActivities(ArrayList<ActivityData> activityDataArray)
  {

    //it sorts activities
    ArrayList<Integer> calculatedSizesArray = new ArrayList<>();

    // Sorts a copy only to find the smallest and largest values; the input list keeps its order.
    ArrayList<ActivityData> relevantActivities = new ArrayList<>();
    relevantActivities.addAll(activityDataArray);

    Collections.sort(relevantActivities, new Comparator<ActivityData>()
    {

      @Override
      public int compare(ActivityData lhs, ActivityData rhs)
      {
        return Double.valueOf(lhs.value.doubleValue()).compareTo(Double.valueOf(rhs.value.doubleValue()));
      }
    });

    // The level's value range is used only for the optional per-unit addition from
    // maxAddedHeightForValue.
    LevelData currentLevel = DataManager.getInstance().getLevelByWorkout(workout);
    int maxWorkoutAcitivityVal = currentLevel.getMaxActivityVal().intValue();
    int minWorkoutAcitivityVal = currentLevel.getMinActivityVal().intValue();

    int calcValueDiff = maxWorkoutAcitivityVal - minWorkoutAcitivityVal;


    float additionalPixelsForOneUnit = 0;
    if (calcValueDiff != 0)
      additionalPixelsForOneUnit = maxAddedHeightForValue / calcValueDiff;


    int smallestValue = 0;
    int largestValue = 0;
    if (relevantActivities.size() > 0)
    {
      ActivityData smallestActivity = relevantActivities.get(0);
      ActivityData largestActivity = relevantActivities.get(relevantActivities.size() - 1);
      smallestValue = smallestActivity.value.intValue();
      largestValue = largestActivity.value.intValue();
    }

    int oneSPixelValue;

    // Pixels per unit come from the free height above the minimum bar, with integer division. For
    // example, workH 170, kBigMinHeight 50 and values 60, 120 and 180 give 120 / 120 = 1, so
    // heights are 50, 110 and 170.
    int workH = this.getHeight() - (kVbarsTopAndBottomGap * 2);

    int valueDiff = largestValue - smallestValue;
    if (valueDiff != 0)
    {
      int workHeightWithMaxAddition = workH;
      oneSPixelValue = (workHeightWithMaxAddition - kBigMinHeight) / valueDiff;
    }
    else
    {
      oneSPixelValue = 1;
    }
    // A result below one pixel per unit is raised to 1, so larger values still give taller bars.
    if (oneSPixelValue == 0)
    {
      oneSPixelValue = 1;
    }

    for (ActivityData activityData : activityDataArray)
    {

      Integer itemH;
      // When all values are equal, or there is only one bar, every bar gets the full working
      // height.
      if (valueDiff != 0)
      {
        itemH = (activityData.value.intValue() - smallestValue) * oneSPixelValue + kBigMinHeight;
      }
      else
      {
        itemH = workH;
      }

      // The addition is measured from the level's minimum, not the workout's, and is truncated to
      // whole pixels.
      if (additionalPixelsForOneUnit != 0)
      {
        float value = (activityData.value.intValue() - minWorkoutAcitivityVal) * additionalPixelsForOneUnit;
        itemH += (int) value;
      }

      calculatedSizesArray.add(itemH);

    }

    return calculatedSizesArray;

  }

  /**
   * Positions a child inside a FrameLayout by using margins as x and y offsets from the top-left
   * corner.
   */
  private FrameLayout.LayoutParams getLayoutParamsForXYPoint(int x, int y, int w, int h)
  {
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
    params.leftMargin = x;
    params.topMargin = y;

    return params;
  }

  /**
   * Recycle created bitmaps
   */
  public void clearBitmaps()
  {
    // Safe before setupView, when the list is null. The layers showing these bitmaps must already
    // be detached, as reDraw does, because a recycled bitmap can no longer be drawn.
    if (mBitmapsArray != null)
    {
      for (Bitmap bitmap : mBitmapsArray)
      {
        bitmap.recycle();
      }
      mBitmapsArray.clear();
    }
  }
}
