/*
 * Posts and clears the app's two call notifications: one for the current live call and one for
 * missed calls. update reads the primary call from CallState, builds either the ringing or the
 * ongoing layout, and reposts it under one tag and id. missed does the same for the missed-calls
 * entry under a second tag and id. Both create any missing channels before posting. Their buttons
 * send broadcasts to CallActionReceiver or open CallActivity or MainActivity.
 */
package cloud.ixvoro.mobile.phone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telecom.Call;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;

import cloud.ixvoro.mobile.MainActivity;
import cloud.ixvoro.mobile.R;

/**
 * The single global call notification.
 *
 * <p>One notification at a time, always re-issued under the same tag and id so it is
 * replaced in place. A ringing call uses the incoming channel with
 * {@link NotificationCompat.CallStyle#forIncomingCall} and a full-screen intent; any
 * other live call uses the ongoing channel with a Hang up action.
 */
final class CallNotifier {

  /**
   * Channel ids; channels() creates a channel only when it is missing, so later edits to its
   * settings here do not reach a channel that already exists.
   */
  static final String CHANNEL_INCOMING = "calls_incoming";
  static final String CHANNEL_ONGOING = "calls_ongoing";
  static final String CHANNEL_MISSED = "calls_missed";

  /**
   * A notification is identified by its tag plus id, so every cancel must use the same pair as its
   * notify: ("call", 1) and ("missed", 2).
   */
  private static final String TAG_CALL = "call";
  private static final String TAG_MISSED = "missed";

  /** Action of the intent that opens the app's call list. */
  static final String ACTION_SHOW_CALLS = "cloud.ixvoro.mobile.phone.SHOW_CALLS";

  private CallNotifier() {}

  /** Reflect the current call state: post for a live call, cancel otherwise. */
  static void update(Context ctx) {
    final NotificationManagerCompat nm = NotificationManagerCompat.from(ctx);
    final Call call = CallState.primary();
    // primary() returns null when no top-level call exists, and a disconnecting or disconnected
    // call counts as not live, so either case removes the notification.
    if (call == null || !CallState.live(CallState.state(call))) {
      nm.cancel(TAG_CALL, 1);
      return;
    }
    // On Android O and later a notification posted to a channel that does not exist is not shown,
    // so the channels are ensured first.
    channels(ctx);

    final CallInfo info = CallInfo.of(ctx, call);
    final Person caller = new Person.Builder()
        .setName(info.title(ctx))
        .setImportant(true)
        .build();

    // Tapping the notification opens the call screen.
    final PendingIntent full = PendingIntent.getActivity(ctx, 1,
        new Intent(ctx, CallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    // Request codes 1 to 5 are distinct across this class; with FLAG_UPDATE_CURRENT a matching
    // request code and equal intent would update an existing PendingIntent instead of making a new
    // one.
    final int state = CallState.state(call);
    final NotificationCompat.Builder b;
    if (state == Call.STATE_RINGING) {
      // Answer opens CallActivity with ACTION_ANSWER, while Decline is a broadcast built by
      // action().
      final PendingIntent answer = PendingIntent.getActivity(ctx, 2,
          new Intent(CallActivity.ACTION_ANSWER, null, ctx, CallActivity.class)
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      b = new NotificationCompat.Builder(ctx, CHANNEL_INCOMING)
          .setStyle(NotificationCompat.CallStyle.forIncomingCall(
              caller, action(ctx, CallActionReceiver.ACTION_DECLINE), answer))
          .setFullScreenIntent(full, true)
          .setPriority(NotificationCompat.PRIORITY_MAX);
    } else {
      b = new NotificationCompat.Builder(ctx, CHANNEL_ONGOING)
          .setContentTitle(info.title(ctx))
          .setPriority(NotificationCompat.PRIORITY_DEFAULT)
          .addAction(R.drawable.ic_call_end, ctx.getString(R.string.call_hang_up),
              action(ctx, CallActionReceiver.ACTION_HANG_UP));
      // The chronometer counts from the connect time. An active call whose connect time is still 0
      // falls to the else branch and shows the "calling" text, because only STATE_HOLDING selects
      // "on hold".
      final long since = call.getDetails().getConnectTimeMillis();
      if (state == Call.STATE_ACTIVE && since > 0) {
        b.setWhen(since).setShowWhen(true).setUsesChronometer(true);
        b.setContentText(ctx.getString(R.string.call_ongoing));
      } else {
        b.setContentText(ctx.getString(
            state == Call.STATE_HOLDING ? R.string.call_on_hold : R.string.call_calling));
      }
    }

    // These settings apply to both layouts; setOnlyAlertOnce keeps the frequent reposts on each
    // state or details change from alerting again.
    b.setSmallIcon(R.drawable.ic_call_notification)
        .setColor(ctx.getColor(R.color.accent))
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setContentIntent(full)
        .addPerson(caller);
    // The sub text appears only when CallInfo yields a SIM label.
    if (info.sim != null) b.setSubText(info.sim);

    // A SecurityException from notify is swallowed, so the call goes on with no notification
    // shown.
    try {
      nm.notify(TAG_CALL, 1, b.build());
    } catch (SecurityException ignored) {}
  }

  /**
   * Post (or clear, when {@code count <= 0}) the missed-calls notification. A single
   * missed call names the caller and offers Call back / Message.
   */
  static void missed(Context ctx, int count, String number) {
    final NotificationManagerCompat nm = NotificationManagerCompat.from(ctx);
    // A count of 0 or below, such as after the user has seen the missed calls, clears the entry
    // instead of posting it.
    if (count <= 0) {
      nm.cancel(TAG_MISSED, 2);
      return;
    }
    channels(ctx);

    final PendingIntent open = PendingIntent.getActivity(ctx, 3,
        new Intent(ACTION_SHOW_CALLS, null, ctx, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    final NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_MISSED)
        .setSmallIcon(R.drawable.ic_call_missed)
        .setColor(ctx.getColor(R.color.accent))
        .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
        .setAutoCancel(true)
        .setContentIntent(open)
        .setNumber(count);

    // Only one missed call with a known number gets a name and action buttons. For example, count
    // 3, or count 1 with a null number, takes the else branch: a plural title with the count and
    // no actions.
    if (count == 1 && number != null && !number.isEmpty()) {
      // lookup returns null for unknown numbers or without contacts permission, and the formatted
      // number is shown instead.
      final PhoneContacts.Who who = PhoneContacts.lookup(ctx, number);
      b.setContentTitle(ctx.getString(R.string.call_missed))
          .setContentText(who != null ? who.name : CallInfo.pretty(number));
      // Call back: a broadcast to CallActionReceiver with the tel: number.
      b.addAction(R.drawable.ic_call_answer, ctx.getString(R.string.call_back),
          PendingIntent.getBroadcast(ctx, 4,
              new Intent(CallActionReceiver.ACTION_CALL_BACK, Uri.fromParts("tel", number, null),
                  ctx, CallActionReceiver.class),
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
      // Message: opens the app with an smsto: link for the number.
      b.addAction(R.drawable.ic_sms_reply, ctx.getString(R.string.call_message),
          PendingIntent.getActivity(ctx, 5,
              new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null),
                  ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    } else {
      b.setContentTitle(ctx.getString(R.string.call_missed_many, count));
    }
    try {
      nm.notify(TAG_MISSED, 2, b.build());
    } catch (SecurityException ignored) {}
  }

  /**
   * Clears the missed-calls entry directly, without creating channels.
   */
  static void cancelMissed(Context ctx) {
    NotificationManagerCompat.from(ctx).cancel(TAG_MISSED, 2);
  }

  /**
   * The action string's hash serves as the request code, so Decline and Hang up each get their own
   * PendingIntent.
   */
  private static PendingIntent action(Context ctx, String action) {
    return PendingIntent.getBroadcast(ctx, action.hashCode(),
        new Intent(action, null, ctx, CallActionReceiver.class),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private static void channels(Context ctx) {
    // Channels exist only from Android O onward, and earlier versions need none.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    final NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    // The incoming and ongoing channels make no sound and do not vibrate.
    if (nm.getNotificationChannel(CHANNEL_INCOMING) == null) {
      // Incoming uses high importance and public lock-screen visibility, so the full-screen call
      // UI and caller name can appear while the device is locked.
      final NotificationChannel c = new NotificationChannel(CHANNEL_INCOMING,
          ctx.getString(R.string.call_channel_incoming), NotificationManager.IMPORTANCE_HIGH);
      c.setSound(null, null);
      c.enableVibration(false);
      c.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      nm.createNotificationChannel(c);
    }
    if (nm.getNotificationChannel(CHANNEL_ONGOING) == null) {
      final NotificationChannel c = new NotificationChannel(CHANNEL_ONGOING,
          ctx.getString(R.string.call_channel_ongoing), NotificationManager.IMPORTANCE_DEFAULT);
      c.setSound(null, null);
      c.enableVibration(false);
      nm.createNotificationChannel(c);
    }
    if (nm.getNotificationChannel(CHANNEL_MISSED) == null) {
      nm.createNotificationChannel(new NotificationChannel(CHANNEL_MISSED,
          ctx.getString(R.string.call_channel_missed), NotificationManager.IMPORTANCE_DEFAULT));
    }
  }
}
