/*
 * Drops location points whose speed lies outside a fence built from the spread of all speeds. It
 * collects the speeds, takes the 25th and 75th percentiles, widens them by twice their difference
 * and keeps the points inside, in their original order. An empty list gives an empty result.
 */
package com.nortedex.running.utils;

import com.nortedex.running.model.F22LocationPoint;

import java.util.ArrayList;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

public class IQROutlierDetector {
    private static final double DEFAULT_IQR_FACTOR = 2.0;
    private static final int LOWER_QUARTILE = 25;
    private static final int UPPER_QUARTILE = 75;

    public static ArrayList<F22LocationPoint> filterOutliers(ArrayList<F22LocationPoint> locations) {
        // Create a DescriptiveStatistics object and add the speed values to it
        double[] generalSpeedValues = getSpeedValues(locations);
        DescriptiveStatistics stats = new DescriptiveStatistics(generalSpeedValues);

        // Calculate the IQR
        double lowerQuartile = stats.getPercentile(LOWER_QUARTILE);
        double upperQuartile = stats.getPercentile(UPPER_QUARTILE);
        double iqrRange = upperQuartile - lowerQuartile;

        // Calculate the lower and upper bounds
        double lowerBound = lowerQuartile - (DEFAULT_IQR_FACTOR * iqrRange);
        // For example, percentiles 2.0 and 4.0 give a range of 2.0 and bounds of -2.0 and 8.0, and
        // both ends are inclusive.
        double upperBound = upperQuartile + (DEFAULT_IQR_FACTOR * iqrRange);

        // Filter out the locations with speed outside the bounds
        ArrayList<F22LocationPoint> filteredLocations = new ArrayList<>();
        for (F22LocationPoint location : locations) {
            double speed = location.getSpeed();
            if (speed <= upperBound && speed >= lowerBound) {
                filteredLocations.add(location);
            }
        }

        return filteredLocations;
    }

    private static double[] getSpeedValues(ArrayList<F22LocationPoint> locations) {
        // Index i matches the i-th point, so the array holds one speed per location.
        double[] speedValues = new double[locations.size()];
        for (int i = 0; i < locations.size(); i++) {
            speedValues[i] = locations.get(i).getSpeed();
        }
        return speedValues;
    }
}
