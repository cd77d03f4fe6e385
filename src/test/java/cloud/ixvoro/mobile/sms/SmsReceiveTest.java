/*
 * Feeds messages through the stub radio and checks what reaches the phone's store, the page and
 * the notification shade. An SMS makes a thread with one unread message and a notification keyed
 * "sms/" plus the thread id. That notification's actions mark the thread read or send a reply, and
 * a message from a blocked sender makes no thread. An MMS is pushed and carried, then stored with
 * its image part and notified with a camera mark. settle is called after each action, because
 * actions are handled by broadcasts and by work queued on SmsStatusReceiver.WORK.
 */
package cloud.ixvoro.mobile.sms;

import static cloud.ixvoro.stubs.Page.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.Base64;

import cloud.ixvoro.stubs.Page;
import cloud.ixvoro.stubs.SmsRadio;
import cloud.ixvoro.stubs.TelephonyProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Incoming SMS and MMS from the radio, their notification and its actions. */
@RunWith(RobolectricTestRunner.class)
public class SmsReceiveTest {

    @Test
    public void smsIsStoredAndNotifiedThenMarkedReadAndBlockedSendersDropped() throws Exception {
        Page page = Page.start(null);
        TelephonyProvider.appoint(page.activity);
        SmsRadio.deliver("{'from':'+33612345678','text':'Hi there'}");
        JSONObject thread = threads(page).getJSONObject(0);
        assertEquals("+33612345678", thread.getJSONArray("addresses").getString(0));
        assertEquals("Hi there", thread.getString("snippet"));
        assertEquals(1, thread.getInt("unread"));
        assertEquals("+33612345678: Hi there", Page.notifications(page.activity).get("sms/" + thread.getString("id")));

        action(page.activity, 1).actionIntent.send(); // Mark read
        settle();
        assertEquals(0, threads(page).getJSONObject(0).getInt("unread"));
        assertTrue(Page.notifications(page.activity).isEmpty());

        assertTrue(page.call("IxvoroSms", "block", "{'number':'+33698765432'}").getBoolean("success"));
        SmsRadio.deliver("{'from':'+33698765432','text':'Spam'}");
        // Still one thread: the blocked number's message is dropped, not stored.
        assertEquals(1, threads(page).length());
    }

    @Test
    public void replyFromTheNotificationGoesToTheThread() throws Exception {
        Page page = Page.start(null);
        TelephonyProvider.appoint(page.activity);
        SmsRadio.deliver("{'from':'+33612345678','text':'Dinner?'}");
        // Action 0 is the reply; its result goes in under the key "reply", in the form the system
        // delivers typed text to the action.
        Notification.Action reply = action(page.activity, 0);
        Intent typed = new Intent();
        Bundle text = new Bundle();
        text.putCharSequence("reply", "Yes, at 8");
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, text);
        // Sending the typed intent with the action's pending intent fills in the reply text as the
        // shade would.
        reply.actionIntent.send(page.activity, 0, typed);
        settle();
        // The reply reads as sent only after carry has run the radio's queued traffic.
        SmsRadio.carry("{}");

        JSONObject thread = threads(page).getJSONObject(0);
        // A reply from the notification also clears the thread's unread count and its
        // notification.
        assertEquals(0, thread.getInt("unread"));
        JSONObject sent = data(page.call("IxvoroSms", "messages", "{'threadId':'" + thread.getString("id") + "'}"))
                .getJSONArray("messages").getJSONObject(0);
        assertEquals("Yes, at 8", sent.getString("body"));
        assertEquals("sent", sent.getString("status"));
        assertTrue(Page.notifications(page.activity).isEmpty());
    }

    @Test
    public void mmsIsDownloadedStoredAndNotified() throws Exception {
        Page page = Page.start(null);
        TelephonyProvider.appoint(page.activity);
        byte[] photo = {(byte) 0xFF, (byte) 0xD8, 1, 2, (byte) 0xFF, (byte) 0xD9};
        SmsRadio.push("{'from':'+33612345678','text':'Look','image':'" + Base64.encodeToString(photo, Base64.NO_WRAP) + "'}");
        // The thread is read only after carry has run what the radio holds after the push.
        SmsRadio.carry("{}");

        JSONObject thread = threads(page).getJSONObject(0);
        assertEquals("+33612345678", thread.getJSONArray("addresses").getString(0));
        assertTrue(thread.getBoolean("attachment"));
        JSONObject mms = data(page.call("IxvoroSms", "messages", "{'threadId':'" + thread.getString("id") + "'}"))
                .getJSONArray("messages").getJSONObject(0);
        assertEquals("received", mms.getString("status"));
        assertEquals("+33612345678", mms.getString("address"));
        assertEquals("Look", mms.getString("body"));
        assertEquals("image/jpeg", mms.getJSONArray("attachments").getJSONObject(0).getString("type"));
        // The notification line puts a camera mark before the MMS text.
        assertEquals("+33612345678: 📷 Look", Page.notifications(page.activity).get("sms/" + thread.getString("id")));
    }

    /** The action at {@code index} of the one message notification on show. */
    private static Notification.Action action(Context context, int index) {
        // Fails unless exactly one notification is on show, so the index always picks an action of
        // the message notification.
        StatusBarNotification[] shown = context.getSystemService(NotificationManager.class).getActiveNotifications();
        assertEquals(1, shown.length);
        return shown[0].getNotification().actions[index];
    }

    /** Runs the broadcasts that are due, then the receivers' queued work. */
    private static void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Blocks until an empty task submitted after the receivers' work has run.
        SmsStatusReceiver.WORK.submit(() -> { }).get();
    }

    private static JSONArray threads(Page page) throws Exception {
        return data(page.call("IxvoroSms", "threads", "{}")).getJSONArray("threads");
    }
}
