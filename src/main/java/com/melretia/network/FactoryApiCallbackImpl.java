package com.melretia.network;

import android.content.Context;

import com.bugfender.sdk.MyBugfender;
import com.lelibrary.androidlelibrary.connectivity.HttpTaskSynchronized;
import com.lelibrary.androidlelibrary.model.HttpModel;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The factory server's calls made by the background sync. Each one posts its parameters as form
 * fields and returns the server's answer.
 */
public class FactoryApiCallbackImpl {
    private static final String TAG = "FactoryApiCallbackImpl";
    private static final int TIMEOUT = 120000;

    /**
     * The calls take their base URL each time, so nothing of the arguments is kept.
     */
    public FactoryApiCallbackImpl(String baseUrl, Context context) {
    }

    public HttpModel callLogin(String baseUrl, Map<String, String> params) {
        return post(baseUrl + "Controllers/mobileV2/login", params);
    }

    public HttpModel callUnassignedDeviceDownload(String baseUrl, Map<String, String> params) {
        return post(baseUrl + "Controllers/mobileV2/info/unassignedDevices", params);
    }

    public HttpModel callWhiteListDeviceDownload(String baseUrl, Map<String, String> params) {
        return post(baseUrl + "Controllers/mobileV2/info/whitelist", params);
    }

    /**
     * The request values go into the URL as the sync gives them (it encodes the user name itself).
     */
    public HttpModel callSmartDeviceType(String baseUrl, Map<String, String> request, Map<String, String> params) {
        StringBuilder url = new StringBuilder(baseUrl + "Controllers/mobileV2/smartDeviceType/list");
        String separator = "?";
        for (Map.Entry<String, String> entry : request.entrySet()) {
            url.append(separator).append(entry.getKey()).append('=').append(entry.getValue());
            separator = "&";
        }
        return post(url.toString(), params);
    }

    public HttpModel callAddAssociationV5(String baseUrl, Map<String, String> params) {
        return post(baseUrl + "Controllers/mobilev2/association/addV5", params);
    }

    private HttpModel post(String url, Map<String, String> params) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        MyBugfender.Log.d(TAG, "POST " + url);
        HttpTaskSynchronized httpTaskSynchronized = new HttpTaskSynchronized(null);
        httpTaskSynchronized.setConnectionTimeout(TIMEOUT);
        return httpTaskSynchronized.doInBackground(url, nameValuePairs, "");
    }
}
