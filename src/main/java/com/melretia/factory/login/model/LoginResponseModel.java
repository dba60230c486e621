/*
 * Gives read-only access to the login answer: success and location flags, user and factory ids,
 * user type, a token, and lists of clients, manufacturers and device types. With no setters, Gson
 * fills the private fields directly.
 */
package com.melretia.factory.login.model;

import java.util.List;

/**
 * The factory server's answer to a login, read with Gson.
 */
public class LoginResponseModel {
    /**
     * A field missing from the JSON keeps its default: false for success, 0 for the ids.
     */
    private boolean success;
    private int userId;
    private String bdToken;
    private int userType;
    private boolean limitLocation;
    /**
     * Absent from the JSON, a list stays null rather than empty, so callers must check for null
     * before iterating.
     */
    private List<ClientConfig> clientConfig;
    private List<DeviceManufacturer> deviceManufacturer;
    private List<SmartDeviceType> smartDeviceType;
    private int factoryId;
    private String factoryName;
    private int manufacturerId;
    private String manufacturerName;

    public boolean isSuccess() {
        return success;
    }

    public int getUserId() {
        return userId;
    }

    public String getBdToken() {
        return bdToken;
    }

    public int getUserType() {
        return userType;
    }

    public boolean isLimitLocation() {
        return limitLocation;
    }

    public List<ClientConfig> getClientConfig() {
        return clientConfig;
    }

    public List<DeviceManufacturer> getDeviceManufacturer() {
        return deviceManufacturer;
    }

    public List<SmartDeviceType> getSmartDeviceType() {
        return smartDeviceType;
    }

    public int getFactoryId() {
        return factoryId;
    }

    public String getFactoryName() {
        return factoryName;
    }

    public int getManufacturerId() {
        return manufacturerId;
    }

    public String getManufacturerName() {
        return manufacturerName;
    }
}
