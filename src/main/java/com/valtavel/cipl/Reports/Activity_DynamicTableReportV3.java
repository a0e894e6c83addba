/*
 * Shows a server-built report in a WebView and exports it to an Excel file. The report row in the
 * launching intent supplies a title and a SQL template; getQuery fills its <FILTERS> and <USERID>
 * placeholders, and the result is posted with the database name to a web report page. The same
 * template, with a filter-data flag appended, also goes through ApiService. Its multi-result
 * callback stores metadata and, once, builds default filter values, which FilterActivity edits and
 * returns through onActivityResult, each change reloading the page. The filters, initFilters,
 * metaData and fetchTime fields link these paths, and filters stays null until the filter reply
 * arrives, so earlier queries use "-1".
 */
package com.valtavel.cipl.Reports;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valtavel.cipl.Filters.FilterActivity;
import com.valtavel.cipl.R;
import com.valtavel.cipl.Services.ApiService;
import com.valtavel.cipl.UserInformation;
import com.valtavel.hextools.Api.ColumnWiseResultHashMap;
import com.valtavel.hextools.Api.ResultColumn;
import com.valtavel.hextools.Api.SQLQueryResult;
import com.valtavel.hextools.DateUtils.DateUtils;
import com.valtavel.hextools.Information.Information;
import com.valtavel.hextools.Widgets.HexAlertDialog;
import com.valtavel.hextools.Widgets.HexProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import ru.nikartm.support.ImageBadgeView;

public class Activity_DynamicTableReportV3 extends AppCompatActivity implements ApiService.Listener {
    /**
     * reportDetails is read only at row 0, for Description and SourceQuery; metaData holds the
     * "MetaData" result set, which can supply the export file name.
     */
    ColumnWiseResultHashMap reportDetails, metaData;
    ApiService apiService;
    ImageButton excelBtn, backbtn, retryBtn;
    ImageBadgeView filterBtn;
    TextView title;
    HexProgressDialog progressDialog;
    /**
     * Each request code comes from Information.getUniqueID, so report data, filter screen and
     * permission results can be told apart in the callbacks.
     */
    int REQUEST_REPORT_DATA = Information.getUniqueID();
    int REQUEST_FILTERS = Information.getUniqueID();
    int REQUEST_STORAGE_PERMISSION = Information.getUniqueID();
    /**
     * rawFilters holds the server's filter definitions, initFilters the defaults built once from
     * them, and filters the current selection used by every query; filters stays null until the
     * first filter reply.
     */
    ColumnWiseResultHashMap rawFilters, initFilters, filters;
    WebView webView, downloadView;
    /**
     * Set each time the page is posted and used to time-stamp the export file name; it is -1
     * before the first load.
     */
    long fetchTime = -1;
    ProgressBar progress;
    /**
     * Set by onReceivedError and cleared at page start, so onPageFinished leaves a failed page
     * hidden.
     */
    boolean isError = false;
    AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity__dynamic_table_report_v3);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
        progressDialog = new HexProgressDialog(this);
        apiService = new ApiService(this, this);
        // Without the report row there is no query or title to work with, so the screen closes at
        // once.
        reportDetails = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("data");

        if (reportDetails == null) {
            Toast.makeText(getApplicationContext(), "Error Occured", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        webView = findViewById(R.id.webview);
        downloadView = findViewById(R.id.downloadView);
        excelBtn = findViewById(R.id.excelExport);
        filterBtn = findViewById(R.id.filterbtn);
        title = findViewById(R.id.title);
        backbtn = findViewById(R.id.backbtn);
        progress = findViewById(R.id.progress);
        retryBtn = findViewById(R.id.retrybtn);
        // The retry button appears only after a failed page load.
        retryBtn.setVisibility(View.GONE);
        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The same Description also forms the base of the exported file name.
        title.setText(reportDetails.getColumnValue("Description", 0));
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebView();
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    WebResourceRequest request) {
                // Any link tapped in the report leaves this screen: the URL goes to the system
                // viewer, the activity finishes, and returning true stops the WebView from loading
                // it.
                final Uri uri = request.getUrl();
                Log.e("WebView", uri + " clicked");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                finish();
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                isError = false;

                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // onPageFinished can still run after onReceivedError for the same load, so the
                // flag keeps the failed page out of view.
                if (!isError) {
                    webView.setVisibility(View.VISIBLE);

                }
                progress.setVisibility(View.GONE);
                retryBtn.setVisibility(View.GONE);

            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // A failed load hides the page and shows retry, which posts the query again
                // through openWebView.
                progress.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);
                isError = true;
                retryBtn.setVisibility(View.VISIBLE);
                Toast.makeText(Activity_DynamicTableReportV3.this.getApplicationContext(), "Error Occured", Toast.LENGTH_SHORT).show();
                super.onReceivedError(view, request, error);
            }
        });
        // The page load and the filter request start together. The page is built with "-1" for
        // filters because filters is still null here.
        openWebView();
        getFilters();

        excelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExcelClick();
            }
        });
        filterBtn.setOnClickListener(v -> onFilterClick());

    }

    public void onFilterClick() {
        // filters stays null until onMultipleDBResult has turned the server's filter set into
        // defaults.
        if (filters == null) {
            Toast.makeText(getApplicationContext(), "Please wait!", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(this, FilterActivity.class);
            intent.putExtra("filters", filters);
            startActivityForResult(intent, REQUEST_FILTERS);
        }

    }

    /**
     * Builds the default filter set only once from rawFilters, one ResultColumn per row. Its ID is
     * FilterName, its secondary ID is FilterType, and its values come from DefVal according to
     * that type. Dates are stored as epoch milliseconds in string form. Checkbox types keep DefVal
     * followed by the raw Values list. Due date keeps DefVal unchanged. Every call, including the
     * clear-filter path, resets filters from the defaults and refreshes the badge.
     */
    public void initFilters() {

        if (initFilters == null) {
            initFilters = new ColumnWiseResultHashMap();
            for (int i = 0; i < rawFilters.getRowCount(); i++) {
                try {
                    ResultColumn resultColumn = new ResultColumn().setColumnID(rawFilters.getColumnValue("FilterName", i));
                    resultColumn.setSecColumnID(rawFilters.getColumnValue("FilterType", i));
                    if (resultColumn.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_DATE_RANGE)) {
                        // DefVal for a date range holds two comma-separated date-times, giving the
                        // from value and then the to value. Without a comma, index [1] throws and
                        // the catch skips that filter with a toast.
                        Date from = DateUtils.getDateFromDateTime(rawFilters.getColumnValue("DefVal", i).split(",")[0]);
                        Date to = DateUtils.getDateFromDateTime(rawFilters.getColumnValue("DefVal", i).split(",")[1]);
                        resultColumn.addValueToArray(from.getTime() + "");
                        resultColumn.addValueToArray(to.getTime() + "");
                    } else if (resultColumn.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_DATE)) {
                        Date date = DateUtils.getDateFromDateTime(rawFilters.getColumnValue("DefVal", i));
                        resultColumn.addValueToArray(date.getTime() + "");
                    } else if (resultColumn.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_CHECKBOX_SINGLE) || resultColumn.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_CHECKBOX_MULTIPLE)) {

                        resultColumn.addValueToArray(rawFilters.getColumnValue("DefVal", i));
                        resultColumn.addValueToArray(rawFilters.getColumnValue("Values", i));
                    } else if (resultColumn.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_MONTH_YEAR)) {
                        Date date = DateUtils.getDateFromDateTime(rawFilters.getColumnValue("DefVal", i));
                        resultColumn.addValueToArray(date.getTime() + "");
                    } else if (resultColumn.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_DUE_DATE)) {
                        resultColumn.addValueToArray(rawFilters.getColumnValue("DefVal", i));
                    }
                    // A row whose type matches no branch is still added, but with no values.
                    initFilters.addResultColumn(resultColumn);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Error in filter " + rawFilters.getColumnValue("FilterName", i), Toast.LENGTH_SHORT).show();
                }
            }
        }
        // Clearing filters in FilterActivity comes back here, so filters is rebuilt from the
        // stored defaults rather than from the server.
        filters = initFilters.getCopy();
        FilterActivity.setBadgeCount(this, filterBtn, filters);


    }

    /**
     * Two paths: if UserInformation records an earlier denial, a dialog offers the app settings;
     * otherwise the system permission prompt is shown. Any earlier dialog is dismissed first so
     * only one is on screen.
     */
    public void requestStoragePermission() {
        if (UserInformation.getStoragePermissionDeniedOnce(getApplicationContext())) {

            if (alertDialog != null) {
                alertDialog.dismiss();
            }
            // the permission was denied before, so point the user to the app settings
            alertDialog = new HexAlertDialog().getBuilder(this).setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Settings is opened with REQUEST_STORAGE_PERMISSION, so returning lands in
                    // onActivityResult, which repeats the export click and checks the permission
                    // again.
                    UserInformation.openAppSettings(Activity_DynamicTableReportV3.this, REQUEST_STORAGE_PERMISSION);
                }
            }).create();
            alertDialog.setMessage("To save this allow Delivery Tracker access to your device's storage, Tap Settings > Permissions and turn Camera on and \"Files and media\" on.");
            alertDialog.setCancelable(false);
            alertDialog.show();


        } else {


            // Runtime permission requests only exist from API 23 (M); on older versions the
            // permission is granted at install time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
            }


        }
    }

    /**
     * From API 23 the export starts only when READ_EXTERNAL_STORAGE is granted, otherwise the
     * permission path runs; older versions download straight away.
     */
    public void onExcelClick() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestStoragePermission();
            } else {
                downloadFile();
            }


        } else {
            downloadFile();
        }
    }

    /**
     * Posts the filled query to the download endpoint in the hidden downloadView. Any download the
     * response starts is handed to DownloadManager, which saves it in the public Downloads folder
     * under a name guessed from the URL, content disposition and MIME type.
     */
    public void downloadFileV2() {
        final String query = getQuery();

        downloadView.getSettings().setJavaScriptEnabled(true);
        downloadView.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        downloadView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        downloadView.getSettings().setDatabaseEnabled(true);
        downloadView.getSettings().setDomStorageEnabled(true);

        downloadView.getSettings().setUseWideViewPort(true);

        downloadView.getSettings().setLoadWithOverviewMode(true);

        downloadView.getSettings().setPluginState(WebSettings.PluginState.ON);
        downloadView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {


                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                request.setMimeType(mimetype);
                // DownloadManager makes its own request outside the WebView, so the WebView's
                // cookies and user agent are passed on to keep the same server session.
                String cookies = CookieManager.getInstance().getCookie(url);
                request.addRequestHeader("cookie", cookies);
                request.addRequestHeader("User-Agent", userAgent);
                request.setDescription("Downloading file...");
                request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                dm.enqueue(request);
                Toast.makeText(getApplicationContext(), "Downloading File", //To notify the Client that the file is being downloaded
                        Toast.LENGTH_LONG).show();


            }
        });
        String url = Information.getApiPath(getApplicationContext()) + "WebReport/DownloadReportApi.php";

        try {
            // The body is form-encoded, and both values are URL-encoded as UTF-8 so characters
            // such as & or = in the SQL cannot split the fields. Java guarantees UTF-8 support, so
            // the catch is not reached.
            String postdata = "Db=" + URLEncoder.encode(Information.getDB(getApplicationContext()), "UTF-8") + "&query=" + URLEncoder.encode(query, "UTF-8");


            downloadView.postUrl(url, postdata.getBytes());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


    }

    /**
     * Copies the stream at url into the file saveTo through a channel transfer; a count of
     * Long.MAX_VALUE means "until the stream ends". All three resources are closed by
     * try-with-resources, and IOExceptions reach the caller.
     */
    public void downloadFile(final URL url, final String saveTo) throws IOException {
        try (InputStream in = url.openStream();
             ReadableByteChannel rbc = Channels.newChannel(in);
             FileOutputStream fos = new FileOutputStream(saveTo)) {
            fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
        }

    }

    /**
     * Shows a progress dialog and does the request and file writing on a new thread. Dialog and
     * toast work goes back to the UI thread through runOnUiThread.
     */
    public void downloadFile() {
        progressDialog.setMessage("Downloading file...");
        progressDialog.show();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String url = Information.getApiPath(getApplicationContext()) + "WebReport/DownloadReportApi.php";
                boolean isDownloaded = false;
                // Spaces become underscores and the time of the last page load is appended, so a
                // Description of "Sales Report" becomes Sales_Report followed by _yyyyMMdd_HHmm
                // for that moment.
                String fileName = reportDetails.getColumnValue("Description", 0).replaceAll(" ", "_") + new SimpleDateFormat("_yyyyMMdd_HHmm").format(new Date(fetchTime));
                // A name from the MetaData result replaces the built name; ".xlsx" is appended in
                // both cases.
                if (metaData != null) {
                    if (metaData.getColumn("FileName") != null) {
                        fileName = metaData.getColumnValue("Filename", 0);
                    }
                }
                fileName += ".xlsx";
                // Files go to DeliveryTracker/Reports under the public Documents folder, which is
                // created if missing.
                String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
                File dir = new File(path, "DeliveryTracker/Reports");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                final File file = new File(dir, fileName);
                try {
                    file.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ResponseBody responseBody = null;
                BufferedSink bufferedSink = null;
                try {
                    // The query is built from the current filters, so the export matches what the
                    // page shows. It is sent as a multipart form with the database name.
                    MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("Db", Information.getDB(getApplicationContext())).addFormDataPart("query", getQuery()).build();
                    Request request = new Request.Builder().url(url).post(body).build();

                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    // A 20-second connect and 50-second read limit; with retries off, a failed
                    // connection fails the export at once.
                    builder.connectTimeout(20, TimeUnit.SECONDS);
                    builder.readTimeout(50, TimeUnit.SECONDS);
                    builder.retryOnConnectionFailure(false);
                    Response response = builder.build().newCall(request).execute();
                    responseBody = response.body();
                    // A non-2xx reply goes to the catch, so isDownloaded stays false and the user
                    // sees the error toast.
                    if (!response.isSuccessful()) {
                        // an error page (server or query failure) is not the report
                        throw new IOException("Export failed: HTTP " + response.code());
                    }

                    long fileSize = responseBody.contentLength();
                    long totalDownloaded = 0;

                    BufferedSource bufferedSource = responseBody.source();
                    bufferedSink = Okio.buffer(Okio.sink(file));
                    long read;
                    // Each read moves up to 2048 bytes from the response into the sink's buffer
                    // and adds to the running total. The loop ends when the source returns -1 at
                    // end of stream, and flush then writes the buffered bytes to the file.
                    while ((read = bufferedSource.read(bufferedSink.buffer(), 2048)) != -1) {
                        totalDownloaded += read;
                        final long percent = 100 * totalDownloaded / fileSize;
                    }
                    bufferedSink.writeAll(bufferedSource);
                    bufferedSink.flush();
                    bufferedSink.close();
                    // isDownloaded becomes true only after the whole body has been written and
                    // flushed without an exception.
                    isDownloaded = true;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            progressDialog.dismiss();

                        }
                    });
                } catch (Exception e) {

                    e.printStackTrace();
                } finally {
                    // The response body and the file sink are closed on every path, including
                    // after an exception part way through.
                    if (responseBody != null) responseBody.close();
                    try {
                        if (bufferedSink != null) bufferedSink.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Copied into an effectively final local so the Runnable below can read it.
                boolean finalIsDownloaded = isDownloaded;


                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is dismissed here for both success and failure.
                        progressDialog.dismiss();

                        if (finalIsDownloaded) {
                            AlertDialog alertDialog = new HexAlertDialog().getBuilder(Activity_DynamicTableReportV3.this).
                                    setPositiveButton("Open File", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // The file is offered to any viewer of the Excel MIME
                                            // type; if none is installed, a toast replaces the
                                            // crash that ActivityNotFoundException would cause.
                                            Uri fileUri = Uri.fromFile(file);
                                            Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
                                            openFileIntent.setDataAndType(fileUri, "application/vnd.ms-excel");
                                            openFileIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            openFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            try {
                                                startActivity(openFileIntent);
                                            } catch (ActivityNotFoundException e) {
                                                Toast.makeText(Activity_DynamicTableReportV3.this, "No Application available to viewExcel", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                            ).setNegativeButton("OK", null).create();
                            alertDialog.setMessage(Html.fromHtml("Excel file has been exported in <br>" + "<b>" + file.getPath() + "</b>"));
                            alertDialog.show();
                        } else {
                            Toast.makeText(getApplicationContext(), "Error Occured", Toast.LENGTH_SHORT).show();
                        }

                    }
                });
            }
        });
        t.start();
    }

    /**
     * From the filter screen, RESULT_OK takes the returned selection and RESULT_CLEAR_FILTER
     * restores the defaults; both reload the page, and any other result changes nothing. Returning
     * from settings repeats the export click.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FILTERS) {
            if (resultCode == Activity.RESULT_OK) {
                // With RESULT_OK the returned intent is expected to carry a "filters" extra.
                filters = (ColumnWiseResultHashMap) data.getSerializableExtra("filters");
                FilterActivity.setBadgeCount(this, filterBtn, filters);
                openWebView();
            } else if (resultCode == FilterActivity.RESULT_CLEAR_FILTER) {
                initFilters();
                openWebView();
            }
        } else if (requestCode == REQUEST_STORAGE_PERMISSION) {
            excelBtn.callOnClick();
        }
    }

    public void getFilters() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String filterString = "-1";
                if (filters == null) {
                    filterString = "-1";
                } else {
                    filterString = getFilterString();
                }

                String sql = reportDetails.getColumnValue("SourceQuery", 0).replaceAll("(?i)<FILTERS>", filterString).replaceAll("(?i)<USERID>", UserInformation.getUserID(getApplicationContext()));
                // only the filter definitions are requested here
                sql = sql + ",@OnlyFilterData='1'";
                apiService.getApi().execSql(sql, REQUEST_REPORT_DATA, "", "");
            }
        });
        t.start();
    }

    /**
     * Joins one value per filter, in the order of filters.getValues(). Date types are turned back
     * from epoch milliseconds into date-time strings, and checkbox and due-date types give their
     * first value. For example, a date filter followed by a checkbox filter with value A gives the
     * date-time, the separator, then A.
     */
    public String getFilterString() {
        String filterString = "";

        for (ResultColumn column : filters.getValues()) {
            if (filterString.length() != 0) {
                // The result is used as a replaceAll replacement, where $ would start a group
                // reference, so the backslashes make the query receive the literal separator
                // $#12$$.
                filterString += "\\$#12\\$\\$";
            }
            if (column.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_DATE_RANGE)) {
                Date fromDate = new Date(Long.parseLong(column.getValues().get(0)));
                Date toDate = new Date(Long.parseLong(column.getValues().get(1)));
                filterString += (DateUtils.getDateTimeFromDate(fromDate)) + "," + (DateUtils.getDateTimeFromDate(toDate));
            } else if (column.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_DATE)) {
                Date date = new Date(Long.parseLong(column.getValues().get(0)));
                filterString += (DateUtils.getDateTimeFromDate(date));
            } else if (column.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_CHECKBOX_SINGLE) || column.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_CHECKBOX_MULTIPLE) || column.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_DUE_DATE)) {
                filterString += (column.getValues().get(0));
            } else if (column.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_MONTH_YEAR)) {
                Date date = new Date(Long.parseLong(column.getValues().get(0)));
                filterString += (DateUtils.getDateTimeFromDate(date));
            }
        }
        return filterString;
    }

    /**
     * (?i) makes both placeholder matches case-insensitive, and replaceAll fills every occurrence.
     * Without filters, <FILTERS> becomes "-1".
     */
    public String getQuery() {
        String filterString = "-1";
        if (filters == null) {
            filterString = "-1";
        } else {
            filterString = getFilterString();
        }

        return reportDetails.getColumnValue("SourceQuery", 0).replaceAll("(?i)<FILTERS>", filterString).replaceAll("(?i)<USERID>", UserInformation.getUserID(getApplicationContext()));
    }

    public void openWebView() {

        // This load time is the one stamped on the exported file name.
        fetchTime = System.currentTimeMillis();
        final String query = getQuery();

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Page console output goes to the log; returning true marks each message as handled.
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d("WebView",consoleMessage.message());
                return true;
            }
        });

        // The page is served by WebReportApi.php; the export uses DownloadReportApi.php with the
        // same Db and query fields.
        String url = Information.getApiPath(getApplicationContext()) + "WebReport/WebReportApi.php";

        try {
            String postdata = "Db=" + URLEncoder.encode(Information.getDB(getApplicationContext()), "UTF-8") + "&query=" + URLEncoder.encode(query, "UTF-8");
            webView.postUrl(url, postdata.getBytes());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Left empty; this screen acts only on onMultipleDBResult.
     */
    @Override
    public void OnDBResult(ColumnWiseResultHashMap result, int requestCode, SQLQueryResult queryResult, String MSG, String module) {

    }

    /**
     * An error code of 0 means success. metaData is replaced on each success, but defaults are
     * built only while initFilters is null, so a later reply cannot overwrite filters the user has
     * chosen. UI changes and the rawFilters assignment run through runOnUiThread.
     */
    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> allResults, int requestCode, SQLQueryResult queryResult, String MSG, String module) {

        if (requestCode == REQUEST_REPORT_DATA) {
            if (queryResult.getErrorCode().get() == 0) {

                metaData = allResults.get("MetaData");
                if (initFilters == null) {

                    // With no Filters set the filter button keeps its layout visibility, and
                    // filters stays null, so taps on it only show "Please wait!".
                    if (allResults.get("Filters") != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                filterBtn.setVisibility(View.VISIBLE);
                                rawFilters = allResults.get("Filters");
                                initFilters();
                            }
                        });
                    }

                }
            } else {

                // On failure a dialog that cannot be dismissed offers Retry, which sends the
                // filter request again, or Close, which ends the screen.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new HexAlertDialog().getBuilder(Activity_DynamicTableReportV3.this).setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                getFilters();
                            }
                        }).setNegativeButton("Close", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {

                                finish();
                            }
                        }).setCancelable(false).setMessage("An error occured,Please retry").create().show();
                    }
                });
            }


        }
    }


    /**
     * A WebView client that returns true for every URL, so a WebView using it never loads a link
     * itself.
     */
    public class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return true;
        }
    }
}
