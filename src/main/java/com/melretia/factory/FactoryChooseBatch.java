/*
 * Lets the user pick a batch size for the client passed in the launching intent, downloads that
 * many pool entries from the server, and replaces the local PoolData table with them. onCreate
 * reads clientId, and a button click sets poolSize before starting a background task. That task
 * reads both fields off the UI thread and sends them as request parameters. Its result returns to
 * the UI thread, where the JSON rows are written in one transaction and FactorySettings is opened.
 * The downloadPoolData field holds the running task, and onDestroy cancels it so no result is
 * saved after the screen is gone.
 */
package com.melretia.factory;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.databinding.DataBindingUtil;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.bugfender.sdk.MyBugfender;
import com.melretia.factory.databinding.ActivityChooseBatchBinding;
import com.melretia.factory.utils.FactoryUtils;
import com.lelibrary.androidlelibrary.config.Config;
import com.lelibrary.androidlelibrary.config.SPreferences;
import com.lelibrary.androidlelibrary.config.Utils;
import com.lelibrary.androidlelibrary.connectivity.HttpTaskSynchronized;
import com.lelibrary.androidlelibrary.localization.Language;
import com.lelibrary.androidlelibrary.model.HttpModel;
import com.lelibrary.androidlelibrary.sqlite.SQLiteHelper;
import com.lelibrary.androidlelibrary.sqlite.SqLitePoolDataModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The lint warning is suppressed because the client label is built by concatenating a translated
 * prefix with the client name.
 */
@SuppressLint("SetTextI18n")
public class FactoryChooseBatch extends Activity
{
    private final static String TAG = "FactoryChooseBatch";
    private Language language = null;
    private ProgressDialog progressDialog = null;
    /**
     * Stays 0 until a batch button is chosen, and is sent to the server as deviceCount.
     */
    private int poolSize = 0;
    /**
     * Sent as clientId in the request and stored as the factory client id once a non-empty batch
     * is saved.
     */
    private int clientId = 0;
    private ActivityChooseBatchBinding binding;
    /**
     * Non-null only while a download task exists.
     */
    private DownloadPoolData downloadPoolData = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_choose_batch);
        language = Language.getInstance();

        setTexts();

        try
        {
            // getIntExtra falls back to 0 when the extra is absent. A missing name extra is
            // concatenated as the text "null".
            clientId = getIntent().getIntExtra("key_client_id", 0);
            String client_name= getIntent().getStringExtra("key_client_name");
            binding.txtSelectedClient.setText(language.get("FrigoSelectedClient","Client") + ": " + client_name);
        }
        catch (Exception e)
        {
            MyBugfender.Log.e(TAG, e);
        }


        binding.btnChooseBatch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The four radio buttons map to 200, 400, 600 or 800 devices. With none checked
                // the click returns and no request is made.
                if (binding.rb200.isChecked())
                {
                    poolSize = 200;
                }
                else if (binding.rb400.isChecked())
                {
                    poolSize = 400;
                }
                else if (binding.rb600.isChecked())
                {
                    poolSize = 600;
                }
                else if (binding.rb800.isChecked())
                {
                    poolSize = 800;
                }
                else
                {
                    return;
                }
                getDataFromPool();
            }
        });
    }

    private void setTexts()
    {
        binding.txtChooseBatchSize.setText(language.get("FrigoChooseBatchSize","Choose Batch Size"));
        binding.btnChooseBatch.setText(language.get("FrigoChooseBatch","Choose Batch"));
    }

    /**
     * Suppresses the lint note on the HONEYCOMB version check below.
     */
    @SuppressLint("ObsoleteSdkInt")
    private void getDataFromPool()
    {
        if (Utils.isNetworkAvailable(this))
        {
            // downloadPoolData is cleared when the download ends and in onDestroy, so a click
            // while one download runs starts no other.
            if (downloadPoolData == null)
            {
                downloadPoolData = new DownloadPoolData();
                // From API 11, executeOnExecutor with THREAD_POOL_EXECUTOR runs this task
                // alongside other AsyncTasks instead of queuing it on the serial default. The
                // string argument is not read by doInBackground.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                {
                    downloadPoolData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "PoolDataDownload");
                }
                else
                {
                    downloadPoolData.execute("PoolDataDownload");
                }
            }
        }
        else
        {
            // When offline, no task is created and downloadPoolData stays null.
            Common.showAlertDialog(this, language.get("CheckInternet", "Please check your internet connection and try again."), null, false);
        }
    }

    /**
     * The inner class keeps a reference to the activity, which is why the leak warning is
     * suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    private class DownloadPoolData extends AsyncTask<String, Integer, HttpModel>
    {
        @Override
        protected void onPreExecute()
        {
            showProgressDialog();
        }

        @Override
        protected HttpModel doInBackground(String... params)
        {
            // Runs on a worker thread. It reads clientId and poolSize as they were set on the UI
            // thread before execute.
            return getRequestDataFromPool();
        }

        @Override
        protected void onPostExecute(HttpModel mHttpModel)
        {
            // onPostExecute runs on the UI thread and is skipped when the task was cancelled in
            // onDestroy.
            super.onPostExecute(mHttpModel);
            dismissProgressDialog();
            // The field is cleared before saving, so a later click can start a new download even
            // if saving opens a dialog.
            downloadPoolData = null;
            savePoolDataInDatabase(mHttpModel);
        }
    }

    /**
     * Any exception while building or sending the request yields null, and savePoolDataInDatabase
     * then does nothing.
     */
    private HttpModel getRequestDataFromPool()
    {
        try
        {
            HttpTaskSynchronized httpTaskSynchronized = new HttpTaskSynchronized(Common.harborCredentials);
            // 120000 ms, so the call waits up to two minutes for a connection.
            httpTaskSynchronized.setConnectionTimeout(120000);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("bdToken", SPreferences.getBdToken(this)));
            nameValuePairs.add(new BasicNameValuePair("clientId", String.valueOf(clientId)));
            nameValuePairs.add(new BasicNameValuePair("deviceCount", String.valueOf(poolSize)));
            // The endpoint sits under the base URL selected by the stored prefix index.
            String service = Config.getBaseURL(this, SPreferences.getPrefix_Index(this)) + "Controllers/mobileV2/info/pool";
            return httpTaskSynchronized.doInBackground(service, nameValuePairs, "");
        }
        catch (Exception e)
        {
            MyBugfender.Log.e(TAG, e);
        }
        return null;
    }

    /**
     * Handles the response by outcome. A 200 with both "success" and "devices" keys is saved. A
     * 401 shows the credentials alert, and any other status shows the connectivity alert. A null
     * model, an empty body or a missing key shows nothing. A body that is not valid JSON is only
     * printed.
     */
    private void savePoolDataInDatabase(HttpModel mHttpModel)
    {
        if (mHttpModel != null)
        {
            try
            {

                if (mHttpModel.getStatusCode() == 200)
                {
                    if (!TextUtils.isEmpty(mHttpModel.getResponse()))
                    {
                        JSONObject jsonObject = new JSONObject(mHttpModel.getResponse());
                        // Only the presence of "success" is tested, not its value.
                        if (jsonObject.has("success") && jsonObject.has("devices"))
                        {
                            if (!jsonObject.isNull("devices"))
                            {
                                SQLiteDatabase sqLiteDatabase = SQLiteHelper.getWritableDatabaseInstance(this);

                                try
                                {
                                    // Old pool rows are deleted first, so the table holds only the
                                    // latest batch. This happens even when the new list turns out
                                    // empty. The delete and the inserts share one transaction.
                                    sqLiteDatabase.beginTransaction();
                                    new SqLitePoolDataModel().delete(this);

                                    // optJSONArray returns null when "devices" is not an array.
                                    // The length() call then throws, the catch below logs it, and
                                    // the transaction ends without being marked successful.
                                    JSONArray jsonArray = jsonObject.optJSONArray("devices");


                                    if (jsonArray.length() > 0)
                                    {
                                        // If an insert throws, setTransactionSuccessful is
                                        // skipped and endTransaction rolls back the inserts and
                                        // the delete.
                                        SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement("INSERT OR REPLACE into PoolData (BatchId,ClientBeaconId,IBeaconMajor,IBeaconMinor,IBeaconUUID,EddystoneUID,EddystoneNameSpace,IsUsed) values (?, ?, ?, ?, ?, ?, ?, ?);");

                                        for (int i = 0; i < jsonArray.length(); i++)
                                        {
                                            // Element 0 is passed over, so an array of 5 elements
                                            // writes 4 rows. Every other element must itself be an
                                            // array, or getJSONArray throws and the whole batch is
                                            // rolled back.
                                            if (i != 0)
                                            {
                                                JSONArray jsonArrayChild = jsonArray.getJSONArray(i);

                                                SqLitePoolDataModel sqLitePoolDataModel = new SqLitePoolDataModel();
                                                // Fields are read by position: 0 batch id, 1 client
                                                // beacon id, 3 major, 4 minor, 5 UUID, 6 Eddystone
                                                // UID and 7 namespace. A missing position defaults
                                                // to 0 or "".
                                                sqLitePoolDataModel.setBatchId(jsonArrayChild.optInt(0, 0));
                                                sqLitePoolDataModel.setClientBeaconId(jsonArrayChild.optInt(1, 0));
                                                sqLitePoolDataModel.setIbeaconMajor(jsonArrayChild.optInt(3, 0));
                                                sqLitePoolDataModel.setIbeaconMinor(jsonArrayChild.optInt(4, 0));
                                                sqLitePoolDataModel.setIbeaconUUID(jsonArrayChild.optString(5, ""));
                                                sqLitePoolDataModel.setEddystoneUID(jsonArrayChild.optString(6, ""));
                                                sqLitePoolDataModel.setEddystoneNameSpace(jsonArrayChild.optString(7, ""));
                                                // Every freshly downloaded entry starts as unused.
                                                sqLitePoolDataModel.setIsUsed(0);


                                                sqLitePoolDataModel.saveStatement(sqLiteStatement);
                                            }

                                        }
                                        sqLiteStatement.close();

                                        // The client id is stored only after every row was
                                        // written, and before the commit.
                                        SPreferences.setFactoryClientId(this, clientId);
                                        sqLiteDatabase.setTransactionSuccessful();
                                        // Calls the no-argument helper below, not
                                        // Activity.startActivity(Intent).
                                        startActivity();
                                    }
                                    else
                                    {
                                        // Marking success here keeps the delete, so the table
                                        // stays empty. No client id is stored and no screen is
                                        // opened.
                                        sqLiteDatabase.setTransactionSuccessful();
                                        FactoryUtils.showPoolUsedDialog(this,language.get("FrigoNoDataAvailableForRequestedConfigPool","No data available for requested config pool."));
                                    }
                                }
                                catch (Exception e)
                                {
                                    MyBugfender.Log.e(TAG, e);
                                }
                                finally
                                {
                                    // Commits if setTransactionSuccessful was reached and rolls
                                    // back otherwise, on both the normal and the exception path.
                                    sqLiteDatabase.endTransaction();
                                }
                            }
                            else
                            {
                                // Reached when "devices" is present but JSON null. The old pool
                                // rows are left untouched.
                                Log.e(TAG, "savePoolDataInDatabase: data blank");
                            }
                        }
                    }
                }
                else if (mHttpModel.getStatusCode() == 401)
                {
                    Common.showAlertDialog(this, language.get("CorrectUserNamePassword", "Username and password does not exist"), null, false);
                }
                else
                {
                    Common.showAlertDialog(this, language.get("ServerConnectivityIssue", "Cannot connect to server, please try again."), null, false);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }


    /**
     * Overloads startActivity with no arguments. runOnUiThread runs the Runnable at once when
     * already on the UI thread, as it is when called from onPostExecute.
     */
    private void startActivity()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(FactoryChooseBatch.this, FactorySettings.class));
            }
        });
    }

    private void showProgressDialog()
    {
        // A new dialog is built for each download. It cannot be cancelled by back or by an outside
        // touch, so it stays until onPostExecute dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(language.get("FrigoDownloadingBatch","Downloading data from pool..."));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.show();
    }

    private void dismissProgressDialog()
    {
        // The null check covers a dismiss before any dialog was shown.
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        // The shared menu resource is trimmed so only user feedback and logout stay visible here.
        menu.findItem(R.id.action_home).setVisible(false);
        menu.findItem(R.id.action_upload_association_data).setVisible(false);
        menu.findItem(R.id.action_success_association_info).setVisible(false);
        menu.findItem(R.id.action_failure_association_info).setVisible(false);

        menu.findItem(R.id.action_user_feedback).setTitle(language.get("FrigoMenuUserFeedback", "User Feedback"));
        menu.findItem(R.id.action_logout).setTitle(language.get("FrigoMenuLogout", "Logout"));
        menu.findItem(R.id.action_association_overview).setVisible(false);

        MenuItem itemDbBackup = menu.findItem(R.id.action_db_backup);
        // findItem returns null when the item is absent from the inflated menu, so this item is
        // checked before it is hidden.
        if (itemDbBackup != null)
        {
            itemDbBackup.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.frigoglass_general, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Only logout and database backup are handled here, and every item still goes on to the
        // superclass.
        switch (id)
        {
            case R.id.action_logout:
                FactoryUtils.Logout(this, true);
                break;
            case R.id.action_db_backup:
                Utils.copyDBToLocal(this);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // Opens the bottler screen without calling finish(), so this activity remains in the back
        // stack.
        startActivity(new Intent(this, FactoryChooseBottler.class));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // cancel(true) interrupts the worker thread and stops onPostExecute from running, so a
        // late response neither saves rows nor opens the next screen.
        if (downloadPoolData != null && downloadPoolData.getStatus() == AsyncTask.Status.RUNNING)
        {
            downloadPoolData.cancel(true);
        }
        downloadPoolData = null;
    }
}
