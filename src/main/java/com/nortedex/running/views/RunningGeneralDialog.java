/*
 * Builds a reusable dialog with a title, a message and two buttons whose labels, backgrounds and
 * click callbacks callers set through chained setters that return the dialog. The constructor
 * inflates the layout, finds the views and calls handleLayout, which attaches click handlers to
 * both buttons once. These handlers read the callback fields at click time, so setters may run in
 * any order before the user taps. Both buttons call their callback with which set to 0 and then
 * dismiss. The content container's minimum width is set to 80% of the real screen width once it
 * has been laid out.
 */
package com.nortedex.running.views;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.nortedex.running.R;
import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.sharedutils.Utils;

// This class was built for using different dialogs at runtime.
// It holds two buttons which can be customized titles for them and we can give outside class the ability to handle on title clicks.

public class RunningGeneralDialog extends BaseDialog {

    protected RunningTextView tvTitle;
    protected RunningTextView tvMessage;
    private RunningTextView btnPositive;
    private RunningTextView btnNegative;
    private DialogInterface.OnClickListener mOnClickListener; // The listener used by the button pressed.
    private View mView;
    private DialogInterface.OnClickListener bottomButtonClickListener; // The listener used by the button pressed.

    public RunningGeneralDialog(Context context) {
        super(context, R.style.myDialog);
        mView = getLayoutInflater().inflate(R.layout.dialog_general, null);
        setContentView(mView);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        tvTitle = (RunningTextView) Utils.findView(mView, R.id.tv_general_dialog_title);
        tvMessage = (RunningTextView) Utils.findView(mView, R.id.tv_general_dialog_message);
        btnNegative = (RunningTextView) Utils.findView(mView, R.id.b_general_dialog_negative);
        btnPositive = (RunningTextView) Utils.findView(mView, R.id.b_general_dialog_positive);
        handleLayout();
    }

    /**
     * Swaps only the positive button's background for the red drawable; its label and callback are
     * unchanged.
     */
    public RunningGeneralDialog setRedPositiveButton() {
        Drawable drawable = Utils.getDrawable(getContext(), R.drawable.general_dialog_btn_red);
        btnPositive.setBackground(drawable);
        return this;
    }

    public RunningGeneralDialog setGreenNegativeButton() {
        Drawable drawable = Utils.getDrawable(getContext(), R.drawable.general_dialog_btn_green);
        btnNegative.setBackground(drawable);
        return this;
    }


    public RunningGeneralDialog setTitleCustom(CharSequence title) {
        tvTitle.setText(title);
        return this;
    }

    /**
     * Resolves the resource id to a string and delegates to the CharSequence overload.
     */
    public RunningGeneralDialog setTitleCustom(int strTitleResId) {
        return setTitleCustom(getContext().getString(strTitleResId));
    }


    public RunningGeneralDialog setMessage(String msg) {
        tvMessage.setText(msg);
        return this;
    }

    public RunningGeneralDialog setMessage(int msgResId) {
        return setMessage(getContext().getString(msgResId));
    }

    public RunningGeneralDialog setOnClickListener(int lbl, DialogInterface.OnClickListener onClickListener) {
        return setOnClickListener(getContext().getString(lbl), onClickListener);
    }

    /**
     * Sets both the positive button's label and the callback its click handler calls; with a null
     * callback a tap only closes the dialog.
     */
    public RunningGeneralDialog setOnClickListener(String lbl, DialogInterface.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
        btnPositive.setText(lbl);
        return this;
    }

    private void init() {
        // Reads mOnClickListener when clicked rather than when attached, so a callback set later
        // through setOnClickListener is still used.
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnClickListener != null) {
                    mOnClickListener.onClick(RunningGeneralDialog.this, 0);
                }
                dismiss();
            }
        });
    }

    /**
     * This method is returned the {@link RunningGeneralDialog} in order to be able to use a builder pattern.
     */
    public RunningGeneralDialog hideCancelButton() {
        // Removes the click handler and hides both the button and its parent; the cast requires
        // that parent to be a FrameLayout.
        btnNegative.setOnClickListener(null);
        ((FrameLayout) btnNegative.getParent()).setVisibility(View.GONE);
        btnNegative.setVisibility(View.GONE);
        return this;
    }

    /**
     * Runs once from the constructor: wires the negative button, then the positive one through
     * init, then sizes the container.
     */
    private void handleLayout() {
        // set button left layout String and click listener
        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bottomButtonClickListener != null) {
                    bottomButtonClickListener.onClick(RunningGeneralDialog.this, 0);
                }
                dismiss();
            }
        });
        init();
        // For width set to minimum 80%
        tryToSetMinimumWidth();
    }


    /**
     * Sets the negative button's callback and label together; the handler wired in handleLayout
     * calls it with which 0 before dismissing.
     */
    public RunningGeneralDialog setBottomButtonClickListener(DialogInterface.OnClickListener bottomButtonClickListener, String title) {
        this.bottomButtonClickListener = bottomButtonClickListener;
        btnNegative.setText(title);

        return this;
    }

    public RunningGeneralDialog setCancelableOnTouchOutside(boolean cancelableOnTouchOutside) {
        setCanceledOnTouchOutside(cancelableOnTouchOutside);
        return this;
    }

    /**
     * Set as header container minimum width the 80% of the given width from real screen size.
     */
    private void tryToSetMinimumWidth() {
        final LinearLayout container = (LinearLayout) Utils.findView(mView, R.id.ll_general_dialog_layout_container);
        // Before the first layout pass the container width is 0, so the width is applied from a
        // global layout listener that removes itself on its first call and so runs only once.
        if (container.getWidth() > 0) {
            setMinimumWidth(container);
        } else {
            ViewTreeObserver vto = container.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewTreeObserver obs = container.getViewTreeObserver();
                    obs.removeOnGlobalLayoutListener(this);
                    setMinimumWidth(container);
                }
            });
        }
    }

    private void setMinimumWidth(LinearLayout container) {
        // Takes the first element of the real screen size: a 1080 px screen gives a minimum width
        // of 864 px, with any fraction truncated by the cast.
        int realScreen = RunningUtils.getRealScreenSize()[0];
        container.setMinimumWidth((int) (realScreen * 0.8));
    }
}
