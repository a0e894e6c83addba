// Stand-in for the maker's hextools library (com.valtavel.hextools), written from the app's callers: a search box that reports each change of its text.
package com.valtavel.hextools.Widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

public class HexSearchView extends LinearLayout {
    public interface Listener {
        void onTextChanged(String query);
    }

    /** The current text of the box ("" when empty). */
    public String query = "";
    private Listener listener;

    public HexSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        EditText box = new EditText(context);
        box.setSingleLine(true);
        box.setHint("Search");
        box.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                query = s.toString();
                if (listener != null) listener.onTextChanged(query);
            }
        });
        addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
