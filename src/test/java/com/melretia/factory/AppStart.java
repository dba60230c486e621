/*
 * Opens the Login screen under Robolectric, waits until the server list is stored, then prints the
 * screen title with the factory server's URL, a text outline of the visible views and the names of
 * the offered servers.
 */
package com.melretia.factory;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lelibrary.androidlelibrary.config.ServerConfig;

import org.junit.Test;

/**
 * The README's start command: opens the launcher screen, Login, as a new user sees it and prints it.
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() {
        Login login = open(Login.class, new Intent(app, Login.class));
        waitFor("the server list", () -> !ServerConfig.getOfflineList(app).isEmpty());
        System.out.println("== " + login.getTitle() + " (factory server " + server.url() + ")");
        print(login.getWindow().getDecorView().findViewById(android.R.id.content), "");
        System.out.println("Servers offered: " + String.join(", ", ServerConfig.getServerNameList(ServerConfig.getOfflineList(app))));
    }

    private static void print(View view, String indent) {
        // A hidden view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText and Button are checked before TextView because both extend it; the other order
        // would print them as plain text.
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            System.out.println(indent + "[field] " + field.getHint() + ": " + field.getText());
        } else if (view instanceof Button) {
            System.out.println(indent + "[button] " + ((Button) view).getText());
        } else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Empty text falls back to the hint in parentheses.
            System.out.println(indent + (textView.getText().length() > 0 ? textView.getText() : "(" + textView.getHint() + ")"));
        } else if (view instanceof ViewGroup) {
            // Children keep the parent's indent, so the outline is flat; views of any other kind
            // print nothing.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
