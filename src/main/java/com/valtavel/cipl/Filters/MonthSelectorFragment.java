/*
 * Lets the user choose a month and year for a filter column, storing the result as epoch
 * milliseconds in the column's value 0. The picker opens on the stored instant with its day
 * spinner hidden. getData turns the picker's date back into a timestamp on the same ResultColumn.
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

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class MonthSelectorFragment extends Fragment {
    View Fragview;
    DatePicker datePicker;

    ResultColumn data;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Fragview == null) {
            Fragview = inflater.inflate(R.layout.fragment_filter_month_picker, container, false);
            datePicker = Fragview.findViewById(R.id.calendarView);
            if (data == null) {
                return Fragview;
            }
            // Value 0 must parse as a millisecond timestamp. A non-numeric value makes
            // Long.parseLong throw.
            Date date = new Date(Long.parseLong(data.getValues().get(0)));
            String day = (String) DateFormat.format("EEEE", date);
            String dayOfMonth = (String) DateFormat.format("dd", date);
            String monthString = (String) DateFormat.format("MMM", date);
            String monthNumber = (String) DateFormat.format("MM", date);
            String year = (String) DateFormat.format("yyyy", date);

            // The month is shifted to DatePicker's 0-based numbering. For example, "04" for April
            // becomes 3.
            datePicker.init(Integer.parseInt(year), Integer.parseInt(monthNumber) - 1, Integer.parseInt(dayOfMonth), null);

            // hide the platform day spinner so only month and year can be picked
            datePicker.findViewById(getResources().getIdentifier("day", "id", "android")).setVisibility(View.GONE);

        }
        return Fragview;
    }

    public ResultColumn getData() {
        if (datePicker != null) {

            datePicker.clearFocus();
            // The day still comes from the picker. With its spinner hidden, that is the day set in
            // init, so a stored 15 March changed to April gives 15 April.
            Calendar calendar= new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
            Date date=calendar.getTime();
            // GregorianCalendar uses the default time zone, so the stored value is local midnight
            // of that day.
            data.update(0, String.valueOf(date.getTime()));
        }
        return data;
    }

    public void setData(ResultColumn data) {
        this.data = data;
    }
}
