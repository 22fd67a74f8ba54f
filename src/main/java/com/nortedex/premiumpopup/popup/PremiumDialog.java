package com.nortedex.premiumpopup.popup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;

import com.nortedex.inappslib.IAManager;
import com.nortedex.premiumpopup.R;
import com.nortedex.premiumpopup.delegate.OnFullyLoadedListener;
import com.nortedex.premiumpopup.delegate.OnMessageReceivedListener;
import com.nortedex.premiumpopup.delegate.PremiumPopupDelegate;

import org.json.JSONObject;

/**
 * The paywall as a dialog: a {@link PremiumView} that loads the popup page while hidden, and the
 * dialog that shows it once the page reports it has loaded. Load errors (the page failing or not
 * answering in time) dismiss the dialog and reach the listener given to {@link #load}; so does
 * leaving it (the X button, the page closing itself, a purchase, or back when exit is allowed).
 */
public class PremiumDialog extends Dialog implements OnFullyLoadedListener, DialogInterface.OnCancelListener {

    private final Activity activity;
    private final PremiumView premiumView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnFullyLoadedListener onFullyLoadedListener;
    private boolean killed;

    public PremiumDialog(Activity activity, IAManager.IACallback listener, PremiumPopupDelegate premiumPopupDelegate) {
        super(activity, R.style.Premium_Dialog_WithAnimation);
        this.activity = activity;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        premiumView = new PremiumView(getContext(), listener, premiumPopupDelegate, this);
        setContentView(premiumView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setOnCancelListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Asks the popup logic page whether the popup should show at this position.
     */
    public void shouldShowWithParams(Context context, String position, OnMessageReceivedListener listener, JSONObject jsonElements, boolean isRestricted) {
        premiumView.shouldShowWithParams(context, position, listener, jsonElements, isRestricted);
    }

    /**
     * Loads the popup page named by the logic's answer; the dialog shows once the page has loaded.
     */
    public void load(PopupLogicResponse popupLogicResponse, OnFullyLoadedListener listener, boolean forced) {
        onFullyLoadedListener = listener;
        killed = false;
        // With blockExit the page hides its X button, and back must not close it either.
        setCancelable(!popupLogicResponse.blockExit);
        premiumView.load(popupLogicResponse, this, forced);
    }

    public void kill() {
        killed = true;
        onFullyLoadedListener = null;
        premiumView.kill();
        dismissIfShowing();
    }

    private boolean canShow() {
        return !killed && !activity.isFinishing();
    }

    private void dismissIfShowing() {
        if (isShowing()) {
            dismiss();
        }
    }

    //region OnFullyLoadedListener (from the PremiumView)
    @Override
    public void onFullyLoaded(boolean forced) {
        if (!canShow()) {
            return;
        }
        show();
        if (onFullyLoadedListener != null) {
            onFullyLoadedListener.onFullyLoaded(forced);
        }
    }

    @Override
    public void onError(final int code, final boolean forced) {
        // The page's messages arrive on the web view's own thread; the dialog and the listener
        // work on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onError(code, forced);
                }
            });
            return;
        }
        dismissIfShowing();
        OnFullyLoadedListener listener = onFullyLoadedListener;
        onFullyLoadedListener = null;
        if (listener != null) {
            listener.onError(code, forced);
        }
    }

    @Override
    public void onExit(final boolean fromUser) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onExit(fromUser);
                }
            });
            return;
        }
        dismissIfShowing();
        OnFullyLoadedListener listener = onFullyLoadedListener;
        onFullyLoadedListener = null;
        if (listener != null) {
            listener.onExit(fromUser);
        }
    }
    //endregion

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back pressed: left the same way as the X button.
        premiumView.notifyExit(true);
    }
}
