/*
 * Keeps at most one full-screen spinner in the static current field: show first dismisses any
 * earlier dialog, and dismiss closes the dialog and clears the field.
 */
package com.nortedex.usermanager.model.Views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A spinner over the screen while the profile works (one at a time).
 */
public class AppProgressDialog {

    private static Dialog current;

    public static void show(Context context) {
        dismiss();
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(new ProgressBar(context));
        // The spinner is not cancelable, so the back key cannot remove it and only dismiss closes
        // it.
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        current = dialog;
    }

    public static void dismiss() {
        if (current != null) {
            if (current.isShowing()) {
                current.dismiss();
            }
            current = null;
        }
    }
}
