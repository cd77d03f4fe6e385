package cloud.ixvoro.mobile.ring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;

import cloud.ixvoro.mobile.R;
import cloud.ixvoro.stubs.Page;
import cloud.ixvoro.stubs.RingGateway;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RingTest {

  private static final String REGISTRATION = "{\"homeserver\":\"https://ring.ixvoro.cloud/\","
      + "\"userId\":\"" + RingGateway.USER + "\",\"key\":\"" + RingGateway.KEY + "\"}";

  @Test
  public void ringIsShownAndAnsweredOnTheRingScreen() throws Exception {
    Page page = registered();
    Notification ring = ring(page, "!answer:ixvoro.cloud", "c1");
    assertEquals("Bob", ring.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

    RingActivity screen = Robolectric.buildActivity(RingActivity.class,
        shadowOf(ring.fullScreenIntent).getSavedIntent()).setup().get();
    click(screen, "Answer");

    until(page, () -> cancelled("c1", "answered"));
    assertFalse(shown(page, "ring/"));
    Intent open = shadowOf(screen).getNextStartedActivity();
    page.controller.newIntent(open);
    assertEquals(RingBook.answerUrl(page.activity.getString(R.string.home_url),
            "!answer:ixvoro.cloud", "c1"),
        page.activity.getBridge().getWebView().getUrl());
  }

  @Test
  public void declineFromTheNotificationTellsTheGateway() throws Exception {
    Page page = registered();
    Notification ring = ring(page, "!decline:ixvoro.cloud", "c2");

    PendingIntent decline = ring.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT);
    decline.send();

    until(page, () -> cancelled("c2", "declined"));
    assertFalse(shown(page, "ring/"));
  }

  @Test
  public void endedCallPostsTheMissedNotice() throws Exception {
    Page page = registered();
    ring(page, "!missed:ixvoro.cloud", "c3");

    RingGateway.event("{\"type\":\"cancel\",\"room_id\":\"!missed:ixvoro.cloud\","
        + "\"call_id\":\"c3\",\"reason\":\"ended\"}");
    until(page, () -> shown(page, "ring_missed/"));
    assertFalse(shown(page, "ring/"));

    Notification missed = shadowOf(manager(page))
        .getNotification("ring_missed", "!missed:ixvoro.cloud".hashCode());
    page.controller.newIntent(shadowOf(missed.contentIntent).getSavedIntent());
    assertEquals(RingBook.missedUrl(page.activity.getString(R.string.home_url),
            "!missed:ixvoro.cloud", "c3"),
        page.activity.getBridge().getWebView().getUrl());
  }

  @Test
  public void refusedKeyStopsWaitingAsExpired() throws Exception {
    Page page = Page.start(null);
    page.call("IxvoroRing", "register", REGISTRATION.replace(RingGateway.KEY, "ring1.wrong"));
    until(page, () -> "expired".equals(status(page).opt("error")));
    assertFalse(status(page).optBoolean("connected"));
  }

  @Test
  public void eventsKeepOnlyWellFormedRingsAndCancels() throws Exception {
    String ring = "{\"type\":\"ring\",\"room_id\":\"!r\",\"call_id\":\"c\",\"caller\":\"@b:x\"";
    RingEvents.Batch batch = RingEvents.parse("{\"seq\":7,\"events\":["
        + ring + ",\"remaining_ms\":90000},"
        + ring + ",\"remaining_ms\":-5},"
        + "{\"type\":\"ring\",\"room_id\":\"r\",\"call_id\":\"c\",\"caller\":\"@b:x\"},"
        + "{\"type\":\"ring\",\"room_id\":\"!r\",\"call_id\":\"\",\"caller\":\"@b:x\"},"
        + "{\"type\":\"ring\",\"room_id\":\"!r\",\"call_id\":\"c\\u0007\",\"caller\":\"@b:x\"},"
        + "{\"type\":\"ring\",\"room_id\":\"!r\",\"call_id\":\"c\",\"caller\":\"b\"},"
        + "{\"type\":\"hangup\",\"room_id\":\"!r\",\"call_id\":\"c\"},"
        + "\"ring\","
        + "{\"type\":\"cancel\",\"room_id\":\"!r\",\"call_id\":\"c\"}]}");
    assertEquals(7, batch.seq);
    assertEquals(3, batch.events.size());
    assertEquals(RingEvents.MAX_RING_MS, batch.events.get(0).remainingMs);
    assertEquals(0, batch.events.get(1).remainingMs);
    assertEquals("b", batch.events.get(0).callerName);
    assertFalse(batch.events.get(2).ring);
    assertEquals("answered", batch.events.get(2).reason);
    assertThrows(JSONException.class, () -> RingEvents.parse("{\"events\":[]}"));
  }

  @Test
  public void bookRingsEachCallOnceUntilItEnds() {
    RingBook book = new RingBook();
    RingBook.Call call = new RingBook.Call("!r", "c", "@b:x", "B", null, false, false, 10_000);
    assertTrue(book.ring(call, 0));
    assertFalse(book.ring(call, 0)); // duplicate
    assertNull(book.timeout("!r", "c", 8_900)); // not yet due
    assertSame(call, book.timeout("!r", "c", 9_200));
    assertNull(book.timeout("!r", "c", 10_000)); // already over
    assertFalse(book.ring(call, 9_500)); // ended calls never ring again

    assertNull(book.cancel("!r", "late", 0)); // a cancel before its ring ...
    assertFalse(book.ring(
        new RingBook.Call("!r", "late", "@b:x", "B", null, false, false, 10_000), 0)); // ... wins
    assertFalse(book.ring(
        new RingBook.Call("!r", "over", "@b:x", "B", null, false, false, 10_000), 10_000));
    assertTrue(RingBook.missedOn("ended"));
    assertFalse(RingBook.missedOn("answered"));
  }

  @Test
  public void onlyHttpsOnIxvoroCloudIsAHomeserver() {
    assertTrue(Ring.validHomeserver("https://ring.ixvoro.cloud"));
    assertTrue(Ring.validHomeserver("https://IXVORO.cloud/"));
    assertFalse(Ring.validHomeserver("http://ring.ixvoro.cloud"));
    assertFalse(Ring.validHomeserver("https://evilixvoro.cloud"));
    assertFalse(Ring.validHomeserver("https://ixvoro.cloud.evil.example"));
    assertFalse(Ring.validHomeserver(null));
  }

  /** Registers, waits until the wait loop is connected, and sends the app to the background. */
  private static Page registered() throws JSONException {
    Page page = Page.start(null);
    JSONObject answer = page.call("IxvoroRing", "register", REGISTRATION);
    assertTrue(answer.toString(), answer.getBoolean("success"));
    until(page, () -> status(page).optBoolean("connected"));
    page.controller.pause().stop();
    return page;
  }

  /** Gives the gateway a ring and returns the incoming notification that it posts. */
  private static Notification ring(Page page, String room, String call) {
    RingGateway.event("{\"type\":\"ring\",\"room_id\":\"" + room + "\",\"call_id\":\"" + call
        + "\",\"caller\":\"@bob:ixvoro.cloud\",\"caller_name\":\"Bob\",\"remaining_ms\":30000}");
    until(page, () -> shown(page, "ring/"));
    return shadowOf(manager(page)).getNotification("ring", RingBook.key(room, call).hashCode());
  }

  private static JSONObject status(Page page) {
    return page.call("IxvoroRing", "status", "{}").optJSONObject("data");
  }

  private static NotificationManager manager(Page page) {
    return page.activity.getSystemService(NotificationManager.class);
  }

  private static boolean shown(Page page, String tag) {
    return Page.notifications(page.activity).keySet().stream().anyMatch(k -> k.startsWith(tag));
  }

  private static boolean cancelled(String call, String reason) {
    List<JSONObject> cancels = RingGateway.cancels();
    return cancels.stream().anyMatch(
        c -> call.equals(c.optString("call_id")) && reason.equals(c.optString("reason")));
  }

  private static void click(RingActivity screen, String label) {
    ArrayList<View> found = new ArrayList<>();
    screen.getWindow().getDecorView()
        .findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    found.get(0).performClick();
  }

  private static void until(Page page, BooleanSupplier done) {
    long end = System.currentTimeMillis() + 30_000;
    while (!done.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      page.idle();
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
