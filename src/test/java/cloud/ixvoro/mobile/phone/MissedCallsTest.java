/*
 * Feeds a missed call from a number saved in contacts, sends the show-missed-calls broadcast, and
 * checks that one notification names the contact and that its Call back action places an outgoing
 * call and clears the notification.
 */
package cloud.ixvoro.mobile.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telecom.TelecomManager;

import cloud.ixvoro.stubs.CallLogProvider;
import cloud.ixvoro.stubs.ContactsProvider;
import cloud.ixvoro.stubs.Page;
import cloud.ixvoro.stubs.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MissedCallsTest {

  @Test
  public void oneMissedCallIsNotifiedAndCallBackDials() throws Exception {
    Context context = Page.host();
    PhoneHost.grant();
    ContactsProvider.add("{'name':'Ada Lovelace','numbers':['+33 6 12 34 56 78']}");
    // Type 3 is CallLog.Calls.MISSED_TYPE; the log holds the number without spaces while the
    // contact has it spaced, so the name in the notification shows the two forms are matched.
    CallLogProvider.add("{'number':'+33612345678','type':3}");

    context.sendBroadcast(new Intent(TelecomManager.ACTION_SHOW_MISSED_CALLS_NOTIFICATION)
        .setPackage(context.getPackageName()));
    Notification missed = null;
    // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each time until
    // the notification with tag missed and id 2 is posted.
    for (int i = 0; i < 500 && missed == null; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      missed = shadowOf(context.getSystemService(NotificationManager.class))
          .getNotification("missed", 2);
      Thread.sleep(10);
    }
    assertEquals("{missed/2=Missed call: Ada Lovelace}", Page.notifications(context).toString());

    Notification.Action callBack = missed.actions[0];
    assertEquals("Call back", callBack.title.toString());
    callBack.actionIntent.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Uri.fromParts("tel", "+33612345678", null), shadowOf(context.getSystemService(
        TelecomManager.class)).getOnlyOutgoingCall().address);
    assertTrue(Page.notifications(context).isEmpty());
  }
}
