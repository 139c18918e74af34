/*
 * Runs an interactive SMS backup from an Activity into SmsBackupDatabase. startBackup launches
 * CountTask, which counts messages and conversations off the UI thread. With zero messages it
 * shows a completion dialog; otherwise it reads the stored backup count and opens the name dialog.
 * Confirming a name launches BackupTask, which copies every SMS row under a new backup number
 * inside one transaction, writes a summary row and reports progress. Its result dialog leads
 * either to a reminder dialog or straight to the interstitial ad. The fields smsCount,
 * conversationCount, backupNum, backupName and backupFailed are written by one step and read by
 * later ones, so count, name and copy must run in that order.
 */
package com.valvorio.smsbackuprestore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.ads.InterstitialAd;

@SuppressLint("StringFormatMatches")
public class BackupController {

	private Context context;
	private SmsBackupDatabase database;
	private String backupName = "";
	private ProgressDialog progressDialog;
	/**
	 * Provider column names actually copied, after the filtering in copyMessages.
	 */
	private String[] columnNames;
	private int smsCount,conversationCount,backupNum;
	private AppUtils settings;
	/**
	 * Set to true by copyMessages on any insert failure or exception. It decides whether the
	 * transaction is committed, which path follows the result dialog and whether syncSmsColumns
	 * runs.
	 */
	boolean backupFailed;
	private Activity activity; 
    /**
     * Kept across startBackup and showInterstitial so an ad loaded at the start can be shown after
     * the backup.
     */
    private InterstitialAd interstitialAd;
	
	BackupController (Activity act){
		context = act;
		activity = act;
	}
	
	protected void startBackup (){
		settings = new AppUtils(activity);
		// Counting runs before the name dialog because smsCount becomes the progress maximum in
		// BackupTask; the copy loop then counts the rows it reads again.
		new CountTask().execute();
		//show interstitial ad
        try {
            // An ad is prepared only while ads are enabled, SmsConstants.interstitialCount is below 3 and
            // no loaded ad is held. showInterstitial increments interstitialCount per shown ad, so this
            // stops once it reaches 3.
            if (AppUtils.getBooleanPref(activity,"ads",true) && (SmsConstants.interstitialCount<3)&&(interstitialAd==null || (interstitialAd!=null && interstitialAd.isLoaded()==false)))
            {
                interstitialAd = new InterstitialAd(activity);
                interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                interstitialAd.loadAd(AppUtils.buildAdRequest());
            }
        }catch (Exception e1) {}
	}
	
	
	/**
	 * backupCount is the stored backup count and only fills the default name through backup_prefix.
	 */
	protected void showBackupNameDialog (int backupCount){

	    AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setIcon(R.drawable.ic_launcher);
	    builder.setTitle(R.string.app_name);
	    builder.setMessage(R.string.enter_bname);
	    final EditText nameInput = new EditText(context);
	    // The default name is the backup_prefix string formatted with the stored backup count.
	    nameInput.setText(context.getString(R.string.backup_prefix, backupCount));
	    builder.setView(nameInput);
	    builder.setPositiveButton(R.string.ok,
	            new DialogInterface.OnClickListener() {
	    	
	                public void onClick(DialogInterface dialog,
	                        int whichButton) {
	                	backupName = nameInput.getText().toString();
	                        
	                        //hidden function for no ads
	                        if (backupName.contentEquals("disableads")){
	                            AppUtils.setBooleanPref(activity,"ads",false);
	                            AppUtils.showToastCompat(activity,"Ads are disabled. Restart the app.", Gravity.CENTER, 40, Toast.LENGTH_LONG);
	                            
	                        }
	                        else {
	                             new BackupTask().execute();

	                        }
	                        
                            } });

	    builder.setNegativeButton(R.string.cancel,

	            new DialogInterface.OnClickListener() {

	                public void onClick(DialogInterface dialog,

	                        int whichButton) {

	                            dialog.dismiss();
	            }

	                });

	        builder.show();
	}
	

	
	protected class BackupTask extends AsyncTask<Void,Integer,Void> {

		/**
		 * Number of rows copied so far; it also drives the copy loop and the progress value.
		 */
		int processedCount;

    	   @Override 
    	    protected void onPreExecute() {

    		   progressDialog = new ProgressDialog(context);
    	        progressDialog.setCancelable(false);
    	       progressDialog.setMessage(context.getString(R.string.backup_processing) + "\n" + context.getString(R.string.please_wait));
    	        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    	        progressDialog.setProgress(0);
    	        // The maximum is the count from CountTask. The copy loop stops at the rows of its
    	        // own query, which takes in messages that arrived in between.
    	        progressDialog.setMax(smsCount);
    	        progressDialog.show();
    	        processedCount=0;

    	    }
        @Override
    	protected Void doInBackground(Void... unused) {
            try{
    		database = new SmsBackupDatabase(context);
    		database.openDatabase();
    		// Each run gets the next number after the highest stored one; with a highest of 4,
    		// this backup is number 5.
    		backupNum = database.getMaxBackupNum();
    		backupNum++;
    		// copyMessages runs inside one transaction, which is kept only when the copy did not
    		// fail. endTransaction and closeDatabase run in the finally block even if it throws.
    		database.beginTransaction();
    		try{
    		copyMessages ();
    		if (!backupFailed) database.setTransactionSuccessful();
    		} catch (SQLException e) {} finally
    		{
    		database.endTransaction();
    		database.closeDatabase();
    		}
        }catch (Exception e){ smsCount = 0; conversationCount=0;}
    		return(null);
    	}

    	@Override
    	   protected void onProgressUpdate(Integer... updateCount) {

    	       progressDialog.setProgress(updateCount[0]);

    	    }
        @Override
    	   protected void onPostExecute(Void unused) {

               try {
                   if (progressDialog!=null)progressDialog.dismiss();
               }catch (Exception e){}

    	   	   AlertDialog.Builder builder = new AlertDialog.Builder(context);
               builder.setTitle(R.string.backup_completed);
               // smsCount is the row count of the copy query, or 0 after any failure.
               builder.setMessage(context.getString(R.string.successful, smsCount) + "\n");

    	   	   builder.setPositiveButton(R.string.ok,
    	               new DialogInterface.OnClickListener() {
    	       	
    	                   public void onClick(DialogInterface dialog,
    	                           int whichButton) {
                                   dialog.dismiss();
                                   // When the reminder is turned off or the backup failed, the ad
                                   // path runs directly; otherwise the reminder dialog runs, and
                                   // it also ends in showInterstitial.
                                   if(AppUtils.getActivityFlag(activity,"backup_dont_remind") || backupFailed )showInterstitial();
                                   else showRemindDialog();
                                   }
    	               });
               builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

                   @Override
                   public boolean onKey(DialogInterface dialog, int keyCode,
                                        KeyEvent event) {
                       boolean isConsumed = false;
                       // Only a back-key release that was not canceled is handled, and it takes
                       // the same path as the OK button.
                       if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_UP && !event.isCanceled()) {
                           dialog.cancel();
                           if(AppUtils.getActivityFlag(activity,"backup_dont_remind") || backupFailed )showInterstitial();
                           else showRemindDialog();

                           isConsumed = true; //consumed only on back key release
                       } else {
                           isConsumed = false;
                       }
                       return isConsumed;
                   }
               });
    	   	   builder.show();
                settings .updateBackupInfoView();
                if (backupFailed)settings.syncSmsColumns(true);
                if (AppUtils.getBooleanPref(activity,"vibration_key",true))AppUtils.vibrate(100,activity);

    	   }
    	   
    	   /**
    	    * Picks how many rows pass between progress updates. Sizes of 0, negative or below 10
    	    * give 1, which also keeps the modulo in copyMessages from dividing by zero. A size of
    	    * 1000 falls in the 500 to 1499 band and gives 20.
    	    */
    	   private int batchSize (int size){
    			int bsize=1;
    			if (size == 0 || size <= 0) 
    			{
    				bsize = 1;
    			}
    			else if (size<10)
    			{
    				bsize = 1;
    			}
    			else if (10 <= size && size <50)
    			{
    				bsize = 2;
    			}
    			else if (50 <= size && size <100)
    			{
    				bsize = 5;
    			}
    			else if (100 <= size && size <500)
    			{
    				bsize = 10;
    			}
    			else if (500 <= size && size <1500)
    			{
    				bsize = 20;
    			}
    			else if (1500 <= size && size <4500)
    			{
    				bsize = 40;
    			}
    			else if (4500 <= size && size <8500)
    			{
    				bsize = 70;
    			}
    			else if (size >= 8500)
    			{
    				bsize = 100;
    			}
    			return bsize;
    		}
    	   
    	    
    	    // copy all messages
    		private void copyMessages (){
                int bsize;
    			 Cursor c = null;
    			ContentValues insertValues = new ContentValues();

    			// batch size for updating progress bar
    			bsize = batchSize(smsCount);
    			try {
    				
    				// read all messages
    				c = context.getContentResolver().query(SmsConstants.SMS_URI, null, null,
    						null, "date ASC");
    				c.moveToFirst();
    				// From here smsCount is this cursor's row count, and the loop copies exactly
    				// that many rows.
    				smsCount = c.getCount();
    				
    				// get column names
    				columnNames = c.getColumnNames();
    				
    				
    				//append extra column name
    				columnNames = AppUtils.appendToArray(columnNames,"sub_id (code 1)");
    				
    				// remove columns containing '('
    				String[] removeCols = null;
    				// Each name containing '(' is passed to removeFromArray on the previous
    				// result, so earlier removals are kept. The appended name contains '(' and is
    				// caught here too; removeCols stays null only when no name matches.
    				for (String col: columnNames)
    				{
    					if (col.contains("("))removeCols = AppUtils.removeFromArray(removeCols != null ? removeCols : columnNames, col);
    				}
    				if (removeCols !=null )columnNames = removeCols;


    				// copy each message to backup
    				while (processedCount < smsCount) {
    					
    					processedCount++;
    					
    					// copy field contents to each column
    					for (String column : columnNames) {
    						// check for null values
    						if (c.getString(c.getColumnIndex(column)) != null) {
    							
    							insertValues.put(
    									column,
    									c.getString(c.getColumnIndex(column)));
    						} else {
    							insertValues.putNull(column);
    						}
    					}
    					
    					// put backup num
    					insertValues.put("backup_num", backupNum);

    					// insert message into backup database, stop on failure
    					if (database.insertSms(insertValues)==false){
    						// A failed insert zeroes the counts and leaves the loop; since
    						// backupFailed is set, doInBackground does not mark the transaction
    						// successful.
    						smsCount=0;
    						conversationCount=0;
    						backupFailed=true;
    						break;
    					}

    					// Cleared so values from this row cannot leak into the summary row or the
    					// next message.
    					insertValues.clear();
    					
    					
    					// update backup table
    					if (processedCount == smsCount) {
    						insertValues.put("backup_num", backupNum);
    						insertValues.put("date", System.currentTimeMillis());
    						insertValues.put("totalsms", smsCount);
    						insertValues.put("conversations", conversationCount);
    						if (!(backupName.contentEquals(""))) insertValues.put("backupname",backupName);
    						if (database.insertSmsBackupNum(insertValues)==false){
    							smsCount=0;
    							conversationCount=0;
    							backupFailed=true;
    							break;
    						}
    						insertValues.clear();
    						insertValues.put("lastbackup", System.currentTimeMillis());
    						database.updateLastBackup(insertValues);
    						insertValues.clear();
    						// The final count is published regardless of bsize so the bar reaches
    						// its maximum.
    						publishProgress(processedCount);
    						database.incrementBackupInfo (new String[]{"backupcount"},"backupcount");
    					}
    					
    					// update progressbar
    					if (processedCount%bsize==0)publishProgress(processedCount);
    					
    					c.moveToNext();
    				}
    			} catch (Exception e) {
    				// Any exception, such as a failed read of a row, zeroes the counts for the result
    				// dialog and fails the backup.
    				smsCount=0;
    				conversationCount=0;
    				backupFailed=true;
    			}

    			finally {
    				if (c != null) {
    					c.close();
    				}
    				// store last backup time
    				AppUtils.setStringPref(activity,"backup_infos",String.valueOf(System.currentTimeMillis()));
    			}

    		}

    	}
	
	class CountTask extends AsyncTask<Void,Void,Void>{
		
		ProgressDialog loadingDialog ;
		
		 @Override 
	    protected void onPreExecute() {

	        loadingDialog =  ProgressDialog.show(context, "", context.getString(R.string.preparing_pwait) + " " + context.getString(R.string.please_wait), true);

	    }

		@Override
		protected Void doInBackground(Void... params) {

			// count message and conversations
            Cursor smsCursor = null;
            Cursor convCursor = null;
            try {
                // This count becomes the progress maximum and the zero check in onPostExecute; a
                // failed query counts as 0.
                smsCursor = context.getContentResolver().query(SmsConstants.SMS_URI, null, null,
                        null, "_id");
                smsCount = smsCursor.getCount();
            } catch (Exception e) {
                smsCount = 0;
            } finally {
                if (smsCursor != null) smsCursor.close();
            }

            try {
                convCursor = context.getContentResolver().query(SmsConstants.CONVERSATIONS_URI,
                        null, null, null, "_id");
                // The conversation count is stored with the summary row written after the last
                // message.
                conversationCount = convCursor.getCount();
            } catch (Exception e) {
                conversationCount = 0;
            } finally {
                if (convCursor != null) convCursor.close();
            }
			return null;
		}
		
		@Override
	    protected void onPostExecute(Void unused) {
	 
	        if (loadingDialog!=null)loadingDialog.dismiss();
	        // With no messages, or a failed count, a completion dialog reporting 0 is shown and no
	        // backup runs.
	        if (smsCount==0){AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.backup_completed);
            builder.setMessage(context.getString(R.string.successful, smsCount) + "\n");
	    	       	   	   

	    	   builder.setPositiveButton(R.string.ok,
	               new DialogInterface.OnClickListener() {
	       	
	                   public void onClick(DialogInterface dialog,
	                           int whichButton) {

	                dialog.dismiss();

	                }

	                   });
	       	   	   builder.show();}
	        else {try {
				database = new SmsBackupDatabase(context);
				// If the database does not open, nothing further is shown.
				if ((database.openDatabase())==null)return;
				// The stored count only fills the default backup name.
				int backupCount = database.getBackupInfoInt(new String[]{"backupcount"});
				database.closeDatabase();
				showBackupNameDialog(backupCount);
				}catch (Exception e) {}
	        
	        }
	        
	    }
		
	}

    private void showRemindDialog(){

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final CheckBox dontRemind = new CheckBox(activity);
        dontRemind.setText(activity.getString(R.string.dont_remind_me));
        builder.setView(dontRemind);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.internal_backup);

        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        // A checked box sets the activity flag, so later backups skip this dialog
                        // and go straight to the ad.
                        if (dontRemind.isChecked()) AppUtils.setActivityFlag(activity,"backup_dont_remind",true);
                        showInterstitial();
                    }});

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                boolean isConsumed = false;
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_UP && !event.isCanceled()) {
                    dialog.cancel();
                    // Back-key release behaves like OK but never stores the don't-remind flag.
                    showInterstitial();

                    isConsumed = true; //consumed only on back key release
                } else {
                    isConsumed = false;
                }
                return isConsumed;
            }
        });
        builder.show();
    }
    /**
     * Shows the ad only when it is loaded, and counts each show in SmsConstants.interstitialCount, which
     * caps further ads at 3.
     */
    private void showInterstitial (){
        //show interstitial ad
        try{if (AppUtils.getBooleanPref(activity,"ads",true))if ((SmsConstants.interstitialCount<3)){
            if (interstitialAd != null && interstitialAd.isLoaded()==true)
            {
                interstitialAd.show();
                SmsConstants.interstitialCount++;
            }
        }
        }catch (Exception e1){}

    }
    
  
    
}
