/* Stand-in for the Newland ME SDK's ME11SwipResult: which reader the ME11 read the card with, and its tracks. */
package com.newland.mtype.module.external.me11;

import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.swiper.SwipResult;

public class ME11SwipResult extends SwipResult {
    private final ModuleType[] readModels;

    ME11SwipResult(SwipResult swipe, ModuleType readModel) {
        super(swipe.getRsltType(), swipe.getSecondTrackData(), swipe.getAccount() == null ? null : swipe.getAccount().getAcctNo());
        this.readModels = new ModuleType[] {readModel};
    }

    public ModuleType[] getReadModels() {
        return readModels;
    }
}
