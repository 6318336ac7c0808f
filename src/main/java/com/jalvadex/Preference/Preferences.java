/*
 * Stores string settings in one private SharedPreferences file; set calls stage values on a single
 * shared editor, and nothing is persisted until commit.
 */
package com.jalvadex.Preference;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
	private Context _context;

	private SharedPreferences _preferences;
	private SharedPreferences.Editor _editor;

	private String name = "mistako";
	public static final String EVERNOTE_SYNC = "evsync"; 
	
	public Preferences(Context context) {
		_context = context;
		_preferences = _context.getSharedPreferences(name, Context.MODE_PRIVATE);
		_editor = _preferences.edit();
	}

	public Preferences commit() {
		_editor.commit();
		return this;
	}
	
	public Preferences set(String key, String value) {
		_editor.putString(key, value);
		return this;
	}

	/**
	 * Returns null for a missing key and does not see values that are staged but not yet
	 * committed.
	 */
	public String get(String key) {
		return _preferences.getString(key, null);
	}
    
	/**
	 * Keys are prefixed with the file name, e.g. key "sync", file "notes" gives "notes_sync".
	 */
	public String get(String key, String file) {
		return _preferences.getString(file + "_" + key, null);
	}
	
	/**
	 * Builds the same prefixed key as get(key, file), so the two read and write the same entry.
	 */
	public void set(String key, String file, String value) {
		set(file + "_" + key, value);
	}	
}
