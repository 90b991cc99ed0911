package com.newland.controller.Listener;

import com.newland.controller.common.POSDetailInfo;

public interface PosDetailInfoListener {

	void result(POSDetailInfo info, int resultCode);

}
