package cloud.ixvoro.mobile.phone;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.CallAudioState;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The process-wide view of the live calls. {@link CallService} feeds it; others read
 * it and subscribe for updates. Listeners are notified on the main thread via
 * {@link Handler#post}.
 */
final class CallState {

  interface Listener { void onCallsChanged(); }

  /**
   * Copy-on-write lets loops over the calls run while calls are added or removed, without a
   * ConcurrentModificationException.
   */
  static final List<Call> calls = new CopyOnWriteArrayList<>();
  static volatile CallService service;        // set while the in-call service exists
  static volatile CallAudioState audio;

  private static final List<Listener> listeners = new CopyOnWriteArrayList<>();
  private static final Handler main = new Handler(Looper.getMainLooper());

  private CallState() {}

  static void listen(Listener l) { listeners.add(l); }
  static void unlisten(Listener l) { listeners.remove(l); }

  static void changed() {
    // Listeners always run later on the main looper, even when changed() is called from the main
    // thread.
    main.post(() -> {
      for (Listener l : listeners) l.onCallsChanged();
    });
  }

  /** The call's current state. */
  static int state(Call call) {
    // Call.getState is deprecated from Android S, so the state is read from the details there.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        ? call.getDetails().getState() : call.getState();
  }

  /** The call the UI should be about: the best-ranked top-level call, else null. */
  static Call primary() {
    Call best = null;
    // The comparison is strict, so between calls of equal rank the first in list order wins.
    int bestRank = Integer.MAX_VALUE;
    for (Call call : calls) {
      // Children of a conference are represented by their parent; consider only top-levels.
      if (call.getParent() != null) continue;
      int rank = rank(state(call));
      if (rank < bestRank) { bestRank = rank; best = call; }
    }
    return best;
  }

  /** A held top-level call other than {@code except}, else null. */
  static Call other(Call except) {
    for (Call call : calls) {
      // The first held top-level call in list order is returned.
      if (call != except && call.getParent() == null && state(call) == Call.STATE_HOLDING)
        return call;
    }
    return null;
  }

  static boolean ringing() {
    Call call = primary();
    return call != null && state(call) == Call.STATE_RINGING;
  }

  static void setMuted(boolean muted) {
    CallService s = service;
    if (s != null) s.setMuted(muted);
  }

  static void setRoute(int route) {
    CallService s = service;
    if (s != null) s.setAudioRoute(route);
  }

  static boolean live(int state) {
    // Every state other than the two disconnect states counts as live, including NEW and RINGING.
    return state != Call.STATE_DISCONNECTED && state != Call.STATE_DISCONNECTING;
  }

  /** Lower sorts first: what the user should act on beats what idles behind it. */
  private static int rank(int state) {
    if (state == Call.STATE_RINGING) return 0;
    if (state == Call.STATE_ACTIVE) return 1;
    if (state == Call.STATE_NEW || state == Call.STATE_DIALING
        || state == Call.STATE_SELECT_PHONE_ACCOUNT || state == Call.STATE_CONNECTING
        || state == Call.STATE_PULLING_CALL) return 2;
    if (state == Call.STATE_HOLDING) return 3;
    if (state == Call.STATE_DISCONNECTING) return 4;
    // Disconnected and unknown states rank last. A primary that falls here is not live, so
    // update() cancels the notification.
    return 5;
  }
}
