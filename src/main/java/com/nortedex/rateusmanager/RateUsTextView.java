/*
 * Auto-fitting text view that applies the rate-us popup font from the manager's helper in every
 * constructor.
 */
package com.nortedex.rateusmanager;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import me.grantland.widget.AutofitTextView;

public class RateUsTextView extends AutofitTextView {

    public RateUsTextView(Context context) {
        super(context);
        this.setTypeface(getFont());
    }

    public RateUsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setTypeface(getFont());
    }

    public RateUsTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setTypeface(getFont());
    }

    /**
     * Reads the singleton, so RateUsManager.init must run before this view is created.
     */
    private Typeface getFont() {
        return RateUsManager.sharedInstance().mHelper.getRateUsPopupFont(getContext());
    }
}
