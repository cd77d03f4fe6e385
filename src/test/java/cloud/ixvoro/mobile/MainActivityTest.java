/*
 * Starts MainActivity with no intent and checks that the WebView lands on the home_url resource,
 * that the activity reports itself visible, and that an IxvoroWallet call succeeds on that page.
 */
package cloud.ixvoro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cloud.ixvoro.stubs.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startOpensHomeAndServesOnlyTrustedPages() throws Exception {
    Page page = Page.start(null);
    assertEquals(page.activity.getString(R.string.home_url),
        page.activity.getBridge().getWebView().getUrl());
    assertTrue(MainActivity.visible());

    JSONObject answer = page.call("IxvoroWallet", "takeImports", "{}");
    assertTrue(answer.toString(), answer.getBoolean("success"));

    // Once the WebView has navigated to another host, the same takeImports call answers success
    // false with error code FORBIDDEN, so the answer depends on the page currently loaded.
    page.activity.getBridge().getWebView().loadUrl("https://elsewhere.example/");
    JSONObject refused = page.call("IxvoroWallet", "takeImports", "{}");
    assertFalse(refused.getBoolean("success"));
    assertEquals("FORBIDDEN", refused.getJSONObject("error").getString("code"));
  }
}
