/*
 * Builds the backup list synchronously in onCreate from ConversationLoader and preselects the
 * first row; a marker first item instead shows a no-backups dialog or closes the screen. Both
 * export buttons walk the checked positions, strip the HTML from the row text and look the plain
 * title up in scanResult's backup-number map. One button exports directly through SmsExporter3;
 * the other opens ExportViewActivity with request code 5, and a success result from it closes this
 * screen. The sort buttons flip between descending and ascending on each tap and clear the
 * selection.
 */
package com.valvorio.smsbackuprestore;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.Comparator;
import java.util.Map;

/**
 * Lists the stored backups for single choice. The chosen one is then exported or opened in a
 * preview. The export mode comes from the "myexport" int extra.
 */
public class ExportToHtmlActivity extends Activity {

	/**
	 * The first entry may be the "EmptY" or "DBLocked" marker instead of a real row.
	 */
	private String[] backupNames;
	private ConversationLoader scanner;
	private Bundle extras;
	private int exportType;
	private LayoutInflater inflater;
	private ArrayAdapter<String> adapter;
	private ListView listView;
	/**
	 * Holds the title-to-backup-number map that both export buttons read; it stays null if loading
	 * threw.
	 */
	private ConversationLoader.ConversationList scanResult;
	/**
	 * Both sort flags start false, so the first tap on either button sorts ascending.
	 */
	private boolean sortAZAscending;
	private boolean sortDateAscending;
	private SmsExporter3 exporter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exporttohtml);
		extras = getIntent().getExtras();
		if (extras != null) {
			// The export mode is read here and read again from the intent on each export tap.
			exportType = extras.getInt("myexport");
		} else {
			finish();
		}
		try {
			listView = (ListView) findViewById(R.id.exporthtmllist);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			scanner = new ConversationLoader(this);
			// Loading runs on the UI thread, so the list appears only after it returns; any
			// failure becomes the "EmptY" marker.
			scanResult = scanner.loadConversations();
			backupNames = scanResult.getItems();
		} catch (Exception e) {
			backupNames = new String[] { "EmptY" };
		}
		// A "DBLocked" first item closes the screen, "EmptY" shows the no-backups dialog with one
		// OK button, and anything else is bound to the list.
		if (backupNames[0].contentEquals("EmptY")
				|| backupNames[0].contentEquals("DBLocked")) {
			if (backupNames[0].contentEquals("DBLocked")) {
				finish();
			} else {
				AppUtils.showDialogWithButtons(this,
						getString(R.string.no_backups_aviable)
								+ ".\n"
								+ getString(R.string.tap_to_create_backup)
								+ "!", getString(R.string.app_name), 1,
						R.string.ok, 0, true);
			}
		} else {
			try {
				inflater = (LayoutInflater) this
						.getSystemService(LAYOUT_INFLATER_SERVICE);
				adapter = new ArrayAdapter<String>(ExportToHtmlActivity.this,
						R.layout.listallbackups, backupNames) {
					View view;

					@Override
					public View getView(final int position, View convertView,
							ViewGroup parent) {
						view = convertView;
						if (view == null) {
							// Inflating against the parent without attaching lets the row take the
							// list's layout parameters.
							view = inflater.inflate(
									R.layout.listallbackups, parent, false);
						}
						CheckedTextView checkbox = ((CheckedTextView) view
								.findViewById(R.id.checked1));
						checkbox.setText(Html.fromHtml(getItem(position)));
						return view;
					}
				};
				listView.setCacheColorHint(Color.TRANSPARENT);
				listView.setAdapter(adapter);
				// Preselecting the first row lets an export tap work before the user picks
				// anything.
				listView.setItemChecked(0, true);
			} catch (Exception e) {
			}
		}
		try {
			((AppBackupRestore) this.getApplication())
					.getTracker(AppBackupRestore.TrackerType.APP_TRACKER);
		} catch (Exception e) {

		}
	}

	public void onClickDoExport(View v) {
		try {
			// Single choice mode leaves at most one checked position, so each tap exports at most
			// one backup.
			SparseBooleanArray checked = listView.getCheckedItemPositions();
			Map<String, String> backupNumbers = scanResult.getBackupNums();
			for (int i = 0; i < listView.getCount(); i++) {
				if (checked.get(i)) {
					// The row view is rebuilt to read its text, and the HTML is stripped to get
					// the plain title that keys the backup map. Titles that are equal after
					// stripping resolve to the same backup.
					View currentRowView = adapter.getView(i, null, null);
					CheckedTextView tv = ((CheckedTextView) currentRowView
							.findViewById(R.id.checked1));
					String titleWithEntities = tv.getText().toString();
					String title = AppUtils.stripHtml(titleWithEntities);
					String backupNumber = backupNumbers.get(title);
					extras = getIntent().getExtras();
					// A title with no matching backup number is skipped without notice.
					if (extras != null && backupNumber != null) {
						exportType = extras.getInt("myexport");
						exporter = new SmsExporter3(ExportToHtmlActivity.this);
						exporter.exportBackupOrSearch(backupNumber, exportType,null);
					}
				}
			}
		} catch (Exception e) {
			// Any failure, such as a null scanResult after loading threw, closes the screen.
			finish();
		}
	}

	public void onClickExportView(View v) {
		try {
			SparseBooleanArray checked = listView.getCheckedItemPositions();
			Map<String, String> backupNumbers = scanResult.getBackupNums();
			for (int i = 0; i < listView.getCount(); i++) {
				if (checked.get(i)) {
					View currentRowView = adapter.getView(i, null, null);
					CheckedTextView tv = ((CheckedTextView) currentRowView
							.findViewById(R.id.checked1));
					String titleWithEntities = tv.getText().toString();
					String title = AppUtils.stripHtml(titleWithEntities);
					// Unlike the export path, a null backup number is passed on to ExportViewActivity
					// unchanged.
					String backupNumber = backupNumbers.get(title);
					extras = getIntent().getExtras();
					if (extras != null) {
						exportType = extras.getInt("myexport");
					}
					Intent startExport = new Intent(ExportToHtmlActivity.this,
							ExportViewActivity.class);
					startExport.putExtra("chosenbackup", backupNumber);
					startExport.putExtra("myexport", exportType);
					// Request code 5 is the one onActivityResult checks.
					startActivityForResult(startExport, 5);
				}
			}
		} catch (Exception e) {
			finish();
		}
	}

	public void onClickSortByAZ(View v) {
		try {
			if (sortAZAscending) {
				sortAZAscending = false;
				adapter.sort(new Comparator<String>() {
					@Override
					public int compare(String s1, String s2) {
						return compareTitles(s1, s2);
					}

					public int compareTitles(String s1, String s2) {
						return RestoreActivity.extractTitle(s2).compareTo(
								RestoreActivity.extractTitle(s1));
					}

				});
			} else {
				sortAZAscending = true;
				adapter.sort(new Comparator<String>() {

					@Override
					public int compare(String lhs, String rhs) {
						return compareTitles(lhs, rhs);
					}

					public int compareTitles(String s1, String s2) {
						return RestoreActivity.extractTitle(s1).compareTo(
								RestoreActivity.extractTitle(s2));
					}

				});
			}
			adapter.notifyDataSetChanged();
			// Rows move during the sort while checked positions stay by index, so the selection is
			// cleared; the user must pick again before exporting.
			listView.clearChoices();
		} catch (Exception e) {

		}
	}

	public void onClickSortByDate(View v) {
		try {
			if (sortDateAscending) {
				sortDateAscending = false;
				adapter.sort(new Comparator<String>() {
					@Override
					public int compare(String s1, String s2) {
						return compareDates(s1, s2);
					}

					public int compareDates(String s1, String s2) {
						// Date order compares the extractSubtitle values as Strings, character by
						// character; ascending, "10" comes before "9".
						return RestoreActivity.extractSubtitle(s2).compareTo(
								RestoreActivity.extractSubtitle(s1));
					}

				});
			} else {
				sortDateAscending = true;
				adapter.sort(new Comparator<String>() {

					@Override
					public int compare(String lhs, String rhs) {
						return compareDates(lhs, rhs);
					}

					public int compareDates(String s1, String s2) {
						return RestoreActivity.extractSubtitle(s1).compareTo(
								RestoreActivity.extractSubtitle(s2));
					}

				});
			}
			adapter.notifyDataSetChanged();
			listView.clearChoices();
		} catch (Exception e) {

		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The list closes once the preview reports success.
		if (requestCode == 5 && resultCode == RESULT_OK) {
			finish();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if(AppUtils.getBooleanPref(this, "analytics", true)){
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if(AppUtils.getBooleanPref(this, "analytics", true)){
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
	}

}
