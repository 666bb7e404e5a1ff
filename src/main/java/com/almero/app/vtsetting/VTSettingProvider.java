/*
 * Keeps settings in one SQLite table and hands query, insert and update straight to it, whatever
 * URI comes in; the URI is used only to build the URI that insert returns. The database file is
 * created on first use, and onCreate seeds one row per setting with value 0. Delete always throws
 * and getType returns null.
 */
package com.almero.app.vtsetting;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Serves VTSettingDB.DB_CONTENT_URI from one SQLite table of setting_type and setting_value rows.
 */
public class VTSettingProvider extends ContentProvider
{
    private static final String TABLE = "vtsetting";

    /**
     * Set in onCreate; the database file is opened only by the first getReadableDatabase or
     * getWritableDatabase call.
     */
    private SQLiteOpenHelper mHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper
    {
    	DatabaseHelper(Context context)
    	{
    		// Version 1 with an empty onUpgrade, so raising the version would leave an existing
    		// table as it is.
    		super(context, "vtsetting.db", null, 1);
    	}

    	@Override
    	public void onCreate(SQLiteDatabase db)
    	{
    		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, setting_type TEXT, setting_value INTEGER)");

    		// VTSettingDB.dbSetValue only updates existing rows, so each setting starts with one.
    		for(String type : new String[] {"audio_mode", "fail_option", "storage"}) {
    			ContentValues cv = new ContentValues();
    			cv.put("setting_type", type);
    			cv.put("setting_value", 0);
    			db.insert(TABLE, null, cv);
    		}
    	}

    	@Override
    	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    	{
    	}
    }

    @Override
    public boolean onCreate()
    {
    	mHelper = new DatabaseHelper(getContext());
    	return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
    	// No grouping or having; a null selection returns every setting row.
    	return mHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
    	// SQLite insert returns -1 on failure, so a failed insert gives a URI ending in /-1 rather
    	// than null.
    	return ContentUris.withAppendedId(uri, mHelper.getWritableDatabase().insert(TABLE, null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
    	// Returns the count of changed rows; a null selection changes every row.
    	return mHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
    	throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri)
    {
    	return null;
    }
}
