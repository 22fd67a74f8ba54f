/*
 * Runs a question-by-question onboarding flow that leads to a generated running plan. A fixed tree
 * of Option nodes, built in createSteps, decides which answers each screen offers and which screen
 * comes next. Each tap adds a Selection to a list, and Back rebuilds the position by replaying
 * that list from the root. The calories screen opens a spinner screen when the user is premium or
 * has network. After a fixed delay, the recorded answers, read by their position in the list, are
 * mapped to a plan number, and the summary screen opens with that number. OBUtils keeps the most
 * recent plan number in preferences so that an explanation dialog can be shown once for one plan.
 */
package com.nortedex.running.activitiesandfragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.nortedex.inappslib.IAManager;
import com.nortedex.premiumpopup.popup.PremiumView;
import com.nortedex.running.R;
import com.nortedex.running.animation.BaseAnimatorListener;
import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.running.managers.InApp.MyPremiumPopupDelegate;
import com.nortedex.running.managers.LocalIAManager;
import com.nortedex.running.managers.ParametersCoordinator;
import com.nortedex.running.managers.RunningAnalyticsManager;
import com.nortedex.running.managers.UserActivityManager;
import com.nortedex.running.views.AVLoadingIndicatorView;
import com.nortedex.running.views.EdgeToEdgeHelper;
import com.nortedex.sharedutils.Utils;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each answer button is tagged with its Option and uses this activity as its click listener, so
 * every choice arrives in onClick. A screen change is always drawn by buildScreen, which reads
 * currentOption.nextStep.
 */
public class OnBoardingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * onCreate writes this flag as soon as the activity is created, so it is true even when the
     * user closes the flow without finishing it.
     */
    public static boolean wasShown() {
        SharedPreferences sharedPreferences = RunningUtils.getSharedPreferences();
        return sharedPreferences.getBoolean(PREFS_KEY_ON_BOARDING_WAS_SHOWN, false);
    }

    /**
     * Screen numbers. An Option's nextStep names the screen shown after it is chosen. Steps one to
     * five are answer lists, six is the calories screen and seven is the spinner shown while the
     * plan is generated.
     */
    private static final int STEP_ONE = 1;
    private static final int STEP_TWO = 2;
    private static final int STEP_THREE = 3;
    private static final int STEP_FOUR = 4;
    private static final int STEP_FIVE = 5;
    private static final int STEP_SIX = 6;
    private static final int STEP_SEVEN = 7;

    /**
     * These values are not string resources, unlike the other OPTION_ constants. They mark the
     * tree root, the calories screen's continue button and the unseen child of that button.
     */
    private static final int OPTION_NONE = -1;
    private static final int OPTION_SHOW_PROFILE = 999;
    private static final int OPTION_GENERATE_PLAN = 1000;

    /**
     * Every answer is identified by the string resource id of its label. The switches on
     * optionName and on Selection.selection therefore compare resource ids, and the same id is
     * shown as the button text.
     */
    private static final int OPTION_0_5_MIN_PLANS = R.string.ob_button_0_5_min_plans_text;
    private static final int OPTION_10_15_MIN_PLANS = R.string.ob_button_10_15_min_plans_text;
    private static final int OPTION_30_MIN_PLANS = R.string.ob_button_30ish_min_plans_text;
    private static final int OPTION_60PLUS_MIN_PLANS = R.string.ob_button_60plus_min_plans_text;

    private static final int OPTION_BUILD_MY_CARDIO = R.string.ob_button_build_my_cardio_text;
    private static final int OPTION_RUN_A_RACE = R.string.ob_button_run_a_race_text;
    private static final int OPTION_JUST_FOR_FUN = R.string.ob_button_just_for_fun_text;
    private static final int OPTION_GET_BACK_INTO_SHAPE = R.string.ob_button_get_back_into_shape_text;
    private static final int OPTION_GET_IN_SHAPE = R.string.ob_button_get_in_shape_text;
    private static final int OPTION_LOSE_WEIGHT = R.string.ob_button_lose_weight_text;

    private static final int OPTION_DURATION_30_MIN = R.string.ob_button_30_text;
    private static final int OPTION_DURATION_45_MIN = R.string.ob_button_45_text;
    private static final int OPTION_DURATION_60_MIN = R.string.ob_button_60_text;

    private static final int OPTION_FURTHER = R.string.ob_button_further_text;
    private static final int OPTION_FASTER = R.string.ob_button_faster_text;

    private static final int OPTION_HALF_MARATHON = R.string.ob_button_half_marathon_text;
    private static final int OPTION_MARATHON = R.string.ob_button_marathon_text;
    private static final int OPTION_TEMPO_RUN_5K = R.string.ob_button_tempo_run_5k_text;
    private static final int OPTION_TEMPO_RUN_10K = R.string.ob_button_tempo_run_10k_text;

    private static final int OPTION_STABLE = R.string.ob_button_stable_text;
    private static final int OPTION_HIGH = R.string.ob_button_high_text;

    /**
     * Progress units per step, so the bar's maximum is 7 * 200 = 1400. The value is also the
     * longest progress animation in milliseconds.
     */
    private static final int PROGRESS_STEP = 200;
    private static final int TRANSITION_ANIMATION_DURATION = 200;

    /**
     * Delay in milliseconds between showing the spinner screen and opening the summary.
     */
    private static final int GENERATE_PLAN_DURATION = 3000;

    /**
     * Plan numbers sent to the summary screen as the EXTRA_GENERATED_PLAN extra. generatePlan
     * sends ON_BOARDING_PLAN_NONE when the answers match no mapping.
     */
    public static final int ON_BOARDING_PLAN_NONE = -999999999;
    public static final int ON_BOARDING_PLAN_WALKER_TO_RUNNER = 2;
    public static final int ON_BOARDING_PLAN_COUCH_TO_5K = 3;
    public static final int ON_BOARDING_PLAN_COUCH_TO_5K_WEEK_5 = -3;
    public static final int ON_BOARDING_PLAN_HALF_MARATHON_GOAL = 13;
    public static final int ON_BOARDING_PLAN_FAT_BURNING_MACHINE_LOSE_WEIGHT = 77;
    public static final int ON_BOARDING_PLAN_LEVEL_UP_FAT_BURN = 6;
    public static final int ON_BOARDING_PLAN_TOUGH_SPRINTER = 12;
    public static final int ON_BOARDING_PLAN_CARDIO_MADNESS = 10;
    public static final int ON_BOARDING_PLAN_MEGA_INTERVAL = 11;
    public static final int ON_BOARDING_PLAN_FAT_BURNING_MACHINE_GET_BACK_INTO_RUNNING = 7;
    public static final int ON_BOARDING_PLAN_TEMPO_RUN_5K = 8;
    public static final int ON_BOARDING_PLAN_TEMPO_RUN_10K = 9;
    public static final int ON_BOARDING_PLAN_FAST_AND_EASY_WEIGHT_LOSS = 5;
    public static final int ON_BOARDING_PLAN_MARATHON_RUNNER = 14;
    public static final int ON_BOARDING_PLAN_10K_HERO_GET_BACK_INTO_RUNNING = 4;
    public static final int ON_BOARDING_PLAN_10K_HERO_RUN_A_RACE = 44;

    /**
     * Read by wasShown and set to true in onCreate.
     */
    private static final String PREFS_KEY_ON_BOARDING_WAS_SHOWN = "com.nortedex.running.PREFS_KEY_ON_BOARDING_WAS_SHOWN";

    /**
     * Multiplies the screen width in replaceOptionsViews. With FORWARD, the new screen comes in
     * from the right and the old one leaves to the left; BACKWARD mirrors this.
     */
    private static final int DIRECTION_BACKWARD = -1;
    private static final int DIRECTION_FORWARD = 1;

    /**
     * Keeps the last generated plan number in shared preferences and builds the explanation dialog
     * that belongs to it.
     */
    static class OBUtils {
        /**
         * Holds an int plan number. ON_BOARDING_PLAN_NONE means there is nothing to explain.
         */
        private static final String PREFS_KEY_LAST_GENERATED_PLAN_FOR_EXPLANATION_DIALOG = "com.nortedex.running.ob.PREFS_KEY_LAST_GENERATED_PLAN_FOR_EXPLANATION_DIALOG";

        /**
         * Dialog with one text and one button that dismisses it. Its style and transparent window
         * background come from resources.
         */
        private static class OBExplanationDialog extends Dialog implements DialogInterface.OnShowListener {
            OBExplanationDialog(@NonNull Context context) {
                super(context, R.style.myDialog);
                // Showing the dialog resets the stored plan in onShow, so a single stored plan
                // produces at most one shown dialog.
                setOnShowListener(this);
                setContentView(R.layout.layout_dialog_on_boarding_explanation);

                Window window = getWindow();
                if (window != null) {
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }

                findViewById(R.id.ob_explanation_dialog_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            }

            /**
             * Must be called after the constructor, because the text view exists only once
             * setContentView has run.
             */
            private void setText(int resId) {
                ((TextView) findViewById(R.id.ob_explanation_dialog_text)).setText(resId);
            }

            @Override
            public void onShow(DialogInterface dialog) {
                // Clears the stored plan as the dialog appears. Later calls to
                // getExplanationDialog then return null until a new plan is stored.
                setLatestGeneratedPlan(ON_BOARDING_PLAN_NONE);
            }
        }

        /**
         * Returns a ready dialog for the stored plan, or null when that plan has no explanation.
         * Callers must check for null before showing it.
         */
        static Dialog getExplanationDialog(Context context) {
            SharedPreferences sharedPreferences = RunningUtils.getSharedPreferences();
            int lastGeneratedPlan = sharedPreferences.getInt(PREFS_KEY_LAST_GENERATED_PLAN_FOR_EXPLANATION_DIALOG, ON_BOARDING_PLAN_NONE);

            // Only ON_BOARDING_PLAN_COUCH_TO_5K_WEEK_5 has an explanation text. Every other
            // number, including NONE, falls to the null return.
            switch (lastGeneratedPlan) {
                case ON_BOARDING_PLAN_COUCH_TO_5K_WEEK_5: {
                    OBExplanationDialog dialog = new OBExplanationDialog(context);
                    dialog.setText(R.string.ob_plan_5k_week_5_explanation_popup_subtitle);
                    return dialog;
                }

                case ON_BOARDING_PLAN_NONE:
                default:
                    return null;
            }
        }

        /**
         * Writes the plan number to preferences. Passing ON_BOARDING_PLAN_NONE stops any further
         * dialog.
         */
        static void setLatestGeneratedPlan(int lastGeneratedPlan) {
            RunningUtils.writeToPreference(PREFS_KEY_LAST_GENERATED_PLAN_FOR_EXPLANATION_DIALOG, lastGeneratedPlan);
        }
    }

    /**
     * The answers in tap order, one per answered screen. Index 0 is the step-one answer, index 1
     * the step-two answer, and so on. When the calories button has been tapped, the last entry is
     * OPTION_SHOW_PROFILE. generatePlan reads entries by these positions.
     */
    private ArrayList<Selection> mCurrentSelectionsArray;
    /**
     * The tree node whose nextStep is the screen now on display, and whose nextOptions are that
     * screen's buttons.
     */
    private Option currentOption;
    /**
     * Root of the tree built by createSteps. Its nextStep is STEP_ONE and its children are the
     * step-one answers.
     */
    private Option mOption;
    private ProgressBar progressBar;
    private ObjectAnimator progressAnimator;
    private FrameLayout container;
    private FrameLayout background;
    /**
     * Drawable id of the background now on screen. A transition slides the background only when
     * the new screen's drawable differs from it.
     */
    private int currentBackground;
    /**
     * Runs the delayed plan generation. cancelPlanGeneration clears this handler's queue when the
     * user goes back.
     */
    private Handler generatePlanHandler;
    /**
     * Created only on the way to step seven for non-premium users, and released in onDestroy.
     */
    private PremiumView preloadPremiumView;
    /**
     * False while a slide transition runs. During that time both option taps and Back are ignored,
     * so the screen and the selection list cannot change in the middle of an animation.
     */
    private boolean clickEnable;

    private String screenOrigin;
    private String lastStepName;
    private View backButton;

    /**
     * 0 when the flow starts from the welcome screen, otherwise 1. When it is 1, the close button
     * is shown. The value is also passed on to the summary screen.
     */
    private int mScreenState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_on_boarding);

        // Marked as shown before any step is answered, so leaving early still counts as having
        // seen onboarding.
        RunningUtils.writeToPreference(PREFS_KEY_ON_BOARDING_WAS_SHOWN, true);

        // Starts true because the first screen is drawn without animation, and only animated
        // transitions turn it off.
        this.clickEnable = true;
        this.generatePlanHandler = new Handler();

        // The first step's name stays here until a selection is recorded. A cancel on the first
        // screen is therefore reported with this name.
        lastStepName = "How much can you run today?";
        backButton = findViewById(R.id.ob_back_btn);
        container = (FrameLayout) findViewById(R.id.ob_frame_layout);
        background = (FrameLayout) findViewById(R.id.ob_background);
        progressBar = (ProgressBar) findViewById(R.id.ob_progress_bar);
        // Progress runs from 0 to 1400, and each step fills 200. For example, step two shows 400
        // and the spinner step shows the full 1400.
        progressBar.setMax(STEP_SEVEN * PROGRESS_STEP);

        screenOrigin = getIntent().getStringExtra("com.nortedex.running.EXTRA_SCREEN_ORIGIN");
        mCurrentSelectionsArray = new ArrayList<>();

        // The origin match ignores case, so any capitalisation of "Welcome Screen" gives state 0.
        mScreenState = 1;
        if ("Welcome Screen".equalsIgnoreCase(screenOrigin)) {
            mScreenState = 0;
        }


        // The tree must exist before buildScreen, which reads mOption through currentOption. The
        // first draw is not animated, so nothing slides in and clicks stay enabled.
        createSteps();
        buildScreen(false, 0);

        //Analytics Start User Property / Track Start Onboarding
        UserActivityManager.getInstance().resetAll_OB_StepValues();
        // Stored answers from an earlier run are cleared first, so only this run's answers are
        // saved through saveUserPropertyObStepValue.
        UserActivityManager.getInstance().setLatestOBOrigin(screenOrigin);
        trackDeepAnalyticsStartOnBoarding();

        // Same origin test as the screen state above. Only flows opened from the welcome screen
        // get this back behaviour.
        if ("Welcome Screen".equalsIgnoreCase(screenOrigin)) {
            setBackCanExitApp();
        }

        EdgeToEdgeHelper.addTopPaddingApi35(findViewById(R.id.ob_top_bar));
    }

    @Override
    public void onClick(View v) {
        // The tag is the Option set in buildOptionsView. Taps that arrive during a transition are
        // dropped, not queued.
        if (clickEnable) {
            onOptionSelected((Option) v.getTag());
        }
    }

    /**
     * Called from the layout's close button, which buildScreen shows only when mScreenState is 1.
     * The cancel event carries the name of the step of the most recent answer.
     */
    public void onClosePressed(View view) {
        finish(true);
        trackDeepAnalyticsOnBoardingCanceled(lastStepName);
    }

    public void onBoardingBackPressed(View view) {
        onBackPressed();
    }

    /**
     * Back first tries to step back one screen. Only when no answer is recorded does the default
     * behaviour run. During a transition, Back does nothing.
     */
    @Override
    public void onBackPressed() {
        if (clickEnable) {
            boolean isAlreadyHandled = onBackClicked();

            if (!isAlreadyHandled) {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Present only when the spinner step was reached by a non-premium user.
        if (preloadPremiumView != null) {
            preloadPremiumView.kill();
        }

        super.onDestroy();
    }

    /**
     * Draws the screen for currentOption.nextStep. direction is used only when animated is true.
     */
    private void buildScreen(boolean animated, int direction) {
        // On the first call currentOption is still null, so the root is used and step one is
        // drawn.
        if (currentOption == null) {
            currentOption = mOption;
        }

        ViewGroup optionsView = buildOptionsView();
        replaceOptionsViews(optionsView, animated, direction);
        animateProgressBar(animated);

        // When the origin is the welcome screen, the close button keeps its layout visibility,
        // because this code only ever makes it visible.
        if (mScreenState == 1) {
            findViewById(R.id.ob_close_btn).setVisibility(View.VISIBLE);
        }

        // The first screen has no earlier step, so its back arrow is hidden. The system Back still
        // reaches onBackPressed and falls through to the default behaviour.
        if (STEP_ONE == currentOption.nextStep) {
            backButton.setVisibility(View.GONE);
        } else {
            backButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the bar to the fill for the step being shown, both forward and backward.
     */
    private void animateProgressBar(boolean animated) {
        // Stops a running fill animation so two animators don't fight over the progress value.
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }

        // For example, the calories screen (step six) targets 6 * 200 = 1200.
        final int target = currentOption.nextStep * PROGRESS_STEP;

        // The animation goes from the current progress to the target, with its length capped at
        // 200 ms. Jumping from step two (400) to step six (1200) differs by 800 and takes 200 ms.
        // Moving from step six to step seven differs by 200 and also takes 200 ms.
        if (animated) {
            progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", target);
            int progressDiff = Math.abs(target - progressBar.getProgress());
            progressAnimator.setDuration(Math.min(progressDiff, PROGRESS_STEP)).start();

        } else {
            // When not animated, the value is set on the bar's message queue, after the view has
            // been attached from onCreate.
            progressBar.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setProgress(target);
                }
            });
        }
    }

    /**
     * Inflates a fresh screen without attaching it. replaceOptionsViews adds it to the container
     * later, so the old screen can still slide out.
     */
    private ViewGroup buildOptionsView() {
        LayoutInflater inflater = LayoutInflater.from(this);
        ViewGroup optionsView = (ViewGroup) inflater.inflate(R.layout.on_boarding_options_view, container, false);
        TextView title = (TextView) optionsView.findViewById(R.id.ob_step_title);
        LinearLayout linearLayout = (LinearLayout) optionsView.findViewById(R.id.ob_options_rows_linear_layout);

        // A nextStep outside one to seven leaves the title as the layout's default.
        switch (currentOption.nextStep) {
            case STEP_ONE:
                title.setText(R.string.ob_step_one_title);
                break;

            case STEP_TWO:
                title.setText(R.string.ob_step_two_title);
                break;

            case STEP_THREE:
                title.setText(R.string.ob_step_three_title);
                break;

            case STEP_FOUR:
                title.setText(R.string.ob_step_four_title);
                break;

            case STEP_FIVE:
                title.setText(R.string.ob_step_five_title);
                break;

            case STEP_SIX:
                title.setText(R.string.ob_step_six_title);
                break;

            case STEP_SEVEN:
                title.setText(R.string.ob_step_seven_title);
                break;
        }

        // Steps one to five list one button for each child Option. The button label is the child's
        // optionName.
        if (STEP_ONE == currentOption.nextStep
                || STEP_TWO == currentOption.nextStep
                || STEP_THREE == currentOption.nextStep
                || STEP_FOUR == currentOption.nextStep
                || STEP_FIVE == currentOption.nextStep) {
            for (Option option : currentOption.nextOptions) {
                final ConstraintLayout clearButtonView = (ConstraintLayout) inflater.inflate(R.layout.on_boarding_button_layout, linearLayout, false);
                TextView optionName = (TextView) clearButtonView.findViewById(R.id.ob_clear_button_text);
                optionName.setText(option.optionName);

                // Each lookup returns 0 when the option has no such resource. The checks below
                // rely on that.
                int optionIcon = getOptionIconRes(option);
                int optionIconText = getOptionIconTextRes(option);
                int optionSmallText = getOptionSmallTextRes(option);

                // An image icon wins over a text icon. When an image is used, the companion view
                // ob_clear_button_icon_min is hidden. When neither resource exists, the layout's
                // default icon views stay as they are.
                if (optionIcon > 0) {
                    ImageView iconView = (ImageView) clearButtonView.findViewById(R.id.ob_clear_button_icon);
                    iconView.setImageResource(optionIcon);
                    clearButtonView.findViewById(R.id.ob_clear_button_icon_min).setVisibility(View.GONE);
                } else if (optionIconText > 0) {
                    TextView iconText = (TextView) clearButtonView.findViewById(R.id.ob_clear_button_icon_text);
                    iconText.setText(optionIconText);
                }

                // Only OPTION_STABLE and OPTION_HIGH have a second line. They also switch the
                // label to the medium font.
                if (optionSmallText > 0) {
                    optionName.setTypeface(ResourcesCompat.getFont(this, R.font.ubuntu_medium));
                    TextView optionSmall = (TextView) clearButtonView.findViewById(R.id.ob_clear_button_small_text);
                    optionSmall.setVisibility(View.VISIBLE);
                    optionSmall.setText(optionSmallText);
                }

                // The tag carries the whole Option, so onOptionSelected learns both the answer and
                // the next screen from the clicked view.
                clearButtonView.setTag(option);
                clearButtonView.setOnClickListener(this);
                linearLayout.addView(clearButtonView);
            }
        } else if (STEP_SIX == currentOption.nextStep) {
            View caloriesView = inflater.inflate(R.layout.on_boarding_calories_view, linearLayout, false);
            // Tagging the button with nextOptions[0] sends that continue node through
            // onOptionSelected, which checks network and premium before step seven.
            caloriesView.findViewById(R.id.ob_calories_view_button).setTag(currentOption.nextOptions[0]);
            caloriesView.findViewById(R.id.ob_calories_view_button).setOnClickListener(this);
            linearLayout.addView(caloriesView);
        } else if (STEP_SEVEN == currentOption.nextStep) {
            FrameLayout buttonContainer = new FrameLayout(this);
            LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            linearLayout.addView(buttonContainer, lparam);
            FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            frameLayoutParams.bottomMargin = Utils.dpToPix(this, 60);
            // The Gravity constants are bit flags. CENTER_HORIZONTAL and BOTTOM use separate bits,
            // so adding them gives the same value as combining them with OR.
            frameLayoutParams.gravity = Gravity.CENTER_HORIZONTAL + Gravity.BOTTOM;
            AVLoadingIndicatorView spinner = new AVLoadingIndicatorView(this, null, R.style.AVLoadingIndicatorView);
            buttonContainer.addView(spinner, frameLayoutParams);
        }

        return optionsView;
    }

    /**
     * Puts the new screen and, when it changes, the new background into their frames, either at
     * once or with a slide of one screen width.
     */
    private void replaceOptionsViews(final ViewGroup optionsView, boolean animated, int direction) {
        int groupBackground = getOptionsViewBackground();

        // The instant path is used only for the first draw, so the background frame gets its first
        // image here and nothing needs to be removed.
        if (!animated) {
            container.removeAllViews();
            container.addView(optionsView);

            ImageView backgroundView = new ImageView(this);
            backgroundView.setBackgroundResource(groupBackground);
            background.addView(backgroundView);

            // The slide path compares against this value to decide whether the background must
            // move.
            currentBackground = groupBackground;
        } else {

            // Turned back on only when the incoming screen's slide ends.
            clickEnable = false;

            int screenSizes[] = RunningUtils.getRealScreenSize();
            // For example, going forward on a 1080-pixel-wide screen, the old view moves to -1080
            // and the new one starts at +1080. Going back, the signs swap.
            int animationDistance = direction * screenSizes[0];
            // Steps two to five share one drawable, so moving among them slides only the options
            // while the photo stays still.
            boolean moveBg = currentBackground != groupBackground;
            int childCount = container.getChildCount();

            // The outgoing screen is always at index 0, because the incoming one is added after
            // it. Each outgoing view removes index 0 when its slide ends.
            if (childCount > 0) {
                container.getChildAt(0).animate().translationX(-animationDistance)
                        .setDuration(TRANSITION_ANIMATION_DURATION).setInterpolator(new DecelerateInterpolator())
                        .setListener(new BaseAnimatorListener() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                container.removeViewAt(0);
                            }
                        })
                        .start();

                // The old background leaves only when the new screen has a different drawable. The
                // same index-0 rule applies in the background frame.
                if (moveBg) {
                    background.getChildAt(0).animate().translationX(-animationDistance)
                            .setDuration(TRANSITION_ANIMATION_DURATION).setInterpolator(new DecelerateInterpolator())
                            .setListener(new BaseAnimatorListener() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    background.removeViewAt(0);
                                }
                            })
                            .start();
                }
            }

            // The screen is added, and then its start position is set to one screen width off, so
            // it slides in from the side matching the direction.
            container.addView(optionsView);
            optionsView.setTranslationX(animationDistance);
            optionsView.animate().translationX(0)
                    .setDuration(TRANSITION_ANIMATION_DURATION).setInterpolator(new DecelerateInterpolator())
                    .setListener(new BaseAnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Clicks and Back come back here, 200 ms after the transition starts.
                            clickEnable = true;
                        }
                    })
                    .start();

            // The new background image is added behind the old one's removal and slides in
            // alongside the options, with no end listener.
            if (moveBg) {
                ImageView backgroundView = new ImageView(this);
                backgroundView.setBackgroundResource(groupBackground);
                currentBackground = groupBackground;
                background.addView(backgroundView);
                backgroundView.setTranslationX(animationDistance);
                backgroundView.animate().translationX(0)
                        .setDuration(TRANSITION_ANIMATION_DURATION).setInterpolator(new DecelerateInterpolator())
                        .start();
            }
        }
    }

    /**
     * Maps an answer label to its image icon, or 0 when the answer has none. The answers handled
     * here don't overlap with those in getOptionIconTextRes.
     */
    @DrawableRes
    private int getOptionIconRes(Option option) {
        switch (option.optionName) {
            case OPTION_GET_IN_SHAPE: {
                return R.drawable.ob_get_in_shape;
            }

            case OPTION_FASTER: {
                return R.drawable.ob_run_faster;
            }

            case OPTION_FURTHER: {
                return R.drawable.ob_run_further;
            }

            case OPTION_LOSE_WEIGHT: {
                return R.drawable.ob_lose_weight;
            }

            case OPTION_RUN_A_RACE: {
                return R.drawable.ob_run_race;
            }

            case OPTION_BUILD_MY_CARDIO: {
                return R.drawable.ob_build_cardio;
            }

            case OPTION_JUST_FOR_FUN: {
                return R.drawable.ob_just_fun;
            }

            case OPTION_GET_BACK_INTO_SHAPE: {
                return R.drawable.ob_get_back_into_shape;
            }

            case OPTION_STABLE: {
                return R.drawable.ob_stable;
            }

            case OPTION_HIGH: {
                return R.drawable.ob_high_intensity;
            }

            case OPTION_HALF_MARATHON: {
                return R.drawable.ob_half_marathon;
            }

            case OPTION_MARATHON: {
                return R.drawable.ob_marathon;
            }

            case OPTION_TEMPO_RUN_5K: {
                return R.drawable.ob_tempo5k;
            }

            case OPTION_TEMPO_RUN_10K: {
                return R.drawable.ob_tempo10k;
            }

            default: {
                return 0;
            }
        }
    }

    /**
     * Maps time-based answers to a short text shown where the icon would be, or 0 when the answer
     * has none.
     */
    private int getOptionIconTextRes(Option option) {
        switch (option.optionName) {
            case OPTION_0_5_MIN_PLANS: {
                return R.string.ob_button_0_5_min_icon_text;
            }

            case OPTION_10_15_MIN_PLANS: {
                return R.string.ob_button_10_15_min_icon_text;
            }

            case OPTION_30_MIN_PLANS: {
                return R.string.ob_button_30ish_min_icon_text;
            }

            case OPTION_60PLUS_MIN_PLANS: {
                return R.string.ob_button_60plus_min_icon_text;
            }

            case OPTION_DURATION_30_MIN: {
                return R.string.ob_button_30_min_icon_text;
            }

            case OPTION_DURATION_45_MIN: {
                return R.string.ob_button_45_min_icon_text;
            }

            case OPTION_DURATION_60_MIN: {
                return R.string.ob_button_60_min_icon_text;
            }

            default: {
                return 0;
            }
        }
    }

    /**
     * Second-line text for the two intensity answers, or 0 for all other answers.
     */
    @StringRes
    private int getOptionSmallTextRes(Option option) {
        switch (option.optionName) {
            case OPTION_STABLE: {
                return R.string.ob_button_stable_small_text;
            }

            case OPTION_HIGH: {
                return R.string.ob_button_high_small_text;
            }

            default: {
                return 0;
            }
        }
    }

    /**
     * Background photo for the step being drawn. A 0 result for an unknown step still goes through
     * setBackgroundResource.
     */
    @DrawableRes
    private int getOptionsViewBackground() {
        switch (currentOption.nextStep) {
            case STEP_ONE: {
                return R.drawable.ob_b2_bg_photo;
            }


            // These four steps share one photo, so transitions among them keep the background
            // still.
            case STEP_TWO:
            case STEP_THREE:
            case STEP_FOUR:
            case STEP_FIVE: {
                return R.drawable.ob_b3_bg_photo;
            }

            case STEP_SIX: {
                return R.drawable.ob_calories_bg_photo;
            }

            case STEP_SEVEN: {
                return R.drawable.ob_generator_bg_photo;
            }

            default: {
                return 0;
            }
        }
    }

    /**
     * Records the answer and moves forward. The spinner step is handled separately because it
     * needs a network check.
     */
    private void onOptionSelected(Option option) {
        // The answer is recorded unless this tap leads to step seven while the user is neither
        // premium nor online. In that case currentOption stays on the calories screen and nothing
        // is added, so the user can tap the same button again.
        if (STEP_SEVEN != option.nextStep || LocalIAManager._isPremium() || Utils.isNetworkAvailable(this)) {
            //Store the current selection with Option and Step and also update the current Option
            Selection sel = new Selection();
            sel.selection = option.optionName;
            sel.step = currentOption.nextStep;
            saveUserPropertyObStepValue(sel.step, option.optionName);
            trackDeepAnalyticsStepInto(sel.step);
            mCurrentSelectionsArray.add(sel);
            currentOption = option;
        }

        //Do extra steps if required [Check Network Option connectivity]
        if (STEP_SEVEN == option.nextStep) {
            // The step-seven path either shows the offline popup or starts generation. Every other
            // answer just slides to the next screen.
            goToStepSeven();
        } else {
            //refresh the view
            buildScreen(true, DIRECTION_FORWARD);
        }
    }

    /**
     * The network and premium test matches the one in onOptionSelected, so the popup case is
     * exactly the case where no selection was recorded.
     */
    private void goToStepSeven() {
        // Premium users skip the network check entirely.
        if (!LocalIAManager._isPremium() && !Utils.isNetworkAvailable(this)) {
            //Display connectivity issue dialog and stay on the same step
            RunningUtils
                    .showPopup(this,
                            getString(R.string.ob_no_internet_dialog_title),
                            getString(R.string.ob_no_internet_dialog_description),
                            getString(R.string.ok),
                            null)
                    .hideCancelButton();
        } else {
            //refresh the view
            buildScreen(true, DIRECTION_FORWARD);
            // The premium view starts loading while the spinner shows, during the 3000 ms wait
            // before the summary opens.
            preloadPremiumViewIfNeeded();
            generatePlan();
        }
    }

    /**
     * Returns true when a step was undone. It returns false when the list was already empty, which
     * lets the caller run the default Back.
     */
    private boolean onBackClicked() {
        //Pop the last step and test the result Option.
        Option previousOption = null;

        // With no recorded answers, previousOption stays null and the method returns false.
        if (mCurrentSelectionsArray.size() > 0) {
            // The last answer is dropped by replacing the list with a shorter copy.
            // findCurrentStep then replays the remaining answers from the root.
            ArrayList<Selection> tmp = new ArrayList<>(mCurrentSelectionsArray);
            tmp.remove(tmp.size() - 1);
            mCurrentSelectionsArray = tmp;

            // When the list becomes empty, the replay returns the root, so the screen goes back to
            // step one.
            previousOption = findCurrentStep();
        }
        if (previousOption != null) {
            // Leaving the spinner screen must stop the pending summary launch. The last answer
            // removed in that case is the calories continue entry.
            cancelPlanGeneration();

            currentOption = previousOption;
            buildScreen(true, DIRECTION_BACKWARD);
            return true;
        }

        // Reached only when nothing was recorded, for example on the first screen.
        return false;
    }

    /**
     * Walks from the root, following at each level the child whose optionName equals the next
     * recorded answer, and returns the node reached after the last answer. With the answers
     * 30-minute plans and then run a race, it returns the run-a-race node, whose nextStep is
     * STEP_THREE.
     */
    private Option findCurrentStep() {
        Option currentStep = mOption;
        for (Selection sel : mCurrentSelectionsArray) {
            for (Option ops : currentStep.nextOptions) {
                // The inner loop runs over the array it started with and does not stop at a match.
                // No level in the tree repeats a label, so at most one child matches.
                if (ops.optionName == sel.selection) {
                    currentStep = ops;
                }
            }
        }

        return currentStep;
    }

    /**
     * Waits 3000 ms, maps the recorded answers to a plan number, then opens the summary. The
     * answers are read by position: 0 is time available, 1 is the reason, 2 is the third answer
     * and 3 is the fourth. Paths not listed leave the plan as NONE.
     */
    private void generatePlan() {
        generatePlanHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // This value is sent unchanged when no case below matches.
                int plan = ON_BOARDING_PLAN_NONE;

                // Index 0 always holds the step-one answer, because generation starts only after
                // the calories button is recorded.
                int selection = mCurrentSelectionsArray.get(0).selection;
                switch (selection) {
                    // For example, 0–5 minutes with lose weight gives
                    // ON_BOARDING_PLAN_FAST_AND_EASY_WEIGHT_LOSS.
                    case OPTION_0_5_MIN_PLANS:
                        switch (mCurrentSelectionsArray.get(1).selection) {
                            case OPTION_GET_IN_SHAPE:
                            case OPTION_JUST_FOR_FUN:
                                plan = ON_BOARDING_PLAN_WALKER_TO_RUNNER;
                                break;

                            case OPTION_BUILD_MY_CARDIO:
                            case OPTION_RUN_A_RACE:
                                plan = ON_BOARDING_PLAN_COUCH_TO_5K;
                                break;

                            case OPTION_LOSE_WEIGHT:
                                plan = ON_BOARDING_PLAN_FAST_AND_EASY_WEIGHT_LOSS;
                                break;
                        }
                        break;

                    case OPTION_10_15_MIN_PLANS:
                        switch (mCurrentSelectionsArray.get(1).selection) {
                            case OPTION_GET_IN_SHAPE:
                            case OPTION_JUST_FOR_FUN:
                            case OPTION_BUILD_MY_CARDIO:
                            case OPTION_RUN_A_RACE:
                                // Every reason except lose weight leads to the same plan on this
                                // branch. This is the plan that OBUtils has an explanation dialog
                                // for.
                                plan = ON_BOARDING_PLAN_COUCH_TO_5K_WEEK_5;
                                break;

                            case OPTION_LOSE_WEIGHT:
                                plan = ON_BOARDING_PLAN_LEVEL_UP_FAT_BURN;
                                break;
                        }
                        break;

                    case OPTION_30_MIN_PLANS:
                        switch (mCurrentSelectionsArray.get(1).selection) {
                            case OPTION_GET_BACK_INTO_SHAPE:
                                plan = ON_BOARDING_PLAN_10K_HERO_GET_BACK_INTO_RUNNING;
                                break;

                            case OPTION_JUST_FOR_FUN:
                                plan = ON_BOARDING_PLAN_CARDIO_MADNESS;
                                break;

                            case OPTION_BUILD_MY_CARDIO:
                                plan = ON_BOARDING_PLAN_CARDIO_MADNESS;
                                break;

                            case OPTION_LOSE_WEIGHT:
                                plan = ON_BOARDING_PLAN_LEVEL_UP_FAT_BURN;
                                break;

                            case OPTION_RUN_A_RACE:
                                // On the 30-minute branch, the tree asks further or faster at step
                                // three, so that answer is at index 2.
                                Selection raceTypeSelection = mCurrentSelectionsArray.get(2);
                                if (OPTION_FURTHER == raceTypeSelection.selection) {
                                    plan = ON_BOARDING_PLAN_10K_HERO_RUN_A_RACE;
                                } else if (OPTION_FASTER == raceTypeSelection.selection) {
                                    plan = ON_BOARDING_PLAN_TEMPO_RUN_5K;
                                }
                                break;
                        }
                        break;

                    case OPTION_60PLUS_MIN_PLANS:
                        switch (mCurrentSelectionsArray.get(1).selection) {
                            // On the 60-plus branch with get back into shape, a stable answer
                            // breaks out at once. A high answer falls into the lose-weight case
                            // below, which reads index 2 again and then maps the duration at index
                            // 3. For example, get back into shape, high, 45 minutes gives
                            // ON_BOARDING_PLAN_MEGA_INTERVAL.
                            case OPTION_GET_BACK_INTO_SHAPE:
                                Selection get10KBack = mCurrentSelectionsArray.get(2);

                                if (OPTION_STABLE == get10KBack.selection) {
                                    plan = ON_BOARDING_PLAN_FAT_BURNING_MACHINE_GET_BACK_INTO_RUNNING;
                                    break;
                                }

                            // A break inside these if statements leaves the whole reason switch,
                            // so only one plan is assigned.
                            case OPTION_LOSE_WEIGHT:
                                Selection loseWeightLevelSelection = mCurrentSelectionsArray.get(2);

                                if (OPTION_STABLE == loseWeightLevelSelection.selection) {
                                    plan = ON_BOARDING_PLAN_FAT_BURNING_MACHINE_LOSE_WEIGHT;
                                    break;
                                }

                                // Only high intensity has a fourth answer, which is the duration
                                // at index 3. Its three values map the same way as the duration
                                // answers for build cardio and just for fun.
                                if (OPTION_HIGH == loseWeightLevelSelection.selection) {
                                    Selection highWeightLoseDuration = mCurrentSelectionsArray.get(3);
                                    switch (highWeightLoseDuration.selection) {
                                        case OPTION_DURATION_30_MIN:
                                            plan = ON_BOARDING_PLAN_CARDIO_MADNESS;
                                            break;

                                        case OPTION_DURATION_45_MIN:
                                            plan = ON_BOARDING_PLAN_MEGA_INTERVAL;
                                            break;

                                        case OPTION_DURATION_60_MIN:
                                            plan = ON_BOARDING_PLAN_TOUGH_SPRINTER;
                                            break;
                                    }
                                }

                                break;

                            // Index 2 is further or faster, and index 3 is the distance or tempo
                            // answer the tree asks next.
                            case OPTION_RUN_A_RACE:
                                Selection farthestOrFastestSelection = mCurrentSelectionsArray.get(2);

                                if (OPTION_FURTHER == farthestOrFastestSelection.selection) {
                                    Selection distanceSelection = mCurrentSelectionsArray.get(3);

                                    if (OPTION_HALF_MARATHON == distanceSelection.selection) {
                                        plan = ON_BOARDING_PLAN_HALF_MARATHON_GOAL;
                                    } else if (OPTION_MARATHON == distanceSelection.selection) {
                                        plan = ON_BOARDING_PLAN_MARATHON_RUNNER;
                                    }

                                    break;
                                } else if (OPTION_FASTER == farthestOrFastestSelection.selection) {
                                    Selection fasterSelection = mCurrentSelectionsArray.get(3);

                                    if (OPTION_TEMPO_RUN_5K == fasterSelection.selection) {
                                        plan = ON_BOARDING_PLAN_TEMPO_RUN_5K;
                                    } else if (OPTION_TEMPO_RUN_10K == fasterSelection.selection) {
                                        plan = ON_BOARDING_PLAN_TEMPO_RUN_10K;
                                    }
                                }

                            // On the 60-plus branch these two reasons go straight to the duration
                            // question, so the duration is at index 2.
                            case OPTION_BUILD_MY_CARDIO:
                            case OPTION_JUST_FOR_FUN:
                                switch (mCurrentSelectionsArray.get(2).selection) {
                                    case OPTION_DURATION_30_MIN:
                                        plan = ON_BOARDING_PLAN_CARDIO_MADNESS;
                                        break;

                                    case OPTION_DURATION_45_MIN:
                                        plan = ON_BOARDING_PLAN_MEGA_INTERVAL;
                                        break;

                                    case OPTION_DURATION_60_MIN:
                                        plan = ON_BOARDING_PLAN_TOUGH_SPRINTER;
                                        break;
                                }
                                break;
                        }
                        break;
                }

                // When the activity is already finishing, for example because it was closed during
                // the wait, no summary is started.
                if (!isFinishing()) {
                    Intent intent = new Intent(OnBoardingActivity.this, OnBoardingSummaryActivity.class);
                    intent.putExtra("com.nortedex.running.EXTRA_GENERATED_PLAN", plan);
                    // Passes the screen state on, so the summary knows whether the flow began at
                    // the welcome screen.
                    intent.putExtra("com.nortedex.running.EXTRA_OB_STATE", mScreenState);
                    // A caller waiting for a result (the coach tab) gets it when the flow ends.
                    intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    startActivity(intent);
                    finish(false);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            }
        }, GENERATE_PLAN_DURATION);
    }

    /**
     * Clears every pending task on the handler. The only task it is ever given is the delayed
     * generation.
     */
    private void cancelPlanGeneration() {
        generatePlanHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Non-premium users only. Creates the premium view and starts loading its content in the
     * background.
     */
    private void preloadPremiumViewIfNeeded() {
        if (LocalIAManager._isPremium()) {
            return;
        }

        // Stored in a field so onDestroy can release it.
        preloadPremiumView = new PremiumView(this, new IAManager.IACallback(), new MyPremiumPopupDelegate(this), null);

        final JSONObject jsonObject = new JSONObject();

        // The JSON object is filled by the coordinator, and preloading starts only in the success
        // callback. When the coordinator reports an error, nothing is preloaded.
        ParametersCoordinator.fillJsonObjectForPremiumPopup(this, jsonObject, null, null, new ParametersCoordinator.CoordinatorCallback() {
            @Override
            public void onSuccess() {
                preloadPremiumView.preload(OnBoardingActivity.this, "OnBoarding", jsonObject, false, null);
            }

            @Override
            public void onCoordinatorError(int i) {
            }
        }, true);
    }

    /**
     * Builds the whole answer tree in memory. Each Option node holds its label id, its children
     * and the screen shown after it is chosen. Paths have different lengths. For example, 0–5
     * minutes goes step one, step two, calories, while 60-plus with run a race goes through steps
     * one to four before reaching calories.
     */
    private void createSteps() {
        //Steps
        Option gotNetworkOption = new Option(OPTION_SHOW_PROFILE, new Option[]{
                new Option(OPTION_GENERATE_PLAN, null, OPTION_SHOW_PROFILE)
        }, STEP_SEVEN);

        // Every path ends at a step-six node whose only child is the one shared continue node, so
        // the calories screen looks the same on every branch.
        mOption = new Option(
                OPTION_NONE, new Option[]{
                new Option(OPTION_0_5_MIN_PLANS, new Option[]{
                        new Option(OPTION_GET_IN_SHAPE, new Option[]{
                                gotNetworkOption
                        }, STEP_SIX),
                        new Option(OPTION_LOSE_WEIGHT, new Option[]{
                                gotNetworkOption
                        }, STEP_SIX),
                        new Option(OPTION_RUN_A_RACE, new Option[]{
                                gotNetworkOption
                        }, STEP_SIX),
                        new Option(OPTION_BUILD_MY_CARDIO, new Option[]{
                                gotNetworkOption
                        }, STEP_SIX),
                        new Option(OPTION_JUST_FOR_FUN, new Option[]{
                                gotNetworkOption
                        }, STEP_SIX)
                }, STEP_TWO),
                new Option(OPTION_10_15_MIN_PLANS, new Option[]{
                        new Option(OPTION_GET_IN_SHAPE, new Option[]{
                                gotNetworkOption
                        }, STEP_SIX),
                        new Option(OPTION_LOSE_WEIGHT, new Option[]{
                                gotNetworkOption
                        }, STEP_SIX),
                        new Option(OPTION_RUN_A_RACE, new Option[]{
                                gotNetworkOption
                        }, STEP_SIX),
                        new Option(OPTION_BUILD_MY_CARDIO, new Option[]{
                                gotNetworkOption
                        }, STEP_SIX),
                        new Option(OPTION_JUST_FOR_FUN, new Option[]{
                                gotNetworkOption
                        }, STEP_SIX)
                }, STEP_TWO),
                new Option(OPTION_30_MIN_PLANS, new Option[]{
                        new Option(OPTION_GET_BACK_INTO_SHAPE, new Option[]{
                                gotNetworkOption
                        }, STEP_SIX),
                        new Option(OPTION_LOSE_WEIGHT, new Option[]{
                                gotNetworkOption
                        }, STEP_SIX),
                        new Option(OPTION_RUN_A_RACE, new Option[]{
                                new Option(OPTION_FURTHER, new Option[]{
                                        gotNetworkOption
                                }, STEP_SIX),
                                new Option(OPTION_FASTER, new Option[]{
                                        gotNetworkOption
                                }, STEP_SIX)
                        }, STEP_THREE),
                        new Option(OPTION_BUILD_MY_CARDIO, new Option[]{
                                gotNetworkOption
                        }, STEP_SIX),
                        new Option(OPTION_JUST_FOR_FUN, new Option[]{
                                gotNetworkOption
                        }, STEP_SIX)
                }, STEP_TWO),
                new Option(OPTION_60PLUS_MIN_PLANS, new Option[]{
                        new Option(OPTION_GET_BACK_INTO_SHAPE, new Option[]{
                                new Option(OPTION_STABLE, new Option[]{
                                        gotNetworkOption
                                }, STEP_SIX),
                                new Option(OPTION_HIGH, new Option[]{
                                        new Option(OPTION_DURATION_30_MIN, new Option[]{
                                                gotNetworkOption
                                        }, STEP_SIX),
                                        new Option(OPTION_DURATION_45_MIN, new Option[]{
                                                gotNetworkOption
                                        }, STEP_SIX),
                                        new Option(OPTION_DURATION_60_MIN, new Option[]{
                                                gotNetworkOption
                                        }, STEP_SIX)
                                }, STEP_FIVE),
                        }, STEP_FOUR),
                        new Option(OPTION_LOSE_WEIGHT, new Option[]{
                                new Option(OPTION_STABLE, new Option[]{
                                        gotNetworkOption
                                }, STEP_SIX),
                                new Option(OPTION_HIGH, new Option[]{
                                        new Option(OPTION_DURATION_30_MIN, new Option[]{
                                                gotNetworkOption
                                        }, STEP_SIX),
                                        new Option(OPTION_DURATION_45_MIN, new Option[]{
                                                gotNetworkOption
                                        }, STEP_SIX),
                                        new Option(OPTION_DURATION_60_MIN, new Option[]{
                                                gotNetworkOption
                                        }, STEP_SIX)
                                }, STEP_FIVE),
                        }, STEP_FOUR),
                        new Option(OPTION_RUN_A_RACE, new Option[]{
                                new Option(OPTION_FURTHER, new Option[]{
                                        new Option(OPTION_HALF_MARATHON, new Option[]{
                                                gotNetworkOption
                                        }, STEP_SIX),
                                        new Option(OPTION_MARATHON, new Option[]{
                                                gotNetworkOption
                                        }, STEP_SIX)
                                }, STEP_FOUR),
                                new Option(OPTION_FASTER, new Option[]{
                                        new Option(OPTION_TEMPO_RUN_5K, new Option[]{
                                                gotNetworkOption
                                        }, STEP_SIX),
                                        new Option(OPTION_TEMPO_RUN_10K, new Option[]{
                                                gotNetworkOption
                                        }, STEP_SIX),
                                }, STEP_FOUR)
                        }, STEP_THREE),
                        new Option(OPTION_BUILD_MY_CARDIO, new Option[]{
                                new Option(OPTION_DURATION_30_MIN, new Option[]{
                                        gotNetworkOption
                                }, STEP_SIX),
                                new Option(OPTION_DURATION_45_MIN, new Option[]{
                                        gotNetworkOption
                                }, STEP_SIX),
                                new Option(OPTION_DURATION_60_MIN, new Option[]{
                                        gotNetworkOption
                                }, STEP_SIX),
                        }, STEP_FIVE),
                        new Option(OPTION_JUST_FOR_FUN, new Option[]{
                                new Option(OPTION_DURATION_30_MIN, new Option[]{
                                        gotNetworkOption
                                }, STEP_SIX),
                                new Option(OPTION_DURATION_45_MIN, new Option[]{
                                        gotNetworkOption
                                }, STEP_SIX),
                                new Option(OPTION_DURATION_60_MIN, new Option[]{
                                        gotNetworkOption
                                }, STEP_SIX),
                        }, STEP_FIVE)
                }, STEP_TWO)
        }, STEP_ONE);
    }

    /**
     * Sends the start event with the origin taken from the launching intent. The origin may be
     * null when the intent has no such extra.
     */
    private void trackDeepAnalyticsStartOnBoarding() {
        JSONObject param = new JSONObject();
        try {
            param.put("Screen Origin", screenOrigin);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RunningAnalyticsManager.getInstance(this).trackOnBoardingStartedEvent(param);
    }

    /**
     * Reports a cancel with the step name held when the close button was pressed.
     */
    private void trackDeepAnalyticsOnBoardingCanceled(String stepName) {
        JSONObject param = new JSONObject();
        try {
            param.put("OB_Step Name", stepName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RunningAnalyticsManager.getInstance(this).trackOnBoardingCanceledEvent(param);
    }

    /**
     * Receives the step on which the answer was just given, not the step that comes next.
     * lastStepName therefore names the screen the user last answered.
     */
    private void trackDeepAnalyticsStepInto(int step) {
        // The spinner step has no name here, so the continue tap on the calories screen reports
        // "Body measurements".
        switch (step) {
            case STEP_ONE:
                lastStepName = "How much can you run today?";
                break;
            case STEP_TWO:
                lastStepName = "What is the reason you run?";
                break;
            case STEP_THREE:
                lastStepName = "Which would you like to achieve?";
                break;
            case STEP_FOUR:
                lastStepName = "Which workout you prefer?";
                break;
            case STEP_FIVE:
                lastStepName = "How long you want to run?";
                break;
            case STEP_SIX:
                lastStepName = "Body measurements";
                break;
            default:
                break;
        }

        // The step-into event is sent for every recorded answer, including the calories continue.
        JSONObject param = new JSONObject();
        try {
            param.put("OB_Step Name", lastStepName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RunningAnalyticsManager.getInstance(this).trackOnBoardingStepIntoEvent(param);
    }

    /**
     * Saves the answer label as text under a key for each step. These are the values that onCreate
     * clears.
     */
    private void saveUserPropertyObStepValue(int step, int optionSelected) {
        //Ignore generate plan and view profile steps
        if (optionSelected == OPTION_SHOW_PROFILE || optionSelected == OPTION_GENERATE_PLAN) {
            // These two values are not string resources, so they must not reach getString.
            return;
        }

        // optionSelected is a string resource id, so the saved value is the label as shown in the
        // current locale.
        String optionChosed = getString(optionSelected);
        switch (step) {
            case STEP_ONE:
                UserActivityManager.getInstance().setOnBoardingStepValue("com.nortedex.running.managers.UserActivityManager.PREF_KEY_OB_HOW_MUCH_CAN_YOU_RUN_TODAY", optionChosed);
                break;
            case STEP_TWO:
                UserActivityManager.getInstance().setOnBoardingStepValue("com.nortedex.running.managers.UserActivityManager.PREF_KEY_OB_WHAT_IS_THE_REASON", optionChosed);
                break;
            case STEP_THREE:
                UserActivityManager.getInstance().setOnBoardingStepValue("com.nortedex.running.managers.UserActivityManager.PREF_KEY_OB_WHICH_WOULD_YOU_LIKE_TO_ACHIEVE", optionChosed);
                break;
            case STEP_FOUR:
                UserActivityManager.getInstance().setOnBoardingStepValue("com.nortedex.running.managers.UserActivityManager.PREF_KEY_OB_WHICH_WORKOUT_YOU_PREFER", optionChosed);
                break;
            case STEP_FIVE:
                UserActivityManager.getInstance().setOnBoardingStepValue("com.nortedex.running.managers.UserActivityManager.PREF_KEY_OB_HOW_LONG_YOU_WANT_TO_RUN", optionChosed);
                break;
            default:
                break;
        }
    }

    /**
     * One recorded answer: the label id of the chosen Option and the step number of the screen it
     * was chosen on.
     */
    private class Selection {
        int selection;
        int step;
    }

    /**
     * One node of the answer tree. The root uses OPTION_NONE as its label, and the child of the
     * continue node has no children at all.
     */
    private class Option {
        int optionName;
        Option[] nextOptions;
        int nextStep;

        /**
         * nextOptions may be null, as it is for the generate-plan node. Screens are only built
         * from nodes that have children.
         */
        Option(int optionName, Option[] nextOptions, int nextStep) {
            this.optionName = optionName;
            this.nextOptions = nextOptions;
            this.nextStep = nextStep;
        }

        /**
         * Two nodes are equal when their labels and steps match and their child arrays are equal
         * element by element, which applies this same test to each child.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Option) {
                Option other = (Option) obj;
                // Arrays.equals treats two null child arrays as equal, so leaf nodes compare by
                // label and step alone.
                return other.optionName == optionName
                        && Arrays.equals(other.nextOptions, nextOptions)
                        && other.nextStep == nextStep;
            }

            return false;
        }
    }
}
