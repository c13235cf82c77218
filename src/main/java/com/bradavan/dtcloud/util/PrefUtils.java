/*
 * Reads and writes booleans and strings in one private SharedPreferences file named "dtcloud",
 * with typed shortcuts for a valid-package flag, the user id and a token. Each call looks the file
 * up again from the given Context, so callers need no setup. Writes use apply(), which updates the
 * in-memory values at once and writes to disk in the background.
 */
package com.bradavan.dtcloud.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtils {

    public static void saveBoolean(Context context, String key, boolean value) {
        SharedPreferences share = context.getSharedPreferences("dtcloud", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = share.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        SharedPreferences share = context.getSharedPreferences("dtcloud", Context.MODE_PRIVATE);
        boolean value = share.getBoolean(key, defValue);
        return value;
    }

    public static void saveString(Context context, String key, String value) {
        SharedPreferences share = context.getSharedPreferences("dtcloud", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = share.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static String getString(Context context, String key, String defValue) {
        SharedPreferences share = context.getSharedPreferences("dtcloud", Context.MODE_PRIVATE);
        String value = share.getString(key, defValue);
        return value;
    }

    public static void setValidPackage(Context context, boolean value) {
        saveBoolean(context, "key_valid_package", value);
    }

    public static boolean isValidPackage(Context context) {
        // Reads false when the flag was never saved.
        return getBoolean(context, "key_valid_package", false);
    }

    public static void setUid(Context context, String value) {
        saveString(context, "key_uid", value);
    }

    public static String getUid(Context context) {
        // A missing uid reads as an empty string rather than null; the token getter below does the
        // same.
        return getString(context, "key_uid", "");
    }

    public static void setToken(Context context, String value) {
        saveString(context, "key_token", value);
    }

    public static String getToken(Context context) {
        return getString(context, "key_token", "");
    }

}
