package cloud.ixvoro.mobile.phone;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The device's SIM cards, for the line picker. When the user has not
 * renamed a SIM it gets a stable numbered label ("SIM n" by slot). A
 * custom name is keyed by the subscription id and kept in device-local
 * prefs.
 */
public final class Sims {

    /** Device-local prefs for the user's SIM names. */
    static final String PREFS = "ixvoro_phone";

    private Sims() {}

    /** One active subscription, as the web picker consumes it. */
    public static final class Sim {
        /**
         * The user's custom name is stored under this id, not under the slot.
         */
        public final int id;          // subscription id - stable, rename key
        public final int slot;        // physical SIM slot (0-based)
        public final int color;       // opaque 0xAARRGGBB, for the chip dot
        public final String carrier;  // network carrier name, or ""
        public final String number;   // own MSISDN if the SIM reports one
        public final String name;     // EFFECTIVE display name
        public final String custom;   // user rename, or null

        Sim(int id, int slot, int color, String carrier, String number,
                String name, String custom) {
            this.id = id;
            this.slot = slot;
            this.color = color;
            this.carrier = carrier;
            this.number = number;
            this.name = name;
            this.custom = custom;
        }

        JSObject json() {
            JSObject o = new JSObject();
            o.put("id", id);
            o.put("slot", slot);
            // Alpha is dropped for the web: 0xFF1FBF5A becomes "#1FBF5A".
            o.put("color", String.format("#%06X", 0xFFFFFF & color));
            o.put("carrier", carrier == null ? "" : carrier);
            // JSON null, not "", when there is no number or no rename.
            o.put("number", number == null ? JSONObject.NULL : number);
            o.put("name", name);
            o.put("custom", custom == null ? JSONObject.NULL : custom);
            return o;
        }
    }

    /** Per-slot fallback colours (green / blue / amber / pink) used when
     *  the SIM reports no icon tint. */
    private static final int[] COLORS = {
        0xFF1FBF5A, 0xFF2F7CF6, 0xFFF59E0B, 0xFFE0306F,
    };

    static boolean allowed(Context ctx) {
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Active SIMs ordered by slot. Empty when READ_PHONE_STATE isn't
     *  granted. */
    public static List<Sim> list(Context ctx) {
        List<Sim> out = new ArrayList<>();
        // Without READ_PHONE_STATE the list is empty, so find and label return null too.
        if (!allowed(ctx)) return out;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            SubscriptionManager sm = ctx.getSystemService(SubscriptionManager.class);
            List<SubscriptionInfo> subs = sm == null ? null : sm.getActiveSubscriptionInfoList();
            if (subs == null) return out;
            // Sorted by the raw slot, so a subscription reporting slot -1 comes first.
            subs.sort((a, b) -> Integer.compare(a.getSimSlotIndex(), b.getSimSlotIndex()));
            for (SubscriptionInfo s : subs) {
                int id = s.getSubscriptionId();
                // A negative slot is clamped to 0, so it is labelled "SIM 1" and takes the first
                // fallback colour.
                int slot = Math.max(0, s.getSimSlotIndex());
                String carrier = s.getCarrierName() == null ? "" : s.getCarrierName().toString();
                String number = null;
                try {
                    // API 33+ reads the number from SubscriptionManager. A SecurityException only
                    // leaves the number null and keeps the SIM in the list.
                    number = Build.VERSION.SDK_INT >= 33
                            ? sm.getPhoneNumber(id) : s.getNumber();
                } catch (SecurityException ignored) {
                }
                // The key format "sim.<id>.name" must match the one rename writes.
                String custom = prefs.getString("sim." + id + ".name", null);
                int color = s.getIconTint();
                // The fallback colour is used when the tint is 0 or has no RGB bits, e.g.
                // 0xFF000000. Slot 5 wraps to COLORS[1].
                if (color == 0 || Integer.bitCount(0xFFFFFF & color) <= 0) {
                    color = COLORS[slot % COLORS.length];
                }
                String name = custom != null ? custom : ("SIM " + (slot + 1));
                // Alpha is forced to opaque, so a stored colour is always 0xFF in the top byte.
                out.add(new Sim(id, slot, 0xFF000000 | color, carrier,
                        number == null || number.isEmpty() ? null : number,
                        name, custom));
            }
        } catch (SecurityException ignored) {
        }
        return out;
    }

    static JSArray json(Context ctx) {
        JSArray out = new JSArray();
        for (Sim s : list(ctx)) out.put(s.json());
        return out;
    }

    /** Set/clear a user rename (null/blank clears and reverts to the
     *  numbered label). Capped at 24 characters. */
    static void rename(Context ctx, int id, String name) {
        SharedPreferences.Editor e = ctx
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        String trimmed = name == null ? "" : name.trim();
        if (trimmed.isEmpty()) {
            e.remove("sim." + id + ".name");
        } else {
            // A 30-character name keeps its first 24 characters.
            if (trimmed.length() > 24) trimmed = trimmed.substring(0, 24);
            e.putString("sim." + id + ".name", trimmed);
        }
        // apply() writes in the background, but the next getString on the same prefs already sees
        // the new value.
        e.apply();
    }

    /** Display name of the SIM with the given subscription id, or null
     *  (see {@link #find}). */
    public static String label(Context ctx, int subId) {
        Sim s = find(ctx, subId);
        return s == null ? null : s.name;
    }

    /** The full Sim for a subscription id, or null when it isn't one of
     *  the active SIMs or fewer than two SIMs are active. */
    public static Sim find(Context ctx, int subId) {
        if (subId < 0) return null;
        List<Sim> active = list(ctx);
        // With fewer than two active SIMs there is no choice to show, so no SIM is named.
        if (active.size() < 2) return null;
        for (Sim s : active) if (s.id == subId) return s;
        return null;
    }

    /** Subscription id behind a PhoneAccountHandle, or -1. */
    public static int subOf(Context ctx, PhoneAccountHandle h) {
        if (h == null || !allowed(ctx)) return -1;
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                TelephonyManager tm = ctx.getSystemService(TelephonyManager.class);
                int sub = tm == null ? -1 : tm.getSubscriptionId(h);
                // -1 falls through to matching the raw account id.
                if (sub != -1) return sub;
            }
        } catch (Exception ignored) {
        }
        // Fall back to attributing the raw account id.
        return subOfAccountId(ctx, h.getId());
    }

    /** Resolve a PhoneAccountHandle's raw id to a subscription id, or -1:
     *  by the matching call-capable account (API 30+), by the id being the
     *  subscription id itself, or by an ICCID prefix. */
    static int subOfAccountId(Context ctx, String id) {
        if (id == null || id.isEmpty() || !allowed(ctx)) return -1;
        try {
            TelecomManager tc = ctx.getSystemService(TelecomManager.class);
            if (Build.VERSION.SDK_INT >= 30 && tc != null) {
                TelephonyManager telephony = ctx.getSystemService(TelephonyManager.class);
                for (PhoneAccountHandle ph : tc.getCallCapablePhoneAccounts()) {
                    // Only an account whose id equals the raw id is attributed here.
                    if (!id.equals(ph.getId())) continue;
                    int sub = telephony.getSubscriptionId(ph);
                    if (sub != -1) return sub;
                }
            }
        } catch (Exception ignored) {
        }
        for (Sim s : list(ctx)) {
            // Some accounts use the subscription id itself as the account id, e.g. "3".
            if (id.equals(String.valueOf(s.id))) return s.id;
        }
        try {
            SubscriptionManager sm = ctx.getSystemService(SubscriptionManager.class);
            List<SubscriptionInfo> subs = sm == null ? null : sm.getActiveSubscriptionInfoList();
            if (subs != null) {
                for (SubscriptionInfo s : subs) {
                    String icc = s.getIccId();
                    // The account id may extend the ICCID, so a prefix match is enough. The first
                    // matching SIM wins.
                    if (icc != null && !icc.isEmpty() && id.startsWith(icc)) {
                        return s.getSubscriptionId();
                    }
                }
            }
        } catch (SecurityException ignored) {
        }
        return -1;
    }

    /** The PhoneAccountHandle for a given subscription id, or null. Used to
     *  route a call through the exact SIM the user picked. Enumerates the
     *  SIM-backed accounts and attributes each via {@link #subOf}. */
    static PhoneAccountHandle handleFor(Context ctx, int subId) {
        if (subId < 0 || !allowed(ctx)) return null;
        try {
            TelecomManager tm = ctx.getSystemService(TelecomManager.class);
            if (tm == null) return null;
            for (PhoneAccountHandle h : tm.getCallCapablePhoneAccounts()) {
                PhoneAccount account = tm.getPhoneAccount(h);
                // Accounts that are not SIM-backed, such as calling apps, are skipped and never
                // routed to.
                if (account == null || !account.hasCapabilities(PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION)) continue;
                if (subOf(ctx, h) == subId) return h;
            }
        } catch (SecurityException ignored) {
        }
        return null;
    }
}
