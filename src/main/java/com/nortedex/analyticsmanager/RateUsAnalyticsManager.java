/*
 * Collects the answers from a two-stage rate-us flow and reports them together as one RateUs
 * analytics event. A first-stage answer (whether the user rated before) is only stored. A
 * second-stage answer (feedback, rate or don't ask) is stored too, and then the report is built,
 * sent and the stored state reset. initWithAnalyticsManager must run before any second-stage
 * answer, since both building and sending the report go through that manager.
 */
package com.nortedex.analyticsmanager;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that collects the rate-us responses and, once the user has made a final choice,
 * formats them and reports them through the {@link AnalyticsManager}.
 */
public class RateUsAnalyticsManager {

	public static final String kRateUsResponseTypeUserGaveRatingBefore = "RateUsResponseTypeUserGaveRatingBefore";
	public static final String kRateUsResponseTypeUserNeverGaveRating = "RateUsResponseTypeUserNeverGaveRating";
	public static final String kRateUsResponseTypeFeedback = "RateUsResponseTypeFeedback";
	public static final String kRateUsResponseTypeGiveRate = "RateUsResponseTypeGiveRate";
	public static final String kRateUsResponseTypeDontAsk = "RateUsResponseTypeDontAsk";

	private static final String RATE_US_EVENT_NAME = "RateUs";

	private static final String JSON_KEY_RATE_US_USER_INITIAL_STATE = "User_Initial_State";

	private static final String JSON_KEY_RATE_US_USER_ACTION = "RateUs_UserAction";

	private static final String JSON_KEY_DAY_NUMBER_SINCE_INSTALL = "Day_Number_Since_Install";

	private static final String JSON_KEY_NUM_OF_TIMES_REQUESTED_TO_RATE = "Number_Of_Times_Requested_To_Rate";

	/**
	 * Created lazily by getInstance without synchronization; initWithAnalyticsManager also goes
	 * through getInstance, so either call can create it.
	 */
	private static RateUsAnalyticsManager INSTANCE;

	private AnalyticsManager analyticsManager;

	/**
	 * Stored without the RateUsResponseType prefix, e.g. UserGaveRatingBefore; null after a report
	 * until the next answer of that stage arrives.
	 */
	private String stageOneRateUsResponse;
	private String stageTwoRateUsResponse;
	/**
	 * Whole days held as a double; -1 after a reset marks it unset for getRateUsJsonReport.
	 */
	private double daysSinceAppInstall;
	private int numberOfTimesRequestedToRate;

	public static RateUsAnalyticsManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new RateUsAnalyticsManager();
		}

		return INSTANCE;
	}

	/**
	 * Initialize this singleton with an instance of {@link com.nortedex.analyticsmanager.AnalyticsManager}.
	 *
	 * @param analyticsManager an instance of {@link com.nortedex.analyticsmanager.AnalyticsManager}
	 *                         used throughout the entire app.
	 */
	public static void initWithAnalyticsManager(AnalyticsManager analyticsManager) {
		getInstance().analyticsManager = analyticsManager;
	}



	/**
	 * Matches responseType case-insensitively against the five constants, so it must not be null;
	 * any other value is ignored and nothing is reported.
	 */
	public void reportEventRateUsResponse(String responseType,
										  final int numberOfTimesWorkoutsDidExceedThreshold,
										  final int numberOfTimesRateUsDidFinishCycle,
										  long milliSecsSinceLastCycleEnded) {

		final boolean shouldReportToServer;

		if (responseType.equalsIgnoreCase(kRateUsResponseTypeUserGaveRatingBefore)
				|| responseType.equalsIgnoreCase(kRateUsResponseTypeUserNeverGaveRating)) {

			stageOneRateUsResponse =
					responseType.replace("RateUsResponseType", "");
			shouldReportToServer = false;

		} else if (responseType.equalsIgnoreCase(kRateUsResponseTypeFeedback)
				|| responseType.equalsIgnoreCase(kRateUsResponseTypeGiveRate)
				|| responseType.equalsIgnoreCase(kRateUsResponseTypeDontAsk)) {

			stageTwoRateUsResponse =
					responseType.replace("RateUsResponseType", "");
				shouldReportToServer = true;
		} else {
			shouldReportToServer = false;
		}

		if (shouldReportToServer) {

			// Example: 259,200,000 ms becomes 259,200 s, 4,320 minutes, 72 hours, then 3 days;
			// every step is integer division, so a partial day is dropped.
			daysSinceAppInstall = (int) ((milliSecsSinceLastCycleEnded / 1000) / 60) / 60 / 24;

			numberOfTimesRequestedToRate = numberOfTimesRateUsDidFinishCycle;

			// The report also carries any stage-one answer stored by an earlier call, so both
			// stages end up in one event.
			JSONObject completeAnalyticsJsonObject = getRateUsJsonReport();
			analyticsManager.trackEvent(RATE_US_EVENT_NAME,
					completeAnalyticsJsonObject,true);

			// Clearing after sending keeps one cycle's stage-one answer out of the next cycle's
			// report.
			resetRateUsAnalyticsValues();
		}
	}

	/**
	 * Starts from the AnalyticsManager's extra variables and adds each stored value only when it
	 * is set: non-empty strings and numbers above -1. Put failures are printed and skipped, so the
	 * event is still sent with fewer keys.
	 */
	private JSONObject getRateUsJsonReport() {

		JSONObject analyticsJsonObject = analyticsManager.getRateUsAnalyticsManagerAdditionalVariables();

		if (!TextUtils.isEmpty(stageOneRateUsResponse)) {
			try {
				analyticsJsonObject.put(JSON_KEY_RATE_US_USER_INITIAL_STATE, stageOneRateUsResponse);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (!TextUtils.isEmpty(stageTwoRateUsResponse)) {
			try {
				analyticsJsonObject.put(JSON_KEY_RATE_US_USER_ACTION, stageTwoRateUsResponse);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (daysSinceAppInstall > -1) {
			try {
				analyticsJsonObject.put(JSON_KEY_DAY_NUMBER_SINCE_INSTALL, daysSinceAppInstall);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (numberOfTimesRequestedToRate > -1) {
			try {
				analyticsJsonObject.put(JSON_KEY_NUM_OF_TIMES_REQUESTED_TO_RATE, numberOfTimesRequestedToRate);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return analyticsJsonObject;
	}

	private void resetRateUsAnalyticsValues() {

		stageOneRateUsResponse = "";
		stageTwoRateUsResponse = "";




		// null and -1 are the unset markers that getRateUsJsonReport checks.
		stageOneRateUsResponse = null;
		stageTwoRateUsResponse = null;
		daysSinceAppInstall = -1;
		numberOfTimesRequestedToRate = -1;
	}
}
