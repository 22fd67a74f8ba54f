/*
 * Builds in code a round start button stacked over two pulsing circles, all centred in a square
 * container. Sizes come from the real screen height: the button and both circles are 30% of it,
 * and their container is 1.4 times that so the pulses have room to grow. The label shows either a
 * generic start text or a workout label looked up in the current run plan's first level. Each time
 * the view is attached to a window, the two circles start their pulse animations 150 ms apart.
 * Callers receive clicks from the inner button through setClickListener.
 */
package com.nortedex.running.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nortedex.running.R;
import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.running.managers.DataManager;
import com.nortedex.running.model.WorkoutInfo;
import com.nortedex.sharedutils.Utils;

public class StartRunButton extends FrameLayout {

    /**
     * Example: a real screen height of 2000 px gives a 600 px button and an 840 px container.
     */
    private final int VIEW_SIZE = (int) (RunningUtils.getRealScreenSize()[1] * 0.3);
    private final int ANIMATION_VIEW_SIZE = (int) (VIEW_SIZE * 1.4f);

    public FrameLayout startBtn;
    private RunningTextView startText;
    private View animatedViewOne;
    private View animatedViewTwo;
    Handler mHandler;


    public StartRunButton(@NonNull Context context) {
        super(context);
        init();
    }

    public StartRunButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StartRunButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setClickListener(View.OnClickListener listener) {
        startBtn.setOnClickListener(listener);
    }

    private void init() {
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        frameParams.gravity = Gravity.CENTER;

        FrameLayout.LayoutParams frameAnimationParams = new FrameLayout.LayoutParams(ANIMATION_VIEW_SIZE, ANIMATION_VIEW_SIZE);
        frameAnimationParams.gravity = Gravity.CENTER;

        FrameLayout.LayoutParams frameButtonParams = new FrameLayout.LayoutParams(VIEW_SIZE, VIEW_SIZE);
        frameButtonParams.gravity = Gravity.CENTER;

        // Fills the parent's width and wraps its height, centred.
        setLayoutParams(frameParams);

        FrameLayout frameLayout = new FrameLayout(getContext());
        frameLayout.setLayoutParams(frameAnimationParams);
        addView(frameLayout);

        // Children are added in drawing order: the light grey circle sits above the grey one, and
        // the button is on top of both.
        animatedViewOne = new View(getContext());
        animatedViewOne.setLayoutParams(frameButtonParams);
        animatedViewOne.setBackground(Utils.getDrawable(getContext(), R.drawable.start_btn_grey_anim));
        frameLayout.addView(animatedViewOne);

        animatedViewTwo = new View(getContext());
        animatedViewTwo.setLayoutParams(frameButtonParams);
        animatedViewTwo.setBackground(Utils.getDrawable(getContext(), R.drawable.start_btn_light_grey_anim));
        frameLayout.addView(animatedViewTwo);

        startBtn = new FrameLayout(getContext());
        startBtn.setLayoutParams(frameButtonParams);
        startBtn.setBackground(Utils.getDrawable(getContext(), R.drawable.start_btn));
        frameLayout.addView(startBtn);

        startText = new RunningTextView(getContext());
        // The text fills the button, so centre gravity places it in the middle of the circle.
        startText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        startText.setGravity(Gravity.CENTER);
        startText.setFont(RunningTextView.FONT_NAME_BOLD_ITALIC);
        startText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.start_button_text_size));
        startText.setTextColor(Utils.getColor(getContext(), R.color.grey_39));
        // A 0.8 line-spacing multiplier tightens labels that wrap onto two lines.
        startText.setLineSpacing(0, 0.8f);
        startBtn.addView(startText);

        // Used only to delay the second pulse; the no-argument Handler is bound to the looper of
        // the thread that builds the view.
        mHandler = new Handler();
    }

    /**
     * When create is true a generic label is shown; otherwise workoutID is used as an index into
     * the workouts of the current plan's first level, so it must be within that list.
     */
    public void updateStartButtonText(int workoutID, boolean create) {
        if (create) {
            String creatorString = RunningUtils.getResources().getString(R.string.start_run);
            startText.setText(creatorString);
        } else {
            WorkoutInfo workoutInfo = DataManager.getInstance().getCurrentRunPlan().getLevelsArray().get(0).getWorkoutsArray().get(workoutID);
            int weeks = workoutInfo.getWeekNumber();
            int days = workoutInfo.getDayNumber();
            // If the week or the day is zero, the label shows the one-based workout number
            // instead: a workout ID of 4 produces start + option text + " 5".
            if(weeks == 0 || days == 0){
                String creatorStringTwo = String.format("%s%s %s"
                        , RunningUtils.getResources().getString(R.string.start)
                        , RunningUtils.getResources().getString(R.string.start_run_option)
                        ,(workoutInfo.getWorkoutID()+1));
                startText.setText(creatorStringTwo);
            }else {
                // Otherwise the week and day are placed after their labels, e.g. week 2, day 3
                // gives start + w + "2 " + d + "3".
                String creatorStringTwo = String.format("%s%s%s %s%s"
                        , RunningUtils.getResources().getString(R.string.start)
                        , RunningUtils.getResources().getString(R.string.start_run_w), weeks
                        , RunningUtils.getResources().getString(R.string.start_run_d), days);
                startText.setText(creatorStringTwo);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on every attach, so the pulses restart whenever the view is attached to a window
        // again.
        animateViews();
    }

    private void animateViews() {
        Animation aniFadeTwo = AnimationUtils.loadAnimation(getContext(), R.anim.button_minor_pulse);
        animatedViewTwo.startAnimation(aniFadeTwo);

        // The outer grey circle starts 150 ms after the lighter one, so the two pulse out of
        // phase.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation aniFadeOne = AnimationUtils.loadAnimation(getContext(), R.anim.button_pulse);
                animatedViewOne.startAnimation(aniFadeOne);
            }
        }, 150);
    }
}
