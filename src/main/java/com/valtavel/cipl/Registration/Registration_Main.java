/*
 * Hosts the registration flow in one frame. It starts on the welcome screen fragment, swaps in a
 * registration form once a user type is chosen, and hands activity results to whichever fragment
 * is showing. The fragments reach back into it by casting their activity, so they depend on being
 * attached here. It also offers a background QR validation query through its ApiService and a
 * helper that title-cases text.
 */
package com.valtavel.cipl.Registration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.valtavel.cipl.R;
import com.valtavel.cipl.Services.ApiService;
import com.valtavel.cipl.UserInformation;
import com.valtavel.hextools.Api.ColumnWiseResultHashMap;
import com.valtavel.hextools.Api.SQLQueryResult;
import com.valtavel.hextools.Api.SqlString;
import com.valtavel.hextools.Information.Information;
import com.valtavel.hextools.Widgets.HexProgressDialog;

import java.util.LinkedHashMap;

public class Registration_Main extends AppCompatActivity implements ApiService.Listener{
    ProgressBar progress;
    ApiService apiService;
    HexProgressDialog progressDialog;
    Fragment currFrag;
    WelocomeScreen welcomeScreen;
    RegistrationForm registrationForm;
    /**
     * Stays "-1" until openRegistrationForm records the type picked on the welcome screen.
     */
    String userType="-1";

    /**
     * Tags the validation query so a reply can be matched to it by request code.
     */
    int REQUEST_QRCODE_VALIDATION=Information.getUniqueID();
    String qrcode;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration__main);


        apiService=new ApiService(this,this);
        progressDialog=new HexProgressDialog(this);
        progress=findViewById(R.id.progress);
        progress.setVisibility(View.GONE);


        // Sets currFrag before any result can arrive, which onActivityResult relies on.
        openWelcomeScreen();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes every result to the current fragment, whatever the request code, so each fragment
        // filters by its own codes.
        currFrag.onActivityResult(requestCode, resultCode, data);
    }

    public void openRegistrationForm(String type)
    {
        userType=type;
        // The form gets its back-reference and user type before the transaction is committed.
        currFrag= registrationForm = new RegistrationForm();
        registrationForm.main=this;
        registrationForm.userType=userType;

        setFragment();
    }
    public void openWelcomeScreen()
    {
        currFrag = welcomeScreen = new WelocomeScreen();
        setFragment();
    }
    public void commitTransaction(FragmentTransaction ft)
    {
        try
        {
            try
            {
                // commit throws IllegalStateException once the activity state has been saved, so
                // the replace is retried while allowing state loss.
                ft.commit();
            }
            catch (IllegalStateException e)
            {
                ft.commitAllowingStateLoss();
            }
        }
        catch (Exception e)
        {
            // Any other failure is only printed, and the previous fragment stays on screen.
            e.printStackTrace();
        }
    }
    public void setFragment()
    {
        FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.frame,currFrag);
        commitTransaction(ft);
    }

    public void validateQRCode()
    {
        progressDialog.setMessage("Verifying...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        // The SQL is built and sent off the UI thread, so the non-cancelable dialog stays up while
        // it runs.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String sql= SqlString.format("HRApp_Droid_Proc_User_Manager_QRValidation @PhoneNo='%s',@DeviceID='%s',@QRCode='%s'"
                        , UserInformation.getPhoneNumber(getApplicationContext()),Information.getAndroidID(getApplicationContext()),qrcode);
                apiService.getApi().execSql(sql,REQUEST_QRCODE_VALIDATION,"QRCOdeValidation","Validation");
            }
        }).start();
    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap result, int requestCode, SQLQueryResult queryResult, String MSG, String module) {
    }
    public static String capitalizeWord(String text){
        // Splits on single whitespace characters, so runs of spaces give empty pieces, which are
        // skipped below; for example, "hello  WORLD" becomes "Hello World" and "" becomes "".
        String words[]=text.split("\\s");
        String capitalized="";
        for(String word:words){
            if(word.isEmpty())
                continue;
            String first=word.substring(0,1);
            // Lower-cases everything after the first letter, so "mIXED" turns into "Mixed".
            String afterfirst=word.substring(1).toLowerCase();
            capitalized+=first.toUpperCase()+afterfirst+" ";
        }
        // Removes the trailing space added after the last word.
        return capitalized.trim();
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> allResults, int requestCode, SQLQueryResult queryResult, String MSG, String module) {

    }
}
