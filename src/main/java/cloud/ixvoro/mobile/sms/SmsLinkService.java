package cloud.ixvoro.mobile.sms;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import cloud.ixvoro.mobile.MainActivity;
import cloud.ixvoro.mobile.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The foreground service that IS the link. While it runs, a {@code ContentObserver} watches the
 * mms-sms provider and reports changes to the desktop; a poll loop long-polls {@code phone}
 * for RPC calls, executes each through {@link SmsRpc}, and returns the result.
 *
 * <p>Request dispatch ({@link #calls}) is independent of the poll loop, which goes back to the
 * next poll as soon as a request is dispatched, without waiting for the reply POST. Events use
 * their own single thread ({@link #events}), so they reach the server one at a time and in order.
 *
 * <p>The notification carries a switch-off button that does not open the app.
 */
public class SmsLinkService extends Service {

    static final String CHANNEL = "sms_link";
    static final String ACTION_OFF = "cloud.ixvoro.mobile.sms.LINK_OFF";
    private static final String TAG = "IxvoroSmsLink";
    private static final int NOTIFICATION = 1509;

    /** Read timeout for the long poll. */
    private static final int READ_TIMEOUT = 40_000;

    private final Handler main = new Handler(Looper.getMainLooper());
    /** Request dispatch, separated from the poll loop, see the class comment. */
    private final ExecutorService calls = Executors.newFixedThreadPool(2);
    /** Events reach the server one at a time and in order. */
    private final ExecutorService events = Executors.newSingleThreadExecutor();

    private volatile boolean running;
    private Thread loop;
    private ContentObserver observer;

    /** Coalesces a run of provider notifications into one change event, with a settling delay. */
    private final Runnable changed =
        () -> events.execute(() -> post("phone/event", body().putSafe("event", "changed")));

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_OFF.equals(intent.getAction())) {
            // Disabling first makes onDestroy say goodbye to the desktop.
            SmsLink.disable(this);
            stopSelf();
            return START_NOT_STICKY;
        }
        // From API 34 a foreground service must declare its type; earlier versions take 0. This
        // runs before the session check, so even a start that stops at once has entered the
        // foreground.
        ServiceCompat.startForeground(this, NOTIFICATION, notification(),
            Build.VERSION.SDK_INT >= 34 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING : 0);

        SmsLink.Session session = session();
        if (session == null || !SmsStore.canRead(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A repeated start command never spawns a second poll loop; a new thread starts only once
        // the previous one has ended.
        if (loop == null || !loop.isAlive()) {
            running = true;
            loop = new Thread(this::run, "ixvoro-sms-link");
            loop.start();
        }
        observe();
        // START_STICKY lets the system restart the service after killing it, with a null intent,
        // which the check at the top accepts.
        return START_STICKY;
    }

    @Override public void onDestroy() {
        // Clearing the flag before the interrupt makes the loop break instead of backing off, and
        // keeps it from posting its own stopSelf.
        running = false;
        if (loop != null) loop.interrupt();
        if (observer != null) getContentResolver().unregisterContentObserver(observer);
        // Drops a debounced change event that has not fired yet.
        main.removeCallbacks(changed);

        SmsLink.Session session = SmsLink.stored(this);
        // The goodbye goes out only when the link was switched off, not when the system merely
        // stops the service.
        if (!SmsLink.state(this).enabled && session != null) {
            // Best effort goodbye.
            new Thread(() -> request("POST", "phone/bye", session, body(session).toString())).start();
        }
        SmsLink.connected(this, false, SmsLink.state(this).error);
        // In-flight calls are interrupted; queued events may still finish.
        calls.shutdownNow();
        events.shutdown();
        super.onDestroy();
    }

    private SmsLink.Session session() {
        return SmsLink.session(this);
    }

    private void observe() {
        if (observer != null) return;
        observer = new ContentObserver(main) {
            @Override public void onChange(boolean selfChange) {
                // Each notification restarts the 800 ms timer, so the event fires 800 ms after the
                // last one in a burst.
                main.removeCallbacks(changed);
                // Several notifications in rapid succession settle into a single event.
                main.postDelayed(changed, 800);
            }
        };
        try {
            // With notifyForDescendants set, changes under any sub-URI of the provider count too.
            getContentResolver().registerContentObserver(Uri.parse("content://mms-sms/"), true, observer);
        } catch (SecurityException e) {
            // The read can still be revoked in the window between canRead and registering.
            observer = null;
        }
    }

    /**
     * Poll, dispatch, repeat. Network errors never end the service: it backs off exponentially
     * and tries again. It stops itself when the token is rejected or the session is gone.
     */
    private void run() {
        // Waits 2 s, 4 s, 8 s, 16 s, 32 s, then 60 s from there on; reset after every 200.
        long backoff = 2_000;
        while (running) {
            // Re-read each round, so a cleared session ends the loop.
            SmsLink.Session session = session();
            if (session == null) break;
            try {
                String path = "phone"
                    + "?device=" + enc(session.device)
                    + "&name=" + enc(deviceName());
                // A long poll held open up to READ_TIMEOUT. A timeout comes back as status -1 and
                // takes the back-off path below.
                Result response = request("GET", path, session, null);
                // A poll that returns after the service stopped records nothing.
                if (!running) break;
                if (response.status == 401 || response.status == 403) {
                    // The desktop withdrew this device.
                    SmsLink.connected(this, false, "signedOut");
                    break;
                }
                if (response.status != 200) throw new IOException("HTTP " + response.status);
                SmsLink.connected(this, true, null);
                backoff = 2_000;

                JSONArray requests = new JSONObject(response.body).optJSONArray("requests");
                for (int i = 0; requests != null && i < requests.length(); i++) {
                    JSONObject call = requests.optJSONObject(i);
                    // Dispatched without waiting, so the next poll starts while replies are still
                    // being computed.
                    if (call != null) calls.execute(() -> answer(session, call));
                }
            } catch (Exception e) {
                // A stopped service often surfaces here as an interrupt or a broken connection;
                // that is not a network failure.
                if (!running) break;
                Log.w(TAG, "link poll failed: " + e);
                SmsLink.connected(this, false, "network");
                try {
                    Thread.sleep(backoff);
                } catch (InterruptedException done) {
                    break;
                }
                backoff = Math.min(backoff * 2, 60_000);
            }
        }
        // Only a loop that ended by itself (signed out, session gone) stops the service, and it
        // does so on the main thread.
        if (running) main.post(this::stopSelf);
    }

    private void answer(SmsLink.Session session, JSONObject call) {
        // The id is echoed so the desktop can match the reply; a call without one gets "".
        JsonBody reply = body(session).putSafe("id", call.optString("id"));
        try {
            JSONObject params = call.optJSONObject("params");
            reply.putSafe("result", SmsRpc.call(this,
                call.optString("method"), params != null ? params : new JSONObject()));
        } catch (SmsRpc.Failure failure) {
            reply.putSafe("error", new JsonBody()
                .putSafe("code", failure.code).putSafe("message", failure.getMessage()));
        } catch (Exception e) {
            // Any other failure is reported as PROVIDER; a null message becomes the text "null".
            reply.putSafe("error", new JsonBody()
                .putSafe("code", "PROVIDER").putSafe("message", String.valueOf(e.getMessage())));
        }
        Result posted = request("POST", "phone/reply", session, reply.toString());
        // A refused reply is only logged.
        if (posted.status != 200) Log.w(TAG, "link reply refused: HTTP " + posted.status);
    }

    private void post(String path, JsonBody payload) {
        SmsLink.Session session = session();
        if (session != null) request("POST", path, session, payload.toString());
    }

    private JsonBody body() {
        SmsLink.Session session = session();
        // Without a session the body carries no device field.
        return session == null ? new JsonBody() : body(session);
    }

    private static JsonBody body(SmsLink.Session session) {
        return new JsonBody().putSafe("device", session.device);
    }

    // HTTP ---------------------------------------------------------------------

    private static final class Result {
        final int status;
        final String body;

        Result(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    /**
     * One request. An I/O failure yields status {@code -1} with the exception text as body.
     */
    private static Result request(String method, String path, SmsLink.Session session, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)
                new URL(session.homeserver + "/sms/v1/link/" + path).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15_000);
            // The long-poll timeout applies to every request, replies and events included.
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestProperty("Authorization", "Bearer " + session.token);
            connection.setRequestProperty("X-Ixvoro-Link", session.user);
            if (body != null) {
                byte[] raw = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // Sends a Content-Length header and streams the body without buffering it again.
                connection.setFixedLengthStreamingMode(raw.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(raw);
                }
            }
            int status = connection.getResponseCode();
            // getInputStream throws for 4xx and 5xx, so those read the error stream, which may be
            // null.
            InputStream stream =
                status < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new Result(status, stream == null ? "" : read(stream));
        } catch (IOException e) {
            // -1 matches no HTTP status, so every caller treats it as a failure.
            return new Result(-1, String.valueOf(e));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static String read(InputStream stream) throws IOException {
        try (stream; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) out.write(buffer, 0, n);
            // toString("UTF-8") declares UnsupportedEncodingException, an IOException.
            return out.toString("UTF-8");
        }
    }

    private static String enc(String value) {
        try {
            // Form encoding, so a space becomes "+", e.g. "Pixel 7" becomes "Pixel+7". UTF-8 is
            // always supported, so the catch is never taken.
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    /** Android's "device name"; never absent, {@code MODEL} is a sensible fallback. */
    private String deviceName() {
        // Settings.Global.DEVICE_NAME exists only from API 25.
        String named = Build.VERSION.SDK_INT >= 25
            ? Settings.Global.getString(getContentResolver(), Settings.Global.DEVICE_NAME)
            : null;
        return named == null || named.trim().isEmpty() ? Build.MODEL : named.trim();
    }

    // The notification --------------------------------------------------------

    private Notification notification() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager =
                getSystemService(NotificationManager.class);
            // Created only once; an existing channel keeps whatever importance the user set.
            if (manager.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel channel =
                    new NotificationChannel(CHANNEL, getString(R.string.sms_link_channel),
                        NotificationManager.IMPORTANCE_MIN);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
        }
        // Sharing a request code with the off action is fine, since activity and service
        // PendingIntents never match each other.
        PendingIntent open = PendingIntent.getActivity(this, NOTIFICATION,
            new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Switches the link off without opening the app.
        PendingIntent off = PendingIntent.getService(this, NOTIFICATION,
            new Intent(ACTION_OFF, null, this, SmsLinkService.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_sms_notification)
            .setColor(getColor(R.color.accent))
            .setContentTitle(getString(R.string.sms_link_active))
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setOngoing(true)
            .setShowWhen(false)
            .setContentIntent(open)
            .addAction(0, getString(R.string.sms_link_off), off)
            .build();
    }

    static final class JsonBody extends JSONObject {
        JsonBody putSafe(String key, Object value) {
            try {
                // In Android's org.json a null value removes the key instead of storing JSON null,
                // so a null failure message drops "message".
                put(key, value);
            } catch (Exception e) {
                // put() only rejects null keys and non-finite numbers.
            }
            return this;
        }
    }
}
