/*
 * Runs the app under Robolectric through the Page harness and checks two IxvoroWallet bridge
 * calls. Shared files must reach the page through an imports event and then through takeImports.
 * presentCode must switch full brightness and keep-screen-on on and off. The share test polls with
 * 10-second deadlines instead of expecting results at once. It waits for the imports event before
 * sending a second share, then drains takeImports repeatedly until the last file appears.
 */
package cloud.ixvoro.mobile.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.WindowManager;

import cloud.ixvoro.mobile.MainActivity;
import cloud.ixvoro.stubs.Page;
import cloud.ixvoro.stubs.SharedFiles;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WalletTest {

  @Test
  public void sharedFilesReachThePageOnceAndTooLargeIsSkipped() throws Exception {
    // A gallery launches the app with a pass, a picture and a picture over the cap in one
    // SEND_MULTIPLE, then shares one more picture while the app is open.
    Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(
            SharedFiles.put("boarding.pkpass", "application/vnd.apple.pkpass",
                "PK-pass".getBytes(StandardCharsets.UTF_8)),
            SharedFiles.put("ticket.png", "image/png", new byte[] {(byte) 0x89, 'P', 'N', 'G'}),
            SharedFiles.put("huge.jpg", "image/jpeg",
                new byte[(int) WalletImportPolicy.MAX_BYTES + 1]))))
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    Page page = Page.start(share);
    assertEquals(MainActivity.class.getName(), page.activity.getPackageManager()
        .resolveActivity(share, 0).activityInfo.name);
    // The returned callback id is what the imports events carry; the loop below matches events on
    // it.
    String imports = page.listen("IxvoroWallet", "imports");
    boolean told = false;
    for (long until = System.currentTimeMillis() + 10_000;
        !told && System.currentTimeMillis() < until; Thread.sleep(10)) {
      for (JSONObject event : page.events()) {
        // |= keeps told true once any matching event has been seen, so later events in the batch
        // cannot reset it.
        told |= imports.equals(event.optString("callbackId"));
      }
    }
    assertTrue("no imports event", told);
    // The second share goes to the already running activity as a new intent rather than as a
    // launch.
    page.controller.newIntent(new Intent(Intent.ACTION_SEND).setType("image/png")
        .putExtra(Intent.EXTRA_STREAM, SharedFiles.put("later.png", "image/png", new byte[] {1}))
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));

    // The reader stages in order, so everything before later.png has been staged with it.
    JSONArray files = new JSONArray();
    int skipped = 0;
    // Files and skipped counts accumulate over calls. The exact count of three below shows that no
    // call hands back a file twice. The loop ends once later.png is in or after 10 seconds.
    for (long until = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < until
        && !files.toString().contains("later.png"); Thread.sleep(10)) {
      JSONObject taken = page.call("IxvoroWallet", "takeImports", "{}").getJSONObject("data");
      for (int i = 0; i < taken.getJSONArray("files").length(); i++) {
        files.put(taken.getJSONArray("files").get(i));
      }
      skipped += taken.getInt("skipped");
    }
    // huge.jpg is one byte over WalletImportPolicy.MAX_BYTES, so it is missing here and counted
    // once in skipped. The other files keep their share order.
    assertEquals(3, files.length());
    assertEquals("boarding.pkpass", files.getJSONObject(0).getString("name"));
    assertEquals("application/vnd.apple.pkpass", files.getJSONObject(0).getString("type"));
    assertEquals("PK-pass", new String(Base64.decode(files.getJSONObject(0).getString("data"),
        Base64.DEFAULT), StandardCharsets.UTF_8));
    assertEquals("ticket.png", files.getJSONObject(1).getString("name"));
    assertEquals("image/png", files.getJSONObject(1).getString("type"));
    assertEquals("later.png", files.getJSONObject(2).getString("name"));
    assertEquals(1, skipped);
  }

  @Test
  public void presentCodeSetsAndClearsBrightnessAndKeepScreenOn() throws Exception {
    Page page = Page.start(null);
    assertTrue(page.call("IxvoroWallet", "presentCode", "{\"on\":true}").getBoolean("success"));
    WindowManager.LayoutParams params = page.activity.getWindow().getAttributes();
    // 1.0f is full brightness; turning the mode off resets it to BRIGHTNESS_OVERRIDE_NONE, which
    // leaves the system setting in force.
    assertEquals(1.0f, params.screenBrightness, 0f);
    assertTrue((params.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

    assertTrue(page.call("IxvoroWallet", "presentCode", "{\"on\":false}").getBoolean("success"));
    params = page.activity.getWindow().getAttributes();
    assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, params.screenBrightness, 0f);
    assertEquals(0, params.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }
}
