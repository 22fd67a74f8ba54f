/*
 * Builds a horizontal workout summary from plain FrameLayout children, placed by absolute margins:
 * a warmup block on the left, a cooldown block on the right, a thin separator beside each, and a
 * center area between them. The center area holds a total-minutes title, one label per time
 * breakdown, and a bar split into colored segments in proportion to each active activity's value.
 * The two-argument loadNewWorkout waits until the view has a width, then the three-argument form
 * clears old bitmaps, stores the flags, gathers the active activities and their total, and
 * rebuilds every child. Later steps read the layout params of views added by earlier steps, so the
 * build order in reloadViewAnimated matters.
 */
package com.nortedex.running.views;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.widget.TextViewCompat;

import com.nortedex.running.R;
import com.nortedex.running.helpers.CSColor;
import com.nortedex.running.managers.SharedDataManager;
import com.nortedex.running.model.ActivityData;
import com.nortedex.running.model.WorkoutInfo;
import com.nortedex.sharedutils.Log;
import com.nortedex.sharedutils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class WorkoutDetailsView extends FrameLayout
{
	//workout and active activities
	public WorkoutInfo workout;
	/**
	 * Filled by setAWorkout in the workout's own order, keeping only activities that
	 * SharedDataManager.isActiveActivity accepts; addHBars draws one segment per entry.
	 */
	public ArrayList<ActivityData> activeActivities;
	
	//layout sizes and flags
	private boolean isEndWorkoutView,isCompleted;
	/**
	 * Pixel sizes, converted from dp in init.
	 */
	private int kWarmupHightMinimum,kCooldownHightMinimum,kCheckmarkMinimumH,kLableVGaps,kLableMinimumH,kFitnessTopGap,kRunningTopGap,kFitnessBottomGap,kRunningBottomGap;
	private float kBigMaxHeight,maxAddedHeightForValue;
	private int drawableHeight,kBigMinHeight,kLabelLeading,kBarsMaxWidth;
	private double kLabelFontSize,kSubLabelFontSize;
	/**
	 * Percents of the view height used for the warmup and cooldown blocks;
	 * setSizesToEndWorkoutView raises both to 60 and nothing in this class sets them back.
	 */
	private int kWarmupHightPrecents = 20,kTopGap,kCooldownHightPrecents = 20,kBottomGap,kSeperatorXGap,kSeperatorWidth;
	/**
	 * Both the warmup and cooldown block widths use this percent of the view width.
	 */
	private final int kCooldownWidthPrecents = 19;
	private String kWarmupText,kCooldownText,kFitnessWarmupText,kFitnessCooldownText,kRunningWarmupText,kRunningCooldownText;
	private final int kGapWidthPrecentsFromBarWidth = 10;
	
	
	//animation infomration
	private final float kAnimationDuration = 0.2f;
	private boolean kAnimateUp = true,kAnimateDown = false;
	
	//animation information (current workout only)
	private float kFinalAnimationDuration = 0.2f;
	
	/**
	 * Bitmaps that back the horizontal bar views; each load recycles and clears them before
	 * drawing new ones.
	 */
	private ArrayList<Bitmap> mBitmapsArray;
	
	//collecting stats to calc % and avg
	private float totalDuration;
	private double longestRun,totalRun,totalWalk,totalFaster;
	
	//views
	private FrameLayout warmupView,cooldownView,centerView,leftSeperatorView,rightSeperatorView;
	private RunningTextView warmupLabel,warmupSubLabel,cooldownLabel,cooldownSubLabel;
	public ArrayList<FrameLayout> vBarsArr;
	
	/**
	 * Text size in dip for the labels inside vertical bars.
	 */
	private final int kBarsLableFontSize = 16;

	public WorkoutDetailsView(Context context) {
		this(context,null);
	}

	public WorkoutDetailsView(Context context, AttributeSet attrs) {
	    this(context, attrs, 0);
	}
	
	/**
	 * In the layout editor preview init is skipped, so every size, text and the bitmap list stay
	 * at their field defaults.
	 */
	public WorkoutDetailsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

		if (!isInEditMode()) {

			init();
		}
	}

	private void init(){
		
		kFitnessWarmupText 		= getContext().getString(R.string.stretch);
		// Each space in the localized text becomes a line break, so a multi-word label stacks into
		// separate lines in the narrow side block.
		kWarmupText = kRunningWarmupText = getContext().getString(R.string.warm_up).replace(" ", "\n");
		kFitnessCooldownText 	= getContext().getString(R.string.stretch);
		kCooldownText = kRunningCooldownText = getContext().getString(R.string.cool_down).replace(" ", "\n");
		
		
		//holds the bitmaps drawn for the bars
		mBitmapsArray = new ArrayList<>();
		
		
		
		kWarmupHightMinimum      = Utils.dpToPix(getContext(),18);
		kCooldownHightMinimum    = Utils.dpToPix(getContext(),18);
		kCheckmarkMinimumH       = Utils.dpToPix(getContext(),11);
		kLableVGaps              = Utils.dpToPix(getContext(),5);
		kFitnessTopGap           = Utils.dpToPix(getContext(),1);
		// kTopGap starts equal to the running gap; setSizesToEndWorkoutView later overrides it
		// with 10dp.
		kRunningTopGap           = kTopGap = Utils.dpToPix(getContext(),1);
		kFitnessBottomGap        = Utils.dpToPix(getContext(),1);
		kBottomGap               = kRunningBottomGap;
		kSeperatorXGap           = Utils.dpToPix(getContext(),2);
		kSeperatorWidth          = Utils.dpToPix(getContext(),1);
		kLableMinimumH           = Utils.dpToPix(getContext(),18);

		//Calculate available height for bars drawing.
		//All layout should be in this height
		drawableHeight   = getHeight() - kTopGap - kBottomGap;
		// The drawable height is split 45/55 between the added-value range and the big bar
		// maximum.
		maxAddedHeightForValue = (float)drawableHeight*0.45f;
		kBigMaxHeight = (float)(drawableHeight*0.55);
		
		// Sum of label, checkmark, two vertical gaps and 4dp of padding; in dp this is 18 + 11 +
		// 5*2 + 4 = 43.
		kBigMinHeight     = kLableMinimumH+kCheckmarkMinimumH+kLableVGaps*2+Utils.dpToPix(getContext(),4);
		kLabelLeading     = Utils.dpToPix(getContext(),3);
		// onSizeChanged recomputes both font sizes from the real height once the view is measured.
		kLabelFontSize    = Math.max(18.0, getHeight() * 0.157894737);
		kSubLabelFontSize = Math.max(16.0, getHeight() * 0.147368421);
		kBarsMaxWidth     = Utils.dpToPix(getContext(),50);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		//Font sizes are set in dip, so they scale with the height in dip
		double heightDip = h / getResources().getDisplayMetrics().density;
		kLabelFontSize    = Math.max(18.0, heightDip * 0.157894737);
		kSubLabelFontSize = Math.max(16.0, heightDip * 0.147368421);
	}

	/**
	 * Layout math reads getWidth(), so with width 0 a one-shot pre-draw listener runs the load
	 * before the first frame. It removes itself so it fires once, and it returns false to cancel
	 * that frame while the children are rebuilt. This entry point always uses the normal layout,
	 * not the end-workout sizes.
	 */
	public void loadNewWorkout(final WorkoutInfo newWorkout, final boolean isCompleted){
		if(getWidth() > 0){
			loadNewWorkout(newWorkout, isCompleted, false);
		}else{
			ViewTreeObserver viewTreeObserver = getViewTreeObserver();
			viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					getViewTreeObserver().removeOnPreDrawListener(this);
					loadNewWorkout(newWorkout, isCompleted, false);
					return false;
				}
			});
		}


	}

	public void loadNewWorkout(WorkoutInfo newWorkout, boolean isCompleted, boolean isEndWorkoutView){
		// Old bitmaps are recycled before new ones are drawn, so repeated loads do not keep pixel
		// memory for discarded bars.
		recycleBitmaps();

		// Sizes must change before the rebuild, because every add step reads kTopGap, kBottomGap
		// and the block percents.
		if(isEndWorkoutView){
			setSizesToEndWorkoutView();
		}

		this.isEndWorkoutView = isEndWorkoutView;
		this.isCompleted = isCompleted;
		setAWorkout(newWorkout);
		reloadViewAnimated(true);
	}

	/**
	 * Switches to the compact end-workout layout. It sets the view's own layout height to 50dp,
	 * which getHeightFromView returns at once, before any relayout. Example at density 2: height
	 * 100 px, so a block is max(60, 36) = 60 px. It needs existing layout params, and the changes
	 * persist for later loads.
	 */
	private void setSizesToEndWorkoutView(){
		int mBigMinHeight = Utils.dpToPix(getContext(),50);
		kWarmupHightPrecents = 60;
		kCooldownHightPrecents = 60;
		kTopGap = Utils.dpToPix(getContext(),10);
		kBottomGap = Utils.dpToPix(getContext(),10);
		getLayoutParams().height = mBigMinHeight;
		kSeperatorXGap = Utils.dpToPix(getContext(),5);
	}

	private void setAWorkout(WorkoutInfo newWorkout){
		// A null workout leaves the previous workout, activities and total in place.
		if(newWorkout != null){
			workout = newWorkout;

			totalDuration = 0;
			activeActivities = new ArrayList<ActivityData>();
			for(ActivityData activity : newWorkout.getActivitiesArray())
			{
				if(SharedDataManager.isActiveActivity(activity)){
					activeActivities.add(activity);

					// The total is the sum of active values. Labels divide values by 60 to show
					// minutes, so the values are treated as seconds.
					totalDuration = (float)(totalDuration + activity.value.doubleValue());
				}
			}
		}
	}

	/**
	 * Removes every child and builds again in dependency order. Cooldown separator placement reads
	 * cooldownView. addCenterView reads both separators. The center labels, bars and checkmark are
	 * added into centerView.
	 */
	private void reloadViewAnimated(boolean isAnimated){

		removeAllViews();

		addWarmupView();
		addWarmupSeperatorLine();

		if(!isEndWorkoutView){
			addWarmupLabels();
		}

		addCoolDownView();
		addCoolDownSeparatorLine();

		if(!isEndWorkoutView){
			addCoolDownLabels();
		}

		addCenterView();

		if(!isEndWorkoutView){
			addCenterLabels();
		}
		
		addHBars();

		if(isCompleted){
			addCenterCheckMark();
		}
	}

	private void addWarmupView(){

		//get warmup view width
		int warmupWidth = (getWidth()*kCooldownWidthPrecents)/100;

		//get warmup view height
		int warmupHeight = Math.max((kWarmupHightPrecents*getHeightFromView(this))/100, kWarmupHightMinimum);

		//get warmup x y points
		int warmupYPoint = getHeightFromView(this) - warmupHeight - kBottomGap;

		//create warmup FrameLayout
		warmupView = new FrameLayout(getContext());
		LayoutParams warupLayoutParams = getLayoutParamsForXYPoint(0, warmupYPoint, warmupWidth, warmupHeight);
		warmupView.setLayoutParams(warupLayoutParams);

		//set the background according to the activity color
		warmupView.setBackgroundColor(WorkoutDetailsAndProgressAppearance.getColorForWarmup());

		addView(warmupView);

		//add a checkmark
		if(isCompleted){

			ImageView img = new ImageView(getContext());
			warmupView.addView(img);

			//get view params
			FrameLayout.LayoutParams checkmarkParams = (FrameLayout.LayoutParams) img.getLayoutParams();

			//set view height
			checkmarkParams.height = kCheckmarkMinimumH;
			checkmarkParams.gravity = Gravity.CENTER;

		}
	}

	private void addWarmupSeperatorLine(){

		//get line x y points
		int lineXPoint = warmupView.getLayoutParams().width + kSeperatorXGap;
		int lineYPoint = kTopGap;

		//get line width and height
		int lineHeight = getHeightFromView(this) - kTopGap - (kTopGap + getHeightFromView(warmupView)) - kBottomGap;
		int lineWidth = kSeperatorWidth;

		//create separator FrameLayout
		leftSeperatorView = new FrameLayout(getContext());
		LayoutParams separatorLayoutParams = getLayoutParamsForXYPoint(lineXPoint, lineYPoint, lineWidth, lineHeight);
		leftSeperatorView.setLayoutParams(separatorLayoutParams);

		//set the background color
		leftSeperatorView.setBackgroundColor(CSColor.rgba(1, 1, 1, 0.24f));
		addView(leftSeperatorView);
		// In end-workout mode the separators stay in the layout but hidden, because addCenterView
		// computes the center bounds from their params.
		if(isEndWorkoutView){
			leftSeperatorView.setVisibility(INVISIBLE);
		}
	}

	private void addWarmupLabels(){

		//get the warmup activity
		final ActivityData warmupActivity = getWarmUpActivity();

		//get label params
		FrameLayout.LayoutParams warmupLayoutParams = (FrameLayout.LayoutParams) warmupView.getLayoutParams();

		//get text x y location
		int textXPoint = warmupLayoutParams.leftMargin;
		// The title sits 1/40 of the free space above the block, below kTopGap. Example: height
		// 100, block 36, kTopGap 2 gives 2 + 60/40 = 3.
		int textYPoint = kTopGap + (getHeightFromView(this) - warmupLayoutParams.height - kTopGap - kTopGap)/40;

		//get text width and height
		int textWidth = warmupLayoutParams.width - kSeperatorXGap;
		int textHeight = Utils.dpToPix(getContext(),20);

		//init label title
		warmupLabel = new RunningTextView(getContext());
		warmupLabel.setFont("gps_bold");
		LayoutParams labelLayoutParams = getLayoutParamsForXYPoint(textXPoint, textYPoint, textWidth, textHeight);
		warmupLabel.setLayoutParams(labelLayoutParams);

		//set data
		warmupLabel.setText(String.format("%s %s", (int)(warmupActivity != null ? warmupActivity.value.doubleValue()/60 : 0),getContext().getString(R.string.min)));
		warmupLabel.setTextColor(Color.WHITE);
		warmupLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(float)kLabelFontSize);
		warmupLabel.setGravity(Gravity.CENTER_HORIZONTAL);
		addView(warmupLabel);

		//init and set subtitle data
		textXPoint = warmupLayoutParams.leftMargin + kSeperatorXGap;
		// The sub-label goes below the title's 20dp box, plus 1/25 of the same free space.
		textYPoint += textHeight+(getHeightFromView(this)-warmupLayoutParams.height-kTopGap-kTopGap)/25;
		textHeight = Utils.dpToPix(getContext(),40);
		textWidth  = warmupView.getLayoutParams().width - kSeperatorXGap;

		warmupSubLabel = new RunningTextView(getContext());
		warmupSubLabel.setFont("gps_regular");
		labelLayoutParams = getLayoutParamsForXYPoint(textXPoint, textYPoint, textWidth, textHeight);
		warmupSubLabel.setLayoutParams(labelLayoutParams);
		// Auto-size shrinks the text in 1-dip steps, from kSubLabelFontSize down to 5 dip, to fit
		// the 40dp box.
		TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(warmupSubLabel,5,(int)kSubLabelFontSize,1,1);
		warmupSubLabel.setText(kWarmupText);
		warmupSubLabel.setTextColor(Color.WHITE);
		warmupSubLabel.setGravity(Gravity.CENTER_HORIZONTAL);
		addView(warmupSubLabel);
	}

	private void addCoolDownSeparatorLine(){

		//get line x y point
		int lineXPoint = ((FrameLayout.LayoutParams) cooldownView.getLayoutParams()).leftMargin - kSeperatorXGap - kSeperatorWidth;
		int lineYPoint = kTopGap;

		//get line width and height
		int lineHeight = getHeightFromView(this) - kTopGap - (kTopGap + getHeightFromView(warmupView)) - kBottomGap;
		int lineWidth = kSeperatorWidth;

		//init separator layout
		rightSeperatorView = new FrameLayout(getContext());
		LayoutParams dividerLayoutParams = getLayoutParamsForXYPoint(lineXPoint, lineYPoint, lineWidth, lineHeight);
		rightSeperatorView.setLayoutParams(dividerLayoutParams);

		//set color
		rightSeperatorView.setBackgroundColor(CSColor.rgba(1, 1, 1, 0.24f));
		addView(rightSeperatorView);
		if(isEndWorkoutView){
			rightSeperatorView.setVisibility(INVISIBLE);
		}
	}

	private void addCoolDownLabels(){
		//get params
		FrameLayout.LayoutParams warmupLayoutParams = (FrameLayout.LayoutParams) cooldownView.getLayoutParams();

		final ActivityData cooldownActivity = getCoolDownActivity();

		//get location details
		int textXPoint = warmupLayoutParams.leftMargin;
		int textYPoint = kTopGap + (getHeightFromView(this) - warmupLayoutParams.height - kTopGap - kTopGap)/40;

		//get dimensions
		int textWidth = warmupLayoutParams.width - kSeperatorXGap;
		int textHeight = Utils.dpToPix(getContext(),20);

		//init label
		cooldownLabel = new RunningTextView(getContext());
		cooldownLabel.setFont("gps_bold");
		FrameLayout.LayoutParams labelLayoutParams = getLayoutParamsForXYPoint(textXPoint, textYPoint, textWidth, textHeight);
		cooldownLabel.setLayoutParams(labelLayoutParams);

		//fill in data
		cooldownLabel.setText(String.format("%s %s", (int)(cooldownActivity != null ? cooldownActivity.value.doubleValue()/60 : 0),getContext().getString(R.string.min)));
		cooldownLabel.setTextColor(Color.WHITE);
		cooldownLabel.setGravity(Gravity.CENTER_HORIZONTAL);
		cooldownLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(float)kLabelFontSize);
		addView(cooldownLabel);

		//init and set subtitle data
		textXPoint = warmupLayoutParams.leftMargin;
		textYPoint += textHeight+(getHeightFromView(this)-getHeightFromView(warmupView)-kTopGap-kTopGap)/25;
		textHeight = Utils.dpToPix(getContext(),40);
		textWidth  = cooldownView.getLayoutParams().width - kSeperatorXGap;
		cooldownSubLabel = new RunningTextView(getContext());
		cooldownSubLabel.setFont("gps_regular");
		labelLayoutParams = getLayoutParamsForXYPoint(textXPoint, textYPoint, textWidth, textHeight);
		cooldownSubLabel.setLayoutParams(labelLayoutParams);
		TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(cooldownSubLabel,5,(int)kSubLabelFontSize,1,1);
		cooldownSubLabel.setText(kCooldownText);
		cooldownSubLabel.setTextColor(Color.WHITE);
		cooldownSubLabel.setGravity(Gravity.CENTER_HORIZONTAL);
		addView(cooldownSubLabel);
	}

	private void addCoolDownView(){

		//get cooldown view width
		int cooldownWidth = (getWidth()*kCooldownWidthPrecents)/100;

		//get cooldown view height
		int cooldownHeight = Math.max((kCooldownHightPrecents*getHeightFromView(this))/100, kCooldownHightMinimum);

		//get cooldown x y points
		int cooldownXPoint = getWidth() - cooldownWidth;
		int cooldownYPoint = getHeightFromView(this) - cooldownHeight - kBottomGap;

		cooldownView = new FrameLayout(getContext());
		LayoutParams warupLayoutParams = getLayoutParamsForXYPoint(cooldownXPoint, cooldownYPoint, cooldownWidth, cooldownHeight);
		cooldownView.setLayoutParams(warupLayoutParams);

		//set the background according to the activity color
		cooldownView.setBackgroundColor(WorkoutDetailsAndProgressAppearance.getColorForCooldown());

		addView(cooldownView);

		//add a checkmark
		if(isCompleted){

			ImageView img = new ImageView(getContext());
			cooldownView.addView(img);

			//get view params
			FrameLayout.LayoutParams checkmarkParams = (FrameLayout.LayoutParams) img.getLayoutParams();

			//set view height
			checkmarkParams.height = kCheckmarkMinimumH;
			checkmarkParams.gravity = Gravity.CENTER;
		}
	}

	private void addCenterView(){
		// Init center view location details
		LayoutParams leftSepParams = (LayoutParams) leftSeperatorView.getLayoutParams();
		LayoutParams rightSepParams = (LayoutParams) rightSeperatorView.getLayoutParams();
		
		// The center starts one gap after the left separator and ends one gap before the right
		// one. Example: separators 2 px wide at x 99 and 399, gap 4 gives x = 105 and width 399 -
		// 4 - 105 = 290.
		int centerXPoint = leftSepParams.leftMargin + leftSepParams.width + kSeperatorXGap;
		int centerYPoint = kTopGap;
		
		// Spans the full drawable height, so children aligned to its bottom line up with the side
		// blocks' bottoms.
		int centerHeight = getHeightFromView(this)-kTopGap-kBottomGap;
		
		int centerWidth = rightSepParams.leftMargin-kSeperatorXGap - centerXPoint;
		
		//create center view
		centerView = new FrameLayout(getContext());
		LayoutParams centerLayoutParams = getLayoutParamsForXYPoint(centerXPoint, centerYPoint, centerWidth, centerHeight);
		centerView.setLayoutParams(centerLayoutParams);
		addView(centerView);
	}

	private void addCenterLabels(){

		//get center point values
		int titleXPoint = 0;
		// Unlike the side labels, no kTopGap is added, because this label's y is relative to
		// centerView, which already starts at kTopGap.
		int titleYPoint = (getHeightFromView(this) - getHeightFromView(warmupView) - kTopGap - kTopGap)/40;

		//get title width and height
		int titleWidth = centerView.getLayoutParams().width;
		int titleHeight = Utils.dpToPix(getContext(),20);

		//create label
		RunningTextView label = new RunningTextView(getContext());
		label.setFont("gps_bold");
		FrameLayout.LayoutParams labelLayoutParams = getLayoutParamsForXYPoint(titleXPoint, titleYPoint, titleWidth, titleHeight);
		label.setLayoutParams(labelLayoutParams);

		//fill in data
		double timeInMin = totalDuration/60.0;
		// "0.#" keeps at most one decimal and drops it when zero: 1950 gives "32.5", 1800 gives
		// "30".
		DecimalFormat format = new DecimalFormat("0.#");
		format.setDecimalSeparatorAlwaysShown(false);
		String durationString =  format.format(timeInMin);

		label.setText(String.format("%s %s", durationString,getContext().getString(R.string.min)));
		label.setTextColor(Color.WHITE);
		label.setGravity(Gravity.CENTER_HORIZONTAL);
		label.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(float)kLabelFontSize);

		centerView.addView(label);

		ArrayList<FrameLayout> seperatorsArray = new ArrayList<>();
		float maxHeightforSeparator = 0f;

		int seperatorLeftRightMargin = Utils.dpToPix(getContext(),4);
		final String formatRegular = "gps_regular";

		for(int i = 0; i < workout.getTimeBreakdownsArray().size(); i++){

			// Breakdown strings may carry "<br>" markers, turned into line breaks; setMaxLines
			// caps each at two lines.
			String stringLabel = workout.getTimeBreakdownsArray().get(i).replaceAll("<br>","\n");

			//get location details
			int bdXPoint = (int)((float)centerView.getLayoutParams().width / (float)workout.getTimeBreakdownsArray().size())*i;
			int bdYPoint = titleYPoint + titleHeight + (getHeightFromView(this)-getHeightFromView(warmupView)-kTopGap-kTopGap)/25;

			//get dimensions
			int bdWidth = (int)((float) centerView.getLayoutParams().width / (float)workout.getTimeBreakdownsArray().size());
			int bdHeight = Utils.dpToPix(getContext(),50);

			int seperatorHeight = Utils.dpToPix(getContext(),29);
			int seperatorWidth  = kSeperatorWidth;
			
			RunningTextView bdLabel;

			if(workout.getTimeBreakdownsArray().size() > 1){
				bdLabel = new RunningTextView(getContext());
				bdLabel.setTypeface(RunningTextView.getFont(formatRegular));
			}else{
				bdLabel = new RunningTextView(getContext());
				bdLabel.setFont(formatRegular);
			}

			//place the breakdown label

			LayoutParams seperatorLayoutParams = getLayoutParamsForXYPoint(bdXPoint+seperatorLeftRightMargin, bdYPoint, bdWidth-(seperatorLeftRightMargin*2), bdHeight);
			bdLabel.setLayoutParams(seperatorLayoutParams);

			bdLabel.setText(stringLabel);
			bdLabel.setTextColor(Color.WHITE);
			bdLabel.setGravity(Gravity.CENTER_HORIZONTAL);
			bdLabel.setMaxLines(2);

			bdLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(float)kSubLabelFontSize);
			centerView.addView(bdLabel);

			//add seperators if required
			seperatorLayoutParams = (LayoutParams) bdLabel.getLayoutParams();
			// Each column but the first gets a separator at its left edge, top-aligned with its
			// label.
			if(i != 0){
				FrameLayout separator = new FrameLayout(getContext());
				separator.setLayoutParams(getLayoutParamsForXYPoint(bdXPoint, seperatorLayoutParams.topMargin, seperatorWidth, seperatorHeight));
				separator.setBackgroundColor(WorkoutDetailsAndProgressAppearance.getColorForCooldown());
				separator.setBackgroundColor(CSColor.rgba(1, 1, 1, 0.24f));
				centerView.addView(separator);
				maxHeightforSeparator = Math.max(maxHeightforSeparator,seperatorHeight);
				seperatorsArray.add(separator);
			}
		}

		//setup separators heights
		for(FrameLayout separator : seperatorsArray){
			FrameLayout.LayoutParams separatorLayoutParams = (FrameLayout.LayoutParams) separator.getLayoutParams();
			separatorLayoutParams.height = (int)maxHeightforSeparator;
		}

	}

	private void addHBars(){

		float barDrawableWidth = centerView.getLayoutParams().width;
		float barDrawableScale = 0;


		// With no active duration (an empty list or all-zero values) no bar is drawn, which also
		// avoids dividing by zero.
		if (totalDuration != 0){
			// Pixels per duration unit. Example: width 290 and total 1950 gives about 0.149, so a
			// 600-unit activity is about 89 px wide.
			barDrawableScale = barDrawableWidth / totalDuration;
		}else{
			return;
		}

		// A scale of zero or below means the center has no width, and a zero-width bitmap cannot
		// be created.
		if(barDrawableScale <= 0){
			Log.i("Can't Draw Bars (No Space)");
			return;
		}

		//calculate bar height and y point

		//get warmup layout params
		FrameLayout.LayoutParams warmupLayoutParams = (FrameLayout.LayoutParams) warmupView.getLayoutParams();

		View hBarsView = new View(getContext());


		//draw the bars on a bitmap and use it as the view background
		Bitmap mBitmap = Bitmap.createBitmap((int)barDrawableWidth, warmupLayoutParams.height, Bitmap.Config.ARGB_8888);
		mBitmapsArray.add(mBitmap);
		Canvas mCanvas = new Canvas(mBitmap);
		Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		hBarsView.setLayoutParams(getLayoutParamsForXYPoint(0,0,mBitmap.getWidth(),mBitmap.getHeight()));
		hBarsView.setBackground(new BitmapDrawable(getResources(),mBitmap));

		float currentXPoint = 0;

		for(ActivityData activity : activeActivities){
			float barHeight = warmupLayoutParams.height;
			float barWidth  = activity.value.floatValue() * barDrawableScale;

			int barYPoint = warmupLayoutParams.topMargin;

			mPaint.setColor(WorkoutDetailsAndProgressAppearance.getColorForActivity(activity));


			// Segments are drawn left to right, edge to edge; since the widths sum to total times
			// scale, they fill the bitmap width.
			mCanvas.drawRect(currentXPoint,0,currentXPoint+barWidth,barHeight,mPaint);

			currentXPoint += barWidth;
		}

		//align the horizontal bars to the bottom of center view
		centerView.addView(hBarsView);
		FrameLayout.LayoutParams hBarsViewParams = (FrameLayout.LayoutParams) hBarsView.getLayoutParams();
		// Bottom gravity puts the bar on the bottom of the center view, level with the warmup and
		// cooldown blocks.
		hBarsViewParams.gravity = Gravity.BOTTOM;

	}

	private void addCenterCheckMark(){

		//add a checkmark
		ImageView img = new ImageView(getContext());
		centerView.addView(img);

		//init view params
		FrameLayout.LayoutParams checkmarkParams = (FrameLayout.LayoutParams) img.getLayoutParams();

		checkmarkParams.width = LayoutParams.WRAP_CONTENT;
		// Wraps its content horizontally and is centered inside the center view.
		checkmarkParams.gravity = Gravity.CENTER;
	}

	private void addVBars(){

		//get bars and gaps count
		int barsCount = activeActivities.size();
		int gapsCount = barsCount - 1;

		//get bar width, limited by the center view width
		float centerWidth = centerView.getLayoutParams().width;
		float maxBarsWidth = (barsCount + 0.1f*gapsCount) * kBarsMaxWidth;
		// Bar width is capped at kBarsMaxWidth and by the center width, with each gap being 0.1 of
		// a bar. Example: 3 bars, max 100 px, center 290: (3 + 0.2) * 100 = 320 exceeds 290, so
		// the bar is 290 / 3.2 = 90 and the gap 9.
		int barWidth = (int)((maxBarsWidth < centerWidth ? maxBarsWidth : centerWidth) / (barsCount + gapsCount*0.1));
		int gapWidth = (int)((float)barWidth * 0.1);
		int barsTotalWidth = barsCount*barWidth + gapsCount*gapWidth;
		// Centers the group. Example: 3*90 + 2*9 = 288, so the bars start at (290 - 288) / 2 = 1.
		int barsStartXPoint = (centerView.getLayoutParams().width - barsTotalWidth)/2;

		if(gapWidth <= 0){
			Log.i("Can't Draw Bars (No Space)");
		}

		int barsDrawableHeight = getHeightFromView(this) - kTopGap - kBottomGap;
		// Heights are read by index, one per active activity, in the same order as the loop below.
		ArrayList<Float> barHeights = WorkoutDetailsAndProgressAppearance.calculateVBarHeightsArrayForActivities(activeActivities,
				workout, kBigMinHeight, barsDrawableHeight, !isEndWorkoutView);

		vBarsArr = new ArrayList<>();
		int barIndex = 0;
		for(ActivityData activity : activeActivities){
			int barHeight = barHeights.get(barIndex).intValue();

			//bars start below the center view and are moved up afterwards
			FrameLayout bar = new FrameLayout(getContext());
			// Each bar starts just below the center view's bottom edge, out of the visible area,
			// until the loop below raises it.
			bar.setLayoutParams(getLayoutParamsForXYPoint((barWidth+gapWidth)*barIndex + barsStartXPoint, getHeightFromView(centerView), barWidth, barHeight));
			bar.setBackgroundColor(WorkoutDetailsAndProgressAppearance.getColorForActivity(activity));
			centerView.addView(bar);
			vBarsArr.add(bar);

			//bar value label
			RunningTextView barLabel = new RunningTextView(getContext());
			barLabel.setFont("gps_regular");
			barLabel.setIncludeFontPadding(false);
			// The label is placed from the bar's bottom, moved up by its text size plus half the
			// gap between the warmup block height and the text size.
			barLabel.setLayoutParams(getLayoutParamsForXYPoint(Utils.dpToPix(getContext(),2),
					(int)(getHeightFromView(bar) - barLabel.getTextSize() - (getHeightFromView(warmupView) - barLabel.getTextSize())/2f),
					bar.getLayoutParams().width - Utils.dpToPix(getContext(),4), LayoutParams.WRAP_CONTENT, false));
			barLabel.setText(String.valueOf(activity.value.intValue()));
			barLabel.setTextColor(Color.BLACK);
			barLabel.setGravity(Gravity.CENTER);
			barLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, kBarsLableFontSize);
			bar.addView(barLabel);

			//add a checkmark
			if(isCompleted){
				ImageView img = new ImageView(getContext());
				img.setLayoutParams(getLayoutParamsForXYPoint(0, kLableVGaps, bar.getLayoutParams().width, kCheckmarkMinimumH));
				bar.addView(img);
			}

			barIndex++;
		}

		//move the bars up, one after the other
		int delayIndex = 1;
		for(FrameLayout bar : vBarsArr){
			// Target y aligns the bar's bottom with the center view's bottom.
			float barYPoint = getHeightFromView(centerView) - getHeightFromView(bar);
			if(kAnimateUp){
				ObjectAnimator animator = ObjectAnimator.ofFloat(bar, "y", barYPoint);
				AnimatorSet animatorSet = new AnimatorSet();
				animatorSet.playTogether(animator);
				// Delays stagger by 70 ms, so the first bar starts at 70 ms, the second at 140 ms,
				// and so on; without animation the top margin is set directly.
				animatorSet.setStartDelay(delayIndex*70);
				animatorSet.start();
				animatorSet.setDuration(180);
			}else{
				((FrameLayout.LayoutParams) bar.getLayoutParams()).topMargin = (int)barYPoint;
			}
			delayIndex++;
		}
	}

	private FrameLayout.LayoutParams getLayoutParamsForXYPoint(int x, int y, int width, int height){
		return getLayoutParamsForXYPoint(x,y,width,height,false);
	}

	/**
	 * Places a child by its top and left margins inside a FrameLayout; bar-label params are moved
	 * up a further 10dp.
	 */
	private FrameLayout.LayoutParams getLayoutParamsForXYPoint(int x, int y, int width, int height, boolean isBarLable){
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);

		if(isBarLable){
			layoutParams.topMargin = y - Utils.dpToPix(getContext(),10);
		}else{
			layoutParams.topMargin = y;
		}
		layoutParams.leftMargin = x;

		return layoutParams;
	}

	//getting cool down activity
	private ActivityData getCoolDownActivity()
	{
		for(ActivityData activity : workout.getActivitiesArray())
		{
			// Returns the first activity in list order that is "Cooldown", or that is "Stretching"
			// and is the same object as the last entry. Example: [Stretching, Run, Stretching]
			// yields the last item. activityType must be non-null.
			if(activity.activityType.equals("Cooldown") || (activity.activityType.equals("Stretching") && activity == workout.getActivitiesArray().get(workout.getActivitiesArray().size()-1)))
			{
				return activity;
			}
		}

		return null;
	}

	//getting warm up activity
	private ActivityData getWarmUpActivity()
	{
		for(ActivityData activity : workout.getActivitiesArray())
		{
			// Mirrors the cooldown search using the first entry. Example: in [Stretching, Run,
			// Stretching] the first item is chosen.
			if(activity.activityType.equals("Warmup") || (activity.activityType.equals("Stretching") && activity == workout.getActivitiesArray().get(0)))
			{
				return activity;
			}
		}

		return null;
	}
	
	private int getHeightFromView(View view){
		// Prefers a positive height from the layout params, so sizes set during this build are
		// read before layout runs; MATCH_PARENT and WRAP_CONTENT are negative and fall back to the
		// measured height.
		return (view.getLayoutParams().height > 0) ? view.getLayoutParams().height : view.getHeight();
	}
	
	private void recycleBitmaps(){
		// The list is null only when init was skipped in edit mode; it is cleared after recycling
		// so no bitmap is recycled twice.
		if(mBitmapsArray != null){
			for (Bitmap bitmap : mBitmapsArray) {
				bitmap.recycle();
			}
			mBitmapsArray.clear();
		}
	}





}
