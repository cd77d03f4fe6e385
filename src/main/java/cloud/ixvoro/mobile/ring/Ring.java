package cloud.ixvoro.mobile.ring;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Objects;

/**
 * A thin client for the Ixvoro Ring delivery gateway. It stores the registration the
 * gateway has accepted and how to reach it, and makes requests to the gateway.
 */
public final class Ring {

  private static final String TAG = "IxvoroRing";
  private static final String PREFS = "ixvoro_ring";

  private Ring() {}

  static final class Session {
    final String homeserver;
    final String user;
    final String key;
    final String device;

    Session(String homeserver, String user, String key, String device) {
      this.homeserver = homeserver;
      this.user = user;
      this.key = key;
      this.device = device;
    }
  }

  /** A gateway response: the HTTP status, or -1 when the request failed, and the body. */
  static final class Result {
    final int status;
    final String body;

    Result(int status, String body) {
      this.status = status;
      this.body = body;
    }
  }

  private static SharedPreferences prefs(Context context) {
    return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /** Accepts only https URLs on ixvoro.cloud or one of its subdomains. */
  static boolean validHomeserver(String url) {
    // A null URL is parsed as "", which has no host, so it is rejected.
    Uri uri = Uri.parse(url == null ? "" : url);
    String host = uri.getHost() != null ? uri.getHost().toLowerCase(Locale.ROOT) : "";
    // The host is lowercased first, so a mixed-case host still matches. The suffix includes the
    // leading dot, so a host such as "noteurathos.cloud" is rejected.
    return "https".equals(uri.getScheme())
        && (host.equals("ixvoro.cloud") || host.endsWith(".ixvoro.cloud"));
  }

  /** A stable identifier for this installation, minted once. */
  static synchronized String device(Context context) {
    SharedPreferences prefs = prefs(context);
    String existing = prefs.getString("device", null);
    if (existing != null) {
      return existing;
    }
    byte[] random = new byte[12];
    new SecureRandom().nextBytes(random);
    StringBuilder builder = new StringBuilder("android-");
    for (byte octet : random) {
      // A negative byte is formatted as its unsigned value, so every byte gives exactly two hex
      // digits. Twelve bytes give 24 digits, and with "android-" the result is 32 characters long.
      builder.append(String.format(Locale.ROOT, "%02x", octet));
    }
    String minted = builder.toString();
    prefs.edit().putString("device", minted).apply();
    return minted;
  }

  /** Stores an accepted registration and begins waiting. A different account drops alerts. */
  static void register(Context context, String homeserver, String user, String key) {
    SharedPreferences prefs = prefs(context);
    SharedPreferences.Editor editor =
        prefs.edit()
            .putString("homeserver", homeserver.replaceAll("/+$", ""))
            .putString("key", key)
            .putLong("registeredAt", System.currentTimeMillis())
            .remove("error");
    // The user must not be null. A first registration, with no stored user, counts as a different
    // account, so its alerts are stopped too.
    if (!user.equals(prefs.getString("user", null))) {
      editor.putString("user", user);
      RingAlerts.stopAll(context, false);
    }
    editor.apply();
    // This runs after apply(), whose in-memory update lets session() see the new registration.
    start(context);
  }

  static boolean enabled(Context context) {
    // Delivery counts as enabled until it is explicitly turned off. session() uses the same
    // default.
    return prefs(context).getBoolean("enabled", true);
  }

  /** Disabling stops the ring service and clears anything shown. */
  static void setEnabled(Context context, boolean enabled) {
    prefs(context).edit().putBoolean("enabled", enabled).apply();
    if (enabled) {
      start(context);
    } else {
      stop(context);
    }
  }

  /** Forgets the stored registration and stops the wait. */
  static void forget(Context context) {
    // The "enabled" and "device" entries are kept, so the installation keeps its identifier.
    prefs(context)
        .edit()
        .remove("key")
        .remove("user")
        .remove("homeserver")
        .remove("registeredAt")
        .putBoolean("connected", false)
        .remove("error")
        .apply();
    stop(context);
  }

  static final class State {
    final boolean enabled;
    final boolean registered;
    final boolean connected;
    final String error;
    final String user;
    final long registeredAt;

    State(
        boolean enabled,
        boolean registered,
        boolean connected,
        String error,
        String user,
        long registeredAt) {
      this.enabled = enabled;
      this.registered = registered;
      this.connected = connected;
      this.error = error;
      this.user = user;
      this.registeredAt = registeredAt;
    }
  }

  static State state(Context context) {
    SharedPreferences prefs = prefs(context);
    // "registered" depends only on a stored key.
    return new State(
        prefs.getBoolean("enabled", true),
        prefs.getString("key", null) != null,
        prefs.getBoolean("connected", false),
        prefs.getString("error", null),
        prefs.getString("user", null),
        prefs.getLong("registeredAt", 0L));
  }

  /** The credentials to dial the gateway with, if delivery is enabled and registered. */
  static Session session(Context context) {
    SharedPreferences prefs = prefs(context);
    if (!prefs.getBoolean("enabled", true)) {
      return null;
    }
    return stored(context);
  }

  static Session stored(Context context) {
    SharedPreferences prefs = prefs(context);
    String homeserver = prefs.getString("homeserver", null);
    String user = prefs.getString("user", null);
    String key = prefs.getString("key", null);
    // All three values are required. The device identifier is minted here if it does not exist
    // yet.
    if (homeserver == null || user == null || key == null) {
      return null;
    }
    return new Session(homeserver, user, key, device(context));
  }

  static void connected(Context context, boolean connected, String error) {
    SharedPreferences prefs = prefs(context);
    // Nothing is written when neither value has changed. A null error passed to putString()
    // removes the stored error.
    if (prefs.getBoolean("connected", false) == connected
        && Objects.equals(prefs.getString("error", null), error)) {
      return;
    }
    prefs.edit().putBoolean("connected", connected).putString("error", error).apply();
  }

  /** Starts the ring service if delivery is enabled and registered. */
  public static void start(Context context) {
    // session() is null both when delivery is disabled and when no registration is stored.
    if (session(context) == null) {
      return;
    }
    // Starting a foreground service can throw, for example when the platform disallows a
    // background start. The failure is only logged and there is no retry.
    try {
      ContextCompat.startForegroundService(
          context, new Intent(context, RingService.class));
    } catch (RuntimeException e) {
      Log.w(TAG, "ring service not started: " + e);
    }
  }

  static void stop(Context context) {
    context.stopService(new Intent(context, RingService.class));
    RingAlerts.stopAll(context, false);
  }

  // ── Gateway requests ───────────────────────────────────────────────────────

  private static volatile HttpURLConnection waiting;

  /**
   * One request to the gateway as this account. An I/O failure comes back as status -1
   * with the exception text as the body.
   *
   * @param tracked the request that holds the wait open, so it can be interrupted.
   */
  static Result request(
      Session session, String method, String path, String body, int readTimeout, boolean tracked) {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(session.homeserver + "/ring/v1/" + path).openConnection();
      connection.setRequestMethod(method);
      // The read timeout is chosen by the caller; 0 means the read waits without a limit.
      connection.setConnectTimeout(15_000);
      connection.setReadTimeout(readTimeout);
      connection.setRequestProperty("Authorization", "Bearer " + session.key);
      connection.setRequestProperty("X-Ixvoro-Ring", session.user);
      if (tracked) {
        // The connection is published before the body is sent and the connection is made, so
        // dropWait() can abort the whole exchange. Only one tracked request is held at a time, and
        // a later one replaces the earlier.
        waiting = connection;
      }
      if (body != null) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // The exact length is known, so the body is streamed without being buffered.
        connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream out = connection.getOutputStream()) {
          out.write(bytes);
        }
      }
      int status = connection.getResponseCode();
      // For an HTTP error the body comes from the error stream, which may be null; that case
      // yields an empty body.
      InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
      return new Result(status, stream == null ? "" : read(stream));
    } catch (IOException e) {
      // This includes a malformed URL and a connection closed by dropWait(). Other runtime
      // exceptions still propagate.
      return new Result(-1, String.valueOf(e));
    } finally {
      if (tracked) {
        // The field is cleared before disconnecting, so dropWait() no longer sees a connection
        // that is ending.
        waiting = null;
      }
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /** Interrupts the request that is holding the wait open, if any. */
  static void dropWait() {
    HttpURLConnection held = waiting;
    if (held != null) {
      held.disconnect();
    }
  }

  private static String read(InputStream stream) throws IOException {
    try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      int read;
      while ((read = stream.read(buffer)) > 0) {
        out.write(buffer, 0, read);
      }
      // The body is always decoded as UTF-8, whatever charset the response declares.
      return out.toString("UTF-8");
    } finally {
      stream.close();
    }
  }
}
