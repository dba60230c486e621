/*
 * Adapts a list of day strings, plus a map from each day to its row maps, for an
 * ExpandableListView. FactorySuccessAssociationInfo builds both from the success table, and the
 * row maps are read by column name. Groups show the day. Children show the CoolerId column and the
 * MAC address turned into a serial by Utils.getMacToSerial. The caller's list and map are kept as
 * given and never changed.
 */
package com.melretia.factory.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.lelibrary.androidlelibrary.config.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One group per day; each child is a stored association of that day, shown as cooler SN and BT SN.
 */
public class FactoryFailAssociationAdapter extends BaseExpandableListAdapter {
    private final Activity activity;
    private final List<String> groups;
    private final Map<String, List<HashMap<String, String>>> children;

    public FactoryFailAssociationAdapter(Activity activity, List<String> groups, Map<String, List<HashMap<String, String>>> children) {
        this.activity = activity;
        this.groups = groups;
        this.children = children;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<HashMap<String, String>> rows = children.get(groups.get(groupPosition));
        // A day with no entry in the map reports zero children instead of failing.
        return rows == null ? 0 : rows.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Unlike getChildrenCount, this expects the day to be in the map. The list only asks for
        // positions below the count, which is zero for a missing day.
        return children.get(groups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are positions within the group, and hasStableIds returns false, so they do not stay
        // valid across data changes.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A view is inflated only when there is none to recycle. Either way, its text is set
            // below.
            convertView = activity.getLayoutInflater().inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(groups.get(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        // Each child is one stored row, keyed by column names such as CoolerId and MacAddress.
        HashMap<String, String> row = children.get(groups.get(groupPosition)).get(childPosition);
        // A missing MacAddress becomes an empty string, so that replace has a string to work on.
        // Colons are then stripped before conversion: "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF"
        // and is passed to Utils.getMacToSerial.
        String macAddress = row.get("MacAddress") == null ? "" : row.get("MacAddress");
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(row.get("CoolerId"));
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(Utils.getMacToSerial(macAddress.replace(":", "")));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows are display only, so taps on them are not reported as selections.
        return false;
    }
}
