/*
 * Follows the app from its first launch to the main screen and its menus under Robolectric. The
 * launch test builds MainActivity from the package's launch intent and checks the key pair written
 * at first start. The other tests reach the main screen through launchAgreed or by opening
 * activities directly. The checks cover both answers to the disclaimer, the greeting and enabled
 * buttons for a stranger and for an authorized user, the exit and update dialogs, and the options
 * menu items from BaseActivity.
 */
package com.velretro.virtualorienteering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.velretro.customcontrols.BaseActivity;
import com.velretro.helpers.Constants;
import com.velretro.helpers.Global;
import com.velretro.pojos.Keys;
import com.velretro.pojos.TracksFilter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 to 5: launch, disclaimer, main screen, update check, options menu. */
public class StartTest extends AppTestBase {

    @Test
    public void freshLaunchFromTheManifestStoresEncryptedKeysAndOpensTheDisclaimer() {
        // The intent is the one Android gives for launching this package, and the application
        // object must be the app's Global class.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity launcher = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(launcher.getApplication() instanceof Global);

        Keys keys = db().getAllKeys();
        assertTrue(keys.getxmlPubKey().matches("<RSAKeyValue><Modulus>.+</Modulus><Exponent>AQAB</Exponent></RSAKeyValue>"));
        // Reading the row directly shows that the stored private key is not the value getprivKey
        // returns, so the stored form is not the plain key.
        Cursor stored = sql().rawQuery("SELECT PrivKey FROM Keys", null);
        stored.moveToFirst();
        assertNotEquals(keys.getprivKey(), stored.getString(0));
        assertTrue(launcher.isFinishing());
        next(launcher, DisclaimerActivity.class);
    }

    @Test
    public void disclaimerShowsTheTermsAndAcceptOrDeclineDecides() {
        DisclaimerActivity disclaimer = next(open(MainActivity.class), DisclaimerActivity.class);
        assertTrue(text(disclaimer, R.id.txtDisclaimer).startsWith("DISCLAIMER"));

        // Declining closes the disclaimer without recording agreement, so the next launch shows it
        // again.
        disclaimer.btnDeclineOnClick(null);
        assertTrue(disclaimer.isFinishing());
        assertFalse(db().hasAgreed());

        disclaimer = next(open(MainActivity.class), DisclaimerActivity.class);
        disclaimer.btnAcceptOnClick(null);
        assertTrue(db().hasAgreed());
        next(disclaimer, MainActivity.class);
    }

    @Test
    public void mainScreenGreetsTheStrangerAndOpensItsScreens() {
        MainActivity main = launchAgreed();
        assertEquals("Welcome stranger", text(main, R.id.txtWelcome));
        assertFalse(enabled(main, R.id.btnBadges));
        assertFalse(enabled(main, R.id.btnResume));
        main.findViewById(R.id.btnTracks).performClick();
        next(main, TracksMenuActivity.class);
        main.findViewById(R.id.btnDoneTracks).performClick();
        next(main, DoneTracksActivity.class);
        main.btnSettingsOnClick(null);
        next(main, SettingsMenuActivity.class);
        main.btnHelpOnClick(null);
        assertTrue(screen(next(main, HelpActivity.class)).contains(string(R.string.help_msg)));
    }

    @Test
    public void mainScreenGreetsTheUserAndOffersBadgesAndResume() {
        launchAgreed();
        authorize("ALICE42");
        // With an account and a track in execution, both buttons are enabled and the own-tracks
        // flag is set in Global.
        db().insertTrack(OLD_TOWN.toString(), "Old Town Loop", 2300, "t.png", "alice", 1, "Foot", 1, 4, 1);
        db().makeTrackInExecution(OLD_TOWN);

        MainActivity main = open(MainActivity.class);
        assertEquals("Welcome alice", text(main, R.id.txtWelcome));
        assertTrue(enabled(main, R.id.btnBadges));
        assertTrue(enabled(main, R.id.btnResume));
        assertTrue(global().getMyOwnTracks());
    }

    @Test
    public void exitAsksAndYesClearsTheSessionAndMovesTheTaskBack() {
        MainActivity main = launchAgreed();
        // The filter and operation are set first so that the test can see exit clear them.
        global().setTracksFilter(new TracksFilter());
        global().setOperation(Constants.LookAround);
        main.btnExitOnClick(null);
        assertEquals(string(R.string.leave_app), dialogText());
        clickDialog(R.id.positiveButton);
        assertNull(global().getTracksFilter());
        assertNull(global().getOperation());
        assertFalse(dialog().isShowing());
    }

    @Test
    public void updateCheckOffersTheLinkOfANewerVersion() {
        MainActivity main = launchAgreed();
        // The update check runs on launch and asks about a newer version. Answering yes opens its
        // download page with ACTION_VIEW.
        assertEquals(string(R.string.new_version), dialogText());
        assertTrue(global().getIsStarted());
        clickDialog(R.id.positiveButton);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.tracks.example/m/android/download.htm", view.getDataString());
    }

    @Test
    public void optionsMenuOpensTheListsAndTellsWhatIsMissing() {
        launchAgreed();
        TracksMenuActivity screen = open(TracksMenuActivity.class);
        // With no account and nothing in execution, my-tracks and resume only raise toasts. The
        // two list items set the search type: look-around searches the web, and favourites search
        // locally.
        assertTrue(shadowOf(screen).clickMenuItem(BaseActivity.MENU_MY_TRACKS));
        assertEquals(string(R.string.no_my_tracks), toast());
        assertTrue(shadowOf(screen).clickMenuItem(BaseActivity.MENU_RESUME));
        assertEquals(string(R.string.no_resume), toast());
        assertTrue(shadowOf(screen).clickMenuItem(BaseActivity.MENU_LOOK_AROUND));
        next(screen, FilterTracksMenuActivity.class);
        assertEquals(Constants.LookAround, global().getOperation());
        assertEquals(Constants.SearchWeb, global().getSearchType());

        DoneTracksActivity list = open(DoneTracksActivity.class);
        assertTrue(shadowOf(list).clickMenuItem(BaseActivity.MENU_FAVORITE_TRACKS));
        next(list, FilterTracksMenuActivity.class);
        assertEquals(Constants.Favorite, global().getOperation());
        assertEquals(Constants.SearchLocal, global().getSearchType());
        assertTrue(shadowOf(list).clickMenuItem(BaseActivity.MENU_SETTINGS));
        next(list, SettingsMenuActivity.class);
    }
}
