/*
 * Gives listeners a base class of empty hooks where only onError must be implemented. A second
 * group of event methods, such as onCardEvent, onPinBlock and onEmvResult, does nothing itself.
 * Each passes its arguments unchanged, by position, to one of the first-group hooks. A subclass
 * can therefore catch an event at its own name or at the hook it reaches. Several events share one
 * hook, and some hooks' parameter names do not match what is passed into them.
 */
package com.dralero.callback;

import com.dralero.command.VersionInfo;

import java.util.Map;

public abstract class PosCallback {
    public void onFlag(int key, boolean flag) {
    }

    public void onData(int key, byte[] data) {
    }

    public void onStateChanged(int state) {
    }

    public void onConnected() {
    }

    public void onTimeoutLevel(VersionInfo timeout) {
    }

    /**
     * The only abstract member, so every concrete subclass must supply an error handler.
     */
    public abstract void onError(int code, String message);

    public void onPause() {
    }

    public void onResume() {
    }

    public void onClose() {
    }

    public void onSuccess() {
    }

    public void onFailure() {
    }

    public void onMessage(String message) {
    }

    public void onDisplay(String text) {
    }

    public void onRecordInfo(String amount, String cardNo, String expDate, String iv, String result) {
    }

    public void onParams(Map<String, Object> params) {
    }

    public void onBytes(byte[] data) {
    }

    public void onStart() {
    }

    public void onReset() {
    }

    public void onCardInfo(byte[] enData, String ksn, String track2, String track3, String icData) {
    }

    public void onCardReady(byte[] enData, String ksn, String track2, String track3, boolean isIcc) {
    }

    public void onPrompt(String message) {
    }

    public void onCancel() {

    }

    public void onWarning(String message) {

    }

    public void onResponse(byte[] resp) {

    }

    public void onProgress(int rate) {
    }

    public void onFinish() {
    }

    // The events CardReaderApi reports, under its own names: each hands on to the method above that
    // callers override for it; events no caller listens to do nothing.
    public void onCardEvent(int event) {
        onStateChanged(event);
    }

    public void onTrackDataRead(String pan, String expire, String one, String two, String three) {
        // Arguments go by position, so onRecordInfo's amount receives pan and cardNo receives
        // expire; an onRecordInfo override must read them in this order.
        onRecordInfo(pan, expire, one, two, three);
    }

    public void onUpdateProgress(int progress, boolean success) {
        // onFlag's key receives the progress value, e.g. onUpdateProgress(40, true) becomes
        // onFlag(40, true).
        onFlag(progress, success);
    }

    public void onPinEvent(int event) {
        onProgress(event);
    }

    public void onPinBlock(int pinLength, byte[] pinBlock) {
        onData(pinLength, pinBlock);
    }

    public void onEmvDataRead(byte[] result, String pan, String two, String expire, boolean isFallback) {
        // isFallback arrives as onCardReady's isIcc, and pan, two and expire land in ksn, track2
        // and track3.
        onCardReady(result, pan, two, expire, isFallback);
    }

    public void onEmvDataWritten(byte[] result) {
        onResponse(result);
    }

    public void onVersion(VersionInfo version) {
        onTimeoutLevel(version);
    }

    public void onMasterKeyLoaded() {
        onConnected();
    }

    public void onMacComputed() {
        onCancel();
    }

    public void onDataCalculated(byte[] result) {
        onBytes(result);
    }

    /**
     * Unlike the forwarding events around them, onTime, onCommandDone and onSdkReset have empty
     * bodies and reach no other hook, so they must be overridden themselves.
     */
    public void onTime(String time) {
    }

    public void onCommandDone() {
    }

    public void onSdkReset() {
    }

    public void onWorkKeySet() {
        onClose();
    }

    public void onWorkKeyLoaded() {
        onReset();
    }

    public void onDeviceReset() {
        onPause();
    }

    public void onTextSent() {
        // onTextSent and onDataWritten both end in onResume, so an onResume override cannot tell
        // which fired; override the event methods to separate them.
        onResume();
    }

    public void onDeviceInfo(String data) {
        onWarning(data);
    }

    public void onCompleted() {
    }

    public void onDataReceived(String data) {
    }

    public void onEmvTagChecked(Map<String, Object> result) {
    }

    public void onDataWritten() {
        onResume();
    }

    public void onResultText(String result) {
    }

    public void onEmvResult(byte[] result, String pan, String two, String expire, String execute) {
        // execute becomes onCardInfo's icData and pan becomes its ksn, purely by position.
        onCardInfo(result, pan, two, expire, execute);
    }
}
