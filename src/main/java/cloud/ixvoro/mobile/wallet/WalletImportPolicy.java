/*
 * Decides which shared files count as wallet imports and what they are called: type picks a MIME
 * type from the declared type, then the file extension, then image types, and name cuts a raw
 * display name down to a short last path segment with a type-based fallback.
 */
package cloud.ixvoro.mobile.wallet;

import java.util.Locale;

/**
 * Limits and type/name rules for wallet files handed over by Android.
 */
public final class WalletImportPolicy {

    public static final int MAX_FILES = 20;
    /**
     * 12 MiB, that is 12,582,912 bytes.
     */
    public static final long MAX_BYTES = 12L * 1024L * 1024L;

    private WalletImportPolicy() {
    }

    /** MIME accepted from Android; pkpass files are also recognised by their extension. */
    public static String type(String declared, String name) {
        String t = declared == null ? "" : declared.toLowerCase(Locale.ROOT).trim();
        String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
        if (t.equals("application/vnd.apple.pkpass")
                || t.equals("application/vnd.apple.pkpasses")) {
            return t;
        }
        if (lower.endsWith(".pkpass")) {
            return "application/vnd.apple.pkpass";
        }
        if (lower.endsWith(".pkpasses")) {
            return "application/vnd.apple.pkpasses";
        }
        // Bare "image/" fails the length check, and SVG is refused, so both give null.
        return t.startsWith("image/") && t.length() > 6 && !t.equals("image/svg+xml")
                ? t : null;
    }

    public static String name(String raw, String type) {
        String value = raw == null ? "" : raw;
        // Both separator styles count, so "a\b/c.png" becomes "c.png".
        int slash = Math.max(value.lastIndexOf('/'), value.lastIndexOf('\\'));
        if (slash >= 0) {
            value = value.substring(slash + 1);
        }
        value = value.replaceAll("[\\p{Cntrl}]", "").trim();
        if (value.length() > 120) {
            // Keeps the last 120 characters so the extension survives.
            value = value.substring(value.length() - 120);
        }
        if (!value.isEmpty()) {
            return value;
        }
        // Reached only for an empty name, and type must then be non-null.
        if (type.equals("application/vnd.apple.pkpass")) {
            return "pass.pkpass";
        }
        if (type.equals("application/vnd.apple.pkpasses")) {
            return "passes.pkpasses";
        }
        return "image";
    }
}
