/*
 * Asks once for a company server address, stores it in shared preferences, and then shows that
 * server's site in a full-screen WebView with native helpers around it. Links to the server's host
 * stay in the WebView and other links go to the system. A load timeout or main-frame error
 * replaces the page with a local retry screen. A JavaScript bridge named SekipaNative lets the
 * page start NFC reader mode, ask for biometrics, decode QR images, start or stop DutyService and
 * reset the server, and results go back to the page as evaluated JavaScript. Fields hold each
 * pending permission, location or file-chooser callback until onRequestPermissionsResult or
 * onActivityResult answers and clears it.
 */
package dz.sekipa.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Package-visible so serverOf and other classes in the package read the same preference file
     * and its "server" key.
     */
    static final String PREFS = "sekipa";
    /**
     * Used for camera and microphone requests; ask() uses REQ_PERMS + 100 (110), which
     * onRequestPermissionsResult matches in neither branch.
     */
    private static final int REQ_PERMS = 10;
    private static final int REQ_FILE = 11;
    /**
     * Shared by onGeo and Bridge.duty, so the REQ_LOC result branch serves both the WebView
     * geolocation callback and a deferred DutyService start.
     */
    private static final int REQ_LOC = 12;
    /**
     * 15 seconds after an http(s) page starts without finishing or failing, loading is stopped and
     * the error page is shown.
     */
    private static final long LOAD_TIMEOUT_MS = 15000;

    private WebView web;
    private ProgressBar bar;
    /**
     * Empty means no address has been chosen yet; onCreate then shows askServer instead of the
     * WebView.
     */
    private String server = "";
    private NfcAdapter nfc;
    /**
     * Remembers that the page asked for reader mode, so onResume can turn it back on after onPause
     * switched it off.
     */
    private boolean nfcOn = false;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * At most one timeout is pending; each new page start removes the previous one before posting
     * a new one.
     */
    private Runnable timeout;
    /**
     * Each of these fields holds a WebView callback while a system dialog or picker is open, and
     * the result handler clears it after answering.
     */
    private PermissionRequest pendingMedia;
    private GeolocationPermissions.Callback geoCb;
    private String geoOrigin;
    private ValueCallback<Uri[]> fileCb;

    /**
     * Returns "" when nothing is stored, which onCreate treats as a first launch.
     */
    static String serverOf(Context c) {
        return c.getSharedPreferences(PREFS, MODE_PRIVATE).getString("server", "");
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        nfc = NfcAdapter.getDefaultAdapter(this);
        // barre d'état sombre avec icônes blanches
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightStatusBars(false);
        // retour = page précédente du site si possible, sinon fermer l'app
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            // With a WebView history, back navigates in the site. Otherwise this callback is
            // disabled just long enough for the dispatcher to fall through to the default action,
            // which closes the activity, and is then re-enabled so later presses reach the WebView
            // again.
            @Override public void handleOnBackPressed() {
                if (web != null && web.canGoBack()) web.goBack();
                else { setEnabled(false); getOnBackPressedDispatcher().onBackPressed(); setEnabled(true); }
            }
        });
        // Read on every creation, including the recreate() done by Bridge.changeServer after it
        // removes the key, which leads back to askServer.
        server = serverOf(this);
        if (server.isEmpty()) askServer("");
        else openWeb();
    }

    // Rembourre l'écran pour rester hors des barres système, de l'encoche et du clavier.
    private View padded(View v) {
        v.setBackgroundColor(Color.parseColor("#1B2B44"));
        ViewCompat.setOnApplyWindowInsetsListener(v, (view, insets) -> {
            // The IME insets are included, so the padding grows when the keyboard opens and the
            // focused field stays visible.
            Insets i = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.ime() | WindowInsetsCompat.Type.displayCutout());
            view.setPadding(i.left, i.top, i.right, i.bottom);
            // Returning CONSUMED stops child views from applying the same insets again on top of
            // this padding.
            return WindowInsetsCompat.CONSUMED;
        });
        return v;
    }

    private void askServer(String current) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        // 24 dp converted to pixels, for example 72 px on a screen with density 3.
        int p = (int) (24 * getResources().getDisplayMetrics().density);
        box.setPadding(p, p, p, p);
        box.setBackgroundColor(Color.parseColor("#1B2B44"));

        TextView t = new TextView(this);
        t.setText("SEKIPA");
        t.setTextColor(Color.WHITE);
        t.setTextSize(30);
        t.setGravity(Gravity.CENTER);

        TextView hint = new TextView(this);
        hint.setText("Adresse du serveur SEKIPA de votre entreprise\n(exemple : https://equipe.mondomaine.dz)");
        hint.setTextColor(Color.parseColor("#C9D4DF"));
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, p / 2, 0, p / 2);

        EditText url = new EditText(this);
        url.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        url.setText((current == null || current.isEmpty()) ? "https://" : current);
        url.setTextColor(Color.WHITE);
        url.setHintTextColor(Color.GRAY);
        url.setSingleLine(true);

        Button go = new Button(this);
        go.setText("Continuer");
        go.setOnClickListener(v -> {
            String u = url.getText().toString().trim();
            if (!u.startsWith("http://") && !u.startsWith("https://")) u = "https://" + u;
            while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
            if (!URLUtil.isValidUrl(u) || u.length() < 12) {
                Toast.makeText(this, "Adresse invalide", Toast.LENGTH_LONG).show();
                return;
            }
            // refuser les adresses qui désignent le téléphone lui-même
            String host = Uri.parse(u).getHost() == null ? "" : Uri.parse(u).getHost().toLowerCase();
            if (host.equals("localhost") || host.startsWith("127.") || host.equals("0.0.0.0")) {
                new AlertDialog.Builder(this)
                        .setTitle("Adresse impossible")
                        .setMessage("« " + host + " » désigne ce téléphone lui-même, pas le serveur."
                                + "\n\nTapez l'adresse https affichée sur la page « Adresse de connexion » du serveur (avec son QR code), par exemple https://equipe.mondomaine.dz.")
                        .setPositiveButton("OK", null).show();
                return;
            }
            // apply() writes in the background, but the field is set and the WebView opened in the
            // same click, so nothing waits for the write.
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("server", u).apply();
            server = u;
            openWeb();
        });

        box.addView(t);
        box.addView(hint);
        box.addView(url, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        box.addView(go);
        setContentView(padded(box));
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void openWeb() {
        // Builds a fresh WebView each call inside a FrameLayout, with a 4 dp horizontal progress
        // bar laid over its top edge.
        web = new WebView(this);
        FrameLayout root = new FrameLayout(this);
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        root.addView(bar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (4 * getResources().getDisplayMetrics().density)));
        setContentView(padded(root));

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setGeolocationEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        // Appends "SekipaApp/1.0.9" to the default agent, so the server can tell app traffic
        // apart; the number matches Bridge.version.
        s.setUserAgentString(s.getUserAgentString() + " SekipaApp/1.0.9");
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        // Web Authentication is switched on only when the installed WebView reports the feature.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION))
            WebSettingsCompat.setWebAuthenticationSupport(s, WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP);

        // passerelle JS vers les fonctions natives de l'app
        web.addJavascriptInterface(new Bridge(), "SekipaNative");

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                // Returns false (load inside the WebView) only for http or https URLs whose host
                // equals the stored server's host, ignoring case; ports are not compared. Every
                // other URL, including http links to other hosts or tel: and mailto: links, is
                // handed to ACTION_VIEW, and true cancels it in the WebView.
                Uri u = req.getUrl();
                String scheme = u.getScheme() == null ? "" : u.getScheme();
                if (scheme.equals("http") || scheme.equals("https")) {
                    if (Uri.parse(server).getHost() != null
                            && Uri.parse(server).getHost().equalsIgnoreCase(u.getHost()))
                        return false; // reste chez le serveur
                }
                // téléphone, carte, mail, WhatsApp... → app par défaut du téléphone
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); }
                catch (ActivityNotFoundException e) {
                    // Shown when no installed app handles the scheme; the link is still cancelled
                    // in the WebView because true is returned below.
                    Toast.makeText(MainActivity.this, "Aucune application pour ouvrir ce lien", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            @Override public void onPageStarted(WebView v, String url, Bitmap icon) {
                // Only http(s) starts arm the timer, so locally loaded content such as the error
                // page never triggers a second timeout.
                if (url != null && url.startsWith("http")) {
                    bar.setVisibility(View.VISIBLE);
                    if (timeout != null) ui.removeCallbacks(timeout);
                    // The timer captures this WebView, stops its load and replaces it with the
                    // error page.
                    timeout = () -> { v.stopLoading(); showError(v); };
                    ui.postDelayed(timeout, LOAD_TIMEOUT_MS);
                }
            }
            // Cancels the timer, hides the bar and injects SHIMS after every finished page; the
            // script's __sekipaShim flag keeps a document from being patched twice. The shim maps
            // NDEFReader.scan to nfcStart and delivers tag IDs as serialNumber with empty records.
            // BarcodeDetector.detect scales the frame so its longer side is at most 720 px
            // (1920x1080 becomes 720x405), sends it as base64 JPEG with an increasing id, and
            // resolves when __sekipaQR returns that id.
            @Override public void onPageFinished(WebView v, String url) {
                if (timeout != null) ui.removeCallbacks(timeout);
                bar.setVisibility(View.GONE);
                // pont NFC + lecteur QR pour les WebView qui n'en ont pas
                v.evaluateJavascript(SHIMS, null);
            }
            @Override public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
                // Failed images or scripts are ignored; only a main-frame failure replaces the
                // page.
                if (!req.isForMainFrame()) return;
                if (timeout != null) ui.removeCallbacks(timeout);
                showError(v);
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            // WebView progress runs 0 to 100, which matches setMax(100) on the bar.
            @Override public void onProgressChanged(WebView v, int p) { bar.setProgress(p); }
            // Camera and microphone requests from the page go through onMediaRequest, which maps
            // them to Android runtime permissions.
            @Override public void onPermissionRequest(PermissionRequest req) { onMediaRequest(req); }
            @Override public void onGeolocationPermissionsShowPrompt(String o, GeolocationPermissions.Callback cb) { onGeo(o, cb); }
            // Returns onFiles' result; false tells the WebView no chooser opened.
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                return onFiles(cb, p);
            }
        });

        // téléchargements → dossier Téléchargements + notification
        web.setDownloadListener((url, ua, cd, mime, len) -> {
            // Copies the WebView cookies for the URL into the request, so the download carries the
            // same session as the page. The file name is guessed from URL, Content-Disposition and
            // MIME type and saved in the public Downloads folder. Any exception here hands the URL
            // to the system viewer instead.
            try {
                DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url));
                r.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
                r.setMimeType(mime);
                String name = URLUtil.guessFileName(url, cd, mime);
                r.setTitle(name);
                r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
                ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(r);
                Toast.makeText(this, "Téléchargement : " + name, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });

        // On Android 13 and later, asks for notification permission if it is missing. Its result
        // uses code 110, so onRequestPermissionsResult does nothing more with it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            ask(new String[]{Manifest.permission.POST_NOTIFICATIONS});

        // ouverture par lien → conserver le chemin
        String path = null;
        Intent it = getIntent();
        if (it != null && it.getData() != null) path = it.getData().getPath();
        web.loadUrl(server + (path == null ? "/" : path));
    }

    private void showError(WebView v) {
        bar.setVisibility(View.GONE);
        // Built as an inline page whose Retry button navigates to server + "/" and whose second
        // button calls SekipaNative.changeServer through the bridge.
        String html = "<html><head><meta name='viewport' content='width=device-width,initial-scale=1'></head><body"
                + " style='font-family:sans-serif;background:#1B2B44;color:#fff;text-align:center;padding:40px 20px'>"
                + "<h2>Serveur injoignable</h2>"
                + "<p>" + server + "</p>"
                + "<p style='color:#C9D4DF'>Vérifiez la connexion Internet, ou que le serveur de l'entreprise est allumé. "
                + "Si l'adresse a changé (adresse gratuite trycloudflare), touchez « Changer l'adresse ».</p>"
                + "<p><button style='font-size:18px;padding:12px 20px;border:0;border-radius:12px'"
                + " onclick='location.href=\"" + server + "/\"'>Réessayer</button></p>"
                + "<p><button style='font-size:15px;padding:10px 16px;border:0;border-radius:12px'"
                + " onclick='SekipaNative.changeServer()'>Changer l'adresse du serveur</button></p></body></html>";
        // Loaded without a base URL, so the page depends on nothing from the server except the
        // address text in its markup.
        v.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    // ======================= permissions & autres choix ==========================

    private void onMediaRequest(PermissionRequest req) {
        // Only video and audio capture map to Android permissions. A request for other resources
        // leaves need empty, so missing() returns nothing and every requested resource is granted
        // at once.
        runOnUiThread(() -> {
            List<String> need = new ArrayList<>();
            for (String r : req.getResources()) {
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) need.add(Manifest.permission.CAMERA);
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) need.add(Manifest.permission.RECORD_AUDIO);
            }
            if (missing(need.toArray(new String[0])).length == 0) {
                req.grant(req.getResources());
            } else {
                // Only one media request is held; a second one arriving during the dialog replaces
                // the first.
                pendingMedia = req;
                ActivityCompat.requestPermissions(this, need.toArray(new String[0]), REQ_PERMS);
            }
        });
    }

    private void onGeo(String origin, GeolocationPermissions.Callback cb) {
        String[] need = missing(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION});
        // Granted only when both fine and coarse location are held. The final false tells the
        // WebView not to remember the decision, so the page asks again next time.
        if (need.length == 0) cb.invoke(origin, true, false);
        else { geoCb = cb; geoOrigin = origin;
               // Only the missing location permissions are requested; the callback and origin wait
               // for the REQ_LOC result.
               ActivityCompat.requestPermissions(this, need, REQ_LOC); }
    }

    private boolean onFiles(ValueCallback<Uri[]> cb, WebChromeClient.FileChooserParams p) {
        // An earlier chooser callback still open is answered with null (cancelled) before being
        // replaced.
        if (fileCb != null) fileCb.onReceiveValue(null);
        fileCb = cb;
        // If no app can handle the chooser intent, the callback is dropped and false returned, so
        // the WebView treats the chooser as not shown.
        try { startActivityForResult(p.createIntent(), REQ_FILE); return true; }
        catch (ActivityNotFoundException e) { fileCb = null; return false; }
    }

    /**
     * Posts to the WebView's thread, so any thread (including the QR worker) can call it; before
     * openWeb has run it does nothing.
     */
    private void js(String code) { if (web != null) web.post(() -> web.evaluateJavascript(code, null)); }

    // Appelle la fonction de la page désignée par son nom (ex. « window.maFonction ») avec le résultat.
    private void callPage(String name, boolean result) {
        // Walks a dotted name from window and calls the last part with its parent as this. For
        // "app.auth.done" it calls window.app.auth.done with this = window.app and one boolean
        // argument. The name is inserted with JSONObject.quote as a string literal, a null name
        // becomes "", and a missing or non-function target is skipped.
        js("(function(p){var o=null,f=window;String(p).split('.').forEach(function(k){o=f;f=f!=null?f[k]:undefined});"
                + "if(typeof f==='function')f.call(o," + result + ")})(" + JSONObject.quote(name == null ? "" : name) + ")");
    }

    // ============================ NFC ===========================================

    private void nfcEnable() {
        // Without an NFC adapter, or with NFC turned off (which also opens the NFC settings
        // screen), nfcOn is left as it was.
        if (nfc == null) { Toast.makeText(this, "Ce téléphone n'a pas de NFC", Toast.LENGTH_LONG).show(); return; }
        if (!nfc.isEnabled()) {
            Toast.makeText(this, "Activez le NFC dans les réglages du téléphone", Toast.LENGTH_LONG).show();
            try { startActivity(new Intent(Settings.ACTION_NFC_SETTINGS)); } catch (Exception ignored) {}
            return;
        }
        nfcOn = true;
        // Reader mode covers NFC-A, B, F and V tags without the system sound and sends each tag to
        // onTag.
        nfc.enableReaderMode(this, this::onTag,
                NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
                | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V
                | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS, null);
    }
    /**
     * Clears the flag first, so onResume does not turn reader mode back on.
     */
    private void nfcDisable() { nfcOn = false; if (nfc != null) nfc.disableReaderMode(this); }
    private void onTag(Tag tag) {
        // Formats the tag ID as lowercase hex pairs joined by colons; bytes {0x04, 0xA1, 0x3F}
        // become "04:a1:3f". The & 0xff stops negative bytes from printing as "ffffffa1".
        byte[] id = tag.getId();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < id.length; i++) { if (i > 0) sb.append(':');
            sb.append(String.format("%02x", id[i] & 0xff)); }
        // The ID holds only hex digits and colons, so it sits between single quotes as is. The
        // call is skipped if the page has not defined __sekipaNfc, which the NDEFReader shim does.
        js("window.__sekipaNfc&&window.__sekipaNfc('" + sb + "')");
    }

    // ====================== gestion des autorisations =========================

    private String[] missing(String[] p) {
        // Returns the permissions not yet granted, in input order; an empty array means all are
        // held.
        List<String> m = new ArrayList<>();
        for (String x : p) if (ContextCompat.checkSelfPermission(this, x) != PackageManager.PERMISSION_GRANTED) m.add(x);
        return m.toArray(new String[0]);
    }
    private void ask(String[] p) {
        String[] m = missing(p);
        if (m.length > 0) ActivityCompat.requestPermissions(this, m, REQ_PERMS + 100);
    }

    @Override
    public void onRequestPermissionsResult(int code, @NonNull String[] perms, @NonNull int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        // An empty result (a cancelled dialog) counts as refused. Otherwise every entry must be
        // granted; fine denied with coarse granted gives false.
        boolean ok = res.length > 0;
        for (int r : res) ok &= r == PackageManager.PERMISSION_GRANTED;
        // The media branch runs only while a request is pending; it is granted or denied as a
        // whole and then cleared.
        if (code == REQ_PERMS && pendingMedia != null) {
            if (ok) pendingMedia.grant(pendingMedia.getResources()); else pendingMedia.deny();
            pendingMedia = null;
        } else if (code == REQ_LOC) {
            // Answers the page's geolocation prompt if one was waiting, then checks for a
            // DutyService start that Bridge.duty deferred.
            if (geoCb != null) { geoCb.invoke(geoOrigin, ok, false); geoCb = null; }
            // service demandé avant d'avoir la localisation : le lancer maintenant si accordé
            SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
            // The pending interval is removed whether or not permission was granted; a stored
            // value of 0 or less starts nothing.
            int pending = sp.getInt("pending_duty", 0);
            if (pending > 0) {
                sp.edit().remove("pending_duty").apply();
                if (ok) {
                    Intent s = new Intent(this, DutyService.class);
                    // Same floor as Bridge.duty: a stored interval of 10 starts the service with
                    // 30.
                    s.putExtra("interval", Math.max(30, pending));
                    ContextCompat.startForegroundService(this, s);
                } else {
                    Toast.makeText(this, "Sans la position, le service ne peut pas être suivi", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int code, int res, Intent d) {
        super.onActivityResult(code, res, d);
        // parseResult turns the picker result into a Uri array, or null on cancel. Clearing the
        // field afterwards lets the next chooser start without answering a stale callback.
        if (code == REQ_FILE && fileCb != null) {
            fileCb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res, d));
            fileCb = null;
        }
    }

    // ====================== passerelle JS ↔ app ===============================

    class Bridge {
        /**
         * Returns the same version string that openWeb appends to the user agent.
         */
        @JavascriptInterface
        public String version() { return "1.0.9"; }

        /**
         * Bridge methods are called on a WebView background thread, so every UI or adapter action
         * is moved to the main thread with runOnUiThread.
         */
        @JavascriptInterface
        public void nfcStart() { runOnUiThread(() -> nfcEnable()); }
        @JavascriptInterface
        public void nfcStop() { runOnUiThread(() -> nfcDisable()); }

        /**
         * cb is the page function name passed to callPage. It receives false when no weak
         * biometric can be used or on any authentication error, which includes tapping Cancel.
         * Failed matches leave the prompt open and report nothing.
         */
        @JavascriptInterface
        public void fingerVerify(String reason, String cb) {
            runOnUiThread(() -> {
                BiometricManager bm = BiometricManager.from(MainActivity.this);
                int can = bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);
                if (can != BiometricManager.BIOMETRIC_SUCCESS) {
                    Toast.makeText(MainActivity.this, "Aucune empreinte ou visage enregistré sur ce téléphone", Toast.LENGTH_LONG).show();
                    callPage(cb, false); return;
                }
                BiometricPrompt bp = new BiometricPrompt(MainActivity.this,
                        ContextCompat.getMainExecutor(MainActivity.this),
                        new BiometricPrompt.AuthenticationCallback() {
                    @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) { callPage(cb, true); }
                    @Override public void onAuthenticationError(int c, CharSequence m) { callPage(cb, false); }
                });
                // A negative button text is required here because device credentials are not among
                // the allowed authenticators.
                bp.authenticate(new BiometricPrompt.PromptInfo.Builder()
                        .setTitle("SEKIPA : confirmer la présence")
                        .setSubtitle("Posez le doigt ou regardez le téléphone")
                        .setNegativeButtonText("Annuler")
                        .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                        .build());
            });
        }

        /**
         * With on true and fine location missing, the interval is saved under "pending_duty" and
         * location is requested; the REQ_LOC result branch then starts the service. Otherwise the
         * interval is raised to at least 30 (10 becomes 30, 60 stays 60). With on false, the
         * service is stopped.
         */
        @JavascriptInterface
        public void duty(boolean on, int interval) {
            runOnUiThread(() -> {
                Intent s = new Intent(MainActivity.this, DutyService.class);
                if (on) {
                    // sans localisation : la demander, le service démarre après l'accord
                    if (missing(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}).length > 0) {
                        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                                .putInt("pending_duty", interval).apply();
                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                             Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_LOC);
                        return;
                    }
                    s.putExtra("interval", Math.max(30, interval));
                    ContextCompat.startForegroundService(MainActivity.this, s);
                } else {
                    stopService(s);
                }
            });
        }

        // sans effet dans l'app
        @JavascriptInterface
        public void talkie(String channelId, String channelName, boolean joined) {
        }

        // Décode une image QR (JPEG en base64) envoyée par la page ; réponse via window.__sekipaQR.
        @JavascriptInterface
        public void qrDecode(String b64, int cb) {
            // Decoding runs on a new thread to keep the UI thread free. Any failure, such as bad
            // base64, bytes BitmapFactory cannot decode, or no code found, leaves text null, and
            // the page receives null for that id.
            new Thread(() -> {
                String text = null;
                try {
                    byte[] raw = Base64.decode(b64, Base64.DEFAULT);
                    Bitmap bmp = BitmapFactory.decodeByteArray(raw, 0, raw.length);
                    int w = bmp.getWidth(), h = bmp.getHeight();
                    int[] px = new int[w * h];
                    // Copies the pixels as packed ARGB ints in row order, the layout
                    // RGBLuminanceSource reads.
                    bmp.getPixels(px, 0, w, 0, 0, w, h);
                    RGBLuminanceSource src = new RGBLuminanceSource(w, h, px);
                    Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
                    // TRY_HARDER makes the reader spend more time searching the image.
                    hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
                    com.google.zxing.Result r = new MultiFormatReader()
                            .decode(new BinaryBitmap(new HybridBinarizer(src)), hints);
                    text = r.getText();
                } catch (Exception ignored) {}
                // JSONObject.quote turns the decoded text into a quoted JavaScript string literal;
                // cb is an int, so it is inserted as a plain number.
                String lit = text == null ? "null" : JSONObject.quote(text);
                runOnUiThread(() -> js("window.__sekipaQR&&window.__sekipaQR(" + cb + "," + lit + ")"));
            }).start();
        }

        /**
         * After confirmation, removes the stored address, stops DutyService and recreates the
         * activity, so onCreate finds no server and shows askServer. Cancel leaves everything as
         * it was.
         */
        @JavascriptInterface
        public void changeServer() {
            runOnUiThread(() -> new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Changer de serveur ?")
                    .setMessage("Vous devrez vous reconnecter.")
                    .setNegativeButton("Annuler", null)
                    .setPositiveButton("Changer", (d, w) -> {
                        getSharedPreferences(PREFS, MODE_PRIVATE).edit().remove("server").apply();
                        stopService(new Intent(MainActivity.this, DutyService.class));
                        recreate();
                    }).show());
        }
    }

    // Ajoute NDEFReader et BarcodeDetector à la page s'ils manquent, en passant par SekipaNative.
    private static final String SHIMS =
        "(function(){if(window.__sekipaShim)return;window.__sekipaShim=1;"
        + "if(!('NDEFReader' in window)){"
        + "window.NDEFReader=function(){};"
        + "NDEFReader.prototype.scan=function(o){var s=this;window.__sekipaNfcR=s;SekipaNative.nfcStart();"
        + "if(o&&o.signal)o.signal.addEventListener('abort',function(){if(window.__sekipaNfcR===s){window.__sekipaNfcR=null;SekipaNative.nfcStop()}});return Promise.resolve()};"
        + "window.__sekipaNfc=function(sn){var r=window.__sekipaNfcR;if(r&&r.onreading)r.onreading({serialNumber:sn,message:{records:[]}})}"
        + "}"
        + "if(!('BarcodeDetector' in window)){"
        + "var cv=document.createElement('canvas'),cb={},n=0;"
        + "window.__sekipaQR=function(id,v){var f=cb[id];delete cb[id];if(f)f(v)};"
        + "window.BarcodeDetector=function(){};"
        + "BarcodeDetector.getSupportedFormats=function(){return Promise.resolve(['qr_code'])};"
        + "BarcodeDetector.prototype.detect=function(src){return new Promise(function(ok){"
        + "var w=src.videoWidth||src.width,h=src.videoHeight||src.height;if(!w||!h)return ok([]);"
        + "var k=Math.min(1,720/Math.max(w,h));cv.width=Math.round(w*k);cv.height=Math.round(h*k);"
        + "cv.getContext('2d').drawImage(src,0,0,cv.width,cv.height);"
        + "var id=++n;cb[id]=function(v){ok(v?[{rawValue:v,format:'qr_code'}]:[])};"
        + "SekipaNative.qrDecode(cv.toDataURL('image/jpeg',0.8).split(',')[1],id)"
        + "})}"
        + "}})();";

    /**
     * Re-runs nfcEnable's checks when reader mode was on. If NFC was turned off meanwhile, the
     * toast and settings screen appear again, and nfcOn stays true.
     */
    @Override protected void onResume() {
        super.onResume();
        if (nfcOn) nfcEnable();
        if (web != null) web.onResume();
    }
    @Override protected void onPause() {
        super.onPause();
        // Reader mode and the WebView are paused here and restarted in onResume; nfcOn is kept.
        // Flushing writes session cookies to disk before the process may be killed.
        if (nfc != null && nfcOn) nfc.disableReaderMode(this);
        // Pauses the WebView and reader mode while the activity is in the background.
        if (web != null) web.onPause();
        CookieManager.getInstance().flush();
    }
}
