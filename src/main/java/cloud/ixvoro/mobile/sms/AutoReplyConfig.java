/*
 * Converts auto-reply settings and history between their stored JSON form and the AutoReplyRule
 * types. normalize validates a settings request into the stored shape, throwing
 * IllegalArgumentException on malformed input; read turns the stored string back into a Config.
 * sent, add and since work on the history array of objects with to, at, body and optional smsId
 * fields. The constants cap the stored windows, levels, message length and history size.
 */
package cloud.ixvoro.mobile.sms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AutoReplyConfig {
    static final int MAX_WINDOWS = 200;
    /**
     * Windows that start more than 8 days after now are not stored.
     */
    private static final long AHEAD_MS = 8L * 24L * 60L * 60L * 1000L;
    /**
     * History entries older than 7 days are pruned on each append, and at most 300 are kept.
     */
    static final long HISTORY_MS = 7L * 24L * 60L * 60L * 1000L;
    static final int MAX_HISTORY = 300;
    static final int MAX_LEVELS = 5_000;
    static final int MAX_MESSAGE = 480;

    private AutoReplyConfig() {
    }

    static JSONObject normalize(
        JSONObject source, JSONObject previous, long now, TimeZone zone
    ) throws JSONException {
        JSONObject result = new JSONObject();
        result.put(
            "enabled",
            source.optBoolean(
                "enabled",
                false
            )
        );
        // Each busy entry must be an object whose start and end are epoch ms or ISO strings; a
        // window is kept only if it has positive length, has not ended and starts within 8 days.
        // With now at 0, [-5, 10] is kept and [10, 10] is dropped.
        JSONArray busy = new JSONArray();
        JSONArray raw = source.optJSONArray("busy");
        for (int i = 0; raw != null && i < raw.length(); i++) {
            JSONObject window = raw.optJSONObject(i);
            if (window == null) {
                throw new IllegalArgumentException(
                    "busy[" + i + "] is not an object"
                );
            }
            long start = instant(window.opt("start"), zone);
            long end = instant(window.opt("end"), zone);
            if (end > start && end > now
                    && start <= now + AHEAD_MS) {
                // Stops at 200 kept windows, and the entries after that are not checked at all, so
                // a malformed one there does not throw.
                if (busy.length() >= MAX_WINDOWS) {
                    break;
                }
                busy.put(
                    new JSONArray()
                        .put(start)
                        .put(end)
                );
            }
        }
        result.put("busy", busy);

        // A null or absent manualUntil means no manual silence. With a stored until of 5000 and
        // since of 1000, resending until 5000 at now 2000 keeps since at 1000, while sending 6000
        // sets since to 2000.
        long until = source.isNull("manualUntil")
            ? 0L : source.optLong("manualUntil", 0L);
        if (until > now) {
            long prior = previous == null
                ? 0L : previous.optLong("manualUntil", 0L);
            long since = previous == null
                ? 0L : previous.optLong("manualSince", 0L);
            /* Ponowne kliknięcie przy tej samej granicy zostawia kurs ciszy. */
            result.put("manualUntil", until)
                .put(
                    "manualSince",
                    prior == until && since > 0 ? since : now
                );
        } else {
            result.put("manualUntil", 0).put("manualSince", 0);
        }

        // The message is trimmed and cut to 480 UTF-16 chars.
        String message = source.optString("message", "").trim();
        result.put(
            "message",
            message.length() > MAX_MESSAGE
                ? message.substring(0, MAX_MESSAGE)
                : message
        );

        // Each level value must be one of LEVELS or the whole request fails, even for a key that
        // is then skipped; keys with no digits are skipped and storage stops at 5000 entries.
        JSONObject levels = new JSONObject();
        JSONObject rawLevels = source.optJSONObject("levels");
        if (rawLevels != null) {
            Iterator<String> keys = rawLevels.keys();
            while (keys.hasNext() && levels.length() < MAX_LEVELS) {
                String sender = keys.next();
                String level = rawLevels.optString(sender, "");
                if (!AutoReplyRule.LEVELS.contains(level)) {
                    throw new IllegalArgumentException(
                        "unknown level " + level
                    );
                }
                if (!AutoReplyRule.digits(sender).isEmpty()) {
                    levels.put(sender, level);
                }
            }
        }
        result.put("levels", levels);
        // defaultLevel falls back to "off" and must also be a known level.
        String fallback = source.optString(
            "defaultLevel",
            "off"
        );
        if (!AutoReplyRule.LEVELS.contains(fallback)) {
            throw new IllegalArgumentException(
                "unknown defaultLevel " + fallback
            );
        }
        result.put("defaultLevel", fallback);
        return result;
    }

    /**
     * Numbers are taken as epoch ms, with fractions truncated, and strings go to parseInstant,
     * where zone applies only if no offset is given; null or any other type throws.
     */
    private static long instant(Object value, TimeZone zone) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            return AutoReplyRule.parseInstant(
                (String) value,
                zone
            );
        }
        throw new IllegalArgumentException(
            "not an instant: " + value
        );
    }

    /**
     * Returns null for an absent or unparsable string; a non-numeric window bound throws
     * JSONException, which also gives null, while windows that are not two-element arrays are
     * skipped.
     */
    static AutoReplyRule.Config read(String raw) {
        if (raw == null) {
            return null;
        }
        try {
            JSONObject source = new JSONObject(raw);
            List<long[]> busy = new ArrayList<>();
            JSONArray windows = source.optJSONArray("busy");
            for (int i = 0; windows != null && i < windows.length(); i++) {
                JSONArray window = windows.optJSONArray(i);
                if (window != null && window.length() == 2) {
                    busy.add(
                        new long[]{
                            window.getLong(0),
                            window.getLong(1)
                        }
                    );
                }
            }
            Map<String, String> levels = new HashMap<>();
            JSONObject rawLevels = source.optJSONObject("levels");
            if (rawLevels != null) {
                Iterator<String> keys = rawLevels.keys();
                while (keys.hasNext()) {
                    String sender = keys.next();
                    // Level values are copied unchecked; AutoReplyRule.level turns an unknown one
                    // into "off".
                    levels.put(sender, rawLevels.optString(sender));
                }
            }
            return new AutoReplyRule.Config(
                source.optBoolean(
                    "enabled",
                    false
                ),
                busy,
                source.optLong(
                    "manualUntil",
                    0
                ),
                source.optLong(
                    "manualSince",
                    0
                ),
                source.optString(
                    "message",
                    ""
                ),
                levels,
                source.optString(
                    "defaultLevel",
                    "off"
                )
            );
        } catch (JSONException exception) {
            return null;
        }
    }

    /**
     * Entries that are not objects are skipped; a missing to becomes "" and a missing at becomes
     * 0.
     */
    static List<AutoReplyRule.Sent> sent(JSONArray history) {
        List<AutoReplyRule.Sent> result = new ArrayList<>();
        for (int i = 0; history != null && i < history.length(); i++) {
            JSONObject entry = history.optJSONObject(i);
            if (entry != null) {
                result.add(
                    new AutoReplyRule.Sent(
                        entry.optString("to"),
                        entry.optLong("at")
                    )
                );
            }
        }
        return result;
    }

    /**
     * Entries are kept when now minus at is under 7 days, which also keeps entries dated after
     * now. The new entry goes last, and only the last 300 remain, so 300 fresh entries plus a new
     * one drop the oldest.
     */
    static JSONArray add(
        JSONArray history,
        String to,
        long at,
        String body,
        String smsId,
        long now
    ) throws JSONException {
        JSONArray result = new JSONArray();
        List<JSONObject> entries = new ArrayList<>();
        for (int i = 0; history != null && i < history.length(); i++) {
            JSONObject old = history.optJSONObject(i);
            if (old != null && now - old.optLong("at") < HISTORY_MS) {
                entries.add(old);
            }
        }
        JSONObject entry = new JSONObject()
            .put("to", to)
            .put("at", at)
            .put("body", body);
        if (smsId != null) {
            entry.put("smsId", smsId);
        }
        entries.add(entry);
        for (int i = Math.max(0, entries.size() - MAX_HISTORY);
             i < entries.size(); i++) {
            result.put(entries.get(i));
        }
        return result;
    }

    /**
     * Returns the entries whose at is at or after the watermark; an entry without at counts as
     * time 0.
     */
    static JSONArray since(JSONArray history, long watermark) {
        JSONArray result = new JSONArray();
        for (int i = 0; history != null && i < history.length(); i++) {
            JSONObject entry = history.optJSONObject(i);
            if (entry != null && entry.optLong("at") >= watermark) {
                result.put(entry);
            }
        }
        return result;
    }
}
