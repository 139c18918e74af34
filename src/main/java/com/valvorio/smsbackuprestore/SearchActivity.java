/*
 * Lets the user search backed-up messages by contact name or address and by message text, across
 * all backups or only those ticked in a list. onCreate starts LoadBackupsTask to fetch backup
 * names in the background and loads contacts for name suggestions; the task then fills the
 * multi-choice list. runSearch turns the checkbox options into an SQL condition, joins the backup
 * filter from buildSearchClause when needed, and passes the result as the searchtext extra to
 * SearchResultActivity. backupResult, backupNames and backupAdapter are set by the task and read
 * later by buildSearchClause.
 */
package com.valvorio.smsbackuprestore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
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
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.Map;

public class SearchActivity extends Activity {

	private ProgressDialog progressDialog;  	
  	private AlertDialog.Builder alertBuilder;
  	private LayoutInflater inflater;
  	private ArrayAdapter<String> backupAdapter;
  	private AutoCompleteTextView searchField;
  	private CheckBox showAllBackupsBox;
  	private ConversationLoader backupRepo;
  	/**
  	 * Filled by LoadBackupsTask; buildSearchClause maps list labels back to backup numbers through
  	 * it, so it stays null until loading ends.
  	 */
  	private ConversationLoader.ConversationList backupResult;
  	private ContactRepository contactRepo;
  	private ContactRepository.ContactListing contactListing;
  	private String [] backupNames;
  	private ListView backupListView; 
	private InterstitialAd interstitialAd; 
	
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchview);
		//Initialize Google analytics
        try
        {
    	((AppBackupRestore)this.getApplication()).getTracker(AppBackupRestore.TrackerType.APP_TRACKER);
		if(AppUtils.getBooleanPref(this, "ads", true))
		{
			// Ads are prepared only while SmsConstants.interstitialCount is under 3. onBackPressed increments it
			// each time an ad is shown.
			if(SmsConstants.interstitialCount < 3 && (interstitialAd == null || !interstitialAd.isLoaded()))
			{
		        interstitialAd = new InterstitialAd(this);
		        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		        interstitialAd.loadAd(AppUtils.buildAdRequest());
			}
		}	

        }
        catch(Exception e){}
        
		contactRepo = new ContactRepository(this);
    	backupRepo = new ConversationLoader(this);

		//Load and show backups
        new LoadBackupsTask().execute();
        //Load addresses from contact names
    	contactListing = contactRepo.loadConversations();     	
     }   
	

	
	/**
	 * Returns an AND clause for the ticked backups, the marker noselection when none is ticked, or
	 * the text built so far if anything throws. Example: ticked rows whose labels map to 5 and 7
	 * build ",5,7" and then " AND sms.backup_num in (5,7)".
	 */
	private String buildSearchClause()
	{
		String backupClause = "";
		
		try
		{						
			//Build search clause
			SparseBooleanArray checkedItems = this.backupListView.getCheckedItemPositions();			
			Map<String,String> idMap = backupResult.getBackupNums();
			
            for (int i = 0; i < this.backupListView.getCount(); i++) 
            {
                if (checkedItems.get(i))
                {
                	// With a null convertView the adapter inflates a fresh row, so the label is
                	// read from the adapter's own rendering, stripped of HTML, and used as the key
                	// into the backup-number map.
                	View view =  this.backupAdapter.getView(i, null, null);
    	            CheckedTextView check = (CheckedTextView) view.findViewById(R.id.checked2);
    	            backupClause = backupClause + "," + idMap.get(AppUtils.stripHtml(check.getText().toString()));
                }                       
            }
            // Every entry adds a leading comma, so a length above 1 means at least one backup;
            // substring(1) drops the first comma.
            if(backupClause.length() > 1)
            {
            	backupClause = " AND sms.backup_num in (" + backupClause.substring(1, backupClause.length()) + ")";
            }
            else
            {
            	//No backup selected
            	backupClause = "noselection";	
            }
		}
		catch(Exception ex){}
		
		
		return backupClause;
	}
      
  	private void showMessage(String msg)
  	{
        alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle(R.string.app_name);
        alertBuilder.setIcon(R.drawable.ic_launcher);
		alertBuilder.setMessage(msg);
		alertBuilder.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();				
			}
				});  	    
		alertBuilder.show();
  	}       
	

   public void showHideBackupList(View v)
   {
   	try
   	{
   		// Ticking search all backups hides the list, since runSearch then adds no backup filter;
   		// the suggestion adapter is reset to match the new box state.
   		showAllBackupsBox = (CheckBox) this.findViewById(R.id.searchAllBackups);    
   		if(showAllBackupsBox.isChecked())
   		{
       		this.backupListView.setVisibility(View.GONE);   			
   		}
   		else
   		{
   			this.backupListView.setVisibility(View.VISIBLE);  
   		}
   		
   		//set auto search
   		setAutoListSearch(null);
   	}
   	catch(Exception ex){}   		   	
   }   
   
   public void doSearch(View v)
   {
   	try
   	{
   		AutoCompleteTextView textField = (AutoCompleteTextView) findViewById(R.id.txtutosearch);
   		String searchfor = textField.getText().toString();
   		
   		//Remove single and double qoutes from string if found
   		if(searchfor.indexOf('\'') >= 0 || searchfor.indexOf('"') >= 0)
   		{   		
        	// The character class also holds a comma, so commas go too: don't, "x" becomes dont x.
        	searchfor = searchfor.replaceAll("[',\"]", "");        	
   		}  		
   		
   		// Text that is empty after trimming only shows a prompt; otherwise the untrimmed text is
   		// searched.
   		if(searchfor.trim().contentEquals(""))
   		{
   			showMessage(getString(R.string.search_enter_text));   			   			
   		}
   		else
   		{
   			//Run search
   			runSearch(searchfor);
   		}

   	}
   	catch(Exception ex){}   		   	
   }
   
   /**
    * onPreExecute hides the list and shows a modal progress dialog, doInBackground loads the
    * backup names off the UI thread, and onPostExecute checks the first name for the markers EmptY
    * and DBLocked before building the list.
    */
   class LoadBackupsTask extends AsyncTask<Void, Void, Void>
   {
   		@Override
   		protected void onPreExecute() 
   		{
   			try
   			{
	   			backupListView = (ListView) findViewById(R.id.searchlistview);
	   			backupListView.setVisibility(View.GONE);   			
   			}
   			catch(Exception ex){}               
        	progressDialog = ProgressDialog.show(SearchActivity.this,getString(R.string.loading),getString(R.string.please_wait), true);
   		}   		

   		@Override
   		protected Void doInBackground(Void... params) 
   		{
   			
   			try
   			{
   				backupResult = backupRepo.loadConversations();
   	        	backupNames = backupResult.getItems();
   			}
   			catch(Exception ex){
   				// Shown as no backups, as the loader does for its own failures.
   				backupNames = new String[] {"EmptY"};
   			}

        	
        	return null;
   		}

   		@Override
   		protected void onPostExecute(Void result) 
   		{      		
       	//if there are no backups, Show no backups aviable
    	if(backupNames[0].contentEquals("EmptY"))
    	{
    	 	try
    	 	{
    	 		if(progressDialog != null){progressDialog.dismiss();}
    	 	}
    	 	catch(Exception ex){}    	   	 	
    	 	
    	    AppUtils.showDialogWithButtons(SearchActivity.this, getString(R.string.no_backups_aviable) + ".\n"
    	    		+  getString(R.string.tap_to_create_backup) + "!",getString(R.string.app_name),1,R.string.ok,0,true);

    	}
    	else if(backupNames[0].contentEquals("DBLocked")) 	//DB is busy
    	{
    		// This path leaves the progress dialog open; onDestroy dismisses it as the screen
    		// closes.
    		finish();
     	}
    	else
    	{		
    	 	
    	 	try
    	 	{
    	 		if(progressDialog != null){progressDialog.dismiss();}
    	 	}
    	 	catch(Exception ex){}
    	 		    		    	 	
    	 	try
    	 	{
    	     	//Allow selecting several backups
    	    	backupListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            	//Set adapter for the backup list
    	    	inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    	    	
    	    	// Items may carry HTML markup, rendered through Html.fromHtml; rows are reused
    	    	// through convertView when one is given.
    	    	backupAdapter = new ArrayAdapter<String>(SearchActivity.this,R.layout.listonebackup,backupNames)
    	    	{
    	 			@Override
    	    		public View getView(int position, View convertView, ViewGroup parent) 
    	    			{

    	    		        View row = convertView;
    	    		        if(row == null)
    	    		        {
    	    		            row = inflater.inflate(R.layout.listonebackup, null);
    	    		        }

    	    		        String backup = getItem(position);
    	    		        CheckedTextView check = (CheckedTextView) row.findViewById(R.id.checked2);
    	    		        check.setText(Html.fromHtml(backup));    	    		      
    	    		        return row;
    	    			}        		        	   
    	    		
    	 		};
    	 		
             	backupListView.setCacheColorHint(Color.TRANSPARENT);
    	    	backupListView.setAdapter(backupAdapter);    	    	
    	    	backupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
      			{

      				@Override
      				public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
      				{  
      					// Each tap re-applies the suggestion adapter; the ticked set itself is
      					// read later by buildSearchClause.
      					setAutoListSearch(null);
      					
      				}      			  
      				
      			});

    	    	setAutoListSearch(null);
    	    	
    	   		// The list stays hidden after loading; showHideBackupList shows it once search all
    	   		// backups is unticked.
    	   		backupListView.setVisibility(View.GONE);  
    	 	}
    	 	catch(Exception ex){}

	}
    	
    	
   		}
   	
   }

   /**
    * Contact-name suggestions appear only when both the contact-name box and the all-backups box
    * are ticked; otherwise the adapter holds a single empty string, which clears them. Either way,
    * suggestions start after two typed characters.
    */
   public void setAutoListSearch(View v)
   {
   	try
   	{
   		searchField = (AutoCompleteTextView) findViewById(R.id.txtutosearch);
       	CheckBox searchMode = (CheckBox) findViewById(R.id.searchContactName);
       	CheckBox showAllBox = (CheckBox) findViewById(R.id.searchAllBackups);
       	
       	if(searchMode.isChecked() && showAllBox.isChecked())
       	{
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line, contactListing.getNames());
            //Set adapater
            searchField.setThreshold(2);
            searchField.setAdapter(adapter);   
       	}
       	else
       	{
       		//Clear
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line, new String[] {""});
            //Set adapater
            searchField.setThreshold(2);
            searchField.setAdapter(adapter);   
       	}

	}
   	catch(Exception ex){}
   	
   }

   /**
    * Builds the condition in steps: contact part, message part, then the backup filter, and wraps
    * the result in parentheses. Example: text abc with both content boxes ticked, no contact named
    * abc, and backups 5 and 7 ticked gives ((sms.address = 'abc' OR sms.body LIKE '%abc%') AND
    * sms.backup_num in (5,7)).
    */
   private void runSearch(String text)
   {	   
	   
	   try
	   {   	       		
		   	String searchPortion = "";	   	
	       CheckBox searchMode = (CheckBox) findViewById(R.id.searchContactName);
	       boolean searchContact = searchMode.isChecked();
	       searchMode = (CheckBox) findViewById(R.id.searchMessages);
	       boolean searchMessages = searchMode.isChecked();
	       searchMode = (CheckBox) findViewById(R.id.searchAllBackups);
           boolean searchAllBackups = searchMode.isChecked(); 
           
           if(searchContact)
           {
        	   int index = 0;
        	   // Names and addresses are parallel arrays, so the index of the exact name match
        	   // picks its address.
        	   for(String cName:contactListing.getNames())
        	   {
        		   if(cName.contentEquals(text))
        		   {
        			   // sqlEscapeString wraps the value in single quotes and doubles any quote
        			   // inside it.
        			   searchPortion = "sms.address = " + DatabaseUtils.sqlEscapeString(contactListing.getAddresses()[index]);
        			   break;
        		   }
        		   index++;
        	   }

        	   // With no exact name match, the typed text itself is used as the address.
        	   if(searchPortion.contentEquals(""))
        	   {
        		   searchPortion = "sms.address = " + DatabaseUtils.sqlEscapeString(text);
        	   }
           }
           
           if(searchMessages)
           {
        	   if(searchContact)
        	   {
        		   searchPortion = searchPortion + " OR sms.body LIKE " + DatabaseUtils.sqlEscapeString("%" + text + "%"); 
        	   }
        	   else
        	   {
        		   searchPortion = "sms.body LIKE " + DatabaseUtils.sqlEscapeString("%" + text + "%");
        	   }
           }           

           //Only selected backups
           if(!searchAllBackups)
           {
	           //Get search clause
	           String backupClause = this.buildSearchClause();
	           // The noselection marker means no backup is ticked, and that is reported before the
	           // content options are checked.
	           if(!backupClause.contentEquals("noselection"))
	           {   
	           	if(searchContact || searchMessages)
	           	{
	           		searchPortion = "(" + searchPortion +")" + backupClause;
	           	}
	           	else
	           	{
	           	   searchPortion = "";	
	           	   //No parameter selected
	           	   showMessage(getString(R.string.search_include_cmess));
	           	}
	           }
	           else
	           {
	           	   searchPortion = "";	           		
	           	   //No backup selected
	           	   showMessage(getString(R.string.search_include_oneb));
	           }
           }
           else
           {
	        	// When searching all backups no backup clause is added; only the content options
	        	// are checked.
	        	if(!searchContact && !searchMessages)
	        	{
	        		searchPortion = "";
	        		showMessage(getString(R.string.search_include_cmess));
	        	}
           }
	   
	       //Run search  
	       if(!searchPortion.contentEquals(""))
	       {
		   		Intent intent = new Intent(SearchActivity.this, SearchResultActivity.class);			
		   		searchPortion = "(" + searchPortion + ")";
		   		intent.putExtra("searchtext", searchPortion);
		   		startActivity(intent);	       	   
	       }
	   }
	   catch(Exception ex){}
   }
   
   @Override
	public void onBackPressed() {
		// super.onBackPressed runs first and finishes the screen; an ad that has loaded is then
		// shown and counted towards the limit of three.
		super.onBackPressed();
		try 
		{			
			//Show Interstitial add	
			if(AppUtils.getBooleanPref(this, "ads", true))
			{
				if(SmsConstants.interstitialCount < 3)
				{
					if(interstitialAd != null && interstitialAd.isLoaded())
					{
				        interstitialAd.show(); 
				        SmsConstants.interstitialCount++;
					}
				}	
			}	        
		} 		
	       
		catch (Exception e) {}		
	}
   
	@Override
	protected void onDestroy() {
		
		// Dismissing the dialog before super.onDestroy keeps it from outliving the activity, as
		// when DBLocked finishes the screen while loading.
		try {if(progressDialog != null) {progressDialog.dismiss();}} catch (Exception e) {}
		super.onDestroy();
	}

	@Override
	  public void onStart() {
	    super.onStart();
	    // Analytics start and stop reports are sent only while the analytics preference, true by
	    // default, is on.
	    if(AppUtils.getBooleanPref(this, "analytics", true))
	    {
	    	GoogleAnalytics.getInstance(this).reportActivityStart(this);
	    }
	  }

		@Override
		public void onStop() {
		    super.onStop();
		    if(AppUtils.getBooleanPref(this, "analytics", true))
		    {
		    	GoogleAnalytics.getInstance(this).reportActivityStop(this);
		    }
		  }
	
}
