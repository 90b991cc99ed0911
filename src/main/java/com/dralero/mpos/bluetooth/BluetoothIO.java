/*
 * Owns the single open Bluetooth socket and exchanges framed packets over it. `setSocket` starts a
 * `ConnectedThread` whose `openRead` loop scans the input for frames and queues each complete one
 * in `CommandTransmitter.receivedFrames`. `write` clears that queue and sends bytes through the
 * same thread's output stream. Read or write failures set `STATE_CONNECT_LOST` and `isBlueLost`,
 * while `setState` notifies the listener only for connected, connecting and disconnect.
 */
package com.dralero.mpos.bluetooth;

import android.bluetooth.BluetoothSocket;

import com.dralero.command.CommandTransmitter;
import com.dralero.mpos.util.Log2;
import com.dralero.mpos.util.StringCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 蓝牙连接和数据读写
 *
 */
public class BluetoothIO {

	private static BluetoothIO mBluetoothIO = new BluetoothIO();

	private BluetoothController.BluetoothStateListener mListener;
	private BluetoothSocket socket;

	private ConnectedThread mConnectedThread;
	private String TAG = "BluetoothIO";
	/**
	 * Set true by `DISCONNECT` or `CONNECT_LOST` and false by `CONNECTED`; other states leave it
	 * unchanged.
	 */
	public static boolean isBlueLost = false;
	private int state = 0;

	private BluetoothIO() {
		
	}

	public static BluetoothIO getInstance() {
		if (mBluetoothIO == null) {
			mBluetoothIO = new BluetoothIO();
		}
		return mBluetoothIO;
	}

	/**
	 * Loops until exactly `count` bytes arrive, each pass reading into a buffer sized to what
	 * remains, so it never reads past the request. Example: `count` 19 with a first read of 8
	 * leaves 11, and the next buffer holds 11 bytes.
	 */
	private byte[] read_fixed_bytes(InputStream is, int count)
			throws IOException {

		int bytes_remaining = count;
		byte[] bytes_res = new byte[count];
		byte[] bytes_tmp = new byte[count];
		byte[] bytes_cpy;
		int bytes_read = 0;
		int target = 0;

		while (bytes_remaining != 0) {
			bytes_read = is.read(bytes_tmp);
			bytes_remaining -= bytes_read;
			System.arraycopy(bytes_tmp, 0, bytes_res, target, bytes_read);
			target += bytes_read;
			bytes_cpy = new byte[bytes_remaining];
			bytes_tmp = bytes_cpy;
		}

		return bytes_res;
	}

	/**
	 * `code` only prefixes the log line.
	 */
	private synchronized void setState(String code, int state) {
		if (state == BluetoothController.STATE_CONNECTED) {
			isBlueLost = false;
		}
		if (state == BluetoothController.STATE_DISCONNECT
				|| state == BluetoothController.STATE_CONNECT_LOST) {
			isBlueLost = true;
		}
		Log2.debug(TAG, code + "setState() " + this.state + " -> " + state);
		this.state = state;
		if (state == BluetoothController.STATE_CONNECTED
				|| state == BluetoothController.STATE_DISCONNECT
				|| state == BluetoothController.STATE_CONNECTING) {
			if (mListener != null) {
				mListener.onStateChange(state);
			}
		}
	}

	public BluetoothSocket getSocket() {
		return socket;
	}

	public int getState() {
		return state;
	}

	/**
	 * Runs on the reader thread until an `IOException`, such as the socket being closed by
	 * `cancel`, then reports `CONNECT_LOST`.
	 */
	public void openRead(InputStream is) {

		try {
			byte[] rAddr;
			byte[] rSN = new byte[2];
			byte[] bRecvData;
			byte[] frames;
			Log2.info(TAG, "BEGIN READ");
			while (true) {
				// Two-byte sliding window, so a frame start is found even if it begins mid-stream.
				rSN[0] = rSN[1];
				rSN[1] = read_fixed_bytes(is, 1)[0];
				if (0x55 == rSN[0]
						&& 0xaa == (int) (rSN[1] & 0xFF)) {// 判断起始字节
					rAddr = read_fixed_bytes(is, 4);// 读取包长度
					// Bytes 2–3 after the header hold the data length, low byte first, plus 3
					// trailing bytes. Example: 0x10, 0x00 gives 16 + 3 = 19.
					int packetLen = ((int) ((rAddr[3] << 8) & 0x0000FF00) | ((int) rAddr[2] & 0x000000FF))
							+ 3;// 包长度
					frames = new byte[packetLen];
					frames = read_fixed_bytes(is, packetLen);// 读取包数据域加校验
					// Frames whose last two bytes are not 0xCC 0x33 are dropped and scanning
					// resumes.
					if (0xCC == (int) (frames[frames.length - 2] & 0xFF)
							&& 0x33 == frames[frames.length - 1]) {
						// Rebuilds the whole frame as header (2) + length field (4) + body; for
						// the example above that is 25 bytes.
						bRecvData = new byte[rSN.length + rAddr.length
								+ frames.length];
						System.arraycopy(rSN, 0, bRecvData, 0, rSN.length);
						System.arraycopy(rAddr, 0, bRecvData, 2, rAddr.length);
						System.arraycopy(frames, 0, bRecvData, 6,
								frames.length);
						Log2.debug(TAG, "read:" + StringCodec.bytesToHex(bRecvData));
						CommandTransmitter.receivedFrames.add(bRecvData);
					}
				}
			}
		} catch (IOException e) {
			Log2.error(TAG, "Exception during read\n" + e);
			setState("173", BluetoothController.STATE_CONNECT_LOST);
		}
	}

	public void setListener(BluetoothController.BluetoothStateListener listener) {
		this.mListener = listener;
	}

	/**
	 * 设置蓝牙连接
	 * 
	 * @param socket 蓝牙链接
	 */
	public void setSocket(BluetoothSocket socket) {
		if (socket == null) {
			throw new NullPointerException();
		}
		this.socket = socket;
		// Any previous reader is closed before the new one starts.
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
		// Reported only after the reader has started.
		setState("62", BluetoothController.STATE_CONNECTED);
	}

	public void stop() {
		Log2.debug(TAG, "stop");
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		setState("187", BluetoothController.STATE_NONE);
	}

	public void write(byte[] out) {
		synchronized (this) {
			// Create temporary object
			ConnectedThread r;
			// Synchronize a copy of the ConnectedThread
			synchronized (this) {
				r = mConnectedThread;
			}
			Log2.debug(TAG, "write:" + StringCodec.bytesToHex(out));
			// Frames queued before this command are discarded before it is sent.
			CommandTransmitter.receivedFrames.clear();
			r.write2(out);
		}
	}

	/**
	 * 保持连接线程，用来读数据
	 */
	private class ConnectedThread extends Thread {
		private final BluetoothSocket socket;
		private final InputStream inputStream;
		private final OutputStream outputStream;

		public ConnectedThread(BluetoothSocket socket) {
			Log2.debug(TAG, "create ConnectedThread: ");
			this.socket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			// 获取BluetoothSocket输入输出流
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				Log2.debug(TAG, "temp sockets not created");
				// On failure both streams stay null.
				setState("102", BluetoothController.STATE_CONNECT_LOST);
			}

			inputStream = tmpIn;
			outputStream = tmpOut;
		}

		public void cancel() {
			try {
				// Closing the socket unblocks a pending read in `openRead`.
				socket.close();
			} catch (IOException e) {
				Log2.error(TAG, "close() of connect socket failed");
			}
		}

		public void write2(byte[] buffer) {
			try {
				outputStream.write(buffer);
				outputStream.flush();
			} catch (IOException e) {
				Log2.error(TAG, "Exception during write\n" + e);
				// `CONNECT_LOST` sets `isBlueLost` but is not forwarded to the listener.
				setState("124", BluetoothController.STATE_CONNECT_LOST);
			}

		}

		@Override
		public void run() {
			openRead(inputStream);
		}
	}
}
