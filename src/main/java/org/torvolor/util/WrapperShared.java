/*
 * Reads and writes single values in the default SharedPreferences of the given context, through
 * one instance fetched when the wrapper is built. Every save and delete opens a fresh editor and
 * commits synchronously, so the change is on disk before the call returns.
 */
package org.torvolor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Thin wrapper over the app's default SharedPreferences. Each save commits at once.
 */
public class WrapperShared {

	private SharedPreferences sharedPreferences;

	public WrapperShared(Context context) {
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public int getInt(String key, int defValue) {
		return sharedPreferences.getInt(key, defValue);
	}

	public void saveInt(String key, int value) {
		sharedPreferences.edit().putInt(key, value).commit();
	}

	public boolean getBoolean(String key, boolean defValue) {
		return sharedPreferences.getBoolean(key, defValue);
	}

	public void saveBoolean(String key, boolean value) {
		sharedPreferences.edit().putBoolean(key, value).commit();
	}

	public String getString(String key, String defValue) {
		return sharedPreferences.getString(key, defValue);
	}

	public void saveString(String key, String value) {
		sharedPreferences.edit().putString(key, value).commit();
	}

	/**
	 * After removal, the getters return the defValue passed to them for this key.
	 */
	public void delete(String key) {
		sharedPreferences.edit().remove(key).commit();
	}
}
