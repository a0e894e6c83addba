/*
 * Shows an employee's subordinates as a two-level expandable list grouped by org code, with live
 * search. getUsersList queries CIPL_Proc_User_GetList tagged REQUEST_USERS. OnDBResult splits each
 * row's comma-separated OrgCode and builds data, a map from each code to a column-wise result
 * holding that code's users, then attaches a new CustomExpandableListAdapter. The adapter maps
 * group positions to keys of data and child positions to rows within a group, copying each child
 * into a one-row result before binding it. Search, pull-to-refresh, row taps and reloads after
 * UserProfile follow the same path as the flat list.
 */
package com.valtavel.cipl.Subordinates;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.valtavel.hextools.Api.ResultColumn;
import com.valtavel.hextools.Api.SQLQueryResult;
import com.valtavel.hextools.Api.SqlString;
import com.valtavel.hextools.Information.Information;
import com.valtavel.hextools.Widgets.HexAlertDialog;
import com.valtavel.hextools.Widgets.HexProgressDialog;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class SubordinatesListActivityV2 extends AppCompatActivity implements ApiService.Listener{
    ApiService apiService;
    SwipeRefreshLayout refreshLayout;
    ExpandableListView listView;
    TextView title,nodata;
    ImageButton backBtn;
    HexProgressDialog progressDialog;
    ColumnWiseResultHashMap userList;
    SearchView searchView;
    /**
     * Employee whose subordinates are listed; onCreate sets it from the "EmpID" extra or, if that
     * is absent, to the signed-in user's ID.
     */
    String empID="-1";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subordinate_list_v2);
        progressDialog = new HexProgressDialog(this);
        apiService = new ApiService(this,this);
        listView=findViewById(R.id.listView);
        title=findViewById(R.id.title);
        backBtn=findViewById(R.id.backbtn);
        refreshLayout=findViewById(R.id.refresh);
        searchView=findViewById(R.id.searchView);
        nodata=findViewById(R.id.nodata);
        // A null extra means no employee was passed, so the signed-in user's own subordinates are
        // shown.
        empID=getIntent().getStringExtra("EmpID");
        if(empID==null)
            empID=UserInformation.getUserID(getApplicationContext());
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
                // notifyDataSetChanged re-runs getChildView for the visible children, which is
                // where the search filter is applied.
                if(listAdapter!=null)
                    listAdapter.notifyDataSetChanged();
                return false;
            }
        });
        getUsersList();
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getUsersList();
            }
        });
    }
    public void getUsersList(){
        // OnDBResult turns this spinner off on every REQUEST_USERS reply, successful or not.
        refreshLayout.setRefreshing(true);
        // REQUEST_USERS tags the reply so OnDBResult builds the grouped data from it.
        String sql=SqlString.format("CIPL_Proc_User_GetList @UserID = '%s',@EmpID='%s'", UserInformation.getUserID(getApplicationContext()),empID);
        apiService.getApi().execSql(sql,REQUEST_USERS,"","");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reload only when UserProfile, opened from a child tap, returns RESULT_OK.
        if(requestCode==REQUEST_UPDATE_USER){
            if(resultCode==RESULT_OK){
                getUsersList();
            }
        }
    }

    /**
     * Set when the activity is constructed, before onCreate sends the first request.
     */
    int REQUEST_USERS= Information.getUniqueID();
    int REQUEST_UPDATE_USER= Information.getUniqueID();
    int REQUEST_DELETE= Information.getUniqueID();
    /**
     * Maps an org code to the users under that code; a user with several codes is stored once per
     * code. A new map is built on every successful load.
     */
    HashMap<String,ColumnWiseResultHashMap> data;
    CustomExpandableListAdapter listAdapter;
    @Override
    public void OnDBResult(ColumnWiseResultHashMap result, final int requestCode, SQLQueryResult queryResult, String MSG, String module) {
        if(requestCode==REQUEST_USERS){
            // Posted with runOnUiThread so the spinner changes on the main thread whatever thread
            // calls back.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(false);
                }
            });
            // On an error code nothing is rebuilt, so the current groups stay on screen.
            if(queryResult.getErrorCode().get()==0){
                // userList is kept as the template whose columns every group copies.
                userList=result;
                // Group each user under every one of their comma-separated org codes
                data = new HashMap<String, ColumnWiseResultHashMap>();
                for(int i=0;i<userList.getRowCount();i++){
                    // For example, OrgCode "A,B" adds this row to group "A" and to group "B". The
                    // split does not trim spaces, so "A, B" gives two different keys, "A" and "
                    // B".
                    String[] orgCodes = userList.getColumnValue("OrgCode", i).split(",");
                    for(int j=0;j<orgCodes.length;j++){
                        // The first time a code appears, it gets a blank copy of userList's
                        // columns to collect its users.
                        if(data.get(orgCodes[j])==null){
                            data.put(orgCodes[j],userList.getBlankCopy());
                        }
                        // Appends this row's value to every column of the group, keeping all
                        // columns the same length so index k in the group is one whole user.
                        for(ResultColumn column:userList.getValues()){
                            data.get(orgCodes[j]).getColumn(column.getColumnID()).getValues().add(userList.getColumnValue(column.getColumnID(),i));
                        }
                    }
                }
                // The adapter is created only after data is fully built, so its first
                // getGroupCount sees every group.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listAdapter=new CustomExpandableListAdapter(SubordinatesListActivityV2.this);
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
                        AlertDialog alertDialog = new HexAlertDialog().getBuilder(SubordinatesListActivityV2.this)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK sets RESULT_OK for the caller and reloads only when
                                        // the reply's command flag is true.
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
     * Reads the activity's data map directly, so it shows whatever data holds when the list asks.
     */
    public class CustomExpandableListAdapter extends BaseExpandableListAdapter {
        private Context context;

        public CustomExpandableListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public ColumnWiseResultHashMap getChild(int groupPosition, int childPosition) {
            // Group positions follow the key set's iteration order. HashMap order is neither the
            // query order nor alphabetical, but it stays the same between calls while data is
            // unchanged.
            String key=String.valueOf(data.keySet().toArray()[groupPosition]);
            // Returns a one-row copy, so callers read the user at row 0.
            return data.get(key).copyRowToBlank(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // IDs are plain positions, which shift when a reload changes the groups.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
            if(view==null){
                view=LayoutInflater.from(SubordinatesListActivityV2.this).inflate(R.layout.user_list_tile, viewGroup,false);
            }

            // Copies the child on every bind, and the click listener below keeps this copy.
            final ColumnWiseResultHashMap user = getChild(groupPosition, childPosition);
            String text=user.getColumnValue("Heading",0);
            // Same rule as the flat list: an empty query, or either text containing the other
            // ignoring case. For example, heading "Asha Rao" matches "rao" but not "ravi".
            if(searchView.getQuery().length()==0||text.toLowerCase().contains(searchView.getQuery().toString().toLowerCase())||searchView.getQuery().toString().toLowerCase().contains(text.toLowerCase())){
                if(view.getVisibility()==View.GONE){
                    view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    view.setVisibility(View.VISIBLE);
                }

            }
            else{
                // Hidden children keep height 1 rather than leaving the group, because
                // getChildrenCount still counts them.
                if(view.getVisibility()==View.VISIBLE){
                    view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                    view.setVisibility(View.GONE);
                }
                // Skips binding, so a hidden recycled view may still show stale data until it
                // matches and is rebound.
                return view;
            }
            LinearLayout ll=view.findViewById(R.id.ll);
            TextView heading=view.findViewById(R.id.heading);
            TextView userType=view.findViewById(R.id.userType);
            heading.setText(Html.fromHtml(user.getColumnValue("Heading",0)));
            userType.setText(UserInformation.getUserTypeName(getApplicationContext(),user.getColumnValue("UserType",0)));
            ImageView empImg=view.findViewById(R.id.empImg);
            // The divider is shown only under the last child of a group.
            if(isLastChild){
                view.findViewById(R.id.divider).setVisibility(View.VISIBLE);
            }
            else{
                view.findViewById(R.id.divider).setVisibility(View.GONE);
            }
            UserInformation.setEmpPhotoToHolder(SubordinatesListActivityV2.this,user.getColumnValue("EmpID",0),empImg,-1);
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent=new Intent(SubordinatesListActivityV2.this, UserProfile.class);
                    intent.putExtra("EmpID",user.getColumnValue("EmpID",0));
                    intent.putExtra("FirstName",user.getColumnValue("FirstName",0));
                    // copyRowToBlank(0) on the one-row copy gives UserProfile a single-row record
                    // of this user.
                    intent.putExtra("data",user.copyRowToBlank(0));
                    startActivityForResult(intent,REQUEST_UPDATE_USER);
                }
            });
            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Counts every user in the group, including those the search is hiding.
            String key=String.valueOf(data.keySet().toArray()[groupPosition]);
            return data.get(key).getRowCount();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return String.valueOf(data.keySet().toArray()[groupPosition]);
        }

        @Override
        public int getGroupCount() {
            return data.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
            // The header text is the org code key, which getGroupView also uses to look up the
            // group's count.
            String headerTitle = (String) getGroup(groupPosition);
            if(view==null){
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with no parent, so no parent layout params are applied to the header.
                view=inflater.inflate(R.layout.user_list_tile_grp, null);
            }

            TextView orgCode=view.findViewById(R.id.orgCode);
            TextView count=view.findViewById(R.id.count);
            orgCode.setText(headerTitle);
            // The count is the group's full row count, so it does not shrink while a search hides
            // some children.
            count.setText(data.get(headerTitle).getRowCount()+" Subordinates");
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }



        @Override
        public boolean hasStableIds() {
            // Returns false because IDs are positions, which do not stay tied to the same user
            // across reloads.
            return false;
        }
    }
}
