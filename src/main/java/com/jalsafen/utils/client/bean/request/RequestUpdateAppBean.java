/*
 * Builds the app update request payload and chooses one of two pipe-separated layouts by whether
 * the inherited operatorCode and loginKey are both non-empty. setData fills seven device and app
 * strings first and replaces any empty input with NULL. Both layouts start with the version and
 * ANDROID and end with the fixed TTF_APP tag, and the result is encoded with the platform default
 * charset.
 */
package com.jalsafen.utils.client.bean.request;

import android.text.TextUtils;

import com.jalsafen.utils.client.base.Iso8583MessageBase;

public class RequestUpdateAppBean extends Iso8583MessageBase {
    private String appVersion;
    private String externalId;
    private String deviceModel;
    private String resolution;
    private String osVersion;
    private String carrier;
    private String networkType;

    @Override
    public byte[] generateField4Data() {
        StringBuffer buf = new StringBuffer();
        // If either value is null or empty the short form is used: with appVersion 2.1 the payload
        // is "2.1|ANDROID|-100|TTF_APP".
        if (TextUtils.isEmpty(operatorCode) || TextUtils.isEmpty(loginKey)) {
            buf.append(appVersion);
            buf.append("|");
            buf.append("ANDROID");
            buf.append("|");
            buf.append("-100");//渠道编号
            buf.append("|");
            buf.append("TTF_APP");
        } else {
            // When both are set the payload has nine parts, for example
            // "2.1|ANDROID|E1|M|1080x1920|9|C|WIFI|TTF_APP", with NULL in any slot whose input was
            // empty.
            buf.append(appVersion);
            buf.append("|");
            buf.append("ANDROID");
            buf.append("|");
            buf.append(externalId);
            buf.append("|");
            buf.append(deviceModel);
            buf.append("|");
            buf.append(resolution);
            buf.append("|");
            buf.append(osVersion);
            buf.append("|");
            buf.append(carrier);
            buf.append("|");
            buf.append(networkType);
            buf.append("|");
            buf.append("TTF_APP");//固定值
        }

        // Encoded with the platform default charset.
        return buf.toString().getBytes();
    }

    public RequestUpdateAppBean() {
        super();
    }

    public void setData(String appVersion, String externalId,
                        String deviceModel, String resolution, String osVersion,
                        String carrier, String networkType) {
        // Empty or null inputs become the literal NULL, so every slot of the long form holds text;
        // if setData was never called, appVersion is appended as null.
        this.appVersion = TextUtils.isEmpty(appVersion) ? "NULL" : appVersion;
        this.externalId = TextUtils.isEmpty(externalId) ? "NULL" : externalId;
        this.deviceModel = TextUtils.isEmpty(deviceModel) ? "NULL"
                : deviceModel;
        this.resolution = TextUtils.isEmpty(resolution) ? "NULL" : resolution;
        this.osVersion = TextUtils.isEmpty(osVersion) ? "NULL" : osVersion;
        this.carrier = TextUtils.isEmpty(carrier) ? "NULL" : carrier;
        this.networkType = TextUtils.isEmpty(networkType) ? "NULL"
                : networkType;
    }

    @Override
    public String toString() {
        return "RequestUpdateAppBean [appVersion=" + appVersion
                + ", externalId=" + externalId + ", deviceModel=" + deviceModel
                + ", resolution=" + resolution + ", osVersion=" + osVersion
                + ", carrier=" + carrier + ", networkType=" + networkType
                + ", field5=" + field5 + ", operatorCode=" + operatorCode
                + ", loginKey=" + loginKey + ", macKey=" + macKey + "]";
    }
}
