/*
 * Checks that Login opens with its English texts, a visible login button, the version label and
 * the forgot password link.
 */
package com.melretia.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

public class LoginScreenTest extends AppTestBase {

    @Test
    public void loginOpensWithItsViewsFilled() {
        Login login = open(Login.class, new Intent(app, Login.class));

        assertEquals("Username", ((android.widget.EditText) login.findViewById(R.id.edtUserName)).getHint().toString());
        assertEquals("Password", ((android.widget.EditText) login.findViewById(R.id.edtPassword)).getHint().toString());
        assertEquals("Login", text(login, R.id.loginBtn));
        // No permission is denied in this test, so the button is visible as soon as the screen
        // opens.
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginBtn).getVisibility());
        assertEquals("Version : 1.0", text(login, R.id.txtAppVersion));
        assertEquals("English", text(login, R.id.txtCurrentLanguage));
        // Only checks that the link contains the phrase, not its exact text.
        assertTrue(text(login, R.id.txtForgotPassword).contains("Forgot Password"));
    }
}
