/*
 * Exposes package management to the web page over the Capacitor bridge, each plugin method first
 * checking the WebView's current host and rejecting with FORBIDDEN if it does not match. Install,
 * cancel and uninstall requests are checked with StorePolicy and then passed to a StoreInstaller,
 * whose job updates come back to the page as "state" events. System package broadcasts are
 * forwarded as "changed" events, and resume and pause are relayed to the installer. Auto-update
 * settings are read from StoreUpdates preferences. The installer field is set only in load, which
 * the other handlers rely on.
 */
package cloud.ixvoro.mobile.store;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import cloud.ixvoro.mobile.R;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Native bridge for the store page: reading the installed-apps list,
 * installing, uninstalling, opening apps and handing off to a store app.
 * Every method is refused unless the WebView currently shows a
 * {@code localhost} page or the host of the configured home URL.
 */
@CapacitorPlugin(name = "IxvoroStore")
public class StorePlugin extends Plugin {
    /**
     * Set in load and used by the install, cancel, jobs and uninstall methods and the lifecycle
     * hooks; null until load has run.
     */
    private StoreInstaller installer;
    /**
     * Kept so handleOnDestroy can unregister the same receiver instance that load registered.
     */
    private BroadcastReceiver packages;

    @Override
    public void load() {
        installer = StoreInstaller.get(getContext());
        // Each job update becomes a "state" event with the same fields that jobs() returns, since
        // both go through json(job).
        installer.listen(job -> notifyListeners("state", json(job)));

        packages = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Package broadcasts carry a "package:<id>" URI, so the scheme-specific part is
                // the package id: "package:org.example.app" gives "org.example.app". A missing URI
                // yields a null id instead of an exception.
                Uri data = intent.getData();
                JSObject out = new JSObject();
                out.put("id", data == null ? null : data.getSchemeSpecificPart());
                out.put("action", intent.getAction());
                notifyListeners("changed", out);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        // Without this scheme the filter would match no package broadcasts, because they all carry
        // a package: URI.
        filter.addDataScheme("package");
        // Registered as not exported, so other apps cannot send broadcasts to this receiver
        // directly.
        ContextCompat.registerReceiver(getContext(), packages, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void handleOnResume() {
        installer.resumed();
    }

    @Override
    protected void handleOnPause() {
        installer.paused();
    }

    @Override
    protected void handleOnDestroy() {
        // Detaching the listener first stops further "state" events once the plugin is destroyed.
        installer.listen(null);
        // packages stays null only if load did not get as far as creating the receiver.
        if (packages != null) {
            getContext().unregisterReceiver(packages);
        }
    }

    /**
     * Device facts for the store: supported ABIs, SDK level, which known
     * store apps are installed, whether installs are allowed, and our own
     * package name.
     */
    @PluginMethod
    public void device(PluginCall call) {
        if (!trusted(call))
            return;
        JSObject out = new JSObject();
        out.put("abis", new JSArray(StoreInstaller.abis()));
        out.put("sdk", Build.VERSION.SDK_INT);
        JSArray stores = new JSArray();
        // A key can appear in several STORES rows (two packages share the key fdroid), so
        // contains() keeps each key once even when more than one of its packages is installed.
        for (String[] store : StorePolicy.STORES) {
            if (installed(store[1]) && !contains(stores, store[0])) {
                stores.put(store[0]);
            }
        }
        out.put("stores", stores);
        out.put("canInstall", canInstall());
        out.put("self", getContext().getPackageName());
        call.resolve(out);
    }

    /**
     * Installed apps, leaving out system apps that were never updated. With
     * {@code ids}, only those packages (at most 2000) are looked up.
     */
    @PluginMethod
    public void packages(PluginCall call) {
        if (!trusted(call))
            return;
        PackageManager pm = getContext().getPackageManager();
        JSArray arr = new JSArray();
        // Without ids every installed package is scanned; with ids only those packages are looked
        // up, and no system-app filter is applied.
        JSONArray ids = call.getArray("ids", null);
        try {
            if (ids != null) {
                // Entries beyond the first 2000 are ignored without error, and ids that fail
                // validPackage are skipped rather than rejecting the call.
                for (int i = 0; i < Math.min(ids.length(), 2000); i++) {
                    String id = ids.optString(i);
                    if (!StorePolicy.validPackage(id))
                        continue;
                    try {
                        PackageInfo info = pm.getPackageInfo(id, 0);
                        // The exception is caught per id, so one package that is not installed
                        // does not end the loop.
                        arr.put(describe(pm, info));
                    } catch (PackageManager.NameNotFoundException absent) {
                        // Not installed — nothing to describe.
                    }
                }
            } else {
                for (PackageInfo info : pm.getInstalledPackages(0)) {
                    if (info.applicationInfo == null)
                        continue;
                    // An app that shipped with the system but was updated has both flags set and
                    // is kept. A system app with only FLAG_SYSTEM is left out.
                    boolean system = (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                    boolean updatedSystem = (info.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
                    if (system && !updatedSystem)
                        continue;
                    arr.put(describe(pm, info));
                }
            }
        } catch (RuntimeException e) {
            // Any runtime failure while reading rejects the whole call, and results gathered so
            // far are discarded.
            call.reject("Cannot read the installed apps", "UNAVAILABLE");
            return;
        }
        JSObject out = new JSObject();
        out.put("packages", arr);
        call.resolve(out);
    }

    /**
     * Builds the per-app record for both branches of packages(). The label falls back to the
     * package name when there is no application info.
     */
    private JSObject describe(PackageManager pm, PackageInfo pi) {
        JSObject o = new JSObject();
        o.put("id", pi.packageName);
        o.put("label", pi.applicationInfo == null ? pi.packageName
                : String.valueOf(pm.getApplicationLabel(pi.applicationInfo)));
        o.put("versionName", pi.versionName);
        o.put("versionCode", StoreInstaller.version(pi));
        // The package that installed this app, and whether that was us.
        String installer = null;
        try {
            // getInstallSourceInfo exists from API 30 (R), and older releases use
            // getInstallerPackageName. Any exception leaves installer null, which makes mine
            // false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installer = pm.getInstallSourceInfo(pi.packageName).getInstallingPackageName();
            } else {
                installer = pm.getInstallerPackageName(pi.packageName);
            }
        } catch (Exception e) {
            // Unattributable: report unknown.
        }
        o.put("installer", installer);
        // equals is called on our own package name, so a null installer gives false instead of an
        // exception.
        o.put("mine", getContext().getPackageName().equals(installer));
        // Reports whether open() would find a launch intent for this package.
        o.put("launchable", pm.getLaunchIntentForPackage(pi.packageName) != null);
        return o;
    }

    /**
     * Start an install of an APK from an allow-listed source. Progress and
     * the result arrive as {@code state} events; {@link #jobs} lists what is
     * running now.
     */
    @PluginMethod
    public void install(PluginCall call) {
        if (!trusted(call))
            return;
        String id = call.getString("id");
        String url = call.getString("url");
        String sha256 = call.getString("sha256");
        // The id, URL and hash must all pass before anything else is checked. The title is not
        // validated and is passed on as given, possibly null.
        if (!StorePolicy.validPackage(id) || !StorePolicy.allowedUrl(url)
                || !StorePolicy.validSha256(sha256)) {
            call.reject("Invalid install request", "INVALID");
            return;
        }
        // An absent size is passed on as 0.
        long size = call.getLong("size", 0L);
        // For example, 3 GiB exceeds MAX_SIZE (2 GiB) and is rejected, and so is any negative
        // value, while 0 passes.
        if (size < 0 || size > StorePolicy.MAX_SIZE) {
            call.reject("Invalid size", "INVALID");
            return;
        }
        // A false return is reported as BUSY. On success the call resolves at once, before any
        // download has happened.
        if (!installer.install(id, url, sha256, size, call.getString("title"))) {
            call.reject("Already in progress", "BUSY");
            return;
        }
        call.resolve();
    }

    /** Cancel an install job. */
    @PluginMethod
    public void cancel(PluginCall call) {
        if (!trusted(call))
            return;
        // A missing id becomes an empty string, and the call resolves whatever the installer does
        // with it.
        installer.cancel(call.getString("id", ""));
        call.resolve();
    }

    /** The install jobs this store currently knows about. */
    @PluginMethod
    public void jobs(PluginCall call) {
        if (!trusted(call))
            return;
        JSArray arr = new JSArray();
        for (StoreInstaller.Job job : installer.jobs()) {
            arr.put(json(job));
        }
        JSObject out = new JSObject();
        out.put("jobs", arr);
        call.resolve(out);
    }

    /** Uninstall an installed package. Never the store itself. */
    @PluginMethod
    public void uninstall(PluginCall call) {
        if (!trusted(call))
            return;
        String id = call.getString("id");
        // validPackage runs first, so installed() never receives null. The store's own package is
        // refused even though it is installed.
        if (!StorePolicy.validPackage(id) || !installed(id) || id.equals(getContext().getPackageName())) {
            call.reject("Invalid app", "INVALID");
            return;
        }
        if (!installer.uninstall(id)) {
            call.reject("Already in progress", "BUSY");
            return;
        }
        call.resolve();
    }

    /** Launch an installed app by package. */
    @PluginMethod
    public void open(PluginCall call) {
        if (!trusted(call))
            return;
        String id = call.getString("id");
        // An invalid id short-circuits to null, so it never reaches the package manager and shares
        // the same rejection as an app with no launch intent.
        Intent intent = StorePolicy.validPackage(id)
                ? getContext().getPackageManager().getLaunchIntentForPackage(id)
                : null;
        if (intent == null) {
            call.reject("Cannot open this app", "UNAVAILABLE");
            return;
        }
        getActivity().startActivity(intent);
        call.resolve();
    }

    /**
     * Open the app's page in a known store app ({@code via}); if that fails,
     * launch the store app itself.
     */
    @PluginMethod
    public void handoff(PluginCall call) {
        if (!trusted(call))
            return;
        String id = call.getString("id");
        // Maps the key to the first installed package listed for it in STORES. An unknown key
        // gives null.
        String via = StorePolicy.storePackage(call.getString("via", ""), this::installed);
        if (!StorePolicy.validPackage(id) || via == null) {
            call.reject("No store app to open this app", "UNAVAILABLE");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id))
                .setPackage(via);
        try {
            getActivity().startActivity(intent);
        } catch (RuntimeException e) {
            // startActivity throws a RuntimeException such as ActivityNotFoundException when the
            // store app cannot handle the details link. In that case the store app's own launcher
            // entry is opened instead.
            Intent fallback = getContext().getPackageManager().getLaunchIntentForPackage(via);
            if (fallback == null) {
                call.reject("Cannot open the store app", "UNAVAILABLE");
                return;
            }
            getActivity().startActivity(fallback);
        }
        call.resolve();
    }

    /** The current auto-update setting and the results of the last run. */
    @PluginMethod
    public void autoUpdate(PluginCall call) {
        if (!trusted(call))
            return;
        call.resolve(autoUpdateState());
    }

    @PluginMethod
    public void setAutoUpdate(PluginCall call) {
        if (!trusted(call))
            return;
        Boolean enabled = call.getBoolean("enabled");
        if (enabled == null) {
            call.reject("enabled is required", "INVALID");
            return;
        }
        StoreUpdates.setEnabled(getContext(), enabled);
        call.resolve(autoUpdateState());
    }

    /** An update check on demand. */
    @PluginMethod
    public void checkUpdates(PluginCall call) {
        if (!trusted(call))
            return;
        StoreUpdates.checkNow(getContext());
        call.resolve();
    }

    private JSObject autoUpdateState() {
        SharedPreferences prefs = StoreUpdates.prefs(getContext());
        JSObject out = new JSObject();
        // Auto-update counts as enabled when the preference has never been written.
        out.put("enabled", prefs.getBoolean(StoreUpdates.ENABLED, true));
        long lastCheck = prefs.getLong(StoreUpdates.LAST_CHECK, 0);
        long lastInstalledAt = prefs.getLong(StoreUpdates.LAST_INSTALLED_AT, 0);
        // A stored 0 means never recorded and is reported as null.
        out.put("lastCheck", lastCheck > 0 ? lastCheck : null);
        out.put("lastInstalledAt", lastInstalledAt > 0 ? lastInstalledAt : null);
        JSArray last = new JSArray();
        try {
            // The last-installed list is stored as a JSON array string. A missing entry reads as
            // "[]" and gives an empty list.
            JSONArray ids = new JSONArray(prefs.getString(StoreUpdates.LAST_INSTALLED, "[]"));
            for (int i = 0; i < ids.length(); i++)
                last.put(ids.optString(i));
        } catch (JSONException e) {
            // Unreadable stored list: report it as empty.
        }
        out.put("lastInstalled", last);
        return out;
    }

    @PluginMethod
    public void allowInstalls(PluginCall call) {
        if (!trusted(call))
            return;
        // If installs are already allowed, the call resolves immediately without opening settings.
        if (canInstall()) {
            resolveCan(call);
            return;
        }
        Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getContext().getPackageName()));
        // The call is held until the settings screen returns. allowDone then re-reads the
        // permission, because the activity result itself says nothing about it.
        startActivityForResult(call, settings, "allowDone");
    }

    @ActivityCallback
    private void allowDone(PluginCall call, ActivityResult result) {
        // A null call is ignored, since there is nothing to resolve.
        if (call != null) {
            resolveCan(call);
        }
    }

    private void resolveCan(PluginCall call) {
        JSObject out = new JSObject();
        out.put("canInstall", canInstall());
        call.resolve(out);
    }

    private boolean canInstall() {
        // Android releases below 8.0 (O) have no per-app install permission, so installs count as
        // allowed there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || getContext().getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Only NameNotFoundException counts as not installed; any other exception propagates to the
     * caller.
     */
    private boolean installed(String id) {
        try {
            getContext().getPackageManager().getPackageInfo(id, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static boolean contains(JSArray arr, String value) {
        for (int i = 0; i < arr.length(); i++) {
            if (value.equals(arr.optString(i)))
                return true;
        }
        return false;
    }

    private static JSObject json(StoreInstaller.Job job) {
        JSObject o = new JSObject();
        o.put("id", job.id);
        o.put("title", job.title);
        o.put("state", job.state);
        o.put("done", job.done);
        o.put("total", job.total);
        o.put("error", job.error);
        return o;
    }

    /**
     * Reads the WebView URL on the UI thread and waits up to 2 seconds for it. A timeout,
     * interruption or any other exception leaves host null, which denies the call. The rejection
     * happens here, so callers only need to return when this gives false.
     */
    private boolean trusted(PluginCall call) {
        String host = null;
        try {
            // The WebView URL can only be read on the UI thread.
            FutureTask<String> task = new FutureTask<>(
                    () -> getBridge().getWebView().getUrl());
            getActivity().runOnUiThread(task);
            host = hostOf(task.get(2, TimeUnit.SECONDS));
        } catch (Exception e) {
            // No URL available: deny.
        }
        if (host != null && (host.equals("localhost")
                || host.equals(hostOf(getContext().getString(R.string.home_url))))) {
            return true;
        }
        call.reject("Not available on this page", "FORBIDDEN");
        return false;
    }

    private static String hostOf(String url) {
        if (url == null)
            return null;
        // Uri.getHost returns null for URLs with no authority, such as about:blank, and such pages
        // then fail the host check.
        return Uri.parse(url).getHost();
    }
}
