/*
 * Lists the backups returned by ConversationLoader in a single-choice list whose adapter renders
 * each row's HTML. Restore and View find the checked row, strip its HTML and map the text to a
 * backup id, then start SmsRestorer or RestoreViewActivity with that id. A long press opens a
 * rename dialog that writes the name to the database, rewrites the row's HTML in place and reloads
 * the index. Both sort buttons alternate between ascending and descending order, comparing titles
 * or subtitles cut out of the row HTML.
 */
package com.valvorio.smsbackuprestore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.Comparator;
import java.util.Map;

/**
 * Lists stored backups. Each row is an HTML string, and a row is tied to its backup by its
 * HTML-stripped text through the backup-number map.
 */
@SuppressLint("NewApi")
public class RestoreActivity extends Activity {
	
	private LayoutInflater inflater;
	private ConversationLoader backupDatabase;
	private ConversationLoader.ConversationList backupIndex;
	/**
	 * Backs the adapter. ArrayAdapter wraps an array as a fixed-size list view of it, so sorting
	 * reorders this array too, and position indexes used by the rename dialog stay aligned with
	 * the rows.
	 */
	private String[] backupNames;
	private ArrayAdapter<String> adapter;
	private ListView backupList;
	private SmsRestorer restoreTask;
	/**
	 * Both start false, so the first tap on either sort button sorts ascending.
	 */
	private boolean ifNameSortAsc, ifDateSortAsc;
	private boolean defaultSmsAppChecked;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.restore);		
		try {
			((AppBackupRestore) getApplication())
					.getTracker(AppBackupRestore.TrackerType.APP_TRACKER);
		} catch (Exception exc) {

		}
		backupList = (ListView) findViewById(R.id.list);
		backupList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		try {
			backupDatabase = new ConversationLoader(this);
			backupIndex = backupDatabase.loadConversations();
			backupNames = backupIndex.getItems();
		} catch (Exception e) {
			finish();
			return;
		}
		// The loader reports these two conditions as a sentinel first entry instead of real rows.
		// "EmptY" also shows a no-backups message before the activity finishes.
		if (backupNames[0].contentEquals("EmptY") || backupNames[0].contentEquals("DBLocked"))
		{
			if (backupNames[0].contentEquals("DBLocked")) {
				finish();
			}else{
				String alert = getString(R.string.no_backups_aviable)+".\n"+
				getString(R.string.tap_to_create_backup)+"!";
				AppUtils.showDialogWithButtons(this,
						alert,getString(R.string.app_name), 1, R.string.ok,
						0, false);
			}
			finish();
		}else{
			inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Each row's text is the stored HTML, rendered by Html.fromHtml. Recycled views are
			// reused and only their text is replaced.
			adapter = new ArrayAdapter<String>(this, R.layout.listallbackups,
					backupNames) {
	
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					try {
						if (convertView == null) {
							convertView = inflater.inflate(
									R.layout.listallbackups, null);
						}
						CheckedTextView textView = (CheckedTextView) convertView
								.findViewById(R.id.checked1);
						textView.setText(Html.fromHtml(getItem(position)));
					} catch (Exception exc) {
	
					}
					return convertView;
				}
			};
	
			backupList.setCacheColorHint(Color.TRANSPARENT);
			backupList.setAdapter(adapter);
			
			// Keys are the HTML-stripped row texts and values are the backup ids.
			final Map<String, String> backupMap = backupIndex.getBackupNums();
	
			backupList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					if(AppUtils.getBooleanPref(RestoreActivity.this, "vibration_key", true) == true)
					{
						AppUtils.vibrate(100, RestoreActivity.this);
					}
	
					CheckedTextView textView = (CheckedTextView) view
							.findViewById(R.id.checked1);
					String key = AppUtils.stripHtml(textView.getText().toString());
					String backupID = backupMap.get(key);
					showRenameDialog(backupID, position);
	
					return false;
				}
			});
	
			// The first row starts checked, so Restore and View work without a tap.
			backupList.setItemChecked(0, true);
		}
		try 
		{
			// From KitKat on, only the default SMS app can write messages. If another app holds
			// that role, its package is saved under "default_sms_app" before the dialog asks to
			// switch.
			if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR2 && defaultSmsAppChecked!=true)	
			{
				defaultSmsAppChecked=true;						
	            String defaultAppPkg = Telephony.Sms.getDefaultSmsPackage(this);						
				if (defaultAppPkg!=null && !defaultAppPkg.contentEquals("com.valvorio.smsbackuprestore")) {
					
					AppUtils.setStringPref(this, "default_sms_app", defaultAppPkg);
					AppUtils.showRestoreDefaultDialog(this,
								getString(R.string.restoreBtn));	
				}
			}
		} catch (Exception exc) {

		}
	}
	
	/**
	 * Uses the first checked row that maps to an id. getView with no convertView inflates a fresh
	 * row, so its text can be read even when that row is off screen. Any exception finishes the
	 * activity.
	 */
	public void onClickRestoreDoIt(View view) {
		try {
			SparseBooleanArray checkedItems = backupList
					.getCheckedItemPositions();
			Map<String, String> backupMap = backupIndex.getBackupNums();
	
			for (int i = 0; i < backupList.getCount(); i++) {
				if (checkedItems.get(i)) {
					View listItemView = adapter.getView(i, null, null);
					CheckedTextView textView = (CheckedTextView) listItemView
							.findViewById(R.id.checked1);
	
					String key = AppUtils.stripHtml(textView.getText().toString());
					String backupId = backupMap.get(key);
	
					if (backupId != null) {
						restoreTask = new SmsRestorer(this);
						restoreTask.startRestore(backupId);
						return;
					}
				}
			}
		} catch (Exception e) {
			finish();
		}
	}
	
	/**
	 * Works like onClickRestoreDoIt, but opens the viewer for request 1. A RESULT_OK from the
	 * viewer closes this screen as well.
	 */
	public void onClickViewDoIt(View view) {
		try {
			SparseBooleanArray checkedItems = backupList
					.getCheckedItemPositions();
			Map<String, String> backupMap = backupIndex.getBackupNums();
	
			for (int i = 0; i < backupList.getCount(); i++) {
				if (checkedItems.get(i)) {
					View listItemView = adapter.getView(i, null, null);
					CheckedTextView textView = (CheckedTextView) listItemView
							.findViewById(R.id.checked1);
	
					String key = AppUtils.stripHtml(textView.getText().toString());
					String backupId = backupMap.get(key);
	
					if (backupId != null) {
						Intent intent = new Intent(this, RestoreViewActivity.class);
						intent.putExtra("chosenbackup", backupId);
						startActivityForResult(intent, 1);
						return;
					}
				}
			}
		} catch (Exception e) {
			finish();
		}
	}	

	public void onClickSortByAZ(View view) {
		try {
			// Flips the flag and then sorts, so taps alternate direction. compareTo is
			// case-sensitive, so "Zeta" sorts before "alpha".
			if (ifNameSortAsc) {
				ifNameSortAsc = false;
				adapter.sort(new Comparator<String>() {
					@Override
					public int compare(String lhs, String rhs) {
						String leftTitle = extractTitle(lhs);
						String rightTitle = extractTitle(rhs);
	
						return rightTitle.compareTo(leftTitle);
					}
				});
			} else {
				ifNameSortAsc = true;
				adapter.sort(new Comparator<String>() {
					@Override
					public int compare(String lhs, String rhs) {
						String leftTitle = extractTitle(lhs);
						String rightTitle = extractTitle(rhs);
	
						return leftTitle.compareTo(rightTitle);
					}
				});	
			}
			adapter.notifyDataSetChanged();
			// Choices are stored by position and rows have moved, so the selection is cleared.
			// Restore then does nothing until a row is picked again.
			backupList.clearChoices();
		} catch (Exception exc) {

		}
	}

	public void onClickSortByDate(View view) {
		try {
			if (ifDateSortAsc) {
				ifDateSortAsc = false;	
				adapter.sort(new Comparator<String>() {
					@Override
					public int compare(String lhs, String rhs) {
						// Subtitles are compared as plain text, not as parsed dates.
						String leftSubtitle = extractSubtitle(lhs);
						String rightSubtitle = extractSubtitle(rhs);
	
						return rightSubtitle.compareTo(leftSubtitle);
					}
				});
			} else {
				ifDateSortAsc = true;
				adapter.sort(new Comparator<String>() {
					@Override
					public int compare(String lhs, String rhs) {
						String leftSubtitle = extractSubtitle(lhs);
						String rightSubtitle = extractSubtitle(rhs);
	
						return leftSubtitle.compareTo(rightSubtitle);
					}
				});	
			}
			adapter.notifyDataSetChanged();
			backupList.clearChoices();
		} catch (Exception exc) {

		}
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == RESULT_OK) {
			finish();
		}
	}	

	/**
	 * Pre-fills the field with the stored name. On OK it renames in the database, patches the row
	 * at position and reloads backupIndex, so later Restore and View lookups match the new
	 * stripped text.
	 */
	private void showRenameDialog(final String backupId, final int position) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		alert.setIcon(R.drawable.ic_launcher);
		alert.setTitle(R.string.app_name);
		
		alert.setMessage(R.string.enter_bname);
		final EditText input = new EditText(this);
		String name = backupDatabase.getBackupName(backupId);
		if (name.contentEquals("DBLocked")) {
			finish();
		}
		input.setText(name);
		alert.setView(input);

		alert.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							String name = input.getText().toString();
							backupDatabase.renameBackup(name, backupId);
							backupNames[position] = withBackupName(
									backupNames[position], name);
							adapter.notifyDataSetChanged();
							backupIndex = backupDatabase.loadConversations();
						} catch (Exception e) {

						}
						dialog.dismiss();
					}
				});

		alert.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		alert.show();
	}	
	
	/**
	 * Puts newName in a bold header line above the row. A row that already has a header has the
	 * part before the first "</font><br>" replaced. For example, renaming a plain "<b>X</b>..."
	 * row to Work gives "<font color='#F0F0F0'><b>Work</b></font><br><b>X</b>...". A blank name
	 * removes the header, or leaves a plain row unchanged. On any exception an empty string is
	 * returned.
	 */
	private String withBackupName(String curName, String newName) {
		String nameString = "";
		try {
			if (curName.contains("F0F0F0")) {
				String[] subStringSplit = curName.split("</font><br>", 2);
				nameString = "<font color='#F0F0F0'>" + "<b>" + newName
						+ "</b>" + "</font>" + "<br>" + subStringSplit[1];
				if (newName.trim().contentEquals("")) {
					nameString = subStringSplit[1];
				}
			} else {
				nameString = "<font color='#F0F0F0'>" + "<b>" + newName
						+ "</b>" + "</font>" + "<br>" + curName;
				if (newName.trim().contentEquals("")) {
					nameString = curName;
				}
			}
		} catch (Exception exc) {

		}
		return nameString;
	}
	
	/**
	 * For renamed rows this returns the custom name between "><b>" and "</b></font><br><b>". For
	 * plain rows it returns the first bold text, so "<b>Alice</b><br><small><font color..." gives
	 * "Alice". A missing marker throws inside the try and yields "".
	 */
	protected static String extractTitle(String text) {
		String name = "";
		try {
			if (text.contains("F0F0F0")) {
				String[] title = text.split("</b></font><br><b>", 2);
				String[] titleNow = title[0].split("><b>", 2);
				name = titleNow[1];
			} else {
				String[] title = text
						.split("</b><br><small><font color", 2);
				String[] titleNow = title[0].split("<b>", 2);
				name = titleNow[1];
			}
		} catch (Exception exc) {

		}
		return name;
	}	
	
	/**
	 * For renamed rows this returns the original bold line under the header. For plain rows the
	 * split is the same as in extractTitle, so the subtitle equals the title.
	 */
	protected static String extractSubtitle(String text) {
		String subtitleText = "";
		try {
			if (text.contains("F0F0F0")) {
				String[] subtitle = text.split(
						"</b><br><small><font color", 2);
				String[] subtitleNow = subtitle[0]
						.split("</b></font><br><b>", 2);
				subtitleText = subtitleNow[1];
			} else {
				String[] subtitle = text.split(
						"</b><br><small><font color", 2);
				String[] subtitleNow = subtitle[0].split("<b>", 2);
				subtitleText = subtitleNow[1];
			}
		} catch (Exception exc) {

		}
		return subtitleText;
	}	
	
	/**
	 * Returns text only for rows containing the exact "<font color='#F0F0F0'><small><b>" prefix.
	 * Every other row gives "".
	 */
	protected static String extractSmallTitle(String text) {
		String smallTitle = "";
		try {
			if (text.contains("F0F0F0")) {
				String[] descriptiontitle = text.split(
						"</b></small></font>", 2);
				String[] descriptiontitleNow = descriptiontitle[0]
						.split("<font color='#F0F0F0'><small><b>", 2);
				smallTitle = descriptiontitleNow[1];
			}
		} catch (Exception exc) {

		}
		return smallTitle;
	}	
	
	@Override
	public void onStart() {
		super.onStart();
		// The analytics pref defaults to true. While it stays unchanged, start and stop are
		// reported in pairs.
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
