/*
 * Lets the user pick one of four manufacturers from a radio group. Pressing Next stores the choice
 * in SPreferences as a code from 0 to 3, then opens FactorySettings and closes this screen. The
 * title and button texts come from Language, with English fallbacks.
 */
package com.melretia.factory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lelibrary.androidlelibrary.config.SPreferences;
import com.lelibrary.androidlelibrary.localization.Language;

public class ManufacturerSelectionActivity extends Activity implements View.OnClickListener {
    private TextView tvTitle = null;
    private Button btnNext = null;
    private RadioGroup rgManufacturer = null;
    private Language language = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        language = Language.getInstance();
        setContentView(R.layout.activity_manufacturer_selection);
        init();
        setListener();
    }

    private void init() {
        tvTitle = findViewById(R.id.tvTitle);
        rgManufacturer = findViewById(R.id.rgManufacturer);
        btnNext = findViewById(R.id.btnNext);

        tvTitle.setText(language.get("ManufacturerSelection", "Manufacturer Selection"));
        btnNext.setText(language.get("NEXT", "Next"));
    }

    private void setListener() {
        btnNext.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Next always moves on, even when no radio button is checked; setManufacturer then leaves
        // the stored value unchanged.
        switch (view.getId()) {
            case R.id.btnNext:
                setManufacturer(rgManufacturer.getCheckedRadioButtonId());
                startActivity(new Intent(this, FactorySettings.class));
                finish();
                break;
        }
    }

    /**
     * Maps the four radio buttons, in the order listed, to codes 0 to 3; any other id, including
     * -1 when nothing is checked, writes nothing.
     */
    private void setManufacturer(int id) {
        switch (id) {
            case R.id.rbFrigoglass:
                SPreferences.setFactoryManufacturer(this, 0);
                break;

            case R.id.rbKalimsan:
                SPreferences.setFactoryManufacturer(this, 1);
                break;

            case R.id.rbUBC:
                SPreferences.setFactoryManufacturer(this, 2);
                break;

            case R.id.rbWestern:
                SPreferences.setFactoryManufacturer(this, 3);
                break;
        }
    }
}
