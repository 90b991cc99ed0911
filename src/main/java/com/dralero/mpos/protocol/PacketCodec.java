/*
 * Builds request frames and checks reply frames for the device link. A frame is 0x55 0xAA, a type
 * byte, a sequence byte, a little-endian length counting the command bytes plus payload, two
 * command bytes, the payload, an XOR checksum from the type byte through the payload, and the
 * trailer 0xCC 0x33. parseResponse reads replies to commands and checkResponse reads device-sent
 * reports; both leave their result in data.
 */
package com.dralero.mpos.protocol;

import com.dralero.mpos.util.StringCodec;

public class PacketCodec {

	/**
	 * Neither parser clears this on entry, so a call that returns before assigning it leaves the
	 * earlier value for getData.
	 */
	private byte[] data;

	// 解析应答
    public int parseResponse(byte[] buf, byte[] request) {
        int ret = 1;
        StringCodec.dump(buf);

        // Returns 0 for a checked frame, 1 for a bad or unrecognised one, and 2 for a lone 0x55 or
        // a buffer that ends before the frame it announces.
        if ((buf.length == 1) && (buf[0] == 0x55)) {
            ret = 2;
        } else {
            int state = 0;
            int v = 1;

            int i = 0;
            while (i < buf.length) {
            	if (i + 1 < buf.length) {
            		if ((0x55 == buf[i]) && (0xAA == (buf[i + 1] & 0xFF))) {
            			state = i;
            			if ((i + 5) < buf.length) {
            				// Little-endian length: bytes 05 00 give v = 5, so the frame needs v +
            				// 9 = 14 bytes from i.
            				v = ((buf[(i + 4)] & 0xFF) | (buf[(i + 5)] << 8 & 0xFF00));
            				if (i + v + 9 > buf.length) {
            					ret = 2;
            					return ret;
            				}
            				// Stops at the first header whose command bytes match the request or
            				// are 00 00. If none matches, the scan reaches the last byte and
            				// returns 1.
            				if (((buf[(i + 6)] & 0xFF) == request[0] && (buf[(i + 7)] & 0xFF) == request[1]) || ((buf[(i + 6)] & 0xFF) == 0x00 && (buf[(i + 7)] & 0xFF) == 0x00)) {
            					break;
            				}
            			} else {
            				ret = 1;
            				return ret;
            			}
            		}
            		i++;
            	} else {
            		ret = 1;
            		return ret;
            	}
            }
            if (i >= buf.length) {// 没找到55aa
            	i = state;
            }
            if (i + 9 > buf.length) {
            	ret = 1;
            	return ret;
            }

            byte checkByte = (byte) (buf[(i + 2)] ^ buf[(i + 3)] ^ buf[(i + 4)] ^ buf[(i + 5)] ^ buf[(i + 6)] ^ buf[(i + 7)]);

            // Type 0x41 carries v - 2 payload bytes from i + 8, the checksum at i + 6 + v and the
            // trailer right after; ret becomes 0 only if the checksum matches.
            if (0x41 == buf[(i + 2)]) {
                if ((0xCC == (buf[(i + 10 + v - 3)] & 0xFF)) && (0x33 == buf[(i + 10 + v - 2)])) {
                    if (v > 2) {
                        data = new byte[v - 2];
                        for(int j = 0; j < v - 2; j++) {
                            data[j] = buf[(i + 8 + j)];
                            checkByte = (byte) (checkByte ^ buf[(i + 8 + j)]);
                        }
                    }

                    if (checkByte != buf[(i + 7 + v - 1)]) {
                        data = null;
                    } else {
                        ret = 0;
                    }
                }
            } else if (0x45 == buf[(i + 2)] && (i + 11 < buf.length) && (0xCC == (buf[(i + 10)] & 0xFF)) && (0x33 == buf[(i + 11)])) {
                // A 0x45 frame is a fixed 12 bytes with a status at i + 8. data becomes the
                // command bytes plus that status, but ret stays 1, which is how sendCommand
                // recognises an error reply.
                if ((byte) (checkByte ^ buf[(i + 8)]) != buf[(i + 9)]) {
                    data = null;
                } else {
                    data = new byte[3];
                    data[0] = buf[(i + 6)];
                    data[1] = buf[(i + 7)];
                    data[2] = buf[(i + 8)];
                }
            } else {
                ret = 1;
            }
        }
        return ret;
    }

	/**
	 * Accepts only type 0x51, a sequence byte read unsigned no lower than the one passed, and at
	 * least one matching command byte. Each failed check returns 1 with a three-byte data whose
	 * last byte tells which check failed.
	 */
	public int checkResponse(byte[] response, byte[] srcCommand, byte sequence) {
        StringCodec.dump(response);
        if ((response.length == 1) && (response[0] == 0x55)) {
            return 2;
        }
        if (response.length == 0) {
            return 1;
        }
        int start = 0;
        int length = 0;

        for (; start < response.length; start++) {
            if ((start + 1 >= response.length)) {
                return 1;
            }
            if ((0x55 == response[start]) && 0xAA == (response[(start + 1)] & 0xFF)) {
                if (start + 5 < response.length) {
                    length = (response[(start + 4)] & 0xFF | response[(start + 5)] << 8 & 0xFF00);
                    if (start + length + 9 > response.length) {
                        return 2;
                    }
                    break;
                }
                return 1;
            }
        }

        if (0x51 == response[(start + 2)]) {
            if ((response[(start + 3)] & 0xFF) >= sequence) {
                if ((srcCommand[0] == response[(start + 6)]) || (srcCommand[1] == response[(start + 7)])) {
                    byte tempV1 = (byte) (response[(start + 2)] ^ response[(start + 3)] ^ response[(start + 4)] ^ response[(start + 5)] ^ response[(start + 6)] ^ response[(start + 7)]);
                    if ((0xCC == (response[(start + 7 + length)] & 0xFF)) && (0x33 == response[(start + 8 + length)])) {
                        for (int tmpIndex = 0; tmpIndex < length - 2; tmpIndex++) {
                            tempV1 = (byte) (tempV1 ^ response[(start + 8 + tmpIndex)]);
                        }

                        if (tempV1 != response[(start + 7 + length - 1)]) {
                            data = new byte[3];
                            data[2] = -30;
                            return 1;
                        }
                        if (length > 2) {
                            // Here data keeps the command bytes, copying length bytes from start +
                            // 6; with length 2 and no payload, data is left as it was.
                            data = new byte[length];
                            for (int i = 0; i < length; i++) {
                                data[i] = response[(start + 6 + i)];
                            }
                        }

                        return 0;
                    }
                    return 1;
                }
                data = new byte[3];
                data[2] = -28;
                return 1;
            }
            data = new byte[3];
            data[2] = -29;
            return 1;
        }
        data = new byte[3];
        data[2] = -31;
        return 1;
    }

	public byte[] getData() {
		return data;
	}

	/**
	 * Always writes type 0x51; 85, -86, -52 and 51 are 0x55, 0xAA, 0xCC and 0x33 as signed bytes.
	 * A 3-byte attr gives 14 bytes: length 05 00, attr at 8 to 10, checksum at 11, trailer at 12
	 * and 13. A null or empty attr gives 11 bytes.
	 */
	public byte[] buildPacket(byte sequence, byte[] command, byte[] attr) {
        int datalen = 0;
        if (attr != null && attr.length > 0) {
            datalen = attr.length;
        }

        byte[] packet = new byte[(11 + datalen)];
        packet[0] = 85;
        packet[1] = -86;

        packet[2] = 81;
        packet[3] = sequence;
        packet[4] = (byte)(datalen + 2 & 0xFF);
        packet[5] = (byte)(datalen + 2 >> 8 & 0xFF);
        packet[6] = command[0];
        packet[7] = command[1];

        byte tempV1 = (byte)(packet[2] ^ packet[3] ^ packet[4] ^ packet[5] ^ packet[6] ^ packet[7]);
        if (datalen > 0) {
            for(int i = 0; i < attr.length; i++) {
                packet[(8 + i)] = attr[i];
                tempV1 = (byte)(tempV1 ^ attr[i]);
            }
        }

        packet[(11 + datalen - 3)] = tempV1;
        packet[(11 + datalen - 2)] = -52;
        packet[(11 + datalen - 1)] = 51;

        StringCodec.dump(packet);
        return packet;
    }
}
