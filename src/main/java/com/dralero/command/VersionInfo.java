/*
 * Wraps a raw version-info block read from the MPOS device and pulls typed fields from fixed byte
 * offsets on demand. The constructor only stores the array, and each getter slices its own range,
 * caches the result in its field, logs it and returns it, so getters can be called in any order.
 * Layout: serial 0–31, personalization flag 32, hardware version 33–34, software version 35–36,
 * key serial 37–44, product id 45–46, vendor 47, model 48–55, module status 56–63. Arrays shorter
 * than 64 bytes make the later getters throw an index exception.
 */
package com.dralero.command;

import com.dralero.mpos.util.ByteUtil;
import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.Log2;
import com.dralero.mpos.util.StringCodec;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class VersionInfo implements Serializable {

    /**
     * MPOS设备唯一序列号
     */
    private String serialNumber;

    /**
     * 厂商标识
     */
    private int vendorId;

    /**
     * 硬件版本号
     */
    private String hardwareVersion;

    /**
     * 软件版本号
     */
    private String softwareVersion;

    /**
     * 密钥序列号
     */
    private byte[] keySerial;

    /**
     * 设备型号
     */
    private String deviceModel;

    /**
     * 产品标识
     */
    private byte[] productId;

    /**
     * 硬件模块状态
     */
    private byte[] hardwareStatus;

    /**
     * 是否已个性化
     */
    private boolean initialized;

    /**
     * MPOS设备的版本信息
     */
    private byte[] data;

    /**
     * 获取MPOS设备的版本信息
     */
    public VersionInfo(byte[] data) {

        Log2.debug("MPOSVersion", "版本信息数据源:" + HexUtil.bytesToHex(data));
        // The array is kept by reference, so later changes to the caller's array change what every
        // getter returns.
        this.data = data;
    }

    /**
     * 格式化版本号
     *
     * @param ver 如 "2001" 得到 2.00 Build 01
     */
    private String formatVersion(String ver) {

        // Uses the first four hex digits, e.g. "2001" becomes "2" + "." + "00" + " Build 0" + "1"
        // = "2.00 Build 01"; the fourth digit always follows a literal "0", and a string shorter
        // than four characters throws.
        String s = ver.substring(0, 1) + "." + ver.substring(1, 3)
                + " Build 0" + ver.substring(3, 4);
        return s;
    }

    /**
     * MPOS设备唯一序列号为32 Bytes,"0x00"后的数据为无效数据,需删除
     */
    public String getSerialNumber() {

        byte[] dataSn = new byte[32];
        System.arraycopy(data, 0, dataSn, 0, dataSn.length);

        int i;
        byte[] x = new byte[0];
        String sn = null;
        // Copies bytes up to the first 0x00, or all 32 if none; e.g. 'A','B',0x00,'C' gives "AB".
        for (i = 0; i < dataSn.length; i++) {
            if (dataSn[i] == 0x00) {
                break;
            }
            x = ByteUtil.append(x, dataSn[i]);
        }
        Log2.debug(HexUtil.bytesToHex(x));

        try {
            // If decoding fails, serialNumber keeps its earlier value (null on a first call), and
            // that value is returned.
            sn = StringCodec.decode(x);
            this.serialNumber = sn;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Log2.debug("MPOSVersion", "解析出 MPOSSN:" + this.serialNumber);
        return this.serialNumber;
    }

    /**
     * 获取厂商标识
     */
    public int getVendorId() {

        // The signed byte is widened to int, so 0xFF yields -1.
        this.vendorId = data[47];
        Log2.debug("MPOSVersion", "解析出 厂商标识:" + this.vendorId);
        return this.vendorId;
    }

    /**
     * 获取产品标识---2 bytes
     */
    public byte[] getProductId() {

        this.productId = new byte[2];
        // Product id takes bytes 45–46, just ahead of the vendor byte at 47.
        System.arraycopy(data, 45, this.productId, 0, this.productId.length);

        Log2.debug("MPOSVersion", "解析出 产品标识:"
                + StringCodec.toText(this.productId));

        return this.productId;
    }

    /**
     * 获取硬件版本信息
     *
     * @return 如 "2001" 表示为 2.00 Build 01
     */
    public String getHardwareVersion() {

        byte[] hardwareVer = new byte[2];
        // Two bytes at 33–34 become four hex digits for formatVersion.
        System.arraycopy(data, 33, hardwareVer, 0, hardwareVer.length);

        Log2.debug("MPOSVersion", "解析出 Ver:" + HexUtil.bytesToHex(hardwareVer));
        // 格式化硬件版本号:
        this.hardwareVersion = formatVersion(HexUtil.bytesToHex(hardwareVer));

        Log2.debug("MPOSVersion", "解析出 hardwareVer:" + this.hardwareVersion);

        return this.hardwareVersion;

    }

    /**
     * 获取应用版本信息
     */
    public String getSoftwareVersion() {

        byte[] softwareVer = new byte[2];
        // Same as the hardware version, but from bytes 35–36.
        System.arraycopy(data, 35, softwareVer, 0, softwareVer.length);

        // 格式化软件版本号:
        this.softwareVersion = formatVersion(HexUtil.bytesToHex(softwareVer));

        Log2.debug("MPOSVersion", "解析出 softwareVer:" + this.softwareVersion);

        return this.softwareVersion;
    }

    /**
     * 密钥序列号---8 bytes
     */
    public byte[] getKeySerial() {

        this.keySerial = new byte[8];
        System.arraycopy(data, 37, this.keySerial, 0, this.keySerial.length);

        Log2.debug("MPOSVersion", "解析出密钥序列号:"
                + HexUtil.bytesToHex(this.keySerial));
        return this.keySerial;
    }

    /**
     * 硬件模块状态---8 bytes
     */
    public byte[] getHardwareStatus() {

        this.hardwareStatus = new byte[8];
        System.arraycopy(data, 56, this.hardwareStatus, 0,
                this.hardwareStatus.length);

        Log2.debug("MPOSVersion", "解析出硬件模块状态:"
                + HexUtil.bytesToHex(this.hardwareStatus));
        return this.hardwareStatus;
    }

    /**
     * 个性化标志位
     */
    public boolean isInitialized() {
        // Only the value 1 counts; any other value leaves the field unchanged, and it starts
        // false.
        if (data[32] == 1) {
            this.initialized = true;
        }
        Log2.debug("MPOSVersion", "个性化标志位 = " + data[32] + "\n" + "    解析出 isInit:" + this.initialized);

        return this.initialized;
    }

    /**
     * 设备型号
     */
    public String getDeviceModel() {
        byte[] dataDeviceMode = new byte[8];
        System.arraycopy(data, 48, dataDeviceMode, 0, dataDeviceMode.length);

        Log2.debug("MPOSVersion", "解析出设备型号:"
                + StringCodec.toText(dataDeviceMode));

        try {
            // All 8 model bytes are decoded. Unlike the serial number, nothing is cut off at a
            // 0x00 byte.
            this.deviceModel = StringCodec.decode(dataDeviceMode);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Log2.debug("MPOSVersion", "解析出设备型号:" + this.deviceModel);

        return this.deviceModel;
    }

}
