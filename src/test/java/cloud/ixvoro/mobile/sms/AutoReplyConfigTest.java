/*
 * These tests check AutoReplyConfig.normalize, which turns the settings JSON from the page into
 * the stored form, given the previous stored object, the current time and a time zone. The shared
 * normalize helper fixes the clock at NOW and the zone at PARIS, so window filtering and
 * manual-silence starts are repeatable. Busy windows, manual silence and the message and levels
 * are covered in turn, including the inputs that make normalize throw IllegalArgumentException.
 */
package cloud.ixvoro.mobile.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;

/** The settings that the page sends, as AutoReplyConfig.normalize stores them. */
public class AutoReplyConfigTest {
    /**
     * One day in milliseconds: 24 × 3,600,000 = 86,400,000.
     */
    private static final long D = 24 * 3_600_000L;
    private static final long NOW = 1_710_064_800_000L; // 2024-03-10T10:00Z
    private static final TimeZone PARIS = TimeZone.getTimeZone("Europe/Paris");

    @Test
    public void keepsCurrentNonEmptyWindowsStartingWithinEightDays() throws Exception {
        // Only the first window survives: the ended one, the empty one and the one starting nine
        // days ahead are dropped. The first is given as local ISO text and is read in the zone.
        JSONObject stored = normalize("{'enabled':true,'busy':["
                + "{'start':'2024-03-10T10:30','end':'2024-03-10T12:00'},"   // Paris time: 09:30Z to 11:00Z
                + "{'start':" + (NOW - D) + ",'end':" + NOW + "},"            // ended
                + "{'start':" + (NOW + D) + ",'end':" + (NOW + D) + "},"      // empty
                + "{'start':" + (NOW + 9 * D) + ",'end':" + (NOW + 10 * D) + "}]}", null);
        // 10:30 local is NOW − 1,800,000 and 12:00 local is NOW + 3,600,000; windows are stored as
        // [start, end] millisecond pairs.
        assertEquals("[[" + (NOW - 1_800_000) + "," + (NOW + 3_600_000) + "]]", stored.getJSONArray("busy").toString());
        // With no defaultLevel given, "off" is stored.
        assertEquals("off", stored.getString("defaultLevel"));
        assertThrows(IllegalArgumentException.class, () -> normalize("{'busy':[5]}", null));
        assertThrows(IllegalArgumentException.class, () -> normalize("{'busy':[{'start':'soon','end':1}]}", null));
    }

    @Test
    public void manualSilenceKeepsItsStartOnlyForTheSameEnd() throws Exception {
        // With no previous config, manualSince is the time of the call, here NOW − 60,000.
        JSONObject first = AutoReplyConfig.normalize(new JSONObject("{'manualUntil':" + (NOW + D) + "}"), null, NOW - 60_000, PARIS);
        assertEquals(NOW - 60_000, first.getLong("manualSince"));
        // The same manualUntil against the previous config keeps the earlier start even though NOW
        // is later.
        assertEquals(NOW - 60_000, normalize("{'manualUntil':" + (NOW + D) + "}", first).getLong("manualSince"));
        // A different manualUntil restarts manualSince at NOW.
        assertEquals(NOW, normalize("{'manualUntil':" + (NOW + 2 * D) + "}", first).getLong("manualSince"));
        JSONObject past = normalize("{'manualUntil':" + (NOW - 1) + "}", first);
        // An end already in the past clears the silence; the sum of the two fields must be 0.
        assertEquals(0, past.getLong("manualUntil") + past.getLong("manualSince"));
    }

    @Test
    public void messageAndLevelsAreCleanedOrRefused() throws Exception {
        String longText = "x".repeat(500);
        JSONObject stored = normalize("{'message':'  " + longText + "  ','levels':{'+33 6 12 34 56 78':'auto','Bank':'off'},'defaultLevel':'suggest'}", null);
        // The 500 characters are trimmed of their padding and then cut to 480.
        assertEquals(480, stored.getString("message").length());
        // Only the number entry is kept; 'Bank' is dropped even with a known level, while an
        // unknown level for it is refused below.
        assertEquals("{\"+33 6 12 34 56 78\":\"auto\"}", stored.getJSONObject("levels").toString());
        assertEquals("suggest", stored.getString("defaultLevel"));
        assertThrows(IllegalArgumentException.class, () -> normalize("{'levels':{'Bank':'loud'}}", null));
        assertThrows(IllegalArgumentException.class, () -> normalize("{'defaultLevel':'loud'}", null));
    }

    private static JSONObject normalize(String json, JSONObject previous) throws Exception {
        return AutoReplyConfig.normalize(new JSONObject(json), previous, NOW, PARIS);
    }
}
