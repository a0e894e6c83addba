/*
 * Shows a full-screen reminder over the lock screen. It wakes the display, loads the reminder
 * whose id comes from shared preferences, the launch intent or ReminderReciever's static field,
 * and shows its HTML description. The outcome is reported by one of three paths. A swipe sends a
 * ReminderStopper broadcast. A 60-second background thread sends a "Missed" ReminderStopper
 * broadcast. Leaving the screen sends "ActivityCancelled" to ReminderReciever. On creation it
 * cancels ReminderNotificationService's static timer so the service's own timeout does not also
 * report. When launched with action "Manual" it plays the ringtone and vibration itself.
 */
package com.valtavel.cipl.reminder;

import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Html;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ebanx.swipebtn.OnStateChangeListener;
import com.ebanx.swipebtn.SwipeButton;
import com.valtavel.cipl.R;
import com.valtavel.cipl.UserInformation;
import com.valtavel.hextools.Api.ColumnWiseResultHashMap;
import com.valtavel.hextools.Helper.HexLog;

public class ReminderActivity extends AppCompatActivity {
    private static final String TAG = "ReminderActivity";
    TextView description;
    TextView title;
    ConstraintLayout constraintLayout;
    SwipeButton swipeButton;
    Vibrator vibrator;
    /**
     * True only for the "Manual" action, which ReminderReciever.start uses on API 28 and below; it
     * decides whether this activity owns sound and vibration and must stop them.
     */
    boolean manual = false;
    /**
     * Set by whichever of swipe, timeout or leave-hint reports first; the timeout and leave-hint
     * paths check it, and onDestroy uses it to decide whether to interrupt the timeout thread.
     */
    boolean dismissed = false;
    UserInformation.Reminder reminder;
    Ringtone ringtone;
    boolean stopAct = false;
    ColumnWiseResultHashMap activityDetails;
    ImageView categoryImg;
    ImageView shrinkImg;
    Thread thread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );
        setContentView(R.layout.activity_reminder);
        description = findViewById(R.id.description);
        categoryImg = findViewById(R.id.categoryImg);
        shrinkImg = findViewById(R.id.shrinkImg);
        constraintLayout = findViewById(R.id.constraint);
        swipeButton = findViewById(R.id.swipe_btn);
        title = findViewById(R.id.title);
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shrink_grow);
        shrinkImg.startAnimation(animation);
        try {
            // The timer is static and is null if the service never showed a notification; the
            // catch absorbs that exception as well as any other.
            ReminderNotificationService.timer.cancel();
            HexLog.e(TAG, "Stopping timer in reciever");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        if (getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase("Manual")) {
            manual = true;
        }
        if (manual) {

            // On the manual path no foreground service is ringing, so the default ringtone is
            // started here and stopped on swipe, timeout or destroy.
            startSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
        }
        // Sets stopAct to true two seconds after creation, on the main thread.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                stopAct = true;
            }
        };
        handler.postDelayed(runnable, 2000);
        // The id is resolved in order: preferences, then the intent's "ReminderID" extra, then
        // ReminderReciever.ReminderID. "-1" means no current reminder. For example, with
        // preferences "-1" and extra "42", the id becomes "42" and is saved back to preferences.
        String reminderID = UserInformation.getCurrentReminderID(getApplicationContext());
        if (reminderID == null || reminderID.equalsIgnoreCase("-1")) {
            HexLog.e(TAG, "ReminderID = " + reminderID);
            reminderID = getIntent().getStringExtra("ReminderID");
            UserInformation.setCurrentReminderID(getApplicationContext(), reminderID);
            HexLog.e(TAG, "Reminder ID in SharedPrefs null");
        }

        if (reminderID == null || reminderID.equalsIgnoreCase("-1") || reminderID.length() == 0)
            reminderID = ReminderReciever.ReminderID;
        reminder = UserInformation.getReminder(getApplicationContext(), reminderID);
        // Unknown reminder: endNotification resets the current id to "-1" and stops the service if
        // it runs, and the return skips the listener and thread setup.
        if (reminder == null) {
            ReminderNotificationService.endNotification(getApplicationContext(), reminderID);
            finish();
            return;
        }
        activityDetails = reminder.getData();
        String descriptionHtml = activityDetails.getColumnValue("Description", 0);
        description.setText(Html.fromHtml(descriptionHtml));
        activityDetails.getColumnValue("ActionClass", 0);
        // Only the label differs; both labels send the same ReminderStopper broadcast.
        if (reminder.isRepeat())
            swipeButton.setText("Snooze");
        else
            swipeButton.setText("Dismiss");
        title.setText("Shift Reminder");


        // The reminder id is sent as an int, so a non-numeric id throws inside this listener.
        swipeButton.setOnStateChangeListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(boolean active) {
                if (active) {
                    if (manual)
                        stopSound();


                    HexLog.e(TAG, "Reminder Dismissed");
                    // Set before finish so onDestroy interrupts the timeout thread and a pending
                    // leave-hint check does not report a second time.
                    dismissed = true;
                    Intent intent = new Intent(getApplicationContext(), ReminderStopper.class);
                    intent.putExtra("ReminderID", Integer.parseInt(reminder.getReminderID()));
                    sendBroadcast(intent);
                    finish();
                }
            }
        });

        // onDestroy interrupts this thread once the outcome is reported or the activity is being
        // recreated. The dismissed flag makes sure only one of swipe, timeout or leave-hint
        // reports the outcome.
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupt from onDestroy returns here, so no timeout is reported.
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
                ReminderActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Runs on the UI thread because it touches views and calls finish. The
                            // catch keeps a failed id parse from crashing the app.
                            swipeButton.setActivated(true);
                            if (manual)
                                stopSound();


                            if (!dismissed) {
                                HexLog.e(TAG, "Reminder Timeout");
                                dismissed = true;
                                Intent intent = new Intent(ReminderActivity.this, ReminderStopper.class);
                                intent.putExtra("ReminderID", Integer.parseInt(reminder.getReminderID()));
                                intent.putExtra("Missed", true);
                                sendBroadcast(intent);
                                finish();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        });
        thread.start();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }




    /**
     * Back is swallowed so the reminder can only end by swipe, timeout or leaving the screen.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * The pattern {0, 1000, 1000} with repeat index 0 vibrates 1 s, pauses 1 s and repeats until
     * cancelled. The ringtone loops only on API 28 and up, and plays once below that.
     */
    private void startSound(String ringtoneUri) {
        vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        long[] pattern = {0, 1000, 1000};
        vibrator.vibrate(pattern, 0);
        Uri soundUri;
        try {
            soundUri = Uri.parse(ringtoneUri);
        } catch (Exception e) {
            return;
        }
        ringtone = RingtoneManager.getRingtone(getApplicationContext(), soundUri);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            ringtone.setLooping(true);
        ringtone.play();
    }

    /**
     * Nulling the ringtone makes repeat calls harmless, and both onDestroy and the swipe or
     * timeout paths can call this.
     */
    private void stopSound() {
        {
            if (ringtone != null) {
                ringtone.stop();
                ringtone = null;
            }
        }
        if (vibrator != null)
            vibrator.cancel();
    }

    /**
     * Set in onPause and cleared in onStop.
     */
    boolean onPauseCalled = false;

    @Override
    protected void onPause() {
        onPauseCalled = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        onPauseCalled = false;
        super.onStop();
    }

    /**
     * Home or recents: after 200 ms, if the window has lost focus, ReminderReciever gets
     * "ActivityCancelled" with the id as a String and calls start again, so the reminder
     * reappears.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (!dismissed) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The delay lets focus settle; if the user is back, or focus was never lost,
                    // nothing is reported.
                    if (!hasWindowFocus()) {
                        HexLog.e(TAG, "User closed window");
                        dismissed = true;
                        Intent intent = new Intent(ReminderActivity.this, ReminderReciever.class);
                        intent.putExtra("ReminderID", reminder.getReminderID());
                        intent.setAction("ActivityCancelled");
                        sendBroadcast(intent);
                        finish();
                    }
                }
            }, 200);
        }

    }

    @Override
    protected void onDestroy() {
        if (manual)
            stopSound();
        // On a configuration change the recreated activity starts its own thread, so the old one
        // is stopped. Without dismissal or a configuration change, the thread keeps running and
        // can still report a timeout.
        if (thread != null && (dismissed || isChangingConfigurations()))
            thread.interrupt();
        super.onDestroy();
    }
}
