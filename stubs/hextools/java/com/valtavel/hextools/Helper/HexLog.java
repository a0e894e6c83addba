// Stand-in for the maker's hextools library (com.valtavel.hextools), written from the app's callers: logging through android.util.Log (a null message is logged as "null").
package com.valtavel.hextools.Helper;

import android.util.Log;

public class HexLog {

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void w(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }
}
