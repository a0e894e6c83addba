/*
 * Fetches a QR code value for the logged-in user from a stored procedure, encrypts it with
 * HexEncryption and draws it as a bitmap, with the user's name and photo alongside. onCreate
 * starts a thread that calls getQRCode, which shows a progress dialog and sends the request from
 * another thread; OnDBResult then draws the code, shows the server's message or reveals a retry
 * button. The share button saves the rendered view as a JPEG and opens a send intent. On API 23
 * and above it first asks for storage permission, moving through downloadQRCode,
 * requestStoragePermission and onRequestPermissionsResult, which re-clicks share once access is
 * granted.
 */
package com.valtavel.cipl.Main;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.valtavel.cipl.R;
import com.valtavel.cipl.Services.ApiService;
import com.valtavel.cipl.UserInformation;
import com.valtavel.hextools.Api.ColumnWiseResultHashMap;
import com.valtavel.hextools.Api.SQLQueryResult;
import com.valtavel.hextools.Api.SqlString;
import com.valtavel.hextools.Helper.HexEncryption;
import com.valtavel.hextools.Helper.HexLog;
import com.valtavel.hextools.Information.Information;
import com.valtavel.hextools.Widgets.HexAlertDialog;
import com.valtavel.hextools.Widgets.HexProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;

public class Your_QRCode_Screen extends AppCompatActivity implements ApiService.Listener {
    ImageView qrcode,empimg,logo;
    ImageButton backbtn,retrybtn;
    ApiService apiService;
    TextView empname;
    View qrview;
    ImageButton shareBtn;
    /**
     * Replaced with a fresh unique ID on every getQRCode call, so OnDBResult only acts on the
     * success of the latest request.
     */
    int REQUEST_QRCODE = 0;
    HexProgressDialog progressDialog;
    int REQUEST_STORAGE_PERMISSION = Information.getUniqueID();
    /**
     * Kept as a field so a repeated permission prompt dismisses the previous dialog before showing
     * a new one.
     */
    AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode__screen_v2);
        // FLAG_SECURE keeps the window content out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);


        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        progressDialog = new HexProgressDialog(this);
        qrcode=findViewById(R.id.qrcode);
        backbtn=findViewById(R.id.backbtn);
        retrybtn=findViewById(R.id.retrybtn);
        empimg=findViewById(R.id.empimg);
        logo=findViewById(R.id.logo);
        empname=findViewById(R.id.empname);
        qrview = findViewById(R.id.qrview);
        shareBtn = findViewById(R.id.shareBtn);
        // The logo stays hidden until a result arrives whose HideOverlay value is not "1".
        logo.setVisibility(View.GONE);
        empimg.setVisibility(View.VISIBLE);
        empname.setText(UserInformation.getFirstName(getApplicationContext()) + " " + UserInformation.getLastName(getApplicationContext()));
        UserInformation.setEmpPhotoToHolder(this, UserInformation.getUserID(getApplicationContext()), empimg, 200);

        shareBtn.setOnClickListener((v) -> {
            downloadQRCode();
        });

        retrybtn.setVisibility(View.GONE);
        backbtn.setOnClickListener((v) -> onBackPressed());
        retrybtn.setOnClickListener((v)->getQRCode());

        apiService = new ApiService(this, this);

        // getQRCode posts its UI work and starts its own request thread, so this outer thread only
        // makes the call.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getQRCode();
            }
        }).start();


    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap result, int requestCode, SQLQueryResult queryResult, String MSG, String module) {

        // A nonzero error code, for any request code, only reveals the retry button and cancels
        // the progress, with no message shown.
        if(queryResult.getErrorCode().get()==0){
            if(requestCode == REQUEST_QRCODE){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // When getCommand() is false, the server's message, or "Error" if it has
                        // none, is shown as HTML; the progress is cancelled in both branches.
                        if(result.getCommand()){
                            try {
                                if(!result.getColumnValue("HideOverlay",0).equalsIgnoreCase("1")) {
                                    logo.setVisibility(View.VISIBLE);
                                }
                                // The QRCode column is encrypted before encoding, so the drawn
                                // code carries the encrypted text; a failure here shows a toast
                                // and leaves the previous image in place.
                                setQRCode(HexEncryption.encrypt(result.getColumnValue("QRCode",0)));
                            }catch (Exception e){
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(),"Error Occured",Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            MaterialAlertDialogBuilder dialogBuilder = new HexAlertDialog().getBuilder(Your_QRCode_Screen.this);
                            dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            AlertDialog alertDialog = dialogBuilder.create();
                            alertDialog.setMessage(Html.fromHtml(result.getMsg("Error")));
                            alertDialog.show();
                        }
                        progressDialog.cancel();
                    }
                });

            }
        }else{

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    retrybtn.setVisibility(View.VISIBLE);
                    progressDialog.cancel();
                }
            });
        }

    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> allResults, int requestCode, SQLQueryResult queryResult, String MSG, String module) {

    }
    /**
     * Encodes into a 2000×2000 matrix and copies each cell into an RGB_565 bitmap one pixel at a
     * time, black for set and white for unset; FIT_XY stretches it to the view. An encoding
     * failure is only logged.
     */
    public void setQRCode(String text) {
        QRCodeWriter writer = new QRCodeWriter();
        try {
            BitMatrix bitMatrix = writer.encode(text, BarcodeFormat.QR_CODE, 2000, 2000);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int i = 0; i < width; i++) {
                for (int j = 0; j < height; j++) {
                    bmp.setPixel(i, j, bitMatrix.get(i, j) ? Color.BLACK : Color.WHITE);
                }
            }
            qrcode.setImageBitmap(bmp);
            qrcode.setScaleType(ImageView.ScaleType.FIT_XY);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Once a denial has been recorded, the system dialog is skipped and a non-cancelable prompt
     * offers to open app settings instead. Otherwise both storage permissions are requested on API
     * 23 and above, with the answer arriving in onRequestPermissionsResult.
     */
    public void requestStoragePermission() {
        if (UserInformation.getStoragePermissionDeniedOnce(getApplicationContext())) {
            if (alertDialog != null) {
                alertDialog.dismiss();
            }

            alertDialog = new HexAlertDialog().getBuilder(this).setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Information.openAppSettings(Your_QRCode_Screen.this,REQUEST_STORAGE_PERMISSION);
                }
            }).create();

            alertDialog.setMessage("To save this allow TrackHr access to your device's storage, Tap Settings > Permissions and turn Camera on and \"Files and media\" on.");
            alertDialog.setCancelable(false);
            alertDialog.show();

        } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
                    }
            }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            // The stored result is set once for each read or write entry, in the order the grant
            // results are returned.
            for (int i = 0; i < grantResults.length; i++) {
                if(permissions[i].equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE) | permissions[i].equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    UserInformation.setStoragePermissionResult(getApplicationContext(), (grantResults[i] == PackageManager.PERMISSION_GRANTED));
                }
            }
            // A recorded denial brings back the settings prompt; otherwise share is clicked again,
            // which re-enters downloadQRCode and checks the permissions afresh.
            if(UserInformation.getStoragePermissionDeniedOnce(getApplicationContext())){
                requestStoragePermission();
            }else {
                shareBtn.callOnClick();
            }
        }
    }

    public void downloadQRCode(){
        // Below API 23 the permission check is skipped and the file is written straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            requestStoragePermission();
        }else {
            // The name depends only on the user ID, so user 42 always writes QRCode_42.jpeg in
            // Documents/DeliveryTracker, replacing the last copy.
            String imgName = "QRCode_" + UserInformation.getUserID(getApplicationContext()) + ".jpeg";

            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
            File folder = new File(path, "DeliveryTracker");
            // If the folder cannot be created, the failure shows up as an IOException when the
            // stream is opened and ends in the error toast.
            if (!folder.exists()) {
                folder.mkdirs();
            }
            File imgFile = new File(folder, imgName);

            // Captures the whole qrview from its drawing cache, so the photo, name and logo are
            // saved with the code, at JPEG quality 100.
            qrview.setDrawingCacheEnabled(true);
            Bitmap bitmap = qrview.getDrawingCache();
            try {
                FileOutputStream out = new FileOutputStream(imgFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
                // The share starts only after the stream has been closed, so the file is complete
                // before another app reads it.
                shareImageUri(Uri.fromFile(imgFile));
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "An error occured!", Toast.LENGTH_SHORT).show();
            }
        }

    }
    /**
     * Sends the file Uri as EXTRA_STREAM with a read grant and the image/jpeg type, starting the
     * send intent directly.
     */
    private void shareImageUri(Uri uri){
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("image/jpeg");
        startActivity(intent);
    }


    public void getQRCode(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                retrybtn.setVisibility(View.GONE);
                progressDialog.setMessage("Generating QRCode...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Assigned on the request thread just before execSql, so the ID OnDBResult
                // compares against is the one sent with this request.
                REQUEST_QRCODE = Information.getUniqueID();
                String sql = SqlString.format("CIPL_Proc_User_QRCode @UserID='%s'", UserInformation.getUserID(getApplicationContext()));
                apiService.getApi().execSql(sql, REQUEST_QRCODE, "QRCode", "SPG");
            }
        }).start();
    }



    /**
     * The lifecycle overrides only log each transition and then defer to the superclass.
     */
    @Override
    protected void onPause() {
        HexLog.e("QRCodeScreen","on Pause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        HexLog.e("QRCodeScreen","on Resume");
        super.onResume();

    }

    @Override
    protected void onStop() {
        HexLog.e("QRCodeScreen","on Stop");
        super.onStop();
    }

}
