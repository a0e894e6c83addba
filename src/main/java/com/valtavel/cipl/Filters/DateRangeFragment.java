/*
 * Lets the user pick a from date and a to date for a ResultColumn filter and writes them back as
 * millisecond strings. setData must run before the view is created so the pickers start at the
 * column's values. getData reads both pickers and stores the earlier day at index 0 and the later
 * at index 1. The inflated view is cached and returned again on later onCreateView calls.
 */
package com.valtavel.cipl.Filters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import androidx.fragment.app.Fragment;

import com.valtavel.cipl.R;
import com.valtavel.hextools.Api.ResultColumn;

import java.util.Calendar;

/**
 * Edits a date range: value index 0 is the start and index 1 the end, each as epoch milliseconds
 * of local midnight. "-1" means no date has been chosen.
 */
public class DateRangeFragment extends Fragment {

    View Fragview;
    DatePicker fromDate, toDate;

    ResultColumn data;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built only once. Later calls return the cached view without reading data
        // again, so the pickers keep what the user changed.
        if (Fragview == null) {
            Fragview = inflater.inflate(R.layout.fragment_filter_date_range, container, false);
            fromDate = Fragview.findViewById(R.id.fromDate);
            toDate = Fragview.findViewById(R.id.toDate);
            // With no data set, the pickers keep their default date and nothing is preset.
            if (data == null) {
                return Fragview;
            }
            initPicker(fromDate, data.getValues().get(0));
            initPicker(toDate, data.getValues().get(1));
        }
        return Fragview;
    }

    void initPicker(DatePicker picker, String value) {
        Calendar calendar = Calendar.getInstance();
        // For "-1" the calendar stays at the current time, so the picker opens on today.
        if (!value.equalsIgnoreCase("-1"))
            calendar.setTimeInMillis(Long.parseLong(value));
        picker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
    }

    long getPickedDate(DatePicker picker) {
        picker.clearFocus();
        Calendar calendar = Calendar.getInstance();
        // clear() drops the time of day, so the stored value is local midnight of the picked day.
        calendar.clear();
        calendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
        return calendar.getTimeInMillis();
    }

    public ResultColumn getData() {
        // If the view was never created, the values come back unchanged.
        if (fromDate != null) {
            long from = getPickedDate(fromDate);
            long to = getPickedDate(toDate);
            // min and max keep the range ordered. Picking the 10th as from and the 2nd as to
            // stores the 2nd at index 0 and the 10th at index 1.
            data.update(0, String.valueOf(Math.min(from, to)));
            data.update(1, String.valueOf(Math.max(from, to)));
        }
        return data;
    }

    public void setData(ResultColumn data) {
        this.data = data;
    }
}
