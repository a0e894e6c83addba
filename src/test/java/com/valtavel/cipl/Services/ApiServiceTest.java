/*
 * Checks two side effects of the app's backend calls as real screens make them. Accepting an
 * approval leads to a call on the push endpoint, which the backend records in server_calls, and
 * leaves no unsent notification row. A call whose query fails on the server leaves an error_logs
 * row holding the user, the error code and the query.
 */
package com.valtavel.cipl.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.valtavel.cipl.AppTestBase;
import com.valtavel.cipl.Main.MainActivity;
import com.valtavel.cipl.R;
import com.valtavel.cipl.UserInformation;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The reply's extra sets (push and status calls) and the error log, as the screens' calls meet them. */
public class ApiServiceTest extends AppTestBase {

    MainActivity home(String userID) {
        // The one-digit ID is appended to "900000000", so "4" gives the ten digits 9000000004.
        UserInformation.setPhoneNumber(context, "900000000" + userID);
        UserInformation.setUserID(context, userID);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void approvalActionCallsPushAndShowsItsResult() {
        MainActivity home = home("4");
        home.findViewById(R.id.approvalsBtn).performClick();
        RecyclerView list = followStarted(home).findViewById(R.id.recycler);
        // Waits until the first row is bound before reaching into its accept button.
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.accpt).performClick();
        Dialog confirm = waitForDialog(null);
        ((AlertDialog) confirm).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The result dialog is awaited as one shown after the confirmation.
        Dialog result = waitForDialog(confirm);

        assertTrue(dialogText(result), dialogText(result).contains("'s request has been accepted"));
        // The push call is awaited on its own before its query string is checked.
        waitFor(() -> db("SELECT Query FROM server_calls WHERE Path = '/pushnotifyv3.php'") != null);
        assertTrue(db("SELECT Query FROM server_calls WHERE Path = '/pushnotifyv3.php'").startsWith("dbname="));
        assertNull(db("SELECT 1 FROM notifications WHERE SentAt IS NULL"));
    }

    @Test
    public void failingCallLeavesAnErrorLogRow() {
        // Dropping the view makes the challan list query fail on the server.
        db("DROP VIEW challan_list");
        MainActivity home = home("5");
        home.findViewById(R.id.challansBtn).performClick();
        followStarted(home);

        waitFor(() -> db("SELECT 1 FROM error_logs") != null);
        // The row must record user "5", error code "1" and a query that starts with the procedure
        // call for that user.
        assertEquals("5", db("SELECT UserID FROM error_logs"));
        assertEquals("1", db("SELECT ErrorCode FROM error_logs"));
        assertTrue(db("SELECT Query FROM error_logs").startsWith("CIPL_Proc_User_Challans_GetList @UserID='5'"));
    }
}
