/*
 * Downloads, verifies and installs app packages, and starts uninstalls, tracking each one as a Job
 * keyed by package id. An install is queued on a single background thread, which streams the file
 * to the cache while hashing it, checks the archive against any installed copy, and hands it to a
 * PackageInstaller session. The system reports the outcome asynchronously through
 * InstallResultReceiver, which calls result to finish the job or to show a confirmation screen.
 * Every state change is pushed to one replaceable listener and to any number of observers.
 */
package cloud.ixvoro.mobile.store;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

final class StoreInstaller {
  /**
   * Called on whichever thread changed the job: the install thread, the caller of install or
   * uninstall, or the caller of result.
   */
  interface Listener {
    void changed(Job job);
  }

  static final class Job {
    final String id, title;
    /**
     * Progress counters; total starts as the caller's size and is replaced by the server's
     * Content-Length when that is positive.
     */
    volatile long done, total;
    volatile String state = "queued", error;
    volatile boolean cancelled;
    final boolean background;

    Job(String id, String title, long total) {
      this(id, title, total, false);
    }

    Job(String id, String title, long total, boolean background) {
      this.id = id;
      this.title = title;
      this.total = total;
      this.background = background;
    }
  }

  /**
   * Lazily created by get and kept for the process.
   */
  private static StoreInstaller instance;

  /**
   * Error value for a background install that stopped because the system asked for user
   * confirmation.
   */
  static final String NEEDS_USER = "needs-user";

  private final Context context;
  private final ExecutorService queue =
      Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "ixvoro-store"));
  private final Map<String, Job> jobs = new ConcurrentHashMap<>();
  /**
   * Confirmation screens held back while no screen is in the foreground, replayed by resumed.
   */
  private final Map<String, Intent> confirmations = new ConcurrentHashMap<>();
  /**
   * Source of distinct request codes, so each PendingIntent from sender is separate and
   * FLAG_UPDATE_CURRENT cannot overwrite the extras of one still pending.
   */
  private final AtomicInteger requests = new AtomicInteger();
  private final List<Listener> observers = new CopyOnWriteArrayList<>();
  private volatile Listener listener;
  private volatile boolean foreground;

  /**
   * Keeps the application context, so later callers share one instance whatever context they pass.
   */
  static synchronized StoreInstaller get(Context context) {
    if (instance == null) instance = new StoreInstaller(context.getApplicationContext());
    return instance;
  }

  private StoreInstaller(Context context) {
    this.context = context;
  }

  /**
   * A single slot: each call replaces the previous listener, unlike observe.
   */
  void listen(Listener l) {
    listener = l;
  }

  void observe(Listener l) {
    observers.add(l);
  }

  void unobserve(Listener l) {
    observers.remove(l);
  }

  /**
   * A snapshot copy, so callers can iterate while jobs finish and are removed.
   */
  List<Job> jobs() {
    return new ArrayList<>(jobs.values());
  }

  boolean install(String id, String url, String sha256, long size, String title) {
    return install(id, url, sha256, size, title, false);
  }

  boolean install(
      String id, String url, String sha256, long size, String title, boolean background) {
    Job job = new Job(id, title, size, background);
    // Only one job per package id may be active, install or uninstall; a duplicate returns false
    // and nothing is queued.
    if (jobs.putIfAbsent(id, job) != null) return false;
    emit(job);
    // The single-thread executor runs installs one at a time in submission order. The hash is
    // lower-cased for the string comparison at the end of download.
    queue.execute(() -> run(job, url, sha256.toLowerCase(Locale.ROOT)));
    return true;
  }

  /**
   * Only sets a flag; the download loop and run read it, so a job already verifying or installing
   * runs on.
   */
  void cancel(String id) {
    Job job = jobs.get(id);
    if (job != null && ("queued".equals(job.state) || "downloading".equals(job.state)))
      job.cancelled = true;
  }

  /**
   * Unlike install this does not use the queue; it ends when result receives the "uninstall"
   * action.
   */
  boolean uninstall(String id) {
    Job job = new Job(id, null, 0);
    job.state = "uninstalling";
    if (jobs.putIfAbsent(id, job) != null) return false;
    emit(job);
    context
        .getPackageManager()
        .getPackageInstaller()
        .uninstall(id, sender(id, "uninstall", false));
    return true;
  }

  private void run(Job job, String url, String sha256) {
    // One cache file per package id; the finally block deletes it whether the job succeeds, fails
    // or is cancelled.
    File apk = new File(new File(context.getCacheDir(), "store"), job.id + ".apk");
    try {
      download(job, url, sha256, apk);
      // download returns early without throwing when cancelled, so the flag is checked here.
      if (job.cancelled) {
        finish(job, "cancelled", null);
        return;
      }
      set(job, "verifying");
      String reason = check(job.id, apk);
      if (reason != null) {
        finish(job, "failed", reason);
        return;
      }
      set(job, "installing");
      // The job stays "installing" after commit; result finishes it when the system reports back.
      commit(job, apk);
    } catch (Exception error) {
      finish(
          job,
          job.cancelled ? "cancelled" : "failed",
          job.cancelled
              ? null
              : error.getMessage() == null ? "download" : error.getMessage());
    } finally {
      apk.delete();
    }
  }

  private void download(Job job, String url, String sha256, File apk) throws Exception {
    apk.getParentFile().mkdirs();
    set(job, "downloading");
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(20_000);
    connection.setReadTimeout(60_000);
    connection.setRequestProperty("User-Agent", "IxvoroStore/1 (+https://store.example)");
    try {
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
        throw new IOException("http-" + connection.getResponseCode());
      // getURL gives the address after any redirects, so the protocol is checked on where the
      // bytes actually come from.
      if (!"https".equals(connection.getURL().getProtocol())) throw new IOException("insecure");
      long total = connection.getContentLengthLong();
      // MAX_SIZE is 2^31 bytes (2 GiB). The declared length is checked here, and the counted
      // bytes are checked in the loop because the length may be -1 or differ from the body.
      if (total > StorePolicy.MAX_SIZE) throw new IOException("too-large");
      if (total > 0) job.total = total;
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      try (InputStream input = connection.getInputStream();
          OutputStream output = new FileOutputStream(apk)) {
        byte[] buffer = new byte[65_536];
        long last = 0;
        int read;
        // Progress is emitted at most every 250 ms: reads at 0, 100 and 300 ms emit at 0 and 300
        // only, since last starts at zero.
        while ((read = input.read(buffer)) > 0) {
          if (job.cancelled) return;
          output.write(buffer, 0, read);
          digest.update(buffer, 0, read);
          job.done += read;
          if (job.done > StorePolicy.MAX_SIZE) throw new IOException("too-large");
          long now = System.currentTimeMillis();
          if (now - last > 250) {
            emit(job);
            last = now;
          }
        }
      }
      // The hash covers exactly the bytes written to the file.
      if (!StorePolicy.hex(digest.digest()).equals(sha256)) throw new IOException("checksum");
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Returns null when the package may be installed, or a short reason code otherwise.
   */
  private String check(String id, File apk) {
    PackageManager packages = context.getPackageManager();
    int flags =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
    PackageInfo archive = packages.getPackageArchiveInfo(apk.getPath(), flags);
    if (archive == null) return "invalid";
    if (!id.equals(archive.packageName)) return "package";
    PackageInfo installed;
    try {
      installed = packages.getPackageInfo(id, flags);
    } catch (PackageManager.NameNotFoundException notInstalled) {
      // Nothing installed under this id, so version and signer checks do not apply.
      return null;
    }
    // Equal versions pass; only a downgrade is refused, as with installed 12 and archive 11.
    if (version(archive) < version(installed)) return "older";
    Set<String> previous = signers(installed);
    Set<String> next = signers(archive);
    // A conflict needs both sets non-empty and no certificate in common; if either set is empty
    // the check is skipped.
    if (!previous.isEmpty()
        && !next.isEmpty()
        && Collections.disjoint(previous, next)) return "conflict";
    return null;
  }

  /**
   * Uses the long version code where available, which also carries the major version.
   */
  static long version(PackageInfo info) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return info.getLongVersionCode();
    return info.versionCode;
  }

  /**
   * With one signer the signing history is used, so a key rotated from the installed certificate
   * still shares an entry with it.
   */
  private static Set<String> signers(PackageInfo info) {
    Signature[] signatures = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null)
      signatures =
          info.signingInfo.hasMultipleSigners()
              ? info.signingInfo.getApkContentsSigners()
              : info.signingInfo.getSigningCertificateHistory();
    else if (info.signatures != null) signatures = info.signatures;
    Set<String> result = new HashSet<>();
    if (signatures != null)
      for (Signature signature : signatures) result.add(signature.toCharsString());
    return result;
  }

  private void commit(Job job, File apk) throws IOException {
    PackageInstaller installer = context.getPackageManager().getPackageInstaller();
    PackageInstaller.SessionParams params =
        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    params.setAppPackageName(job.id);
    params.setSize(apk.length());
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      params.setInstallReason(PackageManager.INSTALL_REASON_USER);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
      params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      params.setPackageSource(PackageInstaller.PACKAGE_SOURCE_STORE);
    // A session that fails before commit is abandoned in the catch below, then the error is
    // rethrown for run to report.
    int sessionId = installer.createSession(params);
    try (PackageInstaller.Session session = installer.openSession(sessionId);
        InputStream input = new FileInputStream(apk)) {
      // The write stream has to be closed before the session can be committed.
      try (OutputStream output = session.openWrite("base.apk", 0, apk.length())) {
        byte[] buffer = new byte[65_536];
        int read;
        while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
        session.fsync(output);
      }
      // The outcome arrives later as a broadcast to InstallResultReceiver, carrying the background
      // flag along.
      session.commit(sender(job.id, "install", job.background));
    } catch (IOException | RuntimeException error) {
      installer.abandonSession(sessionId);
      throw error;
    }
  }

  private IntentSender sender(String id, String action, boolean background) {
    Intent intent =
        new Intent(context, InstallResultReceiver.class)
            .setAction(InstallResultReceiver.ACTION)
            .putExtra(InstallResultReceiver.EXTRA_ID, id)
            .putExtra(InstallResultReceiver.EXTRA_ACTION, action)
            .putExtra(InstallResultReceiver.EXTRA_BACKGROUND, background);
    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
    // The installer adds status extras to this intent, which requires a mutable PendingIntent on
    // Android 12 and later.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
    return PendingIntent.getBroadcast(context, requests.incrementAndGet(), intent, flags)
        .getIntentSender();
  }

  /**
   * When no job is tracked for the id, a placeholder is registered so the outcome can still be
   * emitted and then removed by finish.
   */
  void result(String id, String action, int code, Intent confirmation, boolean background) {
    Job job = jobs.get(id);
    if (job == null) {
      job = new Job(id, null, 0, background);
      jobs.put(id, job);
    }
    // A pending-action code without a confirmation intent falls through to the failure branch.
    if (code == PackageInstaller.STATUS_PENDING_USER_ACTION
        && confirmation != null) {
      // Background installs never prompt; the job ends as cancelled with NEEDS_USER instead.
      if (job.background) {
        finish(job, "cancelled", NEEDS_USER);
        return;
      }
      set(job, "confirm");
      // Needed because the activity is started from the application context, not an activity.
      confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      if (foreground) start(id, confirmation);
      else confirmations.put(id, confirmation);
      return;
    }
    if (code == PackageInstaller.STATUS_SUCCESS) {
      finish(job, "uninstall".equals(action) ? "uninstalled" : "installed", null);
    } else if (code == PackageInstaller.STATUS_FAILURE_ABORTED) {
      finish(job, "cancelled", null);
    } else {
      finish(job, "failed", StorePolicy.failure(code));
    }
  }

  /**
   * Replays held confirmations; iterating over a copy of the keys and using the removed value
   * means each is started once.
   */
  void resumed() {
    foreground = true;
    for (String id : new ArrayList<>(confirmations.keySet())) {
      Intent confirmation = confirmations.remove(id);
      if (confirmation != null) start(id, confirmation);
    }
  }

  void paused() {
    foreground = false;
  }

  private void start(String id, Intent confirmation) {
    try {
      context.startActivity(confirmation);
    } catch (RuntimeException error) {
      Job job = jobs.get(id);
      if (job != null) finish(job, "failed", "blocked");
    }
  }

  private void set(Job job, String state) {
    job.state = state;
    emit(job);
  }

  private void finish(Job job, String state, String error) {
    job.state = state;
    job.error = error;
    // Removes the entry only if it is still this job, so a finished placeholder cannot remove a
    // newer job with the same id.
    jobs.remove(job.id, job);
    emit(job);
  }

  private void emit(Job job) {
    Listener current = listener;
    if (current != null) current.changed(job);
    for (Listener observer : observers) observer.changed(job);
  }

  /**
   * Terminal states; "confirm", "verifying" and the other states are still in progress.
   */
  static boolean over(String state) {
    return "installed".equals(state)
        || "uninstalled".equals(state)
        || "cancelled".equals(state)
        || "failed".equals(state);
  }

  /**
   * Supported ABIs in the device's order of preference.
   */
  static List<String> abis() {
    return Arrays.asList(Build.SUPPORTED_ABIS);
  }
}
