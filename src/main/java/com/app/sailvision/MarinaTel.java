/*
 * Keeps one emergency phone number as a string in its own private preferences file, whose file
 * name and key are both MARINA_TEL. Reads return "" when nothing is stored.
 */
package com.app.sailvision;

import android.content.Context;
import android.content.SharedPreferences;

public class MarinaTel {
    private static final String MARINA_TEL = "MARINA_TEL";
    public static String get(Context context){
        SharedPreferences settings = context.getSharedPreferences(MARINA_TEL, Context.MODE_PRIVATE);
        return settings.getString(MARINA_TEL, "");

    }

    public static void put(Context context, String marina_tel){
        SharedPreferences settings = context.getSharedPreferences(MARINA_TEL, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putString(MARINA_TEL, marina_tel);
        // commit writes to disk before returning, so a get right after sees the new value.
        editor.commit();
    }
    public static void delete(Context context){
        SharedPreferences settings = context.getSharedPreferences(MARINA_TEL, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        // Writing null removes the key, so get falls back to "" again.
        editor.putString(MARINA_TEL,null);
        editor.commit();
    }
}
