/*
 * Decides whether a file is a database this app wrote by opening it read-only and probing three
 * tables with their expected column lists. Each probe asks for at most one row and closes its
 * cursor at once. Only the SQLiteException raised for a missing table or column decides the
 * result, so row contents are never read.
 */
package com.valvorio.smsbackuprestore;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class SmsDatabaseChecker {
	private static final String[] SMS_COLUMNS =
		new String[] {
		"id",
    	"_id",
    	"thread_id",    	 
    	"address",    	 
    	"person",    	 
    	"date",    	 
    	"date_sent",    	 
    	"protocol",    	 
    	"read",    	 
    	"status",
    	"backup_num"
		};
	
	private static final String[] BACKUP_NUM_COLUMNS =
		new String[] {
		"id",
    	"backup_num",
    	"date",    	 
    	"totalsms",    	 
    	"conversations"    	 ,    	 
    	"backupname",    	 
    	"shedulebackup",    	 
		};
	
	private static final String[] BACKUP_INFO_COLUMNS =
		new String[] {
		"id",
    	"lastbackup",
    	"lastrestore",    	 
    	"backupcount",    	 
    	"backupshedcount"   	 
		};

	/**
	 * Returns false when the file cannot be opened as SQLite, or when any of the sms, smsbackupnum
	 * or smsbackupinfo queries fails. Otherwise it closes the database and returns true. An empty
	 * table still passes, because only the schema is checked.
	 */
	protected boolean isSmsDatabase(String path) {
        SQLiteDatabase smsdb = null;
        Cursor cur = null;
		try {
			smsdb = SQLiteDatabase.openDatabase(path, null, 
		            SQLiteDatabase.OPEN_READONLY);
		}
		catch (SQLiteException sqle) {
			return false;
		}
        try {
            if (smsdb != null) {
            	// The limit "1" keeps the probe cheap on large tables.
            	cur = smsdb.query(
            			false,
            			"sms",
            			SMS_COLUMNS,
            			null, 
            			null, 
            			null, 
            			null, 
            			null,
            			"1"
            			);
            	if (cur != null)
            		cur.close();
            	
            	cur = smsdb.query(
            			false,
            			"smsbackupnum",
            			BACKUP_NUM_COLUMNS,
            			null, 
            			null, 
            			null, 
            			null, 
            			null,
            			"1"
            			);
            	if (cur != null)
            		cur.close();
            	
            	cur = smsdb.query(
            			false,
            			"smsbackupinfo",
            			BACKUP_INFO_COLUMNS,
            			null, 
            			null, 
            			null, 
            			null, 
            			null,
            			"1"
            			);
            	if (cur != null)
            		cur.close();
            }
        }
        catch (SQLiteException e) {
        	smsdb.close();
        	return false;
        }
        if (smsdb != null) {
            smsdb.close();
        }
        return true;
	}
}
