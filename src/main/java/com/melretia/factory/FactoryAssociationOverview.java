/*
 * Builds a per-day summary of association results from the local database and shows it in an
 * expandable list. It first collects every distinct calendar day that appears in either the
 * success table or the fail table. It then runs one count query per day, and the adapter pairs
 * each day with its success and fail totals. All groups are opened at start.
 */
package com.melretia.factory;

import android.app.Activity;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.melretia.factory.adapter.FactoryAssociationOverviewAdapter;
import com.melretia.factory.databinding.ActivityFactoryAssociationOverviewLayoutBinding;
import com.lelibrary.androidlelibrary.sqlite.SqLiteSuccessAssociatedDeviceModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FactoryAssociationOverview extends Activity
{

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ActivityFactoryAssociationOverviewLayoutBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_factory_association_overview_layout);
        setTitle("Association Overview");

        // UNION merges the days from both tables and drops duplicates, so a day with both
        // successes and failures appears once. The 'YYYY-MM-DD' text has a fixed width, so the
        // DESC text sort puts the newest day first.
        List<String> groupContent = new SqLiteSuccessAssociatedDeviceModel().readFirstColumnList(this, "SELECT  strftime('%Y-%m-%d', SuccessDateTime) AS DateTime FROM SuccessAssociatedDevice UNION SELECT strftime('%Y-%m-%d', FailDateTime) AS DateTime FROM FailAssignedDevice ORDER BY DateTime DESC");
        Map<String, HashMap<String, String>> childContent = new HashMap<String, HashMap<String, String>>();

        for (String groupString : groupContent)
        {
                // Each subquery counts rows whose datetime text contains the day string. DISTINCT
                // folds the identical rows, one per sqlite_sequence entry, into a single
                // success/fail pair.
                String childString = "SELECT distinct (SELECT COUNT(*) FROM  SuccessAssociatedDevice where SuccessDateTime like '%" + groupString + "%') AS SuccessCount, (SELECT COUNT(*) FROM  FailAssignedDevice where FailDateTime like '%" + groupString + "%') AS FailCount FROM sqlite_sequence";
                childContent.put(groupString, new SqLiteSuccessAssociatedDeviceModel().getTotalSuccessAndFailCount(this, childString));
        }


        // The adapter gets the list for group order and the map for each day's counts, so every
        // day in groupContent has a matching key.
        FactoryAssociationOverviewAdapter factoryAssociationOverviewAdapter = new FactoryAssociationOverviewAdapter(this, groupContent, childContent);
        binding.factoryAssociationOverViewList.setAdapter(factoryAssociationOverviewAdapter);

        // Group indexes follow groupContent order, and expanding each one shows the counts without
        // a tap.
        for (int i = 0; i < groupContent.size(); i++)
        {
            binding.factoryAssociationOverViewList.expandGroup(i);
        }
    }
}
