/*
 * Hosts the app's five tab screens. The bottom bar reports a tab position, and setSelectedScreen
 * stores it in mCurrentSelectedPosition, restyles the toolbar for that tab and swaps a fresh
 * fragment into the container. onCreate builds the toolbar and the bar, restores the last tab from
 * saved state, and selects that tab without committing a fragment when the activity is only being
 * recreated. While the activity lives, it starts the heart rate service, listens for
 * text-to-speech errors while resumed, and pauses, resumes or stops GPS location updates unless a
 * workout is running.
 */
package com.nortedex.running.activitiesandfragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.nortedex.rateusmanager.RateUsManager;
import com.nortedex.running.R;
import com.nortedex.running.ads.MyInterstitialAd;
import com.nortedex.running.helpers.GPSManagerBindHelper;
import com.nortedex.running.helpers.RunPermissionHelper;
import com.nortedex.running.helpers.RunningApplication;
import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.running.managers.BluetoothHeartRateService;
import com.nortedex.running.managers.DataManager;
import com.nortedex.running.managers.LocalIAManager;
import com.nortedex.running.managers.SoundManager;
import com.nortedex.running.permission.NotificationsPermissions;
import com.nortedex.running.tabbar.BottomNavigation;
import com.nortedex.running.tabbar.CoachBadge;
import com.nortedex.running.tabbar.TabSelectListener;
import com.nortedex.running.views.EdgeToEdgeHelper;
import com.nortedex.running.views.RunningGeneralDialog;
import com.nortedex.sharedutils.Utils;
import com.nortedex.sharedutils.version.VersionTracking;

import java.util.ArrayList;

/**
 * The tab positions below must match the order in which initBottomNavigation adds the buttons,
 * because the same integer both highlights a button and picks the fragment and toolbar style.
 */
public class MainActivity extends BaseActivity implements TabSelectListener {

    // Configuration
    public static final int TAB_BAR_POSITION_HOME = 0;
    public static final int TAB_BAR_POSITION_COACH = 1;
    public static final int TAB_BAR_POSITION_HISTORY = 2;
    public static final int TAB_BAR_POSITION_SETTINGS = 3;
    public static final int TAB_BAR_POSITION_MORE = 4;
    /**
     * Static flag that other code can raise. onStart reads it once and clears it, so the coach tab
     * is opened only on the first start after it is set.
     */
    public static boolean gotocoachOnPlanWorkoutCompletion;
    /**
     * Version threshold passed to VersionTracking. Only installs that have run a version below
     * this one are candidates for the one-time coach switch.
     */
    private static final int FIRST_VERSION_WITH_COACH = 70;


    /**
     * Created in onCreate. It is registered in onResume and unregistered in onPause, so its
     * dialogs can only appear while the activity is in the foreground.
     */
    private OnNoLanguagesReceiver mReceiver;

    /**
     * Starts at 0 (home) on a fresh launch. It is overwritten from saved state on recreation,
     * written back in onSaveInstanceState, and read by both the toolbar and the fragment
     * selection.
     */
    private int mCurrentSelectedPosition;
    private Toolbar mToolbar;
    private BottomNavigation mBottomNavigation;

    int consumeCounter;
    Handler handler;
    /**
     * Preference key for a one-shot flag. Once it is true, setCoachOnForOldVersionWithPlan returns
     * immediately.
     */
    private static final String PREF_KEY_SET_COACH_ON_FOR_OLD_VERSION = "pref_set_coach_on_for";

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pressing Back on this tab host can leave the app.
        setBackCanExitApp();
        setContentView(R.layout.activity_main);

        // The heart rate service is started on every creation, including recreation after
        // rotation.
        Intent serviceIntent = new Intent(this, BluetoothHeartRateService.class);
        startService(serviceIntent);
        // The GPS service feeds the toolbar indicator and the start-run check of the Home tab;
        // onDestroy stops it again unless a workout is running.
        GPSManagerBindHelper.getInstance().bindServiceWithHelper();
        // On recreation the fragment manager already restores the previous tab's fragment. This
        // flag stops a second copy from being committed and marks the session as not new.
        final boolean isRecreated = savedInstanceState != null;
        if (savedInstanceState != null) {
            // The key must match the one written in onSaveInstanceState. If it is missing, getInt
            // returns 0 and the home tab is selected.
            mCurrentSelectedPosition = savedInstanceState.getInt("lastTabPosition");
        }

        // Init toolbar
        initToolbar();

        // Must run after the saved position is read, because the bar highlights
        // mCurrentSelectedPosition while it is being built.
        initBottomNavigation();

        EdgeToEdgeHelper.addTopPaddingApi35(mToolbar);
        EdgeToEdgeHelper.addTopPaddingApi35(findViewById(R.id.container));
        EdgeToEdgeHelper.addBottomPaddingApi35(mBottomNavigation);

        // Runs before setSelectedScreen, so updateHomeTitle already sees the coach flag this
        // method may turn on.
        setCoachOnForOldVersionWithPlan();      // for users that upgraded from version before coach support, to ensure the coach turns ON for them

        // Select start page
        setSelectedScreen(mCurrentSelectedPosition, !isRecreated, isRecreated);

        mReceiver = new OnNoLanguagesReceiver();
        // Calls the ad singleton's getInstance with this activity before any tab needs it.
        MyInterstitialAd.getInstance(this);

        // if permission for notification not granted : request it
        if (NotificationsPermissions.shouldRequestForPermission(this)) {
            NotificationsPermissions.requestForPermission(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (gotocoachOnPlanWorkoutCompletion) {
            gotocoachOnPlanWorkoutCompletion = false;
            // Moves the bar's selection to the coach tab after the flag has been consumed.
            mBottomNavigation.selectPosition(TAB_BAR_POSITION_COACH);
        }
    }

    /**
     * set default coach on plan's flow value to on
     * This is applied to user that upgraded from older version to this version of the app that support plans flow
     */

    private void setCoachOnForOldVersionWithPlan() {
        // if this is not for the first time, do nothing
        if(RunningUtils.getSharedPreferences().getBoolean(PREF_KEY_SET_COACH_ON_FOR_OLD_VERSION, false)){
            return;
        }
        // Example: the app previously ran below version 70 and the current plan ID is "2". The
        // coach is turned on. With plan ID "1", or on a fresh install, nothing changes.
        if(VersionTracking.getInstance().isLowerVersionAvailable( FIRST_VERSION_WITH_COACH) &&       // the user run the app before
                !(DataManager.getInstance().getCurrentRunPlan().getWorkoutPlanID().equals("1"))){               // a plan ID other than regular running is set
            DataManager.getInstance().setCoachIsOn(true);                           // set coach ON
        }
        // Written whether or not the coach was switched on, so the check runs only once per
        // install. A later change of plan will not trigger it again.
        RunningUtils.writeToPreference(PREF_KEY_SET_COACH_ON_FOR_OLD_VERSION, true);     // save value in settings
    }


    /**
     * Handles two broadcast actions, compared case-insensitively, and ignores any other action.
     * Each shows a dialog built on MainActivity.this, which is why it is an inner class.
     */
    private class OnNoLanguagesReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Some text-to-speech languages are missing: the dialog offers a cancel button and a
            // button that asks SoundManager to install voice data.
            if ("no_languages_available_in_google_tts".equalsIgnoreCase(intent.getAction())) {
                RunningGeneralDialog runningGeneralDialog = new RunningGeneralDialog(MainActivity.this);
                runningGeneralDialog.setTitleCustom(R.string.tts_error_no_languages_available_in_google_engine_title).
                        setMessage(R.string.tts_error_no_languages_available_in_google_engine_message).
                        setBottomButtonClickListener(null, getString(R.string.tts_error_no_languages_available_in_google_engine_cancel)).
                        setOnClickListener(R.string.tts_error_no_languages_available_in_google_engine_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SoundManager.getInstance().installVoiceData(MainActivity.this);
                            }
                        });
                runningGeneralDialog.show();
            } else if ("google_tts_not_found".equalsIgnoreCase(intent.getAction())) {
                // No text-to-speech engine was found: the dialog has no cancel button and cannot
                // be dismissed by touching outside, so the user must press its button.
                RunningGeneralDialog runningGeneralDialog = new RunningGeneralDialog(MainActivity.this);
                runningGeneralDialog.setTitleCustom(R.string.tts_error_google_engine_not_found_title).
                        setMessage(R.string.tts_error_google_engine_not_found_message).
                        hideCancelButton().
                        setCancelableOnTouchOutside(false).
                        setOnClickListener(R.string.tts_error_google_engine_not_found_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent plyaStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.tts"));
                                // NEW_TASK is required because the activity is started from the
                                // application context rather than from an activity.
                                plyaStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                RunningApplication.getContext().startActivity(plyaStoreIntent);
                            }
                        });
                runningGeneralDialog.show();
            }
        }
    }

    // (Bottom navbar)
    // ===============
    private void initBottomNavigation() {
        mBottomNavigation = Utils.findView(this, R.id.bottom_navigation);
        ArrayList<BottomNavigation.NavButton> buttons = new ArrayList<>();
        BottomNavigation.NavButton buttonHome = new BottomNavigation.NavButton(this)
                .setIcon(R.drawable.bot_nav_home)
                .setTitle(RunningUtils.getResources().getString(R.string.title_home));
        BottomNavigation.NavButton buttonCoach;

        // the coach button shows a "new" badge until either the onboarding or the coach tab has been shown
        if (OnBoardingActivity.wasShown() || CoachFragment.wasShown()) {
            buttonCoach = new BottomNavigation.NavButton(this)
                    .setIcon(R.drawable.bot_nav_coach)
                    .setTitle(RunningUtils.getResources().getString(R.string.title_coach));
        } else {
            CoachBadge coachBadge = new CoachBadge(this);
            coachBadge.setText("new");      // todo set text as string from R file
            buttonCoach = new BottomNavigation.NavButton(this, coachBadge)
                    .setIcon(R.drawable.bot_nav_coach)
                    .setTitle(RunningUtils.getResources().getString(R.string.title_coach));
        }

        BottomNavigation.NavButton buttonHistory = new BottomNavigation.NavButton(this)
                .setIcon(R.drawable.bot_nav_progress)
                .setTitle(RunningUtils.getResources().getString(R.string.title_history));
        BottomNavigation.NavButton buttonSettings = new BottomNavigation.NavButton(this)
                .setIcon(R.drawable.bot_nav_settings)
                .setTitle(RunningUtils.getResources().getString(R.string.title_settings));
        BottomNavigation.NavButton buttonMore = new BottomNavigation.NavButton(this)
                .setIcon(R.drawable.bot_nav_more)
                .setTitle(RunningUtils.getResources().getString(R.string.title_more));

        buttons.add(buttonHome);
        buttons.add(buttonCoach);
        buttons.add(buttonHistory);
        buttons.add(buttonSettings);
        buttons.add(buttonMore);
        // The list order here fixes the tab positions: home 0, coach 1, history 2, settings 3,
        // more 4.
        mBottomNavigation.buildLayout(buttons);
        mBottomNavigation.selectPosition(mCurrentSelectedPosition);
        // The listener is attached only after the initial selection. The first fragment is
        // committed by the setSelectedScreen call in onCreate.
        mBottomNavigation.setListener(this);
    }

    // (Toolbar)
    // =========
    public void initToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            // The built-in action bar title is hidden. Tabs set their text through setTitle in
            // modifyToolbarForPosition.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Default state of toolbar
        mToolbar.setBackgroundColor(Utils.getColor(this, R.color.grey_39));
        addConsumeProductOptionForDebug();
    }

    public Toolbar getActionBarToolbar() {
        return mToolbar;
    }

    /**
     * Restyles the toolbar for a tab. An unknown position leaves the toolbar as it is.
     */
    public void modifyToolbarForPosition(final int position) {
        switch (position) {
            case TAB_BAR_POSITION_HOME:
                updateHomeTitle();

                //custom design
                mToolbar.setBackgroundColor(Utils.getColor(this, R.color.grey_39));
                // The toolbar is cleared before the premium button is added. In the reverse order,
                // removeExtraToolbarIcons would wipe the premium button out again.
                removeExtraToolbarIcons();
                addPremiumButton();
                break;
            case TAB_BAR_POSITION_COACH:
                // design changes coach page:
                setToolbarStateForCoachTab();
                removeExtraToolbarIcons();
                addPremiumButton();
                break;
            case TAB_BAR_POSITION_HISTORY:
                setTitle(R.string.title_history);

                //custom design
                mToolbar.setBackgroundColor(Utils.getColor(this, R.color.grey_39));
                removeExtraToolbarIcons();
                break;
            case TAB_BAR_POSITION_SETTINGS:
                setTitle(R.string.title_settings);

                //custom design
                mToolbar.setBackgroundColor(Utils.getColor(this, R.color.grey_39));
                removeExtraToolbarIcons();
                break;
            case TAB_BAR_POSITION_MORE:
                setTitle(R.string.title_more);

                //custom design
                mToolbar.setBackgroundColor(Utils.getColor(this, R.color.grey_39));
                removeExtraToolbarIcons();
                break;
        }
    }

    public void setToolbarStateForCoachTab() {
        // Only a premium user on a plan other than ID "1" gets a titled, grey toolbar. Every other
        // case falls to the transparent, untitled style.
        if (LocalIAManager._isPremium() && !(DataManager.getInstance().getCurrentRunPlan().getWorkoutPlanID().equals("1"))) { // user is premium and plan is other then regular running
            setTitle(R.string.title_coach);
            mToolbar.setBackgroundColor(Utils.getColor(this, R.color.grey_39));
        }else {
                // user is not premium or using the regular running plan. set transparent toolbar;
                setTitle("");
                mToolbar.setBackground(new ColorDrawable(Utils.getColor(this, R.color.transparent)));
        }
    }

    public void updateHomeTitle() {
        // With the coach off, the title always shows plan "1"'s short name, even if another plan
        // is current.
        setTitle((DataManager.getInstance().isCoachOn() ? DataManager.getInstance().getCurrentRunPlan() : DataManager.getInstance().getRunPlanByPlanID("1")).getPlanShortName());
    }

    /**
     * Empties both toolbar containers and drops the back arrow, so icons from the previous tab do
     * not carry over.
     */
    private void removeExtraToolbarIcons() {
        ViewGroup containerRightBtns = Utils.findView(this, R.id.toolbar_indicators_container);
        containerRightBtns.removeAllViewsInLayout();

        containerRightBtns = Utils.findView(this, R.id.toolbar_right_buttons_container);
        containerRightBtns.removeAllViewsInLayout();

        // Back arrow icon
        removeNavigationBackButton();
    }

    /**
     * Premium users get nothing here, so their right-hand container stays empty after
     * removeExtraToolbarIcons.
     */
    private void addPremiumButton() {
        if(!LocalIAManager._isPremium()){
            ImageView img = new ImageView(this);
            img.setTag("premium_button");
            img.setBackgroundResource(R.drawable.premium_btn_white);
            LinearLayout buttonsView = Utils.findView(this, R.id.toolbar_right_buttons_container);
            // Clearing the container first keeps at most one premium image in it, even when this
            // runs again.
            buttonsView.removeAllViewsInLayout();
            buttonsView.addView(img);
        }
    }

    // Permission
    // ==========
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // Activity life cycle
    // ===================
    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume.
        SoundManager.unregisterReceiver(this, mReceiver);
        // if workout service is running, do not stop location updates
        if (!RunningUtils.isWorkoutServiceRunning() && RunPermissionHelper.isLocationGranted(this) && GPSManagerBindHelper.getInstance().isGpsManagerBound()) {
            GPSManagerBindHelper.getInstance().getGpsManagerService().stopLocationUpdates();
        }
    }

    @Override
    protected void onResume() {
        SoundManager.getInstance();
        super.onResume();
        SoundManager.registerReceiver(this, mReceiver);

        // This mirrors the condition in onPause, so updates that were stopped there are started
        // again here.
        if (!RunningUtils.isWorkoutServiceRunning() && RunPermissionHelper.isLocationGranted(this) && GPSManagerBindHelper.getInstance().isGpsManagerBound()) {
            GPSManagerBindHelper.getInstance().getGpsManagerService().startLocationUpdates();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stop the GPS manager service unless a workout is active
        if (GPSManagerBindHelper.getInstance().isGpsManagerBound() && !GPSManagerBindHelper.getInstance().getGpsManagerService().isWorkoutActive()) {
            GPSManagerBindHelper.getInstance().stopServiceWithHelper();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Save last tab position
        outState.putInt("lastTabPosition", mCurrentSelectedPosition);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for this request code go to the fragment tagged "MainFragment". Fragments are
        // tagged with their simple class name, and replace keeps only the current tab's fragment,
        // so it is found only while the home tab is shown. Otherwise the result goes to the
        // default handling.
        if (requestCode == 21888) {
            Fragment f = getSupportFragmentManager().findFragmentByTag("MainFragment");
            if (f != null) {
                f.onActivityResult(requestCode, resultCode, data);
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void goToHistory() {
        mBottomNavigation.selectPosition(TAB_BAR_POSITION_HISTORY);
    }

    public void goToCoach() {
        mBottomNavigation.selectPosition(TAB_BAR_POSITION_COACH);
    }

    public void openHomeTab() {
        mBottomNavigation.selectPosition(TAB_BAR_POSITION_HOME);
    }

    @Override
    public void onTabSelected(int position) {
        // A tab picked by the user is never treated as a new session or a restore, so the fragment
        // is always replaced.
        setSelectedScreen(position, false, false);
    }

    // Fragment management
    // ===================
    private void setSelectedScreen(final int position, final boolean isNewSession, boolean isRestored) {
        // The previous position is kept only to detect leaving the history tab below.
        int lastItem = mCurrentSelectedPosition;
        mCurrentSelectedPosition = position;
        modifyToolbarForPosition(mCurrentSelectedPosition);

        // if is not restored when screen rotated to prevent repeating fragment
        if (!isRestored) {
            commitFragmentByPosition(isNewSession);
        }

        // Example: moving from history (2) to coach (1) with 3 saved runs asks RateUsManager for
        // its rate-us prompt. With 2 runs, or when history is selected again, nothing is asked.
        if (lastItem == TAB_BAR_POSITION_HISTORY && mCurrentSelectedPosition != TAB_BAR_POSITION_HISTORY) {
            if (DataManager.getInstance().getHistoryArray().size() >= 3) {
                RateUsManager.sharedInstance().alertRateUs(this, "ExitHistoryScreen");
            }
        }
    }

    private void commitFragmentByPosition(final boolean isNewSession) {
        // Each tab switch creates a new fragment. No state is kept between visits apart from what
        // the fragment restores itself.
        Fragment fragmentInstane = getFragmentInstanceForSelection(mCurrentSelectedPosition, isNewSession);
        if (fragmentInstane != null) {
            // Skips the transaction when the activity is already finishing, so no fragment is
            // swapped into a closing screen.
            if (!this.isFinishing()) {

                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.container, fragmentInstane, fragmentInstane.getClass().getSimpleName())
                        .commit();
            }
        }
    }

    private Fragment getFragmentInstanceForSelection(final int position, final boolean isNewSession) {
        Fragment fragment;
        switch (position) {
            case TAB_BAR_POSITION_HOME:
                // Only the home fragment receives isNewSession. It is true only on a fresh
                // onCreate.
                fragment = MainFragment.newInstance(isNewSession);
                break;

            case TAB_BAR_POSITION_COACH:
                fragment = new CoachFragment();
                break;

            case TAB_BAR_POSITION_HISTORY:
                fragment = new HistoryFragment();
                break;

            case TAB_BAR_POSITION_SETTINGS:
                fragment = new SettingsFragment();
                break;

            case TAB_BAR_POSITION_MORE:
                fragment = new MoreFragment();
                break;

            default:
                // An unknown position yields null, and commitFragmentByPosition then leaves the
                // container unchanged.
                fragment = null;
                break;
        }

        return fragment;
    }
    private void addConsumeProductOptionForDebug() {
    }
}
