/*
 * Shows a two-wheel picker for either height (position 3) or weight (position 2) and reports the
 * chosen value through OnPickerSetValueListener when OK is pressed. The constructor sets up the
 * pickers for the starting unit from the existing value with one of the four set* methods. It then
 * attaches radio listeners that call setNumberPickerValue, which rebuilds the ranges for the other
 * unit and converts the current selection with the private calculate* helpers. The small
 * index/value mappers translate between picker indices and feet, inches or the 0/5 half-step code.
 */
package com.nortedex.usermanager.model.Views;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nortedex.usermanager.R;
import com.nortedex.usermanager.model.UserManagerUtils;

public class PickerDialog extends Dialog
{
    /**
     * Holds whole units (cm, kg or lbs), or an index into heightFoot for English height.
     */
    private NumberPicker npLeft;
    /**
     * Holds an index into andHalf (0 = .0, 1 = .5), or an index into heightInch for English
     * height.
     */
    private NumberPicker npRight;
    private TextView btnOk;
    private TextView btnCancel;
    private RadioButton radioMetric;
    private RadioButton radioEnglish;
    /**
     * Updated by the radio listeners; the OK handler reads the radio buttons instead of this
     * field.
     */
    private boolean isMetric;
    private int mPosition;
    private double mExistingValue;
    private OnPickerSetValueListener mListener;
    /**
     * Display labels only; the numeric meaning of each index comes from the getValueByIndex* and
     * getIndexByValue* mappers below.
     */
    private String[] andHalf;
    private String[] heightFoot;
    private String[] heightInch;

    /**
     * existingValue is read as centimetres for height and kilograms for weight, and 0 means no
     * value, so the default picker position is kept.
     */
    PickerDialog(Activity activity, int position, boolean isMetric, double existingValue)
    {
        super(activity, R.style.Theme_Dialog_WithAnimation);
        andHalf = getContext().getResources().getStringArray(R.array.picker_and_half);
        heightFoot = getContext().getResources().getStringArray(R.array.picker_height_foot);
        heightInch = getContext().getResources().getStringArray(R.array.picker_height_inch);
        mPosition = position;
        this.isMetric = isMetric;
        mExistingValue = existingValue;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View dialogView = layoutInflater.inflate(R.layout.profile_picker, null);

        npLeft = dialogView.findViewById(R.id.picker_dialog_np_left);
        npRight = dialogView.findViewById(R.id.picker_dialog_np_right);
        btnOk = dialogView.findViewById(R.id.picker_dialog_btn_ok);
        btnCancel = dialogView.findViewById(R.id.picker_dialog_btn_cancel);
        radioMetric = dialogView.findViewById(R.id.picker_dialog_radio_button_metric);
        radioEnglish = dialogView.findViewById(R.id.picker_dialog_radio_button_english);
        // Both radios are cleared and one is checked before any change listener is attached, so
        // setting the starting unit does not trigger a conversion.
        radioMetric.setChecked(false);
        radioEnglish.setChecked(false);
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so
        // values change only by scrolling.
        npLeft.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        npRight.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        if(isMetric)
            radioMetric.setChecked(true);
        else
            radioEnglish.setChecked(true);

        // position 3 is the height picker, position 2 the weight picker
        switch(mPosition)
        {
            case 3:
            {
                if (isMetric)
                {
                    // Any displayed-value labels are cleared before the set* method installs the
                    // new range and its labels.
                    npLeft.setDisplayedValues(null);
                    npRight.setDisplayedValues(null);

                    setMetricHeight(existingValue, true);
                }

                else
                {
                    npLeft.setDisplayedValues(null);
                    npRight.setDisplayedValues(null);

                    setEnglishHeight(existingValue, true);
                }

                // Moving to metric height reads feet and inches from the current indices, e.g.
                // index 2 and index 4 give 5 ft 4 in, and then converts them to 162.5 cm.
                radioMetric.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        if(isChecked)
                        {
                            PickerDialog.this.isMetric = true;

                            setNumberPickerValue(npLeft, npRight, getValueByIndexForFoot(npLeft.getValue()), getValueByIndexForInches(npRight.getValue()),
                                    mPosition, PickerDialog.this.isMetric);
                        }
                    }
                });

                // Moving to English height treats the left value as centimetres and maps the right
                // index to 0 or 5 so calculateCmToFoot can add the half centimetre.
                radioEnglish.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        if(isChecked)
                        {
                            PickerDialog.this.isMetric = false;
                            setNumberPickerValue(npLeft, npRight, npLeft.getValue(), getValueByIndexForPoints(npRight.getValue()),
                                    mPosition, PickerDialog.this.isMetric);
                        }
                    }
                });
                break;
            }

            case 2:
            {
                if(isMetric)
                {
                    npLeft.setDisplayedValues(null);
                    npRight.setDisplayedValues(null);

                    setMetricWeight(existingValue, true);
                }
                else
                {
                    npLeft.setDisplayedValues(null);
                    npRight.setDisplayedValues(null);

                    setEnglishWeight(existingValue, true);
                }

                // The left value is pounds here and the right half-step is passed as 0 or 5;
                // calculateLbsToKg turns them into kilograms.
                radioMetric.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        if(isChecked)
                        {
                            PickerDialog.this.isMetric = true;
                            setNumberPickerValue(npLeft, npRight, npLeft.getValue(), getValueByIndexForPoints(npRight.getValue()),
                                    mPosition, PickerDialog.this.isMetric);
                        }
                    }
                });

                // The left value is kilograms here; calculateKgToLbs turns it into pounds with
                // half-pound precision.
                radioEnglish.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        if(isChecked)
                        {
                            PickerDialog.this.isMetric = false;
                            setNumberPickerValue(npLeft, npRight, npLeft.getValue(), getValueByIndexForPoints(npRight.getValue()),
                                    mPosition, PickerDialog.this.isMetric);
                        }
                    }
                });

                break;
            }
        }
        // If the position is neither 2 nor 3, no ranges or radio listeners are set up, and OK only
        // dismisses.
        this.setContentView(dialogView);

        // The dialog wraps its content and dims the activity behind it. Touching outside does not
        // cancel it, so only Cancel or OK closes it.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(layoutParams);
        layoutParams.dimAmount = 0.7f;
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setCanceledOnTouchOutside(false);

        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        // mListener is called without a null check, so setOnSetValueListener must be called before
        // the user can press OK.
        btnOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                switch(mPosition)
                {
                    case 3:
                    {
                        // English height passes feet and inches as whole and fraction, and
                        // UserManagerUtils supplies the centimetre result.
                        if (radioEnglish.isChecked())
                        {
                            int realFoot = getValueByIndexForFoot(npLeft.getValue());
                            int realInch = getValueByIndexForInches(npRight.getValue());
                            double result = UserManagerUtils.calculateFootToCm(realFoot, realInch, false);
                            mListener.notifyCallback(realFoot, realInch, false, result);
                        }
                        else
                        {
                            // Metric height sends a fraction of 0 or 5, and the result adds 0.5
                            // for 5, e.g. 172 with index 1 gives 172.5 cm.
                            int whole = npLeft.getValue();
                            int fractional = getValueByIndexForPoints(npRight.getValue());

                            double result = whole + getValueByIndexForPointsForParse(fractional);

                            mListener.notifyCallback(whole, fractional, true, result);
                        }
                        break;
                    }

                    case 2:
                    {
                        if(radioEnglish.isChecked())
                        {
                            // English weight reports the picked pounds as whole and fraction but
                            // the result in kilograms, e.g. 165 and a half gives 165.5 lbs
                            // converted by UserManagerUtils.
                            int whole = npLeft.getValue();
                            int fractional = getValueByIndexForPoints(npRight.getValue());

                            double result = whole + getValueByIndexForPointsForParse(fractional);

                            double calculatedResult = UserManagerUtils.calculateLbsToKg(result, false);
                            mListener.notifyCallback(whole, fractional, false, calculatedResult);
                        }
                        else
                        {
                            // Metric weight reports kilograms directly, e.g. 80 with index 1 gives
                            // 80.5.
                            int whole = npLeft.getValue();
                            int fractional = getValueByIndexForPoints(npRight.getValue());

                            double result = whole + getValueByIndexForPointsForParse(fractional);

                            mListener.notifyCallback(whole, fractional, true, result);
                        }

                        break;
                    }
                }

                // The dialog closes only after the listener has been notified; Cancel closes it
                // without any callback.
                dismiss();
            }
        });
    }

    /**
     * The ranges follow the label array lengths. The default is index 2, which
     * getValueByIndexForFoot maps to 5 ft, and inch index 4. A nonzero existing value is converted
     * from centimetres and its first element is taken as feet, its second as inches.
     */
    private void setEnglishHeight(double existingValue, boolean needToSetExisting)
    {
        npLeft.setMinValue(0);
        npLeft.setMaxValue(heightFoot.length-1);
        npLeft.setDisplayedValues(heightFoot);
        npLeft.setValue(2);

        npRight.setMinValue(0);
        npRight.setMaxValue(heightInch.length-1);
        npRight.setDisplayedValues(heightInch);
        npRight.setValue(4);

        if(needToSetExisting && existingValue != 0)
        {
            int[] valuesArray = UserManagerUtils.calculateCmToFoot(existingValue);
            npLeft.setValue(getIndexByValueForFoot(valuesArray[0]));
            npRight.setValue(valuesArray[1]);
        }
    }

    /**
     * The range is 110 to 243 cm with a default of 160. An existing value such as 172.5 sets the
     * left wheel to 172 and the right wheel to index 1.
     */
    private void setMetricHeight(double existingValue, boolean needToSetExisting)
    {
        npLeft.setMinValue(110);
        npLeft.setMaxValue(243);
        npLeft.setValue(160);

        npRight.setMinValue(0);
        npRight.setMaxValue(1);
        npRight.setDisplayedValues(andHalf);

        if(needToSetExisting && existingValue != 0)
        {
            npLeft.setValue((int)existingValue);
            npRight.setValue(getIndexByValueForPoints(getFractional(existingValue)));
        }
    }

    /**
     * The range is 44 to 400 lbs with a default of 165. The existing kilogram value is converted
     * to pounds once for the whole part and again for its half step.
     */
    private void setEnglishWeight(double existingValue, boolean needToSetExisting)
    {
        npLeft.setMinValue(44);
        npLeft.setMaxValue(400);
        npLeft.setValue(165);

        npRight.setMinValue(0);
        npRight.setMaxValue(1);
        npRight.setDisplayedValues(andHalf);

        if(needToSetExisting && existingValue != 0)
        {
            npLeft.setValue((int)UserManagerUtils.calculateKgToLbs(existingValue, true));
            npRight.setValue(getIndexByValueForPoints(getFractional(UserManagerUtils.calculateKgToLbs(existingValue, true))));
        }
    }

    /**
     * The range is 20 to 181 kg with a default of 80. The right wheel offers only .0 and .5.
     */
    private void setMetricWeight(double existingValue, boolean needToSetExisting)
    {
        npLeft.setMinValue(20);
        npLeft.setMaxValue(181);
        npLeft.setValue(80);

        npRight.setMinValue(0);
        npRight.setMaxValue(1);
        npRight.setDisplayedValues(andHalf);

        if(needToSetExisting && existingValue != 0)
        {
            npLeft.setValue((int)existingValue);
            npRight.setValue(getIndexByValueForPoints(getFractional(existingValue)));
        }
    }

    void setOnSetValueListener(OnPickerSetValueListener listener)
    {
        mListener = listener;
    }

    /**
     * fraction is 0 or 5 for half steps, or inches for English height. result is centimetres for
     * height and kilograms for weight.
     */
    public interface OnPickerSetValueListener
    {
        void notifyCallback(int whole, int fraction, boolean isMetric, double result);
    }

    /**
     * The set* call resets ranges and labels with needToSetExisting false, so only their defaults
     * are applied. The converted values computed here are written last and override those
     * defaults. value is the current left reading and secondValue is inches or the 0/5 half-step
     * code, depending on the branch.
     */
    private void setNumberPickerValue(NumberPicker npLeft, NumberPicker npRight, double value, double secondValue, int position, boolean isMetric)
    {
        int npLeftValue = 0;
        int npRightValue = 0;

        switch (position)
        {
            case 3:
            {
                if(isMetric)
                {
                    npLeft.setDisplayedValues(null);
                    npRight.setDisplayedValues(null);

                    setMetricHeight(0, false);

                    npLeftValue = (int)calculateFootToCm(value, secondValue);
                    npRightValue = getIndexByValueForPoints(getFractional(calculateFootToCm(value, secondValue)));
                }
                else
                {
                    npLeft.setDisplayedValues(null);
                    npRight.setDisplayedValues(null);

                    setEnglishHeight(0, false);

                    int[] valuesArray = calculateCmToFoot(value, secondValue);
                    npLeftValue = getIndexByValueForFoot(valuesArray[0]);
                    npRightValue = valuesArray[1];
                }

                break;
            }

            case 2:
            {
                if(isMetric)
                {
                    setMetricWeight(0, false);

                    npLeftValue = (int)calculateLbsToKg(value, secondValue);
                    npRightValue = getIndexByValueForPoints(getFractional(calculateLbsToKg(value, secondValue)));
                }
                else
                {
                    setEnglishWeight(0, false);

                    npLeftValue = (int)calculateKgToLbs(value, secondValue);
                    npRightValue = getIndexByValueForPoints(getFractional(calculateKgToLbs(value, secondValue)));
                }

                break;
            }
        }

        npLeft.setValue(npLeftValue);
        npRight.setValue(npRightValue);
    }

    /**
     * A fractional of 5 adds half a centimetre before rounding to whole inches. For example, 170
     * cm with 5 gives 170.5 / 2.54 = 67.13, which rounds to 67 in, or 5 ft 7 in. Feet are capped
     * at 8, and inches cannot exceed 11 after the modulo.
     */
    private int[] calculateCmToFoot(double heightInCm, double fractional)
    {
        if(fractional == 5)
        {
            heightInCm += 0.5;
        }

        int inches = (int) Math.round(heightInCm / 2.54);
        int foot = inches / 12;
        inches %= 12;

        if(foot > 8)
            foot = 8;

        if(inches > 11)
            inches = 11;

        return new int[]{foot, inches};
    }

    /**
     * The result is rounded to the nearest half centimetre and clamped to 110..243. For example, 5
     * ft 4 in gives 152.4 + 10.16 = 162.56, doubled to 325.12, rounded to 325, then halved to
     * 162.5.
     */
    private double calculateFootToCm(double foot, double inches)
    {
        double cm = (Math.round((foot * 30.48 + inches * 2.54) * 2)) / 2f;

        // keep the result inside the metric picker's range
        if(cm > 243)
            return 243;

        if(cm < 110)
            return 110;

        return cm;
    }

    /**
     * A fractional of 5 adds half a kilogram, and the result is rounded to the nearest half pound.
     * For example, 80 kg gives 352.74 after doubling, which rounds to 353 and halves to 176.5 lbs.
     */
    private double calculateKgToLbs(double whole, double fractional)
    {
        double w;

        if(fractional == 5)
            w = Math.round((whole+0.5) * 2.20462 * 2);
        else
            w = Math.round(whole * 2.20462 * 2);

        return w / 2f;
    }

    /**
     * The result is rounded to the nearest half kilogram. For example, 165 lbs gives 149.69 after
     * doubling, which rounds to 150 and halves to 75.0 kg.
     */
    private double calculateLbsToKg(double whole, double fractional)
    {
        double w;

        if(fractional == 5)
            w = Math.round((whole+0.5) * 0.453592 * 2);
        else
            w = Math.round(whole * 0.453592 * 2);

        return w / 2f;
    }

    /**
     * Returns 5 when the fractional part is exactly .5 and 0 otherwise. For example, 172.5 % 1 *
     * 10 = 5, while 172.3 gives 0.
     */
    private int getFractional(double data)
    {
        int fractional = 0;

        double frac = data % 1 * 10;

        if(frac == 0)
        {
            fractional = 0;
        }
        else if(frac == 5)
        {
            fractional = 5;
        }

        return fractional;
    }

    /**
     * Indices 0 to 11 map to the same inch count, and any other index gives 0.
     */
    private int getValueByIndexForInches(int index)
    {
        int value = 0;

        switch (index)
        {
            case 0:
                value = 0;
                break;

            case 1:
                value = 1;
                break;

            case 2:
                value = 2;
                break;

            case 3:
                value = 3;
                break;

            case 4:
                value = 4;
                break;

            case 5:
                value = 5;
                break;

            case 6:
                value = 6;
                break;

            case 7:
                value = 7;
                break;

            case 8:
                value = 8;
                break;

            case 9:
                value = 9;
                break;

            case 10:
                value = 10;
                break;

            case 11:
                value = 11;
                break;
        }

        return value;
    }

    /**
     * Indices 0 to 5 map to 3 to 8 feet, and any other index gives 0.
     */
    private int getValueByIndexForFoot(int index)
    {
        int value = 0;

        switch (index)
        {
            case 0:
                value = 3;
                break;

            case 1:
                value = 4;
                break;

            case 2:
                value = 5;
                break;

            case 3:
                value = 6;
                break;

            case 4:
                value = 7;
                break;

            case 5:
                value = 8;
                break;
        }

        return value;
    }

    /**
     * Maps the half-step wheel index to the 0/5 code used throughout this class.
     */
    private int getValueByIndexForPoints(int index)
    {
        if (index == 0)
            return 0;
        else if(index == 1)
            return 5;

        return 0;
    }

    /**
     * Turns the 0/5 code, not a wheel index, into the 0.0 or 0.5 amount added to the whole part.
     */
    private double getValueByIndexForPointsForParse(int index)
    {
        if (index == 0)
            return 0;
        else if(index == 5)
            return 0.5;

        return 0;
    }

    /**
     * The inverse of getValueByIndexForPoints; any code other than 5 selects index 0.
     */
    private int getIndexByValueForPoints(int value)
    {
        if (value == 0)
            return 0;
        else if(value == 5)
            return 1;

        return 0;
    }

    /**
     * The inverse of getValueByIndexForFoot; feet outside 3 to 8 fall back to index 0, which is 3
     * ft.
     */
    private int getIndexByValueForFoot(int value)
    {
        int index = 0;

        switch (value)
        {
            case 3:
                index = 0;
                break;

            case 4:
                index = 1;
                break;

            case 5:
                index = 2;
                break;

            case 6:
                index = 3;
                break;

            case 7:
                index = 4;
                break;

            case 8:
                index = 5;
                break;
        }

        return index;
    }
}
