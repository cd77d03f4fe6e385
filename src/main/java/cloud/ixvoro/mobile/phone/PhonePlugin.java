/*
 * Bridges phone functions to the web layer as Capacitor plugin methods: requesting the dialer
 * role, prompting for runtime permissions, reading and deleting the call log, listing and renaming
 * SIMs, placing calls, searching contacts and handing over launch intents. Every plugin method
 * first runs TrustedPage.check and returns at once when it fails. Slow queries run on one shared
 * background thread, so they finish in the order they were queued. The call-log observer and SIM
 * listener are registered once, when their permissions allow, and registration is tried again
 * after each permission prompt. A launch payload parsed from the starting or a new intent is held
 * until takeLaunch hands it out once.
 */
package cloud.ixvoro.mobile.phone;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionManager;

import androidx.activity.result.ActivityResult;

import cloud.ixvoro.mobile.TrustedPage;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Native phone bridge: the system dialer role, the call log, contacts,
 * SIM listing and placing calls. The web side is UI over this bridge.
 */
@CapacitorPlugin(
    name = "IxvoroPhone",
    permissions = {
        @Permission(alias = "calls",
            strings = {Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG}),
        @Permission(alias = "contacts",
            strings = {Manifest.permission.READ_CONTACTS}),
        @Permission(alias = "phone",
            strings = {Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS}),
        @Permission(alias = "notifications",
            strings = {Manifest.permission.POST_NOTIFICATIONS}),
    })
public class PhonePlugin extends Plugin {

    // Static, so every plugin instance shares it; with a single thread, queued reads and deletes
    // run one at a time in submission order and resolve from that thread.
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    // Main-looper handler that both receives the observer's callbacks and holds the delayed
    // "changed" post.
    private final Handler main = new Handler(Looper.getMainLooper());

    // Matched against the intent type in launchOf to recognise a request to view the call list.
    static final String MIME_CALLS = "vnd.android.cursor.dir/calls";

    private ContentObserver observer;
    private SubscriptionManager.OnSubscriptionsChangedListener simsListener;
    // One shared Runnable is needed so removeCallbacks can cancel a pending post; the empty
    // payload only tells the web side to fetch again.
    private final Runnable changed = () ->
            notifyListeners("changed", new JSObject());

    // The launch payload is held until the web asks for it via takeLaunch.
    private JSObject launch;

    @Override
    public void load() {
        observe();
        // Parses the intent that started the activity; a later intent arrives through
        // handleOnNewIntent instead.
        launch = launchOf(getActivity().getIntent());
    }

    // Called again once permissions are granted, since load runs before the prompt.
    private void observe() {
        // The null checks make this idempotent, since it runs again from permissionsDone after
        // every prompt.
        if (observer == null && CallLogStore.canRead(getContext())) {
            observer = new ContentObserver(main) {
                @Override public void onChange(boolean selfChange) {
                    // The log writes in bursts; settle before reading.
                    main.removeCallbacks(changed);
                    // Debounce: changes at 0, 100 and 250 ms leave a single "changed" event at 550
                    // ms.
                    main.postDelayed(changed, 300);
                }
            };
            try {
                // The true flag also reports changes to descendant URIs such as single call rows.
                getContext().getContentResolver().registerContentObserver(
                        CallLog.Calls.CONTENT_URI, true, observer);
            } catch (SecurityException e) {
                // Reset so a later observe call, after permissions change, can try again.
                observer = null;
            }
        }
        // SIM changes are pushed too, so the picker never shows stale names.
        if (simsListener == null && Sims.allowed(getContext())) {
            SubscriptionManager sm = getContext().getSystemService(SubscriptionManager.class);
            if (sm != null) {
                simsListener = new SubscriptionManager.OnSubscriptionsChangedListener() {
                    @Override public void onSubscriptionsChanged() {
                        notifyListeners("sims", new JSObject());
                    }
                };
                try {
                    sm.addOnSubscriptionsChangedListener(simsListener);
                } catch (Exception e) {
                    // Cleared on failure for the same reason, so the next observe call retries.
                    simsListener = null;
                }
            }
        }
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        JSObject payload = launchOf(intent);
        // Intents that are neither a calls view nor a dial are ignored and keep any earlier
        // pending launch.
        if (payload == null) return;
        launch = payload;
        // The payload is also stored, so a page that misses this event can still fetch it with
        // takeLaunch.
        notifyListeners("open", payload);
    }

    @Override
    protected void handleOnDestroy() {
        if (observer != null) {
            getContext().getContentResolver().unregisterContentObserver(observer);
        }
        SubscriptionManager sm = getContext().getSystemService(SubscriptionManager.class);
        if (simsListener != null && sm != null) {
            sm.removeOnSubscriptionsChangedListener(simsListener);
        }
    }

    /** What the app can do and what it has been granted. */
    @PluginMethod
    public void status(PluginCall call) {
        if (!TrustedPage.check(this, call)) return;
        // Runs off the calling thread because status reads the missed-call count from the call
        // log.
        WORK.execute(() -> call.resolve(status()));
    }

    private JSObject status() {
        JSObject out = new JSObject();
        out.put("isDefault", isDefault());
        // Below Q there is no RoleManager, so the role counts as available and only the telephony
        // feature decides.
        boolean roleAvailable = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || getContext().getSystemService(RoleManager.class)
                        .isRoleAvailable(RoleManager.ROLE_DIALER);
        out.put("roleAvailable", roleAvailable
                && getContext().getPackageManager()
                        .hasSystemFeature(PackageManager.FEATURE_TELEPHONY));
        out.put("canCall", Dialer.canCall(getContext()));
        out.put("callLog", CallLogStore.canRead(getContext()));
        out.put("contacts", getPermissionState("contacts") == PermissionState.GRANTED);
        out.put("simAccess", Sims.allowed(getContext()));
        // The notification permission exists only from Tiramisu on; older releases report it as
        // granted.
        out.put("notifications", Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || getPermissionState("notifications") == PermissionState.GRANTED);
        out.put("missed", CallLogStore.missed(getContext()));
        return out;
    }

    private boolean isDefault() {
        return CallLogStore.isDialer(getContext());
    }

    /**
     * Requests the dialer role, then the runtime permissions once it is held.
     */
    @PluginMethod
    public void becomeDefault(PluginCall call) {
        if (!TrustedPage.check(this, call)) return;
        // When the role is already held the system dialog is skipped and only permissions are
        // asked.
        if (isDefault()) {
            askPermissions(call);
            return;
        }
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager rm = getContext().getSystemService(RoleManager.class);
            if (!rm.isRoleAvailable(RoleManager.ROLE_DIALER)) {
                call.reject("This device has no phone app role", "UNAVAILABLE");
                return;
            }
            intent = rm.createRequestRoleIntent(RoleManager.ROLE_DIALER);
        } else {
            // Before Q the telecom change-default-dialer screen is used, naming this package.
            intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
                    .putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME,
                            getContext().getPackageName());
        }
        // The result is routed to roleDone by its method name, so renaming that method breaks the
        // flow.
        startActivityForResult(call, intent, "roleDone");
    }

    @ActivityCallback
    private void roleDone(PluginCall call, ActivityResult result) {
        // Returns when Capacitor hands back no saved call.
        if (call == null) return;
        // A declined role resolves with status rather than rejecting, so the web side reads
        // isDefault false.
        if (!isDefault()) {
            WORK.execute(() -> call.resolve(status()));
            return;
        }
        askPermissions(call);
    }

    /** Runtime-permission prompt for an already-held role. */
    @PluginMethod
    public void requestAccess(PluginCall call) {
        if (!TrustedPage.check(this, call)) return;
        if (!isDefault()) {
            call.reject("Not the phone app", "NOT_DEFAULT");
            return;
        }
        askPermissions(call);
    }

    private void askPermissions(PluginCall call) {
        // Only the missing ones are requested.
        List<String> missing = new ArrayList<>();
        // Example: with only contacts granted, calls and phone are requested, plus notifications
        // on Tiramisu or later.
        for (String alias : new String[] {"calls", "contacts", "phone"}) {
            if (getPermissionState(alias) != PermissionState.GRANTED) missing.add(alias);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getPermissionState("notifications") != PermissionState.GRANTED) {
            missing.add("notifications");
        }
        if (missing.isEmpty()) {
            // Nothing missing still goes through permissionsDone, so observers get registered and
            // status is returned.
            permissionsDone(call);
            return;
        }
        // The aliases are prompted together, and the result arrives in permissionsDone by name.
        requestPermissionForAliases(missing.toArray(new String[0]),
                call, "permissionsDone");
    }

    @PermissionCallback
    private void permissionsDone(PluginCall call) {
        // Retries observer and listener registration now that the needed permissions may be
        // granted.
        observe();
        WORK.execute(() -> call.resolve(status()));
    }

    /** The device's active SIM subscriptions (see {@link Sims}). */
    @PluginMethod
    public void sims(PluginCall call) {
        if (!TrustedPage.check(this, call)) return;
        WORK.execute(() -> {
            JSObject out = new JSObject();
            out.put("sims", Sims.json(getContext()));
            call.resolve(out);
        });
    }

    @PluginMethod
    public void renameSim(PluginCall call) {
        if (!TrustedPage.check(this, call)) return;
        Integer id = call.getInt("id");
        if (id == null) {
            call.reject("id is required");
            return;
        }
        // An absent name defaults to empty, which Sims.rename treats as clearing the rename.
        Sims.rename(getContext(), id, call.getString("name", ""));
        // The rename only touches local prefs, so the "sims" event is sent here by hand.
        notifyListeners("sims", new JSObject());
        call.resolve();
    }

    @PluginMethod
    public void calls(PluginCall call) {
        if (!TrustedPage.check(this, call)) return;
        if (!CallLogStore.canRead(getContext())) {
            call.reject("Call log permission missing", "PERMISSION");
            return;
        }
        // Clamped to 1..1000 with a default of 300: 0 becomes 1, 5000 becomes 1000.
        int limit = Math.max(1, Math.min(1000, call.getInt("limit", 300)));
        WORK.execute(() -> {
            JSObject out = new JSObject();
            out.put("calls", CallLogStore.calls(getContext(), limit));
            call.resolve(out);
        });
    }

    /** Marks the call log as seen so the missed count clears. */
    @PluginMethod
    public void markCallsSeen(PluginCall call) {
        if (!TrustedPage.check(this, call)) return;
        WORK.execute(() -> {
            CallLogStore.markSeen(getContext());
            call.resolve();
        });
    }

    /** Remove call-log rows by {@code _id} (numeric strings only). */
    @PluginMethod
    public void deleteCalls(PluginCall call) {
        if (!TrustedPage.check(this, call)) return;
        List<String> ids = new ArrayList<>();
        JSArray arr = call.getArray("ids", new JSArray());
        for (int i = 0; i < arr.length(); i++) {
            String id = arr.optString(i, "");
            // Only all-digit strings pass: "12" is kept, while "12a", "-3" and "" are dropped; an
            // empty list is still passed to delete.
            if (id.matches("[0-9]+")) ids.add(id);
        }
        WORK.execute(() -> {
            JSObject out = new JSObject();
            out.put("deleted", CallLogStore.delete(getContext(), ids));
            call.resolve(out);
        });
    }

    @PluginMethod
    public void placeCall(PluginCall call) {
        if (!TrustedPage.check(this, call)) return;
        // Trimmed first, so a number of only spaces is rejected as missing.
        String number = call.getString("number", "").trim();
        if (number.isEmpty()) {
            call.reject("number is required");
            return;
        }
        if (!Dialer.canCall(getContext())) {
            call.reject("Phone permission missing", "PERMISSION");
            return;
        }
        // -1 when no sim is given; Dialer.call decides how it treats that value.
        int sim = call.getInt("sim", -1);
        try {
            // Runs on the calling thread, not WORK; any exception goes back under code CALL, with
            // a fixed message when it has none.
            Dialer.call(getContext(), number, sim);
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage() == null ? "Call failed" : e.getMessage(), "CALL");
        }
    }

    @PluginMethod
    public void contacts(PluginCall call) {
        if (!TrustedPage.check(this, call)) return;
        String query = call.getString("query", "");
        // Clamped to 1..2000 with a default of 500; the query defaults to empty.
        int limit = Math.max(1, Math.min(2000, call.getInt("limit", 500)));
        WORK.execute(() -> {
            JSObject out = new JSObject();
            out.put("contacts", PhoneContacts.search(getContext(), query, limit));
            call.resolve(out);
        });
    }

    /** The pending dial/call-view launch, handed out once. */
    @PluginMethod
    public void takeLaunch(PluginCall call) {
        if (!TrustedPage.check(this, call)) return;
        // Clearing after reading makes each payload one-shot; with none pending, an empty object
        // resolves.
        JSObject out = launch == null ? new JSObject() : launch;
        launch = null;
        call.resolve(out);
    }

    /** Maps a calls-view or dial intent to a launch payload, or null. */
    static JSObject launchOf(Intent intent) {
        // Returns null for a null intent or one without an action.
        if (intent == null || intent.getAction() == null) return null;
        String action = intent.getAction();
        Uri data = intent.getData();
        JSObject out = new JSObject();
        // The calls view is checked first, so a view intent with the calls MIME type never becomes
        // a dial payload.
        if (CallNotifier.ACTION_SHOW_CALLS.equals(action)
                || (Intent.ACTION_VIEW.equals(action)
                        && MIME_CALLS.equals(intent.getType()))) {
            out.put("calls", true);
            return out;
        }
        // Lowercased, so "TEL:" matches; no data or no scheme gives "".
        String scheme = data != null && data.getScheme() != null
                ? data.getScheme().toLowerCase(Locale.ROOT) : "";
        if (!Intent.ACTION_DIAL.equals(action)
                && !(Intent.ACTION_VIEW.equals(action) && "tel".equals(scheme)))
            return null;
        // "tel:123" gives dial "123"; ACTION_DIAL without tel data gives an empty dial string.
        out.put("dial", "tel".equals(scheme) && data.getSchemeSpecificPart() != null
                ? data.getSchemeSpecificPart() : "");
        return out;
    }
}
