/*
 * Shows one delivery challan, fetched by the ID in the launching intent, and lets its allocated
 * employee start it, end it as delivered or undelivered, or hand it over. Every action follows the
 * same path: check location permission, request a GPS fix, confirm the fix and its distance from
 * the delivery location in a dialog, then submit a stored procedure through ApiService. Results
 * come back to OnDBResult or onMultipleDBResult, matched by request code, and every screen update
 * is posted with runOnUiThread. The last accepted fix is kept in hrLocation between the location
 * step and the end-challan submission.
 */
package com.valtavel.cipl.Challan;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valtavel.cipl.Main.UserProfile;
import com.valtavel.cipl.Notifications.FirebaseMessageService;
import com.valtavel.cipl.R;
import com.valtavel.cipl.Services.ApiService;
import com.valtavel.cipl.UserInformation;
import com.valtavel.hextools.Api.ColumnWiseResultHashMap;
import com.valtavel.hextools.Api.ResultColumn;
import com.valtavel.hextools.Api.SQLQueryResult;
import com.valtavel.hextools.Api.SqlString;
import com.valtavel.hextools.DateUtils.DateUtils;
import com.valtavel.hextools.Information.Information;
import com.valtavel.hextools.Location.HexLocationService;
import com.valtavel.hextools.Location.HrLocation;
import com.valtavel.hextools.Widgets.HexAlertDialog;
import com.valtavel.hextools.Widgets.HexProgressDialog;

import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;

/**
 * Receives database results as ApiService.Listener and GPS fixes as HexLocationService.Listener.
 * Both callbacks may arrive off the UI thread, so view work in them is posted to the UI thread.
 */
public class ChallanViewMain extends AppCompatActivity implements ApiService.Listener, HexLocationService.Listener{


    LinearLayout locationView,contactPersonView,engineerView,startView,endView,dataView,remarksView,deliveredToView,handedOverToView;
    CardView actionBg;
    ConstraintLayout statusView;
    ApiService apiService;
    HexLocationService locationService;
    HexProgressDialog progressDialog;
    HrLocation hrLocation;
    TextView actionBtn,handedOverToTxt;

    ImageView handedOverToEmpImg;

    ImageButton backbtn;
    /**
     * The default "-1" is the same sentinel that onCreate rejects, so the ID only becomes usable
     * once a real ChallanID extra is present.
     */
    String challanID="-1";
    SwipeRefreshLayout refresh;
    TextView location,contactPerson,engineer,start,end,status,challanNo,createdOn,deliveredTo,remarks,allocatedTo,ticketID;

    /**
     * Filled from the "Reasons" result set of the data load and passed unchanged to
     * ChallanActionDialog. It stays null until the first successful load.
     */
    ColumnWiseResultHashMap reasons;

    /**
     * Filled from the "ChallanDetails" result set. getData always reads row 0, and setData runs
     * only after this has been assigned.
     */
    ColumnWiseResultHashMap challanData;
    ImageButton handoverBtn;

    /**
     * Each request code comes from Information.getUniqueID(). The callbacks tell concurrent
     * requests apart only by comparing against these fields.
     */
    int REQUEST_DATA = Information.getUniqueID();
    int REQUEST_START_CHALLAN = Information.getUniqueID();
    int REQUEST_END_CHALLAN = Information.getUniqueID();
    int REQUEST_HANDOVER_CHALLAN = Information.getUniqueID();
    int REQUEST_VALIDATE_OTP = Information.getUniqueID();
    int REQUEST_REMARKS = Information.getUniqueID();
    int REQUEST_HANDOVER_QRCODE = Information.getUniqueID();
    /**
     * Taken from the "AllowActionsOnChallan" extra. When false, the action button is still shown,
     * but tapping it only explains that the challan list must be used instead.
     */
    boolean allowActionsOnChallan = false;
    /**
     * Two-step flag for handover: the first tap sets it and reloads the data, and the data
     * callback calls onHandoverClick again to continue with fresh values.
     */
    boolean openHandover = false;

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this screen as the one FirebaseMessageService can reach while it is in the
        // foreground.
        FirebaseMessageService.challanViewMain = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The identity check keeps a newer instance that registered itself later from being
        // unregistered by this one.
        if (FirebaseMessageService.challanViewMain == this) FirebaseMessageService.challanViewMain = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challan_view_main);
        handedOverToTxt = findViewById(R.id.handedOverTo);
        handedOverToView = findViewById(R.id.handedOverToView);
        handedOverToEmpImg = findViewById(R.id.handedOverToEmpImg);
        backbtn = findViewById(R.id.backbtn);
        refresh = findViewById(R.id.refresh);
        actionBtn = findViewById(R.id.actionBtn);
        actionBg = findViewById(R.id.actionBg);
        challanNo = findViewById(R.id.challanNo);
        createdOn = findViewById(R.id.createdOn);
        handoverBtn = findViewById(R.id.handoverBtn);
        status = findViewById(R.id.status);
        location = findViewById(R.id.location);
        contactPerson = findViewById(R.id.contactPerson);
        engineer = findViewById(R.id.engineer);
        start = findViewById(R.id.start);
        end = findViewById(R.id.end);
        dataView = findViewById(R.id.dataView);

        locationView = findViewById(R.id.locationView);
        contactPersonView = findViewById(R.id.contactPersonView);
        engineerView = findViewById(R.id.engineerView);
        startView = findViewById(R.id.startView);
        endView = findViewById(R.id.endView);
        statusView = findViewById(R.id.statusView);
        deliveredToView = findViewById(R.id.deliveredToView);
        deliveredTo = findViewById(R.id.deliveredTo);
        remarks = findViewById(R.id.remarks);
        remarksView = findViewById(R.id.remarksView);

        allocatedTo = findViewById(R.id.allocatedTo);
        ticketID = findViewById(R.id.ticketID);
        progressDialog = new HexProgressDialog(this);

        locationService = new HexLocationService(this);

        // Until the challan's status is known, the header and status bar use the primary colour.
        // setData recolours both by stage.
        statusView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        getWindow().setStatusBarColor(ContextCompat.getColor(this,R.color.colorPrimary));

        // The action area, the data area and the handover button stay hidden until setData decides
        // what the loaded challan allows.
        actionBg.setVisibility(View.GONE);
        dataView.setVisibility(View.GONE);
        handoverBtn.setVisibility(View.GONE);

        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        apiService = new ApiService(this,this);

        // Both extras are read once here. Everything after this uses challanID and
        // allowActionsOnChallan as set now.
        challanID = getIntent().getStringExtra("ChallanID");
        allowActionsOnChallan = getIntent().getBooleanExtra("AllowActionsOnChallan",false);
        // A missing ID or "-1" closes the screen at once, and neither the refresh listener nor the
        // first load is set up.
        if(challanID == null || challanID.equalsIgnoreCase("-1")){
            Toast.makeText(this,"Invalid Challan",Toast.LENGTH_SHORT).show();
            finish();
        }else {
            refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    getChallanData();
                }
            });
            getChallanData();
        }
    }

    public void getChallanData(){
        // The spinner is switched off in onMultipleDBResult whether the query succeeds or fails.
        refresh.setRefreshing(true);
        // The procedure is scoped to both the challan and the logged-in user ID. The result
        // arrives as several named result sets in onMultipleDBResult, not in OnDBResult.
        String challanDataQuery = SqlString.format("CIPL_Proc_Challan_GetDataV2 @ChallanID='%s',@UserID='%s'",challanID,UserInformation.getUserID(getApplicationContext()));
          apiService.getApi().execSql(challanDataQuery,REQUEST_DATA,"","");
    }

    @Override
    public void OnDBResult(final ColumnWiseResultHashMap result, int requestCode, SQLQueryResult queryResult, String MSG, String module) {
        // Only the start and end submissions are handled here. Any other request code delivered to
        // this callback is ignored.
        if(requestCode == REQUEST_START_CHALLAN || requestCode == REQUEST_END_CHALLAN) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            });
            // An error code of 0 means success. Any other code shows a generic message and leaves
            // the screen unchanged.
            if (queryResult.getErrorCode().get() == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Marks the result for the calling screen so it can tell that the challan
                        // changed.
                        setResult(RESULT_OK);
                        // The server's message is rendered as HTML. The dialog cannot be
                        // cancelled, so the user has to press OK and pass the reload check below.
                        AlertDialog dialog = new HexAlertDialog().getBuilder(ChallanViewMain.this).setMessage(Html.fromHtml(result.getMsg(""))).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The data is reloaded only when the result's command flag is
                                // true. Otherwise the screen keeps showing the pre-submission
                                // state.
                                if(result.getCommand()){
                                    getChallanData();
                                }
                            }
                        }).create();
                        dialog.setCancelable(false);
                        dialog.show();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new HexAlertDialog().getBuilder(ChallanViewMain.this).setMessage("An error occured, please try again!").setPositiveButton("OK", null).create().show();
                    }
                });
            }
        }
    }

    public String getData(String name){
        // Reads the named column of the first row of challanData. Every field on this screen is
        // taken from that single row.
        return challanData.getColumnValue(name,0);
    }

    public void setData(){
        // Times are shown as hour and minute, then day and abbreviated month, with no year.
        SimpleDateFormat datetimeFormat = new SimpleDateFormat("HH:mm, dd MMM");


        challanNo.setText(getData("ChallanNo"));
        ticketID.setText(getData("TicketID"));
        // LogTime, StartTime and EndTime are parsed with DateUtils.getDateFromDateTime and then
        // reformatted with the pattern above.
        createdOn.setText(datetimeFormat.format(DateUtils.getDateFromDateTime(getData("LogTime"))));
        status.setText(getStageText(getData("Status")));
        // Status drives both the text and the colour, through the two static mapping methods
        // below.
        status.setTextColor(getResources().getColor(getStageColor(getData("Status"))));

        // A HandoverQRCode of "-1" means no handover is offered. The button shown here can still
        // be hidden again below when the viewer is not the allocated employee.
        if(getData("HandoverQRCode").equalsIgnoreCase("-1")){
            handoverBtn.setVisibility(View.GONE);
        }else {
            handoverBtn.setVisibility(View.VISIBLE);
            handoverBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    onHandoverClick();
                }
            });
        }

        allocatedTo.setText(getData("AllocatedToEmpName"));

        statusView.setBackgroundColor(getResources().getColor(getStageColor(getData("Status"))));
        getWindow().setStatusBarColor(ContextCompat.getColor(this,getStageColor(getData("Status"))));
        location.setText(getData("LocationName"));
        // Each click listener here calls getData at click time, not at bind time, so after a
        // refresh it uses the newest row.
        locationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String uri = HexLocationService.getLocationUrl(getData("Location"));
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(intent);
            }
        });
        contactPerson.setText(getData("ContactPerson"));

        contactPersonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tel: URI with ACTION_VIEW opens the dialer with the number filled in, without
                // placing the call.
                String uri = "tel:" + getData("ContactNumber");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(intent);
            }
        });
        engineer.setText(getData("EngineerName"));
        engineerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String uri = "tel:" + getData("EngineerNumber");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(intent);
            }
        });

        // Status "0" has no times. "1" has only a start time. "2", "-1" and "3" have both. Any
        // other value leaves both fields as they were.
        if(getData("Status").equalsIgnoreCase("0")){
            start.setText("--");
            end.setText("--");
        }else if(getData("Status").equalsIgnoreCase("1")){
            // The start cell combines the bold time and the start location name on separate lines.
            // Tapping it opens the recorded start coordinates.
            start.setText(Html.fromHtml("<b>"+datetimeFormat.format(DateUtils.getDateFromDateTime(getData("StartTime")))+"</b><br><br>"+getData("StartLocationName")));
            end.setText("--");
            startView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String uri = HexLocationService.getLocationUrl(getData("StartLocation"));
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    startActivity(intent);
                }
            });
        }else if(getData("Status").equalsIgnoreCase("2") || getData("Status").equalsIgnoreCase("-1") || getData("Status").equalsIgnoreCase("3")){
            start.setText(Html.fromHtml("<b>"+datetimeFormat.format(DateUtils.getDateFromDateTime(getData("StartTime")))+"</b><br><br>"+getData("StartLocationName")));
            end.setText(Html.fromHtml("<b>"+datetimeFormat.format(DateUtils.getDateFromDateTime(getData("EndTime")))+"</b><br><br>"+getData("EndLocationName")));
            startView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String uri = HexLocationService.getLocationUrl(getData("StartLocation"));
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    startActivity(intent);
                }
            });
            endView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String uri = HexLocationService.getLocationUrl(getData("EndLocation"));
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    startActivity(intent);
                }
            });
        }

        // Only a handed-over challan ("3") shows the receiving employee. Tapping that row opens
        // UserProfile with a one-column EmpID result map, the shape that screen takes as "data".
        if(getData("Status").equalsIgnoreCase("3")){
            handedOverToView.setVisibility(View.VISIBLE);
            handedOverToTxt.setText(getData("handedOverToEmpName"));
            handedOverToView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ChallanViewMain.this,UserProfile.class);
                    ColumnWiseResultHashMap columnWiseResultHashMap = new ColumnWiseResultHashMap();
                    columnWiseResultHashMap.addResultColumn(new ResultColumn("EmpID").addValueToArray(getData("handedOverToEmpID")));
                    intent.putExtra("data",columnWiseResultHashMap);
                    startActivity(intent);
                }
            });
            UserInformation.setEmpPhotoToHolder(this,getData("handedOverToEmpID"),handedOverToEmpImg,-1);
        }else {
            handedOverToView.setVisibility(View.GONE);
        }

        // The delivered-to row is hidden for null or "-1".
        if(getData("DeliveredTo") == null || getData("DeliveredTo").equalsIgnoreCase("-1")){
            deliveredToView.setVisibility(View.GONE);
        }else {
            deliveredToView.setVisibility(View.VISIBLE);
            deliveredTo.setText(getData("DeliveredTo"));
            deliveredToView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String uri = "tel:" + getData("DeliveredToContactNumber");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    startActivity(intent);
                }
            });
        }

        // The remarks row is also hidden when the remarks are empty.
        if(getData("DeliveryRemarks") == null || getData("DeliveryRemarks").equalsIgnoreCase("-1") || getData("DeliveryRemarks").length() == 0){
            remarksView.setVisibility(View.GONE);
        }else {
            remarksView.setVisibility(View.VISIBLE);
            remarks.setText(getData("DeliveryRemarks"));
        }

        // Actions are offered only when AllocatedToEmpID equals the logged-in user ID. For anyone
        // else, both the action button and the handover button are hidden.
        if(getData("AllocatedToEmpID").equalsIgnoreCase(UserInformation.getUserID(getApplicationContext()))) {

            // "0" offers Start and "1" offers End. Every other status hides the action area even
            // for the allocated employee.
            if (getData("Status").equalsIgnoreCase("0")) {
                actionBg.setVisibility(View.VISIBLE);
                actionBtn.setText("Start Challan");
                actionBg.setBackgroundColor(getResources().getColor(R.color.ShiftClosed));
            } else if (getData("Status").equalsIgnoreCase("1")) {
                actionBg.setVisibility(View.VISIBLE);
                actionBtn.setText("End Challan");
                actionBg.setBackgroundColor(getResources().getColor(R.color.ShiftOpen));
            }else {
                actionBg.setVisibility(View.GONE);
            }
        }else {
            actionBg.setVisibility(View.GONE);
            handoverBtn.setVisibility(View.GONE);
        }
        actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This check runs on every tap, so a screen opened without permission to act never
                // reaches the confirmation dialog.
                if(allowActionsOnChallan == false){
                    AlertDialog alertDialog = new HexAlertDialog().getBuilder(ChallanViewMain.this).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).setMessage("Cannot take actions on this Challan, Kindly scan QRCode on Challans List screen!").create();
                    alertDialog.show();
                    return;
                }
                AlertDialog alertDialog = new HexAlertDialog().getBuilder(ChallanViewMain.this).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The status is read again when Yes is pressed. "0" starts the challan and
                        // any other value ends it, which is safe only because the button appears
                        // just for "0" and "1".
                        if(getData("Status").equalsIgnoreCase("0")){
                            onChallanStartClick();
                        }else {
                            onChallanEndClick();
                        }
                    }
                }).setNegativeButton("No", null).setMessage(getData("Status").equalsIgnoreCase("0")?"Are you sure you want to start this challan?":"Are you sure you want to end this challan?").create();
                alertDialog.show();
            }
        });

        // The data area becomes visible only after every field above is bound, so a half-filled
        // screen is never shown.
        dataView.setVisibility(View.VISIBLE);
    }

    public void onHandoverClick(){
        // First pass: set the flag and reload, then return. onMultipleDBResult sees the flag and
        // calls back here with fresh HandoverQRCode and location values.
        if(!openHandover){
            openHandover = true;
            getChallanData();
            return;
        }
        // Second pass: the flag is cleared before the permission check. If permission is missing,
        // the next tap starts again with a reload.
        openHandover = false;
        // With permission, a fix is requested under the handover code. The flow continues in
        // onLocationRecieved.
        if(checkPermission()){
            progressDialog.setMessage("Locating you...");
            progressDialog.show();
            locationService.requestLocation(REQUEST_HANDOVER_CHALLAN);
        }
    }
    public void onChallanEndClick(){
        // The start and end methods share this permission-then-locate pattern with handover. They
        // differ only in the request code that onLocationRecieved branches on.
        if(checkPermission()){
            progressDialog.setMessage("Locating you...");
            progressDialog.show();
            locationService.requestLocation(REQUEST_END_CHALLAN);
        }
    }

    public void onChallanStartClick(){
        if(checkPermission()){
            progressDialog.setMessage("Locating you...");
            progressDialog.show();
            locationService.requestLocation(REQUEST_START_CHALLAN);
        }
    }

    /**
     * Maps a status code to its label: "0" Not Started, "1" Started, "2" Delivered, "3"
     * Handed-Over. Any other string, including "-1", gives Un-Delivered.
     */
    public static String getStageText(String stage){
        if(stage.equalsIgnoreCase("0")){
            return "Not Started";
        }else if(stage.equalsIgnoreCase("1")){
            return "Started";
        }
        else if(stage.equalsIgnoreCase("2")){
            return "Delivered";
        }else if(stage.equalsIgnoreCase("3")){
            return "Handed-Over";
        }
        else {
            return "Un-Delivered";
        }
    }

    /**
     * Returns a colour resource ID, not a colour, so callers resolve it through getResources or
     * ContextCompat. The fallback Stage__1 covers every status other than "0" to "3".
     */
    public static int getStageColor(String stage){
        if(stage.equalsIgnoreCase("0")){
            return R.color.Stage_0;
        }else if(stage.equalsIgnoreCase("1")){
            return R.color.Stage_1;
        } else if(stage.equalsIgnoreCase("2")){
            return R.color.Stage_2;
        } else if(stage.equalsIgnoreCase("3")){
            return R.color.Stage_3;
        }
        else {
            return R.color.Stage__1;
        }
    }
    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> allResults, int requestCode, SQLQueryResult queryResult, String MSG, String module) {

        // Only the data-load code is handled here. The spinner is stopped before the error check
        // so it also stops on failure.
        if(requestCode == REQUEST_DATA) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refresh.setRefreshing(false);
                }
            });
            if (queryResult.getErrorCode().get() == 0) {
                // Both result sets are assigned on the callback thread before the UI runnable is
                // posted, so the runnable and any handover continuation read the new data.
                challanData = allResults.get("ChallanDetails");
                reasons = allResults.get("Reasons");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The handover continuation runs before setData. It only reads challanData
                        // and requests a fix, so the order does not depend on the views being
                        // rebound.
                        if(openHandover){
                            onHandoverClick();
                        }
                        setData();
                    }
                });
            }
        }
    }

    @Override
    public void onLocationRecieved(final int requestCode,final HrLocation hrLocation) {
        // The progress dialog is also cancelled inside the success runnable below. Both run, and a
        // second cancel has no further effect.
        if (progressDialog != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.cancel();
                }
            });
        }
        // Error code 0 is a usable fix. Codes 2 and 5 and any other value each get their own
        // dialog below.
        if (hrLocation.getErrorCode() == 0) {
            if (requestCode == REQUEST_START_CHALLAN || requestCode == REQUEST_END_CHALLAN || requestCode == REQUEST_HANDOVER_CHALLAN) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The text stays "NA Km" if parsing the challan's Location or computing
                        // the distance throws.
                        String distanceStr = "NA Km";
                        try {
                            // calculateDistance returns kilometres here, since the value is
                            // multiplied by 1000 to get metres. For example, 0.35 gives 350.00 m
                            // and 2.5 gives 2.50 Km, with 1000 metres as the cut-off.
                            double distance = HexLocationService.calculateDistance(HexLocationService.getLatLang(getData("Location")), hrLocation.getLatLng());
                            double distanceInMeters = distance * 1000;
                            if (distanceInMeters <= 1000) {
                                distanceStr = String.format("%.2f", distanceInMeters) + " m";
                            } else {
                                distanceStr = String.format("%.2f", (distanceInMeters / 1000)) + " Km";
                            }
                        } catch (Exception ex) {

                        }

                        // The fix is kept on the activity because fireEndChallanQuery, reached
                        // later through onActivityResult, reads its coordinates and name from this
                        // field.
                        ChallanViewMain.this.hrLocation = hrLocation;

                        progressDialog.cancel();

                        AlertDialog alertDialog = new HexAlertDialog().getBuilder(ChallanViewMain.this).setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Continue branches on the captured request code. Start submits
                                // immediately, handover opens the QR display, and end first asks
                                // for the delivery status.
                                if (requestCode == REQUEST_START_CHALLAN) {
                                    //Start Challan
                                    progressDialog.setMessage("Starting Challan...");
                                    progressDialog.show();
                                    // Sends the fix's coordinates and location name with the
                                    // challan and user IDs. The result is handled in OnDBResult
                                    // under REQUEST_START_CHALLAN.
                                    String startChallanQuery = SqlString.format("CIPL_Proc_StartChallan_Submit @ChallanID='%s',@Location='%s',@LocationName='%s',@UserID='%s'", challanID, hrLocation.getCoordinates(), hrLocation.getLocationName(), UserInformation.getUserID(getApplicationContext()));
                                    apiService.getApi().execSql(startChallanQuery, REQUEST_START_CHALLAN, "", "");
                                } else if (requestCode == REQUEST_HANDOVER_CHALLAN) {
                                    Intent intent = new Intent(ChallanViewMain.this, QRCode_Display_Dialog.class);
                                    // The QR payload joins the handover code, the coordinates and
                                    // the location name with "^@^" as the separator. Whatever that
                                    // screen returns, onActivityResult then reloads the challan.
                                    intent.putExtra("QRCode", getData("HandoverQRCode")+"^@^"+hrLocation.getCoordinates()+"^@^"+hrLocation.getLocationName());
                                    startActivityForResult(intent,REQUEST_HANDOVER_QRCODE);
                                }
                                else {
                                    onEndChallanLocationRecieved(hrLocation);
                                }
                            }
                        }).setNegativeButton("Retry", new DialogInterface.OnClickListener() {
                            // Retry repeats the original action from its permission check, so a
                            // new fix replaces the one just shown. For handover this also reloads
                            // the data first.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (requestCode == REQUEST_START_CHALLAN) {
                                    onChallanStartClick();
                                } else if (requestCode == REQUEST_HANDOVER_CHALLAN) {
                                    onHandoverClick();
                                } else {
                                    onChallanEndClick();
                                }
                            }
                        }).create();

                        alertDialog.setMessage(Html.fromHtml("<b>Your current location is</b><br><br><b>" + hrLocation.getLocationName() + "</b> which is <font style=\"color:#FF0000\";><b>" + distanceStr + "</b></font> from delivery location.<br><br><p style=\"color:#FF0000\";>If your location is incorrect please retry</p>"));
                        alertDialog.show();
                    }
                });
            }
        } else if (hrLocation.getErrorCode() == 2){
            // Error code 2 shows the "GPS is disabled" dialog, and OK opens the system location
            // settings. No retry is chained, so the user has to tap the action again.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog alertDialog = new HexAlertDialog().getBuilder(ChallanViewMain.this).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    }).create();
                    alertDialog.setTitle("GPS is disabled");
                    alertDialog.setMessage("Show location settings?");
                    alertDialog.show();
                }
            });
        }else if(hrLocation.getErrorCode() == 5){
            // Error code 5 shows the "Fake Location" dialog with the app's message, and OK opens
            // the developer settings.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }
                    AlertDialog alertDialog = new HexAlertDialog().getBuilder(ChallanViewMain.this).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                        }
                    }).create();
                    alertDialog.setTitle("Fake Location");
                    alertDialog.setMessage(getResources().getString(R.string.FakeLocationMessage));
                    alertDialog.show();
                }
            });
        } else {
            // Any other error code offers OK, which retries the same action through its click
            // method.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog alertDialog = new HexAlertDialog().getBuilder(ChallanViewMain.this).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(requestCode == REQUEST_START_CHALLAN){
                                onChallanStartClick();
                            }else if(requestCode == REQUEST_HANDOVER_CHALLAN){
                                onHandoverClick();
                            }else {
                                onChallanEndClick();
                            }
                        }
                    }).create();
                    alertDialog.setTitle("GPS Location");
                    alertDialog.setMessage("An error occured, please try again!");
                    alertDialog.show();
                }
            });
        }
    }

    public void onEndChallanLocationRecieved(final HrLocation hrLocation){

        // Only the Delivered path is limited by distance. Undelivered opens the remarks dialog
        // wherever the user is.
        final AlertDialog alertDialog = new HexAlertDialog().getBuilder(this).setPositiveButton("Delivered", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // NaN marks a failed distance calculation. Since NaN <= range is false, a failed
                // calculation blocks Delivered unless the range setting is -1.
                double distanceInMeters = Double.NaN;
                try {
                    double distance = HexLocationService.calculateDistance(HexLocationService.getLatLang(getData("Location")), hrLocation.getLatLng());
                    distanceInMeters = distance * 1000;
                }catch (Exception e){

                }

                // A range of -1 turns off the distance check. Otherwise the fix must lie within
                // that many metres: with a range of 200, a distance of 150 passes and 350 is
                // refused.
                if( distanceInMeters <= UserInformation.getChallanLocationRange(getApplicationContext()) || UserInformation.getChallanLocationRange(getApplicationContext()) == -1) {

                    Intent intent = new Intent(ChallanViewMain.this,ChallanActionDialog.class);
                    intent.putExtra("DeliveryStatus","1");
                    // The challan row and the reasons are passed to ChallanActionDialog. A
                    // RESULT_OK reply with "remarks" continues in onActivityResult.
                    intent.putExtra("data",challanData);
                    intent.putExtra("Reasons",reasons);
                    startActivityForResult(intent,REQUEST_VALIDATE_OTP);

                }else {
                    String distanceStr = "NA Km";
                    // For a NaN distance both tests fail, so the message keeps "NA Km".
                    if( distanceInMeters <= 1000){
                        distanceStr = String.format("%.2f",distanceInMeters) + " m";
                    }else if (!Double.isNaN(distanceInMeters)) {
                        distanceStr = String.format("%.2f",(distanceInMeters/1000)) + " Km";
                    }

                    AlertDialog alertDialog = new HexAlertDialog().getBuilder(ChallanViewMain.this).setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                           // Retry goes through onChallanEndClick, so a new fix is taken and this
                           // status dialog is shown again.
                           onChallanEndClick();
                        }
                    }).setNegativeButton("Cancel",null).create();
                    alertDialog.setTitle("Delivered Status cannot be marked");
                    alertDialog.setMessage(Html.fromHtml("<b>Your current location is</b><br><br><b>"+hrLocation.getLocationName()+"</b> which is <font style=\"color:#FF0000\";><b>"+distanceStr+"</b></font> from delivery location.<br><br><p style=\"color:#FF0000\";>If your location is incorrect please retry</p>"));
                    alertDialog.show();
                }
            }
        }).setNegativeButton("Undelivered", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Undelivered uses DeliveryStatus "-1" and its own request code, so
                // onActivityResult submits the matching status.
                Intent intent = new Intent(ChallanViewMain.this,ChallanActionDialog.class);
                intent.putExtra("DeliveryStatus","-1");
                intent.putExtra("data",challanData);
                intent.putExtra("Reasons",reasons);
                startActivityForResult(intent,REQUEST_REMARKS);
            }
        }).setTitle("Select delivery status").setMessage("").create();

        // Dialog buttons exist only once the dialog is shown, so their colours are set in the show
        // listener rather than before show.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.ShiftClosed));
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.ShiftOpen));
            }
        });
        alertDialog.show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both delivery paths end in fireEndChallanQuery, "1" for delivered and "-1" for
        // undelivered. Any result other than RESULT_OK does nothing.
        if(requestCode==REQUEST_VALIDATE_OTP){
            if(resultCode == RESULT_OK) {
                fireEndChallanQuery("1", data.getStringExtra("remarks"));
            }
        }else if(requestCode == REQUEST_REMARKS){
            if(resultCode == RESULT_OK) {
                fireEndChallanQuery("-1", data.getStringExtra("remarks"));
            }
        }else if(requestCode == REQUEST_HANDOVER_QRCODE){
            // The handover QR screen marks the result for the caller and reloads whatever its
            // result code is, because the server may already have changed the challan.
            setResult(RESULT_OK);
            getChallanData();
        }
    }

    /**
     * Precondition: hrLocation must hold the fix chosen in onLocationRecieved, since its
     * coordinates and name are sent as the end location.
     */
    public void fireEndChallanQuery(String deliveryStatus,String message){

        progressDialog.setMessage("Updating Challan...");
        progressDialog.show();

        // Submits the end of the challan with delivery status, user ID and remarks. The reply
        // arrives in OnDBResult under REQUEST_END_CHALLAN, which shows the server message and may
        // reload.
        String endChallanQuery = SqlString.format("CIPL_Proc_EndChallan_Submit @ChallanID = '%s',\n" +
                "\t\t\t@Location = '%s',\n" +
                "\t\t\t@LocationName = '%s',\n" +
                "\t\t\t@DeliveryStatus = '%s',\n" +
                "\t\t\t@UserID = '%s',@Remarks='%s'",challanID,hrLocation.getCoordinates(),hrLocation.getLocationName(),deliveryStatus,UserInformation.getUserID(getApplicationContext()),message);

        apiService.getApi().execSql(endChallanQuery,REQUEST_END_CHALLAN,"","");
    }

    public boolean checkPermission() {
        // Before API 23 permissions are granted at install, so the check always succeeds there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Either fine or coarse location is enough to continue. Only when both are missing is
            // fine location requested and false returned, and the calling action stops without
            // requesting a fix.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }
    /**
     * Declared last, but instance field initializers all run during construction, so the code is
     * assigned before checkPermission can use it.
     */
    int REQUEST_LOCATION_PERMISSION = Information.getUniqueID();

}
