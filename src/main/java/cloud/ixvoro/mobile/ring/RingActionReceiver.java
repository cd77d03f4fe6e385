package cloud.ixvoro.mobile.ring;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Handles the decline button of a ring notification without opening the app. */
public class RingActionReceiver extends BroadcastReceiver {

  /** Declines a ring from the notification. */
  static final String ACTION_DECLINE = "cloud.ixvoro.mobile.ring.DECLINE";

  @Override
  public void onReceive(Context context, Intent intent) {
    // Any other action is ignored.
    if (!ACTION_DECLINE.equals(intent.getAction())) {
      return;
    }
    String room = intent.getStringExtra(RingAlerts.EXTRA_ROOM);
    String call = intent.getStringExtra(RingAlerts.EXTRA_CALL);
    // An intent without both extras is dropped silently.
    if (room == null || call == null) {
      return;
    }
    RingAlerts.declined(context.getApplicationContext(), room, call);
  }
}
