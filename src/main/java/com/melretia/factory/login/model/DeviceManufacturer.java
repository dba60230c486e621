/*
 * Holds one manufacturer's id and name from a login answer, read-only, with getters only.
 */
package com.melretia.factory.login.model;

public class DeviceManufacturer {
    private int manufacturerId;
    private String manufacturerName;

    public int getManufacturerId() {
        return manufacturerId;
    }

    public String getManufacturerName() {
        return manufacturerName;
    }
}
