/*
 * Event record handed to ResultCallback: type identifies the event and data carries its payload.
 * BleService uses 0 for device found, 5 disconnected, 6 InitOk, 7 RSSI, 8 service bound, 9 scan
 * stopped and 10 error.
 */
package com.zaldalia.p27.lib.bluetooth4;

import java.io.Serializable;

public class ResponseMessage implements Serializable {
	private int type; //响应类型
	private Object data;
	private String message;
	/**
	 * Stays -1 unless the sender sets a code.
	 */
	private int errorCode = -1;

	public ResponseMessage() {
		this.type = 0;
		this.message = "系统内部错误，请稍后重试！";
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public Object getData() {
		return data;
	}

	public int getErrorCode() {
		return errorCode;
	}

}
