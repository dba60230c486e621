/*
 * Finds the login screen's views once in the given root and keeps each in a public final field.
 * These are the user name and password edit texts, the login button, a language row with its
 * current language text, and text views for the app version, gateway hub MAC address, forgot
 * password, backup and server selection.
 */
package com.melretia.factory.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melretia.factory.R;

/**
 * Binding of its layout's views, one field per view id, as the data binding compiler would generate it.
 */
public class ActivityLoginBinding {
    public final LinearLayout changeLanguageLayout;
    public final TextView txtCurrentLanguage;
    public final TextView txtAppVersion;
    public final EditText edtUserName;
    public final EditText edtPassword;
    public final TextView txtGatewayHubMacAddress;
    public final TextView txtForgotPassword;
    public final TextView txtBackupDB;
    public final Button loginBtn;
    public final TextView txtServerSelect;

    /**
     * findViewById returns null for an id not found under root. A field typed differently from its
     * view throws ClassCastException here. The first problem shows only when the field is used,
     * the second as soon as the binding is built.
     */
    public ActivityLoginBinding(View root) {
        changeLanguageLayout = root.findViewById(R.id.changeLanguageLayout);
        txtCurrentLanguage = root.findViewById(R.id.txtCurrentLanguage);
        txtAppVersion = root.findViewById(R.id.txtAppVersion);
        edtUserName = root.findViewById(R.id.edtUserName);
        edtPassword = root.findViewById(R.id.edtPassword);
        txtGatewayHubMacAddress = root.findViewById(R.id.txtGatewayHubMacAddress);
        txtForgotPassword = root.findViewById(R.id.txtForgotPassword);
        txtBackupDB = root.findViewById(R.id.txtBackupDB);
        loginBtn = root.findViewById(R.id.loginBtn);
        txtServerSelect = root.findViewById(R.id.txtServerSelect);
    }
}
