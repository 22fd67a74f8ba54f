/*
 * Callbacks a workout manager uses to tell its listener about map points, GPS signal strength,
 * countdown progress and voice alerts, and about the start, pause, resume and finish of a workout,
 * with the finished workout's HistoryData passed on finish.
 */
package com.nortedex.running.interfaces;

import com.nortedex.running.model.F22LocationPoint;
import com.nortedex.running.model.HistoryData;

import java.util.ArrayList;

public interface WorkoutManagerDelegate {
    void onMapUpdateWithUserLocation(F22LocationPoint locationPoint);
    void onMapUpdateWithPoints(ArrayList<F22LocationPoint> m_LocationPointList);
    void onMapUpdateWhilePaused(ArrayList<F22LocationPoint> m_locationPointList);
    void onGpsSignalChange(int signalStrength);
    void onCountdownProgress(float secondForTTS, long milliSecondsUntilFinished);
    void onVoiceAlertStartPlaying();
    void onWorkoutStarted();
    void onWorkoutPaused();
    void onWorkoutFinished(HistoryData historyData);
    void onWorkoutResumed();
}
