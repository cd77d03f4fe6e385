/*
 * Sends through the IxvoroSms bridge and follows each message in the phone's store as the stub
 * radio carries it. An SMS reads sending until carry, sent after it, and delivered after a report.
 * An MMS to two numbers is parsed back from the PDU the radio received. A two-part text with one
 * failed part reads failed, and a bad data URL is refused without breaking later bridge calls.
 */
package cloud.ixvoro.mobile.sms;

import static cloud.ixvoro.stubs.Page.data;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import cloud.ixvoro.stubs.Page;
import cloud.ixvoro.stubs.SmsRadio;
import cloud.ixvoro.stubs.TelephonyProvider;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** IxvoroSms.send, as SMS and as MMS, through the radio to the sent and delivered status. */
@RunWith(RobolectricTestRunner.class)
public class SmsSendTest {

    @Test
    public void smsIsSentThenDelivered() throws Exception {
        Page page = Page.start(null);
        TelephonyProvider.appoint(page.activity);
        // send answers with the thread id before the radio has carried anything, so the first
        // status read is sending.
        String thread = data(page.call("IxvoroSms", "send", "{'to':['+33612345678'],'body':'Hello'}")).getString("threadId");
        assertEquals("sending", last(page, thread).getString("status"));
        SmsRadio.carry("{}");
        assertEquals("sent", last(page, thread).getString("status"));
        // The delivery report is what moves the status from sent to delivered.
        SmsRadio.report("{}");
        JSONObject sms = last(page, thread);
        assertEquals("delivered", sms.getString("status"));
        assertEquals("Hello", sms.getString("body"));
    }

    @Test
    public void mmsWithAnImageGoesToAllRecipients() throws Exception {
        Page page = Page.start(null);
        TelephonyProvider.appoint(page.activity);
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        String thread = data(page.call("IxvoroSms", "send", "{'to':['+33612345678','+33698765432'],'body':'Look',"
                + "'attachments':[{'name':'a b.png','dataUrl':'data:image/png;base64," + Base64.encodeToString(image, Base64.NO_WRAP) + "'}]}"))
                .getString("threadId");
        SmsRadio.carry("{}");

        // The send-req that SmsSender wrote, as the MMS service read it.
        MmsPdu.Message sent = MmsPdu.parse(SmsRadio.sentMms().get(0));
        assertEquals(128, sent.type);
        assertEquals(Arrays.asList("+33612345678", "+33698765432"), sent.to);
        // The image part comes first and the text after it, and the space in the file name comes
        // back as an underscore.
        assertEquals(Arrays.asList("image/png", "a_b.png"), Arrays.asList(sent.parts.get(0).contentType, sent.parts.get(0).name));
        assertArrayEquals(image, sent.parts.get(0).data);
        assertEquals(Arrays.asList("text/plain", "Look"), Arrays.asList(sent.parts.get(1).contentType, sent.parts.get(1).text()));

        JSONObject mms = last(page, thread);
        assertEquals("sent", mms.getString("status"));
        assertEquals("Look", mms.getString("body"));
        assertEquals("image/png", mms.getJSONArray("attachments").getJSONObject(0).getString("type"));
        assertTrue(mms.getBoolean("own"));
    }

    @Test
    public void aTextWhosePartFailedStaysFailed() throws Exception {
        Page page = Page.start(null);
        TelephonyProvider.appoint(page.activity);
        // 200 characters go as two parts, as the comment on the next call describes.
        String thread = data(page.call("IxvoroSms", "send", "{'to':['+33612345678'],'body':'" + "a".repeat(200) + "'}"))
                .getString("threadId");
        SmsRadio.carry("{'fail':[0]}"); // the first of two parts fails, then the last goes out
        // One failed part makes the whole message failed even though the last part went out, the
        // failure-first order SmsDelivery.aggregate keeps.
        assertEquals("failed", last(page, thread).getString("status"));
    }

    @Test
    public void malformedAttachmentIsRefusedAndThePluginsGoOn() throws Exception {
        Page page = Page.start(null);
        TelephonyProvider.appoint(page.activity);
        JSONObject refused = page.call("IxvoroSms", "send", "{'to':['+33611223344'],'body':'x',"
                + "'attachments':[{'dataUrl':'data:image/png;base64,@@not base64!!'}]}");
        assertEquals("Bad attachment", refused.getJSONObject("error").getString("message"));
        // The next call still succeeds, so a refused attachment leaves the bridge working.
        assertTrue(page.call("IxvoroSms", "status", "{}").getBoolean("success"));
    }

    /**
     * Index 0 is the newest message of the thread, the order the messages call returns.
     */
    private static JSONObject last(Page page, String thread) throws Exception {
        return data(page.call("IxvoroSms", "messages", "{'threadId':'" + thread + "'}")).getJSONArray("messages").getJSONObject(0);
    }
}
