/*
 * Uploads one backup file from the app's internal files directory to Dropbox on a background
 * thread, then reports the outcome as a notification. startExport stores the silent flag and a
 * wake lock held by the caller, then runs DropboxExportTask. Its doInBackground calls uploadFile
 * and records the result in the task's uploaded flag, which onPostExecute reads on the UI thread.
 * A failure is always notified, but a success only when silent is false. The wake lock is released
 * after the notification in both cases.
 */
package com.valvorio.smsbackuprestore;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class DropboxExportHelper {
	private Context context;
	private boolean silent;
	private com.dropbox.core.v2.DbxClientV2 dropboxClient;
	private PowerManager.WakeLock wakeLock;

	public DropboxExportHelper(Context context) {
		this.context = context;
	}

	protected void startExport(String[] params, boolean silent,
			PowerManager.WakeLock wakeLock) {
		this.silent = silent;
		this.wakeLock = wakeLock;
		new DropboxExportTask().execute(params);
	}

	class DropboxExportTask extends AsyncTask<String, Void, String[]> {
		/**
		 * Stays false when the upload throws or returns false, which selects the connection-error
		 * notification.
		 */
		boolean uploaded = false;

		@Override
		protected String[] doInBackground(String... params) {
			return uploadInBackground(params);
		}

		@Override
		protected void onPostExecute(String[] params) {
			showResult(params);
		}

		protected void showResult(String[] params) {
			// ########Notification########
			if (!uploaded) {
				new NotificationHelper(context).showNotification(
						context.getString(R.string.sheduled_export_completed),
						context.getString(R.string.app_name), context.getString(
								R.string.connection_error,
								context.getString(R.string.dropbox)), 15);
			} else {
				if (!silent) {
					new NotificationHelper(context).showNotification(context
							.getString(R.string.sheduled_export_completed),
							context.getString(R.string.app_name),
							context.getString(R.string.sheduled_export_completed),
							15);
				}
			}
			// Any exception from releasing the lock, including a null lock, is ignored so it
			// cannot stop the task from finishing.
			try {
				wakeLock.release();
			} catch (Exception e) {
			}
		}

		/**
		 * params[1] is the local file name and params[12] the Dropbox folder. A shorter array
		 * throws here and counts as a failed upload.
		 */
		protected String[] uploadInBackground(String... params) {
			try {
				uploaded = uploadFile(params[1], params[12]);
			} catch (Exception e) {
			}
			return params;
		}

	}

	public boolean uploadFile(String fileName, String dropboxPath) {
		/* Upload SMS backup file to dropbox */
		FileInputStream inputStream = null;
		dropboxClient = AppUtils.getDropboxSession(context);
		try {
			// The name is resolved inside the app's private files directory, not as an absolute
			// path.
			File file = new File(context.getFilesDir(), fileName);
			inputStream = new FileInputStream(file);
			String folderPath;
			// Folder normalisation examples: "" becomes "/", and "/Apps/SMS Backup Restore/x"
			// becomes "/x/", so the file goes to "/x/" + fileName.
			if (dropboxPath.contentEquals("")) {
				folderPath = "/";
			} else {
				folderPath = dropboxPath.replaceFirst(
						"/Apps/SMS Backup Restore", "");
			}
			// A folder that already ends in a slash is left alone, so "/x/" does not become
			// "/x//".
			if (!folderPath.endsWith("/")) {
				folderPath = folderPath + "/";
			}
			dropboxClient.files()
					.uploadBuilder(folderPath + fileName).uploadAndFinish(inputStream);
			return true;
		} catch (Exception e) {
			// Any failure to get the client, open the file or upload yields false.
			return false;
		} finally {
			// A return inside this finally block overrides the value already chosen in try or
			// catch.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					/* A failed close counts as a failed upload */
					return false;
				}
			}
		}
	}

}
