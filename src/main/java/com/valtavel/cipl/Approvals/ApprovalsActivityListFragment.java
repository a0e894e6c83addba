/*
 * Shows a paged list of approval requests fetched through ApiService and lets the user accept or
 * reject single items. onCreateView builds the view once and calls getData, which runs a
 * stored-procedure query on a background thread, using the last row's RecID as a cursor for later
 * pages. OnDBResult routes each reply by request code: a first page replaces the shared list, and
 * a later page is appended column by column before showData rebinds the adapter. A scroll listener
 * asks for the next page when the last row comes into view, guarded by the shared isLoading and
 * loadMore flags. An accept or reject goes through a confirm dialog and a second query; on success
 * the row at its position is removed from every column and the server's message is shown.
 */
package com.valtavel.cipl.Approvals;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valtavel.cipl.R;
import com.valtavel.cipl.Services.ApiService;
import com.valtavel.cipl.UserInformation;
import com.valtavel.hextools.Api.ColumnWiseResultHashMap;
import com.valtavel.hextools.Api.ResultColumn;
import com.valtavel.hextools.Api.SQLQueryResult;
import com.valtavel.hextools.Api.SqlString;
import com.valtavel.hextools.Helper.HexLog;
import com.valtavel.hextools.Information.Information;
import com.valtavel.hextools.Widgets.HexAlertDialog;
import com.valtavel.hextools.Widgets.HexProgressDialog;

import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;

public class ApprovalsActivityListFragment extends Fragment implements ApiService.Listener {

    /**
     * Set through setData. getData reads all three when it builds its query, and approvalType is
     * also what the adapter returns as the view type for data rows.
     */
    int approvalType;
    int approvalStage;
    int viewMode;
    TextView noDatatxt;


    Context context;

    View Fragview;

    ApiService apiService;

    RecyclerView recycler;
    ColumnWiseResultHashMap list;


    ApprovalListAdapter approvalListAdapter;

    LinearLayoutManager linearLayoutManager;

    /**
     * The two request codes are compared in OnDBResult to tell a list load apart from an accept or
     * reject action.
     */
    int REQUEST_DATA = Information.getUniqueID();
    /**
     * Set true only after the first view setup, so onResume refetches only when that setup ran but
     * no list has arrived yet, for example after a failed first load.
     */
    boolean initDone = false;
    int REQUEST_ACTION = Information.getUniqueID();
   HexProgressDialog customProgressDialog;
    SwipeRefreshLayout refreshLayout;
    /**
     * True while a next-page request is in flight, so further scroll events do not start another
     * one. showData clears it.
     */
    boolean isLoading = false;
    /**
     * Cleared when a page comes back short, when the list is empty, or on a load error, which
     * stops the scroll listener from requesting more pages.
     */
    boolean loadMore = true;

    /**
     * Row count of the most recent first page. A later page with fewer rows ends paging. For
     * example, a first page of 10 rows followed by a page of 7 rows sets loadMore to false.
     */
    int lastDataSize = -1;


    /**
     * Must run before the view is created, because onCreateView starts the first query with these
     * values.
     */
    public void setData(int approvalType, int approvalStage, int viewMode) {
        this.approvalStage = approvalStage;
        this.approvalType = approvalType;
        this.viewMode = viewMode;

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onResume() {
        // The list is still null only if no successful first page has been received, so this
        // retries the load when the user returns to the screen.
        if (list == null && initDone) {
            getData(true);
        }
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The inflated view is kept in Fragview and reused when the fragment's view is recreated, so
     * the adapter, scroll listener and refresh listener are set up only once.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = getActivity();


        if (Fragview == null) {
            Fragview = inflater.inflate(R.layout.approvals_list_fragment, container,false);
            apiService = new ApiService(context, this);
            noDatatxt = Fragview.findViewById(R.id.txt);
            refreshLayout = Fragview.findViewById(R.id.refresh);

            recycler = Fragview.findViewById(R.id.recycler);
            linearLayoutManager = new LinearLayoutManager(context);
            recycler.setLayoutManager(linearLayoutManager);
            noDatatxt.setVisibility(View.GONE);

            // The cast means the fragment must be attached to an Activity. This dialog is shown
            // during accept or reject and is cancelled by OnDBResult.
            customProgressDialog = new HexProgressDialog((Activity)context);

            initScroller();

            // Loads the first page, which getData marks with LastRecID "-1".
            getData(true);


            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    getData(true);
                }
            });

            initDone = true;
        } else if (list == null) {
            getData(true);

        }


        return Fragview;
    }


    /**
     * recid is the row's RecID, pos its adapter position, and positive selects accept over reject.
     * Nothing is sent until the user confirms with Yes.
     */
    public void onActionBtnClick(final String recid, final int pos , final boolean positive) {

        AlertDialog alertDialog = new HexAlertDialog().getBuilder(context).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The progress dialog cannot be cancelled, so it stays up until OnDBResult cancels
                // it when the reply arrives.
                customProgressDialog.setMessage(positive ? "Accepting Approval...":"Rejecting Approval...");
                customProgressDialog.setCancelable(false);
                customProgressDialog.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // The host activity's result is set to OK as soon as the user confirms,
                        // before the request is even sent.
                        getActivity().setResult(Activity.RESULT_OK);

                        // The Action parameter is "1" for accept and "2" for reject.
                        String query = SqlString.format("CIPL_Proc_User_Approvals_Action_Submit " +
                                        "@Recid='%s',@UserID='%s',@ApprovalType='%s',@Action='%s'",
                                recid, UserInformation.getUserID(context.getApplicationContext())
                               ,approvalType,positive ? "1":"2");

                        // The position travels as the tag, so pos 3 becomes "3". OnDBResult parses
                        // it back to know which row to remove.
                        apiService.getApi().execSql(query, REQUEST_ACTION, pos + "", "");

                    }
                }).start();
            }})
                .setNegativeButton("No",null).create();

        alertDialog.setMessage("Are you sure you want to "+(positive? "accept":"reject")+" this request?");
        alertDialog.show();
    }


    /**
     * Adds the infinite-scroll trigger. It must run after recycler has been found, and it expects
     * approvalListAdapter to exist once rows can be scrolled.
     */
    public void initScroller() {
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The check is posted to run later rather than inside the scroll callback, so the
                // adapter is changed outside that callback.
                recycler.post(new Runnable() {
                    @Override
                    public void run() {


                        // More is loaded only when the last visible position is past itemCount
                        // minus 2. With 10 items a last visible position of 9 triggers a load, and
                        // 8 does not.
                        if (isLoading || !loadMore || linearLayoutManager == null || linearLayoutManager.findLastVisibleItemPosition() <= approvalListAdapter.getItemCount() - 2) {
                            return;
                        }

                        HexLog.w("recyclerviewdebug", "Loading more");

                        // setLoading(true) makes getItemCount one larger. With 10 rows the footer
                        // is inserted at index 10, which getItemViewType maps to the loading tile.
                        approvalListAdapter.setLoading(true);
                        approvalListAdapter.notifyItemInserted(approvalListAdapter.getItemCount() - 1);
                        isLoading = true;

                        getData(false);


                    }
                });
            }
        });
    }


    /**
     * With refresh true, the pull spinner is shown and LastRecID "-1" asks for the first page.
     * With false, the RecID of the last loaded row is sent as the cursor for the next page.
     */
    public void getData(final boolean refresh) {
        // Passing false here also hides the pull spinner while paging, since the footer row shows
        // progress instead.
        refreshLayout.setRefreshing(refresh);

        new Thread(new Runnable() {
            @Override
            public void run() {
                String lastRecID = "-1";
                if (list != null && !refresh) {
                    lastRecID = list.getColumnValue("RecID", list.getRowCount() - 1);
                }
                String query;

                // viewMode 0 loads requests received by the user. Any other value loads requests
                // the user sent.
                if (viewMode == 0) {
                    query = SqlString.format("CIPL_Proc_User_Approvals_Received_GetList @UserID='%s',@ApprovalType='%s',@ApprovalStage='%s',@LastRecID='%s'", UserInformation.getUserID(context.getApplicationContext()),approvalType+"",approvalStage+"",lastRecID);
                }
                else {
                    query = SqlString.format("CIPL_Proc_User_Approvals_Sent_GetList @UserID='%s',@ApprovalType='%s',@ApprovalStage='%s',@LastRecID='%s'", UserInformation.getUserID(context.getApplicationContext()),approvalType+"",approvalStage+"",lastRecID);
                }


                // lastRecID is passed as the tag, so OnDBResult can tell a first page ("-1") from
                // an appended page.
                apiService.getApi().execSql(query, REQUEST_DATA, lastRecID, "");
            }
        }).start();


    }

    /**
     * Nothing is done once the fragment has no activity. Every UI change is wrapped in
     * runOnUiThread.
     */
    @Override
    public void OnDBResult(ColumnWiseResultHashMap result, int requestCode, SQLQueryResult queryResult, String tag, String module) {

        if (getActivity() != null){
            // Stops both the pull spinner and the action progress dialog for any reply, whether it
            // succeeded or failed.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(false);

                    if (customProgressDialog != null){
                        customProgressDialog.cancel();
                    }
                }
            });
            if (queryResult.getErrorCode().get() == 0){
                if (requestCode == REQUEST_DATA) {


                    // Tag "-1" marks a first page, either from the initial load or a pull to
                    // refresh, which replaces the whole list.
                    if (tag.equalsIgnoreCase("-1")) {
                        lastDataSize = result.getRowCount();
                        // A first page of fewer than 5 rows is taken to be the whole set, so
                        // paging stops.
                        if (lastDataSize < 5) {
                            loadMore = false;
                        } else {
                            loadMore = true;
                        }
                        list = result;

                        showData();
                    } else {
                        if (result.getRowCount() < lastDataSize) {
                            loadMore = false;
                        }

                        // Each row i of the new page is added to the end of the matching column in
                        // the existing list, looked up by column ID. This Runnable and the one in
                        // showData are both posted through runOnUiThread from this thread, so the
                        // rows are added before the adapter rebinds.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                for(int i=0; i<result.getRowCount();i++) {

                                    for(ResultColumn column:list.getValues()) {
                                        column.addValueToArray(result.getColumnValue(column.getColumnID(),i));
                                    }
                                }
                            }
                        });

                        showData();
                    }
                } else if (requestCode == REQUEST_ACTION) {
                    if (queryResult.getErrorCode().get() == 0){
                        // The row is removed only when getCommand() on the result reports true.
                        if (result.getCommand()) {
                            int pos = Integer.parseInt(tag);

                            if (context != null) {
                                ((Activity)context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Removing index pos from every column's values drops that
                                        // request from the list. For example, pos 2 removes row 2
                                        // from each column, and the rows after it shift up by one.
                                        for (ResultColumn column:list.getValues()){
                                            column.getValues().remove(pos);
                                        }
                                        // Rebinds everything, because the positions of the later
                                        // rows have changed. The cast below needs the host to be
                                        // an ApprovalsActivity.
                                        approvalListAdapter.notifyDataSetChanged(list);
                                        if (list.getRowCount() == 0){
                                            noDatatxt.setVisibility(View.VISIBLE);
                                        }
                                        else {
                                            noDatatxt.setVisibility(View.GONE);
                                        }
                                        ((ApprovalsActivity)context).refreshList();
                                    }
                                });
                            }
                        }
                        // The server's "Message" is shown after every successful action reply,
                        // whether or not a row was removed.
                        if (context != null) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    ((Activity)context).setResult(Activity.RESULT_OK);
                                    AlertDialog alertDialog = new HexAlertDialog().getBuilder(context).
                                            setPositiveButton("OK",null).create();
                                    alertDialog.setMessage(result.getMsg("Message"));
                                    alertDialog.show();

                                }
                            });
                        }
                    }
                }
            } else if (requestCode == REQUEST_DATA || requestCode == REQUEST_ACTION) {
                // On a failed page load, showData clears isLoading and the footer so the list
                // stays usable. If no list exists yet, only the error dialog appears.
                if (requestCode == REQUEST_DATA && list != null) {
                    loadMore = false; // until a pull loads the list again
                    showData();
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog = new HexAlertDialog().getBuilder(context).
                                setPositiveButton("OK",null).create();
                        alertDialog.setMessage("An error occured, please try again!");
                        alertDialog.show();
                    }
                });
            }

        }

    }

    /**
     * Must only run once list is non-null. It creates the adapter on the first data and afterwards
     * rebinds it with the current list.
     */
    public void showData() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isLoading = false;

                    if (list.getRowCount() == 0){
                        noDatatxt.setVisibility(View.VISIBLE);
                        // An empty result also ends paging, so scrolling cannot request more.
                        loadMore = false;
                    }
                    else {
                        noDatatxt.setVisibility(View.GONE);
                    }
                    if (approvalListAdapter == null) {
                        approvalListAdapter = new ApprovalListAdapter(getActivity(), list);
                        recycler.setAdapter(approvalListAdapter);
                    } else {
                        approvalListAdapter.notifyDataSetChanged(list);
                    }
                    // Hides the footer. getItemCount returns to the row count, and the full rebind
                    // above already refreshed the views.
                    approvalListAdapter.setLoading(false);
                }
            });
        }
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> allResults, int requestCode, SQLQueryResult queryResult, String MSG, String module) {

    }


    /**
     * Reads each row by index across the columns of a ColumnWiseResultHashMap. When loading is
     * set, it adds one footer row after the data rows.
     */
    public class ApprovalListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


        ColumnWiseResultHashMap columnWiseResultHashMap;
        public Context context;
        boolean loading = false;


        public ApprovalListAdapter(Context context, ColumnWiseResultHashMap columnWiseResultHashMap) {
            this.columnWiseResultHashMap = columnWiseResultHashMap;
            this.context = context;
        }

        /**
         * Swaps the reference to the list before a full rebind, since a first page replaces the
         * fragment's list object.
         */
        public void notifyDataSetChanged(ColumnWiseResultHashMap columnWiseResultHashMap) {
            this.columnWiseResultHashMap = columnWiseResultHashMap;
            notifyDataSetChanged();

        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

                // Only view type 1 gets an approval tile. The footer's -1 and any other type get
                // the loading tile.
                if (viewType == 1) {
                    View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.subordinate_approval_list_tile, parent, false);
                    return new SubordinateViewHolder(itemView);
                }
            return new LoadingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.approvals_loading_tile, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof SubordinateViewHolder) {
                ((SubordinateViewHolder) holder).populateView(position);
            }
            else {
                ((LoadingViewHolder) holder).populateView(position);
            }
        }

        /**
         * With 10 rows this returns 10, or 11 while the footer is shown.
         */
        @Override
        public int getItemCount() {
            if (loading) {
                return columnWiseResultHashMap.getRowCount() + 1;
            }
            return columnWiseResultHashMap.getRowCount();
        }

        @Override
        public int getItemViewType(int position) {
            // The index just past the last data row can only be the footer.
            if (position == columnWiseResultHashMap.getRowCount()) {

                return -1;
            }

                return approvalType;

        }

        /**
         * Only sets the flag. The caller must notify the adapter itself, as the scroll listener
         * does with notifyItemInserted.
         */
        public void setLoading(boolean loading) {
            this.loading = loading;
        }


        private class LoadingViewHolder extends RecyclerView.ViewHolder {

            ProgressBar progressBar;

            public LoadingViewHolder(View itemView) {
                super(itemView);

                progressBar = itemView.findViewById(R.id.progressBar);
                progressBar.setVisibility(View.VISIBLE);
                // The "#" tag marks this view as the loading footer.
                itemView.setTag("#");

            }

            public void populateView(int position) {

            }
        }

        /**
         * Binds one approval row. The stored position is what getData and the action buttons use
         * to reach that row's values.
         */
        public class SubordinateViewHolder extends RecyclerView.ViewHolder {

            View view;
            int position;
            TextView empName;
            ImageView empImg;
            Button accpt,reject;

            TextView username;
            Button idfront,idback;
            TextView emailTxt, addressTxt, orgcodeTxt,bikenoTxt,idtypeTxt,idnoTxt;
            LinearLayout  emailll, addressll, orgcodell,bikenoll,idtypell,idnoll;
            ImageView approvalstageicon;
            TextView approvalstagetxt;
            TextView phoneno;
            LinearLayout phonenoll;



            public SubordinateViewHolder(View view) {
                super(view);
                this.view = view;
                empName = this.view.findViewById(R.id.empName);
                empImg = this.view.findViewById(R.id.empImg);

                accpt = this.view.findViewById(R.id.accpt);
                reject = this.view.findViewById(R.id.reject);
                username =  this.view.findViewById(R.id.username);
                idfront = this.view.findViewById(R.id.idfront);
                idback = this.view.findViewById(R.id.idback);
                emailTxt = this.view.findViewById(R.id.emailTxt);
                addressTxt = this.view.findViewById(R.id.addressTxt);
                orgcodeTxt =this.view.findViewById(R.id.orgcodeTxt);
                bikenoTxt =this.view.findViewById(R.id.bikenoTxt);
                idtypeTxt =this.view.findViewById(R.id.idtypeTxt);
                idnoTxt =this.view.findViewById(R.id.idnoTxt);
                emailll =this.view.findViewById(R.id.emailll);
                addressll =this.view.findViewById(R.id.addressll);
                orgcodell =this.view.findViewById(R.id.orgcodell);
                bikenoll =this.view.findViewById(R.id.bikenoll);
                idtypell =this.view.findViewById(R.id.idtypell);
                idnoll =this.view.findViewById(R.id.idnoll);

                approvalstageicon =this.view.findViewById(R.id.approvalstage);
                approvalstagetxt =this.view.findViewById(R.id.approvalstagetxt);
                phoneno = this.view.findViewById(R.id.phoneno);
                phonenoll = this.view.findViewById(R.id.phonenoll);

            }

            /**
             * getData never returns null, so each optional field's visibility depends only on
             * whether its value is the "-1" placeholder.
             */
            public void populateView(final int position) {
                this.position = position;

                empName.setText(getData("FirstName")+" "+getData("LastName"));
                UserInformation.setEmpPhotoToHolder(context, getData("EmpID"), empImg, 100);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM yyyy");

               username.setText(UserInformation.getUserTypeName(getActivity(),getData("UserType")));

               if (getData("EmailID") != null && !getData("EmailID").equalsIgnoreCase("-1")) {
                    emailll.setVisibility(View.VISIBLE);
                    emailTxt.setText(getData("EmailID"));
                }
                else {
                    emailll.setVisibility(View.GONE);
                }

               if (getData("Address") != null && !getData("Address").equalsIgnoreCase("-1")) {
                    addressll.setVisibility(View.VISIBLE);
                  addressTxt.setText(getData("Address"));
                }
                else {
                   addressll.setVisibility(View.GONE);
                }

               if (getData("IDFront") != null && !getData("IDFront").equalsIgnoreCase("-1")) {
                    idfront.setVisibility(View.VISIBLE);
                  // Opens AttachmentViewer for the stored attachment ID, titled "<FirstName>'s
                  // <IDTypeName> Front".
                  idfront.setOnClickListener(new View.OnClickListener() {
                      @Override
                      public void onClick(View v) {
                          Intent intent = new Intent(getActivity(), AttachmentViewer.class);
                          intent.putExtra("Title",getData("FirstName")+"'s "+getData("IDTypeName")+" Front");
                          intent.putExtra("AttachmentID",getData("IDFront"));
                          startActivity(intent);
                      }
                  });
                }
                else {
                   idfront.setVisibility(View.GONE);
                }

                if (getData("IDBack") != null && !getData("IDBack").equalsIgnoreCase("-1")) {
                    idback.setVisibility(View.VISIBLE);
                    idback.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), AttachmentViewer.class);
                            intent.putExtra("Title",getData("FirstName")+"'s "+getData("IDTypeName")+" Back");
                            intent.putExtra("AttachmentID",getData("IDBack"));
                            startActivity(intent);
                        }
                    });
                }
                else {
                    idback.setVisibility(View.GONE);
                }

                if (getData("OrgCodes") != null && !getData("OrgCodes").equalsIgnoreCase("-1")) {
                    orgcodell.setVisibility(View.VISIBLE);
                    orgcodeTxt.setText(getData("OrgCodes"));
                }
                else {
                    orgcodell.setVisibility(View.GONE);
                }

                if (getData("BikeNo") != null && !getData("BikeNo").equalsIgnoreCase("-1")) {
                    bikenoll.setVisibility(View.VISIBLE);
                    bikenoTxt.setText(getData("BikeNo"));
                }
                else {
                    bikenoll.setVisibility(View.GONE);
                }

                if (getData("IDTypeName") != null && !getData("IDTypeName").equalsIgnoreCase("-1")) {
                    idtypell.setVisibility(View.VISIBLE);
                    idtypeTxt.setText(getData("IDTypeName"));
                }
                else {
                  idtypell.setVisibility(View.GONE);
                }

                if (getData("IDNo") != null && !getData("IDNo").equalsIgnoreCase("-1")) {
                    idnoll.setVisibility(View.VISIBLE);
                    idnoTxt.setText(getData("IDNo"));
                }
                else {
                    idnoll.setVisibility(View.GONE);
                }


                // Only the row's visibility depends on the "-1" check. The text is set either way,
                // with a "+91 " prefix.
                if (getData("PhoneNo").equalsIgnoreCase("-1")) {
                  phonenoll.setVisibility(View.GONE);
                }
                else {
                   phonenoll.setVisibility(View.VISIBLE);
                }

                phoneno.setText("+91 "+getData("PhoneNo"));

                String myName = "You";

                // The actor is named by ApprovalEmpName, or shown as "You" when ApprovalEmpID
                // equals the current user's ID.
                if (getData("ApprovalStage").equalsIgnoreCase("0")) { // Pending
                    approvalstageicon.setVisibility(View.GONE);
                    approvalstagetxt.setVisibility(View.GONE);

                    if (getData("ActionMode").equalsIgnoreCase("1")) { // Sent for Accept and Reject
                        accpt.setVisibility(View.VISIBLE);
                        reject.setVisibility(View.VISIBLE);
                    }
                    else { // Sent for Only Receive
                        approvalstagetxt.setVisibility(View.VISIBLE);
                        approvalstagetxt.setTextColor(Color.BLACK);
                        approvalstagetxt.setText("Pending With "+(!getData("ApprovalEmpID").equalsIgnoreCase(UserInformation.getUserID(context))?getData("ApprovalEmpName"):myName));
                    }

                }
                else if (getData("ApprovalStage").equalsIgnoreCase("1")) { // Approved
                    // For an accepted request, only the accept button can be shown, and only in
                    // ActionMode "1".
                    approvalstageicon.setVisibility(View.VISIBLE);
                    approvalstageicon.setImageDrawable(context.getResources().getDrawable(R.drawable.tick_icon));
                    approvalstagetxt.setText("Accepted by "+ (!getData("ApprovalEmpID").equalsIgnoreCase(UserInformation.getUserID(context)) ? getData("ApprovalEmpName") : myName));
                    approvalstagetxt.setTextColor(context.getResources().getColor(R.color.ShiftOpen));
                    if (getData("ActionMode").equalsIgnoreCase("1")) { // Sent for Accept and Reject
                        accpt.setVisibility(View.VISIBLE);
                        reject.setVisibility(View.GONE);
                    }
                }
                else { // Rejected
                    approvalstageicon.setVisibility(View.VISIBLE);
                    approvalstageicon.setImageDrawable(context.getResources().getDrawable(R.drawable.cross_icon));
                    approvalstagetxt.setText("Rejected by "+ (!getData("ApprovalEmpID").equalsIgnoreCase(UserInformation.getUserID(context)) ? getData("ApprovalEmpName") : myName));
                    approvalstagetxt.setTextColor(context.getResources().getColor(R.color.ShiftClosed));
                    if (getData("ActionMode").equalsIgnoreCase("1")) { // Sent for Accept and Reject
                        accpt.setVisibility(View.GONE);
                        reject.setVisibility(View.VISIBLE);
                    }
                }


                // This runs after the stage branches, so ActionMode "0" hides both buttons
                // whatever the stage.
                if (getData("ActionMode").equalsIgnoreCase("0")) { // Sent for Only Receive
                    accpt.setVisibility(View.GONE);
                    reject.setVisibility(View.GONE);
                }

                // The bound position is passed along, so a successful action removes exactly this
                // row from the list.
                accpt.setOnClickListener(view -> {
                    onActionBtnClick(getData("RecID"),position,true);
                });

                reject.setOnClickListener(view -> {
                    onActionBtnClick(getData("RecID"),position,false);
                });


            }

            /**
             * Returns this row's value for the given column. A null value comes back as "-1",
             * which every visibility check above treats as absent.
             */
            public String getData(String key) {
                return columnWiseResultHashMap.getColumnValue(key, position) == null ? "-1" : columnWiseResultHashMap.getColumnValue(key, position);
            }
        }



    }

}
