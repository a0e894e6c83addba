/*
 * Hosts ReportListFragment and serves as its route to the API. It places the fragment in
 * R.id.frame, runs the queries the fragment requests on background threads, and forwards both
 * kinds of ApiService reply back to the fragment. The "data" extra supplies user details when
 * present; otherwise they are built from values UserInformation stores.
 */
package com.valtavel.cipl.Reports;

import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valtavel.cipl.R;
import com.valtavel.cipl.Services.ApiService;
import com.valtavel.cipl.UserInformation;
import com.valtavel.hextools.Api.ColumnWiseResultHashMap;
import com.valtavel.hextools.Api.ResultColumn;
import com.valtavel.hextools.Api.SQLQueryResult;

import java.util.LinkedHashMap;

public class ReportsList_Activity extends AppCompatActivity implements ApiService.Listener {

    ApiService apiService;
    ColumnWiseResultHashMap userDetails;
    ImageButton backbtn;
    SearchView searchView;
    ReportListFragment reportListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reports_list);
        backbtn = findViewById(R.id.backbtn);
        searchView = findViewById(R.id.searchView);
        backbtn.setOnClickListener((v) -> onBackPressed());

        //region Variables
        TextView title = findViewById(R.id.title);
        // getSerializableExtra returns null when the extra is absent, and that case is handled by
        // the fallback below.
        userDetails = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("data");
        apiService = new ApiService(this, this);

        if (userDetails == null) {
            userDetails = new ColumnWiseResultHashMap();
            // The fallback builds EmpID and FirstName columns from the stored user ID and first
            // name.
            userDetails.addResultColumn(new ResultColumn("EmpID").addValueToArray(UserInformation.getUserID(getApplicationContext())));
            userDetails.addResultColumn(new ResultColumn("FirstName").addValueToArray(UserInformation.getFirstName(getApplicationContext())));
        }
        title.setText("Reports");

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Kept in a field so that both result callbacks forward to this same instance.
        reportListFragment = new ReportListFragment();
        transaction.replace(R.id.frame, reportListFragment);

        transaction.commit();


        //endregion
    }


    /**
     * Runs execSql on a new thread so the calling UI thread is not blocked; the reply returns
     * through OnDBResult or onMultipleDBResult.
     */
    public void fireQuery(String sql, int requestCode, String label, String module) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                apiService.getApi().execSql(sql, requestCode, label, module);
            }
        }).start();
    }


    //region DBResults
    @Override
    public void OnDBResult(ColumnWiseResultHashMap result, int requestCode, SQLQueryResult queryResult, String MSG, String module) {
        // The null check skips forwarding if a reply arrives before onCreate has created the
        // fragment.
        if (reportListFragment != null)
            reportListFragment.onDBResult(result, requestCode, queryResult, MSG, module);
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> allResults, int requestCode, SQLQueryResult queryResult, String MSG, String module) {
        if (reportListFragment != null)
            reportListFragment.onMultipleDBResult(allResults, requestCode, queryResult, MSG, module);

    }

    //endregion


}
