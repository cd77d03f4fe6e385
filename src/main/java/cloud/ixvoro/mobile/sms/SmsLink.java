package cloud.ixvoro.mobile.sms;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.security.SecureRandom;
import java.util.Locale;

/** Owns the explicitly started phone-number link session and durable error state. */
final class SmsLink {
    private static final String PREFS = "ixvoro_sms_link";
    private static final String TAG = "IxvoroSmsLink";

    private SmsLink() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Accept only https URLs on the allowed host or its subdomains. */
    static boolean validHomeserver(String value) {
        Uri uri = Uri.parse(value == null ? "" : value);
        // The host is lowercased, so case variants still match. A missing host becomes "" and
        // fails.
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        // The suffix check includes the dot, so "xhomeserver.example" does not match.
        return "https".equals(uri.getScheme())
                && (host.equals("homeserver.example") || host.endsWith(".homeserver.example"));
    }

    /** Store the session and start the link service. */
    static void enable(Context context, String server, String user, String token) {
        SharedPreferences values = prefs(context);
        SharedPreferences.Editor save = values.edit()
                .putBoolean("enabled", true)
                .putString("homeserver", server.replaceAll("/+$", ""))
                .putString("user", user)
                .putString("token", token);
        // The stored error is cleared only when the token changes, so re-enabling with the same
        // token keeps the last error visible.
        if (!token.equals(values.getString("token", null))) {
            save.remove("error");
        }
        // The device id is created once and kept; disable never removes it.
        if (values.getString("device", null) == null) {
            save.putString("device", newDevice());
        }
        // apply updates the in-memory values immediately, so start below already sees enabled as
        // true.
        save.apply();
        start(context);
    }

    /** Stop forwarding and forget whether the service was connected. */
    static void disable(Context context) {
        prefs(context).edit()
                .putBoolean("enabled", false)
                .putBoolean("connected", false)
                .remove("error")
                .apply();
        // Credentials and the device id stay stored, so stored() still returns them while paused.
        context.stopService(new Intent(context, SmsLinkService.class));
    }

    /** Record the service's observable link state. */
    static void connected(Context context, boolean connected, String error) {
        // A null error removes the key, which state then reads back as null.
        prefs(context).edit()
                .putBoolean("connected", connected)
                .putString("error", error)
                .apply();
    }

    /** Return the current user-visible state for the SMS screen. */
    static State state(Context context) {
        SharedPreferences values = prefs(context);
        return new State(values.getBoolean("enabled", false),
                values.getBoolean("connected", false),
                values.getString("error", null));
    }

    /** Return the enabled session without creating the stable per-install device id. */
    static Session session(Context context) {
        // Returns null while disabled.
        return prefs(context).getBoolean("enabled", false) ? stored(context) : null;
    }

    /** Return a stored session even while forwarding is paused. */
    static Session stored(Context context) {
        SharedPreferences values = prefs(context);
        String server = values.getString("homeserver", null);
        String user = values.getString("user", null);
        String token = values.getString("token", null);
        String device = values.getString("device", null);
        // Any missing field yields no session.
        return server == null || user == null || token == null || device == null
                ? null : new Session(server, user, token, device);
    }

    /** Start the link when storage access is already granted. */
    static void start(Context context) {
        if (!state(context).enabled || !SmsStore.canRead(context)) {
            return;
        }
        try {
            // A refused start is logged and not rethrown, so callers such as receivers continue.
            ContextCompat.startForegroundService(context,
                    new Intent(context, SmsLinkService.class));
        } catch (RuntimeException e) {
            Log.w(TAG, "link service not started: " + e);
        }
    }

    private static String newDevice() {
        // Twelve random bytes become 24 hex characters, giving a 32-character id with the
        // "android-" prefix.
        byte[] id = new byte[12];
        new SecureRandom().nextBytes(id);
        StringBuilder device = new StringBuilder("android-");
        for (byte b : id) {
            device.append(String.format(Locale.ROOT, "%02x", b));
        }
        return device.toString();
    }

    /** A safe snapshot of the persisted link state. */
    static final class State {
        final boolean enabled;
        final boolean connected;
        final String error;

        State(boolean enabled, boolean connected, String error) {
            this.enabled = enabled;
            this.connected = connected;
            this.error = error;
        }
    }

    /** The credentials and device id the link service needs. */
    static final class Session {
        final String homeserver;
        final String user;
        final String token;
        final String device;

        Session(String homeserver, String user, String token, String device) {
            this.homeserver = homeserver;
            this.user = user;
            this.token = token;
            this.device = device;
        }
    }
}
