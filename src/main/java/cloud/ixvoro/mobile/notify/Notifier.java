/*
 * Posts, lists and removes Android notifications for parsed notices, and keeps one group summary
 * in step with them. post checks permission and ensures the channels exist. It then issues one
 * notification per event under a shared tag, using an int ID from Notices.notificationId and
 * storing the event ID in the notification's extras. shown and summary read that extra and tag
 * back from the system's active notifications, which is how a status-bar entry is linked to its
 * event. cancel removes one event and then rebuilds or clears the summary; remove skips that
 * second step.
 */
package cloud.ixvoro.mobile.notify;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import cloud.ixvoro.mobile.MainActivity;
import cloud.ixvoro.mobile.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Builds notifications without importing any AndroidX type into the pure parser/policy class. */
public final class Notifier {
    /**
     * Extra key for the event ID, used both on the tap and read intents and inside each
     * notification's extras.
     */
    public static final String EXTRA_EVENT = "cloud.ixvoro.mobile.EVENT";
    public static final String EXTRA_URL = "cloud.ixvoro.mobile.OPEN_URL";
    /**
     * Per-event notifications share this tag, so tag plus int ID identify one event; the summary
     * uses its own tag with ID 0.
     */
    static final String TAG = "ixvoro-event";
    static final String GROUP = "ixvoro.notices";
    static final String SUMMARY_TAG = "ixvoro-summary";

    private Notifier() {
    }

    public static void channels(Context context) {
        // Channels exist only from Android O; on older releases the per-notification priority set
        // in post applies instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;

        // One channel per notice level; the user can still override them in system settings.
        NotificationChannel urgent = new NotificationChannel(Notices.URGENT,
                context.getString(R.string.notify_channel_urgent),
                NotificationManager.IMPORTANCE_HIGH);
        urgent.setDescription(context.getString(R.string.notify_channel_urgent_text));
        urgent.enableVibration(true);

        NotificationChannel normal = new NotificationChannel(Notices.DEFAULT,
                context.getString(R.string.notify_channel_default),
                NotificationManager.IMPORTANCE_DEFAULT);
        normal.setDescription(context.getString(R.string.notify_channel_default_text));

        NotificationChannel quiet = new NotificationChannel(Notices.QUIET,
                context.getString(R.string.notify_channel_quiet),
                NotificationManager.IMPORTANCE_LOW);
        quiet.setDescription(context.getString(R.string.notify_channel_quiet_text));
        // Creating a channel that already exists does not reset the user's settings for it, so
        // this runs on every post without undoing user changes.
        for (NotificationChannel channel : new NotificationChannel[]{urgent, normal, quiet}) {
            channel.setLightColor(ContextCompat.getColor(context, R.color.accent));
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.setShowBadge(true);
            manager.createNotificationChannel(channel);
        }
    }

    static boolean allowed(Context context) {
        // From Android 13 the runtime POST_NOTIFICATIONS grant is required, and the app-level
        // notification switch must also be on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(context,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    static List<Long> shown(Context context) {
        List<Long> result = new ArrayList<>();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return result;
        try {
            for (StatusBarNotification status : manager.getActiveNotifications()) {
                // Entries without the extra map to null and are skipped, as are other tags and
                // non-positive IDs.
                Long id = status.getNotification().extras.containsKey(EXTRA_EVENT)
                        ? status.getNotification().extras.getLong(EXTRA_EVENT)
                        : null;
                if (TAG.equals(status.getTag()) && id != null && id > 0) result.add(id);
            }
        } catch (RuntimeException ignored) {
            // Active notifications unavailable; the IDs collected so far are returned.
        }
        return result;
    }

    /**
     * When notifications are not allowed, nothing is posted and nothing is queued for later.
     */
    static void post(Context context, Notices.Notice notice) {
        if (!allowed(context)) return;
        channels(context);
        int accent = ContextCompat.getColor(context, R.color.accent);
        // A notice without an accepted URL opens the home URL instead.
        String target = notice.url != null
                ? notice.url
                : context.getString(R.string.home_url);
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(target), context, MainActivity.class)
                .putExtra(EXTRA_URL, target)
                .putExtra(EXTRA_EVENT, notice.id)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        int id = Notices.notificationId(notice.id);
        // Using the notification ID as the request code gives each event its own PendingIntent,
        // and FLAG_UPDATE_CURRENT refreshes the extras when the same event is posted again. Tap
        // and read do not clash, because one is an activity PendingIntent and the other a
        // broadcast.
        PendingIntent tap = PendingIntent.getActivity(context, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent read = PendingIntent.getBroadcast(context, id,
                new Intent(context, NotifyActionReceiver.class)
                        .setAction(NotifyActionReceiver.READ)
                        .putExtra(EXTRA_EVENT, notice.id),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Stored on the notification so that shown and summary can recover the event ID from the
        // status bar.
        Bundle payload = new Bundle();
        payload.putLong(EXTRA_EVENT, notice.id);
        // Android displays this public form on secure lock screens. It deliberately omits the title,
        // body, and destination; the confidential private version is shown after the device unlocks.
        Notification publicVersion = new NotificationCompat.Builder(context, notice.channel())
                .setSmallIcon(R.drawable.ic_stat_ixvoro)
                .setColor(accent)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.notify_hidden))
                .build();
        // An empty body shows only the title with no expanded style, and a zero timestamp falls
        // back to the current time. setOnlyAlertOnce keeps a repost of the same event from
        // alerting again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notice.channel())
                .setSmallIcon(R.drawable.ic_stat_ixvoro)
                .setColor(accent)
                .setContentTitle(notice.title)
                .setContentText(notice.body.isEmpty() ? null : notice.body) // Collapsed previews.
                .setStyle(notice.body.isEmpty()
                        ? null
                        : new NotificationCompat.BigTextStyle().bigText(notice.body))
                .setWhen(notice.at > 0 ? notice.at : System.currentTimeMillis())
                .setShowWhen(true)
                .setAutoCancel(true)
                .setContentIntent(tap)
                .addAction(0, context.getString(R.string.notify_mark_read), read)
                .setCategory(category(notice.kind))
                .setPriority(priority(notice.level))
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(publicVersion)
                .setGroup(GROUP)
                .setOnlyAlertOnce(true)
                .addExtras(payload);
        NotificationManagerCompat.from(context).notify(TAG, id, builder.build());
    }

    /**
     * Passing the event as cleared drops its title from the summary, even if the system still
     * lists that notification as active.
     */
    static void cancel(Context context, long eventId) {
        remove(context, eventId);
        summary(context, Collections.emptyList(), Collections.singleton(eventId));
    }

    /** Removes a single event notification without updating the group summary. */
    static void remove(Context context, long eventId) {
        NotificationManagerCompat.from(context).cancel(TAG, Notices.notificationId(eventId));
    }

    /**
     * Builds the summary from the titles of notifications now showing, overlays the titles in
     * active, and removes the IDs in cleared.
     */
    static void summary(Context context, List<Notices.Notice> active, Collection<Long> cleared) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        Map<Long, CharSequence> titles = new LinkedHashMap<>();
        boolean existing = false;
        try {
            for (StatusBarNotification status : manager.getActiveNotifications()) {
                if (SUMMARY_TAG.equals(status.getTag())) existing = true;
                long id = status.getNotification().extras.getLong(EXTRA_EVENT, 0);
                if (TAG.equals(status.getTag()) && id > 0)
                    titles.put(id, status.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE, ""));
            }
        } catch (RuntimeException ignored) {
            // If the active list cannot be read, the summary is left exactly as it was.
            return;
        }
        // put keeps an existing key's position in the map, so an updated title stays in place; new
        // IDs are appended at the end.
        for (Notices.Notice notice : active) titles.put(notice.id, notice.title);
        for (Long eventId : cleared) titles.remove(eventId);

        List<CharSequence> values = new ArrayList<>(titles.values());
        // Reversing puts the most recently added entries first, and those are the ones the
        // six-line inbox shows.
        Collections.reverse(values);
        if (values.isEmpty()) {
            // With no titles left the summary is cancelled, even when notifications are not
            // allowed.
            NotificationManagerCompat.from(context).cancel(SUMMARY_TAG, 0);
            return;
        }
        // An existing summary is still refreshed here, so it can shrink to a single entry.
        if (values.size() < 2 && !existing) return; // Do not create an Android group for one item.
        if (!allowed(context)) return;
        NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle()
                .setSummaryText(context.getString(R.string.notify_count, values.size()));
        // At most six titles are listed, while the count text reports the full total.
        for (int i = 0; i < values.size() && i < 6; i++) inbox.addLine(values.get(i));
        Intent open = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The quiet channel together with GROUP_ALERT_CHILDREN means only the child notifications
        // sound or vibrate.
        Notification summary = new NotificationCompat.Builder(context, Notices.QUIET)
                .setSmallIcon(R.drawable.ic_stat_ixvoro)
                .setColor(ContextCompat.getColor(context, R.color.accent))
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.notify_count, values.size()))
                .setStyle(inbox)
                .setGroup(GROUP)
                .setGroupSummary(true)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
        NotificationManagerCompat.from(context).notify(SUMMARY_TAG, 0, summary);
    }

    private static String category(String kind) {
        // kind must be non-null here; parse always supplies at least an empty string, which falls
        // to the default case.
        switch (kind) {
            case "mail":
                return NotificationCompat.CATEGORY_EMAIL;
            case "meeting":
                return NotificationCompat.CATEGORY_EVENT;
            case "task":
            case "approval":
                return NotificationCompat.CATEGORY_REMINDER;
            default:
                return NotificationCompat.CATEGORY_RECOMMENDATION;
        }
    }

    /**
     * Mirrors channelOf, so devices that ignore channels still get a matching priority.
     */
    private static int priority(String level) {
        if ("high".equals(level)) return NotificationCompat.PRIORITY_HIGH;
        if ("low".equals(level)) return NotificationCompat.PRIORITY_LOW;
        return NotificationCompat.PRIORITY_DEFAULT;
    }
}
