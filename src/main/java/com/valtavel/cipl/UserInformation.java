/*
 * Keeps the signed-in user's settings in one SharedPreferences file named by prefsFileName, read
 * and written through HexSharedPreferences with "-1" or another fixed default for missing keys.
 * The same file also holds two Gson JSON blobs: a map of employee records with their cached
 * photos, and a versioned map of reminders. saveDataFromResult copies the first row of a server
 * result into these keys. Employee photos flow from setEmpPhoto, which writes the image bytes to a
 * private file, through getEmpPhotoUri into setEmpPhotoToHolder, which loads them with Glide and
 * registers each view in holderWQualityList so that a later photo update redraws it. Reminders are
 * saved by setReminder and armed as AlarmManager broadcasts to ReminderReciever, using the
 * reminder ID parsed as an int as the request code, and setAllReminders re-arms every enabled one.
 * All state is static, so the employee cache locEmpHashmap is shared by every caller in the
 * process.
 */
package com.valtavel.cipl;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.google.gson.Gson;
import com.valtavel.cipl.Main.UserProfile;
import com.valtavel.cipl.reminder.ReminderReciever;
import com.valtavel.hextools.Api.ColumnWiseResultHashMap;
import com.valtavel.hextools.Api.ResultColumn;
import com.valtavel.hextools.Helper.HexLog;
import com.valtavel.hextools.Information.Information;
import com.valtavel.hextools.Storage.HexSharedPreferences;
import com.valtavel.hextools.Widgets.HexAlertDialog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Static-only utility: nothing here is instance state, so every method can be called with any
 * Context, but the cached fields below live for the whole process.
 */
public class UserInformation {
    /**
     * Name of the preferences file that every getter and setter here uses; clearData wipes it, and
     * setEmpPhoto also uses it as the prefix of employee photo file names.
     */
    public static String prefsFileName = "UserDetails";
    /**
     * Last context passed to setEmpPhotoToHolder with setViewID true, cast to Activity; each such
     * call overwrites it, and that method is the only place that reads it.
     */
    public static Activity activity;
    /**
     * In-memory copy of the employee map. getEmpInfos loads it once from the "EmpInfo" preference
     * and returns the same instance afterwards, and setEmpInfo points it at the saved map.
     * addEmpID mutates this same object before saving, so the cache and the stored JSON stay in
     * step.
     */
    public static EmpHashMap locEmpHashmap;
    /**
     * Request code used when checkReminderChannelActivated's dialog starts the notification
     * settings for a result, so the calling Activity can recognise that result; it is taken once
     * from Information.getUniqueID when the class loads.
     */
    public static int REQUEST_ENABLE_REMINDER = Information.getUniqueID();

    /**
     * Employee ID to the views showing that employee's photo. setEmpPhoto uses it to redraw them.
     * Views and their activities are held weakly, so a closed screen's views drop out of it.
     */
    public static HashMap<String, WeakHashMap<Object, HolderWQuality>> holderWQualityList;

    /**
     * Reads the version from the string resource R.string.Version, not from the package manager.
     */
    public static String getAppVersion(Context context) {
        return context.getResources().getString(R.string.Version);
    }

    /**
     * Maps a view's hashCode to the employee it was last asked to show. setEmpPhotoToHolder
     * updates it on each call and uses it to drop stale refreshes and to redo a load when a
     * recycled view was reassigned while Glide was working.
     */
    public static HashMap<Integer, String> hashCodeToEmpID;

    /**
     * Everything needed to redraw one photo view later: the view, the size it was requested at (-1
     * for none), the Activity whose UI thread runs the redraw, and whether the profile click was
     * attached. References are weak, so a registration never keeps a view or screen alive.
     */
    public static class HolderWQuality {
        public WeakReference<Object> holder;
        public int size;
        WeakReference<Activity> context;
        boolean addOnClick = false;
    }

    /**
     * Returns the stored check-in time string, or "-1" when none has been saved.
     */
    public static String getCurShiftOpenTime(Context context) {
        return HexSharedPreferences.getString(context, "CurShiftOpenTime", "-1", prefsFileName);
    }

    /**
     * Null is stored as "-1", the same value getCurShiftOpenTime returns when the key is absent,
     * so both cases read alike.
     */
    public static void setCurShiftOpenTime(Context context, String curShiftOpenTime) {
        HexSharedPreferences.saveString(context, "CurShiftOpenTime",
                curShiftOpenTime == null ? "-1" : curShiftOpenTime, prefsFileName);
    }

    public static String getCurCheckoutTime(Context context) {
        return HexSharedPreferences.getString(context, "CurCheckoutTime", "-1", prefsFileName);
    }

    /**
     * Null is stored as "-1", the same value getCurCheckoutTime returns for a missing key.
     */
    public static void setCurCheckoutTime(Context context, String curCheckoutTime) {
        HexSharedPreferences.saveString(context, "CurCheckoutTime",
                curCheckoutTime == null ? "-1" : curCheckoutTime, prefsFileName);
    }

    /**
     * The default "0" makes a fresh install read as shift closed in getShiftOpen.
     */
    public static String getShiftStatus(Context context) {
        return HexSharedPreferences.getString(context, "ShiftStatus", "0", prefsFileName);
    }

    /**
     * Stored exactly as given; getShiftOpen treats only "1" as open.
     */
    public static void setShiftStatus(Context context, String shiftStatus) {
        HexSharedPreferences.saveString(context, "ShiftStatus", shiftStatus, prefsFileName);
    }

    public static String getManagerQRCode(Context context) {
        return HexSharedPreferences.getString(context, "ManagerQRCode", "-1", prefsFileName);
    }

    public static void setManagerQRCode(Context context, String managerQRCode) {
        HexSharedPreferences.saveString(context, "ManagerQRCode", managerQRCode, prefsFileName);
    }

    /**
     * True only when the stored status is "1". Any other value, including the default "0", counts
     * as closed.
     */
    public static boolean getShiftOpen(Context context) {
        if (getShiftStatus(context).equalsIgnoreCase("1"))
            return true;
        return false;
    }

    public static String getPhoneNumber(Context context) {
        return HexSharedPreferences.getString(context, "PhoneNumber", "-1", prefsFileName);
    }

    public static void setPhoneNumber(Context context, String phone) {
        HexSharedPreferences.saveString(context, "PhoneNumber", phone, prefsFileName);
    }

    public static void setUserID(Context context, String UserID) {
        HexSharedPreferences.saveString(context, "UserID", UserID, prefsFileName);
    }

    public static String getUserID(Context context) {
        return HexSharedPreferences.getString(context, "UserID", "-1", prefsFileName);
    }

    public static String getUserTypeName(Context context) {
        return getUserTypeName(context, getUserType(context));
    }

    /**
     * Translates the numeric user-type code to a label, e.g. "3" gives "Vendor". Any code outside
     * "1" to "5", including the "-1" default from getUserType, returns "-1". A null userType
     * throws NullPointerException, because a switch on a String dereferences it.
     */
    public static String getUserTypeName(Context context, String userType) {
        String userTypeName = "-1";
        switch (userType) {
            case "1":
                userTypeName = "National PIC";
                break;
            case "2":
                userTypeName = "Store PIC";
                break;
            case "3":
                userTypeName = "Vendor";
                break;
            case "4":
                userTypeName = "Delivery Supervisor";
                break;
            case "5":
                userTypeName = "Biker";
                break;
        }
        return userTypeName;
    }

    public static String getUserType(Context context) {
        return HexSharedPreferences.getString(context, "UserType", "-1", prefsFileName);
    }

    public static void setUserType(Context context, String userType) {
        HexSharedPreferences.saveString(context, "UserType", userType, prefsFileName);
    }

    public static void setChallanLocationRange(Context context, int ChallanLocationRange) {
        HexSharedPreferences.saveInt(context, "ChallanLocationRange", ChallanLocationRange, prefsFileName);
    }

    /**
     * Defaults to 500 when no range is stored; saveDataFromResult overwrites it whenever the
     * ChallanLocationRange column is present.
     */
    public static int getChallanLocationRange(Context context) {
        return HexSharedPreferences.getInt(context, "ChallanLocationRange", 500, prefsFileName);
    }

    public static void setOrgPhotoUpdateID(Context context, String LastUpdateID) {
        HexSharedPreferences.saveString(context, "OrgPhotoUpdateID", LastUpdateID, prefsFileName);
    }

    /**
     * The default here is "0" rather than the "-1" that most keys in this file use.
     */
    public static String getOrgPhotoUpdateID(Context context) {
        return HexSharedPreferences.getString(context, "OrgPhotoUpdateID", "0",prefsFileName);
    }

    /**
     * Wipes every key in the preferences file, including the stored employee map and reminders.
     * locEmpHashmap is not reset here, so getEmpInfos keeps returning the map already loaded in
     * this process.
     */
    public static void clearData(Context context) {
        HexSharedPreferences.clearData(context,prefsFileName);
    }

    public static void setStoragePermissionResult(Context context, boolean result) {
        HexSharedPreferences.saveBoolean(context, "StoragePermission", result, prefsFileName);
    }

    /**
     * The stored flag defaults to true, so this reports false until setStoragePermissionResult has
     * saved false.
     */
    public static boolean getStoragePermissionDeniedOnce(Context context) {
        return !HexSharedPreferences.getBoolean(context, "StoragePermission", true, prefsFileName);
    }

    /**
     * Opens this app's system details page through a package: URI and starts it for a result, so
     * the caller receives request_code back in onActivityResult when the user returns.
     */
    public static void openAppSettings(Activity context, int request_code) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivityForResult(intent, request_code);
    }

    public static void setFirstName(Context context, String FirstName) {
        HexSharedPreferences.saveString(context, "FirstName", FirstName, prefsFileName);
    }

    public static String getFirstName(Context context) {
        return HexSharedPreferences.getString(context, "FirstName", "-1",prefsFileName);
    }

    /**
     * Writes ReminderReciever.CurrReminderID as well as the preference, so the receiver's static
     * field and the stored value agree within this process.
     */
    public static void setCurrentReminderID(Context context, String CurReminderID) {
        ReminderReciever.CurrReminderID = CurReminderID;
        HexSharedPreferences.saveString(context, "CurrentReminderID", CurReminderID, prefsFileName);
    }

    /**
     * Reads the stored ID ("-1" if none) and also copies it into ReminderReciever.CurrReminderID,
     * so calling this refreshes the receiver's static copy.
     */
    public static String getCurrentReminderID(Context context) {
        ReminderReciever.CurrReminderID = HexSharedPreferences.getString(context, "CurrentReminderID", "-1",prefsFileName);
        return ReminderReciever.CurrReminderID;
    }

    /**
     * Saves the path, then reads it back and passes that stored value to Information.setApiPath,
     * which keeps the two copies equal.
     */
    public static void setApiPath(Context context, String apiPath) {
        HexSharedPreferences.saveString(context, "ApiPath", apiPath, prefsFileName);
        Information.setApiPath(context, UserInformation.getApiPath(context));
    }

    /**
     * Returns the built-in default path when nothing has been stored.
     */
    public static String getApiPath(Context context) {
        return HexSharedPreferences.getString(context, "ApiPath", "https://tracker.example/api/", prefsFileName);
    }

    /**
     * Like setApiPath: saves the name, then hands the stored value to Information.setDB.
     */
    public static void setOrgDB(Context context, String OrgDB) {
        HexSharedPreferences.saveString(context, "OrgDB", OrgDB, prefsFileName);
        Information.setDB(context, UserInformation.getOrgDB(context));
    }

    public static String getOrgDB(Context context) {
        return HexSharedPreferences.getString(context, "OrgDB", "CIPLTracker_OrgDB_Main",prefsFileName);
    }

    public static void setClientName(Context context, String ClientName) {
        HexSharedPreferences.saveString(context, "ClientName", ClientName, prefsFileName);
    }

    public static void setLastName(Context context, String LastName) {
        HexSharedPreferences.saveString(context, "LastName", LastName, prefsFileName);
    }

    /**
     * Live tracking counts as enabled until false is stored.
     */
    public static boolean getLiveTrackingEnabled(Context context) {
        return HexSharedPreferences.getBoolean(context, "LiveTrackingEnabled", true, prefsFileName);
    }

    public static void setLiveTrackingEnabled(Context context, boolean liveTrackingEnabled) {
        HexSharedPreferences.saveBoolean(context, "LiveTrackingEnabled", liveTrackingEnabled, prefsFileName);
    }

    public static String getLastLoggedLocation(Context context) {
        return HexSharedPreferences.getString(context, "LastLoggedLocation", "-1",prefsFileName);
    }

    public static void setLastLoggedLocation(Context context, String LastLoggedLocation) {
        HexSharedPreferences.saveString(context, "LastLoggedLocation", LastLoggedLocation, prefsFileName);
    }

    /**
     * -1 means that no location time has been saved.
     */
    public static Long getLastLoggedLocationMillis(Context context) {
        return HexSharedPreferences.getLong(context, "LastLoggedLocationMillis", -1L, prefsFileName);
    }

    public static void setLastLoggedLocationMillis(Context context, Long millis) {
        HexSharedPreferences.saveLong(context, "LastLoggedLocationMillis", millis, prefsFileName);
    }

    public static void setLiveTrackingInterval(Context context, int LiveTrackingInterval) {
        HexSharedPreferences.saveInt(context, "LiveTrackingInterval", LiveTrackingInterval, prefsFileName);
    }

    /**
     * Defaults to 5 when unset.
     */
    public static int getLiveTrackingInterval(Context context) {
        return HexSharedPreferences.getInt(context, "LiveTrackingInterval", 5, prefsFileName);
    }

    /**
     * False until setIsLiveTrackerAlarmRunning stores true. This is only a stored flag and is not
     * compared with AlarmManager here.
     */
    public static boolean getIsLiveTrackerAlarmRunning(Context context) {
        return HexSharedPreferences.getBoolean(context, "IsLiveTrackerAlarmRunning", false, prefsFileName);
    }

    public static void setIsLiveTrackerAlarmRunning(Context context, boolean isLiveTrackerAlarmRunning) {
        HexSharedPreferences.saveBoolean(context, "IsLiveTrackerAlarmRunning", isLiveTrackerAlarmRunning, prefsFileName);
    }

    public static String getLastName(Context context) {
        return HexSharedPreferences.getString(context, "LastName", "-1",prefsFileName);
    }

    public static void setLastLocationFetchTime(Context context, long lastLocationFetchTime) {
        HexSharedPreferences.saveLong(context, "LastLocationFetchTime", lastLocationFetchTime, prefsFileName);
    }

    /**
     * Returns 0 when nothing has been stored, so subtracting it from the current time gives the
     * whole epoch time.
     */
    public static long getLastLocationFetchTime(Context context) {
        return HexSharedPreferences.getLong(context, "LastLocationFetchTime", 0, prefsFileName);
    }

    /**
     * One reminder as stored in the "Reminders" JSON: its alarm time, enable flag and an ID. The
     * ID is both the key in ReminderHashMap and the PendingIntent request code, so it must parse
     * as an int before setReminder or setAllReminders arm it.
     */
    public static class Reminder {
        boolean enabled;
        String activityID;
        String reminderID;// default as activity id
        Date date;
        Date repeat_date;
        boolean repeat;
        ColumnWiseResultHashMap data;
        boolean activtityOpened = false;
        boolean checkinOverride = false;

        public ColumnWiseResultHashMap getData() {
            return data;
        }

        public void setData(ColumnWiseResultHashMap data) {
            this.data = data;
        }

        public boolean isActivtityOpened() {
            return activtityOpened;
        }

        public void setActivtityOpened(boolean activtityOpened) {
            this.activtityOpened = activtityOpened;
        }

        public boolean isCheckinOverride() {
            return checkinOverride;
        }

        public void setCheckinOverride(boolean checkinOverride) {
            this.checkinOverride = checkinOverride;
        }

        /**
         * Falls back to the main date when no repeat date was set, so the result is non-null
         * whenever date is set.
         */
        public Date getRepeat_date() {
            if (repeat_date == null)
                return date;
            return repeat_date;
        }

        public void setRepeat_date(Date repeat_date) {
            this.repeat_date = repeat_date;
        }

        /**
         * Replaces the ID directly, bypassing getReminderIDFromActivityID; the new ID becomes the
         * map key the next time the reminder is saved with setReminder.
         */
        public void setOverrideReminderID(String reminderID) {
            this.reminderID = reminderID;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isRepeat() {
            return repeat;
        }

        public void setRepeat(boolean repeat) {
            this.repeat = repeat;
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public String getReminderID() {
            return reminderID;
        }

        public String getActivityID() {
            return activityID;
        }

        /**
         * Sets both fields together, so the reminder is keyed by its activity. RevNo is passed on
         * but ignored, so activity "42" yields reminder ID "42" for any RevNo.
         */
        public void setReminderFromActivityID(Context context, String activityID, String RevNo) {
            this.activityID = activityID;
            this.reminderID = getReminderIDFromActivityID(context, activityID, RevNo);
        }

        public void setActivityID(String activityID) {
            this.activityID = activityID;
        }

        /**
         * Returns activityID unchanged; context and RevNo do not affect the result.
         */
        public static String getReminderIDFromActivityID(Context context, String activityID, String RevNo) {
            return activityID;
        }
    }

    /**
     * Empties the stored reminder map and saves it back, so getReminderHashMap finds no reminders
     * afterwards. Only the stored entries are removed; no AlarmManager call is made here.
     */
    public static void removeAllReminders(Context context) {
        ReminderHashMap reminderHashMap = getReminderHashMap(context);
        try {
            ReminderHashMap temp = (ReminderHashMap) reminderHashMap.clone();
            Iterator<Map.Entry<String, Reminder>> iter = reminderHashMap.reminderHashMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Reminder> entry = iter.next();
                Reminder reminder = entry.getValue();
                iter.remove();
            }
            UserInformation.setReminderHashMap(context.getApplicationContext(), reminderHashMap);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gson-serialised container of all reminders, keyed by reminder ID. The version field is
     * written into the JSON, and getReminderHashMap discards any stored map whose version differs
     * from the one a new instance carries, so changing that constant drops every saved reminder.
     */
    public static class ReminderHashMap implements Cloneable {
        public String version = "2007.22.01";
        HashMap<String, Reminder> reminderHashMap;

        public HashMap<String, Reminder> getReminderHashMap() {
            return reminderHashMap;
        }

        public void setReminderHashMap(HashMap<String, Reminder> reminderHashMap) {
            this.reminderHashMap = reminderHashMap;
        }

        public ReminderHashMap() {
            reminderHashMap = new HashMap<>();
        }

        public Reminder getReminder(String reminderID) {
            return reminderHashMap.get(reminderID);
        }

        /**
         * Shallow copy from Object.clone: the copy shares the same inner HashMap and the same
         * Reminder objects.
         */
        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }

    /**
     * Copies the first row (index 0) of a server result into preferences. Columns checked with
     * getColumn are written whenever they are present, with a null value stored as "-1". The
     * others are written only when their value is not "-1", and because they are compared
     * directly, each of those must yield a non-null value. A null result changes nothing.
     */
    public static void saveDataFromResult(Context context, ColumnWiseResultHashMap result) {
        if (result != null) {
            if (result.getColumn("CheckinTime") != null)
                setCurShiftOpenTime(context, result.getColumnValue("CheckinTime", 0) == null ? "-1" : result.getColumnValue("CheckinTime", 0));

            if (result.getColumn("CheckoutTime") != null)
                setCurCheckoutTime(context, result.getColumnValue("CheckoutTime", 0) == null ? "-1" : result.getColumnValue("CheckoutTime", 0));

            if (!result.getColumnValue("ShiftStatus", 0).equalsIgnoreCase("-1"))
                setShiftStatus(context, result.getColumnValue("ShiftStatus", 0));

            if (!result.getColumnValue("UserID", 0).equalsIgnoreCase("-1"))
                setUserID(context, result.getColumnValue("UserID", 0));

            if (!result.getColumnValue("PhoneNo", 0).equalsIgnoreCase("-1"))
                setPhoneNumber(context, result.getColumnValue("PhoneNo", 0));

            // Hands the path straight to Information; the setApiPath call further down also stores
            // it in this file's preferences.
            if (!result.getColumnValue("ApiPath", 0).equalsIgnoreCase("-1"))
                Information.setApiPath(context, result.getColumnValue("ApiPath", 0));

            if (!result.getColumnValue("UserType", 0).equalsIgnoreCase("-1"))
                setUserType(context, result.getColumnValue("UserType", 0));

            if (!result.getColumnValue("FirstName", 0).equals("-1"))
                setFirstName(context, result.getColumnValue("FirstName", 0));

            if (!result.getColumnValue("LastName", 0).equals("-1"))
                setLastName(context, result.getColumnValue("LastName", 0));

            if (!result.getColumnValue("ClientName", 0).equals("-1"))
                setClientName(context, result.getColumnValue("ClientName", 0));

            // Integer.parseInt throws NumberFormatException on a non-numeric or null value, which
            // leaves this method and skips every column below.
            if (result.getColumn("ChallanLocationRange") != null)
                setChallanLocationRange(context, Integer.parseInt(result.getColumnValue("ChallanLocationRange", 0)));

            // "1" enables live tracking, any other value except "-1" disables it, and "-1" leaves
            // the stored flag unchanged.
            if (!result.getColumnValue("LiveLocationStatus", 0).equalsIgnoreCase("-1")) {
                if (result.getColumnValue("LiveLocationStatus", 0).equalsIgnoreCase("1"))
                    setLiveTrackingEnabled(context, true);
                else
                    setLiveTrackingEnabled(context, false);
            }

            // setOrgDB also passes the name to Information.setDB.
            if (!result.getColumnValue("OrgDB", 0).equals("-1"))
                setOrgDB(context, result.getColumnValue("OrgDB", 0));

            if (!result.getColumnValue("ApiPath", 0).equals("-1"))
                setApiPath(context, result.getColumnValue("ApiPath", 0));
        }
    }

    /**
     * True when, on API 23 or later, the app is not exempt from battery optimisation. Older
     * versions, a missing PowerManager or any exception all give false.
     */
    public static boolean isBatteryOptimizationEnabled(Context context) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (pm != null && !pm.isIgnoringBatteryOptimizations(context.getPackageName())) {
                    return true;
                }
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Reports the system power-saver mode; below API 21 it returns false.
     */
    public static boolean isPowerSaverEnabled(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return pm.isPowerSaveMode();
        }
        return false;
    }

    /**
     * Looks up the cached photo URI. An unknown ID is registered through addEmpID, which may start
     * FetcherServiceV2, and null is returned for now. A known ID with no photo path also gives
     * null.
     */
    public static Uri getEmpPhotoUri(Context context, String EmpID) {//Can return null
        EmpHashMap empHashMap = getEmpInfos(context);
        if (empHashMap.getEmpInfo(EmpID) != null)
            return empHashMap.getEmpInfo(EmpID).getPhotoUri();
        else {
            addEmpID(context, EmpID);
            return null;
        }
    }

    /**
     * Puts the record under its EmpID, replacing any earlier one, saves the whole map as JSON and
     * points locEmpHashmap at it.
     */
    public static void setEmpInfo(Context context, UserInformation.EmpInfo empInfo) {
        EmpHashMap empHashMap = getEmpInfos(context);
        empHashMap.getHashMap().put(empInfo.getEmpID(), empInfo);
        HexSharedPreferences.saveString(context, "EmpInfo", new Gson().toJson(empHashMap), prefsFileName);
        locEmpHashmap = empHashMap;
    }

    /**
     * Loads the employee map lazily. The first call parses the "EmpInfo" JSON. An empty string
     * (for which Gson returns null), bad JSON or any Gson failure gives a new empty map. The
     * result is cached in locEmpHashmap and returned by every later call, so callers that mutate
     * it change the shared cache.
     */
    public static EmpHashMap getEmpInfos(Context context) {
        if (locEmpHashmap == null) {
            Gson gson = new Gson();
            String empInfoJson = HexSharedPreferences.getString(context, "EmpInfo", "", prefsFileName);
            EmpHashMap empHashMap = null;
            try {
                empHashMap = gson.fromJson(empInfoJson, EmpHashMap.class);
            } catch (Exception e) {

            }
            if (empHashMap != null) {
                locEmpHashmap = empHashMap;
                return empHashMap;
            }
            locEmpHashmap = new EmpHashMap();
            return locEmpHashmap;
        } else {
            return locEmpHashmap;
        }
    }

    /**
     * Gson serialises this wrapper under the field name empInfoHashMapMap. If that field were
     * renamed, stored data would no longer match, and the map would load with no employees.
     */
    public static class EmpHashMap {
        public void addEmpInfo(EmpInfo empInfo) {
            empInfoHashMapMap.put(empInfo.EmpID, empInfo);
        }

        public EmpInfo getEmpInfo(String empID) {
            return empInfoHashMapMap.get(empID);
        }

        public HashMap<String, EmpInfo> getHashMap() {
            return empInfoHashMapMap;
        }

        HashMap<String, EmpInfo> empInfoHashMapMap = new HashMap<String, EmpInfo>();
    }

    /**
     * One employee's cached record. PhotoUriPath holds the file URI string written by setEmpPhoto,
     * and RevNo is the Glide cache signature in setEmpPhotoToHolder. addEmpID creates placeholder
     * records with RevNo "-1" and an empty EmpPhoto.
     */
    public static class EmpInfo {
        /**
         * Null until setEmpPhoto has stored a photo for this employee.
         */
        public Uri getPhotoUri() {
            if (PhotoUriPath == null)
                return null;
            else {
                return Uri.parse(PhotoUriPath);
            }
        }

        public void setPhotoUriPath(String photoUriPath) {
            PhotoUriPath = photoUriPath;
        }

        public LinkedHashMap<String, ColumnWiseResultHashMap> getEmpDetails() {
            return EmpDetails;
        }

        public void setEmpDetails(LinkedHashMap<String, ColumnWiseResultHashMap> empDetails) {
            EmpDetails = empDetails;
        }

        public String getEmpID() {
            return EmpID;
        }

        public void setEmpID(String empID) {
            EmpID = empID;
        }

        public String getRevNo() {
            return RevNo;
        }

        public void setRevNo(String revNo) {
            RevNo = revNo;
        }

        public String getEmpPhoto() {
            return EmpPhoto;
        }

        public void setEmpPhoto(String empPhoto) {
            EmpPhoto = empPhoto;
        }

        String EmpPhoto;
        String RevNo;
        String EmpID;
        LinkedHashMap<String, ColumnWiseResultHashMap> EmpDetails;
        public String PhotoUriPath;
    }

    /**
     * Decodes the cached photo through the content resolver. When the URI is null or decoding
     * fails, the exception is swallowed and null is returned. getEmpPhotoUri has already
     * registered an unknown ID.
     */
    public static Bitmap getEmpBitmap(Context context, String EmpID) {
        EmpHashMap empHashMap = getEmpInfos(context);
        Uri photoUri = getEmpPhotoUri(context, EmpID);
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), photoUri);
        } catch (Exception e) {

        }
        if (empHashMap.getEmpInfo(EmpID) != null) {
            addEmpID(context, EmpID);
        }
        return bitmap;
    }

    /**
     * Stores a new photo for an employee and redraws every registered view of them. It clears the
     * app cache directory, creates the record if needed, writes photo to a private file, and
     * stores RevNo so that Glide's signature changes and the next load skips its cached copy. It
     * then saves the map and posts a refresh to each live view's Activity.
     */
    public static void setEmpPhoto(Context context, String EmpID, String photo, String RevNo) {
        // Clears the whole cache directory, not just this employee's images.
        deleteCache(context);
        EmpHashMap empHashMap = getEmpInfos(context);
        EmpInfo empInfo = empHashMap.getEmpInfo(EmpID);
        // addEmpID adds to the same cached map object that empHashMap refers to, so the lookup
        // right after it sees the new record.
        if (empInfo == null && EmpID.length() != 0) {
            UserInformation.addEmpID(context, EmpID);
            empInfo = empHashMap.getEmpInfo(EmpID);
        }
        if (empInfo == null) // addEmpID keeps no empty, "-1" or non-numeric ID
            return;
        // A null or empty photo keeps the previous file; only RevNo is updated.
        if (photo != null && photo.length() != 0) {
            // The file name includes the employee ID, e.g. ID 17 writes
            // UserDetails_EmpPhoto_17.jpg in the private imageDir, so a new photo overwrites the
            // old one in place.
            empInfo.setPhotoUriPath(getImageUri(context, photo, prefsFileName + "_EmpPhoto_" + EmpID).toString());
            Log.e("newphoto", empInfo.PhotoUriPath);
        }
        empInfo.setRevNo(RevNo);

        // Saving through setEmpInfo writes the JSON and leaves locEmpHashmap pointing at the same
        // map.
        UserInformation.setEmpInfo(context, empInfo);
        try {
            // refresh every registered holder showing this employee
            if (holderWQualityList != null && holderWQualityList.get(EmpID) != null) {
                Collection<HolderWQuality> values = holderWQualityList.get(EmpID).values();
                for (HolderWQuality value : values) {
                    try {
                        final HolderWQuality holderWQuality = value;
                        // Runs on the registering Activity's UI thread, because views may only be
                        // touched there. If that Activity has been collected, get() returns null
                        // and the exception is caught and logged, so only that view is skipped.
                        holderWQuality.context.get().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (holderWQuality.holder.get() instanceof ImageView) {
                                        // With newImg true, setEmpPhotoToHolder skips views that
                                        // now show someone else. With setViewID false, it leaves
                                        // the existing registration as it is.
                                        UserInformation.setEmpPhotoToHolder(holderWQuality.context.get(), EmpID, holderWQuality.holder.get(), holderWQuality.size, false, true, holderWQuality.addOnClick);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers a placeholder for a numeric employee ID that is not yet known, saves the map, and
     * starts FetcherServiceV2 if it is not already running. Null, empty, "-1", non-numeric (e.g.
     * "A12") and already-present IDs return without change. A number outside the int range, such
     * as "9999999999", also fails parseInt and is ignored.
     */
    public static void addEmpID(Context context, String EmpID) {
        if (EmpID == null || EmpID.equalsIgnoreCase("-1") || EmpID.length() == 0) {
            return;
        }
        EmpHashMap empHashMap = getEmpInfos(context);
        try {
            Integer.parseInt(EmpID);
        } catch (Exception e) {
            return;
        }
        if (empHashMap.getHashMap().get(EmpID) != null) {
            return;
        }

        EmpInfo empInfo = new EmpInfo();
        empInfo.setEmpID(EmpID);
        // The placeholder has no photo path, so getEmpPhotoUri returns null for it until
        // setEmpPhoto runs.
        empInfo.setRevNo("-1");
        empInfo.setEmpPhoto("");
        empHashMap.addEmpInfo(empInfo);
        HexSharedPreferences.saveString(context, "EmpInfo", new Gson().toJson(empHashMap), prefsFileName);
        // Starts the service only when isMyServiceRunning does not find it.
        if (!isMyServiceRunning(context, FetcherServiceV2.class)) {
            Intent serviceIntent = new Intent(context, FetcherServiceV2.class);
            serviceIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startService(serviceIntent);
        }
    }

    /**
     * Scans ActivityManager.getRunningServices and matches on the fully qualified class name. On
     * Android 8.0 and later this list holds only the caller's own services, which is enough when
     * checking this app's service.
     */
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Registers the view for later refresh and loads it normally; addOnClick chooses whether
     * tapping opens the profile.
     */
    public static void setEmpPhotoToHolder(final Context context, final String EmpID, final Object Holder, int size, boolean addOnClick) {
        setEmpPhotoToHolder(context, EmpID, Holder, size, true, false, addOnClick);
    }

    /**
     * Same as the overload above, with the profile click always attached.
     */
    public static void setEmpPhotoToHolder(final Context context, final String EmpID, final Object Holder, int size) {
        setEmpPhotoToHolder(context, EmpID, Holder, size, true, false, true);
    }

    /**
     * Shows an employee's photo in Holder, which must be an ImageView for loading and a View for
     * the click handling. It records Holder's hashCode against EmpID, optionally registers the
     * view for refresh, and optionally adds a ripple and a click that opens UserProfile. It then
     * loads the cached file with Glide, or the empty-circle drawable when there is none.
     */
    public static void setEmpPhotoToHolder(final Context context, final String EmpID, final Object Holder, int size, boolean setViewID, final boolean newImg, boolean addOnClick) {
        // An unknown EmpID is registered inside getEmpPhotoUri, and uri stays null until its photo
        // arrives.
        Uri uri = getEmpPhotoUri(context, EmpID);
        if (hashCodeToEmpID == null)
            hashCodeToEmpID = new HashMap<>();

        // For refresh calls (newImg true), stops when the view was never mapped or now shows
        // another employee. For example, a recycled list row that moved from employee 5 to
        // employee 9 ignores a refresh for 5.
        if (newImg && (hashCodeToEmpID.get(Holder.hashCode()) == null || !hashCodeToEmpID.get(Holder.hashCode()).equalsIgnoreCase(EmpID))) {
            return;
        }

        // Recorded before loading, so the Glide callback can compare it against the view's latest
        // employee.
        hashCodeToEmpID.put(Holder.hashCode(), EmpID);
        if (setViewID) {
            // setViewID needs an Activity context; a plain Context throws ClassCastException here.
            activity = (Activity) context;
            if (holderWQualityList == null)
                holderWQualityList = new HashMap<>();
            if (holderWQualityList.get(EmpID) == null)
                holderWQualityList.put(EmpID, new WeakHashMap<Object, HolderWQuality>());

            HolderWQuality holderWQuality = new HolderWQuality();
            holderWQuality.holder = new WeakReference<>(Holder);
            holderWQuality.size = size;
            holderWQuality.addOnClick = addOnClick;
            holderWQuality.context = new WeakReference<>(activity);
            // Keyed by the view itself in a WeakHashMap, so registering the same view again
            // replaces its entry instead of adding a second one.
            holderWQualityList.get(EmpID).put(Holder, holderWQuality);
        } else {
            setViewID = false;
        }
        final boolean finalSetViewID = setViewID;

        final EmpHashMap empHashMap = getEmpInfos(context);
        if (addOnClick) {
            try {
                // The ripple foreground needs API 23; the transition name and click listener are
                // set on all versions. Any failure here, such as Holder not being a View, is
                // swallowed and loading continues.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    ((View) Holder).setForeground(context.getResources().getDrawable(R.drawable.genral_btn_ripple_white));
                ((View) Holder).setTransitionName("Profile");
                ((View) Holder).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes EmpID as a single-value column of a ColumnWiseResultHashMap under
                        // the "data" extra.
                        Intent intent = new Intent(context, UserProfile.class);
                        ColumnWiseResultHashMap data = new ColumnWiseResultHashMap();
                        data.addResultColumn(new ResultColumn("EmpID").addValueToArray(EmpID));
                        intent.putExtra("data", data);
                        context.startActivity(intent);
                    }
                });
            } catch (Exception e) {

            }
        }

        if (uri != null) {
            RequestOptions options;
            if (!EmpID.equalsIgnoreCase("0"))
                options = new RequestOptions().placeholder(R.drawable.user_img_empty_circle).circleCrop();
            else
                options = new RequestOptions().placeholder(R.drawable.user_img_empty_circle);

            if (size != -1)
                options = options.override(size, size);
            try {
                // The signature is the employee's RevNo, so Glide reuses its cached copy until
                // setEmpPhoto stores a new RevNo.
                Glide.with(context)
                        .load(uri)
                        .circleCrop()
                        .signature(new ObjectKey(empHashMap.getEmpInfo(EmpID).RevNo))
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // The postponed enter transition is started on failure as well, so
                                // a screen waiting on this image still proceeds.
                                scheduleStartPostponedTransition((Activity) context, (View) Holder);
                                // everything is ok, we are going to let Glide handle it
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                // the holder may have been reassigned to another employee meanwhile
                                if (!hashCodeToEmpID.get(Holder.hashCode()).equalsIgnoreCase(EmpID)) {
                                    // When finalSetViewID is set, the reload registers the holder
                                    // with size -1.
                                    setEmpPhotoToHolder(context, hashCodeToEmpID.get(Holder.hashCode()), Holder, -1, finalSetViewID, newImg, addOnClick);
                                }

                                scheduleStartPostponedTransition((Activity) context, (View) Holder);
                                // everything is ok, we are going to let Glide handle it
                                return false;
                            }
                        }).into(((ImageView) Holder));
            } catch (Exception e) {

            }
        } else {
            try {
                // With no cached photo, shows the empty-circle drawable, which also replaces
                // whatever a recycled view showed before.
                Glide.with(context).load(R.drawable.user_img_empty_circle).into(((ImageView) Holder));
            } catch (Exception e) {

            }
        }


        if (empHashMap.getEmpInfo(EmpID) != null) {
            addEmpID(context, EmpID);
        }
    }

    /**
     * Waits for sharedElement's next draw pass, removes the listener so it fires only once, then
     * starts the Activity's postponed enter transition. Returning true lets that frame draw.
     * Exceptions, such as a null view, are ignored.
     */
    static void scheduleStartPostponedTransition(final Activity activity, final View sharedElement) {
        try {
            sharedElement.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            sharedElement.getViewTreeObserver().removeOnPreDrawListener(this);
                            activity.startPostponedEnterTransition();
                            return true;
                        }
                    });
        } catch (Exception e) {

        }
    }

    /**
     * Writes the string's chars as bytes, one byte per char through ISO-8859-1, into FileName.jpg
     * in the app's private imageDir and returns a file URI. Chars above U+00FF cannot be encoded
     * and become '?' bytes. On a write error it logs and returns null.
     */
    public static Uri getImageUri(Context context, String imgString, String FileName) {
        ContextWrapper cw = new ContextWrapper(context);
        // getDir creates the directory if it is missing; on disk it is named with the app_ prefix.
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File file = new File(directory, FileName + ".jpg");

        try {
            FileUtils.writeByteArrayToFile(file, imgString.getBytes("ISO-8859-1"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return Uri.fromFile(file);
    }

    /**
     * Errors are logged, never thrown, so a failed cache wipe does not stop setEmpPhoto.
     */
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes depth-first, children before the directory, because File.delete fails on a non-empty
     * directory. The first failure stops the walk and returns false. The directory passed in is
     * deleted as well. If dir.list() returns null, the loop throws, and deleteCache catches it.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * Encodes text as UTF-8 in Base64 with Android's DEFAULT flags, which wrap lines at 76
     * characters and add a trailing newline; e.g. "hi" gives "aGk=\n".
     */
    public static String encodeToBase64(String text) {
        byte[] data = new byte[0];
        try {
            data = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    /**
     * Reverses encodeToBase64. Base64.decode throws IllegalArgumentException on malformed input,
     * and that exception is not caught here.
     */
    public static String decodeBase64(String Base64Txt) {
        byte[] data = Base64.decode(Base64Txt, Base64.DEFAULT);
        String text = null;
        try {
            text = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "-1";
        }
        return text;
    }

    /**
     * Re-arms every enabled stored reminder on a background thread. Each one's alarm is cancelled
     * and set again at its date, using the same extras and request code as setReminder, so the
     * PendingIntents match. The current reminder ID is reset to "-1" first. Past dates are still
     * given to AlarmManager, which fires them right away.
     */
    public static void setAllReminders(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ReminderHashMap reminderHashMap = getReminderHashMap(context);
                UserInformation.setCurrentReminderID(context, "-1");
                Enumeration<Reminder> enumeration = Collections.enumeration(reminderHashMap.getReminderHashMap().values());
                while (enumeration.hasMoreElements()) {
                    Reminder reminder = enumeration.nextElement();
                    if (reminder.isEnabled()) {
                        Intent reminderRecIntent = new Intent(context, ReminderReciever.class);
                        reminderRecIntent.putExtra("ReminderID", reminder.getReminderID());
                        reminderRecIntent.putExtra("Date", reminder.getDate().getTime());

                        // The request code is the ID parsed as an int, and a non-numeric ID throws
                        // NumberFormatException, which ends this thread before any later reminders
                        // are armed. FLAG_CANCEL_CURRENT replaces an earlier PendingIntent for the
                        // same code with one that carries these extras.
                        PendingIntent pendingintent = PendingIntent.getBroadcast(context, Integer.parseInt(reminder.getReminderID()), reminderRecIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        alarmManager.cancel(pendingintent);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.getDate().getTime(), pendingintent);
                        } else {
                            alarmManager.set(AlarmManager.RTC_WAKEUP, reminder.getDate().getTime(), pendingintent);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Parses the "Reminders" JSON again on every call, with no cache. It returns a new empty map
     * when the text is empty or unparsable, has no top-level version key, or carries a different
     * version than ReminderHashMap's current one.
     */
    public static ReminderHashMap getReminderHashMap(Context context) {
        Gson gson = new Gson();
        String remindersJson = HexSharedPreferences.getString(context, "Reminders", "", prefsFileName);
        ReminderHashMap reminderHashMap = null;
        boolean versionFound = false;
        try {
            // JSONObject only checks that the version key exists, and Gson does the mapping. An
            // empty string makes JSONObject throw, which leaves reminderHashMap null.
            JSONObject jsonObject = new JSONObject(remindersJson);
            if (jsonObject.has("version"))
                versionFound = true;
            reminderHashMap = gson.fromJson(remindersJson, ReminderHashMap.class);
        } catch (Exception e) {

        }
        if (reminderHashMap != null) {
            if (reminderHashMap == null || !versionFound || reminderHashMap.version == null || !reminderHashMap.version.equalsIgnoreCase(new ReminderHashMap().version)) {
                return new ReminderHashMap();
            }
            return reminderHashMap;
        }
        return new ReminderHashMap();
    }

    /**
     * Uses the application context and the normal time check, so an enabled reminder whose date
     * has passed is refused; flag chooses whether a Toast is shown.
     */
    public static boolean setReminder(Context _context, Reminder reminder, boolean flag) {
        return setReminder(_context.getApplicationContext(), reminder, flag, false);
    }

    /**
     * Replaces any stored reminder with the same ID: its alarm is cancelled, using the stored date
     * in the extras, and its entry is removed. An enabled reminder in the past returns false
     * unless overrideTimeCheck is set, and nothing is saved then. Otherwise the reminder is saved
     * and either broadcast at once or armed as an exact wake-up alarm. A disabled reminder is only
     * saved.
     */
    public static boolean setReminder(Context _context, Reminder reminder, boolean flag, boolean overrideTimeCheck) {
        Context context = _context.getApplicationContext();

        ReminderHashMap reminderHashMap = getReminderHashMap(context);
        if (reminderHashMap.getReminderHashMap().get(reminder.getReminderID()) != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            try {
                Intent reminderRecIntent = new Intent(context, ReminderReciever.class);
                reminderRecIntent.putExtra("ReminderID", reminder.getReminderID());
                reminderRecIntent.putExtra("Date", reminderHashMap.getReminderHashMap().get(reminder.getReminderID()).getDate().getTime());
                PendingIntent pendingintent = PendingIntent.getBroadcast(context, Integer.parseInt(reminder.getReminderID()), reminderRecIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                alarmManager.cancel(pendingintent);
                reminderHashMap.getReminderHashMap().remove(reminder.getReminderID());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (reminder.isEnabled()) {
            // Example: a reminder 1 day, 2 hours, 3 minutes and 30 seconds ahead is 93810000 ms,
            // giving day 1, hour 2, minute 3 and second 30. The rounding below makes minute 4, so
            // the Toast reads "Reminder set for 1 Day 2 Hours 4 Minutes from now".
            long durationInMillis = reminder.getDate().getTime() - System.currentTimeMillis();
            long totalSeconds = durationInMillis / 1000;
            long totalMinutes = totalSeconds / 60;
            long totalHours = totalMinutes / 60;
            long day = totalHours / 24;
            long second = totalSeconds % 60;
            long hour = totalHours % 24;
            long minute = totalMinutes % 60;
            if (durationInMillis < 0 && !overrideTimeCheck)
                return false;

            // round leftover seconds up to the next minute
            if (second > 0 && minute != 59)
                minute += 1;
            // Parts that are zero are left out. At minute 59 the seconds are dropped rather than
            // rolled into the hour, so 59 min 20 s reads "59 Minutes". When every part is zero or
            // negative, as for a past reminder with overrideTimeCheck, timeLeft stays empty.
            String timeLeft = "";
            if (day > 0) {
                timeLeft += " " + String.valueOf(day);
                timeLeft += " Day";
                if (day > 1)
                    timeLeft += "s";
            }
            if (hour > 0) {
                timeLeft += " ";
                timeLeft += String.valueOf(hour);
                timeLeft += " Hour";
                if (hour > 1)
                    timeLeft += "s";
            }
            if (minute > 0) {
                timeLeft += " ";
                timeLeft += String.valueOf(minute);
                timeLeft += " Minute";
                if (minute > 1)
                    timeLeft += "s";
            }

            if (flag)
                Toast.makeText(context, "Reminder set for" + timeLeft + " from now", Toast.LENGTH_SHORT).show();

            // Saved before the alarm is set, so the stored map already holds the reminder when the
            // broadcast or alarm fires.
            reminderHashMap.getReminderHashMap().put(reminder.getReminderID(), reminder);
            setReminderHashMap(context, reminderHashMap);

            Intent reminderRecIntent = new Intent(context, ReminderReciever.class);
            reminderRecIntent.putExtra("ReminderID", reminder.getReminderID());
            reminderRecIntent.putExtra("Date", reminder.getDate().getTime());

            // A date that has already passed (possible with overrideTimeCheck, or when time runs
            // out during this call) is delivered at once by a direct broadcast to ReminderReciever
            // instead of an alarm.
            if (reminder.getDate().getTime() < System.currentTimeMillis()) {
                context.sendBroadcast(reminderRecIntent);
            } else {
                PendingIntent pendingintent = PendingIntent.getBroadcast(context, Integer.parseInt(reminder.getReminderID()), reminderRecIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                // Exact alarms that may fire while idle need API 23; older versions use set.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.getDate().getTime(), pendingintent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, reminder.getDate().getTime(), pendingintent);
                }
            }
        } else {
            reminderHashMap.getReminderHashMap().put(reminder.getReminderID(), reminder);
            setReminderHashMap(context, reminderHashMap);
        }
        return true;
    }

    /**
     * Logs the ID, then returns null when no reminder has it or when getReminderHashMap discarded
     * the stored map.
     */
    public static Reminder getReminder(Context context, String ID) {
        HexLog.w("getreminder", ID);
        ReminderHashMap reminderHashMap = getReminderHashMap(context.getApplicationContext());
        return reminderHashMap.getReminder(ID);
    }

    /**
     * Overwrites the whole "Reminders" JSON. Gson includes the version field, which
     * getReminderHashMap requires on the next read.
     */
    public static void setReminderHashMap(Context context, ReminderHashMap reminderHashMap) {
        HexSharedPreferences.saveString(context, "Reminders", new Gson().toJson(reminderHashMap), prefsFileName);
    }

    /**
     * Returns "-1" for null instead of Gson's "null".
     */
    public static String getJsonFromObject(Object object) {
        if (object == null) {
            return "-1";
        }
        return new Gson().toJson(object);
    }

    /**
     * Returns false when notifications are off for the whole app, or on API 26 and later when the
     * "Reminder" channel exists with importance NONE. With showDiag it also shows a warning whose
     * button opens the notification settings for a result with REQUEST_ENABLE_REMINDER, which
     * needs an Activity context. A missing channel or any exception counts as enabled.
     */
    public static boolean checkReminderChannelActivated(final Context context, boolean showDiag) {
        try {
            if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                if (showDiag) {
                    AlertDialog.Builder builder = new HexAlertDialog().getBuilder(context);
                    builder.setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ((Activity) context).startActivityForResult(getReminderNotificationSettingsIntent(context), REQUEST_ENABLE_REMINDER);
                        }
                    });
                    final AlertDialog alert = builder.create();
                    alert.setIcon(R.drawable.error);
                    alert.setTitle(Html.fromHtml("<b><p style=\"color:#FF0000\";>WARNING</p></b>"));
                    alert.setMessage("Reminder will not work as notifications for this app is blocked!\n\nPlease click open settings and enable reminders notification category");
                    alert.show();
                }
                return false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel("Reminder");
                // A channel that has not been created yet cannot be blocked, so the check passes.
                if (notificationChannel == null)
                    return true;
                if (notificationChannel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    // Disabled notifications
                    if (showDiag) {
                        AlertDialog.Builder builder = new HexAlertDialog().getBuilder(context);
                        builder.setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ((Activity) context).startActivityForResult(getReminderNotificationSettingsIntent(context), REQUEST_ENABLE_REMINDER);
                            }
                        });
                        final AlertDialog alert = builder.create();
                        alert.setIcon(R.drawable.error);
                        alert.setTitle(Html.fromHtml("<b><p style=\"color:#FF0000\";>WARNING</p></b>"));
                        alert.setMessage("Reminder will not work as notifications for this app is blocked!\n\nPlease click open settings and enable reminders notification category");
                        alert.show();
                    }
                    return false;
                }
            }
        } catch (Exception e) {

        }
        return true;
    }

    public static void setPhoneStatePermissionResult(Context context, boolean result) {
        HexSharedPreferences.saveBoolean(context, "PhoneStatePermission", result, prefsFileName);
    }

    /**
     * The stored flag defaults to true, so this reports denial only after
     * setPhoneStatePermissionResult has stored false.
     */
    public static boolean getPhoneStatePermissionDeniedOnce(Context context) {
        return !HexSharedPreferences.getBoolean(context, "PhoneStatePermission", true, prefsFileName);
    }

    /**
     * Builds an intent to the app's notification settings with the package extra. Only when
     * notifications are already on for the app does it add the channel ID extra naming "Reminder".
     * FLAG_ACTIVITY_NEW_TASK lets it start from a non-Activity context.
     */
    public static Intent getReminderNotificationSettingsIntent(Context context) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());

        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, "Reminder");
        }
        return intent;
    }
}
