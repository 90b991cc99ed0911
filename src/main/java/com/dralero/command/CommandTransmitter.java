/*
 * Sends one command at a time over the Bluetooth link and blocks until a reply frame arrives or a
 * timer expires. sendCommand frames the request with PacketCodec, writes it and calls
 * waitResponse. waitResponse polls the shared receivedFrames queue every 50 ms until it takes a
 * frame, the timer sets responseReceived, or the link state leaves 3. The sequence, response,
 * timer and pending command are static, so they are shared with ReportController and across
 * instances.
 */
package com.dralero.command;

import com.dralero.mpos.bluetooth.BluetoothIO;
import com.dralero.mpos.protocol.PacketCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CommandTransmitter {

	/**
	 * Shared one-byte frame counter kept in 1..255; ReportController increments it too.
	 */
	public static int sequence = 0;
	public static boolean timedOut = false;

	public static PacketCodec packetCodec = new PacketCodec();
	public static int retryCount = 0;
	public static byte[] response = null;
	public static List<byte[]> receivedFrames = new ArrayList<byte[]>();

	private static boolean responseReceived = false;
	private static Timer timer;
	private int timeoutMillis = 1000;
	private static byte[] lastFrame = null;
	private static byte[] pendingRequest;
	public static boolean resetRequested = false;

	/**
	 * When the pending command is one of the listed instances, ends the current wait early by
	 * cancelling the timer and setting responseReceived. If a report is being awaited it also sets
	 * resetRequested, which sendReport turns into a reset reply.
	 */
	public static void stopTimerIfDone() {
		if (pendingRequest != null) {
			boolean stopped = false;
			if (pendingRequest.equals(CommandCodes.CODE_3_1)
					|| pendingRequest.equals(CommandCodes.CODE_3_4)
					|| pendingRequest.equals(CommandCodes.CODE_4_1)
					|| pendingRequest.equals(CommandCodes.CODE_4_4)
					|| pendingRequest.equals(CommandCodes.CODE_4_6)
					|| pendingRequest.equals(CommandCodes.CODE_5_3)
					|| pendingRequest.equals(CommandCodes.CODE_5_6)) {
				stopped = true;
			} else {
				stopped = false;
			}
			if (stopped) {
				timer.cancel();

				responseReceived = true;
				if (ReportController.reporting) {
					resetRequested = true;
				}
			}
		}
	}

	public static void startTimer(long timeDelay) {
		timer = new Timer();
		timer.schedule(new TimeoutTask(), timeDelay);
	}

	public enum TimeoutLevel {
		ONE,
		SHORT,
		MIDDLE,
		LONG
	}

	public CommandTransmitter() {
	}

	public synchronized int sendCommand(byte[] command, byte[] attr, int retryCount, TimeoutLevel timeoutLevel) {
		int code = 2;
		pendingRequest = command;
		sequence++;
		// Wraps 255 to 1: 255 becomes 256 and then 1, so the byte cast below never yields 0 after
		// a wrap.
		if (sequence > 0xFF) {
			sequence = 1;
		}

		response = null;

		byte[] request = packetCodec.buildPacket(((byte) sequence), command, attr);
		BluetoothIO.getInstance().write(request);

		// ONE waits 1 s, SHORT 3 s, LONG 10 s, and MIDDLE falls through to 5 s.
		if (timeoutLevel.equals(TimeoutLevel.SHORT)) {
			timeoutMillis = 3000;
		} else if (timeoutLevel.equals(TimeoutLevel.ONE)) {
			timeoutMillis = 1000;
		} else if (timeoutLevel.equals(TimeoutLevel.LONG)) {
			timeoutMillis = 10000;
		} else {
			timeoutMillis = 5000;
		}

		byte[] tmpBuf = waitResponse(timeoutMillis);
		if (tmpBuf != null) {
			code = packetCodec.parseResponse(tmpBuf, command);
		}

		response = packetCodec.getData();

		// Code 1 with data starting 00 00 is the error frame built by parseResponse, with the
		// error in the third byte. For 0xE3 the sequence is advanced once more, e.g. 5 becomes 6
		// here and the next command sends 7.
		if (1 == code) {
			if (response != null && response.length > 2) {
				if (response[0] == 0x00
						&& response[1] == 0x00) {
					int errorCode = response[2];
					switch (errorCode) {
					case (byte) 0xE3:
						sequence++;
						break;
					default:
						break;
					}
				}
			}
		}
		return code;
	}

	public synchronized byte[] waitResponse(long maxWaitingTime) {
		startTimer(maxWaitingTime);
		responseReceived = false;
		lastFrame = null;
		// A state other than 3 ends the loop with no frame, and sendCommand then keeps code 2.
		while (!responseReceived && BluetoothIO.getInstance().getState() == 3) {
			if (receivedFrames.size() > 0) {
				lastFrame = receivedFrames.get(0);
				receivedFrames.remove(0);
				break;
			} else {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		timer.cancel();

		return lastFrame;
	}

	static class TimeoutTask extends TimerTask {

		@Override
		public void run() {
			timer.cancel();
			responseReceived = true;
		}
	}
}
