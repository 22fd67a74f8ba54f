/*
 * Singleton subclass of PremiumPopupLogic that names its app library Running, turns debug off, and
 * defines the string keys callers pass to say where a premium popup was triggered from.
 */
package com.nortedex.running.managers;

import com.nortedex.premiumpopup.popup.PremiumPopupLogic;

public class LocalPremiumPopupLogic extends PremiumPopupLogic {

    private LocalPremiumPopupLogic() {
        super();
    }

    /**
     * instance is inherited from PremiumPopupLogic, so this getter returns whatever object that
     * field already holds, creating a LocalPremiumPopupLogic only when it is null.
     */
    public static PremiumPopupLogic getInstance()
    {
        if ( instance == null )
        {
            instance = new LocalPremiumPopupLogic();
        }
        return instance;
    }

    @Override
    protected String getAppLibraryName() { return "Running"; }

    /**
     * ORIGIN values tag which screen opened the popup and PREMIUM_POSITION values tag its
     * placement; the two sets are separate even where they share text.
     */
    public static final String ORIGIN_SUMMARY_SCREEN_HISTORY_SPLITS = "SplitsHistory";
    public static final String ORIGIN_SUMMARY_SCREEN_END_WORKOUT_SPLITS = "SplitsEndWorkout";
    public static final String ORIGIN_SUMMARY_SCREEN_HISTORY_HEART_RATE = "HeartRateHistory";
    public static final String ORIGIN_SUMMARY_SCREEN_END_WORKOUT_HEART_RATE = "HeartRateEndWorkout";
    public static final String ORIGIN_SUMMARY_SCREEN_END_WORKOUT_LOAD = "End Workout";
	public static final String ORIGIN_HOME_GO_PRO = "HomeTab";
	public static final String ORIGIN_PLAN_DETAILS_START_FROM_PLANS = "PlansTab";
	public static final String ORIGIN_PLAN_DETAILS_START_FROM_WORKOUT_SCREEN = "WorkoutScreen";
	public static final String ORIGIN_PLAN_DETAILS_START_FROM_WORKOUT_SUMMARY = "WorkoutSummary";
	public static final String ORIGIN_COACH_GO_PRO = "CoachTab";
	public static final String ORIGIN_PLANS_LIST_GO_PRO = "PlansList";
	public static final String ORIGIN_PLAN_DETAILS_LIST_GO_PRO = "PlansNavigation";
    public static final String ORIGIN_APP_LAUNCH = "AppLaunch";
    public static final String ORIGIN_ON_BOARDING_SUMMARY_VIEW = "OnBoardingSummary";

    /**
     * Same text as ORIGIN_APP_LAUNCH, so a plain string comparison cannot tell these two constants
     * apart.
     */
    public static final String PREMIUM_POSITION_APP_LAUNCH = "AppLaunch";
    public static final String PREMIUM_POSITION_HOME_GO_PRO = "HomeToolbar";
    public static final String PREMIUM_POSITION_COACH_GO_PRO = "CoachToolbar";
    public static final String PREMIUM_POSITION_SUMMARY_SCREEN = "SummaryScreenHR_Splits";
    public static final String PREMIUM_POSITION_END_WORKOUT = "EndWorkout";
    public static final String PREMIUM_POSITION_ON_BOARDING = "OnBoarding";

    @Override
    protected boolean debug() {
        return false;
    }

}
