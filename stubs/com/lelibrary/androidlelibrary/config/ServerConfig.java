// Stand-in for the device library's server list: fetched from the base URL and kept in SPreferences.
package com.lelibrary.androidlelibrary.config;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lelibrary.androidlelibrary.connectivity.HttpTaskSynchronized;
import com.lelibrary.androidlelibrary.model.HttpModel;
import com.lelibrary.androidlelibrary.model.ServerInfoModel;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ServerConfig {

    private static final String TAG = "ServerConfig";
    private static final String PREFS_NAME = "SPreferences";
    private static final String KEY_SERVER_LIST = "ServerList";

    private static String baseUrl = "";

    public interface ServerListCallBack {
        void getServerList(List<ServerInfoModel> model);
    }

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    private static String getBaseUrl() {
        String url = System.getProperty("factory.server.url");
        return TextUtils.isEmpty(url) ? baseUrl : url;
    }

    public static void fetchServerList(Context context, final ServerListCallBack callBack) {
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        final String url = getBaseUrl() + "Controllers/mobileV2/info/servers";
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<ServerInfoModel> list = null;
                HttpModel httpModel = new HttpTaskSynchronized(null).doInBackground(url, new ArrayList<NameValuePair>(), "");
                if (httpModel.getStatusCode() == 200) {
                    try {
                        JSONObject object = new JSONObject(httpModel.getResponse());
                        JSONArray servers = object.optJSONArray("servers");
                        if (object.optBoolean("success") && servers != null) {
                            appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                                    .putString(KEY_SERVER_LIST, servers.toString()).apply();
                            list = parse(servers.toString());
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Server list answer not readable", e);
                    }
                } else {
                    Log.w(TAG, "Server list not fetched, status " + httpModel.getStatusCode());
                }
                final List<ServerInfoModel> result = list != null ? list : getOfflineList(appContext);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callBack != null) {
                            callBack.getServerList(result);
                        }
                    }
                });
            }
        }).start();
    }

    public static List<ServerInfoModel> getOfflineList(Context context) {
        String text = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_SERVER_LIST, "");
        if (TextUtils.isEmpty(text)) {
            return new ArrayList<>();
        }
        try {
            return parse(text);
        } catch (Exception e) {
            Log.e(TAG, "Stored server list not readable", e);
            return new ArrayList<>();
        }
    }

    public static String[] getServerNameList(List<ServerInfoModel> list) {
        String[] names = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            names[i] = list.get(i).getName();
        }
        return names;
    }

    private static List<ServerInfoModel> parse(String json) {
        List<ServerInfoModel> list = new Gson().fromJson(json, new TypeToken<ArrayList<ServerInfoModel>>() {
        }.getType());
        return list != null ? list : new ArrayList<ServerInfoModel>();
    }
}
