package cloud.ixvoro.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the system call log ({@code CallLog.Calls}, authority {@code call_log}), which
 * Robolectric lacks: keeps the rows a run adds in an in-memory SQLite table, answers queries
 * (with the {@code limit} parameter), updates and deletes from them, and tells observers.
 */
public final class CallLogProvider extends ContentProvider {

  private SQLiteDatabase db;

  /** Adds a row whose keys are {@code CallLog.Calls} columns, e.g. {"number":"+33…","type":3}. */
  public static void add(String json) {
    ContentValues row = new ContentValues();
    row.put(CallLog.Calls.DATE, System.currentTimeMillis());
    try {
      JSONObject values = new JSONObject(json);
      for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
        String key = keys.next();
        Object value = values.get(key);
        if (value instanceof Number) {
          row.put(key, ((Number) value).longValue());
        } else {
          row.put(key, String.valueOf(value));
        }
      }
    } catch (JSONException e) {
      throw new IllegalArgumentException(json, e);
    }
    RuntimeEnvironment.getApplication().getContentResolver()
        .insert(CallLog.Calls.CONTENT_URI, row);
  }

  @Override
  public boolean onCreate() {
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE calls (" + CallLog.Calls._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
        + CallLog.Calls.NUMBER + " TEXT, " + CallLog.Calls.CACHED_NAME + " TEXT, "
        + CallLog.Calls.DATE + " INTEGER, " + CallLog.Calls.DURATION + " INTEGER DEFAULT 0, "
        + CallLog.Calls.TYPE + " INTEGER DEFAULT " + CallLog.Calls.INCOMING_TYPE + ", "
        + CallLog.Calls.PHONE_ACCOUNT_ID + " TEXT, " + CallLog.Calls.NEW + " INTEGER DEFAULT 1, "
        + CallLog.Calls.IS_READ + " INTEGER DEFAULT 0, "
        + CallLog.Calls.FEATURES + " INTEGER DEFAULT 0, " + CallLog.Calls.NUMBER_PRESENTATION
        + " INTEGER DEFAULT " + CallLog.Calls.PRESENTATION_ALLOWED + ")");
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args,
      String order) {
    Cursor rows = db.query("calls", projection, selection, args, null, null, order,
        uri.getQueryParameter(CallLog.Calls.LIMIT_PARAM_KEY));
    rows.setNotificationUri(getContext().getContentResolver(), CallLog.Calls.CONTENT_URI);
    return rows;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    long id = db.insert("calls", null, values);
    changed();
    return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id);
  }

  /**
   * The URI is ignored here and in delete, so a row URI such as calls/5 does not limit the change
   * to that row, unlike the system provider.
   */
  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    int count = db.update("calls", values, selection, args);
    changed();
    return count;
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    int count = db.delete("calls", selection, args);
    changed();
    return count;
  }

  @Override
  public String getType(Uri uri) {
    return CallLog.Calls.CONTENT_TYPE;
  }

  private void changed() {
    getContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
  }
}
