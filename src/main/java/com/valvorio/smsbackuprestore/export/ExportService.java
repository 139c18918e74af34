/*
 * Runs an SMS export as a foreground service. Each start command, while no export is running,
 * launches a background thread that deletes earlier export files, reads the saved backup choices
 * and writes the messages from the SMS provider to a tab-separated text file or a CSV file. The
 * choice list picks the format, the file name and the destination: private storage copied to the
 * backup directory, an export directory written directly or through the storage access framework,
 * a file passed to GmailBackup, or a Dropbox upload. Progress goes out as package-scoped
 * broadcasts on the valvorio.SMSBACKUP action. Each run ends in finishBackup, which saves a
 * summary and stops the service; onDestroy then clears the notification and reports completion.
 */
package com.valvorio.smsbackuprestore.export;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.provider.DocumentFile;
import android.text.format.DateFormat;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.valvorio.smsbackuprestore.AppUtils;
import com.valvorio.smsbackuprestore.GmailBackup;
import com.valvorio.smsbackuprestore.NotificationHelper;
import com.valvorio.smsbackuprestore.R;
import com.valvorio.smsbackuprestore.SmsConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

/**
 * All run state lives in instance fields that the write loop reuses. The running flag keeps a
 * repeated start command from launching a second export while one is in progress.
 */
@SuppressLint({"InlinedApi", "StringFormatMatches"})
public class ExportService extends Service {

	// Set when an export starts and cleared in stopExport. finishBackup saves the summary only
	// while it is still true.
	private boolean running;
	// Index 0 is the format (0 text, 1 CSV), index 1 the file name and index 2 the destination
	// code, 0 to 3.
	private ArrayList<String> choices;
	private Cursor cursor;
	// Maps a normalized phone number to a contact name. It is filled by loadContactNames before
	// each write loop and cleared after it.
	private ContentValues contactNames;
	// Extra provider columns written after the fixed fields; computed once from the first row.
	private String[] columnNames;
	// Starts as the cursor's row count. After the loop it is reduced by failedCount, so the
	// summary reports successes.
	private int totalCount;
	// Counts rows that were skipped or whose write threw; a failed header write is not counted.
	private int failedCount;
	private NotificationManager notificationManager;
	private Notification notification;
	private PendingIntent contentIntent;
	private String appTitle;
	private String exportingText;
	private String statusText;
	// Holds the header or the current record until it is written.
	private String line = "";
	// Used only for destination 1 when the file opens directly; destinations 0, 2 and 3 write
	// through outputStream.
	private OutputStreamWriter writer;
	private AppUtils storage;
	// These columns already have fixed positions in every record, so they are removed from the
	// extra column list.
	private static final String[] requiredColumns = { "address", "body", "_id", "thread_id" };
	// This run's summary text; finishBackup places it ahead of summaries saved by earlier runs.
	private ArrayList<String> summaryLines;
	private String dateFormat;
	private DbxClientV2 dropboxClient;
	private FileOutputStream outputStream;

	@Override
	public void onCreate() {
		super.onCreate();
		this.notificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
		this.summaryLines = new ArrayList<String>();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// The preference is set on every start command, even one that finds an export already
			// running.
			AppUtils.setBooleanPref(this, "backup_service_running", true);
			if (!this.running) {
				this.running = true;
				startExport();
			}
		} catch (Exception e) {
		}
		// A recreated service starts with running false, so the sticky restart begins a new
		// export.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Runs after finishBackup's stopSelf as well as on any other destruction, so completion is
		// always reported.
		stopExport();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@SuppressWarnings("deprecation")
	private void startExport() {
		this.appTitle = getString(R.string.app_name);
		this.exportingText = (getString(R.string.exporting) + "...");

		// Tapping the notification opens ExportActivity; FLAG_UPDATE_CURRENT keeps one pending
		// intent and updates its extras.
		Intent notificationIntent = new Intent(this, ExportActivity.class);

		this.notification = new Notification();

		this.contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		this.notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;

		// Notification.Builder is unavailable before Honeycomb, so the icon, ticker and content
		// are set on the notification directly.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			this.notification.icon = R.drawable.ic_launcher;
			this.notification.tickerText = this.appTitle;

			// setLatestEventInfo is looked up by reflection since it is missing from newer SDKs
			try {
				Method deprecatedSetLatestEventInfo = Notification.class
						.getMethod("setLatestEventInfo", new Class[] {
								Context.class, CharSequence.class,
								CharSequence.class, PendingIntent.class });

				deprecatedSetLatestEventInfo.invoke(this.notification, this,
						this.appTitle, this.exportingText, this.contentIntent);
			} catch (Exception e) {
			}
		} else {
			Notification.Builder builder = new Notification.Builder(this);
			builder.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(this.appTitle)
					.setContentText(this.exportingText)
					.setContentIntent(contentIntent);
			this.notification = builder.getNotification();
		}

		// notify and startForeground share the id 131005, so the cancel in stopExport removes this
		// notification.
		this.notificationManager.notify(131005, this.notification);
		startForeground(131005, this.notification);

		// The export runs off the main thread; clearOldFiles starts runExport from its finally
		// block.
		new Thread(new Runnable() {
			public void run() {
				ExportService.this.clearOldFiles();
			}
		}).start();
	}

	// Marks the service stopped and informs the user. If the preference says the backup activity
	// is open (true when unset), a finished broadcast resets its progress display; otherwise a
	// completion notification is shown. Errors are swallowed.
	private void stopExport() {
		try {
			AppUtils.setBooleanPref(this, "backup_service_running", false);
			this.running = false;
			this.notificationManager.cancel(131005);
			if (AppUtils.getBooleanPref(this, "backup_act_running", true)) {
				Intent intent = new Intent("valvorio.SMSBACKUP");
				intent.putExtra("backupText", "");
				intent.putExtra("percentText", "0 %");
				intent.putExtra("progress_total", "");
				intent.putExtra("finished", true);
				intent.setPackage("com.valvorio.smsbackuprestore");
				sendBroadcast(intent);
			} else {
				new NotificationHelper(this).showNotification(
						getString(R.string.backup_completed),
						getString(R.string.app_name),
						getString(R.string.backup_completed), 1);
			}
		} catch (Exception e) {
		}
	}


	// Merges this run's lines with the saved list, new lines first: [new] plus [old1, old2] gives
	// [new, old1, old2]. It also stores the finish time as epoch-millisecond text. stopSelf then
	// leads to onDestroy and stopExport.
	private void finishBackup() {
		try {
			if (this.summaryLines != null && this.running) {
				ArrayList<String> prevSumLines = AppUtils.loadList(this, "show_backup_sumary");
				if (prevSumLines != null) {
					this.summaryLines.addAll(prevSumLines);
				}
				AppUtils.saveList(this.summaryLines, this, "show_backup_sumary");
				AppUtils.setStringPref(this, "backup_infos", String.valueOf(System.currentTimeMillis()));
			}
			stopSelf();
		} catch (Exception e) {
		}
	}

	// The list is read once; later calls keep the cached list.
	private void loadChoices() {
		if (this.choices == null)
			this.choices = AppUtils.loadList(this, "backup_choices");
	}


	// Removes leftovers before each run: every file in the private mdroidappstmp directory, every
	// .txt, .csv, .db or .html file directly under the files directory, and the whole backup
	// directory. Each step catches its own errors, and the finally block starts the export
	// whatever happened.
	private void clearOldFiles() {
		try {
			File tmpDir = getDir("mdroidappstmp", Context.MODE_PRIVATE);
			for (File f : tmpDir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return true;
				}
			})) {
				try {
					f.delete();
				} catch (Exception e) {
				}
			}
			try {
				// A null listing throws in the loop and is caught, which skips only this step.
				File[] filesList = getFilesDir().listFiles();
				for (File file : filesList) {
					if (file == null) {
						continue;
					}
					if ((file.getName().endsWith(".txt")
							|| file.getName().endsWith(".csv")
							|| file.getName().endsWith(".db") || file.getName()
							.endsWith(".html"))
							&& !file.isDirectory()) {
						file.delete();
					}
				}
			} catch (Exception e) {
			}
			String curBackupDir = AppUtils.getBackupDir(this);
			if (curBackupDir != null) {
				AppUtils.deleteRecursive(new File(curBackupDir), this);
			}
		} catch (Exception e) {

		} finally {
			loadChoices();
			runExport();
		}
	}

	// Does the whole export on the calling thread. It opens the SMS cursor, broadcasts zero
	// progress, writes the chosen format to the chosen destination and records a summary. After a
	// five-second pause it finishes directly, or after an upload for destinations 2 and 3.
	private void runExport() {

		try {

			this.storage = new AppUtils(this);

			String backupSms = getString(R.string.sms_messages);
			// parseIntOr yields -1 for text that is not a number, and -1 matches no format or
			// destination branch below.
			int smsFileType = AppUtils.parseIntOr(this.choices.get(0), -1);
			String fileName = this.choices.get(1);
			int savePosition = AppUtils.parseIntOr(this.choices.get(2), -1);

			this.dateFormat = AppUtils.getStringPref(this,
					"list_date_preference", "MMM dd, yyyy\tkk:mm:ss");

			try {
				// Threads come newest thread id first, with messages oldest first inside each
				// thread. A null cursor or a failed query leaves totalCount at 0, so neither
				// format branch writes anything.
				this.cursor = getContentResolver().query(SmsConstants.SMS_URI,
						null, null, null, "thread_id DESC, date ASC");
				if (this.cursor != null) {
					this.totalCount = this.cursor.getCount();
					this.cursor.moveToFirst();
				} else {
					this.totalCount = 0;
				}
			} catch (Exception e) {
				this.totalCount = 0;
			}

			Intent backupIntent = new Intent("valvorio.SMSBACKUP");
			backupIntent.putExtra("backupText", backupSms);
			backupIntent.putExtra("percentText", "0 %");
			backupIntent.putExtra("progress_total", "0 / " + this.totalCount);
			backupIntent.setPackage("com.valvorio.smsbackuprestore");
			sendBroadcast(backupIntent);

			// Format 0 is tab-separated text.
			if (smsFileType == 0) {
				if (this.totalCount != 0) {
					OutputStream os = null;

					switch (savePosition) {

					// The chosen name is written to private storage, where uploadToDropbox later
					// reads it from getFilesDir.
					case 3:
						try {
							this.outputStream = openFileOutput(fileName,
									Context.MODE_PRIVATE);
						} catch (IOException e) {
						}
						break;
					// Destinations 0 and 2 use the fixed name SmsBackup.txt; for destination 0
					// that file is copied to the backup directory after the loop.
					case 0:
					case 2:
						try {
							this.outputStream = openFileOutput("SmsBackup.txt",
									Context.MODE_PRIVATE);
						} catch (IOException e) {
						}
						break;
					// Export directory: created if absent, then written through a FileOutputStream
					// or, on Lollipop and later, through a document created by the storage access
					// framework.
					case 1:
						File dir = new File(this.storage.getExportDir());
						if (!dir.exists() && !dir.isDirectory()) {
							dir.mkdirs();
						}
						File f = new File(dir, fileName);

						// Falls back to the storage access framework when the file can't be opened directly
						try {
							this.writer = new OutputStreamWriter(
									new FileOutputStream(f));
						} catch (Exception e) {
							// Before Lollipop the exception reaches the outer catch, which records
							// the run as failed.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
								throw e;
							}

							if (this.writer == null) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
									DocumentFile documentFile = AppUtils
											.findDocumentFile(f.getParent(),
													this).createFile("*/*",
															f.getName());
									os = getContentResolver().openOutputStream(
											documentFile.getUri());
								}
							}
							// This break leaves the destination switch, so the check after the try
							// is skipped.
							break;
						}

						catch (Throwable e) {
							// Errors that are not exceptions still try the document fallback, then
							// propagate.
							if (this.writer == null) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
									DocumentFile documentFile = AppUtils
											.findDocumentFile(f.getParent(),
													this).createFile("*/*",
															f.getName());
									os = getContentResolver().openOutputStream(
											documentFile.getUri());
								}
							}
							throw e;
						}

						// After a direct open the writer is set, so this check does nothing.
						if (this.writer == null) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								DocumentFile documentFile = AppUtils
										.findDocumentFile(f.getParent(), this)
										.createFile("*/*", f.getName());
								os = getContentResolver().openOutputStream(
										documentFile.getUri());
							}
						}
						break;
					}

					// Broadcasts progress every step messages; for example, 250 messages give a
					// step of 10, so updates go out at 10, 20 and so on up to 250.
					int step = progressStep(this.totalCount);

					loadContactNames();

					int i = 0;
					// i counts from 1, so i == 1 marks the first row, where the header is built
					// from the cursor's columns.
					while (i < this.totalCount) {
						i += 1;

						this.statusText = (getString(R.string.sent) + "\t");

						if (i == 1) {
							this.columnNames = this.cursor.getColumnNames();
							String[] withoutFunctions = null;
							for (String columnName : this.columnNames) {
								if (columnName.contains("(")) {
									withoutFunctions = AppUtils
											.removeFromArray(this.columnNames,
													columnName);
								}
							}
							if (withoutFunctions != null) {
								this.columnNames = withoutFunctions;
							}
							String[] newNames = this.columnNames;
							// Every required name is removed. Provider columns such as date and
							// type stay in the extras, so date appears again inside the bracket
							// section.
							for (String columnName : this.columnNames) {
								for (int r = 0; r < requiredColumns.length; r++) {
									if (columnName
											.contentEquals(requiredColumns[r])) {
										newNames = AppUtils.removeFromArray(
												newNames, columnName);
									}
								}
							}
							this.columnNames = newNames;

							// The header has no leading newline and each record starts with one,
							// so records sit on their own lines and the file has no trailing
							// newline.
							this.line = ("date\tSentOrReceived\taddress\tmessage\tthread_id\t");
							for (String columnName : this.columnNames) {
								this.line += columnName + "\t";
							}
							switch (savePosition) {
							case 0:
							case 2:
							case 3:
								try {
									this.outputStream.write(this.line
											.getBytes());
									this.outputStream.flush();
								} catch (IOException e) {
								}
								break;
							case 1:
								try {
									if (this.writer != null) {
										this.writer.write(this.line);
										this.writer.flush();
									} else if (os != null) {
										os.write(this.line.getBytes());
										os.flush();
									}
								} catch (IOException e) {
								}
								break;
							}
						}

						// A type of "1" is received and "3" is a draft; anything else keeps the
						// sent label, which carries a trailing tab only in this format. A null
						// type throws and counts the message as failed.
						try {
							if (this.cursor.getString(
									this.cursor.getColumnIndex("type"))
									.contentEquals("1")) {
								this.statusText = getString(R.string.received);
							}

							if (this.cursor.getString(
									this.cursor.getColumnIndex("type"))
									.contentEquals("3")) {
								this.statusText = getString(R.string.draft);
							}

							String addressStr = this.cursor.getString(this.cursor
									.getColumnIndex("address"));
							addressStr = resolveDisplayName(normalizePhone(addressStr));

							// Pads the address to 50 characters. For example, "Ann<+15551234567>"
							// has 17 characters and gets 33 spaces; an address of 50 characters or
							// more gets none.
							String padding = "";
							for (int n = 0; n < 50 - addressStr.length(); n++) {
								padding += " ";
							}

							String bodyStr = this.cursor.getString(this.cursor
									.getColumnIndex("body"));
							// A null body, or a resolved address of one character or less, marks
							// the message as failed without writing it.
							if (bodyStr != null && addressStr.length() > 1) {
								// Line breaks become spaces so each record stays on one line.
								bodyStr = bodyStr
										.replaceAll("\\r\\n|\\r|\\n", " ");

								// The date column is parsed as epoch milliseconds; text that is
								// not a number throws and counts the message as failed.
								this.line = ("\n"
										+ DateFormat.format(
												this.dateFormat,
												Long.valueOf(
														this.cursor
																.getString(this.cursor
																		.getColumnIndex("date")))
														.longValue()) + "\t\t");

								this.line += addressStr + padding;

								this.line = (this.line + this.statusText + "\t\t");
								this.line += bodyStr + "\t\t\t\t\t\t[! ";

								this.line += this.cursor
										.getString(this.cursor
												.getColumnIndex("thread_id"))
										+ " ";

								// Remaining columns go between "[!" and "!]"; empty values are written as SpAcE
								for (String columnName : this.columnNames) {
									// String concatenation writes a null column value as the text
									// null.
									if (this.cursor.getString(this.cursor
											.getColumnIndex(columnName)) == null
											|| !this.cursor
													.getString(
															this.cursor
																	.getColumnIndex(columnName))
													.contentEquals("")) {
										this.line += this.cursor
												.getString(this.cursor
														.getColumnIndex(columnName))
												+ " ";
									} else {
										this.line += "SpAcE ";
									}
								}

								this.line += "!]";

								switch (savePosition) {
								case 0:
								case 2:
								case 3:
									try {
										this.outputStream.write(this.line
												.getBytes());
										this.outputStream.flush();
									} catch (IOException e) {
										// A failed record write is counted, but the loop goes on
										// with the next row.
										this.failedCount += 1;
									}
									break;
								case 1:
									try {
										if (this.writer != null) {
											this.writer.write(this.line);
											this.writer.flush();
										} else if (os != null) {
											os.write(this.line.getBytes());
											os.flush();
										}
									} catch (IOException e) {
										this.failedCount += 1;
									}
									break;
								}
							} else {
								this.failedCount += 1;
							}

						} catch (Exception e) {
							this.failedCount += 1;
						}

						// When the total is a multiple of the step, the last message meets both
						// conditions and sends two identical broadcasts.
						if (i == this.totalCount) {
							sendProgress(i, this.totalCount, backupSms);
						}
						if (i % step == 0) {
							sendProgress(i, this.totalCount, backupSms);
						}
						this.cursor.moveToNext();
					}
					// After the loop the cursor, the contact map and the output are released; a
					// close failure is ignored.
					this.cursor.close();
					this.contactNames.clear();
					switch (savePosition) {
					case 0:
					case 2:
					case 3:
						try {
							if (this.outputStream != null) {
								this.outputStream.close();
							}
						} catch (IOException e) {
						}
						break;
					case 1:
						try {
							if (this.writer != null) {
								this.writer.close();
							}
							if (os != null)
								os.close();
						} catch (IOException e) {
						}
						break;
					}
				}

				// This copy sits outside the totalCount check, so it is attempted even when no
				// messages were written.
				if (savePosition == 0) {
					AppUtils.copyFile(getFileStreamPath("SmsBackup.txt"),
							new File(AppUtils.getBackupDir(this)
									+ "/SmsBackup.txt"));
				}
			}

			// Format 1 is CSV. It mirrors the text branch step for step: the same destinations,
			// fallback, column filtering and failure counting.
			if (smsFileType == 1) {
				if (this.totalCount != 0) {
					OutputStream os = null;

					switch (savePosition) {
					case 3:
						try {
							this.outputStream = openFileOutput(fileName,
									Context.MODE_PRIVATE);
						} catch (IOException e) {
						}
						break;
					case 0:
					case 2:
						try {
							// Destinations 0 and 2 use the fixed name SmsBackup.csv, the name
							// copied to the backup directory below.
							this.outputStream = openFileOutput("SmsBackup.csv",
									Context.MODE_PRIVATE);
						} catch (IOException e) {
						}
						break;
					case 1:
						File dir = new File(this.storage.getExportDir());
						if (!dir.exists() && !dir.isDirectory()) {
							dir.mkdirs();
						}
						File f = new File(dir, fileName);

						// Falls back to the storage access framework when the file can't be opened directly
						try {
							this.writer = new OutputStreamWriter(
									new FileOutputStream(f));
						} catch (Exception e) {
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
								throw e;
							}

							if (this.writer == null) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
									DocumentFile documentFile = AppUtils
											.findDocumentFile(f.getParent(),
													this).createFile("*/*",
															f.getName());
									os = getContentResolver().openOutputStream(
											documentFile.getUri());
								}
							}
							// Leaves the switch after the document fallback, as in the text
							// branch.
							break;
						} catch (Throwable e) {
							if (this.writer == null) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
									DocumentFile documentFile = AppUtils
											.findDocumentFile(f.getParent(),
													this).createFile("*/*",
															f.getName());
									os = getContentResolver().openOutputStream(
											documentFile.getUri());
								}
							}
							throw e;
						}
						if (this.writer == null) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								DocumentFile documentFile = AppUtils
										.findDocumentFile(f.getParent(), this)
										.createFile("*/*", f.getName());
								os = getContentResolver().openOutputStream(
										documentFile.getUri());
							}
						}
					}

					int step = progressStep(this.totalCount);

					loadContactNames();

					int i = 0;
					while (i < this.totalCount) {
						i += 1;

						// Unlike the text format, the sent label has no trailing tab here.
						this.statusText = getString(R.string.sent);

						if (i == 1) {

							this.columnNames = this.cursor.getColumnNames();

							String[] withoutFunctions = null;
							for (String columnName : this.columnNames) {
								if (columnName.contains("(")) {
									withoutFunctions = AppUtils
											.removeFromArray(this.columnNames,
													columnName);
								}
							}
							if (withoutFunctions != null) {
								this.columnNames = withoutFunctions;
							}

							String[] newNames = this.columnNames;
							for (String columnName : this.columnNames) {
								for (int r = 0; r < requiredColumns.length; r++) {
									if (columnName
											.contentEquals(requiredColumns[r])) {
										newNames = AppUtils.removeFromArray(
												newNames, columnName);
									}
								}
							}
							this.columnNames = newNames;

							// The Number and Name columns both come from the address, before and
							// after contact lookup.
							this.line = "Date/Time,Number,Name,Type,Message,thread_id";
							for (String columnName : this.columnNames) {
								this.line += "," + columnName;
							}

							switch (savePosition) {
							case 0:
							case 2:
							case 3:
								try {
									this.outputStream.write(this.line
											.getBytes());
									this.outputStream.flush();
								} catch (IOException e) {
								}
								break;
							case 1:
								try {
									if (this.writer != null) {
										this.writer.write(this.line);
										this.writer.flush();
									} else if (os != null) {
										os.write(this.line.getBytes());
										os.flush();
									}
								} catch (IOException e) {
								}
								break;
							}

						}

						try {
							if (this.cursor.getString(
									this.cursor.getColumnIndex("type"))
									.contentEquals("1")) {
								this.statusText = getString(R.string.received);
							}
							if (this.cursor.getString(
									this.cursor.getColumnIndex("type"))
									.contentEquals("3")) {
								this.statusText = getString(R.string.draft);
							}

							String dateText = (String) DateFormat.format(
									this.dateFormat,
									Long.valueOf(
											this.cursor.getString(this.cursor
													.getColumnIndex("date")))
											.longValue());

							// The default date pattern contains a comma, so with it every date is
							// wrapped in quotes.
							if (dateText.indexOf(',') >= 0) {
								dateText = "\"" + dateText + "\"";
							}

							String addressStr = this.cursor.getString(this.cursor
									.getColumnIndex("address"));
							// Number column: the normalized address, for example "+15551234567".
							// Name column: the resolved form, such as "Ann<+15551234567>", or the
							// number itself when no contact matches.
							addressStr = normalizePhone(addressStr);

							String addressText = resolveDisplayName(addressStr);

							if (addressText.indexOf(',') >= 0) {
								addressText = "\"" + addressText + "\"";
							}

							String bodyStr = this.cursor.getString(this.cursor
									.getColumnIndex("body"));
							// The skip check here uses the normalized number, not the resolved
							// name.
							if (bodyStr != null && addressStr.length() > 1) {
								bodyStr = bodyStr.replaceAll("\\r\\n|\\r|\\n",
										" ");
								// Quotes are doubled before wrapping, as CSV requires: He said
								// "hi", ok becomes "He said ""hi"", ok". A body with quotes but no
								// comma is wrapped too.
								if (bodyStr.indexOf('\"') >= 0) {
									bodyStr = bodyStr.replaceAll("\"", "\"\"");
								}
								if (bodyStr.indexOf(',') >= 0 || bodyStr.indexOf('\"') >= 0) {
									bodyStr = "\"" + bodyStr + "\"";
								}

								this.line = ("\n" + dateText + "," + addressStr
										+ "," + addressText + ","
										+ this.statusText + "," + bodyStr + ","
										+ this.cursor.getString(this.cursor
												.getColumnIndex("thread_id")));

								// Extra column values are appended without quoting, and a null
								// value becomes the text null.
								for (String columnName : this.columnNames) {
									this.line += ","
											+ this.cursor.getString(this.cursor
													.getColumnIndex(columnName));
								}

								switch (savePosition) {
								case 0:
								case 2:
								case 3:
									try {
										this.outputStream.write(this.line
												.getBytes());
										this.outputStream.flush();
									} catch (IOException e) {
										this.failedCount += 1;
									}
									break;
								case 1:
									try {
										if (this.writer != null) {
											this.writer.write(this.line);
											this.writer.flush();
										} else if (os != null) {
											os.write(this.line.getBytes());
											os.flush();
										}
									} catch (IOException e) {
										this.failedCount += 1;
									}
									break;
								}
							} else {
								this.failedCount += 1;
							}

						} catch (Exception e) {
							this.failedCount += 1;
						}

						if (i == this.totalCount) {
							sendProgress(i, this.totalCount, backupSms);
						}
						if (i % step == 0) {
							sendProgress(i, this.totalCount, backupSms);
						}

						this.cursor.moveToNext();
					}
					this.cursor.close();
					this.contactNames.clear();
					switch (savePosition) {
					case 0:
					case 2:
					case 3:
						try {
							if (this.outputStream != null) {
								this.outputStream.close();
							}
						} catch (IOException e) {
						}
						break;
					case 1:
						try {
							if (this.writer != null) {
								this.writer.close();
							}
							if (os != null)
								os.close();
						} catch (IOException e) {
						}
						break;
					}
				}

				if (savePosition == 0) {
					AppUtils.copyFile(getFileStreamPath("SmsBackup.csv"),
							new File(AppUtils.getBackupDir(this)
									+ "/SmsBackup.csv"));
				}
			}

			// From here totalCount holds successes: 120 rows with 3 failures report 117 successful
			// and 3 failed.
			this.totalCount -= this.failedCount;

			if (this.failedCount > 0) {
				this.summaryLines.add(getString(R.string.successful,
						this.totalCount)
						+ "\n"
						+ getString(R.string.failed,
								this.failedCount));
			} else {
				this.summaryLines.add(getString(R.string.successful,
						this.totalCount));
			}

			try {
				Thread.sleep(5000L);
			} catch (Exception e) {
			}

			// The five-second pause above runs before any of these endings, and destinations 2 and
			// 3 upload before finishing.
			switch (savePosition) {
			case 0:
				finishBackup();
				break;
			case 1:
				finishBackup();
				break;
			case 2:
				if (this.outputStream != null) {
					this.outputStream.close();
				}
				// The upload broadcast puts "0" as the percent text and "100 %" as the total text.
				Intent uploadIntent = new Intent("valvorio.SMSBACKUP");
				uploadIntent.putExtra("backupText", getString(R.string.uploading)
						+ ". " + getString(R.string.please_wait));
				uploadIntent.putExtra("percentText", "0");
				uploadIntent.putExtra("progress_total", "100 %");
				uploadIntent.setPackage("com.valvorio.smsbackuprestore");
				sendBroadcast(uploadIntent);

				// Passes the extension that matches the format. A false result replaces index 0,
				// this run's first summary line, with a connection error naming Google.
				boolean gmailSuccess = new GmailBackup(this).sendBackup(smsFileType == 1 ? "csv" : "txt", fileName);
				if (!gmailSuccess) {
					try {
						if (this.summaryLines.size() > 0) {
							this.summaryLines.set(0, getString(R.string.connection_error,
									"Google"));
						}
					} catch (Exception e) {
					}
				}
				finishBackup();
				break;
			case 3:
				if (this.outputStream != null) {
					this.outputStream.close();
				}

				Intent dropboxIntent = new Intent("valvorio.SMSBACKUP");
				dropboxIntent.putExtra("backupText", getString(R.string.uploading)
						+ ". " + getString(R.string.please_wait));
				dropboxIntent.putExtra("percentText", "0");
				dropboxIntent.putExtra("progress_total", "100 %");
				dropboxIntent.setPackage("com.valvorio.smsbackuprestore");
				sendBroadcast(dropboxIntent);

				// An empty folder preference uploads to the root.
				String dropboxDir = AppUtils.getStringPref(this, "dropboxdir", "");
				// uploadToDropbox calls finishBackup itself, so this case needs no break or finish
				// call.
				uploadToDropbox(fileName, dropboxDir);
			}
		} catch (Exception e) {
			// A failure that leaves the export, such as missing choices or an output that cannot
			// be created, becomes this run's summary.
			this.summaryLines.add(0, getString(R.string.failed,
					getString(R.string.sms_messages)));
			finishBackup();
		}
	}

	// Builds the number-to-name map from every contact phone entry. Numbers are cut to digits,
	// with a leading + when the raw number held one anywhere: "+1 (555) 123-4567" becomes
	// "+15551234567". Entries arrive in _id order and put replaces, so when two contacts share a
	// number the later name is kept.
	private void loadContactNames() {
		this.contactNames = new ContentValues();
		try {
			Cursor contactsCursor = getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { "data1", "display_name" },
					null, null, "_id");
			// With no entries, or on a failed or null query, the map gets one empty-key entry
			// instead.
			if (contactsCursor.getCount() != 0) {
				contactsCursor.moveToFirst();
				while (true) {
					String contactNumber = contactsCursor.getString(0);
					if (contactNumber != null) {
						if (contactNumber.contains("+")) {
							contactNumber = "+"
									+ contactNumber.replaceAll("[^0-9]", "");
						} else {
							contactNumber = contactNumber.replaceAll("[^0-9]",
									"");
						}
						this.contactNames.put(contactNumber,
								contactsCursor.getString(1));
					}
					if (!contactsCursor.moveToNext()) {
						break;
					}
				}
			} else {
				this.contactNames.put("", "");
			}
			contactsCursor.close();
		} catch (Exception e) {
			this.contactNames.put("", "");

		}
	}

	// Turns a phone address into "Name<number>" using the contact map. An address with '@' or with
	// no digit is returned unchanged, and null becomes an empty string.
	private String resolveDisplayName(String addressStr) {
		if (addressStr == null) {
			addressStr = "";
		} else {
			if ((addressStr.indexOf('@') < 0)
					&& addressStr.matches(".*\\d.*")) {
				String matchedName = this.contactNames
						.getAsString(addressStr);
				if (matchedName != null) {
					addressStr = matchedName + "<" + addressStr + ">";
				} else {
					// No exact match: compare the last seven digits with each contact number
					if (addressStr.length() > 7) {
						for (Map.Entry<String, Object> contactEntry : this.contactNames
								.valueSet()) {
							// Both suffixes are seven characters long, so contains is an exact
							// match: "0015551234567" and the key "+15551234567" share "1234567".
							// Keys shorter than seven throw in substring and are skipped, and the
							// first match in the map's iteration order wins.
							try {
								String addressSuffix = addressStr
										.substring(addressStr.length() - 7);
								String entryName = (String) contactEntry
										.getValue();
								String entrySuffix = contactEntry.getKey()
										.substring(
												contactEntry.getKey()
														.length() - 7);
								if (addressSuffix.contains(entrySuffix)) {
									addressStr = entryName + "<"
											+ addressStr + ">";
									break;
								}
							} catch (Exception e) {
							}
						}
					}
				}
			}
		}
		return addressStr;

	}

	// The percent is truncated, not rounded: 7 of 30 gives 23.33, sent as "23 %" and 23. Callers
	// pass a total above zero only from inside the write loops.
	private void sendProgress(int progress, int total, String typeText) {
		try {
			Intent progressIntent = new Intent("valvorio.SMSBACKUP");
			progressIntent.putExtra("backupText", typeText);
			progressIntent.putExtra("percentText", String
					.valueOf((int) ((float) progress / total * 100.0F)) + " %");
			progressIntent.putExtra("progress_total", progress + " / " + total);
			progressIntent.putExtra("progressInt",
					(int) ((float) progress / total * 100.0F));
			progressIntent.setPackage("com.valvorio.smsbackuprestore");
			sendBroadcast(progressIntent);
		} catch (Exception e) {
		}
	}


	// Chooses how many messages pass between progress broadcasts, larger for larger totals: 40
	// messages use 2, 250 use 10 and 10000 use 100. A count of zero or below gets 1, so the modulo
	// in the loop never divides by zero.
	private int progressStep(int count) {
		int step = 1;
		if (count == 0) {
			step = 1;
		} else if (count > 0 && count < 10) {
			step = 1;
		} else if (10 <= count && count < 50) {
			step = 2;
		} else if (50 <= count && count < 100) {
			step = 5;
		} else if (100 <= count && count < 500) {
			step = 10;
		} else if (500 <= count && count < 1500) {
			step = 20;
		} else if (1500 <= count && count < 4500) {
			step = 40;

		} else if (4500 <= count && count < 8500) {
			step = 70;
		} else if (count >= 8500) {
			step = 100;
		}
		return step;
	}


	// Null becomes empty, and an address with '@' loses its whitespace. One with digits and no
	// letters is cut to its digits, prefixed with + when the input held one: "+44 20 7946-0000"
	// gives "+442079460000". Anything else, such as a sender name mixing letters and digits, is
	// returned as it is.
	public static String normalizePhone(String addressStr) {
		try {
			if (addressStr == null) {
				addressStr = "";
			} else if (addressStr.indexOf('@') >= 0) {
				addressStr = addressStr.replaceAll("\\s+", "");
			} else if (addressStr.matches(".*\\d.*")) {
				if (!addressStr.matches(".*[a-zA-Z].*")
						|| !addressStr.matches(".*\\d.*")) {
					String digits = addressStr.replaceAll("[^0-9]", "");
					addressStr = addressStr.contains("+") ? "+" + digits : digits;
				}
			}

		} catch (Exception e) {
			addressStr = "";
		}
		return addressStr;
	}


	// Uploads the private-storage file of the chosen name with the client from
	// AppUtils.getDropboxSession. A folder of "/Apps/SMS Backup Restore/Backups" loses that first
	// prefix and gains a slash, giving "/Backups/" plus the file name. Every path that returns
	// gives true, and finishBackup runs on each path, the rethrowing one included.
	private boolean uploadToDropbox(String fileName, String dropboxDir) {
		try {
			FileInputStream fis = null;
			this.dropboxClient = AppUtils.getDropboxSession(this);
			boolean success = false;
			try {

				File file = new File(getFilesDir(), fileName);
				fis = new FileInputStream(file);

				String dropboxPath;

				if (dropboxDir.contentEquals("")) {
					dropboxPath = "/";
				} else {
					dropboxPath = dropboxDir.replaceFirst(
							"/Apps/SMS Backup Restore", "");
				}
				if (!dropboxPath.endsWith("/")) {
					dropboxPath += "/";
				}

				dropboxPath = dropboxPath + file.getName();

				FileMetadata uploadedFile = this.dropboxClient
						.files().uploadBuilder(dropboxPath).uploadAndFinish(fis);

				if (uploadedFile != null) {
					success = true;
				}
			} catch (Exception e) {
				// On an exception the stream is closed and success stays false, so the summary
				// gets the connection error below.
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (Exception closeError) {
				}

			} catch (Throwable e) {
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (Exception closeError) {
				}
				// Errors that are not exceptions still finish the run before propagating.
				finishBackup();
				throw e;
			}
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {
			}
			// A failed upload or a null result replaces this run's summary line with a Dropbox
			// connection error.
			if (!success) {
				try {
					if (this.summaryLines.size() > 0) {
						this.summaryLines.set(0, getString(R.string.connection_error,
								getString(R.string.dropbox)));
					}
				} catch (Exception e) {
				}
			}
			finishBackup();
			return true;
		} catch (Exception e) {
		}
		return true;
	}


}
