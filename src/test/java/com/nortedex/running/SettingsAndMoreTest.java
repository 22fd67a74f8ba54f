/*
 * Tests Settings and the More tab under Robolectric, each from a fresh process. Each test launches
 * to the tabs with its own history JSON through LaunchAndTabsTest and switches tab. It then clicks
 * rows found by their visible title or by numeric view id, and checks AppSettings, the views, the
 * intents started or the saved history. Segment choices are made by clicking a child of the row's
 * RadioGroup. Some tests relaunch through AppLaunch.freshProcess to check that a choice or a
 * worked-out value is read back. routeRun and setWeight are not private, so they can be reused.
 */
package com.nortedex.running;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.nortedex.running.activitiesandfragments.AdvancedReminderFragment;
import com.nortedex.running.activitiesandfragments.LibContainerActivity;
import com.nortedex.running.activitiesandfragments.MainActivity;
import com.nortedex.running.activitiesandfragments.SettingsReminders;
import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.running.managers.DataManager;
import com.nortedex.running.model.AppSettings;
import com.nortedex.usermanager.model.Views.ProfileSelectionView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndMoreTest {

    /**
     * A one-item history array; its 5000 is the distance the miles test expects to see converted.
     */
    private static final String FIVE_KM = "[" + LaunchAndTabsTest.run("five", LaunchAndTabsTest.date(2025, Calendar.MAY, 4), 1_800_000, 5000, 0) + "]";

    @Before
    public void setUp() {
        // Each test starts from a fresh process and launches itself with its own history.
        AppLaunch.freshProcess();
    }

    /** The Settings row whose title reads {@code title}, laid out. */
    private static View settingsRow(Activity main, int titleRes) {
        // Resolves the title string once and compares it with each bound holder's title text.
        String title = main.getString(titleRes);
        RecyclerView list = main.findViewById(R.id.rv_settings_list);
        for (RecyclerView.ViewHolder h : LaunchAndTabsTest.holders(list)) {
            TextView t = h.itemView.findViewById(R.id.settings_row_tv_title);
            // a separator row keeps the text of a row it showed before, hidden
            if (t != null && t.isShown() && title.contentEquals(t.getText())) {
                return h.itemView;
            }
        }
        throw new AssertionError("no Settings row " + title);
    }

    /**
     * Clicks the segment at index in the row's RadioGroup, then idles so the setting and the rows
     * update.
     */
    private static void chooseSegment(Activity main, int titleRes, int index) {
        RadioGroup group = settingsRow(main, titleRes).findViewById(R.id.settings_row_rg_segment);
        group.getChildAt(index).performClick();
        AppLaunch.idle();
    }

    /**
     * More rows are looked up inside the More container by numeric ids such as 20002; the assert
     * fails if that row is absent.
     */
    private static View moreRow(Activity main, int rowId) {
        View row = main.findViewById(R.id.more_fragment_row_container).findViewById(rowId);
        assertNotNull(row);
        return row;
    }

    @Test
    public void milesTurnHomeTotalDistanceIntoMiles() {
        MainActivity main = LaunchAndTabsTest.launchToTabs(FIVE_KM);
        LaunchAndTabsTest.selectTab(main, MainActivity.TAB_BAR_POSITION_SETTINGS);
        // Segment 0 of the distance unit row is the miles choice here, as the title check below
        // confirms.
        chooseSegment(main, R.string.settings_distance_unit, 0);
        LaunchAndTabsTest.selectTab(main, MainActivity.TAB_BAR_POSITION_HOME);

        View summary = null;
        // Keeps the last bound holder that has a total-distance value; if there is none, summary
        // stays null and reading its text fails.
        for (RecyclerView.ViewHolder h : LaunchAndTabsTest.holders(main.findViewById(R.id.main_fragment_rv))) {
            if (h.itemView.findViewById(R.id.tv_summary_view_km_value) != null) {
                summary = h.itemView;
            }
        }
        String shown = LaunchAndTabsTest.text(summary, R.id.tv_summary_view_km_value);
        // The expected text comes from the app's own formatter for 5000 m with first argument 1,
        // so rounding and separators match.
        assertEquals(RunningUtils.getOrganizedTextForDistance(1, 5000), shown);
        // 5000 m is about 3.107 mi; swapping the comma lets a decimal comma parse, and 0.02 allows
        // for 3.1 or 3.11.
        assertEquals(3.1, Double.parseDouble(shown.replace(',', '.')), 0.02);
        assertEquals(main.getString(R.string.summary_view_total_mi), LaunchAndTabsTest.text(summary, R.id.tv_summary_view_km_title));
    }

    @Test
    public void soundsOffDisablesTheCueRows() {
        MainActivity main = LaunchAndTabsTest.launchToTabs("[]");
        LaunchAndTabsTest.selectTab(main, MainActivity.TAB_BAR_POSITION_SETTINGS);
        // Audio cues segment 1 makes the cue-every button clickable, which is confirmed before
        // sounds are turned off.
        chooseSegment(main, R.string.settings_audio_cues, 1);
        assertTrue(settingsRow(main, R.string.settings_cue_every).findViewById(R.id.settings_row_single_button).isClickable());

        // Sounds segment 0 switches sounds off.
        chooseSegment(main, R.string.settings_sounds, 0);

        // Each of the four dependent rows must be dimmed to alpha 0.3 and not be clickable.
        for (int row : new int[]{R.string.settings_audio_language, R.string.settings_audio_cues, R.string.settings_cue_every, R.string.settings_audio_feedback}) {
            View root = settingsRow(main, row).findViewById(R.id.settings_row_root);
            assertFalse(main.getString(row), root.isClickable());
            assertEquals(0.3f, root.getAlpha(), 0.001f);
        }
        RadioGroup cues = settingsRow(main, R.string.settings_audio_cues).findViewById(R.id.settings_row_rg_segment);
        for (int i = 0; i < cues.getChildCount(); i++) {
            assertFalse(cues.getChildAt(i).isEnabled());
        }
        TextView cueEvery = settingsRow(main, R.string.settings_cue_every).findViewById(R.id.settings_row_single_button);
        assertFalse(cueEvery.isClickable());
        // With cues disabled, the button shows a dash in place of a value.
        assertEquals("-", cueEvery.getText().toString());
    }

    @Test
    public void distanceCueEveryTwoIsKeptAfterRelaunch() {
        MainActivity main = LaunchAndTabsTest.launchToTabs("[]");
        LaunchAndTabsTest.selectTab(main, MainActivity.TAB_BAR_POSITION_SETTINGS);
        chooseSegment(main, R.string.settings_audio_cues, 1);
        settingsRow(main, R.string.settings_cue_every).findViewById(R.id.settings_row_single_button).performClick();
        AppLaunch.idle();

        Dialog picker = ShadowDialog.getLatestDialog();
        NumberPicker numbers = picker.findViewById(R.id.dialog_picker_number_picker);
        // The picker's value is set to the position of "2" among its displayed labels.
        numbers.setValue(Arrays.asList(numbers.getDisplayedValues()).indexOf("2"));
        picker.findViewById(R.id.dialog_picker_set).performClick();
        AppLaunch.idle();
        // The expected text joins 2 with the metric or English unit word, whichever AppSettings
        // holds now.
        String shown = "2 " + main.getString(AppSettings.isUnitMetric() ? R.string.settings_metric : R.string.settings_english);
        assertEquals(shown, LaunchAndTabsTest.text(settingsRow(main, R.string.settings_cue_every), R.id.settings_row_single_button));

        // After a fresh process, the Settings row must show the same text, read back from stored
        // settings.
        AppLaunch.freshProcess();
        MainActivity again = (MainActivity) AppLaunch.launch();
        LaunchAndTabsTest.selectTab(again, MainActivity.TAB_BAR_POSITION_SETTINGS);
        assertEquals(shown, LaunchAndTabsTest.text(settingsRow(again, R.string.settings_cue_every), R.id.settings_row_single_button));
    }

    /** A 1.2 km run along a straight route, 10 m every 3 s, with its start and end actions and no calories. */
    static String routeRun() {
        // 121 fixes, each 0.00009° of latitude (about 10 m) and 3 s apart, make 120 steps: 1200 m
        // in 360 s, matching distanceMeters and workoutDuration.
        long t0 = LaunchAndTabsTest.date(2025, Calendar.MAY, 4);
        StringBuilder points = new StringBuilder();
        for (int i = 0; i <= 120; i++) {
            points.append(i == 0 ? "" : ",").append("{\"mLatitude\":").append(52.5 + i * 0.00009)
                    .append(",\"mLongitude\":13.4,\"mAccuracy\":5,\"mTime\":").append(t0 + i * 3000L).append(",\"pointMode\":0}");
        }
        // caloriesBurned starts at 0, so the weight test can see it become positive.
        return "[{\"historyID\":\"route\",\"startDate\":" + t0 + ",\"workoutDuration\":360000,\"distanceMeters\":1200,"
                + "\"caloriesBurned\":0,\"workoutID\":-1,\"workoutPlanID\":\"1\",\"activityType\":0,"
                + "\"locationPointsArray\":[" + points + "],"
                + "\"userActions\":[{\"actionType\":1,\"timeStamp\":" + t0 + "},{\"actionType\":2,\"timeStamp\":" + (t0 + 360000) + "}]}]";
    }

    /** Picks a weight in kilograms the way the profile's weight row offers it. */
    static void setWeight(ProfileSelectionView selection, int kilograms) {
        // The weight row is the third adapter item after the list's headers, asked for with no
        // view to reuse.
        ListView rows = selection.getListView();
        View weightRow = rows.getAdapter().getView(rows.getHeaderViewsCount() + 2, null, rows);
        weightRow.findViewById(R.id.profile_row_set_tv).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((RadioButton) picker.findViewById(R.id.picker_dialog_radio_button_metric)).setChecked(true);
        ((NumberPicker) picker.findViewById(R.id.picker_dialog_np_left)).setValue(kilograms);
        ((NumberPicker) picker.findViewById(R.id.picker_dialog_np_right)).setValue(0);
        // The metric button is checked first, then kilograms go into the left picker and the right
        // picker is set to 0, before OK is pressed.
        picker.findViewById(R.id.picker_dialog_btn_ok).performClick();
        AppLaunch.idle();
    }

    @Test
    public void weightSetInTheProfileGivesTheSavedRunsCalories() {
        MainActivity main = LaunchAndTabsTest.launchToTabs(routeRun());
        LaunchAndTabsTest.selectTab(main, MainActivity.TAB_BAR_POSITION_MORE);
        // More row 20002 starts LibContainerActivity, the profile screen checked below.
        moreRow(main, 20002).performClick();
        Activity profile = AppLaunch.start(shadowOf(main).getNextStartedActivity());
        assertTrue(profile instanceof LibContainerActivity);

        // The profile's selection view is found inside the library container, and the weight is
        // set to 70 kg.
        setWeight(LaunchAndTabsTest.find(profile.findViewById(R.id.lib_fragment_container), ProfileSelectionView.class), 70);

        // Reads the first saved run from DataManager; routeRun wrote 0 calories, so a positive
        // value shows they were worked out once the weight was set.
        double calories = DataManager.getInstance().getHistoryArray().get(0).getCaloriesBurned();
        assertTrue("calories " + calories, calories > 0);
        // kept in the history file: a new process reads them back
        AppLaunch.freshProcess();
        AppLaunch.launch();
        // Must come back within 0.001 of the value read before the relaunch.
        assertEquals(calories, DataManager.getInstance().getHistoryArray().get(0).getCaloriesBurned(), 0.001);
    }

    @Test
    public void contactRowOpensTheContactForm() {
        MainActivity main = LaunchAndTabsTest.launchToTabs("[]");
        LaunchAndTabsTest.selectTab(main, MainActivity.TAB_BAR_POSITION_MORE);
        // More row 20005 must start the contact activity named below.
        moreRow(main, 20005).performClick();

        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals("com.uservoice.uservoicesdk.activity.ContactActivity", sent.getComponent().getClassName());
    }

    @Test
    public void audioFeedbackRowTogglesItsCue() {
        MainActivity main = LaunchAndTabsTest.launchToTabs("[]");
        LaunchAndTabsTest.selectTab(main, MainActivity.TAB_BAR_POSITION_SETTINGS);
        // Cues are set to segment 1 before the audio feedback row is opened.
        chooseSegment(main, R.string.settings_audio_cues, 1);
        settingsRow(main, R.string.settings_audio_feedback).findViewById(R.id.settings_row_root).performClick();
        Activity options = AppLaunch.start(shadowOf(main).getNextStartedActivity());
        // The current state is read first, so the test holds whatever the default is.
        boolean before = AppSettings.isAudioFeedbackTypeEnabled("audio_cue_with_distance");

        options.findViewById(R.id.audio_feedback_ll_distance).performClick();

        // One tap must flip both the stored setting and its checkbox.
        assertEquals(!before, AppSettings.isAudioFeedbackTypeEnabled("audio_cue_with_distance"));
        assertEquals(!before, ((CheckBox) options.findViewById(R.id.audio_feedback_cb_distance)).isChecked());
    }

    @Test
    public void mapTypeChoiceIsKeptAndShownOnItsRow() {
        MainActivity main = LaunchAndTabsTest.launchToTabs("[]");
        LaunchAndTabsTest.selectTab(main, MainActivity.TAB_BAR_POSITION_SETTINGS);
        settingsRow(main, R.string.settings_map).findViewById(R.id.settings_row_single_button).performClick();
        AppLaunch.idle();
        RecyclerView choices = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_selection_container);
        // The third choice has index 2, and both the setting and the row text use that index.
        LaunchAndTabsTest.holders(choices).get(2).itemView.performClick();
        AppLaunch.idle();

        assertEquals(2, AppSettings.getMapType());
        // The row must show the same entry of the options array.
        String satellite = main.getResources().getStringArray(R.array.settings_map_type_options)[2];
        assertEquals(satellite, LaunchAndTabsTest.text(settingsRow(main, R.string.settings_map), R.id.settings_row_single_button));
    }

    @Test
    public void remindersRowOpensTheReminderSettings() {
        MainActivity main = LaunchAndTabsTest.launchToTabs("[]");
        LaunchAndTabsTest.selectTab(main, MainActivity.TAB_BAR_POSITION_SETTINGS);
        settingsRow(main, R.string.settings_workout_reminders).findViewById(R.id.settings_row_root).performClick();
        Activity reminders = AppLaunch.start(shadowOf(main).getNextStartedActivity());

        assertTrue(reminders instanceof SettingsReminders);
        // The reminders screen must host AdvancedReminderFragment in its fragment container.
        assertTrue(((SettingsReminders) reminders).getSupportFragmentManager()
                .findFragmentById(R.id.settings_reminders_fragment_container) instanceof AdvancedReminderFragment);
    }

    @Test
    public void rateUsRowSendsTheUserToTheStorePage() {
        MainActivity main = LaunchAndTabsTest.launchToTabs("[]");
        LaunchAndTabsTest.selectTab(main, MainActivity.TAB_BAR_POSITION_MORE);
        moreRow(main, 20006).performClick();
        AppLaunch.idle();

        // The intent is read from the application's shadow, not the activity's.
        Intent sent = shadowOf(AppLaunch.app()).getNextStartedActivity();
        assertNotNull(sent);
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        // The store page address must contain the app's package name.
        assertTrue(sent.getDataString(), sent.getDataString().contains("com.nortedex.running"));
    }

    @Test
    public void customizeDisplayChoiceIsKept() {
        MainActivity main = LaunchAndTabsTest.launchToTabs("[]");
        LaunchAndTabsTest.selectTab(main, MainActivity.TAB_BAR_POSITION_SETTINGS);
        settingsRow(main, R.string.settings_workout_customize).findViewById(R.id.settings_row_root).performClick();
        Activity options = AppLaunch.start(shadowOf(main).getNextStartedActivity());
        // The options screen opens with its customize section visible.
        assertEquals(View.VISIBLE, options.findViewById(R.id.extra_options_customize).getVisibility());

        options.findViewById(R.id.workout_data_box_top_container).performClick();
        AppLaunch.idle();
        RecyclerView choices = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_selection_container);
        // The sixth choice has index 5 and is stored as 6, one more than its index.
        LaunchAndTabsTest.holders(choices).get(5).itemView.performClick();
        AppLaunch.idle();

        assertEquals(6, AppSettings.getCustomizeDisplayTopValue());
    }

    @Test
    public void privacyPolicyRowSendsTheViewIntent() {
        MainActivity main = LaunchAndTabsTest.launchToTabs("[]");
        LaunchAndTabsTest.selectTab(main, MainActivity.TAB_BAR_POSITION_MORE);
        // More row 20009 must send a view intent for the privacy policy address.
        moreRow(main, 20009).performClick();

        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(Uri.parse("https://www.running-app.example/privacy-policy"), sent.getData());
    }
}
