/*
 * Exports stored SMS messages as an HTML table, then shares the file, leaves it in the export
 * directory, or mails it through GmailBackup, depending on the mode. exportBackupOrSearch or
 * exportByFilter opens SmsBackupDatabase, keeps the query cursor and message count in fields, and
 * either starts ExportTask directly or after promptFileName asks for a name. ExportTask loads
 * contact names on the UI thread, writes one table row per message in the background while
 * publishing progress, and its result handler picks the follow-up by mode; mode 2 chains
 * GmailUploadTask. The cursor, counters, streams and dialogs are shared fields read and updated by
 * both tasks.
 */
package com.valvorio.smsbackuprestore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Map;

@SuppressLint("WorldReadableFiles")
public class SmsExporter3 {

	private FileOutputStream htmlStream;
	private OutputStreamWriter htmlWriter;
	private SmsBackupDatabase dbHelper;
	private Cursor cursor;
	private ProgressDialog progressDialog;
	private ContentValues contactNames;
	/**
	 * The result dialogs report exportedCount minus failedCount as the number of successful rows.
	 */
	private int exportedCount;
	private int failedCount;
	private String backupNumber;
	private String dateFormat;
	/**
	 * Set only when the user presses Cancel; a non-null value switches the mode 1 result dialog to
	 * this cancel summary.
	 */
	private String completionMessage;
	private int messageCount;
	private int mode;
	private Context context;
	private Activity activity;
	private AppUtils util;
	private ProgressDialog cancelDialog;
	/**
	 * Written by the worker loop and by the Cancel button on the UI thread; volatile so that the
	 * button's jump to messageCount is seen by the loop and stops it.
	 */
	private volatile int processedCount;
	private ContactNameMap contactLookup;

	/**
	 * Constructor helper for easy access to the context
	 * 
	 * @param activity
	 */
	SmsExporter3(Activity activity) {
		this.context = activity;
		this.activity = activity;
		dateFormat = new AppUtils(this.activity).getListDateFormat();
		contactLookup = new ContactNameMap(this.activity);
		util = new AppUtils(this.activity);
	}

	/*
	 * Exports a whole backup (aBackupNumber) or the messages matching a search (aQuery)
	 */
	protected void exportBackupOrSearch(String aBackupNumber, int aMode, String aQuery) {
		// Exactly one of aBackupNumber and aQuery selects the cursor: a backup number alone loads
		// that backup ordered by thread, a query alone searches all backups. With both or neither
		// given, the cursor field is left as it was.
		try {
			// delete file if it already exists
			if (activity.getFileStreamPath("SMS_Export.html").length() != 0) {
				activity.deleteFile("SMS_Export.html");
			}
			backupNumber = aBackupNumber;
			mode = aMode;

			// open database
			dbHelper = new SmsBackupDatabase(context);
			dbHelper.openDatabase();

			// get cursor
			if (aBackupNumber != null && aQuery == null) {
				cursor = dbHelper.getSmsByBackupOrderedByThread(new String[] {
						aBackupNumber, });
				messageCount = cursor.getCount();
			}
			if (aBackupNumber == null && aQuery != null) {
				cursor = dbHelper.getSmsJoinedBackupsAll(aQuery);
				messageCount = cursor.getCount();
			}

			// An empty result returns without starting a task or finishing the activity, so
			// nothing is written.
			if (cursor == null || cursor.getCount() == 0) {
				return;
			}

			// Mode 0 writes the fixed name SMS_Export.html for sharing, modes 1 and 2 ask the user
			// for a name first, and any other mode closes the activity.
			switch (mode) {
			case 0:
				new ExportTask().execute("SMS_Export.html",
						String.valueOf(mode));
				break;
			case 1:
				promptFileName(mode);
				break;
			case 2:
				promptFileName(mode);
				break;
			default:
				activity.finish();
			}
		} catch (Exception ex) {
			activity.finish();
		}
	}

	/*
	 * Export By Filters
	 */
	protected void exportByFilter(String aThreadIds, String aBackupNumber, int aMode) {
		// delete file if it already exists
		if (activity.getFileStreamPath("SMS_Export.html").length() != 0) {
			activity.deleteFile("SMS_Export.html");
		}
		try {
			backupNumber = aBackupNumber;
			mode = aMode;

			// open database
			dbHelper = new SmsBackupDatabase(context);
			dbHelper.openDatabase();

			// load sms and get cursor
			cursor = dbHelper.getSmsByBackupAndThreadsOrdered(new String[] {
					aBackupNumber, }, aThreadIds);
			// The count is read before the null check below, so a null cursor throws here and
			// lands in the catch, which finishes the activity.
			messageCount = cursor.getCount();

			if (cursor == null || cursor.getCount() == 0) {
				return;
			}

			switch (mode) {
				case 0:
					new ExportTask().execute("SMS_Export.html", String.valueOf(mode));
					break;
				case 1:
					promptFileName(mode);
					break;
				case 2:
					promptFileName(mode);
					break;
				default:
					activity.finish();
			}
		} catch (Exception ex) {
			activity.finish();
		}
	}
	
	/**
	 * Only the OK button starts ExportTask, passing the entered name and the mode; Cancel only
	 * dismisses the dialog, so no task runs.
	 */
	private void promptFileName(final int mode) {
		// get alert dialog
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setIcon(R.drawable.ic_launcher);
		alert.setTitle(context.getString(R.string.app_name));
		alert.setMessage(R.string.enter_export_filename);

		// add a text field
		final EditText input = new EditText(context);
		// The suggested name embeds the current time as month, day, four-digit year, then hour
		// (kk, 1 to 24), minute and second; .html is appended when OK is pressed.
		input.setText("SMS_Export_"
				+ DateFormat.format("MMddyyyy_kkmmss",
						System.currentTimeMillis()));
		alert.setView(input);
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				String filename = input.getText().toString();

				// A blank or whitespace-only entry falls back to SMS_Export.html; otherwise the
				// text is kept as typed, surrounding spaces included, with .html appended.
				if (filename.trim().contentEquals("")) {
					filename = "SMS_Export.html";
				} else {
					filename = filename + ".html";
				}
				new ExportTask().execute(filename, String.valueOf(mode));
			}
		});
		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		alert.show();
	}

	/**
	 * Sends an already written export through GmailBackup in the background; uploaded holds
	 * sendBackup's result and decides which dialog showResult shows.
	 */
	class GmailUploadTask extends AsyncTask<String, Void, Void> {
		boolean uploaded = false;
		ProgressDialog progressDialog;

		@Override
		protected void onPostExecute(Void result) {
			showResult(result);
		}

		/**
		 * Tasks to run after upload
		 */
		private void showResult(Void result) {
			// dismiss progressDialog
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			// An exception in upload leaves uploaded false, so a thrown error and a false return
			// both end in the connection error dialog.
			if (!uploaded) {
				util.showSimpleDialog(context.getString(
						R.string.connection_error, "Google"),
						context.getString(R.string.app_name),
						1);
			} else {

				// show export result
				AppUtils.showDialogWithButtons(activity, context.getString(
						R.string.successful, exportedCount - failedCount)
						+ "\n", context
						.getString(R.string.export_completed),
						0, R.string.ok, 0, false);

				if (AppUtils.getBooleanPref(activity, "vibration_key", true)) {
					AppUtils.vibrate(100, activity);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			// show progress dialog
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(context.getString(R.string.exporting)
					+ ". " + context.getString(R.string.please_wait));
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					context.getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			progressDialog.show();
		}

		/**
		 * Main Upload Task. Should be called in a background thread
		 * 
		 * @param arg
		 */
		protected Void upload(String... arg) {

			try {
				// arg[0] is the format tag and arg[1] the file name, as passed by handleResult for
				// mode 2.
				uploaded = new GmailBackup(activity).sendBackup(arg[0], arg[1]);
			} catch (Exception ex) {
			}

			return null;
		}

		@Override
		protected Void doInBackground(String... params) {
			return upload(params);
		}
	}

	/**
	 * Takes the file name and the mode as a string and returns the same array, so handleResult
	 * knows which follow-up to run and with which name.
	 */
	private class ExportTask extends AsyncTask<String, Integer, String[]> {
		@Override
		protected void onPostExecute(String[] result) {
			handleResult(result);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			updateProgress(progress);
		}

		/**
		 * Tasks to run after export
		 * 
		 * @param result
		 */
		protected void handleResult(String[] result) {
			// Skips all dialog work once the activity is finishing, so nothing is dismissed or
			// shown for an activity on its way out.
			if (!activity.isFinishing()) {
				// dismiss progressDialog
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				if (cancelDialog != null) {
					cancelDialog.dismiss();
				}
				
				switch (Integer.valueOf(result[1])) {
				case 0:
					
					// The shared copy is the one writeMessages placed in the backup directory
					// after writing the private file; the activity finishes only for whole-backup
					// exports, where backupNumber is set.
					File file = new File(AppUtils.getBackupDir(activity)
							+ "/SMS_Export.html");
					if (file != null) {
						AppUtils.shareFile(activity,file);
					}

					if (backupNumber != null) {
						activity.finish();
					}
					break;
				case 1:
					// A null completionMessage means the loop ran to the end; otherwise the user
					// cancelled and the message carries how many messages had been processed at
					// that moment.
					if (completionMessage == null) {
						
						// show export result
						AppUtils.showDialogWithButtons(activity, context.getString(
								R.string.successful, exportedCount - failedCount)
								+ "\n", context
								.getString(R.string.export_completed),
								0, R.string.ok, 0, true);
					}
					else {
						AppUtils.showDialogWithButtons(activity, completionMessage, context.getString(R.string.export_completed), 0, R.string.ok, 0, false);

						if (AppUtils.getBooleanPref(activity, "vibration_key", true)) {
							AppUtils.vibrate(100, activity);
						}
					}
					break;
				case 2:
					new GmailUploadTask().execute("html", result[0]);
					break;
				}
			}
		}

		@Override
		protected void onPreExecute() {
			// Contact names are loaded on the UI thread before the background work starts, and the
			// worker reads contactNames through resolveContactName.
			contactNames = contactLookup.loadContactNames();

			// show progress dialog
			progressDialog = new ProgressDialog(context);
			// Back presses cannot close the dialog; the Cancel button below is the only way to
			// stop the export.
			progressDialog.setCancelable(false);
			progressDialog.setMessage(context.getString(R.string.export_processing));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setIcon(R.drawable.ic_launcher);
			progressDialog.setTitle(context.getString(R.string.app_name));
			progressDialog.setProgress(0);
			progressDialog.setMax(messageCount);
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					context.getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							cancelDialog = ProgressDialog.show(context,
									context.getString(R.string.canceling),
									context.getString(R.string.please_wait),
									true);
							// The message is built from processedCount before it is overwritten;
							// setting processedCount to messageCount makes the loop condition fail
							// after the current message, so the footer is still written and the
							// output closed.
							completionMessage = context.getString(R.string.exported_sms, processedCount);
							processedCount = messageCount;
						}
					});
			progressDialog.show();
		}

		protected String[] writeMessages(String... arg) {

			// Variables
			processedCount = 0;
			// Progress is published only every step messages to limit UI updates, e.g. 200
			// messages give a step of 10 and so about 20 updates.
			int step = progressStep(messageCount);
			String toName = "";
			String fromName = "";
			String address = "";
			String msgBody = "";
			String timestamp = "";
			String type = "";
			String typeLabel = "";
			int threadId = 0;
			int rowNumber = 1;
			OutputStream os = null;

			// compose html header
			String htmlHeader = "<html><body><font face=\"verdana\">"
					+ "<style>"
					+ "table{border-collapse:collapse; border-style: solid; width: 100%; border-color : #333;}"
					+ "td,th{border:#333 solid 1px; padding:5px; word-wrap: break-word; overflow:hidden; font-size: 12px;} "
					// thread header rows get a thin bottom border
					+ ".noBottom {border-style : solid;" + "border-width: 3px 3px 1px 3px;"
					+ "border-color : #333;" + "}" + "</style>"
					// table header
					+ "<table border=\"3\" cellpadding=\"5\" cellspacing=\"3\" bgcolor=\"#F8F8F8\" bordercolor=\"#606060\" width=100%>"
					+ "<tr><th width=4% align=\"center\"></th><th width=15%>"
					+ context.getString(R.string.from)
					+ "</th><th width=60%>"
					+ context.getString(R.string.message)
					+ "</th><th width=15%>"
					+ context.getString(R.string.time)
					+ "</th><th width=6%>"
					+ context.getString(R.string.type)
					+ "</th></tr>";

			try {

				// Modes 0 and 2 write to the app-private SMS_Export.html whatever name was chosen;
				// mode 1 writes the chosen name into the export directory.
				switch (Integer.valueOf(arg[1])) {
				case 0:
					try {
						// Open a file associated with this Context's
						// application package for writing.
						htmlStream = activity.openFileOutput("SMS_Export.html", Context.MODE_PRIVATE);
						htmlStream.write(htmlHeader.getBytes());
						htmlStream.flush();
					} catch (IOException e) {
					}
					break;
				case 1:
					File parent = new File(util.getExportDir());
					if (!parent.exists() && !parent.isDirectory()) {
						parent.mkdirs();
					}
					File file = new File(parent, arg[0]);

					try {
						htmlWriter = new OutputStreamWriter(new FileOutputStream(file));
					} catch (Exception ex) {
						// Before Lollipop a failed open is rethrown to the outer catch, which
						// finishes the activity; from Lollipop on, the finally block tries the
						// storage access framework instead.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
							throw ex;
						}
					} finally {
						if (htmlWriter != null) {
							htmlWriter.write(htmlHeader);
							htmlWriter.flush();
						} else {
							// fall back to the storage access framework
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								// findDocumentFile resolves the target's parent directory to a
								// DocumentFile, a new file with the same name is created there,
								// and its stream is kept in os for the rows and the footer.
								android.support.v4.provider.DocumentFile documentFile = AppUtils
										.findDocumentFile(file.getParent(),
												context).createFile("*/*",
										file.getName());
								os = context.getContentResolver()
										.openOutputStream(documentFile.getUri());
								if (os != null) {
									os.write(htmlHeader.getBytes());
									os.flush();
								}
							}
						}
					}
					break;
				case 2:
					try {
						// Open a file associated with this Context's
						// application package for writing.
						htmlStream = activity.openFileOutput("SMS_Export.html",
								Context.MODE_PRIVATE);
						htmlStream.write(htmlHeader.getBytes());
						htmlStream.flush();
					} catch (IOException e) {
					}
					break;
				default:
					activity.finish();
				}

				// retrieve first thread id
				threadId = cursor.getInt(cursor
						.getColumnIndex("thread_id"));

				// threadId starts as the first row's thread, so the first header comes from the
				// processedCount == 1 case, and later headers appear each time the cursor reaches
				// a row of another thread.
				while (processedCount < messageCount) {
					processedCount++;
					exportedCount++;

					try {
						// retrieve address
						address = cursor
								.getString(cursor
										.getColumnIndex("address"));
						// retrieve message
						msgBody = cursor
								.getString(cursor
										.getColumnIndex("body"));

						// retrieve time
						timestamp = cursor
								.getString(cursor
										.getColumnIndex("date"));

						// retrieve type
						type = cursor.getString(cursor
								.getColumnIndex("type"));
						typeLabel = context.getString(R.string.sent);

						// With an address, type 2 shows me as sender and type 1 is labelled
						// received; any other type keeps the sent label with the contact as
						// sender. When no contact name is found, the sender falls back to the raw
						// address below.
						if (address != null) {
							toName = resolveContactName(contactLookup
									.normalizeAddress(address));
							if (!toName.contentEquals("")) {
								fromName = toName;
							}

							// determine time
							timestamp = DateFormat.format(dateFormat,
									Long.valueOf(timestamp)).toString();

							if (type.contentEquals("2")) {
								fromName = context.getString(R.string.me);
							} else {
								fromName = toName;
							}
							if (type.contentEquals("1")) {
								typeLabel = context.getString(R.string.received);
							}
						} else {
							// messages without address are drafts
							toName = "";
							fromName = "";
							address = context.getString(R.string.draft_message);
							timestamp = context.getString(R.string.draft_message);
							typeLabel = "";
						}

						if (fromName.contentEquals("")) {
							fromName = address;
						}

						// start a new section when the thread changes
						String threadHeader;
						// The header uses toName and address of the first message of the new
						// thread, so adjacent rows of one thread share a single header row.
						if (threadId != cursor.getInt(cursor.getColumnIndex("thread_id"))) {
							threadId = cursor.getInt(cursor.getColumnIndex("thread_id"));
							threadHeader = "<tr class=\"noBottom\"><td width=4%></td><td colspan=\"5\" width=96%>"
									+ htmlText(toName) + " <" + htmlText(address) + "></td></tr>";
						} else {
							threadHeader = "";
						}
						if (processedCount == 1) {
							threadHeader = "<tr class=\"noBottom\"><td width=4%></td> <td colspan=\"5\" width=96%>"
									+ htmlText(toName) + " <" + htmlText(address) + "></td></tr>";
						}

						String htmlString = threadHeader
								+ "<tr><td align=\"center\">"
								+ rowNumber++
								+ "</td><td>"
								+ htmlText(fromName)
								+ "</td><td>"
								+ htmlText(msgBody)
								+ "</td><td>"
								+ htmlText(timestamp)
								+ "</td><td>"
								+ htmlText(typeLabel)
								+ "</td></tr>";

						// A failed write counts the message as failed but the loop goes on, so
						// later messages are still written.
						switch (mode) {
						case 0:
						case 2:
							try {
								htmlStream.write(htmlString.getBytes());
								htmlStream.flush();
							} catch (IOException ex) {
								failedCount++;
							}
							break;
						case 1:
							try {
								if (htmlWriter != null) {
									htmlWriter.write(htmlString);
									htmlWriter.flush();
								} else {
									if (os != null) {
										os.write(htmlString.getBytes());
										os.flush();
									}
								}
							} catch (IOException ex) {
								failedCount++;
							}
							break;
						default:
							activity.finish();
						}

					} catch (Exception ex) {
						// Any other error for one message, such as a date that Long.valueOf cannot
						// parse, is counted and the message skipped.
						failedCount++;
					}

					// update progress
					if (processedCount % step == 0) {
						publishProgress(processedCount);
					}
					if (processedCount + 1 == messageCount) {
						publishProgress(processedCount + 1);
					}
					// moveToNext runs after every message, failed ones included, so each iteration
					// reads the next row.
					cursor.moveToNext();
				}

				// The closing tags go to whichever output received the header, and that output is
				// closed here.
				switch (mode) {
				case 0:
				case 2:
					try {
						// terminate operations
						htmlStream.write("</table></font></body></html>"
								.getBytes());
						htmlStream.flush();
						htmlStream.close();
					} catch (IOException e) {
					}
					break;
				case 1:
					try {
						if (htmlWriter != null) {
							htmlWriter.write("</table></font></body></html>");
							htmlWriter.flush();
							htmlWriter.close();
						} else {
							if (os != null) {
								os.write("</table></font></body></html>"
										.getBytes());
								os.flush();
								os.close();
							}
						}
					} catch (IOException e) {
					}
					break;
				default:
					activity.finish();
				}

				try {
					cursor.close();
					dbHelper.closeDatabase();
				} catch (Exception ex) {
				}
			} catch (Exception e) {
				activity.finish();
			}

			// copy the export file to the backup directory
			if (Integer.valueOf(arg[1]) == 0) {
				AppUtils.copyFile(
						activity.getFileStreamPath("SMS_Export.html"),
						new File(AppUtils.getBackupDir(activity)
								+ "/SMS_Export.html"));
			}

			return arg;
		}

		protected void updateProgress(Integer... arg) {
			progressDialog.setProgress(arg[0]);
		}

		/**
		 * 
		 * @return a value that determines how often the progressbar should be
		 *         updated
		 */
		private int progressStep(int count) {
			// Counts exactly on a boundary (10, 50, 100, 500, 1500) match no branch and keep the
			// step of 1, as do negative counts.
			int result = 1;
			if (count == 0 || (count > 0 && count < 10)) {
				result = 1;
			} else if (10 < count && count < 50) {
				result = 2;
			} else if (50 < count && count < 100) {
				result = 5;
			} else if (100 < count && count < 500) {
				result = 10;
			} else if (500 < count && count < 1500) {
				result = 20;
			} else if (count > 1500) {
				result = 40;
			}
			return result;
		}

		private String htmlText(String value) {
			// String.valueOf turns null into the text "null" before escaping, so a null field
			// shows as that word in the table.
			return TextUtils.htmlEncode(String.valueOf(value));
		}

		/**
		 * Addresses with @ and ones without any digit are returned unchanged. Numeric ones are
		 * looked up exactly, then by whether their last seven characters contain a stored key's
		 * last seven, e.g. +15551234567 matches a key ending 1234567. Keys shorter than seven
		 * characters throw in substring and are skipped; no match gives an empty string.
		 */
		private String resolveContactName(String number) {
			if (number == null) {
				return "";
			}

			String contact = "";
			try {
				if (number.indexOf('@') >= 0) {
					return number;
				}
				if (number.matches(".*\\d.*")) {
					contact = contactNames.getAsString(number);
					if (contact == null) {
						// match on the last 7 digits
						if (number.length() > 7) {
							for (Map.Entry<String, Object> entry : contactNames
									.valueSet()) {
								try {
									if (number
											.substring(number.length() - 7)
											.contains(
													entry.getKey().substring(
															entry.getKey()
																	.length() - 7))) {
										contact = (String) entry.getValue();
										break;
									}
								} catch (Exception ex) {
								}
							}
						}
					}
					if (contact == null) {
						contact = "";
					}
					return contact;
				}
				else {
					return number;
				}
			} catch (Exception ex) {
			}
			return contact;
		}

		@Override
		protected String[] doInBackground(String... arg) {
			return writeMessages(arg);
		}
	}
}
