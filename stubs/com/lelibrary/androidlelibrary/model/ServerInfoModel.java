// Stand-in for the device library's server entry: id, name and base URL of a server.
package com.lelibrary.androidlelibrary.model;

public class ServerInfoModel {

    private int id;
    private String name;
    private String url;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
