// Stand-in for the device library's default tag password.
package com.lelibrary.androidlelibrary.config;

public enum DefaultPassword {
    PWD_DEFAULT("123456");

    private final String password;

    DefaultPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }
}
