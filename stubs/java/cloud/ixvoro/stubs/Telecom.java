package cloud.ixvoro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.DisconnectCause;
import android.telecom.InCallService;
import android.telecom.ParcelableCall;
import android.telecom.PhoneAccount;
import android.telecom.TelecomManager;

import com.android.internal.telecom.IInCallAdapter;
import com.android.internal.telecom.IInCallService;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for Android's Telecom service, the system side of calls, which Robolectric lacks.
 * While the app is the default dialer, it binds the app's in-call UI service (the one the manifest
 * declares for {@code android.telecom.InCallService} with {@code IN_CALL_SERVICE_UI}, guarded by
 * {@code BIND_INCALL_SERVICE}) as Android does, and talks to it through the service's binder
 * only: it hands over its in-call adapter, adds calls and updates them. It carries out what the
 * app asks through that adapter as Telecom does: answer makes the call active, reject and
 * disconnect end it (the service then drops the ended call), mute and setAudioRoute change the
 * call audio state, which it sends the service, as it does on binding (unmuted, on the earpiece of
 * a phone with an earpiece and a speaker). It unbinds once no call is left.
 */
public final class Telecom {

  /** The phone's audio routes: no headset, no Bluetooth. */
  private static final int ROUTES = CallAudioState.ROUTE_EARPIECE | CallAudioState.ROUTE_SPEAKER;

  private final Context context = RuntimeEnvironment.getApplication();
  /** The live calls, by id, as last sent to the service. */
  private final Map<String, ParcelableCall> calls = new LinkedHashMap<>();
  private CallAudioState audio;
  private ServiceController<? extends InCallService> bound;
  private IInCallService service;
  private int next;

  /** A call comes in from {@code number}; its id, or null when the app is not the dialer. */
  public String ring(String number) {
    return add(number, Call.STATE_RINGING);
  }

  /** Telecom has a call with {@code number} in {@code state}; its id, as {@link #ring}. */
  public String add(String number, int state) {
    if (service == null && !bind()) {
      return null;
    }
    String id = "call-" + (++next);
    ParcelableCall call = new ParcelableCall.ParcelableCallBuilder()
        .setId(id)
        .setState(state)
        .setHandle(Uri.fromParts(PhoneAccount.SCHEME_TEL, number, null))
        .setHandlePresentation(TelecomManager.PRESENTATION_ALLOWED)
        .setCallDirection(state == Call.STATE_RINGING
            ? Call.Details.DIRECTION_INCOMING : Call.Details.DIRECTION_OUTGOING)
        .setConnectTimeMillis(state == Call.STATE_RINGING ? 0 : System.currentTimeMillis())
        .setCreationTimeMillis(System.currentTimeMillis())
        .setDisconnectCause(new DisconnectCause(DisconnectCause.UNKNOWN))
        .setChildCallIds(Collections.emptyList())
        .setConferenceableCallIds(Collections.emptyList())
        .createParcelableCall();
    calls.put(id, call);
    send(() -> service.addCall(call));
    idle();
    return id;
  }

  /** The other side hangs up. */
  public void end(String id) {
    update(id, Call.STATE_DISCONNECTED, DisconnectCause.REMOTE);
    idle();
  }

  /**
   * Runs what the app's main thread has queued, as Android would, and unbinds the service once
   * no call is left.
   */
  public void idle() {
    shadowOf(Looper.getMainLooper()).idle();
    if (calls.isEmpty() && bound != null) {
      bound.unbind().destroy();
      bound = null;
      service = null;
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private boolean bind() {
    String app = context.getPackageName();
    if (!app.equals(context.getSystemService(TelecomManager.class).getDefaultDialerPackage())) {
      return false;
    }
    Intent intent = new Intent(InCallService.SERVICE_INTERFACE).setPackage(app);
    for (ResolveInfo found : context.getPackageManager()
        .queryIntentServices(intent, PackageManager.GET_META_DATA)) {
      if (!android.Manifest.permission.BIND_INCALL_SERVICE.equals(found.serviceInfo.permission)
          || found.serviceInfo.metaData == null
          || !found.serviceInfo.metaData.getBoolean(TelecomManager.METADATA_IN_CALL_SERVICE_UI)) {
        continue;
      }
      intent.setClassName(app, found.serviceInfo.name);
      try {
        bound = Robolectric.buildService(
            Class.forName(found.serviceInfo.name).asSubclass(InCallService.class), intent)
            .create();
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
      service = IInCallService.Stub.asInterface(bound.get().onBind(intent));
      // Robolectric's InCallService shadow gives each service a Phone without Telecom's adapter,
      // and the service makes its own Phone from setInCallAdapter only when it has none.
      ReflectionHelpers.setField(bound.get(), "mPhone", null);
      IInCallAdapter adapter = (IInCallAdapter) Proxy.newProxyInstance(
          IInCallAdapter.class.getClassLoader(), new Class<?>[] {IInCallAdapter.class},
          (proxy, method, args) -> {
            command(method.getName(), args);
            return null;
          });
      send(() -> service.setInCallAdapter(adapter));
      audio(new CallAudioState(false, CallAudioState.ROUTE_EARPIECE, ROUTES));
      return true;
    }
    return false;
  }

  /** What the app asks of a call through its in-call adapter. */
  private void command(String name, Object[] args) {
    switch (name) {
      case "answerCall":
        update((String) args[0], Call.STATE_ACTIVE, 0);
        break;
      case "rejectCall":
      case "rejectCallWithReason":
        update((String) args[0], Call.STATE_DISCONNECTED, DisconnectCause.REJECTED);
        break;
      case "disconnectCall":
        update((String) args[0], Call.STATE_DISCONNECTED, DisconnectCause.LOCAL);
        break;
      case "mute":
        audio(new CallAudioState((Boolean) args[0], audio.getRoute(), ROUTES));
        break;
      case "setAudioRoute":
        // Without a headset, wired-or-earpiece is the earpiece; a route the phone lacks is ignored.
        int route = (Integer) args[0] & ROUTES;
        if (route != 0) {
          audio(new CallAudioState(audio.isMuted(), route, ROUTES));
        }
        break;
      default:
        break;
    }
  }

  /** Moves a call to {@code state} and tells the service; an ended call leaves the list. */
  private void update(String id, int state, int cause) {
    ParcelableCall was = calls.get(id);
    if (was == null) {
      return;
    }
    ParcelableCall.ParcelableCallBuilder call =
        ParcelableCall.ParcelableCallBuilder.fromParcelableCall(was).setState(state);
    if (state == Call.STATE_ACTIVE && was.getConnectTimeMillis() == 0) {
      call.setConnectTimeMillis(System.currentTimeMillis());
    }
    if (state == Call.STATE_DISCONNECTED) {
      call.setDisconnectCause(new DisconnectCause(cause));
    }
    ParcelableCall now = call.createParcelableCall();
    if (state == Call.STATE_DISCONNECTED) {
      calls.remove(id);
    } else {
      calls.put(id, now);
    }
    send(() -> service.updateCall(now));
  }

  /** The call audio state becomes {@code now}, and the service is told. */
  private void audio(CallAudioState now) {
    audio = now;
    send(() -> service.onCallAudioStateChanged(now));
  }

  private interface Binder {
    void call() throws Exception;
  }

  /** One call on the service's binder, which queues it on the service's main thread. */
  private static void send(Binder call) {
    try {
      call.call();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
