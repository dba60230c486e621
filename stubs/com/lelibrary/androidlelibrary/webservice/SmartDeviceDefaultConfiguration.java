// Stand-in for the device library's tag configuration: the default settings of a smart device type, read from JSON.
package com.lelibrary.androidlelibrary.webservice;

import org.json.JSONObject;

public class SmartDeviceDefaultConfiguration {

    public String UIDNameSpace;
    public String UIDInstanceId;
    public String iBeaconUUID;
    public String URLstring;
    public int MajorVersion;
    public int MinorVersion;
    public int HealthInterval;
    public int EnvironmentEventInterval;
    public short AdvertisementFrequency;
    public int GlobalTXPower;
    public int iBeaconframe;
    public int UIDFrame;
    public int URLframe;
    public int TLMFrame;
    public int iBeaconframeEnergySaving;
    public int eddyStoneUIDenergySaving;
    public int eddyStoneURLenergySaving;
    public int eddyStoneTLMenergySaving;
    public int RSSIat1meter;
    public int IBeaconTXPower;
    public int IBeaconAdvertisementInterval;
    public int IBeaconEnergySavingTXPower;
    public int IBeaconEnergySavingAdvertiseInterval;
    public int EddyStoneUIDTXPower;
    public int EddyStoneUIDAdvertisementInterval;
    public int EddyStoneUIDEnergySavingTXPower;
    public int EddyStoneUIDEnergySavingAdvertiseInterval;
    public int EddyStoneURLTXPower;
    public int EddyStoneURLAdvertisementInterval;
    public int EddyStoneURLEnergySavingTXPower;
    public int EddyStoneURLEnergySavingAdvertiseInterval;
    public int EddyStoneTLMTXPower;
    public int EddyStoneTLMAdvertisementInterval;
    public int EddyStoneTLMEnergySavingTXPower;
    public int EddyStoneTLMEnergySavingAdvertiseInterval;
    public String BatteryModeTimeOut;

    public SmartDeviceDefaultConfiguration(JSONObject json) {
        UIDNameSpace = json.optString("UIDNameSpace", "");
        UIDInstanceId = json.optString("UIDInstanceId", "");
        iBeaconUUID = json.optString("iBeaconUUID", "");
        URLstring = json.optString("URLstring", "");
        MajorVersion = json.optInt("MajorVersion", 0);
        MinorVersion = json.optInt("MinorVersion", 0);
        HealthInterval = json.optInt("HealthInterval", 0);
        EnvironmentEventInterval = json.optInt("EnvironmentEventInterval", 0);
        AdvertisementFrequency = (short) json.optInt("AdvertisementFrequency", 0);
        GlobalTXPower = json.optInt("GlobalTXPower", 0);
        iBeaconframe = json.optInt("iBeaconframe", 0);
        UIDFrame = json.optInt("UIDFrame", 0);
        URLframe = json.optInt("URLframe", 0);
        TLMFrame = json.optInt("TLMFrame", 0);
        iBeaconframeEnergySaving = json.optInt("iBeaconframeEnergySaving", 0);
        eddyStoneUIDenergySaving = json.optInt("eddyStoneUIDenergySaving", 0);
        eddyStoneURLenergySaving = json.optInt("eddyStoneURLenergySaving", 0);
        eddyStoneTLMenergySaving = json.optInt("eddyStoneTLMenergySaving", 0);
        RSSIat1meter = json.optInt("RSSIat1meter", 0);
        IBeaconTXPower = json.optInt("IBeaconTXPower", 0);
        IBeaconAdvertisementInterval = json.optInt("IBeaconAdvertisementInterval", 0);
        IBeaconEnergySavingTXPower = json.optInt("IBeaconEnergySavingTXPower", 0);
        IBeaconEnergySavingAdvertiseInterval = json.optInt("IBeaconEnergySavingAdvertiseInterval", 0);
        EddyStoneUIDTXPower = json.optInt("EddyStoneUIDTXPower", 0);
        EddyStoneUIDAdvertisementInterval = json.optInt("EddyStoneUIDAdvertisementInterval", 0);
        EddyStoneUIDEnergySavingTXPower = json.optInt("EddyStoneUIDEnergySavingTXPower", 0);
        EddyStoneUIDEnergySavingAdvertiseInterval = json.optInt("EddyStoneUIDEnergySavingAdvertiseInterval", 0);
        EddyStoneURLTXPower = json.optInt("EddyStoneURLTXPower", 0);
        EddyStoneURLAdvertisementInterval = json.optInt("EddyStoneURLAdvertisementInterval", 0);
        EddyStoneURLEnergySavingTXPower = json.optInt("EddyStoneURLEnergySavingTXPower", 0);
        EddyStoneURLEnergySavingAdvertiseInterval = json.optInt("EddyStoneURLEnergySavingAdvertiseInterval", 0);
        EddyStoneTLMTXPower = json.optInt("EddyStoneTLMTXPower", 0);
        EddyStoneTLMAdvertisementInterval = json.optInt("EddyStoneTLMAdvertisementInterval", 0);
        EddyStoneTLMEnergySavingTXPower = json.optInt("EddyStoneTLMEnergySavingTXPower", 0);
        EddyStoneTLMEnergySavingAdvertiseInterval = json.optInt("EddyStoneTLMEnergySavingAdvertiseInterval", 0);
        BatteryModeTimeOut = json.optString("BatteryModeTimeOut", "");
    }
}
