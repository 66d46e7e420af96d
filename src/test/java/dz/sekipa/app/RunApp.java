/*
 * A manual runner with no assertions. It builds either a launcher intent or a VIEW intent for the
 * link, sets up MainActivity with it, and may type a server address and tap Continuer. It then
 * prints the visible texts, the WebView's last loaded URL, any toast and any showing dialog, and
 * draws the window's decor view into a PNG file.
 */
package dz.sekipa.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: opens the app as the phone's launcher does, or by a link (-Dlink=sekipa://app/…), types
 * -Dserver=… into the address field and taps Continuer, then prints what the screen shows and the
 * URL that the WebView loaded, and saves the screen as target/screen.png.
 * Run: mvn -q test -Dtest=RunApp [-Dserver=https://equipe.example.dz] [-Dlink=sekipa://app/missions/12]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        // Read from -Dlink and -Dserver; each one is null when not given.
        String link = System.getProperty("link"), server = System.getProperty("server");
        Intent start = link == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // The explicit class name points the intent at MainActivity, as the launcher's intent
        // does.
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                start.setClassName("dz.sekipa.app", MainActivity.class.getName())).setup().get();
        View screen = a.getWindow().getDecorView();
        if (server != null) {
            ((TextView) find(screen, "https://")).setText(server);
            find(screen, "Continuer").performClick();
            // Idling runs the work posted by the click, such as the page load, before anything is
            // printed.
            shadowOf(Looper.getMainLooper()).idle();
        }
        print(screen);
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d != null && d.isShowing())
            System.out.println("dialog: " + shadowOf(d).getTitle() + "\n" + shadowOf(d).getMessage());
        // The bitmap takes the decor view's laid-out size. Native graphics mode makes draw produce
        // real pixels.
        Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(png));
        // The path is relative to the working directory, and the target folder must already exist.
        try (FileOutputStream o = new FileOutputStream("target/screen.png")) { png.compress(Bitmap.CompressFormat.PNG, 100, o); }
        System.out.println("screen: target/screen.png");
    }

    /**
     * Depth-first search; the first TextView whose text equals the given one exactly wins,
     * otherwise null.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    private static void print(View v) {
        // An invisible view is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) System.out.println("text: " + ((TextView) v).getText());
        if (v instanceof WebView) System.out.println("web: " + shadowOf((WebView) v).getLastLoadedUrl());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            print(((ViewGroup) v).getChildAt(i));
    }
}
