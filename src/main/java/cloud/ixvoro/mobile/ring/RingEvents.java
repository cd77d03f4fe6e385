/*
 * Parses a server response into a Batch of ring and cancel Events, dropping any item that is not
 * an object, has an unknown type or fails the id checks, so RingAlerts only receives validated
 * values. Ids must be non-empty, at most 255 characters and free of control characters; names are
 * stripped of control characters and clipped to MAX_NAME. Event.call turns a ring's relative
 * remaining time into an absolute endsAt for RingBook.
 */
package cloud.ixvoro.mobile.ring;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ring channel: the message types, and the filter in front of everything
 * they may do to the user.
 *
 * <p>Only well-formed ids pass, and names are stripped of control characters
 * and bounded in length.
 */
final class RingEvents {

    /** Upper bound on a ring's remaining time. */
    static final long MAX_RING_MS = 60_000;

    /** A caller's display name, as much of it as fits on a screen line. */
    private static final int MAX_NAME = 80;

    private RingEvents() {}

    static final class Event {
        final boolean ring;
        final String roomId;
        final String callId;
        // Ring only.
        final String caller;
        final String callerName;
        /** The room's name, or null. */
        final String roomName;
        final String reason;
        final boolean video;
        final boolean group;
        /** Milliseconds, as sent. Capped at {@link #MAX_RING_MS}. */
        final long remainingMs;

        Event(boolean ring, String roomId, String callId, String caller, String callerName,
                String roomName, String reason, boolean video, boolean group, long remainingMs) {
            this.ring = ring;
            this.roomId = roomId;
            this.callId = callId;
            this.caller = caller;
            this.callerName = callerName;
            this.roomName = roomName;
            this.reason = reason;
            this.video = video;
            this.group = group;
            this.remainingMs = remainingMs;
        }

        RingBook.Call call(long now) {
            return new RingBook.Call(
                    roomId, callId, caller, callerName, roomName, video, group, now + remainingMs);
        }
    }

    static final class Batch {
        final long seq;
        final List<Event> events;

        Batch(long seq, List<Event> events) {
            this.seq = seq;
            this.events = events;
        }
    }

    /** Throws on a response that is not JSON or has no {@code seq}. */
    static Batch parse(String body) throws JSONException {
        JSONObject root = new JSONObject(body);
        List<Event> out = new ArrayList<>();
        JSONArray events = root.optJSONArray("events");
        // Only the first 64 array slots are examined; invalid entries among them still use up
        // slots.
        for (int i = 0; events != null && i < events.length() && i < 64; i++) {
            JSONObject item = events.optJSONObject(i);
            Event event = item == null ? null : event(item);
            if (event != null) {
                out.add(event);
            }
        }
        // seq is read last with getLong, so a missing or non-numeric seq throws after the events
        // were parsed and they are discarded with it.
        return new Batch(root.getLong("seq"), out);
    }

    private static Event event(JSONObject item) {
        String type = item.optString("type");
        boolean ring = "ring".equals(type);
        if (!ring && !"cancel".equals(type)) {
            return null;
        }
        // Two ids always, and a caller only on a ring.
        String room = item.optString("room_id");
        String call = item.optString("call_id");
        // A room id must start with "!" and pass the id check; the call id only the id check.
        if (!room.startsWith("!") || !id(room) || !id(call)) {
            return null;
        }
        if (!ring) {
            // A cancel without a reason defaults to "answered", which RingBook.missedOn does not
            // treat as missed.
            return new Event(false, room, call, null, null, null,
                    item.optString("reason", "answered"), false, false, 0);
        }
        String caller = item.optString("caller");
        // A caller must start with "@"; otherwise the whole ring is dropped.
        if (!caller.startsWith("@") || !id(caller)) {
            return null;
        }
        String name = clip(item.optString("caller_name", ""));
        if (name.isEmpty()) {
            // Without a usable display name the part after "@" and before the first ":" is used:
            // "@x:host" gives "x".
            name = caller.substring(1).split(":", 2)[0];
        }
        // A null or empty room_name means the room has no name.
        String roomName = item.isNull("room_name")
                ? null : clip(item.optString("room_name", ""));
        // remaining_ms is clamped to 0..MAX_RING_MS: 90,000 becomes 60,000 and -5 becomes 0. A
        // missing value is 0, which makes RingBook.ring refuse the call.
        return new Event(true, room, call, caller, name, roomName == null || roomName.isEmpty()
                        ? null : roomName,
                null,
                item.optBoolean("video", false),
                item.optBoolean("group", false),
                Math.max(0, Math.min(MAX_RING_MS, item.optLong("remaining_ms", 0))));
    }

    /** Non-empty, at most 255 characters, no control characters. */
    private static boolean id(String value) {
        // Length counts UTF-16 chars, so a value of 255 chars passes and 256 fails.
        if (value == null || value.isEmpty() || value.length() > 255) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            if (Character.isISOControl(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static String clip(String value) {
        StringBuilder out = new StringBuilder();
        // Stops once 80 characters are kept; the trim afterwards can shorten it further, and a
        // name of only spaces ends up empty.
        for (int i = 0; i < value.length() && out.length() < MAX_NAME; i++) {
            if (!Character.isISOControl(value.charAt(i))) {
                out.append(value.charAt(i));
            }
        }
        return out.toString().trim();
    }
}
