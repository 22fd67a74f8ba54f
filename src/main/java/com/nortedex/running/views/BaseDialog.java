/*
 * Base dialog that ignores outside taps, hides the platform title divider when present, closes on
 * back through dismiss, and adds its window without focus before letting it take focus.
 */
package com.nortedex.running.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

public class BaseDialog extends Dialog{

    private boolean fullScreenModeEnable = false;

    public BaseDialog(Context context) {
        super(context);
        init();
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        init();
    }

    private void init(){
        if (fullScreenModeEnable){
            // immersive sticky, hide navigation, fullscreen, stable layout
            getWindow().getDecorView().setSystemUiVisibility(4866);
        }
        // Outside taps never close it; back still does, through onBackPressed.
        setCanceledOnTouchOutside(false);

        // The lookup can miss, so the divider is hidden only when found.
        int titleDividerId = getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View titleDivider = findViewById(titleDividerId);
        if (titleDivider != null) {
            titleDivider.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Dismisses instead of taking the default cancel path, so no cancel listener runs and
        // setCancelable(false) does not block back.
        dismiss();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (fullScreenModeEnable && hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(4866);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void show() {
        // The window is added unfocusable. Clearing the flag afterwards changes only the
        // attributes, and updateViewLayout pushes them to the attached decor view so it can take
        // focus again.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        super.show();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.updateViewLayout(getWindow().getDecorView(), getWindow().getAttributes());
    }
}
