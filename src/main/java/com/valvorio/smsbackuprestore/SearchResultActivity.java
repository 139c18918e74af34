/*
 * Shows the messages that match a search text passed in the intent extra "searchtext", and lets
 * the user act on one result or export the whole search. onCreate reads the text, builds the
 * helpers and starts SearchTask. SearchTask hides the list and shows a progress dialog, fills the
 * shared results array through ContactRepository.searchMessages on a background thread, then binds
 * that array to the list and sets the status line. Tapping a row turns its text into a message
 * body for BackupMenu, and the export button hands the search text to SmsExporter3. Static fields
 * in SmsConstants are shared with other code: selectedNumber picks the actions offered for a row,
 * and searchResultCount drives the status text and whether export runs.
 */
package com.valvorio.smsbackuprestore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.analytics.GoogleAnalytics;

@SuppressLint("StringFormatMatches")
public class SearchResultActivity extends Activity {

	/**
	 * Passes data only through the activity's fields, not through its AsyncTask types: runSearch
	 * writes results off the UI thread, and updateResults reads them afterwards.
	 */
	class SearchTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			// The return value is ignored, so the search's output reaches the UI only through the
			// results field.
			runSearch(params);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// result is always null here; updateResults reads the results field instead.
			updateResults(result);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			ignoreProgress(values);
		}

		protected void ignoreProgress(Void... values) {
		}

		protected void updateResults(Void result) {
			// onPostExecute already runs on the UI thread, so runOnUiThread runs this Runnable at
			// once rather than posting it.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// A first entry of "DBLocked" closes the screen without binding anything; the
					// progress dialog is then dismissed in onDestroy.
					if (results[0].contentEquals("DBLocked")) {
						finish();
					} else {
						try {
							if (progressDialog != null) { progressDialog.dismiss(); }
						} catch (Exception e) {/*ignore*/}
						inflater = (LayoutInflater) SearchResultActivity.this
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						// Rows are rendered from HTML, so entries in results may carry markup;
						// convertView is reused when the list recycles a row.
						resultAdapter = new ArrayAdapter<String>(SearchResultActivity.this, R.layout.searchresultlist, results) {
							public View getView(int position, View convertView, ViewGroup parent) {
								if (convertView == null) { convertView = inflater.inflate(R.layout.searchresultview, null); }
								TextView resultText = (TextView) convertView.findViewById(R.id.searchtextresult);
								resultText.setText(Html.fromHtml(getItem(position)));
								return convertView;
							}
						};
						TextView text = (TextView) findViewById(R.id.titlebartext10);
						// The status comes from SmsConstants.searchResultCount, not from
						// results.length, so the no-results entry from a failed search does not
						// count as a hit.
						text.setText(buildStatusText());
						resultList.setAdapter(resultAdapter);
						resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
								// The row's HTML is converted to plain text first, so
								// showMessageOptions splits on the visible text and not on tags.
								showMessageOptions(Html.fromHtml(resultList.getItemAtPosition(position).toString()).toString());
							}
						});
						try {
							resultList.setVisibility(View.VISIBLE);
						}
							catch (Exception e) {/*ignore*/}
					}
				}

			});
		}

		@Override
		protected void onPreExecute() {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						// resultList is first assigned here, and updateResults relies on it;
						// onPreExecute always runs before onPostExecute, so the field is set by
						// then.
						resultList = (ListView) findViewById(R.id.searchreslistview);
						resultList.setVisibility(View.GONE);
					}
						catch (Exception e) {/*ignore*/}
					progressDialog = new ProgressDialog(SearchResultActivity.this);
					progressDialog.setMessage(getString(R.string.searching) + ". " +
							getString(R.string.please_wait));
					// The cancel button only dismisses the dialog; the search keeps running, and
					// its results are still bound when it finishes.
					progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					progressDialog.show();
				}
			});
		}

		protected Void runSearch(String... params) {
			try {
				// params[0] is the searchText that onCreate passed to execute.
				results = searchHelper.searchMessages(params[0]);
			} catch (Exception e) {
				// Any failure in the search turns into a one-entry result holding the no-results
				// text. The status line and export still go by SmsConstants.searchResultCount.
				results = new String[] { getString(R.string.search_no_results) + ". "
						+ getString(R.string.search_try_another) };
			}
			return null;
		}

	}

	/**
	 * Written by runSearch on the background thread and read on the UI thread by updateResults and
	 * the adapter.
	 */
	private String[] results;
	private ArrayAdapter<String> resultAdapter;
	private String searchText;
	private LayoutInflater inflater;
	private ContactRepository searchHelper;
	private Bundle intentExtras;
	private ListView resultList;
	/**
	 * Created in onPreExecute and dismissed either in updateResults or in onDestroy, whichever
	 * comes first.
	 */
	private ProgressDialog progressDialog;
	private AppUtils prefsHelper;
	private SmsExporter3 exporter;
	private BackupMenu searchActions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchresultlist);
		try {
			((AppBackupRestore) getApplication()).getTracker(
					AppBackupRestore.TrackerType.APP_TRACKER);
		} catch (Exception ex) {/*ignore*/}
		intentExtras = getIntent().getExtras();
		if (intentExtras != null) {
			searchText = intentExtras.getString("searchtext");
		} else {
			/**
			 * Nothing to do here. Exit.
			 **/
			finish();
		}
		// The contact picker hands its number over in the same static, so it is cleared here and
		// the search's first address is the one kept.
		SmsConstants.selectedNumber = null;
		searchHelper = new ContactRepository(this);
		searchActions = new BackupMenu(this);
		prefsHelper = new AppUtils(this);
		// finish() above does not stop onCreate, so with no extras the task still starts, with a
		// null searchText. Only the first parameter is read.
		new SearchTask().execute(searchText, null, null);
		// Ads are on unless the "ads" preference is false. A failed load hides the view so it
		// takes no space.
		if (AppUtils.getBooleanPref(this, "ads", true)) {
			try {
				NativeExpressAdView adView;
				adView = (NativeExpressAdView) findViewById(R.id.adView);
				adView.setVisibility(View.VISIBLE);
				adView.setAdListener(new AdListener() {
					@Override
					public void onAdFailedToLoad(int errorCode) {
						try {adView.setVisibility(View.GONE);} catch (Exception e) {}
					}
					@Override
					public void onAdLoaded() {
					}
				});
				adView.loadAd(AppUtils.buildAdRequest());
			} catch (Exception e) {
				/*ignore*/
			}
		}
	}

	/**
	 * Layout click handler for the export button.
	 */
	public void OnClickDoSearchExport(View v) {
		showExportDialog();
	}

	/**
	 * Offers actions for one tapped result. The no-results entry is ignored. Text without a ':'
	 * makes parts[1] throw, and that is swallowed, so the tap does nothing.
	 */
	private void showMessageOptions(String text) {
		try {
			if (!text.contains(getString(R.string.search_no_results))) {
				// For "A: hi <received label>: later", parts[1] is " hi <received label>: later",
				// and the body passed on is bodyParts[0].trim(), which is "hi".
				String[] parts = text.split(":", 2);
				// Set to "" so the contentEquals and indexOf checks below cannot fail on null.
				if (SmsConstants.selectedNumber == null) {
					SmsConstants.selectedNumber = "";
				}
				String[] bodyParts;
				if (parts[1].contains(getString(R.string.received) + ":")) {
					bodyParts = parts[1].split(getString(R.string.received) + ":",
							2);
				} else {
					bodyParts = parts[1].split(getString(R.string.sent) + ":", 2);
				}
				// When SmsConstants.selectedNumber is the "me" label, the draft label, or
				// contains '@', only forward and copy are offered. Otherwise call and
				// send-new-message are added.
				if (SmsConstants.selectedNumber.contentEquals(getString(R.string.me))
						|| SmsConstants.selectedNumber
							.contentEquals(getString(R.string.draft_message))
						|| SmsConstants.selectedNumber.indexOf('@') != -1) {
					String[] items = { getString(R.string.forward),
							getString(R.string.copy_mess_text) };
					searchActions.showSmsActions(items, SmsConstants.selectedNumber,
							bodyParts[0].trim());
				} else {
					String[] items = { getString(R.string.forward),
							getString(R.string.copy_mess_text),
							getString(R.string.call) + " " + SmsConstants.selectedNumber,
							getString(R.string.send_new_message) };

					searchActions.showSmsActions(items, SmsConstants.selectedNumber,
							bodyParts[0].trim());
				}
			}
		} catch (Exception ex) {/*ignore*/}
	}

	/**
	 * Builds the title-bar status from SmsConstants.searchResultCount. For example, 37 gives
	 * "complete. found 37", 0 gives the no-results text, and 250 gives the capped "200+" form.
	 * Errors leave it empty.
	 */
	private String buildStatusText() {
		String status = "";
		try {
			if (SmsConstants.searchResultCount < 200) {
				if (SmsConstants.searchResultCount == 1) {
					status = getString(R.string.search_complete) + ". " +
							getString(R.string.search_total_found, 1);
				} else if (SmsConstants.searchResultCount == 0) {
					status = getString(R.string.search_complete) + ". " +
							getString(R.string.search_no_results);
				} else {
					status = getString(R.string.search_complete) + ". " +
							getString(R.string.search_total_found, SmsConstants.searchResultCount);
				}
			} else {
				status = getString(R.string.search_found_plus, 200);
			}
		} catch (Exception e) {/*ignore*/}
		return status;
	}

	/**
	 * The position of each item is also the export mode passed to exportBackupOrSearch: 0 for
	 * email, 1 for SD card, 2 for Gmail.
	 */
	private void showExportDialog() {
		try {
			final String[] exportMenuItems = { getString(R.string.send_by_email),
					getString(R.string.sd_card),
					getString(R.string.gmail) };
			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.export_to));
			ListAdapter adapter = new ArrayAdapter<String>(this,
					android.R.layout.select_dialog_item,
					android.R.id.text1, exportMenuItems){
				public View getView(int position, View convertView, ViewGroup parent) {
					View v = super.getView(position, convertView, parent);
					TextView tv = (TextView)v.findViewById(android.R.id.text1);
					if(tv != null) {
						int resourceId;
						switch (position) {
							case 0:
								resourceId = R.drawable.email;
								break;
							case 1:
								resourceId = R.drawable.sdcard;
								break;
							case 2:
								resourceId = R.drawable.gmail;
								break;
							default:
								resourceId = 0;
						}
						tv.setCompoundDrawablesWithIntrinsicBounds(resourceId, 0, 0, 0);
						// Converts 6 dp to pixels with rounding; at density 2.0 this is 12.6,
						// which the cast turns into 12.
						int padding = (int) (6 * getResources().getDisplayMetrics().density + 0.6f);
						tv.setCompoundDrawablePadding(padding);
					}
					return v;
				}
			};
			builder.setAdapter(adapter,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// Export runs only when the last search counted hits; otherwise a
							// toast asks for another search.
							if (SmsConstants.searchResultCount != 0) {
								// searchText is read again from the intent; with no extras,
								// finish() is called, but the switch below still runs.
								intentExtras = getIntent().getExtras();
								if (intentExtras != null) {
									searchText = intentExtras.getString("searchtext");
								} else {
									/**
									 * Nothing to do here. Exit.
									 **/
									finish();
								}

								exporter = new SmsExporter3(SearchResultActivity.this);
								switch (item) {
									case 0:
										exporter.exportBackupOrSearch(null, 0, searchText);
										break;
									case 1:
										// With no export directory set, this choice does nothing.
										if (!prefsHelper.getExportDir().contentEquals("")) {
											exporter.exportBackupOrSearch(null, 1, searchText);
										}
										break;
									case 2:
										if (prefsHelper.isGmailConnected()) {
											exporter.exportBackupOrSearch(null, 2, searchText);
										} else {
											// Request code 7 makes showConfirmDialog open
											// PrefsActivity for a result, and onActivityResult
											// then retries the Gmail export.
											showConfirmDialog(getString(R.string.set_up_account,
														getString(R.string.gmail_account)), 7);
										}
										break;
									default:
										break;
								}
							} else {
								String totalInfo = getString(R.string.search_no_results) + ". " +
														getString(R.string.search_try_another);
								prefsHelper.showToast(totalInfo, Gravity.BOTTOM, 40);
							}
						}
					});

			builder.create().show();
		} catch (Exception ex) {/*ignore*/}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The resultCode is ignored; for code 7 the Gmail connection is checked again, and the
		// export uses the exporter created in the dialog click handler.
		switch (requestCode) {
			case 7:
				if (prefsHelper.isGmailConnected()) {
					exporter.exportBackupOrSearch(null, 2, searchText);
				}
				break;
		}
	}

	/**
	 * The request code is used only when it is 7, which opens PrefsActivity for result 7. Any
	 * other value just shows the dialog.
	 */
	private void showConfirmDialog(String message, final int requestCode) {
		AlertDialog.Builder adb;
		adb = new AlertDialog.Builder(this);
		adb.setIcon(R.drawable.ic_launcher);
		adb.setTitle(R.string.app_name);
		adb.setMessage(message).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (requestCode == 7) {
					startActivityForResult(new Intent(SearchResultActivity.this, PrefsActivity.class), 7);
				}
				dialog.dismiss();
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		adb.create().show();
	}

	@Override
	protected void onDestroy() {
		try {
			if (progressDialog != null) { progressDialog.dismiss(); }
		} catch (Exception ex) {/*ignore*/}
		// Cleared so that a later screen does not see a number left over from this search.
		SmsConstants.selectedNumber = null;
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Start and stop are reported only while the "analytics" preference is on, which defaults
		// to true.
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
