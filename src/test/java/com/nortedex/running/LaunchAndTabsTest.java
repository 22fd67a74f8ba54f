/*
 * Launches the app to its tabs with seeded histories and checks Home's summary and rows, the start
 * button, the GPS indicator, tab switching and History's month headers. Static helpers here build
 * history JSON, launch past onboarding, lay out lists, find views and grant location or feed GPS
 * fixes; CoachAndPlansTest imports find, tab and text from here. Each test starts from
 * AppLaunch.freshProcess. Expected texts come from the same RunningUtils formatters the app uses,
 * so the tests check which numbers reach which view, not how they are formatted.
 */
package com.nortedex.running;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.nortedex.running.activitiesandfragments.CoachFragment;
import com.nortedex.running.activitiesandfragments.HeartRateDeviceSelectionActivity;
import com.nortedex.running.activitiesandfragments.HistoryFragment;
import com.nortedex.running.activitiesandfragments.MainActivity;
import com.nortedex.running.activitiesandfragments.MainFragment;
import com.nortedex.running.activitiesandfragments.MoreFragment;
import com.nortedex.running.activitiesandfragments.SettingsFragment;
import com.nortedex.running.activitiesandfragments.WorkoutActivity;
import com.nortedex.running.activitiesandfragments.WorkoutEntryActivity;
import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.running.managers.DataManager;
import com.nortedex.running.tabbar.BottomNavigation;
import com.nortedex.running.viewholders.HistoryMonthHeaderViewHolder;
import com.nortedex.running.viewholders.HistoryRowViewHolder;
import com.nortedex.running.views.GPSSignalDialog;
import com.nortedex.running.views.RunningProfileSelectionDialog;
import com.nortedex.running.views.StartRunButton;
import com.nortedex.usermanager.model.Views.ProfileSelectionView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchAndTabsTest {

    /** Two runs on 10 and 20 March 2025: 5 km in 30 min (300 kcal) and 3 km in 20 min (200 kcal). */
    static String twoRuns() {
        // The totals are 5000 + 3000 = 8000 m, 1 800 000 + 1 200 000 = 3 000 000 ms and 300 + 200
        // = 500 kcal, as homeShowsLifetimeTotalsAndBothRuns expects.
        return "[" + run("run-march-10", date(2025, Calendar.MARCH, 10), 1_800_000, 5000, 300)
                + "," + run("run-march-20", date(2025, Calendar.MARCH, 20), 1_200_000, 3000, 200) + "]";
    }

    /**
     * Only id, start, duration, distance and calories vary; every run gets the same workoutID,
     * plan "1" and activityType 0.
     */
    static String run(String id, long start, long durationMillis, long meters, double calories) {
        return "{\"historyID\":\"" + id + "\",\"startDate\":" + start + ",\"workoutDuration\":" + durationMillis
                + ",\"distanceMeters\":" + meters + ",\"caloriesBurned\":" + calories
                + ",\"workoutID\":-1,\"workoutPlanID\":\"1\",\"activityType\":0}";
    }

    /**
     * clear() also zeroes seconds and milliseconds, so the same arguments always give the same
     * instant; the time is 08:00 in the default time zone, and month is Calendar's zero-based
     * constant.
     */
    static long date(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, 8, 0);
        return c.getTimeInMillis();
    }

    /**
     * History and the onboarding flag must be in place before launch, because the app reads both
     * while starting.
     */
    static MainActivity launchToTabs(String history) {
        AppLaunch.writeHistory(history);
        AppLaunch.onboardingShown();
        Activity a = AppLaunch.launch();
        assertTrue("launch should reach the tabs, reached " + a, a instanceof MainActivity);
        return (MainActivity) a;
    }

    /**
     * The fragment in R.id.container is the one the selected tab is showing.
     */
    static Fragment tab(FragmentActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * The bar's child at a position is taken to be that tab's button; idling lets the fragment
     * change commit.
     */
    static void selectTab(Activity a, int position) {
        BottomNavigation bar = a.findViewById(R.id.bottom_navigation);
        bar.getChildAt(position).performClick();
        AppLaunch.idle();
    }

    /** The list's rows: the list is laid out tall enough to hold every row at once. */
    static List<RecyclerView.ViewHolder> holders(RecyclerView rv) {
        // Without the 1080 by 40000 layout, rows below the screen would have no holder and would
        // be added as null.
        rv.scrollToPosition(0);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 40000);
        List<RecyclerView.ViewHolder> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            out.add(rv.findViewHolderForAdapterPosition(i));
        }
        return out;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Pre-order depth-first search, so the first match in child order wins; it returns null when
     * nothing matches.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The location permission granted and GPS on; returns the LocationManager to feed fixes to. */
    static LocationManager locationGranted() {
        // Robolectric grants the permissions and enables the GPS provider on the shadow
        // LocationManager; nothing from a real device is used.
        shadowOf(AppLaunch.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) AppLaunch.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return lm;
    }

    /** A precise GPS fix, as the device would report it. */
    static void feedGpsFix(LocationManager lm) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.40);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // The fix goes to any listener the app has registered with this LocationManager, and idle
        // lets the work it posts run.
        shadowOf(lm).simulateLocation(fix);
        AppLaunch.idle();
    }

    @Before
    public void setUp() {
        AppLaunch.freshProcess();
    }

    @Test
    public void homeShowsLifetimeTotalsAndBothRuns() {
        MainActivity main = launchToTabs(twoRuns());
        assertTrue(tab(main) instanceof MainFragment);

        RecyclerView list = main.findViewById(R.id.main_fragment_rv);
        View summary = null;
        List<String> rowDistances = new ArrayList<>();
        for (RecyclerView.ViewHolder h : holders(list)) {
            if (h.itemView.findViewById(R.id.tv_summary_view_km_value) != null) {
                summary = h.itemView;
            }
            if (h instanceof HistoryRowViewHolder) {
                rowDistances.add(text(h.itemView, R.id.history_row_tv_distance_value));
            }
        }
        assertNotNull(summary);
        // The summary must show the two-run totals (8000 m, 3 000 000 ms, 500 kcal), formatted
        // with the same first argument the app uses here.
        assertEquals(RunningUtils.getOrganizedTextForDistance(1, 8000), text(summary, R.id.tv_summary_view_km_value));
        assertEquals(RunningUtils.getOrganizedTextForDuration(3_000_000, true), text(summary, R.id.tv_summary_view_duration_value));
        assertEquals("2", text(summary, R.id.tv_summary_view_pace_value));
        assertEquals(RunningUtils.getOrganizedTextForCalories(1, 500, 8000), text(summary, R.id.tv_summary_view_calories_value));
        // newest first: the 3 km run of the 20th, then the 5 km run
        assertEquals(2, rowDistances.size());
        assertEquals(RunningUtils.getOrganizedTextForDistance(2, 3000), rowDistances.get(0));
        assertEquals(RunningUtils.getOrganizedTextForDistance(2, 5000), rowDistances.get(1));
    }

    @Test
    public void tapOnHomeRowOpensThatRunsSummary() {
        MainActivity main = launchToTabs(twoRuns());
        RecyclerView list = main.findViewById(R.id.main_fragment_rv);
        List<RecyclerView.ViewHolder> rows = new ArrayList<>();
        for (RecyclerView.ViewHolder h : holders(list)) {
            if (h instanceof HistoryRowViewHolder) {
                rows.add(h);
            }
        }
        // Index 1 is the older 5 km run, because rows run newest first, so its history id is
        // expected in the intent.
        rows.get(1).itemView.performClick();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WorkoutEntryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("run-march-10", next.getStringExtra("workout.entry.history.data.id"));
        // The default 0 makes a missing mode extra fail.
        assertEquals(1, next.getIntExtra("workout.entry.mode", 0));
    }

    @Test
    public void startButtonStartsWorkoutWithPermissionAndGpsFix() {
        // Location is granted before launch so the app sees permission and GPS on as it starts.
        LocationManager lm = locationGranted();
        MainActivity main = launchToTabs("[]");

        // A fix before the tap lets the start button go straight to the workout, with no GPS
        // dialog.
        feedGpsFix(lm);

        StartRunButton start = find(main.findViewById(R.id.main_fragment_rv), StartRunButton.class);
        assertNotNull(start);
        start.startBtn.performClick();
        AppLaunch.advance(500);

        Intent workout = null;
        // Drains every recorded intent and keeps the last one aimed at WorkoutActivity, since
        // other activities may be started around the tap.
        for (Intent next = shadowOf(main).getNextStartedActivity(); next != null; next = shadowOf(main).getNextStartedActivity()) {
            if (next.getComponent() != null && WorkoutActivity.class.getName().equals(next.getComponent().getClassName())) {
                workout = next;
            }
        }
        assertNotNull("the start button did not start WorkoutActivity", workout);
        // The default 0 makes a missing extra fail instead of passing for -1.
        assertEquals(-1, workout.getIntExtra("current_workout_id", 0));
    }

    @Test
    public void gpsIndicatorShowsTheFixStrengthAndExplainsIt() {
        LocationManager lm = locationGranted();
        MainActivity main = launchToTabs("[]");
        // A second and a half with no fix leaves the indicator on its no-signal drawable.
        AppLaunch.advance(1500);
        // The first child of the indicators container is the GPS indicator, and its first child
        // carries the strength drawable.
        ViewGroup indicator = (ViewGroup) ((ViewGroup) main.findViewById(R.id.toolbar_indicators_container)).getChildAt(0);
        assertEquals(R.drawable.gps_indicator_no_signal, shadowOf(indicator.getChildAt(0).getBackground()).getCreatedFromResId());

        feedGpsFix(lm);
        // A fix with 5 m accuracy turns the same view to the strong drawable.
        assertEquals(R.drawable.gps_indicator_strong, shadowOf(indicator.getChildAt(0).getBackground()).getCreatedFromResId());

        indicator.performClick();
        AppLaunch.idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof GPSSignalDialog);
    }

    @Test
    public void homeCaloriesTapAsksForTheWeightAndFillsTheCalories() {
        MainActivity main = launchToTabs(SettingsAndMoreTest.routeRun());
        View summary = null;
        for (RecyclerView.ViewHolder h : holders(main.findViewById(R.id.main_fragment_rv))) {
            if (h.itemView.findViewById(R.id.tv_summary_view_km_value) != null) {
                summary = h.itemView;
            }
        }
        // Tapping the calories cell opens RunningProfileSelectionDialog to ask for a weight.
        summary.findViewById(R.id.ll_summary_view_calories).performClick();
        AppLaunch.idle();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof RunningProfileSelectionDialog);

        // Setting 70 through the dialog's ProfileSelectionView makes DataManager compute the
        // calories it had none for.
        SettingsAndMoreTest.setWeight(find(ask.findViewById(R.id.dialog_profile_view), ProfileSelectionView.class), 70);

        long calories = DataManager.getInstance().getTotalCalories();
        assertTrue("calories " + calories, calories > 0);
        for (RecyclerView.ViewHolder h : holders(main.findViewById(R.id.main_fragment_rv))) {
            if (h.itemView.findViewById(R.id.tv_summary_view_km_value) != null) {
                // Home's summary must show DataManager's new total once the weight is set.
                assertEquals(RunningUtils.getOrganizedTextForCalories(1, calories, 1200), text(h.itemView, R.id.tv_summary_view_calories_value));
            }
        }
    }

    @Test
    public void heartRateAndMusicButtonsOpenTheirScreens() {
        // The BLE feature is declared so that the heart-rate indicator opens device selection.
        shadowOf(AppLaunch.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        MainActivity main = launchToTabs("[]");
        ViewGroup indicators = main.findViewById(R.id.toolbar_indicators_container);
        indicators.getChildAt(1).performClick();
        assertEquals(HeartRateDeviceSelectionActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        StartRunButton start = find(main.findViewById(R.id.main_fragment_rv), StartRunButton.class);
        // The start button's last child is the music button.
        start.getChildAt(start.getChildCount() - 1).performClick();
        Intent music = shadowOf(main).getNextStartedActivity();
        // Passes for either a chooser intent whose selector has the music category or an explicit
        // MusicChooserActivity.
        assertTrue(music.getSelector() != null && music.getSelector().hasCategory(Intent.CATEGORY_APP_MUSIC)
                || music.getComponent() != null && music.getComponent().getClassName().endsWith("MusicChooserActivity"));
    }

    @Test
    public void eachTabOpensItsFragment() {
        MainActivity main = launchToTabs(twoRuns());
        Class<?>[] fragments = {MainFragment.class, CoachFragment.class, HistoryFragment.class, SettingsFragment.class, MoreFragment.class};
        // Positions 1 to 4 and then 0, so Home is checked after being left, not only as the launch
        // tab; a position indexes fragments directly.
        for (int position : new int[]{1, 2, 3, 4, 0}) {
            selectTab(main, position);
            assertEquals(fragments[position], tab(main).getClass());
        }
    }

    @Test
    public void seeMoreUnderSixRunsOpensHistory() {
        // Six runs on six days in a row, one more than Home lists.
        StringBuilder runs = new StringBuilder("[");
        for (int day = 1; day <= 6; day++) {
            runs.append(day == 1 ? "" : ",").append(run("run-" + day, date(2025, Calendar.APRIL, day), 1_200_000, 3000, 200));
        }
        MainActivity main = launchToTabs(runs.append("]").toString());
        RecyclerView list = main.findViewById(R.id.main_fragment_rv);
        List<RecyclerView.ViewHolder> rows = holders(list);
        int historyRows = 0;
        for (RecyclerView.ViewHolder h : rows) {
            historyRows += h instanceof HistoryRowViewHolder ? 1 : 0;
        }
        // Home lists five of the six runs, and its last row is the see-more row.
        assertEquals(5, historyRows);
        View seeMore = rows.get(rows.size() - 1).itemView;
        assertEquals(View.VISIBLE, seeMore.getVisibility());

        seeMore.performClick();
        AppLaunch.idle();
        assertTrue(tab(main) instanceof HistoryFragment);
    }

    @Test
    public void historyShowsMonthHeadersWithTheirTotals() {
        // One run falls in an earlier month and two in a later one, which gives two month headers.
        String history = "[" + run("feb", date(2025, Calendar.FEBRUARY, 3), 1_500_000, 4000, 250)
                + "," + run("march-a", date(2025, Calendar.MARCH, 10), 1_800_000, 5000, 300)
                + "," + run("march-b", date(2025, Calendar.MARCH, 20), 1_200_000, 3000, 200) + "]";
        MainActivity main = launchToTabs(history);
        selectTab(main, MainActivity.TAB_BAR_POSITION_HISTORY);

        RecyclerView list = main.findViewById(R.id.history_fragment_rv);
        List<View> headers = new ArrayList<>();
        for (RecyclerView.ViewHolder h : holders(list)) {
            if (h instanceof HistoryMonthHeaderViewHolder) {
                headers.add(h.itemView);
            }
        }
        // Headers follow the key order of getSortedByMonthHistoryMap: the first holds the two
        // later runs (8000 m, 500 kcal), the second the single earlier one (4000 m, 250 kcal).
        assertEquals(2, headers.size());
        DataManager dm = DataManager.getInstance();
        List<String> keys = new ArrayList<>(dm.getSortedByMonthHistoryMap().keySet());
        assertEquals(dm.getFormattedDateForKey(keys.get(0)), text(headers.get(0), R.id.history_month_header_date));
        assertEquals(RunningUtils.getOrganizedTextForDistance(2, 8000), text(headers.get(0), R.id.history_month_header_distance_value));
        assertEquals(RunningUtils.getOrganizedTextForCalories(2, 500), text(headers.get(0), R.id.history_month_header_calories_value));
        assertEquals(dm.getFormattedDateForKey(keys.get(1)), text(headers.get(1), R.id.history_month_header_date));
        assertEquals(RunningUtils.getOrganizedTextForDistance(2, 4000), text(headers.get(1), R.id.history_month_header_distance_value));
        assertEquals(RunningUtils.getOrganizedTextForCalories(2, 250), text(headers.get(1), R.id.history_month_header_calories_value));
        // The header's date text must include the year.
        assertTrue(text(headers.get(0), R.id.history_month_header_date).contains("2025"));
    }
}
