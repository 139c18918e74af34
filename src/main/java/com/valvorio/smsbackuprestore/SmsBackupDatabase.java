/*
 * Wraps a local SQLite database named smsbackup with three tables: copies of messages (sms), one
 * row per backup (smsbackupnum) and a settings-and-counters row (smsbackupinfo). openDatabase must
 * run first, because it stores the writable handle in the database field that every other method
 * dereferences; closeDatabase releases it. Messages are tied to their backup by backup_num, so
 * reads filter on it and deleteBackup removes rows from both tables by the same numbers.
 * Cursor-returning methods hand back open cursors positioned at their first row where there is
 * one, and the caller closes them. Methods returning plain values close their own cursors.
 */
package com.valvorio.smsbackuprestore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class SmsBackupDatabase {
	private final Context context;
	private DatabaseHelper helper;
	/**
	 * Null until openDatabase succeeds; every later call uses this handle.
	 */
	private SQLiteDatabase database;

	protected SmsBackupDatabase(Context context) {
		this.context = context;
		this.helper = new DatabaseHelper(this.context);
	}

	protected SQLiteDatabase openDatabase() {

		/* Open database */
		SQLiteDatabase database = null;
		// A SQLException yields null instead of propagating, and the field keeps whatever it held
		// before.
		try {
			this.database = this.helper.getWritableDatabase();
			database = this.database;
		} catch (SQLException e) {
		}
		return database;
	}

	protected void closeDatabase() {
		/* Close database */
		if(database!=null){
			database.close();
		}
		
	}
	
	/**
	 * Changes made between beginTransaction and endTransaction are committed only if
	 * setTransactionSuccessful was called in between; otherwise endTransaction rolls them back.
	 */
	protected void beginTransaction() {
		/* Start database transaction */
		this.database.beginTransaction();
	}
	
	protected void setTransactionSuccessful() {
		/* Set database transaction as succesful */
		this.database.setTransactionSuccessful();
	}
	
	protected void endTransaction() {
		/* End database transaction */
		try{
		this.database.endTransaction();
		}catch(Exception e){
			
		}
	}

	protected boolean insertSms(ContentValues values) {
		/* Insert sms to database, returns true if inserted */
		boolean inserted = false;
		// insertOrThrow turns constraint and other insert errors into an exception, which is
		// caught here and reported as false.
		try {
			this.database.insertOrThrow("sms", null, values);
			inserted = true;
		} catch (Exception e) {
		}
		return inserted;

	}
	
	protected boolean insertSmsBackupNum(ContentValues values) {
		/* Insert backup entry into database, returns true if inserted */
		boolean inserted = false;
		try {
			this.database.insertOrThrow("smsbackupnum", null, values);
			inserted = true;
		} catch (Exception e) {
		}
		return inserted;

	}

	protected void updateLastBackup(ContentValues values) {
		/* Update last backup value in backup info table */
		this.database.update("smsbackupinfo", values, "lastbackup", null);
	}

	protected void updateLastRestore(ContentValues values) {
		/* Update last restore value in backup info table */
		this.database.update("smsbackupinfo", values, "lastrestore", null);
	}

	protected String getExportPath() {
		/* Get current export path from database */
		String path = null;
		// Reads the first row SQLite returns; the seeded row holds an empty string, and null comes
		// back only if the table has no rows.
		Cursor c = database.query(false, "smsbackupinfo",
				new String[] { "exportpath" }, null, null, null, null, null,
				null);
		c.moveToFirst();
		if (c.getCount() != 0) {
			path = c.getString(0);
		}
		c.close();
		return path;
	}

	protected void deleteBackup(String backups) {
		/* Delete sms backup entries and backup info from the database */
		this.database.delete("sms", "backup_num in (" + backups + ")",
				null);
		this.database.delete("smsbackupnum", "backup_num in ("
				+ backups + ")", null);
	}

	protected Cursor getBackupList() {
		/* Get backup list from database */
		Cursor c = this.database.query("smsbackupnum", new String[] {
				"backup_num", "date", "totalsms", "conversations",
				"backupname" }, null, null, null, null, "id DESC");
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}
	
	protected Cursor getSmsByBackup(String[] backup) {
		/* Get sms of a backup from database */
		Cursor c = this.database.query("sms", null,
				"backup_num = ? AND type != ?", backup, null, null,
				"date ASC");
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	protected Cursor getSmsByBackupOrderedByThread(String[] backup) {
		/* Get sms of a backup from database ordered by thread */
		Cursor c = this.database.query("sms",
				new String[] { "address", "body", "date", "type","thread_id" },
				"backup_num = ?", backup, null, null, "thread_id DESC,date");
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}
	
	protected Cursor getSmsByBackupAndThreads(String[] backup, String threads) {
		/* Get sms of a backup limited to the given threads */
		Cursor c = this.database.query("sms", null,
				"backup_num = ? AND type != ? AND thread_id in ("+threads+")", backup, null, null,
				"date ASC");
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}
	
	protected Cursor getSmsByBackupAndThreadsOrdered(String[] backup, String threads) {
		/* Get sms of a backup limited to the given threads, ordered by thread */
		Cursor c = this.database.query("sms",
				new String[] { "address", "body", "date", "type","thread_id" },
				"backup_num = ? AND thread_id in ("+threads+")", backup, null, null, "thread_id DESC,date");
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}
	
	protected Cursor getConversationSummaries(String[] backup) {
		/* Get conversation summaries from database */
		Cursor c = this.database.query(
				"sms",
				new String[] { "count(thread_id)", "address", "body", "date",
						"thread_id" }, "backup_num = ? AND type != 3", backup,
				"thread_id", null, "date DESC");
		c.moveToFirst();
		return c;
	}

	protected Integer getMaxBackupNum() {
		/* Get max backup num from SMS entries from database */
		Cursor c = null;
		Integer maxBackupNum = 0;
		try {
			c = this.database.query(true, "sms",
					new String[] { "max(backup_num)" }, null, null, null, null,
					null, "1");
			if (c.moveToFirst()) {
				maxBackupNum = c.getInt(0);
			}
		} catch (Exception e) {
			// -1 marks a query that threw, so callers can tell it apart from a value read from the
			// aggregate row.
			maxBackupNum = -1;
		} finally {
			try {
				if (c != null) {
					c.close();
				}
			} catch (Exception e) {
			}
		}
		return maxBackupNum;
	}

	protected int getBackupInfoInt(String[] column) {
		/* Get backup info from database and return it */
		int value = 0;
		// Orders by id with limit 1, so the value comes from the earliest info row, or 0 if the
		// table is empty; only index 0 of column is read.
		Cursor c = database.query(false, "smsbackupinfo", column, null, null,
				null, null, "id", "1");
		if (c.moveToFirst()) {
			value = c.getInt(0);
		}
		c.close();
		return value;
	}

	protected void incrementBackupInfo(String[] columns, String column) {
		/* Increment backup info values by one */
		Cursor c = database.query(false, "smsbackupinfo", columns, null, null,
				null, null, null, null);
		if (c.moveToFirst()) {
			int value = c.getInt(0) + 1;
			ContentValues contentValues = new ContentValues();
			contentValues.put(column, value);
			database.update("smsbackupinfo", contentValues, column, null);
			contentValues.clear();
		}
		c.close();
	}

	protected Cursor getSmsAddresses() {
		/* Get up to 2000 SMS addresses from sms table */
		Cursor c = null;
		// Distinct with limit 2000 returns at most 2000 different non-null addresses.
		c = database.query(true, "sms", new String[] { "address" },
				"address NOT null", null, null, null, null, "2000");
		c.moveToFirst();
		return c;
	}

	protected Cursor getSmsJoinedBackups(String query) {
		/* Get SMS and Backup entries using join query */
		Cursor c = null;
		// query is a caller-written condition joined with AND to the backup_num join. Results are
		// distinct and capped at 200, with the newest backup first and the oldest message first
		// within it.
		c = this.database.query(
				true,
				"sms,smsbackupnum",
				new String[] { "sms.address", "sms.body", "sms.date",
						"sms.type", "smsbackupnum.date",
						"smsbackupnum.backupname" },
				query + " AND sms.backup_num = smsbackupnum.backup_num",
				null, null, null, "smsbackupnum.date DESC,sms.date ASC", "200");
		if (c.getCount() != 0) {
			c.moveToFirst();
		}
		return c;
	}
	
	protected Cursor getSmsJoinedBackupsAll(String query) {
		/* Get SMS and Backup entries using join query */
		Cursor c = null;
		// Same join and 200-row cap as getSmsJoinedBackups, but without distinct, and returning
		// thread_id instead of the backup's date and name.
		c = this.database.query(
				false,
				"sms,smsbackupnum",
				new String[] { "sms.address", "sms.body", "sms.date",
						"sms.type", "sms.thread_id"},
				query + " AND sms.backup_num = smsbackupnum.backup_num",
				null, null, null, "smsbackupnum.date DESC,sms.date ASC", "200");
		if (c.getCount() != 0) {
			c.moveToFirst();
		}
		return c;
	}
	
	protected boolean hasBackups() {
		/* Check if database contains backups and return true if exist*/
		Cursor c = null;
		boolean hasBackups = false;
		// Limit 1 is enough, since only whether a row exists matters.
		c = database.query("smsbackupnum", new String[] { "backup_num" }, null,
				null, null, null, null, "1");
		if (c.getCount() != 0) {
			hasBackups = true;
		}
		c.close();
		return hasBackups;
	}

	protected Cursor getBackupsBefore(String date) {
		/* Get backups before date */
		Cursor c;
		// date is bound as a string argument and compared with the stored date, returning the
		// numbers of older backups.
		c = database.query("smsbackupnum", new String[] { "backup_num" },
				"date < ?", new String[] { date }, null, null, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	protected Cursor getBackupName(String backup_num) {
		/* Get backup name */
		Cursor c;
		c = database.query("smsbackupnum", new String[] { "backupname" },
				"backup_num=" + backup_num, null, null, null, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	protected void updateBackupNum(ContentValues contentValues,
			String backup_num) {
		/* Update backup values of the backup num given */
		this.database.update("smsbackupnum", contentValues, "backup_num="
				+ backup_num, null);

	}

	protected String[] getSmsColumnNames() {
		/* Get sms column names, inserting a temporary row if the table is empty */
		List<String> columnsList = new ArrayList<String>();
		String[] columns = null;
		// Distinct with limit 1 reads at most one row; the names come from the cursor's columns,
		// not from that row.
		Cursor cursor = this.database.query(true, "sms", null, null,
				null, null, null, null, "1");
		if (cursor.moveToFirst()) {
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				columnsList.add(cursor.getColumnName(i));
			}
		}else{
			// An empty table gets a row with _id -200, which is removed again by that same _id, so
			// no marker row remains.
			ContentValues contentValues = new ContentValues();
			contentValues.put("_id", -200);
			this.database.insert("sms", null, contentValues);
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				columnsList.add(cursor.getColumnName(i));
			}
			this.database.delete("sms", "_id=-200", null);
			contentValues.clear();
		}
		if (cursor != null) {
			cursor.close();
		}
		if (columnsList != null) {
			columns = new String[columnsList.size()];
			columns = columnsList.toArray(columns);
		}
		return columns;
	}
	
	protected void addSmsColumn(String column) {
		/* Add sms column to managed sms database */
	this.database.execSQL("ALTER TABLE sms ADD COLUMN " + column
				+ " TEXT");
	}

	/**
	 * Creates the schema at version 2 on first open. onUpgrade does nothing, so an existing
	 * database keeps its tables unchanged when the version number changes.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, "smsbackup", null, 2);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				/* Create required tables if this is first start */
				db.execSQL("CREATE TABLE sms (id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ "_id INTEGER,"
						+ "thread_id INTEGER,"
						+ "address TEXT,"
						+ "person INTEGER,"
						+ "date INTEGER,"
						+ "date_sent INTEGER,"
						+ "protocol INTEGER,"
						+ "read INTEGER DEFAULT 0,"
						+ "status INTEGER DEFAULT -1,"
						+ "failure_cause INTEGER,"
						+ "sort_index INTEGER,"
						+ "stack_type INTEGER,"
						+ "callback_number INTEGER,"
						+ "priority INTEGER,"
						+ "type INTEGER,"
						+ "reply_path_present INTEGER,"
						+ "subject TEXT,"
						+ "body TEXT,"
						+ "service_center TEXT,"
						+ "locked INTEGER,"
						+ "error_code INTEGER,"
						+ "seen INTEGER,"
						+ "backup_num INTEGER DEFAULT 0,"
						+ "deletable INTEGER,"
						+ "delivery_date INTEGER,"
						+ "semc_message_priority TEXT,"
						+ "parent_id INTEGER,"
						+ "delivery_status INTEGER,"
						+ "star_status INTEGER);");
				db.execSQL("create table smsbackupnum (id INTEGER PRIMARY KEY AUTOINCREMENT, backup_num INTEGER,date INTEGER, totalsms INTEGER,conversations INTEGER,backupname TEXT,shedulebackup INTEGER DEFAULT 0);");
				db.execSQL("create table smsbackupinfo (" +
						"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
						"lastbackup INTEGER," +
						"lastrestore INTEGER," +
						"backupcount INTEGER," +
						"backupshedcount INTEGER," +
						"supportmess TEXT," +
						"exportpath TEXT);");
				// Seeds the info row with every counter at 1 and an empty export path; the
				// non-zero values let the column-name where clauses in updateLastBackup and
				// incrementBackupInfo match it.
				db.execSQL("insert into smsbackupinfo (lastbackup,lastrestore,"
						+ "backupcount,backupshedcount,supportmess,exportpath) "
						+ "values (1,1,1,1,"
						+ "'Donate to support this application and future improvements',"
						+ "'');");
			} catch (SQLException e) {
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

	}
}
