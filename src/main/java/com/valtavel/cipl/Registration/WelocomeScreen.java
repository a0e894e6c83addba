/*
 * Shows the welcome step of registration. The user scans a manager QR code, the decrypted code is
 * checked on the server together with the stored phone number, and the reply decides which role
 * buttons appear. Each role button hands a fixed type string to
 * Registration_Main.openRegistrationForm, so the fragment must be attached to that activity. The
 * scan result comes back in onActivityResult, which calls validateQRCode, and the server reply
 * reaches OnDBResult, which posts its view changes to the UI thread. A go-back button clears
 * stored user data and returns to phone number validation.
 */
package com.valtavel.cipl.Registration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.valtavel.cipl.PhoneNoValidation.PhoneNoValidation_Activity;
import com.valtavel.cipl.R;
import com.valtavel.cipl.Services.ApiService;
import com.valtavel.cipl.UserInformation;
import com.valtavel.hextools.Api.ColumnWiseResultHashMap;
import com.valtavel.hextools.Api.SQLQueryResult;
import com.valtavel.hextools.Api.SqlString;
import com.valtavel.hextools.Helper.HexEncryption;
import com.valtavel.hextools.Information.Information;
import com.valtavel.hextools.Widgets.HexAlertDialog;
import com.valtavel.hextools.Widgets.HexProgressDialog;
import com.valtavel.hextools.Widgets.HexQRCodeScanner;

import java.util.LinkedHashMap;

public class WelocomeScreen extends Fragment implements ApiService.Listener{
    View Fragview;
    /**
     * Two separate codes keep the scanner result apart from the server validation reply.
     */
    int REQUEST_QRCODE= Information.getUniqueID();
    int REQUEST_VALIDATE_QRCODE=Information.getUniqueID();

    // UI

    TextView pic,vendor,ds,scanQRCode,biker;
    LinearLayout goBack;

    ApiService apiService;
    HexProgressDialog progressDialog;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        // Inflates and wires the view only once; later calls return the cached view, so the
        // revealed buttons and the listeners set here survive.
        if(Fragview==null)
        {
            Fragview=inflater.inflate(R.layout.welcome_screen,container,false);

            pic=Fragview.findViewById(R.id.pic);
            vendor=Fragview.findViewById(R.id.vendor);
            ds=Fragview.findViewById(R.id.ds);
            scanQRCode=Fragview.findViewById(R.id.scanQRCode);
            biker=Fragview.findViewById(R.id.biker);
            goBack=Fragview.findViewById(R.id.goBack);

            apiService=new ApiService(getActivity(),this);
            progressDialog=new HexProgressDialog(getActivity());

            // All four role buttons start hidden and only appear after a successful validation in
            // OnDBResult.
            vendor.setVisibility(View.GONE);
            ds.setVisibility(View.GONE);
            biker.setVisibility(View.GONE);
            pic.setVisibility(View.GONE);

            // Each role button passes its own fixed type string to the host activity.
            pic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((Registration_Main)getActivity()).openRegistrationForm("2");
                }
            });
            vendor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((Registration_Main)getActivity()).openRegistrationForm("3");

                }
            });
            ds.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((Registration_Main)getActivity()).openRegistrationForm("4");
                }
            });
            biker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((Registration_Main)getActivity()).openRegistrationForm("5");
                }
            });
            goBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stored user data is cleared before the switch back to phone number entry.
                    UserInformation.clearData(getActivity());
                    getActivity().finish();
                    getActivity().startActivity(new Intent(getActivity(), PhoneNoValidation_Activity.class));
                }
            });

            scanQRCode.setOnClickListener(view -> {
                Intent intent=new Intent(getActivity(), HexQRCodeScanner.class);
                intent.putExtra("caption","Scan manager QRCode");
                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult under REQUEST_QRCODE.
                startActivityForResult(intent,REQUEST_QRCODE);
            });
        }
        return Fragview;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode==REQUEST_QRCODE && resultCode== Activity.RESULT_OK)
        {
            // If reading or decrypting the scan throws, "-1" is still sent for validation.
            String qrCode="-1";
            try
            {
                qrCode= HexEncryption.decrypt(HexQRCodeScanner.getQRCodeFromResult(data));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            validateQRCode(qrCode);
        }
    }

    public void validateQRCode(String qrCode)
    {
        progressDialog.setMessage("Checking QRCode...");
        progressDialog.show();
        // Checks the scanned code together with the stored phone number.
        String sql= SqlString.format("CIPL_Proc_User_Validate_QRCode @QRCode='%s',@PhoneNo='%s'",qrCode, UserInformation.getPhoneNumber(getActivity()));
        // The code is passed as the message argument, which OnDBResult reads back as qrCode to
        // save on success.
        apiService.getApi().execSql(sql,REQUEST_VALIDATE_QRCODE,qrCode,"");
    }

    @Override
    public void OnDBResult(final ColumnWiseResultHashMap result, int requestCode, SQLQueryResult queryResult, final String qrCode, String module) {
        // The dialog is dismissed whatever the outcome, but only while the fragment is attached.
        if(getActivity()!=null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            });
        // When the error code is non-zero, nothing happens after the dismiss.
        if(queryResult.getErrorCode().get()==0)
        {
            if(requestCode==REQUEST_VALIDATE_QRCODE && getActivity()!=null)
            {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // getCommand decides between unlocking roles and showing the server
                        // message.
                        if(result.getCommand())
                        {
                            // Saves the accepted manager code and hides the scan button, so it
                            // cannot be scanned again.
                            UserInformation.setManagerQRCode(getActivity(),qrCode);
                            scanQRCode.setVisibility(View.GONE);
                            // Each flag is read from the first row, and a button is shown only
                            // when its column equals "1", ignoring case; any other value leaves it
                            // hidden.
                            boolean enable=result.getColumnValue("PIC",0).equalsIgnoreCase("1");
                            if(enable)
                            {
                               pic.setVisibility(View.VISIBLE);
                            }
                            enable=result.getColumnValue("Vendor",0).equalsIgnoreCase("1");
                            if(enable)
                            {
                                vendor.setVisibility(View.VISIBLE);
                            }
                            enable=result.getColumnValue("DS",0).equalsIgnoreCase("1");
                            if(enable)
                            {
                                ds.setVisibility(View.VISIBLE);
                            }
                            enable=result.getColumnValue("Biker",0).equalsIgnoreCase("1");
                            if(enable)
                            {
                                biker.setVisibility(View.VISIBLE);
                            }

                        }
                        else
                        {
                            // Shows the server message as HTML in a dialog that only the OK button
                            // closes.
                            AlertDialog dialog= new HexAlertDialog().getBuilder(getActivity()).setMessage(Html.fromHtml(result.getMsg(""))).setPositiveButton("OK",null).create();
                            dialog.setCancelable(false);
                            dialog.show();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> allResults, int requestCode, SQLQueryResult queryResult, String MSG, String module) {

    }
}
