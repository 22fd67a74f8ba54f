/*
 * Static helpers for the running app: they format workout figures (duration, distance, calories,
 * pace, speed) into display strings, convert between metric and imperial units, write to one
 * private SharedPreferences file, look up resources by name, measure the screen and hand a
 * finished run to ShareKit. Most helpers get the application through
 * RunningApplication.getContext() rather than taking a Context argument. The distance, pace and
 * speed formatters read AppSettings.isUnitMetric() on every call, so a change to the unit setting
 * shows up in the next string built. For a zero value, the RunDataTextMode passed in picks the
 * placeholder text. share() ties the pieces together: it converts the distance, rebuilds the route
 * from HistoryData, and calls the distance formatter in SHARE mode to build the message.
 */
package com.nortedex.running.helpers;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import androidx.annotation.IntDef;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import com.nortedex.f22share.activities.ShareKit;
import com.nortedex.f22share.model.LocationPoint;
import com.nortedex.f22share.model.ParamsObject;
import com.nortedex.running.R;
import com.nortedex.running.managers.DataManager;
import com.nortedex.running.managers.LocalPremiumManager;
import com.nortedex.running.managers.TimebasedManager;
import com.nortedex.running.model.AppSettings;
import com.nortedex.running.model.F22LocationPoint;
import com.nortedex.running.model.HistoryData;
import com.nortedex.running.model.RunPlan;
import com.nortedex.running.model.WorkoutInfo;
import com.nortedex.running.views.GPSSignalDialog;
import com.nortedex.running.views.RunningGeneralDialog;
import com.nortedex.usermanager.model.usermanager.LocalF22User;
import com.google.android.gms.maps.model.LatLng;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class RunningUtils {

    /**
     * Display-mode values checked by the formatters below, mainly to choose what a zero value
     * turns into; the values are not in order (SHARE is 4 and is package-private), so compare
     * against the constants and never against ranges.
     */
    public static final int RUN_DATA_TEXT_MODE_MAIN = 1;
    public static final int RUN_DATA_TEXT_MODE_HISTORY_ROW = 2;
    public static final int RUN_DATA_TEXT_MODE_WORKOUT_ENTRY = 3;
    public static final int RUN_DATA_TEXT_MODE_DURING_WORKOUT = 5;
    public static final int RUN_DATA_TEXT_MODE_COACH = 6;
    static final int RUN_DATA_TEXT_MODE_SHARE = 4;
    /**
     * Cache for getRealScreenSize(): null until the first call, then a two-element {width, height}
     * array in pixels.
     */
    private static int[] screenMetrics = null;


    public static String getBundleId(){
	    return "running";
    }

	public static boolean shouldUnlockPremiumFeatureForOlderVersion(){
		return LocalPremiumManager.shouldUnlockPremiumFeatureForOlderVersion();
	}

    /**
     * Builds a new map and loads all three font files from assets on every call, so callers should
     * keep the result rather than call this again and again. The "Semi_Bold" key is given the
     * bold-italic file.
     */
    static ArrayMap<String, Typeface> getTypefaceMap() {
        ArrayMap<String, Typeface> map = new ArrayMap<>();
        Typeface font_regular = Typeface.createFromAsset(RunningApplication.getContext().getAssets(), "gps_regular.ttf");
        map.put("Regular", font_regular);

        font_regular = Typeface.createFromAsset(RunningApplication.getContext().getAssets(), "gps_bold_italic.ttf");
        map.put("Semi_Bold", font_regular);

        font_regular = Typeface.createFromAsset(RunningApplication.getContext().getAssets(), "gps_bold.ttf");
        map.put("Bold", font_regular);

        return map;
    }

    /**
     * Shows the dialog before returning it, so callers such as showNoInternetAlert change it after
     * it is already visible.
     */
    public static RunningGeneralDialog showPopup(Context context, String title, String message, String posButtonTitle, DialogInterface.OnClickListener posClick) {

        RunningGeneralDialog dialog = new RunningGeneralDialog(context)
                .setTitleCustom(title)
                .setMessage(message)
                .setOnClickListener(posButtonTitle, posClick);

        dialog.show();

        return dialog;
    }

    public static void showNoInternetAlert(final Context context) {

        // A null listener is passed, so the OK button has no extra action beyond what
        // RunningGeneralDialog itself does.
        RunningGeneralDialog dialog = showPopup(context, context.getResources().getString(R.string.dialog_no_internet_title),
                context.getResources().getString(R.string.dialog_no_internet_description), "OK", null);
        dialog.hideCancelButton();
    }

    public static GPSSignalDialog showGPSStrengthAlert(Context context) {
        GPSSignalDialog dialog = new GPSSignalDialog(context);
        dialog.show();
        return dialog;
    }

    public static SharedPreferences getSharedPreferences() {
        // Every preference helper in this class goes through this one file name in private mode,
        // so all keys share one namespace.
        return RunningApplication.getContext().getSharedPreferences("fitness22.running.shared_preferences", Context.MODE_PRIVATE);
    }

    public static void writeToPreference(String key, String value) {

        SharedPreferences.Editor editor = getPreferenceEditor();
        editor.putString(key, value);
        // apply() updates the in-memory preferences at once and writes to disk in the background;
        // a reader that calls getSharedPreferences() right after sees the new value.
        editor.apply();
    }


    public static void writeToPreference(String key, int value) {
        SharedPreferences.Editor editor = getPreferenceEditor();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void writeToPreference(String key, boolean value) {
        SharedPreferences.Editor editor = getPreferenceEditor();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void writeToPreference(String key, float value) {
        SharedPreferences.Editor editor = getPreferenceEditor();
        editor.putFloat(key, value);
        editor.apply();
    }

    public static void writeToPreference(String key, long value) {
        SharedPreferences.Editor editor = getPreferenceEditor();
        editor.putLong(key, value);
        editor.apply();
    }

    private static SharedPreferences.Editor getPreferenceEditor() {
        SharedPreferences settings = getSharedPreferences();
        return settings.edit();
    }

    /**
     * Returns a boxed Boolean: false for both a null list and an empty list, true only when there
     * is at least one element.
     */
    public static Boolean isValidArrayListAndHasValue(ArrayList heterogeneousArrayList) {
        return heterogeneousArrayList != null && heterogeneousArrayList.size() > 0;
    }

    public static Boolean isValidMapAndHasValue(Map heterogeneousMap) {
        return heterogeneousMap != null && heterogeneousMap.size() > 0;
    }


    /**
     * Builds a ParamsObject from one finished run and opens the ShareKit editor. Distance is shown
     * in the user's unit with two decimals, the route is included only when the history has
     * location points, and the text line comes from runTextForShare.
     */
    public static void share(Context context, HistoryData historyData, String locationIdentifier, String locationName) {
        long duration = historyData.getWorkoutDuration();
        double distance = historyData.getDistanceMeters();
        if (AppSettings.isUnitMetric()) {
            distance = MeasurementUnits.metersToKm(distance);
        } else {
            distance = MeasurementUnits.metersToMiles(distance);
        }
        // Rounds to two decimals by scaling: 5234 m in metric gives 5.234 km, times 100 is 523.4,
        // Math.round gives 523, divided by 100 gives 5.23.
        distance = Math.round(distance * 100.00) / 100.00;
        int calories = (int) historyData.getCaloriesBurned();

        ParamsObject paramsObject = new ParamsObject();

        if (RunningUtils.isValidArrayListAndHasValue(historyData.getLocationPointsArray())) {

            // The raw points are filtered first and then merged with the user-action points, so
            // the route that is shared includes those action points in the list that the mode
            // lookups below search.
            ArrayList<F22LocationPoint> filteredArrayList = RouteUtils.filterPointsList(historyData.getLocationPointsArray());
            ArrayList<F22LocationPoint> pointsWithUserActions = RouteUtils.mergeLocationArrayWithUserActionPoints(filteredArrayList, historyData.getUserActions());
            ArrayList<LocationPoint> routeArray = new ArrayList<LocationPoint>();

            LocationPoint locationPoint;
            F22LocationPoint locationPointInput;
            for (int i = 0; i < pointsWithUserActions.size(); i++) {
                locationPointInput = pointsWithUserActions.get(i);
                locationPoint = new LocationPoint();

                locationPoint.setLatitude(locationPointInput.getLatitude());
                locationPoint.setLongitude(locationPointInput.getLongitude());
                // separator points take the mode of the neighbouring active point
                if (locationPointInput.getPointMode() == 11) {
                    locationPointInput.setPointMode(RouteUtils.nextActivePointModeFromPoint(locationPointInput, pointsWithUserActions));
                } else if (locationPointInput.getPointMode() == 12) {
                    locationPointInput.setPointMode(RouteUtils.prevActivePointModeFromPoint(locationPointInput, pointsWithUserActions));
                    // When looking backward still gives mode 12, the search is tried forward
                    // instead, so such a point at the start of the list can still get a mode.
                    if (locationPointInput.getPointMode() == 12) {
                        locationPointInput.setPointMode(RouteUtils.nextActivePointModeFromPoint(locationPointInput, pointsWithUserActions));
                    }
                } else if (locationPointInput.getPointMode() == 13) {
                    locationPointInput.setPointMode(RouteUtils.prevActivePointModeFromPoint(locationPointInput, pointsWithUserActions));
                }
                // Only modes 1, 4, 5, 6, 7 and 8 are copied to the shared point type; a point with
                // any other mode is still added to the route but keeps the default type of
                // LocationPoint.
                if (locationPointInput.getPointMode() == 5) {
                    locationPoint.setPointType(5);
                } else if (locationPointInput.getPointMode() == 1) {
                    locationPoint.setPointType(1);
                } else if (locationPointInput.getPointMode() == 6) {
                    locationPoint.setPointType(6);
                } else if (locationPointInput.getPointMode() == 7) {
                    locationPoint.setPointType(7);
                } else if (locationPointInput.getPointMode() == 4) {
                    locationPoint.setPointType(4);
                } else if (locationPointInput.getPointMode() == 8) {
                    locationPoint.setPointType(8);
                }
                routeArray.add(locationPoint);
            }

            if (RunningUtils.isValidArrayListAndHasValue(routeArray)) {
                paramsObject.setRouteArray(routeArray);
                // The last point of the route is given as the current location, so the share
                // editor centres on where the run ended.
                LocationPoint lastPoint = routeArray.get(routeArray.size() - 1);
                LatLng latLng = new LatLng(lastPoint.getLatitude(), lastPoint.getLongitude());
                paramsObject.setCurrentLocation(latLng);
            }
        }

        paramsObject.setDurationInMillis(duration);
        paramsObject.setDistanceInLongUnits(distance);
        paramsObject.setCalories(calories);
        paramsObject.setIsMeasurementUnitMetric(AppSettings.isUnitMetric());
        paramsObject.setTextFromApp(RunningUtils.runTextForShare(historyData));
        paramsObject.setAppLogoResourceID(R.drawable.app_icon);
        paramsObject.setAppName(context.getString(R.string.app_name));
        paramsObject.setAppIdentifier("N");
        paramsObject.setLocationIdentifier(locationIdentifier);
        paramsObject.setLocationName(locationName);
        ShareKit.shareWithEditor(context, paramsObject, new ShakeKitConfigurationDelegate());
    }

    private static String runTextForShare(HistoryData historyData) {
        String distance = getDistanceForShare(historyData);
        return String.format("Awesome! I just completed a %s run!", distance);
    }

    private static String getDistanceForShare(HistoryData entry) {

        String mainText = RunningUtils.getOrganizedTextForDistance(RUN_DATA_TEXT_MODE_SHARE, entry.getDistanceMeters());
        // The unit label is left empty for zero distance, so the word "great" from SHARE mode is
        // not followed by "km" or "mi".
        String descriptor = entry.getDistanceMeters() == 0 ? "" : AppSettings.isUnitMetric() ? getResources().getString(R.string.summary_view_km) : getResources().getString(R.string.summary_view_mi);

        if (!descriptor.isEmpty()){
            mainText = mainText + " " + descriptor;
        }

        return mainText;
    }


    /**
     * Returns six labels in a fixed order: calories, distance, duration, average, current, bpm.
     * The index of each item in the array therefore identifies it, so adding or moving entries
     * changes what each index means.
     */
    public static String[] getCustomizeDisplayItemList(){
        String calBurnedText = getResources().getString(R.string.workout_data_box_options_cal);
        String distanceText = getResources().getString(R.string.workout_data_box_options_distance);
        String durationText = getResources().getString(R.string.workout_data_box_options_duration);
        String averageText;

        // A setting of 1 selects pace wording; any other value selects speed wording, for both the
        // average label and the current label.
        if (AppSettings.getSpeedOrPace() == 1) {
            averageText = String.format(getResources().getString(R.string.workout_data_box_options_avg), getResources().getString(R.string.settings_pace));
        } else {
            averageText = String.format(getResources().getString(R.string.workout_data_box_options_avg), getResources().getString(R.string.settings_speed));
        }
        String currentText;

        if (AppSettings.getSpeedOrPace() == 1) {
            currentText = String.format(getResources().getString(R.string.workout_data_box_options_current), getResources().getString(R.string.settings_pace));
        } else {
            currentText = String.format(getResources().getString(R.string.workout_data_box_options_current), getResources().getString(R.string.settings_speed));
        }
        String bpmText = getResources().getString(R.string.workout_data_box_options_current_bpm);
        String arr[] = new String[]{calBurnedText, distanceText, durationText, averageText, currentText, bpmText};
        return arr;
    }


    /**
     * The formatted text for run workout duration
     * @param duration milliseconds
     * @param displayHours if true - the format HH:MM:SS is returned, otherwise MM:SS
     * @return the formatted duration text
     */
    public static String getOrganizedTextForDuration(long duration, boolean displayHours) {

        // Calls the full overload with no dash placeholder and with leading zeros on.
        return getOrganizedTextForDuration(duration, displayHours, false, true);
    }

    public static String getOrganizedTextForDuration(long duration, boolean displayHours, boolean returnTripleDashes) {

        return getOrganizedTextForDuration(duration, displayHours, returnTripleDashes, true);
    }

    /**
     * The formatted text for run workout duration
     * @param duration milliseconds
     * @param displayHours if true - the format HH:MM:SS is returned, otherwise MM:SS
     * @param returnTripleDashes " --" is returned for zero duration
     * @param leadingZero for MM:SS format pads the minutes to two digits, otherwise M:SS
     * @return the formatted duration text
     */

    public static String getOrganizedTextForDuration(long duration, boolean displayHours, boolean returnTripleDashes, boolean leadingZero) {

        // The dash text starts with a space, unlike the "--" returned by the distance formatter in
        // WORKOUT_ENTRY mode.
        final String tripleDashes = " --";
        final char delimiter = ':';

        if (returnTripleDashes && duration == 0) {
            return tripleDashes;
        }

        String result = "";


        // Hours are shown only when there is at least one hour, and when they are shown the hours
        // are removed from the remaining time. When displayHours is false, minutes are not capped
        // at 59: 3,725,000 ms gives "62:05".
        if (displayHours) {
            long hours = java.util.concurrent.TimeUnit.MILLISECONDS.toHours(duration);
            if (hours > 0) {
                result += (int) (hours) + String.valueOf(delimiter);
                duration -= java.util.concurrent.TimeUnit.HOURS.toMillis(hours);
            }
        }

        // Minutes get a leading zero once hours were written or when leadingZero is set. Example
        // with hours on: 3,725,000 ms gives "1:", then 2 minutes becomes "02:", then 5 seconds
        // becomes "05", so the result is "1:02:05".
        long minutes = java.util.concurrent.TimeUnit.MILLISECONDS.toMinutes(duration);
        if (minutes > 0) {
            if (minutes >= 10) {
                result += (int) (minutes) + String.valueOf(delimiter);
            } else if (result.length() > 0 || leadingZero) {
                result += "0" + (int) (minutes) + String.valueOf(delimiter);
            } else {
                result += (int) (minutes) + String.valueOf(delimiter);
            }
            duration -= java.util.concurrent.TimeUnit.MINUTES.toMillis(minutes);
        } else if (result.length() > 0 || leadingZero) {
            result += "00" + String.valueOf(delimiter);
        } else {
            result += "0" + String.valueOf(delimiter);
        }

        // By this point result always holds at least the minutes part, so a seconds value under 10
        // is always padded: 65,000 ms with leadingZero false gives "1:05".
        long seconds = java.util.concurrent.TimeUnit.MILLISECONDS.toSeconds(duration);
        if (seconds > 0) {
            if (seconds >= 10) {
                result += (int) (seconds);
            } else if (result.length() > 0 || leadingZero) {
                result += "0" + (int) (seconds);
            } else {
                result += (int) (seconds);
            }
        } else {
            result += "00";
        }
        return result;
    }


    /**
     * The formatted text for run distance depending on measurement units/mode
     * @param mode DISPLAY_MODE ENUM text for history row, text for main screen text
     * @param distanceMeters distance in meters
     * @return formatted text
     */

    public static String getOrganizedTextForDistance(@RunDataTextMode int mode, long distanceMeters) {

        // The zero-distance placeholder depends on the mode: MAIN gives "0" before any workout is
        // stored and "--" after, HISTORY_ROW gives " --" with a space, WORKOUT_ENTRY gives "--",
        // and SHARE gives the word "great". Other modes fall through and format 0.00.
        final String tripleDash = "--";

        if (mode == RUN_DATA_TEXT_MODE_MAIN && distanceMeters == 0) {

            return (DataManager.getInstance().getNumberOfWorkouts() == 0) ? "0" : tripleDash;
        }

        if (mode == RUN_DATA_TEXT_MODE_HISTORY_ROW && distanceMeters == 0) {
            return " --";
        }

        if (mode == RUN_DATA_TEXT_MODE_WORKOUT_ENTRY && distanceMeters == 0) {
            return "--";
        }

        if (mode == RUN_DATA_TEXT_MODE_SHARE && distanceMeters == 0) {
            return "great";
        }

        // The cap applies in every mode except MAIN, so list and share text never goes above
        // "999.9" even when more than 1607730 m is passed.
        if (mode != RUN_DATA_TEXT_MODE_MAIN && distanceMeters > 1607730)
            return "999.9";

        if (AppSettings.isUnitMetric()) {
            // Example in metric: 5234 m becomes 5.234 and is formatted with two decimals as
            // "5.23". In imperial, 5000 m becomes about 3.10686 miles, is rounded HALF_UP to 3.11
            // and is shown as "3.11".
            return getVisibleDistanceLargeUnits((double) distanceMeters / 1000);
        } else {
            return getVisibleDistanceLargeUnits(MeasurementUnits.round(MeasurementUnits.metersToMiles(distanceMeters), 2));
        }
    }

    public static String getOrganizedTextForCalories(@RunDataTextMode int mode, long calories) {
        // Passing a duration of 0 means that in MAIN mode the weight check never applies, so a
        // zero value shows "0".
        return getOrganizedTextForCalories(mode, calories, 0);
    }

    /**
     * The formatted text for run calories
     * @param mode DISPLAY_MODE ENUM
     * @param calories calories number
     * @return formatted text
     */

    public static String getOrganizedTextForCalories(@RunDataTextMode int mode, long calories, long duration) {


        // A zero value can turn into "0", "--" or an empty string. The empty string appears only
        // when the user's weight is 0.0: in MAIN mode after at least one workout with a positive
        // duration, and in WORKOUT_ENTRY mode.
        if (mode == RUN_DATA_TEXT_MODE_MAIN && calories == 0) {

            if (DataManager.getInstance().getNumberOfWorkouts() == 0) {
                return "0";
            } else {
                if (duration > 0 && LocalF22User.get().getUserWeight() == 0.0 ){
                    return "";
                } else {
                    return "0";
                }
            }

        } else if (mode == RUN_DATA_TEXT_MODE_WORKOUT_ENTRY && calories == 0) {

            if (LocalF22User.get().getUserWeight() == 0.0) {
                return "";
            } else {
                return "--";
            }

        } else if (mode == RUN_DATA_TEXT_MODE_DURING_WORKOUT && calories == 0) {
            return "--";
        } else if (mode == RUN_DATA_TEXT_MODE_HISTORY_ROW && calories == 0) {
            return "--";
        }  else if (mode == RUN_DATA_TEXT_MODE_COACH && calories == 0) {

            if (DataManager.getInstance().getNumberOfWorkouts() == 0) {
                return "0";
            } else {
                return "--";
            }

        } else {

            String caloriesAsString = "";
            // Below 10000 the whole number is shown as it is. From 10000 up, the value is shown in
            // thousands with one decimal, always cut down and never rounded: 12,345 becomes
            // "12.3K" and 19,999 becomes "19.9K". A value that is exactly a whole number of
            // thousands drops the decimal, so 12,000 becomes "12K".
            if (calories < 10000) {
                caloriesAsString = String.valueOf(Math.round(calories));
            } else {
                DecimalFormat format = new DecimalFormat(".#");
                format.setRoundingMode(RoundingMode.DOWN);
                caloriesAsString = format.format((double) calories / 1000) + "K";
            }

            return caloriesAsString;
        }
    }

    /**
     * The formatted text for run pace
     * @param mode DISPLAY_MODE ENUM
     * @param paceInMinutes milliseconds duration
     * @return formatted text
     */

    public static String getOrganizedTextForAveragePace(@RunDataTextMode int mode, long paceInMinutes) {

        // Despite its name the argument is a time per kilometre in milliseconds; it is turned into
        // minutes and seconds below.
        final String tripleDash = "--";
        final char delimiter = ':';

        if (mode == RUN_DATA_TEXT_MODE_MAIN && paceInMinutes == 0) {

            return (DataManager.getInstance().getNumberOfWorkouts() == 0) ? "00" + String.valueOf(delimiter) + "00" : tripleDash;

        } else if (mode == RUN_DATA_TEXT_MODE_HISTORY_ROW && paceInMinutes == 0) {

            return " --";

        } else if (mode == RUN_DATA_TEXT_MODE_WORKOUT_ENTRY && paceInMinutes == 0) {

            return "--";
        }

        // Values above RouteUtils.MINIMUM_PACE_MINUTES are clamped to it before any unit change,
        // so a very slow or stalled run still shows a bounded pace.
        if (paceInMinutes > RouteUtils.MINIMUM_PACE_MINUTES) {
            paceInMinutes = RouteUtils.MINIMUM_PACE_MINUTES;
        }

        if (!AppSettings.isUnitMetric()) {
            // For imperial units, the time per kilometre is divided by 0.621371 to give a time per
            // mile: 330,000 ms (5:30 per km) becomes about 531,081 ms, which is shown as "8:51".
            paceInMinutes = (long) (paceInMinutes / 0.621371f);
        }

        String result = "";

        long minutes = java.util.concurrent.TimeUnit.MILLISECONDS.toMinutes(paceInMinutes);
        if (minutes > 0) {
            // Minutes are written without padding, so 330,000 ms shows "5:30", while a time under
            // one minute shows "00:" followed by the seconds.
            result += (int) (minutes) + String.valueOf(delimiter);
            paceInMinutes -= java.util.concurrent.TimeUnit.MINUTES.toMillis(minutes);
        } else {
            result += "00" + String.valueOf(delimiter);
        }

        long seconds = java.util.concurrent.TimeUnit.MILLISECONDS.toSeconds(paceInMinutes);
        if (seconds > 0) {
            if (seconds >= 10) {
                result += (int) (seconds);
            } else {
                result += "0" + (int) (seconds);
            }
        } else {
            result += "00";
        }

        return result;
    }

    /**
     * The formatted text for run speed
     * @param mode DISPLAY_MODE ENUM
     * @param durationMillis km/milliseconds pace
     * @return formatted text
     */

    public static String getOrganizedTextForAverageSpeed(@RunDataTextMode int mode, long durationMillis) {

        // The zero check comes first and guards the division below; only HISTORY_ROW gets the
        // placeholder with a leading space.
        if (durationMillis == 0) {
            return mode == RUN_DATA_TEXT_MODE_HISTORY_ROW ? " --" : "--";
        }

        // The argument is a time per kilometre, so dividing one hour in milliseconds by it gives
        // km/h: 360,000 ms per km gives 10.0, shown as "10.00", or as "6.21" in imperial after
        // multiplying by 0.621371.
        double speed = (double)java.util.concurrent.TimeUnit.MINUTES.toMillis(60) / (double) durationMillis;

        //kilometer in hour case
        if (speed < 0) {
            speed = 0;
        }

        // The cap is applied in km/h before the imperial conversion, so the largest value shown in
        // miles is about 621.3.
        if (speed > 999.9) {
            speed = 999.9;
        }

        return AppSettings.isUnitMetric() ? getVisibleDistanceLargeUnits(speed) : getVisibleDistanceLargeUnits(MeasurementUnits.kmToMiles(speed));
    }

    /**
     * Date format for workouts list entries
     * @param workoutStartTime milliseconds
     * @return formatted text
     */

    public static String getDateForWorkoutEntry(long workoutStartTime) {

        Date date = new Date(workoutStartTime);
        // Both formats use the device locale, so month names are translated, but the time always
        // uses the 24-hour HH:mm pattern.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return String.format("%s at %s", dateFormat.format(date), timeFormat.format(date));
    }

    public static String getVisibleDistanceLargeUnits(double distanceLarge) {

        // US symbols make the decimal separator always a dot whatever the device locale. Values
        // under 100 get two decimals and larger ones get one, using the default half-even rounding
        // of DecimalFormat: 123.456 becomes "123.5".
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        boolean front = distanceLarge < 100;
        String format = front ? "0.00" : "0.0";
        DecimalFormat decimalFormat = new DecimalFormat(format, symbols);
        return decimalFormat.format(distanceLarge);
    }

    public static String getDateFormatForMilliseconds(long milliseconds) {

        Date date = new Date(milliseconds);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
        return dateFormat.format(date);
    }

    //for analytics logging only
    public static String getDistanceValueForAnalytics(long distance) {

        // Always divides by 1000 and ignores the unit setting, so analytics always receive
        // kilometres.
        return RunningUtils.getVisibleDistanceLargeUnits((double) distance / 1000);
    }


    //for analytics logging only
    public static String getPaceValueForAnalytics(long pace) {

        final char delimiter = ':';
        String result = "";

        long minutes = java.util.concurrent.TimeUnit.MILLISECONDS.toMinutes(pace);
        if (minutes > 0) {
            result += (int) (minutes) + String.valueOf(delimiter);
            pace -= java.util.concurrent.TimeUnit.MINUTES.toMillis(minutes);
        } else {
            result += "00" + String.valueOf(delimiter);
        }

        long seconds = java.util.concurrent.TimeUnit.MILLISECONDS.toSeconds(pace);
        if (seconds > 0) {
            if (seconds >= 10) {
                result += (int) (seconds);
            } else {
                result += "0" + (int) (seconds);
            }
        } else {
            result += "00";
        }

        return result;
    }

    //for analytics logging only
    public static String getSpeedValueForAnalytics(long speed) {

        // No zero check here: a speed argument of 0 makes the double division give Infinity, which
        // the cap below turns into 999.9.
        double average = (double)java.util.concurrent.TimeUnit.MINUTES.toMillis(60) / (double) speed;
        if (average < 0) {
            average = 0;
        }

        if (average > 999.9) {
            average = 999.9;
        }

        return RunningUtils.getVisibleDistanceLargeUnits(average);
    }

	public static class MeasurementUnits{
		/**
		 * Works on the exact binary value of the double, so a value that cannot be stored exactly
		 * can round down where decimal arithmetic would round up: round(2.675, 2) returns 2.67,
		 * because the stored value is just below 2.675. A negative number of places throws
		 * IllegalArgumentException.
		 */
		public static double round(double d, int decimalPlace) {
			if (decimalPlace < 0) {
				throw new IllegalArgumentException();
			}
			BigDecimal bd = new BigDecimal(d);
			bd = bd.setScale(decimalPlace, RoundingMode.HALF_UP);
			return bd.doubleValue();
		}

		public static long milesToFoots(long miles) {
			return (miles * 5280);
		}

		/**
		 * The float factor is widened to double, and the product is cut to whole metres: 1.5 miles
		 * gives 2414.
		 */
		public static long milesToMeters(double mile) {
			return (long) (mile * 1609.34f);
		}

		public static double kmToMiles (double kmPace) {
			return (kmPace * 0.621371f);
		}

		public static double kmPaceToMiles(double kmPace) {
			// Divides a time per kilometre by the km-per-mile factor and cuts the result to a
			// whole number before returning it as a double: 330,000.0 gives 531,081.0.
			return (long) (kmPace / 0.621371);
		}

		public static long kmToMeters(double km) {

			return(long)(km * 1000);
		}

		public static double milesToKm(double mile) {

			return (mile * 1.60934f);
		}

		public static double metersToMiles(double meters) {
			// The float constant carries float precision into the double result, so conversions
			// are accurate to about six or seven significant digits, which is enough for the
			// two-decimal display used here.
			return (0.000621371192f * meters);
		}

		public static double metersToKm(double meters) {
			return meters / 1000;
		}

		public static double metersToFoots(long meters) {
			return meters * 3.28084f;
		}

		public static double footsToMiles(long foots) {
			// Float division keeps the fraction: 7920 feet gives 1.5 miles.
			return foots / 5280f;
		}
	}

	public static class TimeUnit{
		public static double millisecondsToHours(long milliseconds) {
			// Float division: 5,400,000 ms gives 1.5 hours.
			return milliseconds / 3600000f;
		}

		public static double millisecondsToMinutes(long milliseconds) {
			return milliseconds / 60000f;
		}
	}

	/*
     *   colors and images utilities
     */

    public static Resources getResources() {
        return RunningApplication.getContext().getResources();
    }

    public static int resourceIdForColorName(String colorName) {

        // getIdentifier returns 0 when no resource matches; these wrappers turn that into -1, so
        // callers compare with -1 and never with 0.
        int result = getResourceId("color", colorName);
        if (result > 0) {
            return result;
        }

        return -1;
    }

    public static int resourceIdForDrawableName(String drawableName) {

        int result = getResourceId("drawable", drawableName);
        if (result > 0) {
            return result;
        }

        return -1;
    }

    public static int resourceIdForFileName(String fileName) {

        int result = getResourceId("raw", fileName);
        if (result > 0) {
            return result;
        }
        // Only the raw-file and string lookups log a miss; the color and drawable lookups return
        // -1 without a log line.
        Log.i("File", "NOT FOUND ID FOR FILE NAME: : " + fileName);
        return -1;
    }

    public static int resourceIdForStringName(String stringName) {
        int result = getResourceId("string", stringName);
        if (result > 0) {
            return result;
        }
        Log.i("String", "NOT FOUND ID FOR STRING NAME: : " + stringName);
        return -1;
    }

    private static int getResourceId(String resourceType, String resourceName) {

        // The name is normalised before lookup: each '+' and each space becomes '_', and the whole
        // name is lowercased, so "Walk+Stretch Day" is looked up as "walk_stretch_day".
        String modifiedName = resourceName.replaceAll("[+ ]", "_").toLowerCase();

        return RunningApplication.getContext().getResources().getIdentifier(modifiedName, resourceType, RunningApplication.getContext().getPackageName());

    }

    public static int getColor(int id) {
        return ContextCompat.getColor(RunningApplication.getContext(), id);
    }

    public static boolean isWorkoutServiceRunning() {
        ActivityManager manager = (ActivityManager) RunningApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Compares class names of the running services with TimebasedManager, so this is true only
        // while that exact service class is running.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (TimebasedManager.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static int displayAgeByDateOfBirth(long dateOfBirth){

        // A birth date of 0 is treated as not set and gives age 0.
        if (dateOfBirth == 0) {
            return 0;
        }

        Calendar dobCal = Calendar.getInstance();
        dobCal.setTimeInMillis(dateOfBirth);

        Calendar today = Calendar.getInstance();

        int age = today.get(Calendar.YEAR) - dobCal.get(Calendar.YEAR);

        // The year difference is reduced by one when this year's birthday has not come yet, either
        // because its month is later or because it is the same month with a later day. A birth
        // date in the future would give a negative number, which is returned as 0.
        if (today.get(Calendar.MONTH) < dobCal.get(Calendar.MONTH)) {
            age--;
        } else if (today.get(Calendar.MONTH) == dobCal.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < dobCal.get(Calendar.DAY_OF_MONTH)) {
            age--;
        }

        return (age >= 0) ? age : 0;
    }

    public static int[] getRealScreenSize() {

        // Measured once and then cached for the life of the process, using the full display size
        // including system bars. Later calls return the same array even after rotation, and
        // callers share it, so they must not change its elements.
        if (screenMetrics == null) {
            WindowManager windowManager = (WindowManager) RunningApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            int[] metrics = new int[2];

            DisplayMetrics realMetrics = new DisplayMetrics();
            display.getRealMetrics(realMetrics);
            metrics[0] = realMetrics.widthPixels;
            metrics[1] = realMetrics.heightPixels;
            screenMetrics = metrics;
        }

        return screenMetrics;
    }

    public static int getStatusBarHeight() {
        int status_bar_height = 0;
        // Reads the platform's own dimension resource; returns 0 when the platform does not define
        // it.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            status_bar_height = getResources().getDimensionPixelSize(resourceId);
        }
        return status_bar_height;
    }

    public static int getNavBarHeight() {
        int navbar_height = 0;
        boolean hasMenuKey = ViewConfiguration.get(RunningApplication.getContext()).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        // A navigation bar height is reported only on devices without a permanent menu key and
        // without a hardware back key; otherwise the result is 0.
        if (!hasMenuKey && !hasBackKey) {
            int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                navbar_height = getResources().getDimensionPixelSize(resourceId);
            }
        }
        return navbar_height;
    }

    public static String getPlanWorkoutTitle(Context context, WorkoutInfo workoutInfo){

        String addToTitle = "";

        // Type names are compared ignoring case, and the suffix stays empty for any other type.
        // The "Walk+Streatch" spelling must match the stored workout type exactly.
        if ("Run".equalsIgnoreCase(workoutInfo.getWorkoutType())){
            addToTitle = ", " + workoutInfo.totalWorkoutTime() / 60 + " " + context.getString(R.string.min);
        } else if ("Rest".equalsIgnoreCase(workoutInfo.getWorkoutType())){
            addToTitle = ", " + context.getString(R.string.rest_day);
        } else if ("Walk+Streatch".equalsIgnoreCase(workoutInfo.getWorkoutType())){
            addToTitle = ", " + context.getString(R.string.stretch_power_day);
        } else if ("PowerDay".equalsIgnoreCase(workoutInfo.getWorkoutType())){
            addToTitle = ", " + context.getString(R.string.power_day);
        }

        int week = workoutInfo.getWeekNumber();
        int day = workoutInfo.getDayNumber();
        String title;
        // Plan workouts with both a week and a day number get "Week N - Day M" plus the suffix.
        // Other workouts use the start-run label with the workout ID plus one and their minutes,
        // and leave out the type suffix.
        if (week != 0 && day != 0){
            title = context.getString(R.string.week) + " " + workoutInfo.getWeekNumber() + " - " + context.getString(R.string.day) + " " + workoutInfo.getDayNumber() + addToTitle;
        } else {
            title = String.format("%s %s, %s", RunningUtils.getResources().getString(R.string.start_run_option), workoutInfo.getWorkoutID() + 1, (workoutInfo.totalWorkoutTime() / 60) + " " + RunningUtils.getResources().getString(R.string.min));
        }

        return title;
    }

    public static class PlansAppearanceHelper {

        public static int getPlanTitleColor(String planID) {

            // The color resource name is built from the plan ID, so plan "3" looks up
            // plan_list_color_3; a missing color gives 0 and not -1.
            int colorResource = RunningUtils.resourceIdForColorName(String.format("plan_list_color_%s", planID));
            return colorResource != -1 ? RunningUtils.getColor(colorResource) : 0;
        }

        public static int getPlanIconResID(String planID) {

            int planIconResID = RunningUtils.resourceIdForDrawableName(String.format("plans_icon_%s", planID));
            return planIconResID != -1 ? planIconResID : 0;

        }

    }

    /**
     * SOURCE retention means this annotation is used only by lint checks on the int arguments and
     * is gone at run time, so any int can still be passed.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({RUN_DATA_TEXT_MODE_MAIN, RUN_DATA_TEXT_MODE_HISTORY_ROW, RUN_DATA_TEXT_MODE_WORKOUT_ENTRY, RUN_DATA_TEXT_MODE_SHARE, RUN_DATA_TEXT_MODE_DURING_WORKOUT, RUN_DATA_TEXT_MODE_COACH})
    @interface RunDataTextMode {
    }

    /**
     * Maps a plan ID to the name of a finish-sentence resource and never to the text itself. The
     * result is "" for a null plan, for an unknown ID, and for plans 8 to 12 when hiitPlayList is
     * false.
     */
    public static String getFinishSentenceNameID(RunPlan runPlan, boolean hiitPlayList) {

        if (runPlan == null) {
            return "";
        }
        String workoutID = runPlan.getWorkoutPlanID();

        if ("2".equalsIgnoreCase(workoutID)) {
            return  "finish_sentence_2k";
        } else if ("3".equalsIgnoreCase(workoutID)) {
            return "finish_sentence_5k";
        } else if ("4".equalsIgnoreCase(workoutID)) {
            return "finish_sentence_10k";
        } else if ("5".equalsIgnoreCase(workoutID) ||
                "6".equalsIgnoreCase(workoutID) ||
                "7".equalsIgnoreCase(workoutID)) {
            return "finish_sentence_weightloss";
        } else if ("8".equalsIgnoreCase(workoutID) ||
                "9".equalsIgnoreCase(workoutID) ||
                "10".equalsIgnoreCase(workoutID) ||
                "11".equalsIgnoreCase(workoutID) ||
                "12".equalsIgnoreCase(workoutID)) {
            if (hiitPlayList) {
                return  "finish_sentence_hiit";
            }
        } else if ("13".equalsIgnoreCase(workoutID)) {
            return "finish_sentence_21k";
        } else if ("14".equalsIgnoreCase(workoutID)) {
            return "finish_sentence_42k";
        }

        return "";
    }

}
