/*
 * Creates and migrates a SQLite table of download records by replaying numbered upgrade steps.
 * onCreate treats a new database as version 0 and runs onUpgrade up to the version given to the
 * constructor, so a fresh install passes through every step in order. An existing database runs
 * only the steps above its old version. Step 1 creates the table, step 2 adds a type column, and
 * step 3 only logs. A failing step is printed and the loop moves on to the next one.
 */
package com.download.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.pelvevik.autorunmarket.config.AppLog;

public class DownloadDatabaseHelper extends SQLiteOpenHelper {

	public static final String DOWNLOAD_TYPE_COLUMN = "download_type";
	/**
	 * Static, so the version from the latest constructor call is shared by all instances; onCreate
	 * uses it as the upgrade target.
	 */
	private static int VERSION = 0;
	private static final String DB_NAME = "game_download";
	/**
	 * "if not exists" lets step 1 run without error when the table is already there.
	 */
	private final String createTableSql = "create table if not exists "
			+ DB_NAME + "(" + "_id" + " integer primary key autoincrement, "
			+ "downid" + " varchar(20), " + "pack" + " varchar(20), "
			+ "realapkpack" + " varchar(50), " + "gamename" + " varchar(20),"
			+ "icourl" + " varchar(60), " + "downurl" + " varchar(60),"
			+ "savefile" + " varchar(30), " + "gamesize" + " varchar(12), "
			+ "downstate" + " varchar(10), " + "isDelete" + " varchar(2)" + ")";
	private static final String TAG = DownloadDatabaseHelper.class.getName();

	public DownloadDatabaseHelper(Context context, String dbname,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, dbname, factory, version);
		// Kept because the framework calls onCreate without a version, and onCreate needs to know
		// how far to migrate.
		VERSION = version;
	}

	private void addColumn(SQLiteDatabase db, String table, String name,
			String dataType) {
		db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + name + " "
				+ dataType);
	}

	/**
	 * Applies the single step whose number equals newVersion; numbers with no case do nothing.
	 */
	private void applyUpgrade(SQLiteDatabase db, int newVersion) {
		switch (newVersion) {
		case 1:
			try {
				db.execSQL(createTableSql);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 2:
			try {
				final int downloadType = DownloadTask.TaskType.GAME_TYPE
						.getCode();
				// The default is required for NOT NULL on an existing table; rows that were
				// already there are filled with the game task code.
				addColumn(db, DB_NAME, DOWNLOAD_TYPE_COLUMN, "INTEGER NOT NULL DEFAULT " + downloadType);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 3:
			try {
				AppLog.log(TAG, "add proxy");
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i(TAG, "create table");
		// An old version of 0 makes onUpgrade start at step 1.
		onUpgrade(db, 0, VERSION);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		AppLog.log(TAG, "db onUpgrade");
		// For example, going from 1 to 3 runs step 2 and then step 3; equal versions run nothing.
		for (int i = oldVersion + 1; i <= newVersion; i++) {
			applyUpgrade(db, i);
		}
	}
}
