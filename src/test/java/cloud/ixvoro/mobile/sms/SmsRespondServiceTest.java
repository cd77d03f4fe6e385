/*
 * Starts SmsRespondService the way the phone app starts a quick reply: the caller is in an smsto:
 * URI and the text is in EXTRA_TEXT. After carrying the radio traffic, it finds the message in
 * that caller's thread as the user's own, with status sent.
 */
package cloud.ixvoro.mobile.sms;

import static cloud.ixvoro.stubs.Page.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import cloud.ixvoro.stubs.Page;
import cloud.ixvoro.stubs.SmsRadio;
import cloud.ixvoro.stubs.TelephonyProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Quick reply: the phone app starts RESPOND_VIA_MESSAGE, and the text goes to the caller. */
@RunWith(RobolectricTestRunner.class)
public class SmsRespondServiceTest {

    @Test
    public void quickReplyIsSentToTheCaller() throws Exception {
        Page page = Page.start(null);
        TelephonyProvider.appoint(page.activity);
        page.activity.startService(new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("smsto:+33612345678"))
                .setClass(page.activity, SmsRespondService.class)
                .putExtra(Intent.EXTRA_TEXT, "Can't talk now"));
        // idle lets the service handle the intent, and carry then sends the queued text, so its
        // status has moved past sending.
        page.idle();
        SmsRadio.carry("{}");

        // The thread is looked up by the number from the URI, so the reply must have gone to that
        // caller.
        String thread = data(page.call("IxvoroSms", "thread", "{'to':['+33612345678']}")).getString("threadId");
        JSONObject sent = data(page.call("IxvoroSms", "messages", "{'threadId':'" + thread + "'}")).getJSONArray("messages").getJSONObject(0);
        assertEquals("Can't talk now", sent.getString("body"));
        assertEquals("sent", sent.getString("status"));
        assertTrue(sent.getBoolean("own"));
    }
}
