/*
 * Runs a foreground service that long-polls the relay's "wait" endpoint on its own thread and
 * passes each non-empty event batch to RingAlerts. onStartCommand either handles the
 * notification's off action, or enters the foreground, checks that a session exists, starts or
 * wakes the loop thread and registers a default-network callback. The loop thread and the network
 * callback share the pause monitor: nap waits on it and wake notifies it, so a network change or a
 * repeated start cuts a retry delay short. Clearing running in onDestroy ends the loop; when the
 * loop ends for another reason while running is still true, it stops the service itself.
 */
package cloud.ixvoro.mobile.ring;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import java.net.HttpURLConnection;

import cloud.ixvoro.mobile.MainActivity;
import cloud.ixvoro.mobile.R;

public class RingService extends Service {
    static final String ACTION_OFF = "cloud.ixvoro.mobile.ring.OFF";
    static final String CHANNEL = "ring_waiting";
    private static final String TAG = "IxvoroRing";
    private static final int NOTIFICATION = 8598;
    /**
     * Read timeout for one long-poll request: 150 seconds.
     */
    private static final int READ_TIMEOUT = 150 * 1000;
    /**
     * Passed as the foreground service type only on API 34 and above; older releases get 0.
     */
    private static final int FOREGROUND_SERVICE_TYPE_SPECIAL_USE =
        1 << 30;

    /**
     * Monitor shared by nap and wake; it guards no data and only carries wake-ups between threads.
     */
    private final Object pause = new Object();
    private Thread loop;
    /**
     * Volatile because the main thread writes it in onStartCommand and onDestroy while the loop
     * thread reads it.
     */
    private volatile boolean running;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Last network reported by the callback, used to tell a real switch from the first report.
     */
    private Network current;

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        // The notification's off button arrives here: the disabled flag is stored before stopping,
        // and START_NOT_STICKY keeps the system from recreating the service.
        if (intent != null && ACTION_OFF.equals(intent.getAction())) {
            Ring.setEnabled(this, false);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Entering the foreground before the session check means the no-session path below also
        // calls startForeground before it stops.
        ServiceCompat.startForeground(
            this,
            NOTIFICATION,
            notification(),
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                ? FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0
        );
        if (Ring.session(this) == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Only one loop thread runs at a time; a repeated start just wakes it from a nap so it
        // retries at once.
        if (loop == null || !loop.isAlive()) {
            running = true;
            loop = new Thread(this::run, "ixvoro-ring");
            loop.start();
        } else {
            wake();
        }
        // Safe to call on every start, because watchNetwork returns early once a callback is
        // registered.
        watchNetwork();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Clearing running first makes the loop exit after its current request, and the interrupt
        // ends any nap with false.
        running = false;
        if (loop != null) {
            loop.interrupt();
        }
        Ring.dropWait();
        // Unregistering can throw; the exception is dropped so the rest of shutdown still runs.
        if (networkCallback != null) {
            try {
                getSystemService(ConnectivityManager.class)
                    .unregisterNetworkCallback(networkCallback);
            } catch (RuntimeException exception) {
            }
        }
        // Reports the link as down while keeping whatever error text was last stored.
        Ring.connected(this, false, Ring.state(this).error);
        super.onDestroy();
    }

    private void run() {
        // backoff is the retry delay in ms, grown by RingBook.backoff; opened is when the last
        // request started; seq is the cursor from the last batch, and null leaves out the since
        // parameter.
        long backoff = 0;
        long opened = 0;
        Long seq = null;
        while (running) {
            Ring.Session session = Ring.session(this);
            if (session == null) {
                break;
            }
            long now = System.currentTimeMillis();
            // Caps the rate at one request per second; a request that opens 300 ms after the
            // previous one naps a full 1000 ms, not the remaining 700.
            if (now - opened < 1 * 1000) {
                if (!nap(1 * 1000)) {
                    break;
                }
            }
            opened = now;
            Ring.Result result = Ring.request(
                session,
                "GET",
                "wait" + (seq == null ? "" : "?since=" + seq),
                null,
                READ_TIMEOUT,
                true
            );
            // If the service was stopped during the request, the loop exits without reporting any
            // state.
            if (!running) {
                break;
            }
            // A refused key (401 or 403) ends the loop with the "expired" state instead of
            // retrying; the service then stops itself below.
            if (result.status == HttpURLConnection.HTTP_UNAUTHORIZED
                    || result.status == HttpURLConnection.HTTP_FORBIDDEN) {
                Log.w(
                    TAG,
                    "ring key refused: HTTP " + result.status
                );
                Ring.connected(this, false, "expired");
                break;
            }
            // On success the cursor moves forward, backoff resets and the loop goes straight to
            // the next request, subject only to the one-second cap.
            if (result.status == HttpURLConnection.HTTP_OK) {
                try {
                    RingEvents.Batch batch =
                        RingEvents.parse(result.body);
                    seq = batch.seq;
                    backoff = 0;
                    Ring.connected(
                        this,
                        true,
                        null
                    );
                    if (!batch.events.isEmpty()) {
                        handle(batch);
                    }
                    continue;
                } catch (Exception exception) {
                    Log.w(
                        TAG,
                        "bad answer from the relay: " + exception
                    );
                }
            } else {
                Log.w(
                    TAG,
                    "ring wait failed: "
                        + (result.status < 0
                        ? result.body
                        : "HTTP " + result.status)
                );
            }
            // Failure path: report "network", grow the delay and nap; the cursor is cleared so the
            // next request omits since.
            Ring.connected(this, false, "network");
            backoff = RingBook.backoff(backoff);
            if (!nap(backoff)) {
                break;
            }
            seq = null;
        }
        // Reached when the loop ended on its own (no session, refused key or interrupt); after
        // onDestroy running is already false and nothing more is done.
        if (running) {
            stopSelf();
        }
    }

    /**
     * Przebudzenie żądaniem lub zmianą sieci przerywa czekanie i ponawianie
     * wtedy jednocześnie.
     */
    private boolean nap(long ms) {
        // Returns false when interrupted and otherwise returns running, so a wake() that ends the
        // wait early gives true and the caller retries at once.
        synchronized (pause) {
            try {
                pause.wait(ms);
            } catch (InterruptedException exception) {
                return false;
            }
            return running;
        }
    }

    private void handle(RingEvents.Batch batch) {
        // A partial wake lock with a 10-second timeout keeps the CPU running while the alerts are
        // handled; the timeout frees it even if handling hangs.
        PowerManager power = getSystemService(PowerManager.class);
        PowerManager.WakeLock lock = power == null
            ? null
            : power.newWakeLock(
        PowerManager.PARTIAL_WAKE_LOCK,
          "ixvoro:ring"
      );
        if (lock != null) {
            lock.acquire(10 * 1000L);
        }
        try {
            RingAlerts.onEvents(this, batch.events);
        } finally {
            // The isHeld check is needed because a timed lock may already have expired, and
            // releasing a lock that is not held throws.
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
    }

    private void wake() {
        synchronized (pause) {
            pause.notifyAll();
        }
    }

    private void watchNetwork() {
        if (networkCallback != null) {
            return;
        }
        // A switch to a different network drops the pending wait and wakes the loop so it
        // reconnects over the new one; the first network report wakes the loop only if the link is
        // down.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network available) {
                Network previous = current;
                current = available;
                if (previous != null
                        && !previous.equals(available)) {
                    Ring.dropWait();
                    wake();
                } else if (
                    previous == null
                        && !Ring.state(RingService.this).connected
                ) {
                    wake();
                }
            }
        };
        try {
            getSystemService(ConnectivityManager.class)
                .registerDefaultNetworkCallback(networkCallback);
        } catch (RuntimeException exception) {
            // Leaving networkCallback null lets the next start try registering again.
            networkCallback = null;
        }
    }

    private Notification notification() {
        // On API 26 and above the minimum-importance channel, without a badge, is created once and
        // reused after that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notifications =
                getSystemService(NotificationManager.class);
            if (notifications.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel channel =
                    new NotificationChannel(
                        CHANNEL,
                        getString(
                            R.string.ring_channel_waiting
                        ),
                        NotificationManager.IMPORTANCE_MIN
                    );
                channel.setShowBadge(false);
                notifications.createNotificationChannel(channel);
            }
        }
        // Tapping the notification opens MainActivity in a new task, or reuses it if it is already
        // on top.
        PendingIntent open = PendingIntent.getActivity(
            this,
            NOTIFICATION,
            new Intent(this, MainActivity.class)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                ),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        // The action button sends ACTION_OFF back to this service, where onStartCommand disables
        // ring and stops.
        PendingIntent off = PendingIntent.getService(
            this,
            NOTIFICATION,
            new Intent(ACTION_OFF, null, this, RingService.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        // An ongoing, minimum-priority service notification with no timestamp, as needed for the
        // foreground state.
        return new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_call_notification)
            .setColor(getColor(R.color.accent))
            .setContentTitle(
                getString(
          R.string.ring_waiting,
          getString(R.string.app_name)
      )
            )
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setOngoing(true)
            .setShowWhen(false)
            .setContentIntent(open)
            .addAction(
                0,
                getString(R.string.sms_link_off),
                off
            )
            .build();
    }
}
