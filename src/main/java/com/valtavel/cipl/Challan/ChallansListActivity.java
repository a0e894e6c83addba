/*
 * Shows a refreshable list of challans for one employee, split by a flip tab into an open list
 * (mode "0", left tab) and a closed list (mode "1", right tab), and lets the user scan a QR code
 * to look up a challan. Lists are fetched by running a stored procedure through ApiService from a
 * background thread. OnDBResult receives every reply, caches it per tab in openChallanList or
 * closedChallanList, and passes the visible tab's list to showData, which builds or reuses a
 * BroadcastListAdapter. The shared leftSelected flag decides which mode is requested and whether a
 * reply is drawn or only cached. Tapping a row or finding a scanned challan opens ChallanViewMain,
 * and an OK result from it triggers a reload.
 */
package com.valtavel.cipl.Challan;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valtavel.cipl.Notifications.FirebaseMessageService;
import com.valtavel.cipl.R;
import com.valtavel.cipl.Services.ApiService;
import com.valtavel.cipl.UserInformation;
import com.valtavel.hextools.Api.ColumnWiseResultHashMap;
import com.valtavel.hextools.Api.SQLQueryResult;
import com.valtavel.hextools.Api.SqlString;
import com.valtavel.hextools.DateUtils.DateUtils;
import com.valtavel.hextools.Information.Information;
import com.valtavel.hextools.Widgets.HexAlertDialog;
import com.valtavel.hextools.Widgets.HexProgressDialog;
import com.valtavel.hextools.Widgets.HexQRCodeScanner;
import com.jem.fliptabs.FlipTab;

import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

public class ChallansListActivity extends AppCompatActivity implements ApiService.Listener {

    /**
     * True while the left (open) tab is showing. getChallanList reads it on its worker thread, and
     * OnDBResult reads it to match a reply to the visible tab.
     */
    boolean leftSelected = true;
    /**
     * Request codes come from Information.getUniqueID(). OnDBResult and onActivityResult branch on
     * them, so each must differ from the others.
     */
    int REQUEST_LIST = Information.getUniqueID();
    TextView title;
    /**
     * The employee whose challans are listed. onCreate replaces it with the EmpID extra, or with
     * the signed-in user's ID when that extra is missing.
     */
    String empID = "-1";
    RecyclerView recycler;
    BroadcastListAdapter openChallanListAdapter;
    BroadcastListAdapter closedChallanListAdapter;
    SwipeRefreshLayout refresh;
    ApiService apiService;
    int REQUEST_VIEW_CHALLAN = Information.getUniqueID();
    int REQUEST_ADD_CHALLAN = Information.getUniqueID();
    FlipTab flipTab;
    TextView nodata;
    ImageButton backbtn;
    HexProgressDialog progressDialog;
    int REQUEST_FIND_CHALLAN = Information.getUniqueID();
    /**
     * Per-tab caches that stay null until that tab's first successful reply. onTabSelected uses
     * null to decide whether it must fetch.
     */
    ColumnWiseResultHashMap openChallanList, closedChallanList;
    ImageButton qrcodeBtn;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When a viewed challan reports RESULT_OK, the current tab reloads at once and RESULT_OK
        // is passed on to whoever started this screen.
        if (requestCode == REQUEST_VIEW_CHALLAN) {
            if (resultCode == RESULT_OK) {
                getChallanList(false, true);
                setResult(RESULT_OK);
            }
        } else if (requestCode == REQUEST_ADD_CHALLAN) {
            if (resultCode == RESULT_OK) {
                // The scanner returns the scanned text under "data", and that text is looked up as
                // a challan.
                String qrcode = data.getStringExtra("data");
                findChallan(qrcode);
            }
        }
    }

    /**
     * Shows the progress dialog, then asks the server for the challan that matches the scanned
     * code for this user. The reply arrives in OnDBResult under REQUEST_FIND_CHALLAN, which also
     * dismisses the dialog.
     */
    public void findChallan(String qrcode) {

        progressDialog.setMessage("Finding Challan...");
        progressDialog.show();

        // The QR text goes through UserInformation.decodeBase64 before it is placed in the query.
        String sql = SqlString.format("CIPL_Proc_User_FindChallan @UserID='%s',@QRCode='%s'", UserInformation.getUserID(getApplicationContext()), UserInformation.decodeBase64(qrcode));
        apiService.getApi().execSql(sql, REQUEST_FIND_CHALLAN, "", "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this instance in a static field of FirebaseMessageService while the screen is
        // in the foreground.
        FirebaseMessageService.challansListActivity = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is cleared only if it still points here, so destroying an older instance does
        // not unregister a newer one that has resumed since.
        if (FirebaseMessageService.challansListActivity == this) FirebaseMessageService.challansListActivity = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challans_list);

        {
            //Find views
            refresh = findViewById(R.id.refresh);
            recycler = findViewById(R.id.recycler);
            flipTab = findViewById(R.id.flipTab);
            backbtn = findViewById(R.id.backbtn);
            title = findViewById(R.id.title);
            qrcodeBtn = findViewById(R.id.qrcodeBtn);
            progressDialog = new HexProgressDialog(this);
        }

        {
            //Get EMPID from intent

            empID = getIntent().getStringExtra("EmpID");
            // With no EmpID extra, the screen shows the signed-in user's own list.
            if (empID == null) {
                empID = UserInformation.getUserID(getApplicationContext());
            }
            // A case-insensitive match with the user's ID gives "Your Challans". Another
            // employee's list is titled "<FirstName>'s Challans", or plain "Challans" when that
            // extra is absent.
            if (empID.equalsIgnoreCase(UserInformation.getUserID(getApplicationContext()))) {
                title.setText("Your Challans");
            } else {
                if (getIntent().getStringExtra("FirstName") != null) {
                    title.setText(getIntent().getStringExtra("FirstName") + "'s Challans");
                } else {
                    title.setText("Challans");
                }
            }
        }

        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        apiService = new ApiService(this, this);

        {
            // Sets layout and animation for the challan list
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
            recycler.setLayoutManager(layoutManager);
            // Every time showData sets a new adapter and calls scheduleLayoutAnimation, this
            // layout animation replays.
            LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(recycler.getContext(), R.anim.layout_animation);
            recycler.setLayoutAnimation(controller);
            flipTab.setFlipAnimationDuration(500);
            nodata = findViewById(R.id.nodata);
            nodata.setVisibility(View.GONE);
            // The first load is for the open tab, because leftSelected starts true. It uses the
            // 300 ms delay and shows the refresh spinner.
            getChallanList(true, true);
        }

        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads whichever tab is selected, without the delay.
                getChallanList(false, true);
            }
        });

        qrcodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChallansListActivity.this, HexQRCodeScanner.class);
                intent.putExtra("caption", "Scan Challan QRCode");
                // The scan result comes back to onActivityResult under REQUEST_ADD_CHALLAN.
                startActivityForResult(intent, REQUEST_ADD_CHALLAN);
            }
        });

        flipTab.setTabSelectedListener(new FlipTab.TabSelectedListener() {
            @Override
            public void onTabSelected(boolean isLeft, String tabText) {
                leftSelected = isLeft;
                // A tab with no cached list is fetched. The tab control is disabled and the list
                // hidden until OnDBResult re-enables the control, so the user cannot switch again
                // mid-load. A tab with a cached list is redrawn with animation.
                if (leftSelected && openChallanList == null) {
                    flipTab.setEnabled(false);
                    recycler.setVisibility(View.GONE);
                    getChallanList(true, true);
                } else if (!leftSelected && closedChallanList == null) {
                    getChallanList(true, true);
                    recycler.setVisibility(View.GONE);
                    flipTab.setEnabled(false);
                } else {
                    showData(leftSelected, true);
                }
            }

            @Override
            public void onTabReselected(boolean isLeft, String tabText) {

            }
        });
    }


    /**
     * Shows the cached list for the given tab; that list must be non-null, because getRowCount is
     * called on it. If animate is true, or no adapter exists yet for the tab, a new adapter is set
     * and the layout animation is scheduled. Otherwise the existing adapter receives the data
     * through notifyDataSetChanged(list). The empty-state view follows the list's row count.
     */
    public void showData(boolean leftSelected, boolean animate) {
        recycler.setVisibility(View.VISIBLE);
        if (leftSelected) {
            if (openChallanListAdapter != null && !animate)
                openChallanListAdapter.notifyDataSetChanged(openChallanList);
            else {
                recycler.scheduleLayoutAnimation();
                openChallanListAdapter = new BroadcastListAdapter(openChallanList);
                recycler.setAdapter(openChallanListAdapter);
            }
            if (openChallanList.getRowCount() == 0) nodata.setVisibility(View.VISIBLE);
            else nodata.setVisibility(View.GONE);
        } else {
            if (closedChallanListAdapter != null && !animate)
                closedChallanListAdapter.notifyDataSetChanged(closedChallanList);
            else {
                recycler.scheduleLayoutAnimation();
                closedChallanListAdapter = new BroadcastListAdapter(closedChallanList);
                recycler.setAdapter(closedChallanListAdapter);
            }
            if (closedChallanList.getRowCount() == 0) nodata.setVisibility(View.VISIBLE);
            else nodata.setVisibility(View.GONE);
        }
    }


    public void getChallanList(boolean withDelay, boolean withAnimation) {
        if (withAnimation) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refresh.setRefreshing(true);
                }
            });
        }


        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                if (withDelay) {
                    try {
                        // If the sleep is interrupted, the exception is printed and the request
                        // still goes out.
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }


                String mode;
                // The tab is read when the thread runs, after any delay, so switching tabs during
                // the 300 ms changes which list is requested.
                if (leftSelected) {
                    mode = "0";
                } else {
                    mode = "1";
                }

                String animate = withAnimation ? "1" : "0";

                String sql = SqlString.format("CIPL_Proc_User_Challans_GetList @UserID='%s',@EmpID='%s',@Mode='%s'",
                        UserInformation.getUserID(getApplicationContext()), empID, mode);

                // The two trailing strings go with the request. OnDBResult compares its mode and
                // animateFlag parameters against these same "0"/"1" codes.
                apiService.getApi().execSql(sql, REQUEST_LIST, mode, animate);
            }
        });
        thread.start();
    }


    /**
     * Receives every ApiService reply. The progress dialog is dismissed for any reply, and every
     * view change is posted through runOnUiThread.
     */
    @Override
    public void OnDBResult(ColumnWiseResultHashMap result, int requestCode, SQLQueryResult queryResult, String mode, String animateFlag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        });
        if (requestCode == REQUEST_LIST) {
            // An error code of 0 means success. A failed list request only stops the spinner and
            // leaves both caches as they were.
            if (queryResult.getErrorCode().get() == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refresh.setRefreshing(false);
                        // a late reply for the other tab only updates its cached list
                        boolean selectedTab = mode.equalsIgnoreCase(leftSelected ? "0" : "1");

                        // Example: a mode "1" reply that arrives while the left tab shows has
                        // selectedTab false, so it fills closedChallanList without touching nodata
                        // or the recycler.
                        if (selectedTab && result.getRowCount() == 0)
                            nodata.setVisibility(View.VISIBLE);
                        else if (selectedTab)
                            nodata.setVisibility(View.GONE);

                        if (mode.equalsIgnoreCase("0")) {
                            openChallanList = result;
                        } else {
                            closedChallanList = result;
                        }

                        // Any flag other than "0" counts as animated, which makes showData build a
                        // fresh adapter.
                        boolean animate = !animateFlag.equalsIgnoreCase("0");
                        if (selectedTab)
                            showData(leftSelected, animate);

                        // Re-enables the tab control that onTabSelected disabled, whichever tab
                        // the reply belongs to.
                        flipTab.setEnabled(true);
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refresh.setRefreshing(false);
                    }
                });
            }
        } else if (requestCode == REQUEST_FIND_CHALLAN) {
            // On success, getCommand() decides between opening the found challan and showing the
            // server's message. A failed lookup only dismisses the dialog.
            if (queryResult.getErrorCode().get() == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result.getCommand()) {
                            Intent intent = new Intent(ChallansListActivity.this, ChallanViewMain.class);
                            // The ChallanID comes from row 0 of the reply. Unlike a row tap, this
                            // path sets AllowActionsOnChallan.
                            intent.putExtra("ChallanID", result.getColumnValue("ChallanID", 0));
                            intent.putExtra("AllowActionsOnChallan", true);
                            startActivityForResult(intent, REQUEST_VIEW_CHALLAN);
                        } else {
                            // The server message is rendered as HTML in a non-cancelable dialog
                            // whose OK button only closes it.
                            final AlertDialog alertDialog = new HexAlertDialog().getBuilder(ChallansListActivity.this).setMessage(Html.fromHtml(result.getMsg(""))).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).create();
                            alertDialog.setCancelable(false);
                            alertDialog.show();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> allResults, int requestCode, SQLQueryResult queryResult, String MSG, String module) {

    }


    /**
     * Adapter over one tab's ColumnWiseResultHashMap. Rows are read from filteredData, which
     * starts as the same object as the full data; getFilter and onSearchCalled replace it.
     */
    public class BroadcastListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

        String searchText;
        private Timer timer;
        /**
         * Debounce delay used by onSearchCalled when delay is true.
         */
        private final long DELAY = 100; // in ms
        ColumnWiseResultHashMap columnWiseResultHashMap;
        boolean updating = false;
        boolean searching = false;
        boolean loading = false;
        public Context context;
        ColumnWiseResultHashMap filteredData;

        public BroadcastListAdapter(ColumnWiseResultHashMap data) {
            this.columnWiseResultHashMap = data;
            context = ChallansListActivity.this;
            this.filteredData = data;
            initSearch();
        }

        public void initSearch() {

        }

        /**
         * Cancels any pending timer and schedules a new one, so calls closer together than DELAY
         * collapse into a single filter run. With delay false, the task runs at once. The timer
         * fires on its own thread, so the filter call is posted back to the activity's UI thread.
         */
        public void onSearchCalled(boolean delay) {
            if (timer != null) timer.cancel();
            timer = new Timer();
            timer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    getFilter().filter(searchText);
                                }
                            });
                        }
                    },
                    delay ? DELAY : 0
            );
        }

        @Override
        public Filter getFilter() {
            // Returns a new Filter on each call. Android runs performFiltering on a worker thread
            // and publishResults on the UI thread.
            return new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    return new FilterResults();
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults results) {
                    // results.values is cast to ColumnWiseResultHashMap and replaces filteredData
                    // before the RecyclerView rebinds its rows.
                    filteredData = (ColumnWiseResultHashMap) results.values;
                    notifyDataSetChanged();
                }
            };
        }

        /**
         * Stores the new full list and runs the filter immediately, without the debounce delay.
         */
        public void notifyDataSetChanged(ColumnWiseResultHashMap columnWiseResultHashMap) {
            this.columnWiseResultHashMap = columnWiseResultHashMap;
            onSearchCalled(false);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.challan_list_tile, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            itemViewHolder.populateView(position);
        }

        @Override
        public int getItemViewType(int position) {
            // There is a single row type, the challan tile.
            return 0;
        }

        @Override
        public int getItemCount() {
            // When there is no filtered data, the list shows no rows instead of failing.
            if (filteredData == null)
                return 0;
            else
                return filteredData.getRowCount();
        }

        public void setLoading(boolean isLoading) {
            loading = isLoading;
        }


        public class ItemViewHolder extends RecyclerView.ViewHolder {
            View view;
            /**
             * The row index saved by populateView. getData reads this row of filteredData, so
             * populateView must set it before any getData call.
             */
            int position;
            TextView empname, challanno, time, statusTxt;
            ImageView status;

            public ItemViewHolder(@NonNull View itemView) {
                super(itemView);
                this.view = itemView;

                empname = view.findViewById(R.id.empname);
                challanno = view.findViewById(R.id.challanno);
                time = view.findViewById(R.id.time);
                status = view.findViewById(R.id.status);
                statusTxt = view.findViewById(R.id.statusTxt);
            }

            public void populateView(int position) {
                this.position = position;
                // The Status column drives both the colour bar and the label, mapped through
                // ChallanViewMain's stage helpers.
                status.setBackgroundColor(getResources().getColor(ChallanViewMain.getStageColor(getData("Status"))));
                statusTxt.setText(ChallanViewMain.getStageText(getData("Status")));
                statusTxt.setTextColor(getResources().getColor(ChallanViewMain.getStageColor(getData("Status"))));
                challanno.setText(getData("ChallanNo"));
                empname.setText(getData("EmpName"));
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm, dd MMM");
                // Status "1" shows the start time, and any other status shows the end time. Both
                // are formatted as hours:minutes, then day and short month, e.g. 14:05, 03 Mar.
                if (getData("Status").equalsIgnoreCase("1")) {
                    time.setText(simpleDateFormat.format(DateUtils.getDateFromDateTime(getData("StartTime"))));
                } else {
                    time.setText(simpleDateFormat.format(DateUtils.getDateFromDateTime(getData("EndTime"))));
                }

                // The listener is set on every bind and reads position when clicked, so it opens
                // the challan of the row currently shown. The result returns under
                // REQUEST_VIEW_CHALLAN.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ChallansListActivity.this, ChallanViewMain.class);
                        intent.putExtra("ChallanID", getData("ChallanID"));
                        startActivityForResult(intent, REQUEST_VIEW_CHALLAN);
                    }
                });
            }


            public String getData(String column) {
                // Reads one column of the held row from the adapter's filteredData, not from the
                // full list.
                return filteredData.getColumnValue(column, position);
            }
        }
    }


}
