/*
 * Receives reminder alarms and decides whether each fires now, is pushed back a minute, is ignored
 * or is reported as missed. While a call is active or another reminder is current, it reschedules
 * the alarm. Otherwise it fires only if the alarm's "Date" extra exactly equals the reminder's
 * date. It then marks the reminder current and starts it if a shift is open, or the reminder
 * overrides check-in, and the channel is activated; failing that, it reports a miss to
 * ReminderStopper. An "ActivityCancelled" broadcast from ReminderActivity skips these checks and
 * restarts the reminder.
 */
package com.valtavel.cipl.reminder;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.valtavel.cipl.UserInformation;
import com.valtavel.hextools.Api.ColumnWiseResultHashMap;
import com.valtavel.hextools.Helper.HexLog;
import com.valtavel.hextools.Information.Information;

import java.util.Calendar;
import java.util.Date;

public class ReminderReciever extends WakefulBroadcastReceiver {
    public UserInformation.Reminder reminder;
    private static final String TAG = "ReminderReceiver";
    public static final String CHANNEL_ID = "Reminder";
    /**
     * Set on each non-busy alarm; ReminderActivity falls back to it when neither preferences nor
     * its intent give an id.
     */
    public static String ReminderID;
    /**
     * A reminder id treated as currently showing; "-1" means none, and a match stops that reminder
     * from being pushed back.
     */
    public static String CurrReminderID = "-1";
    public ColumnWiseResultHashMap activityDetails;
    /**
     * One listener for every start, so ReminderStopper can abandon the focus it requested.
     */
    static final AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
        }
    };

    int REQUEST_READ_PHONE_STATE = Information.getUniqueID();
    private PowerManager.WakeLock screenWakeLock;

    /**
     * Returns false without READ_PHONE_STATE permission, and true while a call is off-hook or
     * ringing.
     */
    public boolean isCallActive(Context context) {
        boolean callActive = false;
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        TelephonyManager manager
                = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if ((manager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) ||
                (manager.getCallState() == TelephonyManager.CALL_STATE_RINGING)) {
            //at least one call exists
            callActive = true;
        } else {
            //no call exists or no calls
            callActive = false;
        }
        return callActive;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Alarms for reminders no longer stored are dropped before any wake lock is taken.
        reminder = UserInformation.getReminder(context, intent.getStringExtra("ReminderID"));
        if (reminder == null)
            return;
        if (screenWakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on so the reminder is visible; the lock is
            // released at the end of onReceive.
            screenWakeLock = pm.newWakeLock((PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "TrackHr:Reminder");
            screenWakeLock.acquire();
        }
        HexLog.e(TAG, "Recieved " + reminder.getReminderID());
        if (intent.getAction() == null || !intent.getAction().equalsIgnoreCase("ActivityCancelled")) {
            boolean isActive = !UserInformation.getCurrentReminderID(context).equalsIgnoreCase("-1");
            if (isCallActive(context) || isActive) {
                // Busy: push this reminder back by a minute
                if (!reminder.getReminderID().equalsIgnoreCase(CurrReminderID)) {
                    Intent delayedIntent = new Intent(context, ReminderReciever.class);
                    delayedIntent.putExtra("ReminderID", reminder.getReminderID());
                    delayedIntent.putExtra("Date", reminder.getDate().getTime());


                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(reminder.getReminderID()), delayedIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    Date repeatDate = reminder.getRepeat_date();
                    Date date = new Date(repeatDate.getTime() + (1 * 60 * 1000));
                    reminder.setRepeat_date(date);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.getRepeat_date().getTime(), pendingIntent);
                    } else {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, reminder.getRepeat_date().getTime(), pendingIntent);
                    }

                    // Saves the moved repeat date into the stored reminder map.
                    UserInformation.ReminderHashMap reminderHashMap = UserInformation.getReminderHashMap(context.getApplicationContext());
                    reminderHashMap.getReminderHashMap().put(reminder.getReminderID(), reminder);
                    UserInformation.setReminderHashMap(context.getApplicationContext(), reminderHashMap);
                    HexLog.e(TAG, "Reminder Shifted Up");

                }

            } else {

                Date alarmDate = new Date();
                // A missing "Date" extra gives -1 ms, which cannot equal a reminder's date, so the
                // alarm is ignored.
                alarmDate.setTime(intent.getLongExtra("Date", -1));

                Calendar alarmTime = Calendar.getInstance();
                Calendar reminderTime = Calendar.getInstance();

                alarmTime.setTime(alarmDate);
                reminderTime.setTime(reminder.getDate());

                ReminderID = reminder.getReminderID();
                try {
                    // Calendar.compareTo compares millisecond instants, so only an alarm carrying
                    // exactly the reminder's date fires; stale alarms show a toast instead.
                    if (alarmTime.compareTo(reminderTime) == 0) {
                        // A second guard: if another reminder became current after the busy check,
                        // this one is dropped.
                        if (!UserInformation.getCurrentReminderID(context).equalsIgnoreCase("-1") || !CurrReminderID.equalsIgnoreCase("-1"))
                            return;
                        // Marked current before starting, so alarms that arrive meanwhile take the
                        // busy branch and are postponed.
                        UserInformation.setCurrentReminderID(context, reminder.getReminderID());
                        if ((UserInformation.getShiftOpen(context) || reminder.isCheckinOverride()) && UserInformation.checkReminderChannelActivated(context, false)) {
                            HexLog.e(TAG, "Started Reminder");
                            start(context, reminder);
                        } else {
                            Intent missedIntent = new Intent(context, ReminderStopper.class);
                            missedIntent.putExtra("ReminderID", Integer.parseInt(reminder.getReminderID()));
                            missedIntent.putExtra("Missed", true);
                            missedIntent.putExtra("ShiftNotOpen", true);
                            context.sendBroadcast(missedIntent);
                            HexLog.e(TAG, "Reminder Missed");
                        }
                    } else {
                        HexLog.e(TAG, "Reminder Ignored");
                        Toast.makeText(context, "Reminder ignored", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // A re-show after the user left the screen; the reminder is already current, so no
            // busy or date checks apply.
            start(context, reminder);
        }

        if (screenWakeLock != null)
            screenWakeLock.release();
    }



    public void start(Context context, UserInformation.Reminder reminder) {
        activityDetails = reminder.getData();
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Gains focus on the music stream; the result is not checked.
        am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // Clears any postponed repeat date and saves the reminder, so the next busy postponement
        // starts from null.
        reminder.setRepeat_date(null);
        UserInformation.ReminderHashMap reminderHashMap = UserInformation.getReminderHashMap(context.getApplicationContext());
        reminderHashMap.getReminderHashMap().put(reminder.getReminderID(), reminder);
        UserInformation.setReminderHashMap(context.getApplicationContext(), reminderHashMap);
        // On API 29+ the reminder goes through the foreground service's full-screen notification;
        // on older versions the activity is launched directly and rings itself.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            String description = activityDetails.getColumnValue("Description", 0);
            activityDetails.getColumnValue("ActionClass", 0);
            startActivityNotification(context, Integer.parseInt(reminder.getReminderID()), "Shift Reminder", description);
        }

        else  {
            Intent intent = new Intent(context, ReminderActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("Manual");
            intent.putExtra("ReminderID", String.valueOf(reminder.getReminderID()));
            context.startActivity(intent);
        }
    }

    private Bitmap convertToBitmap(Drawable drawable, int widthPixels, int heightPixels) {
        Bitmap mutableBitmap = Bitmap.createBitmap(widthPixels, heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mutableBitmap);
        drawable.setBounds(0, 0, widthPixels, heightPixels);
        drawable.draw(canvas);
        return mutableBitmap;
    }

    /**
     * Reads the reminder and activityDetails fields, so it needs start to run first; the id sent
     * comes from the reminder field, not from notificationID.
     */
    public void startActivityNotification(Context context, int notificationID, String title, String message) {
        ReminderNotificationService.startNotification(context, reminder.getReminderID(), title, message, reminder.isRepeat(), activityDetails.getColumnValue("Category", 0));

    }
}
