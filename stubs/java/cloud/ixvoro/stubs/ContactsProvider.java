package cloud.ixvoro.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the system contacts provider (authority {@code com.android.contacts}), which
 * Robolectric lacks: keeps the contacts a run adds, one row per phone number, and answers the
 * caller lookup ({@code PhoneLookup.CONTENT_FILTER_URI}) and the phone lists
 * ({@code Phone.CONTENT_URI}, {@code Phone.CONTENT_FILTER_URI}) from them, by display name.
 */
public final class ContactsProvider extends ContentProvider {

  /** The phone rows of every contact, shared with {@link #add}. */
  private static final List<ContentValues> rows = new ArrayList<>();
  private static long contacts;

  /** Adds a contact, e.g. {"name":"Ada","numbers":["+33 6 12 34 56 78"],"starred":true}. */
  public static void add(String json) {
    try {
      JSONObject contact = new JSONObject(json);
      JSONArray numbers = contact.optJSONArray("numbers");
      synchronized (rows) {
        long id = ++contacts;
        for (int i = 0; numbers != null && i < numbers.length(); i++) {
          ContentValues row = new ContentValues();
          row.put(Phone.CONTACT_ID, id);
          row.put(Phone.DISPLAY_NAME, contact.getString("name"));
          row.put(Phone.STARRED, contact.optBoolean("starred") ? 1 : 0);
          row.put(Phone.PHOTO_THUMBNAIL_URI, contact.optString("photo", null));
          row.put(Phone.NUMBER, numbers.getString(i));
          row.put(PhoneLookup.NUMBER, numbers.getString(i));
          row.put(Phone.TYPE, Phone.TYPE_MOBILE);
          rows.add(row);
        }
      }
    } catch (JSONException e) {
      throw new IllegalArgumentException(json, e);
    }
  }

  @Override
  public boolean onCreate() {
    synchronized (rows) {
      rows.clear();
      contacts = 0;
    }
    return true;
  }

  /**
   * Selection, arguments and sort order are ignored, unlike the system provider: rows are always
   * sorted by display name, and only a lookup or filter key in the path narrows them.
   */
  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args,
      String order) {
    List<String> path = uri.getPathSegments();
    boolean lookup = "phone_lookup".equals(path.get(0));
    String key = lookup || "filter".equals(path.get(path.size() - 2))
        ? uri.getLastPathSegment() : null;
    List<ContentValues> found = new ArrayList<>();
    synchronized (rows) {
      for (ContentValues row : rows) {
        String number = row.getAsString(Phone.NUMBER);
        if (key == null || (lookup ? PhoneNumberUtils.compare(number, key)
            : matches(row, number, key))) {
          found.add(row);
        }
      }
    }
    Collator names = Collator.getInstance();
    found.sort((a, b) -> names.compare(
        a.getAsString(Phone.DISPLAY_NAME), b.getAsString(Phone.DISPLAY_NAME)));
    MatrixCursor out = new MatrixCursor(projection);
    for (ContentValues row : found) {
      Object[] values = new Object[projection.length];
      for (int i = 0; i < projection.length; i++) {
        values[i] = row.get(projection[i]);
      }
      out.addRow(values);
    }
    return out;
  }

  /** The filter's match: a word of the name starts with the query, or the number has its digits. */
  private static boolean matches(ContentValues row, String number, String query) {
    String q = query.toLowerCase(Locale.ROOT);
    for (String word : row.getAsString(Phone.DISPLAY_NAME).toLowerCase(Locale.ROOT).split("\\s+")) {
      if (word.startsWith(q)) {
        return true;
      }
    }
    String digits = query.replaceAll("[^0-9]", "");
    return !digits.isEmpty() && number.replaceAll("[^0-9]", "").contains(digits);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("the app writes no contacts");
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    throw new UnsupportedOperationException("the app writes no contacts");
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    throw new UnsupportedOperationException("the app writes no contacts");
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }
}
