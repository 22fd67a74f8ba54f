/*
 * Robolectric tests that run the app from launch into its billing, analytics, rating prompt,
 * feedback form, remote configuration and banner-ad code, and check the visible outcome of each.
 * Each test starts from AppLaunch.freshProcess in setUp. Most tests then mark onboarding as done
 * with launchedBefore, and the rating and banner tests also seed three past runs with threeRuns so
 * that History has rows. The rating tests reach the prompt through leaveHistory, repeated as many
 * times as the helper's ramp-up count. Before a button is pressed they drain the queue of started
 * activities, so the next started intent is the one that button caused.
 */
package com.nortedex.running;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.graphics.Typeface;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.anjlab.android.iab.v3.Constants;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.android.gms.ads.AdView;
import com.nortedex.inappslib.IAManager;
import com.nortedex.rateusmanager.RateUsTextView;
import com.nortedex.running.activitiesandfragments.HistoryFragment;
import com.nortedex.running.activitiesandfragments.MainActivity;
import com.nortedex.running.activitiesandfragments.OnBoardingWelcome;
import com.nortedex.running.helpers.RunningRateUsManagerHelper;
import com.nortedex.running.managers.LocalActivityManager;
import com.nortedex.running.managers.LocalIAManager;
import com.nortedex.running.tabbar.BottomNavigation;
import com.nortedex.running.views.RunningRateUsDialog;
import com.uservoice.uservoicesdk.activity.ContactActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The maker's libraries as the app uses them: billing, analytics, rate us, remote configuration
 * and ads.
 */
@RunWith(RobolectricTestRunner.class)
public class MakerLibrariesTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. The long literal keeps the
     * product, and multiples such as i * DAY with an int i, in long arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Before
    public void setUp() {
        // Runs before every test, so each test begins from what AppLaunch.freshProcess sets up
        // rather than from the previous test's launch.
        AppLaunch.freshProcess();
    }

    /**
     * Writes a history of three runs with ids h1, h2 and h3, started one, two and three days
     * before now; the other run values are the same for all three. The JSON array is built by hand
     * with a comma before every element but the first, so i = 1..3 gives "[r1,r2,r3]".
     */
    private static void threeRuns() {
        long now = System.currentTimeMillis();
        StringBuilder runs = new StringBuilder("[");
        for (int i = 1; i <= 3; i++) {
            runs.append(i > 1 ? "," : "").append(LaunchAndTabsTest.run("h" + i, now - i * DAY, 1_200_000, 3000, 200));
        }
        AppLaunch.writeHistory(runs.append("]").toString());
    }

    /**
     * Makes the next launch look like a returning user's: onboarding is marked as shown and the
     * install event is flagged as already tracked in the app's shared preferences. commit writes
     * synchronously, so the flag is stored before the launch that follows reads it.
     */
    private static void launchedBefore() {
        AppLaunch.onboardingShown();
        AppLaunch.app().getSharedPreferences("fitness22.running.shared_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("app_install_event_tracked", true).commit();
    }

    @Test
    public void freshInstallIsNotPremium_andAPurchaseWithoutTheStoreStaysUnpaid() {
        // the splash hands over only once billing has reported its start
        Activity welcome = AppLaunch.launch();
        assertTrue(welcome instanceof OnBoardingWelcome);
        assertFalse(LocalIAManager._isPremium());

        // A one-element array lets the anonymous callback store the error code, since it can only
        // capture an effectively final local. The slot keeps 0 if onBillingError is never called,
        // and the assertEquals below then reports that.
        final int[] billingError = {0};
        LocalIAManager.getInstance().makePurchase(welcome, "1y.sub.run.20", true, new IAManager.IACallback() {
            @Override
            public void onPurchaseItem(TransactionDetails details) {
                throw new AssertionError("a purchase went through without the store");
            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {
                billingError[0] = errorCode;
            }
        });
        // With no store to talk to, the purchase must end in the failed-to-initialize error and
        // grant nothing: the user is not premium and has no active subscription.
        assertEquals(Constants.BILLING_ERROR_FAILED_TO_INITIALIZE_PURCHASE, billingError[0]);
        assertFalse(LocalIAManager._isPremium());
        assertTrue(LocalIAManager.getInstance().listActiveSubscription().isEmpty());
    }

    @Test
    public void launchEventReachesAnalyticsWithTheUserId() {
        launchedBefore();
        Activity main = AppLaunch.launch();
        // Only AnalyticsManager log lines that begin with this prefix count as the launch event.
        // The prefix carries the analytics id that the activity manager gives this activity.
        String sent = "App Launch (user " + LocalActivityManager.getInstance().getUserUniqueAnalyticsIdentifier(main) + "): ";

        // the launch parameters wait for the store list (about 5 s when the store is not there)
        String launch = null;
        // Wall-clock limit of 60 s on the polling loop. Each pass calls advance(200) and rescans
        // the whole log, keeping the last matching line, so a wait of about 5 s takes some 25
        // passes.
        long until = System.currentTimeMillis() + 60000;
        while (launch == null && System.currentTimeMillis() < until) {
            AppLaunch.advance(200);
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnalyticsManager")) {
                if (item.msg.startsWith(sent)) launch = item.msg;
            }
        }
        assertNotNull("no launch event under the user's id", launch);
        // The matched line must also carry the launch parameters; minutes since launch is the one
        // checked.
        assertTrue(launch, launch.contains("Minutes Since Launch"));
    }

    @Test
    public void leavingHistoryWithThreeRunsAsksForARating_rateOpensTheStore_andThisVersionIsNotAskedAgain() {
        launchedBefore();
        threeRuns();
        MainActivity main = (MainActivity) AppLaunch.launch();
        // The number of History visits the rating helper waits for before it prompts a new user.
        // Each pass asserts that no dialog has appeared before it leaves History, so the prompt
        // must come right after the last visit and not sooner.
        int rampUp = new RunningRateUsManagerHelper().getNumCyclesRampUpForNewUsers();

        for (int i = 0; i < rampUp; i++) {
            assertNull("asked before the ramp-up count", ShadowDialog.getLatestDialog());
            leaveHistory(main);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RunningRateUsDialog);
        assertTrue(dialog.isShowing());

        // Empties the queue of started activities, so the intent read after the rate tap is the
        // one the tap started and not one left over from the launch.
        while (shadowOf(AppLaunch.app()).getNextStartedActivity() != null) {
            // what the launch started is not the store
        }
        dialog.findViewById(R.id.btn_rate).performClick();
        AppLaunch.advance(300);
        Intent store = shadowOf(AppLaunch.app()).getNextStartedActivity();
        assertNotNull("rate did not open the store", store);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link must name this app's package in its id query parameter.
        assertEquals("com.nortedex.running", store.getData().getQueryParameter("id"));
        assertFalse(dialog.isShowing());

        // Clears the recorded dialogs, so a non-null latest dialog afterwards could only be a new
        // prompt. Two visits beyond the ramp-up count give a second cycle its chance to ask.
        ShadowDialog.reset();
        for (int i = 0; i < rampUp + 2; i++) {
            leaveHistory(main);
        }
        assertNull("asked again for the same version", ShadowDialog.getLatestDialog());
    }

    @Test
    public void closingTheRatingPromptKeepsItAwayForTheFollowingDays() {
        launchedBefore();
        threeRuns();
        MainActivity main = (MainActivity) AppLaunch.launch();
        Dialog dialog = askedToRate(main);
        // Close must only dismiss the prompt: the started-activity queue, drained in askedToRate,
        // stays empty.
        dialog.findViewById(R.id.btn_close).performClick();
        AppLaunch.advance(300);
        assertNull("close opened something", shadowOf(AppLaunch.app()).getNextStartedActivity());

        // After the reset, getLatestDialog is null unless a new dialog appears, so even one more
        // History visit must not bring the prompt back.
        ShadowDialog.reset();
        leaveHistory(main);
        assertNull("asked again right after close", ShadowDialog.getLatestDialog());
    }

    @Test
    public void feedbackFromTheRatingPromptHandsTheMessageToTheMailApp() {
        launchedBefore();
        threeRuns();
        MainActivity main = (MainActivity) AppLaunch.launch();
        askedToRate(main).findViewById(R.id.btn_feedback).performClick();
        AppLaunch.advance(300);
        Intent form = shadowOf(AppLaunch.app()).getNextStartedActivity();
        assertNotNull("feedback opened nothing", form);
        // Feedback must open the feedback library's contact form, not the store.
        assertEquals(ContactActivity.class.getName(), form.getComponent().getClassName());

        Activity contact = AppLaunch.start(form);
        // The form's fields are read by position under the content root: child 0 takes the email,
        // child 1 the message, and child 2 is the send control.
        ViewGroup fields = (ViewGroup) ((ViewGroup) contact.findViewById(android.R.id.content)).getChildAt(0);
        fields.getChildAt(2).performClick();
        // With both fields empty, send must start nothing and leave the form open.
        assertNull("an empty message was sent", shadowOf(contact).getNextStartedActivity());
        assertFalse(contact.isFinishing());

        ((EditText) fields.getChildAt(0)).setText("runner@example.com");
        ((EditText) fields.getChildAt(1)).setText("The pace cue is late");
        fields.getChildAt(2).performClick();
        // Send starts a wrapper intent that carries the mail intent in EXTRA_INTENT. The mail must
        // be ACTION_SEND, its subject must mention the configured site, and its text must hold
        // both the message and the typed email.
        Intent mail = shadowOf(contact).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(com.nortedex.running.helpers.Constants.USER_VOICE_SITE));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("The pace cue is late") && text.contains("runner@example.com"));
    }

    @Test
    public void ratingPromptFontLoads() {
        AppLaunch.launch();
        // Built with no attributes and style 0, so the typeface comes from the view's own setup.
        // It must exist and differ from Typeface.DEFAULT, which shows that the view loaded a font
        // of its own.
        Typeface font = new RateUsTextView(AppLaunch.app(), null, 0).getTypeface();
        assertNotNull(font);
        assertNotEquals(Typeface.DEFAULT, font);
    }

    /** Leaves History as many times as the helper's ramp-up asks; returns the prompt shown. */
    private static Dialog askedToRate(MainActivity main) {
        int rampUp = new RunningRateUsManagerHelper().getNumCyclesRampUpForNewUsers();
        for (int i = 0; i < rampUp; i++) {
            leaveHistory(main);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RunningRateUsDialog);
        // Drains the launch intents as the rate test does, so the caller's next
        // getNextStartedActivity returns what the pressed prompt button started.
        while (shadowOf(AppLaunch.app()).getNextStartedActivity() != null) {
            // what the launch started is not the answer's
        }
        return dialog;
    }

    /**
     * One History visit: open History and let queued work run, then return to Home and let that
     * run too. The rating tests call this once for each cycle toward the helper's ramp-up count.
     */
    private static void leaveHistory(MainActivity main) {
        main.goToHistory();
        AppLaunch.idle();
        main.openHomeTab();
        AppLaunch.idle();
    }

    @Test
    public void offlineRemoteConfigurationKeepsTheDefaults() {
        ConnectivityManager connectivity = (ConnectivityManager) AppLaunch.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved before it is cleared, so it can be put back after the
        // launch. Until then the launch and its remote configuration fetch run with no network,
        // and the page checked below must come from the defaults.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        launchedBefore();
        MainActivity main = (MainActivity) AppLaunch.launch();

        // back online, More -> "Join our community" opens the page the defaults name
        shadowOf(connectivity).setActiveNetworkInfo(network);
        LaunchAndTabsTest.find(main.getWindow().getDecorView(), BottomNavigation.class).selectPosition(MainActivity.TAB_BAR_POSITION_MORE);
        AppLaunch.idle();
        while (shadowOf(AppLaunch.app()).getNextStartedActivity() != null) {
            // what the launch started is not the page
        }
        // Taps the view with id 20007 on the More tab. The started intent's data must be exactly
        // the address that the defaults hold.
        main.findViewById(20007).performClick();
        AppLaunch.idle();
        Intent page = shadowOf(AppLaunch.app()).getNextStartedActivity();
        assertNotNull(page);
        assertEquals("https://www.facebook.com/example.apps", page.getDataString());
    }

    @Test
    public void unpaidHistoryShowsTheBannerSlot_paidHistoryDoesNot() {
        launchedBefore();
        threeRuns();
        MainActivity main = (MainActivity) AppLaunch.launch();
        main.goToHistory();
        AppLaunch.idle();
        // An unpaid user's History must hold an AdView somewhere in its laid-out view tree.
        assertNotNull("no banner slot for an unpaid user", LaunchAndTabsTest.find(historyView(main), AdView.class));

        // After premium is granted, History is left and reopened so that it is built again. The
        // same search must then find no AdView.
        OnboardingTest.setPremium();
        main.openHomeTab();
        AppLaunch.idle();
        main.goToHistory();
        AppLaunch.idle();
        assertNull("a banner for a paid user", LaunchAndTabsTest.find(historyView(main), AdView.class));
    }

    /** The History tab's view, its list scrolled to the end so every row is laid out. */
    private static View historyView(MainActivity main) {
        // The fragment in R.id.container must be the HistoryFragment; otherwise the searches would
        // look at another tab.
        Fragment shown = ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof HistoryFragment);
        RecyclerView list = LaunchAndTabsTest.find(shown.getView(), RecyclerView.class);
        // With n items the list scrolls to position n − 1, for example 2 with three rows and
        // nothing else. idle then lets it lay out, so views near the end of the list exist for the
        // search.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        AppLaunch.idle();
        return shown.getView();
    }
}
