/*
 * Callbacks through which the time-based manager reports to a listener; the shown manager calls
 * only didCompleteCurrentActivity, passing the newly current activity.
 */
package com.nortedex.running.managers;

import com.nortedex.running.model.ActivityData;
import com.nortedex.running.model.HistoryData;
import com.nortedex.running.model.WorkoutInfo;

import java.util.Date;

public interface TimebasedManagerDelegate {
    void didCompleteCurrentActivity(ActivityData nextActivity, WorkoutInfo currentWorkout);
    void didUpdateAdjustedStartDateToDate(Date startDate);
    void didCompleteActiveWorkout(HistoryData historyData);
}
