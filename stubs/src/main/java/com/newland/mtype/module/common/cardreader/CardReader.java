/* Stand-in for the Newland ME SDK's CardReader: waits for the presented card and says which reader took it. */
package com.newland.mtype.module.common.cardreader;

import com.jalsafen.stub.CardHolder;
import com.newland.mtype.ModuleType;
import com.newland.mtype.event.AbstractProcessDeviceEvent.ProcessState;
import com.newland.mtype.event.DeviceEventListener;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class CardReader {
    /** A chip card goes to the IC reader when it is offered, any other card to the swiper; no card: the user cancelled. */
    public void openCardReader(String prompt, ModuleType[] readers, long timeout, TimeUnit unit,
            DeviceEventListener<OpenCardReaderEvent> listener) {
        OpenCardReaderEvent event;
        if (!CardHolder.hasCard()) {
            event = new OpenCardReaderEvent(ProcessState.USER_CANCELED, null);
        } else {
            boolean ic = takesChip(readers);
            event = new OpenCardReaderEvent(ProcessState.SUCCESS,
                    new ModuleType[] {ic ? ModuleType.COMMON_ICCARD : ModuleType.COMMON_SWIPER});
        }
        listener.onEvent(event, null);
    }

    /** True when the presented card is a chip card (IC data, or service code 2xx/6xx) and the IC reader is offered. */
    public static boolean takesChip(ModuleType[] readers) {
        String t2 = CardHolder.track2().replace('D', '=').replace('d', '=');
        int i = t2.indexOf('=');
        boolean chip = CardHolder.icData() != null
                || (i >= 0 && t2.length() > i + 5 && "26".indexOf(t2.charAt(i + 5)) >= 0);
        return chip && Arrays.asList(readers).contains(ModuleType.COMMON_ICCARD);
    }

    public void cancelCardRead() {
    }

    public void closeCardReader() {
    }
}
