// Stand-in for the permission helper's entry: a label shown for a permission and its kind.
package com.insigmainc.permissionutil.model;

public class PermissionModel {

    private final String label;
    private final int type;

    public PermissionModel(String label, int type) {
        this.label = label;
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public int getType() {
        return type;
    }
}
