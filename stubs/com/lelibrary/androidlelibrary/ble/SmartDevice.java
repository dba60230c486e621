// Stand-in for the device library's BLE device: simulated tag stand-in that keeps the last payload it got per command.
package com.lelibrary.androidlelibrary.ble;

import com.lelibrary.androidlelibrary.config.Commands;

import java.util.EnumMap;
import java.util.Locale;

public class SmartDevice {

    private final String address;
    private String password;
    private final EnumMap<Commands, byte[]> lastPayloads = new EnumMap<>(Commands.class);

    public SmartDevice(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSerialNumber() {
        return address.replace(":", "").toUpperCase(Locale.US);
    }

    public SmartDeviceType getSmartDeviceType() {
        return SmartDeviceType.SmartTagV2R1;
    }

    public synchronized byte[] getLastPayload(Commands command) {
        return lastPayloads.get(command);
    }

    synchronized void receive(Commands command, byte[] payload) {
        lastPayloads.put(command, payload == null ? null : payload.clone());
    }
}
