/*
 * Runs a registration form screen: it loads form options from the server, lets the user enter
 * name, email, organisations, address, bike number and an identity document with front and back
 * photos, validates the input and submits everything as one stored-procedure call. onCreateView
 * builds the view once, requests the form data and shows a blocking EULA dialog. The
 * multiple-result callback then fills orgsData and docsData and builds the document spinner. ID
 * photos are uploaded as soon as they are picked, and the returned attachment IDs are kept in
 * fields that checkData and submitData read later. Server replies come back through the
 * ApiService.Listener callbacks and are routed by request code.
 */
package com.valtavel.cipl.Registration;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.valtavel.cipl.R;
import com.valtavel.cipl.Services.ApiService;
import com.valtavel.cipl.SplashScreen.SplashScreen;
import com.valtavel.cipl.UserInformation;
import com.valtavel.hextools.Api.ColumnWiseResultHashMap;
import com.valtavel.hextools.Api.SQLQueryResult;
import com.valtavel.hextools.Api.SqlString;
import com.valtavel.hextools.Helper.HexLog;
import com.valtavel.hextools.Information.Information;
import com.valtavel.hextools.Storage.FileUtils;
import com.valtavel.hextools.Widgets.HexAlertDialog;
import com.valtavel.hextools.Widgets.HexImagePicker;
import com.valtavel.hextools.Widgets.HexListSelector;
import com.valtavel.hextools.Widgets.HexProgressDialog;
import com.valtavel.hextools.Widgets.HexTextView;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * In this class the form-data query is answered in onMultipleDBResult, while the ID uploads and
 * the final submission are answered in OnDBResult.
 */
public class RegistrationForm extends Fragment implements ApiService.Listener
{
    /**
     * Kept across onCreateView calls so the inflated layout and the entered form state survive; it
     * is only inflated while null.
     */
    View Fragview;
    Button done;
    HexProgressDialog progressDialog;
    ApiService apiService;
    ImageView image;
    /**
     * "-1" means no uploaded attachment. checkData rejects a required visible side still at "-1",
     * and submitData sends the value as is.
     */
    String idFrontAttachmentID="-1",idBackAttachmentID="-1";
    HexTextView FirstName,LastName,email,orgs,bikeno,address,idno;
    LinearLayout goBack,frontll,backll;
    ImageView frontimg,backimg;
    /**
     * Profile photo bytes, set when the REQUEST_IMG result arrives and sent as the file with the
     * submit query.
     */
    byte[] imageBytes;
    FloatingActionButton clickImg;
    /**
     * Fixed code for the profile picture picker, unlike the codes from Information.getUniqueID
     * below.
     */
    int REQUEST_IMG=2;
    /**
     * Set once a profile image is picked; checkData refuses to submit without it.
     */
    boolean imgclicked=false;
    Spinner docSpinner;
    String userType;
    ConstraintLayout idView;

    /**
     * Each activity result and DB reply is routed by comparing its code with these fields. The two
     * upload codes also serve as DB request codes, so an upload reply tells which ID side it
     * belongs to.
     */
    int REQUEST_FORM_DATA= Information.getUniqueID();
    int REQUEST_FRONT_IMG= Information.getUniqueID();
    int REQUEST_BACK_IMG= Information.getUniqueID();
    int REQUEST_ORGS= Information.getUniqueID();
    int REQUEST_SUBMIT_FORM= Information.getUniqueID();

    /**
     * orgsData holds organisation rows with Selected, OrgID and OrgCode columns; docsData holds ID
     * types with IDName, IDType, front and back columns. Both are filled by the form-data reply,
     * and docsData rows line up with spinner positions.
     */
    ColumnWiseResultHashMap orgsData,docsData;

    Registration_Main main;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Inflation, view lookups and the form-data request run only the first time. Later calls
        // reuse the cached view, while the listeners below and the EULA dialog are set up again on
        // every call.
        if(Fragview == null)
        {
            Fragview = inflater.inflate(R.layout.registration_form, container, false);
            progressDialog = new HexProgressDialog(getActivity());

            apiService = new ApiService(getActivity(),this);

            done = Fragview.findViewById(R.id.done);
            image = Fragview.findViewById(R.id.image);
            clickImg = Fragview.findViewById(R.id.clickimg);
            FirstName = Fragview.findViewById(R.id.FirstName);
            LastName = Fragview.findViewById(R.id.LastName);
            email = Fragview.findViewById(R.id.email);
            orgs = Fragview.findViewById(R.id.orgs);
            bikeno = Fragview.findViewById(R.id.bikeno);
            address = Fragview.findViewById(R.id.address);
            idno = Fragview.findViewById(R.id.idno);
            idView = Fragview.findViewById(R.id.idView);
            frontll = Fragview.findViewById(R.id.frontll);
            backll = Fragview.findViewById(R.id.backll);
            frontimg = Fragview.findViewById(R.id.frontimg);
            backimg = Fragview.findViewById(R.id.backimg);
            docSpinner = Fragview.findViewById(R.id.docspinner);
            goBack = Fragview.findViewById(R.id.goBack);


            goBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores "-1" as the manager QR code before finishing and starting
                    // Registration_Main again; getFormData and submitData read this same stored
                    // value.
                    UserInformation.setManagerQRCode(getActivity(),"-1");
                    getActivity().finish();
                    getActivity().startActivity(new Intent(getActivity(),Registration_Main.class));

                }

            });

            // The request is asynchronous, so docsData and orgsData stay null until
            // onMultipleDBResult handles the reply.
            getFormData();
        }

        // userType "2" hides the bike number, the address and the whole ID section; "3" hides only
        // the bike number. checkData skips hidden fields, and a hidden ID section makes submitData
        // send IDType "-1".
        if(userType.equalsIgnoreCase("2"))
        {
            bikeno.setVisibility(View.GONE);
            address.setVisibility(View.GONE);
            idView.setVisibility(View.GONE);

        }
        else if(userType.equalsIgnoreCase("3"))
            bikeno.setVisibility(View.GONE);


        // The value text is made non-focusable so that a tap opens the organisation selector
        // instead of the keyboard. orgsData is passed in as the list to choose from, and the
        // updated rows come back to onActivityResult under REQUEST_ORGS.
        orgs.valuetxt.setFocusable(false);
        orgs.valuetxt.setClickable(false);
        orgs.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = HexListSelector.getOpenSelectorIntent(getActivity(),"Select Organisation",orgsData,true,"OrgCode",false);

                startActivityForResult(intent,REQUEST_ORGS);

            }
        });

        clickImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HexImagePicker.selectProfilePicture(getActivity(),REQUEST_IMG);
            }
        });


        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Submission only starts when every check in checkData passes; otherwise checkData
                // has already shown its errors.
                if(checkData())
                {
                    submitData();
                }

            }
        });

        frontimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each ID picker reports back to this fragment with its own request code, so
                // onActivityResult can tell the front image from the back.
                HexImagePicker.openImagePicker(RegistrationForm.this,REQUEST_FRONT_IMG,HexImagePicker.MODE_ALL,true,true,false);
            }
        });

        backimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HexImagePicker.openImagePicker(RegistrationForm.this,REQUEST_BACK_IMG,HexImagePicker.MODE_ALL,true,true,false);
            }
        });

        // Shown on every onCreateView call; Agree only closes the dialog, and Cancel finishes the
        // activity.
        openEulaDialog();
        return Fragview;
    }

    /**
     * Builds one stored-procedure call from the form and sends the profile image bytes with it;
     * the reply reaches OnDBResult under REQUEST_SUBMIT_FORM. Both names pass through
     * Registration_Main.capitalizeWord before they are sent.
     */
    public void submitData()
    {
        progressDialog.setMessage("Registering...");
        progressDialog.show();

        String fname = FirstName.getValue().toString();
        String lname = LastName.getValue().toString();

        fname = Registration_Main.capitalizeWord(fname);
        lname = Registration_Main.capitalizeWord(lname);

        // Joins the OrgID of every row whose Selected is "1" with commas. For example, rows (OrgID
        // 7, Selected 1), (9, 0) and (12, 1) give "7,12"; with nothing selected the result is an
        // empty string.
        String orgID = "";
        for(int i = 0; i< orgsData.getRowCount(); i++)
        {
            if(orgsData.getColumnValue("Selected",i).equalsIgnoreCase("1"))
            {
                if(orgID.length() != 0)
                    orgID+=",";
                orgID += orgsData.getColumnValue("OrgID",i);
            }
        }
        // Empty optional values are sent as "-1". IDType is read from docsData at the spinner
        // position, which depends on setupFormData building the spinner items in docsData row
        // order.
        String sql = SqlString.format("CIPL_Proc_RegisterUser_Submit @FirstName = '%s' ,\n" +
                "@LastName = '%s',\n" +
                "@Photo =$%%$File$%%$,\n" +
                "@EmailID = '%s',\n" +
                "@OrgIds = '%s',\n" +
                "@Address = '%s',\n" +
                "@BikeNo = '%s',\n" +
                "@IDType = '%s',\n" +
                "@IDNo = '%s',\n" +
                "@IDFront = '%s',\n" +
                "@IDBack = '%s',\n" +
                "@QRCode = '%s',\n" +
                "@PhoneNo = '%s',\n" +
                "@UserType = '%s',@DeviceID = '%s'",
                fname,
                lname,
                (email.getValue().equalsIgnoreCase(""))?"-1":email.getValue(),
                orgID,
                (address.getValue().equalsIgnoreCase(""))?"-1":address.getValue(),
                (bikeno.getValue().equalsIgnoreCase(""))?"-1":bikeno.getValue(),
                (idView.getVisibility() == View.VISIBLE)?docsData.getColumnValue("IDType",docSpinner.getSelectedItemPosition()):"-1",
                (!idno.getValue().equalsIgnoreCase(""))?idno.getValue():"-1",
                idFrontAttachmentID,
                idBackAttachmentID,
                UserInformation.getManagerQRCode(getActivity()),
                UserInformation.getPhoneNumber(getActivity()),
                userType,
                Information.getAndroidID(getActivity()));

        // imageBytes is sent as the file attached to this query; checkData has already required
        // imgclicked, so the bytes were set by a picked image.
        apiService.getApi().execSql(imageBytes,sql,REQUEST_SUBMIT_FORM,"","");
    }

    /**
     * Shows a non-cancelable dialog with the EULA page loaded from the API path plus "eula.html".
     * Agree only closes it and Cancel finishes the host activity. Returns early when the fragment
     * is detached, since every step needs the activity.
     */
    public void openEulaDialog() {
        if (getActivity() == null)
            return;

        Dialog eulaDialog = new Dialog(getActivity());

        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.eula_dialog, null);

        eulaDialog.setContentView(dialogView);

        Button agree = eulaDialog.findViewById(R.id.agree);
        Button cancel = eulaDialog.findViewById(R.id.cancel);

        WebView wv = eulaDialog.findViewById(R.id.wv);

        String url = UserInformation.getApiPath(getActivity()) + "eula.html";
        wv.loadUrl(url);

        agree.setOnClickListener(view -> eulaDialog.dismiss());

        cancel.setOnClickListener(view -> getActivity().finish());

        // Both flags stop back presses and outside taps from closing the dialog, so the user must
        // press one of the two buttons.
        eulaDialog.setCanceledOnTouchOutside(false);
        eulaDialog.setCancelable(false);
        eulaDialog.show();
    }

    /**
     * Fills the document-type spinner with the docsData IDName values in row order, so spinner
     * position i is docsData row i. It must run on the UI thread after docsData is set, which is
     * how onMultipleDBResult calls it.
     */
    public void setupFormData()
    {
        ArrayList<String> list = new ArrayList<>();

        for(int i = 0; i< docsData.getRowCount(); i++)
        {
            list.add(docsData.getColumnValue("IDName",i));
        }

        String spinnerItems[] = new String[list.size()];
        spinnerItems = list.toArray(spinnerItems);

        ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.registration_doc_spinner_text_layout,
                spinnerItems);
        adapter.setDropDownViewResource(R.layout.registration_doc_spinner_dropdown_layout);

        docSpinner.setAdapter(adapter);

        // For each selection, the front and back upload rows are shown only when that row's front
        // or back column is "1". For example, a row with front "1" and back "0" shows only the
        // front picker, and checkData then requires only the front attachment.
        docSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if(docsData.getColumnValue("front",position).equalsIgnoreCase("1"))
                {
                    frontll.setVisibility(View.VISIBLE);
                }
                else
                {
                    frontll.setVisibility(View.GONE);
                }

                if(docsData.getColumnValue("back",position).equalsIgnoreCase("1"))
                {
                    backll.setVisibility(View.VISIBLE);
                }
                else
                {
                    backll.setVisibility(View.GONE);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Requests the organisations and ID types for this phone, manager QR code, device and
     * userType. It shows a progress dialog that onMultipleDBResult dismisses, and the Retry button
     * calls it again after a failure.
     */
    public void getFormData()
    {
        progressDialog.setMessage("Loading data...");
        progressDialog.show();
        String sql = SqlString.format("CIPL_Proc_RegisterUser_GetFormData @PhoneNo='%s',@QRCode='%s',@DeviceID='%s',@UserType='%s'",
                UserInformation.getPhoneNumber(getActivity()),
                UserInformation.getManagerQRCode(getActivity()),
                Information.getAndroidID(getActivity()),
                userType);
        apiService.getApi().execSql(sql,REQUEST_FORM_DATA,"","");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled pickers are ignored, so the current images and selections stay as they are.
        if(resultCode == Activity.RESULT_OK)
        {
            if(requestCode == REQUEST_IMG)
            {

                if(resultCode == Activity.RESULT_OK)
                {

                    // The picker returns a file path under "data". Glide skips both its caches so
                    // that a new photo saved at the same path does not show a stale image.
                    String filename = data.getStringExtra("data");

                    Glide.with(getActivity()).load(filename)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .into(image);

                    // submitData sends the bytes read here, and imgclicked records that they
                    // exist.
                    imageBytes = FileUtils.getByteArrayFromFile(getActivity(),filename);

                    imgclicked = true;

                }
            }
            else if(requestCode == REQUEST_ORGS)
            {
                ColumnWiseResultHashMap newData = (ColumnWiseResultHashMap)
                        data.getSerializableExtra("data");

                // Counts the rows marked Selected "1" in the list that comes back.
                int selectCount = 0;
                for(int i=0; i<newData.getRowCount(); i++)
                {
                    if(newData.getColumnValue("Selected",i).equalsIgnoreCase("1"))
                        selectCount++;
                }

                // User types "4" and "5" may choose only one organisation. If more are chosen, the
                // new list is discarded and OK reopens the selector through callOnClick, which
                // still passes the previous orgsData.
                if((userType.equalsIgnoreCase("4") || userType.equalsIgnoreCase("5")) && selectCount > 1)
                {
                    AlertDialog dialog = new HexAlertDialog().getBuilder(getActivity())
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    orgs.valuetxt.callOnClick();
                                }
                            })
                            .create();
                    dialog.setMessage("Cannot select multiple Org Codes");
                    dialog.show();
                    return;
                }

                // Only an accepted selection replaces orgsData; submitData later reads its
                // Selected column.
                orgsData = (ColumnWiseResultHashMap) data.getSerializableExtra("data");

                setOrgsTextData();
            }
            else if(requestCode == REQUEST_FRONT_IMG || requestCode == REQUEST_BACK_IMG)
            {
                String filename = data.getStringExtra("data");
                String extension = data.getStringExtra("extension");
                if(requestCode == REQUEST_FRONT_IMG)
                {
                    Glide.with(getActivity()).load(filename).diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true).into(frontimg);
                }
                else
                {
                    Glide.with(getActivity()).load(filename).diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true).into(backimg);
                }

                // The upload starts right after picking, with the preview already showing. A
                // failed upload resets the preview to the add icon in OnDBResult.
                byte fileBytes[] = FileUtils.getByteArrayFromFile(getActivity(),filename);

                submitAttachment(requestCode,fileBytes,extension);
            }
        }

    }

    /**
     * Uploads one ID image as an attachment, using the picker's request code as the DB request
     * code so OnDBResult knows which side's ID to store. Files over 5*1024*1024 = 5,242,880 bytes
     * are refused with an alert and nothing is sent; a 6,000,000-byte photo, for example, stops
     * here and that side's attachment ID stays unchanged.
     */
    public void submitAttachment(int requestCode,byte fileBytes[],String ext)
    {
        if(fileBytes.length > 5*1024*1024)
        {
            AlertDialog dialog = new HexAlertDialog().getBuilder(getActivity())
                    .setPositiveButton("OK", null)
                    .create();
            dialog.setMessage("Cannot upload a file greater than 5MB");
            dialog.show();
            return;
        }

        progressDialog.setMessage("Uploading document...");
        // Non-cancelable, so the user cannot go on while the upload is pending.
        progressDialog.setCancelable(false);
        progressDialog.show();

        String sql = SqlString.format("CIPL_Proc_Attachment_Add_Submit @Type='%s',@Attachment=$%%$File$%%$," +
                        "@Extension='%s',@Filename='%s',@UserID='%s'","1",ext,"-1",UserInformation.getUserID(getActivity()));
        apiService.getApi().execSql(fileBytes,sql,requestCode,"",ext);

    }

    /**
     * Shows the OrgCode of each selected row in the orgs field, joined with commas; for example,
     * selected codes A1 and B2 show "A1,B2", and no selection gives an empty field.
     */
    public void setOrgsTextData()
    {
        String orgCodes = "";
        for(int i = 0; i< orgsData.getRowCount(); i++)
        {
            if(orgsData.getColumnValue("Selected",i).equalsIgnoreCase("1"))
            {
                if(orgCodes.length() != 0)
                    orgCodes += ",";
                orgCodes += orgsData.getColumnValue("OrgCode",i);
            }
        }
        orgs.setText(orgCodes);
    }

    /**
     * Decodes a bitmap from a file in the app's private storage through openFileInput. Any
     * exception, including a missing file, is logged and returns null.
     */
    public Bitmap getBitmapFromPath(String path)
    {

        try {
            FileInputStream fis = getActivity().openFileInput(path);
            Bitmap bmp = BitmapFactory.decodeStream(fis);

            fis.close();

            HexLog.w("img","bmp");

            return bmp;

        } catch (Exception e) {
            e.printStackTrace();
            HexLog.w("img","null");
            return null;
        }

    }

    /**
     * Runs every check instead of stopping at the first failure, so all invalid fields are marked
     * at once and each valid field has its earlier error cleared. Only visible fields are checked,
     * and the ID number and photos are required only while the ID section is visible.
     */
    public boolean checkData()
    {
        boolean valid = true;

        if(!FirstName.checkValid()) {
            FirstName.setError();
            valid =  false;
        }
        else
            FirstName.removeError();

        if(!LastName.checkValid()) {
            LastName.setError();
            valid =  false;

        }
        else
            LastName.removeError();


        if(!imgclicked) {
            Toast.makeText(getActivity(),"No profile image selected",Toast.LENGTH_SHORT).show();
            valid = false;
        }

        // The email must pass the field's own check and also match the platform's email address
        // pattern.
        if(email.getVisibility() == View.VISIBLE && (!isValidEmail(email.getValue()) || !email.checkValid()))
        {
            email.setError();
            valid =  false;
        }
        else
        {
            email.removeError();
        }

        if(orgs.getVisibility() == View.VISIBLE && !orgs.checkValid())
        {
            orgs.setError();
            valid =  false;
        }
        else
        {
            orgs.removeError();
        }

        if(bikeno.getVisibility() == View.VISIBLE && !bikeno.checkValid())
        {
            bikeno.setError();
            valid =  false;
        }
        else
        {
            bikeno.removeError();
        }

        if(address.getVisibility() == View.VISIBLE && !address.checkValid())
        {
            address.setError();
            valid =  false;
        }
        else
        {
            address.removeError();
        }

        if(idView.getVisibility() == View.VISIBLE && !idno.checkValid())
        {
            idno.setError();
            valid =  false;
        }
        else
        {
            idno.removeError();
        }

        // A side is required only when the ID section and that side's row are both visible and no
        // upload has returned an ID yet; for example, a visible front whose ID is still "-1"
        // fails.
        if((idView.getVisibility() == View.VISIBLE && frontll.getVisibility() == View.VISIBLE) && idFrontAttachmentID.equalsIgnoreCase("-1"))
        {
            Toast.makeText(getActivity(),"ID front not selected",Toast.LENGTH_SHORT).show();

            valid =  false;
        }

        if((idView.getVisibility() == View.VISIBLE && backll.getVisibility() == View.VISIBLE) && idBackAttachmentID.equalsIgnoreCase("-1"))
        {
            Toast.makeText(getActivity(),"ID back not selected",Toast.LENGTH_SHORT).show();

            valid =  false;
        }

        return valid;

    }


    /**
     * Null or empty text fails before the pattern is tried.
     */
    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Handles single-result replies, which here are the ID uploads and the final submission.
     * Replies that arrive after the fragment is detached are dropped. The progress dialog is
     * dismissed first for every reply, and UI changes are posted with runOnUiThread.
     */
    @Override
    public void OnDBResult(ColumnWiseResultHashMap result, int requestCode, SQLQueryResult queryResult, String MSG, String module) {

        if(getActivity() == null)
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();

            }
        });


        // An error code of 0 means success: the returned AttachmentID replaces "-1" and the side's
        // background is cleared. On failure the side goes back to "-1" and its image to the add
        // icon, so checkData blocks submission until a retry succeeds.
        if(requestCode == REQUEST_FRONT_IMG || requestCode == REQUEST_BACK_IMG)
        {
            if(queryResult.getErrorCode().get() == 0)
            {
                if(requestCode == REQUEST_FRONT_IMG)
                {
                    idFrontAttachmentID = result.getColumnValue("AttachmentID",0);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            frontimg.setBackground(null);
                        }
                    });
                }
                else
                {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            backimg.setBackground(null);
                        }
                    });

                    idBackAttachmentID = result.getColumnValue("AttachmentID",0);
                }

            }
            else
            {
                if(requestCode == REQUEST_BACK_IMG)
                    idBackAttachmentID = "-1";
                else
                    idFrontAttachmentID = "-1";

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if(requestCode == REQUEST_BACK_IMG)
                            backimg.setImageResource(R.drawable.add_icon);
                        else
                            frontimg.setImageResource(R.drawable.add_icon);

                    }
                });

            }

        }
        else if(requestCode == REQUEST_SUBMIT_FORM)
        {
            if(queryResult.getErrorCode().get() == 0)
            {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // When the result's command flag is set, the returned data is saved to
                        // UserInformation and OK restarts the app at SplashScreen. Otherwise OK
                        // only closes the dialog and the form stays open; in both cases the server
                        // message is rendered as HTML.
                        if(result.getCommand())
                        {
                            UserInformation.saveDataFromResult(getActivity(),result);
                        }


                        AlertDialog dialog = new HexAlertDialog().getBuilder(getActivity())
                                .setMessage(Html.fromHtml(result.getMsg("")))
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        if(result.getCommand())
                                        {
                                            Intent intent = new Intent(getActivity(),SplashScreen.class);
                                            // CLEAR_TASK together with NEW_TASK removes every
                                            // activity in the task, so pressing back cannot return
                                            // to the form.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);
                                        }

                                    }
                                })
                                .create();
                        dialog.setCancelable(false);
                        dialog.show();
                    }
                });
            }
            else
            {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        AlertDialog dialog = new HexAlertDialog().getBuilder(getActivity())
                                .setPositiveButton("OK", null)
                                .create();
                        dialog.setMessage("An error occured\nPlease check internet connection and try again");
                        dialog.show();
                    }
                });
            }
        }

    }

    /**
     * Handles multi-result replies, which here means the form data. The OrgData and ID result sets
     * become orgsData and docsData, and the spinner is then built on the UI thread. On failure,
     * Retry calls getFormData again and Close finishes main.
     */
    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> allResults, int requestCode, SQLQueryResult queryResult, String MSG, String module) {

        if(getActivity() == null)
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();

            }
        });

        if(requestCode == REQUEST_FORM_DATA)
        {

            if(queryResult.getErrorCode().get() == 0)
            {
                orgsData = allResults.get("OrgData");
                docsData = allResults.get("ID");

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        setupFormData();
                    }
                });
            }
            else
            {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        AlertDialog dialog = new HexAlertDialog().getBuilder(getActivity())
                                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                getFormData();
                            }
                        })
                        .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                main.finish();
                            }
                        })
                        .create();
                        // Non-cancelable, so the user must choose Retry or Close; the form has no
                        // organisations or ID types until this request succeeds.
                        dialog.setCancelable(false);
                        dialog.setMessage("An error occured\nPlease check internet connection and try again");
                        dialog.show();
                    }
                });

            }
        }
    }

}
