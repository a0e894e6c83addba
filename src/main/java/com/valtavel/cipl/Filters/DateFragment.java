/*
 * Lets the user pick one calendar day for a filter column and stores it as epoch milliseconds in
 * the column's value 0. The picker opens on the stored day, or on today when the value is "-1".
 * getData reads the picker back and returns the same ResultColumn.
 */
package com.valtavel.cipl.Filters;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import androidx.fragment.app.Fragment;

import com.valtavel.cipl.R;
import com.valtavel.hextools.Api.ResultColumn;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFragment extends Fragment {

    View Fragview;
    DatePicker datePicker;

    ResultColumn data;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Fragview == null) {
             Fragview = inflater.inflate(R.layout.fragment_filter_date_picker, container, false);
             datePicker= Fragview.findViewById(R.id.calendarView);
             if(data==null){return Fragview;}
            Date date;
            // "-1" means no date selected yet, so start at today
            if(!data.getValues().get(0).equalsIgnoreCase("-1")){
                date = new Date(Long.parseLong(data.getValues().get(0)));
            }else{
                date=new Date(System.currentTimeMillis());
            }
            // The day can be read from the picker again, but month and year must be derived from
            // the stored instant in the device's time zone.
            String day          = (String) DateFormat.format("EEEE", date);
            String dayOfMonth   = (String) DateFormat.format("dd",   date);
            String monthString  = (String) DateFormat.format("MMM",  date);
            String monthNumber  = (String) DateFormat.format("MM",   date);
            String year         = (String) DateFormat.format("yyyy", date);

            // DatePicker months start at 0, so March, formatted as "03", becomes 2.
            datePicker.init(Integer.parseInt(year),Integer.parseInt(monthNumber)-1,Integer.parseInt(dayOfMonth),null);
        }
        return Fragview;
    }

    public ResultColumn getData(){
        if(datePicker!=null){

            // Clears focus from the picker's fields before the day, month and year are read from
            // it.
            datePicker.clearFocus();
            int month=datePicker.getMonth();
            int year=datePicker.getYear();
            // For example, day 5, month index 2 and year 2024 give "05.03.2024". The month is
            // shifted back to 1-based here.
            String date=String.format("%02d",datePicker.getDayOfMonth())+"."+String.format("%02d",(month+1))+"."+String.format("%02d",year);

            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
            try {
                // The parsed date is midnight of that day in the default time zone, and its
                // milliseconds become value 0.
                Date parsedDate=sdf.parse(date);
                data.update(0,String.valueOf(parsedDate.getTime()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    public void setData(ResultColumn data){
        this.data =data;
    }
}
