package cloud.ixvoro.mobile.sms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Delivery reports: their status, a multipart message's status, and its stored history. */
public class SmsDeliveryTest {
    private static final int NONE = SmsDelivery.NONE;
    private static final int COMPLETE = SmsDelivery.COMPLETE;
    private static final int PENDING = SmsDelivery.PENDING;
    private static final int FAILED = SmsDelivery.FAILED;

    @Test
    public void classifiesByTheFormatsStatusRanges() {
        // 3GPP TS 23.040: done below 0x20, still trying below 0x40, failed from there on.
        int[] gsm = {-1, 0x00, 0x1F, 0x20, 0x3F, 0x40, 0x60};
        int[] gsmClass = {PENDING, COMPLETE, COMPLETE, PENDING, PENDING, FAILED, FAILED};
        for (int i = 0; i < gsm.length; i++) {
            assertEquals("0x" + Integer.toHexString(gsm[i]), gsmClass[i], SmsDelivery.classify(gsm[i], "3gpp"));
        }
        // 3GPP2: the error class in the top byte, whatever the message status below it.
        assertEquals(COMPLETE, SmsDelivery.classify(0x00020000, "3gpp2"));
        assertEquals(PENDING, SmsDelivery.classify(0x02000000, "3gpp2"));
        assertEquals(FAILED, SmsDelivery.classify(0x03040000, "3gpp2"));
    }

    @Test
    public void aggregatesPartsFailureFirstThenAllComplete() {
        assertEquals(FAILED, SmsDelivery.aggregate(new int[] {COMPLETE, PENDING, FAILED}));
        assertEquals(COMPLETE, SmsDelivery.aggregate(new int[] {COMPLETE, COMPLETE}));
        assertEquals(PENDING, SmsDelivery.aggregate(new int[] {COMPLETE, NONE}));
        assertEquals(PENDING, SmsDelivery.aggregate(new int[0]));
    }

    @Test
    public void historyDecodesWhatWasEncodedAndNothingMisaligned() {
        String stored = SmsDelivery.encode(5000, new int[] {COMPLETE, PENDING});
        assertArrayEquals(new int[] {COMPLETE, PENDING}, SmsDelivery.decode(stored, 2));
        assertEquals(5000, SmsDelivery.sentAt(stored));
        // Another part count, an unreadable status, no history, no time.
        assertArrayEquals(new int[] {NONE, NONE, NONE}, SmsDelivery.decode(stored, 3));
        assertArrayEquals(new int[] {COMPLETE, NONE}, SmsDelivery.decode("5000|0,x", 2));
        assertArrayEquals(new int[] {NONE}, SmsDelivery.decode(null, 0));
        assertEquals(0, SmsDelivery.sentAt("|0,32"));
    }
}
