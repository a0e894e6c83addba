/*
 * Shows the subordinates of one employee as a flat list that filters as the user types. The
 * employee comes from the "EmpID" extra, or is the signed-in user. getUsersList sends a
 * stored-procedure query tagged REQUEST_USERS. OnDBResult stores the rows in userList and attaches
 * a fresh ListAdapter, which reads the shared userList and searchView each time it binds a row.
 * Typing only calls notifyDataSetChanged, so filtering happens inside getView by collapsing rows
 * that don't match. Tapping a row opens UserProfile for a result; a RESULT_OK return reloads the
 * list, and so does pull-to-refresh.
 */
package com.valtavel.cipl.Subordinates;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valtavel.cipl.Main.UserProfile;
import com.valtavel.cipl.R;
import com.valtavel.cipl.Services.ApiService;
import com.valtavel.cipl.UserInformation;
import com.valtavel.hextools.Api.ColumnWiseResultHashMap;
import com.valtavel.hextools.Api.SQLQueryResult;
import com.valtavel.hextools.Api.SqlString;
import com.valtavel.hextools.Information.Information;
import com.valtavel.hextools.Widgets.HexAlertDialog;
import com.valtavel.hextools.Widgets.HexProgressDialog;

import java.util.LinkedHashMap;

public class SubordinatesListActivity extends AppCompatActivity implements ApiService.Listener{
    ApiService apiService;
    SwipeRefreshLayout refreshLayout;
    ListView listView;
    TextView title,nodata;
    ImageButton backBtn;
    HexProgressDialog progressDialog;
    ColumnWiseResultHashMap userList;
    SearchView searchView;
    /**
     * Employee whose subordinates are listed; onCreate replaces this with the "EmpID" extra or the
     * signed-in user's ID.
     */
    String empID="-1";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subordinate_list);
        progressDialog = new HexProgressDialog(this);
        apiService = new ApiService(this,this);
        listView=findViewById(R.id.listView);
        title=findViewById(R.id.title);
        backBtn=findViewById(R.id.backbtn);
        refreshLayout=findViewById(R.id.refresh);
        searchView=findViewById(R.id.searchView);
        nodata=findViewById(R.id.nodata);
        empID=getIntent().getStringExtra("EmpID");
        // getStringExtra returns null when the caller sent no "EmpID", so the screen falls back to
        // the signed-in user's own subordinates.
        if(empID==null)
            empID=UserInformation.getUserID(getApplicationContext());
        // A case-insensitive match with the signed-in user picks the "Your" title; any other
        // employee is titled from the "FirstName" extra.
        if(empID.equalsIgnoreCase(UserInformation.getUserID(getApplicationContext())))
            title.setText("Your Subordinates");
        else
            title.setText(getIntent().getStringExtra("FirstName")+"'s Subordinates");
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The adapter exists only after the first successful load, so earlier keystrokes
                // have nothing to redraw. notifyDataSetChanged re-runs getView for the visible
                // rows, and getView applies the filter.
                if(listAdapter!=null)
                    listAdapter.notifyDataSetChanged();
                return false;
            }
        });
        // Loads once on open; the refresh listener below reloads with the same empID.
        getUsersList();
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getUsersList();
            }
        });
    }
    public void getUsersList(){
        // OnDBResult clears this spinner whether or not the query succeeds.
        refreshLayout.setRefreshing(true);
        // Sends both the signed-in user and the target employee to the procedure; REQUEST_USERS is
        // how OnDBResult tells this reply apart.
        String sql=SqlString.format("CIPL_Proc_User_GetList @UserID = '%s',@EmpID='%s'", UserInformation.getUserID(getApplicationContext()),empID);
        apiService.getApi().execSql(sql,REQUEST_USERS,"","");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reload only when UserProfile, started from a row tap, comes back with RESULT_OK.
        if(requestCode==REQUEST_UPDATE_USER){
            if(resultCode==RESULT_OK){
                getUsersList();
            }
        }
    }

    /**
     * The request codes are instance fields set at construction, so they already exist when
     * onCreate issues the first query.
     */
    int REQUEST_USERS= Information.getUniqueID();
    int REQUEST_UPDATE_USER= Information.getUniqueID();
    int REQUEST_DELETE= Information.getUniqueID();
    ListAdapter listAdapter;
    @Override
    public void OnDBResult(ColumnWiseResultHashMap result, final int requestCode, SQLQueryResult queryResult, String MSG, String module) {
        // UI work is posted with runOnUiThread so it runs on the main thread whichever thread
        // delivers the callback.
        if(requestCode==REQUEST_USERS){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(false);
                }
            });
            // On a nonzero error code the previous userList and adapter stay in place; only the
            // spinner is stopped.
            if(queryResult.getErrorCode().get()==0){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter reads userList on every bind, so userList is swapped on the
                        // UI thread together with the new adapter.
                        userList=result;
                        listAdapter=new ListAdapter();
                        listView.setAdapter(listAdapter);
                    }
                });

            }
        }
        else if(requestCode==REQUEST_DELETE) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            });
            if(queryResult.getErrorCode().get()==0){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog = new HexAlertDialog().getBuilder(SubordinatesListActivity.this)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK reloads the list and sets RESULT_OK for this screen's
                                        // caller only when the reply's command flag is true;
                                        // otherwise the dialog just closes.
                                        if (result.getCommand()) {
                                            setResult(RESULT_OK);
                                            getUsersList();
                                        }
                                    }
                                })
                                .create();
                        alertDialog.setMessage(Html.fromHtml(result.getMsg("Msg")));
                        alertDialog.show();
                    }
                });
            }
        }
    }
    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> allResults, int requestCode, SQLQueryResult queryResult, String MSG, String module) {

    }
    /**
     * Binds rows of userList by position without holding its own copy, so it always reflects
     * whatever userList currently holds.
     */
    public class ListAdapter extends  BaseAdapter{

        @Override
        public int getCount() {
            // getCount also toggles the "no data" label, so the label follows every count the
            // ListView asks for, including a reload that returns zero rows.
            if(userList.getRowCount()==0){
                nodata.setVisibility(View.VISIBLE);
            }
            else
                nodata.setVisibility(View.GONE);
            return userList.getRowCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            if(view==null){
                view=LayoutInflater.from(SubordinatesListActivity.this).inflate(R.layout.user_list_tile, viewGroup,false);
            }
            String text=userList.getColumnValue("Heading",position);
            // A row matches when the query is empty, or when either string contains the other,
            // ignoring case. For example, heading "Asha Rao" matches the query "asha" and also the
            // query "asha rao (hr)".
            if(searchView.getQuery().length()==0||text.toLowerCase().contains(searchView.getQuery().toString().toLowerCase())||searchView.getQuery().toString().toLowerCase().contains(text.toLowerCase())){
                // Params and visibility change only when the state flips. A hidden row keeps
                // height 1 instead of being removed, because getCount still includes it.
                if(view.getVisibility()==View.GONE){
                    view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    view.setVisibility(View.VISIBLE);
                }

            }
            else{
                if(view.getVisibility()==View.VISIBLE){
                    view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                    view.setVisibility(View.GONE);
                }
                // Returns before binding, so a hidden recycled view may still hold another row's
                // data; it is rebound once it matches again.
                return view;
            }
            LinearLayout ll=view.findViewById(R.id.ll);
            TextView heading=view.findViewById(R.id.heading);
            TextView userType=view.findViewById(R.id.userType);
            // The heading is rendered as HTML, so markup in the "Heading" column is formatted
            // rather than shown as text.
            heading.setText(Html.fromHtml(userList.getColumnValue("Heading",position)));
            userType.setText(UserInformation.getUserTypeName(getApplicationContext(),userList.getColumnValue("UserType",position)));
            ImageView empImg=view.findViewById(R.id.empImg);
            UserInformation.setEmpPhotoToHolder(SubordinatesListActivity.this,userList.getColumnValue("EmpID",position),empImg,-1);
            // The listener is set again on every bind, so a tap uses this position and not the one
            // the recycled view had before.
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent=new Intent(SubordinatesListActivity.this, UserProfile.class);
                    intent.putExtra("EmpID",userList.getColumnValue("EmpID",position));
                    intent.putExtra("FirstName",userList.getColumnValue("FirstName",position));
                    // Passes a single-row copy of this user's row, so UserProfile gets the whole
                    // record as well as the two plain extras.
                    intent.putExtra("data",userList.copyRowToBlank(position));
                    startActivityForResult(intent,REQUEST_UPDATE_USER);
                }
            });
            return view;
        }
    }
}
