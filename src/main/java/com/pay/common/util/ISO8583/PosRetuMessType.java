/*
 * Holds a fixed list of fourteen four-digit message type codes and reports whether a given code is
 * in it.
 */
package com.pay.common.util.ISO8583;

import java.util.ArrayList;
import java.util.List;

public class PosRetuMessType {

	// 可识别的报文类型
	static List MtpList=new ArrayList();
	static{
		MtpList.add("0200");
		MtpList.add("0400");
		MtpList.add("0220");
		MtpList.add("0100");
		MtpList.add("0800");
		MtpList.add("0500");
		MtpList.add("0820");
		MtpList.add("0320");
		MtpList.add("0700");
		MtpList.add("0710");
		MtpList.add("0810");
		MtpList.add("0720");
		MtpList.add("0730");
		MtpList.add("0620");
		
	}
	
	/**
	 * Scans the list using equals; a null mti, or "200" without its leading zero, returns false.
	 */
	public static boolean getMtpResult(String mti){
		boolean tag=false;
		for(int i=0;i<MtpList.size();i++){
			if(MtpList.get(i).equals(mti)){
				tag=true;
				break;
			}
		}
		return tag;
	}
}
