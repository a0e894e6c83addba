// Stand-in for the maker's hextools library (com.valtavel.hextools), written from the app's callers: a screen that picks one row, or ticks several rows, of a result map.
package com.valtavel.hextools.Widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valtavel.hextools.Api.ColumnWiseResultHashMap;
import com.valtavel.hextools.Api.ResultColumn;

import java.util.ArrayList;
import java.util.List;

public class HexListSelector extends Activity {
    /**
     * Single choice: RESULT_OK with "data" = the chosen row (a one-row map).
     * Multiple choice: RESULT_OK with "data" = the whole map, its "Selected" column "1"/"0" per row.
     * The callers' last argument is always false; it changes nothing here.
     */
    public static Intent getOpenSelectorIntent(Context context, String title, ColumnWiseResultHashMap data,
                                               boolean multiSelect, String displayColumn, boolean showSearch) {
        return new Intent(context, HexListSelector.class)
                .putExtra("title", title)
                .putExtra("data", data)
                .putExtra("multi", multiSelect)
                .putExtra("column", displayColumn);
    }

    private ColumnWiseResultHashMap data;
    private final List<View> rows = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        data = (ColumnWiseResultHashMap) intent.getSerializableExtra("data");
        if (data == null) data = new ColumnWiseResultHashMap();
        boolean multi = intent.getBooleanExtra("multi", false);
        String column = intent.getStringExtra("column");
        int pad = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(intent.getStringExtra("title"));
        title.setTextSize(20);
        title.setPadding(pad, pad, pad, pad);
        root.addView(title);

        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < data.getRowCount(); i++) {
            String text = data.getColumnValue(column, i);
            final int row = i;
            TextView item;
            if (multi) {
                CheckBox box = new CheckBox(this);
                box.setChecked("1".equals(data.getColumnValue("Selected", i)));
                item = box;
            } else {
                item = new TextView(this);
                item.setOnClickListener(v -> {
                    setResult(RESULT_OK, new Intent().putExtra("data", data.copyRowToBlank(row)));
                    finish();
                });
            }
            item.setText(text);
            item.setTextSize(16);
            item.setPadding(pad, pad / 2, pad, pad / 2);
            rows.add(item);
            list.addView(item);
        }

        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        if (multi) {
            Button done = new Button(this);
            done.setText("Done");
            done.setOnClickListener(v -> {
                ResultColumn selected = data.getColumn("Selected");
                for (int i = 0; i < rows.size(); i++)
                    selected.update(i, ((CheckBox) rows.get(i)).isChecked() ? "1" : "0");
                setResult(RESULT_OK, new Intent().putExtra("data", data));
                finish();
            });
            root.addView(done);
        }
        setContentView(root);
    }
}
