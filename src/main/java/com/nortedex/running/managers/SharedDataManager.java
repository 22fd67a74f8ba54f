/*
 * Classifies a workout activity by its activityType name, compared case-insensitively. The same
 * four names (Rest, Cooldown, Warmup, Stretching) are not active but are time-based, while Run,
 * FastRun and Walk are both.
 */
package com.nortedex.running.managers;

import com.nortedex.running.model.ActivityData;

public class SharedDataManager {

	/**
	 * Requires non-null activityData and activityType, since both are dereferenced directly. Any
	 * type not in the four names, including an unknown one, counts as active.
	 */
	public static boolean isActiveActivity(ActivityData activityData) {
        if (activityData.activityType.equalsIgnoreCase("Rest")
                || activityData.activityType.equalsIgnoreCase("Cooldown")
                || activityData.activityType.equalsIgnoreCase("Warmup")
                || activityData.activityType.equalsIgnoreCase("Stretching")) {
            return false;
        }

        return true;
    }

    public static boolean isTimeBasedActivity(ActivityData activityData) {

        // Null-safe: a null activityData or activityType gives false. For example, "walk" returns
        // true here and also counts as active above.
        if (activityData != null && activityData.activityType != null &&
                (activityData.activityType.equalsIgnoreCase("Rest")
                        || activityData.activityType.equalsIgnoreCase("Cooldown")
                        || activityData.activityType.equalsIgnoreCase("Warmup")
                        || activityData.activityType.equalsIgnoreCase("Stretching")
                        || activityData.activityType.equalsIgnoreCase("Run")
                        || activityData.activityType.equalsIgnoreCase("FastRun")
                        || activityData.activityType.equalsIgnoreCase("Walk"))) {
            // Only the seven listed names reach here; any other type returns false.
            return true;
        }

        return false;
    }

}
