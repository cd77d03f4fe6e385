/*
 * Reads and writes the Android SMS/MMS content providers and returns JSObject/JSArray results for
 * Capacitor. Thread lists come from the conversations view joined in memory with canonical
 * addresses, unread counts and the SIM used per thread. Message pages merge SMS and MMS rows and
 * sort them by date. The write helpers insert received, outgoing and MMS rows, and later calls
 * change their type, box or status through the returned Uri. Every read that shows names creates
 * its own Contacts instance, so a name lookup is cached only for the length of that call.
 */
package cloud.ixvoro.mobile.sms;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Acces au content provider SMS/MMS : lecture des fils et des messages, ecritures lors
 * de l'envoi et de la reception. Les noms de contacts sont mis en cache par numero.
 */
final class SmsStore {

    /**
     * With simple=true each row carries recipient_ids as space-separated ids into ADDRESSES, plus
     * the snippet and counts that threads and recipients read.
     */
    static final Uri CONVERSATIONS = Uri.parse("content://mms-sms/conversations?simple=true");
    /**
     * Maps a canonical _id to its address; threads loads the whole table once, while recipients
     * queries it one id at a time.
     */
    static final Uri ADDRESSES = Uri.parse("content://mms-sms/canonical-addresses");
    static final Uri MMS_PARTS = Uri.parse("content://mms/part");

    // Cote maximale des images recompressees avant transport base64.
    private static final int MAX_IMAGE = 1600;

    // Types PDU MMS (dimension x-mms-message-type).
    static final int MMS_SEND_REQ = 0x80;
    /**
     * messages compares the MMS message type column against this value to mark a row as not yet
     * downloaded.
     */
    static final int MMS_NOTIFICATION = 0x82;
    /**
     * hasMms uses this value so that only a retrieved message, not a notification, counts as a
     * duplicate by transaction id.
     */
    static final int MMS_RETRIEVE_CONF = 0x84;
    // Champs d'en-tete utiles a l'ecriture.
    static final int MMS_FROM = 0x89;
    /**
     * MMS_TO and MMS_CC are written to the addr table's type column, so MMS_CC sharing its value
     * with MMS_NOTIFICATION does not clash.
     */
    static final int MMS_TO = 0x97;
    static final int MMS_CC = 0x82;

    /**
     * Only static members; no instances.
     */
    private SmsStore() {}

    /** Vrai si l'application est l'application de SMS par defaut (lecture et ecriture). */
    static boolean isDefault(Context ctx) {
        // On API 29+ the RoleManager answer is used when the SMS role exists; otherwise, and on
        // older APIs, the package name is compared with the default SMS package.
        if (Build.VERSION.SDK_INT >= 29) {
            RoleManager rm = ctx.getSystemService(RoleManager.class);
            if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_SMS)) return rm.isRoleHeld(RoleManager.ROLE_SMS);
        }
        return ctx.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(ctx));
    }

    /** Vrai si l'app est l'app de SMS par defaut et dispose de READ_SMS. */
    static boolean canRead(Context ctx) {
        // The && short-circuits, so the permission is checked only when the app holds the default
        // role.
        return isDefault(ctx) && ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_SMS)
            == PackageManager.PERMISSION_GRANTED;
    }

    // --- Lecture : fils ---

    static JSArray threads(Context ctx) {
        // Builds the thread list in passes: the address map, unread counts, then SIM sets, each
        // keyed by thread id. A final query over conversations, newest first, reads those maps, so
        // no per-thread query is needed except the contact lookup.
        ContentResolver cr = ctx.getContentResolver();
        Map<Long, String> addresses = new HashMap<>();
        // A null cursor leaves the map empty, and every thread then comes out with empty addresses
        // and names.
        try (Cursor c = cr.query(ADDRESSES, null, null, null, null)) {
            // The null guard keeps getColumnIndexOrThrow from being called on a null cursor.
            int idCol = c == null ? -1 : c.getColumnIndexOrThrow("_id");
            int addrCol = c == null ? -1 : c.getColumnIndexOrThrow("address");
            while (c != null && c.moveToNext()) addresses.put(c.getLong(idCol), c.getString(addrCol));
        }
        Map<Long, Integer> unread = new HashMap<>();
        // SMS and MMS counts go into the same map and add up: 2 unread SMS and 1 unread MMS in
        // thread 7 give unread 3.
        countUnread(cr, Telephony.Sms.CONTENT_URI, Telephony.Sms.READ + "=0 AND " + Telephony.Sms.TYPE + "="
            + Telephony.Sms.MESSAGE_TYPE_INBOX, unread);
        countUnread(cr, Telephony.Mms.CONTENT_URI, Telephony.Mms.READ + "=0 AND " + Telephony.Mms.MESSAGE_BOX + "="
            + Telephony.Mms.MESSAGE_BOX_INBOX, unread);

        Map<Long, Set<Integer>> simsByThread = new HashMap<>();
        Map<Long, long[]> latestByThread = new HashMap<>();
        // SMS dates are already milliseconds (factor 1) and MMS dates are seconds (factor 1000),
        // so the latest-SIM choice compares both tables in one unit.
        collectSims(cr, Telephony.Sms.CONTENT_URI, 1, simsByThread, latestByThread);
        collectSims(cr, Telephony.Mms.CONTENT_URI, 1000, simsByThread, latestByThread);

        Contacts contacts = new Contacts(ctx);
        JSArray out = new JSArray();
        String[] proj = {"_id", "date", "recipient_ids", "snippet", "snippet_cs", "has_attachment",
            "message_count"};
        // Columns are read by index below, so this order is binding: 0 _id, 1 date, 2
        // recipient_ids, 3 snippet, 4 snippet_cs, 5 has_attachment, 6 message_count.
        try (Cursor c = cr.query(CONVERSATIONS, proj, null, null, "date DESC")) {
            while (c != null && c.moveToNext()) {
                // Threads with no messages are left out of the list.
                if (c.getInt(6) == 0) continue;
                long id = c.getLong(0);
                JSArray addrs = new JSArray();
                JSArray names = new JSArray();
                String rids = c.getString(2);
                if (rids != null) {
                    // The split is on runs of spaces after trimming: "12  15" gives "12" and "15".
                    // A non-numeric id becomes -1 through parseLong, and an id with no address is
                    // skipped.
                    for (String rid : rids.trim().split(" +")) {
                        String addr = rid.isEmpty() ? null : addresses.get(parseLong(rid));
                        if (addr == null) continue;
                        addrs.put(addr);
                        // names stays parallel to addrs index by index; JSONObject.NULL fills the
                        // slot when no contact is found.
                        names.put(orNull(contacts.name(addr)));
                    }
                }
                JSObject o = new JSObject();
                o.put("id", String.valueOf(id));
                o.put("addresses", addrs);
                o.put("names", names);
                // The snippet is decoded with the charset the conversation row reports.
                o.put("snippet", snippet(c.getString(3), c.getInt(4)));
                o.put("date", c.getLong(1));
                // Threads with no unread row get 0.
                o.put("unread", unread.containsKey(id) ? unread.get(id) : 0);
                o.put("attachment", c.getInt(5) != 0);
                // Carte SIM : la derniere utilisee en premier, puis les autres cartes du fil.
                JSArray sims = new JSArray();
                long[] latest = latestByThread.get(id);
                // latest[1] holds the sub id widened to long, so it is cast back; that SIM goes
                // first.
                if (latest != null) sims.put((int) latest[1]);
                Set<Integer> all = simsByThread.get(id);
                if (all != null)
                    for (Integer sim : all) if (latest == null || sim != latest[1]) sims.put(sim);
                o.put("sims", sims);
                out.put(o);
            }
        }
        return out;
    }

    private static void countUnread(ContentResolver cr, Uri uri, String sel, Map<Long, Integer> into) {
        // The MMS table has a thread_id column of the same name, so the SMS constant serves both
        // URIs.
        try (Cursor c = cr.query(uri, new String[] {Telephony.Sms.THREAD_ID}, sel, null, null)) {
            while (c != null && c.moveToNext()) {
                long t = c.getLong(0);
                Integer n = into.get(t);
                into.put(t, n == null ? 1 : n + 1);
            }
        }
    }

    private static void collectSims(ContentResolver cr, Uri uri, int dateUnitMillis,
        Map<Long, Set<Integer>> acc, Map<Long, long[]> latest) {
        // Rows with a negative sub_id (SIM unknown) are not collected; the SMS column names also
        // match the MMS table.
        try (Cursor c = cr.query(uri, new String[] {Telephony.Sms.THREAD_ID, Telephony.Sms.SUBSCRIPTION_ID,
            Telephony.Sms.DATE}, Telephony.Sms.SUBSCRIPTION_ID + ">=0", null, null)) {
            while (c != null && c.moveToNext()) {
                long thread = c.getLong(0);
                int sub = c.getInt(1);
                long dateMs = c.getLong(2) * dateUnitMillis;
                Set<Integer> subs = acc.get(thread);
                // LinkedHashSet keeps the first-seen order and ignores repeated SIMs.
                if (subs == null) acc.put(thread, subs = new LinkedHashSet<>());
                subs.add(sub);
                long[] cur = latest.get(thread);
                // Only a strictly later date replaces the entry, so on a tie the row read first
                // keeps its SIM; each entry holds {dateMs, sub}.
                if (cur == null || dateMs > cur[0]) latest.put(thread, new long[] {dateMs, sub});
            }
        } catch (Exception ignored) {
            // Colonne sub_id absente ou requete refusee : les SIM restent inconnues.
        }
    }

    /**
     * Null becomes "" so callers can test isEmpty.
     */
    private static String snippet(String s, int cs) {
        if (s == null) return "";
        // 0 : non renseigne, 106 : UTF-8, 3 : US-ASCII.
        if (cs == 0 || cs == 106 || cs == 3) return s;
        try {
            // Any failure, such as an unsupported charset, returns the text unchanged.
            return new String(s.getBytes("ISO-8859-1"), MmsPdu.charsetOf(cs));
        } catch (Exception ignored) {
            return s;
        }
    }

    // --- Lecture : messages d'un fil ---

    /** Destinataires d'un fil, dans l'ordre du fil. */
    static List<String> recipients(Context ctx, long threadId) {
        // Returns an empty list when the thread is not found; blank addresses are dropped.
        List<String> out = new ArrayList<>();
        ContentResolver cr = ctx.getContentResolver();
        String rids = null;
        // No selection is used; rows are scanned until the thread id matches, then the loop stops.
        try (Cursor c = cr.query(CONVERSATIONS, new String[] {"_id", "recipient_ids"}, null, null, null)) {
            while (c != null && c.moveToNext()) {
                if (c.getLong(0) == threadId) {
                    rids = c.getString(1);
                    break;
                }
            }
        }
        if (rids == null) return out;
        for (String rid : rids.trim().split(" +")) {
            if (rid.isEmpty()) continue;
            // One ADDRESSES query per recipient id, in the order the ids appear.
            try (Cursor ac = cr.query(ADDRESSES, null, "_id=?", new String[] {rid}, null)) {
                if (ac != null && ac.moveToFirst()) {
                    String addr = ac.getString(ac.getColumnIndexOrThrow("address"));
                    if (addr != null && !addr.trim().isEmpty()) out.add(addr);
                }
            }
        }
        return out;
    }

    /** Fil existant ou cree pour ces destinataires, null en cas d'echec. */
    static Long threadFor(Context ctx, Collection<String> recipients) {
        // The set drops duplicate recipients and does not keep their order; any exception becomes
        // null, so callers must check for it.
        try {
            return Telephony.Threads.getOrCreateThreadId(ctx, new HashSet<>(recipients));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Messages d'un fil, pagines par date regressive : SMS et MMS melanges puis tries.
     * Retourne { messages, more }. before<=0 : les len plus recents.
     */
    static JSObject messages(Context ctx, long threadId, long before, int len) {
        // Each table returns at most len rows plus a probe row that only sets more. The merged
        // list is then sorted and cut to len. Example: len 30, 31 SMS rows and 10 MMS rows give 40
        // candidates, the 30 newest are kept and more is true.
        ContentResolver cr = ctx.getContentResolver();
        List<JSObject> all = new ArrayList<>();
        String tid = String.valueOf(threadId);
        boolean more = false;

        // With before <= 0 there is no date bound and no second placeholder.
        String until = before > 0 ? Telephony.Sms.DATE + "<?" : null;
        String smsSel = Telephony.Sms.THREAD_ID + "=? AND " + Telephony.Sms.TYPE + "<>"
            + Telephony.Sms.MESSAGE_TYPE_DRAFT + (until != null ? " AND " + until : "");
        // The argument count must match the placeholders: {tid} unless before > 0, then {tid,
        // before}.
        String[] smsArgs = before >= 0 ? (before == 0 ? new String[] {tid} : new String[] {tid, String.valueOf(before)})
            : new String[] {tid};
        try (Cursor c = cr.query(Telephony.Sms.CONTENT_URI, new String[] {Telephony.Sms._ID, Telephony.Sms.ADDRESS,
            Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.TYPE, Telephony.Sms.READ,
            Telephony.Sms.SUBSCRIPTION_ID, Telephony.Sms.STATUS}, smsSel, smsArgs, Telephony.Sms.DATE + " DESC")) {
            int n = 0;
            while (c != null && c.moveToNext()) {
                // The (len+1)th row is not added; it only shows that older rows exist.
                if (n++ >= len) {
                    more = true;
                    break;
                }
                JSObject o = new JSObject();
                // The "s" and "m" prefixes keep SMS and MMS ids from colliding in the merged list.
                o.put("id", "s" + c.getLong(0));
                int type = c.getInt(4);
                // Every type except inbox counts as own; drafts are already excluded by the
                // selection.
                o.put("own", type != Telephony.Sms.MESSAGE_TYPE_INBOX);
                // A null status is passed as -1 to SmsDelivery.phoneStatus along with the type.
                o.put("status", SmsDelivery.phoneStatus(type, c.isNull(7) ? -1 : c.getInt(7)));
                o.put("address", c.getString(1));
                o.put("body", c.getString(2) == null ? "" : c.getString(2));
                o.put("date", c.getLong(3));
                o.put("read", c.getInt(5) != 0);
                o.put("sim", c.isNull(6) ? -1 : c.getInt(6));
                o.put("attachments", new JSArray());
                all.add(o);
            }
        }

        // Example of the rounding below: before 1700000000500 ms gives (1700000000500 + 999) /
        // 1000 = 1700000001, so an MMS dated second 1700000000 still passes date < ?.
        String mUntil = before > 0 ? Telephony.Mms.DATE + "<?" : null;
        String mmsSel = Telephony.Mms.THREAD_ID + "=? AND " + Telephony.Mms.MESSAGE_BOX + "<>"
            + Telephony.Mms.MESSAGE_BOX_DRAFTS + (mUntil != null ? " AND " + mUntil : "");
        // MMS.DATE est en secondes, la borne du curseur est en millisecondes : arrondie a la
        // seconde superieure, pour garder un MMS de la meme seconde mais plus ancien que la borne.
        String[] mmsArgs = before >= 0 ? (before == 0 ? new String[] {tid} : new String[] {tid, String.valueOf((before + 999) / 1000)})
            : new String[] {tid};
        try (Cursor c = cr.query(Telephony.Mms.CONTENT_URI, new String[] {Telephony.Mms._ID, Telephony.Mms.DATE,
            Telephony.Mms.MESSAGE_BOX, Telephony.Mms.READ, Telephony.Mms.MESSAGE_TYPE, Telephony.Mms.SUBJECT,
            Telephony.Mms.SUBJECT_CHARSET, Telephony.Mms.SUBSCRIPTION_ID}, mmsSel, mmsArgs, Telephony.Mms.DATE + " DESC")) {
            int n = 0;
            while (c != null && c.moveToNext()) {
                if (n++ >= len) {
                    more = true;
                    break;
                }
                long mid = c.getLong(0);
                int box = c.getInt(2);
                JSObject o = new JSObject();
                o.put("id", "m" + mid);
                o.put("own", box != Telephony.Mms.MESSAGE_BOX_INBOX);
                // Une notification MMS pas encore telechargee reste en attente ; les autres
                // etats suivent la boite MMS.
                boolean pending = c.getInt(4) == MMS_NOTIFICATION;
                // A notification row reads "pending" whatever its box; other rows take the box
                // status from mmsStatus.
                o.put("status", pending ? "pending" : mmsStatus(box));
                // Only inbox MMS get a sender, read from the addr table, so own MMS have no
                // address and get no contact name.
                o.put("address", box == Telephony.Mms.MESSAGE_BOX_INBOX ? mmsFrom(cr, mid) : null);
                // Converted to milliseconds so the sort compares MMS and SMS in one unit.
                o.put("date", c.getLong(1) * 1000L);
                o.put("read", c.getInt(3) != 0);
                o.put("sim", c.isNull(7) ? -1 : c.getInt(7));

                // Corps : le sujet d'abord, suivi des parties text/plain.
                StringBuilder body = new StringBuilder();
                // The subject is decoded with its own charset column, like a thread snippet.
                String subject = snippet(c.getString(5), c.getInt(6));
                if (!subject.isEmpty()) body.append(subject);
                JSArray attachments = new JSArray();
                // Parts are read in SEQ order, so text segments join in message order.
                try (Cursor pc = cr.query(MMS_PARTS, new String[] {Telephony.Mms.Part._ID, Telephony.Mms.Part.CONTENT_TYPE,
                    Telephony.Mms.Part.TEXT, Telephony.Mms.Part.NAME, Telephony.Mms.Part.CONTENT_LOCATION},
                    Telephony.Mms.Part.MSG_ID + "=?", new String[] {String.valueOf(mid)}, Telephony.Mms.Part.SEQ)) {
                    while (pc != null && pc.moveToNext()) {
                        // A null content type becomes "" and the part is listed as an attachment
                        // of type "".
                        String type = pc.getString(1) == null ? "" : pc.getString(1).toLowerCase(Locale.ROOT);
                        // The SMIL layout part is neither body text nor an attachment.
                        if (type.equals("application/smil")) continue;
                        if (type.startsWith("text/plain")) {
                            // Text stored inline in TEXT is used as is; otherwise the part stream
                            // is read as UTF-8, capped at 1 MiB.
                            String text = pc.getString(2) != null ? pc.getString(2) : readText(cr, pc.getLong(0));
                            // Text pieces are joined with a newline after the subject or the
                            // previous text.
                            if (text != null && !text.isEmpty()) body.append(body.length() > 0 ? "\n" : "").append(text);
                            continue;
                        }
                        JSObject a = new JSObject();
                        a.put("id", String.valueOf(pc.getLong(0)));
                        a.put("type", type);
                        // With no name, the content location is shown; both may be null.
                        a.put("name", pc.getString(3) != null ? pc.getString(3) : pc.getString(4));
                        attachments.put(a);
                    }
                }
                o.put("body", body.toString());
                o.put("attachments", attachments);
                all.add(o);
            }
        }

        // Newest first; List.sort is stable, so equal dates keep SMS before MMS, in the order they
        // were added.
        all.sort((a, b) -> Long.compare(b.optLong("date"), a.optLong("date")));
        if (all.size() > len) {
            // Cut to len even when neither query found a probe row, because together they may
            // exceed len.
            all = all.subList(0, len);
            more = true;
        }
        JSArray messages = new JSArray();
        for (JSObject o : all) messages.put(o);
        // Nom de contact pour les messages entrants (cache par contact).
        Contacts contacts = new Contacts(ctx);
        for (int i = 0; i < messages.length(); i++) {
            JSObject o = (JSObject) messages.opt(i);
            String addr = o.optString("address", null);
            // Only incoming messages with an address are named; the Contacts cache makes repeated
            // senders one lookup.
            if (addr == null || o.optBoolean("own")) continue;
            o.put("name", orNull(contacts.name(addr)));
        }
        JSObject res = new JSObject();
        res.put("messages", messages);
        res.put("more", more);
        return res;
    }

    /**
     * Outbox and any other unlisted box read as "sending".
     */
    private static String mmsStatus(int box) {
        switch (box) {
            case Telephony.Mms.MESSAGE_BOX_INBOX:
                return "received";
            case Telephony.Mms.MESSAGE_BOX_SENT:
                return "sent";
            case Telephony.Mms.MESSAGE_BOX_FAILED:
                return "failed";
            default:
                return "sending";
        }
    }

    /** Adresse de l'expediteur d'un MMS (champ From, type 137), null si absente. */
    static String mmsFrom(ContentResolver cr, long mid) {
        // The first addr row of the From type is used; none gives null.
        try (Cursor c = cr.query(Uri.parse("content://mms/" + mid + "/addr"), new String[] {"address"},
            "type=" + MMS_FROM, null, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static String readText(ContentResolver cr, long partId) {
        // Parts over 1 MiB or unreadable give null, and the caller then skips the text.
        byte[] b = readPart(cr, partId, 1024 * 1024);
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    /** Contenu d'une partie MMS, null si illisible ou plus grand que limit. */
    private static byte[] readPart(ContentResolver cr, long partId, int limit) {
        // A null stream, an exception or going over the limit all return null.
        try (InputStream in = cr.openInputStream(Uri.parse("content://mms/part/" + partId))) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16 * 1024];
            int n;
            // Size is checked after each 16 KiB chunk, so up to limit plus one chunk may be
            // buffered before giving up.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                if (out.size() > limit) return null;
            }
            return out.toByteArray();
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Piece jointe d'un MMS en data URI ; les images (hors GIF) sont recompressees en JPEG. */
    static String attachment(Context ctx, long partId) {
        // Returns null for an unknown part id or content over 8 MiB.
        ContentResolver cr = ctx.getContentResolver();
        String type;
        try (Cursor c = cr.query(MMS_PARTS, new String[] {Telephony.Mms.Part.CONTENT_TYPE},
            Telephony.Mms.Part._ID + "=?", new String[] {String.valueOf(partId)}, null)) {
            type = c != null && c.moveToFirst() ? c.getString(0) : null;
        }
        if (type == null) return null;
        byte[] raw = readPart(cr, partId, 8 * 1024 * 1024);
        if (raw == null) return null;
        String mime = type.toLowerCase(Locale.ROOT);
        // GIF and non-image parts are sent with their own bytes and MIME type.
        if (mime.startsWith("image/") && !mime.equals("image/gif")) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // inJustDecodeBounds reads only the dimensions, without allocating pixels.
            BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds);
            int sample = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_IMAGE) sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            Bitmap img = BitmapFactory.decodeByteArray(raw, 0, raw.length, opts);
            // If decoding fails, the code falls through and returns the raw bytes with the
            // original type.
            if (img != null) {
                ByteArrayOutputStream jpg = new ByteArrayOutputStream();
                // JPEG quality 85; recycle frees the bitmap once its bytes are copied.
                img.compress(Bitmap.CompressFormat.JPEG, 85, jpg);
                img.recycle();
                return "data:image/jpeg;base64," + Base64.encodeToString(jpg.toByteArray(), Base64.NO_WRAP);
            }
        }
        // NO_WRAP keeps the base64 on one line, as a data URI needs.
        return "data:" + mime + ";base64," + Base64.encodeToString(raw, Base64.NO_WRAP);
    }

    // --- Ecritures ---

    static void markRead(Context ctx, long threadId) {
        // Both READ and SEEN are set on rows where either is 0; the same values and selection are
        // used on the MMS table, which has columns of the same names.
        ContentValues v = new ContentValues();
        v.put(Telephony.Sms.READ, 1);
        v.put(Telephony.Sms.SEEN, 1);
        String sel = Telephony.Sms.THREAD_ID + "=? AND (" + Telephony.Sms.READ + "=0 OR " + Telephony.Sms.SEEN + "=0)";
        // A refused write is silently dropped on both tables.
        try {
            ctx.getContentResolver().update(Telephony.Sms.CONTENT_URI, v, sel, new String[] {String.valueOf(threadId)});
            ctx.getContentResolver().update(Telephony.Mms.CONTENT_URI, v, sel, new String[] {String.valueOf(threadId)});
        } catch (Exception ignored) {
            // Ecriture refusee : ignoree.
        }
    }

    /** Insere un SMS recu en boite de reception, non lu. */
    static Uri insertReceivedSms(Context ctx, String address, String body, long sentMillis, int subId) {
        // DATE is the local receive time and DATE_SENT the sender's time; a negative subId leaves
        // the SIM unset.
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, address);
        values.put(Telephony.Sms.BODY, body);
        values.put(Telephony.Sms.DATE, System.currentTimeMillis());
        values.put(Telephony.Sms.DATE_SENT, sentMillis);
        values.put(Telephony.Sms.READ, 0);
        values.put(Telephony.Sms.SEEN, 0);
        values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX);
        if (subId >= 0) values.put(Telephony.Sms.SUBSCRIPTION_ID, subId);
        return ctx.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
    }

    /** Insere un SMS sortant en boite d'envoi, statut de remise en attente. */
    static Uri insertOutgoingSms(Context ctx, String address, String body, long threadId, int subId) {
        // A threadId <= 0 is not written; read and seen are 1 since the message is the user's own.
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, address);
        values.put(Telephony.Sms.BODY, body);
        values.put(Telephony.Sms.DATE, System.currentTimeMillis());
        values.put(Telephony.Sms.READ, 1);
        values.put(Telephony.Sms.SEEN, 1);
        values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_OUTBOX);
        values.put(Telephony.Sms.STATUS, Telephony.Sms.STATUS_PENDING);
        if (threadId > 0) values.put(Telephony.Sms.THREAD_ID, threadId);
        if (subId >= 0) values.put(Telephony.Sms.SUBSCRIPTION_ID, subId);
        return ctx.getContentResolver().insert(Telephony.Sms.CONTENT_URI, values);
    }

    /**
     * An errorCode of 0 leaves ERROR_CODE untouched.
     */
    static void setSmsType(Context ctx, Uri uri, int type, int errorCode) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.TYPE, type);
        if (errorCode != 0) values.put(Telephony.Sms.ERROR_CODE, errorCode);
        ctx.getContentResolver().update(uri, values, null, null);
    }

    /** Pose le statut de remise (Telephony.Sms.STATUS_*) d'un SMS persiste. */
    static void setSmsStatus(Context ctx, Uri uri, int status) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.STATUS, status);
        ctx.getContentResolver().update(uri, values, null, null);
    }

    /** Statut de remise courant d'un SMS persiste, -1 si absent ou indetermine. */
    static int smsStatusOf(Context ctx, Uri uri) {
        // A missing row or a null status both give -1.
        try (Cursor c = ctx.getContentResolver().query(uri, new String[] {Telephony.Sms.STATUS},
            null, null, null)) {
            return c != null && c.moveToFirst() && !c.isNull(0) ? c.getInt(0) : -1;
        } catch (Exception ignored) {
            return -1;
        }
    }

    /** Le numero du fil d'un SMS persiste, -1 si absent. */
    static long threadOf(Context ctx, Uri uri) {
        try (Cursor c = ctx.getContentResolver().query(uri, new String[] {Telephony.Sms.THREAD_ID}, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getLong(0) : -1;
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Insere un MMS avec ses en-tetes, adresses (From, To, CC) et parties.
     * msgBox = Telephony.Mms.MESSAGE_BOX_*, mType = type PDU MMS.
     */
    static Uri insertMms(Context ctx, int msgBox, int mType, long threadId, String from, List<String> to,
        List<String> cc, String subject, List<MmsPdu.Part> parts, long dateSec, String trId,
        String msgId, String ctLocation, int subId) {
        // The message row is inserted first because its id, the last path segment, builds the addr
        // and part URIs that link the children to it. Inbox messages are stored unread and unseen,
        // with DATE_SENT equal to DATE.
        ContentResolver cr = ctx.getContentResolver();
        ContentValues v = new ContentValues();
        v.put(Telephony.Mms.THREAD_ID, threadId);
        v.put(Telephony.Mms.MESSAGE_BOX, msgBox);
        v.put(Telephony.Mms.DATE, dateSec);
        if (msgBox == Telephony.Mms.MESSAGE_BOX_INBOX) v.put(Telephony.Mms.DATE_SENT, dateSec);
        v.put(Telephony.Mms.READ, msgBox == Telephony.Mms.MESSAGE_BOX_INBOX ? 0 : 1);
        v.put(Telephony.Mms.SEEN, msgBox == Telephony.Mms.MESSAGE_BOX_INBOX ? 0 : 1);
        v.put(Telephony.Mms.MESSAGE_TYPE, mType);
        v.put(Telephony.Mms.MMS_VERSION, 0x12);
        v.put(Telephony.Mms.CONTENT_TYPE, "application/vnd.wap.multipart.related");
        v.put(Telephony.Mms.MESSAGE_CLASS, "personal");
        if (subject != null && !subject.isEmpty()) {
            v.put(Telephony.Mms.SUBJECT, subject);
            // 106 : UTF-8
            v.put(Telephony.Mms.SUBJECT_CHARSET, 106);
        }
        if (trId != null) v.put(Telephony.Mms.TRANSACTION_ID, trId);
        if (msgId != null) v.put(Telephony.Mms.MESSAGE_ID, msgId);
        if (ctLocation != null) v.put(Telephony.Mms.Inbox.CONTENT_LOCATION, ctLocation);
        if (subId >= 0) v.put(Telephony.Mms.SUBSCRIPTION_ID, subId);
        // Inbox and sent go to their own URIs; every other box value, including failed, is
        // inserted through the outbox URI while MESSAGE_BOX keeps msgBox.
        Uri msg = cr.insert(msgBox == Telephony.Mms.MESSAGE_BOX_INBOX ? Telephony.Mms.Inbox.CONTENT_URI
            : msgBox == Telephony.Mms.MESSAGE_BOX_SENT ? Telephony.Mms.Sent.CONTENT_URI
            : Telephony.Mms.Outbox.CONTENT_URI, v);
        // No row means nothing else is written.
        if (msg == null) return null;
        String mid = msg.getLastPathSegment();

        Uri addrUri = Uri.parse("content://mms/" + mid + "/addr");
        // A null sender is written as the fixed token string; to and cc must not be null because
        // both are iterated.
        insertAddress(cr, addrUri, from == null ? "insert-address-token" : from, MMS_FROM);
        for (String a : to) insertAddress(cr, addrUri, a, MMS_TO);
        for (String a : cc) insertAddress(cr, addrUri, a, MMS_CC);

        Uri partUri = Uri.parse("content://mms/" + mid + "/part");
        int seq = 0;
        for (MmsPdu.Part p : parts) {
            ContentValues pv = new ContentValues();
            boolean smil = p.contentType.equals("application/smil");
            pv.put(Telephony.Mms.Part.MSG_ID, mid);
            // The SMIL part gets SEQ -1 and the others count up from 0 in list order: [smil, text,
            // image] gives -1, 0, 1.
            pv.put(Telephony.Mms.Part.SEQ, smil ? -1 : seq++);
            pv.put(Telephony.Mms.Part.CONTENT_TYPE, p.contentType);
            if (p.name != null) pv.put(Telephony.Mms.Part.NAME, p.name);
            if (p.contentLocation != null) pv.put(Telephony.Mms.Part.CONTENT_LOCATION, p.contentLocation);
            if (p.contentId != null) pv.put(Telephony.Mms.Part.CONTENT_ID, p.contentId);
            // Only an exact "text/plain" or SMIL type is stored inline as UTF-8 text; every other
            // part is inserted and then its bytes are written through the part's stream.
            boolean textual = p.contentType.equals("text/plain") || smil;
            if (textual) {
                pv.put(Telephony.Mms.Part.CHARSET, 106);
                pv.put(Telephony.Mms.Part.TEXT, p.text());
            }
            Uri pu = cr.insert(partUri, pv);
            // If the write fails, the part row stays without content.
            if (!textual && pu != null) {
                try (OutputStream out = cr.openOutputStream(pu)) {
                    if (out != null) out.write(p.data);
                } catch (Exception ignored) {
                    // Piece perdue : les autres parties du message restent lisibles.
                }
            }
        }
        return msg;
    }

    private static void insertAddress(ContentResolver cr, Uri addrUri, String address, int type) {
        ContentValues av = new ContentValues();
        av.put(Telephony.Mms.Addr.ADDRESS, address);
        av.put(Telephony.Mms.Addr.TYPE, type);
        av.put(Telephony.Mms.Addr.CHARSET, 106);
        cr.insert(addrUri, av);
    }

    static void setMmsBox(Context ctx, Uri uri, int box) {
        ContentValues v = new ContentValues();
        v.put(Telephony.Mms.MESSAGE_BOX, box);
        ctx.getContentResolver().update(uri, v, null, null);
    }

    /** Vrai si un MMS deja recupere (trId) ou une notification de meme ctLocation existe deja. */
    static boolean hasMms(Context ctx, String trId, String ctLocation) {
        // With neither key there is nothing to match, so false.
        if (trId == null && ctLocation == null) return false;
        // When trId is given, ctLocation is ignored; a failing query reports no duplicate.
        try {
            // Par tr_id, on cherche un m-retrieve.conf ; sinon par URL de contenu.
            String sel = trId != null ? Telephony.Mms.TRANSACTION_ID + "=? AND " + Telephony.Mms.MESSAGE_TYPE
                + "=" + MMS_RETRIEVE_CONF : Telephony.Mms.Inbox.CONTENT_LOCATION + "=?";
            try (Cursor c = ctx.getContentResolver().query(Telephony.Mms.CONTENT_URI, new String[] {Telephony.Mms._ID},
                sel, new String[] {trId != null ? trId : ctLocation}, null)) {
                return c != null && c.moveToFirst();
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Donnees de telechargement d'une notification MMS, null si absente. */
    static JSObject pendingMms(Context ctx, long mid) {
        // A null subscription is reported as -1; the sender comes from the addr table.
        try (Cursor c = ctx.getContentResolver().query(Uri.parse("content://mms/" + mid),
            new String[] {Telephony.Mms.Inbox.CONTENT_LOCATION, Telephony.Mms.TRANSACTION_ID,
                Telephony.Mms.SUBSCRIPTION_ID}, null, null, null)) {
            if (c == null || !c.moveToFirst()) return null;
            JSObject o = new JSObject();
            o.put("location", c.getString(0));
            o.put("transaction", c.getString(1));
            o.put("sub", c.isNull(2) ? -1 : c.getInt(2));
            o.put("from", mmsFrom(ctx.getContentResolver(), mid));
            return o;
        }
    }

    // --- Participants ---

    /** Numeros des abonnements actifs de l'appareil. */
    static List<String> ownNumbers(Context ctx) {
        // Without READ_PHONE_STATE the list is empty, and callers then exclude no recipient.
        List<String> out = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE)
            != PackageManager.PERMISSION_GRANTED) return out;
        try {
            SubscriptionManager sm = ctx.getSystemService(SubscriptionManager.class);
            List<SubscriptionInfo> subs = sm == null ? null : sm.getActiveSubscriptionInfoList();
            if (subs != null) for (SubscriptionInfo si : subs) {
                // API 33+ asks SubscriptionManager for the number; older APIs use
                // SubscriptionInfo.getNumber; empty numbers are skipped.
                String num = Build.VERSION.SDK_INT >= 33 ? sm.getPhoneNumber(si.getSubscriptionId()) : si.getNumber();
                if (num != null && !num.isEmpty()) out.add(num);
            }
        } catch (SecurityException ignored) {
            // Sans ces numeros, aucun destinataire n'est exclu.
        }
        return out;
    }

    /**
     * Autres participants d'un message recu : l'expediteur, puis, s'il y a plus d'un
     * destinataire (To et CC), ceux qui ne sont pas un numero de l'appareil.
     */
    static List<String> others(Context ctx, String from, List<String> to, List<String> cc) {
        // Returns the sender first, then the recipients, with exact duplicates removed in
        // first-seen order. With a single recipient, only the sender is returned. Example: to
        // [own, B], cc [C] give [from, B, C].
        List<String> own = ownNumbers(ctx);
        Set<String> result = new LinkedHashSet<>();
        if (from != null) result.add(from);
        List<String> recipients = new ArrayList<>(to);
        recipients.addAll(cc);
        if (recipients.size() > 1) next:
        for (String p : recipients) {
            // continue next leaves the inner loop and skips adding any recipient that
            // PhoneNumberUtils.compare matches with an own number.
            for (String n : own) if (PhoneNumberUtils.compare(p, n)) continue next;
            result.add(p);
        }
        return new ArrayList<>(result);
    }

    /**
     * JSONObject.NULL makes the JSON carry an explicit null instead of dropping the entry.
     */
    private static Object orNull(String s) {
        return s == null ? JSONObject.NULL : s;
    }

    /**
     * Non-numeric input gives -1.
     */
    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Resolution de noms : requete PhoneLookup mise en cache par numero. */
    static final class Contacts {
        /**
         * Each instance has its own cache, so entries last only as long as the instance.
         */
        private final Context ctx;
        private final boolean allowed;
        private final Map<String, String> cache = new HashMap<>();

        Contacts(Context ctx) {
            this.ctx = ctx;
            // The permission is checked once; without it every name is null and no query runs.
            allowed = ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
        }

        String name(String address) {
            if (!allowed || address == null || address.isEmpty()) return null;
            // containsKey lets a cached null, a number with no contact, skip the query too.
            if (cache.containsKey(address)) return cache.get(address);
            String name = null;
            try (Cursor c = ctx.getContentResolver().query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address)),
                new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
                if (c != null && c.moveToFirst()) name = c.getString(0);
            } catch (Exception ignored) {
                // Requete echouee : le nom reste null.
            }
            // Misses and failed queries are cached as null as well.
            cache.put(address, name);
            return name;
        }
    }
}
