/*
 * Drives the SMS link end to end against a stub server. The page switches the link on through the
 * bridge, and the server's threads request is answered from the phone's messages. A new message
 * makes the app post a changed event, and switching the link off sends a bye that ends the poll
 * loop. A second test checks that a refused token leaves the link enabled but not connected, with
 * a signedOut error, and a third pins which homeserver URLs pass. status and until poll the bridge
 * and idle the page until a condition holds.
 */
package cloud.ixvoro.mobile.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cloud.ixvoro.stubs.LinkServer;
import cloud.ixvoro.stubs.Page;
import cloud.ixvoro.stubs.TelephonyProvider;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmsLinkTest {

  /**
   * The settings the page sends to setLink; the user and token come from the stub server, so the
   * second test can swap in a token it refuses.
   */
  private static final String LINK = "{\"enabled\":true,"
      + "\"homeserver\":\"https://homeserver.example/\",\"userId\":\"" + LinkServer.USER
      + "\",\"accessToken\":\"" + LinkServer.TOKEN + "\"}";

  @Test
  public void linkAnswersTheServersRequestsAndSaysByeWhenSwitchedOff() throws Exception {
    Page page = Page.start(null);
    TelephonyProvider.appoint(page.activity);
    TelephonyProvider.add("{\"address\":\"+33612345678\",\"body\":\"See you\",\"type\":1}");
    JSONObject answer = page.call("IxvoroSms", "setLink", LINK);
    assertTrue(answer.toString(), answer.getBoolean("success"));
    // The device id the link stored; the server's requests, events and byes are all matched on it.
    String device = SmsLink.stored(page.activity).device;

    LinkServer.request("{\"device\":\"" + device + "\",\"id\":\"r1\",\"method\":\"threads\"}");
    JSONObject reply = LinkServer.reply("r1");
    assertNotNull(reply);
    JSONObject thread = reply.getJSONObject("result").getJSONArray("threads").getJSONObject(0);
    assertEquals("+33612345678", thread.getJSONArray("addresses").getString(0));
    assertEquals("See you", thread.getString("snippet"));
    assertTrue(status(page).getBoolean("connected"));

    TelephonyProvider.add("{\"address\":\"+33612345678\",\"body\":\"On my way\",\"type\":1}");
    // The changed event only shows once the main looper has run, so each pass moves the looper's
    // clock a second before searching the server's events.
    until(page, () -> {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the change settles
      return LinkServer.events().stream().anyMatch(e -> device.equals(e.optString("device"))
          && "changed".equals(e.optString("event")));
    });

    page.call("IxvoroSms", "setLink", "{\"enabled\":false}");
    until(page, () -> LinkServer.byes().contains(device));
    // Waits for the poll thread by its name, so the connected flag read afterwards reflects a
    // stopped link.
    for (Thread loop : Thread.getAllStackTraces().keySet()) {
      if (loop.getName().equals("ixvoro-sms-link")) {
        loop.join(5_000); // the bye ends the held poll, and so the poll loop
      }
    }
    assertFalse(status(page).getBoolean("connected"));
  }

  @Test
  public void refusedTokenSignsOutAndStopsTheService() throws Exception {
    Page page = Page.start(null);
    TelephonyProvider.appoint(page.activity);
    page.call("IxvoroSms", "setLink", LINK.replace(LinkServer.TOKEN, "syt_wrong"));
    until(page, () -> "signedOut".equals(status(page).opt("error")));
    until(page, () -> !Page.notifications(page.activity).containsKey("1509"));
    // Enabled stays true after the refusal: signing out ends the connection and removes
    // notification 1509 but keeps the user's setting.
    assertTrue(status(page).getBoolean("enabled"));
    assertFalse(status(page).getBoolean("connected"));
  }

  @Test
  public void onlyHttpsOnHomeserverExampleIsAHomeserver() {
    assertTrue(SmsLink.validHomeserver("https://homeserver.example"));
    assertTrue(SmsLink.validHomeserver("https://Matrix.HOMESERVER.example/"));
    assertFalse(SmsLink.validHomeserver("http://homeserver.example"));
    // The name ends with the allowed letters but not at a dot, so it must be refused, while
    // subdomains in any letter case pass.
    assertFalse(SmsLink.validHomeserver("https://xhomeserver.example"));
    assertFalse(SmsLink.validHomeserver("https://homeserver.example.evil.example"));
    assertFalse(SmsLink.validHomeserver(null));
  }

  private static JSONObject status(Page page) {
    return page.call("IxvoroSms", "linkStatus", "{}").optJSONObject("data");
  }

  /**
   * Repeats the check and idles the page between tries, failing with "timed out" once twenty
   * seconds of wall-clock time have gone.
   */
  private static void until(Page page, BooleanSupplier done) {
    long until = System.currentTimeMillis() + 20_000;
    while (!done.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < until);
      page.idle();
    }
  }
}
