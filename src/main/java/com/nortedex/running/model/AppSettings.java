/*
 * Gives static access to the app's stored settings. Each getter reads one shared-preferences key
 * through RunningUtils and supplies its own default when the key is absent, and each setter writes
 * the value back through RunningUtils.writeToPreference. The nested annotations are
 * source-retained IntDef and StringDef sets that let lint check which constants a value may take.
 * setDefaultAppSettingsIfNeeded seeds a few audio-cue flags without overwriting choices already
 * stored.
 */
package com.nortedex.running.model;

import android.support.annotation.IntDef;
import android.support.annotation.StringDef;

import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.sharedutils.Utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.TimeUnit;

public class AppSettings {
	/**
	 * Key for the map type; the stored value is one of the three SETTINGS_KEY_MAP_TYPE_* ints,
	 * read by getMapType with normal as the default.
	 */
	@SettingsMapType public static final String SETTINGS_KEY_MAP_TYPE = "map_type_param";
	public static final int SETTINGS_KEY_MAP_TYPE_NORMAL = 0;
    public static final int SETTINGS_KEY_MAP_TYPE_HYBRID = 1;
	public static final int SETTINGS_KEY_MAP_TYPE_SATELLITE = 2;

	/**
	 * Stores SETTINGS_SPEED_SELECTED or SETTINGS_PACE_SELECTED; getSpeedOrPace shows pace until a
	 * choice is stored.
	 */
	@SettingsSpeedOrPace public static final String SETTINGS_KEY_SPEED_OR_PACE = "show_pace_or_speed";
	public static final int SETTINGS_SPEED_SELECTED = 0;
	public static final int SETTINGS_PACE_SELECTED = 1;

	/**
	 * Boolean key; while it is absent, isUnitMetric falls back to the device's default unit
	 * system.
	 */
	public static final String SETTINGS_KEY_UNIT = "unit_type"; // true = metric
    @SettingsAudioCueStatus
    public static final String SETTINGS_KEY_AUDIO_CUE_STATUS = "audio_cue_param";
    /**
     * Values stored under SETTINGS_KEY_AUDIO_CUE_STATUS; getAudioQuesStatus returns the distance
     * status when nothing is stored.
     */
    public static final int SETTINGS_AUDIO_CUE_STATUS_OFF = 0;
    public static final int SETTINGS_AUDIO_CUE_STATUS_DISTANCE = 1;
    public static final int SETTINGS_AUDIO_CUE_STATUS_TIME = 2;

    /**
     * Defaults for getCueEveryKm and getCueEveryPeriod; the period is in milliseconds, so 5
     * minutes is 300000.
     */
    public static final float SETTINGS_DEFAULT_CUE_EVERY_KM = 1000;
    public static final long SETTINGS_DEFAULT_CUE_EVERY_PERIOD = TimeUnit.MINUTES.toMillis(5);
    public static final String SETTINGS_KEY_CUE_EVERY_KM = "audio_cue_every_x_km";
    public static final String SETTINGS_KEY_CUE_EVERY_PERIOD = "audio_cue_every_x_time";

    /**
     * Each audio-cue type is its own boolean key, read as false unless a value has been stored,
     * for example by setDefaultAppSettingsIfNeeded.
     */
    @SettingsAudioCueType public static final String SETTINGS_KEY_AUDIO_CUE_DISTANCE = "audio_cue_with_distance";
    @SettingsAudioCueType public static final String SETTINGS_KEY_AUDIO_CUE_RUN_TIME = "audio_cue_with_run_time";
    @SettingsAudioCueType public static final String SETTINGS_KEY_AUDIO_CUE_AVG_PACE_OR_SPEED = "audio_cue_with_avg_pace_or_speed";
    @SettingsAudioCueType public static final String SETTINGS_KEY_AUDIO_CUE_CURRENT_PACE_OR_SPEED = "audio_cue_with_current_pace_or_speed";
    @SettingsAudioCueType public static final String SETTINGS_KEY_AUDIO_CUE_CALORIES = "audio_cue_with_calories";
    @SettingsAudioCueType public static final String SETTINGS_KEY_AUDIO_CUE_CURRENT_BPM = "audio_cue_with_current_bpm";


    /**
     * These keys are private, so the three display slots are reachable only through the
     * getCustomizeDisplay* and setCustomizeDisplay* methods; each slot stores one
     * CUSTOMIZE_DISPLAY_TYPE_* int.
     */
    @SettingsCustomizeDisplayType private static final String CUSTOMIZE_DISPLAY_CURRENT_SELECTED_TOP = "customize_display_top_value";
    @SettingsCustomizeDisplayType private static final String CUSTOMIZE_DISPLAY_CURRENT_SELECTED_BOTTOM_LEFT = "customize_display_left_value";
    @SettingsCustomizeDisplayType private static final String CUSTOMIZE_DISPLAY_CURRENT_SELECTED_BOTTOM_RIGHT = "customize_display_right_value";
    public static final int CUSTOMIZE_DISPLAY_TYPE_CALORIES = 1;
    public static final int CUSTOMIZE_DISPLAY_TYPE_DISTANCE = 2;
    public static final int CUSTOMIZE_DISPLAY_TYPE_RUN_TIME = 3;
    public static final int CUSTOMIZE_DISPLAY_TYPE_AVG = 4;
    public static final int CUSTOMIZE_DISPLAY_TYPE_CURRENT = 5;
    public static final int CUSTOMIZE_DISPLAY_TYPE_BPM = 6;

    public static final String SETTINGS_KEY_SPLIT_INDEX = "entry_split_index";

    /**
     * Private key, used only by isSoundsOn and setIsSoundsOn; sounds count as on until false is
     * written.
     */
    private static final String SETTINGS_KEY_SOUNDS_STATUS = "settings_sounds";

    /**
     * Source retention means these annotations serve compile-time checks only and carry nothing at
     * run time.
     */
    @Retention(RetentionPolicy.SOURCE)
	@IntDef({SETTINGS_KEY_MAP_TYPE_NORMAL, SETTINGS_KEY_MAP_TYPE_HYBRID, SETTINGS_KEY_MAP_TYPE_SATELLITE})
    public @interface SettingsMapType {
    }
	@Retention(RetentionPolicy.SOURCE)
	@IntDef({SETTINGS_SPEED_SELECTED, SETTINGS_PACE_SELECTED})
	public @interface SettingsSpeedOrPace {
	}

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({SETTINGS_AUDIO_CUE_STATUS_OFF, SETTINGS_AUDIO_CUE_STATUS_DISTANCE, SETTINGS_AUDIO_CUE_STATUS_TIME})
    public @interface SettingsAudioCueStatus {
    }

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({SETTINGS_KEY_AUDIO_CUE_DISTANCE, SETTINGS_KEY_AUDIO_CUE_RUN_TIME, SETTINGS_KEY_AUDIO_CUE_AVG_PACE_OR_SPEED, SETTINGS_KEY_AUDIO_CUE_CURRENT_PACE_OR_SPEED, SETTINGS_KEY_AUDIO_CUE_CALORIES, SETTINGS_KEY_AUDIO_CUE_CURRENT_BPM})
    public @interface SettingsAudioCueType {
    }

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({CUSTOMIZE_DISPLAY_CURRENT_SELECTED_TOP, CUSTOMIZE_DISPLAY_CURRENT_SELECTED_BOTTOM_LEFT, CUSTOMIZE_DISPLAY_CURRENT_SELECTED_BOTTOM_RIGHT})
    public @interface SettingsCustomizeDisplayType {
    }



    public static void setDefaultAppSettingsIfNeeded() {
        // Checking contains before writing keeps any value already stored, whether true or false;
        // only missing keys are set to true. Distance, run time and average pace or speed cues
        // therefore start enabled, while current pace or speed, calories and BPM cues stay off
        // through the false default of isAudioFeedbackTypeEnabled.
        if (!RunningUtils.getSharedPreferences().contains(SETTINGS_KEY_AUDIO_CUE_DISTANCE)) {
            setAudioFeedbackTypeEnabled(SETTINGS_KEY_AUDIO_CUE_DISTANCE, true);
        }

        if (!RunningUtils.getSharedPreferences().contains(SETTINGS_KEY_AUDIO_CUE_RUN_TIME)) {
            setAudioFeedbackTypeEnabled(SETTINGS_KEY_AUDIO_CUE_RUN_TIME, true);
        }

        if (!RunningUtils.getSharedPreferences().contains(SETTINGS_KEY_AUDIO_CUE_AVG_PACE_OR_SPEED)) {
            setAudioFeedbackTypeEnabled(SETTINGS_KEY_AUDIO_CUE_AVG_PACE_OR_SPEED, true);
        }
    }

	public static boolean isUnitMetric() {
		return RunningUtils.getSharedPreferences().getBoolean(SETTINGS_KEY_UNIT, Utils.isDeviceDefaultIsMetric());
    }

	public static void setIsUnitMetric(boolean isMetric) {
		RunningUtils.writeToPreference(SETTINGS_KEY_UNIT, isMetric);
    }

	public static int getSpeedOrPace() {
		return RunningUtils.getSharedPreferences().getInt(SETTINGS_KEY_SPEED_OR_PACE, SETTINGS_PACE_SELECTED);
    }

	public static void setSpeedOrPace(int speedOrPace) {
		RunningUtils.writeToPreference(SETTINGS_KEY_SPEED_OR_PACE, speedOrPace);
	}

	public static void setIsSoundsOn(boolean soundsOn) {
		RunningUtils.writeToPreference(SETTINGS_KEY_SOUNDS_STATUS, soundsOn);
	}

    public static boolean isSoundsOn() {
        return RunningUtils.getSharedPreferences().getBoolean(SETTINGS_KEY_SOUNDS_STATUS, true);
    }

    public static int getAudioQuesStatus() {
		return RunningUtils.getSharedPreferences().getInt(AppSettings.SETTINGS_KEY_AUDIO_CUE_STATUS, SETTINGS_AUDIO_CUE_STATUS_DISTANCE);
    }

	public static void setAudioQuesStatus(int audioCueParam) {
		RunningUtils.writeToPreference(AppSettings.SETTINGS_KEY_AUDIO_CUE_STATUS, audioCueParam);
    }

    public static float getCueEveryKm() {
        return RunningUtils.getSharedPreferences().getFloat(AppSettings.SETTINGS_KEY_CUE_EVERY_KM, AppSettings.SETTINGS_DEFAULT_CUE_EVERY_KM);
    }

    public static void setCueEveryKm(float cueEveryKm) {
        RunningUtils.writeToPreference(AppSettings.SETTINGS_KEY_CUE_EVERY_KM, cueEveryKm);
    }

    public static long getCueEveryPeriod() {
        return RunningUtils.getSharedPreferences().getLong(AppSettings.SETTINGS_KEY_CUE_EVERY_PERIOD, SETTINGS_DEFAULT_CUE_EVERY_PERIOD);
    }

    public static void setCueEveryPeriod(long cueEveryPeriod) {
        RunningUtils.writeToPreference(AppSettings.SETTINGS_KEY_CUE_EVERY_PERIOD, cueEveryPeriod);
    }

    public static boolean isAudioFeedbackTypeEnabled(@SettingsAudioCueType String settingsKey) {
        // Any string key is accepted at run time, since the StringDef only guides lint; a key
        // never written reads as false.
        return RunningUtils.getSharedPreferences().getBoolean(settingsKey, false);
    }

    public static void setAudioFeedbackTypeEnabled(@SettingsAudioCueType String settingsKey, boolean enable) {
        RunningUtils.writeToPreference(settingsKey, enable);
    }

    public static int getCustomizeDisplayTopValue() {
        // Unset slots show run time at the top, the current value at bottom left and distance at
        // bottom right.
        return RunningUtils.getSharedPreferences().getInt(AppSettings.CUSTOMIZE_DISPLAY_CURRENT_SELECTED_TOP, AppSettings.CUSTOMIZE_DISPLAY_TYPE_RUN_TIME);
    }

    public static int getCustomizeDisplayLeftValue() {
        return RunningUtils.getSharedPreferences().getInt(AppSettings.CUSTOMIZE_DISPLAY_CURRENT_SELECTED_BOTTOM_LEFT, AppSettings.CUSTOMIZE_DISPLAY_TYPE_CURRENT);
    }

    public static int getCustomizeDisplayRightValue() {
        return RunningUtils.getSharedPreferences().getInt(AppSettings.CUSTOMIZE_DISPLAY_CURRENT_SELECTED_BOTTOM_RIGHT, AppSettings.CUSTOMIZE_DISPLAY_TYPE_DISTANCE);
    }

    public static void setCustomizeDisplayTopValue(int value) {
        RunningUtils.writeToPreference(AppSettings.CUSTOMIZE_DISPLAY_CURRENT_SELECTED_TOP, value);
    }

    public static void setCustomizeDisplayLeftValue(int value) {
        RunningUtils.writeToPreference(AppSettings.CUSTOMIZE_DISPLAY_CURRENT_SELECTED_BOTTOM_LEFT, value);
    }

    public static void setCustomizeDisplayRightValue(int value) {
        RunningUtils.writeToPreference(AppSettings.CUSTOMIZE_DISPLAY_CURRENT_SELECTED_BOTTOM_RIGHT, value);
    }

	@SettingsMapType
	public static int getMapType() {
		return RunningUtils.getSharedPreferences().getInt(AppSettings.SETTINGS_KEY_MAP_TYPE, AppSettings.SETTINGS_KEY_MAP_TYPE_NORMAL);
    }

	public static void setMapType(@SettingsMapType int mapType) {
		RunningUtils.writeToPreference(AppSettings.SETTINGS_KEY_MAP_TYPE, mapType);
	}

    public static int getSplit() {
        // When nothing is stored, the split index defaults to 3.
        return RunningUtils.getSharedPreferences().getInt(AppSettings.SETTINGS_KEY_SPLIT_INDEX, 3);
    }

    public static void setSplit(int splitType) {
        RunningUtils.writeToPreference(AppSettings.SETTINGS_KEY_SPLIT_INDEX, splitType);
    }
}
