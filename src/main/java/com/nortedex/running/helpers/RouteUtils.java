/*
 * Turns a recorded list of F22LocationPoint GPS samples into run statistics and map data: total
 * distance, elapsed hours, average km/h, minimum and maximum speed, smoothed polylines for
 * drawing, and per-distance splits with pace and a relative speed factor. Most routines walk
 * consecutive point pairs, measure each pair by great-circle distance, and skip any pair in which
 * both points have mode 1, the mode getPointModeForUserActionType gives a pause action. Split
 * building runs a fixed pipeline: filterPointsList removes speed outliers chunk by chunk,
 * getLocationArrayWithAddedSplitPoints inserts interpolated points at each 250 m (or quarter-mile)
 * boundary, and buildSplitsArray cuts a split wherever the running distance lands near a multiple
 * of the split length. mergeLocationArrayWithUserActionPoints adds user actions as timed points
 * and fills their coordinates from neighbouring fixes. Metric versus imperial split lengths are
 * read from AppSettings.isUnitMetric on every call.
 */
package com.nortedex.running.helpers;

import com.nortedex.running.map.MapPoint;
import com.nortedex.running.model.AppSettings;
import com.nortedex.running.model.F22LocationPoint;
import com.nortedex.running.model.UserAction;
import com.nortedex.running.utils.IQROutlierDetector;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

public class RouteUtils {

	/**
	 * Twenty minutes expressed in milliseconds, 1,200,000.
	 */
	public static final long MINIMUM_PACE_MINUTES = TimeUnit.MINUTES.toMillis(20);

	/**
	 * Source-only marker for int parameters that must be one of the DISTANCE_CALCULATION_UNIT_*
	 * codes; it adds no runtime check.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface DistanceCalculationUnit {}
	/**
	 * Unit selectors for calculateDistance; any other value makes it return 0.
	 */
	public static final int DISTANCE_CALCULATION_UNIT_METERS = 0;
	public static final int DISTANCE_CALCULATION_UNIT_KM = 1;
	public static final int DISTANCE_CALCULATION_UNIT_MIL = 2;

	/**
	 * Smallest leftover distance in meters, imperial or metric, that buildSplitsArray turns into a
	 * partial final split.
	 */
	public static final int MIN_DISTANCE_METERS_MIL = 16;
	public static final int MIN_DISTANCE_METERS_KM = 10;

	/**
	 * Selector codes for getSplitDistanceForUnitType; an unknown code falls through to the 250
	 * case.
	 */
	public static final int DISTANCE_SPLIT_250 = 1;
	public static final int DISTANCE_SPLIT_500 = 2;
	public static final int DISTANCE_SPLIT_1000 = 3;
	public static final int DISTANCE_SPLIT_2000 = 4;


	/**
	 * Seconds per hour, used by hoursRunWithLocationPoints to turn seconds into hours.
	 */
	private static final int kHourToSecondProportion = 3600;
	/**
	 * Meters per kilometer; split paces are divided by split length in kilometers, which gives
	 * milliseconds per kilometer.
	 */
	public static final int kKilometerToMeterProportion = 1000;

	/**
	 * Metric split lengths in meters.
	 */
	private static final int DISTANCE_SPLIT_1KM = 1000;
	private static final int DISTANCE_SPLIT_2KM = 2000;
	private static final int DISTANCE_SPLIT_025KM = 250;
	private static final int DISTANCE_SPLIT_050KM = 500;

	/**
	 * Imperial split lengths in meters: one mile is 1609.34 m, and the others are its double, half
	 * and quarter.
	 */
	private static final double DISTANCE_SPLIT_1MIL = 1609.34;
	private static final double DISTANCE_SPLIT_2MIL = 3218.69;
	private static final double DISTANCE_SPLIT_025MIL = 402.336;
	private static final double DISTANCE_SPLIT_050MIL = 804.672;



	/**
	 * SphericalUtil returns meters; the result is then converted to the requested unit through
	 * RunningUtils.MeasurementUnits.
	 */
	public static double calculateDistance(double prevLat, double prevLon, double curLat, double curLon, @DistanceCalculationUnit int distanceUnit){

		double distance = SphericalUtil.computeDistanceBetween(new LatLng(prevLat, prevLon), new LatLng(curLat, curLon));

		if (distanceUnit == DISTANCE_CALCULATION_UNIT_METERS) {
			return distance;
		} else if (distanceUnit == DISTANCE_CALCULATION_UNIT_KM) {
			return RunningUtils.MeasurementUnits.metersToKm(distance);
		} else if (distanceUnit == DISTANCE_CALCULATION_UNIT_MIL) {
			return RunningUtils.MeasurementUnits.metersToMiles(distance);
		}

		// Reached only for an unrecognized unit code.
		return 0;
	}

	/**
	 * Computes the haversine distance inline on a sphere of radius 6,371,000 m and rounds it to
	 * whole meters. It then divides by the time gap, which gives meters per second when the
	 * timestamps are in milliseconds.
	 */
	public static float getSpeedBetweenPoints (long timestamp1, double lat1, double lng1, long timestamp2, double lat2, double lng2){

		double lat_diff = Math.toRadians(lat2 - lat1);
		double lng_diff = Math.toRadians(lng2 - lng1);

		double a = Math.sin(lat_diff / 2.0) * Math.sin(lat_diff / 2.0) +
				Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))*
				Math.sin(lng_diff / 2.0)*Math.sin(lng_diff / 2.0);

		double c = 2 * Math.asin(Math.sqrt(a));

		//-- Earth Radius * angle radian
		final double EARTH_RADIUS_METERS = 6371000;

		long distance =  Math.round(EARTH_RADIUS_METERS * c);

		// For example, 100 m over 20,000 ms gives 100 * 1000 / 20000 = 5 m/s.
		long time_diff = timestamp2 - timestamp1;

		// Equal or reversed timestamps return 0 instead of dividing by zero or giving a negative
		// speed.
		if (time_diff > 0) {

			//-- meters * 1000 / time_diff in milliseconds = meters per second
			return (float) distance * 1000.0f / (float) (time_diff);
		} else {
			return 0.0f;
		}

	}

	/**
	 * Divides total kilometers by the span between the first and last timestamps; for example, 5
	 * km over 1,800,000 ms (0.5 h) gives 10 km/h. The hours span includes paused stretches, while
	 * pause-to-pause pairs are left out of the kilometers.
	 */
	public static double averageKPHWithLocationPoints(ArrayList<F22LocationPoint> locationsArray) {
		if (!RunningUtils.isValidArrayListAndHasValue(locationsArray)) {
			return 0;
		}

		double kilometers = kilometersRunWithLocationPoints(locationsArray);
		double hoursRun = hoursRunWithLocationPoints(locationsArray);

		// A single point or identical timestamps give zero hours, and returning 0 here avoids
		// dividing by it.
		if (kilometers==0 || hoursRun==0) return 0;

		return kilometers / hoursRun;
	}

	/**
	 * Sums the kilometers between each pair of consecutive points. A pair in which both points are
	 * in mode 1 adds nothing, but a pair with only one paused end still counts.
	 */
	public static double kilometersRunWithLocationPoints(ArrayList<F22LocationPoint> locationsArray) {

		if (!RunningUtils.isValidArrayListAndHasValue(locationsArray)) {
			return 0;
		}
		double totalDistance = 0;

		for (int i = 0; i < locationsArray.size() - 1; i++) {

			F22LocationPoint point1 = locationsArray.get(i);
			F22LocationPoint point2 = locationsArray.get(i + 1);

			if (point1.getPointMode() == 1 && point2.getPointMode() == 1) {
				continue;
			}

			double dis = calculateDistance(point1.getLatitude(), point1.getLongitude(), point2.getLatitude(), point2.getLongitude(), DISTANCE_CALCULATION_UNIT_KM);
			totalDistance += dis;

		}

		return totalDistance;
	}

	/**
	 * Same pair walk as kilometersRunWithLocationPoints but in meters; the sum is truncated to a
	 * long, not rounded.
	 */
	public static long metersRunWithLocationPoints(ArrayList<F22LocationPoint> locationsArray) {
		if (!RunningUtils.isValidArrayListAndHasValue(locationsArray)) {
			return 0;
		}
		double totalMeters = 0;

		for (int i = 0; i < locationsArray.size() - 1; i++) {

			F22LocationPoint point1 = locationsArray.get(i);
			F22LocationPoint point2 = locationsArray.get(i + 1);

			if (point1.getPointMode() == 1 && point2.getPointMode() == 1) {
				continue;
			}

			double metersDis = calculateDistance(point1.getLatitude(), point1.getLongitude(), point2.getLatitude(), point2.getLongitude(), DISTANCE_CALCULATION_UNIT_METERS);
			totalMeters += metersDis;

		}

		return (long) totalMeters;
	}

	/**
	 * Uses the first and last timestamps as the run span, so the list must be non-empty and
	 * ordered by time; get(0) on an empty list throws. Milliseconds become seconds, then hours:
	 * 5,400,000 ms -> 5400 s -> 1.5 h.
	 */
	public static double hoursRunWithLocationPoints(ArrayList<F22LocationPoint> locationsArray) {

		long startTime = locationsArray.get(0).getTime();
		long endTime = locationsArray.get(locationsArray.size()-1).getTime();

		long duration = endTime - startTime;

		return (((double)duration / 1000.0f) / (double)kHourToSecondProportion);
	}

	/**
	 * get points for map
	 *
	 * @param pointCollection
	 * @return latlng Collection for Map
	 */
	public static ArrayList<LatLng> getSmoothMapRoute(ArrayList<F22LocationPoint> pointCollection) {

		// Builds a smoothed polyline with a uniform cubic B-spline. Each window of four
		// consecutive points p0..p3 gives cubic coefficients a, b, c, d per axis, with latitude as
		// x and longitude as y, treated as plain planar numbers. The first and last raw points
		// anchor the two ends.
		ArrayList<LatLng> pointsCDR = new ArrayList<>();

		if (!RunningUtils.isValidArrayListAndHasValue(pointCollection)) {
			return pointsCDR;
		}

		pointsCDR.add(new LatLng(pointCollection.get(0).getLatitude(), pointCollection.get(0).getLongitude()));

		// The window starts at i=2 and stops before size-2, so a list of fewer than five points
		// yields no curve points and only the two end anchors; a single point gives the same
		// coordinate twice.
		for (int i=2; i<pointCollection.size()-2; i++) {

			// formula
			double ax, bx, cx, dx, ay, by, cy, dy, t;
			double x1, x2, x3, x4, y1, y2, y3, y4;
			int p0, p1, p2, p3;

			p0 = i - 2;
			p1 = i - 1;
			p2 = i;
			p3 = i + 1;

			x1 = pointCollection.get(p0).getLatitude();
			x2 = pointCollection.get(p1).getLatitude();
			x3 = pointCollection.get(p2).getLatitude();
			x4 = pointCollection.get(p3).getLatitude();

			y1 = pointCollection.get(p0).getLongitude();
			y2 = pointCollection.get(p1).getLongitude();
			y3 = pointCollection.get(p2).getLongitude();
			y4 = pointCollection.get(p3).getLongitude();

			// Coefficients of a uniform cubic B-spline segment. At parameter 0 the curve sits at
			// (x1 + 4*x2 + x3)/6, a weighted average that pulls each point toward its neighbours;
			// for x1=0, x2=6, x3=0 this gives dx=4.
			ax = ((-x1) + (3 * x2) - (3 * x3) + x4) / 6.0;
			bx = (x1 - (2 * x2) + x3) / 2.0;
			cx = ((-x1) + x3) / 2.0;
			dx = (x1 + (4 * x2) + x3) / 6.0;

			ay = ((-y1) + (3 * y2) - (3 * y3) + y4) / 6.0;
			by = (y1 - (2 * y2) + y3) / 2.0;
			cy = ((-y1) + y3) / 2.0;
			dy = (y1 + (4 * y2) + y3) / 6.0;

			// Each window is sampled only at parameters 0.1 and 0.6, because t steps by 0.5 and
			// every term uses t + 0.1; two LatLngs are appended per window.
			for (t = 0.0; t < 1; t += 0.5) {
				double x = ax * (t + 0.1) * (t + 0.1) * (t + 0.1) + bx * (t + 0.1) * (t + 0.1) + cx * (t + 0.1) + dx;
				double y = ay * (t + 0.1) * (t + 0.1) * (t + 0.1) + by * (t + 0.1) * (t + 0.1) + cy * (t + 0.1) + dy;
				pointsCDR.add(new LatLng(x, y));
			}

		}

		pointsCDR.add(new LatLng(pointCollection.get(pointCollection.size()-1).getLatitude(), pointCollection.get(pointCollection.size()-1).getLongitude()));

		return pointsCDR;
	}

	/**
	 * Inserts split-boundary points first, then draws the same B-spline as getSmoothMapRoute with
	 * finer sampling. Each sample is tagged with the speed of point i and with whether that point
	 * is in mode 1.
	 */
	public static ArrayList<MapPoint> getSmoothMapRouteWithPace(ArrayList<F22LocationPoint> locationPointCollection) {

		locationPointCollection = getLocationArrayWithAddedSplitPoints(locationPointCollection);

		ArrayList<MapPoint> routePoints = new ArrayList<>();

		// getLocationArrayWithAddedSplitPoints returns an empty list for empty input, and this
		// check catches that case.
		if (!RunningUtils.isValidArrayListAndHasValue(locationPointCollection)) {
			return routePoints;
		}

		routePoints.add(new MapPoint(new LatLng(locationPointCollection.get(0).getLatitude(), locationPointCollection.get(0).getLongitude()), locationPointCollection.get(0).getSpeed(), locationPointCollection.get(0).getPointMode()==1));

		for (int i=2; i<locationPointCollection.size()-2; i++) {

			// formula
			double ax, bx, cx, dx, ay, by, cy, dy, t;
			double x1, x2, x3, x4, y1, y2, y3, y4;
			int p0, p1, p2, p3;

			p0 = i - 2;
			p1 = i - 1;
			p2 = i;
			p3 = i + 1;

			x1 = locationPointCollection.get(p0).getLatitude();
			x2 = locationPointCollection.get(p1).getLatitude();
			x3 = locationPointCollection.get(p2).getLatitude();
			x4 = locationPointCollection.get(p3).getLatitude();

			y1 = locationPointCollection.get(p0).getLongitude();
			y2 = locationPointCollection.get(p1).getLongitude();
			y3 = locationPointCollection.get(p2).getLongitude();
			y4 = locationPointCollection.get(p3).getLongitude();

			ax = ((-x1) + (3 * x2) - (3 * x3) + x4) / 6.0;
			bx = (x1 - (2 * x2) + x3) / 2.0;
			cx = ((-x1) + x3) / 2.0;
			dx = (x1 + (4 * x2) + x3) / 6.0;

			ay = ((-y1) + (3 * y2) - (3 * y3) + y4) / 6.0;
			by = (y1 - (2 * y2) + y3) / 2.0;
			cy = ((-y1) + y3) / 2.0;
			dy = (y1 + (4 * y2) + y3) / 6.0;

			// t is increased before each evaluation, so sampling starts at 0.1 rather than 0 and
			// moves in steps of 0.1 until t reaches 1.
			t = 0.0;
			while (t < 1) {
				t += 0.1;
				double x = ax * t * t * t + bx * t * t + cx * t + dx;
				double y = ay * t * t * t + by * t * t + cy * t + dy;
				LatLng latLng = new LatLng(x, y);
				routePoints.add(new MapPoint(latLng, locationPointCollection.get(i).getSpeed(), locationPointCollection.get(i).getPointMode()==1));
			}

		}

		// The final raw point, with its own speed and mode-1 flag, closes the route.
		routePoints.add(new MapPoint(new LatLng(locationPointCollection.get(locationPointCollection.size()-1).getLatitude(), locationPointCollection.get(locationPointCollection.size()-1).getLongitude()), locationPointCollection.get(locationPointCollection.size()-1).getSpeed(), locationPointCollection.get(locationPointCollection.size()-1).getPointMode()==1));

		return routePoints;
	}

	/**
	 * Copies the route and inserts an extra point wherever the running distance crosses the split
	 * length: 250 m, or 402.336 m when AppSettings is not metric. The point is placed on the
	 * segment exactly at the crossing, and a long segment can receive several.
	 */
	private static ArrayList<F22LocationPoint> getLocationArrayWithAddedSplitPoints(ArrayList<F22LocationPoint> locationPointCollection) {

		ArrayList<F22LocationPoint> updatedLocationPointCollection = new ArrayList<>();

		if (!RunningUtils.isValidArrayListAndHasValue(locationPointCollection)) {
			return updatedLocationPointCollection;
		}

		double currentDistance = 0;
		double splitDistance = getSplitDistanceForUnitType(DISTANCE_SPLIT_250);

		for (int i = 0; i < locationPointCollection.size() - 1; i++) {

			F22LocationPoint point1 = locationPointCollection.get(i);
			F22LocationPoint point2 = locationPointCollection.get(i + 1);
			// point1 is added even for paused pairs; every point except the last is added here,
			// and the last is appended after the loop.
			updatedLocationPointCollection.add(point1);

			if (point1.getPointMode() == 1 && point2.getPointMode() == 1) {
				continue;
			}

			currentDistance += calculateDistance(point1.getLatitude(), point1.getLongitude(), point2.getLatitude(), point2.getLongitude(), DISTANCE_CALCULATION_UNIT_METERS);

			// Worked case: 240 m is carried in and a 30 m segment brings the total to 270. Then
			// target = 30 - (270 - 250) = 10, so the split point sits 10/30 of the way along, and
			// 20 m is carried forward.
			if (currentDistance > splitDistance) {
				double tempCurrentDistance = currentDistance;
				LatLng prevLatLng = null;
				// For a 600 m segment with nothing carried, the first pass puts a point 250 m in
				// and leaves 350. The second pass measures 350 m from that point, places another
				// point 250 m further on and leaves 100, and the loop then stops.
				while (currentDistance > 0 && currentDistance > splitDistance) {

					if (prevLatLng == null) {
						prevLatLng = new LatLng(point1.getLatitude(), point1.getLongitude());
					}

					LatLng nextLatLng = new LatLng(point2.getLatitude(), point2.getLongitude());

					// Each pass measures from the last inserted point, not from point1, so target
					// and dif are relative to the remaining sub-segment.
					double thisDistance = SphericalUtil.computeDistanceBetween(prevLatLng, nextLatLng);
					double target = thisDistance - (tempCurrentDistance - splitDistance);

					double dif = target / thisDistance;
					prevLatLng = interpolate(prevLatLng, nextLatLng, dif);

					// The split time is point1's time plus dif times the pair's time gap, using
					// the same fraction dif as the position.
					long splitPointTime = point1.getTime() + (long) ((point2.getTime() - point1.getTime()) * dif);

					// The new point is built from point1, and then its time and coordinates are
					// overwritten.
					F22LocationPoint splitPoint = new F22LocationPoint(point1);
					splitPoint.setTime(splitPointTime);
					splitPoint.setLatitude(prevLatLng.latitude);
					splitPoint.setLongitude(prevLatLng.longitude);

					updatedLocationPointCollection.add(splitPoint);

					tempCurrentDistance = thisDistance - target;

					currentDistance -= splitDistance;

				}

				// The distance past the last inserted point becomes the carry for the next pair.
				currentDistance = tempCurrentDistance;

			}

		}

		// Appends the final input point, which the pair loop never adds.
		updatedLocationPointCollection.add(locationPointCollection.get(locationPointCollection.size()-1));

		return updatedLocationPointCollection;

	}

	/**
	 * Returns the mode of the first point at or after inputPoint that isActivePoint accepts, or
	 * inputPoint's own mode if none is found. inputPoint is found with indexOf, so it must be in
	 * takenPoints; an index of -1 would make get(-1) throw.
	 */
	public static int nextActivePointModeFromPoint(F22LocationPoint inputPoint, ArrayList<F22LocationPoint> takenPoints) {

		int pointMode = inputPoint.getPointMode();

		if (RunningUtils.isValidArrayListAndHasValue(takenPoints)) {
			int startingPos = takenPoints.indexOf(inputPoint);
			for (int i = startingPos; i < takenPoints.size(); i++) {
				F22LocationPoint point = takenPoints.get(i);
				if (isActivePoint(point.getPointMode())) {
					pointMode = point.getPointMode();
					break;
				}
			}
		}

		return pointMode;
	}

	/**
	 * Mirror of nextActivePointModeFromPoint that scans backward. If inputPoint is absent, indexOf
	 * gives -1, the loop does not run, and inputPoint's own mode is returned.
	 */
	public static int prevActivePointModeFromPoint(F22LocationPoint inputPoint, ArrayList<F22LocationPoint> takenPoints) {

		int pointMode = inputPoint.getPointMode();

		if (RunningUtils.isValidArrayListAndHasValue(takenPoints)) {
			int startingPos = takenPoints.indexOf(inputPoint);
			for (int i = startingPos; i >= 0; i--) {
				F22LocationPoint point = takenPoints.get(i);
				if (isActivePoint(point.getPointMode())) {
					pointMode = point.getPointMode();
					break;
				}
			}
		}

		return pointMode;
	}

	/**
	 * Adds one synthetic point per user action, using its timestamp and the mode from
	 * getPointModeForUserActionType, and sorts everything by time. Any point with a zero latitude
	 * or longitude then gets coordinates derived from the nearest valid fixes through
	 * calculatePoints.
	 */
	public static ArrayList<F22LocationPoint> mergeLocationArrayWithUserActionPoints(ArrayList<F22LocationPoint> locationPointCollection, ArrayList<UserAction> userActionPoints) {

		// When either list is empty or invalid, the input location list itself is returned.
		if (!(RunningUtils.isValidArrayListAndHasValue(userActionPoints) && RunningUtils.isValidArrayListAndHasValue(locationPointCollection))) {
			return locationPointCollection;
		}

		ArrayList<F22LocationPoint> allPoints = new ArrayList<>();
		allPoints.addAll(locationPointCollection);

		for (int i = 0; i < userActionPoints.size(); i ++) {
			F22LocationPoint ulp = new F22LocationPoint();
			ulp.setTime(userActionPoints.get(i).getTimeStamp());
			ulp.setPointMode(getPointModeForUserActionType(userActionPoints.get(i).getActionType()));

			allPoints.add(ulp);
		}

		// Collections.sort is stable, so a location point and an action with the same timestamp
		// keep their insertion order, with the location point first.
		Collections.sort(allPoints, new Comparator<F22LocationPoint>() {
			@Override
			public int compare(F22LocationPoint o1, F22LocationPoint o2) {
				return Long.valueOf(o1.getTime()).compareTo(o2.getTime());
			}
		});

		ArrayList<F22LocationPoint> correctedPoints = new ArrayList<>();
		ArrayList<F22LocationPoint> changedPoints = new ArrayList<>();
		F22LocationPoint lastValidPoint = null;

		for (int i = 0; i < allPoints.size(); i ++) {
			F22LocationPoint point = allPoints.get(i);

			// A zero coordinate marks a point that needs filling; such points collect in
			// changedPoints until the next valid point is seen.
			if (point.getLatitude() == 0 || point.getLongitude() == 0) {
				changedPoints.add(point);
			} else {
				if (RunningUtils.isValidArrayListAndHasValue(changedPoints)) {
					// A run of zero-coordinate points is resolved once the valid point after it is
					// known. lastValidPoint is null for a leading run, and calculatePoints then
					// works backward from point.
					correctedPoints.addAll(calculatePoints(changedPoints, lastValidPoint, point));
					changedPoints.clear();
				}
				correctedPoints.add(point);
				lastValidPoint = point;
			}
		}

		//Trailing points without a following valid point are calculated from the last valid one
		if (RunningUtils.isValidArrayListAndHasValue(changedPoints)) {
			correctedPoints.addAll(calculatePoints(changedPoints, lastValidPoint, null));
		}

		return correctedPoints;
	}

	/**
	 * Fills the given points in place and returns them in a new list. With only a following fix,
	 * each point copies that fix's speed, bearing, altitude, accuracy and position; if the bearing
	 * is positive, it is moved back along it by speed times time gap, so 3 m/s and 4000 ms earlier
	 * places it 12 m behind. With only a preceding fix, the point is moved forward in the same
	 * way. With both fixes, the position is interpolated by time.
	 */
	private static ArrayList<F22LocationPoint> calculatePoints(ArrayList<F22LocationPoint> pointsToCalculate, F22LocationPoint beforePoint, F22LocationPoint afterPoint){

		ArrayList<F22LocationPoint> points = new ArrayList<>();

		if (RunningUtils.isValidArrayListAndHasValue(pointsToCalculate) && beforePoint == null && afterPoint != null) {
			for (int i = 0; i < pointsToCalculate.size(); i++) {
				F22LocationPoint point = pointsToCalculate.get(i);
				point.setSpeed(afterPoint.getSpeed());
				point.setBearing(afterPoint.getBearing());
				point.setAltitude(afterPoint.getAltitude());
				point.setAccuracy(afterPoint.getAccuracy());
				point.setLatitude(afterPoint.getLatitude());
				point.setLongitude(afterPoint.getLongitude());

				if (point.getBearing() > 0) {
					double distance = point.getSpeed() * (Math.abs(afterPoint.getTime() - point.getTime()) / 1000.0);
					// computeOffsetOrigin gives the start point from which travelling this
					// distance on this heading arrives at afterPoint.
					LatLng latLng = SphericalUtil.computeOffsetOrigin(new LatLng(afterPoint.getLatitude(), afterPoint.getLongitude()), distance, point.getBearing());
					point.setLatitude(latLng.latitude);
					point.setLongitude(latLng.longitude);
				}
			}
		} else if (RunningUtils.isValidArrayListAndHasValue(pointsToCalculate) && beforePoint != null && afterPoint == null) {
			for (int i = 0; i < pointsToCalculate.size(); i++) {
				F22LocationPoint point = pointsToCalculate.get(i);
				point.setSpeed(beforePoint.getSpeed());
				point.setBearing(beforePoint.getBearing());
				point.setAltitude(beforePoint.getAltitude());
				point.setAccuracy(beforePoint.getAccuracy());
				point.setLatitude(beforePoint.getLatitude());
				point.setLongitude(beforePoint.getLongitude());

				if (point.getBearing() > 0) {
					double distance = point.getSpeed() * (Math.abs(beforePoint.getTime() - point.getTime()) / 1000.0);
					LatLng latLng = SphericalUtil.computeOffset(new LatLng(beforePoint.getLatitude(), beforePoint.getLongitude()), distance, point.getBearing());
					point.setLatitude(latLng.latitude);
					point.setLongitude(latLng.longitude);
				}
			}
		} else if (beforePoint != null && afterPoint != null) {
			for (int i = 0; i < pointsToCalculate.size(); i++) {
				F22LocationPoint point = pointsToCalculate.get(i);
				point.setSpeed(beforePoint.getSpeed());
				point.setBearing(beforePoint.getBearing());
				point.setAltitude(beforePoint.getAltitude());
				point.setAccuracy(beforePoint.getAccuracy());
				point.setLatitude(beforePoint.getLatitude());
				point.setLongitude(beforePoint.getLongitude());

				// totalDistance holds the time gap in milliseconds. For example, before at 1000,
				// after at 5000 and a point at 2000 give a proportion of 0.25 along the great
				// circle.
				double totalDistance = afterPoint.getTime() - beforePoint.getTime();
				float proportionOfStep = (float) ((point.getTime() - beforePoint.getTime()) / totalDistance);
				LatLng latLng = interpolate(new LatLng(beforePoint.getLatitude(), beforePoint.getLongitude()), new LatLng(afterPoint.getLatitude(), afterPoint.getLongitude()), proportionOfStep);
				point.setLatitude(latLng.latitude);
				point.setLongitude(latLng.longitude);
			}
		}

		// When both neighbours are null, no branch matches and the points are returned with their
		// fields unchanged.
		points.addAll(pointsToCalculate);

		return points;
	}

	/**
	 * Spherical linear interpolation: both ends become unit vectors, weighted by sin((1-f)θ)/sinθ
	 * and sin(fθ)/sinθ, and the sum is turned back into latitude and longitude. A fraction of 0
	 * gives start, 1 gives end, and 0.5 gives the great-circle midpoint.
	 */
	private static LatLng interpolate(LatLng start, LatLng end, double fraction) {

		double fromLat = Math.toRadians(start.latitude);
		double fromLng = Math.toRadians(start.longitude);
		double toLat = Math.toRadians(end.latitude);
		double toLng = Math.toRadians(end.longitude);
		double cosFromLat = Math.cos(fromLat);
		double cosToLat = Math.cos(toLat);

		// Computes Spherical interpolation coefficients.
		double angle = computeAngleBetween(start, end);
		double sinAngle = Math.sin(angle);
		// When sin θ is 0 (identical points, or exactly opposite ones), the weights would divide
		// by zero, so plain linear blending of the degree values is used instead.
		if (sinAngle == 0) {
			return new LatLng(start.latitude + fraction * (end.latitude - start.latitude), start.longitude + fraction * (end.longitude - start.longitude));
		}
		double a = Math.sin((1 - fraction) * angle) / sinAngle;
		double b = Math.sin(fraction * angle) / sinAngle;

		// Converts from polar to vector and interpolate.
		double x = a * cosFromLat * Math.cos(fromLng) + b * cosToLat * Math.cos(toLng);
		double y = a * cosFromLat * Math.sin(fromLng) + b * cosToLat * Math.sin(toLng);
		double z = a * Math.sin(fromLat) + b * Math.sin(toLat);

		// Converts interpolated vector back to polar.
		double lat = Math.atan2(z, Math.sqrt(x * x + y * y));
		double lng = Math.atan2(y, x);
		return new LatLng(Math.toDegrees(lat), Math.toDegrees(lng));
	}

	/**
	 * Central angle in radians between two points, computed with the haversine formula through the
	 * helpers below.
	 */
	private static double computeAngleBetween(LatLng from, LatLng to) {
		return distanceRadians(Math.toRadians(from.latitude), Math.toRadians(from.longitude),
				Math.toRadians(to.latitude), Math.toRadians(to.longitude));
	}

	/**
	 * The inverse haversine of the haversine distance gives the angle: arcHav(h) = 2·asin(√h).
	 */
	private static double distanceRadians(double lat1, double lng1, double lat2, double lng2) {
		return arcHav(havDistance(lat1, lat2, lng1 - lng2));
	}

	private static double arcHav(double x) {
		return 2 * Math.asin(Math.sqrt(x));
	}

	private static double havDistance(double lat1, double lat2, double dLng) {
		return hav(lat1 - lat2) + hav(dLng) * Math.cos(lat1) * Math.cos(lat2);
	}

	/**
	 * hav(x) = sin²(x/2).
	 */
	private static double hav(double x) {
		double sinHalf = Math.sin(x * 0.5);
		return sinHalf * sinHalf;
	}

	/**
	 * Splits the route into chunks that span at least 50 m and at least 5 points, and runs each
	 * chunk through IQROutlierDetector.filterOutliers. The points after the last closed chunk are
	 * filtered as one final section.
	 */
	public static ArrayList<F22LocationPoint> filterPointsList(ArrayList<F22LocationPoint> locationArray) {

		ArrayList<F22LocationPoint> filteredLocationArray = new ArrayList<>();
		if (!RunningUtils.isValidArrayListAndHasValue(locationArray)) {
			return filteredLocationArray;
		}

		ArrayList<F22LocationPoint> pointsForFilter = null;
		int startingIndex = 0;
		double currentWalkingDistance = 0;

		for (int i = 0; i < locationArray.size() - 1; i++) {

			if (pointsForFilter == null) {
				pointsForFilter = new ArrayList<>();
			}

			F22LocationPoint point1 = locationArray.get(i);
			F22LocationPoint point2 = locationArray.get(i + 1);

			currentWalkingDistance += calculateDistance(point1.getLatitude(), point1.getLongitude(), point2.getLatitude(), point2.getLongitude(), DISTANCE_CALCULATION_UNIT_METERS);
			// Only point1 goes into the chunk; point2 opens the next chunk, which is why
			// startingIndex is set to its index.
			pointsForFilter.add(point1);

			if (currentWalkingDistance >= 50 && pointsForFilter.size() >= 5) {
				// startingIndex marks where the unclosed remainder begins; indexOf returns the
				// first match for point2.
				startingIndex = locationArray.indexOf(point2);
				filteredLocationArray.addAll(removeSpeedAnomalyInPointsArray(pointsForFilter));
				pointsForFilter = null;
				currentWalkingDistance = 0;
			}

		}

		// The remainder, including the last point, is filtered only when at least two points are
		// left. If no chunk ever closed, startingIndex is 0 and the whole list is filtered in one
		// pass.
		if (startingIndex < locationArray.size() - 1) {
			ArrayList<F22LocationPoint> lastSection = new ArrayList<>();
			for (int i = startingIndex; i < locationArray.size() ; i++) {
				F22LocationPoint point = locationArray.get(i);
				lastSection.add(point);
			}
			filteredLocationArray.addAll(removeSpeedAnomalyInPointsArray(lastSection));
		}

		return filteredLocationArray;
	}

	/**
	 * remove anomalies from location array (speed)
	 *
	 * @param locationArray for filtering *
	 */
	private static ArrayList<F22LocationPoint> removeSpeedAnomalyInPointsArray(ArrayList<F22LocationPoint> locationArray) {

		// Delegates to IQROutlierDetector; empty input returns an empty list without calling it.
		ArrayList<F22LocationPoint> filteredLocationArray = new ArrayList<>();
		if (!RunningUtils.isValidArrayListAndHasValue(locationArray)) {
			return filteredLocationArray;
		}

		filteredLocationArray = IQROutlierDetector.filterOutliers(locationArray);

		return filteredLocationArray;
	}

	/**
	 * updates locations array with average speed per 20 meters section
	 *
	 * @param pointsArray
	 * @return
	 */

	public static ArrayList<F22LocationPoint> getLocationsArrayWithAverageSpeedPerSection(ArrayList<F22LocationPoint> pointsArray) {
		// For each stretch of at least 20 m of accumulated distance, every point in the stretch
		// gets the stretch's mean speed; for example, speeds 2, 3 and 4 all become 3. Output
		// points are made with new F22LocationPoint from each original, and points after the last
		// full stretch are appended unchanged.
		ArrayList<F22LocationPoint> updatedLocationArray = new ArrayList<>();
		double currentWalkingDistance = 0;
		ArrayList<F22LocationPoint> pointsSection = null;
		int startingIndex = 0;
		for (int i = 0; i < pointsArray.size() - 1; i++) {

			if (pointsSection == null) {
				pointsSection = new ArrayList<>();
			}

			F22LocationPoint point1 = pointsArray.get(i);
			F22LocationPoint point2 = pointsArray.get(i + 1);

			currentWalkingDistance += calculateDistance(point1.getLatitude(), point1.getLongitude(), point2.getLatitude(), point2.getLongitude(), DISTANCE_CALCULATION_UNIT_METERS);

			pointsSection.add(point1);

			if (currentWalkingDistance >= 20) {
				double averageSpeed = 0;

				for (int j = 0; j < pointsSection.size(); j++) {
					averageSpeed += pointsSection.get(j).getSpeed();
				}
				averageSpeed = averageSpeed / (float) pointsSection.size();

				// pointsSection holds the points from startingIndex to i, so this index range
				// revisits exactly those points in pointsArray.
				for (int k = startingIndex; k < pointsSection.size() + startingIndex; k++) {
					F22LocationPoint point = new F22LocationPoint(pointsArray.get(k));
					point.setSpeed((float) averageSpeed);
					updatedLocationArray.add(point);
				}

				pointsSection = null;
				startingIndex = i + 1;
				currentWalkingDistance = 0;
			}

		}

		// Tail points not covered by any stretch are appended as the original objects. For a
		// non-empty list this always includes the final point, which the pair loop never places in
		// a section.
		if (updatedLocationArray.size() < pointsArray.size()) {
			int pointsCountToAdd = pointsArray.size() - updatedLocationArray.size();
			for (int i = (pointsArray.size() - pointsCountToAdd); i< pointsArray.size(); i++) {
				updatedLocationArray.add(pointsArray.get(i));
			}
		}
		return updatedLocationArray;
	}

	/**
	 * Highest speed among points not in mode 1; 0 when the list is empty or every point is in mode
	 * 1.
	 */
	public static float getMaxCourseSpeed(ArrayList<F22LocationPoint> locationArray) {
		float maxSpeed = 0;

		if (RunningUtils.isValidArrayListAndHasValue(locationArray)) {
			for (F22LocationPoint point : locationArray) {
				if (point.getPointMode() == 1) continue;
				if (point.getSpeed() > maxSpeed) {
					maxSpeed = point.getSpeed();
				}
			}
		}

		return maxSpeed;
	}

	/**
	 * Lowest speed among points not in mode 1. Here 0 also serves as the unset marker, so a zero
	 * speed is replaced by the next point's speed rather than kept; for example, speeds 0, 4, 3
	 * give 3.
	 */
	public static float getMinCourseSpeed(ArrayList<F22LocationPoint> locationArray) {
		float minSpeed = 0;

		if (RunningUtils.isValidArrayListAndHasValue(locationArray)) {
			for (F22LocationPoint point : locationArray) {
				if (point.getPointMode() == 1) continue;
				if (minSpeed == 0) {
					minSpeed = point.getSpeed();
				}
				if (point.getSpeed() < minSpeed) {
					minSpeed = point.getSpeed();
				}
			}
		}
		return minSpeed;
	}

	/**
	 * Maps a DISTANCE_SPLIT_* code to meters, choosing kilometer or mile multiples by
	 * AppSettings.isUnitMetric; for example, DISTANCE_SPLIT_500 gives 500 m metric or 804.672 m
	 * imperial.
	 */
	private static double getSplitDistanceForUnitType(int unitType) {

		double distance = 0;

		switch (unitType) {

			case DISTANCE_SPLIT_1000:
				distance = AppSettings.isUnitMetric() ? DISTANCE_SPLIT_1KM : DISTANCE_SPLIT_1MIL;
				break;

			case DISTANCE_SPLIT_2000:
				distance = AppSettings.isUnitMetric() ? DISTANCE_SPLIT_2KM : DISTANCE_SPLIT_2MIL;
				break;

			case DISTANCE_SPLIT_500:
				distance = AppSettings.isUnitMetric() ? DISTANCE_SPLIT_050KM : DISTANCE_SPLIT_050MIL;
				break;

			case DISTANCE_SPLIT_250:
			default:
				distance = AppSettings.isUnitMetric() ? DISTANCE_SPLIT_025KM : DISTANCE_SPLIT_025MIL;
				break;

		}

		return distance;
	}

	/**
	 * Convenience entry points that fix the split length; all of them share the synchronized
	 * buildSplitsArray.
	 */
	public static ArrayList<DistanceSplit> build250SplitsArray(long courseTotalDuration, double meters, ArrayList<F22LocationPoint> locationArray) {
		return buildSplitsArray(courseTotalDuration, meters, locationArray, DISTANCE_SPLIT_250);
	}

	public static ArrayList<DistanceSplit> build500SplitsArray(long courseTotalDuration, double meters, ArrayList<F22LocationPoint> locationArray) {
		return buildSplitsArray(courseTotalDuration, meters, locationArray, DISTANCE_SPLIT_500);
	}

	public static ArrayList<DistanceSplit> build1000SplitsArray(long courseTotalDuration, double meters, ArrayList<F22LocationPoint> locationArray) {
		return buildSplitsArray(courseTotalDuration, meters, locationArray, DISTANCE_SPLIT_1000);
	}

	public static ArrayList<DistanceSplit> build2000SplitsArray(long courseTotalDuration, double meters, ArrayList<F22LocationPoint> locationArray) {
		return buildSplitsArray(courseTotalDuration, meters, locationArray, DISTANCE_SPLIT_2000);
	}

	/**
	 * Static synchronized, so concurrent calls are serialized on the class lock. It filters
	 * outliers and inserts boundary points, so that the running distance passes close to each
	 * split boundary. It then emits one DistanceSplit per boundary, and possibly a partial one for
	 * the remainder, scaled to courseTotalDuration and meters.
	 */
	private static synchronized ArrayList<DistanceSplit> buildSplitsArray(long courseTotalDuration, double meters, ArrayList<F22LocationPoint> locationArray, int splitUnitType) {

		locationArray = filterPointsList(locationArray);
		locationArray = getLocationArrayWithAddedSplitPoints(locationArray);

		ArrayList<DistanceSplit> distanceSplits = new ArrayList<>();

		double distanceSplit = getSplitDistanceForUnitType(splitUnitType);

		if (RunningUtils.isValidArrayListAndHasValue(locationArray)) {
			double currentDistancePerSplit = 0;
			int currentSplitNumber = 1;
			long previousSplitDuration = 0;
			double lastSplitDistance = 0;
			int startingIndex = 0;
			for (int i = 0; i < locationArray.size() - 1; i++) {

				F22LocationPoint point1 = locationArray.get(i);
				F22LocationPoint point2 = locationArray.get(i + 1);

				if (point1.getPointMode() == 1 && point2.getPointMode() == 1) {
					continue;
				}

				currentDistancePerSplit += calculateDistance(point1.getLatitude(), point1.getLongitude(), point2.getLatitude(), point2.getLongitude(), DISTANCE_CALCULATION_UNIT_METERS);

				// currentDistancePerSplit is never reset, so it is compared with n times the split
				// length; with 500 m splits, 999 m at split 2 is 1 m from 1000, within the 1.5 m
				// tolerance. Inserted points sit on 250 m or quarter-mile marks, and longer splits
				// are whole multiples of those.
				if (isSimilarValue(currentDistancePerSplit, distanceSplit, currentSplitNumber)) {

					currentSplitNumber++;
					long locArrayTotalDuration = locationArray.get(locationArray.size() - 1).getTime() - locationArray.get(0).getTime();
					// Elapsed time is scaled from the point timestamps to courseTotalDuration by
					// time fraction. For example, a 600,000 ms course, points spanning 700,000 ms
					// and point2 at 350,000 ms give 300,000 ms.
					long currentSplitDuration = (long) (courseTotalDuration * ((float) (point2.getTime() - locationArray.get(0).getTime()) / (float) locArrayTotalDuration));
					// Pace is this split's own time divided by its length in km, which gives ms
					// per km; 150,000 ms over a 500 m split gives 300,000 ms/km.
					long paceForSplit = currentSplitDuration - previousSplitDuration;

					// Rounds the running distance to the nearest split multiple, so 1001.2 m with
					// 500 m splits is stored as 1000.
					double splitDistance = Math.round((currentDistancePerSplit / distanceSplit)) * distanceSplit;
					distanceSplits.add(new DistanceSplit(splitDistance, currentSplitDuration, (long) ((paceForSplit) / (distanceSplit / kKilometerToMeterProportion)), new LatLng(point2.getLatitude(), point2.getLongitude())));

					previousSplitDuration = currentSplitDuration;
					startingIndex = i + 1;
					lastSplitDistance = currentDistancePerSplit;
				}
			}

			// When the last emitted boundary falls short of the course meters, the distance after
			// it is summed using the same mode-1 rule.
			if (lastSplitDistance < meters) {
				double distanceLeft = 0;
				for (int i = startingIndex; i < locationArray.size() - 1; i++) {

					F22LocationPoint point1 = locationArray.get(i);
					F22LocationPoint point2 = locationArray.get(i + 1);

					if (point1.getPointMode() == 1 && point2.getPointMode() == 1) {
						continue;
					}

					distanceLeft += calculateDistance(point1.getLatitude(), point1.getLongitude(), point2.getLatitude(), point2.getLongitude(), DISTANCE_CALCULATION_UNIT_METERS);
				}

				// A remainder of at least 10 m (metric) or 16 m (imperial) becomes a partial split
				// that carries the full course meters and duration. Its pace is leftover time per
				// leftover km, so 30,000 ms over 80 m gives 375,000 ms/km. Its map point is the
				// first point of the remainder.
				if (distanceLeft >= (AppSettings.isUnitMetric() ? MIN_DISTANCE_METERS_KM : MIN_DISTANCE_METERS_MIL)) {
					DistanceSplit distanceSplitRemaining = new DistanceSplit(meters, courseTotalDuration, (long) ((courseTotalDuration - previousSplitDuration) / (distanceLeft / kKilometerToMeterProportion)), new LatLng(locationArray.get(startingIndex).getLatitude(), locationArray.get(startingIndex).getLongitude()));
					distanceSplitRemaining.setPartialSplit(true);
					distanceSplits.add(distanceSplitRemaining);
				}
			}

			// addPaceFactor returns null for an empty list, so when no full or partial split was
			// produced this method returns null.
			distanceSplits = addPaceFactor(distanceSplits);
		}

		return distanceSplits;
	}

	/**
	 * True when value1 is within 1.5 of value2 * value3.
	 */
	private static boolean isSimilarValue (double value1, double value2, int value3) {

		double value = Math.abs(value1 - value2 * value3);

		return value <= 1.5 ? true : false;
	}

	/**
	 * Finds the smallest pace, which is the fastest split, and gives it factor 100 and the fastest
	 * flag. Every other factor is fastest / pace * 100, so 300,000 against 375,000 ms/km gives 80.
	 * Equal fastest paces are all flagged.
	 */
	private static ArrayList<DistanceSplit> addPaceFactor(ArrayList<DistanceSplit> splitTimes) {
		if (RunningUtils.isValidArrayListAndHasValue(splitTimes)) {

			double fastestSplitTime = splitTimes.get(0).pace;
			for (int i = 0; i < splitTimes.size(); i++) {
				double pace = splitTimes.get(i).pace;
				if (pace < fastestSplitTime) {
					fastestSplitTime = pace;
				}
			}

			for (int i = 0; i < splitTimes.size(); i++) {
				DistanceSplit split = splitTimes.get(i);
				if (split.pace == fastestSplitTime) {
					split.setFactor(100);
					split.setFastest(true);
				} else {
					split.setFactor((float) (fastestSplitTime / (split.pace) * 100));
				}
			}

		} else {
			return null;
		}

		return splitTimes;
	}

	/**
	 * One split result. meters is the cumulative distance at the split's end, duration is the
	 * cumulative elapsed time, and pace is ms per km for this split alone. factor and isFastest
	 * come from addPaceFactor, and mapPoint is where the split ends, or where a partial remainder
	 * starts.
	 */
	public static class DistanceSplit {

		private double meters;
		private long duration;
		private long pace;
		private float factor;
		private boolean isFastest;
		private boolean isPartialSplit;
		private LatLng mapPoint;

		/**
		 * The speedForSplit argument is stored as pace.
		 */
		DistanceSplit(double distanceSplit, long currentSplitDuration, long speedForSplit, LatLng mapPoint) {
			this.meters = distanceSplit;
			this.duration = currentSplitDuration;
			this.pace = speedForSplit;
			this.mapPoint = mapPoint;
		}

		public LatLng getMapPoint() {
			return mapPoint;
		}

		public float getFactor() {
			return factor;
		}

		public void setFactor(float factor) {
			this.factor = factor;
		}

		public boolean isFastest() {
			return isFastest;
		}

		public void setFastest(boolean fastest) {
			isFastest = fastest;
		}

		public boolean isPartialSplit() {
			return isPartialSplit;
		}

		public void setPartialSplit(boolean partialSplit) {
			this.isPartialSplit = partialSplit;
		}

		public double getMeters() {
			return meters;
		}

		public long getDuration() {
			return duration;
		}

		public long getPace() {
			return pace;
		}

	}

	/**
	 * Translates a UserAction type into the point mode stored on synthetic points. Pause maps to
	 * 1, the mode that the distance and split walks skip, and unknown types map to 0.
	 */
	public static int getPointModeForUserActionType(int type) {
		switch (type) {
			case UserAction.USER_ACTION_START_WORKOUT:
				return 11;
			case UserAction.USER_ACTION_END_WORKOUT:
				return 13;
			case UserAction.USER_ACTION_PAUSE_WORKOUT:
				return 1;
			case UserAction.USER_ACTION_RESUME_WORKOUT:
				return 12;
			case UserAction.USER_ACTION_START_RUN:
				return 5;
			case UserAction.USER_ACTION_START_FAST_RUN:
				return 6;
			case UserAction.USER_ACTION_START_WALK:
				return 7;
			case UserAction.USER_ACTION_REST:
				return 9;
			case UserAction.USER_ACTION_STRETCH:
				return 10;
			case UserAction.USER_ACTION_COOLDOWN:
				return 8;
			case UserAction.USER_ACTION_WARMUP:
				return 4;
			default:
				return 0;
		}
	}

	/**
	 * Modes 5, 6 and 7 are the ones getPointModeForUserActionType gives to run, fast run and walk
	 * actions; mode 2 is also accepted.
	 */
	public static boolean isActivePoint(int pointMode) {
		if (pointMode == 2
				|| pointMode == 5
				|| pointMode == 6
				|| pointMode == 7) return true;
		else return false;
	}
}
