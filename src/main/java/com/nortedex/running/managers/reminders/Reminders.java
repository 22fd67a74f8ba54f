/*
 * Workout reminders: the user picks days of the week and a time for each; every picked day gets a
 * weekly repeating alarm (AlarmManager) that ReminderReceiver turns into a notification opening
 * the app. The choices live in the shared preferences, so onAppLaunch can set the alarms again
 * and note whether this launch came while a reminder was waiting (a reminder session).
 */
package com.nortedex.running.managers.reminders;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.nortedex.running.helpers.RunningApplication;
import com.nortedex.running.helpers.RunningUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

public class Reminders {

    public static final int DEFAULT_HOUR = 18;
    public static final int DEFAULT_MINUTE = 0;

    /**
     * The days in display order, as Calendar day-of-week values.
     */
    public static final int[] DAYS = {Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
            Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY};

    static final int NOTIFICATION_ID = 4500;

    private static final String PREFS_KEY_DAY_ON = "com.nortedex.running.reminders.PREFS_KEY_DAY_ON_";
    private static final String PREFS_KEY_DAY_HOUR = "com.nortedex.running.reminders.PREFS_KEY_DAY_HOUR_";
    private static final String PREFS_KEY_DAY_MINUTE = "com.nortedex.running.reminders.PREFS_KEY_DAY_MINUTE_";
    private static final String PREFS_KEY_WAS_SHOWN_FIRST_TIME = "com.nortedex.running.reminders.PREFS_KEY_WAS_SHOWN_FIRST_TIME";
    private static final String PREFS_KEY_DONT_SHOW_AT_END_WORKOUT = "com.nortedex.running.reminders.PREFS_KEY_DONT_SHOW_AT_END_WORKOUT";
    private static final String PREFS_KEY_REMINDER_PENDING = "com.nortedex.running.reminders.PREFS_KEY_REMINDER_PENDING";

    private static boolean reminderSession;

    // ---------- the user's choices ----------

    public static boolean isDayOn(int day) {
        return prefs().getBoolean(PREFS_KEY_DAY_ON + day, false);
    }

    public static int getHour(int day) {
        return prefs().getInt(PREFS_KEY_DAY_HOUR + day, DEFAULT_HOUR);
    }

    public static int getMinute(int day) {
        return prefs().getInt(PREFS_KEY_DAY_MINUTE + day, DEFAULT_MINUTE);
    }

    /**
     * Turns the reminder of one day on or off, and sets or cancels its alarm.
     */
    public static void setDayOn(Context context, int day, boolean on) {
        RunningUtils.writeToPreference(PREFS_KEY_DAY_ON + day, on);
        updateAlarm(context, day);
    }

    /**
     * Sets the time of one day's reminder, and moves its alarm if the day is on.
     */
    public static void setTime(Context context, int day, int hour, int minute) {
        RunningUtils.writeToPreference(PREFS_KEY_DAY_HOUR + day, hour);
        RunningUtils.writeToPreference(PREFS_KEY_DAY_MINUTE + day, minute);
        updateAlarm(context, day);
    }

    /**
     * True when at least one day has a reminder.
     */
    public static boolean isOn() {
        for (int day : DAYS) {
            if (isDayOn(day)) {
                return true;
            }
        }
        return false;
    }

    public static String getDayName(int day) {
        return new DateFormatSymbols(Locale.getDefault()).getWeekdays()[day];
    }

    public static String getShortDayName(int day) {
        return new DateFormatSymbols(Locale.getDefault()).getShortWeekdays()[day];
    }

    public static String getTimeText(int hour, int minute) {
        return String.format(Locale.getDefault(), "%02d:%02d", hour, minute);
    }

    // ---------- alarms ----------

    /**
     * Cancels every reminder alarm and turns all days off, so nothing sets them again later.
     */
    public static void cancelAlarms(Context context) {
        for (int day : DAYS) {
            RunningUtils.writeToPreference(PREFS_KEY_DAY_ON + day, false);
            updateAlarm(context, day);
        }
    }

    private static void updateAlarm(Context context, int day) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getAlarmIntent(context, day);
        if (isDayOn(day)) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, getNextAlarmTime(day, getHour(day), getMinute(day)),
                    AlarmManager.INTERVAL_DAY * 7, pendingIntent);
        } else {
            alarmManager.cancel(pendingIntent);
        }
    }

    private static PendingIntent getAlarmIntent(Context context, int day) {
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.setAction(ReminderReceiver.ACTION_REMINDER);
        intent.putExtra(ReminderReceiver.EXTRA_DAY, day);
        return PendingIntent.getBroadcast(context, day, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The next moment, from now, that falls on the given day of the week at the given time.
     */
    static long getNextAlarmTime(int day, int hour, int minute) {
        Calendar now = Calendar.getInstance();
        Calendar alarm = (Calendar) now.clone();
        alarm.set(Calendar.HOUR_OF_DAY, hour);
        alarm.set(Calendar.MINUTE, minute);
        alarm.set(Calendar.SECOND, 0);
        alarm.set(Calendar.MILLISECOND, 0);
        int daysAhead = (day - now.get(Calendar.DAY_OF_WEEK) + 7) % 7;
        alarm.add(Calendar.DAY_OF_YEAR, daysAhead);
        if (!alarm.after(now)) {
            alarm.add(Calendar.DAY_OF_YEAR, 7);
        }
        return alarm.getTimeInMillis();
    }

    // ---------- app sessions ----------

    /**
     * Called by ReminderReceiver when it posts the notification.
     */
    static void onReminderPosted() {
        RunningUtils.writeToPreference(PREFS_KEY_REMINDER_PENDING, true);
    }

    static void onReminderDismissed() {
        RunningUtils.writeToPreference(PREFS_KEY_REMINDER_PENDING, false);
    }

    /**
     * Called at every launch: a launch while a reminder notification waits is a reminder session
     * (the notification is then removed), and the alarms of the days that are on are set again.
     */
    public static void onAppLaunch() {
        Context context = RunningApplication.getContext();
        reminderSession = prefs().getBoolean(PREFS_KEY_REMINDER_PENDING, false);
        if (reminderSession) {
            RunningUtils.writeToPreference(PREFS_KEY_REMINDER_PENDING, false);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTIFICATION_ID);
        }
        for (int day : DAYS) {
            if (isDayOn(day)) {
                updateAlarm(context, day);
            }
        }
    }

    public static boolean isReminderSession() {
        return reminderSession;
    }

    // ---------- reminder screen ----------

    public static boolean wasShownFirstTime() {
        return prefs().getBoolean(PREFS_KEY_WAS_SHOWN_FIRST_TIME, false);
    }

    public static void setWasShownFirstTime(boolean wasShown) {
        RunningUtils.writeToPreference(PREFS_KEY_WAS_SHOWN_FIRST_TIME, wasShown);
    }

    /**
     * The reminder screen is offered once at the end of a workout, to those who haven't seen it.
     */
    public static boolean shouldShowAtEndWorkout() {
        return !wasShownFirstTime() && !prefs().getBoolean(PREFS_KEY_DONT_SHOW_AT_END_WORKOUT, false);
    }

    public static void setDontShowAtEndWorkout() {
        RunningUtils.writeToPreference(PREFS_KEY_DONT_SHOW_AT_END_WORKOUT, true);
    }

    /**
     * The reminder settings as analytics properties: source, status, and the days with their times.
     */
    public static JSONObject getReminderChangeEventProperties(String source) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("Source", source);
            properties.put("Reminder Status", isOn());
            StringBuilder days = new StringBuilder();
            for (int day : DAYS) {
                if (isDayOn(day)) {
                    if (days.length() > 0) {
                        days.append(", ");
                    }
                    days.append(getShortDayName(day)).append(' ').append(getTimeText(getHour(day), getMinute(day)));
                }
            }
            properties.put("Reminder Days", days.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return properties;
    }

    private static SharedPreferences prefs() {
        return RunningUtils.getSharedPreferences();
    }
}
