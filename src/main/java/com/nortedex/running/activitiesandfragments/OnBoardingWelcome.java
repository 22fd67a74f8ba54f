/*
 * Welcome screen at the start of onboarding. shouldShowOnAppLaunch decides whether launch should
 * come here, and the button opens OnBoardingActivity, tagged with this screen as its origin.
 */
package com.nortedex.running.activitiesandfragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.nortedex.running.R;
import com.nortedex.sharedutils.version.VersionTracking;

/**
 * On Boarding Welcome Screen
 */
public class OnBoardingWelcome extends BaseActivity {


    public static boolean shouldShowOnAppLaunch() {
        // True only when onboarding hasn't been shown yet and VersionTracking reports no lower
        // version for 692.
        return !OnBoardingActivity.wasShown() && !VersionTracking.getInstance().isLowerVersionAvailable(692);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackCanExitApp();
        setContentView(R.layout.activity_on_boarding_welcome);
    }

    /**
     * Lets go - go to OB activity.
     *
     * @param view the clicked view.
     */
    public void OnOBLetsGoClick(View view) {

        Intent intent = new Intent(this, OnBoardingActivity.class);
        intent.putExtra("com.nortedex.running.EXTRA_SCREEN_ORIGIN", "Welcome Screen");
        startActivity(intent);

        // Finishing here means back from onboarding doesn't return to this screen.
        finish();

    }
}
