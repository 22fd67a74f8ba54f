/*
 * A WebView subclass whose only addition is a public way to read the full scrollable height of its
 * content.
 */
package com.nortedex.premiumpopup.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class PremiumPopupWebView extends WebView {
    public PremiumPopupWebView(final Context context) {
        super(context);
    }

    public PremiumPopupWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public PremiumPopupWebView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public PremiumPopupWebView(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * computeVerticalScrollRange is protected in View, so this wrapper lets code outside the class
     * compare the content height with the visible height.
     */
    public int getVerticalScrollRange() {
        return computeVerticalScrollRange();
    }
}
