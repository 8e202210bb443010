/*
 * Checks the account and housekeeping actions of the settings screens against the database, the
 * cache folder and the dialogs they show. Each test starts from launchAgreed, stores what it needs
 * through the database, acts through clicks, and confirms dialogs with their positive button.
 * Authorizing is tried with a known short token, an unknown one and no network. Unauthorize,
 * discard and clear-cache each ask first, and the tests then check what was removed and what was
 * kept.
 */
package com.velretro.virtualorienteering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.velretro.helpers.DBAdapter;
import com.velretro.pojos.GeneralTrackInfo;
import com.velretro.pojos.TrackLargeImage;

import java.io.File;
import java.util.Date;
import java.util.UUID;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs 6 to 9: authorize, unauthorize, discard the track in execution, clear unused cache. */
public class SettingsTest extends AppTestBase {

    @Test
    public void authorizeExchangesTheTokenAndMakesTheUsersFavouritesHisOwn() {
        launchAgreed();
        storeOldTown(1, "alice");
        storeTampa();

        AuthorizationActivity auth = authorize("alice42");

        DBAdapter db = db();
        assertEquals("alice", db.getUserName());
        // 36 matches the text form of a UUID: 32 hex digits and four hyphens.
        assertEquals(36, db.getLongToken().length());
        assertEquals("Thank you for authorizing, alice", toast());
        // After authorizing as alice, Old Town Loop heads the full track list and Tampa heads the
        // favourites.
        assertEquals(OLD_TOWN, db.getAllTracks(null).get(0).getId());
        assertEquals(TAMPA, db.getAllFavoriteTracks(null).get(0).getId());
        next(auth, SettingsMenuActivity.class);
    }

    @Test
    public void authorizeShowsTheAuthErrorForAWrongTokenAndTheNoWebErrorOffline() {
        launchAgreed();
        authorize("NOBODY1");
        assertEquals(string(R.string.error_auth), dialogText());
        assertNull(db().getUserName());

        // Robolectric's connectivity shadow is given no active network, so the second click meets
        // the offline case.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        AuthorizationActivity auth = open(AuthorizationActivity.class);
        auth.findViewById(R.id.btnAuthorize).performClick();
        assertEquals(string(R.string.error_noweb), dialogText());
        // Offline, no background task is left in backTask.
        assertNull(get(auth, "backTask"));
    }

    @Test
    public void unauthorizeClearsTheAccountItsDataAndTheCache() throws Exception {
        launchAgreed();
        authorize("ALICE42");
        storeOldTown(0, "alice");
        storeFinishedRun();
        db().insertBadge(UUID.randomUUID(), "First run", new Date(), "images/badges/first_run.png");
        // An extra file in the cache folder, which unauthorize must delete along with the
        // account's rows.
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "123");
        assertTrue(cached.createNewFile());

        SettingsMenuActivity settings = open(SettingsMenuActivity.class);
        assertEquals(string(R.string.unauthorize), text(settings, R.id.btnActivation));
        settings.findViewById(R.id.btnActivation).performClick();
        assertEquals(string(R.string.sure_auth), dialogText());
        clickDialog(R.id.positiveButton);

        DBAdapter db = db();
        assertNull(db.getLongToken());
        assertNull(db.getUserName());
        // The device keys stay. Tracks, done tracks and badges come back as null, not as empty
        // lists, once nothing is left.
        assertNotNull(db.getAllKeys());
        assertNull(db.getAllTracks(null));
        assertNull(db.getDoneTracks());
        assertNull(db.getAllBadges());
        assertFalse(cached.exists());
        assertEquals(string(R.string.authorize), text(settings, R.id.btnActivation));
    }

    @Test
    public void discardAsksThenDiscardsTheTrackInExecutionOrSaysThereIsNone() {
        launchAgreed();
        SettingsMenuActivity settings = open(SettingsMenuActivity.class);
        settings.findViewById(R.id.btnDiscard).performClick();
        // The first click finds nothing in execution and shows no_discard_track instead of a
        // confirm.
        assertEquals(string(R.string.no_discard_track), dialogText());

        storeOldTown(1, "bob");
        db().makeTrackInExecution(OLD_TOWN);
        settings.findViewById(R.id.btnDiscard).performClick();
        assertEquals(string(R.string.sure_discard_track), dialogText());
        clickDialog(R.id.positiveButton);
        assertEquals(string(R.string.track_discarded), dialogText());
        assertFalse(db().hasTrackToResume());
    }

    @Test
    public void clearUnusedCacheKeepsTheImagesAndMapsOfStoredTracks() throws Exception {
        launchAgreed();
        storeOldTown(1, "bob");
        TrackLargeImage map = new TrackLargeImage();
        map.setTrackImagePath("maps/old_town.png");
        map.setCoordinateNE(new com.velretro.pojos.LocationPoint());
        map.setCoordinateSW(new com.velretro.pojos.LocationPoint());
        db().updateTrackImageDetails(OLD_TOWN, map);
        GeneralTrackInfo stored = db().getAllFavoriteTracks(null).get(0);
        File cacheDir = RuntimeEnvironment.getApplication().getCacheDir();
        // The files are named the way the test expects the cache to name them: the decimal
        // hashCode of the image path, which may be negative. The unused file hashes a path that no
        // stored track holds.
        File thumbnail = new File(cacheDir, String.valueOf(stored.getTrackImagePath().hashCode()));
        File mapFile = new File(cacheDir, String.valueOf(map.getTrackImagePath().hashCode()));
        File unused = new File(cacheDir, String.valueOf("http://www.tracks.example/gone.png".hashCode()));
        assertTrue(thumbnail.createNewFile() && mapFile.createNewFile() && unused.createNewFile());

        SettingsMenuActivity settings = open(SettingsMenuActivity.class);
        settings.findViewById(R.id.btnClearCache).performClick();
        assertEquals(string(R.string.cache_clear), dialogText());
        clickDialog(R.id.positiveButton);

        assertEquals(string(R.string.cache_cleared), dialogText());
        // Only the file whose path belongs to no stored track is deleted. The thumbnail and the
        // map stay.
        assertTrue(thumbnail.exists());
        assertTrue(mapFile.exists());
        assertFalse(unused.exists());
    }
}
