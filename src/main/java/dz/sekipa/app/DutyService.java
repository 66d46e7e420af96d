/*
 * Keeps sending the phone's position to the saved server while the service runs. Each start shows
 * an ongoing notification and removes any earlier location registration. It then registers one
 * listener with the GPS and network providers at the interval the start intent carries, and
 * onDestroy unregisters that same listener. Every fix is sent as a JSON POST, along with the
 * WebView's cookies for that server. Each POST runs on its own thread, so the main looper that
 * delivers fixes never waits on the network.
 */
package dz.sekipa.app;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

// Service « en service » : envoie la position du téléphone au serveur SEKIPA à chaque intervalle.
public class DutyService extends Service {

    /**
     * Channel id used both to create the channel and to build the foreground notification; the two
     * must match or the notification has no channel.
     */
    private static final String CHANNEL = "duty";
    private LocationManager lm;
    /**
     * Kept in a field so that removeUpdates is handed the very object that requestLocationUpdates
     * registered. Both onStartCommand and onDestroy depend on this.
     */
    private final LocationListener listener = this::send;

    /**
     * Binding is refused with null, so the service can only be reached through startService.
     */
    @Override public IBinder onBind(Intent i) { return null; }

    @SuppressLint("MissingPermission")
    @Override
    public int onStartCommand(Intent i, int flags, int id) {
        // The channel is created on every start, before startForeground, because the notification
        // built next refers to it by id.
        NotificationManagerCompat.from(this).createNotificationChannel(new NotificationChannelCompat.Builder(
                CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW).setName("En service").build());
        // Runs on every start command with the same id 1, so a repeated start keeps one
        // notification rather than adding another.
        startForeground(1, new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("SEKIPA : en service")
                .setContentText("Votre position est partagée avec l'entreprise pendant le service")
                .setOngoing(true).build());
        // "interval" is in seconds. A new start replaces the schedule of the previous one.
        long ms = 1000L * i.getIntExtra("interval", 30);
        lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Clears whatever an earlier start registered, so only this start's providers and interval
        // remain in force.
        lm.removeUpdates(listener);
        // With interval 45 both enabled providers are asked for fixes every 45000 ms. A minimum
        // distance of 0 means time alone triggers a fix, even when the phone does not move. A
        // provider that is disabled at this moment gets no request, and this code does not check
        // it again later. If neither provider is enabled, nothing is sent for this start.
        for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
            if (lm.isProviderEnabled(p)) lm.requestLocationUpdates(p, ms, 0, listener, Looper.getMainLooper());
        // After a restart Android hands the same intent, with its interval, back.
        return START_REDELIVER_INTENT;
    }

    @Override public void onDestroy() {
        // lm is still null if the service is destroyed without ever having received a start
        // command.
        if (lm != null) lm.removeUpdates(listener);
        super.onDestroy();
    }

    /**
     * Reads the server address and the cookie on the calling thread, the main looper, and only
     * then hands the POST to a new thread. Threads from successive fixes are not ordered, so the
     * server may receive positions out of order.
     */
    private void send(Location l) {
        String server = MainActivity.serverOf(this);
        // The WebView's cookies tell the server whose position it is.
        String cookie = CookieManager.getInstance().getCookie(server);
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(server + "/api/duty/position").openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                // The cookie is null when the WebView holds none for this server; the POST then
                // goes out without a Cookie header.
                if (cookie != null) c.setRequestProperty("Cookie", cookie);
                try (OutputStream o = c.getOutputStream()) {
                    // A fix at 36.75, 3.06 with accuracy 8 gives the body
                    // {"lat":36.75,"lng":3.06,"accuracy":8}.
                    o.write(new JSONObject().put("lat", l.getLatitude()).put("lng", l.getLongitude())
                            .put("accuracy", l.getAccuracy()).toString().getBytes(StandardCharsets.UTF_8));
                }
                // Reading the response code is what completes the exchange with the server. The
                // status itself is never looked at.
                c.getResponseCode();
                c.disconnect();
            } catch (Exception ignored) {} // position perdue : la suivante part comme d'habitude
        }).start();
    }
}
