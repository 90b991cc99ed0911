/*
 * Waits for a report frame the device sends on its own, without writing a request, and turns the
 * outcome into CommandTransmitter.response and a boolean. It reuses the transmitter's wait loop
 * and shared sequence counter. While waiting it sets reporting, so that stopTimerIfDone can
 * request a reset.
 */
package com.dralero.command;

import com.dralero.mpos.util.Log2;
import com.dralero.mpos.bluetooth.BluetoothIO;
import com.dralero.mpos.protocol.PacketCodec;

public class ReportController {
	private String logTag = ReportController.class.getSimpleName();
	public static boolean reporting = false;
	private CommandTransmitter transmitter;

	public ReportController(CommandTransmitter transmitter) {
		this.transmitter = transmitter;
	}

	public boolean sendReport(byte[] command, int timeoutSeconds) {
		boolean ok = false;
		PacketCodec packetCodec = new PacketCodec();
		CommandTransmitter.sequence++;
		if (CommandTransmitter.sequence > 0xFF) {
			CommandTransmitter.sequence = 1;
		}
		if (BluetoothIO.getInstance().getState() == 3) {
			CommandTransmitter.response = null;// 清空应答报文
			int ret = 2;
			reporting = true;
			// Waits three seconds beyond the given timeout, e.g. 30 becomes 33000 ms.
			byte[] tmpBuf = transmitter.waitResponse((timeoutSeconds + 3) * 1000);
			if (tmpBuf != null) {
				ret = packetCodec.checkResponse(tmpBuf, command, ((byte) CommandTransmitter.sequence));
			}

			CommandTransmitter.response = packetCodec.getData();
			if (CommandTransmitter.response == null) {
				Log2.log(logTag, "上报超时");
				CommandTransmitter.response = new byte[]{command[0], command[1], 3};
				ret = 0;
			}
			if (CommandTransmitter.resetRequested || BluetoothIO.isBlueLost) {// 复位
				Log2.log(logTag, "复位");
				CommandTransmitter.response = new byte[]{command[0], command[1], 51};
				CommandTransmitter.resetRequested = false;
				BluetoothIO.isBlueLost = false;
				ret = 0;
			}
			reporting = false;
			// Only the second byte is checked, so a timeout for CODE_3_1 gives {3, 1, 3} and still
			// returns true. If the link state is not 3 the method returns false without waiting,
			// though the sequence was already advanced.
			if (ret == 0 && CommandTransmitter.response[1] != 0x00) {
				ok = true;
			}
		}
		return ok;
	}
}
