/*
 * Shows a screen with a list of filter names on one side and one editor fragment per filter. It
 * reads a ColumnWiseResultHashMap from the "filters" extra and builds one fragment per column,
 * chosen by the column's type code and keyed by its lower-cased column ID. Tapping a name swaps
 * the editor into the frame. Submit asks every fragment for its column and returns the new map
 * with RESULT_OK. Clear returns only RESULT_CLEAR_FILTER. setBadgeCount lets other screens show
 * how many filters are active.
 */
package com.valtavel.cipl.Filters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valtavel.cipl.R;
import com.valtavel.hextools.Api.ColumnWiseResultHashMap;
import com.valtavel.hextools.Api.ResultColumn;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import ru.nikartm.support.ImageBadgeView;

public class FilterActivity extends AppCompatActivity {

    ColumnWiseResultHashMap filters;
    /**
     * Row order of the side list. Each name is also the key used to look up that row's fragment in
     * fragments.
     */
    ArrayList<String> filterNames;
    RecyclerView listView;
    FilterListAdapter filterListAdapter;
    ImageButton backbtn;
    Button submitbtn;
    TextView clearfilter;
    /**
     * Index of the row whose fragment is shown. The adapter reads it to highlight that row.
     */
    int selectedPosition;

    /**
     * A LinkedHashMap keeps the fragments in the order the columns were read, which is also the
     * order their results are added on submit.
     */
    LinkedHashMap<String, Fragment> fragments;

    /**
     * Type codes compared with each column's secondary column ID to choose the editor fragment.
     */
    public static String TYPE_DATE_RANGE = "1000";
    public static String TYPE_DATE = "1001";
    public static String TYPE_CHECKBOX_SINGLE = "1002";
    public static String TYPE_CHECKBOX_MULTIPLE = "1003";
    public static String TYPE_MONTH_YEAR = "1004";
    public static String TYPE_DUE_DATE = "1005";

    /**
     * Differs from Activity.RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell a clear
     * from a submit or a back press.
     */
    public static int RESULT_CLEAR_FILTER = -2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        listView = findViewById(R.id.list);
        backbtn = findViewById(R.id.backbtn);
        submitbtn=findViewById(R.id.submitbtn);
        clearfilter=findViewById(R.id.clearfilter);

        backbtn.setOnClickListener(v -> onBackPressed());
        submitbtn.setOnClickListener(v -> onSubmitClicked());

        filters = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("filters");
        // Row names come from the map's keys, so setSelection works only when each key equals a
        // lower-cased column ID present in fragments.
        filterNames = new ArrayList<String>(filters.QueryResult.keySet());

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);
        filterListAdapter = new FilterListAdapter(this);
        listView.setAdapter(filterListAdapter);

        fragments = new LinkedHashMap<>();

        // A column whose type code matches none of these gets no fragment, and so it is missing
        // from the map that submit returns.
        for (ResultColumn column : filters.getValues()) {
            if (column.getSecColumnID().equalsIgnoreCase(TYPE_DATE_RANGE)) {
                DateRangeFragment fragment = new DateRangeFragment();
                fragment.setData(column);
                fragments.put(column.getColumnID().toLowerCase(), fragment);
            } else if (column.getSecColumnID().equalsIgnoreCase(TYPE_CHECKBOX_SINGLE)) {
                CheckboxFragment fragment = new CheckboxFragment();
                fragment.setData(column, true);
                fragments.put(column.getColumnID().toLowerCase(), fragment);
            } else if (column.getSecColumnID().equalsIgnoreCase(TYPE_CHECKBOX_MULTIPLE)) {
                CheckboxFragment fragment = new CheckboxFragment();
                fragment.setData(column, false);
                fragments.put(column.getColumnID().toLowerCase(), fragment);
            }else if (column.getSecColumnID().equalsIgnoreCase(TYPE_MONTH_YEAR)) {
                MonthSelectorFragment fragment = new MonthSelectorFragment();
                fragment.setData(column);
                fragments.put(column.getColumnID().toLowerCase(), fragment);
            }  else if (column.getSecColumnID().equalsIgnoreCase(TYPE_DATE)) {
                DateFragment fragment = new DateFragment();
                fragment.setData(column);
                fragments.put(column.getColumnID().toLowerCase(), fragment);
            }else if (column.getSecColumnID().equalsIgnoreCase(TYPE_DUE_DATE)) {
                DueDateSelectorFragment fragment = new DueDateSelectorFragment();
                fragment.setData(column);
                fragments.put(column.getColumnID().toLowerCase(), fragment);
            }

        }
        // Shows the first filter at start. This needs at least one filter column.
        setSelection(0);

        clearfilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // The intent carries no data, so the caller decides what clearing means.
                    setResult(RESULT_CLEAR_FILTER);
                    finish();
            }
        });

    }


    /**
     * Builds a fresh map from each fragment's getData. Every branch returns the ResultColumn the
     * fragment was given in setData, with the edited value written into it.
     */
    public void onSubmitClicked() {
        ColumnWiseResultHashMap newFilters=new ColumnWiseResultHashMap();

        for (Fragment fragment : fragments.values()) {
            if (fragment instanceof DateRangeFragment) {
                DateRangeFragment dateRangeFragment = (DateRangeFragment) fragment;
                newFilters.addResultColumn(dateRangeFragment.getData());
            } else if (fragment instanceof CheckboxFragment) {
                CheckboxFragment checkboxFragment = (CheckboxFragment) fragment;
                newFilters.addResultColumn(checkboxFragment.getData());
            }else if (fragment instanceof MonthSelectorFragment) {
                MonthSelectorFragment monthSelectorFragment = (MonthSelectorFragment) fragment;
                newFilters.addResultColumn(monthSelectorFragment.getData());
            } else if (fragment instanceof DateFragment) {
                DateFragment dateFragment = (DateFragment) fragment;
                newFilters.addResultColumn(dateFragment.getData());
            }  else if (fragment instanceof DueDateSelectorFragment) {
                DueDateSelectorFragment dueDateSelectorFragment = (DueDateSelectorFragment) fragment;
                newFilters.addResultColumn(dueDateSelectorFragment.getData());
            }
        }
        Intent intent=new Intent();
        intent.putExtra("filters",newFilters);
        // The caller gets the new map under the same "filters" key it used to pass the filters in.
        setResult(RESULT_OK,intent);
        finish();
    }

    /**
     * Replaces whatever is in the frame with the chosen fragment. Each fragment keeps its inflated
     * view, so edits survive switching between filters.
     */
    public void setSelection(int position) {
        selectedPosition = position;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.frame, fragments.get(filterNames.get(position)));
        fragmentTransaction.commit();
        // Rebinds every row so the highlight moves to the new selection.
        filterListAdapter.notifyDataSetChanged();
    }

    public class FilterListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public Context context;
        boolean loading = false;

        public FilterListAdapter(Context context) {
            this.context = context;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_list_tile, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((ItemViewHolder) holder).populateView(position);
        }

        @Override
        public int getItemCount() {
            return filterNames.size();
        }

        public void setLoading(boolean loading) {
            this.loading = loading;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            int position;
            View view;
            TextView filter;
            TextView count;

            public ItemViewHolder(View view) {
                super(view);
                this.view = view;
                filter = this.view.findViewById(R.id.filter);
                count = this.view.findViewById(R.id.count);
            }

            public void populateView(final int position) {
                this.position = position;

                // The selected row gets a white background and primary-colored text. All others
                // use off-white with black text.
                if(position==selectedPosition){
                    view.setBackgroundColor(getResources().getColor(R.color.White));
                    filter.setTextColor(getResources().getColor(R.color.colorPrimary));
                }else{
                    view.setBackgroundColor(getResources().getColor(R.color.OffWhite));
                    filter.setTextColor(getResources().getColor(R.color.black));
                }

                filter.setText(filters.getColumn(filterNames.get(position)).getColumnID());
                // The badge shows how many comma-separated entries value 0 holds in the map
                // received at launch. For example, "A,C" gives 2, a date timestamp gives 1, and
                // "-1" hides the badge.
                String selectedValue=filters.getColumnValue(filterNames.get(position),0);
                if(!selectedValue.equalsIgnoreCase("-1")) {
                    count.setText("" + selectedValue.split(",").length);
                    count.setVisibility(View.VISIBLE);
                }else{
                    count.setVisibility(View.GONE);
                }

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the position captured at bind time.
                        setSelection(position);
                    }
                });
            }
        }


    }



    /**
     * Counts active filters, meaning columns whose value 0 is not "-1", on a new thread, then
     * updates the badge on the UI thread. A count of zero hides the badge.
     */
    public static void setBadgeCount(Activity activity, ImageBadgeView imageBadgeView, ColumnWiseResultHashMap filters) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int activeCount = 0;
                for (ResultColumn column : filters.getValues()) {
                    if (!column.getValues().get(0).equalsIgnoreCase("-1")) {
                        activeCount += 1;
                    }
                }
                int finalActiveCount = activeCount;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Views may only be touched on the UI thread, which is why the count is
                        // posted back through runOnUiThread.
                        imageBadgeView.setBadgeValue(finalActiveCount);
                        if (finalActiveCount == 0) imageBadgeView.visibleBadge(false);
                        else imageBadgeView.visibleBadge(true);
                    }
                });

            }
        }).start();
    }

}
