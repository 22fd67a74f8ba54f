/*
 * Stand-in for UserVoice's com.uservoice.uservoicesdk.UserVoice (the UserVoice SDK is not served here,
 * and its help portal lives on UserVoice's servers): init keeps the site, and both the portal and the
 * contact entry open the stand-in contact form, ContactActivity.
 */
package com.uservoice.uservoicesdk;

import android.content.Context;
import android.content.Intent;

import com.uservoice.uservoicesdk.activity.ContactActivity;

public class UserVoice {

    private static Config config;

    private UserVoice() {
    }

    public static void init(Config newConfig, Context context) {
        config = newConfig;
    }

    public static Config getConfig() {
        return config;
    }

    public static void launchUserVoice(Context context) {
        launchContactUs(context);
    }

    public static void launchContactUs(Context context) {
        context.startActivity(new Intent(context, ContactActivity.class));
    }
}
