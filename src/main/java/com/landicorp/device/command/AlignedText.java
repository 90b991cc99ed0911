/*
 * Packs one line of text with a mode and an alignment into a byte command. toBytes writes a fixed
 * two-byte header, the mode, the alignment code, a one-byte length and then the text, encoded with
 * the charset that BasicReader supplies.
 */
package com.landicorp.device.command;

import com.landicorp.basereader.BasicReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class AlignedText implements Serializable {
    public enum Alignment {
        MID((byte) 0x0), LEFT((byte) 0x1), RIGHT((byte) 0x02);
        private byte code;

        Alignment(byte code) {
            this.code = code;
        }

        public byte getCode() {
            return code;
        }
    }

    public AlignedText(int mode, Alignment alignment, String text) {
        this.mode = mode;
        this.alignment = alignment;
        this.text = text;
    }

    public int mode;
    public Alignment alignment;
    public String text;

    /**
     * For a text that encodes to 3 bytes, with mode 1 and RIGHT, the result is 1B 02 01 02 03
     * followed by those 3 bytes; write(int) keeps only the low eight bits of the mode and of the
     * length.
     */
    public byte[] toBytes() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(0x1b);
        baos.write(0x2);
        baos.write(mode);
        baos.write(alignment.getCode());
        try {
            if (text == null)
                text = "";
            byte[] data = text.getBytes(BasicReader.getCharset());
            baos.write((byte) data.length);
            baos.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return baos.toByteArray();
    }

}
