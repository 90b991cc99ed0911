/*
 * Implements Serializable; resultList starts as an empty list rather than null, while the other
 * fields start as null, 0 or false.
 */
package com.jalsafen.utils.client.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 交易费率变更：处理结果、审核状态与可选费率
 */
public class ChangeTransFeeResult implements java.io.Serializable {
	public String handlerResult;
	public String handlerMeg;
	public String auditStatus;
	public String auditMeg;
	public double auditCount;
	public boolean feeModle;
	public ArrayList<TransFee> resultList = new ArrayList<TransFee>();
}
