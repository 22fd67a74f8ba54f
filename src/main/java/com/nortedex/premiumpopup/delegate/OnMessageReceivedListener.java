/*
 * Delivers one decision response. The empty default lets subclasses override onMessage only when
 * they need it.
 */
package com.nortedex.premiumpopup.delegate;

import com.nortedex.premiumpopup.popup.PopupLogicResponse;

public class OnMessageReceivedListener {
    public void onMessage(PopupLogicResponse logicResponse) {}
}
