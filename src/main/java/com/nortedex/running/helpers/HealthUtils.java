/*
 * Derives workout health figures: calories from a GPS route, and heart-rate zone breakdowns from
 * timed samples. The calorie path walks consecutive point pairs, turns each pair's speed into an
 * intensity through RouteUtils, multiplies it by hours and scales it by body weight; the two
 * history helpers run this over a filtered route merged with user actions and store the result on
 * HistoryData. getHeartRateList sorts samples into six fixed bpm bands and adds up time per band,
 * then setHRPercentValues turns those times into whole percentages that sum to 100.
 */
package com.nortedex.running.helpers;

import com.nortedex.running.managers.DataManager;
import com.nortedex.running.model.F22LocationPoint;
import com.nortedex.running.model.HeartRateSample;
import com.nortedex.running.model.HistoryData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class HealthUtils {

    /**
     * Adds up one value per consecutive pair of points, so a single point, a null or empty list,
     * or a weight of zero or less all give 0.0.
     */
    public static double caloriesBurnedRunningThroughLocations(ArrayList<F22LocationPoint> locations, double weight){
        double calories = 0.0;

        if (!RunningUtils.isValidArrayListAndHasValue(locations)) {
            return 0.0;
        }

        if (weight > 0.0) {
            for (int i = 1; i < locations.size(); i++) {
                calories += caloriesBurnedRunningFromLocation(locations.get(i-1), locations.get(i), weight);
            }
        }

        return calories;
    }

    private static double caloriesBurnedRunningFromLocation(F22LocationPoint startLocation, F22LocationPoint endLocation, double weight) {
        double met;
        double hoursInTraining;
        // Each pair is wrapped in a two-point list so the RouteUtils list helpers can measure one
        // segment.
        double averageSpeed = RouteUtils.averageKPHWithLocationPoints(new ArrayList<>(Arrays.asList(startLocation, endLocation)));

        // Intensity is linear in km/h: at 2 km/h it is 70.625×2−11.875 = 129.375, and below about
        // 0.168 km/h it would be negative, which the next line clamps to 0.
        double aerobicIntensity = 70.625 * averageSpeed - 11.875;
        met = Math.max(0, aerobicIntensity);

        hoursInTraining = RouteUtils.hoursRunWithLocationPoints(new ArrayList<>(Arrays.asList(startLocation, endLocation)));

        return caloriesBurnedWithEnergyMultiplier(met, hoursInTraining, weight);
    }

    /**
     * Fills in calories only for history entries that have location points and user actions and
     * still show 0 calories, so entries already computed are left alone. HistoryData objects from
     * DataManager are changed in place.
     */
    public static void addCaloriesToHistoryArray(double weight){
        ArrayList<HistoryData> historyArray = DataManager.getInstance().getHistoryArray();

        if(RunningUtils.isValidArrayListAndHasValue(historyArray)) {
            for (HistoryData historyData : historyArray) {
                if(RunningUtils.isValidArrayListAndHasValue(historyData.getLocationPointsArray()) && historyData.getCaloriesBurned() == 0) {
                    if (RunningUtils.isValidArrayListAndHasValue(historyData.getUserActions())) {
                        ArrayList<F22LocationPoint> filteredRoute = RouteUtils.filterPointsList(historyData.getLocationPointsArray());
                        ArrayList<F22LocationPoint> actionsRoute = RouteUtils.mergeLocationArrayWithUserActionPoints(filteredRoute, historyData.getUserActions());
                        double caloriesBurned = caloriesBurnedRunningThroughLocations(actionsRoute, weight);
                        historyData.setCaloriesBurned(caloriesBurned);
                    }
                }
            }
        }
    }

    /**
     * Unlike the array version, this one does not check for an existing value, so it overwrites
     * any stored calories.
     */
    public static void addCaloriesToHistory(HistoryData historyData, double weight){
        if(RunningUtils.isValidArrayListAndHasValue(historyData.getLocationPointsArray())) {
            if (RunningUtils.isValidArrayListAndHasValue(historyData.getUserActions())) {
                ArrayList<F22LocationPoint> filteredRoute = RouteUtils.filterPointsList(historyData.getLocationPointsArray());
                ArrayList<F22LocationPoint> actionsRoute = RouteUtils.mergeLocationArrayWithUserActionPoints(filteredRoute, historyData.getUserActions());
                double caloriesBurned = caloriesBurnedRunningThroughLocations(actionsRoute, weight);
                historyData.setCaloriesBurned(caloriesBurned);
            }
        }
    }

    /**
     * Both bounds are inclusive, so 143 falls in 130–143 and 144 in the next band.
     */
    private static class HRRange {
        private int low;
        private int high;

        HRRange(int low, int high) {
            this.low = low;
            this.high = high;
        }

        public boolean inRange(int bpm) {
            return bpm >= low &&  bpm <= high;
        }
    }

    /**
     * percent is the floored share of total time, point its fractional part, and type the zone
     * constant used to find the entry again after sorting.
     */
    private static class HRPercent {
        int type;
        int percent;
        float point;

        HRPercent(int type, int percent, float point) {
            this.type = type;
            this.percent = percent;
            this.point = point;
        }
    }

    /**
     * time is the sum of timestamp differences credited to this zone, in the samples' timestamp
     * units; bpmArray holds every bpm classified here.
     */
    public static class HeartRateZone {
        private int zone;
        private long time;
        private int percent;
        private ArrayList<Integer> bpmArray = new ArrayList<>();

        HeartRateZone() {

        }

        public int getZone() {
            return zone;
        }

        public void setZone(int zone) {
            this.zone = zone;
        }

        public ArrayList<Integer> getBpmArray() {
            return bpmArray;
        }

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public int getPercent() {
            return percent;
        }

        public void setPercent(int percent) {
            this.percent = percent;
        }
    }

    /**
     * The values 1 to 6 match the order in which getHeartRateList adds zones to its result.
     */
    public static final int HEART_RATE_ZONE_RED_LINE = 1;
    public static final int HEART_RATE_ZONE_ANAEROBIC = 2;
    public static final int HEART_RATE_ZONE_AEROBIC = 3;
    public static final int HEART_RATE_ZONE_FAT_BURN = 4;
    public static final int HEART_RATE_ZONE_EASY = 5;
    public static final int HEART_RATE_ZONE_NONE = 6;

    public static ArrayList<HeartRateZone> getHeartRateList(ArrayList<HeartRateSample> samples) {

        ArrayList<HeartRateZone> result = new ArrayList<>();
        HeartRateZone redLine = new HeartRateZone();
        redLine.setZone(HEART_RATE_ZONE_RED_LINE);
        HeartRateZone anaerobic = new HeartRateZone();
        anaerobic.setZone(HEART_RATE_ZONE_ANAEROBIC);
        HeartRateZone aerobic = new HeartRateZone();
        aerobic.setZone(HEART_RATE_ZONE_AEROBIC);
        HeartRateZone fatBurn = new HeartRateZone();
        fatBurn.setZone(HEART_RATE_ZONE_FAT_BURN);
        HeartRateZone easy = new HeartRateZone();
        easy.setZone(HEART_RATE_ZONE_EASY);
        HeartRateZone none = new HeartRateZone();
        none.setZone(HEART_RATE_ZONE_NONE);

        // The bands run without gaps from 130 to 200; anything below 130 or above 200 goes to the
        // none zone.
        HRRange redLineRange = new HRRange(186, 200);
        HRRange anaerobicRange = new HRRange(172, 185);
        HRRange aerobicRange = new HRRange(158, 171);
        HRRange fatBurnRange = new HRRange(144, 157);
        HRRange easyRange = new HRRange(130, 143);

        if(RunningUtils.isValidArrayListAndHasValue(samples)) {
            // every sample is read, including the last one
            for (int i = 0; i < samples.size(); i++) {
                // Time between the previous sample and this one is credited to this sample's zone.
                // For samples (t=0,150), (t=5000,160), (t=9000,170), index 0 adds 150 to fat burn
                // with no time, index 1 adds 5000 to aerobic, and index 2 adds 4000 to aerobic.
                HeartRateSample sample = samples.get(i);
                int bpm = sample.getBpm();

                if (redLineRange.inRange(bpm)) {
                    redLine.getBpmArray().add(bpm);
                    // The first sample has no predecessor, so it adds its bpm but no time; a
                    // one-sample list adds no time at all.
                    if (i > 0) {
                        long lastBpmTime = samples.get(i - 1).getTimeStamp();
                        long sampleTime = sample.getTimeStamp();
                        redLine.setTime(redLine.getTime() + sampleTime - lastBpmTime);
                    }
                } else if (anaerobicRange.inRange(bpm)) {
                    anaerobic.getBpmArray().add(bpm);
                    if (i > 0) {
                        long lastBpmTime = samples.get(i - 1).getTimeStamp();
                        long sampleTime = sample.getTimeStamp();
                        anaerobic.setTime(anaerobic.getTime() + sampleTime - lastBpmTime);
                    }
                } else if (aerobicRange.inRange(bpm)) {
                    aerobic.getBpmArray().add(bpm);
                    if (i > 0) {
                        long lastBpmTime = samples.get(i - 1).getTimeStamp();
                        long sampleTime = sample.getTimeStamp();
                        aerobic.setTime(aerobic.getTime() + sampleTime - lastBpmTime);
                    }
                } else if (fatBurnRange.inRange(bpm)) {
                    fatBurn.getBpmArray().add(bpm);
                    if (i > 0) {
                        long lastBpmTime = samples.get(i - 1).getTimeStamp();
                        long sampleTime = sample.getTimeStamp();
                        fatBurn.setTime(fatBurn.getTime() + sampleTime - lastBpmTime);
                    }
                } else if (easyRange.inRange(bpm)) {
                    easy.getBpmArray().add(bpm);
                    if (i > 0) {
                        long lastBpmTime = samples.get(i - 1).getTimeStamp();
                        long sampleTime = sample.getTimeStamp();
                        easy.setTime(easy.getTime() + sampleTime - lastBpmTime);
                    }
                } else {
                    none.getBpmArray().add(bpm);
                    if (i > 0) {
                        long lastBpmTime = samples.get(i - 1).getTimeStamp();
                        long sampleTime = sample.getTimeStamp();
                        none.setTime(none.getTime() + sampleTime - lastBpmTime);
                    }
                }
            }
        }

        // This order must match the zone constants and stay fixed, because setHRPercentValues
        // pairs hrList and zones by index.
        result.add(redLine);
        result.add(anaerobic);
        result.add(aerobic);
        result.add(fatBurn);
        result.add(easy);
        result.add(none);

        return setHRPercentValues(result);
    }

    /**
     * Uses largest-remainder rounding: each zone gets the floor of its share, and the leftover
     * points go one by one to the zones with the largest fractional parts. With three equal times,
     * each share is 33.33, so the floors are 33, 33, 33 with 1 point left, which goes to whichever
     * zone sorts first. When the total time is 0, every percent stays 0.
     */
    private static ArrayList<HeartRateZone> setHRPercentValues(ArrayList<HeartRateZone> zones) {
        ArrayList<HRPercent> hrList = new ArrayList<>();

        int percentsSum = 0;

        long totalHRTime = getTotalTimeWithActiveHeartRate(zones);

        if(RunningUtils.isValidArrayListAndHasValue(zones) && totalHRTime > 0) {
            for (int i = 0; i < zones.size(); i++) {
                HeartRateZone zone = zones.get(i);
                // The float casts avoid long integer division, which would floor every share to 0
                // before multiplying by 100.
                int percent = (int) Math.floor((float) zone.getTime() / (float) totalHRTime * 100.0f);
                percentsSum += percent;
                float precisePercent = (float) zone.getTime() / (float) totalHRTime * 100.0f;
                float point = Math.abs(precisePercent - (float) Math.floor(precisePercent));
                hrList.add(new HRPercent(zone.getZone(), percent, point));
            }

            int index = 0;
            // Each of the six floors loses less than 1, so rest stays between 0 and 5 and index
            // stays inside copy.
            int rest = 100 - percentsSum;

            // hand out the rounding remainder to the zones with the largest fractions
            ArrayList<HRPercent> copy = new ArrayList<>(hrList);
            Collections.sort(copy, new Comparator<HRPercent>() {
                @Override
                public int compare(HRPercent lhs, HRPercent rhs) {
                    return lhs.point < rhs.point ? 1 : (lhs.point > rhs.point ? -1 : 0);
                }
            });

            while (rest > 0) {
                // Raises the entry found by type by one from the sorted entry's percent; as both
                // lists share objects this is that same entry.
                int precentValue = copy.get(index).percent;
                int type = copy.get(index).type;
                for (int i = 0; i < hrList.size(); i++) {
                    HRPercent percent = hrList.get(i);
                    if (percent.type == type) {
                        precentValue++;
                        percent.percent = precentValue;
                        break;
                    }
                }
                rest--;
                index++;
            }

            // hrList was built in the same order as zones, so index i refers to the same zone in
            // both.
            for (int i = 0; i < zones.size(); i++) {
                HeartRateZone zone = zones.get(i);
                zone.setPercent(hrList.get(i).percent);
            }
        }
        return zones;
    }

    /**
     * Returns {min, avg, max}. Values under 20 are ignored. If nothing counts, min stays
     * Integer.MAX_VALUE, max Integer.MIN_VALUE and avg 0. The average uses integer division, so
     * 150 and 151 give 150.
     */
    public static int[] getHeartRateValues(ArrayList<Integer> bpmArray) {
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        int avg = 0;
        if(RunningUtils.isValidArrayListAndHasValue(bpmArray)) {
            int bpmCounter = 0;
            int bpmSum = 0;
            for (int i = 0; i < bpmArray.size(); i++) {
                int bpm = bpmArray.get(i);
                if (bpm >= 20) {
                    bpmCounter++;
                    bpmSum += bpm;
                    if (bpm < min) {
                        min = bpm;
                    }
                    if (bpm > max) {
                        max = bpm;
                    }
                }
            }
            if (bpmCounter > 0) {
                avg = bpmSum / bpmCounter;
            }
        }
        return new int[]{min, avg, max};
    }

    /**
     * Sums the time of every zone passed in, including the none zone, so this is the denominator
     * for the percentages.
     */
    public static long getTotalTimeWithActiveHeartRate(ArrayList<HeartRateZone> zones) {
        long totalTimZonesTime = 0;
        if(RunningUtils.isValidArrayListAndHasValue(zones)) {
            // set total HR time
            for (HeartRateZone hrZone : zones) {
                totalTimZonesTime += hrZone.getTime();
            }
        }
        return totalTimZonesTime;
    }

    /**
     * Works out met × hours × (1 + (weight − 68) / 70). With met 10, 0.5 hours and 82 kg: 5 +
     * (14/70)×5 = 6. At 68 kg the value is unchanged, and lighter weights scale it down.
     */
    private static double caloriesBurnedWithEnergyMultiplier(double met, double hoursInTraining, double weight){
        double normalWeight = 68;
        double energyMultiplier = 70;
        double energy = met * hoursInTraining;
        energy = energy + (((weight - normalWeight) / energyMultiplier) * energy);

        return energy;
    }
}
