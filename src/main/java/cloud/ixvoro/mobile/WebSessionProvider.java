/*
 * Answers another app's "get" call with this app's stored web-session record, serialized as JSON
 * under "record" in a Bundle. The caller must share this app's signature and hold the session
 * permission. SharedSession.answer first captures from the live cookie jar when an instance is
 * running. All other provider operations return null or zero.
 */
package cloud.ixvoro.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

/** Read-only handoff of the stored web session to apps signed with the same key. */
public final class WebSessionProvider extends ContentProvider {
  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    Context context = getContext();
    // Any other method name, or a missing context, is rejected before the caller checks run.
    if (context == null || !SharedSession.METHOD.equals(method)) {
      throw new IllegalArgumentException("Unsupported method");
    }

    String peer = getCallingPackage();
    PackageManager packages = context.getPackageManager();
    // Peer is tested for null first, so checkSignatures only ever sees a real package name.
    if (peer == null
        || packages.checkSignatures(context.getPackageName(), peer) != PackageManager.SIGNATURE_MATCH
        || context.checkCallingPermission(SharedSession.PERMISSION) != PackageManager.PERMISSION_GRANTED) {
      throw new SecurityException("Ixvoro app required");
    }
    Bundle result = new Bundle();
    SessionPolicy.Record record = SharedSession.answer(context);
    // With no record, the Bundle stays empty, which a peer's lookup treats as giving no record.
    if (record != null) {
      try {
        result.putString("record", SharedSession.toJson(record));
      } catch (Exception ignored) {
        // An unserializable session answers the same as an absent one.
      }
    }
    return result;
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
