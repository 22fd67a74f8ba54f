/*
 * Provides the bottom control bar of a workout screen, whose two buttons change meaning with the
 * current mode: running, paused, locked, counter or plan counter. updateWithMode stores the mode
 * and redraws the buttons. onClick routes taps by that stored mode, and lock, pause and resume
 * switch the bar before notifying the delegate. In lock mode a swipe listener replaces taps: a
 * completed swipe unlocks, while a tap plays a short nudge animation during which the bar is
 * blocked. publishProgress drives the progress bar and countdown text during either counter mode.
 * Set the delegate before any button can be tapped.
 */
package com.nortedex.running.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.nortedex.running.R;
import com.nortedex.running.animation.BaseAnimatorListener;
import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.running.helpers.SwipeDismissTouchListener;
import com.nortedex.running.interfaces.IBlockable;
import com.nortedex.sharedutils.Utils;

public class WorkoutBottomBar extends LinearLayout implements View.OnClickListener, SwipeDismissTouchListener.DismissCallbacks, IBlockable
{
    public static final int MAX_COUNTDOWN_VALUE = 999000;
    /**
     * Mode values passed to updateWithMode. Any other value is stored but changes no views.
     */
    public static final int MODE_PAUSED = 2;
    public static final int MODE_RUNNING = 1;
    public static final int MODE_LOCK = 3;

    public static final int MODE_COUNTER = 5;
    public static final int MODE_PLAN_COUNTER = 6;

    private LinearLayout swipeView;
    private View mRightButton, mLeftButton;
    private TextView tvRight;
    private TextView tvLeft;
    private TextView tvCountdown;
    private WorkoutBottomBarDelegate mListener;
    /**
     * The last countdown text shown. Counter mode shows it again on entry, and it starts as "10"
     * before the first progress update.
     */
    private String lastCountdownValue = "10";
    /**
     * Set by every updateWithMode call and read by onClick and publishProgress to decide what a
     * tap or tick means.
     */
    private int mCurrentMode;
    private View divider;
    private ProgressBar progressBar;
    private ImageView ivLeftArrows, ivRightArrows;
    /**
     * Created on the first lock and then reused for later locks.
     */
    private SwipeDismissTouchListener mSwipeDismissTouchListener;
    /**
     * Overlay toggled by setBlock to stop input while the nudge animation runs.
     */
    private BlockableView blockableView;

    public WorkoutBottomBar(Context context)
    {
        super(context);
        init();
    }

    public WorkoutBottomBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public WorkoutBottomBar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        inflate(getContext(), R.layout.workout_bottom_bar, this);

        progressBar = (ProgressBar) Utils.findView(this, R.id.workout_bottom_bar_progress_bar);
        swipeView = (LinearLayout) Utils.findView(this, R.id.workout_bottom_bar_container);
        mRightButton = Utils.findView(this, R.id.workout_bottom_bar_right_button);
        mLeftButton = Utils.findView(this, R.id.workout_bottom_bar_left_button);
        tvRight = (TextView) Utils.findView(this, R.id.workout_bottom_bar_right_button_text);
        tvLeft = (TextView) Utils.findView(this, R.id.workout_bottom_bar_left_button_text);
        tvCountdown = (TextView) Utils.findView(this, R.id.workout_bottom_bar_left_button_countdown);
        divider = Utils.findView(this, R.id.workout_bottom_bar_divider);
        ivLeftArrows = (ImageView) Utils.findView(this, R.id.workout_bottom_bar_left_arrows);
        ivRightArrows = (ImageView) Utils.findView(this, R.id.workout_bottom_bar_right_arrows);

        blockableView = (BlockableView) Utils.findView(this, R.id.workout_bottom_bar_blocker);
    }

    /**
     * The mode is stored before views are configured, so handlers triggered later see the new
     * mode.
     */
    public void updateWithMode(int mode)
    {
        mCurrentMode = mode;

        switch (mode)
        {
            case MODE_RUNNING:
                onModeRunning();
                break;
            case MODE_PAUSED:
                onModePaused();
                break;
            case MODE_LOCK:
                onModeLock();
                break;
            case MODE_COUNTER:
                onModeCounter();
                break;
            case MODE_PLAN_COUNTER:
                onModePlanCounter();
                break;
        }
    }

    /**
     * The left button locks and the right pauses. Removing the touch listener turns off
     * swipe-to-unlock left from lock mode.
     */
    private void onModeRunning()
    {
        mLeftButton.setVisibility(VISIBLE);
        tvLeft.setText("");
        tvLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.workout_lock_workout_icon, 0, 0, 0);
        tvCountdown.setVisibility(View.GONE);
        mLeftButton.setOnClickListener(this);
        mLeftButton.setEnabled(true);
        swipeView.setOnTouchListener(null);

        mRightButton.setVisibility(VISIBLE);
        tvRight.setText("");
        tvRight.setCompoundDrawablesWithIntrinsicBounds(R.drawable.workout_pause_workout_icon, 0, 0, 0);
        mRightButton.setOnClickListener(this);

        divider.setVisibility(VISIBLE);
        ivLeftArrows.setVisibility(GONE);
        ivRightArrows.setVisibility(GONE);

        progressBar.setVisibility(GONE);

    }

    /**
     * Same layout as running, but the left button finishes and the right resumes.
     */
    private void onModePaused()
    {
        mLeftButton.setVisibility(VISIBLE);
        tvLeft.setText("");
        tvLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.workout_finish_workout_icon, 0, 0, 0);
        mLeftButton.setOnClickListener(this);
        mLeftButton.setEnabled(true);
        swipeView.setOnTouchListener(null);

        mRightButton.setVisibility(VISIBLE);
        tvRight.setText("");
        tvRight.setCompoundDrawablesWithIntrinsicBounds(R.drawable.workout_resume_workout_icon, 0, 0, 0);
        mRightButton.setOnClickListener(this);

        divider.setVisibility(VISIBLE);
        ivLeftArrows.setVisibility(GONE);
        ivRightArrows.setVisibility(GONE);

        progressBar.setVisibility(GONE);

    }

    /**
     * Only the views that differ from running mode are changed. Because lock is reached from
     * running through onLockClick, the progress bar and countdown stay hidden.
     */
    private void onModeLock()
    {
        tvLeft.setText("");
        tvLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.workout_unlock_workout_icon, 0, 0, 0);
        mLeftButton.setOnClickListener(null);
        mLeftButton.setClickable(false);
        // This view is passed as the dismiss callback, so a completed swipe reaches onDismiss and
        // unlocks.
        if (mSwipeDismissTouchListener == null)
        {
            mSwipeDismissTouchListener = new SwipeDismissTouchListener(swipeView, null, this, 1);
            mSwipeDismissTouchListener.setWhetherToShowAlphaDuringSwipeOrNot(false);
        }
        swipeView.setOnTouchListener(mSwipeDismissTouchListener);

        mRightButton.setVisibility(GONE);

        divider.setVisibility(GONE);
        ivLeftArrows.setVisibility(VISIBLE);
        ivRightArrows.setVisibility(VISIBLE);
    }

    /**
     * The left button becomes skip over the countdown and the right adds ten seconds. The last
     * countdown text is restored so that the display does not jump back to its starting value.
     */
    private void onModeCounter()
    {
        mLeftButton.setVisibility(VISIBLE);
        tvCountdown.setVisibility(View.VISIBLE);
        tvLeft.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        mLeftButton.setOnClickListener(this);
        mLeftButton.setEnabled(true);
        swipeView.setOnTouchListener(null);

        mRightButton.setVisibility(VISIBLE);
        tvRight.setText(R.string.workout_activity_plus_10_sec);
        tvRight.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        mRightButton.setOnClickListener(this);

        divider.setVisibility(VISIBLE);
        ivLeftArrows.setVisibility(GONE);
        ivRightArrows.setVisibility(GONE);

        progressBar.setVisibility(VISIBLE);

        tvLeft.setText(RunningUtils.getResources().getString(R.string.workout_activity_skip));
        tvCountdown.setText(lastCountdownValue);
    }

    /**
     * A plan countdown offers only skip: the right button and divider are hidden. The countdown
     * text gets its own colour and the progress bar a red drawable.
     */
    private void onModePlanCounter()
    {
        mLeftButton.setVisibility(VISIBLE);
        tvCountdown.setVisibility(View.VISIBLE);
        tvCountdown.setTextColor(ContextCompat.getColor(getContext(), R.color.activity_color_warmup));
        tvLeft.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        mLeftButton.setOnClickListener(this);
        mLeftButton.setEnabled(true);
        swipeView.setOnTouchListener(null);

        mRightButton.setVisibility(GONE);

        divider.setVisibility(GONE);
        ivLeftArrows.setVisibility(GONE);
        ivRightArrows.setVisibility(GONE);

        progressBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.red_progress_bar));
        progressBar.setVisibility(VISIBLE);

        tvLeft.setText(RunningUtils.getResources().getString(R.string.workout_activity_skip));
        // Initial text for 300,000 ms, which is five minutes, shown until the first
        // publishProgress call.
        tvCountdown.setText(RunningUtils.getOrganizedTextForDuration(300000L, false, false, false));
    }

    private void onPlus10Click()
    {
        mListener.onPlus10Click();
    }

    private void onSkipClick()
    {
        mListener.onSkipClick();
    }

    /**
     * Switches the bar back to running without calling the delegate.
     */
    public void onCountdownFinished()
    {
        updateWithMode(MODE_RUNNING);
    }

    /**
     * The bar switches before the delegate is told, and the same order holds for pause, resume and
     * unlock.
     */
    private void onLockClick()
    {
        updateWithMode(MODE_LOCK);
        mListener.onLockClick();
    }

    public void onPauseClick()
    {
        updateWithMode(MODE_PAUSED);
        mListener.onPauseClick();
    }

    public void onResumeClick()
    {
        updateWithMode(MODE_RUNNING);
        mListener.onResumeClick();
    }

    private void onFinishClick()
    {
        mListener.onFinishClick();
    }

    private void onUnlocked()
    {
        updateWithMode(MODE_RUNNING);
        mListener.onUnlocked();
    }

    /**
     * progress is the fraction done, from 0 to 1. The bar value runs from 100,000,000 down to 0 as
     * progress grows. When progress is exactly 0 only the bar is updated, and the text keeps its
     * previous value.
     */
    public void publishProgress(float progress, long millisInFuture)
    {
        progressBar.setProgress(100000000 - (int) (progress * 100000000));
        if (progress != 0)
        {
            // Remaining whole seconds plus one. For example, millisInFuture 10,000 and progress
            // 0.25 give 1 + 7.5 = 8.5, cast to 8, so the last second reads 1 rather than 0.
            int countdownValue = (int) (1 + millisInFuture * (1 - progress) / 1000);
            String countdownText;
            if (mCurrentMode == MODE_PLAN_COUNTER)
            {
                // Plan countdowns show the remaining seconds, converted back to milliseconds, in
                // duration format; plain counters show a bare number.
                countdownText = RunningUtils.getOrganizedTextForDuration(countdownValue * 1000, false, false, false);
            }
            else
            {
                countdownText = String.valueOf(countdownValue);
            }
            // Remembered so that re-entering counter mode restores the current value.
            lastCountdownValue = countdownText;
            tvCountdown.setText(countdownText);
        }
    }

    /**
     * Must be set before any button is tapped, because every click handler calls the delegate.
     */
    public void setListener(WorkoutBottomBarDelegate listener)
    {
        mListener = listener;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.workout_bottom_bar_left_button:
                // In lock mode the left button has no listener, and any other mode ignores the
                // tap.
                if (mCurrentMode == MODE_COUNTER || mCurrentMode == MODE_PLAN_COUNTER)
                {
                    onSkipClick();
                }
                else if (mCurrentMode == MODE_PAUSED)
                {
                    onFinishClick();
                }
                else if (mCurrentMode == MODE_RUNNING)
                {
                    onLockClick();
                }
                break;
            case R.id.workout_bottom_bar_right_button:
                // The right button is hidden in lock and plan counter modes, so only these three
                // modes act on it.
                if (mCurrentMode == MODE_COUNTER)
                {
                    onPlus10Click();
                }
                else if (mCurrentMode == MODE_PAUSED)
                {
                    onResumeClick();
                }
                else if (mCurrentMode == MODE_RUNNING)
                {
                    onPauseClick();
                }
                break;
        }
    }

    /**
     * Every swipe that passes the swipe listener's own checks unlocks the bar.
     */
    @Override
    public boolean canDismiss(Object token)
    {
        return true;
    }

    @Override
    public void onDismiss(View view, Object token)
    {
        onUnlocked();
    }

    /**
     * Called by the swipe listener for a tap in lock mode.
     */
    @Override
    public void performOnClick(View v)
    {
        // show move animation, notify user to swipe and not tap
        setBlock(true);
        // The swipe view moves 5 dp right in 300 ms, then back in 170 ms with a stronger
        // overshoot.
        int animLength = Utils.dpToPix(getContext(), 5);
        ObjectAnimator firstHalf = ObjectAnimator.ofFloat(swipeView, "translationX", 0, animLength);
        firstHalf.setInterpolator(new OvershootInterpolator(2.5f));
        firstHalf.setDuration(300);

        ObjectAnimator secondHalf = ObjectAnimator.ofFloat(swipeView, "translationX", animLength, 0);
        secondHalf.setInterpolator(new OvershootInterpolator(5.5f));
        secondHalf.setDuration(170);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(firstHalf).before(secondHalf);
        animatorSet.addListener(new BaseAnimatorListener()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                // Input is released only when the animation set ends, so taps during the nudge are
                // blocked.
                setBlock(false);
            }
        });

        animatorSet.start();
    }

    @Override
    public void setBlock(boolean block)
    {
        blockableView.setBlock(block);
    }

    /**
     * Receives every user action from the bar. Lock, pause, resume and unlock arrive after the bar
     * has already changed mode.
     */
    public interface WorkoutBottomBarDelegate
    {
        void onPlus10Click();

        void onSkipClick();

        void onLockClick();

        void onPauseClick();

        void onResumeClick();

        void onFinishClick();

        void onUnlocked();
    }
}
