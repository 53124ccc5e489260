/*
 * Links DatabaseManager to SQLiteOpenHelper. When the database file is first created, it executes
 * the owner's queued statements in order. An exception is logged rather than rethrown, and it
 * skips the statements that remain.
 */
package com.lantavia.clueful.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bd.android.shared.AppLogger;

final class DbOpenHelper extends SQLiteOpenHelper {
	final DatabaseManager owner;

	public DbOpenHelper(DatabaseManager owner, Context context, String name, int version) {
		// The schema version passed to SQLiteOpenHelper is always 1, whatever version argument is
		// given.
		super(context, name, null, 1);
		this.owner = owner;
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		try{
			if(!owner.statements.isEmpty()) {
	         	for (String statement : owner.statements)
	         		db.execSQL(statement);
			}
		}
		catch(Exception e) {
            AppLogger.logError(e.toString());
		}
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
