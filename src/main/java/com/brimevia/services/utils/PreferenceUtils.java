/*
 * Wraps one private SharedPreferences file with typed read and write helpers. Objects go through
 * the shared Gson as JSON strings, so a read needs a Type that matches what was saved. Reading a
 * missing key gives null for strings and objects and false for booleans. Every write uses apply,
 * which updates memory at once and writes to disk in the background.
 */
package com.brimevia.services.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Type;

/**
 * Values of the services library kept in their own SharedPreferences file. Objects are stored as
 * their Gson JSON; saving null removes the key.
 */
public class PreferenceUtils {
    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences("services_preferences", Context.MODE_PRIVATE);
    }

    /**
     * The caller must cast the result. A generic Type such as TypeToken.getType() keeps the
     * element types of a list, which a raw List class would lose to Gson's map objects.
     */
    public static Object getFromPreferences(Context context, String key, Type type) {
        String json = get(context).getString(key, null);
        return json == null ? null : GsonInstance.getInstance().getGson().fromJson(json, type);
    }

    public static void saveInPreferences(Context context, String key, Object value) {
        // Saving null removes the key, so a later getFromPreferences or getString returns null
        // instead of the JSON string "null".
        if (value == null) {
            get(context).edit().remove(key).apply();
        } else {
            saveString(context, key, GsonInstance.getInstance().getGson().toJson(value));
        }
    }

    public static void saveString(Context context, String key, String value) {
        get(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key) {
        return get(context).getString(key, null);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        get(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return get(context).getBoolean(key, false);
    }
}
