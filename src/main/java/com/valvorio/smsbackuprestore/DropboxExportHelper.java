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

	protected void startExport(String[] parseStr, boolean silent,
			PowerManager.WakeLock wakeLock) {
		this.silent = silent;
		this.wakeLock = wakeLock;
		new DropboxExportTask().execute(parseStr);
	}

	class DropboxExportTask extends AsyncTask<String, Void, String[]> {
		boolean uploaded = false;

		@Override
		protected String[] doInBackground(String... parseStr) {
			return uploadInBackground(parseStr);
		}

		@Override
		protected void onPostExecute(String[] parseStr) {
			showResult(parseStr);
		}

		protected void showResult(String[] parseStr) {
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
			try {
				wakeLock.release();
			} catch (Exception e) {
			}
		}

		/**
		 * parseStr[1] is the local file name and parseStr[12] the Dropbox folder. A shorter array
		 * throws here and counts as a failed upload.
		 */
		protected String[] uploadInBackground(String... parseStr) {
			try {
				uploaded = uploadFile(parseStr[1], parseStr[12]);
			} catch (Exception e) {
			}
			return parseStr;
		}

	}

	public boolean uploadFile(String fileName, String dropboxPath) {
		/* Upload SMS backup file to dropbox */
		FileInputStream inputStream = null;
		dropboxClient = AppUtils.getDropboxSession(context);
		try {
			// The file is read from the app's internal files directory.
			File file = new File(context.getFilesDir(), fileName);
			inputStream = new FileInputStream(file);
			String controlPath;
			// Folder normalisation examples: "" becomes "/", and "/Apps/SMS Backup Restore/x"
			// becomes "/x/", so the file goes to "/x/" + fileName.
			if (dropboxPath.contentEquals("")) {
				controlPath = "/";
			} else {
				controlPath = dropboxPath.replaceFirst(
						"/Apps/SMS Backup Restore", "");
			}
			if (!controlPath.endsWith("/")) {
				controlPath = controlPath + "/";
			}
			com.dropbox.core.v2.files.FileMetadata response = dropboxClient.files()
					.uploadBuilder(controlPath + fileName).uploadAndFinish(inputStream);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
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
