/*
 * Keeps apps on the phone updated from the marketplace in the background, using WorkManager jobs
 * that run Run.doWork, which calls check. check lists the installed user and updated system apps
 * and posts their version codes to the server. It turns the reply into updates, lets
 * StoreUpdatesPolicy.plan split them into silent and manual, and installs the silent ones through
 * StoreInstaller, waiting on its listener for a bounded time. It then posts notifications for
 * installed and waiting apps, and starts the app's own update last. State shared between runs
 * lives in the PREFS SharedPreferences file: the enabled switch, the last check time, the last
 * installed names and the key of the last waiting notification.
 */
package cloud.ixvoro.mobile.store;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import cloud.ixvoro.mobile.MainActivity;
import cloud.ixvoro.mobile.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Phone-wide marketplace updates for apps installed by any source. */
public final class StoreUpdates {
    /**
     * Intent extra holding the page URL for MainActivity; post sets it to the same URL as the
     * intent data.
     */
    public static final String EXTRA_URL = "cloud.ixvoro.mobile.OPEN_URL";
    /**
     * ENABLED is read with a default of true, so the feature is on until setEnabled(false) is
     * stored.
     */
    static final String PREFS = "ixvoro_store_updates", ENABLED = "enabled";
    static final String LAST_CHECK = "last_check", LAST_INSTALLED = "last_installed";
    /**
     * NOTIFIED stores StoreUpdatesPolicy.key of the manual list last shown, so an unchanged
     * waiting set is not posted again.
     */
    static final String LAST_INSTALLED_AT = "last_installed_at", NOTIFIED = "notified_manual";
    static final String CHANNEL = "store_updates";
    /**
     * NOW becomes "ixvoro-store-updates-now", a separate unique name, so an on-demand check
     * neither replaces nor is replaced by the periodic job.
     */
    private static final String WORK = "ixvoro-store-updates", NOW = WORK + "-now";
    /**
     * 8 × 60 × 1000 = 480,000 ms, the longest install() blocks waiting for background installs to
     * finish.
     */
    private static final long WAIT_MS = 8L * 60L * 1000L;
    /**
     * Both ids are used with the CHANNEL tag, and post offsets them by 7100 for PendingIntent
     * request codes (7101 and 7102), so the two tap intents stay distinct.
     */
    private static final int ID_WAITING = 1, ID_INSTALLED = 2;

    private StoreUpdates() {}

    /**
     * Runs every 6 hours within a 1-hour flex window. KEEP leaves an existing schedule untouched,
     * so repeated calls don't push the next run back. Backoff starts at 30 minutes and only
     * applies when Run returns retry.
     */
    public static void schedule(Context context) {
        if (!enabled(context)) { cancel(context); return; }
        PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(
                Run.class, 6, TimeUnit.HOURS, 1, TimeUnit.HOURS
        ).setConstraints(constraints()).setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL, 30, TimeUnit.MINUTES
        ).build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK, ExistingPeriodicWorkPolicy.KEEP, work
        );
    }

    public static void cancel(Context context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK);
    }

    /**
     * Needs only a network connection, unlike the periodic job, which also waits for battery and
     * storage not being low. KEEP ignores the request while an earlier one-off check is still
     * pending.
     */
    static void checkNow(Context context) {
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(Run.class)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        WorkManager.getInstance(context).enqueueUniqueWork(NOW, ExistingWorkPolicy.KEEP, work);
    }

    static boolean enabled(Context context) { return prefs(context).getBoolean(ENABLED, true); }

    /**
     * The flag is written before schedule() runs, because schedule() reads enabled() and would
     * otherwise cancel. Disabling removes only the waiting notification and leaves the installed
     * one in place.
     */
    static void setEnabled(Context context, boolean value) {
        prefs(context).edit().putBoolean(ENABLED, value).apply();
        if (value) { schedule(context); checkNow(context); }
        else { cancel(context); NotificationManagerCompat.from(context).cancel(CHANNEL, ID_WAITING); }
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static Constraints constraints() {
        return new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true).setRequiresStorageNotLow(true).build();
    }

    /**
     * IOException and JSONException from the request propagate to Run, which decides whether to
     * retry.
     */
    static void check(Context context) throws IOException, JSONException {
        var pm = context.getPackageManager();
        Map<String, StoreUpdatesPolicy.Local> local = phone(pm);
        JSONArray items = ask(context, local).optJSONArray("items");
        List<StoreUpdatesPolicy.Update> updates = new ArrayList<>();
        // A missing "items" array yields no updates, but planning and notifyWaiting still run, so
        // an existing waiting notification is cleared. Items without a "method" object are
        // skipped. isNull turns JSON null url and sha256 into Java null.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i), method = item == null ? null : item.optJSONObject("method");
            if (method == null) continue;
            updates.add(new StoreUpdatesPolicy.Update(
                    item.optString("package"), item.optString("title"), item.optBoolean("update"),
                    method.optString("action"), method.isNull("url") ? null : method.optString("url"),
                    method.isNull("sha256") ? null : method.optString("sha256"),
                    method.optLong("size", 0), method.optLong("version_code", 0)
            ));
        }
        String self = context.getPackageName();
        StoreUpdatesPolicy.Plan plan = StoreUpdatesPolicy.plan(updates, local, self, Build.VERSION.SDK_INT);
        // LAST_CHECK is written only after a reply was received and parsed, so failed requests
        // leave the previous time.
        prefs(context).edit().putLong(LAST_CHECK, System.currentTimeMillis()).apply();
        List<StoreUpdatesPolicy.Update> manual = new ArrayList<>(plan.manual);
        // On API 26+ without permission to request installs, every silent update, including the
        // app's own, moves to the manual list and is only notified.
        if (Build.VERSION.SDK_INT >= 26 && !pm.canRequestPackageInstalls()) {
            manual.addAll(plan.silent); plan.silent.clear();
        }
        // The app's own update is kept apart and started only after the other installs, the stored
        // state and the notifications are done, and it is not awaited.
        List<StoreUpdatesPolicy.Update> selfUpdate = new ArrayList<>(), others = new ArrayList<>();
        for (StoreUpdatesPolicy.Update update : plan.silent) {
            if (update.pkg.equals(self)) selfUpdate.add(update); else others.add(update);
        }
        List<String> installed = new ArrayList<>();
        // Only jobs that finished within WAIT_MS come back. "installed" ones are reported by
        // title, falling back to the job id. Ones failing with NEEDS_USER become manual. Other
        // failures and timeouts appear in neither list.
        for (StoreInstaller.Job job : install(context, others)) {
            if ("installed".equals(job.state)) installed.add(job.title == null ? job.id : job.title);
            else if (StoreInstaller.NEEDS_USER.equals(job.error)) {
                for (StoreUpdatesPolicy.Update update : others) if (update.pkg.equals(job.id)) manual.add(update);
            }
        }
        // LAST_INSTALLED is replaced with a JSON array of names only when at least one install
        // succeeded.
        if (!installed.isEmpty()) {
            prefs(context).edit().putString(LAST_INSTALLED, new JSONArray(installed).toString())
                    .putLong(LAST_INSTALLED_AT, System.currentTimeMillis()).apply();
            notifyInstalled(context, installed);
        }
        // Called even with an empty list so a stale waiting notification is removed.
        notifyWaiting(context, manual);
        for (StoreUpdatesPolicy.Update update : selfUpdate) {
            StoreInstaller.get(context).install(
                    update.pkg, update.url, update.sha256.toLowerCase(Locale.ROOT),
                    update.size, update.title, true
            );
        }
    }

    /**
     * Registers the listener before starting any job so no completion is missed. Holding the lock
     * around each install() and running.add means a listener call on another thread cannot check
     * running before the package is recorded. Only background jobs in a finished state count, and
     * only if their id is still in running.
     */
    private static List<StoreInstaller.Job> install(Context context, List<StoreUpdatesPolicy.Update> updates) {
        List<StoreInstaller.Job> done = new ArrayList<>();
        if (updates.isEmpty()) return done;
        StoreInstaller installer = StoreInstaller.get(context);
        Set<String> running = new HashSet<>();
        Object lock = new Object();
        StoreInstaller.Listener listener = job -> {
            if (!job.background || !StoreInstaller.over(job.state)) return;
            synchronized (lock) {
                if (running.remove(job.id)) { done.add(job); lock.notifyAll(); }
            }
        };
        installer.observe(listener);
        try {
            for (StoreUpdatesPolicy.Update update : updates) synchronized (lock) {
                if (installer.install(update.pkg, update.url, update.sha256.toLowerCase(Locale.ROOT),
                        update.size, update.title, true)) running.add(update.pkg);
            }
            // wait(left) recomputes the remaining time after every wake-up, so notifications or
            // spurious wake-ups never extend the 8-minute limit. Jobs still running at the
            // deadline are left out of the result.
            long limit = System.currentTimeMillis() + WAIT_MS;
            synchronized (lock) {
                while (!running.isEmpty()) {
                    long left = limit - System.currentTimeMillis();
                    if (left <= 0) break; lock.wait(left);
                }
            }
        } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        finally { installer.unobserve(listener); }
        synchronized (lock) { return new ArrayList<>(done); }
    }

    /**
     * Skips entries without applicationInfo and system apps that were never updated, while updated
     * system apps are kept. An installer lookup that throws leaves the installer null. The map
     * stops at 2000 entries.
     */
    static Map<String, StoreUpdatesPolicy.Local> phone(PackageManager pm) {
        Map<String, StoreUpdatesPolicy.Local> result = new HashMap<>();
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            if (info.applicationInfo == null
                    || ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    && (info.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0)) continue;
            String installer = null;
            try {
                // API 30+ reads the installer from getInstallSourceInfo, and older versions use
                // getInstallerPackageName.
                installer = Build.VERSION.SDK_INT >= 30
                        ? pm.getInstallSourceInfo(info.packageName).getInstallingPackageName()
                        : pm.getInstallerPackageName(info.packageName);
            } catch (Exception ignored) {}
            result.put(info.packageName, new StoreUpdatesPolicy.Local(StoreInstaller.version(info), installer));
            if (result.size() >= 2000) break;
        }
        return result;
    }

    /**
     * Builds the request body from the platform, up to 8 ABIs joined by commas, the SDK level, the
     * stores present on the phone and every package with its version code.
     */
    private static JSONObject ask(Context context, Map<String, StoreUpdatesPolicy.Local> local)
            throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("platform", "android");
        List<String> abis = StoreInstaller.abis();
        body.put("abis", String.join(",", abis.subList(0, Math.min(abis.size(), 8))));
        body.put("sdk", Build.VERSION.SDK_INT);
        List<String> stores = new ArrayList<>();
        // Each StorePolicy.STORES row is used as [name, package]: the name is sent when that
        // package is installed, once per name.
        for (String[] store : StorePolicy.STORES) {
            if (local.containsKey(store[1]) && !stores.contains(store[0])) stores.add(store[0]);
        }
        body.put("stores", String.join(",", stores));
        JSONArray packages = new JSONArray();
        for (Map.Entry<String, StoreUpdatesPolicy.Local> item : local.entrySet()) {
            packages.put(new JSONObject().put("id", item.getKey()).put("version_code", item.getValue().versionCode));
        }
        body.put("packages", packages);
        byte[] text = body.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(home(context) + "api/store/updates").openConnection();
        // 20-second connect and 30-second read timeouts bound each request.
        connection.setConnectTimeout(20_000); connection.setReadTimeout(30_000);
        connection.setRequestMethod("POST"); connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("User-Agent", "MarketStore/1 (+https://marketplace.example)");
        try {
            try (OutputStream out = connection.getOutputStream()) { out.write(text); }
            // A non-200 status becomes IOException "http-<code>", which Run treats as retryable.
            if (connection.getResponseCode() != 200) throw new IOException("http-" + connection.getResponseCode());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[16_384]; int count;
                // The limit is checked after each chunk: 8 << 20 = 8,388,608 bytes, so a reply is
                // rejected as soon as it passes that size.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    if (out.size() > (8 << 20)) throw new IOException("too-large");
                }
            }
            return new JSONObject(out.toString("UTF-8"));
        } finally { connection.disconnect(); }
    }

    /**
     * Only scheme and authority of home_url are kept, so any path or query is dropped and the
     * result always ends in "/".
     */
    private static String home(Context context) {
        Uri uri = Uri.parse(context.getString(R.string.home_url));
        return uri.getScheme() + "://" + uri.getAuthority() + "/";
    }

    private static void notifyInstalled(Context context, List<String> names) {
        post(context, ID_INSTALLED,
                context.getString(R.string.store_updates_installed),
                StoreUpdatesPolicy.titles(names, 4, context.getString(R.string.store_updates_more)),
                "store/mine");
    }

    /**
     * An empty list clears the notification and the stored key. Otherwise the notification is
     * posted only when the key differs, and the key is saved only if posting succeeded, so a
     * blocked notification is tried again on the next check.
     */
    private static void notifyWaiting(Context context, List<StoreUpdatesPolicy.Update> manual) {
        String key = StoreUpdatesPolicy.key(manual); SharedPreferences prefs = prefs(context);
        if (manual.isEmpty()) {
            NotificationManagerCompat.from(context).cancel(CHANNEL, ID_WAITING);
            prefs.edit().remove(NOTIFIED).apply();
        } else if (!key.equals(prefs.getString(NOTIFIED, null))) {
            List<String> names = new ArrayList<>();
            for (StoreUpdatesPolicy.Update update : manual) names.add(update.title);
            if (post(context, ID_WAITING, context.getString(R.string.store_updates_waiting),
                    StoreUpdatesPolicy.titles(names, 4, context.getString(R.string.store_updates_more)), "store/mine")) {
                prefs.edit().putString(NOTIFIED, key).apply();
            }
        }
    }

    /**
     * Returns false without posting when notifications are off for the app, when
     * POST_NOTIFICATIONS is missing on API 33+, or when notify throws SecurityException. The
     * caller uses this result to decide whether to record the notification.
     */
    private static boolean post(Context context, int id, String title, String text, String route) {
        NotificationManagerCompat notifications = NotificationManagerCompat.from(context);
        if (!notifications.areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
        channel(context);
        String url = home(context) + route;
        // An explicit MainActivity intent carrying the URL both as data and as EXTRA_URL.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
        // request code.
        PendingIntent action = PendingIntent.getActivity(context, id + 7100, new Intent(
                Intent.ACTION_VIEW, Uri.parse(url), context, MainActivity.class
        ).putExtra(EXTRA_URL, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_ixvoro).setColor(context.getColor(R.color.accent))
                .setContentTitle(title).setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setCategory(NotificationCompat.CATEGORY_STATUS).setPriority(NotificationCompat.PRIORITY_LOW)
                .setOnlyAlertOnce(true).setAutoCancel(true).setContentIntent(action);
        try { notifications.notify(CHANNEL, id, builder.build()); return true; }
        catch (SecurityException ignored) { return false; }
    }

    /**
     * Channels exist only on API 26+. The channel is recreated before each post with low
     * importance and no badge.
     */
    private static void channel(Context context) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(CHANNEL,
                context.getString(R.string.store_updates_channel),
                NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false); manager.createNotificationChannel(channel);
    }

    /**
     * WorkManager entry point for both the periodic and the one-off jobs.
     */
    public static final class Run extends Worker {
        public Run(@NonNull Context context, @NonNull WorkerParameters parameters) { super(context, parameters); }
        @NonNull
        @Override
        public Result doWork() {
            Context context = getApplicationContext();
            // A disabled feature returns success without any network call.
            if (!StoreUpdates.enabled(context)) return Result.success();
            // IOException retries while getRunAttemptCount is 0, 1 or 2, then gives up with
            // success. Parse and runtime errors succeed at once, so a periodic job keeps its
            // normal schedule.
            try { StoreUpdates.check(context); return Result.success(); }
            catch (IOException error) { return getRunAttemptCount() < 3 ? Result.retry() : Result.success(); }
            catch (JSONException | RuntimeException ignored) { return Result.success(); }
        }
    }
}
