package com.valvorio.smsbackuprestore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Restores a text export (SmsExporter2, ExportService) into the SMS provider. The header is
 * "date\tSentOrReceived\taddress\tmessage\tthread_id\t" followed by "col\t" for every extra column;
 * each record is date, "\t\t", the name padded to 50, the Sent/Received/Draft label, "\t\t", the
 * body, six tabs, then "[! thread_id v1 v2 ... !]" with the extra columns' raw values ("SpAcE" for
 * an empty value, "null" for none). Rows are inserted like SmsRestorer does: batches of 19, rows
 * whose date and address both occur in the provider are skipped as duplicates, and a summary dialog
 * follows. SmsCsvRestorer reuses all of this for the CSV format.
 */
@SuppressLint("StringFormatMatches")
public class SmsRestorer2 {
	private static final String TEXT_HEADER = "date\tSentOrReceived\taddress\tmessage\tthread_id\t";
	private static final Pattern NAME_WITH_NUMBER = Pattern.compile("^.*<(.+)>$");

	protected Context context;
	protected Activity activity;
	private ProgressDialog progressDialog;
	private List<String> lines;
	private String[] extraColumns;
	private String[] providerColumns;
	private int restoredCount, failedCount, duplicateCount, totalCount, processedCount;

	SmsRestorer2(Activity activity) {
		this.context = activity;
		this.activity = activity;
	}

	/**
	 * Reads the file and restores its messages. A file whose first line is not this format's header
	 * is refused with the import_failed message.
	 */
	protected void checkFile(String path) {
		lines = new ArrayList<String>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(path), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.length() > 0) lines.add(line);
			}
			reader.close();
		} catch (Exception e) {
			lines.clear();
		}
		extraColumns = lines.isEmpty() ? null : readHeader(lines.get(0));
		if (extraColumns == null) {
			AppUtils.showDialogWithButtons(activity, activity.getString(R.string.import_failed),
					activity.getString(R.string.app_name), 1, R.string.ok, 0, false);
			return;
		}
		totalCount = lines.size() - 1;
		new RestoreTask().execute();
	}

	/** The extra column names of a text export header, or null when the line is no such header. */
	protected String[] readHeader(String header) {
		if (!header.startsWith(TEXT_HEADER)) return null;
		String extras = header.substring(TEXT_HEADER.length());
		return extras.length() == 0 ? new String[0] : extras.split("\t");
	}

	/** The provider values of one text record, or null when the line cannot be read. */
	protected ContentValues parseLine(String line, String[] columns) {
		int blockStart = line.lastIndexOf("\t\t\t\t\t\t[! ");
		if (blockStart < 0 || !line.endsWith("!]")) return null;
		String head = line.substring(0, blockStart);
		String[] values = line.substring(blockStart + 9, line.length() - 2).trim().split(" ");
		int dateEnd = head.indexOf("\t\t");
		if (dateEnd < 0) return null;
		String rest = head.substring(dateEnd + 2);
		int labelEnd = rest.indexOf("\t\t");
		if (labelEnd < 0) return null;
		String who = rest.substring(0, labelEnd).trim();
		String body = rest.substring(labelEnd + 2);
		// The sent label is written as "Sent\t", so its record has one more tab before the body.
		if (who.endsWith(activity.getString(R.string.sent)) && body.startsWith("\t")) {
			body = body.substring(1);
		}
		ContentValues row = new ContentValues();
		if (values.length == columns.length + 1) {
			for (int i = 0; i < columns.length; i++) {
				if (values[i + 1].contentEquals("null")) row.putNull(columns[i]);
				else row.put(columns[i], values[i + 1].contentEquals("SpAcE") ? "" : values[i + 1]);
			}
		}
		return putFixedFields(row, who, null, body, head.substring(0, dateEnd));
	}

	/**
	 * Adds address and body, and the type and date when the extra columns did not give them: the
	 * type from the Sent/Received/Draft label ending `who`, the date parsed from its text with the
	 * date format set now (to the second). `who` is "Name<number>" or the number; `number`, when given, wins.
	 */
	protected ContentValues putFixedFields(ContentValues row, String who, String number,
			String body, String dateText) {
		String type = null;
		String[] labels = { activity.getString(R.string.received), activity.getString(R.string.sent),
				activity.getString(R.string.draft) };
		for (int i = 0; i < labels.length; i++) {
			if (who.endsWith(labels[i])) {
				type = String.valueOf(i + 1);
				who = who.substring(0, who.length() - labels[i].length()).trim();
				break;
			}
		}
		if (type == null) return null;
		if (number == null) {
			Matcher m = NAME_WITH_NUMBER.matcher(who);
			number = m.matches() ? m.group(1) : who;
		}
		row.put("address", number);
		row.put("body", body);
		if (row.get("type") == null) row.put("type", type);
		if (row.get("date") == null) {
			try {
				// The text exports' default pattern holds a tab where the CSV one has a space.
				String pattern = AppUtils.getStringPref(context, "list_date_preference",
						"MMM dd, yyyy kk:mm:ss").replace('\t', ' ');
				row.put("date", String.valueOf(new SimpleDateFormat(pattern)
						.parse(dateText.replace('\t', ' ').trim()).getTime()));
			} catch (Exception e) {
				return null;
			}
		}
		return row;
	}

	private boolean isColumnRestorable(String columnName) {
		if (columnName.matches("_id|id|thread_id|backup_num")) return false;
		return providerColumns == null || Arrays.asList(providerColumns).contains(columnName);
	}

	private void insertBatch(ArrayList<ContentValues> batch) {
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		for (ContentValues values : batch) {
			operations.add(ContentProviderOperation.newInsert(SmsConstants.SMS_URI).withValues(values).build());
		}
		try {
			ContentProviderResult[] results = context.getContentResolver().applyBatch("sms", operations);
			restoredCount += results.length;
		} catch (Exception e) {
			failedCount += batch.size();
		}
		batch.clear();
	}

	protected class RestoreTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(context.getString(R.string.restore_procesing) + "\n"
					+ context.getString(R.string.please_wait));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMax(totalCount);
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Ends the loop in doInBackground after the current row
							processedCount = totalCount;
						}
					});
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			HashSet<String> dates = new HashSet<String>();
			HashSet<String> addresses = new HashSet<String>();
			try {
				Cursor smsCursor = context.getContentResolver().query(SmsConstants.SMS_URI, null, null, null, null);
				if (smsCursor != null) {
					providerColumns = smsCursor.getColumnNames();
					while (smsCursor.moveToNext()) {
						dates.add(smsCursor.getString(smsCursor.getColumnIndex("date")));
						addresses.add(smsCursor.getString(smsCursor.getColumnIndex("address")));
					}
					smsCursor.close();
				}
			} catch (Exception e) {
				providerColumns = null;
			}
			ArrayList<ContentValues> batch = new ArrayList<ContentValues>();
			for (processedCount = 0; processedCount < totalCount; processedCount++) {
				ContentValues row = null;
				try {
					row = parseLine(lines.get(processedCount + 1), extraColumns);
				} catch (Exception e) {
				}
				if (row == null) {
					failedCount++;
				} else if (dates.contains(row.getAsString("date")) && addresses.contains(row.getAsString("address"))) {
					duplicateCount++;
				} else {
					ContentValues values = new ContentValues();
					for (String column : row.keySet()) {
						if (isColumnRestorable(column)) {
							if (row.get(column) == null) values.putNull(column);
							else values.put(column, row.getAsString(column));
						}
					}
					batch.add(values);
					if (batch.size() == 19) insertBatch(batch);
				}
				publishProgress(processedCount + 1);
			}
			if (!batch.isEmpty()) insertBatch(batch);
			try {
				context.getContentResolver().delete(Uri.parse("content://sms/conversations/-100"), null, null);
			} catch (Exception e) {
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
				progressDialog.dismiss();
			} catch (Exception e) {
			}
			String summary = "";
			if (duplicateCount != 0) {
				summary = summary + "\n" + activity.getString(R.string.skipped_due_duplicates, duplicateCount);
			}
			if (failedCount != 0) {
				summary = summary + "\n" + activity.getString(R.string.failed, String.valueOf(failedCount));
			}
			AppUtils.showDialogWithButtons(activity, activity.getString(R.string.successful, restoredCount) + summary + "\n",
					context.getString(R.string.restore_completed), 0, R.string.ok, 0, false);
			if (AppUtils.getBooleanPref(activity, "vibration_key", true)) {
				AppUtils.vibrate(100, activity);
			}
		}
	}
}
