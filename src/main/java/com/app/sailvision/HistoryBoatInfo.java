/*
 * Saves and loads four boat details (boat_id, boat_name, boat_owner, marina_name) as strings in
 * one SharedPreferences file. get always returns a map with those four keys, each null when not
 * stored; put writes every entry of the given map, so keys other than these four are stored but
 * never read back by get.
 */
package com.app.sailvision;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class HistoryBoatInfo {
	private static final String BOAT_HISTORY = "BOAT_HISTORY";

	public static Map<String, String> get(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(BOAT_HISTORY, ctx.MODE_PRIVATE);
		Log.d("AAAAAAAAAA", "AAAAAAAAA");
		Map<String, String> aMap = new HashMap<String, String>();
		aMap.put("boat_id", prefs.getString(("boat_id"), null));
		aMap.put("boat_name", prefs.getString(("boat_name"), null));
		aMap.put("boat_owner", prefs.getString(("boat_owner"), null));
		aMap.put("marina_name", prefs.getString(("marina_name"), null));
		
		return aMap;
	}
		
	public static void put(Context ctx, Map<String, String> boat_history) {
		SharedPreferences prefs = ctx.getSharedPreferences(BOAT_HISTORY, ctx.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// put adds to the stored values rather than replacing them: a key absent from the map
		// keeps its old value.
		for(String s : boat_history.keySet()){
			editor.putString(s, boat_history.get(s));
		}
		editor.commit();
	}
	
	public static void delete(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(BOAT_HISTORY, ctx.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		Map<String, String> aMap = new HashMap<String, String>();
		aMap.put("boat_id", null);
		aMap.put("boat_name", null);
		aMap.put("boat_owner", null);
		aMap.put("marina_name", null);
		// A null value removes the key, so get returns null for each again.
		for(String s : aMap.keySet()){
			editor.putString(s, aMap.get(s));
		}
		editor.putInt(BOAT_HISTORY, -1);
		editor.commit();
	}
}
