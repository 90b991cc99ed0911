/*
 * Exercises the ISO 8583 message codec and the TLV helpers end to end. sale() builds a request
 * with fixed, variable, BCD, text and sub-field values; pack turns it into bytes whose hex is
 * checked slice by slice; unpack or Iso8583Parser.parse reads them back. A TextConverter given to
 * pack and parse supplies the MAC, and the one used here is deterministic, so packing and parsing
 * agree. Refusals are checked by the message key each IsoException carries, through the refused
 * helper.
 */
package com.jalsafen.utils.iso8583;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.jalsafen.utils.iso8583.codec.IsoException;
import com.jalsafen.utils.iso8583.codec.IsoUtils;
import com.jalsafen.utils.iso8583.codec.ItemIndexException;
import com.jalsafen.utils.iso8583.codec.Iso8583Exception;
import com.jalsafen.utils.iso8583.codec.TlvEncoder;
import com.jalsafen.utils.iso8583.codec.TlvEntry;
import com.jalsafen.utils.iso8583.codec.TlvEntry2;
import com.jalsafen.utils.iso8583.codec.TlvParser;
import com.jalsafen.utils.iso8583.codec.TlvParser2;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** The encoding rules the card jobs rest on: field layouts, BCD lengths, sub-fields, TLV, errors. */
public class CodecRulesTest {

    /**
     * Numbers above 600 set sub-fields of field 60. For example, 602 given as "1" reads back as
     * "000001", zero-padded to its width.
     */
    private static IsoMessage sale() {
        IsoMessage m = new IsoMessage();
        m.setField(0, "0200");
        m.setField(2, "6222020200112233449");
        m.setField(4, "12345");
        m.setField(22, "21");
        m.setField(41, "1234");
        m.setField(52, "0123456789ABCDEF");
        m.setField(601, "22");
        m.setField(602, "1");
        m.setField(603, "000");
        return m;
    }

    @Test
    public void fieldsArePackedInTheirLayoutsAndReadBack() {
        byte[] b = sale().pack(null);
        // Offsets below count hex digits, two per byte.
        String hex = IsoUtils.bytesToHex(b);
        // Ten hex digits come before the message type, so the bitmap starts at hex index 14.
        assertEquals("6000030000" + "0200", hex.substring(0, 14));
        // bitmap: fields 2, 4, 22, 41, 52, 60
        assertEquals("5000040000801010", hex.substring(14, 30));
        // LLVAR BCD: length in digits, left-aligned; fixed BCD: right-aligned; 22 (n3) in two bytes
        assertEquals("19" + "62220202001122334490" + "000000012345" + "0021", hex.substring(30, 30 + 2 + 20 + 12 + 4));
        // text padded with spaces; sub-fields of 60 packed in their widths under a 2-byte BCD length
        assertEquals(IsoUtils.bytesToHex("1234    ".getBytes()) + "0123456789ABCDEF" + "0011" + "220000010000",
                hex.substring(68));

        // Unpacking returns padded forms: field 4 as twelve digits and 22 with its leading zero.
        // Field 2 drops the pad nibble that its odd length of 19 needed.
        IsoMessage back = IsoMessage.unpack(b);
        assertEquals("6222020200112233449", back.getField(2));
        assertEquals("000000012345", back.getField(4));
        assertEquals("021", back.getField(22));
        assertEquals("1234", back.getField(41));
        assertEquals("22000001000", back.getField(60));
        assertEquals("000001", back.getField(602));
    }

    @Test
    public void macCoversTypeToField63AndParserChecksIt() {
        // Makes eight hex digits from the hash of the hex it is given. Setting bit 28 keeps a
        // non-negative hash at or above 0x10000000, so the string never comes out shorter.
        TextConverter mac = hex -> Integer.toHexString(hex.hashCode() | 0x10000000).toUpperCase();
        IsoMessage reply = sale();
        reply.setField(0, "0210");
        reply.setField(39, "00");
        byte[] b = reply.pack(mac);
        assertEquals("00", Iso8583Parser.parse(b, mac).getResponseCode());
        // Flipping one bit in the field data makes the recomputed MAC differ, and the parser
        // reports item 64.
        b[20] ^= 1;
        try {
            Iso8583Parser.parse(b, mac);
            fail();
        } catch (ItemIndexException e) {
            assertEquals(64, e.index);
        }
        try {
            // A converter that returns null makes pack fail with item index 1.
            sale().pack(hex -> null);
            fail();
        } catch (ItemIndexException e) {
            assertEquals(1, e.index);
        }
    }

    @Test
    public void badValuesAndBrokenMessagesAreRefused() {
        // Field 4 holds at most 12 digits, so 13 are too long, and a letter is refused as the
        // wrong type.
        refused(IsoException.dataTooLongKey, () -> with(4, "1234567890123").pack(null));
        refused(IsoException.dataTypeErrorKey, () -> with(4, "12a").pack(null));
        // The refusal comes from setField itself, before any packing.
        refused(IsoException.outOfRangeKey, () -> sale().setField(70, "301"));
        IsoMessage ok = sale();
        ok.setField(39, "00");
        ok.setField(0, "0210");
        byte[] b = ok.pack(null);
        byte[] bad = b.clone();
        // Changing the leading byte that unpack checks is refused with responseTpudKey.
        bad[0] = 0x61;
        refused(IsoException.responseTpudKey, () -> IsoMessage.unpack(bad));
        // A reply cut short by three bytes is refused with successParseLengthKey when it carries
        // field 39, and with parseLengthKey when it does not.
        refused(IsoException.successParseLengthKey, () -> IsoMessage.unpack(Arrays.copyOf(b, b.length - 3)));
        IsoMessage failed = sale();
        failed.setField(0, "0210");
        byte[] f = failed.pack(null);
        refused(IsoException.parseLengthKey, () -> IsoMessage.unpack(Arrays.copyOf(f, f.length - 3)));
        // a request type is no reply
        refused(IsoException.notDefinedKey, () -> Iso8583Parser.parse(sale().pack(null), null));
    }

    @Test
    public void tlvLengthsShortAndLongFormAndOverrun() {
        // 200 is more than 127, so DF13's length takes the long form: 81 then C8, which is 200.
        byte[] big = new byte[200];
        big[199] = 7;
        byte[] enc = new TlvEncoder().encode(new TlvEntry[] { new TlvEntry("9F26", new byte[] { 1, 2 }),
                new TlvEntry("DF13", big) });
        assertEquals("9F26020102DF1381C8", IsoUtils.bytesToHex(enc).substring(0, 18));
        TlvEntry[] back = new TlvParser().parse(enc);
        assertArrayEquals(big, back[1].getValue());
        // TlvParser2 works on the hex string, so the 200-byte value comes back as 400 hex
        // characters.
        List<TlvEntry2> text = TlvParser2.parse(IsoUtils.bytesToHex(enc));
        assertEquals("0102", text.get(0).getValue());
        assertEquals(400, text.get(1).getValue().length());
        try {
            // Dropping the last byte leaves DF13 one byte short of the 200 it declares.
            new TlvParser().parse(Arrays.copyOf(enc, enc.length - 1));
            fail();
        } catch (Iso8583Exception e) {
            assertEquals("TLV value exceeds data length", e.getMessage());
        }
    }

    private static IsoMessage with(int n, String value) {
        IsoMessage m = sale();
        m.setField(n, value);
        return m;
    }

    /**
     * Passes only if r throws an IsoException whose message is exactly key. The AssertionError
     * from fail and any other exception propagate and fail the test.
     */
    private static void refused(String key, Runnable r) {
        try {
            r.run();
            fail("expected " + key);
        } catch (IsoException e) {
            assertEquals(key, e.getMessage());
        }
    }
}
