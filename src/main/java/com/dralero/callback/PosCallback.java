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
}
