/*
 * Asks to become the default SMS app, answers the role dialog, and checks that the status the page
 * gets back reports isDefault and canRead. It then opens the app with an sms: link and with the
 * app's own OPEN intent, and checks what the page's open listener and takeLaunch receive.
 */
package cloud.ixvoro.mobile.sms;

import static cloud.ixvoro.stubs.Page.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Intent;
import android.net.Uri;

import cloud.ixvoro.stubs.Page;
import cloud.ixvoro.stubs.TelephonyProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The page makes the app the SMS app, and takes what the app was opened for. */
@RunWith(RobolectricTestRunner.class)
public class SmsRoleTest {

    @Test
    public void becomeDefaultThenTakeLaunchOfSmsLink() throws Exception {
        Page page = Page.start(null);
        // The user gave these earlier, so only the role dialog shows.
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.POST_NOTIFICATIONS);
        // post returns a call id without waiting, because the answer only comes after the role
        // dialog returns a result.
        String asked = page.post("IxvoroSms", "becomeDefault", "{}");
        Intent dialog = null;
        // Idles for up to ten seconds until the activity has started something for a result; if
        // nothing starts, dialog stays null and the next assertion fails.
        for (long until = System.currentTimeMillis() + 10_000; dialog == null && System.currentTimeMillis() < until; ) {
            page.idle();
            ShadowActivity.IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
            dialog = started == null ? null : started.intent;
        }
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, dialog.getAction());
        // The provider is appointed before the result arrives, because the status answered next
        // must report canRead.
        TelephonyProvider.appoint(page.activity);
        shadowOf(page.activity).receiveResult(dialog, Activity.RESULT_OK, null);
        JSONObject status = page.answer(asked).getJSONObject("data");
        assertTrue(status.toString(), status.getBoolean("isDefault") && status.getBoolean("canRead"));

        String open = page.listen("IxvoroSms", "open");
        // A browser's sms: link, resolved as Android resolves it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:+15550100,+15550101?body=hi"))
            .addCategory(Intent.CATEGORY_BROWSABLE);
        // Exactly one activity resolves the browsable link, so it opens this app.
        assertEquals(1, page.activity.getPackageManager().queryIntentActivities(link, 0).size());
        page.controller.newIntent(link);
        // The comma splits the two recipients and the body comes from the query. The same launch
        // can then be taken once through takeLaunch, and a second take returns an empty object.
        assertEquals("{\"to\":[\"+15550100\",\"+15550101\"],\"body\":\"hi\"}", page.answer(open).getJSONObject("data").toString());
        assertEquals("{\"to\":[\"+15550100\",\"+15550101\"],\"body\":\"hi\"}",
            data(page.call("IxvoroSms", "takeLaunch", "{}")).toString());
        assertEquals("{}", data(page.call("IxvoroSms", "takeLaunch", "{}")).toString());

        // The app's OPEN action carries the thread id extra, and the listener receives it as
        // threadId.
        page.controller.newIntent(new Intent("cloud.ixvoro.mobile.sms.OPEN").putExtra("ixvoro.sms.thread", "7"));
        assertEquals("{\"threadId\":\"7\"}", page.answer(open).getJSONObject("data").toString());
    }
}
