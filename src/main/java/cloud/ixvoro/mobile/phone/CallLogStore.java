/*
 * Reads and updates the system call log for the app's phone screens. canRead requires both the
 * dialer role and READ_CALL_LOG, and calls and missed return empty or zero results without it.
 * calls converts rows to JSON objects, markSeen clears missed-call state in the log, Telecom and
 * the app's own notification, and delete removes rows by id. Content-resolver errors are caught
 * and turned into partial, empty or zero results.
 */
package cloud.ixvoro.mobile.phone;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.CallLog;
import android.telecom.TelecomManager;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class CallLogStore {
    private CallLogStore() {}

    static boolean canRead(Context context) {
        return isDialer(context) && ContextCompat.checkSelfPermission(
            context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED;
    }

    static boolean isDialer(Context context) {
        // Prefer the dialer role where available; otherwise check the default dialer package.
        if (Build.VERSION.SDK_INT >= 29) {
            RoleManager roles = context.getSystemService(RoleManager.class);
            if (roles != null && roles.isRoleAvailable(RoleManager.ROLE_DIALER))
                return roles.isRoleHeld(RoleManager.ROLE_DIALER);
        }
        TelecomManager telecom = context.getSystemService(TelecomManager.class);
        return telecom != null && context.getPackageName().equals(telecom.getDefaultDialerPackage());
    }

    static JSArray calls(Context context, int limit) {
        JSArray out = new JSArray();
        if (!canRead(context)) return out;
        PhoneContacts.Names names = new PhoneContacts.Names(context);
        // Caches phone-account id to subscription per distinct account for this call; a null
        // account id is stored under "".
        Map<String, Integer> accounts = new HashMap<>();
        // LIMIT_PARAM_KEY caps the rows at limit, and the projection order fixes the column
        // indexes 0 to 9 read below.
        try (Cursor cursor = context.getContentResolver().query(
            CallLog.Calls.CONTENT_URI.buildUpon()
                .appendQueryParameter(CallLog.Calls.LIMIT_PARAM_KEY, String.valueOf(limit)).build(),
            new String[] { CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
                CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE,
                CallLog.Calls.PHONE_ACCOUNT_ID, CallLog.Calls.NEW, CallLog.Calls.FEATURES,
                CallLog.Calls.NUMBER_PRESENTATION },
            null, null, CallLog.Calls.DEFAULT_SORT_ORDER)) {
            while (cursor != null && cursor.moveToNext()) {
                String number = cursor.isNull(1) ? "" : cursor.getString(1);
                String accountId = cursor.getString(6);
                Integer sub = accounts.get(accountId == null ? "" : accountId);
                if (sub == null) {
                    sub = Sims.subOfAccountId(context, accountId);
                    accounts.put(accountId == null ? "" : accountId, sub);
                }
                // A name from contacts wins over the name cached in the call log.
                String name = names.of(number);
                if (name == null) name = cursor.getString(2);
                JSObject item = new JSObject();
                item.put("id", String.valueOf(cursor.getLong(0)));
                // The number is exposed only when its presentation is allowed; otherwise "" is
                // sent, though the name lookup above still used it.
                item.put("number", cursor.getInt(9) == CallLog.Calls.PRESENTATION_ALLOWED
                    ? number : "");
                // A null or empty name is sent as JSON null.
                item.put("name", name == null || name.isEmpty() ? JSONObject.NULL : name);
                item.put("date", cursor.getLong(3));
                item.put("duration", cursor.getLong(4));
                item.put("type", type(cursor.getInt(5)));
                item.put("sub", sub);
                item.put("isNew", cursor.getInt(7) != 0);
                // FEATURES is a bitmask; only the video bit is reported.
                item.put("video", (cursor.getInt(8) & CallLog.Calls.FEATURES_VIDEO) != 0);
                out.put(item);
            }
        } catch (Exception ignored) {
            // Return the rows read so far.
        }
        return out;
    }

    static String type(int t) {
        switch (t) {
            case CallLog.Calls.OUTGOING_TYPE: return "outgoing";
            case CallLog.Calls.MISSED_TYPE: return "missed";
            case CallLog.Calls.REJECTED_TYPE: return "rejected";
            case CallLog.Calls.BLOCKED_TYPE: return "blocked";
            case CallLog.Calls.VOICEMAIL_TYPE: return "voicemail";
            // Incoming and any type not listed above map to "incoming".
            default: return "incoming";
        }
    }

    /**
     * Clears NEW and sets IS_READ on new missed rows, then cancels Telecom's missed-call
     * notification and the app's own. Each step has its own catch, so a failure in one does not
     * skip the next.
     */
    static void markSeen(Context context) {
        try {
            ContentValues values = new ContentValues();
            values.put(CallLog.Calls.NEW, 0);
            values.put(CallLog.Calls.IS_READ, 1);
            context.getContentResolver().update(CallLog.Calls.CONTENT_URI, values,
                CallLog.Calls.NEW + "=1 AND " + CallLog.Calls.TYPE + "=" +
                    CallLog.Calls.MISSED_TYPE, null);
        } catch (Exception ignored) {}
        try {
            TelecomManager telecom = context.getSystemService(TelecomManager.class);
            if (telecom != null) telecom.cancelMissedCallsNotification();
        } catch (Exception ignored) {}
        CallNotifier.cancelMissed(context);
    }

    static int delete(Context context, List<String> ids) {
        if (ids.isEmpty()) return 0;
        // Builds one placeholder per id, e.g. ["4","9"] gives "_id IN (?,?)" with the ids bound as
        // arguments; an empty list has already returned 0.
        StringBuilder where = new StringBuilder(CallLog.Calls._ID + " IN (");
        for (int i = 0; i < ids.size(); i++) where.append(i == 0 ? "?" : ",?");
        where.append(')');
        try {
            return context.getContentResolver().delete(CallLog.Calls.CONTENT_URI,
                where.toString(), ids.toArray(new String[0]));
        } catch (Exception ignored) { return 0; }
    }

    static int missed(Context context) {
        if (!canRead(context)) return 0;
        // Counts the same new-missed rows that markSeen clears, so once that update succeeds this
        // returns 0.
        try (Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
            new String[] { CallLog.Calls._ID },
            CallLog.Calls.NEW + "=1 AND " + CallLog.Calls.TYPE + "=" +
                CallLog.Calls.MISSED_TYPE, null, null)) {
            return cursor == null ? 0 : cursor.getCount();
        } catch (Exception ignored) { return 0; }
    }
}
