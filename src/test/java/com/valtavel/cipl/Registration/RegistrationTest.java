/*
 * Drives registration from the splash screen for a phone number not yet in the users table: a
 * scanned manager code reveals the role buttons, choosing Biker shows the EULA from the backend,
 * and the filled form is submitted. Helpers stand in for the screens the app starts for a result
 * (scanner, organisation selector, image pickers) by answering with a result intent. Tests chain
 * openRegistration, openBikerForm and fillBikerForm in that order. Others cut the chain short, or
 * stop the backend before a call, to see the error dialogs.
 */
package com.valtavel.cipl.Registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valtavel.cipl.AppTestBase;
import com.valtavel.cipl.Main.MainActivity;
import com.valtavel.cipl.R;
import com.valtavel.cipl.SplashScreen.SplashScreen;
import com.valtavel.cipl.UserInformation;
import com.valtavel.hextools.Api.ColumnWiseResultHashMap;
import com.valtavel.hextools.Helper.HexEncryption;
import com.valtavel.hextools.Widgets.HexTextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Registration from the app's start: phone number stored, manager's QR code scanned, form sent. */
public class RegistrationTest extends AppTestBase {

    /**
     * Scanned only after HexEncryption.encrypt, the form in which the screen accepts it in these
     * tests.
     */
    static final String MANAGER_QRCODE = "CIPL-DS-0004";

    /** Answers the activity the screen started for a result, as that activity would. */
    static Intent answer(Activity activity, Intent result) {
        // Takes the latest start-for-result recorded by the shadow, so the click that starts the
        // screen must come first; the same intent is passed back so Robolectric can match the
        // result to its request.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        return started.intent;
    }

    Registration_Main openRegistration() {
        // The number is stored before the splash screen starts, and the test expects that screen
        // to start Registration_Main for a number with no user yet.
        UserInformation.setPhoneNumber(context, "9876500001");
        return followStarted(Robolectric.buildActivity(SplashScreen.class).setup().get());
    }

    static void scan(Registration_Main main, String scannedText) {
        main.findViewById(R.id.scanQRCode).performClick();
        answer(main, new Intent().putExtra("data", scannedText));
    }

    /** Scans the manager's code, picks Biker and agrees to the EULA. */
    void openBikerForm(Registration_Main main) {
        scan(main, HexEncryption.encrypt(MANAGER_QRCODE));
        View biker = main.findViewById(R.id.biker);
        // The Biker button shows only after the scanned code has been checked, so the click waits
        // for it to become visible.
        waitFor(() -> biker.getVisibility() == View.VISIBLE);
        biker.performClick();
        idle();
        Dialog eula = ShadowDialog.getLatestDialog();
        // The EULA page must come from the backend's API path, which ties the dialog's WebView to
        // the test backend.
        assertEquals(backend.getApiPath() + "eula.html", shadowOf((WebView) eula.findViewById(R.id.wv)).getLastLoadedUrl());
        eula.findViewById(R.id.agree).performClick();
    }

    String picture(String name) throws Exception {
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bytes start like a PNG file and add three filler bytes, enough to give the
            // screen a real file with content at that path.
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        }
        return file.getAbsolutePath();
    }

    /**
     * Text goes into the widget's inner valuetxt, the same field whose error
     * formWithAMissingFieldIsNotSent checks.
     */
    static void type(Activity activity, int id, String text) {
        ((HexTextView) activity.findViewById(id)).valuetxt.setText(text);
    }

    /** Fills every field of the Biker form, with its photo and both ID pictures uploaded. */
    void fillBikerForm(Registration_Main main) throws Exception {
        Spinner docs = main.findViewById(R.id.docspinner);
        // The document-type spinner only gets its adapter after a backend reply, and idle lets the
        // form settle before typing starts.
        waitFor(() -> docs.getAdapter() != null);
        idle();

        type(main, R.id.FirstName, "Ravi");
        type(main, R.id.LastName, "D'souza");
        type(main, R.id.email, "ravi@example.com");
        type(main, R.id.bikeno, "MH01XY0001");
        type(main, R.id.address, "1 Main Road, Mumbai");
        type(main, R.id.idno, "1234 5678 0000");

        ((HexTextView) main.findViewById(R.id.orgs)).valuetxt.performClick();
        // peek leaves the selector request in place for answer to take later; the test marks row 0
        // of the list the screen sent as Selected and returns that same list.
        Intent selector = shadowOf(main).peekNextStartedActivityForResult().intent;
        ColumnWiseResultHashMap orgs = (ColumnWiseResultHashMap) selector.getSerializableExtra("data");
        orgs.getColumn("Selected").update(0, "1");
        answer(main, new Intent().putExtra("data", orgs));

        main.findViewById(R.id.clickimg).performClick();
        answer(main, new Intent().putExtra("data", picture("me.png")).putExtra("extension", "png"));

        main.findViewById(R.id.frontimg).performClick();
        answer(main, new Intent().putExtra("data", picture("front.jpg")).putExtra("extension", "jpg"));
        // The cleared button background is taken as the sign that the front picture has been
        // handled before the back one is picked.
        waitFor(() -> main.findViewById(R.id.frontimg).getBackground() == null);
        main.findViewById(R.id.backimg).performClick();
        answer(main, new Intent().putExtra("data", picture("back.jpg")).putExtra("extension", "jpg"));
        waitFor(() -> main.findViewById(R.id.backimg).getBackground() == null);
    }

    @Test
    public void newPhoneRegistersAsBikerAndLandsOnHome() throws Exception {
        Registration_Main main = openRegistration();
        openBikerForm(main);
        fillBikerForm(main);

        // After submit, OK on the success dialog leads through one more started screen to the home
        // screen, which shows the new user's full name and type.
        main.findViewById(R.id.done).performClick();
        AlertDialog done = (AlertDialog) waitForDialog(null);
        assertTrue(dialogText(done), dialogText(done).startsWith("Registration submitted"));
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The apostrophe in the last name checks that it reaches the database intact.
        assertEquals("D'souza", db("SELECT LastName FROM users WHERE PhoneNo = ?", "9876500001"));
        MainActivity home = followStarted(followStarted(main));
        assertEquals("Ravi D'souza", ((TextView) home.findViewById(R.id.username)).getText().toString());
        assertEquals("Biker", ((TextView) home.findViewById(R.id.usertype)).getText().toString());
    }

    @Test
    public void wrongQRCodeShowsTheServersMessage() {
        Registration_Main main = openRegistration();
        // Text that is not an encrypted code gets the server's message, and the scan button stays
        // visible for another try.
        scan(main, "not a code of ours");
        Dialog dialog = waitForDialog(null);
        assertTrue(dialogText(dialog).contains("Invalid QR code"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.scanQRCode).getVisibility());
    }

    @Test
    public void formWithAMissingFieldIsNotSent() {
        Registration_Main main = openRegistration();
        openBikerForm(main);
        // Only the last name is filled in, so submit must flag the empty first name and the
        // missing profile image, and no users row may be created.
        waitFor(() -> ((Spinner) main.findViewById(R.id.docspinner)).getAdapter() != null);
        type(main, R.id.LastName, "Kumar");
        main.findViewById(R.id.done).performClick();
        idle();
        assertNotNull(((HexTextView) main.findViewById(R.id.FirstName)).valuetxt.getError());
        assertTrue(ShadowToast.showedToast("No profile image selected"));
        assertEquals("0", db("SELECT COUNT(*) FROM users WHERE PhoneNo = ?", "9876500001"));
    }

    @Test
    public void failingCallShowsTheErrorMessage() {
        Registration_Main main = openRegistration();
        scan(main, HexEncryption.encrypt(MANAGER_QRCODE));
        View biker = main.findViewById(R.id.biker);
        waitFor(() -> biker.getVisibility() == View.VISIBLE);
        // Stopping the backend after the code check but before the Biker click makes the next call
        // fail with the app's error dialog.
        backend.stop();
        biker.performClick();
        Dialog dialog = waitForDialog(ShadowDialog.getLatestDialog());
        assertTrue(dialogText(dialog).startsWith("An error occured"));
    }

    @Test
    public void failedSubmitSaysSo() throws Exception {
        Registration_Main main = openRegistration();
        openBikerForm(main);
        fillBikerForm(main);
        // The backend is stopped only after the form is complete, so only the submit call fails.
        backend.stop();
        main.findViewById(R.id.done).performClick();
        Dialog dialog = waitForDialog(null);
        assertTrue(dialogText(dialog).startsWith("An error occured"));
    }
}
