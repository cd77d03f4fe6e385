package cloud.ixvoro.mobile.wallet;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Wallet files handed over by Android (Share sheet / "Open with"). They are
 * staged here until the page takes them.
 *
 * <p>Reading the content:// URIs runs on a background executor, off the
 * calling thread.
 */
public final class WalletImports {

    /** One file, already base64-encoded. */
    static final class File {
        final String name;
        final String type;
        final String data; // base64

        File(String name, String type, String data) {
            this.name = name;
            this.type = type;
            this.data = data;
        }
    }

    /** Pending files plus how many entries were skipped (over the cap or unreadable). */
    static final class Batch {
        final List<File> files;
        final int skipped;

        Batch(List<File> files, int skipped) {
            this.files = files;
            this.skipped = skipped;
        }
    }

    /** Called after newly read files have been staged. */
    interface Listener {
        void arrived();
    }

    /**
     * A single thread stages batches from successive intents in arrival order, which keeps pending
     * oldest first.
     */
    private static final ExecutorService READER = Executors.newSingleThreadExecutor();
    private static final List<File> pending = new ArrayList<>();
    private static int skipped;
    private static Listener listener;

    private WalletImports() {
    }

    /**
     * Reads the intent's files asynchronously and stages them; the listener
     * is notified when done. Returns false when the intent carries nothing
     * importable.
     */
    public static boolean accept(Context context, Intent intent) {
        // The intent is parsed on the calling thread; only the URI list and type are handed to the
        // executor.
        List<Uri> uris = uris(intent, context.getPackageName() + ".fileprovider");
        if (uris.isEmpty()) return false;
        String intentType = intent.getType();
        ContentResolver resolver = context.getApplicationContext().getContentResolver();
        READER.execute(() -> {
            List<File> read = new ArrayList<>();
            // Over-cap and unreadable URIs are counted as skipped.
            int extra = Math.max(0, uris.size() - WalletImportPolicy.MAX_FILES);
            // At most MAX_FILES (20) are read; e.g. 25 URIs read 20 and start with 5 skipped.
            for (Uri uri : uris.subList(0, Math.min(uris.size(), WalletImportPolicy.MAX_FILES))) {
                File file = read(resolver, uri, intentType);
                if (file == null) extra++;
                else read.add(file);
            }
            // The listener is captured under the lock but called outside it, so the callback never
            // runs while the lock is held.
            Listener notify;
            synchronized (WalletImports.class) {
                pending.addAll(read);
                skipped += extra;
                notify = listener;
            }
            if (notify != null) notify.arrived();
        });
        return true;
    }

    /** The pending files, oldest first. Clears the buffer. */
    static synchronized Batch take() {
        // Copies the list so the batch is unaffected by later staging; files and skipped are reset
        // together under one lock so they stay consistent.
        Batch batch = new Batch(new ArrayList<>(pending), skipped);
        pending.clear();
        skipped = 0;
        return batch;
    }

    /**
     * True also when only skipped entries are pending, so the page still learns of failed files.
     */
    static synchronized boolean waiting() {
        return !pending.isEmpty() || skipped > 0;
    }

    /** Replaces the single listener; null removes it. */
    static synchronized void listen(Listener l) {
        listener = l;
    }

    /**
     * File URIs the intent carries (VIEW, SEND, SEND_MULTIPLE). Only content://
     * URIs are kept, and URIs of the app's own file provider are dropped so its
     * internal files cannot be re-imported.
     */
    private static List<Uri> uris(Intent intent, String ownAuthority) {
        List<Uri> uris = new ArrayList<>();
        String action = intent == null ? null : intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri data = intent.getData();
            if (data != null && ContentResolver.SCHEME_CONTENT.equals(data.getScheme())) {
                uris.add(data);
            }
        } else if (Intent.ACTION_SEND.equals(action)) {
            // API 33 added the typed overload; the untyped one is deprecated from then on.
            Uri stream = Build.VERSION.SDK_INT >= 33
                    ? intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)
                    : intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (stream != null) uris.add(stream);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            List<Uri> streams = Build.VERSION.SDK_INT >= 33
                    ? intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class)
                    : intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (streams != null) {
                for (Uri uri : streams) {
                    if (uri != null) uris.add(uri);
                }
            }
        }
        // Applied to every action, so SEND streams get the same scheme and authority filter as
        // VIEW data.
        uris.removeIf(uri -> !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                || ownAuthority.equals(uri.getAuthority()));
        return uris;
    }

    /** Reads one URI; null for anything that is not an accepted wallet file or exceeds the size cap. */
    private static File read(ContentResolver resolver, Uri uri, String intentType) {
        String name = null;
        // -1 means the size is unknown; it passes the pre-check and the cap is then enforced while
        // reading.
        long size = -1;
        try (Cursor cursor = resolver.query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (nameColumn >= 0 && !cursor.isNull(nameColumn)) name = cursor.getString(nameColumn);
                if (sizeColumn >= 0 && !cursor.isNull(sizeColumn)) size = cursor.getLong(sizeColumn);
            }
        } catch (Exception e) {
            // Metadata is optional; fall back to the declared type and no name.
        }

        String type;
        try {
            type = resolver.getType(uri);
        } catch (Exception e) {
            type = null;
        }
        // The resolver's type takes precedence over the intent's.
        String effectiveType = WalletImportPolicy.type(type != null ? type : intentType, name);
        if (effectiveType == null || size > WalletImportPolicy.MAX_BYTES) return null;
        try (InputStream stream = resolver.openInputStream(uri)) {
            if (stream == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1 << 16];
            int read;
            // The cap is checked after each write, so memory can briefly exceed it by up to one 64
            // KiB buffer.
            while ((read = stream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                // Undeclared sizes must not let a single file grow past the cap in memory.
                if (out.size() > WalletImportPolicy.MAX_BYTES) return null;
            }
            // NO_WRAP yields a single line; the string is about 4/3 of the bytes, e.g. a 12 MiB
            // file becomes 16 MiB of base64.
            return new File(WalletImportPolicy.name(name, effectiveType), effectiveType,
                    Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
        } catch (Exception e) {
            // The caller counts this as skipped instead of failing the whole batch.
            Log.w("IxvoroWallet", "file not readable", e);
            return null;
        }
    }
}
