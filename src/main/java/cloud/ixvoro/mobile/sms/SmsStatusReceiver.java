/*
 * Receives broadcasts for SMS send and delivery results, MMS send, download and acknowledge
 * results, and the reply and read actions of message notifications, and applies each one to the
 * message store. onReceive reads the result code, keeps the broadcast open with goAsync and queues
 * handle on one shared background thread, which dispatches on the intent action. Multipart
 * delivery reports are merged in SharedPreferences until SmsDelivery.done accepts them. A
 * downloaded MMS is parsed from its PDU file, checked against NumberBlocking, stored in the inbox,
 * acknowledged and shown as a notification.
 */
package cloud.ixvoro.mobile.sms;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;

import androidx.core.app.RemoteInput;

import cloud.ixvoro.mobile.R;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Handles the results reported back for sent and delivered SMS, for sent, downloaded and
 * acknowledged MMS, and the reply and read actions of message notifications.
 */
public class SmsStatusReceiver extends BroadcastReceiver {
    /**
     * SharedPreferences file holding the per-part delivery statuses of multipart SMS, keyed by the
     * row URI string.
     */
    private static final String DELIVERY_PREFS = "ixvoro_sms_delivery";
    /* Callbacks are handled off the main thread, one at a time. */
    static final ExecutorService WORK = Executors.newSingleThreadExecutor();

    @Override
    public void onReceive(Context context, Intent intent) {
        final Context app = context.getApplicationContext();
        // The result code is read here, before the work is queued, so the lambda gets a plain
        // captured value.
        final int code = getResultCode();
        // goAsync keeps the broadcast open after onReceive returns; the finally block must reach
        // finish on every path, exceptions included.
        final PendingResult pending = goAsync();
        // A single thread handles callbacks in arrival order, so two reports for the same row
        // never update it concurrently.
        WORK.execute(() -> {
            try {
                handle(app, intent, code);
            } catch (Exception ignored) {
                // Nothing useful can be done with a callback that already failed midway.
            } finally {
                pending.finish();
            }
        });
    }

    private void handle(Context context, Intent intent, int code) throws Exception {
        String action = intent.getAction();
        // A switch on a null String throws NullPointerException, so a missing action becomes ""
        // and matches no case.
        if (action == null) action = "";
        String row = intent.getStringExtra(SmsSender.EXTRA_ROW);
        switch (action) {
            case SmsSender.ACTION_SMS_SENT:
                if (row == null) return;
                // A failure of any part marks the row failed, and it stays failed; the sender's error
                // code is preferred over the broadcast result code.
                if (code != android.app.Activity.RESULT_OK) {
                    SmsStore.setSmsType(context, Uri.parse(row), Telephony.Sms.MESSAGE_TYPE_FAILED,
                            intent.getIntExtra("errorCode", code));
                } else if (intent.getBooleanExtra(SmsSender.EXTRA_LAST, true)) {
                    ContentValues sent = new ContentValues();
                    sent.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_SENT);
                    // The selection skips rows already FAILED, so a later successful part cannot
                    // overwrite an earlier failure.
                    context.getContentResolver().update(Uri.parse(row), sent, Telephony.Sms.TYPE + " != ?",
                            new String[] {String.valueOf(Telephony.Sms.MESSAGE_TYPE_FAILED)});
                }
                break;
            case SmsSender.ACTION_SMS_DELIVERED:
                if (row == null) return;
                delivered(context, intent, Uri.parse(row));
                break;
            case SmsSender.ACTION_MMS_SENT: {
                /* The PDU file is no longer needed once sending has finished. */
                delete(intent);
                // Without a row only the PDU file is deleted.
                if (row != null) {
                    SmsStore.setMmsBox(context, Uri.parse(row),
                            code == android.app.Activity.RESULT_OK ? Telephony.Mms.MESSAGE_BOX_SENT
                                    : Telephony.Mms.MESSAGE_BOX_FAILED);
                }
                break;
            }
            case SmsSender.ACTION_MMS_DOWNLOADED:
                downloaded(context, intent, code);
                break;
            case SmsSender.ACTION_ACK_SENT:
                /* Only the PDU file is left to clean up. */
                delete(intent);
                break;
            case SmsNotifier.ACTION_REPLY: {
                Bundle results = RemoteInput.getResultsFromIntent(intent);
                CharSequence body = results == null ? null : results.getCharSequence(SmsNotifier.KEY_REPLY);
                long thread = intent.getLongExtra(SmsNotifier.EXTRA_THREAD, -1);
                // Blank replies and a missing thread are ignored, and the notification is left as
                // it is.
                if (body == null || body.toString().trim().isEmpty() || thread < 0) break;
                String text = body.toString();
                try {
                    List<String> to = SmsStore.recipients(context, thread);
                    // An empty recipient list is treated like a send failure and reported through
                    // replyFailed.
                    if (to.isEmpty()) throw new IllegalStateException("no recipient for thread " + thread);
                    // The reply carries no attachments; the SIM is -1 when the notification gave
                    // none.
                    SmsSender.send(context, to, text, Collections.emptyList(),
                            intent.getIntExtra(SmsNotifier.EXTRA_SIM, -1));
                } catch (Exception failed) {
                    /* Tell the user the reply could not be sent. */
                    SmsNotifier.replyFailed(context, thread, text);
                    break;
                }
                // Reached only when send returned without an exception; the failure path breaks
                // before marking read.
                SmsStore.markRead(context, thread);
                SmsNotifier.cancel(context, thread);
                break;
            }
            case SmsNotifier.ACTION_READ: {
                /* Mark the thread read and dismiss its notification. */
                long thread = intent.getLongExtra(SmsNotifier.EXTRA_THREAD, -1);
                if (thread < 0) break;
                SmsStore.markRead(context, thread);
                SmsNotifier.cancel(context, thread);
                break;
            }
        }
    }

    /**
     * Parses the retrieved PDU, then either drops it for a blocked sender, records a failed
     * download, or stores it as an inbox message, acknowledges it and notifies.
     */
    private void downloaded(Context context, Intent intent, int code) throws Exception {
        File file = new File(intent.getStringExtra(SmsSender.EXTRA_FILE));
        String contentLocation = intent.getStringExtra(SmsSender.EXTRA_LOCATION);
        String transactionId = intent.getStringExtra(SmsSender.EXTRA_TRANSACTION);
        String from = intent.getStringExtra(SmsSender.EXTRA_FROM);
        int sim = intent.getIntExtra(SmsSender.EXTRA_SUB, -1);
        long pending = intent.getLongExtra(SmsSender.EXTRA_PENDING, -1);
        MmsPdu.Message m = null;
        try {
            // A non-OK result or an empty file leaves m null, which the code below handles as a
            // failed download.
            if (code == android.app.Activity.RESULT_OK && file.length() > 0) {
                m = MmsPdu.parse(read(file));
            }
        } catch (Exception parseFailed) {
            m = null;
            /* An unreadable PDU is handled like a failed download. */
        } finally {
            file.delete();
        }

        /* 132 is m-retrieve-conf. */
        boolean ours = m != null && m.type == SmsStore.MMS_RETRIEVE_CONF;
        /* Blocked sender: drop the pending row and still acknowledge a retrieved message. */
        final String sender = m != null && m.from != null ? m.from : from;
        // The sender is the From of the parsed PDU when present, else the sender extra.
        if (NumberBlocking.isBlocked(context, sender)) {
            if (pending >= 0) context.getContentResolver().delete(
                    Uri.parse("content://mms/" + pending), null, null);
            // Only a retrieved message is acknowledged; the transaction id from the intent is
            // preferred over the one in the PDU.
            if (ours) SmsSender.acknowledge(context, transactionId != null
                    ? transactionId : m.transactionId, sim);
            return;
        }
        if (!ours) {
            /* Without a pending row, record the failed download as a notification
             * indication (130) and notify the user. */
            if (pending < 0 && SmsStore.isDefault(context)) {
                // When a pending row exists it is left in place and nothing more happens; a new
                // row is written only if SmsStore.isDefault reports true.
                Long failedThread = SmsStore.threadFor(context,
                        SmsStore.others(context, from, Collections.emptyList(), Collections.emptyList()));
                // Thread 0 is stored when no thread was found, and the date is in seconds.
                SmsStore.insertMms(context, Telephony.Mms.MESSAGE_BOX_INBOX,
                        SmsStore.MMS_NOTIFICATION, failedThread == null ? 0 : failedThread,
                        from, Collections.emptyList(), Collections.emptyList(), null, Collections.emptyList(),
                        System.currentTimeMillis() / 1000, transactionId, null, contentLocation, sim);
                // The failure notification is shown only when a thread was found.
                if (failedThread != null) {
                    SmsNotifier.show(context, failedThread, from,
                            context.getString(R.string.sms_mms_failed), sim);
                }
            }
            return;
        }

        // The thread is looked up from the other participants derived from sender, To and Cc.
        Long existing = SmsStore.threadFor(context, SmsStore.others(context, sender, m.to, m.cc));
        long thread = existing == null ? 0 : existing;
        // Dates are in seconds; a PDU date of 0 or less falls back to now.
        long date = m.date > 0 ? m.date : System.currentTimeMillis() / 1000;
        Uri inserted = SmsStore.insertMms(context, Telephony.Mms.MESSAGE_BOX_INBOX,
                SmsStore.MMS_RETRIEVE_CONF, thread, sender, m.to, m.cc, m.subject,
                m.parts, date, transactionId != null ? transactionId : m.transactionId,
                m.messageId, contentLocation, sim);

        /* Drop the pending placeholder row and acknowledge the retrieval. */
        if (pending >= 0) context.getContentResolver().delete(
                Uri.parse("content://mms/" + pending), null, null);
        // Acknowledged even when insertMms returned null; only the notification depends on the
        // insert.
        SmsSender.acknowledge(context, transactionId != null
                ? transactionId : m.transactionId, sim);

        if (inserted != null) {
            SmsNotifier.show(context, thread, sender, preview(context, m), sim);
        }
    }

    /**
     * Turns a status report PDU into a status and writes it to the row, combining multipart
     * reports first.
     */
    private void delivered(Context context, Intent intent, Uri row) {
        byte[] pdu = intent.getByteArrayExtra("pdu");
        String format = intent.getStringExtra("format");
        if (pdu == null) return;
        android.telephony.SmsMessage status =
                android.telephony.SmsMessage.createFromPdu(pdu, format);
        if (status == null) return;
        int type = SmsDelivery.classify(status.getStatus(), format);
        // Parts is at least 1 and the part index must lie in 0..parts-1, otherwise the report is
        // dropped.
        int parts = Math.max(1, intent.getIntExtra(SmsSender.EXTRA_PARTS, 1));
        int part = intent.getIntExtra(SmsSender.EXTRA_PART, 0);
        if (part < 0 || part >= parts) return;

        if (parts > 1) {
            /* A multipart message's status is combined from the reports of all its parts. */
            android.content.SharedPreferences prefs =
                    context.getSharedPreferences(DELIVERY_PREFS, Context.MODE_PRIVATE);
            String key = row.toString();
            String encoded = prefs.getString(key, null);
            // With no stored entry and a row already final, a late report is ignored so a settled
            // status is not reopened.
            if (encoded == null && SmsDelivery.isFinal(SmsStore.smsStatusOf(context, row))) {
                return;
            }
            int[] statuses = SmsDelivery.decode(encoded, parts);
            statuses[part] = type;

            /* Forget entries older than two weeks. */
            long now = System.currentTimeMillis();
            android.content.SharedPreferences.Editor edit = prefs.edit();
            // Each stored entry is aged by the first-report time in its value, and those older
            // than KEEP_MS are removed.
            for (java.util.Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
                if (now - SmsDelivery.sentAt(String.valueOf(e.getValue()))
                        > SmsDelivery.KEEP_MS) {
                    edit.remove(e.getKey());
                }
            }
            // Once every part counts as done the entry is removed; otherwise it is saved with the
            // first-report time kept.
            if (SmsDelivery.done(statuses)) {
                edit.remove(key);
            } else {
                edit.putString(key, SmsDelivery.encode(
                        encoded == null ? now : SmsDelivery.sentAt(encoded), statuses));
            }
            edit.apply();
            // The row gets the combined status, for example with two parts it reflects both
            // entries of statuses, not just this report.
            type = SmsDelivery.aggregate(statuses);
        }
        SmsStore.setSmsStatus(context, row, type);
        // Asks the plugin to refresh after the row changed.
        SmsPlugin.refreshSoon();
    }

    /**
     * For example parts "Hi", an image and "there" give "📷 Hi there"; an image alone gives the
     * sms_photo label.
     */
    static String preview(Context context, MmsPdu.Message m) {
        /* Text parts joined by spaces, with a camera prefix when there is an image;
         * without text, a stock label. */
        StringBuilder text = new StringBuilder();
        boolean media = false;
        for (MmsPdu.Part p : m.parts) {
            if (p.contentType.equals("text/plain")) {
                text.append(text.length() > 0 ? " " : "").append(p.text());
            }
            if (p.contentType.startsWith("image/")) media = true;
        }
        if (text.length() > 0) return (media ? "📷 " : "") + text;
        return context.getString(media ? R.string.sms_photo : R.string.sms_mms);
    }

    private static byte[] read(File file) throws java.io.IOException {
        // The buffer is sized once from the file length, cast to int.
        byte[] data = new byte[(int) file.length()];
        try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
            int offset = 0;
            while (offset < data.length) {
                int n = in.read(data, offset, data.length - offset);
                // End of stream ends the loop early, and the result is cut to the bytes actually
                // read.
                if (n <= 0) break;
                offset += n;
            }
            return offset == data.length ? data : java.util.Arrays.copyOf(data, offset);
        }
    }

    private static void delete(Intent intent) {
        String path = intent.getStringExtra(SmsSender.EXTRA_FILE);
        // A missing path means there is nothing to delete.
        if (path != null) new File(path).delete();
    }
}
