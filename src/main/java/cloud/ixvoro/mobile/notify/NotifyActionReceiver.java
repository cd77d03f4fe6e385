/*
 * Receives the mark-as-read broadcast from an event notification and hands its positive event ID
 * to NotifyWorker.read; broadcasts with another action or without an ID are ignored.
 */
package cloud.ixvoro.mobile.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Handles the mark-as-read action of event notifications. */
public class NotifyActionReceiver extends BroadcastReceiver {
    static final String READ = "cloud.ixvoro.mobile.notify.READ";

    @Override public void onReceive(Context context, Intent intent) {
        long event = intent.getLongExtra(Notifier.EXTRA_EVENT, 0);
        if (!READ.equals(intent.getAction()) || event <= 0) return;
        NotifyWorker.read(context, event);
    }
}
