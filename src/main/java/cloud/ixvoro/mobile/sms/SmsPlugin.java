/*
 * Exposes the phone's SMS/MMS provider, sending, number blocking, the homeserver link and
 * auto-reply settings to a Capacitor page. Each plugin method first passes the call through
 * TrustedPage.check and validates its arguments. It then either answers at once or runs the
 * provider, send or blocking work on the shared SmsStatusReceiver.WORK executor, resolving or
 * rejecting the call from that thread. The mms-sms content observer and the static refreshSoon
 * both feed one debounced "changed" event. Onboarding runs becomeDefault, then roleDone after the
 * system dialog, then askPermissions and permissionsDone, and each path ends by resolving with the
 * status object. The static fields foreground, showing and live are shared with other classes so
 * they can ask whether a thread is on screen and request a reload.
 */
package cloud.ixvoro.mobile.sms;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;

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

import org.json.JSONException;
import org.json.JSONObject;

// Bridge between the messages page and the phone's SMS/MMS provider.
// Every method first checks that the caller is the trusted page; reading
// needs SMS access, and sending needs this app to be the default SMS app.
// The plugin emits "changed" when the provider changes and "open" for
// launch intents.
@CapacitorPlugin(
    name = "IxvoroSms",
    permissions = {
        @Permission(
            alias = "sms",
            strings = {
                Manifest.permission.READ_SMS,
                Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS,
                Manifest.permission.RECEIVE_MMS
            }
        ),
        @Permission(alias = "contacts", strings = { Manifest.permission.READ_CONTACTS }),
        @Permission(
            alias = "phone",
            strings = { Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS }
        ),
        @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class SmsPlugin extends Plugin {
    // Whether the app is resumed, and which thread the page has open;
    // static so the receivers can read them through isShowing.
    private static volatile boolean foreground;
    // Starts at -1, the same value number() returns for a missing or non-numeric threadId, so a
    // setActive call without a usable id resets it to this state.
    private static volatile long showing = -1;

    // The instance refreshSoon posts through, published in load; volatile because it is written on
    // the main thread and read from other threads.
    private static volatile SmsPlugin live;

    // Main-looper handler: the observer callbacks and every posting of the changed runnable run on
    // the main thread.
    private final Handler main = new Handler(Looper.getMainLooper());
    private ContentObserver observer;
    // A single shared Runnable, so that removeCallbacks can cancel an emission still pending
    // before it is posted again.
    private final Runnable changed = () -> notifyListeners("changed", new JSObject());
    // Launch intent held until the page asks for it, or null once delivered:
    // the page may not have an "open" listener yet when the app starts.
    private JSObject launch;

    @Override
    public void load() {
        live = this;
        // Without SMS access the registration fails and observer stays null; permissionsDone calls
        // observe() again once access may have been granted.
        observe();
        launch = launchOf(getActivity().getIntent());
    }

    // True while the app is in front with this thread open.
    static boolean isShowing(long thread) {
        // Example: with foreground true and showing 42, isShowing(42) is true and isShowing(7) is
        // false; after handleOnPause both are false.
        return foreground && showing == thread;
    }

    // Asks the page to reload shortly; a no-op while no plugin is loaded.
    static void refreshSoon() {
        SmsPlugin plugin = live;
        if (plugin == null) return;
        // Removing before posting debounces: calls at 0 ms and 300 ms leave one "changed" emission
        // at 700 ms.
        plugin.main.removeCallbacks(plugin.changed);
        plugin.main.postDelayed(plugin.changed, 400);
    }

    // mms-sms covers both the SMS and the MMS tables.
    private void observe() {
        if (observer != null) return; // already registered
        observer = new ContentObserver(main) {
            @Override
            public void onChange(boolean selfChange) {
                // Same 400 ms debounce as refreshSoon, sharing the one runnable, so provider
                // changes and explicit refreshes collapse into a single event.
                main.removeCallbacks(changed);
                main.postDelayed(changed, 400);
            }
        };
        // registerContentObserver can throw SecurityException when read access is missing;
        // resetting observer to null lets a later observe() retry instead of stopping at the guard
        // above.
        try {
            getContext()
                .getContentResolver()
                .registerContentObserver(Uri.parse("content://mms-sms/"), true, observer);
        } catch (SecurityException e) {
            observer = null;
        }
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        // Intents that are neither the app's open action nor an sms-style uri leave the held
        // launch untouched.
        JSObject open = launchOf(intent);
        if (open == null) return;
        // Kept as well as emitted, so takeLaunch still returns it once if the page had no "open"
        // listener at that moment.
        launch = open;
        notifyListeners("open", open);
    }

    @Override
    protected void handleOnResume() {
        // setActive also sets this flag, and handleOnPause and handleOnDestroy clear it.
        foreground = true;
    }

    @Override
    protected void handleOnPause() {
        foreground = false;
    }

    // Clears the in-front flag and stops watching the provider.
    @Override
    protected void handleOnDestroy() {
        foreground = false;
        // Cleared only if it still points here, so tearing down an older instance does not
        // unpublish a newer one.
        if (live == this) live = null;
        main.removeCallbacks(changed);
        // Unregistered only when registration succeeded; observer is null after a
        // SecurityException.
        if (observer != null) getContext().getContentResolver().unregisterContentObserver(observer);
    }

    @PluginMethod
    public void status(PluginCall call) {
        if (!trusted(call)) return;
        call.resolve(status());
    }

    private JSObject status() {
        JSObject out = new JSObject();
        out.put("isDefault", SmsStore.isDefault(getContext()));
        out.put("canRead", SmsStore.canRead(getContext()));
        out.put("contacts", getPermissionState("contacts") == PermissionState.GRANTED);
        out.put(
            "notifications",
            Build.VERSION.SDK_INT < 33 || getPermissionState("notifications") == PermissionState.GRANTED
        );
        out.put(
            "roleAvailable",
            Build.VERSION.SDK_INT < 29 ||
                getContext().getSystemService(RoleManager.class).isRoleAvailable(RoleManager.ROLE_SMS)
        );
        return out;
    }

    // Step 1: the system confirmation for the default-SMS role. The user
    // grants via a system dialog; the result lands in roleDone below.
    @PluginMethod
    public void becomeDefault(PluginCall call) {
        if (!trusted(call)) return;
        // Role already held: skip the system dialog and go straight to the runtime permissions.
        if (SmsStore.isDefault(getContext())) {
            askPermissions(call);
            return;
        }
        Intent intent;
        if (Build.VERSION.SDK_INT >= 29) {
            RoleManager roles = getContext().getSystemService(RoleManager.class);
            if (!roles.isRoleAvailable(RoleManager.ROLE_SMS)) {
                call.reject("This device has no SMS app role", "UNAVAILABLE");
                return;
            }
            intent = roles.createRequestRoleIntent(RoleManager.ROLE_SMS);
        } else {
            // Before API 29 the system is asked to make this package the default SMS app through
            // the Telephony change-default intent.
            intent =
                new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT).putExtra(
                    Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
                    getContext().getPackageName()
                );
        }
        // Capacitor keeps the call and passes it to roleDone by name when the dialog returns.
        startActivityForResult(call, intent, "roleDone");
    }

    @ActivityCallback
    private void roleDone(PluginCall call, ActivityResult result) {
        if (call == null) return; // no saved call to answer
        // The ActivityResult itself is not read; the outcome is taken from SmsStore.isDefault,
        // which also covers a user who backs out.
        if (!SmsStore.isDefault(getContext())) {
            call.resolve(status()); // not granted: status tells the page so
            return;
        }
        askPermissions(call);
    }

    // Step 2 on its own, for when the role is already held.
    @PluginMethod
    public void requestAccess(PluginCall call) {
        if (!trusted(call)) return;
        if (!SmsStore.isDefault(getContext())) {
            call.reject("Not the phone's SMS app", "NOT_DEFAULT");
            return;
        }
        askPermissions(call);
    }

    // Contacts, phone state and, on Android 13+, notifications; only the
    // missing ones are asked for.
    private void askPermissions(PluginCall call) {
        // Example: with contacts granted, phone denied and notifications denied on API 34, this
        // requests ["phone", "notifications"].
        List<String> missing = new ArrayList<>();
        if (getPermissionState("contacts") != PermissionState.GRANTED) missing.add("contacts");
        if (getPermissionState("phone") != PermissionState.GRANTED) missing.add("phone");
        if (Build.VERSION.SDK_INT >= 33 && getPermissionState("notifications") != PermissionState.GRANTED) {
            missing.add("notifications");
        }
        // Nothing to ask: the callback is called directly, so the call still resolves with status
        // just as it does after a dialog.
        if (missing.isEmpty()) {
            permissionsDone(call);
            return;
        }
        // Capacitor calls permissionsDone by name once the user has answered.
        requestPermissionForAliases(missing.toArray(new String[0]), call, "permissionsDone");
    }

    @PermissionCallback
    private void permissionsDone(PluginCall call) {
        observe(); // SMS permission might have just been granted
        call.resolve(status());
    }

    @PluginMethod
    public void threads(PluginCall call) {
        // readable rejects with PERMISSION itself, so returning is all that is left to do here.
        if (!trusted(call) || !readable(call)) return;
        // The provider query runs on WORK, off the main thread; resolve and reject are called from
        // that worker.
        SmsStatusReceiver.WORK.execute(() -> {
            try {
                JSObject out = new JSObject();
                out.put("threads", SmsStore.threads(getContext()));
                call.resolve(out);
            } catch (Exception e) {
                call.reject(e.getMessage(), "PROVIDER");
            }
        });
    }

    @PluginMethod
    public void messages(PluginCall call) {
        if (!trusted(call) || !readable(call)) return;
        long thread = number(call.getString("threadId"));
        // Read as SmsRpc does: an epoch-milliseconds number arrives as a Long, which getDouble
        // ignores. 0 when absent, and its meaning is left to SmsStore.messages.
        long before = (long) call.getData().optDouble("before", 0);
        // Clamped to 1..500: 1000 becomes 500, 0 or -5 becomes 1, and an absent limit gives 80.
        int limit = Math.max(1, Math.min(500, call.getInt("limit", 80)));
        // Covers a missing, non-numeric or negative threadId alike.
        if (thread < 0) {
            call.reject("threadId is required");
            return;
        }
        SmsStatusReceiver.WORK.execute(() -> {
            try {
                call.resolve(SmsStore.messages(getContext(), thread, before, limit));
            } catch (Exception e) {
                call.reject(e.getMessage(), "PROVIDER");
            }
        });
    }

    @PluginMethod
    public void attachment(PluginCall call) {
        if (!trusted(call) || !readable(call)) return;
        long id = number(call.getString("id"));
        SmsStatusReceiver.WORK.execute(() -> {
            // An unusable id skips the lookup and ends in the same NOT_FOUND as an attachment the
            // store cannot find.
            String dataUrl = id < 0 ? null : SmsStore.attachment(getContext(), id);
            if (dataUrl == null) {
                call.reject("Attachment not found", "NOT_FOUND");
                return;
            }
            JSObject out = new JSObject();
            out.put("dataUrl", dataUrl);
            call.resolve(out);
        });
    }

    // The conversation `to` would join, if one exists.
    @PluginMethod
    public void thread(PluginCall call) {
        if (!trusted(call) || !readable(call)) return;
        // strings drops blank entries, so ["", "  "] counts as empty.
        List<String> to = strings(call.getArray("to"));
        if (to.isEmpty()) {
            call.reject("to is required");
            return;
        }
        SmsStatusReceiver.WORK.execute(() -> {
            Long thread = SmsStore.threadFor(getContext(), to);
            JSObject out = new JSObject();
            // Thread ids travel as strings; JSON null means no existing conversation with these
            // recipients.
            out.put("threadId", thread == null ? JSONObject.NULL : String.valueOf(thread));
            call.resolve(out);
        });
    }

    @PluginMethod
    public void send(PluginCall call) {
        if (!trusted(call)) return;
        List<String> to = strings(call.getArray("to"));
        String body = call.getString("body", "");
        List<MmsPdu.Part> parts;
        try {
            // Attachments are parsed before any other check, so a malformed one is rejected with
            // SmsRpc's own message.
            parts = SmsRpc.parts(call.getArray("attachments", new JSArray()));
        } catch (SmsRpc.Failure bad) {
            call.reject(bad.getMessage());
            return;
        }
        // Needs at least one recipient and either non-blank text or an attachment; a body of "  "
        // with no attachments is rejected.
        if (to.isEmpty() || (body.trim().isEmpty() && parts.isEmpty())) {
            call.reject("Nothing to send");
            return;
        }
        if (!SmsStore.isDefault(getContext())) {
            // Only the SMS app may write to telephony.
            call.reject("Not the phone's SMS app", "NOT_DEFAULT");
            return;
        }
        // -1 when absent, passed on to SmsSender.send as the requested subscription.
        int requested = call.getInt("subscription", -1);
        SmsStatusReceiver.WORK.execute(() -> {
            try {
                long threadId = SmsSender.send(getContext(), to, body, parts, requested);
                JSObject out = new JSObject();
                // A negative thread id from SmsSender.send is reported as null.
                out.put("threadId", threadId < 0 ? JSONObject.NULL : String.valueOf(threadId));
                call.resolve(out);
            } catch (Exception e) {
                // Exceptions without a message still give the page text to show.
                call.reject(e.getMessage() == null ? "Not sent" : e.getMessage(), "SEND");
            }
        });
    }

    @PluginMethod
    public void markRead(PluginCall call) {
        if (!trusted(call)) return;
        long thread = number(call.getString("threadId"));
        SmsStatusReceiver.WORK.execute(() -> {
            // A missing or non-numeric id still resolves the call, having changed nothing.
            if (thread >= 0) {
                SmsStore.markRead(getContext(), thread);
                // Reading the conversation also clears its notification.
                SmsNotifier.cancel(getContext(), thread);
            }
            call.resolve();
        });
    }

    // Downloads a pending MMS: the `id` passed is "m<pdu-id>", and the
    // transport details come from SmsStore, not from the page.
    @PluginMethod
    public void download(PluginCall call) {
        if (!trusted(call)) return;
        String id = call.getString("id", "");
        // Example: "m17" gives pdu 17; "17", "mx" or "" give -1, which skips the lookup and
        // rejects with NOT_FOUND.
        long pdu = id.startsWith("m") ? number(id.substring(1)) : -1;
        SmsStatusReceiver.WORK.execute(() -> {
            try {
                JSObject pending = pdu < 0 ? null : SmsStore.pendingMms(getContext(), pdu);
                // A pending entry without a location is treated the same as no entry.
                if (pending == null || pending.getString("location") == null) {
                    call.reject("Nothing to download", "NOT_FOUND");
                    return;
                }
                // The pdu id goes along with the location, transaction, sender and subscription
                // read from the store.
                SmsSender.download(
                    getContext(),
                    pending.getString("location"),
                    pending.getString("transaction"),
                    pending.getString("from"),
                    pending.getInteger("sub", -1),
                    pdu
                );
                call.resolve();
            } catch (Exception e) {
                call.reject(e.getMessage(), "DOWNLOAD");
            }
        });
    }

    // Which thread the page has open, as read by isShowing.
    @PluginMethod
    public void setActive(PluginCall call) {
        if (!trusted(call)) return;
        // A missing or non-numeric threadId sets showing to -1.
        showing = number(call.getString("threadId"));
        foreground = true; // mounting a thread means the page is in front
        call.resolve();
    }

    // Hands the held launch intent to the page once, or an empty object.
    @PluginMethod
    public void takeLaunch(PluginCall call) {
        if (!trusted(call)) return;
        JSObject pending = launch;
        if (pending == null) pending = new JSObject();
        // Cleared after reading, so a second call gets an empty object until handleOnNewIntent
        // stores a new launch.
        launch = null;
        call.resolve(pending);
    }

    // Phone-wide number blocking through NumberBlocking.
    @PluginMethod
    public void canBlock(PluginCall call) {
        if (!trusted(call)) return;
        // Runs on WORK like the other blocking calls, even though it only reports availability.
        SmsStatusReceiver.WORK.execute(() -> {
            JSObject out = new JSObject();
            out.put("available", NumberBlocking.available(getContext()));
            call.resolve(out);
        });
    }

    @PluginMethod
    public void blocked(PluginCall call) {
        if (!trusted(call)) return;
        SmsStatusReceiver.WORK.execute(() -> {
            try {
                JSArray numbers = new JSArray();
                for (String number : NumberBlocking.list(getContext())) numbers.put(number);
                JSObject out = new JSObject();
                out.put("numbers", numbers);
                call.resolve(out);
            } catch (NumberBlocking.Unavailable unavailable) {
                call.reject(unavailable.getMessage(), "UNAVAILABLE");
            } catch (Exception e) {
                call.reject(e.getMessage(), "PROVIDER");
            }
        });
    }

    @PluginMethod
    public void block(PluginCall call) {
        blocking(call, true);
    }

    @PluginMethod
    public void unblock(PluginCall call) {
        blocking(call, false);
    }

    private void blocking(PluginCall call, boolean on) {
        if (!trusted(call)) return;
        // Validated before handing off to WORK, so a null from BlockList.clean is rejected at once
        // with BAD_REQUEST.
        String number = BlockList.clean(call.getString("number"));
        if (number == null) {
            call.reject("number is required", "BAD_REQUEST");
            return;
        }
        SmsStatusReceiver.WORK.execute(() -> {
            try {
                if (on) NumberBlocking.block(getContext(), number);
                else NumberBlocking.unblock(getContext(), number);
                call.resolve();
            } catch (NumberBlocking.Unavailable unavailable) {
                call.reject(unavailable.getMessage(), "UNAVAILABLE");
            } catch (Exception e) {
                call.reject(e.getMessage(), "PROVIDER");
            }
        });
    }

    // The link to the homeserver, set up from the shell's signed-in
    // session: the homeserver, the user id and the access token.
    @PluginMethod
    public void linkStatus(PluginCall call) {
        if (!trusted(call)) return;
        call.resolve(linkStatus());
    }

    @PluginMethod
    public void setLink(PluginCall call) {
        if (!trusted(call)) return;
        // An absent or false enabled flag disables the link whatever the other fields hold, and
        // still answers with the link state.
        if (!call.getBoolean("enabled", false)) {
            SmsLink.disable(getContext());
            call.resolve(linkStatus());
            return;
        }
        String homeserver = call.getString("homeserver", "");
        String user = call.getString("userId", "");
        String token = call.getString("accessToken", "");
        // All three session fields must be present; a homeserver that SmsLink.validHomeserver
        // refuses also rejects the whole request.
        if (!SmsLink.validHomeserver(homeserver) || user.isEmpty() || token.isEmpty()) {
            call.reject("Bad session", "BAD_REQUEST");
            return;
        }
        // Checked only when enabling; disabling works without SMS access.
        if (!SmsStore.canRead(getContext())) {
            // Linking needs access to the messages.
            call.reject("SMS permission missing", "PERMISSION");
            return;
        }
        SmsLink.enable(getContext(), homeserver, user, token);
        call.resolve(linkStatus());
    }

    private JSObject linkStatus() {
        SmsLink.State s = SmsLink.state(getContext());
        JSObject out = new JSObject();
        out.put("enabled", s.enabled);
        out.put("connected", s.connected);
        // The error key is always present, as JSON null when there is no error.
        out.put("error", s.error == null ? JSONObject.NULL : s.error);
        return out;
    }

    // Automatic SMS replies: the shell sends the whole settings object (or
    // {"enabled":false}); AutoReply.configure rejects bad settings.
    @PluginMethod
    public void setAutoReply(PluginCall call) {
        if (!trusted(call)) return;
        try {
            // The whole call data is passed on, so {"enabled":false} and full settings take the
            // same route.
            AutoReply.configure(getContext(), call.getData());
            call.resolve();
        } catch (IllegalArgumentException | JSONException bad) {
            call.reject(bad.getMessage() == null ? "Bad settings" : bad.getMessage(), "BAD_REQUEST");
        }
    }

    // Auto-replies since `since` (epoch milliseconds), by default the
    // last seven days.
    @PluginMethod
    public void autoReplies(PluginCall call) {
        if (!trusted(call)) return;
        // has("since") tells an explicit 0 (everything since the epoch) apart from an absent
        // value.
        long since = call.getData().has("since")
            ? (long) call.getData().optDouble("since", 0)
            : System.currentTimeMillis() - AutoReplyConfig.HISTORY_MS;
        JSObject out = new JSObject();
        // The stored history is filtered through AutoReplyConfig.since before being returned.
        out.put("replies", AutoReplyConfig.since(AutoReply.history(getContext()), since));
        call.resolve(out);
    }

    // Only the trusted page may use this plugin.
    private boolean trusted(PluginCall call) {
        return TrustedPage.check(this, call);
    }

    private boolean readable(PluginCall call) {
        if (SmsStore.canRead(getContext())) return true;
        call.reject("SMS permission missing", "PERMISSION");
        return false;
    }

    // Our own open action carries a thread id and maybe a body; otherwise
    // an sms/smsto/mms/mmsto uri gives the recipients and maybe a body.
    private static JSObject launchOf(Intent intent) {
        if (intent == null) return null;
        String pinnedThread = intent.getStringExtra(SmsNotifier.EXTRA_THREAD);
        // Both the action and the thread extra are needed; the action without the extra falls
        // through to the uri parsing below.
        if (SmsNotifier.ACTION_OPEN.equals(intent.getAction()) && pinnedThread != null) {
            JSObject out = new JSObject();
            out.put("threadId", pinnedThread);
            String body = intent.getStringExtra(SmsNotifier.EXTRA_BODY);
            // A blank body is left out, so the page sees only threadId.
            if (body != null && !body.trim().isEmpty()) out.put("body", body);
            return out;
        }
        Uri data = intent.getData();
        // Lower-cased so "SMSTO:" matches too; an intent without data or scheme gives "", which
        // fails the match.
        String scheme = data != null && data.getScheme() != null ? data.getScheme().toLowerCase(Locale.ROOT) : "";
        // matches needs the whole scheme to be one of the four, so "smsx" is refused.
        if (!scheme.matches("smsto|sms|mmsto|mms")) return null;
        JSObject out = new JSObject();
        JSArray to = new JSArray();
        for (String recipient : recipientsOf(data)) to.put(recipient);
        out.put("to", to);
        // The body comes from EXTRA_TEXT, then sms_body, then a ?body= in the uri.
        String body = intent.getStringExtra("android.intent.extra.TEXT");
        if (body == null) body = intent.getStringExtra("sms_body");
        if (body == null) {
            String schemeSpecific = data.getSchemeSpecificPart();
            int query = schemeSpecific == null ? -1 : schemeSpecific.indexOf("?body=");
            // Example: "smsto:555?body=hi" with no extras gives body "hi".
            if (query >= 0) body = schemeSpecific.substring(query + "?body=".length());
        }
        // With no body from any of the three sources the key is left out.
        if (body != null) out.put("body", body);
        return out;
    }

    // The recipients before the uri's query, split on commas and semicolons.
    static List<String> recipientsOf(Uri data) {
        List<String> to = new ArrayList<>();
        String specific = data.getSchemeSpecificPart();
        if (specific != null) {
            int q = specific.indexOf('?');
            // Example: "555, 666;777?body=x" gives ["555", "666", "777"]; empty pieces from ",,"
            // or trailing separators are dropped.
            for (String r : (q >= 0 ? specific.substring(0, q) : specific).split("[,;]")) {
                if (!r.trim().isEmpty()) to.add(r.trim());
            }
        }
        return to;
    }

    private static List<String> strings(JSArray array) {
        List<String> out = new ArrayList<>();
        if (array == null) return out;
        for (int i = 0; i < array.length(); i++) {
            // A missing entry becomes "" and is skipped like a blank one; the others are trimmed.
            String value = array.optString(i, "").trim();
            if (!value.isEmpty()) out.add(value);
        }
        return out;
    }

    // -1 when absent or not a number.
    private static long number(String raw) {
        if (raw == null) return -1;
        try {
            // A negative value such as "-5" parses, and callers treat it like an absent one
            // because they test for < 0.
            return Long.parseLong(raw);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
