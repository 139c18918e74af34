/*
 * Builds HTML-formatted display rows from the local backup database: conversation summaries for
 * one backup, and the messages of chosen threads. Each load opens the database, reads contact
 * names into contactMap through ContactNameMap, formats rows and closes the database in finally.
 * Addresses are normalized and resolved to names first by exact key, then by matching their last
 * seven characters. Errors come back as one-element sentinel arrays: "DBLocked" when the database
 * can't be opened and "EmptY" otherwise. The contact name, address and display name found by
 * loadMessages stay on the loader for its getters.
 */
package com.valvorio.smsbackuprestore;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;

import java.util.HashMap;
import java.util.Map;

public class SmsLoader {

	/**
	 * Holds the formatted rows and a map from each row's HTML-stripped text to its thread id.
	 */
	public class LoadResult {
		String[] items;
		Map<String, String> threadIds;

		public void setItems(String[] items) {
			this.items = items;
		}

		public void setThreadIds(Map<String, String> threadIds) {
			this.threadIds = threadIds;

		}

		public String[] getItems() {
			return items;
		}

		public Map<String, String> getThreadIds() {
			return this.threadIds;
		}
	}

	private String displayName = "";
	private String address;
	private String contactName;
	private Context context;
	private ContentValues contactMap;
	private SmsBackupDatabase dbHelper;
	private ContactNameMap contactLookup;
	private String dateFormat;
	/**
	 * Lives on the loader, so entries from earlier loadThreads calls on the same instance remain.
	 */
	private Map<String, String> threadIdMap;

	SmsLoader(Activity act) {
		this.context = act;
		AppUtils appUtils = new AppUtils(act);
		this.dateFormat = appUtils.getListDateFormat();
		this.displayName = this.context.getString(R.string.draft_message);
		this.threadIdMap = new HashMap<String, String>();

	}

	protected LoadResult loadThreads(String backupNum) {
		LoadResult loadResult = new LoadResult();
		Cursor cursor = null;
		try {

			this.dbHelper = new SmsBackupDatabase(this.context);
			this.contactLookup = new ContactNameMap(this.context);
			this.contactMap = this.contactLookup.loadContactNames();

			if (this.dbHelper.openDatabase() == null) {
				loadResult.setItems(new String[] { "DBLocked" });
				return loadResult;
			}

			cursor = this.dbHelper.getConversationSummaries(new String[] { backupNum });

			if (cursor.getCount() == 0) {
				loadResult.setItems(new String[] { "EmptY" });
				return loadResult;
			}

			// Sized to all rows. Rows whose recipient column is null are skipped, so trailing
			// entries can stay null.
			String[] array = new String[cursor.getCount()];
			int count = 0;
			do {
				if (cursor.getString(1) != null) {
					String currentRow;
					String tempDate;
					String name;

					// Summary columns are read by position: 0 message count, 1 recipient, 2 text,
					// 3 date in milliseconds, 4 thread id.
					String counts = cursor.getString(0);
					String recipient = cursor.getString(1);
					String address = this.contactLookup.normalizeAddress(recipient);
					name = lookupDisplayName(address);
					String text = cursor.getString(2);
					if (text.length() > 120) {
						text = text.substring(0, 120) + "...";
					}
					// A count of 0 or 1 shows no counter, while 5 shows "(5)" after the name.
					if (counts.contentEquals("1") || counts.contentEquals("0")) {
						currentRow = "";
					} else {
						currentRow = "(" + counts + ")";
					}
					tempDate = cursor.getString(3);
					// The stored milliseconds are formatted with the list date format taken from
					// AppUtils in the constructor.
					tempDate = DateFormat.format(this.dateFormat, Long.valueOf(tempDate).longValue()).toString();

					array[count] = "<font color='#F0F0F0'><b>" + name + "</b></font> &nbsp&nbsp " + currentRow + "<br>"
							+ text + "<br><font color='#F0F0F0'><small><b>" + tempDate + "</b></small></font>";

					String threadId = cursor.getString(4);
					// The key is the row with its HTML removed, so the plain text of a row maps
					// back to its thread id.
					String key = AppUtils.stripHtml(array[count]);
					this.threadIdMap.put(key, threadId);
					count++;
				}

			} while (cursor.moveToNext());
			if (this.contactMap != null) {
				// The contact map is only needed while formatting, so it is emptied once the rows
				// are built.
				this.contactMap.clear();
			}
			loadResult.setItems(array);
			loadResult.setThreadIds(this.threadIdMap);
			return loadResult;
		} catch (Exception e) {
			loadResult.setItems(new String[] { "EmptY" });
			return loadResult;
		} finally {
			try {
				if (cursor != null) {
					cursor.close();
				}
				if (this.dbHelper != null) {
					this.dbHelper.closeDatabase();
				}
			} catch (Exception e2) {
			}
		}

	}

	/**
	 * Same sentinels as loadThreads. threadIds is a comma-separated list of thread ids. For the
	 * literal "null" no query runs, and the method ends up returning "EmptY".
	 */
	protected String[] loadMessages(String threadIds, String backupNum) {
		Cursor cursor = null;
		try {
			this.dbHelper = new SmsBackupDatabase(this.context);

			if (this.dbHelper.openDatabase() == null) {
				return new String[] { "DBLocked" };
			}

			if (!threadIds.contentEquals("null")) {
				cursor = this.dbHelper.getSmsByBackupAndThreads(new String[] { backupNum, "3" }, threadIds);
			}
			String currentRow;
			String[] array;
			int counter = 0;
			cursor.moveToFirst();
			this.contactLookup = new ContactNameMap(this.context);
			this.contactMap = this.contactLookup.loadContactNames();
			array = new String[cursor.getCount()];
			currentRow = "";
			do {
				// Defaults to the sent label. Type 1 switches it to received, and a row without an
				// address shows no label.
				String type = this.context.getString(R.string.sent) + ": ";
				String color = "";
				String tempDate;
				String msgBody;
				String recipient = cursor.getString(cursor.getColumnIndex("address"));
				msgBody = cursor.getString(cursor.getColumnIndex("body"));

				if (recipient != null) {

					// Contact name, address and display name come only from the first row that
					// has an address.
					if (getContactName() == null) {
						String normalizedAddress = this.contactLookup.normalizeAddress(recipient);
						String name = lookupContactName(normalizedAddress);
						setContactName(name);
						setAddress(normalizedAddress);
						recipient = lookupDisplayName(normalizedAddress);
						setDisplayName(recipient);
						if (name.contentEquals("")) {
						}
					}

					tempDate = cursor.getString(cursor.getColumnIndex("date"));
					tempDate = DateFormat.format(this.dateFormat, Long.valueOf(tempDate).longValue()).toString();
					tempDate += "</small></font>";

					// Type 2 rows are attributed to the user in one color. Any other type uses the
					// contact name set from the first addressed row.
					if (cursor.getString(cursor.getColumnIndex("type")).contentEquals("2")) {
						currentRow = this.context.getString(R.string.me);
						color = "#3F839C";
					} else {
						currentRow = getContactName();
						color = "#212121";
					}

					if (cursor.getString(cursor.getColumnIndex("type")).contentEquals("1")) {
						type = this.context.getString(R.string.received) + ": ";
					}
				} else {
					recipient = this.context.getString(R.string.draft_message);
					tempDate = this.context.getString(R.string.draft_message);
					color = "#4D081E";
					type = "";
				}

				// When currentRow is empty, the display name is kept. Otherwise the label chosen
				// above, or the previous row's name for a draft, replaces it.
				if (!currentRow.contentEquals("")) {
					recipient = currentRow;
				}

				array[counter] = "<font color='#232323'><b>" + recipient + ": " + "</b></font><font color='" + color + "'>"
						+ msgBody + "</font><br><font color='#4D626C'><small>" + type + tempDate;

				counter++;
				// a following draft row shows the name used for this row
				currentRow = recipient;

			} while (cursor.moveToNext());
			if (this.contactMap != null) {
				this.contactMap.clear();
			}
			return array;

		} catch (Exception e) {
			return new String[] { "EmptY" };
		} finally {
			try {
				if (cursor != null) {
					cursor.close();
				}
				if (this.dbHelper != null) {
					this.dbHelper.closeDatabase();
				}
			} catch (Exception e2) {
			}
		}
	}

	private void setDisplayName(String name) {
		this.displayName = name;
	}

	protected String getDisplayName() {
		return this.displayName;
	}

	private void setAddress(String address) {
		this.address = address;
	}

	protected String getAddress() {
		return this.address;
	}

	private void setContactName(String name) {
		this.contactName = name;
	}

	protected String getContactName() {
		return this.contactName;
	}

	/**
	 * Returns "Name (address)" when a contact is found. It returns the address itself for e-mail
	 * addresses, digit-free text or no match, and "" for null input or an error before the lookup.
	 */
	private String lookupDisplayName(String address) {
		String name = "";
		try {
			if (address == null) {
				return "";
			}

			if (address.indexOf('@') >= 0) {
				return address;
			}
			if (!address.matches(".*\\d.*")) {
				return address;
			}
			name = this.contactMap.getAsString(address);
			if (name != null) {
				return name + " (" + address + ")";
			}

			// This fallback compares last seven characters, e.g. "+15551234567" matches the key
			// "5551234567" since both end in "1234567". Keys shorter than seven throw inside the
			// loop and are skipped.
			if (address.length() > 7) {

				for (Map.Entry<String, Object> entry : this.contactMap.valueSet()) {
					try {
						if (address.substring(address.length() - 7)
								.contains(entry.getKey().substring(entry.getKey().length() - 7))) {
							name = entry.getValue() + " (" + address + ")";
							break;
						}
					} catch (Exception e) {
					}
				}
			}
			// Still null here only when neither the exact nor the suffix match found a name.
			if (name == null) {
				return address;
			}

			return name;
		} catch (Exception e) {
			return name;
		}
	}

	/**
	 * Follows the same rules as lookupDisplayName but returns the bare contact name without the
	 * address.
	 */
	private String lookupContactName(String address) {
		String name = "";
		try {
			if (address == null) {
				return "";
			}

			if (address.indexOf('@') >= 0) {
				return address;
			}
			if (!address.matches(".*\\d.*")) {
				return address;
			}
			name = this.contactMap.getAsString(address);
			if (name == null) {

				if (address.length() > 7) {

					for (Map.Entry<String, Object> entry : this.contactMap.valueSet()) {
						try {
							if (address.substring(address.length() - 7)
									.contains(entry.getKey().substring(entry.getKey().length() - 7))) {
								name = (String) entry.getValue();
								break;
							}
						} catch (Exception e) {
						}
					}
				}
				// With no exact or suffix match, the address itself serves as the name.
				if (name == null) {
					return address;
				}

			}
		} catch (Exception e) {
			return name;
		}

		return name;
	}
}
