/*
 * These tests drive the IxvoroPhone plugin through the page bridge under Robolectric. Each test
 * starts a page, seeds the contacts, call-log or SIM stubs, calls a plugin method by name with a
 * JSON argument, and reads the result's data object. The call-log test is one ordered sequence: it
 * lists, marks seen, then deletes, so each step's assertions rest on the state the step before
 * left behind. Placed calls are checked against the outgoing calls recorded by the shadow telecom
 * manager, and a tel launch intent is checked to hand its number out only once.
 */
package cloud.ixvoro.mobile.phone;

import static cloud.ixvoro.stubs.Page.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import cloud.ixvoro.stubs.CallLogProvider;
import cloud.ixvoro.stubs.ContactsProvider;
import cloud.ixvoro.stubs.Page;
import cloud.ixvoro.stubs.PhoneHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelecomManager;

@RunWith(RobolectricTestRunner.class)
public class PhonePluginTest {

  @Test
  public void callsListsTheLogWithNamesThenMarksSeenAndDeletes() throws Exception {
    Page page = Page.start(null);
    PhoneHost.grant();
    // The contact's number is stored with spaces and the log's number without them, yet the
    // listing still attaches the name, so the lookup matches across the two spellings.
    ContactsProvider.add("{'name':'Ada Lovelace','numbers':['+33 6 12 34 56 78']}");
    // The first entry has no 'new' key and the second has 'new':0. The assertions below read the
    // first as new and the second as not new, and the entry dated 2000 comes back before the one
    // dated 1000.
    CallLogProvider.add("{'number':'+33612345678','type':3,'date':2000}");
    CallLogProvider.add("{'number':'+33698765432','type':2,'date':1000,'new':0}");

    JSONArray calls = data(page.call("IxvoroPhone", "calls", "{}")).getJSONArray("calls");
    assertEquals(2, calls.length());
    JSONObject missed = calls.getJSONObject(0);
    assertEquals("Ada Lovelace", missed.getString("name"));
    assertEquals("missed", missed.getString("type"));
    assertTrue(missed.getBoolean("isNew"));
    assertEquals("outgoing", calls.getJSONObject(1).getString("type"));
    // The second number has no contact, so "name" is present but JSON null rather than absent.
    assertTrue(calls.getJSONObject(1).isNull("name"));
    // status counts missed calls that are still new, which is only the first entry here.
    assertEquals(1, data(page.call("IxvoroPhone", "status", "{}")).getInt("missed"));

    data(page.call("IxvoroPhone", "markCallsSeen", "{}"));
    // After markCallsSeen, the same missed call no longer counts.
    assertEquals(0, data(page.call("IxvoroPhone", "status", "{}")).getInt("missed"));

    // '1a' matches no entry; the count of 1 shows that unknown ids are skipped without failing the
    // call.
    JSONObject deleted = data(page.call("IxvoroPhone", "deleteCalls",
        "{'ids':['" + missed.getString("id") + "','1a']}"));
    assertEquals(1, deleted.getInt("deleted"));
    calls = data(page.call("IxvoroPhone", "calls", "{}")).getJSONArray("calls");
    assertEquals(1, calls.length());
    // Only the outgoing entry is left.
    assertEquals("+33698765432", calls.getJSONObject(0).getString("number"));
  }

  @Test
  public void contactsAnswersAQuery() throws Exception {
    Page page = Page.start(null);
    PhoneHost.grant();
    ContactsProvider.add("{'name':'Ada Lovelace','numbers':['+33 6 12 34 56 78']}");
    ContactsProvider.add("{'name':'Alan Turing','numbers':['+44 20 7946 0000'],'starred':true}");

    // The lowercase query 'tur' finds the contact whose name holds it in another case, and it does
    // not return the other contact.
    JSONArray found = data(page.call("IxvoroPhone", "contacts", "{'query':'tur'}"))
        .getJSONArray("contacts");
    assertEquals(1, found.length());
    JSONObject alan = found.getJSONObject(0);
    assertEquals("Alan Turing", alan.getString("name"));
    assertTrue(alan.getBoolean("starred"));
    // Numbers come back as stored, with their spaces, under phones[i].number.
    assertEquals("+44 20 7946 0000",
        alan.getJSONArray("phones").getJSONObject(0).getString("number"));
  }

  @Test
  public void placeCallGoesThroughTheChosenSimAndLeavesMmiCodesToTheSystem() throws Exception {
    Page page = Page.start(null);
    PhoneHost.grant();
    PhoneHost.addSim("{'id':1,'slot':0,'carrier':'Orange'}");
    PhoneHost.addSim("{'id':2,'slot':1,'carrier':'Free'}");
    ShadowTelecomManager telecom =
        shadowOf(page.activity.getSystemService(TelecomManager.class));

    // The number is padded with spaces and is trimmed before dialing, as the Uri check shows;
    // 'sim':2 picks the SIM added with id 2.
    data(page.call("IxvoroPhone", "placeCall", "{'number':' +33612345678 ','sim':2}"));
    ShadowTelecomManager.OutgoingCallRecord placed = telecom.getOnlyOutgoingCall();
    assertEquals(Uri.fromParts("tel", "+33612345678", null), placed.address);
    PhoneAccountHandle line = placed.extras.getParcelable(
        TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, PhoneAccountHandle.class);
    // The phone-account handle passed in the extras has the id built for that SIM.
    assertEquals("iccid2", line.getId());

    // With the shadow reporting MMI codes as handled, the code is not placed as a call, so the
    // recorded count stays at 1.
    telecom.setHandleMmiValue(true);
    data(page.call("IxvoroPhone", "placeCall", "{'number':'*#06#','sim':1}"));
    assertEquals(1, telecom.getAllOutgoingCalls().size());
  }

  @Test
  public void renamedSimShowsInSims() throws Exception {
    Page page = Page.start(null);
    PhoneHost.grant();
    PhoneHost.addSim("{'id':1,'slot':0,'carrier':'Orange','number':'+33612345678'}");
    PhoneHost.addSim("{'id':2,'slot':1,'carrier':'Free'}");

    // The name is padded with spaces and stored trimmed.
    data(page.call("IxvoroPhone", "renameSim", "{'id':2,'name':'  Work  '}"));
    JSONArray sims = data(page.call("IxvoroPhone", "sims", "{}")).getJSONArray("sims");
    assertEquals(2, sims.length());
    // A SIM without a custom name is listed as "SIM 1", and its number is reported as seeded.
    assertEquals("SIM 1", sims.getJSONObject(0).getString("name"));
    assertEquals("+33612345678", sims.getJSONObject(0).getString("number"));
    assertEquals("Work", sims.getJSONObject(1).getString("name"));
    // A renamed SIM shows the custom name both in "name" and in "custom".
    assertEquals("Work", sims.getJSONObject(1).getString("custom"));
  }

  @Test
  public void telIntentReachesTakeLaunchOnce() throws Exception {
    Page page = Page.start(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+4930123")));
    assertEquals("+4930123",
        data(page.call("IxvoroPhone", "takeLaunch", "{}")).getString("dial"));
    // The second read has no "dial" key: the launch number is consumed by the first takeLaunch.
    assertFalse(data(page.call("IxvoroPhone", "takeLaunch", "{}")).has("dial"));
  }
}
