/*
 * Decides which server-offered updates apply and how, with no Android or network calls. plan
 * filters updates against installed versions through installable and splits them into silent and
 * manual lists, putting the app's own update last. key and titles build the deduplication key and
 * the short text used in notifications.
 */
package cloud.ixvoro.mobile.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Update policy free of Android and network calls. */
final class StoreUpdatesPolicy {
    private StoreUpdatesPolicy() {}

    /** Lowest SDK at which updates are attempted silently. */
    static final int SILENT_SDK = 31;

    static final class Update {
        final String pkg, title, action, url, sha256; final long size, versionCode;
        final boolean update;
        Update(String packageName, String title, boolean update, String action, String url,
               String sha256, long size, long versionCode) {
            // An empty or null title falls back to the package name, so notification text always
            // shows a name.
            this.pkg = packageName; this.title = title == null || title.isEmpty() ? packageName : title;
            this.update = update; this.action = action; this.url = url; this.sha256 = sha256;
            this.size = size; this.versionCode = versionCode;
        }
    }

    static final class Local {
        final long versionCode; final String installer;
        /**
         * versionCode is the installed version code that an update must exceed.
         */
        Local(long versionCode, String installer) { this.versionCode = versionCode; this.installer = installer; }
    }

    /**
     * Both lists are mutable; StoreUpdates moves silent entries into manual when installs cannot
     * be requested.
     */
    static final class Plan {
        final List<Update> silent = new ArrayList<>(), manual = new ArrayList<>();
    }

    /**
     * Silent handling needs sdk at least SILENT_SDK and either the app's own package or an
     * installed app whose recorded installer is this app. installable has already rejected a null
     * old. The own update is appended after all others; if several appear, the last one wins.
     */
    static Plan plan(List<Update> updates, Map<String, Local> local, String selfPackage, int sdk) {
        Plan plan = new Plan(); Update self = null;
        for (Update update : updates) {
            Local old = local.get(update.pkg);
            if (!installable(update, old)) continue;
            boolean silentCapable = sdk >= SILENT_SDK
                    && (update.pkg.equals(selfPackage) || selfPackage.equals(old.installer));
            if (silentCapable) {
                if (update.pkg.equals(selfPackage)) self = update; else plan.silent.add(update);
            } else plan.manual.add(update);
        }
        if (self != null) plan.silent.add(self);
        return plan;
    }

    /**
     * Requires the package to be installed. A version code of 0 or less skips the version check.
     * Size may reach StorePolicy.MAX_SIZE = 2,147,483,648 bytes.
     */
    static boolean installable(Update update, Local local) {
        // Example: installed code 40 accepts 41 and rejects 40, while an offered code of 0 passes
        // regardless.
        return update != null && local != null && update.update && "install".equals(update.action)
                && StorePolicy.validPackage(update.pkg) && StorePolicy.allowedUrl(update.url)
                && StorePolicy.validSha256(update.sha256) && update.size >= 0 && update.size <= StorePolicy.MAX_SIZE
                && (update.versionCode <= 0 || update.versionCode > local.versionCode);
    }

    /**
     * Sorting makes the key independent of server order: b:2 and a:5 give "a:5,b:2" either way.
     */
    static String key(List<Update> updates) {
        List<String> keys = new ArrayList<>();
        for (Update update : updates) keys.add(update.pkg + ":" + update.versionCode);
        Collections.sort(keys); return String.join(",", keys);
    }

    /**
     * With six names and max 4, the first four are joined and then extraTemplate is formatted with
     * 2. The template is expected to contain a single integer placeholder.
     */
    static String titles(List<String> names, int max, String extraTemplate) {
        if (names.size() <= max) return String.join(", ", names);
        return String.join(", ", names.subList(0, max)) + " "
                + String.format(extraTemplate, names.size() - max);
    }
}
