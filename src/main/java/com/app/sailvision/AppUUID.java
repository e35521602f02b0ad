/*
 * Gives each install one random UUID string, kept in private SharedPreferences and cached in a
 * static field, so only the first call per process reads or writes storage; the activities put it
 * into every request URL.
 */
package com.app.sailvision;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AppUUID {
	static private String uuid = null;
	private static final String UUID_KEY = "UUID_KEY";

	public static String get(Context ctx) {
		if(uuid != null){
			return uuid;
		} else{
			SharedPreferences prefs = ctx.getSharedPreferences(UUID_KEY, ctx.MODE_PRIVATE);
			uuid = prefs.getString(UUID_KEY, null);
			if (uuid == null) {
				// if UUID in SharedPreference is not exist, then create
				uuid = UUID.randomUUID().toString();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(UUID_KEY, uuid);
				editor.commit();
			}
			return uuid;
		}
	}
}
