/*
 * Checks that the phone number screen refuses an empty and a five-digit number with a toast,
 * without storing or starting anything, and that a ten-digit number is stored and leads to
 * Registration_Main.
 */
package com.valtavel.cipl.PhoneNoValidation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.valtavel.cipl.AppTestBase;
import com.valtavel.cipl.R;
import com.valtavel.cipl.Registration.Registration_Main;
import com.valtavel.cipl.UserInformation;
import com.valtavel.hextools.Widgets.HexTextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PhoneNoValidationTest extends AppTestBase {

    @Test
    public void onlyATenDigitNumberIsTaken() {
        PhoneNoValidation_Activity activity = Robolectric.buildActivity(PhoneNoValidation_Activity.class).setup().get();
        HexTextView phone = activity.findViewById(R.id.phoneno);

        // Each refused input must leave the stored number at "-1", the value read back while no
        // valid number has been saved.
        for (String refused : new String[]{"", "98765"}) {
            phone.setText(refused);
            activity.findViewById(R.id.next).performClick();
            assertEquals("Enter a valid 10 digit phone number", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertEquals("-1", UserInformation.getPhoneNumber(context));
        }

        // With ten digits, one click both stores the number and starts Registration_Main.
        phone.setText("9876543210");
        activity.findViewById(R.id.next).performClick();
        assertEquals("9876543210", UserInformation.getPhoneNumber(context));
        assertEquals(Registration_Main.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
