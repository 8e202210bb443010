/*
 * Robolectric tests that drive the track-finding screens: the tracks menu, the filter screen and
 * its level, type, proximity and location pickers, the local and web track lists, the list's
 * context menu, and the track details. Each test starts with launchAgreed, sets the operation,
 * search type and filter on the shared global object or seeds the database, then opens an activity
 * and follows the intents it starts with next or pick. Screens read their choices from that shared
 * global state, so a test sets it before opening the screen that reads it. Two private helpers at
 * the end build a loaded look-around list and deliver a real touch.
 */
package com.velretro.virtualorienteering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ZoomControls;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.android.maps.MapView;
import com.velretro.helpers.Constants;
import com.velretro.helpers.TrackListLazyAdapter;
import com.velretro.pojos.TrackLargeImage;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs 10 to 17: tracks menu, filter and pickers, local and web lists, list menu, track details. */
public class FindingTest extends AppTestBase {

    @Test
    public void tracksMenuOpensTheFilterOfEachListAndMyTracksOnlyWithAUser() {
        launchAgreed();
        TracksMenuActivity menu = open(TracksMenuActivity.class);
        // With no authorized user the My tracks button is disabled. It becomes enabled once
        // authorize has run and the menu is opened again.
        assertFalse(enabled(menu, R.id.btnMyTracks));
        menu.findViewById(R.id.btnLookAround).performClick();
        assertEquals(string(R.string.filter_look_around), text(next(menu, FilterTracksMenuActivity.class), R.id.txtTitle));
        // Look around sets the shared search type to the web search before the filter screen
        // opens.
        assertEquals(Constants.SearchWeb, global().getSearchType());

        authorize("BOB7");
        menu = open(TracksMenuActivity.class);
        assertTrue(enabled(menu, R.id.btnMyTracks));
        menu.findViewById(R.id.btnMyTracks).performClick();
        assertEquals(string(R.string.filter_my_tracks), text(next(menu, FilterTracksMenuActivity.class), R.id.txtTitle));
        // My tracks marks the shared state as the user's own tracks, so the list that follows asks
        // only for them.
        assertTrue(global().getMyOwnTracks());

        menu = open(TracksMenuActivity.class);
        // The back key is consumed (true), starts MainActivity and finishes the menu instead of
        // leaving it on the stack.
        assertTrue(menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        next(menu, MainActivity.class);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void pickersReturnTheirChoiceIntoTheSharedFilterAndItsLabels() {
        launchAgreed();
        global().setOperation(Constants.Favorite);
        FilterTracksMenuActivity filter = open(FilterTracksMenuActivity.class);
        assertEquals(string(R.string.filter_favorite), text(filter, R.id.txtTitle));
        // Before any pick the labels show the defaults, All for level and 200KM for proximity.
        assertEquals("All", text(filter, R.id.txtLevelFilter));
        assertEquals("200KM", text(filter, R.id.txtProximityFilter));

        filter.btnLevelFilterOnClick(null);
        Intent level = pick(filter, LevelSelectionActivity.class, 2);
        assertEquals(2, level.getIntExtra("Id", -1));
        filter.btnTypeFilterOnClick(null);
        Intent request = shadowOf(filter).peekNextStartedActivity();
        TypeSelectionActivity types = next(filter, TypeSelectionActivity.class);
        // A real touch on the first child of row 3 picks the fourth type, which shows as Ski and
        // category 3.
        tap(((ViewGroup) types.getListView().getChildAt(3)).getChildAt(0));
        types.btnBackOnClick(null);
        shadowOf(filter).receiveResult(request, shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());
        filter.btnProximityFilterOnClick(null);
        // Proximity index 2 gives the label 20 KM and a distance of 20 × 1000 = 20000 metres in
        // the filter.
        pick(filter, ProximitySelectionActivity.class, 2);

        assertEquals("Intermediate", text(filter, R.id.txtLevelFilter));
        assertEquals("Ski", text(filter, R.id.txtTypeFilter));
        assertEquals("20 KM", text(filter, R.id.txtProximityFilter));
        assertEquals(2, (int) global().getTracksFilter().getLevel());
        assertEquals(3, (int) global().getTracksFilter().getCategory());
        assertEquals(20000, (int) global().getTracksFilter().getDistance());

        filter.btnSearchOnClick(null);
        Intent search = shadowOf(filter).getNextStartedActivity();
        assertEquals(TracksListActivity.class.getName(), search.getComponent().getClassName());
        // UseCachedAdapter false makes the list load again rather than reuse a kept adapter.
        assertFalse(search.getBooleanExtra("UseCachedAdapter", true));
    }

    @Test
    public void pickersWithNothingCheckedReturnAllAndTheDefaultProximity() {
        launchAgreed();
        global().setOperation(Constants.LookAround);
        filterAround(45.6427, 25.5887, 15000);
        FilterTracksMenuActivity filter = open(FilterTracksMenuActivity.class);
        // 45.6427, 25.5887 shows as N:45.6 E:25.5, so the label cuts to one decimal and does not
        // round (25.5887 does not become 25.6).
        assertEquals("N:45.6 E:25.5", text(filter, R.id.txtLocationFilter));
        filter.btnProximityFilterOnClick(null);
        Intent proximity = pick(filter, ProximitySelectionActivity.class, -1);
        assertEquals("200", proximity.getStringExtra("Name"));
        assertEquals(200000, (int) global().getTracksFilter().getDistance());
        filter.btnLevelFilterOnClick(null);
        assertEquals("All", pick(filter, LevelSelectionActivity.class, -1).getStringExtra("Name"));
    }

    @Test
    public void locationPickerCentresOnTheFilterPointZoomsAndReturnsTheCentre() {
        launchAgreed();
        // The centre in microdegrees is 45.3500 × 1e6 = 45350000, and a 200 km filter opens at
        // zoom 6.
        filterAround(45.3500, 25.5514, 200000);
        LocationSelectionActivity picker = open(LocationSelectionActivity.class);
        MapView map = (MapView) picker.findViewById(R.id.mapView);
        assertEquals(45350000, map.getMapCenter().getLatitudeE6());
        assertEquals(6, map.getZoomLevel());
        ZoomControls zoom = (ZoomControls) picker.findViewById(R.id.zoomcontrols);
        // Child 1 of the zoom controls zooms in (6 to 7) and child 0 zooms out, so two outs go
        // from 7 to 5.
        zoom.getChildAt(1).performClick();
        assertEquals(7, map.getZoomLevel());
        zoom.getChildAt(0).performClick();
        zoom.getChildAt(0).performClick();
        assertEquals(5, map.getZoomLevel());

        // Zooming leaves the centre where it was, and back returns that centre in the Latitude and
        // Longitude extras.
        picker.btnBackOnClick(null);
        assertEquals(45.35, shadowOf(picker).getResultIntent().getDoubleExtra("Latitude", 0), 1e-6);
        assertEquals(25.5514, shadowOf(picker).getResultIntent().getDoubleExtra("Longitude", 0), 1e-6);
    }

    @Test
    public void locationPickerTakesTheWebPositionThenAGpsFixThenASearchedPlace() {
        launchAgreed();
        // A new filter has no location point, so the picker finds a position by itself.
        global().setTracksFilter(new com.velretro.pojos.TracksFilter());
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider enabled the picker asks no enable-GPS question (compare the GPS
        // test in RulesTest).
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationSelectionActivity picker = open(LocationSelectionActivity.class);
        MapView map = (MapView) picker.findViewById(R.id.mapView);
        waitFor(picker, "backTask");
        // The first centre, 45.6427 × 1e6 = 45642700, comes from the web position that backTask
        // looks up.
        assertEquals(45642700, map.getMapCenter().getLatitudeE6());

        shadowOf(gps).simulateLocation(fix(45.5150, 25.3672, START));
        // The simulated fix reaches the picker only when the main looper runs. The centre then
        // moves to longitude 25.3672 × 1e6 = 25367200.
        idle();
        assertEquals(25367200, map.getMapCenter().getLongitudeE6());

        ((EditText) picker.findViewById(R.id.txtSearch)).setText("sinaia");
        // Searching a known place moves the centre to 45.35. An unknown place leaves a dialog with
        // no_location, a space and the query.
        picker.findViewById(R.id.btnSearch).performClick();
        waitFor(picker, "geoPointTask");
        assertEquals(45350000, map.getMapCenter().getLatitudeE6());

        ((EditText) picker.findViewById(R.id.txtSearch)).setText("Atlantis");
        picker.findViewById(R.id.btnSearch).performClick();
        waitFor(picker, "geoPointTask");
        assertEquals(string(R.string.no_location) + " Atlantis", dialogText());
    }

    @Test
    public void localListShowsTheStoredTracksOfTheOperationThatPassTheFilter() {
        launchAgreed();
        storeOldTown(1, "bob");
        storeTampa();
        db().insertTrackControlPoint(POIANA.toString(), 0, 25.5520, 45.5930);
        db().insertTrack(POIANA.toString(), "Poiana Ride", 12500, "images/tracks/poiana.png", "alice", 2, "Bike", 0, 3, 3);
        TracksMenuActivity menu = open(TracksMenuActivity.class);
        menu.btnFavouriteTracksOnClick(null);
        FilterTracksMenuActivity filter = next(menu, FilterTracksMenuActivity.class);
        // The level is set on the shared filter after the filter screen has opened, and the search
        // reads that same object.
        global().getTracksFilter().setLevel(3);

        filter.btnSearchOnClick(null);
        TracksListActivity list = next(filter, TracksListActivity.class);
        waitFor(list, "backTask");
        ListAdapter rows = list.getListAdapter();
        assertEquals(1, rows.getCount());
        assertEquals("Tampa Climb", ((TrackListLazyAdapter) rows).getCurrentTrack(0).getTrackName());
    }

    @Test
    public void lookAroundListsTheServersTracksWithinTheProximity() {
        launchAgreed();
        global().setOperation(Constants.LookAround);
        global().setSearchType(Constants.SearchWeb);
        filterAround(45.6427, 25.5887, 5000);
        FilterTracksMenuActivity filter = open(FilterTracksMenuActivity.class);
        filter.btnSearchOnClick(null);
        TracksListActivity list = next(filter, TracksListActivity.class);
        waitFor(list, "backTask");

        TrackListLazyAdapter rows = (TrackListLazyAdapter) list.getListAdapter();
        // After the load the progress bar is hidden and the two server tracks are listed in order.
        assertEquals(View.GONE, list.findViewById(R.id.progressBar).getVisibility());
        assertEquals(2, rows.getCount());
        assertEquals("Old Town Loop", rows.getCurrentTrack(0).getTrackName());
        assertEquals("Tampa Climb", rows.getCurrentTrack(1).getTrackName());
        assertTrue(screen(list).contains("by alice"));
        // The web look-around list does not write its tracks to the local database.
        assertNull(db().getAllTracks(null));
    }

    @Test
    public void refreshOfMyTracksFetchesTheUsersTracksAndStoresThem() {
        launchAgreed();
        authorize("ALICE42");
        TracksMenuActivity menu = open(TracksMenuActivity.class);
        menu.btnMyTracksOnClick(null);
        FilterTracksMenuActivity filter = next(menu, FilterTracksMenuActivity.class);
        filter.btnSearchOnClick(null);
        TracksListActivity list = next(filter, TracksListActivity.class);
        waitFor(list, "backTask");
        // With no tracks stored yet, the list has no adapter at all rather than an empty one.
        assertNull(list.getListAdapter());

        list.btnRefreshOnClick(null);
        // Refresh fills the adapter in the background, so the test polls until it appears.
        until(() -> list.getListAdapter() != null);
        assertEquals(2, list.getListAdapter().getCount());
        // Refresh stores both fetched tracks and then switches the search type to local.
        assertEquals(2, db().getAllTracks(null).size());
        assertEquals(Constants.SearchLocal, global().getSearchType());
    }

    @Test
    public void listMenuAddsALookAroundTrackToFavouritesAndRemovesItAgain() {
        launchAgreed();
        TracksListActivity list = lookAroundBrasov();
        ContextMenuBuilder offered = new ContextMenuBuilder(list);
        // Position 1 is Tampa Climb, and the menu offers Favourite for a web track.
        list.onCreateContextMenu(offered, list.getListView(), contextItem(0, 1).getMenuInfo());
        assertNotNull(offered.findItem(TracksListActivity.CONTEXT_FAVORITE));

        list.onContextItemSelected(contextItem(TracksListActivity.CONTEXT_FAVORITE, 1));
        assertEquals(string(R.string.track_favorited), dialogText());
        assertTrue(db().isTrackFavorite(TAMPA));
        // Favouriting also stores the track's 3 control posts.
        assertEquals(3, db().getControlPostsForTrack(TAMPA).size());

        global().setOperation(Constants.Favorite);
        global().setSearchType(Constants.SearchLocal);
        // The same track, reopened as a local favourites list, gives one row.
        list = openList();
        assertEquals(1, list.getListAdapter().getCount());
        // Removing a favourite asks first. After confirming, the track row is deleted from the
        // database and the open list shrinks to 0 without reopening.
        list.onContextItemSelected(contextItem(TracksListActivity.CONTEXT_UNFAVORITE, 0));
        assertEquals(string(R.string.track_remove_favorite), dialogText());
        clickDialog(R.id.positiveButton);
        assertEquals(string(R.string.track_removed), dialogText());
        assertFalse(db().existsTrackinDb(TAMPA));
        assertEquals(0, list.getListAdapter().getCount());
    }

    @Test
    public void detailsShowTheTrackAndItsDownloadedMapAndFavouriteIt() {
        launchAgreed();
        TracksListActivity list = lookAroundBrasov();
        ListView rows = list.getListView();
        // A row view from the adapter is passed to performItemClick so the list's item handler
        // opens the details of row 0.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        TrackDetailsActivity details = next(list, TrackDetailsActivity.class);
        assertEquals("Old Town Loop", text(details, R.id.txtTrackName));
        // The stored length and control-post count show as L: 2.3 KM and CP: 2.
        assertEquals("L: 2.3 KM", text(details, R.id.txtLength));
        assertEquals("CP: 2", text(details, R.id.txtPC));
        assertEquals("by alice", text(details, R.id.txtCreatedBy));
        waitFor(details, "backTask");
        TrackLargeImage map = (TrackLargeImage) get(details, "trackMapWeb");
        assertEquals("http://www.trackmaps.example/maps/old_town.png", map.getTrackImagePath());
        File cacheDir = RuntimeEnvironment.getApplication().getCacheDir();
        // After backTask the map image is cached in the app's cache directory under the hash code
        // of its URL, and the file is not empty.
        assertTrue(new File(cacheDir, String.valueOf(map.getTrackImagePath().hashCode())).length() > 0);

        details.btnFavoriteOnClick(null);
        assertEquals(string(R.string.track_add_favorite), dialogText());
        clickDialog(R.id.positiveButton);
        assertEquals(string(R.string.track_favorited), dialogText());
        // Favouriting from the details also stores the large image with its north-east corner at
        // latitude 45.6460.
        assertEquals(45.6460, db().getTrackLargeImage(OLD_TOWN).getCoordinateNE().getLat(), 1e-9);
        // A second press now asks to remove it, because the track is already a favourite.
        details.btnFavoriteOnClick(null);
        assertEquals(string(R.string.track_remove_favorite), dialogText());
    }

    @Test
    public void startingWhileTheMapLoadsLetsTheMapLoad() {
        launchAgreed();
        TracksListActivity list = lookAroundBrasov();
        global().setGeneralTrackInfo(((TrackListLazyAdapter) list.getListAdapter()).getCurrentTrack(0));
        CountDownLatch map = hold("/rest/trackimage/");
        TrackDetailsActivity details = open(TrackDetailsActivity.class);
        details.btnStartOnClick(null);
        map.countDown();
        waitFor(details, "backTask");
        // No toast means the load finished without error, and the large image was stored all the
        // same.
        assertNull(toast());
        assertEquals(45.6460, db().getTrackLargeImage(OLD_TOWN).getCoordinateNE().getLat(), 1e-9);
    }

    @Test
    public void backFromTheDetailsReturnsToTheCachedListWithoutReloadingIt() {
        launchAgreed();
        TracksListActivity list = lookAroundBrasov();
        global().setGeneralTrackInfo(((TrackListLazyAdapter) list.getListAdapter()).getCurrentTrack(1));
        TrackDetailsActivity details = open(TrackDetailsActivity.class);

        assertTrue(details.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        TracksListActivity back = next(details, TracksListActivity.class);
        // Back opens a list whose backTask is null and whose adapter is the same one, so nothing
        // was loaded again.
        assertNull(back.backTask);
        assertEquals(list.getListAdapter(), back.getListAdapter());
    }

    /** Look around within 5 km of Brasov, loaded. */
    private static TracksListActivity lookAroundBrasov() {
        // A web look-around search within 5000 metres of 45.6427, 25.5887 returns the two server
        // tracks, Old Town Loop and then Tampa Climb.
        global().setOperation(Constants.LookAround);
        global().setSearchType(Constants.SearchWeb);
        filterAround(45.6427, 25.5887, 5000);
        return openList();
    }

    /** The track list of the operation in Global, loaded. */
    private static TracksListActivity openList() {
        // The intent is built here because the list reads UseCachedAdapter from it, and false
        // forces a fresh load. setup runs the activity up to resumed before backTask is awaited.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TracksListActivity.class);
        intent.putExtra("UseCachedAdapter", false);
        TracksListActivity list = org.robolectric.Robolectric.buildActivity(TracksListActivity.class, intent).setup().get();
        waitFor(list, "backTask");
        return list;
    }

    /** A finger's tap on the view, as the screen hands it down from the window. */
    private static void tap(View target) {
        // The tap point is the view's centre in window coordinates, because the event enters at
        // the root view and is hit-tested down like a real touch.
        int[] at = new int[2];
        target.getLocationInWindow(at);
        float x = at[0] + target.getWidth() / 2f;
        float y = at[1] + target.getHeight() / 2f;
        View window = target.getRootView();
        // DOWN at 0 ms and UP at 50 ms form a short press that the view treats as a click.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        // The click is posted to the main looper, so idling it for a second lets the row handler
        // run before the test goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
