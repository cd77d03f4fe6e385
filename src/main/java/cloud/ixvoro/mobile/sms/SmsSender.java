package cloud.ixvoro.mobile.sms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SmsManager;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Hands messages to the carrier and owns everything that happens after:
 * the outgoing row, the sent/delivered results, and MMS download and
 * acknowledgement. Every PendingIntent here is addressed to one Uri, and
 * delivered back to {@link SmsStatusReceiver} instead of through broadcasts on
 * the shared action alone. All are immutable but the delivery report's, which
 * the system fills in with the report's "pdu" and "format".
 */
final class SmsSender {
    static final String ACTION_SMS_SENT = "cloud.ixvoro.mobile.sms.SMS_SENT";
    static final String ACTION_SMS_DELIVERED = "cloud.ixvoro.mobile.sms.SMS_DELIVERED";
    static final String ACTION_MMS_SENT = "cloud.ixvoro.mobile.sms.MMS_SENT";
    static final String ACTION_MMS_DOWNLOADED = "cloud.ixvoro.mobile.sms.MMS_DOWNLOADED";
    static final String ACTION_ACK_SENT = "cloud.ixvoro.mobile.sms.ACK_SENT";

    static final String EXTRA_ROW = "row";
    static final String EXTRA_PART = "part";
    static final String EXTRA_PARTS = "parts";
    static final String EXTRA_LAST = "last";
    static final String EXTRA_PENDING = "pending";
    static final String EXTRA_LOCATION = "location";
    static final String EXTRA_TRANSACTION = "transaction";
    static final String EXTRA_SUB = "sub";
    static final String EXTRA_FROM = "from";
    static final String EXTRA_FILE = "file";

    private SmsSender() {}

    /** The carrier messenger for one line, managed per subscription when asked. */
    @SuppressWarnings("deprecation")
    static SmsManager manager(Context context, int subscription) {
        // From Android S the manager comes from the system service. Before that it comes from the
        // static factories. A negative subscription selects the default line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            SmsManager system = context.getSystemService(SmsManager.class);
            return subscription >= 0 ? system.createForSubscriptionId(subscription) : system;
        }
        return subscription >= 0 ? SmsManager.getSmsManagerForSubscriptionId(subscription) : SmsManager.getDefault();
    }

    /**
     * Sends a plain text to one recipient as SMS, anything else as MMS, and
     * writes the outgoing row when this is the default SMS app. Returns the
     * thread id, or -1 when no thread row existed yet.
     */
    static long send(Context context, List<String> recipients, String text, List<MmsPdu.Part> attachments, int subscription) throws Exception {
        if (recipients.isEmpty()) throw new IllegalArgumentException("no recipient");
        boolean owned = SmsStore.isDefault(context);
        // No thread is created here. The -1 for an unknown thread is returned and also passed
        // through to the stored row.
        Long known = SmsStore.threadFor(context, recipients);
        long thread = known == null ? -1 : known;
        // Only one recipient without attachments goes as SMS, however long the text. Several
        // recipients always go as MMS, even with text alone.
        if (recipients.size() == 1 && attachments.isEmpty()) {
            sendSms(context, recipients.get(0), text, thread, subscription, owned);
        } else {
            // Copying the list keeps the caller's attachments unchanged. The text part is added
            // last, after the attachments.
            List<MmsPdu.Part> parts = new ArrayList<>(attachments);
            if (text != null && !text.trim().isEmpty()) {
                MmsPdu.Part body = new MmsPdu.Part("text/plain", "text_0.txt", text.getBytes(StandardCharsets.UTF_8));
                body.charset = 106; // UTF-8
                parts.add(body);
            }
            sendMms(context, recipients, parts, thread, subscription, owned);
        }
        return thread;
    }

    /** One carrier text to one address. */
    static Uri sendText(Context context, String address, String text, int subscription) {
        Long known = SmsStore.threadFor(context, Collections.singletonList(address));
        return sendSms(context, address, text, known == null ? -1 : known, subscription, SmsStore.isDefault(context));
    }

    /**
     * Sends one text, splitting it across the network's segments. The outgoing
     * row is written only when this is the default SMS app. Returns the row,
     * or null.
     */
    private static Uri sendSms(Context context, String address, String text, long thread, int subscription, boolean owned) {
        SmsManager manager = manager(context, subscription);
        ArrayList<String> segments = manager.divideMessage(text);
        // The outgoing row is inserted before the carrier is called, so the sent and delivered
        // results name an existing row.
        Uri row = owned ? SmsStore.insertOutgoingSms(context, address, text, thread, subscription) : null;
        ArrayList<PendingIntent> sentIntents = new ArrayList<>();
        // Delivery reports are requested only when there is a row for them to update.
        ArrayList<PendingIntent> deliveredIntents = row == null ? null : new ArrayList<PendingIntent>();
        // One request Uri is shared by all segments of this text, and request code i tells the
        // segments apart. Two PendingIntents match only on the same Uri and code, so
        // FLAG_UPDATE_CURRENT cannot overwrite the extras of another send's segments.
        Uri uri = unique();
        for (int i = 0; i < segments.size(); ++i) {
            // EXTRA_LAST marks only the final segment's sent result.
            Intent sent = new Intent(ACTION_SMS_SENT, uri, context, SmsStatusReceiver.class).putExtra(EXTRA_LAST, i == segments.size() - 1);
            if (row != null) sent.putExtra(EXTRA_ROW, row.toString());
            sentIntents.add(PendingIntent.getBroadcast(context, i, sent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            if (deliveredIntents != null && row != null) {
                deliveredIntents.add(PendingIntent.getBroadcast(context, i,
                        new Intent(ACTION_SMS_DELIVERED, uri, context, SmsStatusReceiver.class).putExtra(EXTRA_ROW, row.toString()).putExtra(EXTRA_PART, i).putExtra(EXTRA_PARTS, segments.size()),
                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }
        // A single segment goes through sendTextMessage with the whole text and the first intents.
        // Longer texts pass the full per-segment lists, which have the same length as segments.
        if (segments.size() > 1) {
            manager.sendMultipartTextMessage(address, null, segments, sentIntents, deliveredIntents);
        } else {
            manager.sendTextMessage(address, null, text, sentIntents.get(0), deliveredIntents == null ? null : deliveredIntents.get(0));
        }
        return row;
    }

    /** Writes the send-request PDU to a file and hands it to the carrier. */
    private static void sendMms(Context context, List<String> recipients, List<MmsPdu.Part> parts, long thread, int subscription, boolean owned) throws Exception {
        // The MMS date is kept in seconds, not milliseconds.
        long sent = System.currentTimeMillis() / 1000;
        // The transaction id is "T", then the current milliseconds in hex, then six UUID
        // characters. A millisecond value of 255 would give "Tff" followed by six characters.
        String transaction = "T" + Long.toHexString(System.currentTimeMillis()) + UUID.randomUUID().toString().substring(0, 6);
        byte[] pdu = MmsPdu.sendRequest(transaction, recipients, null, parts, sent);
        File file = pduFile(context, "send");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(pdu);
        }
        // The stored parts come from parsing the encoded PDU, so the row holds exactly what was
        // written to the file, including the added text part.
        Uri row = owned ? SmsStore.insertMms(context, Telephony.Mms.MESSAGE_BOX_OUTBOX, SmsStore.MMS_SEND_REQ, thread, null, recipients, Collections.emptyList(), null, MmsPdu.parse(pdu).parts, sent, transaction, null, null, subscription) : null;
        // The PDU file path travels with the result, so the file can be found once the carrier
        // answers.
        Intent sentIntent = new Intent(ACTION_MMS_SENT, unique(), context, SmsStatusReceiver.class).putExtra(EXTRA_FILE, file.getAbsolutePath());
        if (row != null) sentIntent.putExtra(EXTRA_ROW, row.toString());
        // Request code 0 is shared by every MMS send. The fresh Uri from unique() is what keeps
        // their PendingIntents apart.
        PendingIntent intent = PendingIntent.getBroadcast(context, 0, sentIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        manager(context, subscription).sendMultimediaMessage(context, contentUri(context, file), null, null, intent);
    }

    /** Fetches a notified message's body. */
    static void download(Context context, String location, String transaction, String from, int subscription, long pendingId) throws Exception {
        File file = pduFile(context, "download");
        PendingIntent intent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_MMS_DOWNLOADED, unique(), context, SmsStatusReceiver.class)
                .putExtra(EXTRA_FILE, file.getAbsolutePath())
                .putExtra(EXTRA_LOCATION, location)
                .putExtra(EXTRA_TRANSACTION, transaction)
                .putExtra(EXTRA_FROM, from)
                .putExtra(EXTRA_SUB, subscription)
                .putExtra(EXTRA_PENDING, pendingId),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        manager(context, subscription).downloadMultimediaMessage(context, location, contentUri(context, file), null, intent);
    }

    /** Sends the notify-response for a received message; failures are ignored. */
    static void acknowledge(Context context, String transaction, int subscription) {
        // Any failure while writing or sending the acknowledgement is swallowed, so a received
        // message is handled the same whether the acknowledgement went out or not.
        try {
            File file = pduFile(context, "ack");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(MmsPdu.notifyResponse(transaction));
            }
            PendingIntent intent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_ACK_SENT, unique(), context, SmsStatusReceiver.class).putExtra(EXTRA_FILE, file.getAbsolutePath()),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            manager(context, subscription).sendMultimediaMessage(context, contentUri(context, file), null, null, intent);
        } catch (Exception ignored) {
            // Best effort.
        }
    }

    /** A request key that no earlier PendingIntent already answers to. */
    private static Uri unique() {
        return Uri.parse("ixvoro-sms://request/" + UUID.randomUUID());
    }

    private static File pduFile(Context context, String name) throws Exception {
        File folder = new File(context.getCacheDir(), "mms");
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IllegalStateException("cannot create " + folder);
        // Each file gets a random name, and createNewFile refuses an existing one. An existing PDU
        // file is therefore never overwritten, and a collision raises an exception instead.
        File file = new File(folder, name + "-" + UUID.randomUUID() + ".pdu");
        if (!file.createNewFile()) throw new IllegalStateException("cannot create " + file);
        return file;
    }

    private static Uri contentUri(Context context, File file) {
        // The authority is the package name plus ".fileprovider". It must match the declared
        // FileProvider, or getUriForFile throws.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
