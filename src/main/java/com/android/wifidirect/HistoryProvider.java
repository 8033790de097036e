/*
 * Stores transfer history records and a per-device list in a local SQLite database, and exposes
 * both tables through a content provider with two fixed URIs. Static helpers on the same class
 * turn HistoryData and UserInfo objects into ContentValues, send them through the ContentResolver,
 * and rebuild objects from the returned cursors. When a provider write on a matched URI succeeds,
 * it notifies observers on the URI it was called with, and this is how registered ContentObservers
 * learn of changes. Each per-file list in HistoryData is packed into one text column, joined by a
 * fixed separator, and split apart again on read.
 */
package com.android.wifidirect;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;

public class HistoryProvider extends ContentProvider {
	/**
	 * Authority shared by both content URIs and the URI matcher; it must equal the authority the
	 * provider is registered under for ContentResolver calls to reach this class.
	 */
	public static final String AUTHORITY = "wifidirect.history";

	public static final String ACTION_HISTORY_ITEM_UPDATED = "history_item_updated";
	public static final String ACTION_HISTORY_ITEM_DELETED = "history_item_deleted";
	public static final String ACTION_HISTORY_ITEM_INSERTED = "history_item_inserted";

	private static final String TAG = "HistoryProvider";

	private static final String DATABASE_NAME = "history.db";
	/**
	 * Raising this version makes the helper run onUpgrade, which drops and recreates both tables,
	 * so all stored history and list rows are lost.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String TABLE_HISTORY = "historys";
	/**
	 * Newest history entries come first, because the provider's insert stamps DATE_TIME with the
	 * current time in milliseconds.
	 */
	private static final String DEFAULT_ORDER_HISTORY = HistoryData.DATE_TIME
			+ " DESC";
	private static final String TABLE_LIST = "list";
	/**
	 * List rows come oldest first, by the stamp the provider's insert writes into
	 * UserInfo.DATE_TIME.
	 */
	private static final String DEFAULT_ORDER_LIST = UserInfo.DATE_TIME
			+ " ASC";

	/**
	 * Match codes returned by sUriMatcher; any other URI yields NO_MATCH and falls into each
	 * method's default branch.
	 */
	private static final int HISTORY = 1;
	private static final int LIST = 2;

	/**
	 * Each URI names a whole table; the matcher registers only these bare paths, so a URI with a
	 * row id appended matches neither code.
	 */
	public static final Uri CONTENT_URI_HISTORY = Uri
			.parse("content://" + AUTHORITY + "/" + TABLE_HISTORY);
	public static final Uri CONTENT_URI_LIST = Uri.parse("content://"
			+ AUTHORITY + "/" + TABLE_LIST);

	private static final UriMatcher sUriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI(AUTHORITY, TABLE_HISTORY, HISTORY);
		sUriMatcher.addURI(AUTHORITY, TABLE_LIST, LIST);
	}

	/**
	 * Created in onCreate; the database file itself is opened by the first getReadableDatabase or
	 * getWritableDatabase call.
	 */
	private DatabaseHelper mOpenHelper;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Stays 0 for an unmatched URI, so the caller gets 0 and no notification is sent.
		int count = 0;
		switch (sUriMatcher.match(uri)) {
		case HISTORY:
			count = mOpenHelper.getWritableDatabase().delete(TABLE_HISTORY,
					selection, selectionArgs);
			// Only a delete that removed at least one row notifies, so a selection matching
			// nothing leaves observers untouched.
			if (count > 0) {
				// notify the change of delete data
				getContext().getContentResolver().notifyChange(uri, null);
			}
			break;
		case LIST:
			count = mOpenHelper.getWritableDatabase().delete(TABLE_LIST,
					selection, selectionArgs);
			if (count > 0) {
				// notify the change of delete data
				getContext().getContentResolver().notifyChange(uri, null);
			}
			break;

		default:
			break;
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public boolean onCreate() {
		// Returning true tells the framework the provider loaded; no database work happens until
		// the first query or write.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Stays null for an unmatched URI or a rejected row, which leads to the error log and the
		// null return at the end.
		Uri insertUri = null;

		switch (sUriMatcher.match(uri)) {
		// Any DATE_TIME the caller supplied is replaced by the current time, so ordering follows
		// insert time.
		case HISTORY:
			// Stamp the creation time
			values.put(HistoryData.DATE_TIME, System.currentTimeMillis());
			// SQLiteDatabase.insert returns -1 instead of throwing when the row is rejected, for
			// example when the supplied _id already exists.
			long rowId = mOpenHelper.getWritableDatabase().insert(
					TABLE_HISTORY, null, values);
			if (rowId != -1) {
				insertUri = ContentUris.withAppendedId(CONTENT_URI_HISTORY,
						rowId);
				//
				// We know something has changed. Notify the listeners
				// and let them decide what they should do.
				//
				// The second parameter (observer) is allowed to be null.
				//
				getContext().getContentResolver().notifyChange(uri, null);
			}
			break;
		case LIST:
			// Stamp the creation time
			values.put(UserInfo.DATE_TIME, System.currentTimeMillis());
			// mac is the primary key, so inserting a mac that is already stored returns -1; the
			// static insert(UserInfo) deletes any existing row first for this reason.
			rowId = mOpenHelper.getWritableDatabase().insert(TABLE_LIST, null,
					values);
			if (rowId != -1) {
				insertUri = ContentUris.withAppendedId(CONTENT_URI_LIST, rowId);
				//
				// We know something has changed. Notify the listeners
				// and let them decide what they should do.
				//
				// The second parameter (observer) is allowed to be null.
				//
				getContext().getContentResolver().notifyChange(uri, null);
			}
			break;

		default:
			break;
		}

		if (null != insertUri) {
			return insertUri;
		}
		LogUtil.e(TAG, "Failed to insert row into " + uri);
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		// Stays null for an unmatched URI, so the caller receives a null cursor.
		Cursor c = null;

		switch (sUriMatcher.match(uri)) {
		case HISTORY:
			// The builder only names the table. Projection, selection and sort order pass through
			// unchanged, and a null sortOrder adds no ORDER BY.
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables(TABLE_HISTORY);
			SQLiteDatabase db = mOpenHelper.getReadableDatabase();
			c = qb.query(db, projection, selection, selectionArgs, null, null,
					sortOrder);
			// indicate listen to the uri to notify if data has changed
			c.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		case LIST:
			qb = new SQLiteQueryBuilder();
			qb.setTables(TABLE_LIST);
			db = mOpenHelper.getReadableDatabase();
			c = qb.query(db, projection, selection, selectionArgs, null, null,
					sortOrder);
			// indicate listen to the uri to notify if data has changed
			c.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		default:
			break;
		}

		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		// For a matched URI with no affected rows, the method logs and returns 0 early; only
		// updates that changed rows reach the log at the end.
		int count = 0;

		switch (sUriMatcher.match(uri)) {
		case HISTORY:
			count = mOpenHelper.getWritableDatabase().update(TABLE_HISTORY,
					values, selection, selectionArgs);
			if (count > 0) {
				getContext().getContentResolver().notifyChange(uri, null);
			} else {
				LogUtil.i("Notification", "update failed.");
				return count;
			}
			break;
		case LIST:
			count = mOpenHelper.getWritableDatabase().update(TABLE_LIST,
					values, selection, selectionArgs);
			if (count > 0) {
				getContext().getContentResolver().notifyChange(uri, null);
			} else {
				LogUtil.i("Notification", "update failed.");
				return count;
			}
			break;
		default:
			break;
		}
		// Reads _ID from the supplied values, so this prints null when the caller did not include
		// it; the static update(HistoryData) does include it.
		LogUtil.i("Notification", "update uri succeed. item = "
				+ values.getAsLong(HistoryData._ID));

		return count;
	}

	/**
	 * Separator between packed entries in the FILE_* text columns. String.split treats it as a
	 * regex, but it holds no regex metacharacters, so it splits on the literal text.
	 */
	private static final String SPLIT = "0-#-0";

	// HistoryData table field
	public static class HistoryData implements BaseColumns {
		/**
		 * Column names; _ID comes from BaseColumns and is the INTEGER PRIMARY KEY of the history
		 * table.
		 */
		public static final String PHOTO = "photo";
		public static final String USER_NAME = "user_name";
		public static final String USER_ADDRESS = "user_address";
		public static final String ACTION = "action";
		public static final String DONE = "done";
		public static final String SUCCESS = "succes";
		public static final String STATUS = "status";
		public static final String PROGRESS = "progress";
		public static final String FILE_COUNT = "fileCount";
		public static final String FILE_NAME = "fileName";
		public static final String FILE_SIZE = "fileSize";
		public static final String FILE_TYPE = "fileType";
		public static final String FILE_URI = "fileUri";
		public static final String DATE_TIME = "datetime";

		public int photo;
		public String userName;
		public String userAddress;
		public int action;
		public boolean done; // 1. done(success or fail) , 0. undone
		public boolean success; // 1. done ,success ,0. fail
		public int status;
		public float progress;
		public int fileCount;
		/**
		 * No helper here writes or reads this field, so a loaded item always has 0 in it.
		 */
		public int current;
		/**
		 * Parallel per-file lists, each stored packed into one text column. Loading replaces these
		 * instances, and a NULL column yields a null list.
		 */
		public ArrayList<String> fileName = new ArrayList<String>();
		public ArrayList<String> fileSize = new ArrayList<String>();
		public ArrayList<String> fileType = new ArrayList<String>();
		public ArrayList<String> fileUri = new ArrayList<String>();
		public long dateTime;
		public long id;

		/**
		 * Copies only the four progress fields, the same set the static update(HistoryData)
		 * persists; identity, user and file data stay untouched.
		 */
		public void updateValue(HistoryData object) {

			done = object.done;
			success = object.success;
			status = object.status;
			progress = object.progress;
		}

		/**
		 * Returns a new instance with empty file lists and zero or false fields.
		 */
		public static HistoryData obtain() {
			return new HistoryData();
		}
	}

	/**
	 * Creates both tables the first time the file is opened, and discards and recreates them on a
	 * version upgrade.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Both tables are created in the same call, so one database file holds both.
			db.execSQL(CREATE_TABLE_HISTORY);
			db.execSQL(CREATE_TABLE_LIST);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Dropping first lets the CREATE TABLE statements run without conflict; existing rows
			// are not migrated.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_LIST);
			onCreate(db);
		}
	}

	/**
	 * Used by loadData. onDataLoaded is called once per history row in newest-first order, then
	 * onDone once after the cursor is closed, even when there are no rows.
	 */
	public static interface DataListener {
		public void onDataLoaded(HistoryData data);

		public void onDone();
	}

	/**
	 * Packs every persisted field, including the caller-chosen id as _ID, and leaves DATE_TIME to
	 * the provider, which stamps it. Booleans become 1 or 0 so that the done=0 and done=1
	 * selections elsewhere match.
	 */
	public static void insert(Context context, HistoryData item) {
		ContentValues values = new ContentValues();
		values.put(HistoryData._ID, item.id);
		values.put(HistoryData.PHOTO, item.photo);
		values.put(HistoryData.USER_NAME, item.userName);
		values.put(HistoryData.USER_ADDRESS, item.userAddress);
		values.put(HistoryData.ACTION, item.action);
		values.put(HistoryData.DONE, item.done ? 1 : 0);
		values.put(HistoryData.SUCCESS, item.success ? 1 : 0);
		values.put(HistoryData.STATUS, item.status);
		values.put(HistoryData.PROGRESS, item.progress);
		values.put(HistoryData.FILE_COUNT, item.fileCount);
		values.put(HistoryData.FILE_NAME, constructData(item.fileName));
		values.put(HistoryData.FILE_SIZE, constructData(item.fileSize));
		values.put(HistoryData.FILE_TYPE, constructData(item.fileType));
		values.put(HistoryData.FILE_URI, constructData(item.fileUri));

		ContentResolver resolver = context.getContentResolver();
		resolver.insert(CONTENT_URI_HISTORY, values);
	}

	/**
	 * Runs the query and all callbacks synchronously on the calling thread. Each row builds a new
	 * HistoryData, so a listener may keep the objects it receives.
	 */
	public static void loadData(Context context, DataListener dataListener) {
		String[] columns = { HistoryData._ID, HistoryData.PHOTO,
				HistoryData.USER_NAME, HistoryData.USER_ADDRESS,
				HistoryData.ACTION, HistoryData.DONE, HistoryData.SUCCESS,
				HistoryData.STATUS, HistoryData.PROGRESS,
				HistoryData.FILE_COUNT, HistoryData.FILE_NAME,
				HistoryData.FILE_SIZE, HistoryData.FILE_TYPE,
				HistoryData.FILE_URI, HistoryData.DATE_TIME };

		ContentResolver resolver = context.getContentResolver();
		Cursor cur = resolver.query(CONTENT_URI_HISTORY, columns, null, null,
				DEFAULT_ORDER_HISTORY);
		HistoryData item = null;
		if (cur.moveToFirst()) {
			do {
				item = HistoryData.obtain();
				item.id = cur.getLong(cur.getColumnIndex(HistoryData._ID));
				item.photo = cur.getInt(cur.getColumnIndex(HistoryData.PHOTO));
				item.userName = cur.getString(cur
						.getColumnIndex(HistoryData.USER_NAME));
				item.userAddress = cur.getString(cur
						.getColumnIndex(HistoryData.USER_ADDRESS));
				item.action = cur
						.getInt(cur.getColumnIndex(HistoryData.ACTION));
				// Stored as 1 or 0 integers; any other stored value reads back as false.
				item.done = cur.getInt(cur.getColumnIndex(HistoryData.DONE)) == 1;
				item.success = cur.getInt(cur
						.getColumnIndex(HistoryData.SUCCESS)) == 1;
				item.status = cur
						.getInt(cur.getColumnIndex(HistoryData.STATUS));
				item.progress = cur.getFloat(cur
						.getColumnIndex(HistoryData.PROGRESS));
				item.fileCount = cur.getInt(cur
						.getColumnIndex(HistoryData.FILE_COUNT));
				item.fileName = resolveData(cur.getString(cur
						.getColumnIndex(HistoryData.FILE_NAME)));
				item.fileSize = resolveData(cur.getString(cur
						.getColumnIndex(HistoryData.FILE_SIZE)));
				item.fileType = resolveData(cur.getString(cur
						.getColumnIndex(HistoryData.FILE_TYPE)));
				item.fileUri = resolveData(cur.getString(cur
						.getColumnIndex(HistoryData.FILE_URI)));
				item.dateTime = cur.getLong(cur
						.getColumnIndex(HistoryData.DATE_TIME));

				if (dataListener != null) {
					dataListener.onDataLoaded(item);
				}
			} while (cur.moveToNext());
		}

		cur.close();

		if (dataListener != null) {
			dataListener.onDone();
		}
	}

	/**
	 * Appends rows with done=0, newest first, to the caller's list without clearing it; each row
	 * is mapped the same way as in loadData.
	 */
	public static void loadUnHandledHistoryItem(Context context,
			ArrayList<HistoryData> output) {
		String[] columns = { HistoryData._ID, HistoryData.PHOTO,
				HistoryData.USER_NAME, HistoryData.USER_ADDRESS,
				HistoryData.ACTION, HistoryData.DONE, HistoryData.SUCCESS,
				HistoryData.STATUS, HistoryData.PROGRESS,
				HistoryData.FILE_COUNT, HistoryData.FILE_NAME,
				HistoryData.FILE_SIZE, HistoryData.FILE_TYPE,
				HistoryData.FILE_URI, HistoryData.DATE_TIME };
		ContentResolver resolver = context.getContentResolver();
		Cursor cur = resolver.query(CONTENT_URI_HISTORY, columns, "done=0", null,
				DEFAULT_ORDER_HISTORY);

		HistoryData item = null;
		if (cur.moveToFirst()) {
			do {
				item = HistoryData.obtain();
				item.id = cur.getLong(cur.getColumnIndex(HistoryData._ID));
				item.photo = cur.getInt(cur.getColumnIndex(HistoryData.PHOTO));
				item.userName = cur.getString(cur
						.getColumnIndex(HistoryData.USER_NAME));
				item.userAddress = cur.getString(cur
						.getColumnIndex(HistoryData.USER_ADDRESS));
				item.action = cur
						.getInt(cur.getColumnIndex(HistoryData.ACTION));
				item.done = cur.getInt(cur.getColumnIndex(HistoryData.DONE)) == 1;
				item.success = cur.getInt(cur
						.getColumnIndex(HistoryData.SUCCESS)) == 1;
				item.status = cur
						.getInt(cur.getColumnIndex(HistoryData.STATUS));
				item.progress = cur.getFloat(cur
						.getColumnIndex(HistoryData.PROGRESS));
				item.fileCount = cur.getInt(cur
						.getColumnIndex(HistoryData.FILE_COUNT));
				item.fileName = resolveData(cur.getString(cur
						.getColumnIndex(HistoryData.FILE_NAME)));
				item.fileSize = resolveData(cur.getString(cur
						.getColumnIndex(HistoryData.FILE_SIZE)));
				item.fileType = resolveData(cur.getString(cur
						.getColumnIndex(HistoryData.FILE_TYPE)));
				item.fileUri = resolveData(cur.getString(cur
						.getColumnIndex(HistoryData.FILE_URI)));
				item.dateTime = cur.getLong(cur
						.getColumnIndex(HistoryData.DATE_TIME));

				output.add(item);
			} while (cur.moveToNext());
		}

		cur.close();

	}

	/**
	 * Returns null when no row has this id. The id is a long, so concatenating it gives a plain
	 * numeric selection such as _id=42.
	 */
	public static HistoryData getSingleItem(Context context, long id) {
		String[] columns = { HistoryData._ID, HistoryData.PHOTO,
				HistoryData.USER_NAME, HistoryData.USER_ADDRESS,
				HistoryData.ACTION, HistoryData.DONE, HistoryData.SUCCESS,
				HistoryData.STATUS, HistoryData.PROGRESS,
				HistoryData.FILE_COUNT, HistoryData.FILE_NAME,
				HistoryData.FILE_SIZE, HistoryData.FILE_TYPE,
				HistoryData.FILE_URI, HistoryData.DATE_TIME };
		ContentResolver resolver = context.getContentResolver();
		Cursor cur = resolver.query(CONTENT_URI_HISTORY, columns, "_id=" + id,
				null, DEFAULT_ORDER_HISTORY);

		HistoryData item = null;
		if (cur.moveToFirst()) {
			item = HistoryData.obtain();
			item.id = cur.getLong(cur.getColumnIndex(HistoryData._ID));
			item.photo = cur.getInt(cur.getColumnIndex(HistoryData.PHOTO));
			item.userName = cur.getString(cur
					.getColumnIndex(HistoryData.USER_NAME));
			item.userAddress = cur.getString(cur
					.getColumnIndex(HistoryData.USER_ADDRESS));
			item.action = cur.getInt(cur.getColumnIndex(HistoryData.ACTION));
			item.done = cur.getInt(cur.getColumnIndex(HistoryData.DONE)) == 1;
			item.success = cur.getInt(cur.getColumnIndex(HistoryData.SUCCESS)) == 1;
			item.status = cur.getInt(cur.getColumnIndex(HistoryData.STATUS));
			item.progress = cur
					.getFloat(cur.getColumnIndex(HistoryData.PROGRESS));
			item.fileCount = cur.getInt(cur
					.getColumnIndex(HistoryData.FILE_COUNT));
			item.fileName = resolveData(cur.getString(cur
					.getColumnIndex(HistoryData.FILE_NAME)));
			item.fileSize = resolveData(cur.getString(cur
					.getColumnIndex(HistoryData.FILE_SIZE)));
			item.fileType = resolveData(cur.getString(cur
					.getColumnIndex(HistoryData.FILE_TYPE)));
			item.fileUri = resolveData(cur.getString(cur
					.getColumnIndex(HistoryData.FILE_URI)));
			item.dateTime = cur.getLong(cur
					.getColumnIndex(HistoryData.DATE_TIME));
		}

		cur.close();

		return item;
	}

	// update the item with its id, only update value with done, success,
	// status and progress
	// return the count of effected row, 0 if there has no row
	public static int update(Context context, HistoryData item) {
		// _ID is included so the provider's log can print the item id; writing it back leaves the
		// key unchanged, because the selection matches the same id.
		ContentValues values = new ContentValues();
		values.put(HistoryData._ID, item.id);
		values.put(HistoryData.DONE, item.done ? 1 : 0);
		values.put(HistoryData.SUCCESS, item.success ? 1 : 0);
		values.put(HistoryData.STATUS, item.status);
		values.put(HistoryData.PROGRESS, item.progress);

		ContentResolver resolver = context.getContentResolver();
		return resolver.update(CONTENT_URI_HISTORY, values, "_id=" + item.id,
				null);
	}

	public static void delete(Context context, HistoryData item) {
		ContentResolver resolver = context.getContentResolver();
		// Removes the single row with this id; the provider notifies observers only if a row was
		// actually removed.
		resolver.delete(CONTENT_URI_HISTORY, "_id=" + item.id, null);
	}

	/**
	 * Removes only finished rows (done=1); rows still in progress are kept.
	 */
	public static void deleteAll(Context context) {
		ContentResolver resolver = context.getContentResolver();
		int count = resolver.delete(CONTENT_URI_HISTORY, "done=1", null);
		if (count > 0) {
			context.getContentResolver().notifyChange(CONTENT_URI_HISTORY, null);
		}
	}

	// register the observer to observe the data change
	public static void registerHistoryContentObserver(Context context,
			ContentObserver observer) {
		ContentResolver resolver = context.getContentResolver();
		// Passing true for notifyForDescendants means the observer also fires for notifications on
		// URIs below the table path.
		resolver.registerContentObserver(CONTENT_URI_HISTORY, true, observer);
	}

	public static void registerListContentObserver(Context context,
			ContentObserver observer) {
		ContentResolver resolver = context.getContentResolver();
		resolver.registerContentObserver(CONTENT_URI_LIST, true, observer);
	}

	public static void unRegisterContentObserver(Context context,
			ContentObserver observer) {
		ContentResolver resolver = context.getContentResolver();
		// Unregisters the observer from every URI it was registered on, so one call covers both
		// register methods.
		resolver.unregisterContentObserver(observer);
	}

	/**
	 * Joins the entries with SPLIT and trims the trailing separator; for example, [a.jpg, b.png]
	 * becomes a.jpg, then SPLIT, then b.png. A null list yields null, which is stored as SQL NULL.
	 */
	private static String constructData(ArrayList<String> list) {
		if (list != null) {
			StringBuilder sb = new StringBuilder();
			for (String data : list) {
				sb.append(data);
				sb.append(SPLIT);
			}

			// Skipped when nothing was appended, since then there is no trailing separator to
			// remove.
			if (sb.length() > 0) {
				sb.delete(sb.length() - SPLIT.length(), sb.length());
			}
			return sb.toString();
		}
		return null;
	}

	/**
	 * Inverse of constructData: packing [a, b] and resolving the result returns [a, b].
	 * String.split drops trailing empty strings, so empty entries at the end of the original list
	 * do not come back.
	 */
	private static ArrayList<String> resolveData(String packed) {
		if (packed == null)
			return null;

		String[] datas = packed.split(SPLIT);
		ArrayList<String> list = new ArrayList<String>();
		for (String string : datas) {
			list.add(string);
		}

		return list;
	}

	/**
	 * Column order here does not matter to the readers, because every cursor access looks up its
	 * column by name.
	 */
	private static final String CREATE_TABLE_HISTORY = "CREATE TABLE "
			+ TABLE_HISTORY + "(" + HistoryData._ID + " INTEGER PRIMARY KEY,"
			+ HistoryData.PHOTO + " INTEGER," + HistoryData.USER_NAME + " TEXT,"
			+ HistoryData.USER_ADDRESS + " TEXT," + HistoryData.ACTION
			+ " INTEGER," + HistoryData.DONE + " INTEGER,"
			+ HistoryData.SUCCESS + " INTEGER," + HistoryData.STATUS
			+ " INTEGER," + HistoryData.PROGRESS + " FLOAT,"
			+ HistoryData.FILE_COUNT + " INTEGER," + HistoryData.FILE_NAME
			+ " TEXT," + HistoryData.FILE_SIZE + " TEXT," + HistoryData.FILE_TYPE
			+ " TEXT," + HistoryData.DATE_TIME + " INTEGER," + HistoryData.FILE_URI
			+ " TEXT" + ");";

	/**
	 * One row per device in the list table, keyed by MAC; isBlocked decides whether a row is
	 * returned by loadBlackList or by loadWhiteList.
	 */
	public static class UserInfo {
		public static final String MAC = "mac";
		public static final String NAME = "name";
		public static final String PHOTO = "photo";
		public static final String BLOCKED = "blocked";
		/**
		 * Written only by the provider's insert; no UserInfo field holds this value.
		 */
		public static final String DATE_TIME = "datatime";

		public String macAddress;
		public String userName;
		public int userPhoto;
		public boolean isBlocked;

		/**
		 * Returns true when the MAC, name or photo differs. isBlocked is not compared, and a null
		 * argument counts as no difference.
		 */
		public boolean differ(UserInfo info) {
			boolean result = false;
			if (info != null) {
				if (!info.macAddress.equals(macAddress)) {
					result = true;
				} else if (!info.userName.equals(userName)) {
					result = true;
				} else if (info.userPhoto != userPhoto) {
					result = true;
				}
			}

			return result;
		}
	}

	/**
	 * mac is the TEXT PRIMARY KEY, so the table holds at most one row per address; the
	 * UserInfo.DATE_TIME column is filled by the provider's insert.
	 */
	private static final String CREATE_TABLE_LIST = "CREATE TABLE " + TABLE_LIST
			+ "(" + UserInfo.MAC + " TEXT PRIMARY KEY," + UserInfo.NAME
			+ " TEXT," + UserInfo.PHOTO + " INTEGER," + UserInfo.BLOCKED
			+ " INTEGER," + UserInfo.DATE_TIME + " INTEGER" + ");";

	// add the user item to list, if it has existed, overwritten it
	public static void insert(Context context, UserInfo item) {
		// Replaces by delete-then-insert rather than by update, so an existing device gets a fresh
		// stamp and moves to the end of the oldest-first order; observers receive two
		// notifications.
		String[] columns = { UserInfo.MAC };
		ContentResolver resolver = context.getContentResolver();
		Cursor cur = resolver.query(CONTENT_URI_LIST, columns, UserInfo.MAC
				+ "=?", new String[] { item.macAddress }, DEFAULT_ORDER_LIST);

		// The cursor is closed on both branches before the next resolver call.
		if (cur.moveToFirst()) {
			// exist
			cur.close();
			delete(context, item);
		} else {
			cur.close();
		}

		ContentValues values = new ContentValues();
		values.put(UserInfo.MAC, item.macAddress);
		values.put(UserInfo.NAME, item.userName);
		values.put(UserInfo.PHOTO, item.userPhoto);
		values.put(UserInfo.BLOCKED, item.isBlocked ? 1 : 0);

		resolver.insert(CONTENT_URI_LIST, values);
	}

	/**
	 * Matches by MAC through a bound argument and leaves UserInfo.DATE_TIME alone, so the row
	 * keeps its list position; returns 0 if the device is not stored.
	 */
	public static int update(Context context, UserInfo item) {
		ContentValues values = new ContentValues();
		values.put(UserInfo.MAC, item.macAddress);
		values.put(UserInfo.NAME, item.userName);
		values.put(UserInfo.PHOTO, item.userPhoto);
		values.put(UserInfo.BLOCKED, item.isBlocked ? 1 : 0);

		ContentResolver resolver = context.getContentResolver();
		return resolver.update(CONTENT_URI_LIST, values, UserInfo.MAC + "=?",
				new String[] { item.macAddress });
	}

	/**
	 * Removes the row for this MAC; a MAC that is not stored removes nothing and sends no
	 * notification.
	 */
	public static void delete(Context context, UserInfo item) {
		ContentResolver resolver = context.getContentResolver();
		resolver.delete(CONTENT_URI_LIST, UserInfo.MAC + "=?",
				new String[] { item.macAddress });
	}

	/**
	 * Appends blocked devices, oldest first, to output without clearing it.
	 */
	public static void loadBlackList(Context context, ArrayList<UserInfo> output) {
		String[] columns = { UserInfo.MAC, UserInfo.NAME, UserInfo.PHOTO,
				UserInfo.BLOCKED };
		ContentResolver resolver = context.getContentResolver();
		Cursor cur = resolver.query(CONTENT_URI_LIST, columns, "blocked=1",
				null, DEFAULT_ORDER_LIST);
		UserInfo item = null;
		if (cur.moveToFirst()) {
			do {
				item = new UserInfo();
				item.macAddress = cur.getString(cur.getColumnIndex(UserInfo.MAC));
				item.userName = cur.getString(cur.getColumnIndex(UserInfo.NAME));
				item.userPhoto = cur.getInt(cur.getColumnIndex(UserInfo.PHOTO));
				item.isBlocked = cur.getInt(cur.getColumnIndex(UserInfo.BLOCKED)) == 1;

				output.add(item);
			} while (cur.moveToNext());
		}

		cur.close();
	}

	/**
	 * Same mapping as loadBlackList, but for rows with blocked=0.
	 */
	public static void loadWhiteList(Context context, ArrayList<UserInfo> output) {
		String[] columns = { UserInfo.MAC, UserInfo.NAME, UserInfo.PHOTO,
				UserInfo.BLOCKED };
		ContentResolver resolver = context.getContentResolver();
		Cursor cur = resolver.query(CONTENT_URI_LIST, columns, "blocked=0",
				null, DEFAULT_ORDER_LIST);
		UserInfo item = null;
		if (cur.moveToFirst()) {
			do {
				item = new UserInfo();
				item.macAddress = cur.getString(cur.getColumnIndex(UserInfo.MAC));
				item.userName = cur.getString(cur.getColumnIndex(UserInfo.NAME));
				item.userPhoto = cur.getInt(cur.getColumnIndex(UserInfo.PHOTO));
				item.isBlocked = cur.getInt(cur.getColumnIndex(UserInfo.BLOCKED)) == 1;

				output.add(item);
			} while (cur.moveToNext());
		}

		cur.close();
	}
}
