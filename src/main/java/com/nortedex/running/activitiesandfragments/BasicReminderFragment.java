/*
 * The simple reminder setup: one toggle per day of the week and one time for all of them. Every
 * change is applied at once through Reminders (alarms set or cancelled); the hosting screen decides
 * whether to keep them. "Advanced" asks the host to show AdvancedReminderFragment, where each day
 * has its own time.
 */
package com.nortedex.running.activitiesandfragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nortedex.running.R;
import com.nortedex.running.managers.reminders.Reminders;
import com.nortedex.running.views.ReminderTimePickerDialog;

public class BasicReminderFragment extends Fragment implements View.OnClickListener {

    public interface OnFragmentInteractionListener {
        void advancedClicked();
    }

    public interface TimerPickerSetListener {
        void updateTime(int hour, int minute);
    }

    private OnFragmentInteractionListener listener;
    private LinearLayout daysContainer;
    private TextView timeText;
    private int hour = Reminders.DEFAULT_HOUR;
    private int minute = Reminders.DEFAULT_MINUTE;

    public BasicReminderFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_basic_reminder, container, false);
        daysContainer = view.findViewById(R.id.reminder_basic_days);
        timeText = view.findViewById(R.id.reminder_basic_time);
        timeText.setOnClickListener(this);
        view.findViewById(R.id.reminder_basic_advanced).setOnClickListener(this);

        // The shown time is that of the first day that is on, or the default.
        for (int day : Reminders.DAYS) {
            if (Reminders.isDayOn(day)) {
                hour = Reminders.getHour(day);
                minute = Reminders.getMinute(day);
                break;
            }
        }

        for (final int day : Reminders.DAYS) {
            TextView dayView = (TextView) inflater.inflate(R.layout.reminder_day_toggle, daysContainer, false);
            dayView.setText(Reminders.getShortDayName(day));
            dayView.setSelected(Reminders.isDayOn(day));
            dayView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean on = !Reminders.isDayOn(day);
                    Reminders.setTime(getContext(), day, hour, minute);
                    Reminders.setDayOn(getContext(), day, on);
                    v.setSelected(on);
                }
            });
            daysContainer.addView(dayView);
        }
        updateTimeText();
        return view;
    }

    private void updateTimeText() {
        timeText.setText(Reminders.getTimeText(hour, minute));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.reminder_basic_time) {
            ReminderTimePickerDialog dialog = new ReminderTimePickerDialog(getContext(), new TimerPickerSetListener() {
                @Override
                public void updateTime(int newHour, int newMinute) {
                    hour = newHour;
                    minute = newMinute;
                    // One time for every day: days switched on later take it too.
                    for (int day : Reminders.DAYS) {
                        Reminders.setTime(getContext(), day, hour, minute);
                    }
                    updateTimeText();
                }
            }, hour, minute);
            dialog.setTitle(R.string.reminder_time_picker_title);
            dialog.show();
        } else if (v.getId() == R.id.reminder_basic_advanced) {
            if (listener != null) {
                listener.advancedClicked();
            }
        }
    }
}
