/*
 * Base of the app's activities: an AppCompatActivity with the toolbar helpers the screens share.
 * The toolbar is the layout's R.id.toolbar; a title goes into its own R.id.tv_toolbar_title view
 * when the layout has one. The toolbar back icon and the system Back both end in backPressed(),
 * which subclasses override; a root screen (setBackCanExitApp) leaves the app on Back.
 */
package com.nortedex.running.activitiesandfragments;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.nortedex.running.R;

public class BaseActivity extends AppCompatActivity {

    private boolean backCanExitApp;
    private boolean inBackPressed;

    public Context getContext() {
        return this;
    }

    public Toolbar getToolbar() {
        return findViewById(R.id.toolbar);
    }

    /**
     * Back on this screen leaves the app instead of going back to an earlier screen.
     */
    public void setBackCanExitApp() {
        backCanExitApp = true;
    }

    public void setNavigationBackButton() {
        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.settings_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backPressed();
                }
            });
        }
    }

    public void removeNavigationBackButton() {
        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(null);
            toolbar.setNavigationOnClickListener(null);
        }
    }

    /**
     * Common back handling of the toolbar icon and the system Back.
     */
    protected void backPressed() {
        if (backCanExitApp) {
            finishAffinity();
        } else {
            finish(true);
        }
    }

    @Override
    public void onBackPressed() {
        // A subclass's backPressed may come back here (e.g. by calling onBackPressed): then the
        // default behaviour runs instead of looping.
        if (inBackPressed) {
            super.onBackPressed();
            return;
        }
        inBackPressed = true;
        try {
            backPressed();
        } finally {
            inBackPressed = false;
        }
    }

    /**
     * Ends the screen; animated uses the default slide-out transition, otherwise the caller may set
     * its own.
     */
    public void finish(boolean animated) {
        finish();
        if (animated) {
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            View titleView = toolbar.findViewById(R.id.tv_toolbar_title);
            if (titleView instanceof TextView) {
                ((TextView) titleView).setText(title);
            } else {
                toolbar.setTitle(title);
            }
        }
    }
}
