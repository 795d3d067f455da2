/*
 * Opens a SQLite database through SQLiteOpenHelper without creating any tables; on first creation
 * and on any version upgrade it only turns write-ahead logging off.
 */
package com.sellazo.iar_library.SQLite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DB_Helper extends SQLiteOpenHelper
{
    public DB_Helper(Context iContext, String iDatabase, SQLiteDatabase.CursorFactory factory, int version)
    {
        super(iContext, iDatabase, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase iDatabase)
    {
        iDatabase.disableWriteAheadLogging();
    }

    @Override
    public void onUpgrade(SQLiteDatabase iDatabase, int oldVersion, int newVersion)
    {
        // Upgrades leave the existing schema and data untouched.
        iDatabase.disableWriteAheadLogging();
    }
}
