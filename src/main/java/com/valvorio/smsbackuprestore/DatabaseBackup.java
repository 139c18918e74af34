/*
 * Copies the app's "smsbackup" database file to and from a backup location using plain 4096-byte
 * stream copies, and offers small file helpers that ignore failures. Export writes the live
 * database into the export directory under a caller-chosen name. Import overwrites the live
 * database with a chosen file and then, only if the copy finished, resets the stored last-backup
 * and last-restore values through SmsBackupDatabase.
 */
package com.valvorio.smsbackuprestore;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseBackup {

	private Context context;
	private Activity activity;

	DatabaseBackup(Activity activity) {
		this.context = activity;
		this.activity = activity;
	}

	/**
	 * Any read or write failure reaches the caller as IOException after the finally block closes
	 * whichever streams were opened; an existing file of the same name in the export directory is
	 * overwritten.
	 */
	protected void exportDatabase(String newDbName) throws IOException {
		InputStream fis = null;
		OutputStream output = null;
		try {
			String inFileName = activity.getDatabasePath(
					"smsbackup").toString();
			File dbFile = new File(inFileName);
			AppUtils util = new AppUtils(activity);
			File parent = new File(util.getExportDir());
			if (!parent.exists() && !parent.isDirectory()) {
				parent.mkdirs();
			}

			File newDbFile = new File(util.getExportDir() + "/" + newDbName);
			fis = new FileInputStream(dbFile);

			output = new FileOutputStream(newDbFile.getPath());
			byte[] buffer = new byte[4096];
			int length;
			// read returns -1 at end of stream, which ends the loop, and each write passes only
			// the length actually read, so the last partial buffer adds no extra bytes.
			while ((length = fis.read(buffer)) > 0) {
				output.write(buffer, 0, length);
			}
		} finally {
			if (fis != null) fis.close();
			if (output != null) output.close();
		}
	}

	/**
	 * curDbName is a full path, not a name under the export directory. Any failure returns early
	 * from the catch, so the date reset below runs only after a complete copy.
	 */
	protected void importDatabase(String curDbName) {
		InputStream input = null;
		OutputStream output = null;
		try {
			String inFileName = activity.getDatabasePath(
					"smsbackup").toString();
			File oldDbFile = new File(inFileName);

			File curDbFile = new File(curDbName);
			input = new FileInputStream(curDbFile);

			output = new FileOutputStream(oldDbFile.getPath());
			byte[] buffer = new byte[4096];
			int length;
			while ((length = input.read(buffer)) > 0) {
				output.write(buffer, 0, length);
				output.flush();
			}
		} catch (Exception ex) {
			// the import failed, so the dates below stay as they are
			return;
		} finally {
			try {
				if (input != null) input.close();
				if (output != null) output.close();
			} catch (Exception ex) {
			}
		}

		// set backup and restore date to 1
		SmsBackupDatabase dbHelper = new SmsBackupDatabase(context);
		// Both columns get "1" through separate updates, and the shared ContentValues is cleared
		// between them so each update carries only its own column.
		if (dbHelper.openDatabase() != null) {
			ContentValues update = new ContentValues();
			update.put("lastbackup", "1");
			dbHelper.updateLastBackup(update);
			update.clear();
			update.put("lastrestore", "1");
			dbHelper.updateLastRestore(update);
			update.clear();
			dbHelper.closeDatabase();
		}
	}

	/**
	 * Failures here are swallowed, and the streams are closed only when the copy finishes without
	 * an exception.
	 */
	protected void copyFile(String old, String toNew) {
		try {
			File oldFile = new File(old);
			File newFile = new File(toNew);

			InputStream input = new FileInputStream(oldFile);
			OutputStream output = new FileOutputStream(newFile.getPath());

			byte[] buffer = new byte[4096];
			int length;
			while ((length = input.read(buffer)) > 0) {
				output.write(buffer, 0, length);
			}

			input.close();
			output.close();
		} catch (Exception ex) {
		}
	}

	protected void deleteFile(String file) {
		try {
			File fileTodelete = new File(file);
			fileTodelete.delete();
		} catch (Exception ex) {
		}
	}

	protected void renameFile(String old, String newName) {
		try {
			File oldFile = new File(old);
			oldFile.renameTo(new File(newName));
		} catch (Exception ex) {
		}
	}
}
