package com.valtavel.cipl.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.view.View;
import android.widget.FrameLayout;

import com.valtavel.cipl.AppTestBase;
import com.valtavel.cipl.R;
import com.valtavel.cipl.ShiftHandler.ShiftUpdateHandlerTest;
import com.valtavel.cipl.SplashScreen.SplashScreen;
import com.valtavel.cipl.UserInformation;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class ReminderTest extends AppTestBase {

    static final long HOUR = 3600_000L;

    /** The phone's alarm sound, for the reminder service to play. */
    @Before
    public void alarmSound() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Bala checked in; his reminders are stored and scheduled. */
    void checkedIn() {
        ShiftUpdateHandlerTest.gps(context, "19.076,72.8777", false);
        ShiftUpdateHandlerTest.checkIn(ShiftUpdateHandlerTest.startAsBiker(context), null);
    }

    /** The reminder's alarm, at its stored time, to ReminderReciever. */
    public static ShadowAlarmManager.ScheduledAlarm alarmOf(Context context, String reminderID) {
        long at = UserInformation.getReminder(context, reminderID).getDate().getTime();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (a.getTriggerAtMs() == at && reminderID.equals(shadowOf(a.operation).getSavedIntent().getStringExtra("ReminderID")))
                return a;
        throw new AssertionError("no alarm for " + reminderID + " at " + at);
    }

    /** Runs the reminder service if the app started it; its notification's view, or null. */
    View shownReminder() {
        idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (started == null)
            return null;
        Notification n = shadowOf(Robolectric.buildService(ReminderNotificationService.class, started).create().startCommand(0, 1).get()).getLastForegroundNotification();
        return n.contentView.apply(context, new FrameLayout(context));
    }

    /** Delivers the reminder's alarm to a new ReminderReciever, as Android does for each broadcast. */
    View fire(String reminderID) {
        new ReminderReciever().onReceive(context, shadowOf(alarmOf(context, reminderID).operation).getSavedIntent());
        return shownReminder();
    }

    /** Taps the notification's Snooze/Dismiss button. */
    void tap(View reminder) {
        reminder.findViewById(R.id.btn).performClick();
        idle();
    }

    @Test
    public void alarmShowsReminderAndSnoozeStoresItsNextTime() {
        checkedIn();
        long first = UserInformation.getReminder(context, "101").getDate().getTime();
        View shown = fire("101");
        assertEquals("[Shift Reminder, Open the app and update the status of your <b>started challans</b>., Snooze]", texts(shown).toString());
        tap(shown);
        assertEquals(first + 2 * HOUR, UserInformation.getReminder(context, "101").getDate().getTime());
        alarmOf(context, "101");
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), opened.getComponent().getClassName());
        assertEquals("FromNotification", opened.getAction());
    }

    @Test
    public void repeatStepsToItsFirstTimeAfterNow() throws Exception {
        // the two-hourly reminder's time passed 25 hours ago: it rings at check-in
        backend.query("UPDATE reminders SET OffsetMins = -1500 WHERE ActivityID = 101");
        checkedIn();
        long first = UserInformation.getReminder(context, "101").getDate().getTime();
        tap(shownReminder());
        assertEquals(first + 13 * 2 * HOUR, UserInformation.getReminder(context, "101").getDate().getTime());
    }

    @Test
    public void shiftClosedReminderIsMissedUnlessItIgnoresTheShiftAlsoOnRepeat() {
        checkedIn();
        UserInformation.setShiftStatus(context, "0"); // the phone holds the shift closed
        assertNull(fire("102"));
        Notification missed = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> "Reminder Missed".equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
        assertEquals("Meeting : Checkout", missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(UserInformation.getReminder(context, "102"));

        // the check-in reminder ignores the shift state: it rings, and after snoozing it rings again
        View shown = fire("103");
        assertTrue(texts(shown).toString().contains("<b>check in</b>"));
        tap(shown);
        View again = fire("103");
        assertTrue("reported missed", again != null && texts(again).toString().contains("<b>check in</b>"));
    }
}
