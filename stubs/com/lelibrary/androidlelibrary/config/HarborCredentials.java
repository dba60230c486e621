// Stand-in for the device library's server credentials: user name, password and server index.
package com.lelibrary.androidlelibrary.config;

public class HarborCredentials {

    private final String userName;
    private final String password;
    private final int prefixIndex;

    public HarborCredentials(String userName, String password, int prefixIndex) {
        this.userName = userName;
        this.password = password;
        this.prefixIndex = prefixIndex;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public int getPrefixIndex() {
        return prefixIndex;
    }
}
