/*
 * Lists failed associations grouped by day and exports them all to a CSV file. onCreate fetches
 * each distinct failure day, then that day's records, and passes both the day list and a sorted
 * copy of the map to the adapter. When there are no days, a dialog is shown and its dismissal
 * returns home. The backup button loads every failed record newest-id first and saveCSV writes one
 * header and one line per record.
 */
package com.melretia.factory;

import android.app.Activity;
import android.content.DialogInterface;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.melretia.factory.adapter.FactoryFailAssociationAdapter;
import com.melretia.factory.databinding.ActivityFactoryFailAssociationInfoBinding;
import com.melretia.factory.utils.FactoryUtils;
import com.lelibrary.androidlelibrary.config.Utils;
import com.lelibrary.androidlelibrary.localization.Language;
import com.lelibrary.androidlelibrary.sqlite.SqLiteFailAssignedDeviceModel;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FactoryFailAssociationInfo extends Activity implements View.OnClickListener
{
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);


        Language language = Language.getInstance();

        ActivityFactoryFailAssociationInfoBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_factory_fail_association_info);
        setTitle(language.get("FrigoFailureAssociationInfo","Failure Association Info"));

        binding.btnBackup.setOnClickListener(this);
        binding.txtCoolerSN.setText(language.get("FrigoCoolerSN","Cooler SN"));
        binding.txtBTSN.setText(language.get("FrigoBTSN","BT SN"));

        // GROUP BY on the day string yields one entry per day, ordered newest first.
        List<String> groupContent = new SqLiteFailAssignedDeviceModel().readFirstColumnList(this, "select strftime('%Y-%m-%d', FailDateTime) AS FailDateTime from FailAssignedDevice Group By strftime('%Y-%m-%d', FailDateTime) ORDER BY strftime('%Y-%m-%d', FailDateTime) DESC");
        Map childContent = new HashMap<>();

        for (String groupString : groupContent)
        {
            // LIKE with the day text between wildcards matches every record whose FailDateTime
            // contains that day.
            String childString = "select * from FailAssignedDevice where FailDateTime like '%" + groupString + "%'";
            childContent.put(groupString, new SqLiteFailAssignedDeviceModel().getChildDataList(this, childString));
        }

        // The TreeMap orders the keys ascending by day text, while groupContent stays descending.
        // The adapter receives both.
        Map treeMap = new TreeMap<>(childContent);

        // Every day gets a key even if its list is empty, so the size is 0 only when no failure
        // day was found.
        if (treeMap.size() > 0)
        {
            FactoryFailAssociationAdapter factoryFailAssociationAdapter = new FactoryFailAssociationAdapter(this, groupContent, treeMap);
            binding.listviewData.setAdapter(factoryFailAssociationAdapter);
        }
        else
        {
            // The dialog is shown with colour "00CC00", and closing it in any way leads to the
            // home screen.
            FactoryUtils.showCustomSuccessDialog(this, "00CC00", language.get("FrigoFailureAssociationDataNotAvailable","There are no Failed Associations"), new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    FactoryUtils.goToHome(FactoryFailAssociationInfo.this);
                }
            });
        }

        // With no days the loop runs zero times.
        for (int i = 0; i < groupContent.size(); i++)
        {
            binding.listviewData.expandGroup(i);
        }

    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_backup:
                List<SqLiteFailAssignedDeviceModel> childList = new SqLiteFailAssignedDeviceModel().listOrderBy(getApplicationContext(), 0,"Id DESC");

                // When the query returns null, no file is written and no message is shown.
                if (childList != null)
                {
                    saveCSV(childList);
                }
                break;
        }
    }

    public void saveCSV(List<SqLiteFailAssignedDeviceModel> sqLiteFailAssignedDeviceModel)
    {
        try
        {
            // mkdir creates only the last folder, under the external storage root.
            String csv = Environment.getExternalStorageDirectory().toString() + "/SmartCooler/";

            File csvfileLoc = new File(csv);

            if (!csvfileLoc.exists())
            {
                csvfileLoc.mkdir();
            }

            // The file name is fixed, and FileWriter opens it without append, so each export
            // replaces the previous content.
            File datafile = new File(csv, "TEST1.csv");

            if (!datafile.exists())
            {
                datafile.createNewFile();
            }


            if (datafile.exists())
            {
                // Values are separated by commas, and CSVWriter quotes each one.
                CSVWriter writer = new CSVWriter(new FileWriter(datafile), ',');


                String headerRow[] = {"Cooler SN", "BT SN", "BT MacAddress", "Associated On", "Failure DateTime", "Reason"};
                writer.writeNext(headerRow);

                for (int i = 0; i < sqLiteFailAssignedDeviceModel.size(); i++)
                {
                    String coolerSerialNumber = "";
                    String serialNumber = "";
                    String macAddress = "";
                    String assignedOn = "";
                    String failDateTime = "";
                    String faliureReason = "";
                    SqLiteFailAssignedDeviceModel childData = sqLiteFailAssignedDeviceModel.get(i);

                    // TextUtils.isEmpty is true for null as well, so a missing value becomes an
                    // empty cell rather than the text "null".
                    if (TextUtils.isEmpty(childData.getCoolerId()))
                    {
                        coolerSerialNumber = coolerSerialNumber + "";
                    }
                    else
                    {
                        coolerSerialNumber = coolerSerialNumber + childData.getCoolerId();
                    }

                    // The serial is derived from the MAC with colons removed, and a null MAC is
                    // passed as "".
                    serialNumber = serialNumber + Utils.getMacToSerial(childData.getMacAddress() == null ? "" : childData.getMacAddress().replace(":", ""));
                    if (TextUtils.isEmpty(childData.getMacAddress()))
                    {
                        macAddress = macAddress + "";
                    }
                    else
                    {
                        macAddress = macAddress + childData.getMacAddress();
                    }
                    if (TextUtils.isEmpty(childData.getAssociatedOn()))
                    {
                        assignedOn = assignedOn + "";
                    }
                    else
                    {
                        assignedOn = assignedOn + childData.getAssociatedOn();
                    }
                    if (TextUtils.isEmpty(childData.getFailDateTime()))
                    {
                        failDateTime = failDateTime + "";
                    }
                    else
                    {
                        failDateTime = failDateTime + childData.getFailDateTime();
                    }
                    if (TextUtils.isEmpty(childData.getResponse()))
                    {
                        faliureReason = faliureReason + "";
                    }
                    else
                    {
                        faliureReason = faliureReason + childData.getResponse();
                    }

                    String row[] = {coolerSerialNumber, serialNumber, macAddress, assignedOn, failDateTime, faliureReason};

                    writer.writeNext(row);
                }

                // Closing the writer flushes the buffered rows to the file.
                writer.close();

                Common.showAlertDialog(FactoryFailAssociationInfo.this, "CSV Generated", null, true);

            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Appending "" makes a null exception message display as "null".
            Common.showAlertDialog(FactoryFailAssociationInfo.this, e.getMessage() + "", null, true);
        }

    }

}
