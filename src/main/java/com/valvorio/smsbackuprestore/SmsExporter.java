/*
 * Exports every SMS row from the message content provider into a CSV file, then either stops there
 * or passes that file on to an upload step. startExport takes a partial wake lock and starts
 * ExportTask. onPreExecute opens the cursor, and doInBackground opens the output chosen by
 * params[0], loads contacts, writes a header and one line per message, and closes everything. The
 * fields cursor, messageCount and failed carry state between those stages. onExportFinished then
 * notifies and releases the lock (modes 0, 1 and any other value), starts GoogleExportTask (mode
 * 2), or hands the file and lock to DropboxExportHelper (mode 3).
 */
package com.valvorio.smsbackuprestore;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.provider.DocumentFile;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Map;

@SuppressLint("StringFormatMatches")
public class SmsExporter {

	private Context context;
	private Cursor cursor;
	/**
	 * messageCount is the cursor's row count and bounds the export loop. skippedCount counts rows
	 * left out because the body was null, the normalized address was empty, or reading the row
	 * threw.
	 */
	private int messageCount, skippedCount;
	/**
	 * Extra provider columns written after the six fixed fields. They are computed once, from the
	 * first row's cursor.
	 */
	private String[] columns;
	private FileOutputStream fileOutput;
	private OutputStreamWriter csvWriter;
	private String csvLine = "", dateFormat;
	/**
	 * These names are removed from the extra columns. address, body and thread_id already sit in
	 * the fixed part of each line, and _id is left out.
	 */
	private static final String[] requiredColumns = {"address",
			"body", "_id", "thread_id"};
	private AppUtils exportUtils;
	/**
	 * Maps a normalized phone number to a display name. An empty key and value is stored when
	 * there are no contacts or the query throws.
	 */
	private ContentValues contactNames;
	private PowerManager.WakeLock wakeLock;
	/**
	 * May be set by any stage and is read once, in onExportFinished.
	 */
	boolean failed;
	private boolean silent;

	SmsExporter(Context context) {
		this.context = context;
		dateFormat = AppUtils.getStringPref(this.context, "list_date_preference",
				"MMM dd, yyyy kk:mm:ss");
		exportUtils = new AppUtils(context);
	}

	/**
	 * params[0] is the mode as a number string and params[1] a file name; mode 1 also reads a
	 * directory from params[9]. The lock taken here must be released by onExportFinished or
	 * onUploadFinished, or be handed on to the Dropbox helper.
	 */
	protected void startExport(String[] params, boolean silent) {
		this.silent = silent;
		PowerManager powerManager = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"SMS BackupRestore");
		wakeLock.acquire();
		new ExportTask().execute(params);
	}

	/**
	 * When there is no '@', a digit is present and there are no letters, all non-digits are
	 * stripped and a '+' is kept at the front if any was present, so "+1 (555) 123-4567" becomes
	 * "+15551234567". Mixed text like "Bank 24" is returned unchanged.
	 */
	private String normalizePhone(String phone) {
		if (phone == null)
			return "";
		if (phone.indexOf('@') >= 0)			
			phone = phone.replaceAll("\\s+", "");
		else if(phone.matches(".*\\d.*") && (!phone.matches(".*[a-zA-Z].*") || !phone.matches(".*\\d.*"))){
			if(phone.contains("+"))
				phone = "+"+phone.replaceAll("[^0-9]", "");
			else
				phone = phone.replaceAll("[^0-9]", "");
		}
		return phone;			
	}

	/**
	 * Numbers get the same digit and plus normalization as normalizePhone, so exact lookups can
	 * match. If two contacts normalize to the same number, the later row by _ID wins.
	 */
	private void loadContacts() {
		contactNames = new ContentValues();
		try {
			Cursor contactCursor = context.getContentResolver().query(
					Phone.CONTENT_URI,
					new String[] { Phone.NUMBER, Phone.DISPLAY_NAME }, null,
					null, Phone._ID);
			if (contactCursor.getCount() == 0) {
				contactNames.put("", "");
			} else {
				String name, address;
				contactCursor.moveToFirst();
				do {
					address = contactCursor.getString(0);
					if (address != null) {
						if (address.contains("+")) {
							address = address.replaceAll("[^0-9]", "");
							address = "+" + address;
						} else
							address = address.replaceAll("[^0-9]", "");
						name = contactCursor.getString(1);
						contactNames.put(address, name);
					}
				} while (contactCursor.moveToNext());
			}
			contactCursor.close();
		} catch (Exception e) {
			contactNames.put("", "");
		}
	}

	/**
	 * Tries an exact lookup first. Failing that, for addresses longer than seven characters, it
	 * takes the first entry whose last seven characters match: "+15551234567" matches key
	 * "5551234567" on "1234567". Shorter keys throw in substring and are skipped.
	 */
	private String resolveContactName(String address) {
		String name = null;
		if (address == null)
			return "";
		if (address.indexOf('@') < 0 && address.matches(".*\\d.*")) {
			name = contactNames.getAsString(address);
			if (name != null)
				return name;
			else if (address.length() > 7)
				for (Map.Entry<String, Object> entry : contactNames.valueSet()) {
					try {
						if (address.substring(address.length() - 7).contains(
								entry.getKey()
										.substring(
												entry.getKey().length() - 7))) {
							name = (String) entry.getValue();
							break;
						}
					} catch (Exception ex) {
					}
				}
			if (name != null)
				return name;
		}
		return address;

	}

	@SuppressLint("WorldReadableFiles")
	protected class ExportTask extends AsyncTask<String, Integer, String[]> {

		/**
		 * Counts visited cursor rows, skipped ones included.
		 */
		int processedCount;

		@Override
		protected void onPreExecute() {
			try{
				// A null projection returns all columns. Sorting groups each thread's messages
				// oldest first, with threads in descending id order.
				cursor = context.getContentResolver().query(
						SmsConstants.SMS_URI,
						null,
						null,
						null,
						"thread_id DESC, date ASC");
				if(cursor != null){
					messageCount = cursor.getCount();
					cursor.moveToFirst();
				}
				else{
					messageCount = 0;
					// With a zero count, doInBackground takes its else branch, and failed makes
					// onExportFinished report failure.
					failed = true;
				}
			}catch(Exception ex){
				messageCount = 0;
				failed = true;
			}
			processedCount = 0;
		}

		@Override
		protected String[] doInBackground(String... params) {
			String typeLabel;
			OutputStream documentStream = null;
			try {				
				if (messageCount != 0) {					
					// A non-numeric mode throws here and reaches the outer catch, which sets
					// failed. Modes 0 and 2 always write the fixed name SmsBackup.csv to app
					// storage, which GoogleExportTask later uploads.
					switch(Integer.valueOf(params[0])){											
					case 0:
					case 2:
						try{
						fileOutput = context.openFileOutput("SmsBackup.csv",Context.MODE_PRIVATE);}catch(IOException ex){};
						break;					
					case 1:
						File dir = new File(params[9]);
						if (!dir.exists() && !dir.isDirectory()) {
							// create empty directory							
							dir.mkdirs();
						}
						File file = new File(dir,params[1]);									
						try{
							csvWriter = new OutputStreamWriter(new FileOutputStream(file));
						}catch(Exception ex){							
							if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
								throw ex;
						}finally{
							// On API 21 and above, if the plain file stream could not be opened,
							// the file is created through the storage access framework instead.
							// Rows then go to documentStream. Below API 21 the export fails.
							if(csvWriter == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
								DocumentFile folderDocument, fileDocument;
								folderDocument = AppUtils.findDocumentFile(file.getParent(),context);
								fileDocument = folderDocument.createFile("*/*",file.getName());
								documentStream = context.getContentResolver().openOutputStream(fileDocument.getUri());
							}
						}
						break;		
					case 3:
						try{
							// Mode 3 uses the caller's file name, and the same params array later
							// reaches the Dropbox helper.
							fileOutput = context.openFileOutput(params[1],Context.MODE_PRIVATE);}catch(IOException ex){};
							break;
					}					

					loadContacts();
					while (processedCount < messageCount) {
						processedCount++;
						typeLabel = context.getString(R.string.sent);
						// The header needs the cursor's column names, so it is built while
						// handling the first row.
						if (processedCount == 1) {
							columns = cursor.getColumnNames();
							String result[] = null;
							for (String s : columns) {
								if (s.contains("(")) {
									result = AppUtils
											.removeFromArray(columns, s);
								}
							}
							if (result != null)
								columns = result;
							// The second pass removes from result, so each required column it
							// finds is dropped in turn.
							result = columns;
							for (String s : columns)
								for (int j = 0; j < requiredColumns.length; j++) {
									if (s.contentEquals(requiredColumns[j]))
										result = AppUtils.removeFromArray(
												result, s);
								}
							columns = result;
							// The header has no newline. Every data line starts with one instead,
							// so the file ends without a trailing newline.
							csvLine = "Date/Time,Number,Name,Type,Message,thread_id";

							for (String column : columns)
								csvLine += "," + column;
								
							switch(Integer.valueOf(params[0])){
							case 0:
							case 2:							
							case 3:							
								try{
									fileOutput.write(csvLine.getBytes());
									fileOutput.flush();
								}catch(IOException ex){failed = true;};
								break;
							// Mode 1 writes to whichever of csvWriter or documentStream was
							// opened.
							case 1:
								try{
									if(csvWriter != null){
										csvWriter.write(csvLine);
										csvWriter.flush();
									}else if(documentStream != null){
										documentStream.write(csvLine.getBytes());
										documentStream.flush();
									}
								}catch(IOException ex){failed = true;};								
								break;
							}							
						}
						// Type "1" is received, "3" is draft, and any other value keeps the sent
						// label. A null type throws, and the row is counted as skipped.
						try {
							if (cursor.getString(
									cursor.getColumnIndex("type"))
									.contentEquals("1")) {
								typeLabel = context.getString(R.string.received);
							}
							if (cursor.getString(
									cursor.getColumnIndex("type"))
									.contentEquals("3")) {
								typeLabel = context.getString(R.string.draft);
							}
							// The date column is read as epoch milliseconds. The default pattern
							// contains a comma, so it will be quoted just below.
							final String date = (String) DateFormat
									.format(dateFormat,
											Long.valueOf(cursor
													.getString(cursor
															.getColumnIndex("date")))
													.longValue());
							String csvDate = date;
							if (date.indexOf(',') >= 0)
								csvDate = "\"" + date + "\"";
							String address = normalizePhone(cursor.getString(cursor
									.getColumnIndex("address")));
							String name = resolveContactName(address);
							if (name.indexOf(',') >= 0)
								name = "\"" + name + "\"";

							String body = cursor.getString(cursor
									.getColumnIndex("body"));
							// Rows with no body, or with an address that normalizes to empty, are
							// not written.
							if (body != null && address.length()>0) {								
								// Line breaks become spaces so each message stays on one CSV line.
								// Quotes are doubled, and a body with a comma or a quote is wrapped
								// in quotes, so He said "hi", ok becomes "He said ""hi"", ok".
								body = body.replaceAll("\\r\\n|\\r|\\n", " ");
								if (body.indexOf('"') >= 0)
									body = body.replaceAll("\"", "\"\"");
								if (body.indexOf(',') >= 0 || body.indexOf('"') >= 0)
									body = "\"" + body + "\"";
								csvLine = "\n" + csvDate + "," + address + ","
										+ name + "," + typeLabel + "," + body + ","
										+ cursor.getString(cursor
												.getColumnIndex("thread_id"));

								for (String column : columns)
									csvLine += ","
											+ cursor.getString(cursor
													.getColumnIndex(column));								
								
								switch(Integer.valueOf(params[0])){
								case 0:
								case 2:								
								case 3:								
									try{
										fileOutput.write(csvLine.getBytes());
										fileOutput.flush();
									}catch(IOException ex){failed = true;};
									break;
								case 1:
									try{
										if(csvWriter != null){
											csvWriter.write(csvLine);
											csvWriter.flush();
										}else if(documentStream != null){
											documentStream.write(csvLine.getBytes());
											documentStream.flush();
										}
									}catch(IOException ex){failed = true;};									
									break;
								}							
							} else
								skippedCount++;
						}catch (Exception ex) {
							skippedCount++;
						}
						// The cursor advances for skipped rows too, keeping its position in step
						// with processedCount.
						cursor.moveToNext();
					}
					cursor.close();
					contactNames.clear();
					
					switch(Integer.valueOf(params[0])){
					case 0:
					case 2:								
					case 3:
						try{
							if(fileOutput != null)
								fileOutput.close();
						}catch(IOException ex){};
						break;
					case 1:
						try{
							if(csvWriter != null)
								csvWriter.close();
							if(documentStream != null)
								documentStream.close();
						}catch(IOException ex){};										
						break;					
					}					
				} else {					
					// "100" ends in the default case of onExportFinished.
					if (cursor != null)
						cursor.close();
					params = new String[]{"100"};					
				}
			}			
			catch (Exception e) {
				failed = true;				
			}
			// The same array flows into onExportFinished and, for mode 2, into GoogleExportTask.
			return params;
		}

		@Override
		protected void onPostExecute(String[] result) {			
			onExportFinished(result);
		}

		protected void onExportFinished(String[] result) {
			// On failure no upload runs, and the lock is released here, whatever the mode.
			if (failed) {
				try{wakeLock.release();}catch(Exception e){};
				new NotificationHelper(context).showNotification(
						context.getString(R.string.sheduled_export_completed),
						context.getString(R.string.app_name),
						context.getString(R.string.failed, context
								.getString(R.string.sms_to_csv)), 4);
			} else {
				// Modes 0, 1 and unknown values, such as the "100" set when there are no messages,
				// end here with the lock released. Mode 2 leaves the lock for onUploadFinished.
				// Mode 3 passes it along without releasing it here.
				switch (Integer.valueOf(result[0])) {
				case 0:
				case 1:
				default:
					if (!silent)
						new NotificationHelper(context).showNotification(
								context.getString(R.string.sheduled_export_completed),
								context.getString(R.string.app_name), context
										.getString(R.string.sheduled_export_completed),
								4);
					try{wakeLock.release();}catch(Exception e){};
					break;
				case 2:					
					new GoogleExportTask().execute(result);
					break;
				case 3:
					new DropboxExportHelper(context).startExport(result, silent, wakeLock);
				}			
			}
		}
	}
	/**
	 * Uploads SmsBackup.csv from app storage through GmailBackup. success is set in the background
	 * and read after it finishes.
	 */
	class GoogleExportTask extends AsyncTask<String, Integer, Void>{

		boolean success=false;
		
		@Override
		protected Void doInBackground(String... params) {
			return uploadBackup(params);
		}

		@Override
		protected void onPostExecute(Void result) {			
			onUploadFinished(result);
		}

		protected void onUploadFinished(Void result) {

			// The error notice is shown even when silent; the completion notice only when not
			// silent.
			if (!success)
				new NotificationHelper(context).showNotification(
						context.getString(R.string.sheduled_export_completed),
						context.getString(R.string.app_name), context.getString(
								R.string.connection_error, "Google"), 4);
			else if(!silent)
				new NotificationHelper(context).showNotification(
							context.getString(R.string.sheduled_export_completed),
							context.getString(R.string.app_name), context
									.getString(R.string.sheduled_export_completed),
							4);
			try{wakeLock.release();}catch(Exception e){};
		}
		protected Void uploadBackup(String...params){
			try {

				GmailBackup gmailBackup = new GmailBackup(context);
				// params[2] picks the auth path; "plain" also passes params[6]. Any other value
				// leaves success false, which reports a connection error.
				if (params[2].contentEquals("xoauth"))
					success = gmailBackup.uploadMessage("SmsBackup.csv", params[1], params[3],params[4], params[5], params[7], params[8]);
				if (params[2].contentEquals("plain"))
					success = gmailBackup.uploadMessageWithAuth("SmsBackup.csv", params[1], params[3],params[4], params[5], params[6], params[7], params[8]);

			} catch (Exception e) {
				success = false;
			}
			return null;
		}
	}

}
