/*
 * Drives the Android side of ringing. onEvents passes each parsed ring or cancel into the shared
 * BOOK. Only when BOOK accepts a new ring and MainActivity is not visible does it post an
 * incoming-call notification and schedule timeout on the main looper for the call's endsAt. Every
 * way a call ends (cancel, timeout, answer, decline, stopAll) first ends it in BOOK, then dismiss
 * removes the notification and closes the call screen for its key; some paths also post a
 * missed-call notice. BOOK returning null means the call was already ended, so a second end path
 * neither dismisses nor reports it again.
 */
package cloud.ixvoro.mobile.ring;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;

import cloud.ixvoro.mobile.MainActivity;
import cloud.ixvoro.mobile.R;
import cloud.ixvoro.mobile.notify.Notifier;

import java.util.List;

import org.json.JSONObject;

/**
 * Turns ring events into alerts and back again.
 *
 * <p>A ring event either starts or cancels a call. What happens next depends on
 * what the user is doing at that moment:
 *
 * <ul>
 *   <li><b>App open</b> — the call is marked handled and left to the page.</li>
 *   <li><b>App closed</b> — post an incoming-call notification. When the call is
 *       answered, declined, missed or cancelled it has to be taken down again.</li>
 * </ul>
 *
 * <ul>
 *   <li>{@code ring_incoming} — high importance, ringtone and vibration.</li>
 *   <li>{@code ring_missed} — a "you missed a call" notice; tapping it opens the
 *       web client on the missed call.</li>
 * </ul>
 */
final class RingAlerts {

    private static final String TAG = "IxvoroRing";

    /** Incoming calls. High importance. */
    static final String CHANNEL_INCOMING = "ring_incoming";

    /** "You missed a call". */
    static final String CHANNEL_MISSED = "ring_missed";

    /** Tag of the incoming-call notifications. */
    private static final String TAG_RING = "ring";

    /** Tag of the missed-call notifications. */
    private static final String TAG_MISSED = "ring_missed";

    /**
     * Main-looper handler used for the ring timeouts and for closing RingActivity, so both run on
     * the UI thread whichever thread delivered the events.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** The ringing calls. See {@link RingBook}. */
    static final RingBook BOOK = new RingBook();

    /** Vibration for the incoming-call notification: wait, buzz, pause. */
    private static final long[] VIBRATION = new long[] {0, 800, 800};

    private RingAlerts() {}

    /** Handle a batch of ring events. */
    static void onEvents(Context context, List<RingEvents.Event> events) {
        // One timestamp for the whole batch, so every event in it is judged against the same now.
        long now = System.currentTimeMillis();
        for (RingEvents.Event event : events) {
            if (!event.ring) {
                // cancel returns null when the call was not ringing here, and then nothing is
                // dismissed or reported; it still marks the key finished, so a ring arriving after
                // its cancel is refused.
                RingBook.Call ended = BOOK.cancel(event.roomId, event.callId, now);
                if (ended != null) {
                    dismiss(context, ended);
                    // Only reason "ended" yields a missed-call notice; other reasons, including
                    // the "answered" default RingEvents gives a cancel without a reason, just
                    // dismiss.
                    if (RingBook.missedOn(event.reason)) {
                        missed(context, ended);
                    }
                }
                continue;
            }

            // endsAt is now plus remainingMs; with now 1,000,000 and 30,000 remaining, endsAt is
            // 1,030,000.
            RingBook.Call call = event.call(now);
            // ring returns false for a duplicate, an already ended call, or one with no time left,
            // so those events are dropped without any alert.
            if (BOOK.ring(call, now)) {
                // The call is ended in BOOK straight away, so a later ring or cancel for it does
                // nothing here and no notification or timeout is created.
                if (MainActivity.visible()) {
                    // The page is on screen and handles the call itself.
                    BOOK.handled(call.roomId, call.callId, now);
                    continue;
                }
                show(context, call);
                // With the numbers above the timeout runs after 30,000 ms. If the call ends
                // earlier by another path, BOOK.timeout finds it gone and the callback does
                // nothing.
                MAIN.postDelayed(() -> timeout(context, call.roomId, call.callId),
                        Math.max(0, call.endsAt - now));
            }
        }
    }

    /** The ring window ran out: treat it as missed. */
    static void timeout(Context context, String roomId, String callId) {
        // BOOK.timeout returns null when the call already ended or is still more than a second
        // from endsAt, so a stale or early callback has no effect.
        RingBook.Call call = BOOK.timeout(roomId, callId, System.currentTimeMillis());
        if (call == null) {
            return;
        }
        // Dismiss comes before the missed notice so the ringing notification and call screen are
        // gone when the missed one appears.
        dismiss(context, call);
        missed(context, call);
    }

    /** The call was answered on this device. */
    static RingBook.Call answered(Context context, String roomId, String callId) {
        // Ends the call in BOOK even if it was not ringing here, so a later ring for the same key
        // is refused; the notification is only removed when a ringing call was found.
        RingBook.Call call = BOOK.handled(roomId, callId, System.currentTimeMillis());
        if (call != null) {
            dismiss(context, call);
        }
        // The relay is sent even when call is null, and that null is what the caller gets back.
        tell(context, roomId, callId, "answered");
        return call;
    }

    /** The call was declined on this device. */
    static void declined(Context context, String roomId, String callId) {
        // Same as answered: the key is marked finished whether or not it was ringing, and only a
        // found call is dismissed.
        RingBook.Call call = BOOK.handled(roomId, callId, System.currentTimeMillis());
        if (call != null) {
            dismiss(context, call);
        }
        // The relay goes out with reason "declined" regardless of whether the call was ringing
        // here.
        tell(context, roomId, callId, "declined");
    }

    /** End every ringing call, optionally reporting each one as missed. */
    static void stopAll(Context context, boolean missed) {
        // clear marks every ringing call finished, so none of them can ring again until it is
        // forgotten after FORGET_MS.
        List<RingBook.Call> ended = BOOK.clear(System.currentTimeMillis());
        for (RingBook.Call call : ended) {
            dismiss(context, call);
            if (missed) {
                missed(context, call);
            }
        }
    }

    /**
     * Relay a cancel for the call to the server.
     *
     * <p>Best effort, off the main thread; a failure is only logged.
     */
    private static void tell(Context context, String roomId, String callId, String reason) {
        // Without a stored session there is nowhere to relay to, so nothing is sent.
        Ring.Session session = Ring.stored(context);
        if (session == null) {
            return;
        }
        // A separate thread keeps the network request off the caller's thread, which can be the
        // main thread when answering or declining.
        new Thread(() -> {
            try {
                String body = new JSONObject()
                        .put("room_id", roomId)
                        .put("call_id", callId)
                        .put("reason", reason)
                        .toString();
                Ring.Result sent = Ring.request(session, "POST", "cancel", body, 15000, false);
                // Any status other than 200 is only logged; there is no retry.
                if (sent.status != 200) {
                    Log.w(TAG, "cancel not relayed: HTTP " + sent.status);
                }
            } catch (Exception e) {
                Log.w(TAG, "cancel not relayed: " + e);
            }
        }, "ixvoro-ring-cancel").start();
    }

    // Notifications.

    /** One notification per room+call. */
    private static int id(RingBook.Call call) {
        // Derived from the room|call key, so posting and cancelling the same call always agree on
        // the id. The activity pending intents use id, id+1 and id+2 as request codes to stay
        // distinct; the decline broadcast reuses id because broadcast and activity pending intents
        // do not clash.
        return call.key().hashCode();
    }

    /** Who is calling: the room's name for a group call in a named room, else the caller. */
    static String title(Context context, RingBook.Call call) {
        // For a direct call, or a group call in a room with no name, this is the caller's display
        // name.
        return call.group && call.roomName != null ? call.roomName : call.callerName;
    }

    /**
     * Formats the incoming-audio or incoming-video string with the app name; for a group call in a
     * named room the caller's name follows a middle dot, since the title then shows the room
     * instead.
     */
    static String subtitle(Context context, RingBook.Call call) {
        String app = context.getString(R.string.app_name);
        String kind = context.getString(
                call.video ? R.string.ring_incoming_video : R.string.ring_incoming_audio, app);
        return call.group && call.roomName != null ? kind + " · " + call.callerName : kind;
    }

    private static void show(Context context, RingBook.Call call) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // With notifications off nothing is posted, yet the call stays ringing in BOOK and
        // onEvents still schedules its timeout.
        if (!manager.areNotificationsEnabled()) {
            return;
        }
        // On O and later a notification needs its channel to exist before it is posted.
        channels(context);

        // The caller id is the person key, and the same title used for the notification is its
        // name.
        Person person = new Person.Builder()
                .setName(title(context, call))
                .setKey(call.caller)
                .setImportant(true)
                .build();

        // The incoming-call screen.
        Intent screen = new Intent(context, RingActivity.class)
                .putExtra(EXTRA_ROOM, call.roomId)
                .putExtra(EXTRA_CALL, call.callId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent with the same
        // request code; FLAG_IMMUTABLE stops the receiver filling in or changing them.
        PendingIntent fullScreen = PendingIntent.getActivity(context, id(call), screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Answering from the notification goes through the same activity.
        Intent answer = new Intent(RingActivity.ACTION_ANSWER, null, context, RingActivity.class)
                .putExtra(EXTRA_ROOM, call.roomId)
                .putExtra(EXTRA_CALL, call.callId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A distinct action plus request code id+1 keeps this pending intent separate from the
        // full-screen one, which targets the same activity.
        PendingIntent answerPi = PendingIntent.getActivity(context, id(call) + 1, answer,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Declining goes to a broadcast receiver instead of an activity, so no screen is opened.
        Intent decline = new Intent(RingActionReceiver.ACTION_DECLINE, null, context, RingActionReceiver.class)
                .putExtra(EXTRA_ROOM, call.roomId)
                .putExtra(EXTRA_CALL, call.callId);
        PendingIntent declinePi = PendingIntent.getBroadcast(context, id(call), decline,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // At least one second, so a call whose endsAt has just passed still gets a positive
        // timeout; endsAt 400 ms away gives 1000.
        long timeoutAfter = Math.max(1000, call.endsAt - System.currentTimeMillis());

        // Ongoing and not auto-cancelled, so the notification leaves only through dismiss or once
        // timeoutAfter elapses.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_INCOMING)
                .setSmallIcon(R.drawable.ic_call_notification)
                .setColor(context.getColor(R.color.accent))
                .setContentTitle(title(context, call))
                .setContentText(subtitle(context, call))
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setTimeoutAfter(timeoutAfter)
                .setFullScreenIntent(fullScreen, true)
                .setContentIntent(fullScreen)
                .addPerson(person);

        // Pre-O: the notification itself makes the sound. On O and later the
        // channel does, see channels().
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Below O the sound and vibration are set on the notification itself, using the
            // ringtone on the ring stream.
            builder.setSound(Settings.System.DEFAULT_RINGTONE_URI,
                            AudioManager.STREAM_RING)
                    .setVibrate(VIBRATION);
        }

        Notification notification;
        try {
            // Building with CallStyle may throw a RuntimeException; the fallback below then adds
            // decline and answer as ordinary actions on the same builder.
            NotificationCompat.CallStyle style = NotificationCompat.CallStyle
                    .forIncomingCall(person, declinePi, answerPi)
                    .setIsVideo(call.video);
            notification = builder.setStyle(style).build();
        } catch (RuntimeException e) {
            // CallStyle was rejected: fall back to plain answer and decline actions.
            notification = builder.setStyle(null)
                    .addAction(R.drawable.ic_call_end, context.getString(R.string.call_decline), declinePi)
                    .addAction(R.drawable.ic_call_answer, context.getString(R.string.call_answer), answerPi)
                    .build();
        }
        // FLAG_INSISTENT repeats the sound until the notification is cancelled or the shade is
        // opened.
        notification.flags |= Notification.FLAG_INSISTENT;

        try {
            // Posted under TAG_RING with the call's id; dismiss cancels by that same pair.
            manager.notify(TAG_RING, id(call), notification);
        } catch (SecurityException e) {
            // Posting notifications is not permitted.
            Log.w(TAG, "incoming call not shown: " + e);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "incoming call not shown: " + e);
        }
    }

    private static void dismiss(Context context, RingBook.Call call) {
        // Cancelling an id that is not posted does nothing, so dismiss also works for calls that
        // were never shown as a notification.
        NotificationManagerCompat.from(context).cancel(TAG_RING, id(call));
        // RingActivity.close is posted to the main looper with the call's key, so it runs on the
        // UI thread whichever thread called dismiss.
        MAIN.post(() -> RingActivity.close(call.key()));
    }

    /** The call went unanswered: post a missed-call notification, one per room. */
    private static void missed(Context context, RingBook.Call call) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        if (!manager.areNotificationsEnabled()) {
            return;
        }
        channels(context);

        // Tapping "you missed a call" opens the web client on that call.
        String url = RingBook.missedUrl(context.getString(R.string.home_url), call.roomId, call.callId);
        Intent open = new Intent(context, MainActivity.class)
                .putExtra(Notifier.EXTRA_URL, url)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code id+2 keeps this tap intent apart from the full-screen and answer intents of
        // the same call.
        PendingIntent tap = PendingIntent.getActivity(context, id(call) + 2, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_MISSED)
                .setSmallIcon(R.drawable.ic_call_missed)
                .setColor(context.getColor(R.color.accent))
                // The caller as title, the wording as text.
                .setContentTitle(title(context, call))
                .setContentText(context.getString(R.string.ring_missed,
                        context.getString(R.string.app_name)))
                .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setAutoCancel(true)
                .setContentIntent(tap);

        try {
            // Keyed by the room's hash instead of the call's, so a newer missed call in the same
            // room replaces the earlier notice.
            manager.notify(TAG_MISSED, call.roomId.hashCode(), builder.build());
        } catch (SecurityException e) {
            // Posting notifications is not permitted; nothing to show.
        }
    }

    private static void channels(Context context) {
        // Channels exist only from O on; earlier versions take sound and vibration from the
        // notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        String app = context.getString(R.string.app_name);

        // Name and importance are fixed at creation, so channels are created
        // once, on demand.
        if (manager.getNotificationChannel(CHANNEL_INCOMING) == null) {
            NotificationChannel incoming = new NotificationChannel(CHANNEL_INCOMING,
                    context.getString(R.string.ring_channel_incoming, app),
                    NotificationManager.IMPORTANCE_HIGH);
            // The incoming channel plays the default ringtone with ringtone usage and vibrates in
            // the same pattern as the pre-O path.
            incoming.setSound(Settings.System.DEFAULT_RINGTONE_URI,
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build());
            incoming.enableVibration(true);
            incoming.setVibrationPattern(VIBRATION);
            incoming.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            manager.createNotificationChannel(incoming);
        }

        // Missed calls get default importance: they appear without the heads-up treatment of
        // incoming calls.
        if (manager.getNotificationChannel(CHANNEL_MISSED) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_MISSED,
                    context.getString(R.string.ring_channel_missed, app),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * Extra keys carrying the room and call ids to RingActivity and RingActionReceiver.
     */
    static final String EXTRA_ROOM = "ixvoro.ring.room";
    static final String EXTRA_CALL = "ixvoro.ring.call";
}
