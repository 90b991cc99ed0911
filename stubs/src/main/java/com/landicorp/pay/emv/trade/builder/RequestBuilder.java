/*
 * Stand-in for the Landi SDK's com.landicorp.pay.emv.trade.builder.RequestBuilder: fills the command data
 * objects that PaymentManager hands to BasicReader.
 */
package com.landicorp.pay.emv.trade.builder;

import com.landicorp.device.command.DeviceCardData;
import com.landicorp.device.command.EmvCardData;
import com.landicorp.device.command.IssuerResponseData;

import java.nio.charset.StandardCharsets;

public class RequestBuilder {
    /** PIN input: mode (FF1C), flag (FF42), timeout in seconds (FF05), amount (FF04), card number or prompt (FF18). */
    public static DeviceCardData buildPinInput(byte mode, byte flag, byte timeout, byte[] amount, String text) {
        DeviceCardData d = new DeviceCardData();
        d.setFlag1c(mode);
        d.setFlag42(flag);
        d.setFlag05(timeout);
        d.setData04(amount);
        if (text != null) d.setData18(text.getBytes(StandardCharsets.US_ASCII));
        return d;
    }

    /** EMV data to the card: a header (FF69) and the data (FF60). */
    public static EmvCardData buildEmvCardData(byte[] header, byte[] data) {
        EmvCardData d = new EmvCardData();
        d.setData69(header);
        d.setData60(data);
        return d;
    }

    /** The issuer's answer: a header (FF6A) and the response code (FF5A). */
    public static IssuerResponseData buildIssuerResponse(byte[] header, byte[] code) {
        IssuerResponseData d = new IssuerResponseData();
        d.setData6a(header);
        d.setData5a(code);
        return d;
    }
}
