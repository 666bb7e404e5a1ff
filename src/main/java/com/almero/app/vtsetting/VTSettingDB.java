/*
 * Reads and writes three integer settings through a content provider whose rows pair a type name
 * with a value. dbGetValue scans every row into a SettingValue, and it can reset the storage
 * choice and write it back. dbSetValue walks the same rows and updates each known type in place by
 * its _id. It only updates rows that already exist.
 */
package com.almero.app.vtsetting;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.almero.app.vtcommon.CommUtil;

public final class VTSettingDB implements BaseColumns
{
    public static final Uri DB_CONTENT_URI = Uri.parse("content://com.almero.app.vtsetting/vtsetting");
    public static final String[] DB_PROJECTION = new String[] {"_id", "setting_type", "setting_value"};

    /**
     * Holds the three values as indexes. A type missing from the table leaves its field at 0.
     */
    public static class SettingValue
    {
    	public int mAudioMode;
    	public int mCallMode;
    	public int mStorageMode;
    }
    
    public static Cursor dbCursor(Context context)
    {
    	ContentResolver resolver = context.getContentResolver();
    	return resolver.query(DB_CONTENT_URI, DB_PROJECTION, null, null, null);
    }
    
    public static void dbInsert(Context context, ContentValues cv)
    {
    	ContentResolver resolver = context.getContentResolver();
    	resolver.insert(DB_CONTENT_URI, cv);
    }

    /**
     * If the cursor is empty, cv is inserted. Otherwise the cursor moves to position count, and
     * the row is updated by the _id read from column 0 of the projection.
     */
    public static void dbUpdate(Context context, Cursor cursor, int count, ContentValues cv)
    {
    	if(cursor.getCount() == 0) {
    		dbInsert(context, cv);
    	}
    	else {
    		ContentResolver resolver = context.getContentResolver();
    		cursor.moveToPosition(count);
        	int id = cursor.getInt(0);
    		resolver.update(DB_CONTENT_URI, cv, "_id=" + id, null);
    	}
    }

    public static SettingValue dbGetValue(Context context, boolean adjust2ndExMem)
    {
    	SettingValue setting = new SettingValue();
    	Cursor cursor = dbCursor(context);

    	if(cursor != null) {
        	try {
        		// Rows are matched by setting_type in column 1 and read from setting_value in
        		// column 2. If a type appears twice, the later row wins.
        		while(cursor.moveToNext()) {
        	    	if("audio_mode".equals(cursor.getString(1))) {
            	    	setting.mAudioMode = cursor.getInt(2);
                	}
        	    	else if("fail_option".equals(cursor.getString(1))) {
            	    	setting.mCallMode = cursor.getInt(2);
                	}
        	    	else if("storage".equals(cursor.getString(1))) {
            	    	setting.mStorageMode = cursor.getInt(2);
                	}
        		}
        	}
        	finally {
        		cursor.close();
        	}
    	}
    	
		// When a nonzero storage choice is stored but CommUtil.is2ndExMem() is false, the choice
		// drops to 0 and all three values are written back.
		if(adjust2ndExMem == true) {
			if(!CommUtil.is2ndExMem() && setting.mStorageMode != 0) {	// no 2nd external memory
				setting.mStorageMode = 0;
				dbSetValue(context, setting);
			}
		}
    	
     	return setting;
   }

    public static void dbSetValue(Context context, SettingValue setting)
    {
    	Cursor cursor = dbCursor(context);    	

    	if(cursor != null) {
        	// One ContentValues is reused for every row. Each known row overwrites both keys
        	// before its update, so nothing from an earlier row carries over.
        	ContentValues cv = new ContentValues();
        	// count follows the cursor's current row: it rises by one for every row, known or not.
        	// For example, on the third row count is 2, so moveToPosition(count) lands on the row
        	// just read.
        	int count = 0;

        	try {
        		while(cursor.moveToNext()) {
        	    	if("audio_mode".equals(cursor.getString(1))) {
                    	cv.put("setting_type", "audio_mode");
                    	cv.put("setting_value", setting.mAudioMode);
                	}
        	    	else if("fail_option".equals(cursor.getString(1))) {
                    	cv.put("setting_type", "fail_option");
                    	cv.put("setting_value", setting.mCallMode);
                	}
        	    	else if("storage".equals(cursor.getString(1))) {
                    	cv.put("setting_type", "storage");
                    	cv.put("setting_value", setting.mStorageMode);
                	}
        	    	else {
        	    		count++;	// unknown types are left as they are
        	    		continue;
        	    	}
            	    dbUpdate(context, cursor, count++, cv);        	    
        		}
        	}
        	finally {
        		cursor.close();
        	}
    	}    	
    }
}
