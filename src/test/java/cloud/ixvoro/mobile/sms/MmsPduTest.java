/*
 * These tests check the MmsPdu reader and writer against PDUs built octet by octet by the bytes
 * helper, with each field code described in the comments beside it. A notification is parsed, and
 * notifyResponse must produce exact octets. A retrieved message with two parts is parsed, then
 * parsed again one octet short, which must fail. A send request is written and read back through
 * parse, so the writer is checked by the reader.
 */
package cloud.ixvoro.mobile.sms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The MMS PDU format, read from PDUs written octet by octet from the field codes. */
public class MmsPduTest {
    /**
     * A short fixed payload, compared back byte for byte.
     */
    private static final byte[] IMAGE = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9};

    @Test
    public void notificationWithEncodedFromAndItsResponse() {
        MmsPdu.Message m = MmsPdu.parse(bytes(
                0x8C, 0x82,                                             // m-notification-ind
                0x98, "T1", 0,                                          // transaction id
                0x8D, 0x92,                                             // version 1.2
                0x89, 26, 0x80, 24, 0xEA, "+15551234567/TYPE=PLMN", 0,  // From, UTF-8 encoded-string
                0x8A, 0x80,                                             // class personal
                0x8E, 2, 0x0B, 0xB8,                                    // size 3000
                0x88, 5, 0x81, 3, 0x09, 0x3A, 0x80,                     // expiry in 604800 s
                0x83, "http://mmsc.example/m1", 0));                    // content location
        // The type is the second octet read as unsigned: 0x82 is 130.
        assertEquals(130, m.type);
        assertEquals("T1", m.transactionId);
        // The /TYPE=PLMN suffix is stripped from the address.
        assertEquals("+15551234567", m.from);
        assertEquals("http://mmsc.example/m1", m.contentLocation);
        // m-notifyresp-ind, transaction id, version 1.2, status retrieved.
        assertArrayEquals(bytes(0x8C, 0x83, 0x98, "T1", 0, 0x8D, 0x92, 0x95, 0x81), MmsPdu.notifyResponse("T1"));
    }

    @Test
    public void retrieveConfWithTextAndImageAndTruncated() {
        // Kept in a variable so that a truncated copy of it can be parsed at the end.
        byte[] pdu = bytes(
                0x8C, 0x84, 0x98, "T2", 0, 0x8D, 0x92,                  // m-retrieve-conf
                0x8B, "m2", 0,                                          // message id
                0x85, 4, 0x65, 0x53, 0xF1, 0x00,                        // date 1700000000
                0x89, 24, 0x80, "+15551234567/TYPE=PLMN", 0,            // From, plain text
                0x97, "+15550001111/TYPE=PLMN", 0,                      // To
                0x82, "a@b.example", 0,                                 // Cc
                0x96, 9, 0xEA, "Grüße", 0,                              // Subject, UTF-8
                0x84, 24, 0xB3, 0x89, "application/smil", 0, 0x8A, "<s>", 0, // multipart.related; type; start
                2,                                                      // two entries
                18, 7, 10, 0x83, 0x81, 0xEA, 0x85, "t.txt", 0,          // text/plain; charset UTF-8; name
                0x8E, "t.txt", 0, "Grüße",                              // Content-Location; data
                17, 4, 0x9E, 0xC0, 0x22, "<i>", 0,                     // image/jpeg; Content-ID, quoted
                0xAE, 8, 0x81, 0x86, "p.jpg", 0, IMAGE);                // attachment; filename; data
        MmsPdu.Message m = MmsPdu.parse(pdu);
        // 0x84 read as unsigned is 132.
        assertEquals(132, m.type);
        assertEquals("m2", m.messageId);
        assertEquals(1700000000L, m.date);
        assertEquals("+15551234567", m.from);
        // To and Cc come back as lists, with the phone address stripped of its suffix and the
        // e-mail kept as given.
        assertEquals(Collections.singletonList("+15550001111"), m.to);
        assertEquals(Collections.singletonList("a@b.example"), m.cc);
        assertEquals("Grüße", m.subject);
        assertEquals(2, m.parts.size());
        MmsPdu.Part text = m.parts.get(0);
        // The text part has its name from the content-type parameter and from Content-Location,
        // and text() decodes the data.
        assertEquals(Arrays.asList("text/plain", "t.txt", "t.txt", "Grüße"), Arrays.asList(text.contentType, text.name, text.contentLocation, text.text()));
        // The charset is kept as its numeric code.
        assertEquals(106, text.charset);
        MmsPdu.Part image = m.parts.get(1);
        // The quoted Content-ID is kept with its angle brackets.
        assertEquals(Arrays.asList("image/jpeg", "p.jpg", "<i>"), Arrays.asList(image.contentType, image.name, image.contentId));
        assertArrayEquals(IMAGE, image.data);
        // One octet short of the image's stated length.
        assertThrows(IllegalArgumentException.class, () -> MmsPdu.parse(Arrays.copyOf(pdu, pdu.length - 1)));
    }

    @Test
    public void sendRequestReadsBack() {
        // The last byte is set, so the readback matches only if all 300 bytes come back.
        byte[] photo = new byte[300];
        photo[299] = 7;
        // The charset is set after construction and is expected to survive the round trip.
        MmsPdu.Part body = new MmsPdu.Part("text/plain", "text_0.txt", "Hé".getBytes(StandardCharsets.UTF_8));
        body.charset = 106;
        List<MmsPdu.Part> parts = Arrays.asList(new MmsPdu.Part("image/png", "a.png", photo), body);
        // The phone recipient is written without its spaces, brackets and dash, while the e-mail
        // recipient is kept as given.
        byte[] pdu = MmsPdu.sendRequest("T3", Arrays.asList("+1 (555) 123-4567", "a@b.example"), null, parts, 1700000000L);
        // Message type, transaction id and version lead, in this order.
        assertArrayEquals(bytes(0x8C, 0x80, 0x98, "T3", 0, 0x8D, 0x92), Arrays.copyOf(pdu, 8));
        MmsPdu.Message m = MmsPdu.parse(pdu);
        // 0x80 read as unsigned is 128, the type of the send request.
        assertEquals(128, m.type);
        // A send request carries no From, so it parses as null.
        assertNull(m.from);
        assertEquals(1700000000L, m.date);
        assertEquals(Arrays.asList("+15551234567", "a@b.example"), m.to);
        assertEquals(2, m.parts.size());
        assertEquals(Arrays.asList("image/png", "a.png"), Arrays.asList(m.parts.get(0).contentType, m.parts.get(0).name));
        assertArrayEquals(photo, m.parts.get(0).data);
        // The parts keep their order, and the text decodes back with its accent.
        assertEquals(Arrays.asList("text/plain", "Hé"), Arrays.asList(m.parts.get(1).contentType, m.parts.get(1).text()));
        assertEquals(106, m.parts.get(1).charset);
    }

    /** Octets from ints, UTF-8 strings and byte arrays. */
    private static byte[] bytes(Object... items) {
        // Length octets in the tables count the UTF-8 bytes these strings produce, not their
        // characters.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object item : items) {
            byte[] b = item instanceof String ? ((String) item).getBytes(StandardCharsets.UTF_8)
                    : item instanceof byte[] ? (byte[]) item : new byte[] {((Integer) item).byteValue()};
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }
}
