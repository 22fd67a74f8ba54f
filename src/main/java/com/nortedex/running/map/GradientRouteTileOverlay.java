/*
 * Draws a route as map tiles, colouring each stretch by speed from a three-colour spectrum read
 * from resources and using a separate resource colour for paused stretches. The constructor
 * projects every point to Mercator world coordinates once and stores one speed per point, with
 * paused points taking the minimum clamp. For each requested tile, getTile converts those
 * coordinates to tile pixels, buildPath groups consecutive points into paths, and renderTrail
 * paints each path with a linear gradient between its two colours; the bitmap is returned as PNG
 * bytes. The cached arrays are indexed by position in the point list, so that list must keep the
 * size and order it had at construction.
 */
package com.nortedex.running.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import com.nortedex.running.R;
import com.nortedex.sharedutils.Utils;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.google.maps.android.geometry.Point;
import com.google.maps.android.projection.SphericalMercatorProjection;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;


/**
 * This class is a TileProvider used for drawing a gradient route on a Google Map.
 * Will determine the color of each route segment based on the speed.
 */
public class GradientRouteTileOverlay<T extends GradientRouteTileOverlay.PointHolder> implements TileProvider {

	/**
	 * Tile edge in density-independent points, also passed to the projection as the world size, so
	 * projected coordinates span 0 to 256 at zoom 0.
	 */
	private static final int BASE_TILE_SIZE = 256; // points

	private final PointCollection<T> pointsCollection;
	private final float density;
	// rgb colors for the speed range: min, middle, max
	private final int[] speedColors;
	private final SphericalMercatorProjection projection;
	private final int tileDimension;

	/**
	 * Filled once by calculatePointsAndSpeeds; index i matches point i of the collection as it was
	 * at construction.
	 */
	private Point[] projectedPts;
	private double[] speeds;

	/**
	 * A speed equal to this value maps to proportion 0, and paused points are stored with it; the
	 * constructor replaces both defaults.
	 */
	private double minSpeedClampMps = 0; // m/s
	private double maxSpeedClampMps = 277.5; // m/s

	/**
	 * Largest speed difference between neighbouring points that still lets buildPath keep them in
	 * one gradient path.
	 */
	private static final float SPEED_CORRECTION_RANGE = 0.05f;


    /**
     * Used by getColor, which reads the paused colour from resources on every call.
     */
    private Context mContext;



	/**
	 * Supplies the points of the route to draw.
	 */
	public interface PointCollection<T extends PointHolder> {
		List<T> getPoints();
	}

	interface PointHolder {
		LatLng getLatLng();

		float getSpeed();

        boolean isPaused();
	}

	public GradientRouteTileOverlay(Context context, PointCollection pointsCollection, float minSpeed, float maxSpeed) {
        mContext = context;

		this.pointsCollection = pointsCollection;

		minSpeedClampMps = minSpeed;
		maxSpeedClampMps = maxSpeed;

		speedColors = getSpeedColors(context);
		density = context.getResources().getDisplayMetrics().density;
		// Tiles are drawn in physical pixels: with density 2, each tile is 512 pixels square.
		tileDimension = (int) (density * BASE_TILE_SIZE);

		projection = new SphericalMercatorProjection(BASE_TILE_SIZE);

		calculatePointsAndSpeeds();
	}

    private void calculatePointsAndSpeeds() {
		projectedPts = new Point[pointsCollection.getPoints().size()];
		int size = pointsCollection.getPoints().size();
		speeds = new double[Math.max(size, 0)];

		List<T> points = pointsCollection.getPoints();

		for (int i = 0; i < points.size(); i++) {
			T locationPoint = points.get(i);
			LatLng latLng = locationPoint.getLatLng();
			Point pt = projection.toPoint(latLng);
			projectedPts[i] = pt;
			// Storing the minimum clamp for paused points makes getSpeedProportion return 0 for
			// them.
			double speed = locationPoint.isPaused() ? minSpeedClampMps : locationPoint.getSpeed();
			speeds[i] = speed;
		}
	}

	private static int[] getSpeedColors(Context context) {
		int[] spectrum = new int[3];
		spectrum[0] = Utils.getColor(context, R.color.pace_gradient_red);
		spectrum[1] = Utils.getColor(context, R.color.pace_gradient_yellow);
		spectrum[2] = Utils.getColor(context, R.color.pace_gradient_green);
		return spectrum;
	}

	/**
	 * Returns the proportion of the current speed from the max speed.
	 *
	 * @return 0 for {@link #minSpeedClampMps}, otherwise the absolute speed divided by {@link #maxSpeedClampMps}.
	 */
	private float getSpeedProportion(double speed) {
		// Example with maxSpeedClampMps 5: speed 2.5 gives 0.5 and speed 5 gives 1. The minimum
		// clamp is not subtracted, so every other speed is measured from zero, and speeds above
		// the maximum give values above 1.
		return (speed == minSpeedClampMps) ? 0.0f : (float) (Math.abs(speed) / maxSpeedClampMps);
	}

	/**
	 * Selects a color based on speedProportion from a color spectrum.
	 * Implements a naive linear algorithm for color mapping from 1D to 3D.
	 */
	private static int interpolateColor(int[] spectrum, float speedProportion) {

		int lastColor = spectrum.length - 1;
		// With three colours, proportion 0.25 becomes 0.5, so colours 0 and 1 each get weight 0.5
		// and colour 2 gets 0, giving their even mix. Weights fall linearly to zero one step away,
		// so at most two neighbouring colours contribute, and at 1.0 only the last one does.
		float colorProportion = speedProportion * lastColor;

		int red = 0;
		int green = 0;
		int blue = 0;

		for (int i = 0; i < spectrum.length; i++) {
			int color = spectrum[i];
			// the distance will be in the range [0.0, 1.0].
			float dist = Math.max(1f - Math.abs(colorProportion - i), 0f);
			// add dist to each of the 3 r,g,b channels.
			int r = (int) (Color.red(color) * dist);
			red += r;
			blue += (int) (Color.blue(color) * dist);
			green += (int) (Color.green(color) * dist);
		}

		return Color.rgb(red, green, blue);
	}

    /**
     * Walks the points from last to first, joining each point i to point i-1 and grouping runs of
     * joined segments into one GradientPath. A run ends when point i's paused flag differs from
     * the run's flag, or when the speeds of i and i-1 differ by more than SPEED_CORRECTION_RANGE.
     * The next run starts at point i, so consecutive paths share an endpoint. Fewer than two
     * points yield an empty list, and coordinates are pixels of tile (x, y).
     */
    private ArrayList<GradientPath> buildPath(List<T> locationPoints, float scale, int x, int y) {
        ArrayList<GradientPath> gradientPaths = new ArrayList<GradientPath>();
        Path path = null;

        MutPoint src = new MutPoint();
        MutPoint dst = new MutPoint();
		if (locationPoints != null) {
			int pathEndColor = 0;
			int pathStartX = 0;
			int pathStartY = 0;
            int pathEndX = 0;
            int pathEndY = 0;
			int pathStartColor = 0;
			boolean isPauseAction = false;
			for (int i = locationPoints.size() - 1; i > 0; --i) {
                T locationPoint = locationPoints.get(i);
                boolean isPauseAction1 = locationPoint.isPaused();

				double speed = speeds[i];
				double prevSpeed = speeds[i - 1];

                src.set(projectedPts[i], scale, x, y, tileDimension, speed);
                dst.set(projectedPts[i - 1], scale, x, y, tileDimension, prevSpeed);

                // With exactly two points there is a single segment: each end gets the colour of
                // its own speed, and the method returns at once.
                if (locationPoints.size() == 2) {
                    //so we have only 2 points so we will draw only 1 line
                    Path path2 = new Path();
                    path2.moveTo((float) src.x, (float) src.y);
                    int endX = (int) src.x;
                    int endY = (int) src.y;
                    path2.lineTo((float) dst.x, (float) dst.y);
                    int startX = (int) dst.x;
                    int startY = (int) dst.y;
                    int endColor = getColor(isPauseAction1, getSpeedProportion(speed));
                    int startColor = getColor(isPauseAction1, getSpeedProportion(prevSpeed));
                    gradientPaths.add(generateGradientPath(path2, endColor, startColor, endX, endY, startX, startY));
                    return gradientPaths;
                }

                //init first set of things (this will be done only once).
				if (i == locationPoints.size() - 1) {
					// The first pair starts the path at the last point, takes both colours from
					// that point's speed and records its paused state.
					path = new Path();
					path.moveTo((float) src.x, (float) src.y);
					pathStartX = (int) src.x;
					pathStartY = (int) src.y;
					pathEndColor = getColor(isPauseAction1, getSpeedProportion(speed));
					pathStartColor = getColor(isPauseAction1, getSpeedProportion(speed));
					isPauseAction = isPauseAction1;
				}

				//first time after a segment was cut
				if (pathStartColor == 0) {
					// A colour of 0 means "not yet set" after a cut, so the following iteration
					// fills it from its own point i-1.
					pathStartColor = getColor(isPauseAction1, getSpeedProportion(prevSpeed));
				}

				//first time we create a new segment
				if (pathEndColor == 0) {
					pathEndColor = getColor(isPauseAction1, getSpeedProportion(prevSpeed));
				}

				//if the pause state changed
				if (isPauseAction != isPauseAction1) {
					// The current run is stored before the state switches; the new run restarts at
					// src, which equals the stored run's end point.
					isPauseAction = isPauseAction1;
					gradientPaths.add(generateGradientPath(path, pathEndColor, pathStartColor, pathStartX, pathStartY, pathEndX, pathEndY));
					path = null;
					pathEndColor = 0;
					pathStartColor = 0;
				} else if (!isInSpeedCorrectionRange(speed, prevSpeed)) {
					//cut the current segment because we did not match a gradual change
					gradientPaths.add(generateGradientPath(path, pathEndColor, getColor(isPauseAction1, getSpeedProportion(prevSpeed)), pathStartX, pathStartY, pathEndX, pathEndY));
					// The stored run's second colour comes from point i-1's speed. Example: speeds
					// 3.00 and 3.10 differ by 0.10 and force this cut.
					path = null;
					pathEndColor = 0;
					pathStartColor = 0;
				}

				// Entered after either cut, and never on the first pair, which created the path
				// above.
				if (path == null) {
					path = new Path();
					path.moveTo((float) src.x, (float) src.y);
					pathStartX = (int) src.x;
					pathStartY = (int) src.y;
				}

				path.lineTo((float) dst.x, (float) dst.y);
				pathEndX = (int) dst.x;
				pathEndY = (int) dst.y;

                //if this is the last one update the pathEndColor
				if (i == 1) {
					// At the final pair, both colours become the colour of point 0's speed.
					pathEndColor = getColor(isPauseAction1, getSpeedProportion(prevSpeed));
					pathStartColor = getColor(isPauseAction1, getSpeedProportion(prevSpeed));
				}
			}// ending for

            //finally add the last segment
            if (path != null) {
                // The run still open after the loop is stored; path is null here only when the
                // loop never ran.
                gradientPaths.add(generateGradientPath(path, pathEndColor, pathStartColor, pathStartX, pathStartY, pathEndX, pathEndY));
            }
        }

        return gradientPaths;
	}

	private boolean isInSpeedCorrectionRange(double speed, double prevSpeed) {
		// Speeds 3.00 and 3.04 differ by 0.04 and stay in one run.
		return (Math.abs(speed - prevSpeed) <= SPEED_CORRECTION_RANGE);
	}

    /**
     * The first colour argument becomes startColor, which renderTrail places at (startX, startY);
     * the second becomes endColor at (endX, endY).
     */
    private GradientPath generateGradientPath(Path path, int pathEndColor, int pathStartColor, float pathStartX, float pathStartY, float pathEndX, float pathEndY) {
        GradientPath gradientPath = new GradientPath();
        gradientPath.path = path;
        gradientPath.startColor = pathEndColor;
        gradientPath.endColor = pathStartColor;
        gradientPath.startX = pathStartX;
        gradientPath.startY = pathStartY;
        gradientPath.endX = pathEndX;
        gradientPath.endY = pathEndY;
        return gradientPath;
    }


    @Override
	public Tile getTile(int x, int y, int zoomLevel) {
        // A new bitmap, paint and path list are built for every tile request; only the projected
        // points and speeds are reused.
        Bitmap image = Bitmap.createBitmap(tileDimension, tileDimension, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

		// The projected world is 256 wide at zoom 0 and doubles with each zoom level, and
		// multiplying by density matches tileDimension. Example: zoom 3 with density 2 gives scale
		// 16, a 4096-pixel world in which tile x = 2 covers pixels 1024 to 1536.
		float scale = (float) (Math.pow(2, zoomLevel) * density);

		ArrayList<GradientPath> gradientPath = buildPath(pointsCollection.getPoints(), scale, x, y);
        renderTrail(gradientPath, canvas, paint);

        ByteArrayOutputStream scaledOut = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100 /*ignored for PNG*/, scaledOut);

        return new Tile(tileDimension, tileDimension, scaledOut.toByteArray());
	}

    private void renderTrail(ArrayList<GradientPath> gradientPaths, Canvas canvas, Paint paint) {
        for (GradientPath gradientPath : gradientPaths) {
            // CLAMP holds each end colour beyond the gradient's end points, so rounded caps and
            // path parts outside the start-to-end line keep solid colours.
            paint.setShader(new LinearGradient(gradientPath.startX,
                    gradientPath.startY,
                    gradientPath.endX,
                    gradientPath.endY,
                    gradientPath.startColor,
                    gradientPath.endColor,
                    Shader.TileMode.CLAMP));

            canvas.drawPath(gradientPath.path, paint);
        }
    }

	/**
	 * A mutable point.
	 */
	private class MutPoint {
		double x;
		double y;
		// this becomes a property of the point, so we use it to store the speed information
		double speed;

        public MutPoint set(Point src, float scale, int offsetX, int offsetY, int tileDimension, double speed) {
            // Subtracting the tile origin, the tile index times tileDimension, turns world pixels
            // into this tile's pixels; points on other tiles get negative or oversized values and
            // are clipped by the canvas.
            x = (src.x * scale) - (offsetX * tileDimension);
            y = (src.y * scale) - (offsetY * tileDimension);
            this.speed = speed;
            return this;
        }
    }

    /**
     * Paused segments ignore speed and take the fixed resource colour; all others are mapped
     * through the spectrum.
     */
    private int getColor(boolean isPause, float speedProportion) {
        if (isPause) {
            return Utils.getColor(mContext, R.color.map_route_paused);
        } else {
            return interpolateColor(speedColors, speedProportion);
        }
    }

    private class GradientPath {

        Path path;
        int startColor;
        int endColor;
        float startX;
        float startY;
        float endX;
        float endY;
    }

}
