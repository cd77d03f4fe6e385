package cloud.ixvoro.mobile;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * Shares the SSO web session between this app's WebView and the other apps
 * signed with the same key.
 *
 * <p>The session cookies are read from the WebView cookie jar, stored encrypted
 * (AES-GCM, AndroidKeyStore key) in {@code noBackupFilesDir}, offered to peers
 * through {@link WebSessionProvider}, and injected back into the jar when
 * {@link SessionPolicy} picks another session.</p>
 */
final class SharedSession {

  /**
   * Keeps log lines apart from other tags; messages logged here carry no cookie values.
   */
  private static final String TAG = "IxvoroSession";

  /** The SSO realm whose cookies make up the web session. */
  private static final String SSO = "https://sso.vendor.example/realms/vendor/";

  /** Web-session cookie names that are captured, stored and injected. */
  private static final List<String> NAMES = Arrays.asList(
      "KEYCLOAK_IDENTITY", "KEYCLOAK_SESSION");

  /** Package of the account app, which must share this app's signature. */
  static final String ACCOUNT = "com.ixvoro.account";
  /** The account provider's call method. */
  private static final String ACCOUNT_WEB_SESSION = "web-session";

  private static final String FILE = "web-session.bin";
  /**
   * AndroidKeyStore alias of the AES key. A stored blob that no longer decrypts under it is
   * deleted by read() and counts as absent.
   */
  private static final String KEY = "ixvoro.web-session";
  /** The peer provider's call method. */
  static final String METHOD = "get";
  /** Permission a caller must hold to read the session from this app. */
  static final String PERMISSION = "com.ixvoro.permission.WEB_SESSION";

  private static final Uri ACCOUNT_PROVIDER = Uri.parse("content://com.ixvoro.account.session");

  /** The live instance, so a provider call can capture from its cookie jar first. */
  private static volatile SharedSession active;

  private static final String IDENTITY = "KEYCLOAK_IDENTITY";

  private final Context context;
  /** Single-threaded, so syncs and captures run one after another. */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());
  private final Object lock = new Object();
  /** The sid last seen in the jar, so a sign-out shows as "had a sid, now none". */
  private String seen;

  /** The authority of a package's {@link WebSessionProvider}. */
  static String authority(String packageName) {
    return packageName + ".websession";
  }

  SharedSession(Context context) {
    this.context = context.getApplicationContext();
  }

  /** Makes this instance the one provider calls capture from. */
  void ready() {
    active = this;
  }

  /** Reconciles the jar, the stored session, the peers and the account app on the executor. */
  Future<SessionPolicy.Action> sync() {
    // Runs on the single executor, so it never overlaps a capture() from this instance.
    return executor.submit(() -> {
      try {
        return syncNow();
      } catch (Exception failed) {
        // Class name only: a message could carry cookie fragments.
        Log.w(TAG, "sync failed: " + failed.getClass().getSimpleName());
        // Rethrown so the Future fails with an ExecutionException rather than returning an action.
        throw failed;
      }
    });
  }

  /** Captures the current WebView session on the executor. */
  void capture() {
    // From the executor the jar is read through the main thread, and a sign-out is stamped after
    // the peers' records.
    executor.execute(() -> captureNow(true));
  }

  /**
   * Waits on the main thread for up to five seconds. Called on the main thread itself, the posted
   * read cannot run, so it times out and reports false.
   */
  boolean signedIn() {
    try {
      return current(false) != null;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Answers a peer with the stored session, captured first from the live jar
   * when this process has a running instance.
   */
  static SessionPolicy.Record answer(Context context) {
    SharedSession session = active;
    if (session != null) {
      // Reads the jar directly on the provider thread and skips asking peers, so answering a peer
      // never calls other providers.
      session.captureNow(false);
    }
    return read(context);
  }

  private SessionPolicy.Action syncNow() throws Exception {
    // Peer and account IPC happen before the lock is taken, so slow peers do not hold up captures.
    List<SessionPolicy.Record> peers = peers();
    Phone phone = account(peers);
    synchronized (lock) {
      long now = System.currentTimeMillis();
      SessionPolicy.Record own = read(context);
      SessionPolicy.Record jarRec = current(false);
      // The stored record joins the candidates so that newest() weighs it against the peers.
      peers.add(own);
      // Only an account answer with a session drives the account path; a sign-in-required answer
      // falls through to the peer path.
      Phone live = phone != null && phone.session != null ? phone : null;
      SessionPolicy.Record target;
      SessionPolicy.Action act;
      if (live != null) {
        target = SessionPolicy.accountTarget(live.session, peers, now);
        act = SessionPolicy.decideWithAccount(own, target, jarRec, peers, now);
      } else {
        target = phone == null
            ? null
            : SessionPolicy.accountSignOut(phone.endedSid, peers, jarRec);
        if (target != null) {
          peers.add(target);
        }
        target = SessionPolicy.newest(peers, now);
        act = SessionPolicy.decide(own, target, jarRec, now);
      }

      switch (act) {
        case CAPTURE:
          write(context, jarRec);
          break;
        case ADOPT:
          write(context, target);
          break;
        case SWITCH:
          // Every cookie is removed before the new ones go in, so none of the old session's
          // cookies remain.
          clear();
          inject(target, now);
          write(context, target);
          break;
        case INJECT:
          inject(target, now);
          write(context, target);
          break;
        // Stores the tombstone so peers see the sign-out too.
        case SIGN_OUT:
          clear();
          write(context, target);
          break;
        default: // NONE
          break;
      }

      // The sid the jar holds after the action, derived without re-reading it.
      if (act == SessionPolicy.Action.SIGN_OUT) {
        jarRec = null;
      } else if (act == SessionPolicy.Action.INJECT
          || act == SessionPolicy.Action.SWITCH) {
        jarRec = target;
      }
      // Keeps the next capture able to detect "had a sid, now none".
      seen = jarRec != null ? jarRec.sid : null;
      Log.i(TAG, "sync " + act + (phone == null
          ? ""
          : phone.session != null ? " (phone account)" : " (no phone account)"));
      return act;
    }
  }

  /**
   * Stores a session found in the jar, or records a sign-out once the sid last
   * seen is gone from it. From the executor the sign-out is stamped after every
   * peer record of that sid.
   */
  private void captureNow(boolean fromExecutor) {
    try {
      SessionPolicy.Record own;
      synchronized (lock) {
        own = read(context);
        // From the provider thread (not the executor) the jar is read directly.
        SessionPolicy.Record live = current(!fromExecutor);
        if (live != null) {
          seen = live.sid;
          if (SessionPolicy.capture(own, live)) {
            write(context, live);
            Log.i(TAG, "captured");
          }
          return;
        }
        // A sign-out is recorded only when the jar last held the stored, still-live sid. Anything
        // else only forgets the sid.
        if (seen == null || own == null || own.out || !seen.equals(own.sid)) {
          seen = null;
          return;
        }
      }
      // The lock is released while peers are asked, and the state is checked again below.
      long at = own.at;
      if (fromExecutor) {
        for (SessionPolicy.Record peer : peers()) {
          if (peer != null && own.sid.equals(peer.sid)) {
            // Stamps the tombstone after every record of that sid. Example: own.at 1000 and a peer
            // at 1500 give a sign-out at 1501.
            at = Math.max(at, peer.at);
          }
        }
      }
      synchronized (lock) {
        // Writes only if the jar is still empty and the stored record is unchanged since the lock
        // was dropped.
        if (current(!fromExecutor) == null && own.same(read(context))) {
          write(context, SessionPolicy.Record.signedOut(own.sid, own.sub, at + 1L));
          Log.i(TAG, "signed out");
        }
        seen = null;
      }
    } catch (Exception ignored) {
      // Capturing is best effort.
    }
  }

  /** Runs {@code getter} on the main thread and waits up to five seconds for its result. */
  private <T> T onMain(Callable<T> getter) throws Exception {
    CompletableFuture<T> future = new CompletableFuture<>();
    main.post(() -> {
      try {
        future.complete(getter.call());
      } catch (Exception surfaced) {
        future.completeExceptionally(surfaced);
      }
    });
    // Throws TimeoutException after five seconds; an exception from the getter surfaces as
    // ExecutionException.
    return future.get(5, TimeUnit.SECONDS);
  }

  /**
   * Reads the web session from the cookie jar; {@code direct} reads on the
   * calling thread instead of the main thread.
   */
  private SessionPolicy.Record current(boolean direct) throws Exception {
    String raw;
    if (direct) {
      raw = CookieManager.getInstance().getCookie(SSO);
    } else {
      raw = onMain(() -> CookieManager.getInstance().getCookie(SSO));
    }
    java.util.Map<String, String> cookies = new java.util.LinkedHashMap<>();
    if (raw != null) {
      for (String pair : raw.split(";")) {
        // Splits at the first '=' so that values containing '=' stay whole. A later duplicate name
        // replaces the earlier one.
        int eq = pair.indexOf('=');
        if (eq < 0) {
          continue;
        }
        String name = pair.substring(0, eq).trim();
        if (NAMES.contains(name)) {
          cookies.put(name, pair.substring(eq + 1).trim()); // value, unvalidated
        }
      }
    }
    return record(cookies);
  }

  /**
   * Builds a record from the identity cookie's claims, or null when the cookie
   * is missing, unreadable, or lacks {@code sid} or a positive {@code iat}/{@code exp}.
   */
  private static SessionPolicy.Record record(java.util.Map<String, String> cookies) {
    // Only the identity cookie decides whether there is a session; the other cookie is carried
    // along.
    String tok = cookies.get(IDENTITY);
    if (tok == null || tok.isEmpty()) {
      return null; // signed out
    }
    JSONObject claims = claims(tok);
    if (claims == null) {
      return null;
    }
    String sid = claims.optString("sid", null);
    String sub = claims.optString("sub", null);
    // A missing claim reads as 0 and is rejected below.
    long iat = claims.optLong("iat");
    long exp = claims.optLong("exp");
    if (sid == null || iat <= 0 || exp <= 0) {
      return null;
    }
    // Claims are in seconds and records in milliseconds. Example: iat 1000 gives at 1000000.
    return new SessionPolicy.Record(iat * 1000, sid, sub, exp * 1000, false, cookies);
  }

  /** The identity token's claim set, or null if it is not a readable JWT. */
  private static JSONObject claims(String tok) {
    try {
      String[] parts = tok.split("\\.");
      if (parts.length != 3) {
        return null;
      }
      // The payload is base64url without padding; any other form fails and yields null.
      byte[] body = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
      return new JSONObject(new String(body, StandardCharsets.UTF_8));
    } catch (Exception malformed) {
      return null;
    }
  }

  /** Sets every cookie of {@code r} in the jar, expiring with the session. */
  private void inject(SessionPolicy.Record r, long now) throws Exception {
    // Seconds left, never negative. Example: 90500 ms left gives Max-Age=90, and an expired record
    // gives 0.
    long maxAge = Math.max(0, (r.exp - now) / 1000);
    onMain(() -> {
      CookieManager cm = CookieManager.getInstance();
      for (java.util.Map.Entry<String, String> e : r.cookies.entrySet()) {
        // Only the identity cookie is HttpOnly, so the page's scripts can still read the other
        // one.
        boolean id = IDENTITY.equals(e.getKey());
        cm.setCookie(SSO, e.getKey() + "=" + e.getValue()
            + "; Path=/realms/vendor/; Max-Age=" + maxAge
            + "; Secure; SameSite=None" + (id ? "; HttpOnly" : ""));
      }
      cm.flush();
      return null;
    });
  }

  /** Removes every cookie from the jar and flushes it. */
  private void clear() throws Exception {
    CompletableFuture<Void> removed = new CompletableFuture<>();
    // removeAllCookies completes asynchronously, so the flush waits for its callback, for up to
    // five seconds.
    main.post(() -> CookieManager.getInstance().removeAllCookies(ok -> removed.complete(null)));
    removed.get(5, TimeUnit.SECONDS);
    onMain(() -> {
      CookieManager.getInstance().flush();
      return null;
    });
  }

  /**
   * Asks the account app for its web session, when it is installed and signed
   * with this app's key. A session that the known records already ended is
   * asked for once more with its sid; null when none is usable.
   */
  private Phone account(List<SessionPolicy.Record> peers) {
    PackageManager pm = context.getPackageManager();
    try {
      // A null result means the account app is not installed.
      if (pm.resolveContentProvider(ACCOUNT_PROVIDER.getAuthority(), 0) == null) {
        return null; // no account app installed
      }
      if (pm.checkSignatures(context.getPackageName(), ACCOUNT)
          != PackageManager.SIGNATURE_MATCH) {
        return null;
      }
      Phone got = askAccount(null);
      if (got != null && got.session != null) {
        // A copy of the list, so the stored record is checked as a tombstone without being added
        // to the caller's peers.
        List<SessionPolicy.Record> tombs = new ArrayList<>(peers);
        tombs.add(read(context));
        if (SessionPolicy.ended(got.session.sid, tombs)) {
          // Asks once more with the ended sid as the argument. The answer is used only if that sid
          // is not ended as well.
          Phone restored = askAccount(got.session.sid);
          return restored != null && restored.session != null
              && !SessionPolicy.ended(restored.session.sid, tombs)
              ? restored
              : null;
        }
      }
      return got;
    } catch (Exception e) {
      // Class name only, as in sync().
      Log.i(TAG, "phone account unavailable: " + e.getClass().getSimpleName());
      return null;
    }
  }

  /** The account's live session, its sign-out, or null when the answer does not check out. */
  private Phone askAccount(String reopen) {
    // Throws if the provider refuses or dies; account() catches this and returns null.
    Bundle got = context.getContentResolver().call(ACCOUNT_PROVIDER, ACCOUNT_WEB_SESSION, reopen, null);
    if (got == null) {
      return null;
    }
    String error = got.getString("error");
    if ("sign_in_required".equals(error)) {
      return new Phone(null, got.getString("ended_sid"));
    }
    Bundle kept = got.getBundle("cookies");
    if (error != null || kept == null) {
      return null;
    }
    java.util.Map<String, String> cookies = new java.util.LinkedHashMap<>();
    for (String name : NAMES) {
      String value = kept.getString(name);
      if (value != null && !value.isEmpty()
          && value.indexOf(';') < 0 && value.trim().equals(value)) {
        cookies.put(name, value); // only values that cannot break the cookie string
      }
    }
    SessionPolicy.Record account = record(cookies);
    // An expired account session counts as no answer.
    if (account == null || !account.live(System.currentTimeMillis())) {
      return null;
    }
    // The sid and subject stated in the bundle must match the token's own claims.
    if (!java.util.Objects.equals(account.sid, got.getString("sid"))
        || !java.util.Objects.equals(account.sub, got.getString("subject"))) {
      return null;
    }
    return new Phone(account, null);
  }

  /** The account app's answer: its session, or the sid it ended. */
  private static final class Phone {
    final SessionPolicy.Record session; // null when signed out
    final String endedSid;

    Phone(SessionPolicy.Record session, String endedSid) {
      this.session = session;
      this.endedSid = endedSid;
    }
  }

  /**
   * Asks each other app listed in {@code ixvoro_peers} that is installed and
   * signed with this app's key for its stored record. A peer that fails gives
   * no record.
   */
  private List<SessionPolicy.Record> peers() {
    List<SessionPolicy.Record> out = new ArrayList<>();
    PackageManager pm = context.getPackageManager();
    String self = context.getPackageName();
    for (String peer : context.getResources().getStringArray(R.array.ixvoro_peers)) {
      if (peer.equals(self)) {
        continue;
      }
      try {
        if (pm.resolveContentProvider(authority(peer), 0) == null) {
          continue; // not installed
        }
        if (pm.checkSignatures(self, peer) != PackageManager.SIGNATURE_MATCH) {
          continue;
        }
        Uri peerProvider = Uri.parse("content://" + authority(peer));
        Bundle b = context.getContentResolver().call(peerProvider, METHOD, null, null);
        String json = b != null ? b.getString("record") : null;
        if (json != null) {
          // A record that fromJson rejects throws here, and that peer is skipped.
          out.add(fromJson(json));
        }
      } catch (Exception ignored) {
        // A peer without a readable record does not vote.
      }
    }
    return out;
  }

  // ---- encryption: stored session <=> AES-GCM blob ----

  /** Returns {@code null} if none / undecryptable. */
  static synchronized SessionPolicy.Record read(Context context) {
    File f = new File(context.getNoBackupFilesDir(), FILE);
    if (!f.exists()) {
      return null;
    }
    try {
      byte[] blob = bytes(f);
      Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
      // Layout is a 12-byte IV, then ciphertext with a 128-bit tag. A shorter or altered blob
      // throws and is deleted below.
      c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, blob, 0, 12));
      return fromJson(new String(c.doFinal(blob, 12, blob.length - 12), StandardCharsets.UTF_8));
    } catch (Exception corrupt) {
      f.delete(); // unreadable (key lost, tampered) is treated as absent
      return null;
    }
  }

  private static byte[] bytes(File f) throws Exception {
    try (InputStream in = new FileInputStream(f);
        ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buf = new byte[4096];
      for (int n; (n = in.read(buf)) > 0; ) {
        out.write(buf, 0, n);
      }
      return out.toByteArray(); // [12-byte iv][ciphertext+tag]
    }
  }

  static synchronized void write(Context context, SessionPolicy.Record r) throws Exception {
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is given; the cipher picks one, and it is written ahead of the ciphertext.
    c.init(Cipher.ENCRYPT_MODE, key());
    byte[] ct = c.doFinal(toJson(r).getBytes(StandardCharsets.UTF_8));
    File dst = new File(context.getNoBackupFilesDir(), FILE);
    // The record is written to a temp file first, and the rename then replaces the old one in a
    // single step, so a failed write leaves the previous record in place.
    File tmp = new File(dst.getPath() + ".tmp");
    try (FileOutputStream out = new FileOutputStream(tmp)) {
      out.write(c.getIV());
      out.write(ct);
      out.getFD().sync(); // durable before the rename publishes it
    }
    if (!tmp.renameTo(dst)) {
      throw new IllegalStateException("web session not saved");
    }
  }

  private static SecretKey key() throws Exception {
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    ks.load(null);
    // The key is created on first use and reused afterwards.
    if (ks.getKey(KEY, null) instanceof SecretKey) {
      return (SecretKey) ks.getKey(KEY, null);
    }
    KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    g.init(
        new KeyGenParameterSpec.Builder(
                KEY, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
    return g.generateKey();
  }

  /** Serializes a record for the local store and for peers. */
  static String toJson(SessionPolicy.Record r) throws Exception {
    JSONObject cookies = new JSONObject();
    for (java.util.Map.Entry<String, String> e : r.cookies.entrySet()) {
      cookies.put(e.getKey(), e.getValue());
    }
    return new JSONObject()
        .put("v", 1)
        .put("at", r.at)
        .put("sid", r.sid)
        .put("sub", r.sub)
        .put("exp", r.exp)
        .put("out", r.out)
        .put("cookies", cookies)
        .toString();
  }

  static SessionPolicy.Record fromJson(String s) throws Exception {
    JSONObject o = new JSONObject(s);
    // A missing "v" reads as 0 and is rejected.
    if (o.optInt("v") != 1) {
      throw new IllegalArgumentException("unknown web session version");
    }
    java.util.Map<String, String> cookies = new java.util.LinkedHashMap<>();
    JSONObject c = o.optJSONObject("cookies");
    if (c != null) {
      for (Iterator<String> it = c.keys(); it.hasNext(); ) {
        String k = it.next();
        // Only known cookie names are kept, whatever the JSON holds.
        if (NAMES.contains(k)) {
          cookies.put(k, c.getString(k));
        }
      }
    }
    String sid = o.optString("sid", null);
    return new SessionPolicy.Record(
        o.getLong("at"), "".equals(sid) ? null : sid, o.optString("sub", null),
        o.optLong("exp"), o.optBoolean("out"), cookies);
  }
}
