/*
 * Checks that the typed user name is not blank, then posts it as the userName form field on a
 * worker thread. The request goes to the forgotPassword endpoint of the server picked by index.
 * The index comes from the launching screen as extra_Server_Index and is read once, in onCreate.
 * An alert shows the result: the server's message field on a 200 answer, and a connectivity
 * message otherwise.
 */
package com.melretia.factory;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.bugfender.sdk.MyBugfender;
import com.lelibrary.androidlelibrary.config.Config;
import com.lelibrary.androidlelibrary.connectivity.HttpTaskSynchronized;
import com.lelibrary.androidlelibrary.localization.Language;
import com.lelibrary.androidlelibrary.model.HttpModel;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the user name to the server chosen on Login, which answers with what it did about the
 * password.
 */
public class ForgotPassword extends Activity implements View.OnClickListener {
    private static final String TAG = "ForgotPassword";
    /**
     * Passed to Config.getBaseURL when the request is built; it is 0 when the extra is missing.
     */
    private int serverIndex = 0;
    private EditText edtUserName = null;
    private Language language = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        language = Language.getInstance();
        setContentView(R.layout.activity_forgot_password);
        setTitle(language.get("ForgotPassword", "Forgot Password"));

        serverIndex = getIntent().getIntExtra("extra_Server_Index", 0);
        edtUserName = findViewById(R.id.edtUserName);
        edtUserName.setHint(language.get("UserNameHint", "Username"));
        Button btnSubmit = findViewById(R.id.btnSubmit);
        btnSubmit.setText(language.get("Submit", "Submit"));
        btnSubmit.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Trimmed first, so a name made only of spaces counts as empty and no request is sent.
        String userName = edtUserName.getText().toString().trim();
        if (TextUtils.isEmpty(userName)) {
            Common.showAlertDialog(this, language.get("EnterUserName", "Please enter the username."), null, false);
            return;
        }
        // The trimmed name is the task's only parameter, read as params[0] on the worker thread.
        new RequestPassword().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userName);
    }

    @SuppressLint("StaticFieldLeak")
    private class RequestPassword extends AsyncTask<String, Integer, HttpModel> {
        @Override
        protected HttpModel doInBackground(String... params) {
            // doInBackground is called directly here, so the request runs on this task's worker
            // thread and returns its HttpModel synchronously.
            HttpTaskSynchronized httpTaskSynchronized = new HttpTaskSynchronized(null);
            httpTaskSynchronized.setConnectionTimeout(120000);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("userName", params[0]));
            // Example: server index 0 gives Config.getBaseURL(this, 0) followed by
            // Controllers/mobileV2/user/forgotPassword.
            String service = Config.getBaseURL(ForgotPassword.this, serverIndex) + "Controllers/mobileV2/user/forgotPassword";
            return httpTaskSynchronized.doInBackground(service, nameValuePairs, "");
        }

        @Override
        protected void onPostExecute(HttpModel httpModel) {
            // This default is kept for any non-200 status, for a body that is not JSON, and for
            // JSON without a message field, since optString falls back to it.
            String message = language.get("ServerConnectivityIssue", "Cannot connect to server, please try again.");
            if (httpModel.getStatusCode() == 200) {
                try {
                    message = new JSONObject(httpModel.getResponse()).optString("message", message);
                } catch (Exception e) {
                    MyBugfender.Log.e(TAG, e);
                }
            }
            // Shown through showAlertDialog, so no dialog appears if the screen is finishing when
            // the answer arrives.
            Common.showAlertDialog(ForgotPassword.this, message, null, false);
        }
    }
}
