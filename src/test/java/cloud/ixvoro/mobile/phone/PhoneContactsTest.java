/*
 * Checks PhoneContacts.search against a stub contacts provider: an empty query returns every
 * contact, numbers within one contact are deduplicated, and the limit counts contacts, not phone
 * rows.
 */
package cloud.ixvoro.mobile.phone;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import cloud.ixvoro.stubs.ContactsProvider;
import cloud.ixvoro.stubs.Page;
import cloud.ixvoro.stubs.PhoneHost;

import com.getcapacitor.JSArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneContactsTest {

  @Test
  public void numbersAreDedupedPerContactAndTheLimitCountsContacts() throws Exception {
    Context context = Page.host();
    PhoneHost.grant();
    // 555-0100 and 555 0100 differ only in separators and collapse to one phone, so the first
    // contact has 2 and the second, repeating that number, keeps its 1.
    ContactsProvider.add("{'name':'Ada','numbers':['555-0100','555 0100','+1 555 0199']}");
    ContactsProvider.add("{'name':'Bob','numbers':['555-0100']}");

    JSArray all = PhoneContacts.search(context, "", 10);
    assertEquals(2, all.length());
    assertEquals(2, all.getJSONObject(0).getJSONArray("phones").length());
    assertEquals(1, all.getJSONObject(1).getJSONArray("phones").length());

    // With limit 1 the first contact still comes back with both phones.
    JSArray one = PhoneContacts.search(context, "", 1);
    assertEquals(1, one.length());
    assertEquals(2, one.getJSONObject(0).getJSONArray("phones").length());
  }
}
