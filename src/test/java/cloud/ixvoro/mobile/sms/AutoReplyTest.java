/*
 * An end-to-end check of SMS auto-replies through the IxvoroSms plugin. The activity is appointed
 * with the telephony stub, a busy window is saved around the real clock, and an SMS is delivered
 * and carried by the radio stub. autoReplies, threads and messages then show the reply that was
 * sent. The window is then moved past the current time, a second sender writes, and the reply
 * count stays the same.
 */
package cloud.ixvoro.mobile.sms;

import static cloud.ixvoro.stubs.Page.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cloud.ixvoro.stubs.Page;
import cloud.ixvoro.stubs.SmsRadio;
import cloud.ixvoro.stubs.TelephonyProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** setAutoReply, then incoming SMS inside and outside the busy window, then autoReplies. */
@RunWith(RobolectricTestRunner.class)
public class AutoReplyTest {

    @Test
    public void incomingSmsGetsAReplyInsideTheBusyWindowOnly() throws Exception {
        Page page = Page.start(null);
        TelephonyProvider.appoint(page.activity);
        // The real clock is used because the window has to contain the moment the SMS is handled.
        long now = System.currentTimeMillis();
        // The window runs from one hour before now to one hour after it.
        data(page.call("IxvoroSms", "setAutoReply", "{'enabled':true,'message':'Busy until {until}','defaultLevel':'auto',"
                + "'busy':[{'start':" + (now - 3_600_000) + ",'end':" + (now + 3_600_000) + "}]}"));
        SmsRadio.deliver("{'from':'+33612345678','text':'Call me'}");
        SmsRadio.carry("{}");

        JSONArray replies = data(page.call("IxvoroSms", "autoReplies", "{}")).getJSONArray("replies");
        assertEquals(1, replies.length());
        assertEquals("+33612345678", replies.getJSONObject(0).getString("to"));
        String body = replies.getJSONObject(0).getString("body");
        // Only the prefix is checked: the rendered {until} depends on the clock.
        assertTrue(body, body.startsWith("Busy until "));
        String thread = data(page.call("IxvoroSms", "threads", "{}")).getJSONArray("threads").getJSONObject(0).getString("id");
        // The reply also shows as the first message of the sender's thread, with the same body and
        // status "sent".
        JSONObject sent = data(page.call("IxvoroSms", "messages", "{'threadId':'" + thread + "'}")).getJSONArray("messages").getJSONObject(0);
        assertEquals(body, sent.getString("body"));
        assertEquals("sent", sent.getString("status"));

        // The window moves to later: the next sender gets no reply.
        data(page.call("IxvoroSms", "setAutoReply", "{'enabled':true,'message':'Busy until {until}','defaultLevel':'auto',"
                + "'busy':[{'start':" + (now + 3_600_000) + ",'end':" + (now + 7_200_000) + "}]}"));
        SmsRadio.deliver("{'from':'+33698765432','text':'Hello?'}");
        SmsRadio.carry("{}");
        // Still one reply: the window now begins an hour ahead, so the second sender gets none.
        assertEquals(1, data(page.call("IxvoroSms", "autoReplies", "{}")).getJSONArray("replies").length());
    }
}
