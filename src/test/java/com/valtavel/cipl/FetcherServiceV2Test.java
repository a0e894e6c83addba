/*
 * Tests that the photo fetching service, once started by the subordinates list, fetches photos and
 * then stops. The first test opens user 4's subordinates and expands a group so the rows ask for
 * photos. It then runs the service from the intent the rows started, waits until the service stops
 * itself, and checks three things: the photo calls stop growing, the stored revision numbers, and
 * the drawn photo. The second test seeds one ID at the server's revision, so the reply is
 * "Synced". It removes the IDs while the query is still out and expects the round to end anyway.
 */
package com.valtavel.cipl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.valtavel.cipl.Main.UserProfileTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class FetcherServiceV2Test extends AppTestBase {

    @Test
    public void listedPhotosAreFetchedOneACallUntilSynced() throws Exception {
        Activity list = UserProfileTest.open(UserProfileTest.home(context, backend, "4"), R.id.subordinatesBtn);
        ExpandableListView groups = list.findViewById(R.id.listView);
        // The adapter is set once the list has loaded, and expandGroup needs it, so the wait comes
        // first.
        waitFor(() -> groups.getExpandableListAdapter() != null);
        groups.expandGroup(0);
        idle();

        // the rows of 5 and 6 asked for their photos: run the fetcher they started
        FetcherServiceV2 service = Robolectric.buildService(FetcherServiceV2.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1).get();
        // The call count is read only after the service has stopped itself, so it counts the whole
        // round.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        String calls = db("SELECT COUNT(*) FROM server_calls WHERE Query LIKE 'CIPL_Proc_User_GetPhotoV2%'");
        // Sleeping and then idling gives any further fetch a chance to run; equal counts show that
        // no call followed the synced state.
        Thread.sleep(300);
        idle();
        assertEquals(calls, db("SELECT COUNT(*) FROM server_calls WHERE Query LIKE 'CIPL_Proc_User_GetPhotoV2%'"));

        assertEquals("2", UserInformation.getOrgPhotoUpdateID(context));
        // The revisions of employees 5 and 6 are joined with "|": 5 ends at 1 and 6 stays at 0.
        assertEquals("1|0", UserInformation.getEmpInfos(context).getEmpInfo("5").getRevNo() + "|" + UserInformation.getEmpInfos(context).getEmpInfo("6").getRevNo());
        // Going up two parents from the name's TextView reaches the row, which holds that row's
        // image view.
        ImageView bala = ((View) UserProfileTest.find(groups, "Bala Kumar").getParent().getParent()).findViewById(R.id.empImg);
        waitFor(() -> bala.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void idsGoneBeforeTheSyncedReplyEndTheRound() throws Exception {
        UserInformation.locEmpHashmap = null; // the photo map cached by an earlier test
        UserInformation.addEmpID(context, "5");
        UserInformation.getEmpInfos(context).getEmpInfo("5").setRevNo("1"); // the server's version: the reply is "Synced"
        FetcherServiceV2 service = Robolectric.buildService(FetcherServiceV2.class, new Intent(context, FetcherServiceV2.class)).create().startCommand(0, 1).get();
        // the query is out; the IDs go before its reply is handed over (waitFor would hand it over)
        for (long end = System.currentTimeMillis() + 20000; "0".equals(db("SELECT COUNT(*) FROM server_calls WHERE Query LIKE 'CIPL_Proc_User_GetPhotoV2%'")); Thread.sleep(20))
            assertTrue(System.currentTimeMillis() < end);
        // Clearing the map now means the IDs are gone by the time the service handles the reply.
        UserInformation.getEmpInfos(context).getHashMap().clear();
        // This passes only if the service ends the round when it finds no IDs left.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }
}
