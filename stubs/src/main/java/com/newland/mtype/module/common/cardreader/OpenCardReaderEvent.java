/* Stand-in for the Newland ME SDK's OpenCardReaderEvent: which card reader found a card. */
package com.newland.mtype.module.common.cardreader;

import com.newland.mtype.ModuleType;
import com.newland.mtype.event.AbstractProcessDeviceEvent;

public class OpenCardReaderEvent extends AbstractProcessDeviceEvent {
    private final ModuleType[] opened;

    public OpenCardReaderEvent(ProcessState state, ModuleType[] opened) {
        super(state, null);
        this.opened = opened;
    }

    public ModuleType[] getOpenedCardReaders() {
        return opened;
    }
}
