package cloud.ixvoro.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BlockedNumberContract;
import android.telephony.PhoneNumberUtils;

import java.util.Locale;

/**
 * Stand-in for Android's blocked-numbers provider ({@code com.android.blockednumber}), which
 * Robolectric lacks: a plain SQLite-backed list with the rows, columns and calls
 * ({@code can_current_user_block_numbers}, {@code is_blocked}, {@code unblock}) that
 * BlockedNumberContract uses. As on Android, a row gets its E.164 spelling on insert, and a
 * number matches a row by its original spelling or its E.164 one. Page.host() installs it.
 */
public final class BlockedNumberProvider extends ContentProvider {

  /** The rows that a number names: its own spelling, or its E.164 one. */
  private static final String MATCHES =
      "original_number = ? OR (e164_number <> '' AND e164_number = ?)";

  private SQLiteOpenHelper helper;

  @Override
  public boolean onCreate() {
    helper = new SQLiteOpenHelper(getContext(), "blocked-stand-in.db", null, 1) {
      @Override
      public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE blocked (_id INTEGER PRIMARY KEY, original_number TEXT,"
            + " e164_number TEXT)");
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int from, int to) {}
    };
    return true;
  }

  @Override
  public Bundle call(String method, String number, Bundle extras) {
    Bundle out = new Bundle();
    switch (method) {
      case BlockedNumberContract.METHOD_CAN_CURRENT_USER_BLOCK_NUMBERS:
        // The only user here is the phone's primary user, who may.
        out.putBoolean(BlockedNumberContract.RES_CAN_BLOCK_NUMBERS, true);
        break;
      case BlockedNumberContract.METHOD_IS_BLOCKED:
        try (Cursor c = helper.getReadableDatabase().query("blocked", new String[] {"_id"},
            MATCHES, matchArgs(number), null, null, null)) {
          out.putBoolean(BlockedNumberContract.RES_NUMBER_IS_BLOCKED, c.moveToFirst());
        }
        break;
      case BlockedNumberContract.METHOD_UNBLOCK:
        out.putInt(BlockedNumberContract.RES_NUM_ROWS_DELETED,
            helper.getWritableDatabase().delete("blocked", MATCHES, matchArgs(number)));
        break;
      default:
        throw new IllegalArgumentException("unknown call " + method);
    }
    return out;
  }

  private static String[] matchArgs(String number) {
    return new String[] {number, e164(number)};
  }

  /** The E.164 spelling in the phone's country, or "" when the number has none. */
  private static String e164(String number) {
    String e164 = PhoneNumberUtils.formatNumberToE164(number, Locale.getDefault().getCountry());
    return e164 == null ? "" : e164;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    return helper.getReadableDatabase()
        .query("blocked", projection, selection, selectionArgs, null, null, sortOrder);
  }

  @Override
  public Uri insert(Uri uri, ContentValues given) {
    ContentValues values = new ContentValues(given);
    if (!values.containsKey(BlockedNumberContract.BlockedNumbers.COLUMN_E164_NUMBER)) {
      values.put(BlockedNumberContract.BlockedNumbers.COLUMN_E164_NUMBER,
          e164(values.getAsString(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER)));
    }
    long id = helper.getWritableDatabase().insertOrThrow("blocked", null, values);
    return Uri.withAppendedPath(BlockedNumberContract.BlockedNumbers.CONTENT_URI, "" + id);
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    // Android takes rows by id only: blocked/<id>.
    return helper.getWritableDatabase().delete("blocked", "_id = ?",
        new String[] {uri.getLastPathSegment()});
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("Android does not update blocked numbers");
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }
}
