/*
 * Wraps one private SharedPreferences file behind a process-wide singleton, offering typed get and
 * put calls plus storage of a list of string maps as a JSON array string. getInstance must be
 * called first; it keeps the application context, so the cache outlives any activity that asked
 * for it. Every write opens an editor and calls apply, which updates memory at once and persists
 * to disk in the background. getMapList reverses putMapList by parsing the stored array back into
 * maps.
 */
package com.telmebex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrefsCache {

    private static final String PREFS_NAME = "yzbsdk.cache";

    public static final String KEY_UUID = "uuid";

    public static final String KEY_CAMERA_REAR_WIDTH = "camera_rear_width";
    public static final String KEY_CAMERA_REAR_HEIGHT = "camera_rear_height";
    public static final String KEY_CAMERA_FRONT_WIDTH = "camera_front_width";
    public static final String KEY_CAMERA_FRONT_HEIGHT = "camera_front_height";
    public static final String KEY_CAMERA_REAR_RESOLUTION = "camera_rear_resolution";
    public static final String KEY_CAMERA_FRONT_RESOLUTION = "camera_front_resolution";

    /**
     * Bound once in the constructor to the application context's preferences file and never
     * replaced.
     */
    private SharedPreferences prefs;
    private static PrefsCache instance;

    private PrefsCache(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The first call creates the instance from the given context; later calls return that instance
     * and ignore their context argument.
     */
    public static PrefsCache getInstance(Context context) {
        if (instance == null) {
            instance = new PrefsCache(context.getApplicationContext());
            return instance;
        }

        return instance;
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        // apply does not wait for the disk write, so a read right after it sees the new value, but
        // a process killed immediately afterwards may lose it.
        editor.apply();
    }

    /**
     * Returns an empty string, not null, when the key is missing.
     */
    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Stores each map as one JSON object in an array, so [{a=1},{b=2}] is saved under key as the
     * string [{"a":"1"},{"b":"2"}]; org.json's put drops a key whose value is null, so null values
     * do not survive the round trip.
     */
    public void putMapList(String key, List<Map<String, String>> mapList) {
        SharedPreferences.Editor editor = prefs.edit();
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < mapList.size(); i++) {
            Map<String, String> map = mapList.get(i);
            Set<Map.Entry<String, String>> set = map.entrySet();
            Iterator<Map.Entry<String, String>> iterator = set.iterator();
            JSONObject jsonObject = new JSONObject();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                try {
                    jsonObject.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            jsonArray.put(jsonObject);
        }

        editor.putString(key, jsonArray.toString());
        editor.apply();
    }

    public List<Map<String, String>> getMapList(String key) {
        List<Map<String, String>> mapList = new ArrayList();
        String json = prefs.getString(key, "");
        // A missing key reads as the empty-string default, which returns the empty list before any
        // parsing.
        if (TextUtils.isEmpty(json)) {
            return mapList;
        }

        try {
            JSONArray array = null;
            array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                Map<String, String> map = new HashMap<>();
                JSONArray names = jsonObject.names();
                if (null != names) {
                    for (int j = 0; j < names.length(); j++) {
                        String name = names.getString(j);
                        map.put(name, jsonObject.getString(name));
                    }
                }

                mapList.add(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mapList;
    }

    public void remove(String key) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Removes every key in this preferences file, the uuid and the camera sizes included.
     */
    public void clear() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
    }
}
