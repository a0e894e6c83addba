// Stand-in for the maker's hextools library (com.valtavel.hextools), written from the app's callers: reads and writes single values in a named private SharedPreferences file.
package com.valtavel.hextools.Storage;

import android.content.Context;
import android.content.SharedPreferences;

public class HexSharedPreferences {

    private static SharedPreferences prefs(Context context, String fileName) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue, String fileName) {
        return prefs(context, fileName).getString(key, defValue);
    }

    public static void saveString(Context context, String key, String value, String fileName) {
        prefs(context, fileName).edit().putString(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue, String fileName) {
        return prefs(context, fileName).getInt(key, defValue);
    }

    public static void saveInt(Context context, String key, int value, String fileName) {
        prefs(context, fileName).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key, long defValue, String fileName) {
        return prefs(context, fileName).getLong(key, defValue);
    }

    public static void saveLong(Context context, String key, long value, String fileName) {
        prefs(context, fileName).edit().putLong(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue, String fileName) {
        return prefs(context, fileName).getBoolean(key, defValue);
    }

    public static void saveBoolean(Context context, String key, boolean value, String fileName) {
        prefs(context, fileName).edit().putBoolean(key, value).apply();
    }

    /** Removes every value in the file. */
    public static void clearData(Context context, String fileName) {
        prefs(context, fileName).edit().clear().apply();
    }
}
