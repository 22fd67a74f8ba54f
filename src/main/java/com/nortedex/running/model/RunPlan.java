/*
 * Adds a description and short name to a workout plan, and compares plans by plan ID.
 */
package com.nortedex.running.model;

public class RunPlan extends WorkoutPlan {
    private String planDescription;
    private String planShortName;

    public String getPlanDescription() {
        return planDescription;
    }

    public void setPlanDescription(String planDescription) {
        this.planDescription = planDescription;
    }

    public String getPlanShortName() {
        return planShortName;
    }

    public void setPlanShortName(String planShortName) {
        this.planShortName = planShortName;
    }

    @Override
    public boolean equals(Object obj) {
        // Two run plans are equal when their plan IDs match with case ignored; anything else falls
        // back to the inherited equals, which WorkoutPlan does not override.
        if (obj instanceof RunPlan) {
            return getWorkoutPlanID().equalsIgnoreCase(((RunPlan) obj).getWorkoutPlanID());
        } else {
            return super.equals(obj);
        }
    }
}
