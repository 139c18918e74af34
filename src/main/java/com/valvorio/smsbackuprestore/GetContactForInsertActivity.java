/*
 * Lets the user pick one phone number from the device contacts and hands it back to the caller.
 * LoadContactsTask queries phone rows sorted by display name. It builds one HTML display string
 * and one number for each readable row in two parallel arrays, then lists the strings in a
 * single-choice ListView. Tapping a row returns that row's number as the number extra with
 * RESULT_OK, also stores it in SmsConstants.selectedNumber, and closes the activity.
 */
package com.valvorio.smsbackuprestore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.Arrays;

@SuppressLint("NewApi")
public class GetContactForInsertActivity extends Activity {
	private ListView contactsList;
	private String[] displayTexts;
	/**
	 * Parallel to displayTexts: the same index in both belongs to the same contact row, which is
	 * how a tapped position selects its number.
	 */
	private String[] phoneNumbers;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_contacts);

		contactsList = (ListView) findViewById(R.id.contacts_list);

		contactsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		new LoadContactsTask().execute();

		try {
			((AppBackupRestore) getApplication())
					.getTracker(AppBackupRestore.TrackerType.APP_TRACKER);
		} catch (Exception e) {

		}
	}

	class LoadContactsTask extends AsyncTask<String, Void, Void> {
		ProgressDialog progressDialog;
		LayoutInflater inflater;
		ArrayAdapter<String> adapter;
		/**
		 * Counts rows that threw while being read and starts at 0. It is compared before it is
		 * incremented, so the first six failures are skipped and the seventh ends the loop.
		 */
		int errorCount;

		@Override
		protected Void doInBackground(String... params) {
			Cursor cursor = null;

			try {
				ContentResolver contentResolver = getContentResolver();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					cursor = contentResolver.query(Phone.CONTENT_URI, null,
							null, null, Phone.DISPLAY_NAME);
				} else {
					cursor = contentResolver.query(Phone.CONTENT_URI, null,
							null, null, Phone.DISPLAY_NAME);
				}

				// The arrays are sized to the row count, then cut to the rows read, so skipped
				// rows leave no slots.
				displayTexts = new String[cursor.getCount()];
				phoneNumbers = new String[cursor.getCount()];

				String name;
				String number;
				int nameColumn;
				int phoneColumn;

				// DISPLAY_NAME_PRIMARY is read from Honeycomb on, and older releases use
				// DISPLAY_NAME.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					nameColumn = cursor
							.getColumnIndex(Phone.DISPLAY_NAME_PRIMARY);
				} else {
					nameColumn = cursor.getColumnIndex(Phone.DISPLAY_NAME);
				}

				phoneColumn = cursor.getColumnIndex(Phone.NUMBER);

				int i = 0;
				// i advances only after both values are stored, so a row that throws leaves its
				// slot to be overwritten by the next good row.
				while (cursor.moveToNext()) {

					try {

						name = cursor.getString(nameColumn);
						number = cursor.getString(phoneColumn);

						displayTexts[i] = "<font color='#F2F2F2'><b>" + name
								+ "</b></font><br><font color='#DCDCDC'>"
								+ number + "</font>";

						phoneNumbers[i] = number;
						i++;
					} catch (Exception exception) {
						// skip a few unreadable rows, then give up
						if (errorCount++ <= 5) {
							continue;
						} else {
							break;
						}
					}

				}
				// For example, 10 rows with 2 failures leave i at 8, so both arrays are cut to 8
				// entries.
				displayTexts = Arrays.copyOf(displayTexts, i);
				phoneNumbers = Arrays.copyOf(phoneNumbers, i);

			} catch (Exception exception) {

				// Any query or setup failure shows a single placeholder row instead of a list;
				// tapping it picks no number.
				displayTexts = new String[] { "No contacts ..." };
				phoneNumbers = null;

			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			onResult(result);
		}

		/**
		 * Dismisses the spinner, then builds the list. A null displayTexts closes the activity
		 * instead.
		 */
		protected void onResult(Void result) {

			GetContactForInsertActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						if (progressDialog != null)
							progressDialog.dismiss();
					} catch (Exception e) {

					}

					if (displayTexts == null) {
						finish();
					} else {

						inflater = (LayoutInflater) GetContactForInsertActivity.this
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

						// getView inflates a row when none is recycled and renders the item's HTML
						// into the row's text view.
						adapter = new ArrayAdapter<String>(
								GetContactForInsertActivity.this,
								R.layout.contactslistview, displayTexts) {

							@Override
							public View getView(int position,
									View convertView, ViewGroup parent) {

								if (convertView == null) {
									convertView = null;
									try {

										convertView = inflater
												.inflate(
														R.layout.contactslistview,
														null);

									} catch (Exception e) {
										return convertView;
									}

								}

								try {
									TextView contactListItem = (TextView) convertView
											.findViewById(R.id.conversationtext2);

									// A null item makes this throw. The catch leaves the row
									// without text.
									contactListItem
											.setText(Html.fromHtml(getItem(position)));
								} catch (Exception e) {

								}
								return convertView;
							}
						};

						contactsList.setCacheColorHint(Color.TRANSPARENT);
						contactsList.setAdapter(adapter);
						contactsList
								.setOnItemClickListener(new AdapterView.OnItemClickListener() {

									@Override
									public void onItemClick(
											AdapterView<?> parent,
											View view, int position,
											long id) {
										try {
											Intent result = new Intent();
											result
													.putExtra(
															"number",
															phoneNumbers[position]);

											setResult(Activity.RESULT_OK,
													result);
											// The number also goes into the static
											// SmsConstants.selectedNumber, which outlives this
											// activity.
											SmsConstants.selectedNumber = phoneNumbers[position];

											finish();
										} catch (Exception e) {

											// With the placeholder list, phoneNumbers is null, so
											// a tap on that row reaches this catch and closes the
											// activity with no result set.
											finish();
										}
									}
								});
						try {
							contactsList.setVisibility(View.VISIBLE);
						} catch (Exception e) {

						}
					}
				}
			});

		}

		/**
		 * Hides the list and shows an indeterminate spinner before the query starts. onResult
		 * dismisses the spinner.
		 */
		@Override
		protected void onPreExecute() {

			GetContactForInsertActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						contactsList.setVisibility(View.GONE);
					} catch (Exception e) {

					}
					progressDialog = ProgressDialog.show(
							GetContactForInsertActivity.this, getString(R.string.loading),
							getString(R.string.please_wait), true);
				}
			});

		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Analytics start and stop are reported only while the analytics preference is on, and it
		// defaults to true.
		if (AppUtils.getBooleanPref(this, "analytics", true)) {
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (AppUtils.getBooleanPref(this, "analytics", true)) {
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
	}
}
