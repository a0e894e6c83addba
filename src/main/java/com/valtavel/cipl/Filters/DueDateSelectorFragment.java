/*
 * Edits a due-date filter whose value 0 holds one of three modes: "-1" for any date, "-2" for
 * overdue, or a number of days for due within. Three checkboxes act as a radio group. Each
 * listener writes its mode code into the column first and then unchecks the others, and a box
 * refuses to be unchecked while its own mode is active. The days field is read only when getData
 * is called.
 */
package com.valtavel.cipl.Filters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.valtavel.cipl.R;
import com.valtavel.hextools.Api.ResultColumn;

public class DueDateSelectorFragment extends Fragment {
    View Fragview;
    CheckBox duein;
    CheckBox overdue;
    CheckBox any;
    EditText duedays;

    ResultColumn data;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Fragview == null) {
            Fragview = inflater.inflate(R.layout.fragment_filter_due_date, container, false);
            duein=Fragview.findViewById(R.id.dueincheckbox);
            overdue=Fragview.findViewById(R.id.overduecheckbox);
            any=Fragview.findViewById(R.id.anycheckbox);
            duedays=Fragview.findViewById(R.id.duedays);
            if(data==null){
                return Fragview;
            }

            // These initial states are set before any listener is attached, so they do not write
            // into the column.
            duein.setChecked(false);
            overdue.setChecked(false);
            any.setChecked(false);
            duedays.setText("");
            duedays.setEnabled(false);

            // Any other value counts as a day count and is shown in the enabled days field.
            if(data.getValues().get(0).equalsIgnoreCase("-1")){
                any.setChecked(true);
            }else if(data.getValues().get(0).equalsIgnoreCase("-2")){
                overdue.setChecked(true);
            }else{
                duedays.setText(data.getValues().get(0));
                duein.setChecked(true);
                duedays.setEnabled(true);
            }

            duein.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked){
                        String val=duedays.getText().toString();
                        duedays.setEnabled(true);
                        // An empty days field counts as 0 days and is also shown as "0".
                        if(val.length()==0){val="0"; duedays.setText("0");}
                        // The value is written before the other boxes are cleared. Their listeners
                        // then see a value that is neither "-1" nor "-2", so they do not tick
                        // themselves again.
                        data.getValues().set(0,val);
                        duein.setChecked(true);
                        any.setChecked(false);
                        overdue.setChecked(false);


                    }else{

                        // Unchecking is undone while due within is the active mode. It is allowed
                        // only after another box has already written "-1" or "-2".
                        if(!data.getValues().get(0).equalsIgnoreCase("-2")&&!data.getValues().get(0).equalsIgnoreCase("-1")) {
                            duein.setChecked(true);
                        }
                    }
                }
            });
            overdue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked){
                      // "-2" is stored before due within is cleared, so due within's listener sees
                      // overdue as active and stays unchecked.
                      data.getValues().set(0,"-2");
                      duein.setChecked(false);
                      any.setChecked(false);
                      duedays.setEnabled(false);
                    }else{
                      if(data.getValues().get(0).equalsIgnoreCase("-2")) {
                          overdue.setChecked(true);
                      }
                    }
                }
            });
            any.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked){
                        // "-1" is stored first for the same reason, so the listeners for the other
                        // two boxes accept being cleared.
                        data.getValues().set(0,"-1");
                        duein.setChecked(false);
                        overdue.setChecked(false);
                        duedays.setEnabled(false);
                    }else{
                        if(data.getValues().get(0).equalsIgnoreCase("-1")) {
                            any.setChecked(true);
                        }
                    }
                }
            });
        }
        return Fragview;
    }

    /**
     * Typing in the days field does not update the column, so the current text is copied into
     * value 0 here. Empty text becomes "0". When another mode is active, the stored "-1" or "-2"
     * is returned as is.
     */
    public ResultColumn getData(){

            if(duein!=null && duein.isChecked()){
                String value=duedays.getText().toString();
                if(value.length()==0){
                    value="0";
                }
                data.getValues().set(0,value);
            }
        return data;
    }


    public void setData(ResultColumn data){
        this.data =data;
    }
}
