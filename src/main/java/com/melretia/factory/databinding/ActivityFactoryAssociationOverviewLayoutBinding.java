package com.melretia.factory.databinding;

import android.view.View;
import android.widget.ExpandableListView;

import com.melretia.factory.R;

/**
 * Binding of its layout's views, one field per view id, as the data binding compiler would generate it.
 */
public class ActivityFactoryAssociationOverviewLayoutBinding {
    public final ExpandableListView factoryAssociationOverViewList;

    public ActivityFactoryAssociationOverviewLayoutBinding(View root) {
        factoryAssociationOverViewList = root.findViewById(R.id.factoryAssociationOverViewList);
    }
}
