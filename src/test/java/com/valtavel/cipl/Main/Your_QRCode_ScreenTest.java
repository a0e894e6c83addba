/*
 * Checks that the shared QR code is one that registration accepts. It opens user 4's QR screen,
 * taps share, grants the permissions the screen asked for and reports the grant back, then checks
 * that a send intent was started. It reads the shared image file with ImageIO, decodes it with
 * ZXing and decrypts it with HexEncryption. The decrypted code goes to the backend's QR validation
 * procedure.
 */
package com.valtavel.cipl.Main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.valtavel.cipl.AppTestBase;
import com.valtavel.cipl.R;
import com.valtavel.hextools.Helper.HexEncryption;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * NATIVE graphics draws real pixels into bitmaps, so the saved picture has a QR code that can be
 * scanned.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Your_QRCode_ScreenTest extends AppTestBase {
    @Test
    public void sharedCodeIsTheOneRegistrationAccepts() throws Exception {
        Your_QRCode_Screen screen = UserProfileTest.open(UserProfileTest.home(context, backend, "4"), R.id.qrcodeBtn);
        waitFor(() -> screen.qrcode.getDrawable() != null);
        screen.shareBtn.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // The test calls the permission callback itself, using the shadow's request code and a
        // granted result for each of the two entries.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());

        // a phone scanning the shared picture reads it, and the registration screen decrypts it
        BufferedImage picture = ImageIO.read(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
        int w = picture.getWidth(), h = picture.getHeight();
        // getRGB returns packed pixels row by row with a stride of w, RGBLuminanceSource turns
        // them into brightness, and HybridBinarizer thresholds them; TRY_HARDER makes the reader
        // search more thoroughly.
        String scanned = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, picture.getRGB(0, 0, w, h, null, 0, w)))),
                Map.of(DecodeHintType.TRY_HARDER, true)).getText();
        String code = HexEncryption.decrypt(scanned);
        assertEquals("CIPL-DS-0004", code);
        // The decrypted code is passed, with a phone number, to the validation procedure, and the
        // first row of the first result set is compared as text.
        assertEquals("[1, Select your role, 0, 0, 0, 1]", backend.call("CIPL_Proc_User_Validate_QRCode @QRCode='" + code + "',@PhoneNo='9111111111'", null).sets.get(0).rows.get(0).toString());
    }
}
