package com.valtavel.cipl.SplashScreen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.valtavel.cipl.AppTestBase;
import com.valtavel.cipl.Main.MainActivity;
import com.valtavel.cipl.PhoneNoValidation.PhoneNoValidation_Activity;
import com.valtavel.cipl.Registration.Registration_Main;
import com.valtavel.cipl.UserInformation;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashScreenTest extends AppTestBase {

    String routeTo() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void routesByWhatIsStored() {
        assertEquals(PhoneNoValidation_Activity.class.getName(), routeTo());

        UserInformation.setPhoneNumber(context, "9876543210");
        assertEquals(Registration_Main.class.getName(), routeTo());

        UserInformation.setUserID(context, "7");
        assertEquals(MainActivity.class.getName(), routeTo());
    }
}
