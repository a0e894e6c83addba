// Stand-in for the maker's hextools library (com.valtavel.hextools), written from the app's callers: one named column of a result set, its values kept as strings (null allowed).
package com.valtavel.hextools.Api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ResultColumn implements Serializable {
    private static final long serialVersionUID = 1L;

    private String columnID;
    private String secColumnID;
    private List<String> values = new ArrayList<>();

    public ResultColumn() {
    }

    public ResultColumn(String columnID) {
        this.columnID = columnID;
    }

    public String getColumnID() {
        return columnID;
    }

    public ResultColumn setColumnID(String columnID) {
        this.columnID = columnID;
        return this;
    }

    public String getSecColumnID() {
        return secColumnID;
    }

    public ResultColumn setSecColumnID(String secColumnID) {
        this.secColumnID = secColumnID;
        return this;
    }

    /** The live list: changes made through it change the column. */
    public List<String> getValues() {
        return values;
    }

    public ResultColumn addValueToArray(String value) {
        values.add(value);
        return this;
    }

    public void update(int row, String value) {
        values.set(row, value);
    }

    /** Same id and type, no values. */
    ResultColumn blankCopy() {
        return new ResultColumn(columnID).setSecColumnID(secColumnID);
    }

    ResultColumn copy() {
        ResultColumn c = blankCopy();
        c.values.addAll(values);
        return c;
    }
}
