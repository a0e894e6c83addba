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
    ProgressBar prgress;

    int REQUEST_AUTHORIZE_REPORTS = Information.getUniqueID();


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        context = getActivity();
        mainActivity = (ReportsList_Activity) getActivity();
        if (Fragview == null) {
            Fragview = inflater.inflate(R.layout.fragment_reports_v2, container, false);
            grid = Fragview.findViewById(R.id.gridview);
            prgress = Fragview.findViewById(R.id.progress);
            authenticate();
        }
        return Fragview;
    }


    public void authenticate() {
        String sql = SqlString.format("CIPL_Proc_User_Report_Rights_GetValue @UserID = '%s'", UserInformation.getUserID(getActivity()));
        mainActivity.fireQuery(sql, REQUEST_AUTHORIZE_REPORTS, "Author", "Author");
    }

    //region DBRESULTS
    public void onDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int RequestCode, SQLQueryResult sqlQueryResult, String label, String type) {


    }


    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> labelWiseColumnWiseMap, int RequestCode, SQLQueryResult sqlQueryResult, String label, String type) {

        if (RequestCode == REQUEST_AUTHORIZE_REPORTS) {
            if (sqlQueryResult.getErrorCode().get() == 0) {
                setReportsV2(labelWiseColumnWiseMap);
            }
        }

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                prgress.setVisibility(View.GONE);
            }
        });

    }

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

        public GridAdapter(ArrayList<GridItem> Gi) {
            gridItems = Gi;
        }


        @Override
        public int getCount() {
            return gridItems.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View newView = LayoutInflater.from(getActivity()).inflate(R.layout.grid_item, viewGroup, false);
            ImageButton btn = newView.findViewById(R.id.btn);
            ConstraintLayout cl = newView.findViewById(R.id.cl);
            TextView title = newView.findViewById(R.id.title);

            btn.setImageDrawable(getActivity().getResources().getDrawable(gridItems.get(i).getIcon()));
            btn.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
            title.setText(gridItems.get(i).getTitle());
            cl.setOnClickListener((view1) -> startActivity(gridItems.get(i).getIntent()));
            return newView;

        }
    }

    public void setReportsV2(LinkedHashMap<String, ColumnWiseResultHashMap> labelWiseColumnWiseMap) {
        ArrayList<GridItem> gridItems = new ArrayList<>();
        ColumnWiseResultHashMap reportList = labelWiseColumnWiseMap.get("Reports");
        if (reportList != null) {


            for (int x = 0; x < reportList.getRowCount(); x++) {
                String front = "Visible";
                String title = "ReportName";
                String desc = "Description";
                if (reportList.getColumnValue(front, x).equalsIgnoreCase("1")) {
                    String col = reportList.getColumnValue(title, x);
                    String detail = reportList.getColumnValue(desc, x);
                    if (col.equalsIgnoreCase("DynamicReport")) {
                        GridItem item = new GridItem();
                        item.setTitle(detail);
                        item.setIcon(R.drawable.dynamic_report_icon);
                        Intent intent = new Intent(getActivity(), Activity_DynamicTableReportV3.class);
                        intent.putExtra("data", reportList.copyRowToBlank(x));
                        item.setIntent(intent);
                        gridItems.add(item);
                    } else if (col.equalsIgnoreCase("ChallanSearchReport")) {
                        GridItem item = new GridItem();
                        item.setTitle(detail);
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
