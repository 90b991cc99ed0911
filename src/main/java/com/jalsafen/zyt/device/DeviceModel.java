/*
 * Device model constants, each tied to a unique int code that getCode returns and fromCode maps
 * back.
 */
package com.jalsafen.zyt.device;

public enum DeviceModel {
	NULL(99999), ME11(87986), M35(69838), C821(70923), M1210(63658), ME30(52360), M188(265431), Qpos(882352), TY(8374090), IC(8374091), MF(8375000), DL(8376000);

	private final int code;
	
	/**
	 * The inverse of getCode: fromCode(52360) gives ME30 and 99999 gives the NULL constant. A code
	 * that matches no constant returns Java null, so callers must check for it.
	 */
	public static DeviceModel fromCode(int code) {
		DeviceModel result = null;
		switch (code) {
		case 87986:
			result = ME11;
			break;

		case 69838:
			result = M35;
			break;

		case 70923:
			result = C821;
			break;
			
		case 63658:
			result = M1210;
			break;
			
		case 265431:
			result = M188;
			break;
			
		case 52360:
			result = ME30;
			break;
			
		case 882352:
			result = Qpos;
			break;
			
		case 8374090:
			result = TY;
			break;
			
		case 8374091:
			result = IC;
			break;
			
		case 8375000:
			result = MF;
			break;
			
		case 8376000:
			result = DL;
			break;
		
		case 99999:
			result  = NULL;
			break;
			
		default:
			break;
		}

		return result;

	}

	public int getCode() {
		return this.code;
	}

	DeviceModel(int code) {
		this.code = code;
	}
}
