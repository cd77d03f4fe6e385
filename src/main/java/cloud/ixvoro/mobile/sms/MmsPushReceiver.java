/*
 * Handles WAP push deliveries by reading the raw PDU and then moving parsing and every check onto
 * the shared SmsStatusReceiver.WORK executor, kept alive by goAsync. Only a notification PDU with
 * a content location, from a sender not on Android's block list and with a transaction id not
 * already stored, reaches SmsSender.download with the subscription slot. The pending result is
 * finished in the finally block on every path, including early returns and exceptions.
 */
package cloud.ixvoro.mobile.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;

/** Receives MMS notices and queues the MMS download. */
public class MmsPushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION.equals(intent.getAction())) {
            return;
        }

        byte[] data = intent.getByteArrayExtra("data");
        if (data == null) {
            return;
        }
        Context app = context.getApplicationContext();
        // The newer subscription-index extra wins, the older "subscription" extra is the fallback,
        // and -1 means neither was sent.
        int slot = intent.getIntExtra("android.telephony.extra.SUBSCRIPTION_INDEX",
                intent.getIntExtra("subscription", -1));

        // goAsync lets the broadcast outlive onReceive so the work can run on the executor, and it
        // must be finished exactly once.
        PendingResult pending = goAsync();
        SmsStatusReceiver.WORK.execute(() -> {
            try {
                MmsPdu.Message message = MmsPdu.parse(data);
                // 130 is the m-notification-ind message type.
                if (message.type != SmsStore.MMS_NOTIFICATION
                        || message.contentLocation == null) {
                    return;
                }
                if (NumberBlocking.isBlocked(app, message.from)) {
                    return;
                }
                // A push whose transaction id SmsStore already holds is skipped, so a repeated
                // notice does not start a second download.
                if (SmsStore.hasMms(app, message.transactionId, null)) {
                    return;
                }

                SmsSender.download(app, message.contentLocation,
                        message.transactionId, message.from, slot, -1L);
            } catch (Exception e) {
                // Ignore a malformed push.
            } finally {
                pending.finish();
            }
        });
    }
}
