/*
 * Handles the actions on call notifications: hang up or decline the current primary call, or dial
 * a number back. A nested receiver builds the missed-call notification when Telecom asks for it.
 * It reads the missed count and number on a background thread and keeps the broadcast open until
 * that work ends.
 */
package cloud.ixvoro.mobile.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.telecom.Call;
import android.telecom.TelecomManager;

/** Handles call notification actions: hang up, decline and call back. */
public class CallActionReceiver extends BroadcastReceiver {
    static final String ACTION_HANG_UP = "cloud.ixvoro.mobile.phone.HANG_UP";
    static final String ACTION_DECLINE = "cloud.ixvoro.mobile.phone.DECLINE";
    static final String ACTION_CALL_BACK = "cloud.ixvoro.mobile.phone.CALL_BACK";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A switch on a null String throws NullPointerException, so a missing action becomes "",
        // which matches no case and does nothing.
        String action = intent.getAction() == null ? "" : intent.getAction();
        // May be null when no call is active; hang-up and decline then do nothing.
        Call call = CallState.primary();
        switch (action) {
            case ACTION_HANG_UP:
                if (call != null) call.disconnect();
                return;
            case ACTION_DECLINE:
                // Declines without sending a text-message reply.
                if (call != null) call.reject(false, null);
                return;
            case ACTION_CALL_BACK:
                // The missed-call notification is cancelled first; the number comes from the data
                // URI's scheme-specific part, e.g. tel:555 gives "555".
                CallNotifier.cancelMissed(context);
                if (intent.getData() != null)
                    Dialer.call(context, intent.getData().getSchemeSpecificPart(), -1);
                return;
        }
    }

    /** Shows the missed-call notification when Telecom asks for it. */
    public static class MissedCalls extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!TelecomManager.ACTION_SHOW_MISSED_CALLS_NOTIFICATION.equals(intent.getAction()))
                return;
            Context appContext = context.getApplicationContext();
            // goAsync keeps the broadcast alive while the thread queries the call log; finish runs
            // in finally, so it is released even when the work throws.
            PendingResult result = goAsync();
            new Thread(() -> {
                try {
                    int count = CallLogStore.missed(appContext);
                    // For a single missed call, look up its number from the newest missed row.
                    String number = null;
                    // A number is looked up only for exactly one missed call; with several, number
                    // stays null.
                    if (count == 1 && CallLogStore.canRead(appContext)) {
                        try (Cursor cursor = appContext.getContentResolver().query(
                            CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls.NUMBER },
                            CallLog.Calls.NEW + "=1 AND " + CallLog.Calls.TYPE + "=" +
                                CallLog.Calls.MISSED_TYPE,
                            null, CallLog.Calls.DEFAULT_SORT_ORDER)) {
                            // DEFAULT_SORT_ORDER puts the newest row first, so the first row is
                            // taken.
                            if (cursor != null && cursor.moveToFirst()) number = cursor.getString(0);
                        }
                    }
                    CallNotifier.missed(appContext, count, number);
                } catch (Exception ignored) {
                } finally { result.finish(); }
            }, "ixvoro-missed-calls").start();
        }
    }
}
