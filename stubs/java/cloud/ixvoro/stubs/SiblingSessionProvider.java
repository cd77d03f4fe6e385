package cloud.ixvoro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

/**
 * Stand-in for a sibling app ({@code com.ixvoro.mail}, one of {@code R.array.ixvoro_peers}): its
 * web session provider ({@code content://com.ixvoro.mail.websession}, method {@code get}) answers
 * the record it stores, and {@link #ask} is its {@code get} to this app's provider, whose answer
 * it stores.
 */
public final class SiblingSessionProvider extends ContentProvider {

  static final String PACKAGE = "com.ixvoro.mail";
  static final String AUTHORITY = PACKAGE + ".websession";

  /** The sibling's stored record, as JSON; null when it has none. */
  static volatile String record;

  /**
   * The sibling's {@code get} to this app's web session provider: the record it answers, or null,
   * which the sibling then stores.
   */
  public static String ask(Context context) throws Exception {
    ContentProviderClient client = context.getContentResolver()
        .acquireContentProviderClient(context.getPackageName() + ".websession");
    try {
      shadowOf(client.getLocalContentProvider()).setCallingPackage(PACKAGE);
      record = client.call("get", null, null).getString("record");
      return record;
    } finally {
      client.close();
    }
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    if (!"get".equals(method)) {
      throw new IllegalArgumentException("Unsupported method");
    }
    Bundle answer = new Bundle();
    String stored = record;
    if (stored != null) {
      answer.putString("record", stored);
    }
    return answer;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
    return null;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return 0;
  }
}
