/*
 * Turns a method name and a JSON request into a JSON reply for the SMS feature. It checks
 * permissions, the default-app role and arguments, then delegates the work to SmsStore, SmsSender,
 * SmsNotifier, BlockList and NumberBlocking. Every refusal leaves as a Failure whose short code
 * lets callers branch without parsing the message. The helpers at the end normalise request
 * fields: ids become -1 when absent or malformed, recipient lists lose blank entries, and data-URL
 * attachments become MMS parts.
 */
package cloud.ixvoro.mobile.sms;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Dispatches the SMS method set by name. */
final class SmsRpc {
    private SmsRpc() {}

    /** A refused request: a machine-readable code and a message. */
    static final class Failure extends Exception {
        /**
         * Short error code that callers branch on, such as PERMISSION or BAD_REQUEST; the readable
         * text is the exception message.
         */
        final String code;

        Failure(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Runs {@code method}; throws {@link Failure} when the request cannot be served. */
    static JSONObject call(Context context, String method, JSONObject data) throws Failure, JSONException {
        // A null method throws NullPointerException from the string switch, not a Failure.
        switch (method) {
            case "status":
                return status(context);
            case "threads": {
                if (!SmsStore.canRead(context)) throw new Failure("PERMISSION", "SMS permission missing");
                return new JSONObject().put("threads", SmsStore.threads(context));
            }
            case "messages": {
                if (!SmsStore.canRead(context)) throw new Failure("PERMISSION", "SMS permission missing");
                // The id arrives as a string; number turns a missing or non-numeric value into -1,
                // which the next line rejects.
                long threadId = number(data.optString("threadId", null));
                if (threadId < 0) throw new Failure("BAD_REQUEST", "threadId is required");
                // The limit is clamped to 1..500 with a default of 80, so 0 becomes 1 and 1000
                // becomes 500. A fractional "before" is truncated by the long cast, and it
                // defaults to 0.
                return SmsStore.messages(context, threadId, (long) data.optDouble("before", 0), Math.max(1, Math.min(500, data.optInt("limit", 80))));
            }
            case "attachment": {
                if (!SmsStore.canRead(context)) throw new Failure("PERMISSION", "SMS permission missing");
                long partId = number(data.optString("id", null));
                // A negative id skips the lookup, so a malformed id and a missing row both end as
                // NOT_FOUND.
                String dataUrl = partId < 0 ? null : SmsStore.attachment(context, partId);
                if (dataUrl == null) throw new Failure("NOT_FOUND", "Attachment not found");
                return new JSONObject().put("dataUrl", dataUrl);
            }
            case "thread": {
                if (!SmsStore.canRead(context)) throw new Failure("PERMISSION", "SMS permission missing");
                List<String> recipients = strings(data.optJSONArray("to"));
                if (recipients.isEmpty()) throw new Failure("BAD_REQUEST", "to is required");
                Long threadId = SmsStore.threadFor(context, recipients);
                // The id is returned as a string, or as JSON null when SmsStore finds no thread
                // for these recipients.
                return new JSONObject().put("threadId", threadId == null ? JSONObject.NULL : String.valueOf(threadId));
            }
            case "send": {
                List<String> recipients = strings(data.optJSONArray("to"));
                String text = data.optString("body", "");
                List<MmsPdu.Part> parts = parts(data.optJSONArray("attachments"));
                // Attachments are parsed before the role check, so a malformed attachment is
                // reported as BAD_REQUEST even when this is not the default app. Whitespace-only
                // text counts as empty.
                if (recipients.isEmpty() || (text.trim().isEmpty() && parts.isEmpty())) {
                    throw new Failure("BAD_REQUEST", "Nothing to send");
                }
                if (!SmsStore.isDefault(context)) throw new Failure("NOT_DEFAULT", "Not the phone's SMS app");
                try {
                    // A subscription of -1 makes SmsSender.manager use the default line.
                    long threadId = SmsSender.send(context, recipients, text, parts, data.optInt("subscription", -1));
                    return new JSONObject().put("threadId", threadId < 0 ? JSONObject.NULL : String.valueOf(threadId));
                } catch (Exception e) {
                    // Any exception from sending becomes a SEND failure, with the fallback text
                    // used when the exception carries no message.
                    throw new Failure("SEND", e.getMessage() == null ? "Not sent" : e.getMessage());
                }
            }
            case "markRead": {
                long threadId = number(data.optString("threadId", null));
                // A missing or bad thread id is ignored, and the reply is still an empty object.
                if (threadId >= 0) {
                    SmsStore.markRead(context, threadId);
                    SmsNotifier.cancel(context, threadId);
                }
                return new JSONObject();
            }
            case "download": {
                String id = data.optString("id", "");
                // Pending MMS ids carry an "m" prefix, so "m42" looks up row 42. Any other form
                // gives -1 and ends as NOT_FOUND.
                long pending = id.startsWith("m") ? number(id.substring(1)) : -1;
                JSObject stored = pending < 0 ? null : SmsStore.pendingMms(context, pending);
                // A stored notification without a location has nothing to fetch, so it is treated
                // the same as a missing row.
                if (stored == null || stored.getString("location") == null) {
                    throw new Failure("NOT_FOUND", "Nothing to download");
                }
                try {
                    SmsSender.download(context, stored.getString("location"), stored.getString("transaction"), stored.getString("from"), stored.getInteger("sub", -1), pending);
                } catch (Exception e) {
                    throw new Failure("DOWNLOAD", e.getMessage() == null ? "Download failed" : e.getMessage());
                }
                return new JSONObject();
            }
            case "block":
            case "unblock": {
                // A null from BlockList.clean, including for an absent field, counts as a missing
                // number.
                String number = BlockList.clean(data.optString("number", null));
                if (number == null) throw new Failure("BAD_REQUEST", "number is required");
                try {
                    // Both methods share this case, and the method name chooses the direction.
                    if (method.equals("block")) NumberBlocking.block(context, number);
                    else NumberBlocking.unblock(context, number);
                } catch (NumberBlocking.Unavailable e) {
                    throw new Failure("UNAVAILABLE", e.getMessage());
                }
                return new JSONObject();
            }
            case "canBlock":
                return new JSONObject().put("available", NumberBlocking.available(context));
            case "blocked": {
                try {
                    return new JSONObject().put("numbers", new JSONArray(NumberBlocking.list(context)));
                } catch (NumberBlocking.Unavailable e) {
                    throw new Failure("UNAVAILABLE", e.getMessage());
                }
            }
            default:
                throw new Failure("UNKNOWN", "Unknown method");
        }
    }

    /** The app's SMS role, permission and notification state. */
    static JSONObject status(Context context) throws JSONException {
        return new JSONObject()
                .put("isDefault", SmsStore.isDefault(context))
                .put("canRead", SmsStore.canRead(context))
                .put("contacts", granted(context, Manifest.permission.READ_CONTACTS))
                .put("notifications", NotificationManagerCompat.from(context).areNotificationsEnabled())
                .put("roleAvailable", Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                        || context.getSystemService(RoleManager.class).isRoleAvailable(RoleManager.ROLE_SMS));
    }

    /** Parses data-URL attachments into message parts, in attachment order. */
    static List<MmsPdu.Part> parts(JSONArray list) throws Failure {
        List<MmsPdu.Part> parts = new ArrayList<>();
        if (list == null) return parts;
        for (int i = 0; i < list.length(); ++i) {
            JSONObject item = list.optJSONObject(i);
            String dataUrl = item == null ? null : item.optString("dataUrl", null);
            int comma = dataUrl == null ? -1 : dataUrl.indexOf(',');
            // When the item or dataUrl is absent, comma is -1, so the first test ends the check
            // before startsWith can dereference null.
            if (comma < 0 || !dataUrl.startsWith("data:")) throw new Failure("BAD_REQUEST", "Bad attachment");
            int semicolon = dataUrl.indexOf(';');
            // The MIME type runs from after "data:" to the first semicolon, or to the comma when
            // no semicolon comes first. For example, "data:image/png;base64,AAA" yields
            // "image/png", while "data:,AAA" yields an empty type that becomes
            // application/octet-stream.
            String mime = dataUrl.substring(5, semicolon > 0 && semicolon < comma ? semicolon : comma).toLowerCase(Locale.ROOT);
            // Characters outside letters, digits, dot, underscore and hyphen become underscores,
            // so "my pic.jpg" becomes "my_pic.jpg". Unnamed items get image_0, image_1 and so on
            // by position.
            String name = item.optString("name", "image_" + i).replaceAll("[^A-Za-z0-9._-]", "_");
            try {
                parts.add(new MmsPdu.Part(mime.isEmpty() ? "application/octet-stream" : mime, name, Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT)));
            } catch (IllegalArgumentException notBase64) {
                throw new Failure("BAD_REQUEST", "Bad attachment");
            }
        }
        return parts;
    }

    private static boolean granted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    static List<String> strings(JSONArray list) {
        List<String> out = new ArrayList<>();
        if (list == null) return out;
        for (int i = 0; i < list.length(); ++i) {
            // Entries that are missing or blank after trimming are dropped, so a list of only
            // blanks comes back empty.
            String value = list.optString(i, "").trim();
            if (!value.isEmpty()) out.add(value);
        }
        return out;
    }

    /**
     * Returns -1 for null or unparsable text. Negative input such as "-5" also comes back
     * negative, and callers treat any negative value as absent.
     */
    static long number(String value) {
        if (value == null) return -1;
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
