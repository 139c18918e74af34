/*
 * Loads the conversations of one chosen backup on a background task, lists them as checkable HTML
 * rows, and lets the user export or view the checked ones. The intent's extras supply the backup
 * number and export type. LoadBackupTask fills backupData and conversationRows, then builds the
 * adapter and finds the bottom buttons. Each tap on a row recounts the checked rows to show or
 * hide the button bar and to allow viewing of a single conversation only. Export and view turn the
 * checked rows back into a comma-separated list of thread ids through the map in backupData, so
 * both need the load to have finished first.
 */
package com.valvorio.smsbackuprestore;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.Comparator;
import java.util.Map;

public class ExportViewActivity extends Activity {
	private LayoutInflater inflater;
	private ListView exportListView;
	/**
	 * Result of the load. Its thread-id map is what getCheckedIds uses to turn a row's text back
	 * into an id.
	 */
	private SmsLoader.LoadResult backupData;
	private String[] conversationRows;
	private SmsLoader backupReader;
	private Bundle extras;
	private ProgressDialog progressDialog;
	private ArrayAdapter<String> listAdapter;
	private SmsExporter3 exporter;
	/**
	 * Both sort flags start false, so the first tap on either sort button takes the ascending
	 * branch and sets the flag.
	 */
	private boolean sortAZReversed;
	private boolean sortDateReversed;
	private String chosenBackup;
	private int exportType;
	/**
	 * Both views are looked up only after a successful load, so they stay null before that or when
	 * the list is empty. The show, hide, enable and disable helpers skip the call in that case.
	 */
	private Button viewHtmlButton;
	private LinearLayout buttonsLayout;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.exportview);

		// retrive the extras intent
		extras = this.getIntent().getExtras();

		// if the extras bundle is not null, read the export type and the
		// chosen backup, otherwise close the activity
		if (extras != null) {
			exportType = extras.getInt("myexport");
			chosenBackup = extras.getString("chosenbackup");
		} else {
			// finish() does not return, so onCreate carries on and the load task still starts,
			// with a null backup number.
			finish();
		}

		exportListView = (ListView) findViewById(R.id.exporthtmllistview);
		exportListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		try {

			((AppBackupRestore) getApplication())
					.getTracker(AppBackupRestore.TrackerType.APP_TRACKER);
		} catch (Exception e) {

		}

		backupReader = new SmsLoader(this);

		// The backup number reaches doInBackground as params[0].
		new LoadBackupTask().execute(chosenBackup, null, null);
	}

	/**
	 * Runs the load off the UI thread. onPreExecute hides the list behind a spinner dialog, and
	 * onPostExecute either handles the marker rows or builds the list.
	 */
	class LoadBackupTask extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			try {
				exportListView.setVisibility(View.GONE);
			} catch (Exception e) {

			}
			progressDialog = ProgressDialog.show(ExportViewActivity.this,
					getString(R.string.loading_conversation),
					getString(R.string.please_wait), true);
		}

		@Override
		protected Void doInBackground(String... params) {

			try {

				backupData = backupReader.loadThreads(params[0]);

				conversationRows = backupData.getItems();

				// "EmptY" in the first slot stands for no conversations. onPostExecute checks only
				// conversationRows[0].
				if (conversationRows == null) // just in case
					conversationRows = new String[] { "EmptY" };

			} catch (Exception e) {
				// Any exception from the loader is turned into the empty marker, so onPostExecute
				// always has a first row to check.
				conversationRows = new String[] { "EmptY" };
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (progressDialog != null)
				progressDialog.dismiss();

			if (conversationRows[0].contentEquals("EmptY")
					|| conversationRows[0].contentEquals("DBLocked")) {

				// A first row of DBLocked closes the activity without a dialog. EmptY shows the
				// no-backups message instead.
				if (conversationRows[0].contentEquals("DBLocked")) {
					finish();
				} else {
					AppUtils.showDialogWithButtons(ExportViewActivity.this,
							getString(R.string.no_backups_aviable) + ".\n"
									+ getString(R.string.tap_to_create_backup)
									+ "!", getString(R.string.app_name),
							1,
							R.string.ok, 0, true);
				}
			} else {

				try {
					inflater = (LayoutInflater) ExportViewActivity.this
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					// Rows hold HTML. getView reuses a recycled view when it is given one and
					// renders each item with Html.fromHtml into the CheckedTextView, which shows
					// the list's checked state.
					listAdapter = new ArrayAdapter<String>(
							ExportViewActivity.this, R.layout.listonebackup,
							conversationRows) {

						@Override
						public View getView(int position, View convertView,
								ViewGroup parent) {

							if (convertView == null) {
								convertView = inflater.inflate(
										R.layout.listonebackup, null);
							}

							CheckedTextView checkedTextView = (CheckedTextView) convertView
									.findViewById(R.id.checked2);

							checkedTextView.setText(Html
									.fromHtml(getItem(position)));

							return convertView;
						}
					};

					// A transparent cache color hint keeps the list background transparent while it
					// scrolls.
					exportListView.setCacheColorHint(Color.TRANSPARENT);
					exportListView.setAdapter(listAdapter);
					// ListView updates the checked state before calling this listener, so
					// updateButtonStates sees the new selection.
					exportListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							updateButtonStates();
						}
					});

					buttonsLayout = (LinearLayout) findViewById(R.id.buttonsbotomexport);
					viewHtmlButton = (Button) findViewById(R.id.viewhtml2);
					
					exportListView.setVisibility(View.VISIBLE);

				} catch (Exception e) {

				}
			}

		}
	}

	private void hideButtonsLayout() {
		if (buttonsLayout != null) {
			buttonsLayout.setVerticalFadingEdgeEnabled(true);
			buttonsLayout.setVisibility(View.GONE);
		}
	}

	private void showButtonsLayout() {
		if (buttonsLayout != null) {
			buttonsLayout.setVerticalFadingEdgeEnabled(true);
			buttonsLayout.setVisibility(View.VISIBLE);
		}
	}

	private void disableViewHtml() {
		if (viewHtmlButton != null) {
			viewHtmlButton.setEnabled(false);
		}
	}

	private void enableViewHtml() {
		if (viewHtmlButton != null) {
			viewHtmlButton.setEnabled(true);
		}
	}

	/**
	 * Counts checked positions across all rows. For example, 0 checked hides the bar, 1 shows it
	 * with View enabled, and 2 or more show it with View disabled. If anything throws, the bar is
	 * shown.
	 */
	private void updateButtonStates() {
		try {

			SparseBooleanArray checkedIndexes = exportListView
					.getCheckedItemPositions();

			int count = 0;

			for (int i = 0; i < exportListView.getCount(); i++) {
				if (checkedIndexes.get(i)) {
					count++;
				}
			}

			if (count > 0) {
				showButtonsLayout();
			} else {
				hideButtonsLayout();
			}

			// viewing is only possible for a single conversation
			if (count > 1) {
				disableViewHtml();
			} else {
				enableViewHtml();
			}

		} catch (Exception e) {
			showButtonsLayout();
		}
	}

	/**
	 * Exports the checked conversations of this backup with the export type from the intent and
	 * sets RESULT_OK without closing the activity. Any exception closes it.
	 */
	public void onClickExportPart(View v) {

		try {
			String chosenIds = getCheckedIds();
			String backupNumber = null;

			// Backup number and type are read again from the intent. If no ids come back,
			// backupNumber stays null when it is passed to the exporter.
			extras = this.getIntent().getExtras();

			if (extras != null) {
				if (chosenIds != null) {
					backupNumber = extras.getString("chosenbackup");
					exportType = extras.getInt("myexport");

				}
			}

			exporter = new SmsExporter3(this);

			exporter.exportByFilter(chosenIds, backupNumber, exportType);

			setResult(RESULT_OK);
		} catch (Exception e) {
			finish();
		}
	}

	/**
	 * Opens ConversationActivity with the checked thread ids as chosenconv and with the backup
	 * number. updateButtonStates enables this button only when zero or one row is checked.
	 */
	public void onClickViewPartE(View v) {

		try {
			String chosenIds = getCheckedIds();

			extras = this.getIntent().getExtras();

			if (chosenIds != null) {
				if (extras != null) {
					chosenBackup = extras.getString("chosenbackup");
					Intent conversation = new Intent(ExportViewActivity.this,
							ConversationActivity.class);
					conversation.putExtra("chosenconv", chosenIds);
					conversation.putExtra("chosenbackup", chosenBackup);
					startActivity(conversation);
				}
			}
		} catch (Exception e) {
			finish();
		}

	}

	public void onClickSortByAZ(View v) {

		try {
			// Each tap flips the direction. The first tap sorts A to Z, the next Z to A.
			if (sortAZReversed) {

				sortAZReversed = false;

				listAdapter.sort(new Comparator<String>() {
					@Override
					public int compare(String lhs, String rhs) {
						return compareValues(lhs, rhs);
					}

					public int compareValues(String lhs, String rhs) {
						// Comparing rhs to lhs gives descending order. extractName returns an
						// empty string for rows without the name markup, so those rows come first
						// in ascending order and last in descending order.
						return extractName(rhs).compareTo(extractName(lhs));
					}
				});

			} else {

				sortAZReversed = true;

				listAdapter.sort(new Comparator<String>() {
					@Override
					public int compare(String lhs, String rhs) {
						return compareValues(lhs, rhs);
					}

					public int compareValues(String lhs, String rhs) {
						return extractName(lhs).compareTo(extractName(rhs));
					}
				});

			}

			// Checked state is kept by position, so after a reorder it would mark other rows.
			// Clearing it and recounting hides the button bar.
			listAdapter.notifyDataSetChanged();
			exportListView.clearChoices();
			updateButtonStates();
		} catch (Exception e) {

		}
	}

	public void onClickSortByDate(View v) {

		try {
			if (sortDateReversed) {

				sortDateReversed = false;

				listAdapter.sort(new Comparator<String>() {
					@Override
					public int compare(String lhs, String rhs) {
						return compareValues(lhs, rhs);
					}

					public int compareValues(String lhs, String rhs) {
						// Follows the same flip pattern as the A-Z sort, keyed on the value
						// RestoreActivity.extractSmallTitle takes from each row. This branch
						// compares rhs to lhs for descending order.
						return RestoreActivity.extractSmallTitle(rhs)
								.compareTo(
										RestoreActivity.extractSmallTitle(lhs));
					}
				});

			} else {

				sortDateReversed = true;

				listAdapter.sort(new Comparator<String>() {
					@Override
					public int compare(String lhs, String rhs) {
						return compareValues(lhs, rhs);
					}

					public int compareValues(String lhs, String rhs) {
						return RestoreActivity.extractSmallTitle(lhs)
								.compareTo(
										RestoreActivity.extractSmallTitle(rhs));
					}
				});

			}

			listAdapter.notifyDataSetChanged();
			exportListView.clearChoices();
			updateButtonStates();
		} catch (Exception e) {

		}
	}

	/**
	 * Renders each checked row through the adapter, strips its HTML and looks the text up in the
	 * thread-id map. For example, rows mapped to 12 and 40 build ",12,40", which becomes "12,40".
	 * With nothing checked, substring throws on the empty string, so the catch closes the activity
	 * and the empty string is returned.
	 */
	private String getCheckedIds() {
		String chosenIds = "";
		try {
			SparseBooleanArray checkedIndexes = exportListView
					.getCheckedItemPositions();
			Map<String, String> threadIds = backupData.getThreadIds();

			for (int i = 0; i < exportListView.getCount(); i++) {
				if (checkedIndexes.get(i)) {
					// getView with no recycled view inflates a fresh row, so the text read is the
					// adapter item as rendered. Rows whose stripped text is identical map to the
					// same id.
					CheckedTextView ctv = (CheckedTextView) listAdapter
							.getView(i, null, null)
							.findViewById(R.id.checked2);
					String currentText = AppUtils.stripHtml(ctv.getText()
							.toString());
					chosenIds += "," + threadIds.get(currentText);
				}
			}
			// drop the leading comma
			chosenIds = chosenIds.substring(1, chosenIds.length());

		} catch (Exception e) {
			finish();
		}
		return chosenIds;
	}

	/**
	 * Takes the text between the F0F0F0 bold font tag and the first closing bold-font tag. For
	 * example, "<font color='#F0F0F0'><b>Ann</b></font><br>..." splits first to "<font
	 * color='#F0F0F0'><b>Ann" and then to "Ann". Rows without that colour, or where a split leaves
	 * too few parts, give an empty string.
	 */
	private String extractName(String htmlString) {
		String name = "";

		try {
			if (htmlString.contains("F0F0F0")) {

				name = htmlString.split("</b></font>", 2)[0].split(
						"<font color='#F0F0F0'><b>", 2)[1];

			}
		} catch (Exception e) {

		}

		return name;
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Start and stop are reported to Google Analytics only while the analytics preference is
		// on, and it defaults to true.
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
