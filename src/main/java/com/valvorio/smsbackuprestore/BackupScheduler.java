/*
 * Runs one scheduled SMS backup and then prunes old backups. startBackup counts device messages
 * and conversations and holds a partial wake lock. If there are messages, BackupTask copies every
 * SMS row in one transaction under the next backup number and writes a summary row. Its
 * onPostExecute then calls deleteExpiredMessages, which removes backups past the retention period
 * and releases the lock. The steps share state through fields: totalCount bounds the copy loop,
 * backupName labels the summary, and failed stops the copy and picks the notification.
 */
package com.valvorio.smsbackuprestore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.PowerManager;

public class BackupScheduler {
	private Context context;
	private SmsBackupDatabase dbHelper;
	private String[] columnNames;
	private int backupNumber, totalCount, conversationCount;
	private long backupDate;
	private String retentionDays, backupName;
	private boolean silent;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Set when the next backup number can't be read or an insert fails. It stops doInBackground
	 * from copying, keeps the transaction from being marked successful and selects the failure
	 * notification.
	 */
	boolean failed;

	BackupScheduler(Context context) {
		this.context = context;
	}

	/**
	 * retentionDays is parsed later as a whole number of days. isSilent hides only the success
	 * notification, not the failure one.
	 */
	protected void startBackup(String retentionDays, boolean isSilent) {

		dbHelper = new SmsBackupDatabase(context);
		this.retentionDays = retentionDays;
		this.silent = isSilent;

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SMS BackupRestore");
		// Held across the async copy and released either in the empty branch below or at the end
		// of deleteExpiredMessages.
		this.wakeLock.acquire();

		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(SmsConstants.SMS_URI, null, null, null, "_id");
			this.totalCount = cursor.getCount();

		} catch (Exception e) {
			// A failed query counts as an empty inbox, which leads to the no-copy branch below.
			totalCount = 0;
		}

		finally {

			if (cursor != null) {
				cursor.close();
			}
		}

		cursor = null;

		try {
			cursor = context.getContentResolver().query(SmsConstants.CONVERSATIONS_URI, null, null, null, "_id");
			this.conversationCount = cursor.getCount();

		} catch (Exception e) {
			conversationCount = 0;
		}

		finally {

			if (cursor != null) {
				cursor.close();
			}
		}

		// With nothing to copy no task starts, so the wake lock has to be released here.
		if (totalCount == 0) {
			if (!silent) {
				NotificationHelper helper = new NotificationHelper(context);
				helper.showNotification(context.getString(R.string.sheduled_completed),
						context.getString(R.string.app_name), context.getString(R.string.sheduled_completed), 1);
			}
			try {
				this.wakeLock.release();
			} catch (Exception e) {
			}
		} else {
			updateScheduledLabel();
			BackupTask backupTask = new BackupTask();
			backupTask.execute();
		}

	}

	private void updateScheduledLabel() {
		try {
			dbHelper.openDatabase();
			// The stored scheduled-backup counter becomes the label's suffix. If this fails,
			// backupName stays null and a default label is used later.
			int scheduledBackupCount = dbHelper.getBackupInfoInt(new String[] { "backupshedcount" });

			backupName = context.getString(R.string.sheduled_backup) + " " + scheduledBackupCount;
		} catch (Exception e) {
		}
	}

	protected class BackupTask extends AsyncTask<Void, Integer, Void> {

		int savedCount;

		@Override
		protected void onPreExecute() {
			try {
				if (dbHelper == null) {
					dbHelper = new SmsBackupDatabase(context);
				}

				// A value of -1 marks failure. Otherwise the new backup takes the next number,
				// e.g. a stored maximum of 4 gives backup 5.
				backupNumber = dbHelper.getMaxBackupNum();
				if (backupNumber != -1) {
					backupNumber = backupNumber + 1;
					savedCount = 0;
					backupDate = System.currentTimeMillis();

				} else {
					failed = true;
				}
			} catch (Exception e) {
			}
		}

		@Override
		protected Void doInBackground(Void... params) {

			if (!failed) {
				try {
					// insertMessages catches its own exceptions and marks the run failed, so
					// a partial copy is rolled back.
					dbHelper.beginTransaction();
					insertMessages();

					if (!failed) dbHelper.setTransactionSuccessful();
				} catch (Exception e) {

				} finally {
					try {

						dbHelper.endTransaction();
						dbHelper.closeDatabase();
					} catch (Exception e) {
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// Runs whether or not the copy failed, so expired backups are still pruned and the
			// wake lock is released.
			deleteExpiredMessages();

			if (failed) {
				NotificationHelper helper = new NotificationHelper(context);
				helper.showNotification(context.getString(R.string.sheduled_completed),
						context.getString(R.string.app_name),
						context.getString(R.string.failed, context.getString(R.string.backBtn)), 1);

			} else {
				if (!silent) {
					NotificationHelper helper = new NotificationHelper(context);
					helper.showNotification(context.getString(R.string.sheduled_completed),
							context.getString(R.string.app_name), context.getString(R.string.sheduled_completed), 1);
				}

			}

		}

		private void insertMessages() {
			Cursor cursor = null;
			try {
				// Stays the sentinel "null" unless a column name contains "(". Every such column
				// is dropped from the copy.
				String parenColumn = "null";
				ContentValues values = new ContentValues();
				cursor = context.getContentResolver().query(SmsConstants.SMS_URI, null, null, null, "date ASC");
				cursor.moveToFirst();
				String[] cNames = cursor.getColumnNames();
				columnNames = cNames;

				// Columns whose names contain "(" are taken out of cNames, so they are neither
				// read nor copied. columnNames keeps the list that is actually used.
				for (String name : cNames) {

					if (name.contains("(")) {
						parenColumn = name;
						cNames = AppUtils.removeFromArray(cNames, parenColumn);
					}
				}

				if (parenColumn != "null") {
					cNames = AppUtils.removeFromArray(cNames, parenColumn);
					columnNames = cNames;
				}

				// The loop is driven by the count taken in startBackup, not by the cursor's end.
				// savedCount rises before each insert, so it equals totalCount on the last row:
				// with 3 messages, the summary row is written during the third pass.
				while (savedCount < totalCount) {

					++savedCount;

					for (String name : cNames) {

						if (cursor.getString(cursor.getColumnIndex(name)) != null) {

							values.put(name, cursor.getString(cursor.getColumnIndex(name)));

						} else {

							values.putNull(name);
						}
					}

					// Each copied row is tagged with the new backup number so that all rows of
					// this run can be found and deleted together.
					values.put("backup_num", backupNumber);

					if (!dbHelper.insertSms(values)) {
						totalCount = 0;
						conversationCount = 0;
						failed = true;
						break;
					}

					// The same ContentValues is reused, so it is emptied before the next message
					// or the summary row.
					values.clear();

					if (savedCount == totalCount) {
						// all message saved

						values.put("backup_num", backupNumber);

						// The summary row records the run's start time, message and conversation
						// counts, and marks it as scheduled.
						values.put("date", backupDate);
						values.put("totalsms", totalCount);
						values.put("conversations", conversationCount);
						values.put("shedulebackup", "1");

						if (backupName == null) {
							backupName = "SmsBackup";
						}

						values.put("backupname", backupName);

						if (!dbHelper.insertSmsBackupNum(values)) {
							totalCount = 0;
							conversationCount = 0;
							failed = true;
							break;
						}
						values.clear();
						values.put("lastbackup", System.currentTimeMillis());
						dbHelper.updateLastBackup(values);

						values.clear();
						// update scheduled backup count
						dbHelper.incrementBackupInfo(new String[] { "backupshedcount" }, "backupshedcount");
					}
					cursor.moveToNext();
				}

			} catch (Exception e) {
				conversationCount = 0;
				failed = true;

			} finally {

				if (cursor != null) {
					cursor.close();
				}

			}
		}

	}

	private void deleteExpiredMessages() {
		boolean validDays = true;
		long days = 1;
		try {
			days = Long.parseLong(retentionDays);
		} catch (Exception e) {
			validDays = false;
		}

		if (validDays) {
			try {
				this.dbHelper = new SmsBackupDatabase(this.context);
				this.dbHelper.openDatabase();

				// backups older than the given number of days are deleted
				long cutoff = System.currentTimeMillis() - (days * 24 * 3600 * 1000);

				Cursor cursor = dbHelper.getBackupsBefore(String.valueOf(cutoff));

				if (cursor.getCount() != 0) {
					String backups = "";

					do {
						// Ids are joined with a leading comma that is cut off below, e.g. ids 2
						// and 5 give ",2,5" and then "2,5".
						backups += "," + cursor.getString(0);
					} while (cursor.moveToNext());

					backups = backups.substring(1, backups.length());
					dbHelper.deleteBackup(backups);
				}

				cursor.close();
				dbHelper.closeDatabase();
			} catch (Exception e) {
			}
		}

		// Reached even when retentionDays isn't a number and no pruning took place.
		try {
			this.wakeLock.release();
		} catch (Exception e) {

		}
	}

}
