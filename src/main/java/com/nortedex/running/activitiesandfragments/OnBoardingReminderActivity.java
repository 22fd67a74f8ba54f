/*
 * Runs the onboarding reminder setup. It shows BasicReminderFragment first and swaps in
 * AdvancedReminderFragment when that fragment calls advancedClicked. On create it either shows the
 * notification-denied alert or requests the notification permission, and it forwards the
 * permission result back to NotificationsPermissions. Set logs a reminder change event and keeps
 * the alarms, while Skip and a confirmed back press cancel them. All three exits go through
 * finishActivity, which marks the reminder screen as shown and opens MainActivity when the
 * onboarding state extra is 0.
 */
package com.nortedex.running.activitiesandfragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.nortedex.running.R;
import com.nortedex.running.managers.RunningAnalyticsManager;
import com.nortedex.running.managers.reminders.Reminders;
import com.nortedex.running.permission.NotificationsPermissions;
import com.nortedex.running.views.EdgeToEdgeHelper;

/**
 * An activity to config reminders
 */
public class OnBoardingReminderActivity extends BaseActivity implements BasicReminderFragment.OnFragmentInteractionListener, View.OnClickListener {

    // consts
    private static final int FRAGMENT_TYPE_BASIC = 1;
    /**
     * Type codes for setSelectedFragment. Any other value yields no fragment and leaves the
     * container unchanged.
     */
    private static final int FRAGMENT_TYPE_ADVANCED = 2;

    /**
     * Read from the EXTRA_OB_STATE extra, or -1 when it is absent. Only 0 makes finishActivity
     * open MainActivity.
     */
    private int obState;

    /**
     * True for 2000 ms after the first back press; a second press within that window exits.
     */
    private boolean isDownPressed;

    /**
     * Created on the thread that builds the activity, so the delayed reset runs on the UI thread
     * alongside onBackPressed.
     */
    private Handler mHandler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reminder);

        Intent intent = getIntent();

        obState = intent.getIntExtra("com.nortedex.running.EXTRA_OB_STATE", -1);

        TextView skip = (TextView) findViewById(R.id.reminder_activity_skip);
        TextView set = (TextView) findViewById(R.id.reminder_activity_set);

        // Always starts with the basic fragment, including after recreation, because the type is
        // fixed here.
        setSelectedFragment(FRAGMENT_TYPE_BASIC);

        set.setOnClickListener(this);
        skip.setOnClickListener(this);

        // Permissions
        if (NotificationsPermissions.shouldShowPermissionDeniedAlert(this)) {
            NotificationsPermissions.showPermissionDeniedAlert(this);
        } else if (NotificationsPermissions.shouldRequestForPermission(this)) {
            NotificationsPermissions.requestForPermission(this);
        }
        EdgeToEdgeHelper.addBottomPaddingApi35(findViewById(R.id.activity_reminders_bottom_container));

    }


    @Override
    public void onBackPressed() {
        if (!isDownPressed) {
            Toast.makeText(this, getString(R.string.press_again_to_exit_reminder), Toast.LENGTH_SHORT).show();
            isDownPressed = true;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isDownPressed = false;
                }
            }, 2000);
        } else {
            // Leaves the same way as Skip, cancelling alarms.
            finishActivity(true);
        }
    }

    // ---------- private methods ---------
    private void setSelectedFragment(int type) {
        Fragment fragment = getFragmentForType(type);
        if (fragment != null) {
            // Skips the transaction while the activity is finishing. The fragment is tagged with
            // its simple class name.
            if (!isFinishing()) {
                getSupportFragmentManager().beginTransaction().replace(R.id.reminder_activity_fragment_container, fragment, fragment.getClass().getSimpleName()).commit();
            }
        }
    }

    private Fragment getFragmentForType(int type) {
        Fragment fragment = null;
        switch (type) {
            case FRAGMENT_TYPE_BASIC:
                fragment = new BasicReminderFragment();
                break;
            case FRAGMENT_TYPE_ADVANCED:
                fragment = AdvancedReminderFragment.newInstance(1);
                break;
        }
        return fragment;
    }

    /**
     * When andCheckAlarms is true, all reminder alarms are cancelled (Skip and back); when false,
     * the user's settings are kept (Set). In both cases the first-time flag is set before finish.
     */
    private void finishActivity(boolean andCheckAlarms) {
        if (andCheckAlarms) {
            Reminders.cancelAlarms(this);
        }

        Reminders.setWasShownFirstTime(true);

        if(obState == 0) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();

    }

    // --------- BasicReminderFragment.OnFragmentInteractionListener ----
    @Override
    public void advancedClicked() {
        setSelectedFragment(FRAGMENT_TYPE_ADVANCED);
    }

    // ----- onClick ------
    @Override
    public void onClick(View v) {
        // Two independent checks; the ids differ, so at most one branch runs per tap.
        if (v.getId() == R.id.reminder_activity_skip) {
            finishActivity(true);
        }
        if (v.getId() == R.id.reminder_activity_set) {
            // Only Set logs the change event, tagged with the OnBoarding source, before the screen
            // closes.
            trackReminderChangeDeepAnalytics();
            finishActivity(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result on so NotificationsPermissions can act on the user's answer.
        NotificationsPermissions.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    private void trackReminderChangeDeepAnalytics() {
        RunningAnalyticsManager.getInstance(this).trackReminderChangeEvent(Reminders.getReminderChangeEventProperties("OnBoarding"));
    }
}
