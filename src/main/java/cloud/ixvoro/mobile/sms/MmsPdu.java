package cloud.ixvoro.mobile.sms;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The binary MMS PDU (OMA MMS encapsulation 1.2, values and multipart body in
 * WSP encoding): builds the m-send-req and m-notifyresp-ind, and reads
 * m-notification-ind, m-retrieve-conf and the app's own m-send-req.
 */
final class MmsPdu {
    /** Well-known media types by their WSP code, 0x00 to 0x33. */
    private static final List<String> TYPES = Arrays.asList(("*/* text/* text/html text/plain text/x-hdml"
            + " text/x-ttml text/x-vcalendar text/x-vcard text/vnd.wap.wml text/vnd.wap.wmlscript"
            + " text/vnd.wap.wta-event multipart/* multipart/mixed multipart/form-data multipart/byteranges"
            + " multipart/alternative application/* application/java-vm application/x-www-form-urlencoded"
            + " application/x-hdmlc application/vnd.wap.wmlc application/vnd.wap.wmlscriptc"
            + " application/vnd.wap.wta-eventc application/vnd.wap.uaprof application/vnd.wap.wtls-ca-certificate"
            + " application/vnd.wap.wtls-user-certificate application/x-x509-ca-cert application/x-x509-user-cert"
            + " image/* image/gif image/jpeg image/tiff image/png image/vnd.wap.wbmp application/vnd.wap.multipart.*"
            + " application/vnd.wap.multipart.mixed application/vnd.wap.multipart.form-data"
            + " application/vnd.wap.multipart.byteranges application/vnd.wap.multipart.alternative application/xml"
            + " text/xml application/vnd.wap.wbxml application/x-x968-cross-cert application/x-x968-ca-cert"
            + " application/x-x968-user-cert text/vnd.wap.si application/vnd.wap.sic text/vnd.wap.sl"
            + " application/vnd.wap.slc text/vnd.wap.co application/vnd.wap.coc"
            + " application/vnd.wap.multipart.related").split(" "));

    /** One body part. */
    static final class Part {
        final String contentType;
        String name;
        String contentLocation;
        String contentId;
        byte[] data;
        /** MIBenum of the part's text, 0 when not stated; 106 is UTF-8. */
        int charset;

        Part(String contentType, String name, byte[] data) {
            this.contentType = contentType;
            this.name = name;
            this.data = data;
        }

        /** The data as text in its charset, UTF-8 when none or an unknown one is stated. */
        String text() {
            return decode(data, charset);
        }
    }

    /** A parsed PDU. Addresses are bare, without "/TYPE=PLMN"; the date is in epoch seconds. */
    static final class Message {
        /** X-Mms-Message-Type: 128 send-req, 130 notification-ind, 132 retrieve-conf. */
        int type;
        String from;
        final List<String> to = new ArrayList<>();
        final List<String> cc = new ArrayList<>();
        String subject;
        final List<Part> parts = new ArrayList<>();
        long date;
        String transactionId;
        String messageId;
        String contentLocation;
    }

    private final byte[] in;
    private int pos;

    private MmsPdu(byte[] in) {
        this.in = in;
    }

    /** An m-send-req, MMS 1.2, from the network-inserted address, with a multipart/related body. */
    static byte[] sendRequest(String transactionId, List<String> to, String subject, List<Part> parts, long date) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The message type, transaction id and version come first, in this order.
        out.write(0x8C);
        out.write(0x80);
        out.write(0x98);
        text(out, transactionId);
        out.write(0x8D);
        out.write(0x92);
        out.write(0x85);
        longInteger(out, date);
        // From: a value length of 1, then the insert-address token.
        out.write(0x89);
        out.write(1);
        out.write(0x81);
        for (String address : to) {
            // Phone numbers lose their spaces, brackets, dots and dashes and get the PLMN type;
            // e-mail addresses go as they are.
            out.write(0x97);
            encoded(out, address.indexOf('@') >= 0 ? address : address.replaceAll("[\\s().-]", "") + "/TYPE=PLMN");
        }
        if (subject != null) {
            out.write(0x96);
            encoded(out, subject);
        }
        // Content-Type, the last header: application/vnd.wap.multipart.related (0x33), then the
        // entries.
        out.write(0x84);
        out.write(0x80 | 0x33);
        uintvar(out, parts.size());
        for (Part part : parts) {
            // Each content type takes the general form: length, media type, charset, name.
            ByteArrayOutputStream type = new ByteArrayOutputStream();
            int known = TYPES.indexOf(part.contentType);
            if (known >= 0) type.write(0x80 | known);
            else text(type, part.contentType);
            if (part.charset != 0) {
                type.write(0x81);
                integer(type, part.charset);
            }
            if (part.name != null) {
                type.write(0x85);
                text(type, part.name);
            }
            ByteArrayOutputStream headers = new ByteArrayOutputStream();
            prefixed(headers, type);
            String location = part.contentLocation != null ? part.contentLocation : part.name;
            if (location != null) {
                headers.write(0x8E);
                text(headers, location);
            }
            uintvar(out, headers.size());
            uintvar(out, part.data.length);
            out.write(headers.toByteArray(), 0, headers.size());
            out.write(part.data, 0, part.data.length);
        }
        return out.toByteArray();
    }

    /** An m-notifyresp-ind, MMS 1.2, with the status "retrieved". */
    static byte[] notifyResponse(String transactionId) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x8C);
        out.write(0x83);
        out.write(0x98);
        text(out, transactionId);
        out.write(0x8D);
        out.write(0x92);
        out.write(0x95);
        out.write(0x81);
        return out.toByteArray();
    }

    /**
     * Reads a PDU's headers and, after its Content-Type, its body. Throws an
     * IllegalArgumentException, or another RuntimeException for a value of
     * the wrong kind, on a malformed or truncated PDU.
     */
    static Message parse(byte[] pdu) {
        MmsPdu r = new MmsPdu(pdu);
        Message m = new Message();
        while (r.pos < pdu.length) {
            int field = r.next();
            switch (field) {
                case 0x8C:
                    m.type = r.next();
                    break;
                case 0x98:
                    m.transactionId = r.text();
                    break;
                case 0x8B:
                    m.messageId = r.text();
                    break;
                case 0x83:
                    m.contentLocation = r.text();
                    break;
                case 0x85:
                    m.date = (Long) r.value();
                    break;
                case 0x89: {
                    // A value length, then the address-present token and the address, or the
                    // insert-address token alone.
                    int end = r.length();
                    end += r.pos;
                    if (r.next() == 0x80) m.from = address(r.encoded());
                    r.skipTo(end);
                    break;
                }
                case 0x97:
                    m.to.add(address(r.encoded()));
                    break;
                case 0x82:
                    m.cc.add(address(r.encoded()));
                    break;
                case 0x96:
                    m.subject = r.encoded();
                    break;
                case 0x84:
                    r.body(m);
                    break;
                default:
                    // Any other header is skipped; below 0x80 it is an application header, a
                    // name as text, then its value.
                    if (field < 0x80) {
                        r.pos--;
                        r.text();
                    }
                    r.value();
            }
        }
        return m;
    }

    /** The charset of an IANA MIBenum; throws an IllegalArgumentException for one not listed. */
    static Charset charsetOf(int mib) {
        if (mib >= 4 && mib <= 12) return Charset.forName("ISO-8859-" + (mib - 3));
        if (mib >= 2250 && mib <= 2258) return Charset.forName("windows-" + (mib - 1000));
        switch (mib) {
            case 3: return StandardCharsets.US_ASCII;
            case 17: return Charset.forName("Shift_JIS");
            case 18: return Charset.forName("EUC-JP");
            case 38: return Charset.forName("EUC-KR");
            case 39: return Charset.forName("ISO-2022-JP");
            case 106: return StandardCharsets.UTF_8;
            case 109: return Charset.forName("ISO-8859-13");
            case 111: return Charset.forName("ISO-8859-15");
            case 113: return Charset.forName("GBK");
            case 114: return Charset.forName("GB18030");
            // 1000 is ISO-10646-UCS-2, read as UTF-16.
            case 1000: case 1015: return StandardCharsets.UTF_16;
            case 1013: return StandardCharsets.UTF_16BE;
            case 1014: return StandardCharsets.UTF_16LE;
            case 2025: return Charset.forName("GB2312");
            case 2026: return Charset.forName("Big5");
            case 2084: return Charset.forName("KOI8-R");
            default: throw new UnsupportedCharsetException("MIBenum " + mib);
        }
    }

    private static String decode(byte[] data, int mib) {
        try {
            return new String(data, charsetOf(mib));
        } catch (IllegalArgumentException unknown) {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private static String address(String value) {
        int type = value.indexOf("/TYPE=");
        return type < 0 ? value : value.substring(0, type);
    }

    // --- Reading ---

    /** The Content-Type value and the body after it: multipart entries, or one part of the rest. */
    private void body(Message m) {
        Part type = contentType();
        if (type.contentType.startsWith("application/vnd.wap.multipart.") || type.contentType.startsWith("multipart/")) {
            for (long n = uintvar(); n > 0; --n) m.parts.add(entry());
        } else {
            type.data = bytes(in.length - pos);
            m.parts.add(type);
        }
        pos = in.length;
    }

    /** A multipart entry: header and data lengths, content type, headers, data. */
    private Part entry() {
        int headers = (int) uintvar();
        int size = (int) uintvar();
        int end = pos + headers;
        Part part = contentType();
        while (pos < end) {
            int field = next();
            if (field == 0x8E) {
                part.contentLocation = text();
            } else if (field == 0xC0) {
                part.contentId = text();
            } else if (field == 0xAE || field == 0xC5) {
                // Content-Disposition: a length, the disposition, then parameters such as the
                // file name.
                int stop = length();
                stop += pos;
                value();
                while (pos < stop) param(part);
            } else {
                if (field < 0x80) {
                    pos--;
                    text();
                }
                value();
            }
        }
        skipTo(end);
        part.data = bytes(size);
        return part;
    }

    /** A constrained media type, or a length, a media type and its parameters; without data. */
    private Part contentType() {
        int end = -1;
        if (peek() < 32) {
            end = length();
            end += pos;
        }
        Object media = value();
        String type = media instanceof String ? ((String) media).toLowerCase(Locale.ROOT)
                : (Long) media < TYPES.size() ? TYPES.get((int) (long) (Long) media) : "application/octet-stream";
        Part part = new Part(type, null, null);
        while (pos < end) param(part);
        if (end >= 0) skipTo(end);
        return part;
    }

    /** A well-known or textual parameter and its value; keeps the charset and the (file) name. */
    private void param(Part part) {
        Object key = value();
        // The Q parameter (0) alone has a uintvar value.
        Object value = Long.valueOf(0).equals(key) ? uintvar() : value();
        if ("charset".equals(key)) key = 1L;
        if ("name".equals(key) || "filename".equals(key)) key = 5L;
        if (Long.valueOf(1).equals(key) && value instanceof Long) {
            part.charset = (int) (long) (Long) value;
        } else if (Arrays.asList(5L, 6L, 0x17L, 0x18L).contains(key) && value instanceof String && part.name == null) {
            part.name = (String) value;
        }
    }

    /** Encoded-string-value: a text string, or a length, a charset and a text string. */
    private String encoded() {
        int first = peek();
        if (first == 0 || first >= 32) return text();
        int end = length();
        end += pos;
        int mib = (int) (long) (Long) value();
        String text = decode(raw(), mib);
        skipTo(end);
        return text;
    }

    /**
     * Any value, told by its first octet: a short integer (128 and up), a text
     * (32 to 127), or a length and as many octets, read as an integer.
     */
    private Object value() {
        int first = peek();
        if (first >= 128) return (long) (next() & 0x7F);
        if (first >= 32) return text();
        long value = 0;
        for (int n = length(); n > 0; --n) value = value << 8 | next();
        return value;
    }

    /** Value-length: a short length, or 31 and a uintvar. */
    private int length() {
        int first = next();
        if (first > 31) throw new IllegalArgumentException("No length at " + (pos - 1));
        return first == 31 ? (int) uintvar() : first;
    }

    private long uintvar() {
        long value = 0;
        int octet;
        do {
            octet = next();
            value = value << 7 | (octet & 0x7F);
        } while ((octet & 0x80) != 0);
        return value;
    }

    private String text() {
        return new String(raw(), StandardCharsets.UTF_8);
    }

    /** A text or quoted string up to its zero octet, without the leading quote. */
    private byte[] raw() {
        int start = pos;
        while (next() != 0) {
            // Up to the terminator.
        }
        if (in[start] == 127 || in[start] == '"') start++;
        return Arrays.copyOfRange(in, start, pos - 1);
    }

    private byte[] bytes(int n) {
        if (n < 0 || n > in.length - pos) throw new IllegalArgumentException("Truncated MMS PDU");
        pos += n;
        return Arrays.copyOfRange(in, pos - n, pos);
    }

    private void skipTo(int end) {
        if (end > in.length) throw new IllegalArgumentException("Truncated MMS PDU");
        pos = Math.max(pos, end);
    }

    private int peek() {
        int octet = next();
        pos--;
        return octet;
    }

    private int next() {
        if (pos >= in.length) throw new IllegalArgumentException("Truncated MMS PDU");
        return in[pos++] & 0xFF;
    }

    // --- Writing ---

    /** Text-string: a quote octet before a first octet of 128 or more, the UTF-8 text, a zero. */
    private static void text(ByteArrayOutputStream out, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 0 && bytes[0] < 0) out.write(127);
        out.write(bytes, 0, bytes.length);
        out.write(0);
    }

    /** Encoded-string-value: plain text when ASCII, else a length, charset UTF-8 and the text. */
    private static void encoded(ByteArrayOutputStream out, String value) {
        if (value.getBytes(StandardCharsets.UTF_8).length == value.length()) {
            text(out, value);
            return;
        }
        ByteArrayOutputStream inner = new ByteArrayOutputStream();
        inner.write(0x80 | 106);
        text(inner, value);
        prefixed(out, inner);
    }

    /** Value-length, then the value. */
    private static void prefixed(ByteArrayOutputStream out, ByteArrayOutputStream value) {
        if (value.size() < 31) {
            out.write(value.size());
        } else {
            out.write(31);
            uintvar(out, value.size());
        }
        out.write(value.toByteArray(), 0, value.size());
    }

    private static void integer(ByteArrayOutputStream out, long value) {
        if (value < 128) out.write(0x80 | (int) value);
        else longInteger(out, value);
    }

    /** Long-integer: the octet count, then the value big-endian. */
    private static void longInteger(ByteArrayOutputStream out, long value) {
        int n = 1;
        while (n < 8 && value >>> (8 * n) != 0) n++;
        out.write(n);
        for (int i = n - 1; i >= 0; --i) out.write((int) (value >>> (8 * i)));
    }

    /** Uintvar: 7 bits an octet, most significant first, the high bit set on all but the last. */
    private static void uintvar(ByteArrayOutputStream out, long value) {
        int shift = 0;
        while (shift < 63 && value >>> (shift + 7) != 0) shift += 7;
        for (; shift > 0; shift -= 7) out.write((int) (value >>> shift) & 0x7F | 0x80);
        out.write((int) value & 0x7F);
    }
}
