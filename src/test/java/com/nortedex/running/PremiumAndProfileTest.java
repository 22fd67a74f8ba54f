/*
 * Robolectric tests of the paywall started from Home's premium button, of the profile screen's
 * photo and name, and of the splash clip's volume. Where a paywall test needs the web pages to
 * answer, logicPageSays and pageSays hand Base64-encoded JSON messages to a WebView's
 * ServerKitHandler bridge. The tests then watch the home screen's blocker view, the error alert
 * and the paywall dialog while the clock is moved past PAGE_TIMEOUT. Private state is read or set
 * by reflection in field, homeWithStoreListing, logicPageSays and pageSays, and a reflective
 * failure becomes an AssertionError. The profile test returns a picture as a gallery result and
 * reopens the screen to check what was kept.
 */
package com.nortedex.running;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortedex.premiumpopup.popup.PremiumDialog;
import com.nortedex.premiumpopup.popup.PremiumPopupLogic;
import com.nortedex.running.activitiesandfragments.LibContainerActivity;
import com.nortedex.running.activitiesandfragments.MainActivity;
import com.nortedex.running.activitiesandfragments.SplashActivity;
import com.nortedex.running.managers.LocalIAManager;
import com.nortedex.running.managers.LocalPremiumPopupLogic;
import com.nortedex.usermanager.model.Views.ProfileSelectionView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The paywall (premium popup library) and the profile screen (user manager library) as the app
 * uses them.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumAndProfileTest {

    /**
     * Milliseconds a page is allowed before the tests expect the timeout path. Advances are sized
     * from it: half of it, 7,500 ms, while the screen must still be blocked, then a further 15,000
     * ms, 22,500 in all, once the wait must have ended.
     */
    private static final long PAGE_TIMEOUT = 15000;

    @Before
    public void setUp() {
        AppLaunch.freshProcess();
    }

    //region Paywall

    @Test
    public void paywallWhosePageDoesNotAnswer_endsOnTheErrorPathAndReleasesTheHomeScreen() {
        // Tapping premium must block the home screen at once, before any page has answered.
        MainActivity main = homeWithStoreListing();
        View blocker = main.findViewById(R.id.main_activity_blocker);
        premiumButton(main).performClick();
        AppLaunch.idle();
        assertTrue("the tap did not block the screen", isBlocking(blocker));

        // the logic page starts and says to show the paywall page; that page never answers
        logicPageSays("preload", new JSONObject());
        // The logic page's result decides to show the paywall at the given address, which starts
        // the wait for that page.
        logicPageSays("result", json("{\"decision\":\"show\",\"url\":\"https://paywall.example/offer.html\"}"));
        AppLaunch.idle();
        // Half the timeout after the result the screen must still be blocked. One more full
        // timeout, 22,500 ms in all, must release it, show the timeout alert and leave no paywall
        // dialog on screen.
        AppLaunch.advance(PAGE_TIMEOUT / 2);
        assertTrue("released before the paywall page had its time", isBlocking(blocker));

        AppLaunch.advance(PAGE_TIMEOUT);
        assertFalse("the screen stays blocked", isBlocking(blocker));
        assertErrorShown(main, R.string.premium_popup_error_timeout);
        assertNoPaywallShowing();
    }

    @Test
    public void paywallWhoseLogicPageDoesNotAnswer_endsOnTheErrorPathAndReleasesTheHomeScreen() {
        MainActivity main = homeWithStoreListing();
        View blocker = main.findViewById(R.id.main_activity_blocker);
        premiumButton(main).performClick();
        AppLaunch.idle();
        assertTrue(isBlocking(blocker));

        // No page message is sent at all here; 16,000 ms, one second past the timeout, must end on
        // the same timeout alert and release the screen.
        AppLaunch.advance(PAGE_TIMEOUT + 1000);
        assertFalse("the screen stays blocked", isBlocking(blocker));
        assertErrorShown(main, R.string.premium_popup_error_timeout);
    }

    @Test
    public void paywallPageThatLoadsIsShown_andItsCloseButtonReleasesTheHomeScreen() {
        MainActivity main = homeWithStoreListing();
        View blocker = main.findViewById(R.id.main_activity_blocker);
        premiumButton(main).performClick();
        AppLaunch.idle();
        logicPageSays("preload", new JSONObject());
        logicPageSays("result", json("{\"decision\":\"show\",\"url\":\"https://paywall.example/offer.html\"}"));
        AppLaunch.idle();

        // The paywall dialog is reached through the current tab's m_localPremium field and then
        // its premiumPopUp field. It exists but stays hidden until its own page reports preload
        // with a page id.
        Dialog paywall = (Dialog) field(field(LaunchAndTabsTest.tab(main), "m_localPremium"), "premiumPopUp");
        assertTrue(paywall instanceof PremiumDialog);
        assertFalse("shown before its page loaded", paywall.isShowing());
        pageSays(paywall.findViewById(R.id.premium_popup_web_view), "preload", json("{\"PR_pageId\":\"p1\"}"));
        AppLaunch.idle();
        assertTrue("the loaded paywall is not shown", paywall.isShowing());
        assertFalse(isBlocking(blocker));

        // Once shown, the paywall is no longer subject to the timeout: 16,000 ms later it is still
        // up. Only its X button closes it, and the screen stays unblocked.
        AppLaunch.advance(PAGE_TIMEOUT + 1000);
        assertTrue("a loaded paywall timed out", paywall.isShowing());
        paywall.findViewById(R.id.premium_popup_x_button).performClick();
        AppLaunch.idle();
        assertFalse(paywall.isShowing());
        assertFalse(isBlocking(blocker));
    }

    /** Home for an unpaid user, with the store's product list at hand (the stand-in never has it). */
    private static MainActivity homeWithStoreListing() {
        // Launches to the tabs with an empty run history. It then sets the billing manager's
        // private inAppsLoaded flag to true on the LocalIAManager instance, so the premium tap
        // finds the product list marked as loaded.
        MainActivity main = LaunchAndTabsTest.launchToTabs("[]");
        try {
            Field loaded = Class.forName("com.nortedex.inappslib.IAManager").getDeclaredField("inAppsLoaded");
            loaded.setAccessible(true);
            loaded.set(LocalIAManager.getInstance(), true);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return main;
    }

    /**
     * Reads a private field by reflection. getDeclaredField searches only the runtime class of
     * owner, so a field declared in a superclass is not found and fails as an AssertionError.
     */
    private static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static View premiumButton(Activity main) {
        // The premium button is found by tag in the toolbar's right-hand container; the paywall
        // tests need it and so need an unpaid user.
        View button = main.findViewById(R.id.toolbar_right_buttons_container).findViewWithTag("premium_button");
        assertNotNull("no premium button for an unpaid user", button);
        return button;
    }

    /**
     * Sends a synthetic ACTION_DOWN at (10, 10) straight to the blocker. dispatchTouchEvent
     * returns true only when the view consumes the touch, and that is read as blocking.
     */
    private static boolean isBlocking(View blocker) {
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        return blocker.dispatchTouchEvent(touch);
    }

    private static void assertErrorShown(Activity activity, int messageRes) {
        // Takes the most recent AlertDialog, which must be showing, and whose message must equal
        // the given string resource as resolved by the activity.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no error alert", alert);
        assertTrue(alert.isShowing());
        assertEquals(activity.getString(messageRes), shadowOf(alert).getMessage().toString());
    }

    private static void assertNoPaywallShowing() {
        // Checks every dialog shown during the test; a PremiumDialog still showing fails.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse("a paywall is left on screen", dialog instanceof PremiumDialog && dialog.isShowing());
        }
    }

    /** The popup logic page's part: a message through its JavaScript bridge. */
    private static void logicPageSays(String type, JSONObject content) {
        // The logic page's WebView is the private webView field of PremiumPopupLogic, read on the
        // LocalPremiumPopupLogic singleton, and it receives the message through pageSays.
        try {
            Field webView = PremiumPopupLogic.class.getDeclaredField("webView");
            webView.setAccessible(true);
            pageSays((View) webView.get(LocalPremiumPopupLogic.getInstance()), type, content);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void pageSays(View webView, String type, JSONObject content) {
        try {
            // Looks up the object registered under ServerKitHandler. The message is a JSON object
            // with response_type set to type and response_content set to content. Its UTF-8 bytes
            // are Base64-encoded with DEFAULT flags and passed to processMessage by reflection, as
            // the page's script would pass them. idle then lets the work it posts run before the
            // caller asserts.
            Object bridge = shadowOf((WebView) webView).getJavascriptInterface("ServerKitHandler");
            assertNotNull("the page has no bridge", bridge);
            JSONObject message = new JSONObject().put("response_type", type).put("response_content", content);
            Method processMessage = bridge.getClass().getMethod("processMessage", String.class);
            processMessage.setAccessible(true);
            processMessage.invoke(bridge, Base64.encodeToString(message.toString().getBytes("UTF-8"), Base64.DEFAULT));
            AppLaunch.idle();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Parses JSON text and turns a parse error into a test failure, so callers need not handle the
     * checked exception.
     */
    private static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    //endregion

    //region Profile

    @Test
    public void profilePhotoFromTheGalleryAndTypedNameAreKept() throws Exception {
        MainActivity main = LaunchAndTabsTest.launchToTabs("[]");
        LaunchAndTabsTest.selectTab(main, MainActivity.TAB_BAR_POSITION_MORE);
        // Taps the view with id 20002 on the More tab. The intent it starts is kept so the same
        // screen can be opened again later.
        main.findViewById(20002).performClick();
        Intent openProfile = shadowOf(main).getNextStartedActivity();
        Activity profile = AppLaunch.start(openProfile);
        assertTrue(profile instanceof LibContainerActivity);
        // Finds the profile view inside the library container and takes its header, which holds
        // the photo and the name.
        View header = LaunchAndTabsTest.find(profile.findViewById(R.id.lib_fragment_container), ProfileSelectionView.class).getHeaderView();
        ImageView photo = header.findViewById(R.id.profile_header_image);
        assertFalse("a photo before one was chosen", isSavedPhoto(photo));

        // Storage permissions are granted before the photo tap. The item at position 1 of the
        // alert that follows must start a gallery pick with ACTION_GET_CONTENT.
        shadowOf(AppLaunch.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        photo.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppLaunch.idle();
        Intent gallery = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // A 300 × 200 PNG is written to the cache directory and returned as the pick's Uri.
        // Because the source is not square, the 512 × 512 check afterwards shows it was cropped
        // and resized. The app must also save it as profile_user_image.jpg in its files directory.
        File picked = new File(AppLaunch.app().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        AppLaunch.idle();
        assertTrue("the photo was not saved", new File(AppLaunch.app().getFilesDir(), "profile_user_image.jpg").exists());
        assertTrue("the photo is not shown", isSavedPhoto(photo));

        EditText name = header.findViewById(R.id.profile_header_name);
        // The name is typed and confirmed with IME_ACTION_DONE before the screen finishes.
        // Reopening it from the kept intent must show the same name and the saved photo.
        name.setText("Dana");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        profile.finish();

        Activity again = AppLaunch.start(openProfile);
        View headerAgain = LaunchAndTabsTest.find(again.findViewById(R.id.lib_fragment_container), ProfileSelectionView.class).getHeaderView();
        assertEquals("Dana", ((TextView) headerAgain.findViewById(R.id.profile_header_name)).getText().toString());
        ImageView photoAgain = headerAgain.findViewById(R.id.profile_header_image);
        assertTrue(isSavedPhoto(photoAgain));
    }

    /** The saved profile photo is the chosen picture cropped to a 512 px square. */
    private static boolean isSavedPhoto(ImageView photo) {
        // Expects the image view to hold a BitmapDrawable. Any picture that is not 512 × 512
        // counts as no saved photo.
        Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        return shown.getWidth() == 512 && shown.getHeight() == 512;
    }

    //endregion

    //region Intro clip

    @Test
    public void introClipIsSilentWhenSoundsAreOff_andTheSplashStillHearsThePlayerIsReady() {
        // Sounds are turned off before the splash is built, so the setting is stored before the
        // splash sets up its video view.
        AppLaunch.app().getSharedPreferences("fitness22.running.shared_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("settings_sounds", false).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View video = splash.findViewById(R.id.splash_video_view);
        // The test's own MediaPlayer is passed to the video view's prepared listener, and the
        // listener must set both channel volumes to 0.
        MediaPlayer player = new MediaPlayer();
        // the device's part: the clip's player is ready, then shows its first frame
        shadowOf((android.widget.VideoView) video).getOnPreparedListener().onPrepared(player);
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        assertEquals(0f, shadowOf(player).getRightVolume(), 0f);

        // The rendering-start info event must hide the cover view over the video, even though the
        // clip plays silently.
        shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.splash_activity_video_coverView).getVisibility());
    }

    //endregion
}
