/*
 * Speaks workout announcements and periodic audio cues through Android's TextToSpeech, as one
 * lazily created shared instance. The constructor starts the engine, and onInit later picks a
 * locale from the stored preference, the engine's default voice or the system locale, then marks
 * the manager ready. If neither English nor German is usable, it broadcasts a notice or rebinds to
 * the Google engine. Each play method builds its text from string resources named by language, and
 * speak plays it only if its priority is at least that of the current utterance. The utterance
 * listener resets that priority and handles audio focus, which stays held briefly between
 * countdown words.
 */
package com.nortedex.running.managers;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.widget.Toast;

import com.nortedex.running.R;
import com.nortedex.running.helpers.Log;
import com.nortedex.running.helpers.RunningApplication;
import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.running.model.ActivityData;
import com.nortedex.running.model.AppSettings;
import com.nortedex.sharedutils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SoundManager implements TextToSpeech.OnInitListener {

	private static final String TEXT_TO_SPEECH_DEFAULT_LANG = "tts_default_language";
	private static final String TEXT_TO_SPEECH_REQUEST_ID = "RunningSound";


	public static final String GOOGLE_TTS_PACKAGE_NAME = "com.google.android.tts";

	public static final String RECEIVER_ACTION_GOOGLE_TTS_EMPTY = "no_languages_available_in_google_tts";
	public static final String RECEIVER_ACTION_GOOGLE_TTS_NOT_FOUND = "google_tts_not_found";

	private static SoundManager instance = null;

	/**
	 * Filled in onInit with English and/or German when the engine reports them, even if their
	 * voice data still has to be downloaded. It stays empty until then, and getDefaultLanguage
	 * only matches locales against this list.
	 */
	private ArrayList<Locale> languages = new ArrayList<Locale>();

	private TextToSpeech textToSpeech;
	private AudioManager audioManager;

	/**
	 * Set by keepFocused for one second after "three" and "two", so that onDone keeps audio focus
	 * between countdown words instead of releasing it and asking for it again.
	 */
	private boolean stayInFocus;
	/**
	 * True only after onInit has set a language. speak and isSpeaking check it, so text sent
	 * before the engine is ready is silently dropped.
	 */
	private boolean textToSpeechInitiated;

	/**
	 * Cached result of getDefaultLanguage. Once set, preferences are not read again until
	 * onNewLanguageSelected replaces it.
	 */
	private Locale mDefaultVoice;

	/**
	 * Created in the constructor, so it posts to the looper of the thread that first calls
	 * getInstance. keepFocused posts its delayed reset here.
	 */
	private Handler mHandler;

	/**
	 * Starts at 0, so the first text of any priority plays. The listener sets it back to LOW when
	 * an utterance ends or fails.
	 */
	private int currentlyPlayingSoundPriority;

	/**
	 * speak compares these levels. A text plays only if its level is at least the current one, so
	 * a HEIGHT activity change can cut into a MEDIUM cue, but a LOW announcement is dropped while
	 * either is still playing.
	 */
	private static final int SOUND_PRIORITY_LOW = 1;
	private static final int SOUND_PRIORITY_MEDIUM = 2;
	private static final int SOUND_PRIORITY_HEIGHT = 3;

	/**
	 * An instance of the manager must be created to initialize its components.
	 * 
	 * @return instance of the manager.
	 */
	public static SoundManager getInstance() {
		// The first call creates the instance, and the engine then starts binding asynchronously.
		if (instance == null)
			instance = new SoundManager();
		return instance;
	}

	private SoundManager() {
		// The engine binds in the background and calls onInit on this object later. Until then
		// textToSpeechInitiated stays false.
		textToSpeech = new TextToSpeech(RunningApplication.getContext(), this);
		textToSpeech.setOnUtteranceProgressListener(new MyUtteranceProgressListener());
		audioManager = (AudioManager) RunningApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
		mHandler = new Handler();
	}

	@Override
	public void onInit(int status) {
		// On any other status nothing is set, so speak stays a no-op for this engine.
		if (status == TextToSpeech.SUCCESS) {
			// This must run before getDefaultLanguage, whose matching loop reads the list. With an
			// empty list it falls back to Locale.US.
			languages = getLanguages();
			try {
				textToSpeech.setLanguage(getDefaultLanguage());
				textToSpeechInitiated = true;
			} catch (Exception e) {
				Locale systemLocale = Locale.getDefault();
				if (isLanguageAvailable(systemLocale)) {
					textToSpeech.setLanguage(systemLocale);
					textToSpeechInitiated = true;
				}
			}

			// An empty list leads to onNoSoundsAvailable, which may create a new engine and so
			// cause onInit to run again.
			if (languages.size() == 0) {
				onNoSoundsAvailable();
			}
		}
	}

	// ////////// Places public methods related to voice type ///////////

	void playStartWorkoutSound() {
		speak(getTTSStringForLocale("tts_beginning_workout"), SOUND_PRIORITY_LOW);
	}

	void playWorkoutCancelingSound() {
		speak(getTTSStringForLocale("tts_canceling_workout"), SOUND_PRIORITY_LOW);
	}

	void playPauseWorkoutSound() {
		speak(getTTSStringForLocale("tts_pausing_workout"), SOUND_PRIORITY_LOW);
	}

	void playWorkoutCompletionSound() {
		speak(getTTSStringForLocale("tts_workout_completed"), SOUND_PRIORITY_LOW);
	}

	void playResumingWorkoutSound() {
		speak(getTTSStringForLocale("tts_resuming_workout"), SOUND_PRIORITY_LOW);
	}

	void playStartWarmUpSound() {
		speak(getTTSStringForLocale("tts_begin_with_a_five_minutes_warm_up_walk"), SOUND_PRIORITY_HEIGHT);
	}

	/**
	 * A plan that ends gets the cooldown line. A never-ending plan speaks its own finishing
	 * sentence from the "tts_"-prefixed key, or the LOW-priority completion line when the plan has
	 * none.
	 */
	void playEndPlanWorkout(boolean isNeverEndingPlan) {
		// play sound for finishing plan workout
		if (!isNeverEndingPlan) {
			speak(getTTSStringForLocale("tts_cooldown"), SOUND_PRIORITY_HEIGHT);
		} else {
			String finishingSentenceStringValue = RunningUtils.getFinishSentenceNameID(DataManager.getInstance().getCurrentRunPlan(), true);
			if (TextUtils.isEmpty(finishingSentenceStringValue)) {
				playWorkoutCompletionSound();
			} else {
				speak(getTTSStringForLocale("tts_" + finishingSentenceStringValue), SOUND_PRIORITY_HEIGHT);
			}
		}
	}

	/**
	 * Activity types are matched ignoring case. "Run" after "FastRun" says normal pace, "FastRun"
	 * after "Run" says slightly faster, and either one otherwise says start running. "Walk" always
	 * says slow down. Any other type speaks nothing.
	 */
	void playSoundForActivity(ActivityData currentActivity, ActivityData oldActivity) {
		if (currentActivity == null) {
			return;
		}

		String lang = "";
		// play the relevant sound for current activity
		if (currentActivity.activityType.equalsIgnoreCase("Run")) {
			if (oldActivity != null && oldActivity.activityType.equalsIgnoreCase("FastRun")) {
				lang = getTTSStringForLocale("tts_run_at_your_normal_pace");
			} else {
				lang = getTTSStringForLocale("tts_start_running");
			}
		} else if (currentActivity.activityType.equalsIgnoreCase("FastRun")) {
			if (oldActivity != null && oldActivity.activityType.equalsIgnoreCase("Run")) {
				lang = getTTSStringForLocale("tts_run_slightly_faster");
			} else {
				lang = getTTSStringForLocale("tts_start_running");
			}
		} else if (currentActivity.activityType.equalsIgnoreCase("Walk")) {
			lang = getTTSStringForLocale("tts_slow_down_and_walk");
		} else {
			return;
		}

		speak(lang, SOUND_PRIORITY_HEIGHT);
	}

	void playQue(double totalDistanceInKM, int totalCalories, long totalRunningTime, long averagePace,
			double averageSpeed, long currentPace, double currentSpeed, int currentBPM) {
		// Status 0 turns cues off. getQueText reads 1 and 2 as the order of distance and time.
		if (AppSettings.getAudioQuesStatus() != 0) {
			String queString = getQueText(totalDistanceInKM, totalCalories, totalRunningTime, averagePace,
					averageSpeed, currentPace, currentSpeed, currentBPM);
			speak(queString, SOUND_PRIORITY_MEDIUM);
		}
	}

	/**
	 * "three" and "two" are spoken on a worker thread and then call keepFocused. postDelayed can
	 * be called from that thread because the handler is bound to another looper.
	 */
	void playThreeSound() {
		if (AppSettings.isSoundsOn()) {
			Thread oneSoundThread = new Thread(new Runnable() {
				@Override
				public void run() {
					SoundManager.this.speak(getTTSStringForLocale("tts_three"), SOUND_PRIORITY_LOW);
					keepFocused();
				}
			});
			oneSoundThread.start();
		}
	}

	void playTwoSound() {
		if (AppSettings.isSoundsOn()) {
			Thread oneSoundThread = new Thread(new Runnable() {
				@Override
				public void run() {
					SoundManager.this.speak(getTTSStringForLocale("tts_two"), SOUND_PRIORITY_LOW);
					keepFocused();
				}
			});
			oneSoundThread.start();
		}
	}

	/**
	 * Unlike three and two, no keep-focus window is started here, so focus is released when "one"
	 * finishes unless an earlier window is still open.
	 */
	void playOneSound() {
		if (AppSettings.isSoundsOn()) {
			Thread oneSoundThread = new Thread(new Runnable() {

				@Override
				public void run() {
					SoundManager.this.speak(getTTSStringForLocale("tts_one"), SOUND_PRIORITY_LOW);
				}
			});
			oneSoundThread.start();
		}
	}

	/**
	 * Stops only while the engine is ready and actually speaking.
	 */
	void stopSpeaking() {
		if (isSpeaking()) {
			textToSpeech.stop();
		}
	}

	// ////////// Helper methods ///////////

	private boolean isSpeaking() {
		return textToSpeechInitiated && textToSpeech.isSpeaking();
	}

	private void ttsUnder20(String text) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, TEXT_TO_SPEECH_REQUEST_ID);
		textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, map);
	}

	/**
	 * Every utterance carries the same fixed id, so the listener does not tell them apart.
	 * QUEUE_FLUSH discards anything still queued.
	 */
	private void ttsGreater21(String text) {
		String utteranceId = TEXT_TO_SPEECH_REQUEST_ID;
		textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
	}

	private void speak(String textToSpeech, int soundPriorityWeShouldPlay) {
		if (!AppSettings.isSoundsOn()) {
			return;
		}

		// Example: a MEDIUM cue (2) is playing. A LOW pause line (1) fails this check and is
		// dropped. A HEIGHT activity line (3) passes, stops the cue and plays.
		if (soundPriorityWeShouldPlay >= currentlyPlayingSoundPriority) {
			// Empty text, such as a cue whose parts are all turned off, leaves the current
			// priority unchanged.
			if (textToSpeechInitiated && !TextUtils.isEmpty(textToSpeech)) {
				// Recorded before playback so that later texts with a lower priority are refused
				// until the listener resets it.
				currentlyPlayingSoundPriority = soundPriorityWeShouldPlay;
				stopSpeaking();
				ttsGreater21(textToSpeech);
			}
		}
	}

	/**
	 * Each helper returns "" when its feedback type is turned off in settings. The parts are
	 * joined by mergeSpeechText, which skips empty ones.
	 */
	private String getQueText(double totalDistanceInKM, int totalCalories, long totalRunningTime,
			long averagePace, double averageSpeed, long currentPace, double currentSpeed, int currentBPM) {
		String distanceInStringForm = "";

		String totalRunningTimeText = getTextToSpeechForDuration(totalRunningTime);
		String totalDistanceText = getTextToSpeechForDistance(totalDistanceInKM);
		String averageText = getTextToSpeechForAvgPaceOrSpeed(averagePace, averageSpeed);
		String currentText = getTextToSpeechForCurrentPaceOrSpeed(currentPace, currentSpeed);
		String currentBpmText = getTextToSpeechForCurrentBpm(currentBPM);
		String caloriesText = "";

		// Set calories
		if (AppSettings.isAudioFeedbackTypeEnabled("audio_cue_with_calories") && totalCalories > 0) {
			caloriesText = String.format("%s %s", totalCalories, getTTSStringForLocale("tts_calories_suffix"));
		}

		// Set distance and run time text by order of appearance
		if (AppSettings.getAudioQuesStatus() == 1) {
			distanceInStringForm = mergeSpeechText(totalDistanceText, distanceInStringForm);
			distanceInStringForm = mergeSpeechText(totalRunningTimeText, distanceInStringForm);

		} else if (AppSettings.getAudioQuesStatus() == 2) {
			distanceInStringForm = mergeSpeechText(totalRunningTimeText, distanceInStringForm);
			distanceInStringForm = mergeSpeechText(totalDistanceText, distanceInStringForm);
		}

		String finalText = distanceInStringForm;
		// After distance and time come average, current, calories and heart rate, in that order.
		finalText = mergeSpeechText(averageText, finalText);
		finalText = mergeSpeechText(currentText, finalText);
		finalText = mergeSpeechText(caloriesText, finalText);
		finalText = mergeSpeechText(currentBpmText, finalText);
		Log.i("text_to_speech","\n" +  finalText);

		return finalText;
	}

	/**
	 * Adds the new part after the accumulated text, with ".\n  " between them when the accumulated
	 * text is not empty. Example: merge("5 minutes", "1 kilometer") gives "1 kilometer.\n  5
	 * minutes". Note the argument order: new part first, accumulated text second.
	 */
	private String mergeSpeechText(String textToSpeech, String finalText) {
		if (!TextUtils.isEmpty(textToSpeech)) {

			if (!TextUtils.isEmpty(finalText))
				finalText = String.format("%s.\n  ", finalText);
			finalText = String.format("%s%s", finalText, textToSpeech);

		}
		return finalText;
	}

	/*
	 * returns the distance as spoken text followed by the unit suffix of the current language,
	 * e.g. "1 kilometer" or "2 point 5 kilometers".
	 */
	private String getTextToSpeechForDistance(double distanceKm) {
		// return empty string if text not configured
		if (!AppSettings.isAudioFeedbackTypeEnabled("audio_cue_with_distance") || !(distanceKm > 0)) return "";

		// Starts with the plural suffix for the unit setting. For imperial units the kilometres
		// are converted to miles before formatting.
		String appendToDistance;
		double distance;
		if (AppSettings.isUnitMetric()) {
			appendToDistance = getTTSStringForLocale("tts_distance_km_suffix");
			distance = distanceKm;
		} else {
			appendToDistance = getTTSStringForLocale("tts_distance_mil_suffix");
			distance = RunningUtils.MeasurementUnits.kmToMiles(distanceKm);
		}

		// remove unnecessary zeroes
		String distanceString = removeUnnecessaryZeroes(RunningUtils.getVisibleDistanceLargeUnits(distance)).replace(".", " " + getTTSStringForLocale("tts_point") + " ");

		// use the singular unit only when the distance is exactly 1
		try {
			// A value that is not whole now contains the spoken point word, so parsing throws and
			// the plural suffix is kept. Example: a visible "1.00" is trimmed to "1", parses to 1
			// and takes the singular suffix.
			if (Double.parseDouble(distanceString) == 1) {
				if (AppSettings.isUnitMetric()) {
					appendToDistance = getTTSStringForLocale("tts_distance_single_km_suffix");
				} else {
					appendToDistance = getTTSStringForLocale("tts_distance_single_mil_suffix");
				}
			}
		} catch (NumberFormatException e) {
			// keep using default values i.e. plural version
		}

		return String.format("%s %s", distanceString, appendToDistance);
	}

	/*
	 * returns text according to work out e.g. for 10000 milliseconds will
	 * return "10 seconds" in the current speech language.
	 */
	private String getTextToSpeechForDuration(long workoutInMilliseconds) {
		// return empty string if text not configured
		if (!AppSettings.isAudioFeedbackTypeEnabled("audio_cue_with_run_time")) return "";
		return getFormattedDuration(workoutInMilliseconds);
	}

	/**
	 * Splits the milliseconds into whole hours, the minutes left over and the seconds left over,
	 * dropping any fraction of a second. Example: 3,725,000 ms gives 1 hour, 2 minutes and 5
	 * seconds, spoken as "1 hour , 2 minutes , 5 seconds" in the locale's words.
	 */
	private String getFormattedDuration(long workoutInMilliseconds) {
		long hours = TimeUnit.MILLISECONDS.toHours(workoutInMilliseconds);
		long minutes = TimeUnit.MILLISECONDS.toMinutes(workoutInMilliseconds - TimeUnit.HOURS.toMillis(hours));
		long seconds = TimeUnit.MILLISECONDS.toSeconds(workoutInMilliseconds
				- TimeUnit.MINUTES.toMillis(minutes) - TimeUnit.HOURS.toMillis(hours));

		// Anything under one second, and any negative value, gives "".
		if (hours <= 0 && minutes <= 0 && seconds <= 0) {
			return "";
		}

		String text = "";

		if (hours > 0) {
			if (hours == 1) {
				text = hours + " " + getTTSStringForLocale("tts_hour");
			} else {
				text = hours + " " + getTTSStringForLocale("tts_hours");
			}
		}

		if (minutes > 0) {
			// The " , " separator goes in only when an earlier part was written.
			if (hours > 0) text += " , ";
			if (minutes == 1) {
				text = text + minutes + " " + getTTSStringForLocale("tts_minute");
			} else {
				text = text + minutes + " " + getTTSStringForLocale("tts_minutes");
			}
		}

		if (seconds > 0) {
			if (minutes > 0 || hours > 0) text += " , ";
			if (seconds == 1) {
				text = text + seconds + " " + getTTSStringForLocale("tts_second");
			} else {
				text = text + seconds + " " + getTTSStringForLocale("tts_seconds");
			}
		}
		return text;
	}

	/*
	 * returns speed or pace as per current settings.
	 */
	private String getTextToSpeechForAvgPaceOrSpeed(long averagePace, double averageSpeed) {
		// return empty string if text not configured
		if (!AppSettings.isAudioFeedbackTypeEnabled("audio_cue_with_avg_pace_or_speed")) return "";

		String prefix = "";
		String suffix = "";
		String value = "";

		// show speed
		int speedOrPace = AppSettings.getSpeedOrPace();
		// Setting 0 speaks speed and setting 1 speaks pace. Any other value, or a value of zero or
		// less, leaves value empty and returns only spaces.
		if (0 == speedOrPace) {
			if (averageSpeed > 0) {
				value = removeUnnecessaryZeroes(RunningUtils.getVisibleDistanceLargeUnits(
						AppSettings.isUnitMetric() ?
								averageSpeed :
								RunningUtils.MeasurementUnits.kmToMiles(averageSpeed)));
				prefix = getTTSStringForLocale("tts_average_speed_prefix");
				suffix = getTTSStringForLocale(AppSettings.isUnitMetric() ? "tts_speed_km_h_suffix" : "tts_speed_mil_h_suffix");
			}
		}
		// show pace
		else if (1 == speedOrPace) {
			if (averagePace > 0) {
				// Pace is a duration per kilometre. For imperial units it is converted per mile,
				// cut to whole milliseconds and spoken like a duration.
				value = removeUnnecessaryZeroes(getFormattedDuration(AppSettings.isUnitMetric() ?
						averagePace : (long) RunningUtils.MeasurementUnits.kmPaceToMiles(averagePace)));
				prefix = getTTSStringForLocale("tts_average_pace_prefix");
				suffix = getTTSStringForLocale(AppSettings.isUnitMetric() ?
						"tts_pace_km_m_suffix" : "tts_pace_mil_m_suffix");
			}
		}

		// Only a decimal speed contains a dot here, and the dot is read aloud as the locale's word
		// for "point".
		value = value.replace(".", " " + getTTSStringForLocale("tts_point") + " ");

		return String.format("%s %s %s",prefix, value, suffix);
	}

	/*
	 * returns speed or pace as per current settings.
	 */
	private String getTextToSpeechForCurrentPaceOrSpeed(long currentPace, double currentSpeed) {
		// return empty string if text not configured
		if (!AppSettings.isAudioFeedbackTypeEnabled("audio_cue_with_current_pace_or_speed")) return "";

		String prefix = "";
		String suffix = "";
		String value = "";

		// show speed
		int speedOrPace = AppSettings.getSpeedOrPace();
		if (0 == speedOrPace) {
			if (currentSpeed > 0) {
				// Same rules as the average version, but with the prefix for current values.
				value = RunningUtils.getVisibleDistanceLargeUnits(
						AppSettings.isUnitMetric() ?
								currentSpeed:
								RunningUtils.MeasurementUnits.kmToMiles(currentSpeed));
				prefix = getTTSStringForLocale("tts_current_speed_prefix");
				value = removeUnnecessaryZeroes(value);
				suffix = getTTSStringForLocale(AppSettings.isUnitMetric() ? "tts_speed_km_h_suffix" : "tts_speed_mil_h_suffix");
			}
		}
		// show pace
		else if (1 == speedOrPace) {
			if (currentPace > 0) {
				value = getFormattedDuration(AppSettings.isUnitMetric() ?
						currentPace : (long) RunningUtils.MeasurementUnits.kmPaceToMiles(currentPace));
				prefix = getTTSStringForLocale("tts_current_pace_prefix");
				value = removeUnnecessaryZeroes(value);
				suffix = getTTSStringForLocale(AppSettings.isUnitMetric() ?
						"tts_pace_km_m_suffix" : "tts_pace_mil_m_suffix");
			}
		}
		
		value = value.replace(".", " " + getTTSStringForLocale("tts_point") + " ");

		return String.format("%s %s %s",prefix, value, suffix);
	}

	private String getTextToSpeechAverageBpm(int averageBPM) {
		if (!AppSettings.isAudioFeedbackTypeEnabled("audio_cue_with_current_bpm") || averageBPM <= 0) {
			return "";
		}
		return getTTSStringForLocale("tts_heart_rate_bpm_avg_prefix") + " " +
				averageBPM + " " +
				getTTSStringForLocale("tts_heart_rate_bpm_suffix");
	}

	/**
	 * Values of zero or less are left out, as are all values when this feedback type is off.
	 */
	private String getTextToSpeechForCurrentBpm(int currentBPM) {
		if (!AppSettings.isAudioFeedbackTypeEnabled("audio_cue_with_current_bpm") || currentBPM <= 0) {
			return "";
		}
		return getTTSStringForLocale("tts_heart_rate_bpm_prefix") + " " +
				currentBPM + " " +
				getTTSStringForLocale("tts_heart_rate_bpm_suffix");
	}

	/**
	 * Changes only strings that contain a dot. Scanning from the end, it drops each '0', also
	 * drops the dot when it reaches it, and stops at the first other character. Examples: "2.50"
	 * becomes "2.5", "3.00" becomes "3", and "10" stays as it is because it has no dot.
	 */
	private String removeUnnecessaryZeroes(String numberToSpeech) {
		if (numberToSpeech.contains(".")) {
			for (int i = numberToSpeech.length() - 1; i >= 0; i--) {
				if (numberToSpeech.charAt(i) == '.') {
					numberToSpeech = numberToSpeech.substring(0, i);
					break;
				} else if(numberToSpeech.charAt(i) == '0'){
					numberToSpeech = numberToSpeech.substring(0, i);
				} else {
					break;
				}
			}
		}
		return numberToSpeech;
	}

	/**
	 * Each call posts a new reset to run 1000 ms later. Until it runs, onDone keeps audio focus.
	 */
	private void keepFocused() {
		stayInFocus = true;
		mHandler.postDelayed(new WhileInFocusRunnable(), 1000);
	}

	// ////////// Classes ///////////

	private class MyUtteranceProgressListener extends UtteranceProgressListener {

		/**
		 * Asks for transient focus on the music stream with ducking allowed, so other audio gets
		 * quieter instead of stopping. No focus listener is passed.
		 */
		@Override
		public void onStart(String utteranceId) {
			audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
		}

		@Override
		public void onDone(String utteranceId) {
			// The reset lets the next text of any priority play. Focus is kept while a countdown
			// window is open.
			currentlyPlayingSoundPriority = SOUND_PRIORITY_LOW;
			if (!stayInFocus) {
				audioManager.abandonAudioFocus(null);
			}
		}

		@Override
		public void onError(String utteranceId) {
			currentlyPlayingSoundPriority = SOUND_PRIORITY_LOW;
			// On error, focus is released regardless of the countdown window.
			audioManager.abandonAudioFocus(null);
		}

	}

	private class WhileInFocusRunnable implements Runnable {

		@Override
		public void run() {
			stayInFocus = false;
		}
	}

	// ////////// Language and locale ///////////

	private Locale getDefaultLanguage() {
		// Lookup order: cached value, stored preference, engine's default voice, then the system
		// locale.
		if (mDefaultVoice != null) {
			return mDefaultVoice;
		}

		// An empty preference means no language was ever chosen, so the engine's default voice is
		// tried next. A null voice or an exception falls through to the system locale.
		String language = RunningUtils.getSharedPreferences().getString(TEXT_TO_SPEECH_DEFAULT_LANG, "");
		boolean cantFindRelevantLanguage = TextUtils.isEmpty(language);
		String languageForAnalytics = null;
		if (cantFindRelevantLanguage) {
			cantFindRelevantLanguage = false;
			try {
				if (textToSpeech.getDefaultVoice() != null && textToSpeech.getDefaultVoice().getLocale() != null) {
					language = textToSpeech.getDefaultVoice().getLocale().toString();
					languageForAnalytics = textToSpeech.getDefaultVoice().getLocale().getDisplayLanguage();
				} else {
					cantFindRelevantLanguage = true;
				}
			} catch (Exception e) {
				cantFindRelevantLanguage = true;
			}
		}

		if (cantFindRelevantLanguage) {
			// This branch runs only when the preference is empty, so the value read here is
			// effectively the system locale.
			language = RunningUtils.getSharedPreferences().getString(TEXT_TO_SPEECH_DEFAULT_LANG,
					Locale.getDefault().toString());
			languageForAnalytics = Locale.getDefault().getDisplayLanguage();

		}

		// the stored value is a Locale.toString() such as "de" or "en_US"
		Locale locale = Locale.forLanguageTag(language.replace('_', '-'));


		// Only ISO3 languages are compared, so "en_GB" matches English. The returned value is the
		// list's own locale, but availability is checked on the full requested locale. If nothing
		// matches, Locale.US is cached, including when the list is still empty before onInit, and
		// stays cached until onNewLanguageSelected.
		for (int i = 0; i < languages.size(); i++) {
			if (languages.get(i).getISO3Language().equalsIgnoreCase(locale.getISO3Language())) {
				if (isLanguageAvailable(locale)) {
					if (!TextUtils.isEmpty(languages.get(i).getDisplayLanguage()))
						UserActivityManager.getInstance().setAppTTSLocale(languages.get(i).getDisplayLanguage());
					return mDefaultVoice = languages.get(i);
				}
			}
		}
		if (!TextUtils.isEmpty(languageForAnalytics)) UserActivityManager.getInstance().setAppTTSLocale(languageForAnalytics);
		return mDefaultVoice = Locale.US;
	}

	/**
	 * The resource name is the key alone for English, and otherwise the ISO3 code plus "_" plus
	 * the key. For German, "tts_three" becomes "deu_tts_three".
	 */
	private String getTTSStringForLocale(String keyPrefix) {
		Locale locale = getDefaultLanguage();
		String key = "";
		// in case of English no need to add extra prefix
		if(!locale.getISO3Language().equalsIgnoreCase(Locale.ENGLISH.getISO3Language()))
		{
			key = locale.getISO3Language() + "_";
		}
		key += keyPrefix;
		return Utils.getStringFromResForName(RunningApplication.getContext(), key);
	}

	/**
	 * Including LANG_MISSING_DATA lists languages whose data still needs downloading.
	 * isLanguageNeedUpdate lets settings find those.
	 */
	public ArrayList<Locale> getLanguages() {
		ArrayList<Locale> list = new ArrayList<Locale>();
		Locale english = Locale.ENGLISH;
		Locale german = Locale.GERMAN;

		if (textToSpeech.isLanguageAvailable(english) >= TextToSpeech.LANG_MISSING_DATA) {
			list.add(english);
		}
		if (textToSpeech.isLanguageAvailable(german) >= TextToSpeech.LANG_MISSING_DATA) {
			list.add(german);
		}

		return list;
	}

	/**
	 * Returns "" until the engine is ready.
	 */
	public String getCurrentLanguage() {
		if (textToSpeechInitiated) {
			return getDefaultLanguage().getDisplayName();
		}
		return "";
	}

	/**
	 * If the default engine is already Google's, it broadcasts that no languages are available. If
	 * Google's engine is not installed, it broadcasts that it was not found. Otherwise it shuts
	 * down the current engine and binds a new one to Google, whose onInit repeats this check. The
	 * listener must be attached again because the engine object is new.
	 */
	private void onNoSoundsAvailable() {

		if (textToSpeech.getDefaultEngine().equalsIgnoreCase(GOOGLE_TTS_PACKAGE_NAME)) {
			sendBroadcast(RECEIVER_ACTION_GOOGLE_TTS_EMPTY);
			return;
		}

		PackageManager pm = RunningApplication.getContext().getPackageManager();
		try {
			pm.getPackageInfo(GOOGLE_TTS_PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			sendBroadcast(RECEIVER_ACTION_GOOGLE_TTS_NOT_FOUND);
			return;
		}

		textToSpeech.shutdown();
		textToSpeech = new TextToSpeech(RunningApplication.getContext(), this, GOOGLE_TTS_PACKAGE_NAME);
		textToSpeech.setOnUtteranceProgressListener(new MyUtteranceProgressListener());
	}

	// ////////// Public methods for sound settings ///////////

	public boolean isLanguageNeedUpdate(Locale locale) {
		// True only for exactly LANG_MISSING_DATA, meaning the language is supported but its data
		// is not installed.
		return textToSpeech.isLanguageAvailable(locale) == TextToSpeech.LANG_MISSING_DATA;
	}

	private boolean isLanguageAvailable(Locale locale) {
		// LANG_AVAILABLE or better includes the country and variant availability results.
		return textToSpeech.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE;
	}

	/**
	 * Compares only the ISO3 language of the engine's current language, so any country of the same
	 * language counts as selected.
	 */
	public boolean isSoundSelected(Locale p_eLang) {
		return (isLanguageAvailable(p_eLang) &&
				textToSpeech.getLanguage().getISO3Language().equalsIgnoreCase(p_eLang.getISO3Language()));
	}

	/**
	 * Opens the default engine's screen for installing voice data. FLAG_ACTIVITY_NEW_TASK allows a
	 * non-activity context. If no such screen exists, a toast is shown.
	 */
	public void installVoiceData(Context context) {
		Intent intent = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
		//start activity from context
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setPackage(textToSpeech.getDefaultEngine());
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, R.string.tts_error_google_engine_not_found_message, Toast.LENGTH_LONG).show();
		}
	}

	public void onNewLanguageSelected(Locale newLanguage) {
		if (newLanguage != null) {
			// Stored as Locale.toString(), such as "de" or "en_US", which getDefaultLanguage
			// parses back after turning '_' into '-'. The engine and the cache are updated at
			// once. A null locale is ignored.
			RunningUtils.writeToPreference(TEXT_TO_SPEECH_DEFAULT_LANG, newLanguage.toString());
			if (!TextUtils.isEmpty(newLanguage.getDisplayLanguage()))UserActivityManager.getInstance().setAppTTSLocale(newLanguage.getDisplayLanguage());
			textToSpeech.setLanguage(newLanguage);
			mDefaultVoice = newLanguage;
		}
	}

	// ////////// Static methods for "Receiver" ///////////

	private static final String RECEIVER_INTENT_FILTER = "sound_manager_intent_filter";

	private void sendBroadcast(String action) {
		Intent intent = new Intent(RECEIVER_INTENT_FILTER);
		// This replaces the action the intent was created with, so receivers match on one of the
		// two result actions.
		intent.setAction(action);

		RunningApplication.getContext().sendBroadcast(intent);
	}

	/**
	 * The filter accepts the base action and both result actions. The receiver is not exported,
	 * and the same object must be passed to unregisterReceiver.
	 */
	public static void registerReceiver(Context context, BroadcastReceiver broadcastReceiver) {
		IntentFilter filter = new IntentFilter(RECEIVER_INTENT_FILTER);
		filter.addAction(RECEIVER_ACTION_GOOGLE_TTS_EMPTY);
		filter.addAction(RECEIVER_ACTION_GOOGLE_TTS_NOT_FOUND);
		context.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	public static void unregisterReceiver(Context context, BroadcastReceiver broadcastReceiver) {
		context.unregisterReceiver(broadcastReceiver);
	}

}
