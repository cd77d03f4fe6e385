/*
 * Keeps the automatic-reply settings and a history of sent replies as JSON strings in private
 * shared preferences, and decides on each incoming SMS whether to answer it. configure merges a
 * new settings body with the stored one through AutoReplyConfig.normalize. onReceived reads the
 * settings, checks that the app is the default SMS app, counts the thread's recipients, asks
 * AutoReplyRule.decide, sends the reply through SmsSender, appends it to the history and then
 * shows a notification. Preference reads and writes happen under the class lock, but the send runs
 * outside it.
 */
package cloud.ixvoro.mobile.sms;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AutoReply {
    private static final String TAG = "IxvoroAutoReply";
    private static final String PREFS = "ixvoro_auto_reply";

    private AutoReply() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(
            PREFS,
            Context.MODE_PRIVATE
        );
    }

    static synchronized void configure(
        Context context, JSONObject body
    ) throws JSONException {
        SharedPreferences preferences = prefs(context);
        String current = preferences.getString(
            "config",
            null
        );
        // A stored config that cannot be parsed counts as absent, so the manual-silence start is
        // reset to now.
        JSONObject previous = null;
        try {
            if (current != null) {
                previous = new JSONObject(current);
            }
        } catch (JSONException ignored) {
        }
        // Validation errors from normalize propagate to the caller, and nothing is stored then.
        JSONObject next = AutoReplyConfig.normalize(
            body,
            previous,
            System.currentTimeMillis(),
            TimeZone.getDefault()
        );
        preferences.edit()
            .putString("config", next.toString())
            .apply();
    }

    /**
     * A corrupt history reads as an empty array instead of failing.
     */
    static synchronized JSONArray history(Context context) {
        try {
            return new JSONArray(prefs(context).getString(
                "history",
                "[]"
            ));
        } catch (JSONException exception) {
            return new JSONArray();
        }
    }

    static void onReceived(
        Context context, String sender, int sim, long threadId
    ) {
        AutoReplyRule.Config config;
        synchronized (AutoReply.class) {
            // read gives null for a missing or unreadable config, which the next check treats as
            // disabled.
            config = AutoReplyConfig.read(prefs(context).getString(
                "config",
                null
            ));
        }
        if (config == null || !config.enabled) {
            return;
        }
        // Replies are only sent while this app is the default SMS app.
        if (!SmsStore.isDefault(context)) {
            return;
        }
        long now = System.currentTimeMillis();
        /* Bez znanego wątku zakładamy jednego adresata. */
        int recipients = threadId < 0
            ? 1 : SmsStore.recipients(context, threadId).size();
        AutoReplyRule.Decision decision = AutoReplyRule.decide(
            config,
            sender,
            SmsStore.ownNumbers(context),
            recipients,
            now,
            AutoReplyConfig.sent(history(context))
        );
        if (!decision.reply) {
            Log.i(TAG, "no automatic reply: " + decision.why);
            return;
        }
        // until is the end of the busy period, formatted with the device's time format and put
        // into the message template.
        String until = DateFormat.getTimeFormat(context).format(
            new Date(decision.until)
        );
        String body = AutoReplyRule.render(
            config.message,
            until
        );
        // The history id is "s" plus the row id of the sent message, or stays null when sendText
        // returns no Uri.
        String smsId = null;
        try {
            Uri sent = SmsSender.sendText(
                context,
                sender,
                body,
                sim
            );
            if (sent != null) {
                smsId = "s" + ContentUris.parseId(sent);
            }
        } catch (Exception exception) {
            Log.w(TAG, "automatic reply not sent: " + exception);
            return;
        }
        // The history is read again under the lock so the append works on the latest copy; if the
        // JSON write fails the entry is lost, but the notification still appears.
        synchronized (AutoReply.class) {
            try {
                prefs(context).edit()
                    .putString(
                        "history",
                        AutoReplyConfig.add(
                            history(context),
                            sender,
                            now,
                            body,
                            smsId,
                            now
                        ).toString()
                    )
                    .apply();
            } catch (JSONException ignored) {
            }
        }
        SmsNotifier.autoReplied(
            context,
            threadId,
            sender,
            body
        );
    }
}
