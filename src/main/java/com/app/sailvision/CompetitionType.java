/*
 * Keeps the type of the competition checked into in its own SharedPreferences file;
 * CheckinActivity writes it after a successful check-in. get returns -1 when nothing is stored,
 * and delete writes -1 back rather than removing the key.
 */
package com.app.sailvision;

import android.content.Context;
import android.content.SharedPreferences;

public class CompetitionType {
	private static final String COMPETITION_TYPE = "COMPETITION_TYPE";

	public static Integer get(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(COMPETITION_TYPE, ctx.MODE_PRIVATE);
		return prefs.getInt(COMPETITION_TYPE, -1);
	}
		
	public static void put(Context ctx, int competition_type) {
		SharedPreferences prefs = ctx.getSharedPreferences(COMPETITION_TYPE, ctx.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(COMPETITION_TYPE, competition_type);
		editor.commit();
	}
	
	public static void delete(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(COMPETITION_TYPE, ctx.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(COMPETITION_TYPE, -1);
		editor.commit();
	}
}
