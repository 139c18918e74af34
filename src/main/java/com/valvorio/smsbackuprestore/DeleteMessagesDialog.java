/*
 * Asks the user to confirm, then deletes every message under the SMS content URI on a background
 * thread while a spinner is shown, and finally reports how many rows were removed. The yes button
 * starts DeleteMessagesTask. Its onPreExecute shows the spinner, and doInBackground runs the
 * delete and stores the count in the outer deletedCount field. onPostExecute then swaps the
 * spinner for a result dialog. The progressDialog and dialog fields are filled by the task and
 * read later by its own callbacks.
 */
package com.valvorio.smsbackuprestore;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;

public class DeleteMessagesDialog {

	private Context context;
	private ProgressDialog progressDialog;
	private AlertDialog.Builder builder;
	private AlertDialog dialog;
	/**
	 * Written on the background thread by the delete and read on the UI thread by the result
	 * message; starts at 0.
	 */
	private int deletedCount;

	DeleteMessagesDialog(Context context) {
		this.context = context;
	}

	protected void showDeleteConfirmation() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(
				this.context);
		builder.setTitle(R.string.app_name);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setMessage(R.string.ask_delete_messages);
		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The task is started before the confirmation closes, and closing the
						// dialog does not cancel it.
						new DeleteMessagesTask().execute();
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	class DeleteMessagesTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(context,
					context.getString(R.string.deleting_in_progress),
					context.getString(R.string.please_wait), true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			return deleteAllSms(params);
		}

		/**
		 * deletedCount is the number of rows the provider reports removed. If the query returns
		 * null or the delete throws, nothing is counted as deleted.
		 */
		protected Void deleteAllSms(Void... params) {
			Cursor smsCursor = context.getContentResolver().query(
					SmsConstants.SMS_URI, null, null, null, "_id");
			try {
				smsCursor.moveToFirst();
				deletedCount = context.getContentResolver().delete(SmsConstants.SMS_URI,
						null, null);
				// Observers of the SMS URI are told to reload only after the delete has returned
				// without throwing.
				context.getContentResolver().notifyChange(SmsConstants.SMS_URI,
						null);
			} catch (Exception e) {
			} finally {
				if (smsCursor != null) {
					smsCursor.close();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			showCompletionDialog(result);
		}

		protected void showCompletionDialog(Void result) {
			// Errors from dismissing the spinner are ignored so the result dialog is still built
			// and shown.
			try {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
			}
			builder = new AlertDialog.Builder(context);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setTitle(R.string.app_name);
			builder.setMessage(
					context.getString(R.string.delete_completed, deletedCount))
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface,
										int id) {
									// Uses the outer dialog field, which is assigned from
									// builder.create() before show, so it is set by the time OK
									// can be tapped.
									DeleteMessagesDialog.this.dialog.dismiss();
								}
							});
			dialog = builder.create();
			dialog.show();
			// Vibration is on unless the vibration_key preference has been set to false.
			if (AppUtils.getBooleanPref(context, "vibration_key",true)) {
				AppUtils.vibrate(100, context);
			}
		}

	}

}
