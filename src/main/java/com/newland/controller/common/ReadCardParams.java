package com.newland.controller.common;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

/**
 * What a card read asks of the reader: how long to wait, which cards (0 magnetic, 1 IC, 2 both), the time of
 * the request, and the amount and prompts shown on the reader's screen.
 */
public class ReadCardParams {

	private int timeout;
	private TimeUnit timeUnit;
	private int type;
	private long sysTime;
	private BigDecimal amount = BigDecimal.ZERO;
	private String tradeType = "";
	private String msg = "";
	private String errorMsgSwip = "";
	private String errorMsgIC = "";

	public ReadCardParams(int timeout, TimeUnit timeUnit, int type, long sysTime) {
		this.timeout = timeout;
		this.timeUnit = timeUnit;
		this.type = type;
		this.sysTime = sysTime;
	}

	public int getTimeout() {
		return timeout;
	}

	public TimeUnit getTimeUnit() {
		return timeUnit;
	}

	public int getType() {
		return type;
	}

	public long getSysTime() {
		return sysTime;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public String getTradeType() {
		return tradeType;
	}

	public void setTradeType(String tradeType) {
		this.tradeType = tradeType;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getErrorMsgSwip() {
		return errorMsgSwip;
	}

	public void setErrorMsgSwip(String errorMsgSwip) {
		this.errorMsgSwip = errorMsgSwip;
	}

	public String getErrorMsgIC() {
		return errorMsgIC;
	}

	public void setErrorMsgIC(String errorMsgIC) {
		this.errorMsgIC = errorMsgIC;
	}
}
