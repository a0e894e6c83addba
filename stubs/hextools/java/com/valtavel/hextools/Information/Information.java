// Stand-in for the maker's hextools library (com.valtavel.hextools), written from the app's callers: app-wide facts: request codes, the device id, the server's base URL and database name.
package com.valtavel.hextools.Information;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.valtavel.hextools.Storage.HexSharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class Information {

    private static final String PREFS = "HexInformation";
    private static final int FIRST_ID = 1000;
    private static int nextID = FIRST_ID;

    /** A new number on each call, from 1000 up to 65535 and then round again (fits Android's 16-bit request codes). */
    public static synchronized int getUniqueID() {
        int id = nextID;
        nextID = nextID >= 0xFFFF ? FIRST_ID : nextID + 1;
        return id;
    }

    /** Settings.Secure.ANDROID_ID, or a random id made once and kept when the system gives none. */
    public static String getAndroidID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null && !id.isEmpty()) return id;
        id = HexSharedPreferences.getString(context, "AndroidID", "", PREFS);
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            HexSharedPreferences.saveString(context, "AndroidID", id, PREFS);
        }
        return id;
    }

    /** The server's base URL, ending in "/" (empty until set). */
    public static String getApiPath(Context context) {
        return HexSharedPreferences.getString(context, "ApiPath", "", PREFS);
    }

    public static void setApiPath(Context context, String apiPath) {
        HexSharedPreferences.saveString(context, "ApiPath", apiPath, PREFS);
    }

    /** The database name sent with each call (empty until set). */
    public static String getDB(Context context) {
        return HexSharedPreferences.getString(context, "DB", "", PREFS);
    }

    public static void setDB(Context context, String db) {
        HexSharedPreferences.saveString(context, "DB", db, PREFS);
    }

    /** One byte per char (ISO-8859-1): turns the server's text form of binary data back into bytes. */
    public static byte[] stringToBytes(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Opens this app's page in the system settings, for a result with the given request code. */
    public static void openAppSettings(Activity activity, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivityForResult(intent, requestCode);
    }
}
