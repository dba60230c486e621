// Stand-in for the device library's connection callback: simulated tag stand-in, called on the main looper by SmartDeviceManager.
package com.lelibrary.androidlelibrary.ble;

import com.lelibrary.androidlelibrary.config.Commands;
import com.lelibrary.androidlelibrary.model.BLETagModel;
import com.lelibrary.androidlelibrary.model.CommandDataModel;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public interface SmartDeviceCallback {

    void onConnect(SmartDevice device);

    void onConnectStateChange(SmartDevice device, String message, Boolean isError);

    void onUpdateRssi(SmartDevice device, int rssi, int totalSeconds, double distance, String data);

    void onDisconnect(SmartDevice device);

    void onData(SmartDevice device, Commands command, ArrayList<BLETagModel> bleTagModels, ByteArrayOutputStream outputStream);

    void onDataProgress(SmartDevice device, int current, int max);

    void onCommandData(SmartDevice device, ArrayList<CommandDataModel> commandDataModels, ByteArrayOutputStream outputStream);

    void onImageDownloadProgress(SmartDevice device, int progress, int percentage);

    void onImageDownloadCompleted(SmartDevice device, boolean isIncomplete, ByteArrayOutputStream outputStream);

    void onUpdate(SmartDevice device, String message);
}
