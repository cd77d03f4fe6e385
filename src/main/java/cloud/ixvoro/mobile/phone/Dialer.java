package cloud.ixvoro.mobile.phone;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Place a call through {@code TelecomManager.placeCall}, handling secret and MMI codes.
 */
final class Dialer {

  // Secret codes of the form *#*#<digits>#*#*.
  private static final Pattern SECRET = Pattern.compile("^\\*#\\*#([0-9]+)#\\*#\\*$");

  private Dialer() {}

  static boolean canCall(Context ctx) {
    return ContextCompat.checkSelfPermission(ctx, Manifest.permission.CALL_PHONE)
        == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Place {@code number}. When {@code Sims.handleFor} resolves {@code sim} to an account,
   * the call is pinned to it; otherwise the system applies its own default. Throws
   * {@link IllegalArgumentException} for an empty number.
   */
  static void call(Context ctx, String number, int sim) {
    String dial = number == null ? "" : number.trim();
    // Null, empty and whitespace-only numbers are rejected.
    if (dial.isEmpty()) throw new IllegalArgumentException("no number");

    TelecomManager tm = ctx.getSystemService(TelecomManager.class);
    // A null handle lets the system choose the account.
    PhoneAccountHandle handle = Sims.handleFor(ctx, sim);

    // A secret code is sent as a dialer special code with just its digits.
    Matcher secret = SECRET.matcher(dial);
    // Below Android O a secret code is not sent this way. It falls through to the MMI check,
    // because it starts with * and ends with #.
    if (secret.matches() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      ctx.getSystemService(TelephonyManager.class).sendDialerSpecialCode(secret.group(1));
      return;
    }

    // An MMI code goes to the system handler; if it is not handled, it is dialled.
    if (dial.endsWith("#") && (dial.startsWith("*") || dial.startsWith("#"))) {
      // With a handle, the code goes to that account's SIM.
      boolean handled = handle != null ? tm.handleMmi(dial, handle) : tm.handleMmi(dial);
      if (handled) return;
    }

    Bundle extras = new Bundle();
    if (handle != null) extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle);
    // "voicemail:123" is placed as the voicemail URI for "123". The prefix is stripped only at the
    // start.
    String scheme = dial.startsWith("voicemail:") ? "voicemail" : PhoneAccount.SCHEME_TEL;
    tm.placeCall(Uri.fromParts(scheme, dial.replaceFirst("^voicemail:", ""), null), extras);
  }
}
