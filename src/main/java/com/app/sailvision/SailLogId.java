/*
 * Keeps one sail log id as an int in its own private preferences file, whose file name and key are
 * both SAIL_LOG_ID. The value -1 stands for no id.
 */
package com.app.sailvision;

import android.content.Context;
import android.content.SharedPreferences;

public class SailLogId {
    private static final String SAIL_LOG_ID = "SAIL_LOG_ID";
    public static Integer get(Context context){
        SharedPreferences settings = context.getSharedPreferences(SAIL_LOG_ID, Context.MODE_PRIVATE);
        // Returns -1 when nothing is stored or after delete.
        return settings.getInt(SAIL_LOG_ID, -1);

    }

    public static void put(Context context, int boat_id){
        SharedPreferences settings = context.getSharedPreferences(SAIL_LOG_ID, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(SAIL_LOG_ID, boat_id);
        editor.commit();
    }
    public static void delete(Context context){
        SharedPreferences settings = context.getSharedPreferences(SAIL_LOG_ID, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        // Instead of removing the key, delete stores -1, so get cannot tell it apart from never
        // set.
        editor.putInt(SAIL_LOG_ID,-1);
        editor.commit();
    }
}
