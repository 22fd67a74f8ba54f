/*
 * Shows a dialog with two number pickers for choosing a reminder time: hours 0 to 23 and minutes
 * in five-minute steps. The constructor inflates the layout, recolours both picker dividers and
 * seeds the pickers from the given hour and minute. Tapping the set button reads both pickers,
 * turns the minute index back into minutes, reports hour and minute to the listener and dismisses.
 * Either setTitle overload changes the title text after construction.
 */
package com.nortedex.running.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.nortedex.running.R;
import com.nortedex.running.activitiesandfragments.BasicReminderFragment;

import java.lang.reflect.Field;

public class ReminderTimePickerDialog extends BaseDialog implements View.OnClickListener {

    private NumberPicker minutesPicker;
    private NumberPicker hourPicker;
    private BasicReminderFragment.TimerPickerSetListener timerPickerSetListener;
    /**
     * Labels shown by the minute picker; the picker's value is an index into this array, so index
     * i stands for i*5 minutes, e.g. index 3 shows and yields 15.
     */
    private final String[] minutesValues = {"0", "5", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55"};
    private TextView tvTitle;

    public ReminderTimePickerDialog(Context context, BasicReminderFragment.TimerPickerSetListener timerPickerSetListener, int hourOfDay, int minute) {
        super(context, R.style.myDialog);
        this.timerPickerSetListener = timerPickerSetListener;
        View view = getLayoutInflater().inflate(R.layout.dialog_reminder_time_picker, null);

        setContentView(view);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        minutesPicker = (NumberPicker) view.findViewById(R.id.dialog_reminder_np_minute);
        hourPicker = (NumberPicker) view.findViewById(R.id.dialog_reminder_np_hour);
        TextView btnSelect = (TextView) view.findViewById(R.id.dialog_reminder_picker_set);
        btnSelect.setOnClickListener(this);
        tvTitle = (TextView) view.findViewById(R.id.dialog_reminder_title);
        setDividerColor(minutesPicker, ContextCompat.getColor(context, R.color.green));
        setDividerColor(hourPicker, ContextCompat.getColor(context, R.color.green));
        setupNumberPickers(hourOfDay, minute);
        setCanceledOnTouchOutside(true);
    }

    // Replaces the picker's private selection divider drawable via reflection
    private void setDividerColor(NumberPicker picker, int color) {
        // Scans NumberPicker's declared fields for one named mSelectionDivider and, when found,
        // stores a ColorDrawable of the given colour in it; if no such field exists the picker
        // keeps its own divider, and reflection errors are only printed.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    ColorDrawable colorDrawable = new ColorDrawable(color);
                    pf.set(picker, colorDrawable);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    private void setupNumberPickers(int hourOfDay, int minute) {
        // Blocking descendant focus keeps each picker's inner text field from taking focus, so
        // values change by scrolling rather than typing.
        minutesPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        hourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // Displayed values go in before the range is widened so the labels cover every index from
        // 0 to 11.
        minutesPicker.setDisplayedValues(minutesValues);
        minutesPicker.setMinValue(0);
        minutesPicker.setMaxValue(minutesValues.length - 1);
        minutesPicker.setValue(getPickerMinutesValue(minute));

        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        hourPicker.setValue(hourOfDay);
    }

    /**
     * Maps a minute to its picker index by matching its decimal text against the labels: 25 gives
     * index 5, while a minute not on a five-minute step, such as 7, matches nothing and falls back
     * to index 0, shown as 0.
     */
    private int getPickerMinutesValue(int minute) {
        for (int i = 0; i < minutesValues.length; i++) {
            if (minutesValues[i].equalsIgnoreCase(String.valueOf(minute))) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void onClick(View view) {
        int hour = hourPicker.getValue();
        // The picker value is an index, so it is turned back into minutes through the labels, e.g.
        // index 9 gives 45.
        int minute = Integer.valueOf(minutesValues[minutesPicker.getValue()]);
        // Without a listener the chosen time is dropped but the dialog still closes.
        if (timerPickerSetListener != null) {
            timerPickerSetListener.updateTime(hour, minute);
        }
        dismiss();
    }

    @Override
    public void setTitle(int resId) {
        tvTitle.setText(resId);
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }
}
