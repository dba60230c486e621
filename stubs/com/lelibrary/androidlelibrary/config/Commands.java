// Stand-in for the device library's tag command set: simulated tag stand-in, the commands the association screens send.
package com.lelibrary.androidlelibrary.config;

public enum Commands {
    SET_REAL_TIME_CLOCK,
    SET_INTERVAL,
    SET_ADVERTISING_PERIOD,
    SET_GLOBAL_TX_POWER,
    SET_EDDYSTONE,
    SET_ASSOSIATION_PARAMETERS,
    SET_DEEP_SLEEP,
    WRITE_BATTERY_MODE_TIMEOUT
}
