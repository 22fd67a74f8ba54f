/*
 * Drives the app under Robolectric through History. Before each test a fresh process gets a
 * history file of three runs: one recorded with a GPS route and heart-rate samples, and two
 * entered by hand. Each test then opens, adds, edits or deletes runs by clicking real views. A run
 * is opened by tapping History rows until the started intent carries the wanted run id. The
 * summary is read only once WorkoutEntryActivity's private splitsLoaded flag turns true, because
 * the splits are worked out on a thread of their own. Child activities' results are handed back by
 * hand through the shadows, and views are found by a recursive walk that skips hidden subtrees.
 */
package com.nortedex.running;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.nortedex.running.activitiesandfragments.ExtraOptionsActivity;
import com.nortedex.running.activitiesandfragments.WorkoutEntryActivity;
import com.nortedex.running.managers.DataManager;
import com.nortedex.running.model.HistoryData;
import com.nortedex.running.views.EntryMapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Reviewing runs: the summary of a saved run (from History), and adding, editing and deleting runs,
 * all from the app's launch with a history file holding runs in two months.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rGB-w360dp-h1600dp")
public class ReviewRunsTest {

    /**
     * The three history ids: openRun matches them against the started intent's extra, and the
     * relaunch check expects OLD_RUN to be gone.
     */
    private static final String ROUTE_RUN = "run-with-route";
    private static final String HAND_RUN = "run-by-hand";
    private static final String OLD_RUN = "run-two-months-ago";
    /**
     * Start of the route run; every fix keeps START_LNG and moves north only, so distance follows
     * from latitude alone.
     */
    private static final double START_LAT = 32.0;
    private static final double START_LNG = 34.8;
    /** 167 fixes 5 s apart, 15 m apart due north: 2,490 m in 830 s. */
    private static final int FIXES = 167;
    /**
     * Each step becomes degrees by dividing by 111195 metres per degree of latitude, both when the
     * fixes are built and when the end marker is checked.
     */
    private static final double STEP_METERS = 15;

    /**
     * Set before each test and read by the route-run test to build the expected title.
     */
    private long routeRunStart;

    /**
     * Writes three runs before each test: the route run on the 20th of last month at 08:00, a 3 km
     * hand run on the 10th of last month, and a 4 km hand run one month before that, which is the
     * oldest and so comes last in History.
     */
    @Before
    public void writeHistoryFile() {
        AppLaunch.freshProcess();
        // Only day, hour and minute are set, so seconds and milliseconds keep the current time's
        // values; the title checks only hours and minutes.
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        lastMonth.set(Calendar.DAY_OF_MONTH, 20);
        lastMonth.set(Calendar.HOUR_OF_DAY, 8);
        lastMonth.set(Calendar.MINUTE, 0);
        routeRunStart = lastMonth.getTimeInMillis();
        lastMonth.set(Calendar.DAY_OF_MONTH, 10);
        long handRunStart = lastMonth.getTimeInMillis();
        // Cloned after the day was moved to the 10th, so the old run also starts on the 10th at
        // 08:00.
        Calendar twoMonthsAgo = (Calendar) lastMonth.clone();
        twoMonthsAgo.add(Calendar.MONTH, -1);

        // Written in the order route, hand, old; for the 3 km run handRun works out a pace of
        // 1,200,000 × 1000 / 3000 = 400,000 ms per km.
        AppLaunch.writeHistory("[" + routeRun(routeRunStart) + ","
                + handRun(HAND_RUN, handRunStart, 3000, 1200000) + ","
                + handRun(OLD_RUN, twoMonthsAgo.getTimeInMillis(), 4000, 1500000) + "]");
        AppLaunch.onboardingShown();
    }

    @Test
    public void routeRunShowsDistanceSplitsAndMapMarkers() {
        Activity main = AppLaunch.launch();
        // Counted before the summary opens, so split threads left over from earlier work do not
        // count against this test.
        int splitThreadsBefore = liveSplitThreads();
        WorkoutEntryActivity entry = (WorkoutEntryActivity) AppLaunch.start(openRun(main, ROUTE_RUN).intent);
        RecyclerView list = waitForSplits(entry);
        // the thread that worked out the splits ends with its work
        long until = System.currentTimeMillis() + 5000;
        // Busy-waits up to 5 s for the split thread to end; Thread.yield lets it run, and the
        // assert below fails if it is still alive by then.
        while (liveSplitThreads() > splitThreadsBefore && System.currentTimeMillis() < until) {
            Thread.yield();
        }
        assertEquals(splitThreadsBefore, liveSplitThreads());

        // Built with the same default locale the app sees, so the month names agree; 08:00 is the
        // hour and minute set in writeHistoryFile.
        assertEquals(new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(routeRunStart) + " at 08:00",
                text(entry, R.id.toolbar_workout_entry_title));
        // 2,490 m shows as 2.49 km, and 830 s shows as 13:50.
        assertEquals("2.49", text(list, R.id.tv_summary_view_km_value));
        assertEquals("13:50", text(list, R.id.tv_summary_view_duration_value));

        // 1000 m splits (the one unpaid users get): two whole kilometres and the last 490 m
        List<View> rows = views(list, R.id.split_row_root);
        assertEquals(3, rows.size());
        assertEquals("1", text(rows.get(0), R.id.split_row_distance));
        assertEquals("2", text(rows.get(1), R.id.split_row_distance));
        assertEquals("2.49", text(rows.get(2), R.id.split_row_distance));
        // At 15 m per 5 s the pace is 3 m/s, so the first 1000 m take 333 s, shown as 05:33.
        assertEquals("05:33", text(rows.get(0), R.id.split_row_duration));

        // the route's start and end, and a marker for each whole 250 m split (9 of them)
        GoogleMap map = mapOf((EntryMapView) entry.findViewById(R.id.workout_entry_map));
        List<Marker> markers = map.getMarkers();
        assertEquals(2 + 9, markers.size());
        // Marker 0 is the start and marker 1 the end; a tolerance of 0.0002 degrees is about 22 m
        // of latitude.
        assertEquals(START_LAT, markers.get(0).getPosition().latitude, 0.0002);
        // End latitude: 32 + 166 × 15 / 111195 ≈ 32.02239.
        assertEquals(START_LAT + (FIXES - 1) * STEP_METERS / 111195.0, markers.get(1).getPosition().latitude, 0.0002);
        assertEquals(1, map.getTileOverlays().size());

        // split markers stay hidden until the map is opened
        assertEquals(0, visibleSplitMarkers(markers));
        // Opening the map should make split markers show; the one-second advance gives any delayed
        // change time to run before alpha is read.
        entry.findViewById(R.id.workout_entry_map_action).performClick();
        AppLaunch.advance(1000);
        assertTrue(visibleSplitMarkers(markers) > 0);
    }

    @Test
    public void lockedSplitOpensPremiumOffer() {
        Activity main = AppLaunch.launch();
        WorkoutEntryActivity entry = (WorkoutEntryActivity) AppLaunch.start(openRun(main, ROUTE_RUN).intent);
        RecyclerView list = waitForSplits(entry);

        // Taps the first visible view with this id, the locked split choice beside the 1000 m one
        // shown by default.
        views(list, R.id.workout_entry_split_1).get(0).performClick();
        // the offer's parameters wait on the store's product list on a thread of their own
        long until = System.currentTimeMillis() + 60000;
        // Keeps idling the main looper for up to 60 s, so the offer thread's outcome can be posted
        // back and the dialog built.
        while (ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < until) {
            AppLaunch.idle();
        }
        Dialog offer = ShadowDialog.getLatestDialog();
        assertNotNull(offer);
        // the offer needs the store's products, which never load here: its error path tells so
        assertEquals(entry.getString(R.string.premium_popup_error_store_unavailable), shadowOf((AlertDialog) offer).getMessage().toString());
        // the 1000 m split stays the one shown
        assertEquals(3, views(list, R.id.split_row_root).size());
    }

    @Test
    public void heartRateZonesShowForThePaidUser() {
        Activity main = AppLaunch.launch();
        // Premium is set after launch but before the summary opens, so the summary is built for a
        // paid user.
        OnboardingTest.setPremium();
        WorkoutEntryActivity entry = (WorkoutEntryActivity) AppLaunch.start(openRun(main, ROUTE_RUN).intent);
        RecyclerView list = waitForSplits(entry);

        // Min and max are the lowest and highest of the six samples, 150 and 175.
        assertEquals("150 min", text(list, R.id.heart_rate_tv_min));
        assertEquals("175 max", text(list, R.id.heart_rate_tv_max));
        List<View> zones = views(list, R.id.heart_rate_row_tv_title);
        // Zone rows are found by their title view; percentOf climbs from each title to its row.
        assertEquals(6, zones.size());
        // 2 min at 175 bpm, 2 min at 165, 1 min at 150
        assertEquals("Anaerobic", ((TextView) zones.get(1)).getText().toString());
        // The samples span five minutes, so 2 of 5 min is 40% and 1 of 5 is 20%, while the zone at
        // index 0 gets none.
        assertEquals("40%", percentOf(zones.get(1)));
        assertEquals("40%", percentOf(zones.get(2)));
        assertEquals("20%", percentOf(zones.get(3)));
        assertEquals("0%", percentOf(zones.get(0)));
    }

    @Test
    public void addEditAndDeleteRunsPersistAcrossRelaunch() {
        Activity main = AppLaunch.launch();
        RecyclerView history = historyList(main);

        // "+" in History: a run of 5 km in 30 min added by hand
        main.findViewById(R.id.toolbar_right_buttons_container).performClick();
        // The add screen is started for a result, so its intent is taken from the shadow and the
        // activity is started by hand.
        ShadowActivity.IntentForResult create = shadowOf(main).getNextStartedActivityForResult();
        ExtraOptionsActivity add = (ExtraOptionsActivity) AppLaunch.start(create.intent);
        enterDistance(add, "5");
        enterDuration(add, 0, 30);
        // 30 min over 5 km is 6 min per km.
        assertEquals("6:00", text(add, R.id.tv_edit_summary_pace_value));
        add.findViewById(R.id.toolbar_right_buttons_container).performClick();
        assertTrue(add.isFinishing());
        // The result is handed back to main by hand with RESULT_OK, and idling lets History
        // rebuild.
        shadowOf(main).receiveResult(create.intent, Activity.RESULT_OK, null);
        AppLaunch.idle();

        String thisMonth = new SimpleDateFormat("MMM yyyy", Locale.getDefault()).format(System.currentTimeMillis());
        List<String> rows = historyRows(history);
        // The new run takes the current time, so the first row read is this month's header and the
        // next one is the new run.
        assertEquals(thisMonth, rows.get(0));
        assertEquals("5.00", rows.get(1));
        String added = AppLaunch.readHistory();
        // 1,800,000 ms over 5000 m gives 360,000 ms per km; this check also depends on the three
        // fields being written next to each other in this order.
        assertTrue(added.contains("\"workoutDuration\":1800000,\"distanceMeters\":5000,\"paceMinKM\":360000"));

        // edit it: its summary, then the edit screen, distance 6 km
        ShadowActivity.IntentForResult open = clickRow(main, history, "5.00");
        WorkoutEntryActivity entry = (WorkoutEntryActivity) AppLaunch.start(open.intent);
        RecyclerView entryList = waitForSplits(entry);
        assertEquals("5.00", text(entryList, R.id.tv_summary_view_km_value));
        // The summary's edit button starts the editor for a result from the summary screen, not
        // from main.
        views(entryList, R.id.summary_view_holder_edit).get(0).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(entry).getNextStartedActivityForResult();
        ExtraOptionsActivity editor = (ExtraOptionsActivity) AppLaunch.start(edit.intent);
        enterDistance(editor, "6");
        // Back ends the editor; whatever result code and data it set are passed on unchanged to
        // the summary.
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        shadowOf(entry).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        AppLaunch.idle();
        assertEquals("6.00", text(entryList, R.id.tv_summary_view_km_value));
        // Back from the summary: its result code is forwarded to main with no data, after which
        // History's run row reads 6.00.
        entry.onBackPressed();
        shadowOf(main).receiveResult(open.intent, shadowOf(entry).getResultCode(), null);
        AppLaunch.idle();
        assertEquals("6.00", historyRows(history).get(1));

        // delete the run of two months ago: long press, confirm
        rows = historyRows(history);
        // The two-months-old 4 km run is the oldest, so it is the last row read.
        assertEquals("4.00", rows.get(rows.size() - 1));
        // A long press on that run's row raises a confirm dialog, whose positive button deletes
        // the run.
        history.findViewHolderForAdapterPosition(rowPosition(history, "4.00")).itemView.performLongClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppLaunch.idle();
        assertFalse(historyRows(history).contains("4.00"));

        // a new process reads the file back
        AppLaunch.freshProcess();
        AppLaunch.launch();
        ArrayList<HistoryData> saved = DataManager.getInstance().getHistoryArray();
        // Three runs remain after one add and one delete: the route run, the 3 km hand run and the
        // edited run.
        assertEquals(3, saved.size());
        assertNull(DataManager.getInstance().getHistoryDataWithID(OLD_RUN));
        boolean sixKm = false;
        for (HistoryData run : saved) {
            // The edit changed only the distance, so the run must read 6000 m with its 30 min
            // duration unchanged.
            sixKm |= run.getDistanceMeters() == 6000 && run.getWorkoutDuration() == 1800000;
        }
        assertTrue(sixKm);
    }

    @Test
    public void emptyDistanceEntryLeavesTheDistanceUnset() {
        Activity main = AppLaunch.launch();
        historyList(main);
        main.findViewById(R.id.toolbar_right_buttons_container).performClick();
        ExtraOptionsActivity add = (ExtraOptionsActivity) AppLaunch.start(shadowOf(main).getNextStartedActivityForResult().intent);

        // An empty text goes through the same dialog a number would.
        enterDistance(add, "");
        enterDuration(add, 0, 30);
        assertEquals("--", text(add, R.id.tv_edit_summary_km_value));
        // no distance, so no pace is worked out
        assertEquals("--", text(add, R.id.tv_edit_summary_pace_value));

        // Saves without handing a result back; the saved run is read straight from DataManager as
        // the array's last item.
        add.findViewById(R.id.toolbar_right_buttons_container).performClick();
        HistoryData saved = DataManager.getInstance().getHistoryArray().get(DataManager.getInstance().getHistoryArray().size() - 1);
        assertEquals(0, saved.getDistanceMeters());
        assertEquals(1800000, saved.getWorkoutDuration());
        // With no distance, the pace stays 0 instead of being worked out.
        assertEquals(0, saved.getPaceMinKM());
    }

    // ---------------------------------------------------------------------------------------------

    private static String routeRun(long start) {
        // Builds one run as JSON using the history file's field names: 167 fixes due north, 5 s
        // apart, and totals that match them: 2490 m, 830,000 ms, and a pace of 830,000 × 1000 /
        // 2490 ≈ 333,333 ms per km.
        StringBuilder points = new StringBuilder();
        for (int i = 0; i < FIXES; i++) {
            double lat = START_LAT + i * STEP_METERS / 111195.0;
            // A comma goes only between items, so the array stays valid JSON.
            if (i > 0) points.append(',');
            points.append("{\"mLatitude\":").append(lat).append(",\"mLongitude\":").append(START_LNG)
                    .append(",\"mAltitude\":10,\"mAccuracy\":5,\"mSpeed\":3.0,\"mBearing\":0,\"mTime\":")
                    .append(start + i * 5000L).append(",\"pointMode\":0,\"receivedInPauseMode\":false}");
        }
        // Six samples one minute apart from the start, two each at 150, 165 and 175, so the lowest
        // is 150 and the highest 175.
        int[] bpm = {150, 150, 165, 165, 175, 175};
        StringBuilder samples = new StringBuilder();
        for (int i = 0; i < bpm.length; i++) {
            if (i > 0) samples.append(',');
            samples.append("{\"bpm\":").append(bpm[i]).append(",\"timeStamp\":").append(start + i * 60000L).append('}');
        }
        return "{\"historyID\":\"" + ROUTE_RUN + "\",\"startDate\":" + start + ",\"workoutDuration\":830000"
                + ",\"distanceMeters\":2490,\"paceMinKM\":333333,\"caloriesBurned\":0,\"locationPointsArray\":[" + points
                + "],\"heartRateSamplesArray\":[" + samples + "],\"userActions\":[],\"workoutID\":0,\"activityType\":0,\"isUserEdited\":false}";
    }

    /**
     * Builds a run entered by hand, with no fixes or samples and isUserEdited true; its pace is
     * millis × 1000 / meters, so 1,500,000 ms over 4000 m gives 375,000 ms per km.
     */
    private static String handRun(String id, long start, long meters, long millis) {
        return "{\"historyID\":\"" + id + "\",\"startDate\":" + start + ",\"workoutDuration\":" + millis
                + ",\"distanceMeters\":" + meters + ",\"paceMinKM\":" + (millis * 1000 / meters)
                + ",\"caloriesBurned\":0,\"locationPointsArray\":[],\"heartRateSamplesArray\":[],\"workoutID\":0,\"activityType\":0,\"isUserEdited\":true}";
    }

    /**
     * Taps the third tab of the bottom navigation and idles, so History's list exists before it is
     * looked up.
     */
    private static RecyclerView historyList(Activity main) {
        ViewGroup tabs = main.findViewById(R.id.bottom_navigation);
        tabs.getChildAt(2).performClick();
        AppLaunch.idle();
        RecyclerView list = main.findViewById(R.id.history_fragment_rv);
        assertNotNull(list);
        return list;
    }

    /** History's rows in order: a month header gives its date, a run row its distance. */
    private static List<String> historyRows(RecyclerView list) {
        // Measures and lays out the list at its current size so it binds holders for the rows that
        // fit; rows outside that height have no holder and are skipped.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        List<String> rows = new ArrayList<>();
        // Position 0 is never read; the scan starts at 1.
        for (int i = 1; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder == null) continue;
            View date = holder.itemView.findViewById(R.id.history_month_header_date);
            View distance = holder.itemView.findViewById(R.id.history_row_tv_distance_value);
            // A month header is recognised by its date view and a run row by its distance view;
            // any other row adds nothing.
            if (date != null) rows.add(((TextView) date).getText().toString());
            else if (distance != null) rows.add(((TextView) distance).getText().toString().trim());
        }
        return rows;
    }

    /**
     * Clicks the first run row showing this distance and returns what main then started for a
     * result, or null if it started nothing.
     */
    private static ShadowActivity.IntentForResult clickRow(Activity main, RecyclerView list, String distance) {
        list.findViewHolderForAdapterPosition(rowPosition(list, distance)).itemView.performClick();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** The adapter position of the run row showing this distance. */
    private static int rowPosition(RecyclerView list, String distance) {
        // Returns the first match from position 1 on; rows without a bound holder cannot match.
        for (int i = 1; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            TextView value = holder == null ? null : (TextView) holder.itemView.findViewById(R.id.history_row_tv_distance_value);
            if (value != null && distance.equals(value.getText().toString().trim())) return i;
        }
        throw new AssertionError("no History row shows " + distance);
    }

    /** Taps History's rows until the one that opens the run with this id. */
    private static ShadowActivity.IntentForResult openRun(Activity main, String id) {
        // Run rows are told apart by their date view. Each tap's started intent is consumed and
        // checked for the run id extra, so rows for other runs are passed over.
        RecyclerView list = historyList(main);
        for (int i = 1; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder == null || holder.itemView.findViewById(R.id.history_row_tv_date) == null) continue;
            holder.itemView.performClick();
            ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            if (started != null && id.equals(started.intent.getStringExtra("workout.entry.history.data.id"))) {
                // The matching intent must also target WorkoutEntryActivity.
                assertEquals(WorkoutEntryActivity.class.getName(), started.intent.getComponent().getClassName());
                return started;
            }
        }
        throw new AssertionError("no History row opens " + id);
    }

    /** The summary's list once the splits have been worked out on their own thread. */
    private static RecyclerView waitForSplits(WorkoutEntryActivity entry) {
        // Idles the main looper for up to 60 s, so the split thread's result can be posted.
        RecyclerView list = entry.findViewById(R.id.workout_entry_rv);
        long until = System.currentTimeMillis() + 60000;
        while (!splitsLoaded(entry) && System.currentTimeMillis() < until) {
            AppLaunch.idle();
        }
        assertTrue("the splits never loaded", splitsLoaded(entry));
        return list;
    }

    /**
     * Counts live threads running under the split work's thread name; the route-run test compares
     * the count before and after.
     */
    private static int liveSplitThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("loadSplit.thread") && thread.isAlive()) count++;
        }
        return count;
    }

    /**
     * Reads the private field by reflection on each poll; a missing field turns into an
     * AssertionError.
     */
    private static boolean splitsLoaded(WorkoutEntryActivity entry) {
        try {
            Field f = WorkoutEntryActivity.class.getDeclaredField("splitsLoaded");
            f.setAccessible(true);
            return f.getBoolean(entry);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Skips the first two markers, the start and end, and counts the split markers whose alpha is
     * above 0.
     */
    private static int visibleSplitMarkers(List<Marker> markers) {
        int visible = 0;
        for (Marker marker : markers.subList(2, markers.size())) {
            if (marker.getAlpha() > 0) visible++;
        }
        return visible;
    }

    /**
     * A one-item array carries the map out of the callback, which cannot assign a local. Idling
     * lets the callback run; null is returned if it never did.
     */
    private static GoogleMap mapOf(EntryMapView view) {
        final GoogleMap[] map = new GoogleMap[1];
        view.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        AppLaunch.idle();
        return map[0];
    }

    /**
     * Opens the distance dialog from its row, types km into the latest dialog shown, presses set
     * and idles.
     */
    private static void enterDistance(Activity screen, String km) {
        screen.findViewById(R.id.ll_edit_summary_distance).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit_distance_edit_text)).setText(km);
        dialog.findViewById(R.id.dialog_edit_distance_set).performClick();
        AppLaunch.idle();
    }

    /**
     * Sets the hour and minute pickers in the latest dialog; for example, 0 and 30 is saved as
     * 1,800,000 ms.
     */
    private static void enterDuration(Activity screen, int hours, int minutes) {
        screen.findViewById(R.id.ll_edit_summary_duration).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.dialog_edit_duration_np_hour)).setValue(hours);
        ((NumberPicker) dialog.findViewById(R.id.dialog_edit_duration_np_min)).setValue(minutes);
        dialog.findViewById(R.id.dialog_edit_duration_set).performClick();
        AppLaunch.idle();
    }

    /**
     * The percentage sits in the same row, two levels above the title.
     */
    private static String percentOf(View zoneTitle) {
        View row = (View) zoneTitle.getParent().getParent();
        return ((TextView) row.findViewById(R.id.heart_rate_row_tv_percent)).getText().toString();
    }

    /**
     * Looks the id up on the whole screen, hidden views included, unlike text(View, int).
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Fails with the id's resource name when no visible view has it; otherwise reads the first one
     * in layout order.
     */
    private static String text(View root, int id) {
        List<View> found = views(root, id);
        assertFalse("no view " + root.getResources().getResourceEntryName(id), found.isEmpty());
        return ((TextView) found.get(0)).getText().toString();
    }

    /** Every shown view with this id under root, in layout order. */
    private static List<View> views(View root, int id) {
        List<View> found = new ArrayList<>();
        collect(root, id, found);
        return found;
    }

    /**
     * Returns at once for INVISIBLE or GONE views, so nothing under a hidden parent is found;
     * otherwise searches depth-first, parent before children.
     */
    private static void collect(View view, int id, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view.getId() == id) found.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), id, found);
        }
    }
}
