/*
 * Collects the outcome of a challan delivery and returns it to the caller as a "remarks" extra
 * with RESULT_OK. A DeliveryStatus of "-1" selects the non-delivery path. There a reason is picked
 * from the passed reasons list through HexListSelector, remarks are enabled when that reason
 * allows them, and OK returns at once. Any other status selects the delivery path. After the
 * recipient and a 10-character number are validated and confirmed, getOTP requests an OTP over
 * HTTP and onMultipleHttpResult stores the response in otpDetails and opens the OTP dialog. A
 * matching entry returns the remarks, and a 30-second counter thread holds back the resend link.
 */
package com.valtavel.cipl.Challan;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.valtavel.cipl.R;
import com.valtavel.cipl.Services.ApiService;
import com.valtavel.cipl.UserInformation;
import com.valtavel.hextools.Api.ColumnWiseResultHashMap;
import com.valtavel.hextools.Api.HexHttpService;
import com.valtavel.hextools.Api.SQLQueryResult;
import com.valtavel.hextools.Information.Information;
import com.valtavel.hextools.Widgets.HexAlertDialog;
import com.valtavel.hextools.Widgets.HexListSelector;
import com.valtavel.hextools.Widgets.HexProgressDialog;
import com.valtavel.hextools.Widgets.HexTextView;
import com.mukesh.OnOtpCompletionListener;
import com.mukesh.OtpView;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class ChallanActionDialog extends AppCompatActivity implements ApiService.Listener, HexHttpService.Listener {

    int REQUEST_DATA = Information.getUniqueID();
    ColumnWiseResultHashMap challanData;
    /**
     * Replaced in onCreate by the DeliveryStatus extra, which the caller must supply; only "-1"
     * versus any other value changes behaviour.
     */
    String deliveryStatus = "-1";

    HexTextView deliveredTo, reason, contactNumber, remarks;
    Button verifyBtn;

    int REQUEST_REASON = Information.getUniqueID();

    ApiService apiService;
    /**
     * reasonsList comes from the launching intent and feeds the reason selector. otpDetails holds
     * the OTPRequest result set, whose OTP column is what the typed code is compared with.
     */
    ColumnWiseResultHashMap reasonsList, otpDetails;

    HexHttpService httpService;
    /**
     * Tags OTP requests so onMultipleHttpResult ignores other identifiers.
     */
    int REQUEST_OTP = Information.getUniqueID();
    HexProgressDialog progressDialog;
    Dialog otpDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.challam_action_dialog);

        progressDialog = new HexProgressDialog(this);

        apiService = new ApiService(this, this);

        deliveryStatus = getIntent().getStringExtra("DeliveryStatus");
        // The data and Reasons extras must be present: row 0 of data fills the contact fields here
        // and supplies the challan identifiers used in getOTP.
        challanData = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("data");
        reasonsList = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("Reasons");

        deliveredTo = findViewById(R.id.deliveredTo);
        reason = findViewById(R.id.reason);
        reason.setVisibility(View.GONE);
        contactNumber = findViewById(R.id.contactNo);
        remarks = findViewById(R.id.remarks);
        verifyBtn = findViewById(R.id.verifyBtn);

        deliveredTo.setText(challanData.getColumnValue("ContactPerson", 0));
        contactNumber.setText(challanData.getColumnValue("ContactNumber", 0));

        // On the non-delivery path only the reason field shows at first; remarks appear later if
        // the chosen reason allows them.
        if (deliveryStatus.equalsIgnoreCase("-1")) {
            deliveredTo.setVisibility(View.GONE);
            contactNumber.setVisibility(View.GONE);
            reason.setVisibility(View.VISIBLE);
            remarks.setVisibility(View.GONE);
            // The value field is made non-focusable so a tap opens the selector instead of the
            // keyboard.
            reason.valuetxt.setFocusable(false);
            reason.valuetxt.setClickable(false);
            reason.valuetxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent selectorIntent = HexListSelector.getOpenSelectorIntent(ChallanActionDialog.this,
                            "Select", reasonsList, false, "Reason", false);
                    startActivityForResult(selectorIntent, REQUEST_REASON);
                }
            });

            verifyBtn.setText("OK");

            verifyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Remarks are checked only while visible, so a reason without AllowRemarks
                    // needs nothing more.
                    if (reason.checkValid() && (remarks.getVisibility() == View.GONE || remarks.checkValid())) {
                        Intent resultIntent = new Intent();
                        if (remarks.getVisibility() == View.VISIBLE) {
                            // For example, reason "Customer absent" with remarks "Shop closed"
                            // returns "Customer absent - Shop closed"; with remarks hidden, the
                            // reason alone is returned.
                            resultIntent.putExtra("remarks", reason.getValue() + " - " + remarks.getValue());
                        }else {
                            resultIntent.putExtra("remarks", reason.getValue());
                        }
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    }
                }
            });
        } else {
            // On the delivery path remarks are optional and are returned unchanged by onOtpCorrect
            // after the OTP matches.
            remarks.setAllowBlank(true);
            verifyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The number must be exactly 10 characters, such as "9876543210"; the OTP
                    // dialog later shows it with a +91 prefix.
                    if (deliveredTo.checkValid() && contactNumber.getValue().length() == 10 &&
                            contactNumber.checkValid()) {
                        Dialog alertDialog = new HexAlertDialog().getBuilder(ChallanActionDialog.this)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getOTP();
                                    }
                                }).setNegativeButton("No", null)
                                .setMessage("Are you sure you want to send OTP to " + contactNumber.getValue() + "?").create();

                        alertDialog.show();
                    } else {
                        // Only a wrong length sets an explicit error on the number field here.
                        if (contactNumber.getValue().length() != 10) {
                            contactNumber.setError();
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled selection is ignored, so the previous reason and remarks visibility stay as
        // they were.
        if (requestCode == REQUEST_REASON && resultCode == RESULT_OK) {
            ColumnWiseResultHashMap resultData = (ColumnWiseResultHashMap) data.getSerializableExtra("data");
            reason.setText(resultData.getColumnValue("Reason", 0));
            // An AllowRemarks value of "1" on the selected row shows the remarks box, which makes
            // the OK handler validate and append it; any other value hides it again.
            if(resultData.getColumnValue("AllowRemarks", 0).equalsIgnoreCase("1")){
                remarks.setVisibility(View.VISIBLE);
            }else {
                remarks.setVisibility(View.GONE);
            }
        }
    }

    public void getOTP() {
        // Created once and reused, so resend requests go through the same service and listener.
        if (httpService == null) {
            httpService = new HexHttpService(getApplicationContext());
            httpService.setListener(this);
        }

        // Each query value is run through Uri.encode so spaces or ampersands in a name or number
        // cannot split the query string. The base path from UserInformation.getApiPath is joined
        // directly, so it must end with a slash.
        String getOTPUrl = String.format("%schallanotp.php?deviceid=%s&phoneno=%s&deliveredto=%s&challanid=%s&challanno=%s&ticketid=%s",
                UserInformation.getApiPath(getApplicationContext()), Uri.encode(Information.getAndroidID(getApplicationContext())),
                Uri.encode(contactNumber.getValue()), Uri.encode(deliveredTo.getValue()), Uri.encode(challanData.getColumnValue("ChallanID", 0)),
                Uri.encode(challanData.getColumnValue("ChallanNo", 0)), Uri.encode(challanData.getColumnValue("TicketID", 0)));

        Log.e("ChallanAction", getOTPUrl);

        httpService.fireUrl(getOTPUrl, 10000, REQUEST_OTP);


        // The progress dialog can't be cancelled, so it blocks input until onMultipleHttpResult
        // cancels it.
        progressDialog.setMessage("Generating OTP...");
        progressDialog.setCancelable(false);
        progressDialog.show();

    }

    @Override
    public void onHttpResult(ColumnWiseResultHashMap result, int identifier, int errorCode, String errorMessage) {

    }

    /**
     * Reads a column from row 0 of the challan data passed in the intent.
     */
    public String getData(String key) {
        return challanData.getColumnValue(key, 0);
    }


    @Override
    public void OnDBResult(ColumnWiseResultHashMap result, int requestCode, SQLQueryResult queryResult, String MSG, String module) {

    }


    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> allResults, int requestCode, SQLQueryResult queryResult, String MSG, String module) {

    }

    @Override
    public void onMultipleHttpResult(HashMap<String, ColumnWiseResultHashMap> resultSets, int errorCode, int identifier, String errorMessage) {
        if (identifier == REQUEST_OTP) {

            // The spinner is cancelled before branching so it closes on success and on failure
            // alike; any exception from cancel is swallowed.
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.cancel();
                } catch (Exception e) {

                }
            }
            if (errorCode == 0) {
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // otpDetails is kept in a field because the OTP dialog's completion
                        // listener compares against it later.
                        otpDetails = resultSets.get("OTPRequest");
                        // getCommand decides whether the OTP dialog opens, but the server message
                        // is toasted either way, so a refusal still reaches the user.
                        if (otpDetails.getCommand()) {
                            openOtpDialog();
                        }
                        if (identifier == REQUEST_OTP) {
                            Toast.makeText(getApplicationContext(), otpDetails.getMsg("Message"), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } else {
                // A nonzero errorCode gets a generic connectivity message, and the user must start
                // the confirm step again.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "An error occured, Please check your internet connection and try again", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    public void openOtpDialog() {

        otpDialog = new Dialog(this);

        otpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        otpDialog.setCancelable(true);
        otpDialog.setContentView(R.layout.challan_otp_dialog);
        // This later call overrides the earlier setCancelable(true): back presses and outside
        // touches do not close the dialog, and only the close icon or Resend dismisses it.
        otpDialog.setCancelable(false);
        otpDialog.setCanceledOnTouchOutside(false);
        otpDialog.show();

        ImageView close = otpDialog.findViewById(R.id.cancel);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                otpDialog.dismiss();
            }
        });

        TextView title = otpDialog.findViewById(R.id.title);
        TextView msg = otpDialog.findViewById(R.id.msg);
        OtpView otpView = otpDialog.findViewById(R.id.otp);
        TextView resend = otpDialog.findViewById(R.id.resend);
        TextView incorrectOtp = otpDialog.findViewById(R.id.incorrectotp);
        incorrectOtp.setVisibility(View.GONE);

        // Html.fromHtml with a flags argument exists from API 24; older devices get the same text
        // without bold.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            msg.setText(Html.fromHtml("OTP via SMS has been sent to<br/><b>+91 " + contactNumber.getValue() + "</b>", Html.FROM_HTML_MODE_LEGACY));
        } else {
            msg.setText("OTP via SMS has been sent to\n+91 " + contactNumber.getValue());
        }
        title.setText("Verify +91 " + contactNumber.getValue());

        Handler handler = new Handler();
        // Delayed 500 ms so that focus and the soft keyboard are requested after the dialog has
        // been shown.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                openKeyboard(otpView);
            }
        }, 500);

        otpView.setOtpCompletionListener(new OnOtpCompletionListener() {
            @SuppressLint({"ResourceType", "SetTextI18n", "UseCompatLoadingForColorStateLists"})
            @Override
            public void onOtpCompleted(String otp) {
                // The entered code is compared, ignoring case, with the OTP from row 0 of the
                // OTPRequest result, so the check runs on the device.
                if (otp.equalsIgnoreCase(otpDetails.getColumnValue("OTP", 0))) {
                    onOtpCorrect();
                } else {
                    // A wrong code clears the boxes, recolours the line, vibrates for 100 ms and
                    // shows the message, leaving the dialog open for another try.
                    otpView.setText("");
                    otpView.setLineColor(getResources().getColor(R.color.quantum_deeporange));
                    vibrate(100);
                    incorrectOtp.setVisibility(View.VISIBLE);
                    incorrectOtp.setText("Incorrect OTP");
                }
            }
        });

        // Each opening of the dialog starts its own counter thread, bound to this dialog's resend
        // view.
        startResendCounter(resend);
    }

    public void onOtpCorrect() {
        // Only the remarks are returned; the recipient name and number went out earlier with the
        // OTP request.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("remarks", remarks.getValue());
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    public void vibrate(int milliseconds) {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        //deprecated in API 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(milliseconds);
        }
    }

    // Counts down 30 seconds, then enables the resend action
    public void startResendCounter(TextView resend) {

        Thread th = new Thread() {
            public void run() {
                // Counts 30 down to 0 inclusive, with one UI update per second: 30 shows "00:30",
                // 5 shows "00:05", and 0 shows "Resend" and attaches its click handler. The loop
                // then stops at -1, about 31 seconds after it started.
                int secondsLeft = 30;
                while (secondsLeft >= 0) {
                    try {
                        // Copied into an effectively final local so the posted Runnable captures
                        // this tick's value rather than the changing counter.
                        int seconds = secondsLeft;
                        ChallanActionDialog.this.runOnUiThread(new Runnable() {
                            @SuppressLint({"ResourceType", "SetTextI18n"})
                            @Override
                            public void run() {
                                if (seconds == 0) {
                                    resend.setText("Resend");
                                    resend.setOnClickListener(view -> {
                                        // Resend dismisses this dialog first, because a successful
                                        // response opens a new one.
                                        otpDialog.dismiss();
                                        ChallanActionDialog.this.getOTP();
                                    });
                                } else {
                                    // Clearing the listener on every tick keeps Resend inactive
                                    // until the count reaches 0.
                                    resend.setOnClickListener(null);
                                    resend.setText("00:" + String.format("%02d", seconds));
                                }
                            }
                        });
                        sleep(1000);
                        secondsLeft--;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        };
        th.start();
    }

    public void openKeyboard(View view) {
        // Focus is requested first so the soft keyboard opens for the OTP view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

}
