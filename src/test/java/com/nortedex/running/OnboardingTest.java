/*
 * Robolectric tests of onboarding: the welcome screen, the question screens, the plan summary, the
 * reminder screen and the settings reminders. The two answer helpers walk from launch to the
 * summary. On the top screen of the frame they tap the option whose label equals each given
 * answer, then tap the calories button, and start the summary after advance(3200). Tests then
 * check which plan the answers map to and whether it is committed, which depends on premium set by
 * setPremium before let's go. They also check what the reminder screens schedule in the alarm
 * manager and what a fired alarm shows. Two tests call AppLaunch.freshProcess again partway
 * through to model the next launch.
 */
package com.nortedex.running;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.nortedex.running.activitiesandfragments.MainActivity;
import com.nortedex.running.activitiesandfragments.OnBoardingActivity;
import com.nortedex.running.activitiesandfragments.OnBoardingReminderActivity;
import com.nortedex.running.activitiesandfragments.OnBoardingSummaryActivity;
import com.nortedex.running.activitiesandfragments.OnBoardingWelcome;
import com.nortedex.running.activitiesandfragments.SettingsReminders;
import com.nortedex.running.managers.DataManager;
import com.nortedex.running.managers.reminders.Reminders;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @Before
    public void setUp() {
        AppLaunch.freshProcess();
    }

    /** Launch on a fresh install, welcome, then the answers given, up to the summary screen. */
    static OnBoardingSummaryActivity answer(boolean premium, String... answers) {
        // Must run on a fresh install, since it asserts that the welcome screen opens. Premium is
        // set before let's go is tapped, so the onboarding that follows already sees it.
        Activity welcome = AppLaunch.launch();
        assertTrue("fresh install opens " + welcome, welcome instanceof OnBoardingWelcome);
        if (premium) {
            setPremium();
        }
        welcome.findViewById(R.id.ob_welcome_lets_go).performClick();
        // The welcome tap starts the onboarding activity. It is started from that queued intent,
        // and the answers continue there.
        return answer(AppLaunch.start(shadowOf(welcome).getNextStartedActivity()), answers);
    }

    /** The answers given on the question screens of a started onboarding, up to the summary. */
    static OnBoardingSummaryActivity answer(Activity onBoarding, String... answers) {
        assertTrue(onBoarding instanceof OnBoardingActivity);
        for (String answer : answers) {
            // Each answer is looked up on the screen that is on top at that moment; a missing
            // label fails with the answer's text. advance(400) runs between taps so the next
            // screen is in the frame before the next lookup.
            View option = findOption(onBoarding, answer);
            assertNotNull("no answer '" + answer + "' on screen", option);
            option.performClick();
            AppLaunch.advance(400);
        }
        // After the last answer, the calories view button on the top screen leads on. The summary
        // intent is read only after advance(3200), and if nothing was started the assertion fails.
        visibleScreen(onBoarding).findViewById(R.id.ob_calories_view_button).performClick();
        AppLaunch.advance(3200);
        Intent summary = shadowOf(onBoarding).getNextStartedActivity();
        assertNotNull("no summary after the wait", summary);
        return (OnBoardingSummaryActivity) AppLaunch.start(summary);
    }

    /**
     * The frame stacks its screens and the last child is taken as the one showing, so the helpers
     * always act on the newest screen.
     */
    private static ViewGroup visibleScreen(Activity onBoarding) {
        ViewGroup frame = onBoarding.findViewById(R.id.ob_frame_layout);
        return (ViewGroup) frame.getChildAt(frame.getChildCount() - 1);
    }

    /**
     * Scans the option rows of the top screen and skips rows without the label view. contentEquals
     * compares the label's characters whatever CharSequence type it holds. Returns the whole row,
     * not the label, and null when no row matches.
     */
    private static View findOption(Activity onBoarding, String text) {
        ViewGroup rows = visibleScreen(onBoarding).findViewById(R.id.ob_options_rows_linear_layout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView label = rows.getChildAt(i).findViewById(R.id.ob_clear_button_text);
            if (label != null && text.contentEquals(label.getText())) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    /** Premium, as the store would report an owned product: set by this test alone. */
    @SuppressWarnings("unchecked")
    static void setPremium() {
        try {
            // The billing manager's singleton is fetched with invoke(null) because getInstance is
            // static. Its private ownedProducts collection is then reached by reflection, and one
            // product id is added so the user counts as premium in these tests. Any reflective
            // failure becomes an AssertionError, so the test fails instead of running unpaid.
            Class<?> manager = Class.forName("com.nortedex.inappslib.IAManager");
            Object instance = manager.getMethod("getInstance").invoke(null);
            Field owned = manager.getDeclaredField("ownedProducts");
            owned.setAccessible(true);
            ((Collection<String>) owned.get(instance)).add("premium_test_product");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Reads a view's text by id; the cast fails if the id names a view that is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void answersLeadToTheMappedPlan_unpaidUserSeesTheOfferAndKeepsFreeRun() {
        // screens 1, 2, 3 and 4: 60+ minutes, run a race, further, marathon -> Marathon Runner (14)
        OnBoardingSummaryActivity summary = answer(false, "60 minutes or more", "Run a race", "Further", "Marathon");
        assertEquals("Marathon Runner", text(summary, R.id.ob_summary_title));
        assertEquals("Marathon", text(summary, R.id.ob_summary_plan_name));

        // For an unpaid user, let's go must keep the summary open after 1200 ms and show the
        // premium offer, scrolled into view. The answered plan must not be taken: the current plan
        // stays id 1 and the coach stays off.
        summary.findViewById(R.id.ob_summary_lets_go).performClick();
        AppLaunch.advance(1200);

        assertFalse(summary.isFinishing());
        ViewGroup offer = summary.findViewById(R.id.ob_summary_premium_popup);
        assertEquals(View.VISIBLE, offer.getVisibility());
        // "let's go" scrolled the summary down to the offer
        assertTrue(summary.findViewById(R.id.ob_summary_scroll_view).getScrollY() > 0);
        assertEquals("1", DataManager.getInstance().getCurrentRunPlan().getWorkoutPlanID());
        assertFalse(DataManager.getInstance().isCoachOn());
    }

    @Test
    public void premiumUserCommitsThePlan_remindersOnTwoDaysSetTwoAlarmsThatNotify() {
        // screens 1, 2, 4 and 5: 60+ minutes, get back into shape, high intensity, 45 -> Mega Interval (11)
        OnBoardingSummaryActivity summary = answer(true, "60 minutes or more", "Get back into shape", "High intensity", "45 minutes");
        assertEquals("Mega Interval", text(summary, R.id.ob_summary_title));

        // With premium, let's go commits plan 11 at workout 0, turns the coach on and queues the
        // reminder screen.
        summary.findViewById(R.id.ob_summary_lets_go).performClick();
        AppLaunch.idle();
        assertEquals("11", DataManager.getInstance().getCurrentRunPlan().getWorkoutPlanID());
        assertEquals(0, DataManager.getInstance().currentWorkout().getWorkoutID());
        assertTrue(DataManager.getInstance().isCoachOn());

        Intent next = shadowOf(summary).getNextStartedActivity();
        OnBoardingReminderActivity reminders = (OnBoardingReminderActivity) AppLaunch.start(next);
        ViewGroup days = reminders.findViewById(R.id.reminder_basic_days);
        days.getChildAt(1).performClick(); // Monday
        days.getChildAt(3).performClick(); // Wednesday
        // The time row opens a picker dialog. Hour 7 and minute position 6 are set and confirmed
        // there, and the screen's set button then schedules the chosen days.
        reminders.findViewById(R.id.reminder_basic_time).performClick();
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.dialog_reminder_np_hour)).setValue(7);
        ((NumberPicker) picker.findViewById(R.id.dialog_reminder_np_minute)).setValue(6); // 30
        picker.findViewById(R.id.dialog_reminder_picker_set).performClick();
        reminders.findViewById(R.id.reminder_activity_set).performClick();
        AppLaunch.idle();

        // leaving onboarding reaches the tabs
        Intent main = shadowOf(reminders).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(reminders.isFinishing());

        // There must be one alarm per chosen day, two here. Each must be at 07:30 on a Monday or a
        // Wednesday, and in the future.
        AlarmManager alarmManager = (AlarmManager) AppLaunch.app().getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(2, alarms.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
            assertEquals(30, at.get(Calendar.MINUTE));
            int day = at.get(Calendar.DAY_OF_WEEK);
            assertTrue("alarm on day " + day, day == Calendar.MONDAY || day == Calendar.WEDNESDAY);
            assertTrue(at.getTimeInMillis() > System.currentTimeMillis());
        }

        try {
            // Fires the first alarm's PendingIntent as the system would. Exactly one notification
            // must follow, and its content intent must open the splash activity.
            alarms.get(0).operation.send();
        } catch (android.app.PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        AppLaunch.idle();
        NotificationManager notificationManager = (NotificationManager) AppLaunch.app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(notificationManager).getAllNotifications();
        assertEquals(1, notifications.size());
        Intent opens = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        assertEquals("com.nortedex.running.activitiesandfragments.SplashActivity", opens.getComponent().getClassName());

        // the launch it opens counts as a reminder session
        AppLaunch.freshProcess();
        AppLaunch.launch();
        assertTrue(Reminders.isReminderSession());
    }

    @Test
    public void skippingRemindersCancelsTheAlarms() {
        // Two answers are enough here for the calories button to be on the top screen. The plan
        // checks below show the start point that the short session time chooses.
        OnBoardingSummaryActivity summary = answer(true, "10–15 minutes", "Build my cardio");
        summary.findViewById(R.id.ob_summary_lets_go).performClick();
        AppLaunch.idle();
        // 10-15 minutes starts Couch to 5K at its first week-5 workout
        assertEquals("3", DataManager.getInstance().getCurrentRunPlan().getWorkoutPlanID());
        assertEquals(5, DataManager.getInstance().currentWorkout().getWeekNumber());
        assertEquals(1, DataManager.getInstance().currentWorkout().getDayNumber());

        // The reminder screen is started from the summary's queued intent. Tapping one day chip,
        // child 2, schedules its alarm at once, before set or skip is pressed.
        OnBoardingReminderActivity reminders = (OnBoardingReminderActivity) AppLaunch.start(shadowOf(summary).getNextStartedActivity());
        ((ViewGroup) reminders.findViewById(R.id.reminder_basic_days)).getChildAt(2).performClick();
        AlarmManager alarmManager = (AlarmManager) AppLaunch.app().getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());

        // Skip must cancel the alarm that was already scheduled, leaving none.
        reminders.findViewById(R.id.reminder_activity_skip).performClick();
        AppLaunch.idle();
        assertEquals(0, shadowOf(alarmManager).getScheduledAlarms().size());
    }

    @Test
    public void onboardingFromCoachEndsWithoutASecondMainScreen() {
        // A returning user lands on Main directly. Premium is set after launch, and onboarding is
        // entered from the coach tab's get-started button instead of the welcome screen.
        AppLaunch.onboardingShown();
        MainActivity main = (MainActivity) AppLaunch.launch();
        setPremium();
        main.goToCoach();
        AppLaunch.idle();
        main.findViewById(R.id.fragment_coach_get_started).performClick();
        OnBoardingSummaryActivity summary = answer(AppLaunch.start(shadowOf(main).getNextStartedActivity()),
                "0–5 minutes", "Lose weight");
        assertEquals("Fast & Easy Weight Loss", text(summary, R.id.ob_summary_title));
        summary.findViewById(R.id.ob_summary_lets_go).performClick();
        AppLaunch.idle();
        assertEquals("5", DataManager.getInstance().getCurrentRunPlan().getWorkoutPlanID());

        OnBoardingReminderActivity reminders = (OnBoardingReminderActivity) AppLaunch.start(shadowOf(summary).getNextStartedActivity());
        reminders.findViewById(R.id.reminder_activity_skip).performClick();
        AppLaunch.idle();
        assertTrue(reminders.isFinishing());
        // Drains every intent the reminder screen started; none may target MainActivity, since
        // this onboarding began from a Main screen. An intent without a component is compared as
        // null, so it passes instead of throwing.
        for (Intent started; (started = shadowOf(reminders).getNextStartedActivity()) != null; ) {
            assertFalse("a second main screen", MainActivity.class.getName().equals(
                    started.getComponent() != null ? started.getComponent().getClassName() : null));
        }
    }

    @Test
    public void settingsRemindersGiveEachDayItsOwnTime() {
        AppLaunch.onboardingShown();
        AppLaunch.launch();
        Activity settings = AppLaunch.start(new Intent(AppLaunch.app(), SettingsReminders.class));
        // Day rows are taken by position, with Sunday as child 0 and Friday as child 5, so the
        // list is expected to run from Sunday.
        ViewGroup days = settings.findViewById(R.id.reminder_advanced_days);
        View sunday = days.getChildAt(0);
        View friday = days.getChildAt(5);
        sunday.findViewById(R.id.reminder_day_row_switch).performClick();
        friday.findViewById(R.id.reminder_day_row_switch).performClick();
        // Only Friday gets a new time, hour 20 and minute position 3, and its row must then show
        // 20:15 as text.
        friday.findViewById(R.id.reminder_day_row_time).performClick();
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.dialog_reminder_np_hour)).setValue(20);
        ((NumberPicker) picker.findViewById(R.id.dialog_reminder_np_minute)).setValue(3); // 15
        picker.findViewById(R.id.dialog_reminder_picker_set).performClick();
        assertEquals("20:15", ((TextView) friday.findViewById(R.id.reminder_day_row_time)).getText().toString());

        AlarmManager alarmManager = (AlarmManager) AppLaunch.app().getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(2, alarms.size());
        // Each day keeps its own time. Friday's alarm is at 20:15, and any other alarm must be
        // Sunday's at hour 18, the time it kept because it was switched on without being edited.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            if (at.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                assertEquals(20, at.get(Calendar.HOUR_OF_DAY));
                assertEquals(15, at.get(Calendar.MINUTE));
            } else {
                assertEquals(Calendar.SUNDAY, at.get(Calendar.DAY_OF_WEEK));
                assertEquals(18, at.get(Calendar.HOUR_OF_DAY));
            }
        }

        // Switching Sunday off again removes only its alarm and leaves Friday's.
        sunday.findViewById(R.id.reminder_day_row_switch).performClick();
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
    }

    @Test
    public void welcomeIsNotShownOnTheNextLaunch() {
        Activity welcome = AppLaunch.launch();
        assertTrue(welcome instanceof OnBoardingWelcome);
        // Only let's go is tapped and the onboarding started; no answer is given. The next launch
        // after freshProcess must still go straight to MainActivity.
        welcome.findViewById(R.id.ob_welcome_lets_go).performClick();
        AppLaunch.start(shadowOf(welcome).getNextStartedActivity());

        AppLaunch.freshProcess();
        Activity next = AppLaunch.launch();
        assertTrue("second launch opens " + next, next instanceof MainActivity);
    }
}
