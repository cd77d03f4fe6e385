/*
 * Drives the IxvoroStore bridge against a stub download server and a stub package host, and
 * records the state events the page receives for each job. An install goes queued, downloading,
 * verifying, installing and confirm, then installed once the user's confirm is played. A wrong
 * checksum fails after the download, cancel ends a held download, and uninstall has its own
 * confirm step. Handoff opens a store app's details page. The scheduled check runs through the
 * WorkManager test driver, installing the update for the app it installed itself and only
 * notifying about the other.
 */
package cloud.ixvoro.mobile.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import cloud.ixvoro.stubs.PackageHost;
import cloud.ixvoro.stubs.Page;
import cloud.ixvoro.stubs.StoreServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

  private static final String NOTES = "org.example.notes";
  private static final String MAPS = "org.example.maps";

  @Before
  public void freshProcess() {
    // One installer a process: each test's app starts with none.
    ReflectionHelpers.setStaticField(StoreInstaller.class, "instance", null);
  }

  @Test
  public void installEndsInstalledOnceTheUserConfirms() throws Exception {
    Page page = Page.start(null);
    String states = page.listen("IxvoroStore", "state");
    assertTrue(page.call("IxvoroStore", "install", install(StoreServer.sha256(NOTES, 2)))
        .getBoolean("success"));
    // The job stops at confirm until the prompt is answered, so states collects the events up to
    // that point.
    assertEquals(List.of("queued", "downloading", "verifying", "installing", "confirm"),
        states(page, states, "confirm"));
    // Answers the pending prompt; only after that does the job report installed.
    assertTrue(PackageHost.confirm("{}"));
    assertEquals(List.of("installed"), states(page, states, "installed"));
    PackageManager pm = page.activity.getPackageManager();
    assertEquals(2, pm.getPackageInfo(NOTES, 0).getLongVersionCode());
    // This app must be recorded as the installing package of what it installed.
    assertEquals(page.activity.getPackageName(),
        pm.getInstallSourceInfo(NOTES).getInstallingPackageName());
  }

  @Test
  public void installWithAnotherChecksumFails() throws Exception {
    Page page = Page.start(null);
    String states = page.listen("IxvoroStore", "state");
    // A 64-character checksum other than the file's, so the job fails after downloading with the
    // error appended as failed/checksum.
    page.call("IxvoroStore", "install", install("0".repeat(64)));
    assertEquals(List.of("queued", "downloading", "failed/checksum"),
        states(page, states, "failed/checksum"));
  }

  @Test
  public void cancelStopsTheDownload() throws Exception {
    Page page = Page.start(null);
    String states = page.listen("IxvoroStore", "state");
    // Holding the server keeps the download running, so cancel lands while downloading; releasing
    // it afterwards lets the job move on and report cancelled.
    StoreServer.hold(true);
    page.call("IxvoroStore", "install", install(StoreServer.sha256(NOTES, 2)));
    states(page, states, "downloading");
    assertTrue(page.call("IxvoroStore", "cancel", "{\"id\":\"" + NOTES + "\"}")
        .getBoolean("success"));
    StoreServer.hold(false);
    assertEquals(List.of("cancelled"), states(page, states, "cancelled"));
    assertFalse(installed(page.activity, NOTES));
  }

  @Test
  public void uninstallEndsUninstalledOnceTheUserConfirms() throws Exception {
    Page page = Page.start(null);
    PackageHost.add("{\"id\":\"" + NOTES + "\",\"installer\":\"cloud.ixvoro.mobile\"}");
    String states = page.listen("IxvoroStore", "state");
    assertTrue(page.call("IxvoroStore", "uninstall", "{\"id\":\"" + NOTES + "\"}")
        .getBoolean("success"));
    assertEquals(List.of("uninstalling", "confirm"), states(page, states, "confirm"));
    assertTrue(PackageHost.confirm("{}"));
    assertEquals(List.of("uninstalled"), states(page, states, "uninstalled"));
    assertFalse(installed(page.activity, NOTES));
  }

  @Test
  public void handoffOpensTheAppInAnInstalledStoreOnly() throws Exception {
    Page page = Page.start(null);
    PackageHost.add("{\"id\":\"org.fdroid.basic\"}"); // F-Droid Basic, the key's second package
    JSONObject refused = page.call("IxvoroStore", "handoff",
        "{\"id\":\"" + NOTES + "\",\"via\":\"aurora\"}");
    // With only the fdroid package installed, asking for aurora is refused with UNAVAILABLE.
    assertEquals("UNAVAILABLE", refused.getJSONObject("error").getString("code"));
    assertTrue(page.call("IxvoroStore", "handoff", "{\"id\":\"" + NOTES + "\",\"via\":\"fdroid\"}")
        .getBoolean("success"));
    // The handoff is a market: details intent pinned to the installed store's package, so no other
    // app handles it.
    Intent opened = shadowOf(page.activity).getNextStartedActivity();
    assertEquals("market://details?id=" + NOTES, opened.getDataString());
    assertEquals("org.fdroid.basic", opened.getPackage());
  }

  @Test
  public void scheduledCheckInstallsTheSilentUpdateAndPostsTheOtherAsWaiting() throws Exception {
    Page page = Page.start(null);
    Context context = page.activity.getApplicationContext();
    // Notes was installed by this app and Maps by another installer. The catalogue offers version
    // 2 of both, above the version 1 that the later assertions show stays on Maps.
    PackageHost.add("{\"id\":\"" + NOTES + "\",\"installer\":\"cloud.ixvoro.mobile\"}");
    PackageHost.add("{\"id\":\"" + MAPS + "\",\"installer\":\"org.fdroid.fdroid\"}");
    StoreServer.catalogue("{\"items\":[{\"package\":\"" + NOTES + "\",\"title\":\"Notes\","
        + "\"version_code\":2},{\"package\":\"" + MAPS + "\",\"title\":\"Maps\",\"version_code\":2}]}");
    // The test allows package install requests and grants the notification permission, so the
    // check can install and can post.
    shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
    shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

    // WorkManager runs the periodic check on a thread of its own while the main thread goes on.
    UUID check = WorkManager.getInstance(context)
        .getWorkInfosForUniqueWork("ixvoro-store-updates").get().get(0).getId();
    // The driver calls run the check from this thread, while the loop idles the main looper in 10
    // ms joins so any main-thread work the check waits on can run.
    Thread worker = new Thread(() -> {
      WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(check);
      WorkManagerTestInitHelper.getTestDriver(context).setPeriodDelayMet(check);
    });
    worker.start();
    while (worker.isAlive()) {
      shadowOf(Looper.getMainLooper()).idle();
      worker.join(10);
    }

    // Notes reached version 2 with no confirm played in this test; Maps, installed by another
    // store, stays at 1.
    assertEquals(2, context.getPackageManager().getPackageInfo(NOTES, 0).getLongVersionCode());
    assertEquals(1, context.getPackageManager().getPackageInfo(MAPS, 0).getLongVersionCode());
    Map<String, String> shown = Page.notifications(context);
    assertEquals("Apps updated: Notes", shown.get("store_updates/2"));
    assertEquals("Updates waiting for you: Maps", shown.get("store_updates/1"));
    // Both notifications, the one for installed updates and the one for waiting updates, must open
    // the store's mine page through EXTRA_URL.
    for (StatusBarNotification posted :
        context.getSystemService(NotificationManager.class).getActiveNotifications()) {
      Notification n = posted.getNotification();
      assertEquals("https://app.ixvoro.cloud/store/mine", shadowOf(n.contentIntent).getSavedIntent()
          .getStringExtra(StoreUpdates.EXTRA_URL));
    }
    // autoUpdate reports the titles that the last check installed.
    assertEquals("[\"Notes\"]", page.call("IxvoroStore", "autoUpdate", "{}")
        .getJSONObject("data").getJSONArray("lastInstalled").toString());
  }

  /**
   * Builds the install job for Notes version 2 from the stub server with the given checksum; only
   * the checksum varies between tests.
   */
  private static String install(String sha256) {
    return "{\"id\":\"" + NOTES + "\",\"url\":\"" + StoreServer.url(NOTES, 2) + "\",\"sha256\":\""
        + sha256 + "\",\"title\":\"Notes\"}";
  }

  private static boolean installed(Context context, String id) {
    try {
      // getPackageInfo throws NameNotFoundException for a missing package, and that exception is
      // how this tells installed from absent.
      context.getPackageManager().getPackageInfo(id, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /** The states of the job that the page is sent, up to {@code last} (repeats dropped). */
  private static List<String> states(Page page, String listener, String last) throws Exception {
    List<String> states = new ArrayList<>();
    long until = System.currentTimeMillis() + 30_000;
    // The loop stops once last has been seen or after thirty seconds and returns what it has, so a
    // missing state shows up as a failed list comparison, not a hang.
    while (!states.contains(last) && System.currentTimeMillis() < until) {
      for (JSONObject event : page.events()) {
        if (listener.equals(event.optString("callbackId"))) {
          JSONObject job = event.getJSONObject("data");
          // Any error is appended after a slash, so a checksum failure reads failed/checksum.
          String state = job.getString("state") + (job.has("error") ? "/" + job.get("error") : "");
          // Only a repeat of the previous state is dropped, so a state that returns after another
          // one is kept.
          if (states.isEmpty() || !states.get(states.size() - 1).equals(state)) {
            states.add(state);
          }
        }
      }
      Thread.sleep(10);
    }
    return states;
  }
}
