package cloud.ixvoro.mobile.sms;

import android.provider.Telephony;

import java.util.Arrays;

/** Aggregates per-part SMS terminal states for the send bubble. */
final class SmsDelivery {
    /** Persisted when no delivery report has arrived yet. */
    static final int NONE = -1;
    /** Persisted when every part is accepted terminally. */
    static final int COMPLETE = 0;
    /** Shown when any part is permanently failed. */
    static final int FAILED = 64;
    /** Shown for no report, temporary failure, or carrier-accepted-only state. */
    static final int PENDING = 32;

    /** How long delivery reports are tracked: 14 days. */
    static final long KEEP_MS = 14L * 24L * 60L * 60L * 1000L;

    private SmsDelivery() {
    }

    /** Map Android/3GPP status bytes; for 3GPP2 the top byte of the status decides. */
    static int classify(int status, String format) {
        if ("3gpp2".equals(format)) {
            // The 3GPP2 category is the top byte: 0 completes, 3 fails, and anything else stays
            // pending. For example, 0x03000000 gives FAILED.
            int category = (status >>> 24) & 0xff;
            if (category == 0) {
                return COMPLETE;
            }
            return category == 3 ? FAILED : PENDING;
        }
        // A negative status, such as NONE, means no report yet.
        if (status < 0) {
            return PENDING;
        }
        // Below 0x20 is complete, 0x20 to 0x3F is a temporary failure, and 0x40 and above is
        // permanent. For example, 0x41 gives FAILED.
        if (status < 0x20) {
            return COMPLETE;
        }
        return status < 0x40 ? PENDING : FAILED;
    }

    /** Permanent failure wins, otherwise every accepted part completes, then pending. */
    static int aggregate(int[] parts) {
        // An empty array never counts as complete, and any NONE or PENDING part blocks completion.
        boolean complete = parts.length > 0;
        for (int part : parts) {
            if (part == FAILED) {
                return FAILED;
            }
            if (part != COMPLETE) {
                complete = false;
            }
        }
        return complete ? COMPLETE : PENDING;
    }

    /** Return whether every part has reached a terminal state. */
    static boolean done(int[] parts) {
        // Unlike aggregate, an empty array counts as done.
        for (int part : parts) {
            if (!isFinal(part)) {
                return false;
            }
        }
        return true;
    }

    /** Encode send time and status bytes in one pending-action string. */
    static String encode(long sentAt, int[] statuses) {
        // For example, encode(5000, {0, 32}) gives "5000|0,32".
        StringBuilder encoded = new StringBuilder().append(sentAt).append('|');
        for (int i = 0; i < statuses.length; i++) {
            encoded.append(i > 0 ? "," : "").append(statuses[i]);
        }
        return encoded.toString();
    }

    /** Decode exactly partCount statuses; malformed or absent history is pending. */
    static int[] decode(String encoded, int partCount) {
        // At least one slot is always returned, and every slot starts as NONE.
        int count = Math.max(partCount, 1);
        int[] statuses = new int[count];
        Arrays.fill(statuses, NONE);
        int split = encoded == null ? -1 : encoded.indexOf('|');
        if (split < 0) {
            return statuses;
        }
        // The -1 limit keeps trailing empty fields, so "5000|0," has two parts and the empty one
        // decodes as NONE.
        String[] parts = encoded.substring(split + 1).split(",", -1);
        // A part-count mismatch discards the whole history rather than misaligning statuses.
        if (parts.length != count) {
            return statuses;
        }
        for (int i = 0; i < parts.length; i++) {
            try {
                statuses[i] = Integer.parseInt(parts[i].trim());
            } catch (NumberFormatException e) {
                statuses[i] = NONE;
            }
        }
        return statuses;
    }

    /** Recover the send time that owns the delivery receipt window. */
    static long sentAt(String encoded) {
        int split = encoded == null ? -1 : encoded.indexOf('|');
        // A missing separator or an empty time before it both give 0.
        if (split <= 0) {
            return 0;
        }
        try {
            return Long.parseLong(encoded.substring(0, split));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Map a local phone provider row to the web chat's stable status vocabulary. */
    static String phoneStatus(int boxType, int delivery) {
        switch (boxType) {
            case Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX:
                return "received";
            case Telephony.TextBasedSmsColumns.MESSAGE_TYPE_FAILED:
                return "failed";
            case Telephony.TextBasedSmsColumns.MESSAGE_TYPE_SENT:
                // Only delivery values 0 to 31 read as delivered. NONE, PENDING and FAILED all
                // show as "sent".
                return delivery >= COMPLETE && delivery < PENDING ? "delivered" : "sent";
            default:
                return "sending";
        }
    }

    /** Return whether the sent-to-delivered transition can happen only once. */
    static boolean isFinal(int status) {
        return status == COMPLETE || status == FAILED;
    }
}
