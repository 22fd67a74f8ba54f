/*
 * Settings screen that places an AdvancedReminderFragment, created with argument 2, into its
 * container under a toolbar with a back button.
 */
package com.nortedex.running.activitiesandfragments;

import android.os.Bundle;

import com.nortedex.running.R;
import com.nortedex.running.views.EdgeToEdgeHelper;

public class SettingsReminders extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_reminders);
        setNavigationBackButton();

        AdvancedReminderFragment advancedReminderFragment = AdvancedReminderFragment.newInstance(2);

        // The fragment is committed only if it was created and the activity isn't already
        // finishing.
        if (advancedReminderFragment != null && ! isFinishing()) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_reminders_fragment_container, advancedReminderFragment, advancedReminderFragment.getClass().getSimpleName())
                    .commit();
        }
        EdgeToEdgeHelper.addTopPaddingApi35(findViewById(R.id.toolbar));
    }

    @Override
    protected void backPressed() {
        super.backPressed();
        // The base back handling runs first, then the activity closes with the boolean form of
        // finish.
        finish(true);
    }
}
