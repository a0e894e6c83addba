/*
 * Shows the report tiles the current user may open. When its view is first created, it asks the
 * hosting ReportsList_Activity to run the report-rights procedure; the activity runs the query and
 * forwards the multi-result reply to onMultipleDBResult. setReportsV2 turns qualifying rows of the
 * "Reports" result set into GridItems with a title, icon and launch Intent. GridAdapter draws
 * these items and starts an item's Intent on a tap. The fragment depends on being hosted by
 * ReportsList_Activity, since it casts its activity to that type.
 */
package com.valtavel.cipl.Reports;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.valtavel.cipl.R;
import com.valtavel.cipl.UserInformation;
import com.valtavel.hextools.Api.ColumnWiseResultHashMap;
import com.valtavel.hextools.Api.SQLQueryResult;
import com.valtavel.hextools.Api.SqlString;
import com.valtavel.hextools.Information.Information;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ReportListFragment extends Fragment {
    View Fragview;
    GridView grid;
    Context context;
    ReportsList_Activity mainActivity;
    ProgressBar progress;

    /**
     * Request code that marks the rights query so onMultipleDBResult can recognise its reply.
     */
    int REQUEST_AUTHORIZE_REPORTS = Information.getUniqueID();


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        context = getActivity();
        mainActivity = (ReportsList_Activity) getActivity();
        // The inflated view is kept in Fragview, so a later onCreateView returns the same view
        // without sending the rights query again.
        if (Fragview == null) {
            Fragview = inflater.inflate(R.layout.fragment_reports_v2, container, false);
            grid = Fragview.findViewById(R.id.gridview);
            progress = Fragview.findViewById(R.id.progress);
            authenticate();
        }
        return Fragview;
    }


    /**
     * Sends the current user's ID to the report-rights procedure under REQUEST_AUTHORIZE_REPORTS,
     * with "Author" as both label and module; the reply comes back through the activity's
     * onMultipleDBResult.
     */
    public void authenticate() {
        String sql = SqlString.format("CIPL_Proc_User_Report_Rights_GetValue @UserID = '%s'", UserInformation.getUserID(getActivity()));
        mainActivity.fireQuery(sql, REQUEST_AUTHORIZE_REPORTS, "Author", "Author");
    }

    //region DBRESULTS
    public void onDBResult(ColumnWiseResultHashMap result, int requestCode, SQLQueryResult queryResult, String MSG, String module) {


    }


    /**
     * Builds the grid only when the rights query succeeds, but hides the progress bar in every
     * case, so a failed query leaves an empty grid with no spinner.
     */
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> allResults, int requestCode, SQLQueryResult queryResult, String MSG, String module) {

        if (requestCode == REQUEST_AUTHORIZE_REPORTS) {
            if (queryResult.getErrorCode().get() == 0) {
                setReportsV2(allResults);
            }
        }

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.setVisibility(View.GONE);
            }
        });

    }

    /**
     * One tile: its caption, a drawable resource ID, and the Intent a tap starts.
     */
    public class GridItem {
        String title;
        int icon;
        Intent intent;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public Intent getIntent() {
            return intent;
        }

        public void setIntent(Intent intent) {
            this.intent = intent;
        }

        public int getIcon() {
            return icon;
        }

        public void setIcon(int icon) {
            this.icon = icon;
        }
    }


    public class GridAdapter extends BaseAdapter {

        ArrayList<GridItem> gridItems;

        public GridAdapter(ArrayList<GridItem> items) {
            gridItems = items;
        }


        @Override
        public int getCount() {
            return gridItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Inflates a new grid_item view on every call, tints its icon with colorPrimary, and
         * starts the item's Intent when its layout is tapped.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View newView = LayoutInflater.from(getActivity()).inflate(R.layout.grid_item, parent, false);
            ImageButton btn = newView.findViewById(R.id.btn);
            ConstraintLayout cl = newView.findViewById(R.id.cl);
            TextView title = newView.findViewById(R.id.title);

            btn.setImageDrawable(getActivity().getResources().getDrawable(gridItems.get(position).getIcon()));
            btn.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
            title.setText(gridItems.get(position).getTitle());
            cl.setOnClickListener((v) -> startActivity(gridItems.get(position).getIntent()));
            return newView;

        }
    }

    /**
     * Collects tiles on the thread that delivered the result and posts only the adapter swap to
     * the UI thread. A row becomes a tile only when Visible is "1" and ReportName is DynamicReport
     * or ChallanSearchReport, ignoring case. For example, a visible ChallanSearchReport row
     * described as "Challan Search" becomes a tile titled "Challan Search" that opens
     * ChallansFinderActivity.
     */
    public void setReportsV2(LinkedHashMap<String, ColumnWiseResultHashMap> allResults) {
        ArrayList<GridItem> gridItems = new ArrayList<>();
        // A missing "Reports" set leaves gridItems empty, and an empty adapter is still installed
        // below.
        ColumnWiseResultHashMap reportList = allResults.get("Reports");
        if (reportList != null) {


            for (int x = 0; x < reportList.getRowCount(); x++) {
                String visibleColumn = "Visible";
                String nameColumn = "ReportName";
                String descriptionColumn = "Description";
                if (reportList.getColumnValue(visibleColumn, x).equalsIgnoreCase("1")) {
                    String reportName = reportList.getColumnValue(nameColumn, x);
                    String description = reportList.getColumnValue(descriptionColumn, x);
                    if (reportName.equalsIgnoreCase("DynamicReport")) {
                        GridItem item = new GridItem();
                        item.setTitle(description);
                        item.setIcon(R.drawable.dynamic_report_icon);
                        Intent intent = new Intent(getActivity(), Activity_DynamicTableReportV3.class);
                        // The dynamic report screen receives its own row, copied with
                        // copyRowToBlank, as the "data" extra.
                        intent.putExtra("data", reportList.copyRowToBlank(x));
                        item.setIntent(intent);
                        gridItems.add(item);
                    } else if (reportName.equalsIgnoreCase("ChallanSearchReport")) {
                        GridItem item = new GridItem();
                        item.setTitle(description);
                        item.setIcon(R.drawable.dynamic_report_icon);
                        Intent intent = new Intent(getActivity(), ChallansFinderActivity.class);
                        item.setIntent(intent);
                        gridItems.add(item);
                    }


                }
            }

        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GridAdapter gridAdapter = new GridAdapter(gridItems);
                grid.setAdapter(gridAdapter);
            }
        });
    }
    //endregion


}
