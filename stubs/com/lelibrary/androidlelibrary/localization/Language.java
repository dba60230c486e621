// Stand-in for the device library's localization: texts per language kept in SharedPreferences "Language".
package com.lelibrary.androidlelibrary.localization;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.lelibrary.androidlelibrary.config.SPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Language {

    private static final String TAG = "Language";
    private static final String PREFS_NAME = "Language";
    private static final String KEY_TRANSLATIONS = "Translations";
    private static final String KEY_CURRENT = "Current";
    private static final String DEFAULT_LANGUAGE = "English";

    private static Language instance;

    private String cachedText;
    private JSONObject cachedTranslations;

    private Language() {
    }

    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language();
        }
        return instance;
    }

    private static SharedPreferences getPrefs() {
        Context context = SPreferences.appContext;
        return context == null ? null : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private synchronized JSONObject getTranslations() {
        SharedPreferences prefs = getPrefs();
        String text = prefs == null ? "" : prefs.getString(KEY_TRANSLATIONS, "");
        if (TextUtils.isEmpty(text)) {
            return new JSONObject();
        }
        if (!text.equals(cachedText)) {
            try {
                cachedTranslations = new JSONObject(text);
            } catch (JSONException e) {
                Log.e(TAG, "Stored translations not readable", e);
                cachedTranslations = new JSONObject();
            }
            cachedText = text;
        }
        return cachedTranslations;
    }

    public String get(String key, String defaultValue) {
        JSONObject texts = getTranslations().optJSONObject(getCurrentLanguageName());
        if (texts == null) {
            return defaultValue;
        }
        String value = texts.optString(key, "");
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    public String getCurrentLanguageName() {
        SharedPreferences prefs = getPrefs();
        return prefs == null ? DEFAULT_LANGUAGE : prefs.getString(KEY_CURRENT, DEFAULT_LANGUAGE);
    }

    public void setCurrentLanguageName(Context context, String name) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_CURRENT, name).apply();
    }

    public String[] getLanguageNameList() {
        List<String> names = new ArrayList<>();
        Iterator<String> keys = getTranslations().keys();
        while (keys.hasNext()) {
            names.add(keys.next());
        }
        if (names.isEmpty()) {
            names.add(DEFAULT_LANGUAGE);
        }
        return names.toArray(new String[0]);
    }

    public void setTranslations(Context context, JSONObject translations) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_TRANSLATIONS, translations.toString()).apply();
    }
}
