// Stand-in for the remote logging service's feedback form: a dialog whose text is written to the log.
package com.bugfender.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

public class UserFeedback {

    private static final String TAG = "UserFeedback";

    public static void sendFeedback(Activity activity) {
        final EditText input = new EditText(activity);
        input.setHint("Feedback");
        new AlertDialog.Builder(activity)
                .setTitle("User Feedback")
                .setView(input)
                .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MyBugfender.Log.d(TAG, input.getText().toString());
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
