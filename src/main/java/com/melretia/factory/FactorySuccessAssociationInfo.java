/*
 * Loads the days that have rows in SuccessAssociatedDevice, newest first, and then loads each
 * day's rows. Both go to FactoryFailAssociationAdapter, and every group is shown expanded. The
 * failure-info layout is reused here, with its backup button hidden and its column headers
 * relabelled. When there are no rows at all, the screen shows a dialog and goes home once the
 * dialog is dismissed.
 */
package com.melretia.factory;

import android.app.Activity;
import android.content.DialogInterface;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.View;

import com.lelibrary.androidlelibrary.localization.Language;
import com.lelibrary.androidlelibrary.sqlite.SqLiteSuccessAssociatedDeviceModel;
import com.melretia.factory.adapter.FactoryFailAssociationAdapter;
import com.melretia.factory.databinding.ActivityFactoryFailAssociationInfoBinding;
import com.melretia.factory.utils.FactoryUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the associations the server accepted, grouped by day, on the failure info layout.
 */
public class FactorySuccessAssociationInfo extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Language language = Language.getInstance();
        ActivityFactoryFailAssociationInfoBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_factory_fail_association_info);
        setTitle(language.get("FrigoSuccessAssociationInfo", "Success Association Info"));

        binding.btnBackup.setVisibility(View.GONE);
        binding.txtCoolerSN.setText(language.get("FrigoCoolerSN", "Cooler SN"));
        binding.txtBTSN.setText(language.get("FrigoBTSN", "BT SN"));

        SqLiteSuccessAssociatedDeviceModel model = new SqLiteSuccessAssociatedDeviceModel();
        // strftime cuts SuccessDateTime to its calendar day, so rows saved at different times on
        // one day form one group. The upload screen writes that column as yyyy-MM-dd HH:mm:ss.SSS,
        // which SQLite date functions accept.
        List<String> groupContent = model.readFirstColumnList(this, "select strftime('%Y-%m-%d', SuccessDateTime) AS SuccessDateTime from SuccessAssociatedDevice Group By strftime('%Y-%m-%d', SuccessDateTime) ORDER BY strftime('%Y-%m-%d', SuccessDateTime) DESC");
        Map<String, List<HashMap<String, String>>> childContent = new HashMap<>();
        for (String day : groupContent) {
            // One query per day, keyed by the same day string the group shows, so the adapter can
            // find the children by group text. Within a day, the highest Id comes first.
            childContent.put(day, model.getChildDataList(this, "select * from SuccessAssociatedDevice where strftime('%Y-%m-%d', SuccessDateTime) = ? ORDER BY Id DESC", day));
        }

        // An empty table never reaches the adapter. The return skips the list setup, and the
        // dialog's dismiss is what leaves the screen.
        if (groupContent.isEmpty()) {
            FactoryUtils.showCustomSuccessDialog(this, "00CC00", language.get("FrigoSuccessAssociationDataNotAvailable", "There are no Successful Associations"), new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    FactoryUtils.goToHome(FactorySuccessAssociationInfo.this);
                }
            });
            return;
        }
        binding.listviewData.setAdapter(new FactoryFailAssociationAdapter(this, groupContent, childContent));
        // ExpandableListView starts with every group collapsed, so each group is expanded by
        // index.
        for (int i = 0; i < groupContent.size(); i++) {
            binding.listviewData.expandGroup(i);
        }
    }
}
