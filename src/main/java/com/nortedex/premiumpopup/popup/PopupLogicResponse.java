/*
 * Result of one popup decision. PremiumPopupLogic fills it through package-private fields. A fresh
 * instance has a null response and error code 0, which callers receive for "no decision". The
 * constants are the JSON keys and decision values read from the page's messages.
 */
package com.nortedex.premiumpopup.popup;

import android.webkit.URLUtil;

public class PopupLogicResponse {

    static final String BLOCK_EXIT    = "block_exit";
    static final String ERROR    = "error";
    static final String RESPONSE_DONT_SHOW    = "dont_show";
    static final String RESPONSE_SHOW    = "show";
    static final String URL    = "url";

    String response;
    String url;
    boolean blockExit;
    private int errorCode;
    private String errorString;

    /**
     * Both parts must hold. A "show" decision with an empty or malformed url still gives false.
     * For example, response "SHOW" with a valid https url gives true.
     */
    public boolean shouldShow(){
        return (RESPONSE_SHOW.equalsIgnoreCase(response) && URLUtil.isValidUrl(url));
    }

    public String getUrl() {
        return url;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString(){
        return ("response = " + response + ", url = " + url + ", blockExit = " + blockExit +
                ", errorCode = " + errorCode + ", errorString = " + errorString);
    }

    public String getErrorString() {
        return errorString;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
