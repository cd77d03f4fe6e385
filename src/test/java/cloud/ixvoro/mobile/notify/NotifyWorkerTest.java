/*
 * Exercises the notice pull through the NoticeServer stub and WorkManager's test driver, forcing
 * each periodic NotifyWorker run by marking its period met and reading posted notifications back
 * as tag-to-text maps. Covered: the first pull that only takes a cursor, a summary plus one
 * notification per notice, clearing and Mark read, a refused or changed key, and the field rules
 * of Notices.parse.
 */
package cloud.ixvoro.mobile.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.WorkManagerTestInitHelper;

import cloud.ixvoro.stubs.NoticeServer;
import cloud.ixvoro.stubs.Page;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The notice pull, posting, clearing and mark read; Notices.parse's rules; the pull's ends. */
@RunWith(RobolectricTestRunner.class)
public class NotifyWorkerTest {
  /**
   * Notices are filed under DEVICE plus a key, and switching the ixvoro.pullKey preference between
   * KEY and OTHER is how the last test gets a refused pull and a new owner.
   */
  private static final String DEVICE = "0b6c1d52-6f1e-4d8a-9a3e-5e0c3b2f7a10";
  private static final String KEY = "pull-key-0123456789abcdef0123456789";
  private static final String OTHER = "pull-key-ffffffffffffffffffffffffff";

  @Test
  public void pullPostsClearsAndMarksRead() throws Exception {
    Page page = started();
    add(KEY, "Welcome");
    page.call("IxvoroNotify", "refresh", "{}"); // the first pull only takes the cursor
    assertEquals(0, Page.notifications(page.activity).size());

    page.controller.pause().stop(); // the person leaves the app
    long paid = add(KEY, "Invoice paid");
    long meeting = add(KEY, "Meeting");
    period(page.activity);
    // Two notices from one pull give a summary under id 0 carrying the count, plus one
    // ixvoro-event notification tagged with each notice's server id.
    assertEquals(Map.of("ixvoro-summary/0", "Ixvoro: 2 new notices",
        "ixvoro-event/" + paid, "Invoice paid: null", "ixvoro-event/" + meeting, "Meeting: null"),
        Page.notifications(page.activity));

    NoticeServer.read(DEVICE, paid); // read elsewhere: the next pull clears it
    period(page.activity);
    assertEquals(Map.of("ixvoro-summary/0", "Ixvoro: 1 new notices",
        "ixvoro-event/" + meeting, "Meeting: null"), Page.notifications(page.activity));

    for (StatusBarNotification shown : page.activity.getSystemService(NotificationManager.class)
        .getActiveNotifications()) {
      Notification notice = shown.getNotification();
      if (notice.actions != null) {
        notice.actions[0].actionIntent.send(); // "Mark read"
      }
    }
    page.idle();
    // The reads list holds Invoice paid first, from the read elsewhere, then Meeting from the
    // tapped action; after that nothing is shown, the summary included.
    assertEquals(Arrays.asList(paid, meeting), NoticeServer.reads(DEVICE));
    assertEquals(0, Page.notifications(page.activity).size());
  }

  @Test
  public void parseKeepsTitledNoticesSafeUrlsAndTimes() throws Exception {
    Notices.Feed feed = Notices.parse("{\"cursor\":7,\"cleared\":[4,0],\"items\":["
        + "{\"id\":1,\"title\":\"  \"},"
        + "{\"id\":2,\"title\":\"A\",\"url\":\"https://mail.service.example/m/1\","
        + "\"at\":\"2024-05-01T12:00:00+02:00\"},"
        + "{\"id\":3,\"title\":\"B\",\"url\":\"http://mail.service.example/\","
        + "\"at\":\"2024-05-01 10:00:00Z\"},"
        + "{\"id\":4,\"title\":\"C\",\"url\":\"https://evil.example/\",\"at\":\"2024-05-01T08:30:00-01:30\"},"
        + "{\"id\":5,\"title\":\"D\",\"url\":\"https://mail.service.example:8443/\",\"at\":\"May 1\"},"
        + "{\"id\":6,\"title\":\"E\",\"url\":\"https://me@mail.service.example/\"}]}");
    assertEquals(5, feed.items.size()); // the record without a title is dropped
    assertEquals("https://mail.service.example/m/1", feed.items.get(0).url);
    for (Notices.Notice notice : feed.items.subList(1, 5)) {
      // The first argument is only the failure message; for each of the four the url must be
      // dropped to null while the notice itself is kept.
      assertNull(notice.title, notice.url); // plain http, another host, a port, user info
    }
    // 12:00 at +02:00, 10:00 written with a space and Z, and 08:30 at -01:30 all fall at 10:00
    // UTC, so the three parse to one epoch millisecond, while the unparseable time of the fourth
    // gives 0.
    assertEquals(1714557600000L, feed.items.get(0).at);
    assertEquals(1714557600000L, feed.items.get(1).at);
    assertEquals(1714557600000L, feed.items.get(2).at);
    assertEquals(0, feed.items.get(3).at);
    assertEquals(Arrays.asList(4L), feed.cleared);
  }

  @Test
  public void newOwnerPostsNothingAndRefusedKeyEndsTheRun() throws Exception {
    Page page = started();
    page.controller.pause().stop();
    add(KEY, "Welcome");
    period(page.activity); // a new owner's first pull posts nothing

    long late = add(KEY, "Late");
    set(page, "ixvoro.pullKey", OTHER);
    period(page.activity); // 401: nothing posted, and no retry
    assertEquals(0, Page.notifications(page.activity).size());
    // A refused run ends without asking WorkManager for a retry, so the periodic request's attempt
    // count stays 0.
    assertEquals(0, periodic(page.activity).getRunAttemptCount());

    set(page, "ixvoro.pullKey", KEY);
    period(page.activity); // the cursor the refused run left is the first pull's
    assertEquals(Map.of("ixvoro-event/" + late, "Late: null"), Page.notifications(page.activity));

    add(OTHER, "New key"); // the key changes: a new owner again
    set(page, "ixvoro.pullKey", OTHER);
    period(page.activity);
    // Switching to OTHER again counts as a new owner, whose first pull posts nothing, and the
    // earlier Late notification stays.
    assertEquals(Map.of("ixvoro-event/" + late, "Late: null"), Page.notifications(page.activity));
  }

  /** The app started, notifications allowed, and the pull's credentials set as the page does. */
  private static Page started() {
    Page page = Page.start(null);
    shadowOf(page.activity.getApplication())
        .grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    set(page, "ixvoro.deviceId", DEVICE);
    set(page, "ixvoro.pullKey", KEY);
    return page;
  }

  /**
   * Goes through the Preferences plugin as the page would; the JSON is built by concatenation, so
   * key and value must hold no quote or backslash.
   */
  private static void set(Page page, String key, String value) {
    page.call("Preferences", "set", "{\"key\":\"" + key + "\",\"value\":\"" + value + "\"}");
  }

  /**
   * Returns the id NoticeServer gives the notice, which is also the suffix of its ixvoro-event
   * tag.
   */
  private static long add(String key, String title) {
    return NoticeServer.add("{\"device\":\"" + DEVICE + "\",\"key\":\"" + key
        + "\",\"title\":\"" + title + "\"}");
  }

  private static WorkInfo periodic(Context context) throws Exception {
    // Work for NotifyWorker is tagged with its class name; the entry with periodicity info is the
    // periodic pull, not a one-time run under the same tag.
    for (WorkInfo work : WorkManager.getInstance(context)
        .getWorkInfos(WorkQuery.fromTags(NotifyWorker.class.getName())).get()) {
      if (work.getPeriodicityInfo() != null) {
        return work;
      }
    }
    throw new AssertionError("no periodic pull");
  }

  /** The pull's period is over: the host runs the periodic pull. */
  private static void period(Context context) throws Exception {
    Page.runWork(context);
    // Runs pending work through Page.runWork, then marks the periodic request's delay met so the
    // test driver runs one periodic pull.
    WorkManagerTestInitHelper.getTestDriver(context).setPeriodDelayMet(periodic(context).getId());
  }
}
