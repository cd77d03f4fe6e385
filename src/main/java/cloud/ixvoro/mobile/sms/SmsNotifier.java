/*
 * Builds and posts the SMS notifications: one per thread for an incoming message, with inline
 * reply and mark-as-read actions, a quiet notice after an automatic reply, and a notice when a
 * reply fails. A thread's message and failure notices share the tag CHANNEL and the id (int)
 * threadId, so each replaces the other and cancel removes either one. The automatic-reply notice
 * uses its own tag and is left alone by cancel. On API 26 and later, channels are created the
 * first time a notification needs them. Opening goes to MainActivity, while reply and read go to
 * SmsStatusReceiver without showing any UI.
 */
package cloud.ixvoro.mobile.sms;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;

import cloud.ixvoro.mobile.MainActivity;
import cloud.ixvoro.mobile.R;
import cloud.ixvoro.mobile.phone.Sims;

/**
 * Incoming message notifications: MessagingStyle, an inline reply and mark-as-read.
 *
 * <p>The reply does not open the app; it is handled by {@link SmsStatusReceiver}.
 */
final class SmsNotifier {

    /**
     * Holds only static members and is never instantiated.
     */
    private SmsNotifier() {}

    /** Incoming messages: vibration, heads-up. */
    static final String CHANNEL = "sms";
    /** Automatic replies: low importance, no badge. */
    static final String CHANNEL_AUTO = "sms_auto";

    /**
     * The action sets where each intent goes: OPEN goes to MainActivity, while READ and REPLY go
     * to SmsStatusReceiver.
     */
    static final String ACTION_OPEN = "cloud.ixvoro.mobile.sms.OPEN";
    static final String ACTION_READ = "cloud.ixvoro.mobile.sms.READ";
    static final String ACTION_REPLY = "cloud.ixvoro.mobile.sms.REPLY";

    /** The thread id. */
    static final String EXTRA_THREAD = "ixvoro.sms.thread";
    /** The SIM the message arrived on, used for the reply. */
    static final String EXTRA_SIM = "ixvoro.sms.sim";
    /** The body of a failed reply, passed along when the conversation is opened. */
    static final String EXTRA_BODY = "ixvoro.sms.body";

    /**
     * The RemoteInput key under which the reply broadcast carries the typed text.
     */
    static final String KEY_REPLY = "reply";

    /**
     * Shows (or updates, keyed by thread) the notification for one thread. A negative
     * {@code threadId} is ignored, as is a thread that is currently showing.
     */
    static void show(Context context, long threadId, String address, String body, int sim) {
        if (threadId < 0) return;
        if (SmsPlugin.isShowing(threadId)) return;

        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // Returning here, before channel(), means no channel is created while notifications are
        // switched off.
        if (!manager.areNotificationsEnabled()) return;
        channel(context);

        String sender = new SmsStore.Contacts(context).name(address);
        // Falls back to the raw address, then to an empty string, so the title and person name are
        // never null.
        if (sender == null) sender = address != null ? address : "";

        // The cast keeps only the low 32 bits of the thread id, so 4294967297 becomes 1. The same
        // value is the notify id and the base request code.
        int request = (int) threadId;
        long now = System.currentTimeMillis();

        // The thread id goes to the activity as a String, while the receiver intents below carry
        // it as a long.
        Intent open = new Intent(ACTION_OPEN, null, context, MainActivity.class)
            .putExtra(EXTRA_THREAD, String.valueOf(threadId))
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent openApp = PendingIntent.getActivity(context, request, open,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Mutable so that the system can add the RemoteInput text to the intent. An immutable
        // intent would reach the receiver without the reply text.
        PendingIntent reply = PendingIntent.getBroadcast(context, request,
            new Intent(ACTION_REPLY, null, context, SmsStatusReceiver.class)
                .putExtra(EXTRA_THREAD, threadId)
                .putExtra(EXTRA_SIM, sim),
            PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Generated replies allow suggested responses. Because no UI is shown, the reply is sent
        // from the shade without opening the app.
        NotificationCompat.Action answer = new NotificationCompat.Action.Builder(
            R.drawable.ic_sms_reply, context.getString(R.string.sms_reply), reply)
            .addRemoteInput(new RemoteInput.Builder(KEY_REPLY)
                .setLabel(context.getString(R.string.sms_reply)).build())
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
            .setAllowGeneratedReplies(true)
            .setShowsUserInterface(false)
            .build();

        // Shares the request code with the reply intent but stays a separate PendingIntent because
        // its action differs. FLAG_UPDATE_CURRENT refreshes its thread extra.
        PendingIntent read = PendingIntent.getBroadcast(context, request,
            new Intent(ACTION_READ, null, context, SmsStatusReceiver.class)
                .putExtra(EXTRA_THREAD, threadId),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action markRead = new NotificationCompat.Action.Builder(
            R.drawable.ic_sms_reply, context.getString(R.string.sms_mark_read), read)
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
            .setShowsUserInterface(false)
            .build();

        Person you = new Person.Builder().setName(context.getString(R.string.sms_you)).build();
        // The peer is keyed by the raw address, which may be null when address is.
        Person peer = new Person.Builder().setName(sender).setKey(address).build();
        // Each call builds a new style holding one message. An update for the same thread replaces
        // the notification, so earlier messages are not kept in it.
        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(you)
            .addMessage(body, now, peer);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_sms_notification)
            .setColor(context.getColor(R.color.accent))
            .setStyle(style)
            .setContentTitle(sender)
            .setContentText(body)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(openApp)
            .addAction(answer)
            .addAction(markRead);
        String simLabel = Sims.label(context, sim);
        // Sub text is set only when the SIM has a label.
        if (simLabel != null) builder.setSubText(simLabel);

        try {
            // Posted under the tag and id that cancel() and replyFailed() also use for this
            // thread.
            manager.notify(CHANNEL, request, builder.build());
        } catch (SecurityException denied) {
            // Revoked between areNotificationsEnabled() and here.
        }
    }

    /**
     * Notifies about an automatic reply that went out, on its own low-importance channel.
     * Tapping it opens the conversation.
     */
    static void autoReplied(Context context, long threadId, String address, String body) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        if (!manager.areNotificationsEnabled()) return;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager system = context.getSystemService(NotificationManager.class);
            // Created once. After that, the existing channel's settings are left as they are.
            if (system.getNotificationChannel(CHANNEL_AUTO) == null) {
                NotificationChannel channel =
                    new NotificationChannel(CHANNEL_AUTO,
                        context.getString(R.string.sms_auto_channel),
                        NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                system.createNotificationChannel(channel);
            }
        }

        String sender = new SmsStore.Contacts(context).name(address);
        if (sender == null) sender = address != null ? address : "";
        // Used with the CHANNEL_AUTO tag, so it does not replace the thread's message
        // notification. This method does not reject a negative thread id, so the notice is still
        // posted, only without a tap action.
        int request = (int) threadId;

        NotificationCompat.Builder builder =
            new NotificationCompat.Builder(context, CHANNEL_AUTO)
                .setSmallIcon(R.drawable.ic_sms_notification)
                .setColor(context.getColor(R.color.accent))
                .setContentTitle(context.getString(R.string.sms_auto_sent, sender))
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSilent(true)
                .setAutoCancel(true);
        // Only a known thread can be opened.
        if (threadId >= 0) {
            // Extras do not tell PendingIntents apart, so this intent matches the open intent in
            // show(). XOR with 0x40000000 flips bit 30 to give it a different request code, for
            // example thread 5 becomes 1073741829. Otherwise FLAG_UPDATE_CURRENT would share one
            // PendingIntent between the two notifications.
            builder.setContentIntent(PendingIntent.getActivity(context, request ^ 0x4000_0000,
                new Intent(ACTION_OPEN, null, context, MainActivity.class)
                    .putExtra(EXTRA_THREAD, String.valueOf(threadId))
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        try {
            manager.notify(CHANNEL_AUTO, request, builder.build());
        } catch (SecurityException denied) {
            // Notifications disabled meanwhile, nothing to report here.
        }
    }

    /**
     * Reports a failed reply on the message channel. Tapping it opens the conversation.
     */
    static void replyFailed(Context context, long threadId, String body) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // Unlike autoReplied, a negative thread id is dropped here before anything is posted.
        if (threadId < 0 || !manager.areNotificationsEnabled()) return;
        channel(context);
        int request = (int) threadId;
        // Carries the failed text in EXTRA_BODY. XOR with 0x20000000 (thread 5 becomes 536870917)
        // keeps this PendingIntent apart from the open intents of show() and autoReplied. With a
        // shared PendingIntent, FLAG_UPDATE_CURRENT would add the body to, or remove it from, the
        // other notifications' intents.
        Intent open = new Intent(ACTION_OPEN, null, context, MainActivity.class)
            .putExtra(EXTRA_THREAD, String.valueOf(threadId))
            .putExtra(EXTRA_BODY, body)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_sms_notification)
            .setColor(context.getColor(R.color.accent))
            .setContentTitle(context.getString(R.string.sms_reply_failed))
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setCategory(NotificationCompat.CATEGORY_ERROR)
            .setSilent(true)
            .setAutoCancel(true)
            // The body rides along with the intent.
            .setContentIntent(PendingIntent.getActivity(context, request ^ 0x2000_0000, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        try {
            // This uses the same tag and id as show(), so the failure notice replaces any
            // incoming-message notification for this thread.
            manager.notify(CHANNEL, request, builder.build());
        } catch (SecurityException denied) {
            // Revoked between the check above and here.
        }
    }

    /** Cancels the notification of a thread. */
    static void cancel(Context context, long threadId) {
        // Removes only the CHANNEL-tagged notification. It uses the same int cast as show(), and
        // the automatic-reply notice stays.
        NotificationManagerCompat.from(context).cancel(CHANNEL, (int) threadId);
    }

    private static void channel(Context context) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // An existing channel is returned untouched, so its importance and vibration settings stay
        // under the user's control.
        if (manager.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel channel = new NotificationChannel(
            CHANNEL, context.getString(R.string.sms_channel), NotificationManager.IMPORTANCE_HIGH);
        channel.enableVibration(true);
        manager.createNotificationChannel(channel);
    }
}
