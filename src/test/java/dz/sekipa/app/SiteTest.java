package dz.sekipa.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import java.util.concurrent.TimeUnit;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SiteTest extends AppTest {

    /**
     * A GET with a user gesture, no redirect and no headers; only the URL and the main-frame flag
     * vary.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void siteOpensWithBridgeAndShims() {
        start();
        assertEquals(SERVER + "/", shadowOf(web).getLastLoadedUrl());
        WebSettings s = web.getSettings();
        assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled() && CookieManager.getInstance().acceptCookie());
        // The user agent ends in " SekipaApp/1.0.9", the same version the bridge reports to the
        // page.
        assertTrue(s.getUserAgentString().endsWith(" SekipaApp/1.0.9"));
        assertEquals("1.0.9", bridge.version());
        shadowOf(web).getWebViewClient().onPageFinished(web, SERVER + "/");
        // The script is injected after each finished page; its window.__sekipaShim guard makes a
        // second run do nothing.
        assertTrue(lastJs().startsWith("(function(){if(window.__sekipaShim)return;"));
    }

    @Test
    public void linkOpensItsPathOnTheSavedServer() {
        start(SERVER, new Intent(Intent.ACTION_VIEW, Uri.parse("sekipa://app/missions/12")));
        assertEquals(SERVER + "/missions/12", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void linksOfOtherHostsGoToThePhone() {
        start();
        WebViewClient c = shadowOf(web).getWebViewClient();
        // The same host in different case, even over http, returns false, so the WebView loads it
        // itself.
        assertFalse(c.shouldOverrideUrlLoading(web, request("http://EQUIPE.example.dz/planning", true)));
        assertTrue(c.shouldOverrideUrlLoading(web, request("tel:0550000000", true)));
        assertEquals("tel:0550000000", shadowOf(a).getNextStartedActivity().getDataString());
        // From here on, an intent that no activity can handle fails, so the "no app" toast path
        // runs.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(c.shouldOverrideUrlLoading(web, request("https://autre.example.com/", true)));
        assertEquals("Aucune application pour ouvrir ce lien", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableServerShowsTheErrorPage() {
        start();
        WebViewClient c = shadowOf(web).getWebViewClient();
        // Errors for subresources such as images are ignored; only a main-frame error replaces the
        // page.
        c.onReceivedError(web, request(SERVER + "/logo.png", false), null);
        assertNull(shadowOf(web).getLastLoadDataWithBaseURL());
        c.onReceivedError(web, request(SERVER + "/", true), null);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains(SERVER) && html.contains("Réessayer") && html.contains("Changer l'adresse du serveur"));

        start();
        // A page that starts but never finishes gets the error page after 15 s: nothing after 14
        // s, the page after one more second.
        shadowOf(web).getWebViewClient().onPageStarted(web, SERVER + "/", null);
        ShadowLooper.idleMainLooper(14, TimeUnit.SECONDS);
        assertNull(shadowOf(web).getLastLoadDataWithBaseURL());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Serveur injoignable"));
    }

    @Test
    public void backGoesBackInThePageElseCloses() {
        start();
        // While the WebView can go back, back presses go back in the page and the activity stays
        // open.
        shadowOf(web).setCanGoBack(true);
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(web).setCanGoBack(false);
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(a.isFinishing());
    }
}
