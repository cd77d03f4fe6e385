/*
 * Keeps files that a run registers through put, each written to a temporary file under the next
 * number as its id, and answers query (name and size), getType and read-only openFile for that id;
 * inserts, updates and deletes throw.
 */
package cloud.ixvoro.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a sharing app's content provider: serves the files that a run gives it as
 * {@code content://com.example.sharing.files/N}, with their display name, size and type, as a
 * gallery or mail app does for what it shares.
 */
public final class SharedFiles extends ContentProvider {

  public static final String AUTHORITY = "com.example.sharing.files";

  private static final Map<String, String[]> files = new ConcurrentHashMap<>();

  /** Keeps {@code data} under {@code name} and {@code type}, and returns the URI a share carries. */
  public static synchronized Uri put(String name, String type, byte[] data) {
    try {
      File file = Files.createTempFile("shared", null).toFile();
      file.deleteOnExit();
      Files.write(file.toPath(), data);
      String id = String.valueOf(files.size() + 1);
      files.put(id, new String[] {name, type, file.getPath()});
      return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(id).build();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
    String[] file = files.get(uri.getLastPathSegment());
    if (file == null) {
      return null;
    }
    String[] columns = projection != null ? projection
        : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    Object[] row = new Object[columns.length];
    // Any requested column other than display name and size stays null in the row.
    for (int i = 0; i < columns.length; i++) {
      if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
        row[i] = file[0];
      } else if (OpenableColumns.SIZE.equals(columns[i])) {
        row[i] = new File(file[2]).length();
      }
    }
    MatrixCursor cursor = new MatrixCursor(columns, 1);
    cursor.addRow(row);
    return cursor;
  }

  @Override
  public String getType(Uri uri) {
    String[] file = files.get(uri.getLastPathSegment());
    return file == null ? null : file[1];
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    String[] file = files.get(uri.getLastPathSegment());
    if (file == null) {
      throw new FileNotFoundException(uri.toString());
    }
    return ParcelFileDescriptor.open(new File(file[2]), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("read only");
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    throw new UnsupportedOperationException("read only");
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    throw new UnsupportedOperationException("read only");
  }
}
