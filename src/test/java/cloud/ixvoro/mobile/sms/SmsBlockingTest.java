/*
 * The IxvoroSms block-list calls are checked before and after the activity is appointed with the
 * telephony stub. Before that, block returns an error with code UNAVAILABLE instead of data. After
 * it, canBlock reports availability, and a number and a name are blocked and listed. Both are then
 * unblocked through other spellings.
 */
package cloud.ixvoro.mobile.sms;

import static cloud.ixvoro.stubs.Page.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cloud.ixvoro.stubs.Page;
import cloud.ixvoro.stubs.TelephonyProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page manages Android's block list, which only the SMS (or phone) app may do. */
@RunWith(RobolectricTestRunner.class)
public class SmsBlockingTest {

    @Test
    public void blockBlockedUnblock() throws Exception {
        Page page = Page.start(null);
        JSONObject refused = page.call("IxvoroSms", "block", "{\"number\":\"+16502530000\"}");
        // A refusal comes back under "error" with a code, not under "data".
        assertEquals("UNAVAILABLE", refused.getJSONObject("error").getString("code"));

        TelephonyProvider.appoint(page.activity);
        assertTrue(data(page.call("IxvoroSms", "canBlock", "{}")).getBoolean("available"));
        // The padded, punctuated number is stored as +16502530000, and "Alice" is stored as given.
        data(page.call("IxvoroSms", "block", "{\"number\":\" +1 (650) 253-0000 \"}"));
        data(page.call("IxvoroSms", "block", "{\"number\":\"Alice\"}"));
        // Entries are listed in the order they were blocked.
        assertEquals("[\"+16502530000\",\"Alice\"]",
            data(page.call("IxvoroSms", "blocked", "{}")).getJSONArray("numbers").toString());

        // Other spellings of the same lines: Android's E.164 match, then the app's own.
        data(page.call("IxvoroSms", "unblock", "{\"number\":\"650-253-0000\"}"));
        data(page.call("IxvoroSms", "unblock", "{\"number\":\"alice\"}"));
        // Both entries are gone, so each other spelling matched.
        assertEquals("[]", data(page.call("IxvoroSms", "blocked", "{}")).getJSONArray("numbers").toString());
    }
}
