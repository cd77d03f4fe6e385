/*
 * Collects what the UI shows for a Telecom call: number, display name, contact photo, SIM label
 * and colour, and a conference flag. of builds it from the call details, contacts and SIM data.
 * title and initials turn it into display text.
 */
package cloud.ixvoro.mobile.phone;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.telecom.Call;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;

import cloud.ixvoro.mobile.R;

import java.util.Locale;

/** Contact plus Telecom metadata for a call. */
final class CallInfo {
    final String number;
    final String name;
    final Uri photo;
    final String sim;
    final int simColor;
    final boolean conference;

    private CallInfo(String number, String name, Uri photo, Sims.Sim sim, boolean conference) {
        this.number = number;
        this.name = name;
        this.photo = photo;
        // Without a SIM match, the label is null and the colour is 0.
        this.sim = sim == null ? null : sim.name;
        this.simColor = sim == null ? 0 : sim.color;
        this.conference = conference;
    }

    static CallInfo of(Context context, Call call) {
        Call.Details details = call.getDetails();
        boolean conference = details.hasProperty(Call.Details.PROPERTY_CONFERENCE);
        Uri handle = details.getHandle();
        // Only an allowed presentation exposes the number.
        String number = handle != null && details.getHandlePresentation() ==
            TelecomManager.PRESENTATION_ALLOWED ? handle.getSchemeSpecificPart() : "";
        // Name precedence is contact lookup, then Telecom's contact display name on Android 11 and
        // later, then a non-empty caller display name. The photo comes only from the contact.
        PhoneContacts.Who who = PhoneContacts.lookup(context, number);
        String name = who == null ? null : who.name;
        if (name == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            details.getContactDisplayName() != null) name = details.getContactDisplayName();
        if (name == null && details.getCallerDisplayName() != null &&
            !details.getCallerDisplayName().isEmpty()) name = details.getCallerDisplayName();
        Sims.Sim sim = Sims.find(context, Sims.subOf(context, details.getAccountHandle()));
        return new CallInfo(number, name, who == null ? null : who.photo, sim, conference);
    }

    String title(Context context) {
        if (conference) return context.getString(R.string.call_conference);
        if (name != null && !name.isEmpty()) return name;
        // Precedence is conference label, then name, then formatted number, then the
        // unknown-caller string.
        return number.isEmpty() ? context.getString(R.string.call_unknown) : pretty(number);
    }

    static String pretty(String number) {
        // Formats for the default locale's country, falling back to "FR" when the locale has none;
        // a null from formatNumber returns the raw number.
        String country = Locale.getDefault().getCountry();
        String formatted = PhoneNumberUtils.formatNumber(number,
            country.isEmpty() ? "FR" : country);
        return formatted == null ? number : formatted;
    }

    String initials() {
        if (name == null || name.isEmpty() || conference) return "";
        StringBuilder out = new StringBuilder();
        // Takes the uppercased first letter of up to two words that start with a letter: "jean
        // paul martin" gives "JP", "42 anna" gives "A". The length check counts UTF-16 units, so
        // one letter outside the Basic Multilingual Plane already stops the loop.
        for (String part : name.trim().split("\\s+")) {
            if (part.isEmpty() || !Character.isLetter(part.codePointAt(0))) continue;
            out.appendCodePoint(Character.toUpperCase(part.codePointAt(0)));
            if (out.length() >= 2) break;
        }
        return out.toString();
    }
}
