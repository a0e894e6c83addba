/*
 * Asks for the user's phone number and accepts it only when the field passes its own check and
 * holds exactly 10 characters. It then saves the number in UserInformation and replaces itself
 * with Registration_Main.
 */
package com.valtavel.cipl.PhoneNoValidation;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.valtavel.cipl.R;
import com.valtavel.cipl.Registration.Registration_Main;
import com.valtavel.cipl.UserInformation;
import com.valtavel.hextools.Widgets.HexTextView;

/**
 * Takes the user's phone number, with the same 10-digit rule as EditUserProfile, stores it and
 * goes on to Registration_Main.
 */
public class PhoneNoValidation_Activity extends AppCompatActivity {

    HexTextView phoneNo;
    Button next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_no_validation);
        phoneNo = findViewById(R.id.phoneno);
        next = findViewById(R.id.next);
        next.setOnClickListener(v -> onNextClicked());
    }

    public void onNextClicked() {
        // Both checks must pass. A 9-digit entry fails on length even if checkValid passes, and
        // that marks the field and shows the toast.
        if (!phoneNo.checkValid() || phoneNo.getValue().length() != 10) {
            phoneNo.setError();
            Toast.makeText(getApplicationContext(), "Enter a valid 10 digit phone number", Toast.LENGTH_SHORT).show();
            return;
        }
        phoneNo.removeError();
        UserInformation.setPhoneNumber(getApplicationContext(), phoneNo.getValue());
        startActivity(new Intent(this, Registration_Main.class));
        // finish takes this screen off the back stack, so back from registration does not return
        // here.
        finish();
    }
}
