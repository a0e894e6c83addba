// Stand-in for the maker's hextools library (com.valtavel.hextools), written from the app's callers: String.format for SQL text, with single quotes in the arguments doubled.
package com.valtavel.hextools.Api;

public class SqlString {

    /** Like String.format; each argument's text has ' doubled first (a null argument stays null, printed "null"). */
    public static String format(String format, Object... args) {
        Object[] escaped = new Object[args.length];
        for (int i = 0; i < args.length; i++)
            escaped[i] = args[i] == null ? null : args[i].toString().replace("'", "''");
        return String.format(format, escaped);
    }
}
