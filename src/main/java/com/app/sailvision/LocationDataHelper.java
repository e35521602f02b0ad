/*
 * Opens the app's SQLite database "sailvision-database" at version 1 through SQLiteOpenHelper;
 * onCreate runs only when the file is first created and makes location_table, where every column
 * is TEXT and latitude, longitude, altitude and timeStamp may not be null.
 */
package com.app.sailvision;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LocationDataHelper extends SQLiteOpenHelper {

	private static final int DB_VERSION = 1;
	
	public LocationDataHelper(Context context) {
		super(context, "sailvision-database", null, DB_VERSION);
		
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		String str = "create table location_table("
					+"\tlatitude TEXT not null,"
					+"   longitude TEXT not null,"
					+"   horizontalAccuracy TEXT,"
					+"   altitude TEXT not null,"
					+"   verticalAccuracy TEXT,"
					+"   speed TEXT,"
					+"\tcourse TEXT,"
					+"   timeStamp TEXT not null"
					+");";
		db.execSQL(str);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
}
