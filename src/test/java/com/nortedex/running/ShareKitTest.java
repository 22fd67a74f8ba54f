/*
 * Drives the share flow under Robolectric: each test saves a run to history, launches the app,
 * opens that run's summary, taps share, then inspects the style list, the style editor or the
 * intent sent. The TextRecordingCanvas shadow writes drawn text into the target bitmap's
 * description, so the rendered share image can be checked as plain strings. The photo-location
 * test starts a local HTTP server and points the app's stored configuration at it before launch.
 * setUp runs before each test and gives it a fresh process with onboarding marked as shown.
 */
package com.nortedex.running;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.nortedex.f22share.activities.ShareKit;
import com.nortedex.f22share.model.ParamsObject;
import com.nortedex.running.activitiesandfragments.WorkoutEntryActivity;
import com.nortedex.running.model.F22LocationPoint;
import com.nortedex.running.model.HistoryData;
import com.nortedex.running.model.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Sharing a saved run as an image, from the run's summary through the share kit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShareKitTest.TextRecordingCanvas.class)
public class ShareKitTest {

    /**
     * 25 × 60 × 1000 = 1,500,000 ms; run() and the assertions both use it so they stay in step.
     */
    private static final long DURATION = 25 * 60 * 1000L;

    /**
     * Runs before each test so that no history, settings or activities left by an earlier test
     * carry over.
     */
    @Before
    public void setUp() {
        AppLaunch.freshProcess();
        AppLaunch.onboardingShown();
    }

    @Test
    public void shareButtonOpensTheStylesWithTheRunsStats() {
        ShareKit styles = openStylesFromSummary(run(true));

        // The styles screen gets the run's figures as a parcelable extra; 5000 m reads as 5.0 in
        // long units because openStylesFromSummary sets metric units.
        ParamsObject params = styles.getIntent().getParcelableExtra("com.nortedex.f22share.EXTRA_PARAMS");
        assertEquals(5.0, params.getDistanceInLongUnits(), 0.001);
        assertEquals(DURATION, params.getDurationInMillis());
        assertEquals(320, params.getCalories());
        // Both names are expected only because run(true) has a route;
        // aRunWithoutRouteOffersNoMapSelfie checks the other case.
        List<String> names = styleNames(styles);
        assertTrue(names.toString(), names.contains("Superheroes"));
        assertTrue(names.toString(), names.contains("Map & Selfie"));
    }

    @Test
    public void superheroesRendersTheChosenBackgroundAndStats() {
        Activity editor = openSuperheroes();

        // Picks the background at position 1, which the checks below expect to be drawn as
        // superhero_thumb_bg2 instead of bg1.
        clickItem(bottomList(editor), 1);
        editor.findViewById(1002).performClick();
        AppLaunch.idle();
        // Read again after the click and idle, so indexOfText searches whatever list the container
        // holds now, which must hold the stats options.
        RecyclerView stats = bottomList(editor);
        clickItem(stats, indexOfText(stats, "Distance"));
        // Snapshot of the description after choosing distance only; each string drawn on the
        // bitmap appears there as a line starting with text:.
        String distanceOnly = drawnOn((ImageView) editor.findViewById(R.id.f22share_edit_category_main_image));
        // Choosing the full option redraws the image, so the later snapshot can be compared with
        // the earlier one.
        clickItem(stats, indexOfText(stats, "Distance, calories, time"));
        String image = drawnOn((ImageView) editor.findViewById(R.id.f22share_edit_category_main_image));

        // Distance alone must not draw calories, which shows the chosen stats option changes what
        // is rendered.
        assertTrue(distanceOnly, distanceOnly.contains("text:5.00 km"));
        assertFalse(distanceOnly, distanceOnly.contains("text:320 cal"));
        // Bitmap names come from the legacy canvas's own notes, so the chosen background can be
        // told apart from the first one.
        assertTrue(image, image.contains("superhero_thumb_bg2"));
        assertFalse(image, image.contains("superhero_thumb_bg1"));
        assertTrue(image, image.contains("text:5.00 km"));
        assertTrue(image, image.contains("text:320 cal"));
        // 25:00 is DURATION (1,500,000 ms) shown as minutes and seconds.
        assertTrue(image, image.contains("text:25:00 min"));
    }

    @Test
    public void shareWritesThePngAndSendsItThroughTheFileProvider() throws Exception {
        Activity editor = openSuperheroes();

        // The right toolbar action shares; the shadow records the chooser it starts instead of
        // showing it.
        editor.findViewById(R.id.share_toolbar_right_action).performClick();

        Intent chooser = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image must be at cache/share_images/share_image.png, and the sent URI must equal
        // what FileProvider builds for that file under the app's authority.
        File png = new File(new File(editor.getCacheDir(), "share_images"), "share_image.png");
        assertEquals(FileProvider.getUriForFile(editor, "com.nortedex.running.fileprovider", png), stream);
        // Only four bytes are read: the PNG signature begins with byte 0x89 followed by ASCII PNG,
        // and ISO-8859-1 maps each byte to one char, so the comparison is byte for byte.
        byte[] head = new byte[4];
        try (InputStream in = new FileInputStream(png)) {
            assertEquals(4, in.read(head));
        }
        assertEquals("\u0089PNG", new String(head, "ISO-8859-1"));
    }

    @Test
    public void aRunWithoutRouteOffersNoMapSelfie() {
        // run(false) leaves the route empty, so the map style must be missing while the other
        // styles stay.
        List<String> names = styleNames(openStylesFromSummary(run(false)));

        assertFalse(names.toString(), names.contains("Map & Selfie"));
        assertTrue(names.toString(), names.contains("Superheroes"));
    }

    @Test
    public void locationKeepsThePhotosThatLoadedWhenAnotherFails() throws Exception {
        // Port 0 lets the OS pick a free port, and base is built from the port the server actually
        // bound.
        HttpServer flickr = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + flickr.getAddress().getPort();
        // the second photo is not there: its download fails with a 404
        byte[] search = ("{\"photos\":{\"photo\":[" + photo(base, 1) + "," + photo(base, 2) + "]}}").getBytes("UTF-8");
        // An 8×8 PNG encoded by ImageIO is the only photo served; only photo1.png gets a handler.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        flickr.createContext("/search", exchange -> reply(exchange, search));
        flickr.createContext("/photo1.png", exchange -> reply(exchange, png.toByteArray()));
        flickr.start();
        try {
            // Written as a serialized HashMap to the app's private app_configuration.txt before
            // launch, so the share kit reads the local search URL and the flag for the Location
            // category; the update time is set to now.
            HashMap<String, Object> shareKit = new HashMap<>();
            shareKit.put("FlickrSearchString", base + "/search?format=json");
            shareKit.put("ShowLocationCategory", 1);
            HashMap<String, Object> configuration = new HashMap<>();
            configuration.put("LastDateConfigurationDataUpdatedAt", System.currentTimeMillis());
            configuration.put("ShareKit", shareKit);
            // Mode 0 is Context.MODE_PRIVATE.
            try (ObjectOutputStream out = new ObjectOutputStream(AppLaunch.app().openFileOutput("app_configuration.txt", 0))) {
                out.writeObject(configuration);
            }
            ShareKit styles = openStylesFromSummary(run(true));
            LinearLayout list = styles.findViewById(R.id.share_kit_styles_list);
            list.getChildAt(styleNames(styles).indexOf("Location")).performClick();
            Activity editor = AppLaunch.start(shadowOf(styles).getNextStartedActivity());
            // Downloads finish outside the test thread, so the loop idles and polls for up to 30 s
            // until the background list has items; any dialog seen meanwhile, or the deadline
            // passing, fails the test.
            long until = System.currentTimeMillis() + 30000;
            RecyclerView backgrounds = bottomList(editor);
            while (backgrounds == null || backgrounds.getAdapter() == null || backgrounds.getAdapter().getItemCount() == 0) {
                assertNull("no photos were kept", ShadowDialog.getLatestDialog());
                assertTrue(System.currentTimeMillis() < until);
                AppLaunch.idle();
                backgrounds = bottomList(editor);
            }
            // Exactly one background means photo1 was kept and the failed photo2 was dropped
            // without losing the other.
            assertEquals(1, backgrounds.getAdapter().getItemCount());
        } finally {
            // stop(0) closes the server at once, even after a failed assertion.
            flickr.stop(0);
        }
    }

    /**
     * One entry of the search JSON; url_m points at the local server, so id 2 names a path that
     * has no handler.
     */
    private static String photo(String base, int id) {
        return "{\"id\":\"" + id + "\",\"server\":\"1\",\"secret\":\"s\",\"url_m\":\"" + base + "/photo" + id + ".png\"}";
    }

    /**
     * Sends status 200 with the body's exact length, then closes the body stream, which completes
     * the exchange.
     */
    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A saved run of 5 km in 25 min burning 320 cal, as the user set it, with or without its route. */
    private static HistoryData run(boolean withRoute) {
        HistoryData run = new HistoryData();
        // The start is set DURATION before now, so the run ends at the current time.
        run.setStartDate(System.currentTimeMillis() - DURATION);
        run.setWorkoutDuration(DURATION);
        run.setDistanceMeters(5000);
        run.setCaloriesBurned(320);
        run.setUserEdited(true);
        ArrayList<F22LocationPoint> route = new ArrayList<>();
        // 40 points spaced 0.0001° of latitude (about 11 m) and 4 s apart, all in run mode; when
        // withRoute is false the body never runs and an empty route is still set on the run.
        for (int i = 0; withRoute && i < 40; i++) {
            F22LocationPoint point = new F22LocationPoint();
            point.setLatitude(32.08 + i * 0.0001);
            point.setLongitude(34.78);
            point.setTime(run.getStartDate() + i * 4000L);
            point.setAccuracy(5);
            point.setSpeed(2.8f);
            point.setPointMode(F22LocationPoint.F22PointMode_Run);
            route.add(point);
        }
        run.setLocationPointsArray(route);
        return run;
    }

    /** Launches the app with the run saved, opens its summary as the history list does and taps share. */
    private static ShareKit openStylesFromSummary(HistoryData run) {
        // The run is stored as a one-element JSON array before launch, so the app loads it; metric
        // units make distances read in km.
        AppLaunch.writeHistory(new Gson().toJson(Collections.singletonList(run)));
        AppSettings.setIsUnitMetric(true);
        AppLaunch.launch();
        // The extras give the entry mode and the saved run's id, so the summary opens that run
        // from history.
        Intent summary = new Intent(AppLaunch.app(), WorkoutEntryActivity.class)
                .putExtra("workout.entry.mode", 1)
                .putExtra("workout.entry.history.data.id", run.getHistoryID());
        Activity entry = AppLaunch.start(summary);

        entry.findViewById(R.id.toolbar_workout_entry_tv_share).performClick();

        // The next started intent must name ShareKit; AppLaunch.start then builds the activity
        // from it.
        Intent styles = shadowOf(entry).getNextStartedActivity();
        assertNotNull("share opened nothing", styles);
        assertEquals(ShareKit.class.getName(), styles.getComponent().getClassName());
        return (ShareKit) AppLaunch.start(styles);
    }

    private static Activity openSuperheroes() {
        ShareKit styles = openStylesFromSummary(run(true));
        LinearLayout list = styles.findViewById(R.id.share_kit_styles_list);
        // The style is clicked by index, which relies on the list holding one TextView per style
        // in the same order styleNames reads.
        list.getChildAt(styleNames(styles).indexOf("Superheroes")).performClick();
        return AppLaunch.start(shadowOf(styles).getNextStartedActivity());
    }

    private static List<String> styleNames(ShareKit styles) {
        LinearLayout list = styles.findViewById(R.id.share_kit_styles_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each child is cast to TextView, so any other kind of child in the styles list would
            // throw ClassCastException.
            names.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return names;
    }

    /** The editor's list above its tabs: backgrounds or stats options. */
    private static RecyclerView bottomList(Activity editor) {
        // Returns the container's first child, or null when it has none yet; the location test
        // checks for null while it waits.
        return (RecyclerView) ((FrameLayout) editor.findViewById(R.id.f22share_edit_category_container)).getChildAt(0);
    }

    private static void clickItem(RecyclerView list, int position) {
        AppLaunch.idle();
        // findViewHolderForAdapterPosition gives null for a position not laid out, so the idle
        // before it lets a pending layout finish.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        AppLaunch.idle();
    }

    private static int indexOfText(RecyclerView list, String text) {
        // Searches only attached children and skips rows without a stats title; it returns the
        // adapter position, not the child index, because clickItem takes an adapter position.
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (item.findViewById(R.id.viewholder_item_stats_title) != null
                    && text.contentEquals(((TextView) item.findViewById(R.id.viewholder_item_stats_title)).getText())) {
                return list.getChildAdapterPosition(item);
            }
        }
        throw new AssertionError("no option " + text);
    }

    private static String drawnOn(ImageView imageView) {
        // The cast assumes the view holds a BitmapDrawable; the shadow's description is the record
        // of what was drawn on that bitmap.
        Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        return shadowOf(bitmap).getDescription();
    }

    /**
     * Robolectric's legacy canvas keeps no pixels and notes only bitmaps in its target's
     * description; this one also notes there the text it is asked to draw.
     */
    @Implements(Canvas.class)
    public static class TextRecordingCanvas extends ShadowLegacyCanvas {
        /**
         * Each overload runs the legacy behaviour first so its bitmap notes are kept, then records
         * only the characters actually drawn.
         */
        @Override
        @Implementation
        protected void drawText(String text, float x, float y, Paint paint) {
            super.drawText(text, x, y, paint);
            record(text);
        }

        @Override
        @Implementation
        protected void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
            // end is exclusive, so subSequence(start, end) is exactly the drawn text; the char[]
            // form uses an offset and a count instead.
            super.drawText(text, start, end, x, y, paint);
            record(text.subSequence(start, end).toString());
        }

        @Override
        @Implementation
        protected void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
            super.drawText(text, index, count, x, y, paint);
            record(new String(text, index, count));
        }

        @Override
        @Implementation
        protected void drawText(String text, int start, int end, float x, float y, Paint paint) {
            super.drawText(text, start, end, x, y, paint);
            record(text.substring(start, end));
        }

        private void record(String text) {
            // only a canvas that draws on a bitmap has a size
            if (realCanvas.getWidth() > 0) appendDescription("\ntext:" + text);
        }
    }
}
