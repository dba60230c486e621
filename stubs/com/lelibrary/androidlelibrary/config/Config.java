// Stand-in for the device library's configuration: the base URL of the chosen server.
package com.lelibrary.androidlelibrary.config;

import android.content.Context;

import com.lelibrary.androidlelibrary.model.ServerInfoModel;

public class Config {

    public static String getBaseURL(Context context, int prefixIndex) {
        for (ServerInfoModel server : ServerConfig.getOfflineList(context)) {
            if (server != null && server.getId() == prefixIndex) {
                return server.getUrl() == null ? "" : server.getUrl();
            }
        }
        return "";
    }
}
