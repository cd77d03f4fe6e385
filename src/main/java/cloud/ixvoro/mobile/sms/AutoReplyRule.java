/*
 * Decision logic for automatic SMS replies, using only plain Java types. decide runs a fixed
 * series of checks and returns either the first refusal reason or the busy period to quote in the
 * reply. Numbers are compared by their digits, and by their last nine digits when both have at
 * least nine. busyPeriod merges the windows that contain now, any chained overlapping windows and
 * the manual silence into one span, and parseInstant reads the ISO-style strings used for window
 * bounds.
 */
package cloud.ixvoro.mobile.sms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AutoReplyRule {
    /**
     * A sender gets at most one reply per busy period, and never twice within 2 hours.
     */
    public static final long QUIET_MS = 2L * 60L * 60L * 1000L;
    static final List<String> LEVELS = Arrays.asList(
        "off",
        "suggest",
        "assist",
        "auto"
    );
    /**
     * Matches a date, T or space, HH:mm, optional seconds with a 1-9 digit fraction, then an
     * optional Z, ±HH, ±HHMM or ±HH:MM.
     */
    private static final Pattern ISO = Pattern.compile(
        "(\\d{4})-(\\d{2})-(\\d{2})[T ]"
            + "(\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d{1,9}))?)?"
            + "\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?"
    );
    private static final int MATCH_DIGITS = 9;

    private AutoReplyRule() {
    }

    public static Decision decide(
            Config config, String sender, List<String> own,
            int participants, long now, List<Sent> history
    ) {
        // Checks run in a fixed order, and the first that fails gives the short reason code that
        // AutoReply logs.
        if (config == null || !config.enabled) {
            return Decision.no("off");
        }
        if (config.message == null
                || config.message.trim().isEmpty()) {
            return Decision.no("message");
        }
        if (!person(sender)) {
            return Decision.no("sender");
        }
        // Messages from any of the device's own numbers never get a reply.
        for (String number : own) {
            if (sameNumber(sender, number)) {
                return Decision.no("own");
            }
        }
        // Group threads with more than one recipient are refused.
        if (participants > 1) {
            return Decision.no("group");
        }
        if ("off".equals(level(config, sender))) {
            return Decision.no("level");
        }
        long[] blocker = busyPeriod(
            config,
            now
        );
        if (blocker == null) {
            return Decision.no("free");
        }
        // Previous replies are searched back to the earlier of the period start and now minus 2
        // hours. A period that began 30 minutes ago searches back 2 hours, so a reply sent 1 hour
        // ago in an earlier period still blocks.
        long quiet = Math.min(
            blocker[0],
            now - QUIET_MS
        );
        // Replies dated after now are ignored.
        for (Sent reply : history) {
            if (reply.at >= quiet
                    && reply.at <= now
                    && sameNumber(reply.to, sender)) {
                return Decision.no("already");
            }
        }
        return new Decision(
            true,
            null,
            blocker[0],
            blocker[1]
        );
    }

    /**
     * The last sameNumber match wins unless an exact digit match ends the loop; with several
     * suffix matches the result follows HashMap order, and an unknown value becomes "off".
     */
    static String level(Config config, String sender) {
        String found = null;
        for (Map.Entry<String, String> entry
                : config.levels.entrySet()) {
            if (!sameNumber(entry.getKey(), sender)) {
                continue;
            }
            found = entry.getValue();
            if (digits(entry.getKey()).equals(digits(sender))) {
                break;
            }
        }
        if (found == null) {
            found = config.defaultLevel;
        }
        return LEVELS.contains(found) ? found : "off";
    }

    /**
     * Starts from the windows that hold now (start at or before now, end after it), then keeps
     * pushing end through windows that begin at or before it and start through windows that end at
     * or after it, until nothing grows. With now 5 and windows [0,10], [8,15] and [15,30], end
     * grows from 10 to 15 to 30.
     */
    static long[] busyPeriod(Config config, long now) {
        long start = Long.MAX_VALUE;
        long end = Long.MIN_VALUE;
        for (long[] window : config.busy) {
            if (window[0] > now || now >= window[1]) {
                continue;
            }
            start = Math.min(start, window[0]);
            end = Math.max(end, window[1]);
        }
        boolean grew = true;
        while (grew && end != Long.MIN_VALUE) {
            grew = false;
            for (long[] window : config.busy) {
                if (window[0] > end || window[1] <= end) {
                    continue;
                }
                end = window[1];
                grew = true;
            }
            for (long[] window : config.busy) {
                if (window[1] < start || window[0] >= start) {
                    continue;
                }
                start = window[0];
                grew = true;
            }
        }
        // A manual silence counts from manualSince when that is positive and not in the future,
        // otherwise from now; it also works without windows, because start begins at
        // Long.MAX_VALUE.
        if (config.manualUntil > now) {
            long since = config.manualSince > 0
                    && config.manualSince <= now
                    ? config.manualSince
                    : now;
            start = Math.min(
                start,
                since
            );
            end = Math.max(
                end,
                config.manualUntil
            );
        }
        // No window holding now and no active manual silence means the user is free.
        if (end == Long.MIN_VALUE) {
            return null;
        }
        return new long[]{start, end};
    }

    /**
     * Accepts 8 to 15 digits with an optional leading plus and separators made of spaces, dots,
     * hyphens and parentheses; any letter rejects the sender. "+48 (12) 345-67-89" has 11 digits
     * and passes.
     */
    static boolean person(String sender) {
        if (sender == null) {
            return false;
        }
        String value = sender.trim();
        int digits = 0;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch >= '0' && ch <= '9') {
                digits++;
            } else if (ch != '+' || i != 0) {
                if (ch != ' ' && ch != '.' && ch != '-'
                        && ch != '(' && ch != ')') {
                    return false;
                }
            }
        }
        return digits >= 8 && digits <= 15;
    }

    /**
     * A null value gives an empty string.
     */
    static String digits(String value) {
        StringBuilder out = new StringBuilder();
        if (value != null) {
            for (int i = 0; i < value.length(); i++) {
                if (value.charAt(i) >= '0' && value.charAt(i) <= '9') {
                    out.append(value.charAt(i));
                }
            }
        }
        return out.toString();
    }

    /**
     * Numbers with no digits never match. Otherwise they match on equal digits or on equal last
     * nine digits, so "+48 123 456 789" matches "123456789", but "12345678" and "012345678" do
     * not, because one is shorter than nine.
     */
    static boolean sameNumber(String left, String right) {
        String a = digits(left);
        String b = digits(right);
        if (a.isEmpty() || b.isEmpty()) {
            return false;
        }
        if (a.equals(b)) {
            return true;
        }
        if (a.length() < MATCH_DIGITS
                || b.length() < MATCH_DIGITS) {
            return false;
        }
        return a.substring(a.length() - MATCH_DIGITS)
            .equals(b.substring(b.length() - MATCH_DIGITS));
    }

    /**
     * Replaces every {until} and trims, so a template of only the placeholder yields the time
     * alone.
     */
    static String render(String template, String until) {
        return template.replace("{until}", until).trim();
    }

    /**
     * Without an offset the fields are read in the given zone; with one they are read as UTC and
     * shifted. The strict calendar makes an invalid date such as April 31 throw when the time is
     * computed.
     */
    static long parseInstant(String raw, TimeZone zone) {
        Matcher match = ISO.matcher(raw == null ? "" : raw.trim());
        if (!match.matches()) {
            throw new IllegalArgumentException(
                "not an ISO instant: " + raw
            );
        }
        String offset = match.group(8);
        TimeZone fieldZone = offset == null
            ? zone : TimeZone.getTimeZone("UTC");
        Calendar calendar = new GregorianCalendar(fieldZone);
        calendar.setLenient(false);
        calendar.clear();
        calendar.set(
            Integer.parseInt(match.group(1)),
            Integer.parseInt(match.group(2)) - 1,
            Integer.parseInt(match.group(3)),
            Integer.parseInt(match.group(4)),
            Integer.parseInt(match.group(5)),
            match.group(6) == null
                ? 0 : Integer.parseInt(match.group(6))
        );
        String fraction = match.group(7);
        // The fraction is padded and cut to milliseconds: "5" gives 500 and "123456" gives 123.
        if (fraction != null) {
            int millis = Integer.parseInt(
                (fraction + "00").substring(0, 3)
            );
            calendar.set(
                Calendar.MILLISECOND,
                millis
            );
        }
        long instant = calendar.getTimeInMillis();
        if (offset == null || "Z".equals(offset)) {
            return instant;
        }
        // "+02:00" gives 120 minutes, and 7,200,000 ms are subtracted; "-0530" gives 330 minutes,
        // which are added.
        int sign = offset.charAt(0) == '-' ? -1 : 1;
        String hhmm = offset.substring(1).replace(":", "");
        int minutes = Integer.parseInt(hhmm.substring(0, 2)) * 60
            + (hhmm.length() > 2
               ? Integer.parseInt(hhmm.substring(2))
               : 0);
        return instant - sign * (long) minutes * 60_000L;
    }

    /** Minimalna wartość niesiona przez wysłaną wiadomość. */
    public static final class Sent {
        public final String to;
        public final long at;

        public Sent(String to, long at) {
            this.to = to;
            this.at = at;
        }
    }

    /**
     * A refusal carries only why; a reply carries the busy period bounds.
     */
    public static final class Decision {
        public final boolean reply;
        /** Powód odmowy; {@code null} gdy odpowiadamy. */
        public final String why;
        /**
         * Start of the merged busy period; until is its end, which AutoReply formats into the
         * message.
         */
        public final long since;
        public final long until;

        private Decision(
                boolean reply, String why, long since, long until
        ) {
            this.reply = reply;
            this.why = why;
            this.since = since;
            this.until = until;
        }

        static Decision no(String why) {
            return new Decision(
                false,
                why,
                0,
                0
            );
        }
    }

    public static final class Config {
        public final boolean enabled;
        /** Okresy zajętości posortowane po początku. */
        public final List<long[]> busy;
        public final long manualUntil;
        public final long manualSince;
        public final String message;
        public final Map<String, String> levels;
        public final String defaultLevel;

        public Config(
                boolean enabled, List<long[]> busy, long manualUntil,
                long manualSince, String message,
                Map<String, String> levels, String defaultLevel
        ) {
            this.enabled = enabled;
            // The busy list is copied before sorting, so the caller's list keeps its order; levels
            // is stored as given.
            List<long[]> sorted = new ArrayList<>(busy);
            Collections.sort(
                sorted,
                (left, right) -> Long.compare(left[0], right[0])
            );
            this.busy = Collections.unmodifiableList(sorted);
            this.manualUntil = manualUntil;
            this.manualSince = manualSince;
            this.message = message;
            this.levels = levels;
            this.defaultLevel = defaultLevel;
        }
    }
}
