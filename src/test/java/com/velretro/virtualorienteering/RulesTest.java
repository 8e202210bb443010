/*
 * Checks of the rules the screens rest on, from plain helper calls up to Robolectric-driven
 * activities: number, time and distance formatting, great-circle maths, service date parsing and
 * column encryption. They also cover DBAdapter queries for proximity, the running track and
 * finished runs, the filter's location label, and the error branches when offline, when the server
 * refuses or fails, or when GPS is off. Most tests seed tracks through base-class helpers and read
 * results straight from DBAdapter, dialogs or toasts. The last test draws the custom map view into
 * a bitmap.
 */
package com.velretro.virtualorienteering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.velretro.customcontrols.MyMapView;
import com.velretro.helpers.Constants;
import com.velretro.helpers.DBAdapter;
import com.velretro.helpers.DateDeserializer;
import com.velretro.helpers.GeoUtils;
import com.velretro.helpers.SecurityManager;
import com.velretro.helpers.Utils;
import com.velretro.pojos.GeneralTrackInfo;
import com.velretro.pojos.TracksFilter;

import java.util.Date;
import java.util.List;
import java.util.UUID;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The rules and error branches the jobs rest on. */
public class RulesTest extends AppTestBase {

    @Test
    public void distancesShowWholeMetresUpTo999AndKilometresAbove() {
        // Below 1000 whole metres are cut, not rounded (999.7 gives 999 m). From 1000 up it shows
        // kilometres to one decimal (1234 gives 1.2 Km).
        assertEquals("999 m", Utils.distanceConverter(999.7));
        assertEquals("1.0 Km", Utils.distanceConverter(1000.2));
        assertEquals("1.2 Km", Utils.distanceConverter(1234.0));
    }

    @Test
    public void timesAndUnitsConvertAsTheScreensShowThem() {
        // 3725000 ms is 3725 s, which is 1 h 2 min 5 s. 90000 s is 25 h, so hours do not wrap at
        // 24.
        assertEquals("01:02:05", Utils.MillisToTime(3725000));
        assertEquals("25:00:00", Utils.SecondsToTime(90000));
        // 1999 m gives 1 km, so the fraction is dropped. 12.345 rounded to 2 places gives 12.35.
        assertEquals(1, Utils.MetersToKilometers(1999));
        assertEquals(12.35, Utils.round(12.345, 2), 1e-9);
        GeneralTrackInfo track = new GeneralTrackInfo();
        track.setTrackLength(12345);
        track.setPC(7);
        // A length of 12345 m reads as 12.35 km with two decimals.
        assertEquals("12.35", track.getTrackLengthKM());
        assertEquals(5, track.getPC());
    }

    @Test
    public void greatCircleDistanceAndBearingFollowTheCompassPoints() {
        // One degree of latitude is about 6371 km × π / 180 = 111.195 km. The azimuth is in
        // degrees clockwise from north: 0 north, 90 east, 180 south, 270 west.
        assertEquals(111.195, GeoUtils.distanceKm(45, 25, 46, 25), 0.001);
        assertEquals(0, GeoUtils.azimuth(45, 25, 46, 25), 1e-9);
        assertEquals(90, GeoUtils.azimuth(0, 25, 0, 26), 1e-9);
        assertEquals(270, GeoUtils.azimuth(0, 26, 0, 25), 1e-9);
        assertEquals(180, GeoUtils.azimuth(46, 25, 45, 25), 1e-9);
    }

    @Test
    public void serviceDatesAndStoredColumnsDecodeOrRefuse() throws Exception {
        // The number inside the service form is epoch milliseconds, and the +0200 suffix does not
        // shift the instant.
        assertEquals(new Date(1700000000000L), new DateDeserializer().deserialize(
                new JsonPrimitive("/Date(1700000000000+0200)/"), Date.class, null));
        try {
            new DateDeserializer().deserialize(new JsonPrimitive("2023-11-14"), Date.class, null);
            fail();
        } catch (JsonParseException expected) {
            // not a service date
        }
        String stored = SecurityManager.encryptDb("45.6420");
        // The stored form does not contain the plain text, and decryptDb restores it exactly.
        assertFalse(stored.contains("45.6420"));
        assertEquals("45.6420", SecurityManager.decryptDb(stored));
        try {
            SecurityManager.decryptDb("bm90IGVuY3J5cHRlZA==");
            fail();
        } catch (Exception expected) {
            // not written by encryptDb
        }
    }

    @Test
    public void localListsKeepTracksWithinTheProximity() {
        launchAgreed();
        storeOldTown(1, "bob");
        storeTampa();
        DBAdapter db = db();
        // The point lies 2.7 km north (2.7 / 111.195 degrees of latitude). Within 3000 m only Old
        // Town remains, and its distance to start reads 2, the whole kilometres.
        TracksFilter filter = filterAround(45.6420 + 2.7 / 111.195, 25.5880, 3000);
        List<GeneralTrackInfo> near = db.getAllFavoriteTracks(filter);
        assertEquals(1, near.size());
        assertEquals(OLD_TOWN, near.get(0).getId());
        assertEquals(2, near.get(0).getDistanceToStart());

        // Widened to 200 km, level 3 picks Tampa. Level 0 and category 0 put no limit on them. A
        // category with no match gives null, not an empty list.
        filter.setDistance(200000);
        filter.setLevel(3);
        assertEquals(TAMPA, db.getAllFavoriteTracks(filter).get(0).getId());
        filter.setLevel(0);
        filter.setCategory(2);
        assertTrue(db.getAllFavoriteTracks(filter) == null);
        filter.setCategory(0);
        assertEquals(OLD_TOWN, db.getAllFavoriteTracks(filter).get(0).getId());
        // getAllTracks gives null for this filter even though favourites match it.
        assertNull(db.getAllTracks(filter));
    }

    @Test
    public void theRunningTrackComesFirstAndBlocksStartingAnother() {
        launchAgreed();
        storeOldTown(1, "bob");
        storeTampa();
        DBAdapter db = db();
        // While neither track has a start date, the last one marked, Old Town, is the running one,
        // and Tampa can still be resumed.
        db.makeTrackInExecution(TAMPA);
        db.makeTrackInExecution(OLD_TOWN);
        assertEquals(OLD_TOWN, db.getTrackInExecution().getId());
        assertTrue(db.canResumeCurrentTrack(TAMPA));

        // Once Tampa has a start date it becomes the running track, and Old Town can no longer be
        // resumed.
        db.updateStartDateForTrack(TAMPA, START);
        assertEquals(TAMPA, db.getTrackInExecution().getId());
        assertFalse(db.canResumeCurrentTrack(OLD_TOWN));
        assertTrue(db.canResumeCurrentTrack(TAMPA));
        db.updateCheckedDateForControlPost(TAMPA, "0", START, "45.6380", "25.5920");
        assertNull(db.getLatestCPForTrack(TAMPA));
    }

    @Test
    public void aFinishedRunIsRecordedWithItsPostsAndTheTrackIsFreed() throws Exception {
        launchAgreed();
        storeOldTown(1, "bob");
        // Before any run there is no total time and no execution posts, and publishing updates 0
        // rows.
        assertNull(db().getTrackTotalTime(OLD_TOWN));
        assertNull(db().getExecutionTrackControlPosts(OLD_TOWN));
        assertEquals(0, db().updatePublishExecutionStatus(OLD_TOWN));
        storeFinishedRun();
        DBAdapter db = db();
        assertEquals("00:03:00", db.getTrackTotalTime(OLD_TOWN));
        // The finished run keeps its 4 posts in order, and the third is at latitude 45.6450.
        assertEquals(4, db.getExecutionTrackControlPosts(OLD_TOWN).size());
        assertEquals(45.6450, db.getExecutionTrackControlPosts(OLD_TOWN).get(2).getLocation().getLat(), 1e-9);
        assertFalse(db.hasTrackToResume());
        // Finishing frees the track: no track to resume and a start date of -1.
        assertEquals(-1, db.getTrackStartDate(OLD_TOWN));
        assertEquals(0, db.getLatestCPForTrack(OLD_TOWN).getCP());

        UUID execution = db.getDoneTracks().get(0).getExecutionId();
        assertEquals(4, db.getDoneTrackControlPosts(execution).size());
        // Publishing now updates the run's one row, and the list shows Published.
        assertEquals(1, db.updatePublishExecutionStatus(OLD_TOWN));
        assertEquals("Published", db.getDoneTracks().get(0).getIsPublishedDisplayed());
    }

    @Test
    public void locationResultsLabelTheFilterAndAZeroCoordinateLeavesIt() {
        launchAgreed();
        global().setOperation(Constants.LookAround);
        FilterTracksMenuActivity filter = open(FilterTracksMenuActivity.class);
        filter.btnLocationFilterOnClick(null);
        Intent request = shadowOf(filter).getNextStartedActivity();
        Intent result = new Intent().putExtra("Latitude", -33.8688).putExtra("Longitude", -70.6483);
        shadowOf(filter).receiveResult(request, Activity.RESULT_OK, result);
        // -33.8688, -70.6483 shows with S and W and two decimals cut, so 33.8688 becomes 33.86.
        assertEquals(" S:33.86 W:70.64", text(filter, R.id.txtLocationFilter));

        filter.btnLocationFilterOnClick(null);
        request = shadowOf(filter).getNextStartedActivity();
        shadowOf(filter).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("Latitude", 5.5).putExtra("Longitude", -3.7));
        assertEquals("N:5.5 W:3.7", text(filter, R.id.txtLocationFilter));
        // The label is kept in the shared filter, so a newly opened filter screen shows it too.
        assertEquals("N:5.5 W:3.7", text(open(FilterTracksMenuActivity.class), R.id.txtLocationFilter));

        filter.btnLocationFilterOnClick(null);
        request = shadowOf(filter).getNextStartedActivity();
        // A result with latitude 0.0 is ignored, and the earlier point at 5.5 stays.
        shadowOf(filter).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("Latitude", 0.0).putExtra("Longitude", 10.0));
        assertEquals(5.5, global().getTracksFilter().getLocationPoint().getLat(), 1e-9);
    }

    @Test
    public void withoutAConnectionTheWebJobsTakeTheirOfflineBranches() {
        launchAgreed();
        storeOldTown(1, "bob");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes every web job take its offline branch.
        shadowOf(cm).setActiveNetworkInfo(null);

        global().setGeneralTrackInfo(db().getAllFavoriteTracks(null).get(0));
        global().setPublish(Constants.PublishExecutedTrack);
        PublishActivity publish = open(PublishActivity.class);
        assertEquals(string(R.string.error_noweb), dialogText());
        clickDialog(R.id.positiveButton);
        // After the no-web dialog is dismissed, the publish screen's OK button is visible so the
        // user can leave.
        assertEquals(View.VISIBLE, publish.findViewById(R.id.btnOk).getVisibility());

        global().setTracksFilter(new TracksFilter());
        LocationSelectionActivity picker = open(LocationSelectionActivity.class);
        picker.findViewById(R.id.btnSearch).performClick();
        assertEquals(string(R.string.error_noweb), dialogText());

        global().setOperation(Constants.LookAround);
        global().setSearchType(Constants.SearchWeb);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TracksListActivity.class).putExtra("UseCachedAdapter", false);
        TracksListActivity list = org.robolectric.Robolectric.buildActivity(TracksListActivity.class, intent).setup().get();
        waitFor(list, "backTask");
        assertNull(list.getListAdapter());
        assertEquals(View.GONE, list.findViewById(R.id.progressBar).getVisibility());
        // Offline, the list has no adapter, the progress bar is hidden and Refresh stays enabled
        // for a retry.
        assertTrue(enabled(list, R.id.btnRefresh));
    }

    @Test
    public void badgesRefreshWithATokenTheServerRefusesKeepsTheStoredBadges() {
        launchAgreed();
        authorize("ALICE42");
        // The stored long token is replaced with one the server refuses, so the refresh fails with
        // HTTP 401.
        db().updateLongToken("00000000-0000-0000-0000-000000000000");
        db().insertBadge(UUID.randomUUID(), "Kept badge", new Date(), "images/badges/kept.png");
        BadgesActivity badges = open(BadgesActivity.class);
        waitFor(badges, "backTask");
        badges.btnRefreshOnClick(null);
        waitFor(badges, "backTask");
        assertTrue(toast().startsWith("java.io.IOException: HTTP 401"));
        // The failed refresh keeps the stored badges and enables Refresh again.
        assertEquals("Kept badge", db().getAllBadges().get(0).getBadgeName());
        assertTrue(enabled(badges, R.id.btnRefresh));
    }

    @Test
    public void aServiceThatFailsIsToldToTheUser() throws Exception {
        launchAgreed();
        authorize("BOB7");
        storeOldTown(1, "alice");
        storeFinishedRun();
        // Toasts raised while seeding are cleared so that each assertErrorShown sees only the
        // failure just caused.
        ShadowToast.reset();

        // The web position lookup in the picker's backTask fails and is reported as a toast.
        serverDown("/rest/geolocation");
        global().setTracksFilter(new TracksFilter());
        LocationSelectionActivity picker = open(LocationSelectionActivity.class);
        waitFor(picker, "backTask");
        assertErrorShown();

        // The places property gets a suffix so the place search fails. finally restores it so
        // later tests see the first value.
        String places = System.getProperty("standin.places");
        System.setProperty("standin.places", places + ".missing");
        try {
            ((EditText) picker.findViewById(R.id.txtSearch)).setText("sinaia");
            picker.findViewById(R.id.btnSearch).performClick();
            waitFor(picker, "geoPointTask");
            assertErrorShown();
        } finally {
            System.setProperty("standin.places", places);
        }

        serverDown("/auth/exchangetoken");
        authorize("ALICE42");
        assertErrorShown();
        // A failed token exchange leaves the earlier user's name stored.
        assertEquals("bob", db().getUserName());

        serverDown("trackservice.example");
        global().setGeneralTrackInfo(db().getAllFavoriteTracks(null).get(0));
        global().setPublish(Constants.PublishExecutedTrack);
        PublishActivity publish = open(PublishActivity.class);
        waitFor(publish, "backTask");
        assertErrorShown();
        // A failed publish leaves the run's IsPublished at 0.
        assertEquals(0, db().getDoneTracks().get(0).getIsPublished());
    }

    private static void assertErrorShown() {
        // A failure toast starts with an exception class name such as java.io.IOException, and the
        // toast text is the assertion message. The reset makes the next check need a new toast.
        assertTrue(String.valueOf(toast()), String.valueOf(toast()).startsWith("java."));
        ShadowToast.reset();
    }

    @Test
    public void theGpsQuestionsOpenTheDevicesLocationSettings() {
        launchAgreed();
        storeOldTown(1, "bob");
        Context app = RuntimeEnvironment.getApplication();
        // GPS is off, and an activity that resolves the location-source-settings action with the
        // default category is registered, so the started intent resolves to it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ComponentName locationSettings = new ComponentName("com.android.settings", "com.android.settings.LocationSettings");
        IntentFilter opens = new IntentFilter(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        opens.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(locationSettings);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(locationSettings, opens);

        global().setTracksFilter(new TracksFilter());
        LocationSelectionActivity picker = open(LocationSelectionActivity.class);
        // Both the picker and the track run ask to enable GPS. The positive button opens the
        // registered location settings.
        assertEquals(string(R.string.enable_gps), dialogText());
        clickDialog(R.id.positiveButton);
        assertEquals(locationSettings, shadowOf(picker).getNextStartedActivity().resolveActivity(app.getPackageManager()));

        global().setGeneralTrackInfo(db().getAllFavoriteTracks(null).get(0));
        TrackExecutionActivity run = open(TrackExecutionActivity.class);
        assertEquals(string(R.string.enable_gps), dialogText());
        clickDialog(R.id.positiveButton);
        assertEquals(locationSettings, shadowOf(run).getNextStartedActivity().resolveActivity(app.getPackageManager()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theMapViewDrawsTheLatestMapItIsGiven() {
        MyMapView view = new MyMapView(RuntimeEnvironment.getApplication());
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 100);
        Bitmap screen = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        view.setMapBitmap(solid(Color.RED));
        view.draw(new Canvas(screen));
        view.setMapBitmap(solid(Color.BLUE));
        view.draw(new Canvas(screen));
        // Red is drawn and then blue, and the centre of the 200 × 100 view is blue, so each draw
        // uses the latest bitmap given.
        assertEquals(Color.BLUE, screen.getPixel(100, 50));
    }

    private static Bitmap solid(int color) {
        // A 100 × 100 ARGB bitmap filled with one colour.
        Bitmap map = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        map.eraseColor(color);
        return map;
    }
}
