// Stand-in for the permission helper's callback: the permissions to ask for and the outcome.
package com.insigmainc.permissionutil;

import com.insigmainc.permissionutil.model.PermissionModel;

import java.util.Map;

public interface CPCallback {

    Map<String, PermissionModel> getPermissionModelList();

    void isGranted();

    void onStopApp();
}
