package cloud.ixvoro.mobile.store;

import android.content.pm.PackageInstaller;

import java.net.URI;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * Input checks for the in-shell installer. The store runs inside the
 * WebView, so everything it passes over the bridge is validated here before
 * it reaches the installer or the PackageManager.
 */
final class StorePolicy {

    /** Largest accepted download size (2 GiB). */
    static final long MAX_SIZE = 2048L * 1024 * 1024;

    /** Store apps this shell can hand off to: key and package name. */
    static final String[][] STORES = {
            {"app-lounge", "foundation.e.apps"},
            {"aurora", "com.aurora.store"},
            {"fdroid", "org.fdroid.fdroid"},
            {"fdroid", "org.fdroid.basic"},
    };

    private StorePolicy() {}

    /** The package of the known store with the given key that is installed, or null. */
    static String storePackage(String key, Predicate<String> installed) {
        // Keys can repeat in STORES, so the first matching entry that is installed wins.
        for (String[] store : STORES) {
            if (store[0].equals(key) && installed.test(store[1])) {
                return store[1];
            }
        }
        return null;
    }

    /**
     * Only HTTPS download sources on f-droid.org or a subdomain of
     * ixvoro.cloud, without user info and on the default port.
     */
    static boolean allowedUrl(String url) {
        // Null and overlong strings are refused before any parsing.
        if (url == null || url.length() > 2000) {
            return false;
        }
        try {
            URI uri = new URI(url);
            String host = uri.getHost();
            if (!"https".equals(uri.getScheme()) || host == null || uri.getUserInfo() != null) {
                return false;
            }
            // Only the default HTTPS port is accepted.
            if (uri.getPort() != -1 && uri.getPort() != 443) {
                return false;
            }
            host = host.toLowerCase(Locale.ROOT);
            // Only f-droid.org itself matches, not its subdomains. The leading dot admits
            // "dl.ixvoro.cloud" but not "xeurathos.cloud" or bare "ixvoro.cloud".
            return host.equals("f-droid.org") || host.endsWith(".ixvoro.cloud");
        } catch (Exception e) {
            return false;
        }
    }

    /** A full SHA-256 in hex. */
    static boolean validSha256(String sha256) {
        // matches tests the whole string, and either case is accepted.
        return sha256 != null && sha256.matches("[0-9a-fA-F]{64}");
    }

    /** A reverse-DNS application id of at most 200 characters. */
    static boolean validPackage(String id) {
        // At least two segments, each starting with a letter: "com.example" passes, while
        // "example" and "com.1x" fail.
        return id != null && id.length() <= 200 && id.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+");
    }

    /** A platform install failure status as one short word. */
    static String failure(int status) {
        switch (status) {
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
                return "blocked";
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                return "aborted";
            case PackageInstaller.STATUS_FAILURE_INVALID:
                return "invalid";
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                return "conflict";
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                return "storage";
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                // The app is not built for this device.
                return "incompatible";
            default:
                // Any other status, including codes added later, maps to "failed".
                return "failed";
        }
    }

    /** Lowercase hex of a digest. */
    static String hex(byte[] digest) {
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // Formatter adds 256 to a negative byte, so (byte) 0xFF prints "ff" and 0x0A prints
            // "0a". A 32-byte SHA-256 gives 64 characters.
            sb.append(String.format(Locale.ROOT, "%02x", b));
        }
        return sb.toString();
    }
}
