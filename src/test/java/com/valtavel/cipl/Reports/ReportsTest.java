/*
 * Exercises the reports screens against the backend. openReports signs a user in and opens the
 * tile grid, and openPendingChallans opens one dynamic report. PostingWebView captures the
 * report's WebView post, so the test can read the procedure call it carries and replay the same
 * post over HTTP with page. Filters are set in the FilterActivity the report starts for a result,
 * and closeFilters hands its result back by hand before the posted query and the badge are
 * checked. Excel export is compared cell by cell with the backend's rows, and challan search is
 * checked too.
 */
package com.valtavel.cipl.Reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.valtavel.backend.Procedures;
import com.valtavel.cipl.AppTestBase;
import com.valtavel.cipl.Challan.ChallanViewMain;
import com.valtavel.cipl.Filters.FilterActivity;
import com.valtavel.cipl.Main.MainActivity;
import com.valtavel.cipl.R;
import com.valtavel.cipl.UserInformation;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** Reports from the home screen: the menu, a dynamic report with its filters, Excel export, challan search. */
@Config(shadows = ReportsTest.PostingWebView.class)
public class ReportsTest extends AppTestBase {

    /** Robolectric's WebView drops postUrl: keep what the app posts. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Only the latest post is kept; each postUrl call overwrites both fields.
         */
        String url, data;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            this.url = url;
            // The post body is decoded with the platform default charset; it is a form-encoded
            // string whose query parameter postedQuery reads.
            data = new String(postData);
        }
    }

    /** Signs the user in, opens Reports from the home screen and waits for the tiles. */
    GridView openReports(String userId) {
        // The ID is appended to "90000000", so a two-digit ID gives ten digits; a one-digit ID
        // such as "4" gives nine, 900000004.
        UserInformation.setPhoneNumber(context, "90000000" + userId);
        UserInformation.setUserID(context, userId);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.reportsBtn).performClick();
        // The grid fills after a backend reply, and a set adapter is taken as the sign that the
        // tiles are ready.
        GridView grid = followStarted(main).findViewById(R.id.gridview);
        waitFor(() -> grid.getAdapter() != null);
        return grid;
    }

    static List<String> tiles(GridView grid) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            titles.addAll(texts(grid.getAdapter().getView(i, null, grid)));
        return titles;
    }

    static <T extends Activity> T openTile(GridView grid, String title) {
        // The title's index in the flattened list equals the adapter position only while every
        // tile yields exactly one text.
        int i = tiles(grid).indexOf(title);
        // The click goes to the cl view inside the tile rather than to the grid item itself.
        grid.getAdapter().getView(i, null, grid).findViewById(R.id.cl).performClick();
        return followStarted((Activity) grid.getContext());
    }

    Activity_DynamicTableReportV3 openPendingChallans() {
        Activity_DynamicTableReportV3 report = openTile(openReports("4"), "Pending Challans");
        // Waits for both the visible filter button and a positive badge, so the report has counted
        // its filters before any test reads the badge or the posted query.
        waitFor(() -> report.findViewById(R.id.filterbtn).getVisibility() == View.VISIBLE && badge(report) > 0);
        return report;
    }

    static PostingWebView web(Activity activity) {
        return Shadow.extract(activity.findViewById(R.id.webview));
    }

    /** The query the report screen posted last. */
    static String postedQuery(Activity activity) throws Exception {
        // Takes the text after "&query=" and URL-decodes it; for example "a=1&query=X%20Y" gives
        // "X Y".
        return URLDecoder.decode(web(activity).data.split("&query=")[1], "UTF-8");
    }

    static int badge(Activity report) {
        // badgeValue is read by reflection using the field name, so renaming that field breaks
        // these tests.
        return ReflectionHelpers.getField(report.findViewById(R.id.filterbtn), "badgeValue");
    }

    /** What the backend answers to the report screen's post. */
    static String page(Activity activity) throws Exception {
        // Replays the WebView's captured post as an ordinary form POST to the same URL, so the
        // test gets the HTML the report page would have shown.
        HttpURLConnection c = (HttpURLConnection) new URL(web(activity).url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(web(activity).data.getBytes());
        }
        // The whole reply is read as UTF-8; HttpURLConnection throws from getInputStream on an
        // error status, so a failing query fails the test here.
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    /** A picked day as the filter string carries it. */
    static String day(Calendar c) {
        // The day part comes from the Calendar in yyyy-MM-dd form, and the time is always the
        // fixed " 00:00:00".
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()) + " 00:00:00";
    }

    @Test
    public void reportsMenuShowsOneTilePerVisibleReport() {
        // User 5 sees exactly these three tiles, in this order.
        assertEquals(List.of("Challan Report", "Attendance Report", "Search Challans"), tiles(openReports("5")));
    }

    @Test
    public void dynamicReportPostsItsQueryAndShowsTheRows() throws Exception {
        Activity_DynamicTableReportV3 report = openPendingChallans();
        assertEquals(backend.getApiPath() + "WebReport/WebReportApi.php", web(report).url);
        // With no filter touched, the call carries user ID '4' and '-1' for Filters.
        assertEquals("CIPL_Proc_Report_PendingChallans @UserID='4',@Filters='-1'", postedQuery(report));
        String page = page(report);
        // CH-1003 being absent shows that the page lists only pending challans.
        assertTrue(page.contains("<td>CH-1009</td>") && !page.contains("CH-1003")); // pending only
    }

    /**
     * Kept between openFilters and closeFilters because receiveResult needs the same intent the
     * report started.
     */
    Intent filterIntent;

    FilterActivity openFilters(Activity report) {
        report.findViewById(R.id.filterbtn).performClick();
        filterIntent = shadowOf(report).getNextStartedActivityForResult().intent;
        // The FilterActivity is built from that intent, so it receives whatever extras the report
        // put into it.
        return Robolectric.buildActivity(FilterActivity.class, filterIntent).setup().get();
    }

    /** Clicks submit or clear and hands the filter screen's result back to the report. */
    void closeFilters(Activity report, FilterActivity filters, int button) {
        filters.findViewById(button).performClick();
        // Delivers the filter screen's result code and intent to the report as the system would,
        // and idle then lets the report post its new query.
        shadowOf(report).receiveResult(filterIntent, shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());
        idle();
    }

    /** Selects filter row i and returns the view of its editor. */
    static View row(FilterActivity filters, int i) {
        RecyclerView list = filters.findViewById(R.id.list);
        // Clicking a row puts its editor into the frame fragment, and the fragment's view is read
        // after idle so the transaction has run.
        list.findViewHolderForAdapterPosition(i).itemView.performClick();
        idle();
        return filters.getSupportFragmentManager().findFragmentById(R.id.frame).getView();
    }

    static void check(View editor, String option) {
        ListView list = editor.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            CheckBox box = list.getAdapter().getView(i, null, list).findViewById(R.id.checkbox);
            // Each box comes from a view the adapter builds fresh and is clicked if its text
            // equals option, so every row with that label gets clicked.
            if (option.equals(box.getText().toString())) box.performClick();
        }
    }

    @Test
    public void filtersChangeSubmitAndClear() throws Exception {
        Activity_DynamicTableReportV3 report = openPendingChallans();
        // The backend's own default values are read so the cleared filter string can be compared
        // without the test working out those dates itself.
        Map<String, String> def = backend.query("SELECT Last30Days AS \"r\", Today AS \"d\", ThisMonth AS \"m\" FROM report_defaults").get(0);
        // With default filters the badge is 4; after the submit below it must reach 6, and after
        // clear it must return to 4.
        assertEquals(4, badge(report));

        FilterActivity filters = openFilters(report);
        Calendar today = Calendar.getInstance(), weekAgo = Calendar.getInstance(), nextMonth = Calendar.getInstance();
        weekAgo.add(Calendar.DAY_OF_MONTH, -7);
        // Setting the day to 1 before adding a month makes the result the first of next month, the
        // date row 4 is given.
        nextMonth.set(Calendar.DAY_OF_MONTH, 1);
        nextMonth.add(Calendar.MONTH, 1);
        ((DatePicker) row(filters, 0).findViewById(R.id.fromDate)).updateDate(weekAgo.get(Calendar.YEAR), weekAgo.get(Calendar.MONTH), weekAgo.get(Calendar.DAY_OF_MONTH));
        row(filters, 1); // As On: shown, kept at today
        check(row(filters, 2), "MUM01");
        check(row(filters, 3), "Not Started");
        ((DatePicker) row(filters, 4).findViewById(R.id.calendarView)).updateDate(nextMonth.get(Calendar.YEAR), nextMonth.get(Calendar.MONTH), 1);
        View due = row(filters, 5);
        // Due-in is switched on with 3 days, which becomes the last part, "3", of the filter
        // string.
        due.findViewById(R.id.dueincheckbox).performClick();
        ((EditText) due.findViewById(R.id.duedays)).setText("3");
        closeFilters(report, filters, R.id.submitbtn);

        // Parts are joined by Procedures.FILTER_SEPARATOR, while the range's two days share one
        // part joined by a comma: week-ago,today, then today, MUM01, Not Started, the first of
        // next month and 3.
        String sep = Procedures.FILTER_SEPARATOR;
        assertEquals("CIPL_Proc_Report_PendingChallans @UserID='4',@Filters='" + day(weekAgo) + "," + day(today) + sep + day(today)
                + sep + "MUM01" + sep + "Not Started" + sep + day(nextMonth) + sep + "3'", postedQuery(report));
        waitFor(() -> badge(report) == 6);
        String page = page(report);
        // With all six filters set, CH-1001 is the only one of these four challans left on the
        // page.
        assertTrue(page.contains("<td>CH-1001</td>") && !page.contains("CH-1002") && !page.contains("CH-1007") && !page.contains("CH-1009"));

        // Clear resets the range and dates to the backend defaults, the branch list to "All", and
        // the status and due-in to "-1".
        closeFilters(report, openFilters(report), R.id.clearfilter);
        assertEquals("CIPL_Proc_Report_PendingChallans @UserID='4',@Filters='" + def.get("r") + sep + def.get("d")
                + sep + "All" + sep + "-1" + sep + def.get("m") + sep + "-1'", postedQuery(report));
        waitFor(() -> badge(report) == 4);
    }

    @Test
    public void excelExportSavesTheReportRows() throws Exception {
        Activity_DynamicTableReportV3 report = openPendingChallans();
        // Storage permissions are granted so the export can write under the public Documents
        // folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        report.findViewById(R.id.excelExport).performClick();
        // The progress dialog must be showing right after the click, before the export finishes.
        assertTrue(ShadowDialog.getLatestDialog().isShowing() && dialogText(ShadowDialog.getLatestDialog()).contains("Downloading file..."));
        AlertDialog done = (AlertDialog) waitForDialog(ShadowDialog.getLatestDialog());

        // Exactly one file is expected, named from the report title plus an eight-digit and a
        // four-digit number.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "DeliveryTracker/Reports").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("Pending_Challans_\\d{8}_\\d{4}\\.xlsx") && dialogText(done).contains(saved[0].getPath()));
        // Expected rows come from running the same posted query straight on the backend, so the
        // sheet must match them.
        List<List<String>> rows = backend.call(postedQuery(report), null).sets.get(0).rows;
        try (XSSFWorkbook book = new XSSFWorkbook(saved[0])) {
            Sheet sheet = book.getSheetAt(0);
            // The header takes one extra physical row, so data row r sits at sheet row r+1, and a
            // null value must appear as an empty cell.
            assertEquals(rows.size() + 1, sheet.getPhysicalNumberOfRows());
            for (int r = 0; r < rows.size(); r++)
                for (int c = 0; c < rows.get(r).size(); c++)
                    assertEquals(rows.get(r).get(c) == null ? "" : rows.get(r).get(c), new DataFormatter().formatCellValue(sheet.getRow(r + 1).getCell(c)));
        }

        // The positive button opens the saved file with an ACTION_VIEW intent whose data path is
        // the file's path.
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent open = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(saved[0].getPath(), open.getData().getPath());
    }

    @Test
    public void excelExportTheServerFailsIsNotShownAsSaved() {
        Activity_DynamicTableReportV3 report = openPendingChallans();
        db("DROP VIEW report_defaults"); // the report's query now fails on the server, which answers 500
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        report.findViewById(R.id.excelExport).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // Waiting for the progress dialog to close and then finding it still the latest dialog
        // shows that no success dialog followed.
        waitFor(() -> !progress.isShowing());
        assertEquals("Error Occured", ShadowToast.getTextOfLatestToast());
        assertSame(progress, ShadowDialog.getLatestDialog()); // no "Excel file has been exported" dialog
    }

    @Test
    public void challanSearchRefusesEmptyListsResultsAndOpensARow() {
        ChallansFinderActivity finder = openTile(openReports("5"), "Search Challans");
        // Searching with an empty box is refused with a toast.
        finder.findViewById(R.id.searchBtn).performClick();
        assertEquals("Invalid search!", ShadowToast.getTextOfLatestToast());

        ((EditText) finder.findViewById(R.id.search)).setText("kurla");
        finder.findViewById(R.id.searchBtn).performClick();
        RecyclerView recycler = finder.findViewById(R.id.recycler);
        waitFor(() -> recycler.getAdapter() != null && recycler.getChildCount() > 0);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) shown.addAll(texts(recycler.getChildAt(i)));
        // "kurla" must match CH-1001 and CH-1002 but not CH-1003 in the backend data.
        assertTrue(shown.contains("CH-1001") && shown.contains("CH-1002") && !shown.contains("CH-1003"));

        // Tapping the first row opens ChallanViewMain with that row's ChallanID, "1" here.
        recycler.getChildAt(0).performClick();
        Intent open = shadowOf(finder).getNextStartedActivity();
        assertEquals(ChallanViewMain.class.getName(), open.getComponent().getClassName());
        assertEquals("1", open.getStringExtra("ChallanID"));
    }
}
