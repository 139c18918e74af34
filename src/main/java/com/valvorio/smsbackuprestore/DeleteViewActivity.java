/*
 * Shows the message threads of one backup, named by the "chosenbackups" extra, as a read-only
 * list. onCreate starts LoadBackupsTask, which hides the list and shows a progress dialog, then
 * loads the threads through SmsLoader off the UI thread. Afterwards it either handles a marker
 * first item or binds the rows to an adapter that renders each item as HTML. backupNames and
 * backupContents are written by the background step and read on the UI thread once it ends. The
 * date button re-sorts the adapter, flipping between descending and ascending on each tap.
 */
package com.valvorio.smsbackuprestore;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.Comparator;

public class DeleteViewActivity extends Activity {

	/**
	 * Row strings for the list; the first entry may instead be the "EmptY" or "DBLocked" marker
	 * tested in onPostExecute.
	 */
	private String[] backupNames;
	private SmsLoader backupReader;
	private ArrayAdapter<String> adapter;
	private ListView listView;
	private String chosenBackups;
	/**
	 * Kept in a field so that both onPostExecute and onDestroy can dismiss it; the "DBLocked" path
	 * finishes without dismissing it and leaves that to onDestroy.
	 */
	private ProgressDialog progressDialog;
	private SmsLoader.LoadResult backupContents;
	/**
	 * Starts false, so the first date tap sorts ascending.
	 */
	private boolean dateSortAscending;
	private LayoutInflater inflater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deletebackupview);
		// Any failure getting the app tracker is swallowed so the screen still opens.
		try {
			((AppBackupRestore) this.getApplication())
					.getTracker(AppBackupRestore.TrackerType.APP_TRACKER);
		} catch (Exception e) {

		}
		listView = (ListView) findViewById(R.id.deletelistview);
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			chosenBackups = extras.getString("chosenbackups");
		} else {
			finish();
		}
		backupReader = new SmsLoader(this);
		// The load runs in the background so that reading the backup does not block the UI thread.
		new LoadBackupsTask().execute(chosenBackups);
	}

	class LoadBackupsTask extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			try {
				listView.setVisibility(View.GONE);
			} catch (Exception e) {
			}
			progressDialog = ProgressDialog.show(DeleteViewActivity.this, getString(R.string.loading_conversation),
					getString(R.string.please_wait), true);

		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				backupContents = backupReader.loadThreads(params[0]);
				backupNames = backupContents.getItems();
			} catch (Exception e) {
				// Any load failure falls back to the "EmptY" marker, which onPostExecute turns
				// into the no-backups dialog.
				backupNames = new String[] { "EmptY" };
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... progress) {
		}

		@Override
		protected void onPostExecute(Void result) {
			// A "DBLocked" first item closes the screen; an "EmptY" one shows the no-backups
			// dialog with a single OK button. Any other first item sends the whole array to the
			// list.
			if (backupNames[0].contentEquals("EmptY")
					|| backupNames[0].contentEquals("DBLocked")) {
				if (backupNames[0].contentEquals("DBLocked")) {
					finish();
				} else {
					try {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
					} catch (Exception e) {
					}
					AppUtils.showDialogWithButtons(DeleteViewActivity.this,
							getString(R.string.no_backups_aviable) + ".\n"
									+ getString(R.string.tap_to_create_backup)
									+ "!", getString(R.string.app_name), 1,
							R.string.ok, 0, true);
				}
			} else {
				try {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
				}
				try {
					inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					adapter = new ArrayAdapter<String>(DeleteViewActivity.this,
							R.layout.conversationdeleteview, backupNames) {
						View view;

						@Override
						public View getView(final int position,
								View convertView, ViewGroup parent) {
							// Reuses convertView when one is given and inflates a new row
							// otherwise; the item text is parsed as HTML, so markup in the string
							// is rendered rather than shown.
							view = convertView;
							if (view == null) {
								view = inflater.inflate(
										R.layout.conversationdeleteview, null);
							}
							((TextView) view.findViewById(R.id.conversationtext2))
									.setText(Html.fromHtml(getItem(position)));
							return view;
						}
					};
					listView.setCacheColorHint(Color.TRANSPARENT);
					listView.setAdapter(adapter);
					// The list, hidden in onPreExecute, becomes visible only once the adapter is
					// set.
					listView.setVisibility(View.VISIBLE);
				} catch (Exception e) {
				}
			}

		}
	}

	@Override
	protected void onDestroy() {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	public void onClickSortByDate(View v) {
		try {
			if (dateSortAscending) {
				dateSortAscending = false;
				// Descending order: the comparator swaps its arguments. Values are compared as
				// plain Strings, character by character, so in ascending order "10" comes before
				// "9".
				adapter.sort(new Comparator<String>() {
					@Override
					public int compare(String s1, String s2) {
						return compareDates(s1, s2);
					}

					public int compareDates(String s1, String s2) {
						return RestoreActivity.extractSmallTitle(s2)
								.compareTo(
										RestoreActivity.extractSmallTitle(s1));
					}

				});
			} else {
				dateSortAscending = true;
				adapter.sort(new Comparator<String>() {

					@Override
					public int compare(String lhs, String rhs) {
						return compareDates(lhs, rhs);
					}

					public int compareDates(String s1, String s2) {
						return RestoreActivity.extractSmallTitle(s1)
								.compareTo(
										RestoreActivity.extractSmallTitle(s2));
					}

				});
			}
			// Redraws the rows after the reorder; any failure, such as a tap before the adapter
			// exists, is ignored.
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Start and stop are reported only while the "analytics" preference is on, which is its
		// default.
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
