/*
 * Exercises the Bridge methods the page calls: NFC reader mode, the fingerprint check, QR decoding
 * from a base64 image, and changing the server. Native graphics make the bitmaps hold real pixels,
 * so JPEG encoding and QR decoding run on actual image data.
 */
package dz.sekipa.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.biometrics.BiometricManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.util.Base64;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BridgeTest extends AppTest {

    @Test
    public void nfcReadsTagsUntilStopped() {
        // Both the shadow's hardware flag and the package feature are set, so the activity finds
        // an NFC adapter.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        start();
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(a);
        shadowOf(nfc).setEnabled(true);
        bridge.nfcStart();
        // The tag id bytes 04 A1 3F reach the page as "04:a1:3f": lowercase hex pairs joined by
        // colons.
        shadowOf(nfc).dispatchTagDiscovered(Tag.createMockTag(new byte[]{0x04, (byte) 0xA1, 0x3F}, new int[0], new android.os.Bundle[0], 0));
        assertEquals("window.__sekipaNfc&&window.__sekipaNfc('04:a1:3f')", lastJs());
        // While NFC is started, pausing leaves reader mode and resuming enters it again; once
        // nfcStop is called, reader mode stays off.
        a.onPause(); // through the activity, as Android pauses it
        assertFalse(shadowOf(nfc).isInReaderMode());
        a.onResume();
        assertTrue(shadowOf(nfc).isInReaderMode());
        bridge.nfcStop();
        assertFalse(shadowOf(nfc).isInReaderMode());
    }

    @Test
    public void nfcMissingIsToldByToast() {
        // With no NFC hardware, nfcStart only shows a toast.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        start();
        bridge.nfcStart();
        assertEquals("Ce téléphone n'a pas de NFC", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fingerprintWithNothingEnrolledAnswersFalse() {
        start();
        ((ShadowBiometricManager) Shadow.extract(a.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        bridge.fingerVerify("pointage", "app.done");
        assertEquals("Aucune empreinte ou visage enregistré sur ce téléphone", ShadowToast.getTextOfLatestToast());
        assertTrue(lastJs().endsWith("if(typeof f==='function')f.call(o,false)})(\"app.done\")"));
    }

    /**
     * The result is not there when qrDecode returns. The helper polls up to 200 times, 50 ms apart
     * (about 10 s), idling the looper each round.
     */
    String qr(String b64, int id) throws InterruptedException {
        bridge.qrDecode(b64, id);
        for (int i = 0; i < 200 && lastJs() == null; i++) Thread.sleep(50);
        return lastJs();
    }

    /**
     * JPEG at quality 80, base64-encoded without line breaks.
     */
    static String jpeg(Bitmap b) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 80, o);
        return Base64.encodeToString(o.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void qrCodesAreDecodedForThePage() throws Exception {
        // A 300×300 QR matrix is painted pixel by pixel into the bitmap, then sent through lossy
        // JPEG.
        BitMatrix m = new QRCodeWriter().encode("SEKIPA-POINT-7", BarcodeFormat.QR_CODE, 300, 300);
        Bitmap b = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++) for (int x = 0; x < 300; x++) b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
        // start is called again before each decode, so the poll in qr sees only the script for
        // this image on a fresh WebView.
        start();
        assertEquals("window.__sekipaQR&&window.__sekipaQR(3,\"SEKIPA-POINT-7\")", qr(jpeg(b), 3));

        b.eraseColor(Color.WHITE);
        start();
        // A blank image gives null text, still tagged with the id passed in, here 4.
        assertEquals("window.__sekipaQR&&window.__sekipaQR(4,null)", qr(jpeg(b), 4));
    }

    @Test
    public void changeOfServerForgetsItAndAsksAgain() {
        start();
        bridge.changeServer();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", MainActivity.serverOf(a));
        assertEquals(DutyService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertEquals("https://", ((TextView) screen().getChildAt(2)).getText().toString());
    }
}
