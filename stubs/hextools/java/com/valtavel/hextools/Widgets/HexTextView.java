// Stand-in for the maker's hextools library (com.valtavel.hextools), written from the app's callers: a labelled input field (label + EditText) used in the app's layouts.
package com.valtavel.hextools.Widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

public class HexTextView extends LinearLayout {
    /** The value field; callers make it read-only and clickable to open a selector. */
    public EditText valuetxt;
    private TextView label;
    private boolean allowBlank;

    public HexTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        label = new TextView(context);
        label.setTextSize(12);
        valuetxt = new EditText(context);
        valuetxt.setSingleLine(true);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(valuetxt, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // android: attributes from the layout: the label comes from hint.
        int[] ids = {android.R.attr.hint, android.R.attr.maxLength, android.R.attr.inputType};
        Arrays.sort(ids);
        TypedArray a = context.obtainStyledAttributes(attrs, ids);
        label.setText(a.getText(Arrays.binarySearch(ids, android.R.attr.hint)));
        int inputType = a.getInt(Arrays.binarySearch(ids, android.R.attr.inputType), -1);
        if (inputType != -1) valuetxt.setInputType(inputType);
        int maxLength = a.getInt(Arrays.binarySearch(ids, android.R.attr.maxLength), -1);
        if (maxLength > 0) valuetxt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        a.recycle();
    }

    /** The entered text, trimmed. */
    public String getValue() {
        return valuetxt.getText().toString().trim();
    }

    public void setText(String text) {
        valuetxt.setText(text);
    }

    public void setAllowBlank(boolean allowBlank) {
        this.allowBlank = allowBlank;
    }

    /** False (and the error shown) when the field is blank, unless blanks are allowed. */
    public boolean checkValid() {
        if (allowBlank || getValue().length() > 0) return true;
        setError();
        return false;
    }

    public void setError() {
        valuetxt.setError("Please enter a valid " + label.getText());
    }

    public void removeError() {
        valuetxt.setError(null);
    }
}
