package com.melretia.factory.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.melretia.factory.R;

/**
 * Binding of its layout's views, one field per view id, as the data binding compiler would generate it.
 */
public class ActivityFactoryFailAssociationInfoBinding {
    public final Button btnBackup;
    public final TextView txtCoolerSN;
    public final TextView txtBTSN;
    public final ExpandableListView listviewData;

    public ActivityFactoryFailAssociationInfoBinding(View root) {
        btnBackup = root.findViewById(R.id.btn_backup);
        txtCoolerSN = root.findViewById(R.id.txtCoolerSN);
        txtBTSN = root.findViewById(R.id.txtBTSN);
        listviewData = root.findViewById(R.id.listviewData);
    }
}
