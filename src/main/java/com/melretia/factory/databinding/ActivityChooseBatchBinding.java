/*
 * Finds each view of the batch choice screen once in the given root and keeps it in a public final
 * field. The screen's code then reads the selected client text, the four batch radio buttons and
 * the choose button without looking them up again.
 */
package com.melretia.factory.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melretia.factory.R;

/**
 * Binding of its layout's views, one field per view id, as the data binding compiler would generate it.
 */
public class ActivityChooseBatchBinding {
    public final TextView txtSelectedClient;
    public final Button btnChooseBatch;
    public final RadioButton rb200;
    public final RadioButton rb400;
    public final RadioButton rb600;
    public final RadioButton rb800;
    public final TextView txtChooseBatchSize;

    /**
     * A field is left null when its id is missing from the root's view hierarchy.
     */
    public ActivityChooseBatchBinding(View root) {
        txtSelectedClient = root.findViewById(R.id.txtSelectedClient);
        btnChooseBatch = root.findViewById(R.id.btnChooseBatch);
        rb200 = root.findViewById(R.id.rb200);
        rb400 = root.findViewById(R.id.rb400);
        rb600 = root.findViewById(R.id.rb600);
        rb800 = root.findViewById(R.id.rb800);
        txtChooseBatchSize = root.findViewById(R.id.txtChooseBatchSize);
    }
}
