/*
 * Drives session sharing end to end: a stub account app signs in, a pause and resume of
 * MainActivity starts the sync, and the test then checks the stored record, the WebView cookie jar
 * and what a stub sibling app receives. The page is opened on a notice URL, so the test also shows
 * that the sync's reload keeps that URL and does not go home.
 */
package cloud.ixvoro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;

import cloud.ixvoro.mobile.notify.Notifier;
import cloud.ixvoro.stubs.AccountSessionProvider;
import cloud.ixvoro.stubs.Page;
import cloud.ixvoro.stubs.SiblingSessionProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Web session sharing as MainActivity drives it: the account app's session reaches a sibling. */
@RunWith(RobolectricTestRunner.class)
public class SharedSessionTest {

  @Test
  public void accountSessionReachesJarStoreAndSibling() throws Exception {
    String notice = "https://reports.service.example/q3?ref=n";
    Page page = Page.start(new Intent().putExtra(Notifier.EXTRA_URL, notice));
    // The stub takes expiry in epoch seconds, one hour ahead; the stored record holds
    // milliseconds, hence exp * 1000 below.
    long exp = System.currentTimeMillis() / 1000 + 3600;
    AccountSessionProvider.signIn("sid-1", "user-1", exp);
    page.controller.pause().resume(); // MainActivity syncs on resume

    SessionPolicy.Record stored = null;
    // Polls every 10 ms for up to 10 seconds until a record is stored and the WebView has
    // reloaded, since both only happen as idle() drains the sync's work.
    for (long until = System.currentTimeMillis() + 10_000; (stored == null
        || shadowOf(page.activity.getBridge().getWebView()).getReloadInvocations() == 0)
        && System.currentTimeMillis() < until; Thread.sleep(10)) {
      page.idle(); // the sync reads and writes the jar on the main thread, then reloads the page
      stored = SharedSession.read(page.activity);
    }
    assertEquals(notice, page.activity.getBridge().getWebView().getUrl());
    assertNotNull(stored);
    assertEquals("sid-1", stored.sid);
    assertEquals("user-1", stored.sub);
    assertEquals(exp * 1000, stored.exp);
    String identity = stored.cookies.get("KEYCLOAK_IDENTITY");
    assertTrue(CookieManager.getInstance().getCookie("https://sso.vendor.example/realms/vendor/")
        .contains("KEYCLOAK_IDENTITY=" + identity));

    String answered = SiblingSessionProvider.ask(page.activity);
    assertTrue(answered, SharedSession.fromJson(answered).same(stored));
  }
}
