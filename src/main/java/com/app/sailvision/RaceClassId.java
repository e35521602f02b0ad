/*
 * Keeps one race class id as an int in its own private preferences file, whose file name and key
 * are both RACE_CLASS_ID. The value -1 stands for no id.
 */
package com.app.sailvision;

import android.content.Context;
import android.content.SharedPreferences;

public class RaceClassId {
    private static final String RACE_CLASS_ID = "RACE_CLASS_ID";
    public static Integer get(Context context){
        SharedPreferences settings = context.getSharedPreferences(RACE_CLASS_ID, Context.MODE_PRIVATE);
        // -1 is returned both when nothing was ever stored and after delete.
        return settings.getInt(RACE_CLASS_ID, -1);

    }

    public static void put(Context context, int race_class_id){
        SharedPreferences settings = context.getSharedPreferences(RACE_CLASS_ID, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(RACE_CLASS_ID, race_class_id);
        editor.commit();
    }
    public static void delete(Context context){
        SharedPreferences settings = context.getSharedPreferences(RACE_CLASS_ID, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        // Instead of removing the key, delete stores -1, so later reads match the never-set case.
        editor.putInt(RACE_CLASS_ID,-1);
        editor.commit();
    }
}
