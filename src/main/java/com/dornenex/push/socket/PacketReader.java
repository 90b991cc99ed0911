/*
 * Reads one framed packet and returns its UTF-8 body as text. It returns an empty string when the
 * body is absent, too large, fails its CRC check or cannot be read. The finally block always
 * closes the stream, so each call uses up one stream.
 */
package com.dornenex.push.socket;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.zip.CRC32;

import com.base.app.util.ChecksumUtil;

/**
 * 读取带长度和CRC校验的数据包
 */
public class PacketReader {
	private static CRC32 crc = new CRC32();

	private static byte[] buffer;

	public static String readPacket(DataInputStream istream) {

		String sourceContent = "";

		try {
			int CRC = 0;
			long crcFinish = 0;
			int dataLength = istream.readInt();
			System.out.println(dataLength);
			CRC = 4;
			crcFinish = istream.readLong();
			CRC += 8;

			int bodysize;
			// The length counts the 12 header bytes. For example, 112 leaves a 100-byte body, and
			// 12 or less leaves no body.
			if (dataLength > CRC)
				bodysize = dataLength - CRC;
			else{
				bodysize = 0;
			}

			System.out.println(bodysize);

			byte[] body = null;
			if (bodysize > 0) {

				// Bodies over 3072 bytes are refused before allocation.
				if (bodysize > 3072) {
					return sourceContent;
				}

				body = new byte[bodysize];
				istream.readFully(body);
				
				
			}
		

			if (body == null) {
				return sourceContent;
			}
			sourceContent = new String(body, "UTF-8");
			System.out.println("--" + sourceContent + "--");
			// The CRC covers ChecksumUtil's transform of the text, not the raw bytes, and must
			// equal the 8-byte header value.
			String checksourceContent = ChecksumUtil.checksumInput(sourceContent);
			crc = new CRC32();
			crc.update(checksourceContent.getBytes());
			long checkcrc = crc.getValue();
			System.out.println(checkcrc + "--" + crcFinish);
			if (checkcrc != crcFinish) {
				System.out.println(sourceContent + "-----sourceContent1---");
				return "";
			}

			return sourceContent;

		} catch (Exception e) {
			
			e.printStackTrace();
		} finally {
			if (istream != null) {
				try {
					istream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (buffer != null) {
				buffer = null;
				System.gc();
			}
		}

		return sourceContent;
	}

}
