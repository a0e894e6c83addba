package com.valtavel.cipl.SplashScreen;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.valtavel.cipl.Main.MainActivity;
import com.valtavel.cipl.PhoneNoValidation.PhoneNoValidation_Activity;
import com.valtavel.cipl.Registration.Registration_Main;
import com.valtavel.cipl.UserInformation;
import com.valtavel.hextools.Information.Information;

/**
 * Launcher. Hands the stored server settings to hextools, then routes: no phone number yet goes to
 * PhoneNoValidation_Activity, a phone number without a UserID to Registration_Main, a registered
 * user to MainActivity.
 */
public class SplashScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Information.setApiPath(getApplicationContext(), UserInformation.getApiPath(getApplicationContext()));
        Information.setDB(getApplicationContext(), UserInformation.getOrgDB(getApplicationContext()));

        Intent next;
        if (UserInformation.getPhoneNumber(getApplicationContext()).equalsIgnoreCase("-1"))
            next = new Intent(this, PhoneNoValidation_Activity.class);
        else if (UserInformation.getUserID(getApplicationContext()).equalsIgnoreCase("-1"))
            next = new Intent(this, Registration_Main.class);
        else
            next = new Intent(this, MainActivity.class);
        startActivity(next);
        finish();
    }
}
