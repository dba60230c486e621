/*
 * One device type from a login answer: its own id, its name and a manufacturer id, exposed through
 * getters only and filled by Gson.
 */
package com.melretia.factory.login.model;

public class SmartDeviceType {
    private int deviceId;
    private int manufacturerId;
    private String deviceName;

    public int getDeviceId() {
        return deviceId;
    }

    public int getManufacturerId() {
        return manufacturerId;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
