/*
 * Turns a JSON notification feed into immutable Feed and Notice values, and decides each notice's
 * channel, link and notification ID without touching Android state. parse reads the items and
 * cleared arrays and passes each field through clip, safeUrl and time. As a result every Notice
 * holds trimmed, length-bounded strings, a level of high, low or normal, and either an accepted
 * HTTPS link or null. Notice.channel and channelOf map that level to one of three channel IDs.
 * notificationId and shown turn event IDs into the int and comma-separated forms used elsewhere.
 */
package cloud.ixvoro.mobile.notify;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Pure parsing and classification without Android framework state. */
public final class Notices {
    /**
     * Channel IDs; Notifier.channels creates a system channel under each of these before anything
     * is posted.
     */
    public static final String URGENT = "ixvoro-urgent";
    public static final String DEFAULT = "ixvoro-default";
    public static final String QUIET = "ixvoro-quiet";

    private Notices() {
    }

    /** Maps a notice level to the notification channel it is posted on. */
    public static String channelOf(String level) {
        // Any other level, including null and normal, falls back to the default channel.
        if ("high".equals(level)) return URGENT;
        if ("low".equals(level)) return QUIET;
        return DEFAULT;
    }

    /**
     * Throws JSONException only when the response itself is not a JSON object; bad fields inside
     * it are dropped or defaulted instead.
     */
    public static Feed parse(String response) throws JSONException {
        JSONObject root = new JSONObject(response);
        List<Notice> items = new ArrayList<>();

        // Titles and bodies are coerced rather than trusted, so malformed or oversized records
        // cannot crash notification setup.
        JSONArray source = root.optJSONArray("items");
        // Stops once 100 notices have been kept; skipped records do not count toward that cap, so
        // more than 100 array entries may be read.
        for (int i = 0; source != null && i < source.length() && items.size() < 100; i++) {
            JSONObject raw = source.optJSONObject(i);
            if (raw == null) continue;
            long id = raw.optLong("id", 0);
            // Records without a positive id are dropped, because notification IDs, extras lookups
            // and the read action all expect an event ID above zero.
            if (id <= 0) continue;
            String title = clip(raw.optString("title", ""), 200);
            if (title.isEmpty()) continue;
            String body = clip(raw.optString("body", ""), 500);
            String level = raw.optString("level", "normal");
            // After this line the level is only ever high, low or normal.
            if (!"high".equals(level) && !"low".equals(level)) level = "normal";
            items.add(new Notice(
                    id,
                    clip(raw.optString("app", ""), 32),
                    clip(raw.optString("kind", ""), 16),
                    title,
                    body,
                    safeUrl(raw.optString("url", null)),
                    level,
                    clip(raw.optString("group", ""), 240),
                    time(raw.optString("at", ""))));
        }

        List<Long> cleared = new ArrayList<>();
        JSONArray gone = root.optJSONArray("cleared");
        // Unlike the items loop, this cap counts array positions, so only the first 100 entries
        // are examined and non-positive ones are skipped.
        for (int i = 0; gone != null && i < gone.length() && i < 100; i++)
            if (gone.optLong(i, 0) > 0) cleared.add(gone.optLong(i));
        // A negative cursor is clamped to 0; a missing more flag counts as false.
        return new Feed(
                Math.max(0, root.optLong("cursor", 0)),
                items,
                cleared,
                root.optBoolean("more", false));
    }

    /** Only HTTPS URLs on first-party hosts are trusted by the local notification contract. */
    public static String safeUrl(String raw) {
        // Rejects the literal string null, as well as empty or over-500-character input, before
        // any parsing.
        if (raw == null || raw.isEmpty() || raw.length() > 500 || "null".equals(raw)) return null;
        try {
            URI uri = new URI(raw); // Strict parsing rejects malformed and control-bearing input.
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            // Requires the https scheme, no user info, and either no port or port 443; relative
            // URIs have no scheme and so return null.
            if (!"https".equals(uri.getScheme()) || uri.getUserInfo() != null
                    || uri.getPort() != -1 && uri.getPort() != 443) return null;
            // Only hosts matching this check pass; the raw string is returned as received, not a
            // re-encoded form.
            if (host.endsWith(".service.example") || host.equals("service-eu.example")) return raw;
        } catch (Exception ignored) {
            // Invalid URLs are silently dropped rather than opened or encoded.
        }
        return null;
    }

    /** Comma-separated list of at most 50 of the given IDs. */
    public static String shown(List<Long> ids) {
        StringBuilder result = new StringBuilder();
        // Stops after 50 IDs; an empty list yields an empty string.
        for (int i = 0; i < ids.size() && i < 50; i++) {
            if (i > 0) result.append(',');
            result.append(ids.get(i));
        }
        return result.toString();
    }

    /** Folds a long event ID into the int range of notification IDs. */
    public static int notificationId(long eventId) {
        // For positive IDs the result lies between 0 and 2147483646; for example, 2147483648 maps
        // to 1.
        return (int) (eventId % 2147483647L);
    }

    /**
     * Trims before measuring, so the limit counts only the trimmed text; null becomes empty, which
     * lets parse drop records that have no title.
     */
    static String clip(String value, int max) {
        if (value == null) return "";
        value = value.trim();
        return value.length() > max ? value.substring(0, max) : value;
    }

    /**
     * Returns 0 for null, for input shorter than 19 characters, or for anything that fails to
     * parse; Notifier then shows the current time instead.
     */
    static long time(String value) {
        // Parse the wall-clock prefix as UTC and apply only the explicit offset.
        if (value == null || value.length() < 19) return 0;
        try {
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            // A space separator is accepted by rewriting it to T; anything between the
            // 19-character prefix and a trailing offset, such as fractional seconds, is ignored.
            long utc = parser.parse(value.substring(0, 19).replace(' ', 'T')).getTime();
            // A trailing +02:00 gives 120 minutes, so 7,200,000 ms are subtracted from the
            // wall-clock value; a trailing Z or no offset leaves the value as UTC.
            Matcher offset = Pattern.compile("([+-])(\\d\\d):(\\d\\d)$").matcher(value);
            if (!offset.find()) return utc;
            long minutes = Integer.parseInt(offset.group(2)) * 60L
                    + Integer.parseInt(offset.group(3));
            if (!"+".equals(offset.group(1))) minutes = -minutes;
            return utc - minutes * 60000L;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Result of one parse: the clamped cursor, at most 100 notices, the positive cleared IDs, and
     * the more flag.
     */
    public static final class Feed {
        public final long cursor;
        public final List<Notice> items;
        public final List<Long> cleared;
        public final boolean more;

        Feed(long cursor, List<Notice> items, List<Long> cleared, boolean more) {
            this.cursor = cursor;
            this.items = items;
            this.cleared = cleared;
            this.more = more;
        }
    }

    /**
     * Holds the already bounded fields of one feed record; at is epoch milliseconds, or 0 when
     * unknown.
     */
    public static final class Notice {
        public final long id;
        public final String app;
        public final String kind;
        public final String title;
        public final String body;
        public final String url;
        public final String level;
        public final String group;
        public final long at;

        Notice(long id, String app, String kind, String title, String body,
               String url, String level, String group, long at) {
            this.id = id;
            this.app = app;
            this.kind = kind;
            this.title = title;
            this.body = body;
            this.url = url;
            this.level = level;
            this.group = group;
            this.at = at;
        }

        public String channel() {
            return channelOf(level);
        }
    }
}
