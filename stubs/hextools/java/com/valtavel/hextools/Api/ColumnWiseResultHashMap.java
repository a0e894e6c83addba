// Stand-in for the maker's hextools library (com.valtavel.hextools), written from the app's callers: one result set, stored column by column and looked up by column name ignoring case.
package com.valtavel.hextools.Api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class ColumnWiseResultHashMap implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Columns in reply order, keyed by the lower-cased column id. */
    public LinkedHashMap<String, ResultColumn> QueryResult = new LinkedHashMap<>();

    private static String key(String columnID) {
        return columnID.toLowerCase(Locale.ROOT);
    }

    /** The column, or null when there is none of that name. */
    public ResultColumn getColumn(String columnID) {
        return QueryResult.get(key(columnID));
    }

    /** The value, or "-1" for a missing column, a missing row or a null value. */
    public String getColumnValue(String columnID, int row) {
        ResultColumn column = getColumn(columnID);
        if (column == null || row < 0 || row >= column.getValues().size()) return "-1";
        String value = column.getValues().get(row);
        return value == null ? "-1" : value;
    }

    public int getRowCount() {
        if (QueryResult.isEmpty()) return 0;
        return QueryResult.values().iterator().next().getValues().size();
    }

    /** True when column "Command" of row 0 is "1". */
    public boolean getCommand() {
        return getColumnValue("Command", 0).equals("1");
    }

    /** Column "Msg" of row 0, or the fallback when it is missing. */
    public String getMsg(String fallback) {
        String value = getColumnValue("Msg", 0);
        return value.equals("-1") ? fallback : value;
    }

    /** The columns in order (a new list; the columns themselves are live). */
    public List<ResultColumn> getValues() {
        return new ArrayList<>(QueryResult.values());
    }

    public void addResultColumn(ResultColumn column) {
        QueryResult.put(key(column.getColumnID()), column);
    }

    /** A new map with the same columns holding only the given row. */
    public ColumnWiseResultHashMap copyRowToBlank(int row) {
        ColumnWiseResultHashMap copy = new ColumnWiseResultHashMap();
        for (ResultColumn column : QueryResult.values()) {
            ResultColumn c = column.blankCopy();
            c.getValues().add(column.getValues().get(row));
            copy.QueryResult.put(key(c.getColumnID()), c);
        }
        return copy;
    }

    /** A new map with the same columns and no rows. */
    public ColumnWiseResultHashMap getBlankCopy() {
        ColumnWiseResultHashMap copy = new ColumnWiseResultHashMap();
        for (ResultColumn column : QueryResult.values()) {
            ResultColumn c = column.blankCopy();
            copy.QueryResult.put(key(c.getColumnID()), c);
        }
        return copy;
    }

    /** A deep copy: changing it leaves this map as it is. */
    public ColumnWiseResultHashMap getCopy() {
        ColumnWiseResultHashMap copy = new ColumnWiseResultHashMap();
        for (ResultColumn column : QueryResult.values()) {
            ResultColumn c = column.copy();
            copy.QueryResult.put(key(c.getColumnID()), c);
        }
        return copy;
    }
}
