/*
 * Drives the coach tab, the plans list and a plan's day screen in a launched app, and checks what
 * they show and which plan and workout DataManager holds afterwards. Every test starts from a
 * fresh process with onboarding marked as shown. Two tests also seed two runs of plan 3 and
 * preferences that choose plan 3 with the coach on. OnboardingTest.setPremium is called at chosen
 * points, so one test sees the coach gated and then ungated. Rows are read through row, which
 * scrolls first so the holder exists, and Home's start button is checked by a helper that taps
 * through a GPS dialog if one shows.
 */
package com.nortedex.running;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.nortedex.running.LaunchAndTabsTest.find;
import static com.nortedex.running.LaunchAndTabsTest.tab;
import static com.nortedex.running.LaunchAndTabsTest.text;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.nortedex.running.activitiesandfragments.CoachFragment;
import com.nortedex.running.activitiesandfragments.MainActivity;
import com.nortedex.running.activitiesandfragments.MainFragment;
import com.nortedex.running.activitiesandfragments.OnBoardingActivity;
import com.nortedex.running.activitiesandfragments.PlanDaysActivity;
import com.nortedex.running.activitiesandfragments.PlansActivity;
import com.nortedex.running.activitiesandfragments.WorkoutActivity;
import com.nortedex.running.managers.DataManager;
import com.nortedex.running.views.StartRunButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CoachAndPlansTest {

    /**
     * Used to date the seeded runs some whole days before the moment the test runs.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Before
    public void setUp() {
        // Must run before anything touches the app, so that singletons from an earlier test are
        // gone and the profile is rebuilt; onboardingShown then makes launch land on the tabs.
        AppLaunch.freshProcess();
        AppLaunch.onboardingShown();
    }

    /** A device where plan 3 was chosen with the coach on, and its first two workouts were run. */
    private static void planThreeWithTwoRuns() {
        // Both runs carry workoutPlanID "3", with workoutID 0 and 1, which the coach counts as the
        // plan's first two workouts done.
        long now = System.currentTimeMillis();
        AppLaunch.writeHistory("["
                + "{\"historyID\":\"h1\",\"startDate\":" + (now - 3 * DAY) + ",\"workoutDuration\":1500000,\"distanceMeters\":3000,"
                + "\"paceMinKM\":500000,\"caloriesBurned\":210.5,\"workoutID\":0,\"workoutPlanID\":\"3\"},"
                + "{\"historyID\":\"h2\",\"startDate\":" + (now - 2 * DAY) + ",\"workoutDuration\":1500000,\"distanceMeters\":2000,"
                + "\"paceMinKM\":750000,\"caloriesBurned\":150.0,\"workoutID\":1,\"workoutPlanID\":\"3\"}]");
        // Committed before launch, so the app starts with plan 3 stored and the coach on; the file
        // name and keys must match those the app reads.
        AppLaunch.app().getSharedPreferences("fitness22.running.shared_preferences", Context.MODE_PRIVATE).edit()
                .putString("com.nortedex.running.PREF_CURRENT_PLAN", "3")
                .putBoolean("com.nortedex.running.PREF_IS_COACH_ON", true).commit();
    }

    /**
     * RecyclerView only makes holders for laid-out positions, so without the scroll and idle
     * findViewHolderForAdapterPosition returns null for rows off screen.
     */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        AppLaunch.idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row at " + position, holder);
        return holder.itemView;
    }

    @Test
    public void premiumCoachShowsProgress_switchesDay_andLeavesThePlan() {
        // Premium is switched on only after launch, so the launch itself runs as an unpaid user.
        planThreeWithTwoRuns();
        MainActivity main = (MainActivity) AppLaunch.launch();
        OnboardingTest.setPremium();
        main.goToCoach();
        AppLaunch.idle();

        assertTrue(tab(main) instanceof CoachFragment);
        RecyclerView list = main.findViewById(R.id.fragment_coach_recyclerView);
        assertEquals(View.VISIBLE, list.getVisibility());
        // progress header, summary, one row per workout (plan 3: 6 weeks x 3 days), modify button
        assertEquals(2 + 18 + 1, list.getAdapter().getItemCount());
        View header = row(list, 0);
        assertEquals("Couch to 5K", text(header, R.id.coach_progress_plan_title));
        assertEquals("11%", text(header, R.id.coach_progress_tv)); // 2 of 18 workouts
        View summary = row(list, 1);
        assertEquals("2", text(summary, R.id.tv_completed_value));
        // Rows 2 and 3 are workouts 0 and 1, both in the history; row 4, workout 2, has its mark
        // INVISIBLE rather than GONE.
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.plan_normal_day_view_completed).getVisibility());
        assertEquals(View.VISIBLE, row(list, 3).findViewById(R.id.plan_normal_day_view_completed).getVisibility());
        assertEquals(View.INVISIBLE, row(list, 4).findViewById(R.id.plan_normal_day_view_completed).getVisibility());

        // expand day 3 (third workout) and switch to it
        View dayThree = row(list, 4);
        // The tap expands the row; the half-second advance lets that settle before the row is
        // fetched again, since its holder may have been rebound.
        dayThree.performClick();
        AppLaunch.advance(500);
        View switchButton = row(list, 4).findViewById(R.id.plan_normal_day_view_button);
        assertEquals(View.VISIBLE, switchButton.getVisibility());
        // Switching makes workout 2 current, returns to Home with the coach still on, and Home's
        // start button must then open workout 2.
        switchButton.performClick();
        AppLaunch.idle();
        assertTrue(tab(main) instanceof MainFragment);
        assertEquals(2, DataManager.getInstance().currentWorkout().getWorkoutID());
        assertTrue(DataManager.getInstance().isCoachOn());
        assertHomeStartStartsWorkout(main, 2);

        // leave the plan
        main.goToCoach();
        AppLaunch.idle();
        list = main.findViewById(R.id.fragment_coach_recyclerView);
        // The modify button is the adapter's last item; its first child is the view that opens the
        // modify-plan dialog.
        ViewGroup modify = (ViewGroup) row(list, list.getAdapter().getItemCount() - 1);
        modify.getChildAt(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Leaving the plan turns the coach off, and the current plan falls back to "1".
        dialog.findViewById(R.id.modify_plan_tv_exit).performClick();
        AppLaunch.idle();
        assertFalse(DataManager.getInstance().isCoachOn());
        assertEquals("1", DataManager.getInstance().getCurrentRunPlan().getWorkoutPlanID());
        assertTrue(tab(main) instanceof MainFragment);
    }

    @Test
    public void unpaidCoachOffersOnboarding_andThePlanStaysGated() {
        planThreeWithTwoRuns();
        MainActivity main = (MainActivity) AppLaunch.launch();
        main.goToCoach();
        AppLaunch.idle();

        // Although the preferences say plan 3 with the coach on, an unpaid user sees plan "1" with
        // the coach off, and the list is hidden behind the get-started view.
        assertEquals("1", DataManager.getInstance().getCurrentRunPlan().getWorkoutPlanID());
        assertFalse(DataManager.getInstance().isCoachOn());
        assertEquals(View.GONE, main.findViewById(R.id.fragment_coach_recyclerView).getVisibility());
        View getStarted = main.findViewById(R.id.fragment_coach_get_started);
        assertEquals(View.VISIBLE, getStarted.getVisibility());
        getStarted.performClick();
        // The shadow records the intent without running that activity, so only its target and
        // origin extra are checked.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(OnBoardingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Coach Screen", started.getStringExtra("com.nortedex.running.EXTRA_SCREEN_ORIGIN"));

        // the stored plan comes back as soon as the user is premium
        OnboardingTest.setPremium();
        // The same DataManager instance now returns the stored plan without a relaunch.
        assertEquals("3", DataManager.getInstance().getCurrentRunPlan().getWorkoutPlanID());
    }

    @Test
    public void plansListOpensAPlansDays_andStartPlanMakesItCurrent() {
        // Nothing is seeded here; launch only brings up the app's singletons so that PlansActivity
        // can be built directly.
        AppLaunch.launch();
        OnboardingTest.setPremium();
        PlansActivity plans = Robolectric.buildActivity(PlansActivity.class).setup().get();
        AppLaunch.idle();

        RecyclerView list = plans.findViewById(R.id.rv_plans_list);
        assertEquals(DataManager.getInstance().getPlansArray().size(), list.getAdapter().getItemCount());
        // Row 3 is expected to be the plan whose id is "4", as the started intent's extra shows.
        View tenK = row(list, 3);
        assertEquals("10K Hero", text(tenK, R.id.plans_vh_title));
        tenK.performClick();
        Intent days = shadowOf(plans).getNextStartedActivity();
        assertEquals(PlanDaysActivity.class.getName(), days.getComponent().getClassName());
        assertEquals("4", days.getStringExtra(PlanDaysActivity.EXTRA_RUN_PLAN_ID));

        // start builds the activity from that intent, so PlanDaysActivity reads the plan id from
        // it as it would after a real start.
        PlanDaysActivity planDays = (PlanDaysActivity) AppLaunch.start(days);
        assertEquals("10K Hero", text(planDays.getWindow().getDecorView(), R.id.plan_days_screen_plan_name));
        RecyclerView dayList = planDays.findViewById(R.id.plan_days_recycler_view);
        // Two leading rows plus 12 workout rows for this plan.
        assertEquals(2 + 12, dayList.getAdapter().getItemCount());
        assertTrue(text(row(dayList, 2), R.id.plan_normal_day_view_title).startsWith("Week 1 - Day 1"));

        // Start plan makes plan 4 current from its first workout, index 0, and finishes the screen
        // with RESULT_OK.
        planDays.findViewById(R.id.plan_days_screen_start_plan).performClick();
        assertEquals("4", DataManager.getInstance().getCurrentRunPlan().getWorkoutPlanID());
        assertEquals(0, DataManager.getInstance().getCurrentRunPlanSelectedWorkout());
        assertTrue(planDays.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(planDays).getResultCode());
    }

    /** Taps Home's start button (location granted) and checks the workout it starts. */
    private static void assertHomeStartStartsWorkout(MainActivity main, int workoutId) {
        // Both permissions are granted first, so the tap goes on to starting a run and no
        // permission request is shown.
        shadowOf(AppLaunch.app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        StartRunButton start = find(main.findViewById(R.id.container), StartRunButton.class);
        assertNotNull("no start button on Home", start);
        start.startBtn.performClick();
        // Gives the app's delayed steps after the tap two seconds of looper time to run.
        AppLaunch.advance(2000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Intent workout = shadowOf(main).getNextStartedActivity();
        // With no fix, a dialog shows and nothing is started yet; the last clickable view in it is
        // the one that continues.
        if (workout == null && dialog != null && dialog.isShowing()) {
            // no GPS fix on this machine: the dialog's "continue" starts the workout anyway
            clickLast(dialog.getWindow().getDecorView());
            AppLaunch.idle();
            workout = shadowOf(main).getNextStartedActivity();
        }
        assertNotNull("the start button started nothing", workout);
        assertEquals(WorkoutActivity.class.getName(), workout.getComponent().getClassName());
        // The default -99 makes a missing extra fail rather than match any real id.
        assertEquals(workoutId, workout.getIntExtra("current_workout_id", -99));
    }

    /**
     * Walks children from last to first, depth first, and stops at the first visible, clickable
     * view whose click is handled, so the last such view in the tree gets tapped.
     */
    private static boolean clickLast(View root) {
        if (root instanceof ViewGroup) {
            for (int i = ((ViewGroup) root).getChildCount() - 1; i >= 0; i--) {
                if (clickLast(((ViewGroup) root).getChildAt(i))) {
                    return true;
                }
            }
        }
        // performClick returns false when the view has no click listener, so the search then goes
        // on to earlier views.
        return root.isClickable() && root.getVisibility() == View.VISIBLE && root.performClick();
    }
}
