/*
 * Checks CallLogStore against Robolectric and a stub call-log provider: how call types map to
 * names, and that a number is returned only when its presentation allows it.
 */
package cloud.ixvoro.mobile.phone;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.provider.CallLog;

import cloud.ixvoro.stubs.CallLogProvider;
import cloud.ixvoro.stubs.Page;
import cloud.ixvoro.stubs.PhoneHost;

import com.getcapacitor.JSArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallLogStoreTest {

  @Test
  public void typesMapToTheirNamesAndUnknownOnesToIncoming() {
    assertEquals("incoming", CallLogStore.type(CallLog.Calls.INCOMING_TYPE));
    assertEquals("outgoing", CallLogStore.type(CallLog.Calls.OUTGOING_TYPE));
    assertEquals("missed", CallLogStore.type(CallLog.Calls.MISSED_TYPE));
    assertEquals("voicemail", CallLogStore.type(CallLog.Calls.VOICEMAIL_TYPE));
    assertEquals("rejected", CallLogStore.type(CallLog.Calls.REJECTED_TYPE));
    assertEquals("blocked", CallLogStore.type(CallLog.Calls.BLOCKED_TYPE));
    // ANSWERED_EXTERNALLY_TYPE has no name of its own and falls back to incoming.
    assertEquals("incoming", CallLogStore.type(CallLog.Calls.ANSWERED_EXTERNALLY_TYPE));
  }

  @Test
  public void onlyAnAllowedPresentationShowsTheNumber() throws Exception {
    Context context = Page.host();
    PhoneHost.grant();
    // Presentation 1 is CallLog.Calls.PRESENTATION_ALLOWED and 2 is PRESENTATION_RESTRICTED; the
    // result lists the date 3 call first, and the restricted one comes back as an empty string.
    CallLogProvider.add("{'number':'+33611111111','date':3,'presentation':1}");
    CallLogProvider.add("{'number':'+33622222222','date':2,'presentation':2}");

    JSArray calls = CallLogStore.calls(context, 10);
    assertEquals("+33611111111", calls.getJSONObject(0).getString("number"));
    assertEquals("", calls.getJSONObject(1).getString("number"));
  }
}
