/*
 * Wraps one SharedPreferences file as a process-wide singleton. init must run before getInstance,
 * which otherwise throws IllegalStateException, and put maps each value to the matching typed
 * editor call before applying the change asynchronously.
 */
package com.zalroza.app.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * 应用的 SharedPreferences：基本类型按原样保存，其余对象保存为 Gson JSON，null 删除该键。
 */
public final class SharedPreferenceUtil {
    private static final String NAME = "fsvpn";
    private static SharedPreferenceUtil instance;

    private final SharedPreferences sharedPreferences;

    private SharedPreferenceUtil(Context context) {
        // The application context is used, so the singleton keeps no reference to an activity.
        sharedPreferences = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Each call replaces the previous instance.
     */
    public static synchronized void init(Context context) {
        instance = new SharedPreferenceUtil(context);
    }

    public static SharedPreferenceUtil getInstance() {
        if (instance == null) {
            throw new IllegalStateException("SharedPreferenceUtil.init() 未调用");
        }
        return instance;
    }

    public SharedPreferences getSharedPreferencesInstance() {
        return sharedPreferences;
    }

    public void put(String key, Object value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Any other type, such as a Double of 1.5 or a List, is stored as its Gson JSON
            // string, so it has to be read back with getString and then parsed.
            editor.putString(key, new Gson().toJson(value));
        }
        editor.apply();
    }
}
