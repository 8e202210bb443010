/*
 * Drives a stored track through its execution under Robolectric by feeding simulated GPS fixes,
 * then follows the run to the finish, upload and publish screens. startOldTown opens the execution
 * through the track details screen. reach sends three fixes at one control post, and the tests
 * call it in post order, checking the next-point label after each. The clock field gives every fix
 * a time 5 s after the one before, so the times asserted on the finish screen follow from how many
 * fixes a test sends. The publish tests share publishAsBob, which sets up an authorized account
 * and a finished run and waits for backTask before the checks read the screen.
 */
package com.velretro.virtualorienteering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;

import com.velretro.helpers.Constants;
import com.velretro.pojos.GeneralTrackInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/** Jobs 18 to 22: track execution, resume, finish screen, upload, publish. */
public class RunningTest extends AppTestBase {

    /**
     * JUnit builds a new instance for each test, so every test starts its fixes from START. Each
     * fix adds 5000 ms, and the finish time asserted in the first test rests on that sum.
     */
    private long clock = START;

    /** Opens the execution of the stored Old Town Loop from its details, with the GPS on. */
    private TrackExecutionActivity startOldTown() {
        GeneralTrackInfo track = db().getAllFavoriteTracks(null).get(0);
        global().setGeneralTrackInfo(track);
        global().setOperation(Constants.Favorite);
        gps().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TrackDetailsActivity details = open(TrackDetailsActivity.class);
        details.btnStartOnClick(null);
        return next(details, TrackExecutionActivity.class);
    }

    private static ShadowLocationManager gps() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    /** Three good fixes a few metres apart at the post, five seconds apart. */
    private void reach(int post) {
        // With i from 0 to 2, the first coordinate moves 0, then 0.00002, then 0.00004 degrees off
        // the post. The clock moves 5000, 10000 and 15000 ms on, so one call adds 15 s.
        for (int i = 0; i < 3; i++) {
            clock += 5000;
            gps().simulateLocation(fix(OLD_TOWN_POSTS[post][0] + i * 0.00002, OLD_TOWN_POSTS[post][1], clock));
            idle();
        }
    }

    @Test
    public void executionValidatesTheStartEachPostInOrderAndTheFinish() {
        launchAgreed();
        storeOldTown(1, "bob");
        TrackExecutionActivity run = startOldTown();
        assertEquals("CP: Start", text(run, R.id.txtNextPoint));
        assertEquals(string(R.string.proceed_to_start), text(run, R.id.txtProceed));

        // This fix lies on post 1 while the start is still next, so 228 m is the expected distance
        // from post 1 to the start.
        clock += 5000;
        gps().simulateLocation(fix(OLD_TOWN_POSTS[1][0], OLD_TOWN_POSTS[1][1], clock));
        idle();
        assertEquals("228 m", text(run, R.id.txtDistance));
        run.findViewById(R.id.btnSwitch).performClick();
        assertEquals(View.VISIBLE, run.findViewById(R.id.myMapView).getVisibility());
        assertEquals(View.INVISIBLE, run.findViewById(R.id.myCompassView).getVisibility());
        assertEquals(string(R.string.compass), text(run, R.id.btnSwitch));
        // At the start the run waits on btnStartContinue, which shows once the three fixes are in.
        // Only the click moves the next point to post 1.
        reach(0);
        assertEquals(View.VISIBLE, run.findViewById(R.id.btnStartContinue).getVisibility());
        run.findViewById(R.id.btnStartContinue).performClick();
        assertEquals("CP: 1", text(run, R.id.txtNextPoint));
        reach(1);
        assertEquals("CP: 2", text(run, R.id.txtNextPoint));
        reach(2);
        assertEquals("CP: Finish", text(run, R.id.txtNextPoint));
        assertEquals(string(R.string.proceed_to_finish), text(run, R.id.txtProceed));
        reach(3);

        FinishExecutionActivity finish = next(run, FinishExecutionActivity.class);
        assertTrue(run.isFinishing());
        assertEquals(Constants.PublishExecutedTrack, global().getPublish());
        // The fixes of reach(3) come 45 s after the matching fixes of reach(0). For the third
        // fixes that is START+65000 against START+20000, which gives the time shown.
        assertEquals("00:00:45", text(finish, R.id.txtTime));
        assertEquals("Old Town Loop", text(finish, R.id.txtTitle));
        // No account is authorized in this test and upload stays hidden, unlike the upload test
        // below, which authorizes first.
        assertEquals(View.INVISIBLE, finish.findViewById(R.id.btnUpload).getVisibility());
        assertFalse(db().hasTrackToResume());
        assertEquals(1, db().getDoneTracks().size());
    }

    @Test
    public void fixesThatAreInaccurateOrTooFarDoNotValidateAPost() {
        launchAgreed();
        storeOldTown(1, "bob");
        TrackExecutionActivity run = startOldTown();
        // Each round sends a fix on the post with 25 m accuracy, then an accurate fix 0.0004
        // degrees off in the first coordinate, ten times the spread reach uses. That makes six
        // fixes over 30 s.
        for (int i = 0; i < 3; i++) {
            clock += 5000;
            android.location.Location blurred = fix(OLD_TOWN_POSTS[0][0] + i * 0.00002, OLD_TOWN_POSTS[0][1], clock);
            blurred.setAccuracy(25);
            gps().simulateLocation(blurred);
            clock += 5000;
            gps().simulateLocation(fix(OLD_TOWN_POSTS[0][0] + 0.0004 + i * 0.00002, OLD_TOWN_POSTS[0][1], clock));
            idle();
        }
        assertEquals(View.INVISIBLE, run.findViewById(R.id.btnStartContinue).getVisibility());
        // Three accurate fixes on the post do show the button, so the setup can validate the start
        // once the fixes are good.
        reach(0);
        assertEquals(View.VISIBLE, run.findViewById(R.id.btnStartContinue).getVisibility());
    }

    @Test
    public void resumeReopensTheTrackInExecutionWhereItStopped() {
        launchAgreed();
        storeOldTown(1, "bob");
        TrackExecutionActivity run = startOldTown();
        reach(0);
        run.findViewById(R.id.btnStartContinue).performClick();
        reach(1);
        run.btnMenuOnClick(null);
        MainActivity main = next(run, MainActivity.class);
        assertTrue(enabled(main, R.id.btnResume));

        main.findViewById(R.id.btnResume).performClick();
        TrackExecutionActivity resumed = next(main, TrackExecutionActivity.class);
        // The resumed run picks up after post 1: post 2 is next, the plain prompt shows, and the
        // start button stays hidden.
        assertEquals("CP: 2", text(resumed, R.id.txtNextPoint));
        assertEquals(string(R.string.proceed_to_next), text(resumed, R.id.txtProceed));
        assertEquals(View.INVISIBLE, resumed.findViewById(R.id.btnStartContinue).getVisibility());
    }

    @Test
    public void aRunWithEveryPostReachedButNotFinishedTakesFixesWithoutFailing() {
        launchAgreed();
        storeOldTown(1, "bob");
        global().setGeneralTrackInfo(storeRunThroughEveryPost().getTrackInExecution());
        gps().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TrackExecutionActivity run = open(TrackExecutionActivity.class);
        // Fixes at the finish of a run stored with every post reached must not throw or close the
        // screen, and the track stays resumable.
        reach(3);
        assertFalse(run.isFinishing());
        assertTrue(db().hasTrackToResume());
    }

    @Test
    public void finishScreenOffersUploadToAUserAndUploadHandsTheChoicesToPublish() {
        launchAgreed();
        authorize("ALICE42");
        storeOldTown(0, "alice");
        storeFinishedRun();
        global().setGeneralTrackInfo(db().getAllTracks(null).get(0));
        FinishExecutionActivity finish = open(FinishExecutionActivity.class);
        assertEquals("00:03:00", text(finish, R.id.txtTime));
        assertEquals(View.VISIBLE, finish.findViewById(R.id.btnUpload).getVisibility());

        finish.btnUploadOnClick(null);
        UploadActivity upload = next(finish, UploadActivity.class);
        upload.imgTwitterOnClick(null);
        assertTrue(((CheckBox) upload.findViewById(R.id.chkTwitter)).isChecked());
        upload.btnPublishOnClick(null);
        assertTrue(global().getTwitterIt());
        assertFalse(global().getFacebookIt());
        next(upload, PublishActivity.class);
    }

    /** Publishes bob's finished run of Old Town Loop, with the long token given or the one he got. */
    private PublishActivity publishAsBob(String longToken) {
        launchAgreed();
        authorize("BOB7");
        // A non-null token overwrites the stored long token after authorizing, so publishing
        // carries that token instead of the one authorization gave.
        if (longToken != null) {
            db().updateLongToken(longToken);
        }
        storeOldTown(1, "alice");
        storeFinishedRun();
        global().setGeneralTrackInfo(db().getAllFavoriteTracks(null).get(0));
        global().setPublish(Constants.PublishExecutedTrack);
        PublishActivity publish = open(PublishActivity.class);
        // The checks read the screen only after waitFor returns for backTask, so the server's
        // answer is already shown.
        waitFor(publish, "backTask");
        return publish;
    }

    @Test
    public void publishSendsTheRunAndShowsTheServersAnswerAndTheBadge() {
        PublishActivity publish = publishAsBob(null);
        assertEquals("Old Town Loop: run 1 of bob recorded, 00:03:00.", text(publish, R.id.txtSuccesOrNot));
        assertEquals(View.VISIBLE, publish.findViewById(R.id.layBadge).getVisibility());
        assertEquals(1, db().getDoneTracks().get(0).getIsPublished());
    }

    @Test
    public void publishWithATokenTheServerDoesNotKnowShowsItsMessageAndKeepsTheRunUnpublished() {
        // A long token the server does not know is refused with the server's own message: no
        // badge, the run stays unpublished, and OK is offered.
        PublishActivity publish = publishAsBob("00000000-0000-0000-0000-000000000000");
        assertEquals("The device is not authorized.", text(publish, R.id.txtSuccesOrNot));
        assertEquals(View.INVISIBLE, publish.findViewById(R.id.layBadge).getVisibility());
        assertEquals(0, db().getDoneTracks().get(0).getIsPublished());
        assertEquals(View.VISIBLE, publish.findViewById(R.id.btnOk).getVisibility());
    }
}
