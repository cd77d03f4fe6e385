/*
 * Seeds three messages under two spellings of one number, then checks through the bridge that they
 * form one thread whose snippet is the newest body and whose unread count is one. It then pages
 * the thread's messages two at a time, using before as the cursor, looks the thread up by address
 * and marks it read.
 */
package cloud.ixvoro.mobile.sms;

import static cloud.ixvoro.stubs.Page.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cloud.ixvoro.stubs.Page;
import cloud.ixvoro.stubs.TelephonyProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page reads the phone's messages: threads, pages of messages, and marking read. */
@RunWith(RobolectricTestRunner.class)
public class SmsReadingTest {

    @Test
    public void threadsThenTwoPagesAcrossBeforeThenMarkRead() throws Exception {
        Page page = Page.start(null);
        TelephonyProvider.appoint(page.activity);
        // read 1 makes "one" read. "three" has no read field and is the one unread message. "two"
        // is type 2 with status 0, which the page later shows as delivered.
        TelephonyProvider.add("{\"address\":\"+15550100\",\"body\":\"one\",\"date\":1700000001000,\"type\":1,\"read\":1}");
        TelephonyProvider.add("{\"address\":\"+15550100\",\"body\":\"two\",\"date\":1700000002000,\"type\":2,\"status\":0}");
        // A spaced spelling of the same number; the count of one thread shows it joins the others.
        TelephonyProvider.add("{\"address\":\"+1 555 0100\",\"body\":\"three\",\"date\":1700000003000,\"type\":1}");

        JSONArray threads = data(page.call("IxvoroSms", "threads", "{}")).getJSONArray("threads");
        assertEquals(1, threads.length());
        JSONObject thread = threads.getJSONObject(0);
        assertEquals("three", thread.getString("snippet"));
        assertEquals(1, thread.getInt("unread"));
        String id = thread.getString("id");

        // The newest message comes first, so a limit of 2 returns "three" and "two", and more is
        // true because "one" is left.
        JSONObject first = data(page.call("IxvoroSms", "messages", "{\"threadId\":\"" + id + "\",\"limit\":2}"));
        JSONArray newest = first.getJSONArray("messages");
        assertEquals("three", newest.getJSONObject(0).getString("body"));
        assertEquals("delivered", newest.getJSONObject(1).getString("status"));
        assertTrue(first.getBoolean("more"));
        // before takes the date of the last message on the first page, 1700000002000, so only
        // "one" is older and more turns false.
        JSONObject second = data(page.call("IxvoroSms", "messages", "{\"threadId\":\"" + id
            + "\",\"limit\":2,\"before\":" + newest.getJSONObject(1).getLong("date") + "}"));
        assertEquals(1, second.getJSONArray("messages").length());
        assertEquals("one", second.getJSONArray("messages").getJSONObject(0).getString("body"));
        assertFalse(second.getBoolean("more"));

        // Looking the thread up by its number returns the same id the threads list gave.
        assertEquals(id, data(page.call("IxvoroSms", "thread", "{\"to\":[\"+15550100\"]}")).getString("threadId"));
        data(page.call("IxvoroSms", "markRead", "{\"threadId\":\"" + id + "\"}"));
        threads = data(page.call("IxvoroSms", "threads", "{}")).getJSONArray("threads");
        assertEquals(0, threads.getJSONObject(0).getInt("unread"));
    }
}
