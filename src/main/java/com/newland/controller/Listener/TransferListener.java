package com.newland.controller.Listener;

import com.newland.mtype.module.common.emv.EmvControllerListener;

/**
 * The EMV flow callbacks of the reader, plus the notice that the card reader was closed without a card.
 */
public interface TransferListener extends EmvControllerListener {

	void onOpenCardreaderCanceled();

}
