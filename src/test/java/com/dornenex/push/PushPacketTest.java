/*
 * Builds packets in memory and feeds them to PacketReader and XmlStanzaParser. With a matching CRC
 * the reader must return the body text unchanged, and the parser must extract recipient and body
 * from it. A CRC that is off by one must give an empty string rather than an exception.
 */
package com.dornenex.push;

import static org.junit.Assert.assertEquals;

import com.base.app.util.ChecksumUtil;
import com.dornenex.push.model.Stanza;
import com.dornenex.push.socket.PacketReader;
import com.dornenex.push.socket.XmlStanzaParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.zip.CRC32;

import org.junit.Test;

/** The push client's packet rules: a packet is read only when its CRC matches; stanzas yield to and body. */
public class PushPacketTest {

    private static DataInputStream packet(String body, long crc) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        byte[] bytes = body.getBytes("UTF-8");
        // The length counts the whole packet: 4 bytes for this int, 8 for the CRC long, then the
        // body, so a 10-byte body gives 22.
        out.writeInt(bytes.length + 12);
        out.writeLong(crc);
        out.write(bytes);
        return new DataInputStream(new ByteArrayInputStream(b.toByteArray()));
    }

    private static long crcOf(String body) throws Exception {
        CRC32 c = new CRC32();
        // The CRC covers checksumInput(body), not the raw body; CRC32.getValue is an unsigned
        // 32-bit value, written as the 8-byte long.
        c.update(ChecksumUtil.checksumInput(body).getBytes());
        return c.getValue();
    }

    @Test
    public void packetWithItsCrcIsReadAndParsed() throws Exception {
        String msg = "<message from='pushserver' to='13800000000@pushserver/com.jalsafen.ttfzf' id='AB12'>"
                + "<body>您有一笔交易已结算</body></message>";
        String read = PacketReader.readPacket(packet(msg, crcOf(msg)));
        assertEquals(msg, read);
        Stanza s = new Stanza();
        XmlStanzaParser.parseXml(read, s);
        // The recipient keeps the part after "/".
        assertEquals("13800000000@pushserver/com.jalsafen.ttfzf", s.getTo());
        assertEquals("您有一笔交易已结算", s.getBody());
    }

    @Test
    public void packetWithWrongCrcIsDropped() throws Exception {
        String msg = "<message from='pushserver' to='u@pushserver/p' id='1'><body>x</body></message>";
        assertEquals("", PacketReader.readPacket(packet(msg, crcOf(msg) + 1)));
    }
}
