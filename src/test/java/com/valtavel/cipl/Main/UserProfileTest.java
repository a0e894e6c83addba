/*
 * Tests the profile screens and holds static helpers that other tests reuse. home signs a seeded
 * user in from their users row and builds the home screen. open clicks a button and follows the
 * activity it starts, and loaded waits until a profile has data and has stopped refreshing. find
 * and tap locate views by their exact text, and returnResult hands a finished activity's result to
 * its caller. The tests cover a user's own profile and refresh, removing a subordinate, validated
 * editing, uploading a photo, a failed edit, and checking that a closed profile can be garbage
 * collected.
 */
package com.valtavel.cipl.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valtavel.backend.BackendServer;
import com.valtavel.cipl.AppTestBase;
import com.valtavel.cipl.R;
import com.valtavel.cipl.UserInformation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;

public class UserProfileTest extends AppTestBase {

    /** The home screen of a seeded user, signed in as registration leaves them. */
    public static MainActivity home(Context context, BackendServer backend, String userID) throws Exception {
        UserInformation.locEmpHashmap = null; // the photo map cached by an earlier test
        // This takes the first matching row, so the user ID must exist in the users table.
        var u = backend.query("SELECT PhoneNo, FirstName, LastName, UserType FROM users WHERE UserID = ?", userID).get(0);
        // All five values are written before the activity is built, so its setup runs with a
        // signed-in user.
        UserInformation.setPhoneNumber(context, u.get("PhoneNo"));
        UserInformation.setUserID(context, userID);
        UserInformation.setFirstName(context, u.get("FirstName"));
        UserInformation.setLastName(context, u.get("LastName"));
        UserInformation.setUserType(context, u.get("UserType"));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static <T extends Activity> T open(Activity from, int button) {
        from.findViewById(button).performClick();
        return followStarted(from);
    }

    static UserProfile loaded(UserProfile profile) {
        // A pull-to-refresh counts as done only when the spinner clears, not merely when data is
        // already set.
        waitFor(() -> profile.data != null && !profile.refreshLayout.isRefreshing());
        return profile;
    }

    static String screen(Activity a) {
        // Texts are joined with "|" in traversal order, so a check such as "Bala Kumar|Biker"
        // means those two texts appear next to each other.
        return String.join("|", texts(a.getWindow().getDecorView()));
    }

    /** The first visible view showing the text. */
    public static View find(View v, String text) {
        // A view that is not VISIBLE ends the search of its whole subtree, so text under a hidden
        // parent is never found.
        if (v.getVisibility() != View.VISIBLE) return null;
        // This needs a whole-text match, not a substring match.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        // The search is depth-first in child order; the first match wins, and null means no
        // visible match.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** Clicks what shows the text (or the nearest clickable parent). */
    static void tap(View root, String text) {
        View v = find(root, text);
        assertNotNull("no " + text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /** Hands the result the started activity finished with back to its caller. */
    static void returnResult(Activity caller, Activity started) {
        // Passing the started activity's own intent lets the caller match the result to its
        // request, along with the result code and data.
        shadowOf(caller).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        idle();
    }

    static void ok(Dialog d) {
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void assertShows(Activity a, String... values) {
        // Every value is searched in one joined string, so a match may span adjacent texts.
        String shown = screen(a);
        for (String s : values)
            assertTrue(s + " in " + shown, shown.contains(s));
    }

    @Test
    public void ownProfileRefreshesAndLeadsToSubordinates() throws Exception {
        UserProfile own = loaded(open(home(context, backend, "4"), R.id.profileBtn));
        assertShows(own, "Deepa Nair", "Delivery Supervisor", "+91 9000000004", "deepa.nair@example.com", "Aadhaar Card");
        // These are the pending and closed challan counts, joined as "pending|closed".
        assertEquals("1|0", own.pendingChallanCount.getText() + "|" + own.closedChallanCount.getText());
        // The call button is hidden when users view their own profile.
        assertEquals(View.GONE, own.callbtn.getVisibility());

        // pull to refresh (the layout's own listener) shows what changed on the server
        backend.query("UPDATE users SET BikeNo = 'MH09ZZ0001' WHERE UserID = 4");
        // Reflection reads SwipeRefreshLayout's private listener, so the refresh runs the
        // activity's own handler as a real pull would.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is set before the refresh, so loaded waits until the handler's reload clears
        // it again.
        own.refreshLayout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(own.refreshLayout)).onRefresh();
        assertShows(loaded(own), "MH09ZZ0001");

        // "Firstname" is read from the "FirstName" column
        own.challanViewAll.performClick();
        assertEquals("Deepa", shadowOf(own).getNextStartedActivity().getStringExtra("FirstName"));

        Activity list = open(own, R.id.subordinatesll);
        ListView rows = list.findViewById(R.id.listView);
        waitFor(() -> rows.getAdapter() != null);
        ((SearchView) list.findViewById(R.id.searchView)).setQuery("bala", false);
        idle();
        assertShows(list, "Your Subordinates", "Bala Kumar|Biker");
        assertTrue(!screen(list).contains("Arjun"));
        ((View) find(rows, "Bala Kumar").getParent().getParent()).findViewById(R.id.empImg).performClick(); // a photo tap
        UserProfile bala = loaded(followStarted(list));
        assertShows(bala, "Bala Kumar", "MH02CD5678");
        bala.callbtn.performClick();
        // The dial intent carries the bare number, without the "+91" shown on screen.
        assertEquals("tel:9000000005", shadowOf(bala).getNextStartedActivity().getData().toString());
    }

    @Test
    public void managerRemovesASubordinateFromTheGroupedList() throws Exception {
        Activity list = open(home(context, backend, "4"), R.id.subordinatesBtn);
        ExpandableListView groups = list.findViewById(R.id.listView);
        waitFor(() -> groups.getExpandableListAdapter() != null);
        // The group header shows the organisation code with its subordinate count, 2 before the
        // removal.
        assertShows(list, "Your Subordinates|MUM01|2 Subordinates");
        groups.expandGroup(0);
        idle();
        tap(groups, "Arjun Singh");
        UserProfile profile = loaded(followStarted(list));

        profile.deleteBtn.performClick();
        Dialog ask = waitForDialog(null);
        assertTrue(dialogText(ask).startsWith("Are you sure you want to remove Arjun?"));
        ok(ask);
        Dialog done = waitForDialog(ask);
        assertTrue(dialogText(done).startsWith("Arjun Singh has been removed"));
        ok(done);
        // The removed user's RegistryStage becomes -2 on the server.
        assertEquals("-2", db("SELECT RegistryStage FROM users WHERE UserID = 6"));
        returnResult(list, profile);
        // After the result comes back, the list reloads and the MUM01 count drops from 2 to 1.
        waitFor(() -> screen(list).contains("MUM01|1 Subordinates"));
    }

    /** Deepa Nair's profile, opened from her manager's (user 3) subordinates list. */
    UserProfile deepasProfile() throws Exception {
        Activity list = open(home(context, backend, "3"), R.id.subordinatesBtn);
        ExpandableListView groups = list.findViewById(R.id.listView);
        waitFor(() -> groups.getExpandableListAdapter() != null);
        groups.expandGroup(0);
        idle();
        tap(groups, "Deepa Nair");
        return loaded(followStarted(list));
    }

    @Test
    public void managerEditsDetailsWithinTheChecks() throws Exception {
        UserProfile profile = deepasProfile();
        EditUserProfile edit = open(profile, R.id.edit);
        waitFor(() -> edit.userData != null);
        assertShows(edit, "Deepa Nair", "deepa.nair@example.com", "MUM01");

        // a bad e-mail or phone number: nothing is sent
        for (String[] bad : new String[][]{{"deepa@", "9000000044"}, {"deepa@example.com", "900000004"}}) {
            edit.emailID.setText(bad[0]);
            edit.phoneNo.setText(bad[1]);
            edit.submitBtn.performClick();
        }
        assertEquals("0", db("SELECT COUNT(*) FROM server_calls WHERE Query LIKE 'CIPL_Proc_User_EditProfile_Submit%'"));
        // The phone field still shows the error left by the second, short number.
        assertNotNull(edit.phoneNo.valuetxt.getError());

        // The organisation picker swaps MUM01 for PUN01 and returns its choice through
        // returnResult.
        edit.orgs.valuetxt.performClick();
        Activity picker = followStarted(edit);
        ((CheckBox) find(picker.getWindow().getDecorView(), "PUN01")).setChecked(true);
        ((CheckBox) find(picker.getWindow().getDecorView(), "MUM01")).setChecked(false);
        tap(picker.getWindow().getDecorView(), "Done");
        returnResult(edit, picker);
        edit.emailID.setText("deepa.n@example.com");
        edit.phoneNo.setText("9000000044");
        edit.submitBtn.performClick();
        Dialog saved = waitForDialog(null);
        assertTrue(dialogText(saved).startsWith("Details updated"));
        ok(saved);
        // Handing the edit's result back makes the profile reload and show the saved values.
        returnResult(profile, edit);
        assertShows(loaded(profile), "deepa.n@example.com", "+91 9000000044", "PUN01");
    }

    @Test
    public void newOwnPhotoIsSavedAndDrawn() throws Exception {
        UserProfile profile = loaded(open(home(context, backend, "5"), R.id.profileBtn));
        profile.editProfileBtn.performClick();
        Intent pick = shadowOf(profile).getNextStartedActivity(); // HexImagePicker answers with a file
        String picture = db("SELECT Attachment FROM attachments WHERE AttachmentID = 1"); // a PNG, one char a byte
        File file = new File(context.getCacheDir(), "picked.png");
        // ISO-8859-1 maps each char from 0 to 255 to one byte, so the file's bytes match the
        // stored string exactly.
        Files.write(file.toPath(), picture.getBytes("ISO-8859-1"));
        // The picker's answer carries the file path in the "data" extra.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("data", file.getPath()));
        waitFor(() -> "Profile Updated".equals(ShadowToast.getTextOfLatestToast()));

        // The uploaded photo equals the source attachment, so the bytes made the round trip
        // unchanged.
        assertEquals(picture, db("SELECT Photo FROM users WHERE UserID = 5"));
        waitFor(() -> profile.bigimg.getDrawable() instanceof BitmapDrawable && profile.smallimg.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void failedEditSaysSoAndStaysOpen() throws Exception {
        EditUserProfile edit = open(deepasProfile(), R.id.edit);
        waitFor(() -> edit.userData != null);
        // Stopping the backend makes the submit fail.
        backend.stop();
        edit.submitBtn.performClick();
        Dialog failed = waitForDialog(null);
        assertTrue(dialogText(failed).startsWith("An error occured"));
        ok(failed);
        assertFalse(edit.isFinishing());
    }

    @Test
    public void closedProfileIsNotKeptForItsPhotoViews() throws Exception {
        MainActivity home = home(context, backend, "4");
        home.findViewById(R.id.profileBtn).performClick();
        ActivityController<UserProfile> first = Robolectric.buildActivity(UserProfile.class, shadowOf(home).getNextStartedActivity()).setup();
        WeakReference<UserProfile> closed = new WeakReference<>(loaded(first.get()));
        // After the controller is destroyed and the local variable is cleared, only the weak
        // reference still points to the first profile.
        first.pause().stop().destroy();
        first = null;
        // A second profile shows the same photo; if shared photo views still held the first
        // activity, it would stay reachable.
        loaded(open(home, R.id.profileBtn)); // the next screen showing the same photo
        // System.gc is only a request, so this tries up to 20 times with 50 ms pauses before the
        // final check.
        for (int i = 0; i < 20 && closed.get() != null; i++) {
            System.gc();
            Thread.sleep(50);
            idle();
        }
        assertNull(closed.get());
    }
}
