package cloud.ixvoro.mobile.phone;

import android.content.Intent;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.InCallService;

import java.util.List;

/**
 * The system in-call service. It tracks calls in {@link CallState}, keeps the call
 * notification current and opens {@link CallActivity} for calls that are not ringing.
 */
public class CallService extends InCallService {

  private final Call.Callback callback = new Call.Callback() {
    @Override public void onStateChanged(Call call, int state) { update(); }
    @Override public void onDetailsChanged(Call call, Call.Details details) { update(); }
    @Override public void onConferenceableCallsChanged(Call call, List<Call> c) { update(); }
    @Override public void onParentChanged(Call call, Call parent) { update(); }
  };

  @Override public void onCreate() {
    super.onCreate();
    // The service is also reassigned in onCallAdded.
    CallState.service = this;
  }

  @Override public void onDestroy() {
    // The field is cleared only if it still points at this instance, so a newer service is not
    // unset.
    if (CallState.service == this) CallState.service = null;
    super.onDestroy();
  }

  @Override public void onCallAdded(Call call) {
    CallState.service = this;
    // The call is added and its callback registered before update, so the notifier and listeners
    // already see it.
    CallState.calls.add(call);
    call.registerCallback(callback);
    update();
    // A ringing call is shown by its notification; any other call opens the call screen.
    if (CallState.state(call) != Call.STATE_RINGING) {
      startActivity(new Intent(this, CallActivity.class)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
  }

  @Override public void onCallRemoved(Call call) {
    // The callback is unregistered and the call removed before update. With no call left, the
    // notification is cancelled.
    call.unregisterCallback(callback);
    CallState.calls.remove(call);
    update();
  }

  @Override public void onCallAudioStateChanged(CallAudioState audio) {
    // The audio route and mute do not change the notification, so only listeners are told.
    CallState.audio = audio;
    CallState.changed();
  }

  private void update() {
    CallNotifier.update(this);
    CallState.changed();
  }
}
