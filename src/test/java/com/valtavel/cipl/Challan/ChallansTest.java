/*
 * Robolectric tests of the challan screens, driven from MainActivity against the BackendServer
 * from AppTestBase. The helpers open screens by clicking and following the started intent, and
 * read a screen as its visible texts joined by "|". They answer alert dialogs one after another,
 * return scanner and list-selector results through receiveResult, and set a simulated GPS fix. The
 * tests cover listing, QR lookup, starting a challan, ending it as delivered or undelivered with
 * OTP, a late refresh reply, a server error, and handover by QR code.
 */
package com.valtavel.cipl.Challan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.valtavel.cipl.AppTestBase;
import com.valtavel.cipl.Main.MainActivity;
import com.valtavel.cipl.R;
import com.valtavel.cipl.UserInformation;
import com.valtavel.hextools.Widgets.HexListSelector;
import com.valtavel.hextools.Widgets.HexQRCodeScanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

/** The challan jobs from the home screen against the backend stand-in (seed: user 5 owns CH-1001..1005). */
public class ChallansTest extends AppTestBase {

    /**
     * Named button constants, so answer(YES) and answer(NO) read as the choice being made.
     */
    static final int YES = AlertDialog.BUTTON_POSITIVE, NO = AlertDialog.BUTTON_NEGATIVE;
    /**
     * The last alert answered. answer passes it to waitForDialog so the same dialog is never
     * returned twice.
     */
    AlertDialog dialog;

    /** The home screen of the given user. */
    MainActivity home(String userId) {
        // Only the user ID is changed here. The home screen and the challan queries run for that
        // ID, and the other user fields keep whatever was stored earlier.
        UserInformation.setUserID(context, userId);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Clicks the button and follows the screen it starts. */
    static <T extends Activity> T open(Activity from, int button) {
        from.findViewById(button).performClick();
        return followStarted(from);
    }

    ChallansListActivity openList(String userId) {
        ChallansListActivity list = open(home(userId), R.id.challansBtn);
        // Waits for the first load to finish before handing the list back.
        waitFor(() -> !list.refresh.isRefreshing());
        return list;
    }

    static void tab(ChallansListActivity list, int i) {
        list.flipTab.getChildAt(i).performClick();
        // Tab 0 is Open and tab 1 is Closed. The wait lasts until that tab's list has been fetched
        // and refreshing has stopped.
        waitFor(() -> (i == 0 ? list.openChallanList : list.closedChallanList) != null && !list.refresh.isRefreshing());
    }

    /** The visible texts of a screen after a layout pass, joined by "|". */
    static String screen(Activity activity) {
        idle();
        View root = activity.getWindow().getDecorView();
        // A fixed 1080 by 4000 measure and layout gives lists room to create their rows, which
        // texts can find only after layout.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
        return String.join("|", texts(root));
    }

    /**
     * On failure the whole screen text is reported, so the missing part is easy to spot.
     */
    static void shows(Activity activity, String... parts) {
        String text = screen(activity);
        for (String part : parts)
            assertTrue(text + " lacks " + part, text.contains(part));
    }

    /** Waits for the next alert, clicks one of its buttons and returns its text. */
    String answer(int button) {
        // The cast means the next non-progress dialog must be an AlertDialog.
        dialog = (AlertDialog) waitForDialog(dialog);
        String text = dialogText(dialog);
        dialog.getButton(button).performClick();
        // Idling runs whatever the click posted, so the next step sees its effect.
        idle();
        return text;
    }

    /** The scan button, with the scanner giving back this text. */
    static void scan(Activity screen, String text) {
        // The click must start HexQRCodeScanner; its result comes back under the "data" extra
        // holding the scanned text.
        screen.findViewById(R.id.qrcodeBtn).performClick();
        Intent scanner = shadowOf(screen).getNextStartedActivity();
        assertEquals(HexQRCodeScanner.class.getName(), scanner.getComponent().getClassName());
        // The text is passed on as given. Callers Base64-encode a challan number, matching what
        // QRCode_Display_Dialog draws.
        shadowOf(screen).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("data", text));
    }

    /** The ChallanViewMain the screen opens, once loaded. */
    static ChallanViewMain opened(Activity from) {
        // The lookup answers from the server on another thread, so the test waits for the start
        // before following it.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return loaded(followStarted(from));
    }

    static ChallanViewMain loaded(ChallanViewMain view) {
        // Loaded means the data view is visible and the refresh spinner has stopped.
        waitFor(() -> view.dataView.getVisibility() == View.VISIBLE && !view.refresh.isRefreshing());
        return view;
    }

    /** Location allowed and on; a fresh fix there unless lat is NaN. */
    void fixAt(double lat, double lng) {
        // Permission and an enabled GPS provider are set on every call. A NaN latitude leaves no
        // fix, which exercises the missing-location path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // The fix is stamped with the current time so it counts as fresh.
        location.setTime(System.currentTimeMillis());
        if (!Double.isNaN(lat))
            shadowOf(manager).simulateLocation(location);
    }

    /** Hands the finished screen's result back to the screen that started it. */
    static void returnTo(Activity caller, Activity done, Intent request) {
        // Activities built separately do not pass results to each other here, so the result code
        // and intent are handed over by hand.
        shadowOf(caller).receiveResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    /** Scans CH-1002 (Started), asks to end it at the given place and continues there: the delivery-status choice shows. */
    ChallanViewMain endAt(double lat, double lng) {
        ChallansListActivity list = openList("5");
        scan(list, UserInformation.encodeToBase64("CH-1002"));
        ChallanViewMain view = opened(list);
        fixAt(lat, lng);
        view.actionBtn.performClick();
        // The first alert asks to confirm the end; the second, answered YES, continues at the
        // current location.
        assertTrue(answer(YES).contains("end this challan"));
        answer(YES);
        return view;
    }

    @Test
    public void listsOpenAndClosedChallansWithTheirStatus() {
        ChallansListActivity list = openList("5");
        // Times (digits and colons, a comma, then a day and a word) are stripped because they
        // vary. The Open tab lists CH-1001 and then CH-1002.
        assertEquals("Your Challans|Open|Closed|CH-1001|Bala Kumar|Not Started|CH-1002|Bala Kumar|Started", screen(list).replaceAll("\\|[0-9:]+, [0-9]+ \\w+", ""));
        tab(list, 1);
        // The Closed tab lists CH-1005, CH-1004 and CH-1003 in that order, each with its final
        // state.
        assertTrue(screen(list).matches(".*CH-1005\\|.*\\|Handed-Over\\|CH-1004\\|.*\\|Un-Delivered\\|CH-1003\\|.*\\|Delivered"));
        // Status colors for the closed rows in list order: Stage_3 for handed over, Stage__1 for
        // undelivered, Stage_2 for delivered.
        int[] colors = {R.color.Stage_3, R.color.Stage__1, R.color.Stage_2};
        for (int i = 0; i < 3; i++)
            assertEquals(context.getColor(colors[i]), ((TextView) list.recycler.getChildAt(i).findViewById(R.id.statusTxt)).getCurrentTextColor());

        // a manager's view of Arjun's: subordinates → his profile → View All
        Activity subs = open(home("4"), R.id.subordinatesBtn);
        // The subordinates list is ready once its text ends with the group heading and the count
        // of two subordinates.
        waitFor(() -> screen(subs).endsWith("MUM01|2 Subordinates"));
        ((ExpandableListView) subs.findViewById(R.id.listView)).expandGroup(0);
        // A layout pass creates the rows the expand added, so the text search below can find them.
        screen(subs);
        ArrayList<View> found = new ArrayList<>();
        // The matching text view sits two levels below the clickable row, which is why the click
        // goes to its grandparent.
        subs.getWindow().getDecorView().findViewsWithText(found, "Arjun Singh", View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent().getParent()).performClick();
        Activity profile = followStarted(subs);
        waitFor(() -> screen(profile).endsWith("View All"));
        ChallansListActivity other = open(profile, R.id.challanViewAll);
        waitFor(() -> !other.refresh.isRefreshing());
        // Another user's list is titled with that user's first name. CH-1005, shown as Handed-Over
        // in user 5's Closed tab, appears here as Started.
        assertEquals("Arjun's Challans|Open|Closed|CH-1007|Arjun Singh|Not Started|CH-1005|Arjun Singh|Started", screen(other).replaceAll("\\|[0-9:]+, [0-9]+ \\w+", ""));
        tab(other, 1);
        // This user's Closed tab is empty, so the empty-state text shows.
        assertTrue(screen(other).endsWith("No challans"));
    }

    @Test
    public void findsAChallanByItsQRCodeFromTheListAndTheFinder() {
        ChallansListActivity list = openList("5");
        scan(list, UserInformation.encodeToBase64("CH-9999"));
        // An unknown code gives a single alert with only OK; answer returns its text before
        // clicking.
        assertEquals("No challan found for this QR code\nOK", answer(YES));

        // The challan finder is the third tile, index 2, of the reports grid.
        Activity reports = open(home("5"), R.id.reportsBtn);
        waitFor(() -> screen(reports).endsWith("Challan Report|Attendance Report|Search Challans"));
        ((GridView) reports.findViewById(R.id.gridview)).getChildAt(2).findViewById(R.id.cl).performClick();
        Activity finder = followStarted(reports);
        scan(finder, UserInformation.encodeToBase64("CH-1008"));
        ChallanViewMain view = opened(finder);
        // A challan reached by scanning allows actions, unlike one opened from the list.
        assertTrue(view.allowActionsOnChallan);
        shows(view, "CH-1008|Ticket ID: |TKT-5008|Status|Not Started|", "Allocated to|Bala Kumar|", "|Start Challan");
    }

    @Test
    public void showsAChallansDetailAndRefusesActionsWithoutAScan() {
        ChallansListActivity list = openList("5");
        tab(list, 1);
        // Row 2 of the Closed tab is CH-1003, which is delivered.
        list.recycler.getChildAt(2).performClick();
        ChallanViewMain view = opened(list);
        shows(view, "CH-1003|Ticket ID: |TKT-5003|Status|Delivered|", "|Sion, Mumbai|", "|Lata Iyer|", "|Priya Menon|", "\n\nDharavi, Mumbai|Ended|",
                "\n\nSion, Mumbai|Delivered to (tap to call)|Lata Iyer|", "|Received at the front desk");
        assertEquals(context.getColor(R.color.Stage_2), view.status.getCurrentTextColor());
        // Tapping the location opens a maps URL with the coordinates at four decimals; tapping the
        // contact opens the dialer with a tel: URI.
        view.locationView.performClick();
        assertEquals("https://maps.google.com/?q=19.0390,72.8619", shadowOf(view).getNextStartedActivity().getDataString());
        view.contactPersonView.performClick();
        assertEquals("tel:9810000003", shadowOf(view).getNextStartedActivity().getDataString());

        tab(list, 0);
        screen(list);
        list.recycler.getChildAt(0).performClick();
        opened(list).actionBtn.performClick();
        // This challan was opened by tapping a row rather than by scanning, so the action button
        // refuses.
        assertTrue(answer(YES).startsWith("Cannot take actions on this Challan"));
    }

    @Test
    public void startsAChallanAndTheListShowsItStarted() {
        ChallansListActivity list = openList("5");
        scan(list, UserInformation.encodeToBase64("CH-1001"));
        ChallanViewMain view = opened(list);
        // A fix close to the delivery point; the second alert reports it as 15.27 m away.
        fixAt(19.0727, 72.8796);
        view.actionBtn.performClick();
        assertTrue(answer(YES).contains("start this challan"));
        assertTrue(answer(YES).contains("which is 15.27 m from delivery location"));
        assertEquals("Challan CH-1001 started\nOK", answer(YES));
        // After the reload, the start coordinates show and the button has changed to End Challan.
        shows(loaded(view), "|Status|Started|", "19.0727,72.8796|Ended|--|End Challan");
        // The list reloads when the challan view's result comes back, so CH-1001 no longer reads
        // Not Started.
        returnTo(list, view, new Intent(list, ChallanViewMain.class));
        waitFor(() -> screen(list).contains("CH-1001|Bala Kumar|") && !screen(list).contains("Not Started"));
    }

    @Test
    public void endsDeliveredOnlyInRangeAndWithTheReceiversOtp() throws Exception {
        // The end flow starts close to the delivery point.
        ChallanViewMain view = endAt(19.0760, 72.8777);
        // YES to the delivery-status question picks Delivered.
        answer(YES);
        // The fix moves away before the distance check, so Delivered is refused.
        fixAt(19.0661, 72.8680);
        assertTrue(answer(YES).startsWith("Delivered Status cannot be marked"));
        answer(YES);
        answer(YES);
        // peek leaves the intent queued, so followStarted can still take it, and returnTo later
        // needs it as the request.
        Intent request = shadowOf(view).peekNextStartedActivity();
        ChallanActionDialog action = followStarted(view);
        assertEquals("End Challan|Delivered To|Farhan Ali|Contact Number (10 digits)|9810000002|Remarks|Send OTP", screen(action));
        action.verifyBtn.performClick();
        assertTrue(answer(YES).startsWith("Are you sure you want to send OTP to 9810000002?"));
        waitFor(() -> action.otpDialog != null);
        TextView otp = action.otpDialog.findViewById(R.id.otp);
        // Reads the newest OTP so a wrong code can be typed first, one certain to differ from it.
        String code = backend.query("SELECT OTP FROM challan_otps ORDER BY OtpID DESC").get(0).get("OTP");
        // Typing alone triggers the check: the dialog shows Incorrect OTP and the action screen
        // stays open.
        otp.setText(code.equals("1111") ? "2222" : "1111");
        assertTrue(dialogText(action.otpDialog).contains("Incorrect OTP"));
        assertFalse(action.isFinishing());
        // The right code finishes the action screen with the result that returnTo hands back.
        otp.setText(code);
        returnTo(view, action, request);
        assertEquals("Challan CH-1002 marked Delivered\nOK", answer(YES));
        shows(loaded(view), "|Status|Delivered|", "Delivered to (tap to call)|Farhan Ali");
    }

    /** Picks the reason "Other" in the list selector the action screen opens. */
    static void pickOtherReason(ChallanActionDialog action) {
        // Tapping the reason field opens HexListSelector; its reply is a copy of row 3 of the
        // reasons list, taken as the pick.
        action.reason.valuetxt.performClick();
        Intent selector = shadowOf(action).getNextStartedActivity();
        assertEquals(HexListSelector.class.getName(), selector.getComponent().getClassName());
        shadowOf(action).receiveResult(selector, Activity.RESULT_OK, new Intent().putExtra("data", action.reasonsList.copyRowToBlank(3)));
    }

    @Test
    public void endsUndeliveredWithAReasonAndRequiredRemarks() {
        ChallanViewMain view = endAt(19.0661, 72.8680);
        answer(NO);
        Intent request = shadowOf(view).peekNextStartedActivity();
        ChallanActionDialog action = followStarted(view);
        pickOtherReason(action);
        // The Other reason needs remarks, so without them the screen stays open.
        action.verifyBtn.performClick();
        assertFalse(action.isFinishing());
        action.remarks.valuetxt.setText("Gate locked");
        action.verifyBtn.performClick();
        returnTo(view, action, request);
        assertEquals("Challan CH-1002 marked Un-Delivered\nOK", answer(YES));
        shows(loaded(view), "|Status|Un-Delivered|", "|Other - Gate locked");
    }

    @Test
    public void aLateRefreshReplyKeepsToItsOwnTab() throws Exception {
        ChallansListActivity list = openList("5");
        tab(list, 1);
        tab(list, 0);
        // Counts the server_calls rows for Open-list requests (Mode '0') before the refresh.
        String openAsked = "SELECT COUNT(*) FROM server_calls WHERE Query LIKE '%GetList%@Mode=''0''%'", before = db(openAsked);
        list.getChallanList(false, true); // what pulling to refresh calls
        for (long end = System.currentTimeMillis() + 20000; before.equals(db(openAsked)); Thread.sleep(20))
            assertTrue(System.currentTimeMillis() < end); // the Open list is asked for again; its reply is handled only after the switch
        // The tab switches to Closed before the Open reply is handled. The screen must then show
        // closed CH-1005 and not open CH-1001.
        tab(list, 1);
        String text = screen(list);
        assertTrue(text, text.contains("CH-1005") && !text.contains("CH-1001"));
    }

    @Test
    public void sendsTheReceiversNameForTheOtpAsTyped() {
        ChallanViewMain view = endAt(19.0661, 72.8680);
        answer(YES);
        ChallanActionDialog action = followStarted(view);
        // The name is typed with an ampersand, which must reach the OTP row exactly as typed.
        action.deliveredTo.valuetxt.setText("Farhan & Sons");
        action.verifyBtn.performClick();
        answer(YES);
        waitFor(() -> action.otpDialog != null);
        assertEquals("Farhan & Sons", db("SELECT DeliveredTo FROM challan_otps ORDER BY OtpID DESC"));
    }

    @Test
    public void showsTheServersErrorWhenEndingFails() {
        ChallanViewMain view = endAt(19.0661, 72.8680);
        answer(NO);
        Intent request = shadowOf(view).peekNextStartedActivity();
        ChallanActionDialog action = followStarted(view);
        pickOtherReason(action);
        action.remarks.valuetxt.setText("x".repeat(1000)); // longer than the server keeps: it answers an SQL error
        action.verifyBtn.performClick();
        returnTo(view, action, request);
        assertTrue(answer(YES).startsWith("An error occured, please try again!"));
        // A failed end leaves the challan screen's result set to cancelled.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(view).getResultCode());
    }

    @Test
    public void handsOverAChallanAndRetriesTheHandoverLocation() throws Exception {
        ChallansListActivity list = openList("5");
        scan(list, UserInformation.encodeToBase64("CH-1002"));
        ChallanViewMain view = opened(list);
        // There is no fix at first, so the location step of the handover fails.
        fixAt(Double.NaN, 0);
        view.handoverBtn.performClick();
        // Waits until the handover request is no longer pending and loading has ended.
        waitFor(() -> !view.openHandover && !view.refresh.isRefreshing());
        // Advancing the main looper by 21 seconds runs the delayed work that reports the missing
        // fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        fixAt(19.0661, 72.8680);
        // OK on the no-fix error, then Retry on the place: both must retry the handover, not the end flow
        assertTrue(answer(YES).contains("An error occured, please try again!"));
        // The place alert's Retry is its negative button.
        answer(NO);
        answer(YES);
        Intent request = shadowOf(view).peekNextStartedActivity();
        QRCode_Display_Dialog qr = followStarted(view);
        // The drawn bitmap is read back and decoded with ZXing's reader, the way another phone's
        // scanner would read it.
        Bitmap bitmap = ((BitmapDrawable) qr.qrcode.getDrawable()).getBitmap();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        String scanned = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();

        // User 6 scans the code and sees CH-1002, still Started and now allocated to them.
        ChallansListActivity other = openList("6");
        scan(other, scanned);
        shows(opened(other), "CH-1002|Ticket ID: |TKT-5002|Status|Started|", "|Allocated to|Arjun Singh|");

        // UserID is a shared setting, so it is set back to 5 before the first screen continues.
        UserInformation.setUserID(context, "5");
        qr.done.performClick();
        returnTo(view, qr, request);
        // Once the display closes with RESULT_OK, the challan view reloads and shows the handover
        // and who received it.
        shows(loaded(view), "|Status|Handed-Over|", "|Handed over to|Arjun Singh");
    }
}
