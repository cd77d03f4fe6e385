package cloud.ixvoro.mobile.phone;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Contacts reads: a searchable list of contacts with their numbers, and a caller
 * lookup by number. Needs the runtime READ_CONTACTS permission — both entry points
 * return empty/null without it.
 */
final class PhoneContacts {

  /** A resolved caller: display name and photo thumbnail (either may be absent). */
  static final class Who {
    final String name;
    final Uri photo;

    Who(String name, Uri photo) {
      this.name = name;
      this.photo = photo;
    }
  }

  private PhoneContacts() {}

  static boolean allowed(Context ctx) {
    return ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CONTACTS)
        == PackageManager.PERMISSION_GRANTED;
  }

  /** Resolve one number to a contact, or null for strangers / no permission. */
  static Who lookup(Context ctx, String number) {
    // With a null or empty number, or no permission, no query is made.
    if (number == null || number.isEmpty() || !allowed(ctx)) return null;
    try (Cursor c = ctx.getContentResolver().query(
        Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
        new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME,
            ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI }, null, null, null)) {
      // The query may return null. Only the first matching row is used.
      if (c != null && c.moveToFirst()) {
        // Contacts without a photo give a null thumbnail column, and so a null photo.
        return new Who(c.getString(0), c.getString(1) == null ? null : Uri.parse(c.getString(1)));
      }
    } catch (Exception ignored) {}
    return null;
  }

  /**
   * Contacts whose name or number matches {@code query} (everyone with a number for
   * an empty query), one entry per contact with every number as {@code phones},
   * sorted by display name and capped at {@code limit} contacts.
   */
  static JSArray search(Context ctx, String query, int limit) {
    JSArray out = new JSArray();
    if (!allowed(ctx)) return out;
    String q = query == null ? "" : query.trim();
    // An empty query lists every phone row. Otherwise the provider's filter URI matches both names
    // and numbers.
    Uri uri = q.isEmpty()
        ? ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        : Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(q));

    // Group rows by contact while preserving provider order (LinkedHashMap).
    Map<Long, JSObject> byId = new LinkedHashMap<>();
    try (Cursor c = ctx.getContentResolver().query(uri, new String[] {
            /* 0 */ ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            /* 1 */ ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            /* 2 */ ContactsContract.CommonDataKinds.Phone.NUMBER,
            /* 3 */ ContactsContract.CommonDataKinds.Phone.TYPE,
            /* 4 */ ContactsContract.CommonDataKinds.Phone.LABEL,
            /* 5 */ ContactsContract.CommonDataKinds.Phone.STARRED,
        }, null, null,
        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC")) {
      while (c != null && c.moveToNext()) {
        long id = c.getLong(0);
        JSObject contact = byId.get(id);
        if (contact == null) {
          // The limit counts contacts, not rows. Later rows still add numbers to contacts already
          // kept. A limit of zero or less gives an empty list.
          if (byId.size() >= limit) continue;
          contact = new JSObject();
          contact.put("id", String.valueOf(id));
          contact.put("name", c.getString(1) == null ? "" : c.getString(1));
          contact.put("starred", c.getInt(5) != 0);
          contact.put("phones", new JSArray());
          byId.put(id, contact);
        }
        String number = c.getString(2);
        // A row without a number still leaves its contact in the list, possibly with no phones.
        if (number == null) continue;
        JSArray phones = (JSArray) contact.opt("phones");
        // The same number can appear on several rows of a contact; dedupe on digits.
        boolean dup = false;
        for (int i = 0; i < phones.length(); i++) {
          JSObject p = (JSObject) phones.opt(i);
          // Numbers are compared on digits and '+', so "555-0100" and "555 0100" count as one.
          if (p != null && digits(p.optString("number")).equals(digits(number))) { dup = true; break; }
        }
        if (dup) continue;
        JSObject phone = new JSObject();
        phone.put("number", number);
        phone.put("label", ContactsContract.CommonDataKinds.Phone.getTypeLabel(
            ctx.getResources(), c.getInt(3), c.getString(4)).toString());
        phones.put(phone);
      }
    } catch (Exception ignored) {}

    // Contacts are output in first-seen order, which follows the display-name sort.
    for (JSObject contact : byId.values()) out.put(contact);
    return out;
  }

  private static String digits(String number) {
    // Everything except digits and '+' is dropped. A null number becomes "".
    return number == null ? "" : number.replaceAll("[^0-9+]", "");
  }

  /**
   * Caller-name cache: each distinct number is looked up at most once, and strangers
   * are remembered as null.
   */
  static final class Names {
    private final Map<String, String> cache = new HashMap<>();
    private final Context ctx;

    Names(Context ctx) { this.ctx = ctx; }

    /** The caller's name, or null for strangers. */
    String of(String number) {
      if (number == null) return null;
      // containsKey tells a cached stranger (null) apart from a number not yet looked up.
      if (cache.containsKey(number)) return cache.get(number);
      Who who = lookup(ctx, number);
      // A null from missing permission is cached too, so a later grant does not refresh this
      // instance.
      cache.put(number, who == null ? null : who.name);
      return who == null ? null : who.name;
    }
  }
}
