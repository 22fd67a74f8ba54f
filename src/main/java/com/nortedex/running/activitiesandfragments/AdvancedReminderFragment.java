/*
 * The full reminder setup: one row per day of the week, each with its own switch and time. Every
 * change is applied at once through Reminders. newInstance takes the hosting screen: 1 for
 * onboarding (which logs the change itself when the user taps Set), 2 for Settings, where leaving
 * the screen after a change logs the reminder change event.
 */
package com.nortedex.running.activitiesandfragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.nortedex.running.R;
import com.nortedex.running.managers.RunningAnalyticsManager;
import com.nortedex.running.managers.reminders.Reminders;
import com.nortedex.running.views.ReminderTimePickerDialog;

/**
 * Builds one row per day of the week, each with a name, a time and a switch. Every edit writes
 * straight to Reminders.
 */
public class AdvancedReminderFragment extends Fragment {

    public static final int SOURCE_ON_BOARDING = 1;
    public static final int SOURCE_SETTINGS = 2;
    private static final String ARG_SOURCE = "source";

    /**
     * Read from the arguments in onCreateView. Only SOURCE_SETTINGS leads to an event in onStop.
     */
    private int source;
    /**
     * Set by either row listener. It is cleared only when onStop logs the event, so for onboarding
     * it never resets.
     */
    private boolean changed;

    public static AdvancedReminderFragment newInstance(int source) {
        AdvancedReminderFragment fragment = new AdvancedReminderFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SOURCE, source);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        source = getArguments().getInt(ARG_SOURCE);
        View view = inflater.inflate(R.layout.fragment_advanced_reminder, container, false);
        LinearLayout daysContainer = view.findViewById(R.id.reminder_advanced_days);

        // The time and switch listeners capture this row's day, and each writes only to that day.
        for (final int day : Reminders.DAYS) {
            View row = inflater.inflate(R.layout.reminder_day_row, daysContainer, false);
            ((TextView) row.findViewById(R.id.reminder_day_row_name)).setText(Reminders.getDayName(day));
            final TextView time = row.findViewById(R.id.reminder_day_row_time);
            time.setText(Reminders.getTimeText(Reminders.getHour(day), Reminders.getMinute(day)));
            time.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker opens at the day's stored time and titles itself with the day's
                    // name. Choosing a time saves it and updates the row's label.
                    ReminderTimePickerDialog dialog = new ReminderTimePickerDialog(getContext(), new BasicReminderFragment.TimerPickerSetListener() {
                        @Override
                        public void updateTime(int hour, int minute) {
                            Reminders.setTime(getContext(), day, hour, minute);
                            time.setText(Reminders.getTimeText(hour, minute));
                            changed = true;
                        }
                    }, Reminders.getHour(day), Reminders.getMinute(day));
                    dialog.setTitle(Reminders.getDayName(day));
                    dialog.show();
                }
            });
            SwitchCompat daySwitch = row.findViewById(R.id.reminder_day_row_switch);
            // The stored state is set before the listener is attached, so filling in the row does
            // not call setDayOn or mark the screen as changed.
            daySwitch.setChecked(Reminders.isDayOn(day));
            daySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Reminders.setDayOn(getContext(), day, isChecked);
                    changed = true;
                }
            });
            daysContainer.addView(row);
        }
        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (changed && source == SOURCE_SETTINGS) {
            // Cleared first, so a later stop without a new edit does not log the same change
            // twice.
            changed = false;
            RunningAnalyticsManager.getInstance(getContext()).trackReminderChangeEvent(Reminders.getReminderChangeEventProperties("Settings"));
        }
    }
}
