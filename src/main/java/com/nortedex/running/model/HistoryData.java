/*
 * Holds one recorded workout session: its timing, distance, pace, calories, raw and filtered GPS
 * points, heart-rate samples and user actions, keyed by a random UUID. The static calculate step
 * builds a copy whose distance, pace and calories come from the cleaned location track, unless the
 * record was user-edited or has no usable points, in which case the stored totals are kept. The
 * record moves between Android components as a Parcelable, and its write and read steps must stay
 * in the same field order. Equality and hashing go only by the history ID, with case ignored.
 */
package com.nortedex.running.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.nortedex.running.helpers.HealthUtils;
import com.nortedex.running.helpers.RouteUtils;
import com.nortedex.running.helpers.RunningApplication;
import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.usermanager.model.usermanager.LocalF22User;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryData implements Parcelable {

    /**
     * Workouts longer than this pass containMinimumWorkoutValues even with no calories or
     * distance; workoutDuration is compared to it directly, so durations are kept in milliseconds.
     */
    private static final long MINIMUM_WORKOUT_DURATION_MILLISECONDS = TimeUnit.SECONDS.toMillis(30);

    /**
     * Android uses this to rebuild instances from a Parcel through the private Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Creator() {
        public HistoryData createFromParcel(Parcel source) {
            return new HistoryData(source);
        }

        public Object[] newArray(int size) {
            return new HistoryData[size];
        }
    };
    private String historyID;
    private long startDate;
    private long workoutDuration;
    private long distanceMeters;
    private long paceMinKM;
    private double caloriesBurned;
    /**
     * Raw location track; calculate filters it and merges in user action points before measuring
     * distance, but the stored list itself is left unchanged.
     */
    private ArrayList<F22LocationPoint> locationPointsArray;
    /**
     * Only copied by calculate and carried through the parcel; the default constructor leaves it
     * null.
     */
    private ArrayList<F22LocationPoint> nonAccurateLocationPointsArray;
    private ArrayList<HeartRateSample> heartRateSamplesArray;
    /**
     * Starts out null with the default constructor, and is sent through the parcel as a Gson JSON
     * string rather than as a list.
     */
    private ArrayList<UserAction> userActions;
    private int workoutID;
    private String workoutPlanID;
    private int activityType;
    /**
     * When true, calculate keeps the stored distance, pace and calories instead of working them
     * out from locations.
     */
    private boolean isUserEdited;

    /**
     * Fresh records start with empty location and heart-rate lists, null user actions and a new
     * random UUID as their ID.
     */
    public HistoryData() {
        this.locationPointsArray = new ArrayList<>();
        this.heartRateSamplesArray = new ArrayList<>();
        this.historyID = UUID.randomUUID().toString();
    }

    /**
     * Returns a new object rather than changing the argument; identity, timing and list fields are
     * carried over, and the derived totals are recomputed or copied depending on the edit flag and
     * location data.
     */
    public static HistoryData calculate(HistoryData historyData) {
        HistoryData newHistoryData = new HistoryData();
        newHistoryData.setWorkoutID(historyData.getWorkoutID());
        newHistoryData.setWorkoutPlanID(historyData.getWorkoutPlanID());
        newHistoryData.setUserEdited(historyData.isUserEdited());
        newHistoryData.setActivityType(historyData.getActivityType());
        newHistoryData.setHistoryID(historyData.getHistoryID());
        newHistoryData.setStartDate(historyData.getStartDate());
        // The setters store references, so the returned object shares these lists with the source
        // record; changing one changes the other.
        newHistoryData.setHeartRateSamplesArray(historyData.getHeartRateSamplesArray());
        newHistoryData.setLocationPointsArray(historyData.getLocationPointsArray());
        newHistoryData.setUserActions(historyData.getUserActions());
        newHistoryData.setWorkoutDuration(historyData.getWorkoutDuration());
        newHistoryData.nonAccurateLocationPointsArray = historyData.nonAccurateLocationPointsArray;
        // Points are filtered first and then merged with user action points, so distance and
        // calories use the cleaned, action-aware track rather than the raw one.
        ArrayList<F22LocationPoint> filteredLocations = RouteUtils.filterPointsList(historyData.getLocationPointsArray());
        ArrayList<F22LocationPoint> realLocations = RouteUtils.mergeLocationArrayWithUserActionPoints(filteredLocations, historyData.getUserActions());
        // If the data wasn't edited by the user and has locations, calculate its values from them
        if (!historyData.isUserEdited() && RunningUtils.isValidArrayListAndHasValue(realLocations)) {

            long distance = RouteUtils.metersRunWithLocationPoints(realLocations);
            newHistoryData.setDistanceMeters(distance);
            // Pace is the duration per kilometre, in the same unit as workoutDuration; for example
            // 1,800,000 ms over 5000 m gives 1,800,000 / 5.0 = 360,000. If the distance is 0 the
            // division gives Infinity, which the cast turns into Long.MAX_VALUE.
            long paceMin = (long) ((double) historyData.getWorkoutDuration() / (distance / 1000.0));
            // Any pace above RouteUtils.MINIMUM_PACE_MINUTES, including the Long.MAX_VALUE from a
            // zero distance, is capped at that constant.
            newHistoryData.setPaceMinKM((paceMin > RouteUtils.MINIMUM_PACE_MINUTES) ? RouteUtils.MINIMUM_PACE_MINUTES : paceMin);
            // Calories use the user's weight as of this workout's start date, so records from
            // different periods use the weight that applied then.
            newHistoryData.setCaloriesBurned(HealthUtils.caloriesBurnedRunningThroughLocations(realLocations,
                    LocalF22User.get().getUserWeightForDate(newHistoryData.getStartDate())));

        } else {
            // Edited records, or records without usable locations, keep the totals already stored.
            newHistoryData.setDistanceMeters(historyData.getDistanceMeters());
            newHistoryData.setPaceMinKM(historyData.getPaceMinKM());
            newHistoryData.setCaloriesBurned(historyData.getCaloriesBurned());
        }

        return newHistoryData;
    }

    public String getHistoryID() {
        return historyID;
    }

    private void setHistoryID(String tempHistoryID) {
        this.historyID = tempHistoryID;
    }

    public int getWorkoutID() {
        return this.workoutID;
    }

    public void setWorkoutID(int tempWorkoutID) {
        this.workoutID = tempWorkoutID;
    }

    public String getWorkoutPlanID() {
        return this.workoutPlanID;
    }

    public void setWorkoutPlanID(String tempWorkoutPlanID) {
        this.workoutPlanID = tempWorkoutPlanID;
    }

    private int getActivityType() {
        return this.activityType;
    }

    private void setActivityType(int tempActivityType) {
        this.activityType = tempActivityType;
    }

    public long getStartDate() {
        return this.startDate;
    }

    public void setStartDate(long tempStartDate) {
        this.startDate = tempStartDate;
    }

    public long getWorkoutDuration() {
        return this.workoutDuration;
    }

    public void setWorkoutDuration(long tempWorkoutDuration) {
        this.workoutDuration = tempWorkoutDuration;
    }

    public long getDistanceMeters() {
        return this.distanceMeters;
    }

    public void setDistanceMeters(long tempDistanceMeters) {
        this.distanceMeters = tempDistanceMeters;
    }

    public long getPaceMinKM() {
        return this.paceMinKM;
    }

    public void setPaceMinKM(long tempPaceMinKM) {
        this.paceMinKM = tempPaceMinKM;
    }

    public double getCaloriesBurned() {
        return this.caloriesBurned;
    }

    public void setCaloriesBurned(double tempCaloriesBurned) {
        this.caloriesBurned = tempCaloriesBurned;
    }

    public ArrayList<F22LocationPoint> getLocationPointsArray() {
        return this.locationPointsArray;
    }

    public void setLocationPointsArray(ArrayList<F22LocationPoint> tempLocationPointsArray) {
        this.locationPointsArray = tempLocationPointsArray;
    }

    @SuppressWarnings("unused")
    public void setNotAccurateLocationsArray(ArrayList<F22LocationPoint> array) {
        this.nonAccurateLocationPointsArray = array;
    }

    public void setHeartRateSamplesArray(ArrayList<HeartRateSample> heartRateSamplesArray) {
        this.heartRateSamplesArray = heartRateSamplesArray;
    }

    public ArrayList<HeartRateSample> getHeartRateSamplesArray() {
        return heartRateSamplesArray;
    }

    public ArrayList<UserAction> getUserActions() {
        return userActions;
    }

    public void setUserActions(ArrayList<UserAction> userActions) {
        this.userActions = userActions;
    }

    private boolean isUserEdited() {
        return isUserEdited;
    }

    public void setUserEdited(boolean userEdited) {
        isUserEdited = userEdited;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any reordering or added field
     * must change both methods together, or values land in the wrong fields.
     */
    private HistoryData(Parcel in) {
        this.setHistoryID(in.readString());
        this.setActivityType(in.readInt());
        this.setStartDate(in.readLong());
        this.setWorkoutDuration(in.readLong());
        this.setDistanceMeters(in.readLong());
        this.setPaceMinKM(in.readLong());
        this.setCaloriesBurned(in.readDouble());
        this.setLocationPointsArray(in.readArrayList(F22LocationPoint.class.getClassLoader()));
        this.setHeartRateSamplesArray(in.readArrayList(HeartRateSample.class.getClassLoader()));
        this.setWorkoutID(in.readInt());
        this.setWorkoutPlanID(in.readString());
        Type userActionsType = new TypeToken<ArrayList<UserAction>>() {
        }.getType();
        // User actions come back from the JSON string written in writeToParcel; Gson needs the
        // TypeToken to rebuild the generic element type.
        ArrayList<UserAction> parceledUserActions = new Gson().fromJson(in.readString(), userActionsType);
        this.setUserActions(parceledUserActions);
        // The boolean was written as a single byte, 1 for true and 0 for false.
        this.setUserEdited(in.readByte() != 0);
        this.setNotAccurateLocationsArray(in.readArrayList(F22LocationPoint.class.getClassLoader()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.getHistoryID());
        dest.writeInt(this.getActivityType());
        dest.writeLong(this.getStartDate());
        dest.writeLong(this.getWorkoutDuration());
        dest.writeLong(this.getDistanceMeters());
        dest.writeLong(this.getPaceMinKM());
        dest.writeDouble(this.getCaloriesBurned());
        dest.writeList(this.getLocationPointsArray());
        dest.writeList(this.getHeartRateSamplesArray());
        dest.writeInt(this.getWorkoutID());
        dest.writeString(this.getWorkoutPlanID());
        dest.writeString(new Gson().toJson(this.getUserActions()));
        dest.writeByte((byte) (this.isUserEdited() ? 1 : 0));
        dest.writeList(this.nonAccurateLocationPointsArray);
    }

    /**
     * A record counts as a real workout if any one of three tests passes: some calories burned,
     * enough distance, or more than the minimum duration.
     */
    public boolean containMinimumWorkoutValues() {
        boolean containMinimumWorkout = false;

        if (caloriesBurned > 0.0) {
            containMinimumWorkout = true;
        } else {
            // The distance limit depends on the unit setting, 10 when metric and 16 otherwise; for
            // example 12 m with imperial units fails here and falls through to the duration test.
            if (distanceMeters >= (AppSettings.isUnitMetric() ? 10 : 16)) {
                containMinimumWorkout = true;
            } else if (workoutDuration > MINIMUM_WORKOUT_DURATION_MILLISECONDS) {
                containMinimumWorkout = true;
            }
        }
        return containMinimumWorkout;
    }

    @Override
    public boolean equals(Object obj) {
        // Matches another record by history ID with case ignored, and also matches a bare ID
        // string, so list lookups can pass either a record or an ID.
        if (obj instanceof HistoryData) {
            return getHistoryID().equalsIgnoreCase(((HistoryData) obj).getHistoryID());
        } else if (obj instanceof String) {
            return getHistoryID().equalsIgnoreCase((String) obj);
        } else {
            return super.equals(obj);
        }
    }

    @Override
    public int hashCode() {
        // Lower-casing with Locale.ROOT gives IDs that differ only in case the same hash, in line
        // with the case-insensitive equals.
        return getHistoryID().toLowerCase(Locale.ROOT).hashCode();
    }

    @SuppressWarnings("unused")
    private static HistoryData importFromIOS(int resource) {
        try {
            InputStream is = RunningApplication.getContext().getResources().openRawResource(resource);
            // The whole stream is read in one call into a buffer sized from available(), then
            // decoded as UTF-8.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String json = new String(buffer, "UTF-8");
            JSONObject obj = new JSONObject(json);
            HistoryData historyData = new HistoryData();
            long distanceMeters = (long) obj.getDouble("distanceMeters");
            // Duration is multiplied by 1000 and pace by 60,000 to match the millisecond-based
            // values used elsewhere; for example a duration of 95.5 becomes 95,500.
            long workoutDuration = (long) (obj.getDouble("workoutDuration") * 1000);
            long paceMinKM = (long) (obj.getDouble("paceMinKM") * 1000 * 60);
            String historyID = obj.getString("historyID");
            long startDate = obj.getLong("startDate");
            double caloriesBurned = obj.getDouble("caloriesBurned");
            Type type = new TypeToken<List<F22LocationPoint>>() {
            }.getType();
            ArrayList<F22LocationPoint> locationPointsArray =
                    (new Gson()).fromJson(obj.getString("locationPointsArray"), type);
            type = new TypeToken<List<HeartRateSample>>() {
            }.getType();
            ArrayList<HeartRateSample> heartRateSamplesArray =
                    (new Gson()).fromJson(obj.getString("heartRateSamplesArray"), type);
            type = new TypeToken<List<UserAction>>() {
            }.getType();
            ArrayList<UserAction> userActions =
                    (new Gson()).fromJson(obj.getString("userActions"), type);
            historyData.setDistanceMeters(distanceMeters);
            historyData.setWorkoutDuration(workoutDuration);
            historyData.setPaceMinKM(paceMinKM);
            historyData.setHistoryID(historyID);
            historyData.setStartDate(startDate);
            historyData.setCaloriesBurned(caloriesBurned);
            historyData.setLocationPointsArray(locationPointsArray);
            historyData.setHeartRateSamplesArray(heartRateSamplesArray);
            historyData.setUserActions(userActions);
            return historyData;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
