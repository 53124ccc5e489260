/*
 * Keeps three SQLite tables: clue rows per package (APPCLUES), server app records keyed by id
 * (CLUESINFO) and category texts keyed by id (CATEGORIES). createTables only queues CREATE TABLE
 * statements in the inherited list, and DbOpenHelper runs them when the database file is first
 * created, so createTables has to be called before the first open. Each read or write method opens
 * the database if the caller has not, does its work inside one transaction and logs a caught
 * exception through AppLogger. It closes the database again only if it opened it itself. A caught
 * failure skips setTransactionSuccessful, so endTransaction rolls back the whole batch.
 */
package com.lantavia.clueful.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;

import com.bd.android.shared.AppLogger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

final class CluesDatabase extends DatabaseManager {
    public CluesDatabase (Context context, String dbName) {
        super(context, dbName);
    }

    public final synchronized void createTables() {
        // Each list handed to addCreateTable holds the table name first, then alternating column
        // name and column type entries.
        ArrayList<String> columns = new ArrayList<String>();
        columns.add("CLUESINFO");
        // A plain integer primary key filled from ServerAppRecord.id, so saveCluesInfo's replace
        // overwrites any row that already has the same id.
        columns.add("_id");       columns.add("integer primary key");
        columns.add("SHORT");     columns.add("text");
        columns.add("LONG");      columns.add("text");
        columns.add("CATEGORY");  columns.add("text");
        columns.add("CAT_MASK");  columns.add("integer");
        columns.add("PERM");      columns.add("text");
        columns.add("WEIGHT");    columns.add("integer");
        columns.add("ICON"); columns.add("text");
        columns.add("VERSION");   columns.add("integer");
        addCreateTable(columns);

        // Reusing one list is possible because addCreateTable builds its statement string at once
        // and keeps only that string.
        columns.clear();
        columns.add("APPCLUES");            // name
        // Autoincrement ids are never supplied by insertAppClues, so one package can end up in
        // several rows; removeAppClues deletes all of them by PACKAGE.
        columns.add("_id");       		    columns.add("integer primary key autoincrement");
        columns.add("PACKAGE");   		    columns.add("text");
        columns.add("VERSION");             columns.add("text");
        columns.add("REV");                 columns.add("integer");
        columns.add("CLUES");               columns.add("text");
        columns.add("PARAMS");              columns.add("text");
        addCreateTable(columns);

        columns.clear();
        columns.add("CATEGORIES");            // name
        columns.add("_id");       		    columns.add("integer primary key");
        columns.add("RANK");   		        columns.add("integer");
        columns.add("SS");                  columns.add("text");
        columns.add("SM");                  columns.add("text");
        columns.add("LS");                  columns.add("text");
        columns.add("LM");                  columns.add("text");
        columns.add("ICON");                columns.add("text");
        addCreateTable(columns);
    }

    /**
     * A null list is ignored. Every element is inserted as a new row within a single transaction,
     * so the batch is stored completely or not at all.
     */
    public final void insertAppClues(List<AppClues> clues) {
        if(clues == null)
            return;

        // A caller that already opened the database keeps its handle; closing here would also
        // close the shared db field that the caller still uses.
        boolean wasOpen = isOpen();
        if(!wasOpen)
            open();

        db.beginTransaction();
        ContentValues values = new ContentValues();
        try {
            for(AppClues c : clues) {
                values.clear();
                values.put("PACKAGE", c.packageName);
                values.put("VERSION", c.version);
                values.put("REV",     c.rev);
                values.put("CLUES",   c.clues);
                values.put("PARAMS",  c.params);

                insert("APPCLUES", values);
            }

            // Reached only when no SQLException was thrown; otherwise endTransaction discards
            // every insert of this call, e.g. a failure on the third of five items leaves none of
            // the five stored.
            db.setTransactionSuccessful();
        }
        catch(SQLException sqlEx) {
            AppLogger.logError(sqlEx.toString());
        }
        finally {
            db.endTransaction();
        }

        if(!wasOpen)
            close();

        values.clear();
    }

    /**
     * Walks all APPCLUES rows in cursor order and hands each one to the callback. The same
     * AppClues instance is refilled for every row, so a callback that keeps a row must copy its
     * fields. The transaction only wraps a read, so committing or rolling it back changes no data.
     */
    public final void forEachAppClues(AppCluesCallback callback) {
        boolean wasOpen = isOpen();
        if(!wasOpen)
            open();

        Cursor cursor = null;
        db.beginTransaction();
        try {
            cursor = query("APPCLUES");
            if(cursor != null && cursor.moveToFirst()) {
                int colPackage = cursor.getColumnIndex("PACKAGE");
                int colVersion = cursor.getColumnIndex("VERSION");
                int colRev     = cursor.getColumnIndex("REV");
                int colClues   = cursor.getColumnIndex("CLUES");
                int colParams  = cursor.getColumnIndex("PARAMS");

                AppClues c = new AppClues();
                c.packageName = cursor.getString(colPackage);
                c.version     = cursor.getString(colVersion);
                c.rev         = cursor.getInt   (colRev);
                c.clues       = cursor.getString(colClues);
                c.params      = cursor.getString(colParams);

                // The first row continues only on an exact 0. Later rows stop only on -1, and any
                // other value goes on, e.g. returns 0, 5, -1 deliver three rows and then stop.
                if(callback.onAppClues(c) == 0) { // 0 means 'do not stop'
                    while(cursor.moveToNext()) {
                        c.packageName = cursor.getString(colPackage);
                        c.version     = cursor.getString(colVersion);
                        c.rev         = cursor.getInt   (colRev);
                        c.clues       = cursor.getString(colClues);
                        c.params      = cursor.getString(colParams);
                        if(callback.onAppClues(c) == -1) {
                            break; // break from 'while'
                        }
                    }
                }
            }

            db.setTransactionSuccessful();
        }
        catch(Exception ex) {
            AppLogger.logError(ex.toString());
        } finally {
            db.endTransaction();
        }

        // The cursor is closed after the transaction ends and before the database handle is
        // closed.
        if(cursor != null)
            cursor.close();

        if (!wasOpen)
            close();
    }

    /**
     * Deletes every APPCLUES row whose PACKAGE matches an element's package name, whatever its
     * version or rev. The name is quoted through sqlEscapeString, so a name such as a'b becomes
     * the literal 'a''b' inside the WHERE clause.
     */
    public final void removeAppClues(List<AppClues> clues) {
        boolean wasOpen = isOpen();
        if(!wasOpen)
            open();

        db.beginTransaction();
        try {
            for(AppClues c : clues) {
                delete("APPCLUES", "PACKAGE = " + DatabaseUtils.sqlEscapeString(String.valueOf(c.packageName)));
            }

            db.setTransactionSuccessful();
        }
        catch(SQLException sqlEx) {
            AppLogger.logError(sqlEx.toString());
        }
        finally {
            db.endTransaction();
        }

        if(!wasOpen)
            close();
    }

    /**
     * Returns null, not an empty list, when the table has no rows, when query gets no cursor or
     * when an SQLException comes before the first row is read. Otherwise it returns a LinkedList
     * in cursor order; a later SQLException returns the rows read up to that point.
     */
    public final List<ServerAppRecord> getCluesInfo() {
        boolean wasOpen = isOpen();
        if(!wasOpen)
            open();

        Cursor cursor = null;
        db.beginTransaction();
        List<ServerAppRecord> cluesInfo = null;
        try {
            cursor = query("CLUESINFO");
            if(cursor != null && cursor.moveToFirst()) {
                ServerAppRecord app;
                int colId        = cursor.getColumnIndex("_id");
                int colShort     = cursor.getColumnIndex("SHORT");
                int colLong      = cursor.getColumnIndex("LONG");
                int colCategory  = cursor.getColumnIndex("CATEGORY");
                int colCatMask   = cursor.getColumnIndex("CAT_MASK");
                int colPerm      = cursor.getColumnIndex("PERM");
                int colWeight    = cursor.getColumnIndex("WEIGHT");
                int colIcon      = cursor.getColumnIndex("ICON");
                int colVersion   = cursor.getColumnIndex("VERSION");

                cluesInfo = new LinkedList<ServerAppRecord>();

                // moveToFirst has already positioned the cursor, so the first row is read here and
                // the loop below advances before each further read.
                app = new ServerAppRecord();
                app.id        = cursor.getInt(colId);
                app.shortTitle     = cursor.getString(colShort);
                app.longTitle      = cursor.getString(colLong);
                app.category       = cursor.getString(colCategory);
                app.catMask        = cursor.getInt(colCatMask);
                app.perm       = cursor.getString(colPerm);
                app.weight     = cursor.getInt(colWeight);
                app.icon     = cursor.getString(colIcon);
                app.version  = cursor.getInt(colVersion);
                cluesInfo.add(app);

                while(cursor.moveToNext()) {
                    app = new ServerAppRecord();
                    app.id    = cursor.getInt(colId);
                    app.shortTitle   = cursor.getString(colShort);
                    app.longTitle     = cursor.getString(colLong);
                    app.category     = cursor.getString(colCategory);
                    app.catMask      = cursor.getInt(colCatMask);
                    app.perm      = cursor.getString(colPerm);
                    app.weight       = cursor.getInt(colWeight);
                    app.version      = cursor.getInt(colVersion);
                    app.icon    = cursor.getString(colIcon);
                    cluesInfo.add(app);
                }
            }

            db.setTransactionSuccessful();
        }
        catch(SQLException sqlEx) {
            AppLogger.logError(sqlEx.toString());
        } finally {
            db.endTransaction();
        }

        if(cursor != null)
            cursor.close();

        if (!wasOpen)
            close();

        return cluesInfo;
    }

    /**
     * Writes each record with replace, keyed by _id. Saving id 7 when a row 7 exists replaces that
     * whole row, and rows whose ids are not in the list are kept. A null list is ignored.
     */
    public final void saveCluesInfo(List<ServerAppRecord> cluesInfo) {
        if(cluesInfo == null)
            return;

        boolean wasOpen = isOpen();
        if(!wasOpen)
            open();

        db.beginTransaction();
        ContentValues values = new ContentValues();
        try {
            for(ServerAppRecord app : cluesInfo) {
                values.clear();
                values.put("_id",       app.id);
                values.put("SHORT",     app.shortTitle);
                values.put("LONG",      app.longTitle);
                values.put("CATEGORY",  app.category);
                values.put("CAT_MASK",  app.catMask);
                values.put("PERM",      app.perm);
                values.put("WEIGHT",    app.weight);
                values.put("VERSION",   app.version);
                values.put("ICON",app.icon);
                replace("CLUESINFO", values);
            }

            db.setTransactionSuccessful();
        }
        catch(SQLException sqlEx) {
            AppLogger.logError(sqlEx.toString());
        }
        finally {
            db.endTransaction();
        }

        if(!wasOpen)
            close();

        values.clear();
    }

    /**
     * Replaces category rows by _id in one transaction, as saveCluesInfo does. The ICON column
     * does not come from CategoryInfo. A null list is ignored.
     */
    public final void saveCategories(List<CategoryInfo> categories) {
        if(categories == null)
            return;

        boolean wasOpen = isOpen();
        if(!wasOpen)
            open();

        db.beginTransaction();
        ContentValues values = new ContentValues();
        try {
            for(CategoryInfo c : categories) {
                values.clear();
                values.put("_id",            c.id);
                values.put("RANK",           c.rank);
                values.put("SS",             c.singularName);
                values.put("SM",             c.pluralName);
                values.put("LS",             c.singularDescription);
                values.put("LM",             c.pluralDescription);
                values.put("ICON",     "");
                replace("CATEGORIES", values);
            }

            db.setTransactionSuccessful();
        }
        catch(SQLException sqlEx) {
            AppLogger.logError(sqlEx.toString());
        }
        finally {
            db.endTransaction();
        }

        if(!wasOpen)
            close();

        values.clear();
    }

    /**
     * Returns null when the table is empty or no cursor is returned. The do-while reads the row
     * that moveToFirst already positioned before advancing. The capacity 4 is only a starting size
     * for the list.
     */
    public final List<CategoryInfo> getCategories() {
        boolean wasOpen = isOpen();
        if(!wasOpen)
            open();

        Cursor cursor = null;
        db.beginTransaction();
        List<CategoryInfo> categories = null;
        try {
            cursor = query("CATEGORIES");
            if(cursor != null && cursor.moveToFirst()) {
                categories = new ArrayList<CategoryInfo>(4);
                CategoryInfo category;
                int colId        = cursor.getColumnIndex("_id");
                int colRank     = cursor.getColumnIndex("RANK");
                int colShort      = cursor.getColumnIndex("SS");
                int colShortMsg  = cursor.getColumnIndex("SM");
                int colLong       = cursor.getColumnIndex("LS");
                int colLongMsg     = cursor.getColumnIndex("LM");
                cursor.getColumnIndex("ICON");

                do {
                    category = new CategoryInfo();
                    category.id        = cursor.getInt(colId);
                    category.rank      = cursor.getInt(colRank);
                    category.singularName   = cursor.getString(colShort);
                    category.pluralName   = cursor.getString(colShortMsg);
                    category.singularDescription    = cursor.getString(colLong);
                    category.pluralDescription    = cursor.getString(colLongMsg);
                    categories.add(category);
                } while(cursor.moveToNext());
            }

            db.setTransactionSuccessful();
        }
        catch(SQLException sqlEx) {
            AppLogger.logError(sqlEx.toString());
        } finally {
            db.endTransaction();
        }

        if(cursor != null)
            cursor.close();

        if (!wasOpen)
            close();

        return categories;
    }
}
