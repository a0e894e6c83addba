/*
 * Robolectric tests of ApprovalsActivity against the BackendServer started by AppTestBase, signed
 * in as seeded user 4. openFromHome opens MainActivity and follows its approvals button, so the
 * screen starts with the same extras the app gives it. page and shown find the
 * ApprovalsActivityListFragment matching the current tab and spinner position and wait until it
 * has loaded. The tests cover paging, pull to refresh, accept and reject, a failed attachment load
 * with retry, the notification entry point, and replies that arrive on another thread.
 */
package com.valtavel.cipl.Approvals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valtavel.cipl.AppTestBase;
import com.valtavel.cipl.Main.MainActivity;
import com.valtavel.cipl.R;
import com.valtavel.cipl.Services.ApiService;
import com.valtavel.cipl.UserInformation;
import com.valtavel.hextools.Api.ColumnWiseResultHashMap;
import com.valtavel.hextools.Api.ResultColumn;
import com.valtavel.hextools.Api.SQLQueryResult;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** Approvals as the seeded manager 4 Deepa Nair: 13 pending requests, one accepted with ID pictures. */
public class ApprovalsActivityTest extends AppTestBase {

    /**
     * Stores a phone number and a user ID other than "-1", which the launcher treats as unset,
     * plus the names and user type 4.
     */
    void signIn() {
        UserInformation.setPhoneNumber(context, "9000000004");
        UserInformation.setUserID(context, "4");
        UserInformation.setFirstName(context, "Deepa");
        UserInformation.setLastName(context, "Nair");
        UserInformation.setUserType(context, "4");
    }

    ApprovalsActivity openFromHome() {
        signIn();
        // setup runs create, start and resume, so onResume has filled the home screen before the
        // click.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.approvalsBtn).performClick();
        // followStarted builds ApprovalsActivity from the very intent the button created, with
        // ApprovalType 1 and stage 0.
        return followStarted(main);
    }

    /** The page the pager shows, once loaded. */
    static ApprovalsActivityListFragment page(ApprovalsActivity activity) {
        // The page counts as ready when the fragment for the current tab and spinner is resumed,
        // has its list and has stopped refreshing.
        waitFor(() -> shown(activity) != null && shown(activity).list != null && !shown(activity).refreshLayout.isRefreshing());
        return shown(activity);
    }

    static ApprovalsActivityListFragment shown(ApprovalsActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Every fragment is cast, so this relies on the fragment manager holding only list
            // pages.
            ApprovalsActivityListFragment page = (ApprovalsActivityListFragment) f;
            // Being resumed is not enough: the page's stage must equal the pager's current tab and
            // its view mode must equal the spinner position.
            if (f.isResumed() && page.approvalStage == activity.viewPager.getCurrentItem()
                    && page.viewMode == activity.spinner.getSelectedItemPosition())
                return page;
        }
        return null;
    }

    /** The row at a position, scrolled into view. */
    static View row(ApprovalsActivityListFragment page, int position) {
        // Scrolling and then idling lays the row out so its view holder exists; an off-screen
        // position would give null.
        page.recycler.scrollToPosition(position);
        idle();
        return page.recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    static String name(ApprovalsActivityListFragment page, int position) {
        return ((TextView) row(page, position).findViewById(R.id.empName)).getText().toString();
    }

    /** A pull on the list (SwipeRefreshLayout calls its listener when its spinner, never drawn here, settles). */
    static void pull(SwipeRefreshLayout layout) throws Exception {
        // The private listener field is read by reflection, so this depends on the field keeping
        // that name in the SwipeRefreshLayout library.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /**
     * Clicks an accept or reject button, confirms the alert that follows and returns the result
     * alert. previous keeps an earlier result dialog from being taken as the new one.
     */
    Dialog answer(View button, Dialog previous) {
        button.performClick();
        Dialog confirm = waitForDialog(previous);
        ((AlertDialog) confirm).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return waitForDialog(confirm);
    }

    @Test
    public void pendingListPagesAndRefreshes() throws Exception {
        ApprovalsActivity activity = openFromHome();
        ApprovalsActivityListFragment page = page(activity);
        // Opened from home, the spinner starts at 0 and the pager on tab 0, the pending stage.
        assertEquals(0, activity.spinner.getSelectedItemPosition());
        assertEquals(0, activity.viewPager.getCurrentItem());
        // The first page holds 10 of the 13 pending requests.
        assertEquals(10, page.approvalListAdapter.getItemCount());
        assertEquals("Amit Chavan", name(page, 0));

        // the last row of a full page asks for the next one behind a loading row (holding the
        // server keeps that page from answering meanwhile)
        List<Integer> inserted = new ArrayList<>();
        // Records insertion positions so the test can check that the loading row is inserted at
        // 10, right after the 10 loaded rows.
        page.approvalListAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(positionStart);
            }
        });
        // The assertions have to stay inside the block: once the lock is released, the reply can
        // land and remove the loading row.
        synchronized (backend) {
            row(page, 9);
            assertNotNull(page.recycler.findViewById(R.id.progressBar));
            assertEquals(List.of(10), inserted);
        }
        // A count of 13 means the three remaining requests were appended and the loading row is
        // gone.
        waitFor(() -> page.approvalListAdapter.getItemCount() == 13);
        assertEquals("Kiran Joshi", name(page, 12));
        assertNull(page.recycler.findViewById(R.id.progressBar));

        // a new registration with this manager's QR code shows on top after a pull
        backend.call("CIPL_Proc_RegisterUser_Submit @FirstName='Neha',@LastName='Kapoor',@PhoneNo='9000000031',"
                + "@QRCode='CIPL-DS-0004',@UserType='5',@OrgIds='1'", null);
        row(page, 0); // a pull starts at the top
        pull(page.refreshLayout);
        // A refresh reloads from the first page, so the count drops back to 10 with the new
        // registration as row 0.
        waitFor(() -> page.list.getRowCount() == 10 && "Neha".equals(page.list.getColumnValue("FirstName", 0)));
        assertEquals("Neha Kapoor", name(page, 0));

        // opened from the home screen, back just closes it
        activity.findViewById(R.id.backbtn).performClick();
        // Nothing is started: when opened from home, back only finishes the screen.
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void acceptAndRejectMoveTheRequest() {
        ApprovalsActivity activity = openFromHome();
        // The loop ends on tab 0. Because the other pages already exist, the later checks show
        // that the actions update pages that are already built.
        for (int tab : new int[]{1, 2, 0}) { // the other pages are loaded before the action
            activity.tabLayout.getTabAt(tab).select();
            page(activity);
        }
        ApprovalsActivityListFragment pending = page(activity);
        // answer skips any progress dialog. The result alert's first line names the requester and
        // the new state.
        Dialog done = answer(row(pending, 0).findViewById(R.id.accpt), null);
        assertEquals("Amit Chavan's request has been accepted", dialogText(done).split("\n")[0]);
        done = answer(row(pending, 0).findViewById(R.id.reject), done);
        assertEquals("Nitin Sawant's request has been rejected", dialogText(done).split("\n")[0]);
        // Two of the ten rows left the pending page, so it shows 8, and the third requester is now
        // on top.
        assertEquals(8, pending.approvalListAdapter.getItemCount());
        assertEquals("Sanjay Jadhav", name(pending, 0));

        // Tab 1 lists accepted requests and tab 2 rejected ones, and each moved request heads its
        // list.
        activity.tabLayout.getTabAt(1).select();
        assertEquals("Amit Chavan", name(page(activity), 0));
        activity.tabLayout.getTabAt(2).select();
        assertEquals("Nitin Sawant", name(page(activity), 0));
    }

    @Test
    public void idPictureOpensAndRetriesAfterAFailedLoad() {
        ApprovalsActivity activity = openFromHome();
        activity.tabLayout.getTabAt(1).select();
        View bala = row(page(activity), 1);
        assertEquals("Bala Kumar", ((TextView) bala.findViewById(R.id.empName)).getText().toString());

        // Nothing listens on port 1, so the attachment download fails.
        UserInformation.setApiPath(context, "http://127.0.0.1:1/");
        bala.findViewById(R.id.idfront).performClick();
        AttachmentViewer viewer = followStarted(activity);
        // The viewer shows the file name straight away, before any download ends.
        assertEquals("Bala's Driving Licence Front", viewer.filename.getText().toString());
        Dialog error = waitForDialog(null);
        assertEquals("An error occured", dialogText(error).split("\n")[0]);

        // The server address is restored before OK is clicked, so the retry that OK starts
        // succeeds; the drawable appearing proves the retry ran.
        UserInformation.setApiPath(context, backend.getApiPath());
        ((AlertDialog) error).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> viewer.zoomImageView.getDrawable() != null);
    }

    @Test
    public void notificationOpensItsListAndBackGoesHome() {
        // No home screen is opened here. The activity is built from an intent shaped like the one
        // FirebaseMessageService builds.
        signIn();
        ApprovalsActivity activity = null;
        // Stage 2 and then stage 1: each launch selects the tab matching its stage, and a
        // notification launch puts the spinner at position 1.
        for (String stage : new String[]{"2", "1"}) {
            ColumnWiseResultHashMap data = new ColumnWiseResultHashMap();
            data.addResultColumn(new ResultColumn("ApprovalType").addValueToArray("1"));
            data.addResultColumn(new ResultColumn("ApprovalStage").addValueToArray(stage));
            Intent intent = new Intent(context, ApprovalsActivity.class).setAction("FromNotification").putExtra("data", data);
            activity = Robolectric.buildActivity(ApprovalsActivity.class, intent).setup().get();
            page(activity);
            assertEquals(1, activity.spinner.getSelectedItemPosition());
            assertEquals(Integer.parseInt(stage), activity.viewPager.getCurrentItem());
        }
        // With the spinner at 1, the list shows the signed-in user's own request along with its
        // approval status text.
        View own = row(page(activity), 0);
        assertEquals("Deepa Nair", ((TextView) own.findViewById(R.id.empName)).getText().toString());
        assertEquals("Accepted by Vikram Mehta", ((TextView) own.findViewById(R.id.approvalstagetxt)).getText().toString());

        activity.findViewById(R.id.backbtn).performClick();
        assertTrue(activity.isFinishing());
        // Opened from a notification, back starts MainActivity instead of only finishing.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nextPageAnsweredOffTheMainThreadJoinsTheListThere() {
        ApprovalsActivity activity = openFromHome();
        ApprovalsActivityListFragment page = page(activity);
        // the maker's library may answer on a thread of its own: hand the fragment its answers there
        List<Integer> countsMeanwhile = new ArrayList<>();
        // The fragment's ApiService is swapped for one whose listener hands every reply to the
        // fragment on a new thread and waits for it. It then records the adapter count right after
        // that thread ends.
        page.apiService = new ApiService(activity, new ApiService.Listener() {
            @Override
            public void OnDBResult(ColumnWiseResultHashMap result, int code, SQLQueryResult status, String tag, String extra) {
                Thread answer = new Thread(() -> page.OnDBResult(result, code, status, tag, extra));
                answer.start();
                try {
                    answer.join();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                countsMeanwhile.add(page.approvalListAdapter.getItemCount());
            }

            @Override
            public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> all, int code, SQLQueryResult status, String tag, String extra) {
            }
        });
        // Laying out row 9 triggers the next-page request through the swapped service.
        row(page, 9);
        waitFor(() -> page.approvalListAdapter.getItemCount() == 13);
        // until the main thread takes the page in, the list the adapter reads keeps its 10 rows and the loading row
        assertEquals(List.of(11), countsMeanwhile);
        // The appended rows show once the main thread has run what the background reply posted.
        assertEquals("Kiran Joshi", name(page, 12));
    }
}
