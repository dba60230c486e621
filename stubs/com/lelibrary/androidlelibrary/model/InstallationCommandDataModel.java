// Stand-in for the device library's installation command model: simulated tag stand-in, created by the association steps.
package com.lelibrary.androidlelibrary.model;

public class InstallationCommandDataModel {

    public InstallationCommandDataModel() {
    }
}
