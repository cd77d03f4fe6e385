/*
 * Runs as a started service: the reply text comes from EXTRA_TEXT, and the recipients are parsed
 * from the intent uri by SmsPlugin.recipientsOf. The text is sent with no attachments and
 * subscription -1 on the shared WORK executor. Each start stops itself by its own startId, so
 * overlapping starts do not end one another early.
 */
package cloud.ixvoro.mobile.sms;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import java.util.Collections;
import java.util.List;

// Sends a quick reply (text in EXTRA_TEXT, recipients in the uri) without
// opening the app, and stops itself once done.
public class SmsRespondService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String text = intent == null ? null : intent.getStringExtra(Intent.EXTRA_TEXT);
        Uri data = intent == null ? null : intent.getData();
        List<String> to = data == null ? Collections.emptyList() : SmsPlugin.recipientsOf(data);
        if (text == null || text.trim().isEmpty() || to.isEmpty()) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        SmsStatusReceiver.WORK.execute(() -> {
            try {
                // Send failures are dropped silently.
                SmsSender.send(getApplicationContext(), to, text, Collections.emptyList(), -1);
            } catch (Exception ignored) {
                // nothing to show: this service is headless
            } finally {
                stopSelf(startId);
            }
        });
        // Not restarted if killed, so a reply that was in progress is not resent.
        return START_NOT_STICKY;
    }
}
