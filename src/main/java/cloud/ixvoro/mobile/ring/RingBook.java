/*
 * Tracks which calls are ringing and which recently ended, so each call alerts at most once. ring
 * admits a call only when it still has time and its key is in neither map; every ending path
 * (cancel, timeout, handled, expired, clear) moves the key into finished, which prune trims by age
 * and by count. All state methods are synchronized on the instance, since RingAlerts reaches the
 * shared book both from event handling and from main-thread timeouts. Static helpers compute the
 * reconnect backoff and the web-client links for answered and missed calls.
 */
package cloud.ixvoro.mobile.ring;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The ringing calls this device knows about.
 *
 * <p>Pure state, no platform types. The Android half, showing and hiding
 * notifications, lives in {@link RingAlerts}.
 *
 * <p>A call that has ended never rings again, even if its ring arrives late.
 */
public final class RingBook {
    /** How long an ended call is remembered. */
    static final long FORGET_MS = 10 * 60_000L;

    /** Ended calls worth remembering. Keeps a runaway sender from growing the map. */
    private static final int MAX_FINISHED = 64;

    /** One call this device was rung for. */
    public static final class Call {
        public final String roomId;
        public final String callId;
        public final String caller;
        public final String callerName;
        /** The room's name, or null. */
        public final String roomName;
        public final boolean video;

        /** A call inside a room rather than a call to a person. */
        public final boolean group;
        /** Wall-clock ms when the ringing stops. */
        public final long endsAt;

        public Call(String roomId, String callId, String caller, String callerName,
                String roomName, boolean video, boolean group, long endsAt) {
            this.roomId = roomId;
            this.callId = callId;
            this.caller = caller;
            this.callerName = callerName;
            this.roomName = roomName;
            this.video = video;
            this.group = group;
            this.endsAt = endsAt;
        }

        /** {@code room_id|call_id}. */
        public String key() {
            return RingBook.key(roomId, callId);
        }
    }

    /**
     * Joined with "|": room "!r" and call "c" give "!r|c".
     */
    static String key(String roomId, String callId) {
        return roomId + "|" + callId;
    }

    /** Calls that are ringing right now, by key. */
    private final Map<String, Call> ringing = new LinkedHashMap<>();

    /** Calls that ended, kept so a late or duplicate ring cannot resurrect them. */
    private final Map<String, Long> finished = new LinkedHashMap<>();

    /**
     * Start ringing for a call.
     *
     * @return {@code true} if the user must be alerted; {@code false} if the
     *     call is already over, already ringing, or already ended
     */
    public synchronized boolean ring(Call call, long now) {
        // Pruning first means a key forgotten after FORGET_MS may ring again.
        prune(now);
        String key = call.key();
        // endsAt equal to now already counts as over; a call with zero remaining time never rings.
        if (call.endsAt <= now || ringing.containsKey(key) || finished.containsKey(key)) {
            return false;
        }
        ringing.put(key, call);
        return true;
    }

    /**
     * The call was cancelled.
     *
     * @return the call that just ended, or {@code null} if it was not ringing
     */
    public synchronized Call cancel(String roomId, String callId, long now) {
        return end(key(roomId, callId), now);
    }

    /** Whether a missed call is shown for this end reason: only for "ended". */
    public static boolean missedOn(String reason) {
        return "ended".equals(reason);
    }

    /**
     * The local deadline passed: end the call if it is still ringing and due.
     *
     * @return the call that timed out, or {@code null} if it was already over
     */
    public synchronized Call timeout(String roomId, String callId, long now) {
        String key = key(roomId, callId);
        Call call = ringing.get(key);
        // A timer may fire slightly early, so up to 1000 ms before endsAt is accepted: with endsAt
        // 10,000, now 9,200 ends the call while now 8,900 returns null.
        if (call == null || call.endsAt > now + 1000) {
            // Already ended, or not yet due.
            return null;
        }
        return end(key, now);
    }

    /** The user answered or declined. */
    public synchronized Call handled(String roomId, String callId, long now) {
        return end(key(roomId, callId), now);
    }

    /** A call to look up without changing anything. */
    public synchronized Call get(String roomId, String callId) {
        return ringing.get(key(roomId, callId));
    }

    /** Every call that is still ringing, most recent last. */
    public synchronized List<Call> ringing() {
        return new ArrayList<>(ringing.values());
    }

    /** Calls whose local window ran out: they went unanswered. */
    public synchronized List<Call> expired(long now) {
        List<Call> out = new ArrayList<>();
        // Unlike end, this does not prune, and it ends only calls whose endsAt has been reached.
        for (Iterator<Call> it = ringing.values().iterator(); it.hasNext();) {
            Call call = it.next();
            if (call.endsAt <= now) {
                it.remove();
                finished.put(call.key(), now);
                out.add(call);
            }
        }
        return out;
    }

    /** End every ringing call and return them. */
    public synchronized List<Call> clear(long now) {
        // Copied before clearing so the returned list survives ringing.clear().
        List<Call> out = new ArrayList<>(ringing.values());
        for (Call call : out) {
            finished.put(call.key(), now);
        }
        ringing.clear();
        return out;
    }

    /**
     * Callers hold the lock. The key is recorded as finished even when it was not ringing, so a
     * cancel that arrives before its ring blocks that ring.
     */
    private Call end(String key, long now) {
        prune(now);
        Call call = ringing.remove(key);
        finished.put(key, now);
        return call;
    }

    private void prune(long now) {
        for (Iterator<Long> it = finished.values().iterator(); it.hasNext();) {
            // Age check: entries older than FORGET_MS (ten minutes) are dropped.
            if (now - it.next() > FORGET_MS) {
                it.remove();
            }
        }
        // Count check: while above MAX_FINISHED the first key, the oldest inserted, is removed;
        // re-putting an existing key keeps its original place.
        while (finished.size() > MAX_FINISHED) {
            Iterator<String> it = finished.keySet().iterator();
            it.next();
            it.remove();
        }
    }

    /** Backoff after a transport failure: 2 s, doubling, never above 60 s. */
    static long backoff(long previous) {
        // Zero or negative starts at 2,000; then 4,000, 8,000, 16,000, 32,000, and 64,000 is
        // capped to 60,000, which then stays.
        return previous <= 0 ? 2_000 : Math.min(previous * 2, 60_000);
    }

    /** The web client on this call, with {@code answer=1}. */
    static String answerUrl(String homeUrl, String roomId, String callId) {
        return callUrl(homeUrl, roomId, callId) + "&answer=1";
    }

    /** The web client on a call this phone missed, with {@code missed=1}. */
    static String missedUrl(String homeUrl, String roomId, String callId) {
        return callUrl(homeUrl, roomId, callId) + "&missed=1";
    }

    private static String callUrl(String homeUrl, String roomId, String callId) {
        // Adds a slash only when missing, so "h" and "h/" both give "h/?call=...".
        String base = homeUrl.endsWith("/") ? homeUrl : homeUrl + "/";
        return base + "?call=" + enc(roomId)
                + "&callId=" + enc(callId);
    }

    private static String enc(String s) {
        try {
            // URLEncoder uses form encoding with "+" for spaces; a literal "+" in the input is
            // already "%2B", so the replace only turns spaces into "%20".
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Java guarantees UTF-8 support, so this only wraps a checked exception that cannot
            // occur.
            throw new IllegalStateException(e);
        }
    }
}
