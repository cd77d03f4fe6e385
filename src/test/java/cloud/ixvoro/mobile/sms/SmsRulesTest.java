/*
 * Pins BlockList's matching and line cleaning and SmsDelivery.phoneStatus as plain functions, with
 * no Android runtime.
 */
package cloud.ixvoro.mobile.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that blocking and the message list rest on. */
public class SmsRulesTest {

    @Test
    public void blockListMatchesSpellingsAndCleansLines() {
        // Spaces and punctuation are ignored but a leading plus is kept, so the same digits with
        // and without it differ. Text compares trimmed and regardless of case, and empty or null
        // input never matches.
        assertTrue(BlockList.same("+1 (555) 010-0199", "+15550100199"));
        assertFalse(BlockList.same("+15550100199", "15550100199"));
        assertTrue(BlockList.same(" Alice ", "ALICE"));
        assertFalse(BlockList.same("", ""));
        assertFalse(BlockList.same(null, "5550100"));

        // clean trims the line and refuses one with a newline, one made only of signs, or one
        // longer than 64 characters after trimming.
        assertEquals("+1 555", BlockList.clean("  +1 555 "));
        assertNull(BlockList.clean("555\n0100"));
        assertNull(BlockList.clean("+--"));
        assertNull(BlockList.clean("5".repeat(65)));
        assertEquals(64, BlockList.clean(" " + "5".repeat(64) + " ").length());
    }

    @Test
    public void phoneStatusFollowsBoxAndDeliveryReport() {
        // The first argument is the box type. Only type 2 reads the report, where COMPLETE alone
        // gives delivered and PENDING or NONE give sent.
        assertEquals("received", SmsDelivery.phoneStatus(1, -1));
        assertEquals("delivered", SmsDelivery.phoneStatus(2, SmsDelivery.COMPLETE));
        assertEquals("sent", SmsDelivery.phoneStatus(2, SmsDelivery.PENDING));
        assertEquals("sent", SmsDelivery.phoneStatus(2, SmsDelivery.NONE));
        assertEquals("failed", SmsDelivery.phoneStatus(5, -1));
        assertEquals("sending", SmsDelivery.phoneStatus(4, -1));
    }
}
