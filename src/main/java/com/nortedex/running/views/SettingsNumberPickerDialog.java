/*
 * Lets the user pick the audio cue interval, either as a distance in km or as minutes from fixed
 * lists, depending on AppSettings.getAudioQuesStatus (1 for distance, 2 for time). On construction
 * it reads the stored setting, converts it from metres or milliseconds, and moves the picker to
 * the matching entry. Pressing the set button converts the picked entry back to storage units,
 * writes it to AppSettings, passes the displayed string to the listener and dismisses. The status
 * is read again at each step rather than kept, so display, saving and the listener agree only
 * while it stays the same.
 */
package com.nortedex.running.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.nortedex.running.R;
import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.running.model.AppSettings;
import com.nortedex.sharedutils.Utils;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * A Picker to choose the text-to-speech interval.
 */
public class SettingsNumberPickerDialog extends BaseDialog implements View.OnClickListener{

    /**
     * Distance entries in km; they are parsed as floats both to find the current entry and to
     * save.
     */
    private final String[] distanceValues = {"0.25","0.5","1","2","3","4","5","6","7","8","9","10"};
    /**
     * Time entries in minutes; they are compared as strings to find the current entry and parsed
     * as longs to save.
     */
    private final String[] timeValues = {"5","10","15","20","25","30","35","40","45","50","55","60"};
    private NumberPickerItemSetListener numberPickerItemSetListener;
    private View mView;
    private NumberPicker numberPicker;
    private TextView tvTitle, tvLabel, btnSet;

    public SettingsNumberPickerDialog(Context context, NumberPickerItemSetListener numberPickerItemSetListener) {
        super(context, R.style.myDialog);
        this.numberPickerItemSetListener = numberPickerItemSetListener;
        mView = getLayoutInflater().inflate(R.layout.dialog_number_picker, null);

        setContentView(mView);

        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        tvTitle = (TextView) Utils.findView(mView, R.id.dialog_picker_tv_title);
        numberPicker = (NumberPicker) Utils.findView(mView, R.id.dialog_picker_number_picker);
        tvLabel = (TextView) Utils.findView(mView, R.id.dialog_picker_label);
        btnSet = (TextView) Utils.findView(mView, R.id.dialog_picker_set);
        btnSet.setOnClickListener(this);

        // Recolours the divider before the picker is populated.
        setDividerColor(numberPicker, Utils.getColor(context, R.color.green));
        setupNumberPicker();

        setCanceledOnTouchOutside(true);
    }

    //Find value that the NumberPicker will display
    private int getPickerDistanceValue() {
        //Convert meters to km
        float cueKm = AppSettings.getCueEveryKm() / 1000.0f;

        for (int i = 0; i < distanceValues.length; i++) {
            if (cueKm == Float.valueOf(distanceValues[i])) {
                return i;
            }
        }
        // Should not be in here, but just in case return sensible default
        return 2;
    }

    //Find value that the NumberPicker will display
    private int getPickerTimeValue() {
        //Convert milliseconds to minutes
        int cuePeriodMinutes = (int) TimeUnit.MILLISECONDS.toMinutes(AppSettings.getCueEveryPeriod());

        for (int i = 0; i < timeValues.length; i++) {
            if (timeValues[i].equalsIgnoreCase(String.valueOf(cuePeriodMinutes))) {
                return i;
            }
        }
        // Should not be in here, but just in case return sensible default
        return 0;
    }

    //Get the value that is selected in the NumberPicker
    private String getSelectedValueForDisplay(int value) {
        if (AppSettings.getAudioQuesStatus() == 1) {
            return distanceValues[value];
        }else if (AppSettings.getAudioQuesStatus() == 2){
            return timeValues[value];
        }
        // For any status other than 1 or 2 the display value is "5".
        return "5";
    }

    private Object getSelectedValueForSave(int value) {
        if (AppSettings.getAudioQuesStatus() == 1) {
            return Float.parseFloat(distanceValues[value]);
        }else if (AppSettings.getAudioQuesStatus() == 2){
            // Example: index 2 is "15", which is saved as 900000 ms.
            return TimeUnit.MINUTES.toMillis(Long.parseLong(timeValues[value]));
        }
        // For any other status a String is returned, but saveToSettings writes nothing in that
        // case, so the value is never cast.
        return "5";
    }

    private void saveToSettings(int audioQuesStatus, Object value) {
        //If km option, convert back to meters
        if (audioQuesStatus == 1) {
            // Example: 0.25 km is stored as 250 m. The casts match the types
            // getSelectedValueForSave returns for the same status.
            AppSettings.setCueEveryKm((Float) value * 1000);
        }
        if (audioQuesStatus == 2) {
            AppSettings.setCueEveryPeriod((Long) value);
        }
    }

    /**
     * Swaps the picker's private selection-divider drawable through reflection by finding the
     * declared field named mSelectionDivider. If no field has that name nothing changes, and
     * errors while setting it are printed.
     */
    private void setDividerColor(NumberPicker picker, int color) {
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    pf.set(picker, new ColorDrawable(color));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                // Stops after the first field with that name.
                break;
            }
        }
    }

    private void setupNumberPicker() {
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so
        // values are chosen by scrolling rather than typing.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        //Setup picker with time or kilometre values
        if (AppSettings.getAudioQuesStatus() == 1) {
            // Only the unit label depends on the metric setting; the same distance list is shown
            // in both cases.
            tvLabel.setText( AppSettings.isUnitMetric() ? RunningUtils.getResources().getString(R.string.settings_metric):RunningUtils.getResources().getString(R.string.settings_english));
            numberPicker.setDisplayedValues(distanceValues);
            numberPicker.setMinValue(0);
            numberPicker.setMaxValue(distanceValues.length - 1);
            numberPicker.setValue(getPickerDistanceValue());
        }

        if (AppSettings.getAudioQuesStatus() == 2) {
            tvLabel.setText( RunningUtils.getResources().getString(R.string.history_list_min));
            numberPicker.setDisplayedValues(timeValues);
            numberPicker.setMinValue(0);
            numberPicker.setMaxValue(timeValues.length - 1);
            numberPicker.setValue(getPickerTimeValue());
        }
    }

    @Override
    public void onClick(View view) {
        // The value is saved before the listener runs, so a listener that reads AppSettings sees
        // the new value.
        saveToSettings(AppSettings.getAudioQuesStatus(), getSelectedValueForSave(numberPicker.getValue()));
        // The listener gets the display string, such as "0.5" or "15", not the stored value.
        numberPickerItemSetListener.itemSet(getSelectedValueForDisplay(numberPicker.getValue()));
        dismiss();
    }

    public SettingsNumberPickerDialog setTitleCustom(int titleResID) {
        return setTitleCustom(getContext().getString(titleResID));
    }

    public SettingsNumberPickerDialog setTitleCustom(CharSequence title) {
        tvTitle.setText(title);
        return this;
    }

    public interface NumberPickerItemSetListener {
        /**
         * Called with the selected value for display after it has been saved.
         */
        void itemSet(String value);
    }

}
