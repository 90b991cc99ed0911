/* Stand-in for the Newland ME SDK's DeviceInfo: what a reader says about itself. */
package com.newland.mtype;

public class DeviceInfo {
    private final String sn;
    private final String model;

    public DeviceInfo(String sn, String model) {
        this.sn = sn;
        this.model = model;
    }

    public String getSN() {
        return sn;
    }

    public String getCSN() {
        return sn;
    }

    public String getCustomSN() {
        return sn;
    }

    public String getKSN() {
        return sn;
    }

    public String getUdid() {
        return sn;
    }

    public String getAppVer() {
        return model + " 1.0";
    }

    public String getBootVersion() {
        return "1.0";
    }

    public String getFirmwareVer() {
        return "1.0";
    }

    public String getPID() {
        return model;
    }

    public String getPIDNums() {
        return "1";
    }

    public String getVID() {
        return "NEWLAND";
    }

    public boolean isFactoryModel() {
        return false;
    }

    public boolean isSupportAudio() {
        return model.startsWith("ME11");
    }

    public boolean isSupportBlueTooth() {
        return !isSupportAudio();
    }

    public boolean isSupportICCard() {
        return true;
    }

    public boolean isSupportLCD() {
        return !isSupportAudio();
    }

    public boolean isSupportMagCard() {
        return true;
    }

    public boolean isSupportOffLine() {
        return false;
    }

    public boolean isSupportPrint() {
        return false;
    }

    public boolean isSupportQuickPass() {
        return false;
    }
}
