/*
 * Shared base for the Robolectric tests. start writes a server address into MainActivity's
 * preferences, then builds and sets up the activity. If the address is not empty, it picks out the
 * WebView (child 0 of the content view) and the object the page sees as SekipaNative. Each call
 * builds a new activity and replaces controller and a, so a test may call start twice. The helpers
 * answer permission requests, run the main looper and read the last script the WebView evaluated.
 */
package dz.sekipa.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as the phone does, with a server saved, and reaches what it registered. */
abstract class AppTest {
    static final String SERVER = "https://equipe.example.dz";
    ActivityController<MainActivity> controller;
    MainActivity a;
    WebView web;
    MainActivity.Bridge bridge;

    void start(String server, Intent intent) {
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE)
                .edit().putString("server", server).commit();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        a = controller.get();
        // On this path web and bridge are not assigned and keep whatever they held before.
        if (server.isEmpty()) return; // the address screen
        web = (WebView) screen().getChildAt(0);
        bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("SekipaNative");
    }

    /** Also grants the notification permission, so that its request leaves the page's own requests free. */
    void start() {
        // Granted before start, so the activity has no notification request left to make.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        start(SERVER, null);
    }

    /** The view that MainActivity set as its content: the address box, or the WebView's frame. */
    ViewGroup screen() { return (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0); }

    /** Answers the app's last permission request as Android does once the user chose. */
    void answer(String permission, int result) {
        // Uses the request code of the activity's most recent request and answers it for one
        // permission only.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                new String[]{permission}, new int[]{result});
    }

    /**
     * Runs every task already due on the main looper, without moving the clock.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Idles first because scripts are evaluated from posted tasks. Returns null while no script
     * has run on this WebView.
     */
    String lastJs() { idle(); return shadowOf(web).getLastEvaluatedJavascript(); }
}
