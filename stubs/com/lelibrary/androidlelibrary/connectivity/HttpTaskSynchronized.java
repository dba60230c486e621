// Stand-in for the device library's HTTP client: a blocking HttpURLConnection POST of form fields or a JSON body.
package com.lelibrary.androidlelibrary.connectivity;

import android.text.TextUtils;
import android.util.Base64;

import com.lelibrary.androidlelibrary.config.HarborCredentials;
import com.lelibrary.androidlelibrary.model.HttpModel;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class HttpTaskSynchronized {

    private final HarborCredentials credentials;
    private int connectionTimeout = 30000;

    public HttpTaskSynchronized(HarborCredentials credentials) {
        this.credentials = credentials;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public HttpModel doInBackground(String url, List<NameValuePair> params, String body) {
        HttpModel httpModel = new HttpModel();
        HttpURLConnection connection = null;
        try {
            byte[] payload;
            String contentType;
            if (!TextUtils.isEmpty(body)) {
                payload = body.getBytes("UTF-8");
                contentType = "application/json; charset=UTF-8";
            } else {
                payload = encodeForm(params).getBytes("UTF-8");
                contentType = "application/x-www-form-urlencoded; charset=UTF-8";
            }

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(connectionTimeout);
            connection.setReadTimeout(connectionTimeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            if (credentials != null) {
                String userPass = credentials.getUserName() + ":" + credentials.getPassword();
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(userPass.getBytes("UTF-8"), Base64.NO_WRAP));
            }
            OutputStream out = connection.getOutputStream();
            try {
                out.write(payload);
            } finally {
                out.close();
            }

            int statusCode = connection.getResponseCode();
            InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            httpModel.setResponse(in == null ? "" : readAll(in));
            httpModel.setStatusCode(statusCode);
        } catch (Exception e) {
            httpModel.setException(e);
            httpModel.setStatusCode(0);
            httpModel.setResponse("");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return httpModel;
    }

    private static String encodeForm(List<NameValuePair> params) throws IOException {
        StringBuilder builder = new StringBuilder();
        if (params != null) {
            for (NameValuePair pair : params) {
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(URLEncoder.encode(pair.getName(), "UTF-8"));
                builder.append('=');
                builder.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
            }
        }
        return builder.toString();
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            return buffer.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
