/*
 * Plays calls through a stub Telecom with the app as default dialer and checks what the user sees
 * and can do: incoming and ongoing call notifications with their channels, answering and declining
 * from the notification, hanging up from the ongoing one, the CallActivity texts, and which call
 * is primary. The notification tagged call is looked up again after each step, and null means it
 * was removed.
 */
package cloud.ixvoro.mobile.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.service.notification.StatusBarNotification;
import android.telecom.Call;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cloud.ixvoro.mobile.R;
import cloud.ixvoro.stubs.Telecom;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InCallTest {

  private final Application app = RuntimeEnvironment.getApplication();

  /** Each test is a fresh process: no call is left from another. */
  @Before
  public void freshProcess() {
    // CallState.calls is static, so clearing it keeps a call left by one test out of the next.
    CallState.calls.clear();
  }

  @Test
  public void ringingCallIsAnsweredFromTheNotificationAndHungUpFromTheOngoingOne()
      throws Exception {
    Telecom telecom = dialer();
    telecom.ring("+33612345678");
    String caller = CallInfo.pretty("+33612345678");

    Notification incoming = callNotification();
    assertEquals(CallNotifier.CHANNEL_INCOMING, incoming.getChannelId());
    assertEquals(caller + ": " + app.getString(R.string.call_incoming), shown(incoming));

    // The user taps Answer: the system starts what the PendingIntent holds.
    incoming.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class).send();
    // The answer intent starts an activity, and the started Intent is handed to Robolectric so
    // CallActivity is built from what the notification asked for.
    ActivityController<CallActivity> screen =
        Robolectric.buildActivity(CallActivity.class, shadowOf(app).getNextStartedActivity())
            .setup();
    // Telecom events wait for idle(), so the answer only turns the call active here.
    telecom.idle();
    Call call = CallState.primary();
    assertEquals(Call.STATE_ACTIVE, CallState.state(call));
    assertTrue(texts(screen.get()).containsAll(
        List.of(caller, app.getString(R.string.call_ongoing))));

    Notification ongoing = callNotification();
    assertEquals(CallNotifier.CHANNEL_ONGOING, ongoing.getChannelId());
    assertEquals(caller + ": " + app.getString(R.string.call_ongoing), shown(ongoing));
    assertEquals(app.getString(R.string.call_hang_up), ongoing.actions[0].title.toString());

    ongoing.actions[0].actionIntent.send();
    telecom.idle();
    // Hanging up from the notification ends the call as LOCAL, clears the primary call and the
    // notification, and finishes the screen.
    assertEquals(DisconnectCause.LOCAL, call.getDetails().getDisconnectCause().getCode());
    assertNull(CallState.primary());
    assertNull(callNotification());
    assertTrue(screen.get().isFinishing());
    screen.destroy();
  }

  @Test
  public void declineFromTheNotificationRejectsTheCall() throws Exception {
    Telecom telecom = dialer();
    telecom.ring("+33612345678");
    Call call = CallState.primary();

    callNotification().extras
        .getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class).send();
    telecom.idle();
    // Declining instead ends the call as REJECTED.
    assertEquals(DisconnectCause.REJECTED, call.getDetails().getDisconnectCause().getCode());
    assertNull(CallState.primary());
    assertNull(callNotification());
  }

  @Test
  public void ringingCallIsPrimaryOverAHeldOne() {
    Telecom telecom = dialer();
    String held = telecom.add("+33611111111", Call.STATE_HOLDING);
    String ringing = telecom.ring("+33622222222");

    // With one call held and one ringing, the ringing one is primary and other() returns the held
    // one, so the notification is the incoming kind.
    Call primary = CallState.primary();
    assertEquals("+33622222222", primary.getDetails().getHandle().getSchemeSpecificPart());
    assertEquals("+33611111111",
        CallState.other(primary).getDetails().getHandle().getSchemeSpecificPart());
    assertEquals(CallNotifier.CHANNEL_INCOMING, callNotification().getChannelId());

    // Both calls are ended so none stays live in Telecom after the test.
    telecom.end(held);
    telecom.end(ringing);
  }

  /** Telecom, with the app as the default dialer. */
  private Telecom dialer() {
    // The app is made default dialer before the Telecom stub is created.
    shadowOf(app.getSystemService(TelecomManager.class))
        .setDefaultDialerPackage(app.getPackageName());
    return new Telecom();
  }

  private Notification callNotification() {
    for (StatusBarNotification status :
        app.getSystemService(NotificationManager.class).getActiveNotifications()) {
      if ("call".equals(status.getTag())) {
        return status.getNotification();
      }
    }
    return null;
  }

  private static String shown(Notification n) {
    // Joins title and text with a colon, matching the strings the assertions build from the caller
    // and a call_* resource.
    return n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
        + n.extras.getCharSequence(Notification.EXTRA_TEXT);
  }

  /** The texts on the screen. */
  private static List<String> texts(CallActivity activity) {
    List<String> out = new ArrayList<>();
    // Breadth-first walk from the decor view: children are appended to the list being read, so the
    // loop uses an index and stops once no ViewGroup adds more.
    List<View> views = new ArrayList<>(List.of(activity.getWindow().getDecorView()));
    for (int i = 0; i < views.size(); i++) {
      View view = views.get(i);
      if (view instanceof TextView) {
        out.add(((TextView) view).getText().toString());
      } else if (view instanceof ViewGroup) {
        for (int child = 0; child < ((ViewGroup) view).getChildCount(); child++) {
          views.add(((ViewGroup) view).getChildAt(child));
        }
      }
    }
    return out;
  }
}
