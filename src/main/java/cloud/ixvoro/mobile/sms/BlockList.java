package cloud.ixvoro.mobile.sms;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/** Android block-list numbers and the rules for comparing spellings. */
final class BlockList {
    /** Longest stored line. */
    static final int MAX_LENGTH = 64;

    private BlockList() {
    }

    /** Return a visible stored line, or null when it is not safe to store. */
    static String clean(String value) {
        if (value == null) {
            return null;
        }
        String line = value.trim();
        // Length is checked after trimming, so surrounding spaces do not count toward the
        // 64-character limit.
        if (line.isEmpty() || line.length() > MAX_LENGTH) {
            return null;
        }
        boolean readable = false;
        for (int i = 0; i < line.length(); i++) {
            char letter = line.charAt(i);
            // A single control character, such as a newline or tab, rejects the whole line rather
            // than being stripped.
            if (Character.isISOControl(letter)) {
                return null;
            }
            // At least one letter or digit is required, so a line like "+--" is refused.
            readable |= Character.isLetterOrDigit(letter);
        }
        return readable ? line : null;
    }

    /** Reduce a typed phone number to its digits and an optional leading plus; other text is kept. */
    static String stored(String value) {
        return isNumber(value) ? dialable(value) : value;
    }

    /** Return whether two user-facing spellings name the same line. */
    static boolean same(String left, String right) {
        if (left == null || right == null) {
            return false;
        }
        left = left.trim();
        right = right.trim();
        if (left.isEmpty() || right.isEmpty()) {
            return false;
        }
        if (isNumber(left) && isNumber(right)) {
            return dialable(left).equals(dialable(right));
        }
        return left.equalsIgnoreCase(right);
    }

    private static boolean isNumber(String value) {
        // Needs only number punctuation plus at least one digit: "(555) 123-4567" qualifies, while
        // "+" alone or "ext 5" does not.
        return value.matches("[+0-9 .\\-()/]+") && value.matches(".*[0-9].*");
    }

    private static String dialable(String value) {
        // The plus survives only as the very first character: "+1 (555) 12" becomes "+155512".
        String digits = value.replaceAll("[^0-9]", "");
        return (value.startsWith("+") ? "+" : "") + digits;
    }

    /** Build Android-canonical numbers from blocked-number rows; fall back to original. */
    static List<String> numbers(List<String[]> rows) {
        LinkedHashSet<String> numbers = new LinkedHashSet<>();
        for (String[] row : rows) {
            // The E.164 column wins over the original spelling, rows blank in both are skipped,
            // and the set keeps the first occurrence in row order.
            String canonical = row.length > 1 && row[1] != null ? row[1].trim() : "";
            String original = row.length > 0 && row[0] != null ? row[0].trim() : "";
            String number = canonical.isEmpty() ? original : canonical;
            if (!number.isEmpty()) {
                numbers.add(number);
            }
        }
        return new ArrayList<>(numbers);
    }
}
