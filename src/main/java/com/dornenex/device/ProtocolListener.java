/*
 * Receives communication-protocol events for an AcDeviceController, and every handler except
 * onError is empty. onError only writes the code and target text to the owner's debug log. No
 * event is passed on to any callback.
 */
package com.dornenex.device;

import com.itron.protol.android.CommunicationListener;

final class ProtocolListener implements CommunicationListener {
	final AcDeviceController owner;

	ProtocolListener(AcDeviceController owner) {
		this.owner = owner;
	}

	@Override
	public final void onShowMessage(String Message) {
	}

	@Override
	public final void onWaitingcard() {
	}

	@Override
	public final void onWaitingPin() {
	}

	@Override
	public final void onUploadOfflineTradeRecord(int totalNumber, String message) {
	}

	@Override
	public final void onError(final int code, String target) {
		AcDeviceController.log.debug("易宝onError，code： " + code + " ,msg" + target);
	}

	@Override
	public final void onTimeout() {
	}

	@Override
	public final void onQueryIcRecord(int status, String target) {
	}

	@Override
	public final void onICWaitingOper() {
	}

	@Override
	public final void onWaitingOper() {
	}

	@Override
	public final void onRemoveCard(int status, String target) {
	}

	@Override
	public final void onNfcSwipingcard() {
	}

}
