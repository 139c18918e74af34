package com.valvorio.smsbackuprestore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * Holds state for one restore: the rows read from the backup database, the batches sent to the SMS
 * provider, and the counters shown in the final summary.
 */
@SuppressLint("StringFormatMatches")
public class SmsRestorer {
	private String[] columnNames;
	private Context context;
	private Activity activity;
	private ProgressDialog progressDialog, cancelDialog;
	private int restoredCount, failedCount, duplicateCount, totalCount;
	private SmsBackupDatabase dbHelper;
	private Cursor cursor;
	private String cancelSummary = "";
	private ArrayList<ContentProviderOperation> pendingOperations;
	private ContentValues[] valueBatch;
	/**
	 * Static, and reset at the start of each run. The cancel button sets it to totalCount so that
	 * the background loop stops after its current row.
	 */
	private static int processedCount;

	SmsRestorer(Activity activity) {
		this.context = activity;
		this.activity = activity;
	}

	protected void startRestore(String backupNum) {
		try {
			dbHelper = new SmsBackupDatabase(context);
			dbHelper.openDatabase();
			cursor = dbHelper.getSmsByBackup(new String[] { backupNum, "3" });
			totalCount = cursor.getCount();
			if (cursor != null) {
				new RestoreTask().execute();
			} else {
				if (dbHelper != null) {
					dbHelper.closeDatabase();
				}
				activity.finish();
			}
		}
		catch (Exception e) {
		AppUtils.showDialogWithButtons(activity,activity.getString(R.string.try_using,  activity.getString(R.string.expBtn)+" "+activity.getString(R.string.sms_to_txt)
					+" / "+ activity.getString(R.string.expBtn)+" "+ activity.getString(R.string.sms_to_csv)),activity.getString(
					R.string.restore_not_supported), 0, R.string.ok, 0, true);
		}
	}

	protected void startRestoreFiltered(String threadIds, String backupNum) {
		try {
			dbHelper = new SmsBackupDatabase(context);
			dbHelper.openDatabase();
			cursor = dbHelper.getSmsByBackupAndThreads(new String[] { backupNum, "3" }, threadIds);
			totalCount = cursor.getCount();
			if (cursor != null) {
				new RestoreTask().execute();
			}
			else {
				dbHelper.closeDatabase();
				activity.finish();
			}
		}
		catch (Exception e) {
			AppUtils.showDialogWithButtons(activity,activity.getString(R.string.try_using,  activity.getString(R.string.expBtn)+" "+activity.getString(R.string.sms_to_txt)
					+" / "+ activity.getString(R.string.expBtn)+" "+ activity.getString(R.string.sms_to_csv)),activity.getString(
					R.string.restore_not_supported), 0, R.string.ok, 0, true);
		}
	}

	/**
	 * Sends all values as one applyBatch call. When the provider rejects the batch, its rows move
	 * from restoredCount to failedCount. The list is cleared so the next batch does not resend
	 * these operations.
	 */
	private void insertBatch(Uri uri, ContentValues[] values) {
		for (ContentValues value : values) {
			pendingOperations.add(ContentProviderOperation.newInsert(uri).withValues(value).build());
		}
		try {
			context.getContentResolver().applyBatch("sms", pendingOperations);
		}
		catch (Exception e) {
			restoredCount -= values.length;
			failedCount += values.length;
		}
		pendingOperations.clear();
	}

	/**
	 * When columnNames is null (the provider could not be read), every column is accepted.
	 */
	private boolean isColumnRestorable(String columnName) {
		boolean containsName = true;
		if (columnNames != null) {
			containsName = false;
			for (String colName : columnNames) {
				if (colName.contentEquals(columnName)) {
					containsName = true;
					break;
				}
			}
		}
		return containsName;
	}

	protected class RestoreTask extends AsyncTask<Void, Integer, Void> {
		boolean failed;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(context.getString(R.string.restore_procesing) + "\n"
					+ context.getString(R.string.please_wait));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setProgress(0);
			progressDialog.setMax(totalCount);

			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					cancelDialog = ProgressDialog.show(context, context.getString(R.string.canceling), context
							.getString(R.string.please_wait), true);
					if (duplicateCount != 0) {
						// Duplicates are counted in processedCount, so they are subtracted to get
						// the number actually queued.
						int sum = processedCount - duplicateCount;
						cancelSummary = context.getString(R.string.successful, sum)
								+ "\n"
								+ context.getString(R.string.skipped_due_duplicates, duplicateCount);
					}
					else {
						cancelSummary = context.getString(R.string.successful, processedCount);
					}
					// Ends the restore loop in doInBackground
					processedCount = totalCount;
				}
			});
			progressDialog.show();

		}
		/**
		 * These hold the distinct dates and addresses already in the provider. They stay null when
		 * the provider is empty, and then no duplicate check happens.
		 */
		String[] fromDates = null;
		String[] fromNumbers = null;

		@Override
		protected Void doInBackground(Void... params) {
			if (totalCount > 0) {
				processedCount = 0;
				try {
					pendingOperations = new ArrayList<ContentProviderOperation>();
					Cursor smsCursor =  context.getContentResolver().query(SmsConstants.SMS_URI, null, null, null, "date DESC");
					Uri uriSms = null;
					try {
						// The temporary row is deleted again by its id once the column names and
						// the existing rows have been read.
						if (smsCursor == null) {
							// Insert a temporary message so the provider returns a cursor with its columns
							ContentValues tempValues = new ContentValues();
							tempValues.put("address", "000000000");
							tempValues.put("body", "TempMessage");
							tempValues.put("read", "1");
							tempValues.put("date", "1338022895000");
							uriSms = context.getContentResolver().insert(SmsConstants.SMS_URI, tempValues);
							tempValues.clear();
							smsCursor = context.getContentResolver().query(SmsConstants.SMS_URI, null, null, null, "date ASC");

						}
						if (smsCursor != null) {
							columnNames = smsCursor.getColumnNames();
							String[] writableColumns = null;
							for (String colName : columnNames) {
								// Names containing "(" are expressions, not real columns, so they
								// are left out of the set of writable columns.
								if (colName.contains("(")) {
									writableColumns = AppUtils.removeFromArray(writableColumns != null ? writableColumns : columnNames, colName);
								}
							}
							if(writableColumns!=null) columnNames = writableColumns;
						}
						if(smsCursor != null){
						if (smsCursor.getCount() > 0) {
							smsCursor.moveToFirst();
							ArrayList<String> dateList = new ArrayList<String>();
							ArrayList<String> addressList = new ArrayList<String>();
							do {
								dateList.add(smsCursor.getString(smsCursor.getColumnIndex("date")));
								addressList.add(smsCursor.getString(smsCursor.getColumnIndex("address")));
							} while (smsCursor.moveToNext());
							ArrayList<String> distinctDates = AppUtils.removeDuplicates(dateList);
							ArrayList<String> distinctAddresses = AppUtils.removeDuplicates(addressList);
							fromDates = distinctDates.toArray(new String[distinctDates.size()]);
							fromNumbers = distinctAddresses.toArray(new String[distinctAddresses.size()]);
							distinctDates.clear();
							distinctAddresses.clear();
						}
						}
						if (smsCursor != null) {
							smsCursor.close();
						}
						if (uriSms != null) {
							context.getContentResolver().delete(Uri.parse("content://sms/" + uriSms.getLastPathSegment()), null, null);
						}
					}
					catch (Exception e) {
						// A failed scan leaves every column writable and skips the duplicate check
						// for any data not yet collected.
						columnNames = null;
					}
					// Batches hold at most 19 rows. A smaller total gets an array of exactly that
					// size.
					if (totalCount > 19) {
						valueBatch = new ContentValues[19];
					}
					else {
						valueBatch = new ContentValues[totalCount];
					}
					int progressCounter = progressInterval(totalCount);
					int countPerBatch = 0;
					while (processedCount < totalCount) {
						boolean isDuplicate = false;
						String date = cursor.getString(cursor.getColumnIndex("date"));
						String address = cursor.getString(cursor.getColumnIndex("address"));
						try {
							// A row counts as a duplicate when its date equals any existing date
							// and its address equals any existing address, not necessarily on the
							// same message. A null among the existing values matches nothing.
							if (fromDates != null && fromNumbers != null) {
								for (String existingDate : fromDates) {
									if (existingDate == null) {
										continue;
									}
									if (existingDate.contentEquals(date)) {
										for (String existingAddress : fromNumbers) {
											if (existingAddress == null) {
												continue;
											}
											if (existingAddress.contentEquals(address)) {
												isDuplicate = true;
												break;
											}
										}
									}
								}
							}
							if (isDuplicate) {
								duplicateCount++;
							}
							else {
								valueBatch[countPerBatch] = new ContentValues();
								for (int i = 0; i < cursor.getColumnCount(); i++) {
									String columnName = cursor.getColumnName(i);
									// Ids and thread_id are left for the provider to assign, and
									// backup_num is a field of the backup database only.
									if (!columnName.matches("_id|id|thread_id|backup_num")) {
										if (isColumnRestorable(cursor.getColumnName(i))) {
											if (cursor.getString(i) != null) {
												valueBatch[countPerBatch].put(cursor.getColumnName(i), cursor.getString(i));

											}
											else {
												valueBatch[countPerBatch].putNull(cursor.getColumnName(i));
											}
										}
									}
								}

								countPerBatch++;
								try {
									// restoredCount counts rows added to a batch; insertBatch
									// takes back those the provider rejects.
									restoredCount++;
								}
								catch (Exception exception) {
									failedCount++;
								}
							}
						}
						catch (Exception e) {
							failedCount++;
						}
						processedCount++;
						// Send the batch when it is full. The slots are cleared because the next
						// batch overwrites them in place.
						if (countPerBatch == 19) {
							insertBatch(SmsConstants.SMS_URI, valueBatch);
							clearValues(valueBatch, 19);
							countPerBatch = 0;
						}

						if (processedCount % progressCounter == 0) {
							publishProgress(processedCount);
						}

						// This fires one row before the end, so the last-restore time is saved and
						// the bar shows 100% while the final row is still pending.
						if ((processedCount + 1) == totalCount) {
							try {
								publishProgress(processedCount + 1);
								ContentValues restoreTime = new ContentValues();
								restoreTime.put("lastrestore", System.currentTimeMillis());
								dbHelper.updateLastRestore(restoreTime);
								restoreTime.clear();
							}
							catch (Exception e) {
							}
						}
						cursor.moveToNext();
					}
					// The leftover rows are copied into an array of exact size so that insertBatch
					// sees only filled slots. For example, 45 rows give two full batches and one
					// batch of 7.
					if (countPerBatch != 0) {
						ContentValues[] lastBatch = new ContentValues[countPerBatch];
						for (int c = 0; c < countPerBatch; c++) {
							lastBatch[c] = valueBatch[c];
						}
						insertBatch(SmsConstants.SMS_URI, lastBatch);
						clearValues(valueBatch, countPerBatch);
						clearValues(lastBatch, countPerBatch);
					}
					
					

				}
				catch (Exception e) {
					// Any error outside the per-row handling shows the unsupported-restore dialog
					// instead of the summary.
					failed = true;
				}
				finally {
					try {
						if (cursor != null) {
							cursor.close();
						}
						if (dbHelper != null) {
							dbHelper.closeDatabase();
						}
					}
					catch (Exception closeException) {

					}
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progressDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
			catch (Exception e) {

			}
			
			if (failed) {
				AppUtils.showDialogWithButtons(activity,activity.getString(R.string.try_using,  activity.getString(R.string.expBtn)+" "+activity.getString(R.string.sms_to_txt)
						+" / "+ activity.getString(R.string.expBtn)+" "+ activity.getString(R.string.sms_to_csv)),activity.getString(
						R.string.restore_not_supported), 0, R.string.ok, 0, true);
			}    
			else {
				new CleanupTask().execute();
			}
			

		}

		/**
		 * Controls how often progress is published. For example, 30 rows give every 2nd row, 200
		 * give every 10th, and 2000 give every 40th. Totals under 10, and exact bounds such as 50
		 * or 500, give 1.
		 */
		private int progressInterval(int total) {
			int progressCounter = 1;
			if (total == 0) {
				progressCounter = 1;
			}
			else if (total <= 0 || total >= 10) {
				if (10 < total && total < 50) {
					progressCounter = 2;
				}
				else if (50 < total && total < 100) {
					progressCounter = 5;
				}
				else if (100 < total && total < 500) {
					progressCounter = 10;
				}
				else if ((500 < total) && (total < 1500)) {
					progressCounter = 20;
				}
				else if ((total > 1500)) {
					progressCounter = 40;
				}
			}
			return progressCounter;
		}

		private void clearValues(ContentValues[] cv, int count) {
			for (int c = 0; c < count; c++) {
				cv[c].clear();
			}
		}

	}

	class CleanupTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog progressDialog;
		String summary = "";

		@Override
		protected void onPreExecute() {
			try{
				// cancelSummary is only set by the cancel button, so the canceling dialog exists
				// only in that case.
				if(!cancelSummary.contentEquals("")){
					if(cancelDialog!=null)cancelDialog.dismiss();
				}
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(context.getString(R.string.updating) + ". " + context.getString(R.string.please_wait));

			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					progressDialog.dismiss();
				}
			});

			progressDialog.show();
			}
			catch (Exception e) {
				
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			try{
			if (progressDialog != null) {
				progressDialog.dismiss();
			}}
			catch (Exception e) {}
			
			if (duplicateCount != 0) {
				summary = summary + "\n" + activity.getString(R.string.skipped_due_duplicates, duplicateCount);
			}
			if (failedCount != 0) {
				summary = summary + "\n" + activity.getString(R.string.failed, failedCount);
			}
			
             AppUtils.showDialogWithButtons(activity,activity.getString(R.string.successful, restoredCount) + summary + "\n" ,
				 context.getString(R.string.restore_completed), 0, R.string.ok, 0, false);
					
			if (AppUtils.getBooleanPref(activity, "vibration_key", true)) {
				AppUtils.vibrate(100, activity);
			}

		}

		@Override
		protected Void doInBackground(Void... params) {
			// Errors here are ignored so that the restore summary is still shown.
			try {
				context.getContentResolver().delete(Uri.parse("content://sms/conversations/-100"), null, null);
			}
			catch (Exception e) {
				
			}
			return null;
		}

	}

}
