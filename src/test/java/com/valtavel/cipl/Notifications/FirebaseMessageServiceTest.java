/*
 * Checks that a push message received while the challan list is open makes that list show a row
 * changed only in the database, and that the notification it posts carries the message text and a
 * tap intent that opens the approvals screen. The list is first awaited showing CH-1009, so a
 * later CH-1008 can only come from a reload after the push.
 */
package com.valtavel.cipl.Notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.valtavel.cipl.AppTestBase;
import com.valtavel.cipl.Approvals.ApprovalsActivity;
import com.valtavel.cipl.Main.MainActivity;
import com.valtavel.cipl.R;
import com.valtavel.cipl.UserInformation;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

public class FirebaseMessageServiceTest extends AppTestBase {

    @Test
    public void pushRefreshesOpenListAndItsNotificationOpensApprovals() {
        UserInformation.setPhoneNumber(context, "9000000004");
        UserInformation.setUserID(context, "4");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.challansBtn).performClick();
        Activity challans = followStarted(home);
        waitFor(() -> texts(challans.findViewById(R.id.recycler)).contains("CH-1009"));

        // CH-1008 is assigned to user 4 only in the database, so the open list cannot show it
        // until something reloads it.
        db("UPDATE challans SET AllocatedToEmpID = 4 WHERE ChallanNo = 'CH-1008'");
        // The service is created through Robolectric so its lifecycle runs before
        // onMessageReceived is called directly with a data-only payload.
        Robolectric.buildService(FirebaseMessageService.class).create().get().onMessageReceived(new RemoteMessage(
                Map.of("ApprovalType", "1", "ApprovalStage", "0", "Title", "New registration", "Msg", "Kiran is waiting")));
        waitFor(() -> texts(challans.findViewById(R.id.recycler)).contains("CH-1008"));

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Index 0 takes this push's notification to be the first one posted in the test.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Kiran is waiting", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("FromNotification", tap.getAction());
        // Building the activity from the saved intent replays the tap; isFinishing being false
        // shows the screen accepted the "FromNotification" action and stayed open.
        ApprovalsActivity approvals = Robolectric.buildActivity(ApprovalsActivity.class, tap).setup().get();
        assertFalse(approvals.isFinishing());
        assertTrue(texts(approvals.getWindow().getDecorView()).contains("Rcvd User Requests"));
    }
}
