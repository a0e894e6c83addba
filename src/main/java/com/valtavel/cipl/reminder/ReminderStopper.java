/*
 * Ends a running reminder when the broadcast arrives and then reschedules or retires it. It first
 * picks the reminder ID, stops ReminderNotificationService's timer and notification, and gives
 * back audio focus. For a stored reminder it works out the next future occurrence of a repeating
 * reminder and saves a copy with that date. Otherwise it deletes the reminder from the saved map.
 * It then builds a SplashScreen intent carrying the reminder data. If the "Missed" extra is set,
 * it posts a "Reminder Missed" notification that opens that screen; if not, it starts the screen
 * at once.
 */
package com.valtavel.cipl.reminder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Build;
import android.text.Html;

import com.valtavel.cipl.R;
import com.valtavel.cipl.SplashScreen.SplashScreen;
import com.valtavel.cipl.UserInformation;
import com.valtavel.hextools.Api.ColumnWiseResultHashMap;
import com.valtavel.hextools.Api.ResultColumn;
import com.valtavel.hextools.Helper.HexLog;

import java.util.Calendar;
import java.util.Date;

public class ReminderStopper extends BroadcastReceiver {

    /**
     * Adds value units of the Calendar field type in place; -1 means the field is not set and adds
     * nothing, while 0 also leaves the time unchanged.
     */
    public void addTime(Calendar calendar, int type, int value)
    {
        if (value != -1) calendar.add(type, value);
    }

    private static final String TAG = "ReminderStopper";

    @Override
    public void onReceive(Context context, Intent intent) {

        HexLog.e(TAG, "Reminder Stopper Called for ");
        String reminderID = UserInformation.getCurrentReminderID(context);
        // A null, empty or "-1" stored ID counts as no current reminder, so the ID last set on
        // ReminderReciever is used instead.
        if(reminderID == null || reminderID.equalsIgnoreCase("-1") || (reminderID.length() == 0))
            reminderID = ReminderReciever.ReminderID;

        HexLog.e(TAG, "Reminder Stopper Called for " + reminderID);
        boolean isRepeatedReminder = false;
        UserInformation.Reminder reminder = UserInformation.getReminder(context, reminderID);

        try{
            // The shared timer is cancelled only when this reminder is the one ReminderReciever is
            // currently running, so stopping another reminder leaves an active one playing; any
            // exception here is logged and ignored.
            if (ReminderReciever.ReminderID.equalsIgnoreCase(reminder.getReminderID())) {
                ReminderNotificationService.timer.cancel();
                HexLog.e(TAG, "Cancelling timer in reciever");
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        try{
            // If ending the notification by this ID throws, it is ended again with "-1", the same
            // value treated above as no current ID.
            ReminderNotificationService.endNotification(context, reminderID);
        }catch(Exception e){
            ReminderNotificationService.endNotification(context, "-1");
        }
        // Every reminder ends here, so the audio focus ReminderReciever.start took is given back.
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(ReminderReciever.afChangeListener);
        if(reminder != null)
        {
            // Missed chooses between posting a notification and opening the screen directly;
            // ShiftNotOpen is passed, negated, to UserInformation.setReminder for a repeat.
            boolean missed = intent.getBooleanExtra("Missed", false);
            boolean shiftNotOpen = intent.getBooleanExtra("ShiftNotOpen", false);
            Notification.Builder builder = new Notification.Builder(context)
                    .setContentTitle("Reminder Missed")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setStyle(new Notification.BigTextStyle())
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.alarm))
                    .setAutoCancel(true);
            // Channels exist only from Android O, where a notification must name one; creating the
            // "Reminder" channel again on later calls reuses the same ID.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel("Reminder", "Reminders", importance);
                notificationChannel.enableVibration(false);
                notificationChannel.setDescription("Reminders");
                notificationManager.createNotificationChannel(notificationChannel);
                builder.setChannelId("Reminder");
            }

            Date date = null;
            ColumnWiseResultHashMap data = reminder.getData();
            Calendar calendar = Calendar.getInstance();
            if(reminder.isRepeat())
            {
                // Step forward by the repeat frequency until the next occurrence lies in the future
                while(true)
                {
                    if(date == null)date = reminder.getDate();
                    calendar.setTime(date);
                    // Each frequency column is parsed on every pass; a value that is not a number
                    // throws NumberFormatException out of onReceive.
                    int minutes = Integer.parseInt(data.getColumnValue("FreqMins", 0));
                    int hours = Integer.parseInt(data.getColumnValue("FreqHours", 0));
                    int days = Integer.parseInt(data.getColumnValue("FreqDays", 0));
                    int months = Integer.parseInt(data.getColumnValue("FreqMonths", 0));

                    // Example: start 09:00, FreqHours 1, the rest -1, now 11:30; passes give
                    // 10:00, 11:00, then 12:00, which is not in the past, so the loop stops there.
                    addTime(calendar,Calendar.MONTH, months);
                    addTime(calendar,Calendar.DATE, days);
                    addTime(calendar, Calendar.HOUR, hours);
                    addTime(calendar, Calendar.MINUTE, minutes);
                    Date newDate = calendar.getTime();
                    // When every frequency is 0 or -1 the date cannot move, so the loop would
                    // never end; it stops and the reminder is handled as a one-time reminder.
                    if(date.getTime() == newDate.getTime())
                    {
                        isRepeatedReminder = false;
                        HexLog.e("Reminder", "Cannot repeat frequency = 0");
                        break;
                    }else{
                        isRepeatedReminder = true;
                    }
                    date = newDate;
                    if(date.getTime() >= System.currentTimeMillis())
                        break;
                }
            }
            Intent nextIntent;
            // A repeat is saved as a new Reminder that carries the old ID through
            // setOverrideReminderID, and its data keeps the ActivityID value under the column name
            // TicketID for SplashScreen.
            if(isRepeatedReminder)
            {
                HexLog.d(TAG, "Repeaded Reminder new Date = "+date);
                UserInformation.Reminder newReminder = new UserInformation.Reminder();

                newReminder.setOverrideReminderID(reminder.getReminderID());
                newReminder.setActivityID(reminder.getActivityID());
                newReminder.setData(reminder.getData());
                newReminder.setEnabled(reminder.isEnabled());
                newReminder.setDate(date);
                newReminder.setRepeat(reminder.isRepeat());
                newReminder.setCheckinOverride(reminder.isCheckinOverride());

                UserInformation.setReminder(context, newReminder, !shiftNotOpen);

                // The ActivityID column is removed by its ID from QueryResult and added back with
                // a new ID, so the same value reaches SplashScreen under TicketID.
                ColumnWiseResultHashMap map = reminder.getData();
                ResultColumn column = map.getColumn("ActivityID");
                map.QueryResult.remove(column.getColumnID());
                map.addResultColumn(column.setColumnID("TicketID"));

                nextIntent = new Intent(context, SplashScreen.class);
                nextIntent.putExtra("data", map);
                nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                nextIntent.setAction("FromNotification");

                builder.setContentText(Html.fromHtml("Ticket : " + reminder.getData().getColumnValue("Description", 0)));
            }else {
                ColumnWiseResultHashMap map = reminder.getData();
                ResultColumn column = map.getColumn("ActivityID");
                map.QueryResult.remove(column.getColumnID());
                map.addResultColumn(column.setColumnID("MeetingID"));

                nextIntent = new Intent(context, SplashScreen.class);
                nextIntent.putExtra("data", map);
                nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                nextIntent.setAction("FromNotification");
                HexLog.e(TAG, "Opening Meeting");
                builder.setContentText(Html.fromHtml("Meeting : " + reminder.getData().getColumnValue("Name", 0)));
                // A one-time reminder is deleted from the saved reminder map, so it is not
                // scheduled again.
                UserInformation.ReminderHashMap hashMap = UserInformation.getReminderHashMap(context);
                hashMap.getReminderHashMap().remove(reminder.getReminderID());
                UserInformation.setReminderHashMap(context.getApplicationContext(), hashMap);
            }
            // The current time cast to int is the request code, so FLAG_CANCEL_CURRENT does not
            // cancel the pending intent of an older missed notification that is still shown.
            final PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), nextIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

            if(missed)
            {
                builder.setContentIntent(pendingIntent);
                builder.setShowWhen(true);
                builder.setGroup("MissedReminder");
                // The current time is used as the notification ID, so each missed reminder shows
                // as its own entry within the "MissedReminder" group.
                notificationManager.notify((int)System.currentTimeMillis(), builder.build());
                HexLog.e(TAG, "Firing missed notification");
            }else{
                // When not missed, the screen opens directly; the intent has
                // FLAG_ACTIVITY_NEW_TASK because a receiver context has no activity task.
                context.startActivity(nextIntent);
            }

        }
    }
}
