/*
 * Loads an employee's profile and organisation list with one stored-procedure call, fills an edit
 * form, lets the user re-pick organisations in a list selector, and submits the edited email,
 * phone and organisation IDs. onCreate calls getFormData, whose result arrives in
 * onMultipleDBResult; that stores orgsData and userData and then runs setDetails on the UI thread.
 * Tapping the organisations field opens the selector, and onActivityResult checks and stores the
 * returned table. Save runs checkData and then submitData, whose reply comes to OnDBResult. The
 * orgIDs string is the shared state read at submit time.
 */
package com.valtavel.cipl.Main;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valtavel.cipl.R;
import com.valtavel.cipl.Services.ApiService;
import com.valtavel.cipl.UserInformation;
import com.valtavel.hextools.Api.ColumnWiseResultHashMap;
import com.valtavel.hextools.Api.SQLQueryResult;
import com.valtavel.hextools.Api.SqlString;
import com.valtavel.hextools.Information.Information;
import com.valtavel.hextools.Widgets.HexAlertDialog;
import com.valtavel.hextools.Widgets.HexListSelector;
import com.valtavel.hextools.Widgets.HexProgressDialog;
import com.valtavel.hextools.Widgets.HexTextView;

import java.util.LinkedHashMap;

public class EditUserProfile extends AppCompatActivity implements ApiService.Listener{

    ImageButton backbtn;
    ImageView empimg;
    String empID;
    HexProgressDialog progressDialog;
    ApiService apiService;
    /**
     * Separate request codes route the replies: the load reply comes through onMultipleDBResult
     * and the submit reply through OnDBResult.
     */
    int REQUEST_FORM_DATA = Information.getUniqueID();
    int REQUEST_SUBMIT_DATA = Information.getUniqueID();

    HexTextView emailID,phoneNo,orgs;

    /**
     * userData is read only at row 0 through getData; orgsData carries Selected, OrgID and OrgCode
     * columns and is passed to and returned from the list selector.
     */
    ColumnWiseResultHashMap userData,orgsData;

    Button submitBtn;
    TextView empName;
    String orgIDs;

    int REQUEST_ORGS = Information.getUniqueID();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editprofile);
        progressDialog = new HexProgressDialog(this);
        apiService = new ApiService(this,this);
        empID = getIntent().getStringExtra("EmpID");
        backbtn = findViewById(R.id.backbtn);
        empimg = findViewById(R.id.empimg);
        submitBtn = findViewById(R.id.save);
        emailID = findViewById(R.id.email);
        orgs = findViewById(R.id.orgs);
        phoneNo = findViewById(R.id.phoneno);
        empName = findViewById(R.id.empName);
        // The name stays blank until setDetails fills it from the loaded row.
        empName.setText("");

        empimg.setVisibility(View.VISIBLE);
        UserInformation.setEmpPhotoToHolder(this, empID, empimg, 200);

        backbtn.setOnClickListener((v) -> onBackPressed());

        getFormData();

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submission only happens when every checked field passes, so no request is sent
                // while any field shows an error.
                if(checkData()){
                    submitData();
                }
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled selector or any other request code leaves orgsData and orgIDs as they were.
        if(requestCode == REQUEST_ORGS && resultCode == RESULT_OK) {
            ColumnWiseResultHashMap newData = (ColumnWiseResultHashMap) data.getSerializableExtra("data");
            int selectedCount = 0;
            for(int i=0;i<newData.getRowCount();i++){
                if(newData.getColumnValue("Selected",i).equalsIgnoreCase("1")){
                    selectedCount++;
                }
            }
            // For UserType 4 or 5, a selection of more than one organisation is rejected; OK
            // clicks valuetxt, which runs the listener set in setDetails and reopens the selector.
            // getData is usable here because the selector can only be opened after setDetails has
            // run.
            if((getData("UserType").equalsIgnoreCase("4") || getData("UserType").equalsIgnoreCase("5")) && selectedCount>1){
                AlertDialog alertDialog = new HexAlertDialog()
                        .getBuilder(this)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                orgs.valuetxt.callOnClick();
                            }
                        })
                        .create();
                alertDialog.setMessage("Cannot select multiple Org Codes");
                alertDialog.show();
            }else {
                // Replacing orgsData makes the next selector opening start from the new Selected
                // flags.
                orgsData = (ColumnWiseResultHashMap) data.getSerializableExtra("data");
                setOrgsTextData();

                // Rebuilt from scratch: rows with Selected 1, 0, 1 and OrgID 7, 8, 9 give "7,9";
                // no selected rows give an empty string.
                orgIDs = "";
                for (int i = 0; i < orgsData.getRowCount(); i++) {
                    if (orgsData.getColumnValue("Selected", i).equalsIgnoreCase("1")) {
                        if (orgIDs.length() != 0) {
                            orgIDs += ",";
                        }
                        orgIDs += orgsData.getColumnValue("OrgID", i);
                    }
                }
            }
        }
    }

    /**
     * Builds the displayed text from the OrgCode of each selected row, joined the same way as
     * orgIDs, so the text and the submitted IDs list the same rows in the same order.
     */
    public void setOrgsTextData(){
        String orgCodes = "";
        for(int i=0;i<orgsData.getRowCount();i++){
            if(orgsData.getColumnValue("Selected",i).equalsIgnoreCase("1")) {
                if(orgCodes.length()!=0){
                    orgCodes += ",";
                }
                orgCodes += orgsData.getColumnValue("OrgCode",i);
            }
        }
        orgs.setText(orgCodes);
    }

    /**
     * Null or empty input is false; otherwise the whole text must match Android's email pattern.
     */
    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Every check runs without stopping at the first failure, so every bad field shows its error
     * at once. Email is always checked, while orgs and phone are only checked when visible. The
     * phone must be exactly 10 characters long, so "98765" fails.
     */
    public boolean checkData(){
        boolean valid = true;
        if(isValidEmail(emailID.getValue()) && emailID.checkValid()){
            emailID.removeError();
        }else{
            emailID.setError();
            valid = false;
        }
        if(orgs.getVisibility()==View.VISIBLE && !orgs.checkValid()){
            orgs.setError();
            valid = false;
        }else{
            orgs.removeError();
        }
        if(phoneNo.getVisibility()==View.VISIBLE && (!phoneNo.checkValid() || phoneNo.getValue().length()!=10)){
            phoneNo.setError();
            valid = false;
        }else{
            phoneNo.removeError();
        }
        return valid;
    }

    public void getFormData(){
        progressDialog.setMessage("Loading...");
        progressDialog.show();
        // The reply is expected to hold result sets named OrgData and UserDetails, which
        // onMultipleDBResult reads.
        String sql = SqlString.format("CIPL_Proc_User_EditProfile_GetData @USerID='%s',@EmpID='%s'", UserInformation.getUserID(getApplicationContext()),empID);
        apiService.getApi().execSql(sql, REQUEST_FORM_DATA, "", "");
    }

    /**
     * Reads row 0 only, so userData must already be loaded.
     */
    public String getData(String field){
        return userData.getColumnValue(field,0);
    }

    public void submitData(){
        progressDialog.setMessage("Updating Details...");
        progressDialog.show();
        // Email and phone are read at submit time; orgIDs is whatever setDetails or the last
        // accepted selection left.
        String sql = SqlString.format("CIPL_Proc_User_EditProfile_Submit @UserID='%s',@EmpID='%s',@OrgIds='%s',@EmailID='%s',@PhoneNo='%s'", UserInformation.getUserID(getApplicationContext()),empID,
                orgIDs,emailID.getValue(),phoneNo.getValue());
        apiService.getApi().execSql(sql, REQUEST_SUBMIT_DATA, "", "");
    }

    public void setDetails(){
        empName.setText(getData("Firstname") + " " + getData("LastName"));
        emailID.setText(getData("EmailID"));
        phoneNo.setText(getData("PhoneNo"));
        orgs.setText(getData("OrgCodes"));
        orgIDs = getData("OrgIds");
        // When OrgIds is "-1" the field is hidden, so checkData skips it and orgIDs is submitted
        // unchanged as "-1".
        if(orgIDs.equalsIgnoreCase("-1")){
            orgs.setVisibility(View.GONE);
        }
        // Keeps the keyboard from opening on the field; registering a click listener on a View
        // makes it clickable again, so a tap still opens the selector.
        orgs.valuetxt.setFocusable(false);
        orgs.valuetxt.setClickable(false);

        orgs.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current orgsData so earlier Selected flags carry over; the result
                // returns to onActivityResult under REQUEST_ORGS.
                Intent intent = HexListSelector.getOpenSelectorIntent(EditUserProfile.this,"Select Organisation",orgsData,true,"OrgCode",false);
                startActivityForResult(intent, REQUEST_ORGS);
            }
        });
    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap result, int requestCode, SQLQueryResult queryResult, String MSG, String module) {
        // The callback may run off the UI thread, so the dialogs and the progress dismissal are
        // posted with runOnUiThread; the progress closes whatever the outcome.
        if(requestCode == REQUEST_SUBMIT_DATA){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            });
            // Error code 0 shows the server's HTML message in a non-cancelable dialog whose OK
            // sets RESULT_OK and finishes; any other code shows a generic message and keeps the
            // form open.
            if(queryResult.getErrorCode().get()==0){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog = new HexAlertDialog().getBuilder(EditUserProfile.this)
                                .setMessage(Html.fromHtml(result.getMsg("")))
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                }).create();
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                    }
                });
            }else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog = new HexAlertDialog().getBuilder(EditUserProfile.this)
                                .setPositiveButton("OK", null)
                                .create();
                        alertDialog.setMessage("An error occured\nPlease check internet connection and try again");
                        alertDialog.show();
                    }
                });
            }
        }
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> allResults, int requestCode, SQLQueryResult queryResult, String MSG, String module) {
        if(requestCode == REQUEST_FORM_DATA){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            });
            // Both tables are stored before setDetails is posted, so getData never runs before
            // userData exists.
            if(queryResult.getErrorCode().get() == 0){
                orgsData = allResults.get("OrgData");
                userData = allResults.get("UserDetails");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setDetails();
                    }
                });
            }else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog = new HexAlertDialog().getBuilder(EditUserProfile.this)
                                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getFormData();
                                    }
                                }).setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        onBackPressed();
                                    }
                                }).create();
                        // Non-cancelable, so the user must choose Retry, which reloads through
                        // getFormData, or Close, which leaves the screen.
                        alertDialog.setCancelable(false);
                        alertDialog.setMessage("An error occured\nPlease check internet connection and try again");
                        alertDialog.show();
                    }
                });
            }
        }
    }
}
