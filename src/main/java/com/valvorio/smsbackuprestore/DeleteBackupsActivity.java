/*
 * Lets the user pick backups from a multiple-choice list to view or delete. LoadBackupsTask loads
 * the backups through ConversationLoader in the background and shows each one as an HTML row. Each
 * tap recounts the checked rows, showing or hiding the button bar and allowing View only when one
 * row is checked. Sorting by name or date reorders the adapter and clears the checks.
 * getSelectedBackups turns the checked rows into comma-separated backup numbers through
 * backupList's map. The View and Delete actions use those numbers, and it also prepares the
 * message shown after a delete.
 */
package com.valvorio.smsbackuprestore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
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

public class DeleteBackupsActivity extends Activity {
	
	private ListView listView;
	private ArrayAdapter<String> adapter;
	/**
	 * Holds the loaded backups. Its getBackupNums map links each row's plain text to that backup's
	 * number.
	 */
	private ConversationLoader.ConversationList backupList;
	private ConversationLoader backupManager;
	private ProgressDialog progressDialog;
	private LayoutInflater inflater;
	private AlertDialog.Builder deleteDialog;
	private AlertDialog.Builder resultDialog;
	private String[] backupNames;
	private LinearLayout buttonsLayout;
	private Button viewButton;
	private String resultMessage;
	/**
	 * Set by getSelectedBackups and used only to pick the singular or plural result text.
	 */
	private static int selectedCount;
	
	/**
	 * Sort direction toggles. Each one starts false, so the first tap on a sort button sorts
	 * ascending and the next sorts descending.
	 */
	private boolean nameAscending;
	private boolean dateAscending;
	
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.deleteview);
        
	    //Connect Google Analytics
        try{
        	AppBackupRestore application = (AppBackupRestore) getApplication();
	        application.getTracker(AppBackupRestore.TrackerType.APP_TRACKER); 
        } catch(Exception ex) {
        }
        
        listView = (ListView)findViewById(R.id.deletelistview);
        // Multiple choice mode is what lets getCheckedItemPositions report several checked rows
        // for deletion.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        backupManager = new ConversationLoader(this);
        new LoadBackupsTask().execute();
    }
	
	class LoadBackupsTask extends AsyncTask<Void, Void, Void> {

		protected void onPreExecute() {
			try{
				listView.setVisibility(View.GONE);
			} catch(Exception ex) {
			
			}
			progressDialog = ProgressDialog.show(DeleteBackupsActivity.this, getString(R.string.loading_backups),
					getString(R.string.please_wait), true);
		}

		protected Void doInBackground(Void... params) {
			try{
				backupList = backupManager.loadConversations();
				backupNames = backupList.getItems();
			} catch(Exception ex) {
				// A load failure is shown the same way as having no backups: a one-element array
				// with the "EmptY" marker.
				backupNames = new String[]{"EmptY"};
			}
	        return null;
	    }
	    
	    @Override
	    protected void onPostExecute(Void result) {
	    	showBackups(result);
	    }
	    
	    protected void showBackups(Void result) {
	    	// Only the first element is tested. For "EmptY" the dialog telling the user to create
	    	// a backup appears and the list stays hidden.
	    	if (backupNames[0].contentEquals("EmptY")){
	    		try{
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				} catch (Exception ex) {
					
				}
	    		AppUtils.showDialogWithButtons(DeleteBackupsActivity.this, getString(R.string.no_backups_aviable) + ".\n" +
						getString(R.string.tap_to_create_backup) + "!", getString(R.string.app_name),
						1, R.string.ok, 0, true);
	    	}else if (backupNames[0].contentEquals("DBLocked")){
	    		// The "DBLocked" first item closes the screen without dismissing the progress
	    		// dialog here. onDestroy dismisses it instead.
	    		finish();
	    	}else {
	    		try{
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				} catch (Exception ex) {
					
				}
	    		try{
	    			inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
	    			adapter = new ArrayAdapter<String>(
	    					DeleteBackupsActivity.this, R.layout.listonebackup, backupNames) {
	    						@Override
	    						public View getView(int position, View convertView, ViewGroup parent) {
	    							if (convertView == null){
	    								// Rows are recycled when possible. getSelectedBackups also
	    								// calls this with a null convertView to get a fresh row
	    								// for reading its text.
	    								convertView = inflater.inflate(R.layout.listonebackup, null);
	    							}
	    							CheckedTextView ct = (CheckedTextView)convertView.findViewById(R.id.checked2);
	    							ct.setText(Html.fromHtml(getItem(position)));
	    							return convertView;
	    						}
	    					};
	    			
		        	// A transparent cache colour hint avoids a solid background showing while the
		        	// list scrolls.
		        	listView.setCacheColorHint(Color.TRANSPARENT);
					listView.setAdapter(adapter);
	    			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        			// Any tap may change the checked set, so the buttons are recalculated
		        			// from scratch instead of tracked step by step.
		        			updateButtons();
	        			}
	        		});
	    			buttonsLayout = (LinearLayout)findViewById(R.id.buttonsbotom2);
	    			viewButton = (Button)findViewById(R.id.view3);
	    		}catch(Exception ex) {
	    			finish();
	    			return;
	    		}
	    		try{
	    			listView.setVisibility(View.VISIBLE);
	    		} catch(Exception ex) {
	    			
	    		}
	    	}
	    }
	}
	
	private void disableButton(){
		if (viewButton != null){
			viewButton.setEnabled(false);
		}
	}
	
	private void enableButton(){
		if (viewButton != null){
			viewButton.setEnabled(true);
		}
	}
	
	private void hideButtonBar(){
		if (buttonsLayout != null){
			buttonsLayout.setVerticalFadingEdgeEnabled(true);
			// Fading edges are enabled before the bar is hidden or shown. The visibility change is
			// what matters to the user.
			buttonsLayout.setVisibility(View.GONE);
		}
	}
	
	private void showButtonBar(){
		if (buttonsLayout != null){
			buttonsLayout.setVerticalFadingEdgeEnabled(true);
			buttonsLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Both sort handlers use RestoreActivity's extractors on the row text. Name sorting compares
	 * titles and date sorting compares subtitles as strings, so dates sort in text order.
	 */
	public void onClickSortByAZ(View v) {
		try{
			if (nameAscending) {
				nameAscending = false;
				adapter.sort(new Comparator<String>(){
					@Override
					public int compare(String object1, String object2) {
						return compareTitles(object1, object2);
					}
					public int compareTitles(String object1, String object2) {
						// The arguments are swapped here, which gives descending order.
						return RestoreActivity.extractTitle(object2).compareTo(RestoreActivity.extractTitle(object1));
					}
				});
			}else {
				nameAscending = true;
				adapter.sort(new Comparator<String>(){
					@Override
					public int compare(String object1, String object2) {
						return compareTitles(object1, object2);
					}
					public int compareTitles(String object1, String object2) {
						return RestoreActivity.extractTitle(object1).compareTo(RestoreActivity.extractTitle(object2));
					}
				});
			}
			adapter.notifyDataSetChanged();
			// Checks are stored by position, so they are cleared after sorting. Otherwise they
			// would point at different backups.
			listView.clearChoices();
			updateButtons();
		}catch(Exception ex) {}
	}
	
	public void onClickSortByDate(View v) {
		try{
			if (dateAscending) {
				dateAscending = false;
				adapter.sort(new Comparator<String>(){
					@Override
					public int compare(String object1, String object2) {
						return compareDates(object1, object2);
					}
					public int compareDates(String object1, String object2) {
						// The swapped arguments sort subtitles in descending order.
						return RestoreActivity.extractSubtitle(object2).compareTo(RestoreActivity.extractSubtitle(object1));
					}
				});
			}else {
				dateAscending = true;
				adapter.sort(new Comparator<String>(){
					@Override
					public int compare(String object1, String object2) {
						return compareDates(object1, object2);
					}
					public int compareDates(String object1, String object2) {
						return RestoreActivity.extractSubtitle(object1).compareTo(RestoreActivity.extractSubtitle(object2));
					}
				});
			}
			adapter.notifyDataSetChanged();
			listView.clearChoices();
			updateButtons();
		}catch(Exception ex) {}
	}
	
	private void updateButtons() {
		try{
			// The loop counts only checked positions below getCount(), so leftover entries past
			// the end are ignored.
			SparseBooleanArray array = listView.getCheckedItemPositions();
			int count = 0;
			for (int i=0; i< listView.getCount(); i++){
				if (array.get(i)){
					count++;
				}
			}
			
			// With 0 checked the bar is hidden. With 1 checked the bar shows and View is enabled.
			// With 2 or more the bar shows but View is disabled, since only one backup can be
			// opened.
			if (count > 0){
				showButtonBar();
			}else {
				hideButtonBar();
			}
			if (count > 1){
				disableButton();
			}else {
				enableButton();
			}
		}catch(Exception ex) {
			// If counting fails, the bar is shown anyway so the user can still reach the actions.
			showButtonBar();
		}
	}
	
	public void onClickDoDelete(View v) {
		confirmDelete();
	}
	public void onClickView(View v) {
		String backupNums = getSelectedBackups();
		// A null result means nothing was checked or reading the rows failed. Then the activity
		// closes instead of opening an empty view.
		if (backupNums != null) {
			Intent intent = new Intent(DeleteBackupsActivity.this, DeleteViewActivity.class);
			intent.putExtra("chosenbackups", backupNums);
			startActivity(intent);
		} else {
			finish();
		}
	}
	
	/**
	 * Returns the comma-separated backup numbers of the checked rows, or null when none are checked or
	 * anything fails. It also sets selectedCount and resultMessage, so it must run before
	 * showResultDialog.
	 */
	private String getSelectedBackups(){
		String backupNums = "";
		try{
			SparseBooleanArray array = listView.getCheckedItemPositions();
			selectedCount = 0;
			Map<String,String> ids = backupList.getBackupNums();
			for (int i=0; i< listView.getCount(); i++){
				if (array.get(i)){
					// Builds a fresh row view to read its displayed text. The adapter is sorted
					// together with the list, so positions match. HTML is stripped to get the key
					// used in getBackupNums.
					View v = adapter.getView(i, null, null);
					String data = ((CheckedTextView)v.findViewById(R.id.checked2)).getText().toString();
					// Each number is added with a leading comma. For example, rows mapped to 3 and
					// 7 give ",3,7", and removing the first character gives "3,7".
					backupNums =  backupNums + "," + ids.get(AppUtils.stripHtml(data));
					selectedCount++;
				}
			}
			if (!backupNums.contentEquals("")){
				backupNums = backupNums.substring(1, backupNums.length());
			} else {
				backupNums = null;
			}
			if (selectedCount > 1) {
				// A count of 2 uses the plural text with the count filled in. A count of 1 uses
				// the singular text.
				resultMessage = getString(R.string.selected_backups_deleted, selectedCount);
			}else {
				resultMessage = getString(R.string.selected_backup_deleted);
			}
		}catch(Exception ex){
			return null;
		}
		return backupNums;
	}
	
	private void showResultDialog() {
		resultDialog = new AlertDialog.Builder(this);
		resultDialog.setIcon(R.drawable.ic_launcher);
		resultDialog.setTitle(R.string.app_name);
		resultDialog.setMessage(resultMessage)
				.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
             	   public void onClick(DialogInterface dialog, int id) {
             		 DeleteBackupsActivity.this.finish();
             	   }
		       });
		
		resultDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean isKeyHandled = false;
		        // Acts only on the release of an uncancelled Back press, so one press closes the
		        // dialog and the activity once.
		        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && !event.isCanceled()) {
		            dialog.cancel();
		            DeleteBackupsActivity.this.finish();
		            isKeyHandled = true;
		        }
		        return isKeyHandled;
		    }
		});
		
		resultDialog.show();
		 
		// Vibrates for 100 ms when the vibration preference is on, which is the default.
		if (AppUtils.getBooleanPref(this, "vibration_key", true)){
		    AppUtils.vibrate(100, this);
		}
	}
	
	private void confirmDelete() {
		deleteDialog = new AlertDialog.Builder(DeleteBackupsActivity.this);
		deleteDialog.setTitle(R.string.app_name);
		deleteDialog.setIcon(R.drawable.ic_launcher);
		deleteDialog.setMessage(R.string.ask_delete_backups);
		deleteDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				String backupNums = getSelectedBackups();
	            // The result dialog appears only when something was selected and deleteBackups
	            // returns true. Otherwise the prompt just closes.
	            if (backupNums != null && backupManager.deleteBackups(backupNums)) {
	            	showResultDialog();
	            }
	            dialog.dismiss();
			}
		});
		deleteDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
                 dialog.dismiss();
				}
			});
        deleteDialog.show();
	}
	
	@Override
	protected void onDestroy() {
		try{
			// Dismisses a progress dialog that is still open, for example after the
			// locked-database branch, before the activity is destroyed.
			if(progressDialog != null){
				progressDialog.dismiss();
			}
		} catch(Exception ex){
		
		}
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Analytics start and stop reports depend on the "analytics" preference, which is on by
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
