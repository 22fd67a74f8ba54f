/*
 * Hosts four settings and history screens in one activity, chosen by the int extra
 * "settings.extra.options": audio feedback choices, display customization, editing a stored
 * workout entry, and creating a new one. onCreate reads the mode, loads or builds the HistoryData
 * for the two entry modes, and then setupScreenForMode reveals the matching view from the shared
 * layout. UI callbacks only raise flags, and onDestroy turns those flags into analytics change
 * events. Edited entries are written back on back navigation, while new entries are stored only
 * through the toolbar Done button.
 */
package com.nortedex.running.activitiesandfragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.IntDef;

import com.nortedex.running.R;
import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.running.managers.DataManager;
import com.nortedex.running.managers.RunningAnalyticsManager;
import com.nortedex.running.model.HistoryData;
import com.nortedex.running.views.AudioFeedbackSelection;
import com.nortedex.running.views.EdgeToEdgeHelper;
import com.nortedex.running.views.EditableSummaryView;
import com.nortedex.running.views.RunningProfileSelectionDialog;
import com.nortedex.running.views.RunningTextView;
import com.nortedex.running.views.WorkoutDataBox;
import com.nortedex.sharedutils.Utils;
import com.nortedex.usermanager.model.usermanager.LocalF22User;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ExtraOptionsActivity extends BaseActivity {

	/**
	 * Mode values passed in the "settings.extra.options" extra; the default of 0 matches none of
	 * them, so no mode view is revealed and no history is loaded.
	 */
	public static final int EXTRA_MODE_AUDIO_FEEDBACK = 1;
	public static final int EXTRA_MODE_CUSTOMIZE = 2;
	public static final int EXTRA_MODE_EDIT_WORKOUT_ENTRY = 3;
	public static final int EXTRA_MODE_CREATE_NEW_WORKOUT_ENTRY = 4;
	
	/**
	 * Read once in onCreate and consulted again in backPressed to decide whether anything is
	 * written back.
	 */
	private int screenMode;
	/**
	 * Set only in the edit and create modes; in the audio and customize modes it stays null.
	 */
	private HistoryData historyData;
	private EditableSummaryView summaryView;
	/**
	 * Raised by UI callbacks and consumed in onDestroy, so a change event is sent once per screen
	 * visit however many edits were made.
	 */
	private boolean wasAudioFeedbackChanged;
	private boolean wasCustomizeDisplayChanged;
	private AudioFeedbackSelection audioFeedbackSelection;
	/**
	 * Computed once at creation so the entry and change events for the customize screen report the
	 * same origin.
	 */
	private String screenOrigin;

	//============================================================================================
	// LIFECYCLE METHODS
	//============================================================================================
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_extra_options);
		screenOrigin = RunningUtils.isWorkoutServiceRunning() ? "Workout Screen" : "Settings Screen";
		
		if (getIntent() != null) {
			screenMode = getIntent().getExtras().getInt("settings.extra.options", 0);

			if (screenMode == EXTRA_MODE_EDIT_WORKOUT_ENTRY) {
				String historyId = getIntent().getExtras().getString("workout.entry.history.data.id");
				// The stored entry is looked up by id and then replaced by the result of
				// HistoryData.calculate; that object is what the summary view edits and what
				// updateHistory writes back.
				historyData = DataManager.getInstance().getHistoryDataWithID(historyId);
				historyData = HistoryData.calculate(historyData);
			}
			else if (screenMode == EXTRA_MODE_CREATE_NEW_WORKOUT_ENTRY) {
				// A new entry is marked user-edited and stamped with the current time, but it is
				// not handed to DataManager until Done is tapped.
				historyData = new HistoryData();
				historyData.setUserEdited(true);
				historyData.setStartDate(System.currentTimeMillis());
			}
		}
		
		setNavigationBackButton();
		// Must run after historyData is prepared, because the summary view is initialized with it.
		setupScreenForMode(screenMode);
		
		// Entry events are sent right away, while the matching change events wait for onDestroy.
		if (screenMode == ExtraOptionsActivity.EXTRA_MODE_AUDIO_FEEDBACK) {
			trackEnterAudioFeedbackScreenDeepAnalytics();
		}
		if (screenMode == ExtraOptionsActivity.EXTRA_MODE_CUSTOMIZE) {
			trackEnterCustomizeDisplayScreenDeepAnalytics(screenOrigin);
		}

		EdgeToEdgeHelper.addTopPaddingApi35(findViewById(R.id.toolbar));
	}

	@Override
	protected void onDestroy() {
		// Each flag is cleared before tracking, so a repeated onDestroy call would not send the
		// event twice.
		if (wasAudioFeedbackChanged) {
			wasAudioFeedbackChanged = false;
			trackAudioFeedbackChangeDeepAnalytics();
		}
		if (wasCustomizeDisplayChanged) {
			wasCustomizeDisplayChanged = false;
			trackCustomizeDisplayChangeDeepAnalytics(screenOrigin);
		}
		
		super.onDestroy();
	}
	
	//============================================================================================
	// CUSTOM METHODS 
	//============================================================================================

	private void addDoneButton() {
		// The Done label is built in code and appended to the toolbar's right-hand container;
		// addDoneButton is called only in create mode.
		RunningTextView doneTextView = new RunningTextView(this);
		doneTextView.setText(RunningUtils.getResources().getString(R.string.done));
		doneTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, RunningUtils.getResources().getDimension(R.dimen.workout_entry_date_text_size));
		doneTextView.setTextColor(Utils.getColor(this, R.color.grey_147));
		doneTextView.setFont("gps_regular");
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.rightMargin = Utils.dpToPix(this, 10);
		doneTextView.setLayoutParams(params);
		
		LinearLayout parentLayout = (LinearLayout) Utils.findView(this, R.id.toolbar_right_buttons_container);
		parentLayout.addView(doneTextView);
		
		// The click listener sits on the whole container, not on the label, so a tap anywhere in
		// that area saves the entry.
		parentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveHistory();
				// RESULT_OK is set with no data Intent, unlike the edit path in backPressed.
				setResult(Activity.RESULT_OK);
				finish(true);			
			}
		});
	}

	private void saveHistory() {
		// Adds the entry to the in-memory history first, then persists the whole history.
		DataManager.getInstance().addHistory(historyData);
		DataManager.getInstance().saveHistory();
	}

	private void updateHistory() {
		// Overwrites the slot at the index DataManager reports for historyData with the edited
		// object, then persists.
		DataManager.getInstance().getHistoryArray().set(DataManager.getInstance().getIndexOfHistoryObject(historyData), historyData);
		DataManager.getInstance().saveHistory();
	}
	
	//============================================================================================
	// BACK/UP BUTTONS HANDLERS
	//============================================================================================
	
	@Override
	protected void backPressed() {
		
		// Only edit mode writes back here; in create mode, leaving by back discards the new entry,
		// and in the other modes no result is set.
		if (screenMode == EXTRA_MODE_EDIT_WORKOUT_ENTRY) {
			updateHistory();
			
			Intent result = new Intent();
			// Hands the caller the summary view's listener flag and the entry id so it can refresh
			// that entry.
			result.putExtra("edit.activity.remove.listeners", summaryView.isShouldRemoveListeners());
			result.putExtra("workout.entry.history.data.id", historyData.getHistoryID());
			setResult(Activity.RESULT_OK, result);
		}
		
		finish(true);
	}
	
	/**
	 * Routes the system back key through the same handler, so it applies the same save rules.
	 */
	@Override
	public void onBackPressed() {
		backPressed();
	}
	
	//============================================================================================
	// CUSTOM SCREEN SET UPS 
	//============================================================================================

	private void setupScreenForMode(int mode) {
		// Each mode makes exactly one of the layout's option views visible; the others keep the
		// visibility they have in the layout.
		if (mode == EXTRA_MODE_AUDIO_FEEDBACK){
			audioFeedbackSelection = (AudioFeedbackSelection) Utils.findView(this, R.id.extra_options_audio);
			audioFeedbackSelection.setVisibility(View.VISIBLE);
			setTitle(R.string.screen_title_feedback_content);
		}
		else if (mode == EXTRA_MODE_CUSTOMIZE){
			WorkoutDataBox workoutData = (WorkoutDataBox) Utils.findView(this, R.id.extra_options_customize);
			// The listener only records that something changed; the analytics event itself is sent
			// from onDestroy.
			workoutData.setListener(new WorkoutDataBox.OnValueChangedListener() {
				@Override
				public void valueChanged() {
					wasCustomizeDisplayChanged = true;
				}
			});
			workoutData.setVisibility(View.VISIBLE);
			setTitle(R.string.screen_title_customize_display);
		}
		else if (mode == EXTRA_MODE_EDIT_WORKOUT_ENTRY || mode == EXTRA_MODE_CREATE_NEW_WORKOUT_ENTRY) {
			summaryView = (EditableSummaryView) Utils.findView(this, R.id.extra_options_summary_view);
			summaryView.setVisibility(View.VISIBLE);
			// Binds the summary view to the loaded or newly built entry, which it then edits in
			// place.
			summaryView.initWithHistory(historyData);

			if (mode == EXTRA_MODE_EDIT_WORKOUT_ENTRY) {
				setTitle(R.string.screen_title_edit_activity);
			}
			if (mode == EXTRA_MODE_CREATE_NEW_WORKOUT_ENTRY) {
				setTitle(R.string.screen_title_create_activity);
				addDoneButton();
			}
		}
	}
	
	//============================================================================================
	// ON CLICK HANDLERS
	//============================================================================================

	public void onRowClicked(View row) {
		wasAudioFeedbackChanged = true;
		switch (row.getId()) {
			case R.id.audio_feedback_ll_distance:
				audioFeedbackSelection.checkBoxClicked(0);
				break;
			case R.id.audio_feedback_ll_run_time:
				audioFeedbackSelection.checkBoxClicked(1);
				break;
			case R.id.audio_feedback_ll_avg_pace:
				audioFeedbackSelection.checkBoxClicked(2);
				break;
			case R.id.audio_feedback_ll_current_pace:
				audioFeedbackSelection.checkBoxClicked(3);
				break;
			case R.id.audio_feedback_ll_current_bpm:
				audioFeedbackSelection.checkBoxClicked(5);
				break;
			case R.id.audio_feedback_ll_cal:
				// calories need the user's weight, so ask for it first if it is missing
				if (LocalF22User.get().getUserWeight() == 0) {
					RunningProfileSelectionDialog profileDialog = new RunningProfileSelectionDialog(getContext());
					profileDialog.setOnWeightChangedListener(new RunningProfileSelectionDialog.OnWeightChangedListener() {
						@Override
						public void valueChanged(double value) {
							// Here the calories option is toggled from the dialog's weight
							// callback instead of straight away.
							audioFeedbackSelection.checkBoxClicked(4);
						}
					});
					profileDialog.show();
				}
				else {
					audioFeedbackSelection.checkBoxClicked(4);
				}
				break;
		}
	}
	//============================================================================================
	// CUSTOM ANALYTICS EVENTS
	//============================================================================================

	private void trackEnterAudioFeedbackScreenDeepAnalytics() {
		// If a JSONException occurs, it is printed and the event is still sent, possibly without
		// the property.
		JSONObject properties = new JSONObject();
		try {
			properties.put("Selected Audio Feedback", RunningAnalyticsManager.getInstance(this).getAnalyticsAudioFeedbackOptions());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		RunningAnalyticsManager.getInstance(this).trackEnterAudioFeedbackScreenEvent(properties);
	}

	private void trackAudioFeedbackChangeDeepAnalytics() {
		JSONObject properties = new JSONObject();
		try {
			properties.put("Selected Audio Feedback", RunningAnalyticsManager.getInstance(this).getAnalyticsAudioFeedbackOptions());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		RunningAnalyticsManager.getInstance(this).trackAudioFeedbackChangeEvent(properties);
	}

	/**
	 * screenOrigin is passed in explicitly, although it equals the field set in onCreate.
	 */
	private void trackEnterCustomizeDisplayScreenDeepAnalytics(String screenOrigin) {
		JSONObject properties = new JSONObject();
		try {
			properties.put("Screen Origin", screenOrigin);
			properties.put("Selected Display Data", RunningAnalyticsManager.getInstance(this).getAnalyticsCustomizeDisplayOptions());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		RunningAnalyticsManager.getInstance(this).trackEnterCustomizeDisplayScreen(properties);
	}

	private void trackCustomizeDisplayChangeDeepAnalytics(String screenOrigin) {
		JSONObject properties = new JSONObject();
		try {
			properties.put("Screen Origin", screenOrigin);
			properties.put("Selected Display Data", RunningAnalyticsManager.getInstance(this).getAnalyticsCustomizeDisplayOptions());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		RunningAnalyticsManager.getInstance(this).trackCustomizeDisplayChange(properties);
	}

	//============================================================================================
	// ANNOTATIONS
	//============================================================================================

	@IntDef({
			// Lint accepts only these four values where the annotation is applied; with SOURCE
			// retention the annotation is dropped from the compiled class.
			EXTRA_MODE_AUDIO_FEEDBACK,
			EXTRA_MODE_CUSTOMIZE,
			EXTRA_MODE_EDIT_WORKOUT_ENTRY,
			EXTRA_MODE_CREATE_NEW_WORKOUT_ENTRY
	})
	@Retention(RetentionPolicy.SOURCE)
	public @interface ExtraOptionsScreenMode{}
}
