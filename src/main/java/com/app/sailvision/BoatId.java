/*
 * Stores one integer in its own SharedPreferences file; get returns -1 when nothing was stored,
 * and delete writes -1 instead of removing the key, so a cleared value and a never-set value read
 * the same.
 */
package com.app.sailvision;

import android.content.Context;
import android.content.SharedPreferences;

public class BoatId {
	private static final String BOAT_ID = "BOAT_ID";

	public static Integer get(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(BOAT_ID, ctx.MODE_PRIVATE);
		return prefs.getInt(BOAT_ID, -1);
	}
		
	public static void put(Context ctx, int boat_id) {
		SharedPreferences prefs = ctx.getSharedPreferences(BOAT_ID, ctx.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(BOAT_ID, boat_id);
		editor.commit();
	}
	
	public static void delete(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(BOAT_ID, ctx.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(BOAT_ID, -1);
		editor.commit();
	}
}
