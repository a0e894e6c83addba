/*
 * Runs a foreground service that rings the alarm tone, vibrates and posts an ongoing
 * high-importance notification. The notification carries a full-screen intent to ReminderActivity
 * and a button that broadcasts to ReminderStopper. Callers use startNotification and
 * endNotification, which send ACTION_SHOW or ACTION_CANCEL through startForegroundService and do
 * nothing below API 26. Each show replaces the static 60-second Timer, which reports a missed
 * reminder unless the current reminder id has been reset to "-1" by then. Cancelling stops the
 * sound, and stopSound also stops the service.
 */
package com.valtavel.cipl.reminder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Html;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.valtavel.cipl.R;
import com.valtavel.cipl.UserInformation;
import com.valtavel.hextools.Helper.HexLog;

import java.util.Timer;
import java.util.TimerTask;

public class ReminderNotificationService extends Service {
    public final static String CHANNEL_ID = "Reminder";
    public static String ACTION_SHOW = "ACTION_SHOW";
    public static String ACTION_CANCEL = "ACTION_CANCEL";
    String reminderID = "-1";
    MediaPlayer mMediaPlayer;
    Ringtone ringtone;
    /**
     * Static, so it is shared across service instances; set after the ringtone starts and cleared
     * by stopSound, it keeps a repeated show from restarting the sound.
     */
    static boolean running;
    Context context;
    String TAG = "ReminderNotificationService";
    /**
     * Static so ReminderActivity can cancel the pending timeout when the user opens the reminder.
     */
    public static Timer timer;
    Vibrator vibrator;

    public static void startNotification(Context context, String reminderID, String title, String message, boolean isRepeating, String category) {
        Intent intent = new Intent(context, ReminderNotificationService.class);
        intent.setAction(ACTION_SHOW);
        intent.putExtra("ReminderID", reminderID);
        intent.putExtra("Title", title);
        intent.putExtra("Message", message);
        intent.putExtra("isRepeating", isRepeating);
        intent.putExtra("Category", category);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(intent);
    }

    public static void endNotification(Context context, String reminderID) {
        // Clearing the current id to "-1" happens even when the service is not running, so
        // ReminderReciever accepts the next reminder and the pending timer task does nothing.
        UserInformation.setCurrentReminderID(context.getApplicationContext(), "-1");

        // Returns early so a cancel never starts a new service instance.
        if (!UserInformation.isMyServiceRunning(context, ReminderNotificationService.class))
            return;
        Intent intent = new Intent(context, ReminderNotificationService.class);
        intent.setAction(ACTION_CANCEL);
        intent.putExtra("ReminderID", reminderID);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(intent);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        context = getApplicationContext();
        reminderID = intent.getStringExtra("ReminderID");
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Any action other than ACTION_SHOW is treated as a cancel.
            if (intent.getAction().equalsIgnoreCase(ACTION_SHOW)) {
                showNotification(intent);  // We start the notification here
            } else {
                cancelNotification(intent);
            }
        }
        // START_NOT_STICKY: if the system kills the service it is not recreated.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void cancelNotification(Intent intent) {
        stopSound();
        cleanup();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopSound();
        cleanup();
    }

    public void showNotification(Intent intent) {
        // While already ringing, a new show only refreshes the notification and timer.
        if (!running) {
            startSound();
        }

        String message = intent.getStringExtra("Message");
        String title = intent.getStringExtra("Title");
        String category = intent.getStringExtra("Category");
        boolean isRepeating = intent.getBooleanExtra("isRepeating", false);
        // The reminder id must be numeric; it becomes the notification id and the foreground id,
        // and parseInt throws otherwise.
        int notificationID = Integer.parseInt(reminderID);
        NotificationCompat.Builder builder;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent fullScreenIntent = new Intent(context, ReminderActivity.class);
        // ReminderActivity reads the id as a String extra, while ReminderStopper gets it as an
        // int. Fixed request codes 0 and 1 with FLAG_CANCEL_CURRENT make each show replace the
        // previous pending intents and their extras.
        fullScreenIntent.putExtra("ReminderID", String.valueOf(notificationID));
        fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(context, 0,
                fullScreenIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        Intent btnIntent = new Intent(context, ReminderStopper.class);
        btnIntent.putExtra("ReminderID", notificationID);
        PendingIntent btnPendingIntent = PendingIntent.getBroadcast(context, 1,
                btnIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        RemoteViews contentViews = new RemoteViews(context.getPackageName(), R.layout.reminder_notification_layout);
        contentViews.setImageViewResource(R.id.icon, R.drawable.cannon_logo);
        contentViews.setOnClickPendingIntent(R.id.btn, btnPendingIntent);
        contentViews.setTextViewText(R.id.title, title);
        contentViews.setTextViewText(R.id.text, message);
        contentViews.setTextViewText(R.id.btn, isRepeating ? "Snooze" : "Dismiss");
        contentViews.setTextColor(R.id.btn, context.getResources().getColor(R.color.white));

        // onStartCommand calls this only on API 26+, so the builder path below is the one taken.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder = null;
        } else {
            builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.cannon_logo)
                    .setOngoing(true)
                    .setGroup(CHANNEL_ID)
                    .setContentText(Html.fromHtml(message))
                    .setContentTitle(title)
                    .setCustomContentView(contentViews)
                    .setCustomBigContentView(contentViews)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setAutoCancel(true)
                    .setFullScreenIntent(fullScreenPendingIntent, true);
        }

        // The channel has vibration and sound disabled because the service plays both itself. The
        // channel must exist before startForeground posts the notification.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String CHANNEL_NAME = "Reminders";
                String CHANNEL_DESCRIPTION = "Reminders";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
                channel.enableVibration(false);
                channel.setSound(null, null);
                channel.setDescription(CHANNEL_DESCRIPTION);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                builder.setChannelId(CHANNEL_ID);
                notificationManager.createNotificationChannel(channel);
        }

        startForeground(notificationID, builder.build());
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        // Example: shown at t=0. If the current id is still not "-1" at t=60 s, a "Missed"
        // broadcast goes to ReminderStopper. If endNotification reset it first, nothing is sent.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                if (!UserInformation.getCurrentReminderID(context).equalsIgnoreCase("-1")) {
                    Intent intent = new Intent(context, ReminderStopper.class);
                    intent.putExtra("ReminderID", notificationID);
                    intent.putExtra("Missed", true);
                    context.sendBroadcast(intent);
                    HexLog.e(TAG, "Reminder Timedout");
                }
            }
        }, 60000);
    }

    /**
     * Any earlier ringtone and vibration are stopped first so two sounds never overlap.
     */
    private void startSound() {
        String ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString();
        try {
            if (ringtone != null)
                ringtone.stop();
            if (vibrator != null)
                vibrator.cancel();

        } catch (Exception ignored) {
        }
        vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        long[] pattern = {0, 1000, 1000};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Repeat index 1 skips the initial 0 ms delay, so after the first pass it alternates 1
            // s on and 1 s off; below API 26 there is one 150 ms buzz.
            VibrationEffect vibrationEffect = VibrationEffect.createWaveform(pattern, 1);
            vibrator.vibrate(vibrationEffect);
        } else
            vibrator.vibrate(150);
        Uri soundUri;
        try {
            soundUri = Uri.parse(ringtoneUri);
        } catch (Exception e) {
            // On a parse failure, running stays false, so a later show will try to start the sound
            // again.
            return;
        }
        ringtone = RingtoneManager.getRingtone(getApplicationContext(), soundUri);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            ringtone.setLooping(true);
        ringtone.play();
        running = true;
    }

    /**
     * This also stops the service. onDestroy calls it again, but ringtone is already null by then.
     */
    private void stopSound() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }


        if (vibrator != null)
            vibrator.cancel();
        running = false;
        cleanup();
    }

    /**
     * Draws the drawable scaled to the given size into a new ARGB_8888 bitmap.
     */
    private Bitmap convertToBitmap(Drawable drawable, int widthPixels, int heightPixels) {
        Bitmap mutableBitmap = Bitmap.createBitmap(widthPixels, heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mutableBitmap);
        drawable.setBounds(0, 0, widthPixels, heightPixels);
        drawable.draw(canvas);

        return mutableBitmap;
    }

    /**
     * Stops the service; reached from stopSound, cancelNotification and onDestroy.
     */
    private void cleanup() {
        stopSelf();
    }
}
