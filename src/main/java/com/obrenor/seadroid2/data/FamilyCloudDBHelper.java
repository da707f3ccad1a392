/*
 * Keeps the app's local SQLite record of family-cloud media and a small key/value settings store,
 * behind one shared helper obtained from getDatabaseHelper. The Image table holds one row per
 * media item, keyed by a string derived from a file name, with local HD and thumbnail paths,
 * upload and download status flags, orientation, source type and sharing data; the ButlerSetting
 * table holds string settings by key. Status is written through update-then-insert or update-only
 * methods. Listing methods turn rows into ImageInfo or FamilyCloudImage beans by fixed column
 * positions, so each projection and its reader must keep the same order. Separately, an in-memory
 * list collects recent ImageInfo items that producers add and a consumer drains in one call.
 */
package com.obrenor.seadroid2.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;

import com.pelvarix.familycloud.seafileclient.DownloadDesc;
import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.FamilyCloudApplication;
import com.pelvarix.familycloudseafile.RecBean;
import com.pelvarix.familycloudseafile.Utils;
import com.pelvarix.familycloudseafile.utility.ImageInfo;
import com.pelvarix.familycloudseafile.utility.StatusManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Extends SQLiteOpenHelper so the platform calls onCreate on first open, and onUpgrade or
 * onDowngrade when the stored schema version differs from DATABASE_VERSION.
 */
public class FamilyCloudDBHelper extends SQLiteOpenHelper {
	
	public static final String LOG_TAG = "FamilyCloudDBHelper";
	
	// Database Version
	public static final int DATABASE_VERSION     = 5;

    // Database Name
    public static final String DATABASE_NAME     = "familycloud_data.db";
    
    /**
     * Single shared instance, created lazily under the class lock in getDatabaseHelper.
     */
    private static FamilyCloudDBHelper dbHelper  = null;
    /**
     * Open writable connection used by every query and update below; it is set only in
     * getDatabaseHelper, and the constructor is private, so an instance is usable only once
     * obtained from there.
     */
    private SQLiteDatabase database              = null;
    
    //Set for storing recent upload/download request from local client
	private ArrayList<ImageInfo> incrementImageList = new ArrayList<ImageInfo>();
	/**
	 * Holds the snapshot last handed out by getIncrementImageList; each call replaces it with a
	 * new copy.
	 */
	private static ArrayList<ImageInfo> returnIncrementImageList = new ArrayList<ImageInfo>();
	
	private static final String D_TAG = "leeo debug FamilyCloudDBHelper:";
	
	/**
	 * Drains the pending items: under the list's lock it copies and then clears, so an item added
	 * concurrently lands either in this snapshot or in the next one, never between copy and clear.
	 * Example: with A and B pending, the first call returns [A, B] and a second call with nothing
	 * added returns an empty list.
	 */
	public ArrayList<ImageInfo> getIncrementImageList() {
		synchronized(incrementImageList) {
			returnIncrementImageList = (ArrayList<ImageInfo>)incrementImageList.clone();
			incrementImageList.clear();
		}
		return returnIncrementImageList;
	}

	/**
	 * Appends without any duplicate check; always returns true.
	 */
	public boolean addItemIntoIncrementImageList(ImageInfo item) {
		synchronized(incrementImageList) {
			incrementImageList.add(item);
		}
		
		return true;
	}
	
	/**
	 * Keeps one pending entry per thumbnail path: an earlier entry with the same path (null
	 * matches null through StringUtils.equals) is removed and the new item is appended at the end.
	 * Example: pending [A(t1), B(t2)] plus C(t1) gives [B(t2), C(t1)]. Always returns true.
	 */
	public boolean addItemIntoIncrementImageListWithDuplicatedCheck(ImageInfo newItem) {
		synchronized(incrementImageList) {
			ImageInfo dumpItem = null;
			for (ImageInfo iInfo : incrementImageList) {
				if (StringUtils.equals(iInfo.getThumbnailImagePath(), newItem.getThumbnailImagePath())) {
					dumpItem = iInfo;//Found duplicated one
					break;
				}
			}
			
			if (null != dumpItem) {
				incrementImageList.remove(dumpItem);
			}
			incrementImageList.add(newItem);
		}
		
		return true;
	}

	/**
	 * Adds the given items to the pending ones without clearing or deduplicating them.
	 */
	public void setIncrementImageList(ArrayList<ImageInfo> imageList) {
		synchronized(incrementImageList) {
			incrementImageList.addAll(imageList);
		}
	}

	/**
	 * Lazily creates the shared helper with the application context and opens the writable
	 * database once; static synchronized, so concurrent first calls cannot create two instances.
	 * Later calls return the same object.
	 */
	public static synchronized FamilyCloudDBHelper getDatabaseHelper() {
		if (dbHelper != null) {
			return dbHelper;
		}
		
		dbHelper = new FamilyCloudDBHelper(FamilyCloudApplication.getAppContext());
		dbHelper.database = dbHelper.getWritableDatabase();
		return dbHelper;
	}
	
	/**
	 * Transaction calls go to the shared instance's connection and are skipped when it is not open
	 * yet. The platform contract applies: beginTransaction, the writes, setTransactionSuccessful,
	 * then endTransaction; ending without marking success rolls the writes back.
	 */
	public void beginTransaction() {
		if ((null != dbHelper) & (null != dbHelper.database)) {
			dbHelper.database.beginTransaction();
		}
	}
	
	/**
	 * Must follow every beginTransaction; it commits only if setTransactionSuccessful ran in
	 * between.
	 */
	public void endTransaction() {
		if ((null != dbHelper) & (null != dbHelper.database)) {
			dbHelper.database.endTransaction();
		}
	}
	
	/**
	 * Marks the open transaction for commit at the next endTransaction.
	 */
	public void setTransactionSuccessful() {
		if ((null != dbHelper) & (null != dbHelper.database)) {
			dbHelper.database.setTransactionSuccessful();
		}
	}

	/**
	 * Private, so the only instance comes from getDatabaseHelper.
	 */
	private FamilyCloudDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs only when the database file has no schema yet; creates both tables.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		createImageTable(db);
	}

	/**
	 * Any version change drops the Image and ButlerSetting tables and recreates them empty, so all
	 * stored rows and settings are lost whenever DATABASE_VERSION is changed.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS "+FCIMAGE_TABLE_NAME+";");
		db.execSQL("DROP TABLE IF EXISTS "+ BUTLER_TABLE_NAME +";");
		onCreate(db);
	}

	
	/**
	 * Downgrades take the same drop-and-recreate path, so opening with a lower version also starts
	 * from empty tables.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onUpgrade(db, oldVersion, newVersion);
	}
	
	/**
	 * Both statements use IF NOT EXISTS, so calling this on a database that already has the tables
	 * leaves them untouched.
	 */
	private void createImageTable(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_IMAGE_TABLE);
		// butler setting
		db.execSQL(SQL_CREATE_BUTLER_SETTING_TABLE);
	}
	
	/**
	 * Drops only the Image table; ButlerSetting is kept. Pair it with createTables to get an empty
	 * Image table.
	 */
	public void dropTables() {
		database.execSQL("DROP TABLE IF EXISTS "+FCIMAGE_TABLE_NAME+";");
	}
	
	/**
	 * Recreates the Image table if absent; ButlerSetting is not touched.
	 */
	public void createTables() {
		database.execSQL(SQL_CREATE_IMAGE_TABLE);
	}
	
	// Butler settings
	private static final String BUTLER_TABLE_NAME = "ButlerSetting";
    /**
     * Columns of the settings table. The key column has no UNIQUE constraint, so one row per key
     * depends on saveButlerSetting updating an existing row before it inserts.
     */
    private static final String BUTLER_SETTING_COLUMN_ID = "id";
    private static final String BUTLER_SETTING_KEY = "key";
    private static final String BUTLER_SETTING_VALUE = "value";

    /**
     * Key and value are both NOT NULL, which is why saveButlerSetting stores a null value as an
     * empty string.
     */
    private static final String SQL_CREATE_BUTLER_SETTING_TABLE =
			"CREATE TABLE IF NOT EXISTS " + BUTLER_TABLE_NAME + " ("
					+ BUTLER_SETTING_COLUMN_ID + " INTEGER PRIMARY KEY, "
					+ BUTLER_SETTING_KEY + " TEXT NOT NULL, "
					+ BUTLER_SETTING_VALUE + " TEXT NOT NULL);";

    /**
     * Returns the value column (index 2 of the projection) of the first row whose key matches, or
     * null when no row matches or the database is not open. A stored empty string comes back as
     * empty, not null.
     */
    public String getButlerSetting(String key) {
    	String value = null;
		String[] projection ={BUTLER_SETTING_COLUMN_ID,BUTLER_SETTING_KEY,BUTLER_SETTING_VALUE};
		if (null == database) {
			return null;
		}
		Cursor c = database.query(BUTLER_TABLE_NAME,projection,BUTLER_SETTING_KEY+"=?",
				new String[]{key},null,null,null);
		
		if (!c.moveToFirst()) {// not found
			c.close();
		} else {
			value = c.getString(2);
			c.close();
		}
		
    	return value;
    }
    
    /**
     * Upsert by key: the existence check goes through getButlerSetting, then matching rows get
     * their value updated or a new row is inserted with both key and value. Example: saving ("k",
     * null) on a fresh table inserts k with value ""; saving ("k", "v") next finds "" (not null)
     * and updates it to "v".
     */
    public void saveButlerSetting(String key, String value) {
		boolean needAddFlag = true;
		
		ContentValues values = new ContentValues();

		values.put(BUTLER_SETTING_VALUE,StringUtils.defaultString(value));
		if (getButlerSetting(key) != null) {
			database.update(BUTLER_TABLE_NAME,values,BUTLER_SETTING_KEY+"=?",new String[]{key});
			needAddFlag = false;
		}

		if(needAddFlag) {
			// The key is added only for the insert; the update matches rows through its where
			// clause instead.
			values.put(BUTLER_SETTING_KEY,key);
			database.insert(BUTLER_TABLE_NAME, null, values);
		}
	}
    
    // ui image
    public static final String FCIMAGE_COLUMN_KEY        = "key";
    public static final String FCIMAGE_COLUMN_HDIMAGEPATH= "hdimagepath";
    public static final String FCIMAGE_COLUMN_THUMBIMAGEPATH= "thumbimagepath";
    public static final String FCIMAGE_COLUMN_ENCRYPTEDFLAG= "encryptedflag";
    public static final String FCIMAGE_COLUMN_ENCRYPTEDHDIMAGEPATH= "encryptedhdimagepath";
    public static final String FCIMAGE_COLUMN_ENCRYPTEDTHUMBIMAGEPATH= "encryptedthumbimagepath";
    public static final String FCIMAGE_COLUMN_HDUPLOADSTATUS   = "hduploadstatus";
    public static final String FCIMAGE_COLUMN_THUMBUPLOADSTATUS= "thumbuploadstatus";
    public static final String FCIMAGE_COLUMN_HDDOWNLOADSTATUS   = "hddownloadstatus";
    public static final String FCIMAGE_COLUMN_THUMBDOWNLOADSTATUS= "thumbdownloadstatus";
    public static final String FCIMAGE_COLUMN_DATETIME           = "datetime";
    public static final String FCIMAGE_COLUMN_HDORIENTATION      = "hdorientation";
    public static final String FCIMAGE_COLUMN_THUMBORIENTATION   = "thumborientation";
    public static final String FCIMAGE_COLUMN_UNSYNCFLAG         = "unsyncflag";
    public static final String FCIMAGE_COLUMN_IMAGETYPE          = "imagetype";
    public static final String FCIMAGE_COLUMN_SERVERMEDIANAME    = "serverfilename";
    public static final String FCIMAGE_COLUMN_TRIEDUPLOADE       = "triedupload";
    public static final String FCIMAGE_COLUMN_SHARETIME       = "sharedtime";
    public static final String FCIMAGE_COLUMN_PHONEHID       = "phonehid";
    public static final String FCIMAGE_COLUMN_ISVIDEO       = "isvideo";

    /**
     * Table holding one row per media item; rows are keyed by the strings built in
     * getKeyFromFileName or getkeyByHwIDandFileName.
     */
    private static final String FCIMAGE_TABLE_NAME = "Image";
    
	/**
	 * hddownloadstatus defaults to 1, which equals HD_STATUS_DOWNLOADED, while the other status
	 * and flag columns default to 0; rows inserted without that column, such as by
	 * insertFileUploadRec, therefore read as HD downloaded. datetime holds text in the
	 * "yyyyMMddkkmmss" pattern used when rows are created and parsed in getLatestMedia.
	 */
	private static final String SQL_CREATE_IMAGE_TABLE = "CREATE TABLE IF NOT EXISTS " + FCIMAGE_TABLE_NAME + " ("
            + FCIMAGE_COLUMN_KEY + " TEXT PRIMARY KEY, "
            + FCIMAGE_COLUMN_HDIMAGEPATH + " TEXT, "
            + FCIMAGE_COLUMN_THUMBIMAGEPATH + " TEXT, "
            + FCIMAGE_COLUMN_ENCRYPTEDFLAG + " INTEGER DEFAULT 0, "
            + FCIMAGE_COLUMN_ENCRYPTEDHDIMAGEPATH + " TEXT, "
            + FCIMAGE_COLUMN_ENCRYPTEDTHUMBIMAGEPATH + " TEXT, "
            + FCIMAGE_COLUMN_HDUPLOADSTATUS + " INTEGER DEFAULT 0, "
            + FCIMAGE_COLUMN_THUMBUPLOADSTATUS + " INTEGER DEFAULT 0, "
            + FCIMAGE_COLUMN_HDDOWNLOADSTATUS + " INTEGER DEFAULT 1, "
            + FCIMAGE_COLUMN_THUMBDOWNLOADSTATUS + " INTEGER DEFAULT 0, "
            + FCIMAGE_COLUMN_DATETIME + " TEXT, "
            + FCIMAGE_COLUMN_HDORIENTATION + " INTEGER DEFAULT 0, "
            + FCIMAGE_COLUMN_THUMBORIENTATION + " INTEGER DEFAULT 0, "
            + FCIMAGE_COLUMN_UNSYNCFLAG + " INTEGER DEFAULT 0, "
            + FCIMAGE_COLUMN_IMAGETYPE + " INTEGER DEFAULT 0, "
            + FCIMAGE_COLUMN_SERVERMEDIANAME + " TEXT, "
            + FCIMAGE_COLUMN_TRIEDUPLOADE + " INTEGER DEFAULT 0, "
            + FCIMAGE_COLUMN_SHARETIME + " TEXT, "
            + FCIMAGE_COLUMN_PHONEHID + " TEXT, "
            + FCIMAGE_COLUMN_ISVIDEO + " INTEGER DEFAULT 0);";

	/**
	 * Values of hddownloadstatus. Rows at NEED_DOWNLOAD are what getInterrupttedHDDownloadItems
	 * returns; removeLocalImageFileByPath sets DELETED instead of removing the row.
	 */
	public static final int HD_STATUS_NEED_DOWNLOAD    = 0;
	public static final int HD_STATUS_DOWNLOADED    = 1;
	public static final int HD_STATUS_DELETED    = 2;

	/**
	 * Values of the imagetype column that the typed listings filter on;
	 * insertOrUpdateFileDownloadRec creates new rows as LOCAL_ONLY.
	 */
	public static final int IMAGETYPE_LOCAL_ONLY    = 1;
	public static final int IMAGETYPE_LOCAL_SHARED    = 2;
	public static final int IMAGETYPE_REMOTE_SHARED    = 3;

	// get unique key from file name:
	// the part before the first '_' joined with the rest starting at the second '_',
	// with the "_video_encrypt", "_encrypt" and "_video" markers and the extension removed
	public static String getKeyFromFileName(String fullPathname) {
		String s = null;
		// Only the last path segment is used, so directory names never enter the key.
		String fname = new File(fullPathname).getName();
		if (fname != null) {
			// Names lacking two underscores fall through every check and return null; the callers
			// here treat that null as an unusable record and do nothing for it.
			int first = fname.indexOf('_');
			if (first >= 0) {
				String first_part = fname.substring(0, first);
				int second = fname.indexOf('_', first + 1);
				if (second >= 0) {
					// last_part keeps its leading underscore, and the segment between the first
					// and second '_' is dropped from the key. Example:
					// "abc_x1_y2_video_encrypt.mp4" gives first_part "abc" and last_part
					// "_y2_video_encrypt.mp4".
					String last_part = fname.substring(second);
					final String last = "_video_encrypt";
					// Each marker is tested against the name with its extension stripped, then cut
					// out at its last occurrence while the extension after it is kept. Continuing
					// the example, "_y2_video_encrypt.mp4" becomes "_y2.mp4", and the "_encrypt"
					// and "_video" checks below then find nothing.
					if (StringUtils.substringBeforeLast(last_part, ".").endsWith(last)) {
						String preStr = last_part.substring(0, last_part.lastIndexOf(last));
						last_part = preStr + last_part.substring(preStr.length() + last.length());
					}
					final String second_last = "_encrypt";
					// Runs on the result of the previous step, so "abc_x1_y2_encrypt.jpg" loses
					// "_encrypt" here and maps to the same key as "abc_x1_y2.jpg".
					if (StringUtils.substringBeforeLast(last_part, ".").endsWith(second_last)) {
						String preStr = last_part.substring(0, last_part.lastIndexOf(second_last));
						last_part = preStr + last_part.substring(preStr.length() + second_last.length());
					}
					final String third_last = "_video";
					if (StringUtils.substringBeforeLast(last_part, ".").endsWith(third_last)) {
						String preStr = last_part.substring(0, last_part.lastIndexOf(third_last));
						last_part = preStr + last_part.substring(preStr.length() + third_last.length());
					}
					// Removes the extension after the markers are gone; a name without a dot is
					// kept whole. The example ends as "abc" + "_y2" = "abc_y2".
					int nameLen = StringUtils.lastIndexOf(last_part, ".");
					if (nameLen >= 0) {
						last_part = StringUtils.substring(last_part, 0 ,nameLen);
					}
					s = first_part + last_part;
				}
			}
		}
		return s;
	}

	// here use hardware id + file name as the file key
	public static String getkeyByHwIDandFileName(String fullPathName/*should only be file name*/) {
		String first_part, last_part;
		StatusManager sm = StatusManager.getInstance();
		// Reads the stored hardware id as is, without the Android ID fallback that getHwId
		// applies.
		String hwid = sm.getHwId();
		first_part = hwid;
		last_part = fullPathName;
		// The extension is cut only when the last dot is past index 0, so a name whose only dot is
		// its first character is kept whole. Example: id "H1" and "p_q.jpg" give "H1_p_q".
		int nameLen = StringUtils.lastIndexOf(fullPathName, ".");
		if (nameLen > 0) {
			last_part = StringUtils.substring(last_part, 0 ,nameLen);
		}
		return first_part + "_" + last_part;
	}

	/**
	 * Looks up the row for the server entry's name and reads the HD download status for videos,
	 * the thumbnail status otherwise. Any positive value counts as downloaded, which includes
	 * HD_STATUS_DELETED (2) as well as 1. A missing row or a name that yields no key gives false.
	 */
	public boolean isFileDownloaded(SeafDirent dent, boolean isVideo) {
		String[] projection = {FCIMAGE_COLUMN_KEY, FCIMAGE_COLUMN_THUMBDOWNLOADSTATUS, FCIMAGE_COLUMN_HDDOWNLOADSTATUS};
		String key = getKeyFromFileName(dent.name);
		if (key == null) // bad DB
			return false;
		Cursor c = database.query(FCIMAGE_TABLE_NAME,projection,FCIMAGE_COLUMN_KEY+"=?",new String[]{key},null,null,null);
		if (!c.moveToFirst()) {// not found
			c.close();
			return false;
		}
		int status = isVideo?c.getInt(2):c.getInt(1);
		if (status > 0) {
			c.close();
			return true;
		} else {
			c.close();
			return false;
		}
	}

	/**
	 * Marks the server entry as needing download: for a video the HD status, otherwise the
	 * thumbnail status, is set to 0, and the server name is stored. The existing row is updated
	 * first; only when no row matched is a new one inserted with the key, LOCAL_ONLY type and the
	 * current time. isvideo is written only for videos, so a photo call never clears it on an
	 * existing row.
	 */
	public void insertOrUpdateFileDownloadRec(SeafDirent dent, boolean isVideo) {
		ContentValues values = new ContentValues();

		if(isVideo) {
			values.put(FCIMAGE_COLUMN_HDDOWNLOADSTATUS, HD_STATUS_NEED_DOWNLOAD);
		} else {
			values.put(FCIMAGE_COLUMN_THUMBDOWNLOADSTATUS, HD_STATUS_NEED_DOWNLOAD);
		}
		values.put(FCIMAGE_COLUMN_SERVERMEDIANAME, dent.name);
		if(isVideo) {
			values.put(FCIMAGE_COLUMN_ISVIDEO, 1);
		}
		String key = getKeyFromFileName(dent.name);
		if (key != null) {
			int count = database.update(FCIMAGE_TABLE_NAME,values,FCIMAGE_COLUMN_KEY+"=?",new String[]{key});
			if (count <= 0) {
				values.put(FCIMAGE_COLUMN_KEY, key);
				values.put(FCIMAGE_COLUMN_IMAGETYPE, IMAGETYPE_LOCAL_ONLY);
				// Timestamp in the same "yyyyMMddkkmmss" text form that getLatestMedia parses and
				// getLastestDTByReview compares.
				values.put(FCIMAGE_COLUMN_DATETIME, DateFormat.format("yyyyMMddkkmmss", new Date()).toString());
				database.insert(FCIMAGE_TABLE_NAME, null, values);
			}
		}
	}
	
	/**
	 * Inserts one row per bean with both upload flags at 0 and every other column at its default;
	 * beans whose name yields no key are skipped. A key that already exists violates the primary
	 * key, which SQLiteDatabase.insert reports by returning -1 rather than throwing, so that row
	 * stays as it was and the loop goes on.
	 */
	public void insertFileUploadRec(ArrayList<RecBean> recBeans) {
		for (RecBean rb : recBeans) {
			ContentValues values = new ContentValues();
	        values.put(FCIMAGE_COLUMN_THUMBUPLOADSTATUS, 0);
	        values.put(FCIMAGE_COLUMN_HDUPLOADSTATUS, 0);
	        
	    	String key = getKeyFromFileName(rb.getFileName());
	        if (null == key) {
	        	continue;
	        }
	    	values.put(FCIMAGE_COLUMN_KEY, key);
	        database.insert(FCIMAGE_TABLE_NAME, null, values);
		}
    }
	
	/**
	 * Sets one integer column, named by colName, to 1 or 0 on the row for the bean's file name;
	 * with no key or no matching row nothing changes.
	 */
	public void updateFileUploadRec(RecBean rb, String colName, boolean colValue) {
		ContentValues values = new ContentValues();
        values.put(colName, (colValue?1:0));
        
    	String key = getKeyFromFileName(rb.getFileName());
        if (null == key) {
        	return;
        }
        String whereClause = FCIMAGE_COLUMN_KEY+"=?";
        database.update(FCIMAGE_TABLE_NAME,values,whereClause,new String[]{key});
        
        // read back the current key/hduploadstatus/thumbuploadstatus
        String[] projection ={FCIMAGE_COLUMN_KEY,FCIMAGE_COLUMN_HDUPLOADSTATUS,FCIMAGE_COLUMN_THUMBUPLOADSTATUS};
        
		// Reads the updated row back by the same key; the cursor is walked and closed here and
		// nothing from it is returned.
		Cursor c = database.query(FCIMAGE_TABLE_NAME,projection,whereClause,new String[]{key},null,null,null);
		
		 c.moveToFirst();
		 while (!c.isAfterLast()) {
			 String localKey = c.getString(0);
			 int localHDUploadStatus = c.getInt(1);
			 int localThubmUploadStatus = c.getInt(2);
		 
			 c.moveToNext();
		 }
		 // close cursor to prevent memory leak
		 c.close();
    }
	
	/**
	 * Same as updateFileUploadRec: writes 1 or 0 into the column named by colName on the row keyed
	 * from the bean's file name.
	 */
	public void updateFileRec(RecBean rb, String colName, boolean colValue) {
		ContentValues values = new ContentValues();
        values.put(colName, (colValue?1:0));
        
    	String key = getKeyFromFileName(rb.getFileName());
        if (null == key) {
        	return;
        }
        String whereClause = FCIMAGE_COLUMN_KEY+"=?";
        database.update(FCIMAGE_TABLE_NAME,values,whereClause,new String[]{key});
        
        // read back the current key/hduploadstatus/thumbuploadstatus
        String[] projection ={FCIMAGE_COLUMN_KEY,FCIMAGE_COLUMN_HDUPLOADSTATUS,FCIMAGE_COLUMN_THUMBUPLOADSTATUS};
        
		Cursor c = database.query(FCIMAGE_TABLE_NAME,projection,whereClause,new String[]{key},null,null,null);
		
		 c.moveToFirst();
		 while (!c.isAfterLast()) {
			 String localKey = c.getString(0);
			 int localHDUploadStatus = c.getInt(1);
			 int localThubmUploadStatus = c.getInt(2);
		 
			 c.moveToNext();
		 }
		 // close cursor to prevent memory leak
		 c.close();
    }
	
	/**
	 * String overload: stores colValue as text in colName; a null colValue writes SQL NULL.
	 */
	public void updateFileRec(RecBean rb, String colName, String colValue) {
		ContentValues values = new ContentValues();
        values.put(colName, colValue);
        
    	String key = getKeyFromFileName(rb.getFileName());
        if (null == key) {
        	return;
        }
        String whereClause = FCIMAGE_COLUMN_KEY+"=?";
        database.update(FCIMAGE_TABLE_NAME,values,whereClause,new String[]{key});
        
		// read back the current key/hduploadstatus/thumbuploadstatus
		String[] projection ={FCIMAGE_COLUMN_KEY,FCIMAGE_COLUMN_HDUPLOADSTATUS,FCIMAGE_COLUMN_THUMBUPLOADSTATUS};
		
		Cursor c = database.query(FCIMAGE_TABLE_NAME,projection,whereClause,new String[]{key},null,null,null);
		
		c.moveToFirst();
		while (!c.isAfterLast()) {
			String localKey = c.getString(0);
			int localHDUploadStatus = c.getInt(1);
			int localThubmUploadStatus = c.getInt(2);
			
			c.moveToNext();
		}
		// close cursor to prevent memory leak
		c.close();
    }
	
	/**
	 * Update only: fills in the thumbnail path, its download flag, the shared time and the same
	 * orientation in both orientation columns for the row keyed from the remote name. phoneHid is
	 * written only when non-empty, so a blank value keeps what the row has. When no row matches,
	 * nothing is inserted and an error is logged; the row must come from an earlier insert such as
	 * insertOrUpdateFileDownloadRec.
	 */
	public void updateThumbDownloadStatus(String remoteFile, String localPath, boolean downloaded, String sharedtime, String phoneHid, int ori) {
		ContentValues values = new ContentValues();

		values.put(FCIMAGE_COLUMN_THUMBIMAGEPATH,localPath);
		values.put(FCIMAGE_COLUMN_THUMBDOWNLOADSTATUS,downloaded?1:0);
		values.put(FCIMAGE_COLUMN_SHARETIME, sharedtime);
		values.put(FCIMAGE_COLUMN_HDORIENTATION, ori);
		values.put(FCIMAGE_COLUMN_THUMBORIENTATION, ori);
		if (StringUtils.isNotEmpty(phoneHid)) {
			values.put(FCIMAGE_COLUMN_PHONEHID, phoneHid);
		}
    	String key = getKeyFromFileName(remoteFile);
    	if (key == null) // bad DB
    		return;
	    int count = database.update(FCIMAGE_TABLE_NAME,values,FCIMAGE_COLUMN_KEY+"=?",new String[]{key});
	    if(count<=0) {
	    	Log.e(LOG_TAG, "update thumbnail image download status failed, key: " + key);
	    }
    }

	/**
	 * Writes the local path into the column named by whichSegment and sets the encrypted flag on
	 * the row keyed from the remote name. Update only; a missing row is just logged.
	 */
	public void updateEncryptedFileDownloadStatus(String remoteFile, String localPath, String whichSegment) {
		ContentValues values = new ContentValues();

		values.put(whichSegment, localPath);
		values.put(FCIMAGE_COLUMN_ENCRYPTEDFLAG,true);

		String key = getKeyFromFileName(remoteFile);
    	if (key == null) // bad DB
    		return;
	    int count = database.update(FCIMAGE_TABLE_NAME,values,FCIMAGE_COLUMN_KEY+"=?",new String[]{key});
	    if(count<=0) {
	    	Log.e(LOG_TAG, "update encrypted image download status failed, key: " + key);
	    }
    }
	
	/**
	 * Returns every row whose thumbnail has been downloaded, as ImageInfo. The projection order
	 * fixes the indices read in cursorToImageInfo (for example 8 = hddownloadstatus, 9 =
	 * thumbdownloadstatus, 17 = isvideo), so columns must not be reordered or removed without
	 * changing that method too.
	 */
	public List<ImageInfo> getImageInfoList() {
		 String[] projection ={FCIMAGE_COLUMN_KEY,FCIMAGE_COLUMN_HDIMAGEPATH
				 ,FCIMAGE_COLUMN_THUMBIMAGEPATH
				 ,FCIMAGE_COLUMN_ENCRYPTEDFLAG
				 ,FCIMAGE_COLUMN_ENCRYPTEDHDIMAGEPATH
				 ,FCIMAGE_COLUMN_ENCRYPTEDTHUMBIMAGEPATH
				 ,FCIMAGE_COLUMN_HDUPLOADSTATUS
				 ,FCIMAGE_COLUMN_THUMBUPLOADSTATUS
				 ,FCIMAGE_COLUMN_HDDOWNLOADSTATUS
				 ,FCIMAGE_COLUMN_THUMBDOWNLOADSTATUS
				 ,FCIMAGE_COLUMN_DATETIME
				 ,FCIMAGE_COLUMN_HDORIENTATION
				 ,FCIMAGE_COLUMN_THUMBORIENTATION
				 ,FCIMAGE_COLUMN_UNSYNCFLAG
				 ,FCIMAGE_COLUMN_IMAGETYPE
				 , FCIMAGE_COLUMN_SHARETIME
				 , FCIMAGE_COLUMN_PHONEHID
				 , FCIMAGE_COLUMN_ISVIDEO
		};
		 
		List<ImageInfo> imgList = new ArrayList<ImageInfo>();
		Cursor c = database.query(FCIMAGE_TABLE_NAME,projection,null,null,null,null,null);
		
		 // On an empty result moveToFirst leaves the cursor after the last row, so the loop body
		 // never runs and an empty list is returned.
		 c.moveToFirst();
		 while (!c.isAfterLast()) {
			 ImageInfo item = cursorToImageInfo(c);
			 if (null != item) {
				 imgList.add(item);
			 }
			 
			 c.moveToNext();
		 }
		 // close cursor to prevent memory leak
		 c.close();
		return imgList;
	}
	
	// typeOfMedia: 1 counts photos, 2 counts videos, anything else counts both
	public int getLatestMedia(long todayTime, int numberOfDays, int typeOfMedia, LinkedList<String> allItems) {
		
		// Counts rows whose datetime is strictly later than the cutoff, split into videos (isvideo
		// == 1) and photos (any other value), and returns the count that typeOfMedia selects.
		String[] projection = {FCIMAGE_COLUMN_KEY, FCIMAGE_COLUMN_HDIMAGEPATH,FCIMAGE_COLUMN_THUMBIMAGEPATH, FCIMAGE_COLUMN_DATETIME, FCIMAGE_COLUMN_ISVIDEO};
		int allCntPhoto = 0;
		int allCntVideo = 0;
		int allCnt = 0;
		
		// Cutoff in milliseconds; 24L keeps the product in long arithmetic. Example: 7 days gives
		// 7 x 86,400,000 = 604,800,000 ms before todayTime, while 25 days (2,160,000,000 ms) would
		// already exceed the int range.
		long comparedDate = todayTime - (numberOfDays*24L*60*60*1000);
		Cursor c = database.query(FCIMAGE_TABLE_NAME,projection,null,null,null,null,null);
		c.moveToFirst();
		while(!c.isAfterLast())
		{
			String strFormatedDate = c.getString(3);
			// Parsed with the same pattern used when rows are created, in the default time zone; a
			// null or differently formatted datetime throws inside the try, and that row is left
			// out of every count.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddkkmmss");
			try
			{
				Date imageDate = dateFormat.parse(strFormatedDate);
				long oldTime = imageDate.getTime();
				if (oldTime > comparedDate)
				{
					if (c.getInt(4) == 1)
					{
						allCntVideo++;
					}
					else
					{
						allCntPhoto++;
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			c.moveToNext();
		}
		c.close();
		allCnt = allCntPhoto + allCntVideo;
		
		if (1 == typeOfMedia)
		{
			return allCntPhoto;
		}
		else if (2 == typeOfMedia)
		{
			return allCntVideo;
		}
		else
		{
			return allCnt;
		}
	}
	
	/**
	 * Relies on the column order of getImageInfoList(); returns null for rows whose thumbnail is
	 * not downloaded, which the caller drops. The HD path is set only when the HD status is
	 * non-zero, while the status itself is always copied; the description is always empty and the
	 * orientation comes from the HD column.
	 */
	private ImageInfo cursorToImageInfo(Cursor c) {
		ImageInfo iInfo = null;
		int thumbDownloaded = c.getInt(9);
		int hdDownloaded = c.getInt(8);
		if (thumbDownloaded == 0) {
			return iInfo;
		}

		iInfo = new ImageInfo();
		iInfo.setThumbnailImagePath(c.getString(2));
		if (hdDownloaded != 0) {
			iInfo.setPath(c.getString(1));
		}
		
		iInfo.setHdDownloadStatus(c.getInt(8));//FCIMAGE_COLUMN_HDDOWNLOADSTATUS
		iInfo.setDataTimeString(c.getString(10));
		iInfo.setImageSourceType(c.getInt(14));
		iInfo.setOrientNum(c.getInt(11));
		iInfo.setUnsyncFlag(c.getInt(13));
		iInfo.setSharedTime(c.getString(15));
		iInfo.setPhoneHid(c.getString(16));
		iInfo.setIsVideo(c.getInt(17));
		iInfo.setPhotoDesc("");

		iInfo.setDbKey(c.getString(0));
		
		return iInfo;
	}
	
	/**
	 * Used with the 15-column projections of getLocalImageList and getLocalImageManagerByPath;
	 * reads the paths, datetime, type (index 14) and the thumbnail orientation (index 12). Never
	 * returns null.
	 */
	private ImageInfo cursorToLocalImageInfo(Cursor c) {
		
		ImageInfo iInfo = new ImageInfo();
		iInfo.setThumbnailImagePath(c.getString(2));
		iInfo.setPath(c.getString(1));
		iInfo.setDataTimeString(c.getString(10));
		iInfo.setImageSourceType(c.getInt(14));
		iInfo.setOrientNum(c.getInt(12));//FCIMAGE_COLUMN_THUMBORIENTATION
		
		return iInfo;
	}
	
	/**
	 * Returns rows with the given imagetype. Any exception while querying or reading is printed
	 * and the items read so far are returned; the cursor is closed in every case.
	 */
	public ArrayList<ImageInfo> getLocalImageList(String hostname, int imageSourceType) {
		Cursor c = null;
		ArrayList<ImageInfo> imageInfos = new ArrayList<ImageInfo>();
		String[] projection ={FCIMAGE_COLUMN_KEY,FCIMAGE_COLUMN_HDIMAGEPATH
				,FCIMAGE_COLUMN_THUMBIMAGEPATH
				,FCIMAGE_COLUMN_ENCRYPTEDFLAG
				,FCIMAGE_COLUMN_ENCRYPTEDHDIMAGEPATH
				,FCIMAGE_COLUMN_ENCRYPTEDTHUMBIMAGEPATH
				,FCIMAGE_COLUMN_HDUPLOADSTATUS
				,FCIMAGE_COLUMN_THUMBUPLOADSTATUS
				,FCIMAGE_COLUMN_HDDOWNLOADSTATUS
				,FCIMAGE_COLUMN_THUMBDOWNLOADSTATUS,
				FCIMAGE_COLUMN_DATETIME,
				FCIMAGE_COLUMN_HDORIENTATION,
				FCIMAGE_COLUMN_THUMBORIENTATION,
				FCIMAGE_COLUMN_UNSYNCFLAG,
				FCIMAGE_COLUMN_IMAGETYPE
		};
		String selectSqlStr = FCIMAGE_COLUMN_IMAGETYPE + "=?";
		String[] paremeters = {(new Integer(imageSourceType)).toString()};
		try {
			c = database.query(FCIMAGE_TABLE_NAME, projection, selectSqlStr,
					paremeters, null, null, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				ImageInfo item = cursorToLocalImageInfo(c);
				if (null != item) {
				    imageInfos.add(item);
				}
				c.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != c) {
				c.close();
			}
		}
		
		return imageInfos;
	}
	
	public void removeLocalImage(ImageInfo iDBInfo) {
	}
	
	public void saveLocalImage(ImageInfo iSrcInfo) {
	}
	
	/**
	 * Applies insertorUpdateLocalImage to each item in order; the per-item results are not
	 * collected.
	 */
	public void insertorUpdateLocalImageList(List<ImageInfo> imageSrcs) {
		for (ImageInfo iInfo : imageSrcs) {
			insertorUpdateLocalImage(iInfo);
		}
	}

	// 1-- insert, 2------update
	public int insertorUpdateLocalImage(ImageInfo iInfo) {
		
		// The key is built from the hardware id and the file name of the local path, so the same
		// file seen again updates its row. On an existing row only the HD and thumbnail paths are
		// refreshed and 2 is returned; otherwise the remaining fields are added and the row
		// inserted, returning 1.
		String key = getkeyByHwIDandFileName(new File(iInfo.getPath()).getName());
		ContentValues values = new ContentValues();
		values.put(FCIMAGE_COLUMN_HDIMAGEPATH,iInfo.getPath());
		values.put(FCIMAGE_COLUMN_THUMBIMAGEPATH,iInfo.getThumbnailImagePath());

        int ret = 2;
		int count = database.updateWithOnConflict(FCIMAGE_TABLE_NAME, values, FCIMAGE_COLUMN_KEY+"=?", new String[]{key}, SQLiteDatabase.CONFLICT_NONE);
		if (count <= 0) {
			values.put(FCIMAGE_COLUMN_KEY, key);
			values.put(FCIMAGE_COLUMN_HDDOWNLOADSTATUS, iInfo.getHdDownloadStatus());
			values.put(FCIMAGE_COLUMN_THUMBDOWNLOADSTATUS, iInfo.getThumbDownloadStatus());
			values.put(FCIMAGE_COLUMN_DATETIME, iInfo.getDataTimeString());
			values.put(FCIMAGE_COLUMN_HDORIENTATION, iInfo.getOrientNum());
			values.put(FCIMAGE_COLUMN_THUMBORIENTATION, iInfo.getOrientNum());
			values.put(FCIMAGE_COLUMN_IMAGETYPE, iInfo.getImageSourceType());
			values.put(FCIMAGE_COLUMN_PHONEHID, iInfo.getPhoneHid());
			values.put(FCIMAGE_COLUMN_ISVIDEO, iInfo.getIsVideo());
			
			// CONFLICT_IGNORE turns the insert into a no-op if a row with this key appears between
			// the update and the insert; 1 is returned in that case as well.
			database.insertWithOnConflict(FCIMAGE_TABLE_NAME, null,values,SQLiteDatabase.CONFLICT_IGNORE);
			ret = 1;
		}
		return ret;
	}
	
	/**
	 * Finds the row whose stored HD path equals imagePath exactly and returns it through
	 * cursorToLocalImageInfo, or null when no row has that path.
	 */
	public ImageInfo getLocalImageManagerByPath(String imagePath) {	
		StatusManager sm = StatusManager.getInstance();
		String hwid = sm.getHwId();
		String key = hwid + "_" + new File(imagePath).getName();
		Cursor c = null;
		ImageInfo item = null;
				
				String[] projection ={FCIMAGE_COLUMN_KEY,FCIMAGE_COLUMN_HDIMAGEPATH
						,FCIMAGE_COLUMN_THUMBIMAGEPATH
						,FCIMAGE_COLUMN_ENCRYPTEDFLAG
						,FCIMAGE_COLUMN_ENCRYPTEDHDIMAGEPATH
						,FCIMAGE_COLUMN_ENCRYPTEDTHUMBIMAGEPATH
						,FCIMAGE_COLUMN_HDUPLOADSTATUS
						,FCIMAGE_COLUMN_THUMBUPLOADSTATUS
						,FCIMAGE_COLUMN_HDDOWNLOADSTATUS
						,FCIMAGE_COLUMN_THUMBDOWNLOADSTATUS,
						FCIMAGE_COLUMN_DATETIME,
						FCIMAGE_COLUMN_HDORIENTATION,
						FCIMAGE_COLUMN_THUMBORIENTATION,
						FCIMAGE_COLUMN_UNSYNCFLAG,
						FCIMAGE_COLUMN_IMAGETYPE
				};
				c = database.query(FCIMAGE_TABLE_NAME, projection, FCIMAGE_COLUMN_HDIMAGEPATH + "=?",
						new String[]{ imagePath }, null, null, null);

				if (!c.moveToFirst()) {// not found
					c.close();
					return null;
				} else {
					item = cursorToLocalImageInfo(c);
				}
				
				c.close();
				
				return item;
	}
	
	/**
	 * Looks the row up with getImageByKey and prints it when found; an empty key or a missing row
	 * prints nothing.
	 */
	public void printTableEntry(String key) {
		FamilyCloudImage entry = getImageByKey(key);
		if (null != entry) {
			entry.printfImageInfo();
		}
	}
	
	/**
	 * Returns the full row for a key as a FamilyCloudImage, or null for a null or empty key, a
	 * missing row, or a query error (the error is printed). The 20-column projection must stay in
	 * the order that cursorToImage reads.
	 */
	public FamilyCloudImage getImageByKey(String key) {
		Cursor c = null;
		FamilyCloudImage item = null;
		String selectSqlStr = FCIMAGE_COLUMN_KEY + "=? ";
				String[] projection ={FCIMAGE_COLUMN_KEY,FCIMAGE_COLUMN_HDIMAGEPATH
						,FCIMAGE_COLUMN_THUMBIMAGEPATH
						,FCIMAGE_COLUMN_ENCRYPTEDFLAG
						,FCIMAGE_COLUMN_ENCRYPTEDHDIMAGEPATH
						,FCIMAGE_COLUMN_ENCRYPTEDTHUMBIMAGEPATH
						,FCIMAGE_COLUMN_HDUPLOADSTATUS
						,FCIMAGE_COLUMN_THUMBUPLOADSTATUS
						,FCIMAGE_COLUMN_HDDOWNLOADSTATUS
						,FCIMAGE_COLUMN_THUMBDOWNLOADSTATUS,
						FCIMAGE_COLUMN_DATETIME,
						FCIMAGE_COLUMN_HDORIENTATION,
						FCIMAGE_COLUMN_THUMBORIENTATION,
						FCIMAGE_COLUMN_UNSYNCFLAG,
						FCIMAGE_COLUMN_IMAGETYPE,
						FCIMAGE_COLUMN_SERVERMEDIANAME,
						FCIMAGE_COLUMN_TRIEDUPLOADE,
						FCIMAGE_COLUMN_SHARETIME,
						FCIMAGE_COLUMN_PHONEHID,
						FCIMAGE_COLUMN_ISVIDEO
				}; 
			    String[] paremeters = null;
			    if (StringUtils.isNotEmpty(key))
			    {
				    paremeters = new String[] {key};
			    }
			    else
			    {
			    	return null;
			    }
				try {
					c = database.query(FCIMAGE_TABLE_NAME, projection, selectSqlStr,
							paremeters, null, null, null);

					if (!c.moveToFirst()) {// not found
						c.close();
						return null;
					} else {
						item = cursorToImage(c);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (null != c) {
						c.close();
					}
				}
				
				return item;
	}
	
	/**
	 * Writes the bean's columns: needAddFlag chooses an insert or an update by key. Text fields
	 * that are null or empty are left out, so an update keeps their stored values and an insert
	 * leaves them NULL, while integer fields are always written. Failures are printed, not thrown,
	 * and insert itself reports a duplicate key by returning -1.
	 */
	public void saveImage(FamilyCloudImage imageInfoBean, boolean needAddFlag)
	{
		ContentValues values = new ContentValues();
		String key = imageInfoBean.getKey();
		if (StringUtils.isEmpty(key)) {
			Log.e(LOG_TAG, "key is empty!!");
			return;
		}
		if (StringUtils.isNotEmpty(imageInfoBean.getKey())) {
			values.put(FCIMAGE_COLUMN_KEY, imageInfoBean.getKey());
		}
		if (StringUtils.isNotEmpty(imageInfoBean.getHdimagepath()))
		{
			values.put(FCIMAGE_COLUMN_HDIMAGEPATH, imageInfoBean.getHdimagepath());
		}
		if (StringUtils.isNotEmpty(imageInfoBean.getThumbimagepath()))
		{
			values.put(FCIMAGE_COLUMN_THUMBIMAGEPATH, imageInfoBean.getThumbimagepath());
		}
		values.put(FCIMAGE_COLUMN_ENCRYPTEDFLAG, imageInfoBean.getEncryptedflag());
		if (StringUtils.isNotEmpty(imageInfoBean.getEncryptedhdimagepath()))
		{
			values.put(FCIMAGE_COLUMN_ENCRYPTEDHDIMAGEPATH, imageInfoBean.getEncryptedhdimagepath());
		}
		if (StringUtils.isNotEmpty(imageInfoBean.getEncryptedthumbimagepath()))
		{
			values.put(FCIMAGE_COLUMN_ENCRYPTEDTHUMBIMAGEPATH, imageInfoBean.getEncryptedthumbimagepath());
		}
		values.put(FCIMAGE_COLUMN_HDUPLOADSTATUS, imageInfoBean.getHduploadstatus());
		values.put(FCIMAGE_COLUMN_THUMBUPLOADSTATUS, imageInfoBean.getThumbuploadstatus());
		values.put(FCIMAGE_COLUMN_HDDOWNLOADSTATUS, imageInfoBean.getHddownloadstatus());
		values.put(FCIMAGE_COLUMN_THUMBDOWNLOADSTATUS, imageInfoBean.getThumbdownloadstatus());
		if (StringUtils.isNotEmpty(imageInfoBean.getDatetime()))
		{
			values.put(FCIMAGE_COLUMN_DATETIME, imageInfoBean.getDatetime());
		}
		values.put(FCIMAGE_COLUMN_HDORIENTATION, imageInfoBean.getHdorientation());
		values.put(FCIMAGE_COLUMN_THUMBORIENTATION, imageInfoBean.getThumborientation());
		values.put(FCIMAGE_COLUMN_UNSYNCFLAG, imageInfoBean.getUnsyncflag());
		values.put(FCIMAGE_COLUMN_IMAGETYPE, imageInfoBean.getImagetype());
		if (StringUtils.isNotEmpty(imageInfoBean.getServerfilename()))
		{
			values.put(FCIMAGE_COLUMN_SERVERMEDIANAME, imageInfoBean.getServerfilename());
		}
		values.put(FCIMAGE_COLUMN_TRIEDUPLOADE, imageInfoBean.getTrieduploaded());
		if (StringUtils.isNotEmpty(imageInfoBean.getSharetime()))
		{
			values.put(FCIMAGE_COLUMN_SHARETIME, imageInfoBean.getSharetime());
		}
		values.put(FCIMAGE_COLUMN_ISVIDEO, imageInfoBean.getIsvideo());

		try {
			if ( needAddFlag) {
				database.insert(FCIMAGE_TABLE_NAME, null, values);
			}else {
				database.update(FCIMAGE_TABLE_NAME,values, FCIMAGE_COLUMN_KEY+"=?", new String[]{imageInfoBean.getKey()});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Like getImageList(int) but converts each row to an ImageInfo through ImageToImageInfo;
	 * unlike getImageInfoList() it keeps rows whose thumbnail is not downloaded.
	 */
	public ArrayList<ImageInfo> getImageInfoList(int imageSourceType) {
		Cursor c = null;
		ArrayList<ImageInfo> imageInfos = new ArrayList<ImageInfo>();
		String[] projection ={FCIMAGE_COLUMN_KEY,FCIMAGE_COLUMN_HDIMAGEPATH
				,FCIMAGE_COLUMN_THUMBIMAGEPATH
				,FCIMAGE_COLUMN_ENCRYPTEDFLAG
				,FCIMAGE_COLUMN_ENCRYPTEDHDIMAGEPATH
				,FCIMAGE_COLUMN_ENCRYPTEDTHUMBIMAGEPATH
				,FCIMAGE_COLUMN_HDUPLOADSTATUS
				,FCIMAGE_COLUMN_THUMBUPLOADSTATUS
				,FCIMAGE_COLUMN_HDDOWNLOADSTATUS
				,FCIMAGE_COLUMN_THUMBDOWNLOADSTATUS,
				FCIMAGE_COLUMN_DATETIME,
				FCIMAGE_COLUMN_HDORIENTATION,
				FCIMAGE_COLUMN_THUMBORIENTATION,
				FCIMAGE_COLUMN_UNSYNCFLAG,
				FCIMAGE_COLUMN_IMAGETYPE,
				FCIMAGE_COLUMN_SERVERMEDIANAME,
				FCIMAGE_COLUMN_TRIEDUPLOADE,
				FCIMAGE_COLUMN_SHARETIME,
				FCIMAGE_COLUMN_PHONEHID,
				FCIMAGE_COLUMN_ISVIDEO
		};
		String selectSqlStr = FCIMAGE_COLUMN_IMAGETYPE + "=? ";
		String[] paremeters = {(new Integer(imageSourceType)).toString()};
		try {
			c = database.query(FCIMAGE_TABLE_NAME, projection, selectSqlStr,
					paremeters, null, null, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				FamilyCloudImage item = cursorToImage(c);
				ImageInfo imageInfo = ImageToImageInfo(item);
					imageInfos.add(imageInfo);
				c.moveToNext();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != c) {
				c.close();
			}
		}

		return imageInfos;
	}
	
	/**
	 * Counts by building the full list for the type, so the cost grows with the number of matching
	 * rows; on a query error the count covers only the rows read before it.
	 */
	public int getNumberOfImageBySourceType(int fileSourceType) {
		ArrayList<ImageInfo> imageInfos = getImageInfoList(fileSourceType);
		return imageInfos.size();
	}
	
	// local photos not yet shared: reviewFlag 0 counts those not tried for upload yet
	public int getNumberOfLocalImage(int reviewFlag) {
		// COUNT(*) always yields exactly one row, so the 0 fallback only covers an empty cursor.
		Cursor c = database.rawQuery("SELECT COUNT(*) FROM " + FCIMAGE_TABLE_NAME + " WHERE " + FCIMAGE_COLUMN_IMAGETYPE
				+ "=? AND " + FCIMAGE_COLUMN_TRIEDUPLOADE + "=?",
				new String[] { String.valueOf(ImageInfo.SOURCETYPELOCAL), String.valueOf(reviewFlag) });
		int num = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		return num;
	}

	// date ("yyyyMMddkkmmss") of the latest of those photos, "" when there is none
	public String getLastestDTByReview(int reviewFlag) {
		// MAX on the text column picks the latest time because the fixed-width "yyyyMMddkkmmss"
		// form sorts in time order; when no row matches, MAX yields NULL, which the isNull check
		// turns into the empty string.
		Cursor c = database.rawQuery("SELECT MAX(" + FCIMAGE_COLUMN_DATETIME + ") FROM " + FCIMAGE_TABLE_NAME + " WHERE "
				+ FCIMAGE_COLUMN_IMAGETYPE + "=? AND " + FCIMAGE_COLUMN_TRIEDUPLOADE + "=?",
				new String[] { String.valueOf(ImageInfo.SOURCETYPELOCAL), String.valueOf(reviewFlag) });
		String dt = c.moveToFirst() && !c.isNull(0) ? c.getString(0) : "";
		c.close();
		return dt;
	}

	/**
	 * Returns full FamilyCloudImage rows of one imagetype; on an error the rows read so far are
	 * returned.
	 */
	public ArrayList<FamilyCloudImage> getImageList(int imageSourceType) {
		Cursor c = null;
		ArrayList<FamilyCloudImage> imageInfos = new ArrayList<FamilyCloudImage>();
		String[] projection ={FCIMAGE_COLUMN_KEY,FCIMAGE_COLUMN_HDIMAGEPATH
				,FCIMAGE_COLUMN_THUMBIMAGEPATH
				,FCIMAGE_COLUMN_ENCRYPTEDFLAG
				,FCIMAGE_COLUMN_ENCRYPTEDHDIMAGEPATH
				,FCIMAGE_COLUMN_ENCRYPTEDTHUMBIMAGEPATH
				,FCIMAGE_COLUMN_HDUPLOADSTATUS
				,FCIMAGE_COLUMN_THUMBUPLOADSTATUS
				,FCIMAGE_COLUMN_HDDOWNLOADSTATUS
				,FCIMAGE_COLUMN_THUMBDOWNLOADSTATUS,
				FCIMAGE_COLUMN_DATETIME,
				FCIMAGE_COLUMN_HDORIENTATION,
				FCIMAGE_COLUMN_THUMBORIENTATION,
				FCIMAGE_COLUMN_UNSYNCFLAG,
				FCIMAGE_COLUMN_IMAGETYPE,
				FCIMAGE_COLUMN_SERVERMEDIANAME,
				FCIMAGE_COLUMN_TRIEDUPLOADE,
				FCIMAGE_COLUMN_SHARETIME,
				FCIMAGE_COLUMN_PHONEHID,
				FCIMAGE_COLUMN_ISVIDEO
		};	
		String selectSqlStr = FCIMAGE_COLUMN_IMAGETYPE + "=? ";
		String[] paremeters = {(new Integer(imageSourceType)).toString()};
		try {
			c = database.query(FCIMAGE_TABLE_NAME, projection, selectSqlStr,
					paremeters, null, null, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				FamilyCloudImage item = cursorToImage(c);
				imageInfos.add(item);
				c.moveToNext();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != c) {
				c.close();
			}
		}
		
		return imageInfos;
	}
	
	/**
	 * Same as the typed version but over all rows of the Image table.
	 */
	public ArrayList<FamilyCloudImage> getImageList() {
		Cursor c = null;
		ArrayList<FamilyCloudImage> imageInfos = new ArrayList<FamilyCloudImage>();
		String[] projection ={FCIMAGE_COLUMN_KEY,FCIMAGE_COLUMN_HDIMAGEPATH
				,FCIMAGE_COLUMN_THUMBIMAGEPATH
				,FCIMAGE_COLUMN_ENCRYPTEDFLAG
				,FCIMAGE_COLUMN_ENCRYPTEDHDIMAGEPATH
				,FCIMAGE_COLUMN_ENCRYPTEDTHUMBIMAGEPATH
				,FCIMAGE_COLUMN_HDUPLOADSTATUS
				,FCIMAGE_COLUMN_THUMBUPLOADSTATUS
				,FCIMAGE_COLUMN_HDDOWNLOADSTATUS
				,FCIMAGE_COLUMN_THUMBDOWNLOADSTATUS,
				FCIMAGE_COLUMN_DATETIME,
				FCIMAGE_COLUMN_HDORIENTATION,
				FCIMAGE_COLUMN_THUMBORIENTATION,
				FCIMAGE_COLUMN_UNSYNCFLAG,
				FCIMAGE_COLUMN_IMAGETYPE,
				FCIMAGE_COLUMN_SERVERMEDIANAME,
				FCIMAGE_COLUMN_TRIEDUPLOADE,
				FCIMAGE_COLUMN_SHARETIME,
				FCIMAGE_COLUMN_PHONEHID,
				FCIMAGE_COLUMN_ISVIDEO
		};	
		try {
			c = database.query(FCIMAGE_TABLE_NAME, projection, null,
					null, null, null, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				FamilyCloudImage item = cursorToImage(c);
				imageInfos.add(item);
				c.moveToNext();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != c) {
				c.close();
			}
		}
		
		return imageInfos;
	}
	
	/**
	 * Copies the display fields into a new ImageInfo: hasthumbnail is 1 only for a non-empty
	 * thumbnail path, the file name is taken from the HD path and the orientation from the HD
	 * orientation column.
	 */
	public ImageInfo ImageToImageInfo(FamilyCloudImage image)
	{
		ImageInfo bean = new ImageInfo();
		bean.setPath(image.getHdimagepath());
		bean.setThumbnailImagePath(image.getThumbimagepath());
		if(StringUtils.isNotEmpty(image.getThumbimagepath()))
		{
			bean.setHasthumbnail(1);
		}
		else
		{
			bean.setHasthumbnail(0);
		}
		bean.setDataTimeString(image.getDatetime());
		bean.setImageSourceType(image.getImagetype());
		bean.setOrientNum(image.getHdorientation());
		String path = bean.getPath();
		bean.setFileName(Utils.fileNameFromPath(path)); // file name contained inside is phone fname
		bean.setSharedTime(image.getSharetime());
		bean.setPhoneHid(image.getPhoneHid());
		bean.setIsVideo(image.getIsvideo());
		
		return bean;
	}
	
	/**
	 * Builds an upload record from a row, with non-zero upload statuses as true. The file name is
	 * first derived from the HD path and then overwritten with the server file name, so the server
	 * name is what the bean carries.
	 */
	public RecBean ImageToRecBean(FamilyCloudImage image) {
		RecBean bean = new RecBean();
		int hDUploaded = image.getHduploadstatus();
		int thumbUploaded = image.getThumbuploadstatus();
		bean.setFilePath(image.getHdimagepath());
		String path = bean.getFilePath(); // file path contained inside is uploaded path
		bean.setFileName(Utils.fileNameFromPath(path));
		bean.setFileThumbPath(image.getThumbimagepath());
		bean.setHdUploaded(hDUploaded != 0 ? true : false);
		bean.setThumbUploaded(thumbUploaded != 0 ? true : false);
		bean.setFileName(image.getServerfilename());
		bean.setIsVideo(image.getIsvideo()!=0?true:false);
		
		return bean;
	}
	
	/**
	 * The key comes from getkeyByHwIDandFileName on the bean's file name, matching the key
	 * insertorUpdateLocalImage builds when that name equals the name in the bean's path. Upload
	 * statuses, flags and server name are not set here.
	 */
	public FamilyCloudImage imageInfoToImage(ImageInfo imageInfoBean)
	{
		FamilyCloudImage ImageBean = new FamilyCloudImage();
		ImageBean.setKey(getkeyByHwIDandFileName(imageInfoBean.getFileName())); // input file name is phone fname
		ImageBean.setHdimagepath(imageInfoBean.getPath());
		ImageBean.setDatetime(imageInfoBean.getDataTimeString());
		ImageBean.setThumbimagepath(imageInfoBean.getThumbnailImagePath());
		ImageBean.setImagetype(imageInfoBean.getImageSourceType());
		ImageBean.setHdorientation(imageInfoBean.getOrientNum());
		ImageBean.setIsvideo(imageInfoBean.getIsVideo());
		ImageBean.setHddownloadstatus(imageInfoBean.getHdDownloadStatus());
		ImageBean.setThumbdownloadstatus(imageInfoBean.getThumbDownloadStatus());
		
		ImageBean.setLatitude(imageInfoBean.getLatitude());
		ImageBean.setLongitude(imageInfoBean.getLongitude());
		ImageBean.setGpsInfoGotten(imageInfoBean.getGpsInfoGotten());
		ImageBean.setLocality(imageInfoBean.getLocality());
		ImageBean.setCapturingPosition(imageInfoBean.getCapturingPosition());

		return ImageBean;
	}
	
	/**
	 * Reads the columns strictly by position with a running index, so the cursor must come from
	 * one of the 20-column projections in this exact order, key first and isvideo last.
	 */
	public FamilyCloudImage cursorToImage(Cursor cursor) {
		FamilyCloudImage bean = new FamilyCloudImage();
		int i = 0; 
		bean.setKey(cursor.getString(i++));
		bean.setHdimagepath(cursor.getString(i++));
		bean.setThumbimagepath(cursor.getString(i++));
		bean.setEncryptedflag(cursor.getInt(i++));
		bean.setEncryptedhdimagepath(cursor.getString(i++));
		bean.setEncryptedthumbimagepath(cursor.getString(i++));
		bean.setHduploadstatus(cursor.getInt(i++));
		bean.setThumbuploadstatus(cursor.getInt(i++));
		bean.setHddownloadstatus(cursor.getInt(i++));
		bean.setThumbdownloadstatus(cursor.getInt(i++));
		bean.setDatetime(cursor.getString(i++));
		bean.setHdorientation(cursor.getInt(i++));
		bean.setThumborientation(cursor.getInt(i++));
		bean.setUnsyncflag(cursor.getInt(i++));
		bean.setImagetype(cursor.getInt(i++));
		bean.setServerfilename(cursor.getString(i++));
		bean.setTrieduploaded(cursor.getInt(i++));
		bean.setSharetime(cursor.getString(i++));
		bean.setPhoneHid(cursor.getString(i++));
		bean.setIsvideo(cursor.getInt(i++));
		return bean;
	}
	
	/**
	 * Returns the cached hardware id, or when it is empty reads the device's Android ID and stores
	 * it in StatusManager for later calls.
	 */
	public static String getHwId() {
		StatusManager statusManager = StatusManager.getInstance();
		String hwId = statusManager.getHwId();
		
		if (StringUtils.isEmpty(hwId)) {
			hwId = Settings.Secure.getString(FamilyActivity.app.getContext().getContentResolver(), 
					Settings.Secure.ANDROID_ID);
			statusManager.setHwId(hwId);
		}
		
		return hwId;
	}
	
	/**
	 * Marks the HD copy as deleted instead of removing the row, so the record and its thumbnail
	 * stay. getkeyByHwIDandFileName always returns a non-null key here; a missing row is a silent
	 * no-op and errors are printed.
	 */
	public void removeLocalImageFileByPath(String filePath) {
		ContentValues values = new ContentValues();
		values.put(FCIMAGE_COLUMN_HDDOWNLOADSTATUS, HD_STATUS_DELETED);
		
		String key = getkeyByHwIDandFileName(new File(filePath).getName());
		if(null != key){
			try {
				database.update(FCIMAGE_TABLE_NAME,values,FCIMAGE_COLUMN_KEY+"=?",new String[]{key});
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * Deletes the row for the key outright; errors are printed, and an unknown key deletes
	 * nothing.
	 */
	public void removeImageByKey(String key) {
		try {
			database.delete(FCIMAGE_TABLE_NAME,FCIMAGE_COLUMN_KEY+"=?",new String[]{key});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the paths, time, orientation, type, server name, shared time and video flag for one
	 * key, or null when no row matches. The indices follow this method's own 9-column projection,
	 * not the full one.
	 */
	public ImageInfo getHDLocalPath(String key) {
		ImageInfo ii = null;
		String[] projection ={FCIMAGE_COLUMN_KEY, FCIMAGE_COLUMN_HDIMAGEPATH, FCIMAGE_COLUMN_THUMBIMAGEPATH, FCIMAGE_COLUMN_DATETIME,
				FCIMAGE_COLUMN_HDORIENTATION,
				FCIMAGE_COLUMN_IMAGETYPE,
				FCIMAGE_COLUMN_SERVERMEDIANAME,
				FCIMAGE_COLUMN_SHARETIME,
				FCIMAGE_COLUMN_ISVIDEO
		};
		Cursor c = database.query(FCIMAGE_TABLE_NAME,projection,FCIMAGE_COLUMN_KEY+"=?",new String[]{key},null,null,null);
		if (!c.moveToFirst()) {// not found
			c.close();
			return null;
		}
		
		ii = new ImageInfo();
		String hdPath = c.getString(1);
		String thumbPath = c.getString(2);
		String dt = c.getString(3);
		int ori = c.getInt(4);
		int imgType = c.getInt(5);
		String remotePath = c.getString(6);
		String sharedTime = c.getString(7);
		int isVideo = c.getInt(8);
		
		ii.setPath(hdPath);
		ii.setThumbnailImagePath(thumbPath);
		ii.setDataTimeString(dt);
		ii.setOrientNum(ori);
		ii.setImageSourceType(imgType);
		ii.setRemoteImage(remotePath);
		ii.setSharedTime(sharedTime);
		ii.setIsVideo(isVideo);
		c.close();
		
		return ii;
	}
		
	/**
	 * Update only: the HD status is always set; paths and phoneHid are written only when non-empty
	 * and the thumbnail flag only when thumbDownloaded is true, so empty or false arguments keep
	 * the stored values. A missing row is logged, not created.
	 */
	public void updateHDDownloadStatus(String key, int hdStatus, String updatedLocalHDPath, String updatedThumbPath, boolean thumbDownloaded, String phoneHid) {
		ContentValues values = new ContentValues();
		values.put(FCIMAGE_COLUMN_HDDOWNLOADSTATUS, hdStatus);
		if (StringUtils.isNotEmpty(updatedLocalHDPath)) {
			values.put(FCIMAGE_COLUMN_HDIMAGEPATH, updatedLocalHDPath);
		}
		if (StringUtils.isNotEmpty(updatedThumbPath)) {
			values.put(FCIMAGE_COLUMN_THUMBIMAGEPATH, updatedThumbPath);
		}
		if (thumbDownloaded) {
			values.put(FCIMAGE_COLUMN_THUMBDOWNLOADSTATUS, 1);
		}
		if (StringUtils.isNotEmpty(phoneHid)) {
			values.put(FCIMAGE_COLUMN_PHONEHID, phoneHid);
		}

	    int count = database.update(FCIMAGE_TABLE_NAME,values,FCIMAGE_COLUMN_KEY+"=?",new String[]{key});
	    if(count<=0) {
	    	Log.e(LOG_TAG, "update hd image download status failed, key: " + key);
	    }
    }
    
    /**
     * Collects rows whose HD status is HD_STATUS_NEED_DOWNLOAD as ImageInfo items carrying their
     * key and server name. Rows missing the key, HD path, thumbnail path or server name are
     * skipped.
     */
    public List<ImageInfo> getInterrupttedHDDownloadItems() {
    	List<ImageInfo> descs = new ArrayList<ImageInfo>();
		String[] projection ={FCIMAGE_COLUMN_KEY, FCIMAGE_COLUMN_HDIMAGEPATH, FCIMAGE_COLUMN_THUMBIMAGEPATH, FCIMAGE_COLUMN_DATETIME, FCIMAGE_COLUMN_HDORIENTATION,
				FCIMAGE_COLUMN_IMAGETYPE,
				FCIMAGE_COLUMN_SERVERMEDIANAME,
				FCIMAGE_COLUMN_ISVIDEO
		};
		Cursor c = database.query(FCIMAGE_TABLE_NAME,projection,FCIMAGE_COLUMN_HDDOWNLOADSTATUS+"=?",new String[]{(new Integer(HD_STATUS_NEED_DOWNLOAD)).toString()},null,null,null);
		 c.moveToFirst();
		 while (!c.isAfterLast()) {
			 String key = c.getString(0);
			 String hdPath = c.getString(1);
			 String thumbPath = c.getString(2);
			 String dt = c.getString(3);
			 int ori = c.getInt(4);
			 int imgType = c.getInt(5);
			 String remotePath = c.getString(6);
			 int isVideo = c.getInt(7);
			 // Skipping must advance the cursor before continue, or the loop would read the same
			 // row forever.
			 if (StringUtils.isEmpty(key) || StringUtils.isEmpty(hdPath) || StringUtils.isEmpty(thumbPath) || StringUtils.isEmpty(remotePath)) {
				c.moveToNext();
				continue; 
			 }
				 
			 ImageInfo ii = new ImageInfo();
			 ii.setPath(hdPath);
			 ii.setThumbnailImagePath(thumbPath);
			 ii.setDataTimeString(dt);
			 ii.setOrientNum(ori);
			 ii.setImageSourceType(imgType);
			 ii.setRemoteImage(remotePath);
			 ii.setDbKey(key);
			 ii.setIsVideo(isVideo);
			 descs.add(ii);
			 
			 c.moveToNext();
		 }
		 c.close();
		 
    	return descs;
    }
    
	/**
	 * Returns the stored datetime text for the row keyed from the remote name, or null when the
	 * name yields no key or no row matches.
	 */
	public String getDatetimeByFilePath(String remoteFile, String localPath) {
		String dt = null; 
		String[] projection ={FCIMAGE_COLUMN_KEY, FCIMAGE_COLUMN_DATETIME};
		String key = getKeyFromFileName(remoteFile);
    	if (key == null) // bad DB
    		return dt;
		Cursor c = database.query(FCIMAGE_TABLE_NAME,projection,FCIMAGE_COLUMN_KEY+"=?",new String[]{key},null,null,null);
		if (!c.moveToFirst()) {// not found
			c.close();
			return null;
		}
		dt = c.getString(1);
		c.close();
		
		return dt;
	}

	/**
	 * Always marks the thumbnail as downloaded and, for DownloadDesc.DOWNLOAD_TYPE_VIDEO_HD, also
	 * sets the HD status to downloaded; phoneHid is written only when non-empty. Update only; a
	 * missing row is logged.
	 */
	public void setEncryptedDownloadStatus(String filePath, String localPath, String phoneHid, int dtype) {
    	String key = getKeyFromFileName(filePath);// should use file name to detect
    	if (key == null) // bad DB
    		return;
		ContentValues values = new ContentValues();
		values.put(FCIMAGE_COLUMN_THUMBDOWNLOADSTATUS, 1); // mark thumb anyway to show
		if (StringUtils.isNotEmpty(phoneHid)) {
			values.put(FCIMAGE_COLUMN_PHONEHID, phoneHid);
		}
		if (DownloadDesc.DOWNLOAD_TYPE_VIDEO_HD == dtype) {
			values.put(FCIMAGE_COLUMN_HDDOWNLOADSTATUS, HD_STATUS_DOWNLOADED);
		}
	    int count = database.update(FCIMAGE_TABLE_NAME,values,FCIMAGE_COLUMN_KEY+"=?",new String[]{key});
	    if(count<=0) {
	    	Log.e(LOG_TAG, "setEncryptedDownloadStatus failed, key: " + key);
	    }
	}

	public String getPhotoDesc(String path, String localityStr, String capturingPositionStr) {
		return "";
	}
	
	public void setPhotoDesc(String path, String desc) {
	}
}
