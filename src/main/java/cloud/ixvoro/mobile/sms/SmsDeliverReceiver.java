/*
 * Handles SMS_DELIVER broadcasts by joining the parts' display bodies into one text and dropping
 * messages from blocked senders. The rest are stored through SmsStore, and when a row was written
 * a notification is posted and AutoReply runs with that row's thread id. The work runs on the
 * shared SmsStatusReceiver.WORK executor under goAsync, with the pending result finished in the
 * finally block. SmsLink.start is called for every message that was not blocked, even when storing
 * returned no row.
 */
package cloud.ixvoro.mobile.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/** Stores inbound SMS when the app is the default SMS app. */
public class SmsDeliverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(intent.getAction())) {
            return;
        }

        Context app = context.getApplicationContext();
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        // The first part supplies the sender address and timestamp, so handling ends when it is
        // missing.
        if (messages == null || messages.length == 0 || messages[0] == null) {
            return;
        }

        int slot = intent.getIntExtra("android.telephony.extra.SUBSCRIPTION_INDEX",
                intent.getIntExtra("subscription", -1));
        PendingResult pending = goAsync();
        SmsStatusReceiver.WORK.execute(() -> {
            try {
                StringBuilder body = new StringBuilder();
                for (SmsMessage part : messages) {
                    // Parts without a display body are skipped, so a partial message still stores
                    // the text that did arrive.
                    if (part != null && part.getDisplayMessageBody() != null) {
                        body.append(part.getDisplayMessageBody());
                    }
                }
                String address = messages[0].getDisplayOriginatingAddress();
                // Messages from blocked numbers are dropped before they are stored.
                if (NumberBlocking.isBlocked(app, address)) {
                    return;
                }
                Uri row = SmsStore.insertReceivedSms(app, address, body.toString(),
                        messages[0].getTimestampMillis(), slot);
                // The thread id stays -1 when no row was written, and the notifier and auto-reply
                // then never run.
                long thread = row == null ? -1 : SmsStore.threadOf(app, row);
                if (row != null) {
                    SmsNotifier.show(app, thread, address, body.toString(), slot);
                }
                if (row != null) {
                    AutoReply.onReceived(app, address, slot, thread);
                }
                // SmsLink.start itself returns early unless the link is enabled and SmsStore
                // reports that SMS storage is readable.
                SmsLink.start(app);
            } catch (Exception e) {
                // Ignore one malformed carrier broadcast.
            } finally {
                pending.finish();
            }
        });
    }
}
