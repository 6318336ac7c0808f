/*
 * Opens one writable SQLite connection through a nested SQLiteOpenHelper and moves rows to and
 * from DBInfo objects: insert and update copy an object's column map into ContentValues, and find
 * clones a template object for each result row. rawQueryAsync queries on a new thread and posts
 * the cursor back through a Handler to the listener, tagged with the caller's identifier.
 */
package com.jalvadex.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class DB {

	private Context _context;

	private SQLiteDatabase sqdb;
	private DBHelper helper;
	private DBListener dbListener;
	/**
	 * It is created in the constructor, so it posts to the Looper of the thread that built this
	 * DB, and that thread must have a Looper.
	 */
	private Handler handler;

	/**
	 * Receives the identifier given to rawQueryAsync, so one listener can tell several pending
	 * queries apart.
	 */
	public interface DBListener {
		void onDataFetchedSucessfully(int withId, Cursor cursor);
	}

	public static String _DB_NAME = "mistako.db";
	private static int _DB_VERSION = 2;

	public DB(Context context) {
		_context = context;

		handler = new Handler();
		
		helper = new DBHelper(_context, _DB_NAME, null, _DB_VERSION);
		sqdb = helper.getWritableDatabase();
	}

	/**
	 * Drops every reference without closing sqdb; with helper gone, open() cannot revive this
	 * instance.
	 */
	public void clear() {
		this._context = null;
		this.sqdb = null;
		this.helper = null;
		this.handler = null;
		this.dbListener = null;
	}

	public void setDBListener(DBListener listener) {
		dbListener = listener;
	}

	public void open() {
		sqdb = helper.getWritableDatabase();
	}

	public void close() {
		sqdb.close();
	}

	public SQLiteDatabase getSqliteDB() {
		return sqdb;
	}

	public void rawQueryAsync(final int queryIdentifier, final String query,
			final String[] whereArgs) {
		new Thread() {
			public void run() {
				// The query runs on the worker thread and the cursor is handed over open;
				// dbListener is read only when the posted Runnable runs.
				final Cursor c = sqdb.rawQuery(query, whereArgs);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (dbListener != null) {
							dbListener.onDataFetchedSucessfully(queryIdentifier, c);
						}
					}
				});
			}
		}.start();
	}
	
	/**
	 * For example, with table "message" and whereClause "_id=3" this runs "delete from message
	 * where _id=3"; a null whereClause deletes every row.
	 */
	public void clear(DBInfo info, String whereClause) {
		getSqliteDB().execSQL("delete from " + info.getTable()
				+ (whereClause == null ? "" : " where " + whereClause));
	}

	/**
	 * Each map entry becomes a string column value, so the map keys must be column names of
	 * info.getTable().
	 */
	public void insert(DBInfo info) {
		ContentValues cv = new ContentValues();
		HashMap<String, String> values = info.getColumnValuesMap();
		Set<String> keys = values.keySet();
		for (String key : keys.toArray(new String[] {})) {
			cv.put(key, values.get(key));
		}

		getSqliteDB().insert(info.getTable(), null, cv);
	}

	public void update(DBInfo info, String whereClause, String[] whereArgs) {

		ContentValues cv = new ContentValues();
		HashMap<String, String> values = info.getColumnValuesMap();
		Set<String> keys = values.keySet();
		for (String key : keys.toArray(new String[] {})) {
			cv.put(key, values.get(key));
		}

		getSqliteDB().update(info.getTable(), cv, whereClause, whereArgs);
	}

	/**
	 * Returns an empty list when the query yields no rows; the passed template itself is never
	 * filled.
	 */
	public ArrayList<DBInfo> find(DBInfo info, String query, String[] whereArgs) {
		ArrayList<DBInfo> values = new ArrayList<DBInfo>();

		Cursor c = getSqliteDB().rawQuery(query, whereArgs);
		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				// Each row's object is copied from the previous row's filled one, and every column
				// of the current row is then mapped over it.
				info = info.clone();
				String[] names = c.getColumnNames();
				for (String name : names) {
					info.mapValueOf(name,
							c.getString(c.getColumnIndex(name)));
				}
				c.moveToNext();
				values.add(info);
			}
		}
		c.close();

		return values;
	}

	public ArrayList<DBInfo> find(DBInfo info, String whereClause,
			String[] whereArgs, String orderby) {
		// Only a space is put before orderby, so it must carry its own keywords: whereClause
		// "IsAudio=?" with orderby "order by _id desc" gives "select * from message where
		// IsAudio=? order by _id desc".
		return find(info, "select * from " + info.getTable()
				+ (whereClause == null ? "" : " where " + whereClause)
				+ (orderby == null ? "" : " " + orderby), whereArgs);
	}

	public static class Table {
		public static class Name {
			public static final String Message = "message";
		}

		public static enum Message {
			_id /* Primary Key, Integer, Not Null */, Text /* Varchar 255 */, IsAudio /* Boolean */, Date
			/* Varchar 25 */;
		}
	}

	class DBHelper extends SQLiteOpenHelper {
		public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
				int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTables(db);
		}

		private void createTables(SQLiteDatabase db) {
			try {
				db.execSQL("PRAGMA foreign_keys=ON;");
				String sql = " create table if not exists `"
						+ Table.Name.Message + "` ("
						+ "`" + Table.Message._id
						+ "` integer primary key autoincrement, "
						+ "`" + Table.Message.Text + "` varchar(255), "
						+ "`" + Table.Message.IsAudio + "` boolean, "
						+ "`" + Table.Message.Date + "` varchar(25)"
						+ ")";
				db.execSQL(sql);

				insertAnyInitialRecords(db);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// This is keyed on newVersion alone, so any upgrade ending at 2 runs update2 whatever
			// oldVersion was, and other targets do nothing.
			switch (newVersion) {
			case 2: update2(db);
			}
		}
		
		private void insertAnyInitialRecords(SQLiteDatabase db) {
		}
		
		/**
		 * Fresh installs get IsAudio from createTables and never reach this, since it runs only
		 * through onUpgrade.
		 */
		private void update2(SQLiteDatabase db) {
			db.execSQL("alter table `" + Table.Name.Message + "` add column `" + Table.Message.IsAudio +"` boolean");
		}
	}
}
