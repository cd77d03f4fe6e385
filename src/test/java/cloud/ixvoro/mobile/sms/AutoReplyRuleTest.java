/*
 * These tests check the pure decision logic of AutoReplyRule. decide returns a Decision holding
 * reply, a why code when it refuses, and the since and until of the busy period. busyPeriod chains
 * windows and manual silence into one span, level and sameNumber match senders, and parseInstant
 * and render handle text. Times are plain milliseconds counted in hours from 0. The why helper
 * asserts that no reply is given, and the config helper sets no manual silence.
 */
package cloud.ixvoro.mobile.sms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;

/** Whether and until when an incoming SMS gets an automatic reply. */
public class AutoReplyRuleTest {
    /**
     * One hour in milliseconds, the unit for every time in these tests.
     */
    private static final long H = 3_600_000L;
    private static final String ADA = "+33 6 12 34 56 78";
    /**
     * An empty history of replies already sent.
     */
    private static final List<AutoReplyRule.Sent> NONE = Collections.emptyList();

    @Test
    public void refusalsComeInOrderAndAReplyCarriesTheBusyPeriod() {
        // Busy from 9h to 11h; every refusal below changes one input of this setup.
        AutoReplyRule.Config busy = config(true, "Busy", "auto", Map.of(), new long[] {9 * H, 11 * H});
        // A disabled config refuses with "off" before anything else is checked.
        assertEquals("off", why(config(false, "Busy", "auto", Map.of()), ADA, 1, 10 * H, NONE));
        // A message that is only spaces counts as missing.
        assertEquals("message", why(config(true, "  ", "auto", Map.of()), ADA, 1, 10 * H, NONE));
        // A short code and a number with a misplaced '+' are both refused as "sender".
        assertEquals("sender", why(busy, "36180", 1, 10 * H, NONE));
        assertEquals("sender", why(busy, "33+612345678", 1, 10 * H, NONE));
        // The third argument lists numbers that refuse with "own"; it holds the national spelling
        // of ADA, and that still matches.
        assertEquals("own", AutoReplyRule.decide(busy, ADA, List.of("0612345678"), 1, 10 * H, NONE).why);
        // Two participants make a group message, which is refused.
        assertEquals("group", why(busy, ADA, 2, 10 * H, NONE));
        // A level of "off" stored under the national spelling of the sender refuses with "level".
        assertEquals("level", why(config(true, "Busy", "auto", Map.of("0612345678", "off"), new long[] {9 * H, 11 * H}), ADA, 1, 10 * H, NONE));
        // At exactly 11h the window has ended, so the end is exclusive.
        assertEquals("free", why(busy, ADA, 1, 11 * H, NONE));
        // Already answered since the busy period began, though more than two hours ago.
        assertEquals("already", why(config(true, "Busy", "auto", Map.of(), new long[] {9 * H, 14 * H}), ADA, 1, 13 * H,
                List.of(new AutoReplyRule.Sent("+33612345678", 9 * H + 1))));

        // The reply at 7h came before the busy period began at 9h, so it does not block this one;
        // the Decision carries 9h and 11h.
        AutoReplyRule.Decision yes = AutoReplyRule.decide(busy, ADA, List.of(), 1, 10 * H, List.of(new AutoReplyRule.Sent(ADA, 7 * H)));
        assertTrue(yes.reply);
        assertNull(yes.why);
        assertEquals(Arrays.asList(9 * H, 11 * H), Arrays.asList(yes.since, yes.until));
    }

    @Test
    public void busyPeriodChainsTouchingWindowsAndManualSilence() {
        // The windows are unsorted: 9–11, 11–13 and 12–15 touch or overlap and chain into 9–15,
        // while 16–17 stays apart.
        AutoReplyRule.Config chained = config(true, "Busy", "auto", Map.of(),
                new long[] {12 * H, 15 * H}, new long[] {9 * H, 11 * H}, new long[] {11 * H, 13 * H}, new long[] {16 * H, 17 * H});
        assertArrayEquals(new long[] {9 * H, 15 * H}, AutoReplyRule.busyPeriod(chained, 10 * H));
        // At 15h there is nothing: 9–15 has ended and 16–17 has not begun.
        assertNull(AutoReplyRule.busyPeriod(chained, 15 * H));
        // Manual silence since 8h (or since now, when its start lies ahead) until 10h30.
        AutoReplyRule.Config manual = new AutoReplyRule.Config(true, List.of(), 10 * H + H / 2, 8 * H, "Busy", Map.of(), "auto");
        assertArrayEquals(new long[] {8 * H, 10 * H + H / 2}, AutoReplyRule.busyPeriod(manual, 10 * H));
        // The manual start at 20h lies ahead, so silence counts from now, 10h. It chains with the
        // 9–11 window, which gives 9h to 12h.
        manual = new AutoReplyRule.Config(true, List.of(new long[] {9 * H, 11 * H}), 12 * H, 20 * H, "Busy", Map.of(), "auto");
        assertArrayEquals(new long[] {9 * H, 12 * H}, AutoReplyRule.busyPeriod(manual, 10 * H));
    }

    @Test
    public void levelsMatchExactDigitsBeforeTheLastNine() {
        // Insertion order matters, because among equal matches the last entry wins.
        Map<String, String> levels = new LinkedHashMap<>();
        levels.put("+33 612345678", "suggest");
        levels.put("0612345678", "assist");
        levels.put("0033612345678", "bogus");
        // The digits of "06 12 34 56 78" equal those of "0612345678" exactly, so "assist" is
        // chosen.
        assertEquals("assist", AutoReplyRule.level(config(true, "m", "auto", levels), "06 12 34 56 78"));
        // "+33612345678" has the same digits as "+33 612345678"; "0033…" differs in its leading
        // digits, so it is not an exact match.
        assertEquals("suggest", AutoReplyRule.level(config(true, "m", "auto", levels), "+33612345678"));
        // Only the last nine digits match, for all three: the last one wins, and its unknown level is off.
        assertEquals("off", AutoReplyRule.level(config(true, "m", "auto", levels), "+1 612 345 678"));
        // No entry shares even the last nine digits, so the fallback level is used.
        assertEquals("auto", AutoReplyRule.level(config(true, "m", "auto", levels), "+33698765432"));
        // Fewer than nine digits never match, and neither do two empty strings.
        assertFalse(AutoReplyRule.sameNumber("12345678", "912345678"));
        assertFalse(AutoReplyRule.sameNumber("", ""));
    }

    @Test
    public void instantsReadOffsetsZonesAndFractions() {
        TimeZone paris = TimeZone.getTimeZone("Europe/Paris");
        // The reference instant; the lines below give the same moment with a colon offset, a
        // compact offset after a space, and no offset at all.
        long utc = AutoReplyRule.parseInstant("2024-03-10T10:00:00Z", paris);
        assertEquals(utc, AutoReplyRule.parseInstant("2024-03-10T12:00+02:00", paris));
        assertEquals(utc, AutoReplyRule.parseInstant("2024-03-10 05:00:00-0500", paris));
        // With no offset the text is read in the given zone, one hour ahead of UTC on that day, so
        // 11:00 local is the reference.
        assertEquals(utc, AutoReplyRule.parseInstant("2024-03-10T11:00", paris));
        // A fraction of .5 adds 500 ms.
        assertEquals(utc + 500, AutoReplyRule.parseInstant("2024-03-10T10:00:00.5Z", paris));
        assertThrows(IllegalArgumentException.class, () -> AutoReplyRule.parseInstant("2024-13-10T10:00", paris));
        assertThrows(IllegalArgumentException.class, () -> AutoReplyRule.parseInstant("10/03/2024", paris));
        // render trims the template and replaces every {until}, not just the first.
        assertEquals("Back at 18:00, not before 18:00.", AutoReplyRule.render("  Back at {until}, not before {until}. ", "18:00"));
    }

    /**
     * Passes no numbers of its own, so "own" never fires through this helper.
     */
    private static String why(AutoReplyRule.Config config, String sender, int participants, long now, List<AutoReplyRule.Sent> history) {
        AutoReplyRule.Decision decision = AutoReplyRule.decide(config, sender, List.of(), participants, now, history);
        assertFalse(decision.reply);
        return decision.why;
    }

    /**
     * The manual silence end and start are both 0, so only the busy windows count.
     */
    private static AutoReplyRule.Config config(boolean enabled, String message, String fallback, Map<String, String> levels, long[]... busy) {
        return new AutoReplyRule.Config(enabled, Arrays.asList(busy), 0, 0, message, levels, fallback);
    }
}
