/*
 * Exports every SMS from the system provider to a tab-separated text file. A destination code then
 * decides whether the file stays in app storage, is written under an external directory, or is
 * passed to a Gmail or Dropbox upload. startExport takes a partial wake lock and starts
 * ExportTask. onPreExecute opens the message cursor; doInBackground opens the output, loads
 * contacts, and writes a header and one line per message; onPostExecute reports the result and
 * either releases the lock or hands it to the upload step. The cursor, the output streams and the
 * failed flag are instance fields shared by these stages.
 */
package com.valvorio.smsbackuprestore;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.support.v4.provider.DocumentFile;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Map;

public class SmsExporter2 {
	private Context context;
	private String dateFormat;
	/**
	 * Columns dropped from the trailing list of extra provider columns that is written after each
	 * message.
	 */
	private static final String[] EXPORT_COLUMNS = new String[] {
		 "address",
		 "body",
		 "_id",
		 "thread_id"
		 };
	private AppUtils fileHelper;
	private FileOutputStream fileStream;
	private OutputStreamWriter outputWriter;
	/**
	 * Counts messages that were not written: the body was null, the contact label was shorter than
	 * two characters, or reading the row threw.
	 */
	private int skippedCount;
	private Cursor messageCursor;
	private ContentValues contactNames;
	private String[] columnNames;
	/**
	 * Holds the header and then each message line before it is written.
	 */
	private String exportLine = "";
	private String statusLabel;
	/**
	 * Set by any stage on a query or write failure. onPostExecute reads it to choose between a
	 * failure notice and the normal finish.
	 */
	boolean failed; 
	private int messageCount;
	private boolean interactive;
	private PowerManager.WakeLock wakeLock;


	/**
	 * Uploads the exported file to Gmail on a background thread. params[2] selects the auth mode,
	 * "xoauth" or "plain", and the other indices are passed through unchanged from startExport. A
	 * mode matching neither leaves uploadOk false.
	 */
	class GoogleUploadTask extends AsyncTask<String, Void, Void> {
		boolean uploadOk = false;
		@Override
		protected Void doInBackground(String... params) {
			try {
				GmailBackup gmailBackup = new GmailBackup(context);
				if (params[2].contentEquals("xoauth")) {
					uploadOk = gmailBackup.uploadMessage("SmsBackup.txt",
							params[1],
							params[3],
							params[4],
							params[5],
							params[7],
							params[8]
								);				
				}
				if (params[2].contentEquals("plain")) {
					uploadOk = gmailBackup.uploadMessageWithAuth("SmsBackup.txt",
							params[1],
							params[3],
							params[4],
							params[5],
							params[6],
							params[7],
							params[8]
								);				
				}
			} 
			catch (Exception e) {
				uploadOk = false;
			}
				return null;
		}		 
		/**
		 * Shows a connection error if the upload failed, or a completion notice only for a
		 * non-interactive export. It then releases the wake lock taken in startExport and ignores
		 * any error from the release.
		 */
		protected void onPostExecute(Void result) {
			if (uploadOk == false) {
				new NotificationHelper(context).showNotification(context
						.getString(R.string.sheduled_export_completed), 
						context.getString(R.string.app_name), 
						context.getString(R.string.connection_error, "Google"), 
						4);
			} 
			else {
				if (interactive == false) {
					new NotificationHelper(context).showNotification(context
							.getString(R.string.sheduled_export_completed), 
							context.getString(R.string.app_name), 
							context.getString(R.string.sheduled_export_completed), 
							4);
				}
			}
			try {
				wakeLock.release();
			}
			catch (Exception e) {

			}
		}
	}
	/**
	 * params[0] is the destination code: 0 is an app-private file, 1 a directory on external
	 * storage, 2 Gmail, 3 Dropbox. params[1] is the file name for 1 and 3, and params[9] the
	 * directory for 1. The same array is returned to onPostExecute and then to the upload step.
	 */
	@SuppressLint("WorldReadableFiles")
	protected class ExportTask extends AsyncTask<String, Integer, String[]> {

		
		/**
		 * Number of cursor rows visited. The loop ends when it reaches messageCount, and the value
		 * 1 marks the first pass, where the header is written.
		 */
		int processedCount;
		@Override
		protected String[] doInBackground(String... params) {
			try {
				// With no messages nothing is written. A failed query also gives zero messages and
				// sets failed. The returned array carries "100" as the destination code, which
				// ends in the default case of onPostExecute.
				if (messageCount == 0) {
					if (messageCursor != null)
						messageCursor.close();
					return new String[] {"100"};		
				}
				OutputStream documentStream = null;
				// Opens one output per destination. Codes 0 and 2 write SmsBackup.txt in
				// app-private storage, 3 writes params[1] there, and 1 writes params[1] under
				// params[9]. Open errors for 0, 2 and 3 are not reported at this point.
				switch (Integer.valueOf(params[0])) {
				case 0: //Local file
					try {
						fileStream =
						context.openFileOutput("SmsBackup.txt",
						Context.MODE_PRIVATE);
					}
			        catch (IOException e1) {
			        	
					}
					break;
				case 1: //SdCard
					File sdCard = new File(params[9]);
					if (!sdCard.exists() && !sdCard.isDirectory()) {
						sdCard.mkdirs();
					}
					File file = new File(sdCard, params[1]);
					try {
						outputWriter = new OutputStreamWriter(new FileOutputStream(file));
					} 
					catch (Exception e) {
						// falls back to the document provider below
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
							throw e;
					}
					finally {
						 // If the direct FileOutputStream could not be opened, API 21+ creates the
						 // file through a DocumentFile for the parent directory. Below 21 the
						 // export fails.
						 if (outputWriter == null && Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP) {
							 DocumentFile folderDocument = AppUtils.findDocumentFile(file.getParent(), context);
							 DocumentFile fileDocument = folderDocument.createFile("*/*", file.getName());
							 documentStream = context.getContentResolver().openOutputStream(fileDocument.getUri());
						 } 
					}
					break;
				case 2: //Gmail
				    try {
				        fileStream =
						context.openFileOutput("SmsBackup.txt",
						Context.MODE_PRIVATE);
					}
			        catch (IOException e) {
			        	
					}
					break;
				case 3://Dropbox
					try {
			            fileStream = 
					    context.openFileOutput(params[1],
						Context.MODE_PRIVATE);
					}
		            catch (IOException ex) {

				    }
					break;
				}
				// Contacts are loaded once per export, after the output is open, so every message
				// is matched against the same map.
				loadContacts();
				while (processedCount < messageCount) {
					processedCount++;
					String padding = "";
					statusLabel = context.getString(R.string.sent) + "\t";
					// On the first row the column set is fixed. Columns whose names contain '('
					// are dropped, then the EXPORT_COLUMNS, and the rest are appended to the
					// header after the five fixed titles.
					if (processedCount == 1) {
						columnNames = messageCursor.getColumnNames();
						String[] withoutFunctions = null;
						for (String column: columnNames) {
							if (column.contains("(")) {
								withoutFunctions = AppUtils.removeFromArray(columnNames, column);
							}			
						}					
						if (withoutFunctions != null)
							columnNames = withoutFunctions;
						String[] removeColumns = columnNames;
						for (String columnName: columnNames) {
							for (int i=0; i<EXPORT_COLUMNS.length; i++)
								if (columnName.contentEquals(EXPORT_COLUMNS[i])) {
									removeColumns = 
										AppUtils.removeFromArray(
												removeColumns,
												columnName);
								}

						}
						columnNames = removeColumns;
						exportLine = "date\t" +
						"SentOrReceived\t" +
						"address\t" +
						"message\t" +
						"thread_id\t";
						for (String column: columnNames)
							exportLine = exportLine
							+ column + "\t";
						switch (Integer.valueOf(params[0])) {
						case 0:
						case 2: //Gmail
						case 3://Dropbox 
							try {
								fileStream.write(exportLine.getBytes());
								fileStream.flush();
							}
							catch (IOException e1) { 
								failed = true;
							}
							break;
						case 1:
							try {
								if (outputWriter != null){
									outputWriter.write(exportLine);
									outputWriter.flush();
								}
								else {
									if (documentStream != null) {
										documentStream.write(exportLine.getBytes());
										documentStream.flush();
									}
								}
							} catch (IOException e) {
								failed = true;
							}
						}
					}
					// A type of "1" labels the message received and "3" a draft. Any other value
					// keeps the sent label set above, which is the only label that ends in a tab.
					try {
						if (messageCursor.getString(
								messageCursor.getColumnIndex("type"))
								.contentEquals("1"))
							statusLabel = context.getString(R.string.received);
						if (messageCursor.getString(
								messageCursor.getColumnIndex("type"))
								.contentEquals("3"))
							statusLabel = context.getString(R.string.draft);
						// The address is normalized like the contact keys so the lookup can match
						// it.
						String address = normalizeNumber(messageCursor.getString(
								messageCursor.getColumnIndex("address")));
						String name = lookupContactName(address);
						// Pads the name column to 50 characters, so a 12-character label gets 38
						// spaces. Labels of 50 or more characters get no padding.
						for (int i = 0; i < (50-name.length()); i++) 
							padding = padding + " ";
						String body = messageCursor.getString(
								messageCursor.getColumnIndex("body"));
						// A message is written only when it has a body and its label has at least
						// two characters, so a null or empty address is counted as skipped. Line
						// breaks in the body become spaces so each message stays on one line.
						if ((body != null) && (name.length() > 1)) {
							body = body.replaceAll("\\r\\n|\\r|\\n", " ");				
							// The line holds the date, name label, status and body, then a
							// bracketed block "[! thread_id extra-values !]" with the trailing
							// columns in header order.
							exportLine = "\n"  
								+ (String) DateFormat.format(dateFormat, 
                                        Long.valueOf(messageCursor.getString(
                                        messageCursor.getColumnIndex("date"))))						
								+ "\t\t"
								+ name + padding
								+ statusLabel + "\t\t"
								+ body
								+ "\t\t\t\t\t\t["
								+ "! "
								+ messageCursor.getString(
								messageCursor.getColumnIndex("thread_id")) + " ";
							for (String column: columnNames) {
								// An empty value is written as SpAcE so the space-separated block
								// keeps one token per column. A null value is concatenated as the
								// text null.
								if ((messageCursor.getString(
										messageCursor.getColumnIndex(column)) != null) &&
									(messageCursor.getString(
										messageCursor.getColumnIndex(column))
											.contentEquals(""))
										)
									exportLine = exportLine + "SpAcE ";
								else
								exportLine = exportLine
								+ messageCursor.getString(
								messageCursor.getColumnIndex(column))
								+ " ";
							}
							exportLine = exportLine + "!]";
							switch (Integer.valueOf(params[0])) {
							case 0:
							case 2:
							case 3://Dropbox     
								try {
									fileStream.write(exportLine.getBytes());
									fileStream.flush();
								}
								catch (IOException e1) { 
									failed = true;
								}
								break;
							case 1:
								try {
									if (outputWriter != null){
										outputWriter.write(exportLine);
										outputWriter.flush();
									}
									else {
										if (documentStream != null) {
											documentStream.write(exportLine.getBytes());
											documentStream.flush();
										}
									}
								} catch (IOException e) {
									failed = true;
								}
							}
						}
						else
							skippedCount++;
					}
					catch (Exception e) {
						skippedCount++;
					}
					// Advances even after a skipped or failed row, so one bad message does not
					// stop the export.
					messageCursor.moveToNext();
				}
				// Closes the cursor and clears the contact map before the outputs are closed.
				// Errors while closing the outputs are ignored.
				messageCursor.close();
				contactNames.clear();
				switch (Integer.valueOf(params[0])) {
				case 0:
				case 2:
				case 3://Dropbox   
					try {
						if (fileStream != null)
							fileStream.close();
					}
					catch (Exception e1) { 
					}
					break;
				case 1:
					try {
						if (outputWriter != null)
							outputWriter.close();
						if (documentStream != null)
							documentStream.close();
					} catch (IOException e) {
					}
				}
			} catch (Exception e) {
				failed = true;
			}
			return params;
		}
		/**
		 * Runs on the UI thread before doInBackground. It queries every SMS ordered by thread
		 * descending and then by date ascending, so each conversation is written oldest first. A
		 * null cursor or an exception sets messageCount to 0 and sets failed.
		 */
		protected void onPreExecute() {
			try {
				messageCursor = context.getContentResolver()
				.query(
				SmsConstants.SMS_URI,
				null,
				null,
				null,
				"thread_id DESC, date ASC"
				);
				if (messageCursor != null) {
					messageCount = messageCursor.getCount();
					messageCursor.moveToFirst();
				}
				else {
					messageCount = 0;
					failed = true;					
				}
			} catch (Exception e) {
				messageCount = 0;
				failed = true;
			}
			processedCount = 0;
		}
		@Override
		protected void onPostExecute (String[] params) {
			// On any failure a failure notice is shown and the wake lock is released here, so no
			// upload is started.
			if (failed == true) {
				new NotificationHelper(context).showNotification(context
						.getString(R.string.sheduled_export_completed), 
						context.getString(R.string.app_name), 
						context.getString(R.string.failed, context.getString(R.string.sms_to_txt)), 
						4);
				try {
					wakeLock.release();
				}
				catch (Exception e) {

				}
			}
			else {
				// For Gmail and Dropbox the wake lock is released later by the upload code;
				// Dropbox receives it explicitly. The local file (0) and "100" (no messages) end
				// like the SD card.
				switch (Integer.valueOf(params[0])) {
				case 0:
				case 1:
				default:
					if (interactive == false) {
						new NotificationHelper(context).showNotification(context
								.getString(R.string.sheduled_export_completed), 
								context.getString(R.string.app_name), 
								context.getString(R.string.sheduled_export_completed), 
								4);
					}
					try {
					wakeLock.release();
					}
					catch (Exception e) {

					}
					break;
				case 2:
					// The Gmail upload receives the same params array and releases the wake lock
					// in its own onPostExecute.
					new GoogleUploadTask().execute(params);
					break;
				case 3:
					new DropboxExportHelper(context).startExport(params, interactive, wakeLock);
				break;
				}
			}
		}
	};
	SmsExporter2(Context appContext) {
		context = appContext;
		dateFormat = AppUtils.getStringPref(context, "list_date_preference",
                "MMM dd, yyyy\tkk:mm:ss");
		fileHelper = new AppUtils(context);
	}
	/**
	 * Must run before the task. The wake lock keeps the CPU running through the background export
	 * and is released only by onPostExecute or by the upload step that follows it.
	 */
	protected void startExport(String[] params, boolean interact) {
		interactive = interact;
		PowerManager manager = (PowerManager) 
				context.getSystemService(Context.POWER_SERVICE);
		wakeLock = manager
				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SMS BackupRestore");
		wakeLock.acquire();
		new ExportTask().execute(params);		
	}
	/**
	 * Follows the same rules as ContactNameMap.normalizeAddress. '@' strips whitespace, digits
	 * without letters become digits with an optional leading plus, other values pass through, and
	 * null becomes empty.
	 */
	private String normalizeNumber(String number) {
		String parsed;
		if (number == null) 
			parsed = "";
		else {
			if (1 + number.indexOf('@') > 0) {
				parsed = number.replaceAll("\\s+","");
			}
			else if (number.matches(".*\\d.*")) {
				if (!(number.matches(".*[a-zA-Z].*")) 
						|| (!number.matches(".*\\d.*"))) {
					parsed = number.replaceAll("[^0-9]","");
					if (number.contains("+"))
						parsed = "+" + parsed;
				}
				else {
					parsed = number;
				}
			}
			else {
				parsed = number;
			}
		}
		return parsed;	

	}
	/**
	 * Rebuilds contactNames from the phone rows of the contacts provider, keyed by digits with an
	 * optional leading plus. An empty provider or any error leaves an entry for the empty key.
	 */
	private void loadContacts() {
		contactNames = new ContentValues();
		ContentResolver resolver = context.getContentResolver();
		String[] contactColumns = new String[] {
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
		};
		String sortOrder = "_id";
				Cursor cursor;
        try { 
        	cursor = resolver.query(
        			ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
        			contactColumns,
        			null,
        			null,
        			sortOrder
        			);
        	if (cursor.getCount() != 0) {
        		cursor.moveToFirst();
        		do {
        			String number = 
        					cursor.getString(
        							cursor.getColumnIndex(
        									ContactsContract.CommonDataKinds.Phone.NUMBER));
        			if (number != null) {
        				String name = cursor.getString(
        						cursor.getColumnIndex(
        								ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
        				if (number.contains("+")){
        					number = "+" + number.replaceAll("[^0-9]","");
        				}
        				else {
        					number = number.replaceAll("[^0-9]","");
        				}
        				contactNames.put(number, name);
        			}	
        		} 
        		while (cursor.moveToNext());
        	}
        	else {
        		contactNames.put("", "");
        	}
        	cursor.close();
        }
        catch (Exception e) {
        	contactNames.put("", "");
        }
	}
	/**
	 * Returns "Name<number>" when the normalized number is a key. Otherwise, for a number longer
	 * than seven characters, it does the same when its last seven characters contain the last
	 * seven characters of some key. Failing both, it returns the number itself, unchanged for '@'
	 * addresses, or an empty string for null.
	 */
	private String lookupContactName(String number) {
		String parsed;
		String name = null;
		if (number == null) 
			parsed = "";
		else {
			parsed = number;
			if (1 + number.indexOf('@') > 0) {
				parsed = number;
			}
			else {
				if ((number.matches(".*\\d.*"))) {
					String contactName = contactNames.getAsString(number);
					if (contactName != null) {
					    name = contactName + "<" + number + ">";
					}
					else
						// match on the last seven digits
						if (number.length() > 7) {
							String addressSuffix;
							// For example, "+15551234567" ends in "1234567", which matches a key
							// "5551234567". Keys shorter than seven characters make substring
							// throw and are skipped by the catch. The first matching entry wins.
							for(Map.Entry<String, Object> entry : contactNames.valueSet()) {
								try {
									addressSuffix =
											number.substring(number.length() - 7);
									if ((addressSuffix).contains(entry.getKey()
											.substring(entry.getKey().length()-7))) {
										name = entry.getValue() + "<" + number + ">";
										break;
									}
								} catch (Exception e) { 
								}
							}
						}
					if (name != null) {
						parsed = name;
					}
				}
			}
		}
		return parsed;	

	}

}
