/*
 * Shows a searchable list of checkboxes for one filter column and turns the ticks back into that
 * column's selected value. setData must run before the view is built: it splits the column's
 * options and current selection into the parallel arrays list and status, which the adapter reads
 * for every row. Tick changes only edit status. getData writes the ticked options back into value
 * 0 of the same ResultColumn. With singleSelection set, the listener keeps exactly one box ticked
 * once a choice exists.
 */
package com.valtavel.cipl.Filters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.valtavel.cipl.R;
import com.valtavel.hextools.Api.ResultColumn;
import com.valtavel.hextools.Widgets.HexSearchView;

import java.util.ArrayList;

public class CheckboxFragment extends Fragment{
    /**
     * Inflated once and kept, so when the fragment is shown again the same view, adapter and tick
     * state come back.
     */
    View Fragview;
    ListView listView;
    String[] list;
    /**
     * One entry per option in list, at the same index: 1 means ticked and 0 means not.
     */
    ArrayList<Integer> status;
    HexSearchView searchView;
    ListAdapter listAdapter;
    boolean singleSelection;

    ResultColumn data;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(Fragview==null){
            Fragview= inflater.inflate(R.layout.fragment_filter_checkbox_list, container, false);
            listView=Fragview.findViewById(R.id.list);
            searchView=Fragview.findViewById(R.id.search);
            // Without data no adapter is attached, so the list stays empty.
            if(data==null){
                return Fragview;
            }
            listAdapter=new ListAdapter();
            listView.setAdapter(listAdapter);
            searchView.setListener(new HexSearchView.Listener() {
                @Override
                public void onTextChanged(String query) {
                    // Redraws every row so getView applies the new search text to each option.
                    listAdapter.notifyDataSetChanged();
                }
            });
        }
        return Fragview;
    }

    public void setData(ResultColumn column,boolean singleSelection){
        this.data =column;
        this.singleSelection =singleSelection;
        // Value 1 holds every option and value 0 the current selection, both comma-separated.
        list=data.getValues().get(1).split(",");
        String[] selected=data.getValues().get(0).split(",");
        boolean selectionFound;
        status=new ArrayList<>();
        for(int i = 0; i< list.length; i++){
            selectionFound=false;
            // Matching ignores case. For example, options "A,B,C" with selection "b" give status
            // [0,1,0]. An option that appears twice in the selection is still marked only once.
            for(int j=0;j<selected.length;j++) {
                if (selected[j].equalsIgnoreCase(list[i])) {
                    status.add(1);
                    selectionFound=true;
                    break;
                }
            }
            if(!selectionFound){
                status.add(0);
            }
        }
    }

    /**
     * Joins the ticked options with commas in list order, so status [1,0,1] over "A,B,C" gives
     * "A,C". The result overwrites value 0 of the column.
     */
    public ResultColumn getData(){
        String selectedString="";

        for(int i = 0; i< status.size(); i++){
            if(status.get(i)==1){
                if(selectedString.length()!=0){
                    selectedString+=",";
                }
                selectedString+=list[i];
            }
        }
        // "-1" stands for nothing selected, the same code the badge counters treat as an inactive
        // filter.
        if(selectedString.equalsIgnoreCase("")){
            selectedString="-1";
        }
        data.update(0,selectedString);
        return data;
    }


    public class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list.length;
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is not reused, so each row's
            // visibility and checkbox state come only from the code below.
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.filter_checkbox_tile, parent, false);
            CheckBox checkBox=view.findViewById(R.id.checkbox);

            // A row stays only if the query contains the option or the option contains the query,
            // ignoring case. An empty query is contained in every string, so all rows show. For
            // example, query "del" keeps "Delhi", and query "Delhi North" also keeps "Delhi".
            if(!searchView.query.toLowerCase().contains(list[position].toLowerCase()) && !list[position].toLowerCase().contains(searchView.query.toLowerCase())){
                if(view.getVisibility()==View.VISIBLE) {
                    // Height 1 collapses the hidden row inside the ListView.
                    view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
                    view.setVisibility(View.GONE);
                }
                return view;
            }


            // Restores normal height for a row that was collapsed by the filter.
            if(view.getVisibility()==View.GONE){
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                view.setVisibility(View.VISIBLE);
            }

            checkBox.setText(list[position]);
            // The old listener is removed first so that setting the state from status does not
            // count as a user tick and write back into status.
            checkBox.setOnCheckedChangeListener(null);
            if (status.get(position)==1) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
            checkBox.setOnCheckedChangeListener(new CheckBoxCheckListener(position,checkBox));


            return view;
        }

        public class CheckBoxCheckListener implements CompoundButton.OnCheckedChangeListener {
            public int position;
            CheckBox checkBox;
            public CheckBoxCheckListener(int position,CheckBox checkBox) {
                this.position = position;
                this.checkBox=checkBox;
            }

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // In single mode the selected box cannot be cleared. It is ticked again with the
                // listener detached, so this handler does not run again, and then a new listener
                // is attached.
                if(!isChecked){
                    if(singleSelection && status.get(position)==1){
                        checkBox.setOnCheckedChangeListener(null);
                        checkBox.setChecked(true);
                        checkBox.setOnCheckedChangeListener(new CheckBoxCheckListener(position, checkBox));
                    }else{
                        status.set(position,0);
                    }
                }
                // Ticking in single mode clears every other entry. For example, status [1,0,0] and
                // a tick at index 2 give [0,0,1].
                if(isChecked && singleSelection){
                    for(int i=0;i<status.size();i++){
                        if(i==position){
                            status.set(i,1);
                        }else{
                            status.set(i,0);
                        }
                    }
                }else if(isChecked){
                    status.set(position,1);
                }
                // Redraws all rows so the boxes cleared in single mode show as unticked.
                listAdapter.notifyDataSetChanged();
            }
        }
    }

}
