package cloud.ixvoro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.util.Base64;
import android.util.Pair;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Stand-in for the phone's radio and MMS service, on Robolectric's SmsManager shadow: it
 * delivers incoming SMS as 3GPP SMS-DELIVER PDUs in an SMS_DELIVER broadcast and incoming MMS as
 * an m-notification-ind in a WAP_PUSH_DELIVER broadcast, to the SMS app as Android does; it
 * carries everything the app handed to SmsManager since the last carry, in order (fires the sent
 * PendingIntents, reads sent MMS PDUs, answers a download by writing the m-retrieve-conf, built
 * with the app's MmsPdu, into the given file), and answers the delivery reports owed with 3GPP
 * status-report PDUs. Each step waits for the app's receivers and their work. Page.host()
 * installs it; {@link Handed} is its SmsManager shadow.
 */
public final class SmsRadio {

  private static final String MMS_TYPE = "application/vnd.wap.mms-message";
  /** What the MMS service holds for download, by content location. */
  private static final Map<String, byte[]> mmsc = new HashMap<>();
  /** The PDUs that the app sent as MMS, oldest first. */
  private static final List<byte[]> sentMms = new ArrayList<>();
  /** Delivery reports owed: the delivery PendingIntent and the recipient it names. */
  private static final List<Pair<PendingIntent, String>> owed = new ArrayList<>();
  /** What the app handed to SmsManager since the last carry, oldest first. */
  private static final List<Object> handed = Collections.synchronizedList(new ArrayList<>());
  private static int transactions;

  private SmsRadio() {}

  /**
   * A new run's radio: nothing held, nothing owed, and the phone's SMS service ("isms"), which
   * Robolectric lacks and SmsManager asks for the default line: it names the default SMS
   * subscription, and answers everything else with nothing. The app's FileProvider, through
   * which the MMS PDU files pass, starts without the folders that it cached in an earlier run, as
   * in a new process (each run has a data folder of its own).
   */
  static void install() {
    mmsc.clear();
    sentMms.clear();
    owed.clear();
    handed.clear();
    try {
      Field folders = FileProvider.class.getDeclaredField("sCache");
      folders.setAccessible(true);
      ((Map<?, ?>) folders.get(null)).clear();
      Class<? extends IInterface> isms =
          Class.forName("com.android.internal.telephony.ISms").asSubclass(IInterface.class);
      ShadowServiceManager.addBinderService("isms", isms, (IInterface) Proxy.newProxyInstance(
          isms.getClassLoader(), new Class<?>[] {isms}, (proxy, method, args) -> {
            Class<?> type = method.getReturnType();
            if (method.getName().equals("getPreferredSmsSubscription")) {
              return SubscriptionManager.getDefaultSmsSubscriptionId();
            }
            if (method.getName().equals("asBinder")) {
              return new Binder(); // TelephonyManager links to its death, which never comes
            }
            return type == boolean.class ? false : type == int.class ? 0 : null;
          }));
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * An SMS arrives: {@code {"from":"+33…","text":"…","sim":1}}. Android hands it to the SMS app
   * only, as one PDU per segment (UCS-2, concatenated past 70 characters).
   */
  public static void deliver(String json) {
    JSONObject sms = object(json);
    Context context = RuntimeEnvironment.getApplication();
    if (!context.getSystemService(RoleManager.class).isRoleHeld(RoleManager.ROLE_SMS)) {
      return; // SMS_DELIVER goes to the phone's SMS app, and this app is not it
    }
    String from = sms.optString("from");
    String text = sms.optString("text");
    int segments = text.length() <= 70 ? 1 : (text.length() + 66) / 67;
    Object[] pdus = new Object[segments];
    for (int i = 0; i < segments; i++) {
      String piece = segments == 1 ? text
          : text.substring(i * 67, Math.min(text.length(), (i + 1) * 67));
      ByteArrayOutputStream pdu = new ByteArrayOutputStream();
      pdu.write(0x00); // no service centre address
      pdu.write(segments == 1 ? 0x04 : 0x44); // SMS-DELIVER, no more messages, user data header
      address(pdu, from);
      pdu.write(0x00); // protocol identifier
      pdu.write(0x08); // UCS-2
      timestamp(pdu);
      byte[] body = piece.getBytes(StandardCharsets.UTF_16BE);
      if (segments == 1) {
        pdu.write(body.length);
      } else {
        // Concatenation: reference 1, segment count, this segment's number.
        pdu.write(body.length + 6);
        pdu.write(new byte[] {5, 0, 3, 1, (byte) segments, (byte) (i + 1)}, 0, 6);
      }
      pdu.write(body, 0, body.length);
      pdus[i] = pdu.toByteArray();
    }
    Intent intent = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
        .putExtra("pdus", pdus)
        .putExtra("format", "3gpp");
    if (sms.has("sim")) {
      intent.putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, sms.optInt("sim"));
    }
    toSmsApp(context, intent);
  }

  /**
   * An MMS arrives: {@code {"from":"+33…","text":"…","image":"<base64 JPEG>","subject":"…"}}. The
   * MMS service keeps its m-retrieve-conf for download and pushes an m-notification-ind to the
   * SMS app.
   */
  public static void push(String json) {
    JSONObject mms = object(json);
    Context context = RuntimeEnvironment.getApplication();
    if (!context.getSystemService(RoleManager.class).isRoleHeld(RoleManager.ROLE_SMS)) {
      return; // WAP_PUSH_DELIVER goes to the phone's SMS app only
    }
    String transaction = "Tradio" + (++transactions);
    String location = "http://mmsc.example/" + transaction;
    String from = mms.optString("from");
    List<Object> parts = new ArrayList<>();
    if (mms.has("image")) {
      parts.add(part("image/jpeg", "image.jpg",
          Base64.decode(mms.optString("image"), Base64.DEFAULT), 0));
    }
    if (mms.has("text")) {
      parts.add(part("text/plain", "text_0.txt",
          mms.optString("text").getBytes(StandardCharsets.UTF_8), 106));
    }
    byte[] conf = retrieveConf(transaction, from, mms.optString("subject", null), parts);
    mmsc.put(location, conf);

    ByteArrayOutputStream ind = new ByteArrayOutputStream();
    ind.write(0x8C);
    ind.write(0x82); // m-notification-ind
    ind.write(0x98);
    text(ind, transaction);
    ind.write(0x8D);
    ind.write(0x92); // MMS 1.2
    from(ind, from);
    ind.write(0x8A);
    ind.write(0x80); // class personal
    ind.write(new byte[] {(byte) 0x8E, 4, (byte) (conf.length >> 24), (byte) (conf.length >> 16),
        (byte) (conf.length >> 8), (byte) conf.length}, 0, 6); // message size
    ind.write(new byte[] {(byte) 0x88, 5, (byte) 0x81, 3, 0x09, 0x3A, (byte) 0x80}, 0, 7); // a week
    ind.write(0x83);
    text(ind, location);
    toSmsApp(context, new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION)
        .setType(MMS_TYPE)
        .putExtra("transactionId", 0)
        .putExtra("pduType", 6)
        .putExtra("data", ind.toByteArray()));
  }

  /**
   * The radio and MMS service do what the app asked of SmsManager since the last carry, in the
   * order it asked: each text goes out (its sent PendingIntents fire OK, its delivery reports
   * become owed), each MMS goes out, each download is answered; again until the app asks nothing
   * more. With {@code {"fail":[0]}} the radio fails those parts of each text (no service): their
   * sent PendingIntents fire a generic failure, and no delivery report is owed for them.
   */
  public static void carry(String json) {
    Context context = RuntimeEnvironment.getApplication();
    JSONArray fail = object(json).optJSONArray("fail");
    for (settle(); !handed.isEmpty(); settle()) {
      Object asked = handed.remove(0);
      if (asked instanceof ShadowSmsManager.TextSmsParams) {
        ShadowSmsManager.TextSmsParams text = (ShadowSmsManager.TextSmsParams) asked;
        send(Arrays.asList(text.getSentIntent()), Arrays.asList(text.getDeliveryIntent()),
            text.getDestinationAddress(), fail);
      } else if (asked instanceof ShadowSmsManager.TextMultipartParams) {
        ShadowSmsManager.TextMultipartParams multipart =
            (ShadowSmsManager.TextMultipartParams) asked;
        send(multipart.getSentIntents(), multipart.getDeliveryIntents(),
            multipart.getDestinationAddress(), fail);
      } else if (asked instanceof ShadowSmsManager.SendMultimediaMessageParams) {
        ShadowSmsManager.SendMultimediaMessageParams mms =
            (ShadowSmsManager.SendMultimediaMessageParams) asked;
        sentMms.add(read(context, mms.getContentUri()));
        fire(mms.getSentIntent(), Activity.RESULT_OK, null);
      } else {
        ShadowSmsManager.DownloadMultimediaMessageParams download =
            (ShadowSmsManager.DownloadMultimediaMessageParams) asked;
        byte[] conf = mmsc.remove(download.getLocationUrl());
        if (conf == null) {
          fire(download.getDownloadedIntent(), SmsManager.MMS_ERROR_HTTP_FAILURE, null);
        } else {
          write(context, download.getContentUri(), conf);
          fire(download.getDownloadedIntent(), Activity.RESULT_OK, null);
        }
      }
    }
  }

  /**
   * A text goes out part by part: each part's sent PendingIntent fires, a generic failure if
   * {@code fail} lists the part, else OK, and an OK part's delivery report becomes owed.
   */
  private static void send(List<PendingIntent> sent, List<PendingIntent> delivery, String to,
      JSONArray fail) {
    for (int part = 0; part < sent.size(); part++) {
      int result = Activity.RESULT_OK;
      for (int i = 0; fail != null && i < fail.length(); i++) {
        if (fail.optInt(i, -1) == part) {
          result = SmsManager.RESULT_ERROR_GENERIC_FAILURE;
        }
      }
      fire(sent.get(part), result, null);
      if (delivery != null && delivery.get(part) != null && result == Activity.RESULT_OK) {
        owed.add(Pair.create(delivery.get(part), to));
      }
    }
  }

  /** The recipients' phones report each owed delivery: a status report saying "received". */
  public static void report(String ignored) {
    List<Pair<PendingIntent, String>> due = new ArrayList<>(owed);
    owed.clear();
    for (Pair<PendingIntent, String> delivery : due) {
      ByteArrayOutputStream pdu = new ByteArrayOutputStream();
      pdu.write(0x00); // no service centre address
      pdu.write(0x06); // SMS-STATUS-REPORT, no more messages
      pdu.write(0x00); // message reference
      address(pdu, delivery.second);
      timestamp(pdu); // service centre time stamp
      timestamp(pdu); // discharge time
      pdu.write(0x00); // status: received by the recipient
      fire(delivery.first, Activity.RESULT_OK,
          new Intent().putExtra("pdu", pdu.toByteArray()).putExtra("format", "3gpp"));
    }
    settle();
  }

  /** The PDUs that the app sent as MMS, oldest first. */
  public static List<byte[]> sentMms() {
    return new ArrayList<>(sentMms);
  }

  /**
   * As Android does: to the receiver that the SMS app declares for the broadcast, by its
   * component; then waits for the app's work.
   */
  private static void toSmsApp(Context context, Intent intent) {
    intent.setPackage(context.getPackageName());
    for (ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
      context.sendBroadcast(new Intent(intent).setComponent(
          new ComponentName(receiver.activityInfo.packageName, receiver.activityInfo.name)));
    }
    settle();
  }

  private static void fire(PendingIntent intent, int code, Intent extras) {
    try {
      intent.send(RuntimeEnvironment.getApplication(), code, extras);
    } catch (PendingIntent.CanceledException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Runs the broadcasts that are due, then the app's queued receiver work, until both are done. */
  private static void settle() {
    try {
      Field field = Class.forName("cloud.ixvoro.mobile.sms.SmsStatusReceiver")
          .getDeclaredField("WORK");
      field.setAccessible(true);
      ExecutorService work = (ExecutorService) field.get(null);
      do {
        shadowOf(Looper.getMainLooper()).idle();
        work.submit(() -> { }).get();
      } while (!shadowOf(Looper.getMainLooper()).isIdle());
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * SmsManager as the radio and MMS service take from it: Robolectric's shadow, with each text,
   * MMS and download that the app hands over kept for {@link #carry}, in order.
   */
  @Implements(SmsManager.class)
  public static class Handed extends ShadowSmsManager {

    @Implementation
    @Override
    protected synchronized void sendTextMessage(String to, String center, String text,
        PendingIntent sent, PendingIntent delivery) {
      super.sendTextMessage(to, center, text, sent, delivery);
      handed.add(lastTextSmsParams);
    }

    @Implementation
    @Override
    protected synchronized void sendMultipartTextMessage(String to, String center,
        ArrayList<String> parts, ArrayList<PendingIntent> sent, ArrayList<PendingIntent> delivery) {
      super.sendMultipartTextMessage(to, center, parts, sent, delivery);
      handed.add(lastTextMultipartParams);
    }

    @Implementation
    @Override
    protected synchronized void sendMultimediaMessage(Context context, Uri pdu, String url,
        Bundle config, PendingIntent sent) {
      super.sendMultimediaMessage(context, pdu, url, config, sent);
      handed.add(lastSentMultimediaMessageParams);
    }

    @Implementation
    @Override
    protected synchronized void downloadMultimediaMessage(Context context, String location,
        Uri pdu, Bundle config, PendingIntent downloaded) {
      super.downloadMultimediaMessage(context, location, pdu, config, downloaded);
      handed.add(lastDownloadedMultimediaMessageParams);
    }
  }

  /**
   * An m-retrieve-conf, built with the app's MmsPdu: its m-send-req for these parts, as the MMS
   * service turns it into a retrieve-conf, with the message type 0x84 and the sender's address in
   * place of the insert-address token.
   */
  private static byte[] retrieveConf(String transaction, String from, String subject,
      List<Object> parts) {
    byte[] request;
    try {
      Method build = Class.forName("cloud.ixvoro.mobile.sms.MmsPdu").getDeclaredMethod(
          "sendRequest", String.class, List.class, String.class, List.class, long.class);
      build.setAccessible(true);
      request = (byte[]) build.invoke(null, transaction, new ArrayList<String>(), subject, parts,
          System.currentTimeMillis() / 1000);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    // Past the message type, transaction id and version lies the Date, then From (0x89 1 0x81).
    int date = 2 + 1 + transaction.length() + 1 + 2;
    int at = date + 2 + request[date + 1];
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(request, 0, at);
    from(out, from);
    out.write(request, at + 3, request.length - at - 3);
    byte[] conf = out.toByteArray();
    conf[1] = (byte) 0x84;
    return conf;
  }

  /** An MmsPdu.Part of the app's, with its charset (MIBenum). */
  private static Object part(String type, String name, byte[] data, int charset) {
    try {
      Class<?> kind = Class.forName("cloud.ixvoro.mobile.sms.MmsPdu$Part");
      Constructor<?> make = kind.getDeclaredConstructor(String.class, String.class, byte[].class);
      make.setAccessible(true);
      Object part = make.newInstance(type, name, data);
      Field field = kind.getDeclaredField("charset");
      field.setAccessible(true);
      field.setInt(part, charset);
      return part;
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** From: value length, address-present token, "address/TYPE=PLMN" as a text string. */
  private static void from(ByteArrayOutputStream out, String address) {
    byte[] value = (address + "/TYPE=PLMN").getBytes(StandardCharsets.UTF_8);
    out.write(0x89);
    if (value.length + 2 > 30) {
      out.write(0x1F); // length quote; the uintvar below fits one octet
    }
    out.write(value.length + 2);
    out.write(0x80);
    out.write(value, 0, value.length);
    out.write(0);
  }

  private static void text(ByteArrayOutputStream out, String value) {
    byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
    out.write(bytes, 0, bytes.length);
    out.write(0);
  }

  /** A 3GPP address: digit count, type (international with "+"), swapped BCD digits. */
  private static void address(ByteArrayOutputStream out, String number) {
    String digits = number.replaceAll("[^0-9]", "");
    out.write(digits.length());
    out.write(number.startsWith("+") ? 0x91 : 0x81);
    for (int i = 0; i < digits.length(); i += 2) {
      int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
      out.write(high << 4 | (digits.charAt(i) - '0'));
    }
  }

  /** A 3GPP time stamp for now, in UTC: seven swapped semi-octet pairs. */
  private static void timestamp(ByteArrayOutputStream out) {
    Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    int[] fields = {now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1,
        now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
        now.get(Calendar.SECOND), 0};
    for (int field : fields) {
      out.write((field % 10) << 4 | field / 10);
    }
  }

  private static byte[] read(Context context, Uri uri) {
    try (InputStream in = context.getContentResolver().openInputStream(uri)) {
      return in.readAllBytes();
    } catch (Exception e) {
      throw new IllegalStateException(uri.toString(), e);
    }
  }

  private static void write(Context context, Uri uri, byte[] data) {
    try (OutputStream out = context.getContentResolver().openOutputStream(uri, "w")) {
      out.write(data);
    } catch (Exception e) {
      throw new IllegalStateException(uri.toString(), e);
    }
  }

  private static JSONObject object(String json) {
    try {
      return new JSONObject(json == null || json.isEmpty() ? "{}" : json);
    } catch (JSONException e) {
      throw new IllegalArgumentException(json, e);
    }
  }
}
