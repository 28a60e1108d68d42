/*
 * Static helpers that read and write single values in the app's default SharedPreferences,
 * fetching them from the given context on each call. Reads return a default when the key is
 * absent: null for strings, false for booleans and 0 for longs and ints. isPrefExist tells an
 * absent key from a stored default. Writes go through apply(), so the new value is visible to
 * reads at once while the disk write happens in the background.
 */
package com.blogspot.dordenix.krdtransit.commons;

import android.content.Context;
import android.preference.PreferenceManager;

public final class Prefs {

    /**
     * The private constructor stops instances from being created, since only static methods are
     * meant to be used.
     */
    private Prefs() {
    }

    public static String readString(String key, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    }

    public static Boolean readBoolean(String key, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    public static Long readLong(String key, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, 0);
    }

    public static Integer readInt(String key, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, 0);
    }

    public static boolean isPrefExist(String key, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).contains(key);
    }

    public static void putBoolean(boolean bool, String key, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, bool)
                .apply();
    }

    public static void putLong(long lng, String key, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, lng)
                .apply();
    }

    public static void putInt(int in, String key, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, in).apply();
    }

}
