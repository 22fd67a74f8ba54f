/*
 * Shows six audio-cue checkboxes, each mirroring one AppSettings flag under its own string key.
 * init inflates the layout, loads each box from its stored flag and fills the pace-or-speed word
 * into two label templates. checkBoxClicked is driven by an index rather than a view id. It flips
 * one stored flag and the matching box together, so the stored setting stays the source of truth.
 */
package com.nortedex.running.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nortedex.running.R;
import com.nortedex.running.model.AppSettings;
import com.nortedex.sharedutils.Utils;

public class AudioFeedbackSelection extends FrameLayout {


    /**
     * Order matches the indexes 0 to 5 used by checkBoxClicked: distance, run time, average pace,
     * current pace, calories, bpm.
     */
    private CheckBox cbDistance, bcRunTime, cbAvgPace, cbCurrentPace, cbCal, cbCurrentBpm;
    /**
     * Labels whose layout text serves as a format pattern filled in by init.
     */
    private TextView avgPaceSpeed, currentPaceSpeed;

    public AudioFeedbackSelection(Context context) {
        super(context);
        init();
    }

    public AudioFeedbackSelection(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AudioFeedbackSelection(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Shared by all three constructors, so every instance reads the current settings once, at
     * creation.
     */
    private void init(){
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Inflated with this as parent only for layout params, then added by hand because
        // attachToRoot is false.
        View baseView = LayoutInflater.from(getContext()).inflate(R.layout.audio_feedback_layout, this, false);
        addView(baseView);

        cbDistance = (CheckBox) Utils.findView(baseView, R.id.audio_feedback_cb_distance);
        bcRunTime = (CheckBox) Utils.findView(baseView, R.id.audio_feedback_cb_run_time);
        cbAvgPace = (CheckBox) Utils.findView(baseView, R.id.audio_feedback_cb_avg_pace);
        cbCurrentPace = (CheckBox) Utils.findView(baseView, R.id.audio_feedback_cb_current_pace);
        cbCal = (CheckBox) Utils.findView(baseView, R.id.audio_feedback_cb_cal);
        cbCurrentBpm = (CheckBox) Utils.findView(baseView, R.id.audio_feedback_cb_current_bpm);

        avgPaceSpeed = (TextView) Utils.findView(baseView, R.id.audio_feedback_tv_avg_pace);
        currentPaceSpeed = (TextView) Utils.findView(baseView, R.id.audio_feedback_tv_current_pace);

        cbDistance.setChecked(AppSettings.isAudioFeedbackTypeEnabled("audio_cue_with_distance"));
        bcRunTime.setChecked(AppSettings.isAudioFeedbackTypeEnabled("audio_cue_with_run_time"));
        cbAvgPace.setChecked(AppSettings.isAudioFeedbackTypeEnabled("audio_cue_with_avg_pace_or_speed"));
        cbCurrentPace.setChecked(AppSettings.isAudioFeedbackTypeEnabled("audio_cue_with_current_pace_or_speed"));
        cbCal.setChecked(AppSettings.isAudioFeedbackTypeEnabled("audio_cue_with_calories"));
        cbCurrentBpm.setChecked(AppSettings.isAudioFeedbackTypeEnabled("audio_cue_with_current_bpm"));

        String paceOrSpeedName;
        // 1 selects pace units, anything else speed
        if (AppSettings.getSpeedOrPace() == 1){
            paceOrSpeedName = getResources().getString(R.string.settings_pace);
        }else {
            paceOrSpeedName = getResources().getString(R.string.settings_speed);
        }
        // The label text from the layout is the format pattern and receives paceOrSpeedName as its
        // one argument. The result replaces the label, so the substitution happens once per
        // instance.
        String avgPaceString = avgPaceSpeed.getText().toString();
        String currentPaceString = currentPaceSpeed.getText().toString();
        String newAvgPaceString = String.format(avgPaceString, paceOrSpeedName);
        String newCurrentPaceString = String.format(currentPaceString, paceOrSpeedName);
        avgPaceSpeed.setText(newAvgPaceString);
        currentPaceSpeed.setText(newCurrentPaceString);
    }

    /**
     * viewId is a position from 0 to 5, not a resource id; any other value changes nothing.
     */
    public void checkBoxClicked(int viewId){
        switch (viewId){
            case 0:
                // Reads the stored flag rather than the box, then writes its inverse to both. For
                // example, stored false leaves the box checked and the setting true. Every case
                // below follows this pattern.
                boolean audioDistance = AppSettings.isAudioFeedbackTypeEnabled("audio_cue_with_distance");
                cbDistance.setChecked(!audioDistance);
                AppSettings.setAudioFeedbackTypeEnabled("audio_cue_with_distance", !audioDistance);
                break;
            case 1:
                boolean runTime = AppSettings.isAudioFeedbackTypeEnabled("audio_cue_with_run_time");
                bcRunTime.setChecked(!runTime);
                AppSettings.setAudioFeedbackTypeEnabled("audio_cue_with_run_time", !runTime);
                break;
            case 2:
                boolean avgPaceAudioType = AppSettings.isAudioFeedbackTypeEnabled("audio_cue_with_avg_pace_or_speed");
                cbAvgPace.setChecked(!avgPaceAudioType);
                AppSettings.setAudioFeedbackTypeEnabled("audio_cue_with_avg_pace_or_speed", !avgPaceAudioType);
                break;
            case 3:
                boolean currentPaceAudioType = AppSettings.isAudioFeedbackTypeEnabled("audio_cue_with_current_pace_or_speed");
                cbCurrentPace.setChecked(!currentPaceAudioType);
                AppSettings.setAudioFeedbackTypeEnabled("audio_cue_with_current_pace_or_speed", !currentPaceAudioType);
                break;
            case 4:
                boolean calAudioType = AppSettings.isAudioFeedbackTypeEnabled("audio_cue_with_calories");
                cbCal.setChecked(!calAudioType);
                AppSettings.setAudioFeedbackTypeEnabled("audio_cue_with_calories", !calAudioType);
                break;
            case 5:
                boolean currentBpmAudioType = AppSettings.isAudioFeedbackTypeEnabled("audio_cue_with_current_bpm");
                cbCurrentBpm.setChecked(!currentBpmAudioType);
                AppSettings.setAudioFeedbackTypeEnabled("audio_cue_with_current_bpm", !currentBpmAudioType);
                break;
        }
    }
}
