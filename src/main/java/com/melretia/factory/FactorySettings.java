/*
 * Home screen of the association flow. It restores the association place from SPreferences, lets
 * the user pick a device and a place, and saves the place again on Next. The device choice is not
 * stored. It is mapped to a code and sent to FactoryAssociationCoolerSN as the Selected_Device
 * extra, where the same codes pick the association screen.
 */
package com.melretia.factory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lelibrary.androidlelibrary.config.SPreferences;
import com.lelibrary.androidlelibrary.localization.Language;

/**
 * The home screen: the device to associate (FFM-B 0, GBR1 1, JEA 2) and where the association
 * happens (advertisement OFF 0, ON 1), then the cooler SN screen.
 */
public class FactorySettings extends Activity implements View.OnClickListener {
    private RadioGroup rgDevice = null;
    private RadioButton rbAdvertisementON = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Language language = Language.getInstance();
        setContentView(R.layout.activity_factory_settings);
        setTitle(language.get("FrigoSettings", "Settings"));

        rgDevice = findViewById(R.id.rgDevice);
        RadioButton rbAdvertisementOFF = findViewById(R.id.rbAdvertisementOFF);
        rbAdvertisementON = findViewById(R.id.rbAdvertisementON);
        Button btnNext = findViewById(R.id.btnNext);

        ((RadioButton) findViewById(R.id.rbFFMB)).setText(language.get("FrigoFFMB", "FFM-B"));
        ((RadioButton) findViewById(R.id.rbGBR1)).setText(language.get("FrigoGBR1", "GBR1"));
        ((RadioButton) findViewById(R.id.rbJEA)).setText(language.get("FrigoJEA", "JEA"));
        rbAdvertisementOFF.setText(language.get("FrigoAdvertisementOFF", "Advertisement OFF"));
        rbAdvertisementON.setText(language.get("FrigoAdvertisementON", "Advertisement ON"));
        btnNext.setText(language.get("NEXT", "Next"));

        // Any stored value other than 1 checks the OFF button, so exactly one place button is
        // always checked after this.
        if (SPreferences.getAssociationPlace(this) == 1) {
            rbAdvertisementON.setChecked(true);
        } else {
            rbAdvertisementOFF.setChecked(true);
        }
        btnNext.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int selectedDevice;
        // With no device button checked, getCheckedRadioButtonId returns -1 and the default case
        // gives 0, the same code as FFM-B.
        switch (rgDevice.getCheckedRadioButtonId()) {
            case R.id.rbGBR1:
                selectedDevice = 1;
                break;
            case R.id.rbJEA:
                selectedDevice = 2;
                break;
            default:
                selectedDevice = 0;
                break;
        }
        // Saved on every press of Next, before leaving, so the next visit to this screen shows the
        // last choice.
        SPreferences.setAssociationPlace(this, rbAdvertisementON.isChecked() ? 1 : 0);
        Intent intent = new Intent(this, FactoryAssociationCoolerSN.class);
        intent.putExtra("Selected_Device", selectedDevice);
        // This screen stays on the stack, and FactoryAssociationCoolerSN finishes itself after a
        // valid entry, so back from an association screen lands here.
        startActivity(intent);
    }
}
