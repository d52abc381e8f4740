/*
 * Keeps simple string key-value pairs in a private SharedPreferences file named by NAME. put and
 * remove write with commit, which is synchronous, and get returns an empty string for a missing
 * key.
 */
package cn.renvario.holy.model;

import android.content.Context;
import android.content.SharedPreferences;

import cn.renvario.holy.App;

public class Cache {
	
	public static final String NAME = "SimpleCache";
	
	public static void put(String k, String v) {
		SharedPreferences.Editor e = App.get().getSharedPreferences(NAME, Context.MODE_PRIVATE).edit();
		e.putString(k, v);
		e.commit();
	}
	
	public static void remove(String k) {
		SharedPreferences.Editor e = App.get().getSharedPreferences(NAME, Context.MODE_PRIVATE).edit();
		e.remove(k);
		e.commit();
	}
	
	public static String get(String k) {
		return App.get().getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(k, "");
	}
}
