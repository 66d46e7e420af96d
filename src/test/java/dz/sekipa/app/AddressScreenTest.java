package dz.sekipa.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddressScreenTest extends AppTest {

    @Test
    public void addressIsCheckedSavedAndOpened() {
        start("", null);
        EditText url = (EditText) screen().getChildAt(2);
        View go = screen().getChildAt(3);
        assertEquals("https://", url.getText().toString());

        url.setText("abc");
        go.performClick();
        assertEquals("Adresse invalide", ShadowToast.getTextOfLatestToast());

        // A plain http address on localhost is refused with a dialog, and the saved server stays
        // empty.
        url.setText("http://localhost:8080");
        go.performClick();
        assertEquals("Adresse impossible", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("", MainActivity.serverOf(a));

        url.setText(" equipe.example.dz/ ");
        go.performClick();
        assertEquals("https://equipe.example.dz", MainActivity.serverOf(a));
        assertEquals("https://equipe.example.dz/", shadowOf((WebView) screen().getChildAt(0)).getLastLoadedUrl());
    }
}
