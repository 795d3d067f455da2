/*
 * SQLite-backed store for queued web requests, which keeps four tables: saved requests, their HTTP
 * headers, their responses, and "blocking" pairs where one request must wait for another. One
 * shared instance comes from getInstance, and every method opens the database through it.
 * Requests, headers, responses and blocking pairs are written one row per call, each in its own
 * transaction. They are read back either as DO_WebRequest_Saved lists or as Bundles holding
 * headers and blockers. getUnlockedByNotSent both reads and clears blocking pairs for one blocker,
 * so calling it again for the same uid returns nothing new.
 */
package com.sellazo.iar_library.SQLite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.util.Log;

import com.sellazo.iar_library.BuildConfig;
import com.sellazo.iar_library.RequestManager.DO_WebRequest_Response;
import com.sellazo.iar_library.RequestManager.DO_WebRequest_Saved;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SavedRequests extends SQLiteOpenHelper
{
    /**
     * Lazily created by getInstance and then reused, so the Context passed on later calls is
     * ignored.
     */
    private static SavedRequests savedRequests;
    private static final String TAG = "iAR_Library";
    /**
     * Read only when the single instance is first built, so changing it after the first
     * getInstance call has no effect on the open database.
     */
    public static String dbName = "SavedRequests.db";

    private SavedRequests(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, name, factory, version);
    }

    private SavedRequests(Context context)
    {
        // Schema version 2: a new file runs onCreate, and an existing version-1 file runs
        // onUpgrade.
        this(context, dbName, null, 2);
        Log.d(TAG, "SavedRequests: path: " + context.getDatabasePath(dbName));
    }

    public static SavedRequests getInstance(Context context)
    {
        if (savedRequests == null) savedRequests = new SavedRequests(context);
        return savedRequests;
    }

    public void onCreate(SQLiteDatabase db)
    {
        // All four tables are created in one transaction, and IF NOT EXISTS makes a repeated run
        // leave existing tables alone.
        db.beginTransaction();
        // The (uid, header) key allows one value per header name per request, so a second
        // insertHeader with the same name overwrites the first.
        String createString = "CREATE TABLE IF NOT EXISTS `DO_Headers` ( `uid` TEXT, `header` TEXT, `header_value` TEXT, PRIMARY KEY(`uid`,`header`) )";
        db.execSQL(createString);
        createString = "CREATE TABLE IF NOT EXISTS `DO_WebRequest_Saved` ( `uid` TEXT, `json` TEXT, `url` TEXT, `persistence` INTEGER, `status` INTEGER, PRIMARY KEY(`uid`) )";
        db.execSQL(createString);
        // Each row says that uid_blocked must wait for uid_blocking, and a request may have
        // several blockers.
        createString = "CREATE TABLE IF NOT EXISTS `DO_WebRequest_Blocked` ( `uid_blocking` TEXT, `uid_blocked` TEXT,  PRIMARY KEY(`uid_blocking`,`uid_blocked`) )";
        db.execSQL(createString);
        createString = "CREATE TABLE IF NOT EXISTS `DO_WebRequest_Response` ( `uid` TEXT, `response` TEXT, `signature` TEXT,`persistence` INTEGER, PRIMARY KEY(`uid`) )";
        db.execSQL(createString);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        String createString;

        // Only the 1 to 2 step is handled, and any other version pair leaves the schema untouched.
        if (oldVersion == 1 && newVersion == 2)
        {
            Log.d(TAG, "SavedRequests DB Upgrade 1 -> 2");
            db.beginTransaction();
            // Dropping the table discards every request saved under version 1, while header and
            // response rows stay.
            createString = "DROP TABLE `DO_WebRequest_Saved`";
            db.execSQL(createString);
            createString = "CREATE TABLE IF NOT EXISTS `DO_WebRequest_Saved` ( `uid` TEXT, `json` TEXT, `url` TEXT, `persistence` INTEGER, `status` INTEGER, PRIMARY KEY(`uid`) )";
            db.execSQL(createString);
            // Created only if absent, so this step works whether or not a version-1 file already
            // had the table.
            createString = "CREATE TABLE IF NOT EXISTS `DO_WebRequest_Blocked` ( `uid_blocking` TEXT, `uid_blocked` TEXT,  PRIMARY KEY(`uid_blocking`,`uid_blocked`) )";
            db.execSQL(createString);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    public List<DO_WebRequest_Saved> readOpenRequests()
    {
        List<DO_WebRequest_Saved> requests = new ArrayList<>();
        ArrayList<String> toRemove = new ArrayList<>();
        // Requests without a response, or whose response was a network failure
        String selectQry = "SELECT s.uid, s.json, s.url, s.persistence, s.status FROM DO_WebRequest_Saved s LEFT JOIN DO_WebRequest_Response r using(uid) WHERE r.response is null OR r.response like '%INET_FAILED%'";

        SQLiteDatabase db = getReadableDatabase();
        db.disableWriteAheadLogging();

        // A request with no response row gets NULL from the LEFT JOIN and is matched the same way
        // as one whose stored response is NULL.
        Cursor cursor = db.rawQuery(selectQry, null);
        if (cursor.moveToFirst())
        {
            do
            {
                DO_WebRequest_Saved request = new DO_WebRequest_Saved();
                request.uid = cursor.getString(cursor.getColumnIndex("uid"));
                request.json = cursor.getString(cursor.getColumnIndex("json"));
                request.url = cursor.getString(cursor.getColumnIndex("url"));
                // ContentValues stores the boolean as 1 or 0, so only a stored 1 reads back as
                // true.
                request.persistence = cursor.getInt(cursor.getColumnIndex("persistence")) == 1;
                request.status = cursor.getInt(cursor.getColumnIndex("status"));
                // Responses of non-persistent requests are queued for deletion and removed only
                // after the cursor is closed, not while its rows are being walked.
                if (!request.persistence) toRemove.add(request.uid);
                requests.add(request);
            } while (cursor.moveToNext());
        }
        cursor.close();

        for (String uid : toRemove)
        {
            // Each uid is deleted in its own transaction, so a failure on one uid does not undo
            // the others.
            removeResponse(uid);
        }

        return requests;
    }

    public List<DO_WebRequest_Saved> readAllRequests()
    {
        List<DO_WebRequest_Saved> requests = new ArrayList<>();
        ArrayList<String> toRemove = new ArrayList<>();
        // No join or filter, so this also returns requests that already have a successful
        // response.
        String selectQry = "SELECT s.uid, s.json, s.url, s.persistence, s.status FROM DO_WebRequest_Saved s ";

        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.rawQuery(selectQry, null);
        if (cursor.moveToFirst())
        {
            do
            {
                DO_WebRequest_Saved request = new DO_WebRequest_Saved();
                request.uid = cursor.getString(cursor.getColumnIndex("uid"));
                request.json = cursor.getString(cursor.getColumnIndex("json"));
                request.url = cursor.getString(cursor.getColumnIndex("url"));
                request.persistence = cursor.getInt(cursor.getColumnIndex("persistence")) == 1;
                request.status = cursor.getInt(cursor.getColumnIndex("status"));
                // The same pruning as in readOpenRequests: every non-persistent request loses its
                // stored response just by being read here.
                if (!request.persistence) toRemove.add(request.uid);
                requests.add(request);
            } while (cursor.moveToNext());
        }
        cursor.close();

        for (String uid : toRemove)
        {
            removeResponse(uid);
        }

        return requests;
    }

    public List<DO_WebRequest_Response> getResponses()
    {
        List<DO_WebRequest_Response> responses = new ArrayList<>();
        // Each row becomes one DO_WebRequest_Response, with the persistence flag read back as 1
        // meaning true.
        String selectQry = "SELECT * FROM DO_WebRequest_Response";

        SQLiteDatabase db = getReadableDatabase();
        db.disableWriteAheadLogging();
        Cursor cursor = db.rawQuery(selectQry, null);
        if (cursor.moveToFirst())
        {
            do
            {
                DO_WebRequest_Response response = new DO_WebRequest_Response(cursor.getString(cursor.getColumnIndex("uid")),
                        cursor.getString(cursor.getColumnIndex("response")),
                        cursor.getString(cursor.getColumnIndex("signature")),
                        cursor.getInt(cursor.getColumnIndex("persistence")) == 1);
                responses.add(response);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return responses;
    }

    public HashMap<String, String> getRequestHeaders(String requestUid)
    {
        String query = "SELECT * FROM DO_Headers WHERE UID = ?";
        SQLiteDatabase db = getReadableDatabase();
        HashMap<String, String> headers = new HashMap<>();

        // String.valueOf turns a null uid into the text "null", so a null matches only headers
        // stored under that text.
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(requestUid)});
        if (cursor.moveToFirst())
        {
            do
            {
                // Keys are header names; the table key allows only one value per name, so no entry
                // is overwritten within one uid.
                headers.put(cursor.getString(cursor.getColumnIndex("header")), cursor.getString(cursor.getColumnIndex("header_value")));
            } while (cursor.moveToNext());
        }

        cursor.close();
        return headers;
    }

    public void insertResponse(String uid, String jsonresponse, String signature, boolean persistence)
    {
        SQLiteDatabase db = getWritableDatabase();
        db.disableWriteAheadLogging();
        db.beginTransaction();
        try
        {
            ContentValues contentValues = new ContentValues();
            contentValues.put("uid", uid);
            contentValues.put("response", jsonresponse);
            contentValues.put("signature", signature);
            contentValues.put("persistence", persistence);

            // CONFLICT_REPLACE means a second response for the same uid replaces the first one,
            // including its signature and persistence.
            db.insertWithOnConflict("DO_WebRequest_Response", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } catch (Exception e)
        {
            Log.d(TAG, "insertResponse: Exception on insert");
            e.printStackTrace();
        } finally
        {
            // The insert is committed only if setTransactionSuccessful ran; on an exception it is
            // rolled back, and the error is only logged, so the caller gets no signal.
            db.endTransaction();
        }
    }

    public void insertHeader(String uid, String httpHeaderName, String httpHeaderValue)
    {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try
        {
            ContentValues contentValues = new ContentValues();
            contentValues.put("uid", uid);
            contentValues.put("header", httpHeaderName);
            contentValues.put("header_value", httpHeaderValue);

            // Replacing on the (uid, header) key makes a repeat of the same header name update its
            // value in place.
            db.insertWithOnConflict("DO_Headers", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } catch (Exception e)
        {
            Log.d(TAG, "insertResponse: Exception on insert");
            e.printStackTrace();
        } finally
        {
            db.endTransaction();
        }
    }

    public void insertRequest(String uid, String jsonrequest, String url, boolean persistence, int status)
    {
        SQLiteDatabase db = getWritableDatabase();
        db.disableWriteAheadLogging();
        Log.d(TAG, "insertRequest");
        db.beginTransaction();
        try
        {
            ContentValues contentValues = new ContentValues();
            contentValues.put("json", jsonrequest);
            contentValues.put("uid", uid);
            contentValues.put("url", url);
            contentValues.put("persistence", persistence);
            contentValues.put("status", status);

            // Saving the same uid again replaces the whole row, status included.
            db.insertWithOnConflict("DO_WebRequest_Saved", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } catch (Exception e)
        {
            Log.d(TAG, "insertResponse: Exception on insert");
            e.printStackTrace();
        } finally
        {
            db.endTransaction();
        }

    }

    public void removeResponse(String uid)
    {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        Log.d(TAG, "removeResponse");
        try
        {
            db.delete("DO_WebRequest_Response", "uid=?", new String[]{uid});
            db.setTransactionSuccessful();
        } catch (Exception e)
        {
            Log.d(TAG, "removeResponse: Exception on delete ");
            e.printStackTrace();
        } finally
        {
            db.endTransaction();
        }
    }

    public void removeRequest(String uid)
    {
        Log.d(TAG, "removeRequest " + uid);
        // Headers are deleted first in their own transaction, so if the saved-row delete below
        // fails, the headers are already gone.
        _RemoveHeaders(uid);
        SQLiteDatabase db = getWritableDatabase();
        db.disableWriteAheadLogging();
        db.beginTransaction();
        try
        {
            // The match uses LIKE, so it ignores ASCII case, and any % or _ in the uid acts as a
            // pattern character.
            db.delete("DO_WebRequest_Saved", "uid like ?", new String[]{String.valueOf(uid)});
            db.setTransactionSuccessful();
        } catch (Exception e)
        {
            if (BuildConfig.DEBUG) Log.d(TAG, "removeRequest: Exception on delete");
            e.printStackTrace();
        } finally
        {
            db.endTransaction();
        }
    }

    public void DeleteNonPersistentResponses()
    {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        if (BuildConfig.DEBUG) Log.d(TAG, "_DeleteNonPersistentResponses");
        try
        {
            // Deletes only rows stored with persistence false (0), whatever their request or
            // response content.
            db.delete("DO_WebRequest_Response", "persistence = 0", null);
            db.setTransactionSuccessful();
        } catch (Exception e)
        {
            Log.d(TAG, "removeResponse: Exception on delete");
            e.printStackTrace();
        } finally
        {
            db.endTransaction();
        }
    }

    private void _RemoveHeaders(String uid)
    {
        Log.d(TAG, "_RemoveHeaders " + uid);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        try
        {
            db.delete("DO_Headers", "uid like ?", new String[]{String.valueOf(uid)});
            db.setTransactionSuccessful();
        } catch (Exception e)
        {
            Log.d(TAG, "removeHeader: Exception on delete");
            e.printStackTrace();
        } finally
        {
            db.endTransaction();
        }
    }

    public Bundle getRequest(String uid)
    {
        // uid is the primary key of the saved table, so at most one row can match and only the
        // first is read.
        String selectQry = "SELECT s.uid, s.json, s.url, s.persistence, s.status FROM DO_WebRequest_Saved s " +
                "where uid = ?";

        SQLiteDatabase db = getReadableDatabase();

        Bundle request = new Bundle();
        Cursor cursor = db.rawQuery(selectQry, new String[]{String.valueOf(uid)});
        DO_WebRequest_Saved dbRequest = null;

        if (cursor.moveToFirst())
        {
            dbRequest = new DO_WebRequest_Saved();
            dbRequest.uid = cursor.getString(cursor.getColumnIndex("uid"));
            dbRequest.json = cursor.getString(cursor.getColumnIndex("json"));
            dbRequest.url = cursor.getString(cursor.getColumnIndex("url"));
            dbRequest.persistence = cursor.getInt(cursor.getColumnIndex("persistence")) == 1;
            dbRequest.status = cursor.getInt(cursor.getColumnIndex("status"));
        }

        cursor.close();
        // Returns null when no saved row exists, so callers must check before reading keys.
        if(dbRequest != null) {
            request.putString("url", dbRequest.url);
            request.putString("json", dbRequest.json);
            request.putString("uid", dbRequest.uid);
            request.putBoolean("persistence", dbRequest.persistence);
            request.putInt("status", dbRequest.status);
            // The headers are stored as a serializable HashMap and the blocking uids as a
            // String[], each queried again by uid after the cursor is closed.
            request.putSerializable("headers", getRequestHeaders(uid));
            request.putSerializable("blocking", getBlockingRequests(uid));
            return request;
        }
        else return null;
    }

    private String[] getBlockingRequests(String uid)
    {
        // SQLite table names ignore case, so DO_Webrequest_Blocked resolves to the
        // DO_WebRequest_Blocked table made in onCreate.
        String selectQry = "SELECT uid_blocking FROM DO_Webrequest_Blocked WHERE uid_blocked like ?";
        ArrayList<String> uids = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.rawQuery(selectQry, new String[]{String.valueOf(uid)});
        if (cursor.moveToFirst())
        {
            do
            {
                uids.add(cursor.getString(cursor.getColumnIndex("uid_blocking")));
            } while (cursor.moveToNext());
        }

        cursor.close();
        // Returns an empty array, not null, when nothing blocks the request.
        return uids.toArray(new String[uids.size()]);
    }

    public void insertBlocking(String uidBlocking, String uidBlocked)
    {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try
        {
            ContentValues contentValues = new ContentValues();
            contentValues.put("uid_blocking", uidBlocking);
            contentValues.put("uid_blocked", uidBlocked);

            // The pair is the whole key, so inserting the same pair twice leaves a single row.
            db.insertWithOnConflict("DO_WebRequest_Blocked", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } catch (Exception e)
        {
            Log.d(TAG, "insertResponse: Exception on insert");
            e.printStackTrace();
        } finally
        {
            db.endTransaction();
        }
    }

    /**
     * Select, header reads and the delete of blockingUid's pairs run in one write transaction, so
     * they commit together or not at all.
     */
    public ArrayList<Bundle> getUnlockedByNotSent(String blockingUid, CopyOnWriteArrayList<String> skipUids)
    {
        SQLiteDatabase db = getWritableDatabase();
        ArrayList<Bundle> unlocked = new ArrayList<>();
        // Saved requests whose only remaining blocker is blockingUid
        String selectQry = "SELECT s.uid, s.json, s.url, s.persistence, s.status\n" +
                "FROM DO_WebRequest_Saved s\n" +
                "WHERE s.uid in (\n" +
                "\tSELECT uid_blocked\n" +
                "\tFROM DO_Webrequest_Blocked\n" +
                "\tWHERE uid_blocked in (\n" +
                "\t\tSELECT uid_blocked\n" +
                "\t\tFROM DO_Webrequest_Blocked \n" +
                "\t\tWHERE uid_blocking = ?\n" +
                "\t)\n" +
                "\tGROUP BY uid_blocked\n" +
                "\tHaving count(*) =1\n" +
                ")";

        db.beginTransaction();
        try
        {
            // For example, if C is blocked by A and B, a call with A leaves C out because it has
            // two blocker rows; A's rows are then deleted, so a later call with B finds C with one
            // row and returns it.
            Cursor cursor = db.rawQuery(selectQry, new String[]{String.valueOf(blockingUid)});
            if (cursor.moveToFirst())
            {
                do
                {
                    String reqUid = cursor.getString(cursor.getColumnIndex("uid"));
                    // Skipped uids are left out of the result, but their pair with blockingUid is
                    // still deleted below, so they will not be returned by a later call for the
                    // same blocker.
                    if (skipUids.contains(reqUid) == false)
                    {
                        Bundle request = new Bundle();
                        request.putString("url", cursor.getString(cursor.getColumnIndex("url")));
                        request.putString("json", cursor.getString(cursor.getColumnIndex("json")));
                        request.putString("uid", cursor.getString(cursor.getColumnIndex("uid")));
                        request.putBoolean("persistence", (cursor.getInt(cursor.getColumnIndex("persistence")) == 1));
                        request.putInt("status", cursor.getInt(cursor.getColumnIndex("status")));
                        request.putSerializable("headers", getRequestHeaders(reqUid));
                        // Set to an empty array because blockingUid was the request's only blocker
                        // and its pairs are deleted below.
                        request.putSerializable("blocking", new String[0]);
                        unlocked.add(request);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

            // This runs after the read so the count in the query still includes blockingUid's own
            // rows when deciding which requests it unlocks.
            db.execSQL("DELETE FROM DO_Webrequest_Blocked WHERE uid_blocking = ?", new Object[]{String.valueOf(blockingUid)});
            db.setTransactionSuccessful();
        } catch (Exception e)
        {
            Log.d(TAG, "getUnlockedByNotSent: Exception on insert");
            e.printStackTrace();
        } finally
        {
            db.endTransaction();
        }
        // If an exception hits partway, the delete is rolled back, but any bundles built before
        // the failure are still returned.
        return unlocked;
    }
}
