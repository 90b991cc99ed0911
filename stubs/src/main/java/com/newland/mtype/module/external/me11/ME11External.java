/* Stand-in for the Newland ME SDK's ME11External: the ME11's one-step card read. */
package com.newland.mtype.module.external.me11;

import com.jalsafen.stub.CardHolder;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.cardreader.CardReader;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.common.swiper.SwiperReadModel;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class ME11External {
    /** The presented card, read by the IC reader when it is a chip card and IC is asked for; null when no card comes. */
    public ME11SwipResult openCardReader(ModuleType[] readers, int timeout, TimeUnit unit, SwiperReadModel[] models,
            byte pinPadding, String readMode, WorkingKey key, byte[] time, String extra1, String extra2) {
        if (!CardHolder.hasCard()) return null;
        boolean ic = CardReader.takesChip(readers);
        if (!ic && !Arrays.asList(readers).contains(ModuleType.COMMON_SWIPER)) return null;
        return new ME11SwipResult(SwipResult.ofPresentedCard(), ic ? ModuleType.COMMON_ICCARD : ModuleType.COMMON_SWIPER);
    }
}
