/*
 * Resolves every view of the Jea association screen from one inflated root into public final
 * fields. The fields are two serial number edit texts, label and status texts, three layouts, a
 * progress bar and nineteen image views named after configuration steps. The names and ids are the
 * same as in the Gbr1 binding, so the two screens are driven alike. Nothing is stored beyond the
 * view references, and the constructor must run on the inflated layout first.
 */
package com.melretia.factory.databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melretia.factory.R;

/**
 * Binding of its layout's views, one field per view id, as the data binding compiler would generate it.
 */
public class ActivityFactoryJeaAssociationBinding {
    public final TextView txtCoolerSNLabel;
    public final TextView txtBTSNLabel;
    public final TextView txtMACAddressLabel;
    public final EditText edtCoolerSN;
    public final EditText edtBTSN;
    /**
     * Named txtMacaddress, as in Gbr1. The Ffmb binding spells both the field and its id
     * txtMacAddress.
     */
    public final TextView txtMacaddress;
    /**
     * Typed LinearLayout. If the id sits on another view class in the layout XML, the assignment
     * throws ClassCastException while the binding is constructed.
     */
    public final LinearLayout saveCoolerSNLayout;
    public final LinearLayout setAdvertismentOFFLayout;
    public final LinearLayout setAdvertismentONLayout;
    public final ProgressBar progressBar;
    public final TextView txtDeviceStatus;
    public final TextView txtFirmware;
    public final TextView txtMessage;
    /**
     * Nineteen image views, one per id. The last one, imgBatteryModeTimeout, is shared with Gbr1
     * but absent from Ffmb.
     */
    public final ImageView imgBleStatus;
    public final ImageView imgSetRTC;
    public final ImageView imgUpdateHeartbeatInteral;
    public final ImageView imgUpdateAdvertisementFrequency;
    public final ImageView imgUpdateGlobalTXPower;
    public final ImageView imgEnableIBeaconEddystoneFrame;
    public final ImageView imgConfigureIBeaconUUID;
    public final ImageView imgConfigureIBeaconMajorMinor;
    public final ImageView imgConfigureIBeaconBroadcast;
    public final ImageView imgConfigureEddystoneUID;
    public final ImageView imgConfigureEddystoneUIDBroadcast;
    public final ImageView imgConfigureEddystoneURL;
    public final ImageView imgConfigureEddystoneURLBroadcast;
    public final ImageView imgConfigureEddystoneTLMBroadcast;
    public final ImageView imgSaveCoolerSN;
    public final ImageView imgSaveAssociationStatus;
    public final ImageView imgSetAdvertismentOFF;
    public final ImageView imgSetAdvertismentON;
    public final ImageView imgBatteryModeTimeout;

    /**
     * Each final field gets its single assignment here, so a field added above without a line here
     * is a compile error. An id not found under root leaves its field null. That shows up only
     * when the field is first used.
     */
    public ActivityFactoryJeaAssociationBinding(View root) {
        txtCoolerSNLabel = root.findViewById(R.id.txtCoolerSNLabel);
        txtBTSNLabel = root.findViewById(R.id.txtBTSNLabel);
        txtMACAddressLabel = root.findViewById(R.id.txtMACAddressLabel);
        edtCoolerSN = root.findViewById(R.id.edtCoolerSN);
        edtBTSN = root.findViewById(R.id.edtBTSN);
        txtMacaddress = root.findViewById(R.id.txtMacaddress);
        saveCoolerSNLayout = root.findViewById(R.id.saveCoolerSNLayout);
        setAdvertismentOFFLayout = root.findViewById(R.id.setAdvertismentOFFLayout);
        setAdvertismentONLayout = root.findViewById(R.id.setAdvertismentONLayout);
        progressBar = root.findViewById(R.id.progressBar);
        txtDeviceStatus = root.findViewById(R.id.txtDeviceStatus);
        txtFirmware = root.findViewById(R.id.txtFirmware);
        txtMessage = root.findViewById(R.id.txtMessage);
        imgBleStatus = root.findViewById(R.id.imgBleStatus);
        imgSetRTC = root.findViewById(R.id.imgSetRTC);
        imgUpdateHeartbeatInteral = root.findViewById(R.id.imgUpdateHeartbeatInteral);
        imgUpdateAdvertisementFrequency = root.findViewById(R.id.imgUpdateAdvertisementFrequency);
        imgUpdateGlobalTXPower = root.findViewById(R.id.imgUpdateGlobalTXPower);
        imgEnableIBeaconEddystoneFrame = root.findViewById(R.id.imgEnableIBeaconEddystoneFrame);
        imgConfigureIBeaconUUID = root.findViewById(R.id.imgConfigureIBeaconUUID);
        imgConfigureIBeaconMajorMinor = root.findViewById(R.id.imgConfigureIBeaconMajorMinor);
        imgConfigureIBeaconBroadcast = root.findViewById(R.id.imgConfigureIBeaconBroadcast);
        imgConfigureEddystoneUID = root.findViewById(R.id.imgConfigureEddystoneUID);
        imgConfigureEddystoneUIDBroadcast = root.findViewById(R.id.imgConfigureEddystoneUIDBroadcast);
        imgConfigureEddystoneURL = root.findViewById(R.id.imgConfigureEddystoneURL);
        imgConfigureEddystoneURLBroadcast = root.findViewById(R.id.imgConfigureEddystoneURLBroadcast);
        imgConfigureEddystoneTLMBroadcast = root.findViewById(R.id.imgConfigureEddystoneTLMBroadcast);
        imgSaveCoolerSN = root.findViewById(R.id.imgSaveCoolerSN);
        imgSaveAssociationStatus = root.findViewById(R.id.imgSaveAssociationStatus);
        imgSetAdvertismentOFF = root.findViewById(R.id.imgSetAdvertismentOFF);
        imgSetAdvertismentON = root.findViewById(R.id.imgSetAdvertismentON);
        imgBatteryModeTimeout = root.findViewById(R.id.imgBatteryModeTimeout);
    }
}
