/*
 * Robolectric tests for the done-tracks list and the badges screen. Each test seeds a stored track
 * and a finished run, opens the activity and waits on its backTask, then drives its context menu
 * or refresh. It checks what is shown, the shared global state and the database.
 */
package com.velretro.virtualorienteering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.velretro.helpers.BadgesLazyAdapter;
import com.velretro.helpers.Constants;
import com.velretro.pojos.BadgeInfo;

import java.util.Date;
import java.util.List;
import java.util.UUID;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** Jobs 23 and 24: done tracks and badges. */
public class HistoryTest extends AppTestBase {

    @Test
    public void doneTracksListsTheRunsAndOffersPublishOnlyToAUser() {
        launchAgreed();
        storeOldTown(1, "alice");
        storeFinishedRun();
        DoneTracksActivity done = open(DoneTracksActivity.class);
        waitFor(done, "backTask");
        assertEquals(View.GONE, done.findViewById(R.id.progressBar).getVisibility());
        String row = screen(done);
        assertTrue(row.contains("Old Town Loop"));
        // The finished run shows its total of 00:03:00 and, not yet uploaded, Not Published.
        assertTrue(row.contains("Time: 00:03:00"));
        assertTrue(row.contains("Not Published"));
        ContextMenuBuilder menu = new ContextMenuBuilder(done);
        done.onCreateContextMenu(menu, done.getListView(), contextItem(0, 0).getMenuInfo());
        // With no authorized user Publish is left out of the menu and Delete is offered.
        assertNull(menu.findItem(DoneTracksActivity.CONTEXT_PUBLISH));
        assertNotNull(menu.findItem(DoneTracksActivity.CONTEXT_DELETE));

        // The menu is rebuilt on the same screen after authorize, so whether Publish appears is
        // decided when the menu is created.
        authorize("CAROL9");
        menu = new ContextMenuBuilder(done);
        done.onCreateContextMenu(menu, done.getListView(), contextItem(0, 0).getMenuInfo());
        assertEquals(string(R.string.publish), menu.findItem(DoneTracksActivity.CONTEXT_PUBLISH).getTitle());
        done.onContextItemSelected(contextItem(DoneTracksActivity.CONTEXT_PUBLISH, 0));
        next(done, UploadActivity.class);
        assertEquals(Constants.PublishDoneTrack, global().getPublish());
        // Publish hands the chosen run to UploadActivity through the shared global state, keyed by
        // its execution id.
        assertEquals(db().getDoneTracks().get(0).getExecutionId(), global().getGeneralTrackInfo().getExecutionId());
    }

    @Test
    public void deletingADoneTrackAsksAndEmptiesTheList() {
        launchAgreed();
        storeOldTown(1, "alice");
        storeFinishedRun();
        DoneTracksActivity done = open(DoneTracksActivity.class);
        waitFor(done, "backTask");
        done.onContextItemSelected(contextItem(DoneTracksActivity.CONTEXT_DELETE, 0));
        assertEquals(string(R.string.track_delete), dialogText());
        clickDialog(R.id.positiveButton);
        assertEquals(string(R.string.track_deleted), dialogText());
        // Two dialogs follow: the delete question, then the deleted notice. Afterwards the adapter
        // and getDoneTracks are both null, not empty.
        clickDialog(R.id.positiveButton);
        until(() -> done.getListAdapter() == null);
        assertNull(db().getDoneTracks());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void badgesRefreshLoadsTheUsersBadgesAndReplacesTheStoredOnes() {
        launchAgreed();
        authorize("CAROL9");
        storeOldTown(1, "alice");
        storeFinishedRun();
        global().setGeneralTrackInfo(db().getDoneTracks().get(0));
        global().setPublish(Constants.PublishDoneTrack);
        // The run is published before the badges open, and the refresh later returns the badge
        // First run.
        PublishActivity publish = open(PublishActivity.class);
        waitFor(publish, "backTask");
        Date earned = new Date(START);
        db().insertBadge(UUID.randomUUID(), "Old badge", earned, "images/badges/old.png");

        BadgesActivity badges = open(BadgesActivity.class);
        waitFor(badges, "backTask");
        assertEquals("Old badge", ((BadgesLazyAdapter) badges.getListAdapter()).getCurrentBadge(0).getBadgeName());
        // The stored earn date comes back unchanged from the list.
        assertEquals(earned, ((BadgesLazyAdapter) badges.getListAdapter()).getCurrentBadge(0).getEarnDate());
        assertEquals(View.GONE, badges.findViewById(R.id.progressBar).getVisibility());
        badges.btnRefreshOnClick(null);
        waitFor(badges, "backTask");

        List<BadgeInfo> stored = db().getAllBadges();
        // Refresh replaces the stored badges, so Old badge is gone and only First run remains.
        assertEquals(1, stored.size());
        assertEquals("First run", stored.get(0).getBadgeName());
        assertTrue(screen(badges).contains("First run"));
        assertTrue(screen(badges).contains(string(R.string.earned) + " "));
    }
}
