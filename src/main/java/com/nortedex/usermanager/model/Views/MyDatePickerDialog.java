/*
 * Wraps a DatePickerDialog that is built once in the constructor, so every public method acts on
 * that single mDialog. The date reaches mListener through a custom OK button rather than the
 * platform callback. That button checks the picked day against the maximum date stored by
 * setMaxDate. Dismiss and cancel are both forwarded to one listener.
 */
package com.nortedex.usermanager.model.Views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;

import com.nortedex.usermanager.R;

import java.util.Calendar;

public class MyDatePickerDialog {

    private DatePickerDialog mDialog;
    private Context context;

    private DatePickerDialog.OnDateSetListener mListener;
    private DialogInterface.OnDismissListener mOnDismissListener;

    /**
     * -1 means no maximum is set; isMaxDateOk ignores any value of 0 or below.
     */
    private long mMaxDate = -1;

    public MyDatePickerDialog(Context context, DatePickerDialog.OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        this.context = context;
        this.mListener = listener;
        createContent(year, monthOfYear, dayOfMonth);
    }

    private Context getContext(){
        return context;
    }

    private void createContent(int year, int monthOfYear, int dayOfMonth) {
        // The constructor listener is null here because hasJellyBeanAndAbove returns true, so the
        // OK button below is the only path to mListener.
        final DatePickerDialog picker = new DatePickerDialog(getContext(), R.style.MyDatePicker, getConstructorListener(), year, monthOfYear, dayOfMonth);

        picker.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if(hasJellyBeanAndAbove()) {
            picker.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DatePicker picker2 = picker.getDatePicker();
                    // When the picked day is past the maximum, mListener is not called, but the
                    // dialog still closes.
                    if (isMaxDateOk(picker2)) {
                        mListener.onDateSet(picker2, picker2.getYear(), picker2.getMonth(), picker2.getDayOfMonth());
                    }
                }
            });
            // The empty handler leaves only the button's default dismissal.
            picker.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
        }

        if (hasLollipopAndAbove())
            picker.setCustomTitle(null);

        mDialog = picker;
    }

    private DatePickerDialog.OnDateSetListener getConstructorListener(){
        return hasJellyBeanAndAbove() ? null : mListener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;

        // The same listener is also set as the cancel listener, so back-press or outside-touch
        // cancels reach it through the handler below.
        mDialog.setOnDismissListener(onDismissListener);
        // extra cancel listener
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mOnDismissListener.onDismiss(dialog);
            }
        });
    }

    public void updateDate(int year, int month, int dayOfMonth) {
        mDialog.updateDate(year, month, dayOfMonth);
    }

    public void setCustomTitle(View view) {
        mDialog.setCustomTitle(view);
    }


    public void show() {
        mDialog.show();
    }

    public void setCanceledOnTouchOutside(boolean cancelable) {
        mDialog.setCanceledOnTouchOutside(cancelable);
    }

    /**
     * The limit is set on the picker widget and also kept here, because the OK button validates
     * against mMaxDate itself.
     */
    public void setMaxDate(long maxDate) {
        mDialog.getDatePicker().setMaxDate(maxDate);
        mMaxDate = maxDate;
    }

    private boolean isMaxDateOk(DatePicker picker) {
        if(mMaxDate > 0) {
            // check if max is ok
            Calendar c = Calendar.getInstance();
            // The picked day is taken at 00:00:00 local time, so any maximum later on that same
            // day still accepts it.
            c.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth(), 0, 0, 0);
            if(c.getTimeInMillis() > mMaxDate) {
                return  false;
            }
        }
        return true;
    }

    private static boolean hasJellyBeanAndAbove() {
        return true;
    }

    private static boolean hasLollipopAndAbove() {
        return true;
    }
}
