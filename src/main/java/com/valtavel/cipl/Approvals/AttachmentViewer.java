/*
 * Shows one attachment image, fetched from the database, in a zoomable view. onCreate reads the
 * attachment ID and title from the launching intent, and getAttachment then runs a stored
 * procedure through ApiService, tagged with REQUEST_ATTACHMENT. The answer comes back in
 * OnDBResult, which hides the spinner. It then either turns the Attachment column into bytes for
 * Glide or offers Retry, which repeats getAttachment, and OK, which closes the screen. UI changes
 * are wrapped in runOnUiThread so they run on the UI thread whichever thread delivers the
 * callback.
 */
package com.valtavel.cipl.Approvals;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.valtavel.cipl.R;
import com.valtavel.cipl.Services.ApiService;
import com.valtavel.cipl.UserInformation;
import com.valtavel.hextools.Api.ColumnWiseResultHashMap;
import com.valtavel.hextools.Api.SQLQueryResult;
import com.valtavel.hextools.Api.SqlString;
import com.valtavel.hextools.Information.Information;
import com.valtavel.hextools.Widgets.HexAlertDialog;
import com.jsibbold.zoomage.ZoomageView;

import java.util.LinkedHashMap;

public class AttachmentViewer extends AppCompatActivity implements ApiService.Listener {

    ZoomageView zoomImageView;
    ImageButton backBtn;

    ApiService apiService;
    /**
     * Tags the attachment query so OnDBResult can tell its answer apart from other results
     * arriving on the same listener.
     */
    int REQUEST_ATTACHMENT = Information.getUniqueID();
    TextView filename;
    String attachmentID;
    ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selfie_viewer);

        backBtn = findViewById(R.id.backBtn);
        zoomImageView = findViewById(R.id.imageView);
        filename = findViewById(R.id.filename);
        progress = findViewById(R.id.progress);

        getWindow().setStatusBarColor(getResources().getColor(R.color.Black));
        // FLAG_SECURE keeps the window's content out of screenshots and off non-secure displays
        // while the attachment is on screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);


        // AttachmentID is sent to the query, while Title is only displayed.
        attachmentID = getIntent().getStringExtra("AttachmentID");
        filename.setText(getIntent().getStringExtra("Title"));

        apiService = new ApiService(this, this);

        // ApiService has to exist before this call, because getAttachment uses it straight away.
        getAttachment();

        backBtn.setOnClickListener(view -> onBackPressed());

    }

    public void getAttachment() {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.setVisibility(View.VISIBLE);
            }
        });

        // The procedure is scoped to the signed-in user's ID and the attachment ID, both passed
        // through SqlString.format.
        String command = SqlString.format("CIPL_Proc_User_GetAttachment @UserID='%s',@AttachmentID='%s'",
                UserInformation.getUserID(getApplicationContext()), attachmentID);
        apiService.getApi().execSql(command, REQUEST_ATTACHMENT, "", "");

    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap result, int requestCode, SQLQueryResult queryResult, String MSG, String module) {
        if (requestCode == REQUEST_ATTACHMENT) {
            // Drops a late answer if the screen is already closing, so no view or dialog is
            // touched on a finishing activity.
            if (isFinishing()) {
                return;
            }
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });
            if (queryResult.getErrorCode().get() == 0) {
                // Only row 0 of the Attachment column is read, and Information.stringToBytes turns
                // that stored string into the bytes Glide loads.
                byte[] photo = Information.stringToBytes(result.getColumnValue("Attachment", 0));
                AttachmentViewer.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                            Glide.with(AttachmentViewer.this).load(photo).into(zoomImageView);
                    }
                });
            } else {
                AttachmentViewer.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Dialog errorDialog = new HexAlertDialog().getBuilder(AttachmentViewer.this)
                                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getAttachment();
                                    }
                                })
                                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }).create();
                        ((AlertDialog) errorDialog).setMessage("An error occured");
                        // The dialog can't be cancelled, so the user must pick Retry, which
                        // reissues the query and shows the spinner again, or OK, which finishes
                        // the screen.
                        errorDialog.setCancelable(false);
                        errorDialog.show();
                    }
                });
            }
        }
    }


    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> allResults, int requestCode, SQLQueryResult queryResult, String MSG, String module) {
    }

}
