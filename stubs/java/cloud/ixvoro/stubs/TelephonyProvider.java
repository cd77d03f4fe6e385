package cloud.ixvoro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for Android's telephony provider, which Robolectric lacks: a plain SQLite-backed
 * ContentProvider for the authorities {@code sms}, {@code mms} and {@code mms-sms}, with only the
 * URIs and columns that the app and {@code Telephony.Threads.getOrCreateThreadId} use. As on
 * Android, a thread is one set of canonical addresses, an SMS stored without a thread joins its
 * address's thread, and a conversation's date, snippet, count and attachment flag are computed
 * from the thread's messages. Page.host() installs it for the tests and the start command.
 */
public final class TelephonyProvider extends ContentProvider {

  public static final String AUTHORITIES = "sms;mms;mms-sms";

  private static final int SMS = 1;
  private static final int SMS_BOX = 2;
  private static final int SMS_ID = 3;
  private static final int MMS = 4;
  private static final int MMS_BOX = 5;
  private static final int MMS_ID = 6;
  private static final int MMS_ADDR = 7;
  private static final int MMS_PARTS_OF = 8;
  private static final int PARTS = 9;
  private static final int PART_ID = 10;
  private static final int CONVERSATIONS = 11;
  private static final int ADDRESSES = 12;
  private static final int THREAD_ID = 13;

  private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
  /** The box each box URI stands for, by its last path segment. */
  private static final List<String> SMS_BOXES =
      Arrays.asList("", "inbox", "sent", "draft", "outbox", "failed", "queued");
  private static final List<String> MMS_BOXES =
      Arrays.asList("", "inbox", "sent", "drafts", "outbox");

  static {
    MATCHER.addURI("sms", null, SMS);
    MATCHER.addURI("sms", "#", SMS_ID);
    MATCHER.addURI("mms", null, MMS);
    MATCHER.addURI("mms", "#", MMS_ID);
    MATCHER.addURI("mms", "#/addr", MMS_ADDR);
    MATCHER.addURI("mms", "#/part", MMS_PARTS_OF);
    MATCHER.addURI("mms", "part", PARTS);
    MATCHER.addURI("mms", "part/#", PART_ID);
    for (int box = 1; box < SMS_BOXES.size(); box++) {
      MATCHER.addURI("sms", SMS_BOXES.get(box), SMS_BOX);
    }
    for (int box = 1; box < MMS_BOXES.size(); box++) {
      MATCHER.addURI("mms", MMS_BOXES.get(box), MMS_BOX);
    }
    MATCHER.addURI("mms-sms", "conversations", CONVERSATIONS);
    MATCHER.addURI("mms-sms", "canonical-addresses", ADDRESSES);
    MATCHER.addURI("mms-sms", "threadID", THREAD_ID);
  }

  private static final String[] SCHEMA = {
      "CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY, address TEXT)",
      "CREATE TABLE threads (_id INTEGER PRIMARY KEY, recipient_ids TEXT)",
      "CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, body TEXT,"
          + " date INTEGER, date_sent INTEGER DEFAULT 0, read INTEGER DEFAULT 0,"
          + " seen INTEGER DEFAULT 0, type INTEGER, status INTEGER DEFAULT -1,"
          + " sub_id INTEGER DEFAULT -1, error_code INTEGER DEFAULT 0)",
      "CREATE TABLE pdu (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER,"
          + " date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0,"
          + " seen INTEGER DEFAULT 0, m_type INTEGER, v INTEGER, ct_t TEXT, m_cls TEXT, sub TEXT,"
          + " sub_cs INTEGER, tr_id TEXT, m_id TEXT, ct_l TEXT, sub_id INTEGER DEFAULT -1)",
      "CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT, type INTEGER,"
          + " charset INTEGER)",
      "CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT,"
          + " name TEXT, chset INTEGER, cl TEXT, cid TEXT, text TEXT)",
      // Every message on one scale: MMS dates are seconds, SMS dates milliseconds. An MMS reads
      // as its subject, else its first text part, and has an attachment when a part is neither
      // text nor SMIL.
      "CREATE VIEW messages AS SELECT thread_id, date, body AS snippet, 0 AS snippet_cs,"
          + " 0 AS attachment FROM sms UNION ALL SELECT thread_id, date * 1000,"
          + " COALESCE(sub, (SELECT text FROM part WHERE mid = pdu._id AND ct = 'text/plain'"
          + " ORDER BY seq LIMIT 1)), CASE WHEN sub IS NULL THEN 106 ELSE sub_cs END,"
          + " EXISTS (SELECT 1 FROM part WHERE mid = pdu._id"
          + " AND ct NOT IN ('text/plain', 'application/smil')) FROM pdu",
      "CREATE VIEW conversations AS SELECT _id, recipient_ids,"
          + " (SELECT COALESCE(MAX(date), 0) FROM messages WHERE thread_id = threads._id) AS date,"
          + " (SELECT snippet FROM messages WHERE thread_id = threads._id ORDER BY date DESC"
          + " LIMIT 1) AS snippet,"
          + " (SELECT snippet_cs FROM messages WHERE thread_id = threads._id ORDER BY date DESC"
          + " LIMIT 1) AS snippet_cs,"
          + " (SELECT COUNT(*) FROM messages WHERE thread_id = threads._id) AS message_count,"
          + " (SELECT COALESCE(MAX(attachment), 0) FROM messages WHERE thread_id = threads._id)"
          + " AS has_attachment FROM threads"};

  private SQLiteOpenHelper helper;

  @Override
  public boolean onCreate() {
    // A file in the app's data folder: a provider installed again by a later Page.start keeps
    // what the run stored.
    helper = new SQLiteOpenHelper(getContext(), "telephony-stand-in.db", null, 1) {
      @Override
      public void onCreate(SQLiteDatabase db) {
        for (String statement : SCHEMA) {
          db.execSQL(statement);
        }
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int from, int to) {}
    };
    return true;
  }

  /**
   * The start command's {@code @sms.add {json}}: stores one SMS as the system does on receiving
   * or sending it, each key a column of {@code content://sms} (address, body, date, type, read,
   * sub_id, status).
   */
  public static void add(String json) {
    try {
      JSONObject row = new JSONObject(json);
      ContentValues values = new ContentValues();
      for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
        String key = keys.next();
        Object value = row.get(key);
        if (value instanceof Boolean) {
          values.put(key, (Boolean) value ? 1 : 0);
        } else if (value instanceof Number) {
          values.put(key, ((Number) value).longValue());
        } else {
          values.put(key, String.valueOf(value));
        }
      }
      RuntimeEnvironment.getApplication().getContentResolver()
          .insert(Telephony.Sms.CONTENT_URI, values);
    } catch (JSONException e) {
      throw new IllegalArgumentException(json, e);
    }
  }

  /**
   * What Android does when the user makes the app the SMS app: it holds the SMS role, and the
   * role grants it the SMS permissions. The start command's {@code @sms.role {}}.
   */
  public static void appoint(Context context) {
    shadowOf(context.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_SMS);
    shadowOf((Application) context.getApplicationContext()).grantPermissions(
        Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
        Manifest.permission.RECEIVE_SMS, Manifest.permission.RECEIVE_MMS);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    SQLiteDatabase db = helper.getWritableDatabase();
    int match = MATCHER.match(uri);
    if (match == THREAD_ID) {
      MatrixCursor id = new MatrixCursor(new String[] {"_id"});
      id.addRow(new Object[] {threadFor(db, uri.getQueryParameters("recipient"))});
      return id;
    }
    Where where = where(uri, match);
    return db.query(where.table, projection, where.and(selection), where.with(selectionArgs),
        null, null, sortOrder);
  }

  @Override
  public Uri insert(Uri uri, ContentValues given) {
    SQLiteDatabase db = helper.getWritableDatabase();
    ContentValues values = new ContentValues(given);
    int match = MATCHER.match(uri);
    String id = match == MMS_ADDR || match == MMS_PARTS_OF ? uri.getPathSegments().get(0) : null;
    Uri row;
    switch (match) {
      case SMS:
      case SMS_BOX: {
        if (match == SMS_BOX) {
          values.put("type", SMS_BOXES.indexOf(uri.getLastPathSegment()));
        }
        if (!values.containsKey("date")) {
          values.put("date", System.currentTimeMillis());
        }
        Long thread = values.getAsLong("thread_id");
        String address = values.getAsString("address");
        if ((thread == null || thread <= 0) && address != null) {
          values.put("thread_id", threadFor(db, List.of(address)));
        }
        row = Uri.parse("content://sms/" + db.insertOrThrow("sms", null, values));
        break;
      }
      case MMS:
      case MMS_BOX:
        if (match == MMS_BOX) {
          values.put("msg_box", MMS_BOXES.indexOf(uri.getLastPathSegment()));
        }
        if (!values.containsKey("date")) {
          values.put("date", System.currentTimeMillis() / 1000);
        }
        row = Uri.parse("content://mms/" + db.insertOrThrow("pdu", null, values));
        break;
      case MMS_ADDR:
        values.put("msg_id", id);
        row = Uri.parse("content://mms/" + id + "/addr/" + db.insertOrThrow("addr", null, values));
        break;
      case MMS_PARTS_OF:
        values.put("mid", id);
        row = Uri.parse("content://mms/part/" + db.insertOrThrow("part", null, values));
        break;
      default:
        throw new IllegalArgumentException("no insert into " + uri);
    }
    changed(uri);
    return row;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    Where where = where(uri, MATCHER.match(uri));
    int count = helper.getWritableDatabase()
        .update(where.table, values, where.and(selection), where.with(selectionArgs));
    changed(uri);
    return count;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    SQLiteDatabase db = helper.getWritableDatabase();
    Where where = where(uri, MATCHER.match(uri));
    int count = db.delete(where.table, where.and(selection), where.with(selectionArgs));
    // A deleted MMS takes its addresses and parts with it.
    db.execSQL("DELETE FROM addr WHERE msg_id NOT IN (SELECT _id FROM pdu)");
    db.execSQL("DELETE FROM part WHERE mid NOT IN (SELECT _id FROM pdu)");
    changed(uri);
    return count;
  }

  /** A part's data, as a file of its own. */
  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    if (MATCHER.match(uri) != PART_ID) {
      throw new FileNotFoundException(uri.toString());
    }
    File folder = new File(getContext().getFilesDir(), "telephony-parts");
    folder.mkdirs();
    return ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()),
        ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  /** Tells observers of the URI and of {@code content://mms-sms/}, as Android does. */
  private void changed(Uri uri) {
    getContext().getContentResolver().notifyChange(uri, null);
    getContext().getContentResolver().notifyChange(Telephony.MmsSms.CONTENT_URI, null);
  }

  /** The thread of this recipient set, made with its canonical addresses when new. */
  private static synchronized long threadFor(SQLiteDatabase db, List<String> recipients) {
    if (recipients.isEmpty()) {
      throw new IllegalArgumentException("no recipient");
    }
    TreeSet<Long> ids = new TreeSet<>();
    for (String recipient : recipients) {
      ids.add(addressId(db, recipient));
    }
    StringBuilder key = new StringBuilder();
    for (long id : ids) {
      key.append(key.length() > 0 ? " " : "").append(id);
    }
    try (Cursor c = db.rawQuery("SELECT _id FROM threads WHERE recipient_ids = ?",
        new String[] {key.toString()})) {
      if (c.moveToFirst()) {
        return c.getLong(0);
      }
    }
    ContentValues thread = new ContentValues();
    thread.put("recipient_ids", key.toString());
    return db.insertOrThrow("threads", null, thread);
  }

  /** The canonical address that names this one (numbers loosely, as Android compares them). */
  private static long addressId(SQLiteDatabase db, String address) {
    boolean number = isNumber(address);
    try (Cursor c = db.rawQuery("SELECT _id, address FROM canonical_addresses", null)) {
      while (c.moveToNext()) {
        String known = c.getString(1);
        if (number && isNumber(known) ? PhoneNumberUtils.compare(known, address)
            : known.equalsIgnoreCase(address)) {
          return c.getLong(0);
        }
      }
    }
    ContentValues row = new ContentValues();
    row.put("address", address);
    return db.insertOrThrow("canonical_addresses", null, row);
  }

  private static boolean isNumber(String address) {
    return address.matches("[+0-9 ().\\-]*[0-9][+0-9 ().\\-]*");
  }

  /** The table a URI reads, and the rows it names. */
  private static Where where(Uri uri, int match) {
    String last = uri.getLastPathSegment();
    switch (match) {
      case SMS:
        return new Where("sms", null);
      case SMS_BOX:
        return new Where("sms", "type = ?", String.valueOf(SMS_BOXES.indexOf(last)));
      case SMS_ID:
        return new Where("sms", "_id = ?", last);
      case MMS:
        return new Where("pdu", null);
      case MMS_BOX:
        return new Where("pdu", "msg_box = ?", String.valueOf(MMS_BOXES.indexOf(last)));
      case MMS_ID:
        return new Where("pdu", "_id = ?", last);
      case MMS_ADDR:
        return new Where("addr", "msg_id = ?", uri.getPathSegments().get(0));
      case MMS_PARTS_OF:
        return new Where("part", "mid = ?", uri.getPathSegments().get(0));
      case PARTS:
        return new Where("part", null);
      case PART_ID:
        return new Where("part", "_id = ?", last);
      case CONVERSATIONS:
        return new Where("conversations", null);
      case ADDRESSES:
        return new Where("canonical_addresses", null);
      default:
        throw new IllegalArgumentException("unknown " + uri);
    }
  }

  /** A table and the URI's own condition, which goes before the caller's. */
  private static final class Where {
    final String table;
    final String condition;
    final String[] args;

    Where(String table, String condition, String... args) {
      this.table = table;
      this.condition = condition;
      this.args = args;
    }

    String and(String selection) {
      if (condition == null || selection == null || selection.isEmpty()) {
        return condition == null ? selection : condition;
      }
      return condition + " AND (" + selection + ")";
    }

    String[] with(String[] selectionArgs) {
      List<String> all = new ArrayList<>(Arrays.asList(args));
      if (selectionArgs != null) {
        all.addAll(Arrays.asList(selectionArgs));
      }
      return all.isEmpty() ? null : all.toArray(new String[0]);
    }
  }
}
