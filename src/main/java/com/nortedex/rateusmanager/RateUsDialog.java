/*
 * Rate-us dialog with rate, feedback and close buttons. Each press, and the back key, is reported
 * to a registered callback as a fixed string identifier, and the dialog then dismisses itself
 * shortly afterwards.
 */
package com.nortedex.rateusmanager;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class RateUsDialog extends Dialog implements View.OnClickListener {

    private RateUsCallback callback;

    public RateUsDialog(Context context) {
        super(context, R.style.RatePopUpStyle);
        setContentView(R.layout.layout);

        LinearLayout btnRate = (LinearLayout) findViewById(R.id.btn_rate);
        LinearLayout btnFeedback = (LinearLayout) findViewById(R.id.btn_feedback);
        ImageView btnClose = (ImageView) findViewById(R.id.btn_close);

        btnClose.setOnClickListener(this);
        btnRate.setOnClickListener(this);
        btnFeedback.setOnClickListener(this);
    }

    /**
     * Must be set before any button or back press, because buttonClicked calls the callback
     * without a null check.
     */
    void setRateUsCallback(RateUsCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Button ids are looked up by resource name at run time and compared with the clicked
        // view's id.
        if (id == getRecourseID("btn_rate")) {
            buttonClicked("rateUsGiveRatingButton");
        } else if (id == getRecourseID("btn_feedback")) {
            buttonClicked("rateUsGiveFeedback");
        } else if (id == getRecourseID("btn_close")) {
            buttonClicked("rateUsDontShowButton");
        }
    }

    private void buttonClicked(String buttonCode) {
        callback.buttonWithIdentifierClicked(this, buttonCode);
        // The callback runs first, and dismissal follows 200 ms later on the thread that created
        // the Handler.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 200);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // A back press is reported as the close button.
        buttonClicked("rateUsDontShowButton");
    }

    private int getRecourseID(String name) {
        return getContext().getResources().getIdentifier(name, "id", getContext().getPackageName());
    }
}
