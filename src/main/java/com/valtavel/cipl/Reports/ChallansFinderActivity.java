/*
 * Lets the user search challans by free text or by scanning a challan QR code, lists the matches,
 * and opens a chosen challan in ChallanViewMain. Both lookups are sent as stored-procedure calls
 * through ApiService. Every reply comes back through OnDBResult, which tells them apart by request
 * code and posts its UI changes to the main thread. A text search stores its rows in challanResult
 * and hands them to a newly built BroadcastListAdapter, while a QR lookup either opens the found
 * challan or shows the server's message. When a viewed challan returns RESULT_OK, the list is
 * reloaded and this activity also reports RESULT_OK to whoever started it.
 */
package com.valtavel.cipl.Reports;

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
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valtavel.cipl.Challan.ChallanViewMain;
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

import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

public class ChallansFinderActivity extends AppCompatActivity implements ApiService.Listener {

    SwipeRefreshLayout refresh;
    RecyclerView recycler;
    TextView nodata;
    BroadcastListAdapter listAdapter;
    ApiService apiService;
    ImageButton backbtn, qrcodeBtn;
    /**
     * Request code that OnDBResult uses to recognise text-search replies; its value is taken from
     * Information.getUniqueID when the activity object is constructed.
     */
    int REQUEST_LIST = Information.getUniqueID();
    ColumnWiseResultHashMap challanResult;
    String empID = "-1";
    HexProgressDialog progressDialog;
    /**
     * Request codes for the challan viewer, the QR scanner and the QR lookup query;
     * onActivityResult and OnDBResult compare incoming codes against these fields to decide what
     * to do.
     */
    int REQUEST_VIEW_CHALLAN = Information.getUniqueID(),
            REQUEST_ADD_CHALLAN = Information.getUniqueID(),
            REQUEST_FIND_CHALLAN = Information.getUniqueID();


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A viewed challan that comes back with RESULT_OK may have changed, so the search is rerun
        // with the refresh spinner and the OK result is passed on to the caller of this activity.
        if (requestCode == REQUEST_VIEW_CHALLAN) {
            if (resultCode == RESULT_OK) {
                getChallanList(true);
                setResult(RESULT_OK);
            }
        } else if (requestCode == REQUEST_ADD_CHALLAN) {
            // The scanner returns the scanned text in the "data" extra, and that text goes
            // straight into the QR lookup.
            if (resultCode == RESULT_OK) {
                findChallan(data.getStringExtra("data"));
            }
        }

    }

    ImageButton searchBtn;
    EditText search;

    /**
     * Shows the blocking progress dialog, then sends the user's ID and the decoded QR text to the
     * find procedure under REQUEST_FIND_CHALLAN; OnDBResult dismisses the dialog and acts on the
     * answer. execSql is called on whichever thread calls this method, which here is
     * onActivityResult's.
     */
    public void findChallan(String qrcode) {

        progressDialog.setMessage("Finding Challan...");
        progressDialog.show();
        // The QR payload is passed through UserInformation.decodeBase64 before SqlString.format
        // places it in @QRCode next to the logged-in user's ID.
        String sql = SqlString.format("CIPL_Proc_User_FindChallan @UserID='%s',@QRCode='%s'", UserInformation.getUserID(getApplicationContext()), UserInformation.decodeBase64(qrcode));
        apiService.getApi().execSql(sql, REQUEST_FIND_CHALLAN, "", "");

    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds the views, wires the back, search, swipe-refresh and QR buttons, and creates the
     * ApiService with this activity as its listener. No search is sent here, so the list starts
     * empty until the user asks for one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challan_finder);

        //region Variablles
        refresh = findViewById(R.id.refresh);
        recycler = findViewById(R.id.recycler);
        backbtn = findViewById(R.id.backbtn);
        qrcodeBtn = findViewById(R.id.qrcodeBtn);
        searchBtn = findViewById(R.id.searchBtn);
        search = findViewById(R.id.search);

        progressDialog = new HexProgressDialog(this);
        // An EmpID extra takes priority; when the starter supplied none, the logged-in user's ID
        // is used instead.
        empID = getIntent().getStringExtra("EmpID");
        if (empID == null) {
            empID = UserInformation.getUserID(getApplicationContext());
        }

        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blank or whitespace-only input is rejected with a toast, so the search button
                // only sends a query when there is some text.
                if (search.getText().toString().trim().length() == 0) {
                    Toast.makeText(getApplicationContext(), "Invalid search!", Toast.LENGTH_SHORT).show();
                    return;
                }
                getChallanList(true);

            }
        });

        // Created before any button can fire a query, because getChallanList and findChallan both
        // reach the server through apiService.
        apiService = new ApiService(this, this);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recycler.setLayoutManager(layoutManager);
        // Entry animation for the list items, loaded from R.anim.layout_animation and played when
        // the list is laid out.
        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(recycler.getContext(), R.anim.layout_animation);
        recycler.setLayoutAnimation(controller);


        nodata = findViewById(R.id.nodata);
        // Hidden until a search reply arrives; OnDBResult shows it only for a successful search
        // that returned zero rows.
        nodata.setVisibility(View.GONE);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull to refresh reruns the search with whatever is in the search box, even empty
                // text, because the blank check exists only in the search button's handler.
                getChallanList(true);
            }
        });

        qrcodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ChallansFinderActivity.this, HexQRCodeScanner.class);
                intent.putExtra("caption", "Scan Challan QRCode");
                // The scanner's answer arrives in onActivityResult under REQUEST_ADD_CHALLAN.
                startActivityForResult(intent, REQUEST_ADD_CHALLAN);
            }
        });
        //endregion
    }


    /**
     * A new adapter is built from challanResult for every result set, replacing the previous
     * adapter rather than updating it.
     */
    public void showData() {

        BroadcastListAdapter adapter = new BroadcastListAdapter(challanResult);
        recycler.setAdapter(adapter);
    }


    /**
     * Starts the spinner on the UI thread when asked, then sends the search procedure from a new
     * thread so the API call does not run on the caller's thread. The reply is handled in
     * OnDBResult under REQUEST_LIST, which also stops the spinner.
     */
    public void getChallanList(boolean toggleProgress) {
        if (toggleProgress) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refresh.setRefreshing(true);
                }
            });
        }


        new Thread(new Runnable() {
            @Override
            public void run() {

                // The procedure receives the logged-in user's ID and the raw search-box text, read
                // at the moment this background thread runs.
                String sql = SqlString.format(
                        "CIPL_Proc_Reports_ChallanSearch @UserID='%s',@SearchTxt = '%s'", UserInformation.getUserID(getApplicationContext()),
                        search.getText().toString()
                );
                apiService.getApi().execSql(sql, REQUEST_LIST, "", "");
            }
        }).start();
    }

    /**
     * Receives every single-result reply from ApiService. The progress dialog is dismissed first
     * for any request code, then the reply is routed: REQUEST_LIST refreshes the list, and
     * REQUEST_FIND_CHALLAN opens or explains the scanned challan. Each UI change is wrapped in
     * runOnUiThread, so it applies on the main thread whichever thread delivers the callback.
     */
    @Override
    public void OnDBResult(ColumnWiseResultHashMap result, int requestCode, SQLQueryResult queryResult, String MSG, String module) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });
        if (requestCode == REQUEST_LIST) {
            // Error code 0 means success; for any other code only the spinner is stopped, and the
            // list already on screen stays unchanged.
            if (queryResult.getErrorCode().get() == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refresh.setRefreshing(false);
                        // For example, a search returning 0 rows shows the no-data label over an
                        // empty list, while 3 rows hide the label and produce three tiles.
                        if (result.getRowCount() == 0) {
                            nodata.setVisibility(View.VISIBLE);
                        } else {
                            nodata.setVisibility(View.GONE);

                        }
                        challanResult = result;
                        showData();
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
            // A failed find query changes nothing on screen, since the dialog was already
            // dismissed above.
            if (queryResult.getErrorCode().get() == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // getCommand decides the outcome: when true, the ChallanID of row 0 opens
                        // the challan with actions allowed. Otherwise the server's message is
                        // rendered as HTML in a dialog.
                        if (result.getCommand()) {
                            Intent intent = new Intent(ChallansFinderActivity.this, ChallanViewMain.class);
                            intent.putExtra("ChallanID", result.getColumnValue("ChallanID", 0));
                            intent.putExtra("AllowActionsOnChallan", true);
                            startActivityForResult(intent, REQUEST_VIEW_CHALLAN);
                        } else {

                            AlertDialog dialog = new HexAlertDialog().getBuilder(ChallansFinderActivity.this)
                                    .setMessage(Html.fromHtml(result.getMsg("")))
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {

                                        }
                                    }).create();
                            // Not cancelable, so back presses and outside taps are ignored and
                            // only the OK button closes it.
                            dialog.setCancelable(false);
                            dialog.show();
                        }


                    }
                });

            }

        }

    }


    /**
     * Multi-result replies are not used by this screen.
     */
    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> allResults, int requestCode, SQLQueryResult queryResult, String MSG, String module) {

    }


    /**
     * Shows one challan_list_tile per row of a ColumnWiseResultHashMap; the rows drawn come from
     * filteredData, which the constructor sets to the full result set.
     */
    public class BroadcastListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

        /**
         * Delay in milliseconds that onSearchCalled waits before filtering when withDelay is true.
         */
        private final long DELAY = 100;
        String searchText;
        public Context context;
        private Timer timer = new Timer();
        ColumnWiseResultHashMap columnWiseResultHashMap, filteredData;
        boolean updating = false,
                searching = false,
                loading = false;


        public BroadcastListAdapter(ColumnWiseResultHashMap data) {

            columnWiseResultHashMap = data;
            context = ChallansFinderActivity.this;



            filteredData = columnWiseResultHashMap;

            initSearch();
        }

        // Restarts the pending filter run, optionally after DELAY milliseconds
        public void onSearchCalled(boolean withDelay) {
            // A cancelled Timer cannot schedule further tasks, so a new one is created after
            // cancelling any pending run; the filter call itself is posted back to the UI thread.
            timer.cancel();
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getFilter().filter(searchText);
                        }
                    });
                }
            }, withDelay ? DELAY : 0);
        }

        public void initSearch() {
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    return new FilterResults();
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    filteredData = (ColumnWiseResultHashMap) filterResults.values;
                    notifyDataSetChanged();
                }
            };
        }

        /**
         * Swaps in new source data and starts an immediate filter run through onSearchCalled.
         */
        public void notifyDataSetChanged(ColumnWiseResultHashMap data) {
            this.columnWiseResultHashMap = data;
            onSearchCalled(false);
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.challan_list_tile, viewGroup, false);
            return new ItemViewHolder(view);

        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            ((ItemViewHolder) holder).populateView(position);
        }

        @Override
        public int getItemCount() {
            // A null filteredData counts as zero rows, so the list is simply empty.
            return filteredData == null ? 0 : filteredData.getRowCount();
        }

        public void setLoading(boolean load) {
            loading = load;
        }


        /**
         * Holds one tile's views; position is reassigned on every bind so that getData reads the
         * row this recycled view currently shows.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {


            View view;
            int position;
            TextView empname, challanno, time,statusTxt;
            ImageView status;


            public ItemViewHolder(@NonNull View itemView) {
                super(itemView);
                view = itemView;


                empname = view.findViewById(R.id.empname);
                challanno = view.findViewById(R.id.challanno);
                time = view.findViewById(R.id.time);
                status = view.findViewById(R.id.status);
                statusTxt = view.findViewById(R.id.statusTxt);

            }


            /**
             * Fills the tile from row pos, with the Status value choosing the stage text and
             * colour through ChallanViewMain. A status of "1" shows StartTime, and any other
             * status shows EndTime.
             */
            public void populateView(int pos) {
                // Must be set before any getData call, because getData reads filteredData at this
                // position.
                position = pos;
                statusTxt.setText(ChallanViewMain.getStageText(getData("Status")));
                statusTxt.setTextColor(getResources().getColor(ChallanViewMain.getStageColor(getData("Status"))));
                status.setBackgroundColor(getResources().getColor(ChallanViewMain.getStageColor(getData("Status"))));
                challanno.setText(getData("ChallanNo"));
                empname.setText(getData("EmpName"));
                // hh is the 12-hour clock, so 14:05 on 3 March is shown as "02:05, 03 Mar" with no
                // AM/PM marker; month names follow the default locale.
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm, dd MMM");
                if (getData("Status").equalsIgnoreCase("1")) {
                    time.setText(sdf.format(DateUtils.getDateFromDateTime(getData("StartTime"))));

                } else {
                    time.setText(sdf.format(DateUtils.getDateFromDateTime(getData("EndTime"))));
                }


                // A tap opens the challan without the AllowActionsOnChallan extra; if the viewer
                // returns RESULT_OK, onActivityResult reloads the search.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(ChallansFinderActivity.this, ChallanViewMain.class);
                        intent.putExtra("ChallanID", getData("ChallanID"));
                        startActivityForResult(intent, REQUEST_VIEW_CHALLAN);
                    }
                });
            }

            /**
             * Reads from filteredData rather than the unfiltered set, so the values match the rows
             * counted by getItemCount.
             */
            public String getData(String column) {
                return filteredData.getColumnValue(column, position);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Only one view type exists, so every row uses the same tile layout.
            return 0;
        }
    }


}
