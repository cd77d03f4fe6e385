package cloud.ixvoro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's package installer, on Robolectric's PackageManager and PackageInstaller shadows:
 * the apps on the phone, and what the system does with a committed install session or an
 * uninstall request. It parses the APK written to the session and installs it silently when the
 * app may install without the user (an update of an app that it installed, or of itself, once
 * it may request installs); otherwise it asks the app to show the system's prompt, and the user's
 * answer ({@link #confirm}) installs or uninstalls, or aborts. The result goes to the status
 * receiver as the system sends it.
 */
public final class PackageHost {

  /** The prompts that the system asked for and the user has not answered, by {@link #key}. */
  private static final Map<String, Prompt> prompts = new ConcurrentHashMap<>();

  private PackageHost() {
  }

  private static final class Prompt {
    final IntentSender receiver;
    final Runnable done;

    Prompt(IntentSender receiver, Runnable done) {
      this.receiver = receiver;
      this.done = done;
    }
  }

  /** An install session: keeps the APK written to it, and hands it to the system on commit. */
  @Implements(PackageInstaller.Session.class)
  public static class Session extends ShadowPackageInstaller.ShadowSession {
    private final ByteArrayOutputStream apk = new ByteArrayOutputStream();

    @Implementation
    @Override
    protected OutputStream openWrite(String name, long offset, long length) {
      return apk;
    }

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
      committed(ReflectionHelpers.getField(this, "sessionId"), apk.toByteArray(), statusReceiver);
    }
  }

  /** The installer's uninstall, which the system has the user confirm. */
  @Implements(PackageInstaller.class)
  public static class Installer extends ShadowPackageInstaller {
    @Implementation
    @Override
    protected void uninstall(String packageName, IntentSender statusReceiver) {
      ask(new Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.fromParts("package", packageName, null)),
          statusReceiver, () -> remove(packageName));
    }
  }

  /**
   * Puts an app on the phone, e.g. {"id":"org.example.notes","versionCode":1,"label":"Notes",
   * "installer":"org.fdroid.fdroid"} (installer: the app that installed it, if any).
   */
  public static void add(String json) {
    try {
      JSONObject app = new JSONObject(json);
      PackageInfo info = new PackageInfo();
      info.packageName = app.getString("id");
      info.setLongVersionCode(app.optLong("versionCode", 1));
      info.versionName = app.optString("versionName", String.valueOf(info.getLongVersionCode()));
      info.applicationInfo = new ApplicationInfo();
      info.applicationInfo.packageName = info.packageName;
      info.applicationInfo.nonLocalizedLabel = app.optString("label", info.packageName);
      PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
      shadowOf(pm).installPackage(info);
      String installer = app.optString("installer", null);
      if (installer != null) {
        shadowOf(pm).setInstallSourceInfo(info.packageName, installer, installer);
      }
    } catch (JSONException e) {
      throw new IllegalArgumentException(json, e);
    }
  }

  /**
   * The user answers the prompt that the app shows, {"accept":true} (the default) or false,
   * waiting up to 10 s for one; false when the app showed none.
   */
  public static boolean confirm(String json) {
    boolean accept;
    try {
      accept = new JSONObject(json).optBoolean("accept", true);
    } catch (JSONException e) {
      throw new IllegalArgumentException(json, e);
    }
    Application app = RuntimeEnvironment.getApplication();
    for (long until = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < until; ) {
      shadowOf(Looper.getMainLooper()).idle(); // the app shows the prompts it has been sent
      for (Intent shown; (shown = shadowOf(app).getNextStartedActivity()) != null; ) {
        Prompt prompt = prompts.remove(key(shown));
        if (prompt != null) {
          if (accept) {
            prompt.done.run();
          }
          send(prompt.receiver, accept ? PackageInstaller.STATUS_SUCCESS
              : PackageInstaller.STATUS_FAILURE_ABORTED, null);
          return true;
        }
      }
      Page.pause();
    }
    return false;
  }

  /**
   * The user allows the app to install apps, in Settings, and goes back to the app from the
   * settings screen that it opened for it, if it did.
   */
  public static void allow(Activity activity) {
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    shadowOf(Looper.getMainLooper()).idle();
    for (IntentForResult shown; (shown = shadowOf(activity).getNextStartedActivityForResult())
        != null; ) {
      if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(shown.intent.getAction())) {
        shadowOf(activity).receiveResult(shown.intent, Activity.RESULT_OK, null);
      }
    }
  }

  /** The system's part of a commit: parse the APK, then install it or ask for the user. */
  private static void committed(int session, byte[] apk, IntentSender receiver) {
    Application app = RuntimeEnvironment.getApplication();
    PackageManager pm = app.getPackageManager();
    PackageInfo info;
    try {
      File file = File.createTempFile("session-" + session, ".apk");
      file.deleteOnExit();
      Files.write(file.toPath(), apk);
      info = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
    } catch (IOException e) {
      info = null;
    }
    if (info == null) {
      send(receiver, PackageInstaller.STATUS_FAILURE_INVALID, null);
      return;
    }
    PackageInfo parsed = info;
    String self = app.getPackageName();
    if (pm.canRequestPackageInstalls()
        && (self.equals(parsed.packageName) || self.equals(installer(pm, parsed.packageName)))) {
      install(app, parsed);
      send(receiver, PackageInstaller.STATUS_SUCCESS, null);
    } else {
      ask(new Intent("android.content.pm.action.CONFIRM_INSTALL")
          .putExtra(PackageInstaller.EXTRA_SESSION_ID, session), receiver, () -> install(app, parsed));
    }
  }

  /** Asks the app to show {@code prompt}, and keeps what the user's yes does. */
  private static void ask(Intent prompt, IntentSender receiver, Runnable done) {
    prompts.put(key(prompt), new Prompt(receiver, done));
    send(receiver, PackageInstaller.STATUS_PENDING_USER_ACTION, prompt);
  }

  private static String key(Intent prompt) {
    return prompt.getAction() + " " + prompt.getData() + " "
        + prompt.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
  }

  private static void install(Context context, PackageInfo info) {
    PackageManager pm = context.getPackageManager();
    boolean replacing = installed(pm, info.packageName);
    shadowOf(pm).installPackage(info);
    shadowOf(pm).setInstallSourceInfo(info.packageName, context.getPackageName(),
        context.getPackageName());
    context.sendBroadcast(new Intent(
        replacing ? Intent.ACTION_PACKAGE_REPLACED : Intent.ACTION_PACKAGE_ADDED,
        Uri.fromParts("package", info.packageName, null)));
  }

  private static void remove(String packageName) {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app.getPackageManager()).removePackage(packageName);
    app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED,
        Uri.fromParts("package", packageName, null)));
  }

  private static boolean installed(PackageManager pm, String packageName) {
    try {
      pm.getPackageInfo(packageName, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  private static String installer(PackageManager pm, String packageName) {
    try {
      return pm.getInstallSourceInfo(packageName).getInstallingPackageName();
    } catch (PackageManager.NameNotFoundException | RuntimeException e) {
      return null;
    }
  }

  /** Sends an install or uninstall result, with the prompt when the user must act. */
  private static void send(IntentSender receiver, int status, Intent prompt) {
    Intent result = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status);
    if (prompt != null) {
      result.putExtra(Intent.EXTRA_INTENT, prompt);
    }
    try {
      receiver.sendIntent(RuntimeEnvironment.getApplication(), 0, result, null, null);
    } catch (IntentSender.SendIntentException e) {
      throw new IllegalStateException(e);
    }
  }
}
