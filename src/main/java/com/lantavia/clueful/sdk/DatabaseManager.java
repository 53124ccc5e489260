/*
 * Wraps one SQLiteDatabase handle for subclasses, shared through the protected db field.
 * Subclasses queue CREATE TABLE statements with addCreateTable, which DbOpenHelper runs when the
 * file is first created. They call open before query, insert, replace or delete, and close when
 * done. The access methods are synchronized on this object but use db directly, so they need an
 * open handle.
 */
package com.lantavia.clueful.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bd.android.shared.AppLogger;

import java.util.ArrayList;

public class DatabaseManager {
    private Context context;
	protected DbOpenHelper openHelper;
	protected SQLiteDatabase db = null;
	protected Marker marker = null;
	private String dbName;

	ArrayList<String> statements = new ArrayList<String>();

	public DatabaseManager(Context context, String dbName) {
		this.context = context;
		this.dbName = dbName;
		openHelper = new DbOpenHelper(this, this.context, dbName, 1);
	}

	/**
	 * For [T, _id, integer primary key, A, text] the loop visits indices 1 and 3 and queues
	 * "CREATE TABLE T ( _id integer primary key , A text);". A trailing name without a type is
	 * left out, and a list of one or no entries queues null instead.
	 */
	public final void addCreateTable(ArrayList<String> parts) {
		if(parts.size() > 1) {
			String tableCreate = "CREATE TABLE " + parts.get(0) + " ( ";
			for (int idx=1; idx < parts.size()-1; idx+=2) {
				if(idx != 1) {
					tableCreate += " , ";
				}
				tableCreate += parts.get(idx) + " " + parts.get(idx+1);
			}
			tableCreate += ");";
			statements.add(tableCreate);
		}
		else  {
			statements.add(null);
		}
	}

	public final synchronized DatabaseManager open() {
		try {
			// Polls every 200 ms while another thread holds the current handle's lock; an interrupt
			// ends the wait and the database is opened anyway.
			while (db!=null && db.isDbLockedByOtherThreads()) {
				Thread.sleep(200); // wait 200 ms until db is available
			}
		}
		catch(Exception e) {
            AppLogger.logError(e.toString());
		}

		db = openHelper.getWritableDatabase();
		return this;
	}

	public final synchronized boolean isOpen() {
		return db != null && db.isOpen();
	}

	/**
	 * Resetting db to null makes isOpen false and lets a later open fetch a fresh handle from the
	 * helper.
	 */
	public final synchronized void close() {
        if (db != null && db.isOpen()) {
            db.close();
            db = null;
        }
	}

	public final synchronized Cursor query(String tableName) {
		if (db.isOpen()){
			return db.query(tableName, null, null, null, null, null, null);			
		}
		return null;
	}

    public final synchronized void insert(String tableName, ContentValues values) {
        db.insert(tableName, null, values);
    }

    public final synchronized void replace(String tableName, ContentValues values) {
        db.replace(tableName, null, values);
    }

    public final synchronized void delete(String tableName, String whereClause) {
        db.delete(tableName, whereClause, null);
    }
}
