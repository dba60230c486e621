// Stand-in for the device library's localization download: fetches the translations from the server.
package com.lelibrary.androidlelibrary.localization.webservice;

import android.content.Context;
import android.util.Log;

import com.lelibrary.androidlelibrary.config.Config;
import com.lelibrary.androidlelibrary.config.SPreferences;
import com.lelibrary.androidlelibrary.connectivity.HttpTaskSynchronized;
import com.lelibrary.androidlelibrary.localization.Language;
import com.lelibrary.androidlelibrary.model.HttpModel;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class LanguageUtils {

    private static final String TAG = "LanguageUtils";

    private static LanguageUtils instance;

    private LanguageUtils() {
    }

    public static synchronized LanguageUtils getInstance() {
        if (instance == null) {
            instance = new LanguageUtils();
        }
        return instance;
    }

    public void getLocalizationFile() {
        Context context = SPreferences.appContext;
        if (context == null) {
            Log.w(TAG, "No context yet, localization not fetched");
            return;
        }
        String url = Config.getBaseURL(context, SPreferences.getPrefix_Index(context)) + "Controllers/mobileV2/info/localization";
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("bdToken", SPreferences.getBdToken(context)));
        HttpModel httpModel = new HttpTaskSynchronized(null).doInBackground(url, params, "");
        if (httpModel.getStatusCode() != 200) {
            Log.w(TAG, "Localization not fetched, status " + httpModel.getStatusCode());
            return;
        }
        try {
            JSONObject object = new JSONObject(httpModel.getResponse());
            JSONObject languages = object.optJSONObject("languages");
            if (object.optBoolean("success") && languages != null) {
                Language.getInstance().setTranslations(context, languages);
            } else {
                Log.w(TAG, "Localization answer without languages: " + httpModel.getResponse());
            }
        } catch (Exception e) {
            Log.e(TAG, "Localization answer not readable", e);
        }
    }
}
