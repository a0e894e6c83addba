/*
 * Tests shift check-in and check-out on the home screen, with the GPS provider and its last fix
 * controlled through Robolectric's LocationManager shadow. startAsBiker stores a biker user and
 * grants location permission before launching from the splash screen. gps sets the provider state
 * and fix, and checkIn clicks the shift button and says Yes to the question. The tests then read
 * the dialog texts, the home screen's texts, the backend's shifts table and the reminder alarms.
 */
package com.valtavel.cipl.ShiftHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.valtavel.cipl.AppTestBase;
import com.valtavel.cipl.Main.MainActivity;
import com.valtavel.cipl.R;
import com.valtavel.cipl.SplashScreen.SplashScreen;
import com.valtavel.cipl.UserInformation;
import com.valtavel.cipl.reminder.ReminderTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.Map;

public class ShiftUpdateHandlerTest extends AppTestBase {

    /** Bala Kumar (Biker 5) signed in, location allowed; the app started from its launcher. */
    public static MainActivity startAsBiker(Context context) {
        UserInformation.setPhoneNumber(context, "9000000005");
        UserInformation.setUserID(context, "5");
        UserInformation.setFirstName(context, "Bala");
        UserInformation.setLastName(context, "Kumar");
        UserInformation.setUserType(context, "5");
        // Permission is granted before launch so the screen finds location allowed from the start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return followStarted(Robolectric.buildActivity(SplashScreen.class).setup().get());
    }

    /** GPS on with a fresh fix at latLng (mock: from a fake-location app); "" on but no fix; null off. */
    public static void gps(Context context, String latLng, boolean mock) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled for any non-null latLng, "" included, which is how "" gives GPS
        // on with no fix.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, latLng != null);
        Location fix = null;
        // latLng is "lat,lng"; for example "19.076,72.8777" gives latitude 19.076 and longitude
        // 72.8777.
        if (latLng != null && !latLng.isEmpty()) {
            fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(latLng.split(",")[0]));
            fix.setLongitude(Double.parseDouble(latLng.split(",")[1]));
            // Stamped with the current time so the fix counts as fresh.
            fix.setTime(System.currentTimeMillis());
            fix.setMock(mock);
        }
        // A null fix clears the last known location, both when GPS is off and when it is on with
        // no fix.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    static Dialog yes(Dialog dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /** Shift button, "Yes" to the check-in question; returns what shows next. */
    public static Dialog checkIn(MainActivity home, Dialog previous) {
        home.findViewById(R.id.shiftBtn).performClick();
        // The inner wait gets the check-in question and yes clicks Yes on it; the outer wait
        // returns the dialog that follows.
        return waitForDialog(yes(waitForDialog(previous)));
    }

    static String shown(MainActivity home) {
        // All the screen's texts are joined by newlines so a failed assertion prints them.
        return String.join("\n", texts(home.getWindow().getDecorView()));
    }

    @Test
    public void checkInOpensShiftListsAndSchedulesReminders() throws Exception {
        MainActivity home = startAsBiker(context);
        gps(context, "19.076,72.8777", false);
        assertTrue(dialogText(checkIn(home, null)).startsWith("Checked in at"));
        String shown = shown(home);
        assertTrue(shown, shown.contains("Shift open since") && shown.contains("Check out")
                && shown.contains("Open the app and update the status of your started challans.")
                && shown.contains("Remember to check out before you leave."));
        // Both columns must hold the check-in coordinates exactly as the fix gave them.
        assertEquals(List.of(Map.of("CheckinLocation", "19.076,72.8777", "CheckinLocationName", "19.076,72.8777")),
                backend.query("SELECT CheckinLocation, CheckinLocationName FROM shifts WHERE UserID = 5 AND CheckoutTime IS NULL"));
        for (String id : List.of("101", "102", "103")) // an exact alarm at its time, to ReminderReciever
            assertTrue(id, ReminderTest.alarmOf(context, id).isAllowWhileIdle());
    }

    @Test
    public void checkOutClosesShiftKeepingOnlyRemindersThatIgnoreIt() throws Exception {
        MainActivity home = startAsBiker(context);
        gps(context, "19.076,72.8777", false);
        Dialog checkedIn = checkIn(home, null);
        // A second fix is set before checkout so the stored checkout location can be told apart
        // from the check-in one.
        gps(context, "19.1136,72.8697", false);
        home.findViewById(R.id.shiftBtn).performClick();
        Dialog sure = waitForDialog(checkedIn);
        // Only the dialog's first line is compared.
        assertEquals("Are you sure you want to checkout?", dialogText(sure).split("\n")[0]);
        assertTrue(dialogText(waitForDialog(yes(sure))).startsWith("Checked out at"));
        String shown = shown(home);
        assertTrue(shown, shown.contains("Shift closed") && shown.contains("Check in")
                && shown.contains("Remember to check in when your shift starts.") && !shown.contains("check out before"));
        // Newest shift first, so get(0) is the one just closed.
        assertEquals("19.1136,72.8697", backend.query("SELECT CheckoutLocation FROM shifts WHERE UserID = 5 ORDER BY ShiftID DESC").get(0).get("CheckoutLocation"));
    }

    @Test
    public void locationFailuresShowTheirMessages() throws Exception {
        MainActivity home = startAsBiker(context);
        gps(context, null, false);
        Dialog off = checkIn(home, null);
        // With GPS off, check-in stops at the GPS message.
        assertTrue(dialogText(off).startsWith("GPS is disabled"));
        gps(context, "19.076,72.8777", true);
        Dialog fake = checkIn(home, off);
        // A fix flagged as mock is refused with the fake-location message.
        assertTrue(dialogText(fake).startsWith("Fake Location"));
        gps(context, "", false);
        home.findViewById(R.id.shiftBtn).performClick();
        Dialog ask = yes(waitForDialog(fake));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21)); // no fix comes
        assertTrue(dialogText(waitForDialog(ask)).contains("Unable to fetch your current location."));
        // After all three failures the stored shift status stays "0" and no open shift row exists
        // for user 5.
        assertEquals("0", UserInformation.getShiftStatus(context));
        assertTrue(backend.query("SELECT * FROM shifts WHERE UserID = 5 AND CheckoutTime IS NULL").isEmpty());
    }
}
