// Stand-in for the device library's command reply model: simulated tag stand-in, the status of one reply from the tag.
package com.lelibrary.androidlelibrary.model;

public class CommandDataModel {

    public int StatusId;
}
