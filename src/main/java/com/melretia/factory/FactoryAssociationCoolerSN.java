/*
 * Second step of the association flow, between FactorySettings and the per-device association
 * screens. A tap on Next checks that both fields are filled and that the BT SN exists in the local
 * unassigned-device table. It then starts the screen chosen by the incoming Selected_Device code.
 * The code, both serials and the found MAC address are passed on as extras, and this screen then
 * finishes.
 */
package com.melretia.factory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lelibrary.androidlelibrary.localization.Language;
import com.lelibrary.androidlelibrary.sqlite.SqLiteUnassignedDeviceModel;

import java.util.List;

/**
 * Takes the cooler SN and the BT SN of its tag, finds the tag's MAC address among the unassigned
 * devices and opens the association screen of the selected device.
 */
public class FactoryAssociationCoolerSN extends Activity implements View.OnClickListener {
    /**
     * Device code from FactorySettings. 1 and 2 pick their own screens; any other value, including
     * the default 0 when the extra is missing, goes to FactoryFFMBAssociation.
     */
    private int Selected_Device = 0;
    private EditText edtCoolerSN = null;
    private EditText edtBTSN = null;
    private Language language = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        language = Language.getInstance();
        setContentView(R.layout.activity_factory_association_cooler_sn);
        setTitle(language.get("FrigoAssociation", "Association"));

        Selected_Device = getIntent().getIntExtra("Selected_Device", 0);
        edtCoolerSN = findViewById(R.id.edtCoolerSN);
        edtBTSN = findViewById(R.id.edtBTSN);
        Button btnNext = findViewById(R.id.btnNext);
        edtCoolerSN.setHint(language.get("FrigoCoolerSN", "Cooler SN"));
        edtBTSN.setHint(language.get("FrigoBTSN", "BT SN"));
        btnNext.setText(language.get("NEXT", "Next"));
        btnNext.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Both inputs are trimmed, so a field holding only spaces counts as empty and stops here.
        String coolerSN = edtCoolerSN.getText().toString().trim();
        String btSN = edtBTSN.getText().toString().trim();
        if (TextUtils.isEmpty(coolerSN) || TextUtils.isEmpty(btSN)) {
            Common.showAlertDialog(this, language.get("FrigoEnterCoolerSNAndBTSN", "Please enter the Cooler SN and the BT SN."), null, false);
            return;
        }
        // Exact match on the SerialNumber column, with the BT SN bound as a query argument. If
        // several rows match, only the first row's MAC address is used below.
        List<SqLiteUnassignedDeviceModel> devices = new SqLiteUnassignedDeviceModel().load(this, " SerialNumber = ?", new String[]{btSN});
        if (devices.isEmpty()) {
            Common.showAlertDialog(this, language.get("FrigoBTSNNotAvailable", "This BT SN is not available for association."), null, false);
            return;
        }
        Class<?> associationScreen;
        // Example: Selected_Device 2 opens FactoryJEAAssociation, while 0 or 7 opens
        // FactoryFFMBAssociation.
        switch (Selected_Device) {
            case 1:
                associationScreen = FactoryGBR1Association.class;
                break;
            case 2:
                associationScreen = FactoryJEAAssociation.class;
                break;
            default:
                associationScreen = FactoryFFMBAssociation.class;
                break;
        }
        Intent intent = new Intent(this, associationScreen);
        intent.putExtra("Selected_Device", Selected_Device);
        intent.putExtra("CoolerSN", coolerSN);
        intent.putExtra("BTSN", btSN);
        intent.putExtra("MACADDRESS", devices.get(0).getMacAddress());
        startActivity(intent);
        // Finishing takes this screen off the back stack, so pressing back on the association
        // screen returns to FactorySettings, not here.
        finish();
    }
}
