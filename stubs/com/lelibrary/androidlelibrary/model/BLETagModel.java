// Stand-in for the device library's tag record model: simulated tag stand-in, the record type of onData.
package com.lelibrary.androidlelibrary.model;

public class BLETagModel {
}
