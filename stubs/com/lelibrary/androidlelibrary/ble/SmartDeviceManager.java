// Stand-in for the device library's BLE connection manager: simulated tag stand-in that connects and answers each command with StatusId 1.
package com.lelibrary.androidlelibrary.ble;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lelibrary.androidlelibrary.config.Commands;
import com.lelibrary.androidlelibrary.model.CommandDataModel;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class SmartDeviceManager {

    private static final long CONNECT_DELAY_MS = 100;
    private static final long REPLY_DELAY_MS = 50;
    private static final String FIRMWARE = "1.0";
    private static final int STATUS_OK = 1;

    private final SmartDeviceCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Object linkToken = new Object();
    private SmartDevice device;
    private boolean connected = false;
    private int maxAttempts = 1;

    public SmartDeviceManager(Context context, SmartDeviceCallback callback, boolean option) {
        this.callback = callback;
    }

    public void setMaxAttempts(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    public void connect(final SmartDevice smartDevice) {
        handler.removeCallbacksAndMessages(linkToken);
        connected = false;
        device = smartDevice;
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                connected = true;
                callback.onConnect(smartDevice);
            }
        }, linkToken, SystemClock.uptimeMillis() + CONNECT_DELAY_MS);
    }

    public SmartDevice getDevice() {
        return device;
    }

    public String getFirmwareNumber() {
        return connected ? FIRMWARE : "";
    }

    public boolean isReady() {
        return connected;
    }

    public boolean isDisconnected() {
        return !connected;
    }

    public void sendCommand(Commands command, byte[] data) {
        if (!connected) {
            return;
        }
        final SmartDevice target = device;
        target.receive(command, data);
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                CommandDataModel reply = new CommandDataModel();
                reply.StatusId = STATUS_OK;
                ArrayList<CommandDataModel> replies = new ArrayList<>();
                replies.add(reply);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                stream.write(reply.StatusId);
                callback.onCommandData(target, replies, stream);
            }
        }, linkToken, SystemClock.uptimeMillis() + REPLY_DELAY_MS);
    }

    public void disconnect(boolean option) {
        handler.removeCallbacksAndMessages(linkToken);
        if (!connected) {
            return;
        }
        connected = false;
        final SmartDevice target = device;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onDisconnect(target);
            }
        });
    }

    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        connected = false;
    }
}
