package com.sellazo.iar_library.SQLite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class NativeSQLiteConnection
{

    private static final String TAG = "iAR_Library";

    private Context _CurrentContext;
    private DB_Helper _DB_Helper;
    private String _DB_Path;

    public NativeSQLiteConnection(String aDatabase_Path, Context iContext)
    {
        this._DB_Path = aDatabase_Path;
        this._CurrentContext = iContext;
        // Version 1 is fixed, so onUpgrade never runs for this path.
        this._DB_Helper = new DB_Helper(this._CurrentContext, this._DB_Path, null, 1);

        Log.d(TAG, "NativeSQLiteConnection: " + this._DB_Path);
    }

    /**
     * Caller owns the returned Cursor and must close it; the database is left open for it.
     */
    public Cursor CreateQuery(String aQuery)
    {
        SQLiteDatabase mySQLiteDatabase = this._DB_Helper.getReadableDatabase();
        mySQLiteDatabase.disableWriteAheadLogging();

        return mySQLiteDatabase.rawQuery(aQuery, null);
    }

    /**
     * Insert HashMap into database
     * @param TableName TableName [String]
     * @param keyValue Key/value data [HashMap<String, String>]
     */
    public void InsertHashmap(String TableName, HashMap<String, String> keyValue)
    {
        ContentValues iCV = new ContentValues();

        for (Map.Entry<String, String> entry : keyValue.entrySet())
        {
            String key = entry.getKey();
            String value = entry.getValue();
            // Column names are wrapped in single quotes so keys with spaces or reserved words can
            // still be used as columns.
            iCV.put("'" + key + "'", value);
        }

        InsertContentValues(TableName, iCV);
    }

    /**
     * Inserts a ContentValues directly
     * @param TableName TableName [String]
     * @param iCV ContentValues to be inserted
     */
    public void InsertContentValues(String TableName, ContentValues iCV)
    {
        // Each insert runs in its own transaction; a failed insert throws. The database stays open
        // for the cursors of CreateQuery until Destroy.
        SQLiteDatabase mySQLiteDatabase = this._DB_Helper.getWritableDatabase();
        mySQLiteDatabase.disableWriteAheadLogging();
        mySQLiteDatabase.beginTransaction();

        try
        {
            mySQLiteDatabase.insertOrThrow(TableName, null, iCV);
            mySQLiteDatabase.setTransactionSuccessful();
        }
        finally
        {
            mySQLiteDatabase.endTransaction();
        }
    }

    public void ExecuteQuery(Object[] bindArgs, String commandText)
    {
        SQLiteDatabase mySQLiteDatabase = this._DB_Helper.getWritableDatabase();
        mySQLiteDatabase.disableWriteAheadLogging();
        mySQLiteDatabase.beginTransaction();

        // bindArgs must not be null, or this line throws before the transaction is used.
        Log.d(TAG, "ExecuteQuery: bindigns: " + bindArgs.length);

        try
        {
            mySQLiteDatabase.execSQL(commandText , bindArgs);
            mySQLiteDatabase.setTransactionSuccessful();
        }
        catch(Exception e)
        {
            // On error the transaction rolls back in finally and the error goes on to the caller.
            Log.d(TAG, "ExecuteQuery: exception"+ e.getCause() + " " + e.getMessage());
            throw e;
        }
        finally
        {
            mySQLiteDatabase.endTransaction();
        }
    }

    public void Destroy()
    {
        this._DB_Helper.close();
    }
}
