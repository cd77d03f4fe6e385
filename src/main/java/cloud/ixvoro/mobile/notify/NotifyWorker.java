/*
 * Pulls device notifications from the server in pages, shows them as local notifications, and
 * sends mark-read requests, all as WorkManager jobs that need a connected network. schedule
 * registers a 15-minute periodic pull, now enqueues a throttled one-off pull, and read enqueues a
 * ReadWorker for one event id. doWork reads the device id and key from shared preferences and
 * resumes from a cursor stored per owner. For each page it removes cleared notifications, posts
 * new ones, and only then saves the next cursor. ReadWorker uses the same credentials and request
 * helper to POST the read mark.
 */
package cloud.ixvoro.mobile.notify;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import cloud.ixvoro.mobile.MainActivity;
import cloud.ixvoro.mobile.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Background pull over the configured Ixvoro endpoint. WorkManager persists the
 * periodic request; constraints require a network connection.
 */
public class NotifyWorker extends Worker {
    /**
     * Input-data key under which read passes the event id to ReadWorker.
     */
    static final String READ_KEY = "event";
    private static final String CAPACITOR = "CapacitorStorage";
    private static final String STATE = "ixvoro_notify";
    private static final String PERIODIC = "ixvoro-notify";
    private static final String NOW = "ixvoro-notify-now";
    /**
     * Caps the pages fetched in one run; if the feed still reports more after this, the saved
     * cursor lets the next run continue from there.
     */
    private static final int MAX_PAGES = 3;

    public NotifyWorker(Context context, WorkerParameters params) { super(context, params); }

    private static Constraints online() {
        return new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();
    }

    /** Safe to call repeatedly (KEEP). */
    public static void schedule(Context context) {
        Notifier.channels(context);
        PeriodicWorkRequest request =
            new PeriodicWorkRequest.Builder(NotifyWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(online()).build();
        // KEEP leaves an already enqueued periodic job untouched, so its 15-minute timing is not
        // restarted by each call.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    /**
     * Reconcile immediately. Unique REPLACE coalesces bursts; a 20 second preference
     * window throttles repeated requests.
     */
    public static void now(Context context) {
        SharedPreferences state = context.getSharedPreferences(STATE, Context.MODE_PRIVATE);
        // Defaults to 0, so the very first call always passes the throttle check below.
        long last = state.getLong("queued", 0);
        long time = System.currentTimeMillis();
        // Returns when the last enqueue was under 20 seconds ago, e.g. last 100000 and time
        // 110000; time 130000 proceeds. The time >= last test stops a clock set backward (time
        // earlier than last) from blocking requests indefinitely.
        if (time - last < 20_000 && time >= last) return;
        // The timestamp is stored before enqueueing, so further calls inside the window return
        // early even while the job is pending.
        state.edit().putLong("queued", time).apply();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(NotifyWorker.class)
            .setConstraints(online()).setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .build();
        WorkManager.getInstance(context).enqueueUniqueWork(NOW, ExistingWorkPolicy.REPLACE, request);
    }

    /**
     * Mark one event read. The request survives process death and retries on
     * network/server failure; KEEP coalesces duplicate requests for the same event.
     */
    public static void read(Context context, long id) {
        // The local notification disappears immediately, before the server has acknowledged the
        // read.
        Notifier.cancel(context, id);
        OneTimeWorkRequest request =
            new OneTimeWorkRequest.Builder(ReadWorker.class).setConstraints(online())
                .setInputData(new Data.Builder().putLong(READ_KEY, id).build()).build();
        // The unique name includes the id, so requests for different events never replace each
        // other.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "ixvoro-read-" + id, ExistingWorkPolicy.KEEP, request);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        String[] credentials = credentials(context);
        // Without valid credentials the run counts as a success, so WorkManager does not retry it;
        // the periodic job simply tries again on its next run.
        if (credentials == null) return Result.success();

        SharedPreferences state = context.getSharedPreferences(STATE, Context.MODE_PRIVATE);
        // Combines the device id with the key's hash, so changing either one resets the cursor
        // without storing the key itself.
        String owner = credentials[0] + ":" + credentials[1].hashCode();
        // A cursor of -1 means no known position: the first page is requested without a query, and
        // its items are not posted.
        long cursor = owner.equals(state.getString("owner", "")) ? state.getLong("cursor", -1) : -1;
        try {
            for (int page = 0; page < MAX_PAGES; page++) {
                String query = cursor < 0 ? ""
                    : "?since=" + cursor + "&shown=" + Notices.shown(Notifier.shown(context));
                Response response = get(context.getString(R.string.notify_url) + "/api/devices/"
                    + credentials[0] + "/notifications" + query, credentials[1]);
                // Unknown device or rejected key: stop without advancing the cursor.
                if (response.status == 401 || response.status == 404) return Result.success();
                // Rate limiting and server errors hand the run back to WorkManager for a retry
                // with backoff, leaving the saved cursor unchanged.
                if (response.status == 429 || response.status >= 500) return Result.retry();
                // Any other non-200 status, such as a 3xx from an unfollowed redirect, ends the
                // run without a retry.
                if (response.status != 200) return Result.success();

                Notices.Feed feed = Notices.parse(response.body);
                for (long id : feed.cleared) Notifier.remove(context, id); // remote read wins.
                // Never dump a full unread history on a fresh install/owner.
                List<Notices.Notice> items = cursor < 0 || MainActivity.visible() ||
                    !Notifier.allowed(context) ? new ArrayList<>() : feed.items;
                for (Notices.Notice notice : items)
                    Notifier.post(context, notice);
                // The summary is refreshed only when this page added or removed something.
                if (!items.isEmpty() || !feed.cleared.isEmpty())
                    Notifier.summary(context, items, feed.cleared);

                // Commit only after the side effects above succeeded.
                cursor = feed.cursor;
                state.edit().putString("owner", owner).putLong("cursor", cursor).apply();
                if (!feed.more) return Result.success();
            }
            return Result.success(); // preserve resumable position for the next job.
        } catch (IOException e) {
            // Network failures, including the size limit enforced in request, are retried by
            // WorkManager.
            return Result.retry();
        } catch (Exception e) {
            // Unreadable response: give up on this run; the next periodic run resumes.
            return Result.success();
        }
    }

    /** Ignore syntactically invalid persisted credentials before building any URL. */
    static String[] credentials(Context context) {
        SharedPreferences all = context.getSharedPreferences(CAPACITOR, Context.MODE_PRIVATE);
        String id = all.getString("ixvoro.deviceId", null);
        String key = all.getString("ixvoro.pullKey", null);
        // Accepts only an id of exactly 36 hex digits or dashes and a key of 32 to 128 characters
        // from letters, digits, underscore and dash; otherwise returns null. The id is lowercased
        // so URLs and the owner string stay stable whatever case was stored.
        return id != null && key != null && id.matches("[0-9a-fA-F-]{36}") &&
            key.matches("[A-Za-z0-9_-]{32,128}") ?
            new String[] { id.toLowerCase(Locale.ROOT), key } : null;
    }

    static final class Response {
        final int status;
        final String body;
        Response(int status, String body) { this.status = status; this.body = body; }
    }

    /**
     * Sends one request with the key in an Authorization header and does not follow redirects, so
     * a 3xx comes back as its own status. Any non-200 response returns an empty body without
     * reading it. The connection is disconnected in every case, including when an exception is
     * thrown.
     */
    static Response request(String method, String url, String key) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Authorization", "Device " + key);
            connection.setRequestProperty("Accept", "application/json");
            if ("POST".equals(method)) { // send an empty body for POST.
                connection.setDoOutput(true);
                // A fixed length of 0 followed by closing the stream sends a POST with no content.
                connection.setFixedLengthStreamingMode(0);
                connection.getOutputStream().close();
            }
            int status = connection.getResponseCode();
            if (status != 200) return new Response(status, "");
            try (InputStream stream = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read; (read = stream.read(buffer)) > 0;) {
                    bytes.write(buffer, 0, read);
                    // Checked after each write, so the body can overshoot the 1,000,000-byte limit
                    // by at most one buffer before the IOException is thrown.
                    if (bytes.size() > 1_000_000) throw new IOException("too large");
                }
                return new Response(status, bytes.toString(StandardCharsets.UTF_8.name()));
            }
        } finally { connection.disconnect(); }
    }

    private static Response get(String url, String key) throws IOException {
        return request("GET", url, key);
    }

    /** Durable mark-read of a single event. */
    public static class ReadWorker extends Worker {
        public ReadWorker(Context context, WorkerParameters params) { super(context, params); }

        @Override
        public Result doWork() {
            Context context = getApplicationContext();
            // A missing id reads as 0, which the check below treats as nothing to send.
            long id = getInputData().getLong(NotifyWorker.READ_KEY, 0);
            String[] credentials = NotifyWorker.credentials(context);
            if (credentials == null || id <= 0) return Result.success();
            try {
                Response response = NotifyWorker.request("POST",
                    context.getString(R.string.notify_url) + "/api/devices/" + credentials[0] +
                    "/notifications/" + id + "/read", credentials[1]);
                // Rate limiting and server errors are retried with no attempt cap.
                if (response.status == 429 || response.status >= 500) return Result.retry();
                return Result.success(); // other statuses are treated as final.
            } catch (IOException e) {
                // getRunAttemptCount starts at 0, so network failures are retried five times; a
                // sixth failure ends the job as a success and drops the request.
                return getRunAttemptCount() < 5 ? Result.retry() : Result.success();
            }
        }
    }
}
