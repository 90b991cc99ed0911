package com.newland.controller.Listener;

import com.newland.controller.common.PBOCResult;

public interface StartPBOCListener {

	void result(PBOCResult result, int resultCode);

}
