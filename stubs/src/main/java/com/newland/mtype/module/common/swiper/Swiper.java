/* Stand-in for the Newland ME SDK's Swiper: reads the tracks of the presented card. */
package com.newland.mtype.module.common.swiper;

public class Swiper {
    public SwipResult readPlainResult(SwiperReadModel[] models) {
        return SwipResult.ofPresentedCard();
    }
}
