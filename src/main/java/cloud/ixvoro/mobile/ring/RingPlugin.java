/*
 * Capacitor plugin giving the web page control over ringing: reading status, pairing, enabling,
 * forgetting the pairing and opening the full-screen-intent settings. Each method stops at once
 * when TrustedPage.check returns false; otherwise it calls into Ring and resolves with the same
 * status object, which reports state and the user id but no token. load starts Ring from the
 * stored registration when the plugin is loaded.
 */
package cloud.ixvoro.mobile.ring;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import cloud.ixvoro.mobile.TrustedPage;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONObject;

/**
 * Ringing, from the web client's side: pairing, switching ringing on and off,
 * and the status of both.
 */
@CapacitorPlugin(
        name = "IxvoroRing",
        permissions = @Permission(
                alias = "notifications",
                strings = "android.permission.POST_NOTIFICATIONS"))
public class RingPlugin extends Plugin {

    @Override
    public void load() {
        // Resume ringing from whatever registration is stored.
        Ring.start(getContext());
    }

    /** State. No session material. */
    @PluginMethod
    public void status(PluginCall call) {
        if (!TrustedPage.check(this, call)) {
            return;
        }
        call.resolve(status());
    }

    private JSObject status() {
        Ring.State state = Ring.state(getContext());
        JSObject out = new JSObject();
        out.put("enabled", state.enabled);
        out.put("registered", state.registered);
        out.put("connected", state.connected);
        // A missing error or user is sent as JSON null, so the field is always present.
        out.put("error", state.error == null ? JSONObject.NULL : state.error);
        out.put("device", Ring.device(getContext()));
        out.put("userId", state.user == null ? JSONObject.NULL : state.user);
        out.put("registeredAt", state.registeredAt);
        // Below API 33 there is no runtime notification permission, so this reports true.
        out.put("notifications", Build.VERSION.SDK_INT < 33
                || getPermissionState("notifications") == PermissionState.GRANTED);
        NotificationManager manager = Build.VERSION.SDK_INT >= 34
                ? getContext().getSystemService(NotificationManager.class) : null;
        // canUseFullScreenIntent exists only from API 34; below that full-screen intents count as
        // allowed and true is reported.
        out.put("fullScreen",
                Build.VERSION.SDK_INT < 34
                        || (manager != null && manager.canUseFullScreenIntent()));
        return out;
    }

    /** Pair this device with the signed-in account. Rejects malformed input. */
    @PluginMethod
    public void register(PluginCall call) {
        if (!TrustedPage.check(this, call)) {
            return;
        }
        String homeserver = call.getString("homeserver", "");
        String user = call.getString("userId", "");
        String token = call.getString("key", "");
        // Rejects an invalid homeserver, a user id not starting with "@", or a key that lacks the
        // "ring1." prefix or exceeds 512 characters; nothing is stored then.
        if (!Ring.validHomeserver(homeserver)
                || !user.startsWith("@") || !token.startsWith("ring1.") || token.length() > 512) {
            call.reject("Bad registration", "BAD_REQUEST");
            return;
        }
        Ring.register(getContext(), homeserver, user, token);
        call.resolve(status());
    }

    /** Turn ringing on or off; turning it on asks for the notification permission. */
    @PluginMethod
    public void setEnabled(PluginCall call) {
        if (!TrustedPage.check(this, call)) {
            return;
        }
        // A missing "enabled" value means turning ringing on.
        boolean enable = call.getBoolean("enabled", true);
        // The setting is saved before any permission prompt, so it stays on even if the user
        // refuses; status then reports notifications as false.
        Ring.setEnabled(getContext(), enable);
        if (enable && Build.VERSION.SDK_INT >= 33
                && getPermissionState("notifications") != PermissionState.GRANTED) {
            // The call is resolved later in permissionDone, whatever the user chose.
            requestPermissionForAlias("notifications", call, "permissionDone");
            return;
        }
        call.resolve(status());
    }

    @PermissionCallback
    private void permissionDone(PluginCall call) {
        call.resolve(status());
    }

    /** Drop the registration. */
    @PluginMethod
    public void forget(PluginCall call) {
        if (!TrustedPage.check(this, call)) {
            return;
        }
        Ring.forget(getContext());
        call.resolve(status());
    }

    /** Open the system page that grants full-screen intents. */
    @PluginMethod
    public void openFullScreenSettings(PluginCall call) {
        if (!TrustedPage.check(this, call)) {
            return;
        }
        Intent action;
        // API 34 and later have a page for this grant itself; 26 to 33 fall back to the app's
        // notification settings, and older versions to the app details page.
        if (Build.VERSION.SDK_INT >= 34) {
            action = new Intent(
                    "android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT",
                    Uri.parse("package:" + getContext().getPackageName()));
        } else if (Build.VERSION.SDK_INT >= 26) {
            action = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
        } else {
            action = new Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getContext().getPackageName()));
        }
        try {
            // A missing settings screen throws, which is reported as UNAVAILABLE instead of
            // resolving.
            getActivity().startActivity(action);
        } catch (RuntimeException e) {
            call.reject("No settings screen", "UNAVAILABLE");
            return;
        }
        call.resolve(status());
    }
}
