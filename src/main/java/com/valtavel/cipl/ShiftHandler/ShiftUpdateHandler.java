/*
 * Runs the user's day-shift check-in and check-out. A button press reads the stored shift status;
 * check-in first asks for confirmation. Either path then checks location permission, shows a
 * progress dialog and asks HexLocationService for a fix tagged with a request code.
 * onLocationRecieved turns the fix into an open-shift query, or into a confirmation followed by a
 * closure query, both sent through ApiService from background threads; if no usable fix came back,
 * it shows a dialog explaining why. onMultipleDBResult reads the "Shift" and "Reminders" results,
 * updates stored user data and scheduled reminders, and tells the listener. A single alertDialog
 * field is shared, and each new dialog cancels the previous one.
 */
package com.valtavel.cipl.ShiftHandler;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.valtavel.cipl.Main.MainActivity;
import com.valtavel.cipl.R;
import com.valtavel.cipl.Services.ApiService;
import com.valtavel.cipl.UserInformation;
import com.valtavel.hextools.Api.ColumnWiseResultHashMap;
import com.valtavel.hextools.Api.SQLQueryResult;
import com.valtavel.hextools.Api.SqlString;
import com.valtavel.hextools.Helper.HexLog;
import com.valtavel.hextools.Information.Information;
import com.valtavel.hextools.Location.HexLocationService;
import com.valtavel.hextools.Location.HrLocation;
import com.valtavel.hextools.Widgets.HexAlertDialog;
import com.valtavel.hextools.Widgets.HexProgressDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class ShiftUpdateHandler implements ApiService.Listener, HexLocationService.Listener {

    /**
     * Per-instance codes that tag location requests and queries, so each callback can tell
     * check-in from check-out.
     */
    int REQUEST_CHECK_OUT = Information.getUniqueID();
    int REQUEST_OPEN_SHIFT = Information.getUniqueID();
    int REQUEST_CHECKIN_LOCATION = Information.getUniqueID();
    int REQUEST_CHECKOUT_LOCATION = Information.getUniqueID();

    /**
     * Set by compareAndSet in fireOpenShiftQuery and cleared when the open-shift result arrives,
     * whether it succeeded or not, so at most one open-shift query is in flight at a time.
     */
    final AtomicBoolean checkinFired = new AtomicBoolean(false);
    /**
     * Passed to requestPermissions as the request code, recording whether the permission request
     * came from check-in or from check-out.
     */
    int CHECKIN_MAP_PIN_LOCATION_REQUEST_CODE = Information.getUniqueID();
    int CHECKOUT_MAP_PIN_LOCATION_REQUEST_CODE = Information.getUniqueID();

    ApiService apiService;
    HexProgressDialog progressDialog;
    /**
     * Holds the dialog shown most recently. Callers cancel it before replacing it and ignore any
     * exception the cancel throws.
     */
    AlertDialog alertDialog;

    Activity activity;
    HexLocationService locationService;
    Listener listener;

    public interface Listener {
        void onShiftUpdated();

        void refreshHome();
    }

    @Override
    public void onLocationRecieved(int requestCode, HrLocation hrLocation) {
        if (hrLocation.getErrorCode() == 0) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // For check-in the progress dialog stays up and fireOpenShiftQuery only
                    // changes its text. For check-out it is dismissed first, because a
                    // confirmation dialog comes next.
                    if (requestCode == REQUEST_CHECKIN_LOCATION)
                        fireOpenShiftQuery(hrLocation);
                    else if (requestCode == REQUEST_CHECKOUT_LOCATION) {
                        progressDialog.dismiss();
                        fireCheckoutQuery(hrLocation);
                    }
                }
            });
        } else if (hrLocation.getErrorCode() == 2) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null)
                        progressDialog.cancel();
                    if (alertDialog != null)
                        try {
                            alertDialog.cancel();
                        } catch (Exception e) {
                        }
                    alertDialog = new HexAlertDialog().getBuilder(activity).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    }).create();
                    alertDialog.setTitle("GPS is disabled");
                    alertDialog.setMessage("Show location settings?");
                    alertDialog.show();
                }
            });
        } else if (hrLocation.getErrorCode() == 1) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null)
                        progressDialog.cancel();
                }
            });
            if (requestCode == REQUEST_CHECKIN_LOCATION)
                checkLocationPermission(CHECKIN_MAP_PIN_LOCATION_REQUEST_CODE);
            else
                checkLocationPermission(CHECKOUT_MAP_PIN_LOCATION_REQUEST_CODE);
        } else if (hrLocation.getErrorCode() == 5) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null)
                        progressDialog.cancel();
                    if (alertDialog != null)
                        try {
                            alertDialog.cancel();
                        } catch (Exception e) {
                        }
                    alertDialog = new HexAlertDialog().getBuilder(activity).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                        }
                    }).create();
                    alertDialog.setTitle("Fake Location");
                    alertDialog.setMessage(activity.getResources().getString(R.string.FakeLocationMessage));
                    alertDialog.show();
                }
            });
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null)
                        progressDialog.cancel();
                    if (alertDialog != null)
                        try {
                            alertDialog.cancel();
                        } catch (Exception e) {
                        }
                    alertDialog = new HexAlertDialog().getBuilder(activity).setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    }).setNegativeButton("Cancel", null).create();
                    alertDialog.setTitle("GPS Location");
                    alertDialog.setMessage(Html.fromHtml("Unable to fetch your current location.<br>This can occur because of low location accuracy in device settings.<br><br><b>Click Open Settings > Mode > Select High Accuracy</b>"));
                    alertDialog.show();
                }
            });
        }

    }


    /**
     * Applies the server's reminder rows to the stored reminder map, one row at a time. A row
     * whose Enabled value is "-1" removes the stored reminder matching its ActivityID and
     * ActionClass, then saves the map. Any other row has its ReminderTime parsed as yyyy-MM-dd
     * HH:mm:ss, and an enabled reminder is built from a copy of the row and stored. A null map
     * does nothing.
     */
    public void setReminders(ColumnWiseResultHashMap resultHashMap) {
        if (resultHashMap != null) {
            for (int i = 0; i < resultHashMap.getRowCount(); i++) {
                try {
                    if (resultHashMap.getColumnValue("Enabled", i).equalsIgnoreCase("-1")) {
                        UserInformation.ReminderHashMap reminderHashMap = UserInformation.getReminderHashMap(activity);
                        UserInformation.Reminder reminder = reminderHashMap.getReminderHashMap().get(UserInformation.Reminder.getReminderIDFromActivityID(activity, resultHashMap.getColumnValue("ActivityID", i), resultHashMap.getColumnValue("ActionClass", i)));
                        if (reminder != null) {
                            HexLog.w("NotificationReminder", reminder.getActivityID() + " removed at" + resultHashMap.getColumnValue("ReminderTime", i));
                            reminderHashMap.getReminderHashMap().remove(reminder.getReminderID());
                            UserInformation.setReminderHashMap(activity.getApplicationContext(), reminderHashMap);
                        }
                    } else {
                        SimpleDateFormat reminderSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        Date date = reminderSdf.parse(resultHashMap.getColumnValue("ReminderTime", i));
                        UserInformation.Reminder reminder = new UserInformation.Reminder();
                        reminder.setData(resultHashMap.copyRowToBlank(i));
                        // Only the value "1" (compared case-insensitively) turns repeat on; null
                        // or any other value leaves it off. The same rule applies to
                        // IgnoreShiftStatus below.
                        if (resultHashMap.getColumnValue("Repeat", i) != null
                                && resultHashMap.getColumnValue("Repeat", i).equalsIgnoreCase("1")) {
                            reminder.setRepeat(true);
                        } else reminder.setRepeat(false);
                        reminder.setEnabled(true);
                        reminder.setDate(date);
                        if (resultHashMap.getColumnValue("IgnoreShiftStatus", i) != null
                                && resultHashMap.getColumnValue("IgnoreShiftStatus", i).equalsIgnoreCase("1")) {
                            reminder.setCheckinOverride(true);
                        } else reminder.setCheckinOverride(false);
                        reminder.setReminderFromActivityID(activity, resultHashMap.getColumnValue("ActivityID", i), resultHashMap.getColumnValue("ActionClass", i));
                        UserInformation.setReminder(activity.getApplicationContext(), reminder, false, true);
                        HexLog.w("NotificationReminder", reminder.getActivityID() + " Set at " + resultHashMap.getColumnValue("ReminderTime", i));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // Pauses 100 ms after each row, whether or not it succeeded. Because this is
                    // called from the UI-thread runnable in onMultipleDBResult, 20 rows hold that
                    // thread for about 2 seconds.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Registers this handler as the ApiService listener, so shift results come back to
     * onMultipleDBResult. The progress dialog and location service are created once and reused by
     * every check-in and check-out.
     */
    public ShiftUpdateHandler(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        apiService = new ApiService(activity, this);
        progressDialog = new HexProgressDialog(activity);
        locationService = new HexLocationService(activity, this);
    }


    /**
     * Left empty because results are read in onMultipleDBResult. ApiService calls that for every
     * multi-result response, even when it has also passed a single remaining result here.
     */
    @Override
    public void OnDBResult(ColumnWiseResultHashMap result, int requestCode, SQLQueryResult queryResult, String MSG, String module) {

    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> allResults, int requestCode, SQLQueryResult queryResult, String MSG, String module) {
        // Only shift requests are handled. The progress dialog is dismissed and the check-in guard
        // is cleared whatever the error code, so a failed check-in can be tried again.
        if (requestCode == REQUEST_OPEN_SHIFT || requestCode == REQUEST_CHECK_OUT) {
            ColumnWiseResultHashMap shiftResult = allResults.get("Shift");
            ColumnWiseResultHashMap reminderResult = allResults.get("Reminders");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                }
            });
            if (requestCode == REQUEST_OPEN_SHIFT) checkinFired.set(false);
            // On error nothing more is shown here; ApiService starts its error log before it calls
            // this method.
            if (queryResult.getErrorCode().get() == 0) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (alertDialog != null)
                            try {
                                alertDialog.cancel();
                            } catch (Exception e) {
                            }
                        MaterialAlertDialogBuilder builder = new HexAlertDialog().getBuilder(activity);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        alertDialog = builder.create();
                        // Shows the server's message as HTML. The text passed to getMsg depends on
                        // which request finished.
                        alertDialog.setMessage(Html.fromHtml(shiftResult.getMsg(requestCode == REQUEST_OPEN_SHIFT ? "Shift Opened" : "Shift Closed")));
                        // When the result's command flag is set, all stored reminders are cleared
                        // before the saved data is replaced, so the reminders set just below start
                        // from an empty map. Otherwise only the home screen is refreshed.
                        if (shiftResult.getCommand()) {
                            UserInformation.removeAllReminders(activity.getApplicationContext());
                            UserInformation.saveDataFromResult(activity, shiftResult);
                            listener.onShiftUpdated();
                        } else {
                            listener.refreshHome();
                        }
                        if (reminderResult != null)
                            setReminders(reminderResult);
                        ((MainActivity) activity).inflateReminder();
                        alertDialog.show();
                    }
                });
            }
        }
    }

    /**
     * Stored status "0" asks for confirmation and then checks in. Status "1" goes straight to
     * locating for check-out, and its confirmation comes once a fix arrives. Any other value does
     * nothing.
     */
    public void onShiftBtnClick() {
        String shiftStatus = UserInformation.getShiftStatus(activity);
        switch (shiftStatus) {
            case "0":
                String title = "";

                if (alertDialog != null)
                    try {
                        alertDialog.cancel();
                    } catch (Exception e) {
                    }
                MaterialAlertDialogBuilder builder = new HexAlertDialog().getBuilder(activity);
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkin();
                    }
                });

                Date now = new Date(System.currentTimeMillis());
                // Formats the day, full month name and year in the default locale; the result is
                // used for both the title and the question.
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy");
                title = sdf.format(now);
                builder.setNegativeButton("Cancel", null);
                alertDialog = builder.create();
                alertDialog.setTitle(title);
                alertDialog.setMessage("Are you sure you want to check in for " + title + " ?");
                alertDialog.show();
                break;
            case "1":
                if (checkLocationPermission(CHECKOUT_MAP_PIN_LOCATION_REQUEST_CODE)) {
                    progressDialog.setMessage("Locating you...");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    locationService.requestLocation(REQUEST_CHECKOUT_LOCATION);
                }
                break;             // Performing Check-out

        }
    }

    /**
     * Without permission this shows only the disclosure dialog and requests no location.
     */
    public void checkin() {
        if (checkLocationPermission(CHECKIN_MAP_PIN_LOCATION_REQUEST_CODE)) {
            progressDialog.setMessage("Locating you...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            locationService.requestLocation(REQUEST_CHECKIN_LOCATION);
        }
    }

    /**
     * Returns true on releases before runtime permissions, or when fine location is already
     * granted. Otherwise it shows the disclosure dialog and returns false. The system permission
     * request, carrying requestCode, is made only if the user taps Grant Permission.
     */
    public boolean checkLocationPermission(int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                AlertDialog alert = new HexAlertDialog().getBuilder(activity).setPositiveButton("Grant Permission", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.requestPermissions(
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
                    }
                }).create();
                alert.setTitle("Location Disclosure");
                alert.setMessage("App needs your location when Checking In/Out as defined by your organization policy");
                alert.setCancelable(true);
                alert.show();
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * The progress text is updated on the UI thread, while the query is built and sent from a new
     * thread. Example: if two fixes arrive for one check-in, the first call flips checkinFired
     * from false to true and sends the query. The second finds it true and sends nothing until the
     * result clears it.
     */
    public void fireOpenShiftQuery(HrLocation hrLocation) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage("Checking In...");
                progressDialog.setCancelable(false);
                if (!progressDialog.isShowing()) progressDialog.show();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (checkinFired.compareAndSet(false, true)) {
                    String sql = "CIPL_Proc_User_DayShift_OpenV2 " +
                            "@UserID='%s'," +
                            "@CheckinLocation='%s'," +
                            "@CheckinLocationName='%s'";
                    // Fills the user ID, the fix's coordinates and its location name into the
                    // three placeholders, in that order.
                    sql = SqlString.format(sql,
                            UserInformation.getUserID(activity),
                            hrLocation.getCoordinates(),
                            hrLocation.getLocationName());
                    apiService.getApi().execSql(sql, REQUEST_OPEN_SHIFT, "", "");
                }
            }
        }).start();
    }

    /**
     * Builds and shows a dialog directly, so it is called from the UI-thread runnable in
     * onLocationRecieved. The closure query is sent only after the user taps Yes, and it is sent
     * from a new thread; No just closes the dialog.
     */
    public void fireCheckoutQuery(HrLocation hrLocation) {
        if (alertDialog != null)
            try {
                alertDialog.cancel();
            } catch (Exception e) {
            }
        alertDialog = new HexAlertDialog().getBuilder(activity).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.setMessage("Checking out...");
                        progressDialog.setCancelable(false);
                        if (!progressDialog.isShowing()) progressDialog.show();
                    }
                });
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String sql = "CIPL_Proc_User_DayShift_ClosureV2 " +
                                "@UserID='%s'," +
                                "@CheckoutLocation='%s'," +
                                "@CheckoutLocationName='%s'";
                        sql = SqlString.format(sql,
                                UserInformation.getUserID(activity),
                                hrLocation.getCoordinates(),
                                hrLocation.getLocationName());
                        apiService.getApi().execSql(sql, REQUEST_CHECK_OUT, "", "");
                    }
                }).start();
            }
        }).setNegativeButton("No", null).create();
        alertDialog.setMessage("Are you sure you want to checkout?");
        alertDialog.show();
    }

}
