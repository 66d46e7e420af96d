/*
 * Checks the WebView hooks that MainActivity installs. Downloads are handed to DownloadManager
 * with the page's cookies, and data: URLs are opened with ACTION_VIEW instead. Camera and
 * microphone requests from the page are granted at once, or after a runtime permission request.
 * The geolocation prompt waits for the fine-location answer. The file chooser returns the picked
 * file, or null on cancel. The notification permission is requested at start. Fake
 * PermissionRequest objects record every grant or deny in answers, so the order of calls can be
 * checked.
 */
package dz.sekipa.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PageTest extends AppTest {

    /**
     * Grant and deny calls of the fake requests, kept in the order they happened.
     */
    final List<String> answers = new ArrayList<>();

    /**
     * A request from the saved server's origin that asks for exactly one resource.
     */
    PermissionRequest media(String resource) {
        return new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(SERVER); }
            public String[] getResources() { return new String[]{resource}; }
            public void grant(String[] r) { answers.add("grant " + r[0]); }
            public void deny() { answers.add("deny"); }
        };
    }

    @Test
    public void downloadsGoToDownloadManagerWithCookies() {
        start();
        String url = SERVER + "/rapport";
        CookieManager.getInstance().setCookie(url, "sid=42");
        // The cookie set for this URL must be copied onto the DownloadManager request. The toast
        // takes the file name, rapport.pdf, from the Content-Disposition value.
        shadowOf(web).getDownloadListener().onDownloadStart(url, "ua", "attachment; filename=rapport.pdf", "application/pdf", 10);
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals(Pair.create("Cookie", "sid=42"), shadowOf(shadowOf(dm).getRequest(0)).getRequestHeaders().get(0));
        assertEquals("Téléchargement : rapport.pdf", ShadowToast.getTextOfLatestToast());

        // A data: URL is not queued with DownloadManager; it is opened with an ACTION_VIEW
        // activity.
        shadowOf(web).getDownloadListener().onDownloadStart("data:text/plain,x", "ua", null, "text/plain", 1);
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void cameraIsGrantedAtOnceOrAfterAsking() {
        start();
        // Camera is already granted, so the video request is granted at once. Audio is not, so
        // RECORD_AUDIO is requested, and the denial then ends in deny.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(web).getWebChromeClient().onPermissionRequest(media(PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        shadowOf(web).getWebChromeClient().onPermissionRequest(media(PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        answer(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_DENIED);
        assertEquals(List.of("grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, "deny"), answers);
    }

    @Test
    public void pageLocationIsAskedThenGranted() {
        start();
        // The prompt asks for fine location. After the grant the callback receives allow true and
        // retain false.
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt(SERVER,
                (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain));
        answer(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of(SERVER + " true false"), answers);
    }

    /** Android's own result parsing needs the WebView provider, which Robolectric lacks; this does it the same way. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        /**
         * RESULT_OK with a data Uri gives that one Uri; a cancel or missing data gives null.
         */
        @Implementation
        public static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
        }
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void fileUploadReturnsTheChosenFilesOrNone() {
        start();
        List<Uri[]> got = new ArrayList<>();
        ValueCallback<Uri[]> cb = got::add;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        Uri file = Uri.parse("content://docs/photo.jpg");
        // The first chooser is answered with OK and the file, the second with a cancel. The
        // callback is called once for each, in order.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, cb, params);
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, cb, params);
        shadowOf(a).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertArrayEquals(new Uri[]{file}, got.get(0));
        assertNull(got.get(1));
    }

    @Test
    public void notificationPermissionIsAsked() {
        // Notifications are not granted beforehand here, so starting the activity alone requests
        // POST_NOTIFICATIONS.
        start(SERVER, null);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
    }
}
