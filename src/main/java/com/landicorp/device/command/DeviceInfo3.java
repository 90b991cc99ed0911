/*
 * Holds five descriptive strings for a device in public fields; each setter only assigns its
 * field, and any field never set stays null.
 */
package com.landicorp.device.command;

public class DeviceInfo3 {
    public String version;
    public String serialNumber;
    public String model;
    public String manufacturer;
    public String name;

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

}
