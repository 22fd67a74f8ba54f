package com.nortedex.running.helpers;

import android.app.Activity;
import android.content.Context;

import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.UserVoice;

/**
 * Help and contact through UserVoice, on the app's UserVoice site.
 */
public class UserVoiceUtils {

    public static void initializeUserVoice(Context context) {
        UserVoice.init(new Config(Constants.USER_VOICE_SITE), context);
    }

    /** Opens the help center (knowledge base and forum). */
    public static void launchUserVoice(Activity activity) {
        initializeUserVoice(activity);
        UserVoice.launchUserVoice(activity);
    }

    /** Opens the contact form. */
    public static void launchContactUs(Activity activity) {
        initializeUserVoice(activity);
        UserVoice.launchContactUs(activity);
    }
}
