/* Stand-in for the Newland ME SDK's EmvControllerListener: the steps of an EMV run. */
package com.newland.mtype.module.common.emv;

import com.newland.mtype.module.common.swiper.SwipResult;

public interface EmvControllerListener {
    void onRequestSelectApplication(EmvTransController controller, EmvTransInfo info) throws Exception;

    void onRequestTransferConfirm(EmvTransController controller, EmvTransInfo info) throws Exception;

    void onRequestPinEntry(EmvTransController controller, EmvTransInfo info) throws Exception;

    void onRequestOnline(EmvTransController controller, EmvTransInfo info) throws Exception;

    void onEmvFinished(boolean success, EmvTransInfo info) throws Exception;

    void onFallback(EmvTransInfo info) throws Exception;

    void onError(EmvTransController controller, Exception e);

    void onSwipMagneticCard(SwipResult swipResult, int value1, int value2, int value3, String text);
}
