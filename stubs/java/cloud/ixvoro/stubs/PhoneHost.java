package cloud.ixvoro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/**
 * The host's phone part under Robolectric: a device with telephony that offers the dialer role,
 * the call-log and contacts stand-ins, and what the system does when the user gives the app the
 * dialer role or a SIM is put in (Robolectric's RoleManager, SubscriptionManager, TelecomManager
 * and TelephonyManager).
 */
public final class PhoneHost {

  private static final List<SubscriptionInfo> sims = new ArrayList<>();

  private PhoneHost() {}

  /** Sets up the phone part of the host; called from {@link Page#host()}. */
  static void install(Context context) {
    Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
    Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    shadowOf(context.getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    shadowOf(context.getSystemService(RoleManager.class))
        .addAvailableRole(RoleManager.ROLE_DIALER);
    sims.clear();
  }

  /** The user makes the app the phone app and allows what it asks for. */
  public static void grant() {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_DIALER);
    shadowOf(app.getSystemService(TelecomManager.class))
        .setDefaultDialerPackage(app.getPackageName());
    shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE,
        Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
        Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.POST_NOTIFICATIONS);
  }

  /**
   * A SIM is put in, e.g. {"id":2,"slot":1,"carrier":"Orange","number":"+33…"}: its
   * subscription, and its calling account (id {@code "iccid<id>"}) on the SIM.
   */
  public static void addSim(String json) {
    Application app = RuntimeEnvironment.getApplication();
    try {
      JSONObject sim = new JSONObject(json);
      int id = sim.optInt("id", sims.size() + 1);
      SubscriptionInfo info = SubscriptionInfoBuilder.newBuilder()
          .setId(id)
          .setSimSlotIndex(sim.optInt("slot", sims.size()))
          .setCarrierName(sim.optString("carrier", ""))
          .setIccId("iccid" + id)
          .setIconTint(sim.optInt("tint", 0))
          .buildSubscriptionInfo();
      sims.add(info);
      if (sim.has("number")) {
        shadowOf(app.getSystemService(SubscriptionManager.class))
            .setPhoneNumber(id, sim.getString("number"));
      }
      PhoneAccountHandle handle = new PhoneAccountHandle(new ComponentName("com.android.phone",
          "com.android.services.telephony.TelephonyConnectionService"), "iccid" + id);
      TelecomManager telecom = app.getSystemService(TelecomManager.class);
      telecom.registerPhoneAccount(PhoneAccount.builder(handle, info.getCarrierName())
          .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER
              | PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION)
          .build());
      shadowOf(telecom).enablePhoneAccount(handle, true);
      shadowOf(app.getSystemService(TelephonyManager.class))
          .setPhoneAccountHandleSubscriptionId(handle, id);
      shadowOf(app.getSystemService(SubscriptionManager.class))
          .setActiveSubscriptionInfoList(new ArrayList<>(sims));
    } catch (JSONException e) {
      throw new IllegalArgumentException(json, e);
    }
  }
}
