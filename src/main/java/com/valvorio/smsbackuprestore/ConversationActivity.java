/*
 * Shows one conversation from a chosen backup and offers actions on a tapped message. onCreate
 * reads the "chosenconv" and "chosenbackup" extras and starts LoadConversationTask. That task
 * creates the SmsLoader on the UI thread, loads the message rows in the background, and then fills
 * the list with HTML-rendered rows. Tapping a row strips the HTML and passes the text to
 * showMessageOptions, which uses the same SmsLoader's address to build a BackupMenu. An ad is
 * shown when the "ads" preference is on.
 */
package com.valvorio.smsbackuprestore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.analytics.GoogleAnalytics;

@SuppressLint("NewApi")
public class ConversationActivity extends Activity {
	
	private ListView listView;
	private ArrayAdapter<String> adapter;
	private SmsLoader conversationReader;
	private ProgressDialog progressDialog;
	private String[] messages;
	private String chosenConversation;
	private String chosenBackup;
	private BackupMenu messageDialog;
	private LayoutInflater inflater;
	
	/**
	 * Counts exceptions caught in showMessageOptions, up to five.
	 */
	private int failures;
	
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.conversationlist);
        
	    //Connect Google Analytics
        try{
        	// Asking for the tracker here creates and caches the app tracker early. Any failure is
        	// ignored, so analytics never blocks the screen.
        	AppBackupRestore application = (AppBackupRestore) getApplication();
	        application.getTracker(AppBackupRestore.TrackerType.APP_TRACKER); 
        } catch(Exception ex) {       	
        }
        
        Bundle extras = getIntent().getExtras(); 
        if(extras !=null) {
        	chosenConversation = extras.getString("chosenconv");
        	chosenBackup = extras.getString("chosenbackup");
        } else {
        	finish();
        }
        // The task gets the conversation first and the backup second. doInBackground relies on
        // this order.
        new LoadConversationTask().execute(chosenConversation, chosenBackup);
        			
		try {
			if (AppUtils.getBooleanPref(this, "ads", true)){
				final NativeExpressAdView adView = (NativeExpressAdView)findViewById(R.id.adView);
				// The ad view is made visible before loading. It is hidden again only when loading
				// fails, so a failed request leaves no empty slot.
				adView.setVisibility(View.VISIBLE);
				adView.setAdListener(new AdListener() {
					@Override
		    		public void onAdLoaded() {
					}
					
					public void onAdFailedToLoad(int errorCode) {
						try{
							adView.setVisibility(View.GONE);
		        		} catch(Exception ex) {
		        		
		        		}
					}
				});
				adView.loadAd(AppUtils.buildAdRequest());
			}
		} catch(Exception ex) {
		
		}
    }
	
	private class LoadConversationTask extends AsyncTask<String, Void, Void> {
		
		protected void onPreExecute() {
			TextView text = (TextView)findViewById(R.id.titlebartext3);
    		text.setText(getString(R.string.ViewConversation));
    		// conversationReader is created here on the UI thread before doInBackground runs.
    		// showConversation and showMessageOptions later read its display name and address.
    		conversationReader = new SmsLoader(ConversationActivity.this);
    		listView = (ListView)findViewById(R.id.conversationlistview);
    		try {
				listView.setVisibility(View.GONE);
			} catch(Exception ex) {
			
			}
    		// The indeterminate progress dialog stays up until showConversation dismisses it.
    		progressDialog = ProgressDialog.show(ConversationActivity.this, getString(R.string.loading_conversation), getString(R.string.please_wait), true);
		}

		protected Void doInBackground(String... params) {
	        try{
	        	// params[0] is the conversation's thread ids and params[1] the backup, in the order
	        	// passed to execute.
	        	messages = conversationReader.loadMessages(params[0], params[1]);
	        } catch(Exception ex) {
	        	// A load failure becomes a one-element array holding the "DBLocked" marker.
	        	// showConversation checks for it and closes the activity.
	        	messages = new String[]{"DBLocked"};
	        }
	        return null;
	    }
		
	    @Override
	    protected void onPostExecute(Void result) {
	    	showConversation(result);
	    }
	    
	    protected void showConversation(Void result) {
	    	try{
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch (Exception ex) {
				
			}
	    	// Only the first element is checked, so an actual message whose row is exactly
	    	// "DBLocked" would also close the screen.
	    	if (messages[0].contentEquals("DBLocked")) {
	    		finish();
	    	}else {
	    		try{
	    			inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
	    			adapter = new ArrayAdapter<String>(
	    					ConversationActivity.this, R.layout.conversationtextview, messages) {
	    						@Override
	    						public View getView(int position, View convertView, ViewGroup parent) {
	    							if (convertView == null){
	    								// Reuses a recycled row when the list offers one and
	    								// inflates a new one only when convertView is null.
	    								convertView = inflater.inflate(R.layout.conversationtextview, null);
	    							}
	    							TextView t = (TextView)convertView.findViewById(R.id.conversationtext);
	    							// Each message row is stored as HTML, so it is rendered with
	    							// Html.fromHtml instead of shown as raw markup.
	    							t.setText(Html.fromHtml(getItem(position)));
	    							return convertView;
	    						}
	    					};
	    			TextView text = (TextView)findViewById(R.id.titlebartext3);
	        		if (text != null){
	        			// After loading, the title changes from the generic view-conversation text
	        			// to the contact's display name.
	        			text.setText(conversationReader.getDisplayName());
	        		}
	    					
	                listView.setAdapter(adapter);
	    			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        				// The HTML is converted back to plain text so that showMessageOptions
	        				// can split it on the colon and the sent or received labels.
	        				String chosen = Html.fromHtml(listView.getItemAtPosition(position).toString()).toString();
	        				showMessageOptions(chosen);
	        			}
	        		});
	    		}catch(Exception ex) {
	    			// If building the adapter or list fails, the activity closes instead of
	    			// showing a half-built list.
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
	
	private void showMessageOptions(String message) {
		try{
			// Limit 2 splits only on the first colon, so colons inside the message stay in
			// parts[1]. The sender part is then replaced by the conversation address; null means
			// a draft.
			String[] parts = message.split(":", 2);
			parts[0] = conversationReader.getAddress();
			
			if (parts[0] == null){
				parts[0] = getString(R.string.draft_message);
			}
			String[] smsText;
			// The text part is split on the received label if it contains one, otherwise on the
			// sent label. Either way smsText[0] is the message body before the label. For example,
			// with a label "Sent", " Hi Sent: now" gives "Hi".
			if(parts[1].contains(getString(R.string.received) + ":")) {
				smsText = parts[1].split(getString(R.string.received) + ":", 2);
			}
			else {
				smsText = parts[1].split(getString(R.string.sent) + ":", 2);
			}
			// Drafts and addresses containing '@' get only forward and copy. Other addresses also
			// get call and send-new-message entries, because those need a number.
			if(parts[0].contentEquals(getString(R.string.draft_message)) || parts[0].indexOf('@') != -1){
				messageDialog = new BackupMenu(ConversationActivity.this);
				String[] options = new String[] {
						getString(R.string.forward),
						getString(R.string.copy_mess_text)
				};
				messageDialog.showSmsActions(options, parts[0], smsText[0].trim());
			}else {
				messageDialog = new BackupMenu(ConversationActivity.this);
				String[] options = new String[] {
						getString(R.string.forward),
						getString(R.string.copy_mess_text),
						getString(R.string.call) + " " + parts[0],
						getString(R.string.send_new_message)
				};
				messageDialog.showSmsActions(options, parts[0], smsText[0].trim());
			}
		} catch(Exception ex) {
			// An exception here is swallowed, so a badly formatted row simply shows no menu.
			if(failures < 5){
				failures++;
				return;
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Activity start and stop are reported to Analytics only while the "analytics" preference
		// is on, which is the default.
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
