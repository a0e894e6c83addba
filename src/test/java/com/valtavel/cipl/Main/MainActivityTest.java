/*
 * Checks the home screen of a signed-in biker. It first checks that the user's name, role, shift
 * state and reminder texts are shown. Then it taps each navigation button in turn and checks that
 * the activity started for that tap is the screen at the same position in a parallel array.
 */
package com.valtavel.cipl.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.valtavel.cipl.Approvals.ApprovalsActivity;
import com.valtavel.cipl.AppTestBase;
import com.valtavel.cipl.Challan.ChallansListActivity;
import com.valtavel.cipl.R;
import com.valtavel.cipl.Reports.ReportsList_Activity;
import com.valtavel.cipl.ShiftHandler.ShiftUpdateHandlerTest;
import com.valtavel.cipl.Subordinates.SubordinatesListActivityV2;

import org.junit.Test;

import java.util.List;

public class MainActivityTest extends AppTestBase {

    @Test
    public void homeShowsUserAndShiftAndOpensEachScreen() {
        MainActivity home = ShiftUpdateHandlerTest.startAsBiker(context);
        assertTrue(texts(home.getWindow().getDecorView()).containsAll(List.of("Bala Kumar", "Biker", "Shift closed", "Check in", "No reminders")));
        // buttons and screens are matched by index, so a new button needs its screen at the same
        // position.
        int[] buttons = {R.id.challansBtn, R.id.approvalsBtn, R.id.reportsBtn, R.id.qrcodeBtn, R.id.subordinatesBtn, R.id.profileBtn};
        Class<?>[] screens = {ChallansListActivity.class, ApprovalsActivity.class, ReportsList_Activity.class,
                Your_QRCode_Screen.class, SubordinatesListActivityV2.class, UserProfile.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            // getNextStartedActivity consumes the intent, so each check sees only the activity
            // started by the click just made.
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
