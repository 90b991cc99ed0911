/*
 * Sends a request over TCP to the host and port in the static fields and returns the response
 * bytes. send2 opens a new socket per call, while sendOnPreSocket reuses the static socket when it
 * is still open. Both paths end in sendAndReceive, which writes the data, reads a length header,
 * reads body bytes up to that length, and then closes the streams and the socket. Every failure is
 * logged and rethrown as SocketCoreException.
 */
package com.jalsafen.utils.client.exception;

import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.iso8583.codec.IsoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class SocketCore {
	/** Where the back end listens; runs and tests point these at a local server. */
	public static volatile String serverHost = "203.0.113.10";
	public static volatile int serverPort = 28003;

	/**
	 * Shared by connectPreSocket and sendOnPreSocket; sendAndReceive closes it after each
	 * exchange, so the next connectPreSocket opens a new one.
	 */
	private static Socket socket;

	public static void connectPreSocket() throws SocketCoreException {
		try {

			if (socket == null || socket.isClosed()) {
				socket = new Socket();

				InetSocketAddress socketAddress = new InetSocketAddress(
						serverHost, serverPort);
				// The connect and every later read each wait up to 58000 ms before failing.
				socket.connect(socketAddress, 58000);
				socket.setSoTimeout(58000);
				AppLog.debug("new socket..");
			} else {
				AppLog.debug("use existed socket..");
			}

		} catch (Exception e) {
			AppLog.error("SocketCore,getPreSocket(),error:", e);
			throw new SocketCoreException();
		}
	}

	/*
	 * open a new socket, send the data on it and return the response bytes
	 */
	public static byte[] send2(byte[] data) throws SocketCoreException {
		try {
			Socket socket = new Socket();
			InetSocketAddress socketAddress = new InetSocketAddress(serverHost,
					serverPort);
			socket.connect(socketAddress, 58000);
			socket.setSoTimeout(58000);
			return sendAndReceive(data, socket);
		} catch (Exception e) {
			AppLog.error("SocketCore,new socket,send(),error:", e);
			throw new SocketCoreException();
		}
	}

	/*
	 * send and receive from the given socket, then return byte
	 */
	private static byte[] sendAndReceive(byte[] data, Socket socket)
			throws SocketCoreException {
		byte[] res = null;
		if (socket != null && data != null) {
			OutputStream out = null;
			InputStream in = null;
			try {
				AppLog.debug("sockeyCore--send---length==" + data.length);

				AppLog.debug("SocketCore,send:" + data.length + " bytes");
				out = socket.getOutputStream();

				out.write(data);
				out.flush();

				in = socket.getInputStream();
				// The body is gathered in p (200 KB) from reads of up to 20 KB into b; the length
				// header bytes are not part of the returned array.
				byte[] p = new byte[1024 * 200];
				byte[] b = new byte[1024 * 20];
				// the response starts with its length in BCD; 9999 means a 3-byte length follows
				byte[] realLen = new byte[2];
				in.read(realLen);
				int n = 0, total = 0, maxLen = 0;
				maxLen = Integer.parseInt(IsoUtils.nibblesToString(realLen, false));
				if (9999 == maxLen) {
					realLen = new byte[3];
					in.read(realLen);
					maxLen = Integer.parseInt(IsoUtils.nibblesToString(realLen, false));
				}
				// Stops once total reaches maxLen or the stream ends; e.g. with maxLen 300 and
				// reads of 200 then 100 bytes, total becomes 300 and those 300 bytes are returned.
				do {
					n = in.read(b);

					if (n < 0) {
						break;
					}
					System.arraycopy(b, 0, p, total, n);
					total += n;

				} while (total < maxLen);

				res = new byte[total];
				System.arraycopy(p, 0, res, 0, total);

			} catch (Exception e) {
				AppLog.error("SocketCore,postData(),error:", e);
				throw new SocketCoreException();
			} finally {
				try {
					if (out != null)
						out.close();
					if (in != null)
						in.close();
					if (socket != null && !socket.isClosed())
						socket.close();
				} catch (IOException e) {

				}
			}
		}
		AppLog.debug("SocketCore,recv:" + res.length + " bytes");

		return res;
	}

	public static byte[] sendOnPreSocket(byte[] data) throws SocketCoreException {
		try {
			SocketCore.connectPreSocket();

			return sendAndReceive(data, socket);

		} catch (Exception e) {

			throw new SocketCoreException();
		}

	}

}
