/*
 * Shows the run plan picked during onboarding: a check-mark animation, plan-specific text and
 * pictures, and, for users without premium, an embedded premium popup. The raw plan key from the
 * intent picks the resources in setUI. After getNormalizedGeneratedPlanID normalizes it, the same
 * key fetches the RunPlan from DataManager. The main button commits the plan: it sets the current
 * plan, its first workout and the coach flag, logs completion, then opens the reminder screen or
 * the main screen. Users without premium are only scrolled to the popup, and a purchase reported
 * through iaCallback replays that same commit path. Skip, back and a popup exit all go through
 * goToMainActivity and log a cancel event.
 */
package com.nortedex.running.activitiesandfragments;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.anjlab.android.iab.v3.TransactionDetails;
import com.nortedex.inappslib.IAManager;
import com.nortedex.premiumpopup.delegate.OnFullyLoadedListener;
import com.nortedex.premiumpopup.popup.PopupLogicResponse;
import com.nortedex.premiumpopup.popup.PremiumView;
import com.nortedex.running.R;
import com.nortedex.running.managers.AppEventsLogger;
import com.nortedex.running.managers.DataManager;
import com.nortedex.running.managers.InApp.LocalPremiumPopupUtils;
import com.nortedex.running.managers.InApp.MyPremiumPopupDelegate;
import com.nortedex.running.managers.LocalIAManager;
import com.nortedex.running.managers.ParametersCoordinator;
import com.nortedex.running.managers.RunningAnalyticsManager;
import com.nortedex.running.managers.reminders.Reminders;
import com.nortedex.running.model.LevelData;
import com.nortedex.running.model.RunPlan;
import com.nortedex.running.model.WorkoutInfo;
import com.nortedex.running.views.EdgeToEdgeHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class OnBoardingSummaryActivity extends BaseActivity {

    /**
     * The popup calls this after a purchase. It replays the main button with a null view, which
     * works because onLetsGoClick ignores its argument. That method checks premium state again, so
     * if _isPremium is still false at that moment the user is only scrolled to the popup once
     * more.
     */
    private IAManager.IACallback iaCallback = new IAManager.IACallback() {
        @Override
        public void onPurchaseItem(TransactionDetails details) {
            onLetsGoClick(null);
        }
    };
    /**
     * Made visible only by addPremiumViewIfNeeded. Its height is set after the popup loads, and
     * its bottom edge is the scroll target in onLetsGoClick.
     */
    private FrameLayout premiumPopupContainer;

    private ScrollView scrollView;

    /**
     * Raw plan key from the intent. Variant keys pick their own texts in setUI, but every
     * DataManager lookup and selection goes through the normalized ID.
     */
    private int generatedPlanInt;

    /**
     * Only state 0 makes goToMainActivity start MainActivity; any other value just closes this
     * screen.
     */
    private int mScreenState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_on_boarding_summary);

        // Both extras are read once into fields, and later methods use the fields rather than the
        // intent.
        generatedPlanInt = getIntent().getIntExtra("com.nortedex.running.EXTRA_GENERATED_PLAN", -999999999);
        mScreenState = getIntent().getIntExtra("com.nortedex.running.EXTRA_OB_STATE", 0);

        // UI resolving
        ImageView greenCheckMark = findViewById(R.id.ob_summary_check_mark);
        TextView title = findViewById(R.id.ob_summary_title);
        TextView planOverview = findViewById(R.id.ob_summary_plan_overview);
        TextView whatToExpect = findViewById(R.id.ob_summary_what_to_expect);
        ImageView cardPic = findViewById(R.id.ob_summary_image);
        ImageView icon = findViewById(R.id.ob_summary_icon);
        TextView planName = findViewById(R.id.ob_summary_plan_name);
        scrollView = findViewById(R.id.ob_summary_scroll_view);
        premiumPopupContainer = findViewById(R.id.ob_summary_premium_popup);
        TextView tvSkip = findViewById(R.id.ob_summary_skip);
        // The skip link appears only for premium users; everyone else sees the popup instead.
        tvSkip.setVisibility(!LocalIAManager._isPremium() ? View.GONE : View.VISIBLE);

        // Run Plan
        RunPlan runPlan = getGeneratedRunPlan();

        // Plan name
        String planShortName = runPlan.getPlanShortName();
        planName.setText(planShortName);

        setUI(title, planOverview, whatToExpect, cardPic, icon);
        // Must run after premiumPopupContainer is assigned above, since it writes to that view.
        // For premium users it returns at once.
        addPremiumViewIfNeeded(runPlan);

        // Posted so the reset runs after the views are laid out, and the screen opens at its top.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, 0);
            }
        });

        // The check-mark animation starts last, after the content is set.
        animateGreenCheckMark(greenCheckMark);
        EdgeToEdgeHelper.addTopAndBottomPaddingApi35(findViewById(R.id.ob_summary_container));
    }

    @Override
    public void onBackPressed() {
        // Back is treated as skip: it closes the screen, may open the main screen and logs a
        // cancel, instead of the default back behavior.
        onSkipClick(null);
    }

    /*
     *  DEEP ANALYTICS
     */

    private void trackDeepAnalyticsOnBoardingCompleted(String planShortName) {
        // A failed put is only printed, so the event is still sent, just without the plan
        // property.
        JSONObject eventProperties = new JSONObject();
        try {
            eventProperties.put("OB_generated_plan", planShortName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RunningAnalyticsManager.getInstance(this).trackOnBoardingCompletedEvent(eventProperties);
    }

    /**
     * Reports that onboarding was left at the summary step. It is reached through onSkipClick,
     * which back and a popup exit also use.
     */
    private void trackDeepAnalyticsOnBoardingCanceled() {
        JSONObject eventProperties = new JSONObject();
        try {
            eventProperties.put("OB_Step Name", "OB Summary Screen");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RunningAnalyticsManager.getInstance(this).trackOnBoardingCanceledEvent(eventProperties);
    }

    /*
     *  UI SETUP
     */

    // Maps the variant keys 44, 77 and -3 onto their run plan IDs
    private int getNormalizedGeneratedPlanID() {
        // Keys other than the three variants pass through unchanged. For example, 44 becomes 4, -3
        // becomes 3, and 12 stays 12.
        int normalizedGeneratedPlanId = generatedPlanInt;
        if (44 == generatedPlanInt) {
            normalizedGeneratedPlanId = 4;
        }

        if (77 == generatedPlanInt) {
            normalizedGeneratedPlanId = 7;
        }

        if (-3 == generatedPlanInt) {
            normalizedGeneratedPlanId = 3;
        }

        return normalizedGeneratedPlanId;
    }

    /**
     * The normalized key is passed as a string ID. For example, key 77 asks DataManager for plan
     * "7".
     */
    private RunPlan getGeneratedRunPlan() {
        int normalizedGeneratedPlanId = getNormalizedGeneratedPlanID();
        return DataManager.getInstance().getRunPlanByPlanID(String.valueOf(normalizedGeneratedPlanId));
    }

    /**
     * Leaves without choosing the plan: nothing is written to DataManager, only navigation and a
     * cancel event.
     */
    public void onSkipClick(View view) {
        goToMainActivity();
        trackDeepAnalyticsOnBoardingCanceled();
    }

    /**
     * Commits the plan only for premium users. For others it schedules a scroll and returns before
     * any plan state is written.
     */
    public void onLetsGoClick(View view) {
        if (!LocalIAManager._isPremium()) {
            // Posted so the container's bottom is read after layout. The animator moves scrollY to
            // that position over 1000 ms.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    ObjectAnimator.ofInt(scrollView, "scrollY", premiumPopupContainer.getBottom()).setDuration(1000).start();
                }
            });
            return;
        }

        // Remember the generated plan
        OnBoardingActivity.OBUtils.setLatestGeneratedPlan(generatedPlanInt);

        // Set selected coach plan
        int normalizedGeneratedPlanId = getNormalizedGeneratedPlanID();
        // The raw key has just been saved as the latest generated plan, while DataManager gets the
        // normalized ID. The workout selected below belongs to this plan.
        DataManager.getInstance().setCurrentRunPlan(String.valueOf(normalizedGeneratedPlanId));

        // Get RunPlan
        RunPlan runPlan = getGeneratedRunPlan();

        // Key -3 shares plan 3 but starts later: at the first level-0 workout whose week number is
        // 5. If no workout has week 5, none is selected on this path.
        if (-3 == generatedPlanInt) {

            // Start on the first week 5 workout of the first level
            LevelData levelData = runPlan.getLevelsArray().get(0);
            for (WorkoutInfo workoutInfo : levelData.getWorkoutsArray()) {
                if (workoutInfo.getWeekNumber() == 5) {
                    DataManager.getInstance().setCurrentRunPlanSelectedWorkout(workoutInfo.getWorkoutID());
                    break;
                }
            }

        } else {

            // Start from the first workout of the first level
            WorkoutInfo selectedWorkout = runPlan.getLevelsArray().get(0).getWorkoutsArray().get(0);
            // Every other key, including 44 and 77, starts at the first workout of the first
            // level.
            DataManager.getInstance().setCurrentRunPlanSelectedWorkout(selectedWorkout.getWorkoutID());
        }

        // Coach mode is switched on only on this commit path; skipping leaves it unchanged.
        DataManager.getInstance().setCoachIsOn(true);

        // Analytics
        trackDeepAnalyticsOnBoardingCompleted(runPlan.getPlanShortName());

        // The reminder screen appears only until Reminders reports it was shown once; after that,
        // completion goes straight to the main screen. Both branches finish this activity.
        if (Reminders.wasShownFirstTime()) {
            goToMainActivity();
        } else {
            Intent intent = new Intent(this, OnBoardingReminderActivity.class);
            // The reminder screen gets this screen's state, so only a flow begun at the welcome
            // screen opens MainActivity when it ends.
            intent.putExtra("com.nortedex.running.EXTRA_OB_STATE", mScreenState);
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
            finish();
        }
    }

    private void goToMainActivity() {
        // With a non-zero state only finish runs, returning to the activity below this one in the
        // back stack.
        if (mScreenState == 0) {
            startActivity(new Intent(this, MainActivity.class));
        }

        finish();
    }

    /*
     * ANIMATION
     */

    private void animateGreenCheckMark(ImageView greenCheckMark) {
        // If the animated drawable can't be created, the check-mark view is hidden. Otherwise it
        // is set and started 350 ms later, posted on the view itself.
        AnimatedVectorDrawableCompat drawable = AnimatedVectorDrawableCompat.create(this, R.drawable.ob_check_mark_anim);
        if (drawable != null) {
            greenCheckMark.postDelayed(new Runnable() {
                @Override
                public void run() {
                    greenCheckMark.setImageDrawable(drawable);
                    drawable.start();
                }
            }, 350);
        } else {
            greenCheckMark.setVisibility(View.GONE);
        }
    }

    private void setUI(TextView title, TextView planOverview, TextView whatToExpect, ImageView cardPic, ImageView icon) {

        // Each resource ID stays 0 unless a case sets it. The switch uses the raw key, so 44 and 4
        // get different texts but the same pictures, as do 77 and 7.
        int titleRes = 0;
        int planOverviewRes = 0;
        int whatToExpectRes = 0;
        int cardPicRes = 0;
        int iconRes = 0;

        switch (generatedPlanInt) {
            case 2:
                titleRes = R.string.ob_summary_walker_to_runner_title;
                planOverviewRes = R.string.ob_summary_walker_to_runner_plan_overview;
                whatToExpectRes = R.string.ob_summary_walker_to_runner_what_to_expect;
                cardPicRes = R.drawable.customize_photo_plan2;
                iconRes = R.drawable.customize_icon_plan2;
                break;
            // Keys -3 and 3 share one case, so the week-5 start shows the same texts and pictures
            // as plan 3.
            case -3:
            case 3:
                titleRes = R.string.ob_summary_couch_to_5k_title;
                planOverviewRes = R.string.ob_summary_couch_to_5k_plan_overview;
                whatToExpectRes = R.string.ob_summary_couch_to_5k_what_to_expect;
                cardPicRes = R.drawable.customize_photo_plan3;
                iconRes = R.drawable.customize_icon_plan3;
                break;
            case 44:
                titleRes = R.string.ob_summary_10k_hero_run_a_race_title;
                planOverviewRes = R.string.ob_summary_10k_hero_run_a_race_plan_overview;
                whatToExpectRes = R.string.ob_summary_10k_hero_run_a_race_what_to_expect;
                cardPicRes = R.drawable.customize_photo_plan4;
                iconRes = R.drawable.customize_icon_plan4;
                break;
            case 4:
                titleRes = R.string.ob_summary_10k_hero_get_back_into_running_title;
                planOverviewRes = R.string.ob_summary_10k_hero_get_back_into_running_plan_overview;
                whatToExpectRes = R.string.ob_summary_10k_hero_get_back_into_running_what_to_expect;
                cardPicRes = R.drawable.customize_photo_plan4;
                iconRes = R.drawable.customize_icon_plan4;
                break;
            case 7:
                titleRes = R.string.ob_summary_fat_burning_machine_get_back_into_running_title;
                planOverviewRes = R.string.ob_summary_fat_burning_machine_get_back_into_running_plan_overview;
                whatToExpectRes = R.string.ob_summary_fat_burning_machine_get_back_into_running_what_to_expect;
                cardPicRes = R.drawable.customize_photo_plan7;
                iconRes = R.drawable.customize_icon_plan7;
                break;

            case 77:
                titleRes = R.string.ob_summary_fat_burning_machine_lose_weight_title;
                planOverviewRes = R.string.ob_summary_fat_burning_machine_lose_weight_plan_overview;
                whatToExpectRes = R.string.ob_summary_fat_burning_machine_lose_weight_what_to_expect;
                cardPicRes = R.drawable.customize_photo_plan7;
                iconRes = R.drawable.customize_icon_plan7;
                break;
            case 6:
                titleRes = R.string.ob_summary_level_up_fat_burn_title;
                planOverviewRes = R.string.ob_summary_level_up_fat_burn_plan_overview;
                whatToExpectRes = R.string.ob_summary_level_up_fat_burn_what_to_expect;
                cardPicRes = R.drawable.customize_photo_plan6;
                iconRes = R.drawable.customize_icon_plan6;
                break;
            case 5:
                titleRes = R.string.ob_summary_fast_and_easy_weight_loss_title;
                planOverviewRes = R.string.ob_summary_fast_and_easy_weight_loss_plan_overview;
                whatToExpectRes = R.string.ob_summary_fast_and_easy_weight_loss_what_to_expect;
                cardPicRes = R.drawable.customize_photo_plan5;
                iconRes = R.drawable.customize_icon_plan5;
                break;
            case 12:
                titleRes = R.string.ob_summary_tough_sprinter_title;
                planOverviewRes = R.string.ob_summary_tough_sprinter_plan_overview;
                whatToExpectRes = R.string.ob_summary_tough_sprinter_what_to_expect;
                cardPicRes = R.drawable.customize_photo_plan12;
                iconRes = R.drawable.customize_icon_plan12;
                break;
            case 14:
                titleRes = R.string.ob_summary_marathon_runner_title;
                planOverviewRes = R.string.ob_summary_marathon_runner_plan_overview;
                whatToExpectRes = R.string.ob_summary_marathon_runner_what_to_expect;
                cardPicRes = R.drawable.customize_photo_plan14;
                iconRes = R.drawable.customize_icon_plan14;
                break;
            case 13:
                titleRes = R.string.ob_summary_half_marathon_goal_title;
                planOverviewRes = R.string.ob_summary_half_marathon_goal_plan_overview;
                whatToExpectRes = R.string.ob_summary_half_marathon_goal_what_to_expect;
                cardPicRes = R.drawable.customize_photo_plan13;
                iconRes = R.drawable.customize_icon_plan13;
                break;
            case 8:
                titleRes = R.string.ob_summary_tempo_run_5k_title;
                planOverviewRes = R.string.ob_summary_tempo_run_5k_plan_overview;
                whatToExpectRes = R.string.ob_summary_tempo_run_5k_what_to_expect;
                cardPicRes = R.drawable.customize_photo_plan8;
                iconRes = R.drawable.customize_icon_plan8;
                break;
            case 9:
                titleRes = R.string.ob_summary_tempo_run_10k_title;
                planOverviewRes = R.string.ob_summary_tempo_run_10k_plan_overview;
                whatToExpectRes = R.string.ob_summary_tempo_run_10k_what_to_expect;
                cardPicRes = R.drawable.customize_photo_plan9;
                iconRes = R.drawable.customize_icon_plan9;
                break;
            case 10:
                titleRes = R.string.ob_summary_cardio_madness_title;
                planOverviewRes = R.string.ob_summary_cardio_madness_plan_overview;
                whatToExpectRes = R.string.ob_summary_cardio_madness_what_to_expect;
                cardPicRes = R.drawable.customize_photo_plan10;
                iconRes = R.drawable.customize_icon_plan10;
                break;
            case 11:
                titleRes = R.string.ob_summary_mega_interval_title;
                planOverviewRes = R.string.ob_summary_mega_interval_plan_overview;
                whatToExpectRes = R.string.ob_summary_mega_interval_what_to_expect;
                cardPicRes = R.drawable.customize_photo_plan11;
                iconRes = R.drawable.customize_icon_plan11;
                break;
        }

        // All five views are filled here after the switch, so each case must set all five
        // resources.
        title.setText(titleRes);
        planOverview.setText(planOverviewRes);
        whatToExpect.setText(whatToExpectRes);
        cardPic.setImageResource(cardPicRes);
        icon.setImageResource(iconRes);
    }

    /*
     *  IN APP
     */

    private void trackPremiumError(String error) {
        // Every popup error goes to both analytics channels, tagged with the OnBoarding placement.
        RunningAnalyticsManager.getInstance(OnBoardingSummaryActivity.this).trackPremiumError();
        AppEventsLogger.getInstance(OnBoardingSummaryActivity.this).logPremiumError("OnBoarding", error, true);
    }

    /**
     * Builds the popup in two asynchronous steps. ParametersCoordinator first fills specialAttrs
     * for this plan; on success a PremiumView asks whether to show, and the listener adds it only
     * on a yes.
     */
    private void addPremiumViewIfNeeded(RunPlan runPlan) {
        if (LocalIAManager._isPremium()) {
            return;
        }
        // The container becomes visible before any popup content exists, and it stays empty until
        // onMessage adds the view.
        premiumPopupContainer.setVisibility(View.VISIBLE);

        JSONObject specialAttrs = new JSONObject();
        ParametersCoordinator.fillJsonObjectForPremiumPopup(OnBoardingSummaryActivity.this, specialAttrs,
                "OnBoardingSummary", runPlan, new ParametersCoordinator.CoordinatorCallback() {
                    @Override
                    public void onCoordinatorError(int error) {
                        // The coordinator's error code is turned into a string resource, and the
                        // readable message is what gets logged.
                        int errorResId = LocalPremiumPopupUtils.callOnError(error, "Coordinator");
                        trackPremiumError(OnBoardingSummaryActivity.this.getString(errorResId));
                    }

                    @Override
                    public void onSuccess() {
                        // The view gets the same iaCallback, so a purchase inside the popup leads
                        // back to onLetsGoClick.
                        PremiumView popupView = new PremiumView(OnBoardingSummaryActivity.this, iaCallback,
                                new MyPremiumPopupDelegate(OnBoardingSummaryActivity.this), null);
                        // specialAttrs is the object the coordinator has just filled; the listener
                        // receives the show decision.
                        popupView.shouldShowWithParams(OnBoardingSummaryActivity.this, "OnBoarding",
                                new OnMessageReceivedListener(popupView), specialAttrs, false);
                    }
                });
    }

    /**
     * Keeps the PremiumView from its creation until the callbacks, because the view is added to
     * the container only after the logic says it should show.
     */
    private class OnMessageReceivedListener extends com.nortedex.premiumpopup.delegate.OnMessageReceivedListener implements OnFullyLoadedListener {
        PremiumView premiumView;
        OnMessageReceivedListener(PremiumView premiumView){
            this.premiumView = premiumView;
        }
        @Override
        public void onMessage(PopupLogicResponse response) {
            // If the response says not to show, the view is never added and the container stays
            // empty.
            if (response.shouldShow()) {
                premiumView.load(response, this, false);
                premiumPopupContainer.addView(premiumView);
            }
        }

        /**
         * Popup logic errors, fatal or not, leave the screen unchanged.
         */
        @Override
        public void onError(int error, boolean isFatal) {
            // do nothing
        }

        @Override
        public void onFullyLoaded(boolean showPopup) {
            // Logs whether the popup is shown. The container height is then copied from the
            // popup's web view 500 ms later, and requestLayout applies it.
            AppEventsLogger.getInstance(OnBoardingSummaryActivity.this).logPremiumShow("OnBoarding", showPopup);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    premiumPopupContainer.getLayoutParams().height = premiumView.getWebViewHeight();
                    premiumPopupContainer.requestLayout();
                }
            }, 500);
        }

        @Override
        public void onExit(boolean dismissViewFromComponent) {
            // Only a dismissal that the popup itself requests counts as a skip; otherwise the
            // screen stays open.
            if (dismissViewFromComponent) {
                onSkipClick(null);
            }
        }
    }
}
