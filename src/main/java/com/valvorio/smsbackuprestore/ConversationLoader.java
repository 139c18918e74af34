/*
 * Reads saved backups from SmsBackupDatabase and formats each row as an HTML list item, and looks
 * up, renames and deletes backups by backup number. Each method opens its own database connection
 * and closes it before returning, replacing the shared db field. loadConversations pairs its items
 * with a map from markup-free item text to backup number, so a chosen item gives the number the
 * other methods take.
 */
package com.valvorio.smsbackuprestore;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;

import java.util.HashMap;
import java.util.Map;

public class ConversationLoader {
	Context context;
	private int retryCount;
	private AppUtils settings;
	private SmsBackupDatabase db;
	private Cursor c;
	private String dateFormat;
	/**
	 * Kept for the loader's life and added to by each successful load, so earlier entries remain;
	 * items with the same plain text keep the later backup number.
	 */
	private Map<String,String> backupNums;
	
	ConversationLoader(Activity activity){
		context = activity; 
		settings =	new AppUtils(activity);
		dateFormat = settings.getListDateFormat();
		backupNums = new HashMap<String,String>();
	}
	
	/**
	 * On failure the single item is a marker: "DBLocked" when the database won't open, "EmptY" for
	 * no rows or any exception. The backup-number map is set only on success.
	 */
	protected ConversationList loadConversations(){		
		String[] items = new String[0];
		ConversationList cl = new ConversationList();
		Cursor c = null;
		try {			
			db = new SmsBackupDatabase(context);
			if(db.openDatabase() == null){			
				items = new String[] {"DBLocked"};
				cl.setItems(items);				
				return cl;
			}
			c = db.getBackupList();				
			int count = c.getCount();			
			if (count == 0) {
				items = new String[] {"EmptY"};				
				cl.setItems(items);
			} else {			
				items = new String[count];					
				int i = 0;
				// The row is read before the first moveToNext, so this relies on getBackupList
				// returning a cursor already on its first row. Column 1 is parsed as epoch
				// milliseconds; a non-numeric value throws and the whole load falls to the EmptY
				// marker.
				do {	
					String title="";
					// Column 4 becomes a bold title line only when it is neither null nor empty.
					if(c.getString(4)!=null && !c.getString(4).contentEquals("")){
						title ="<font color='#F0F0F0'><b>" + c.getString(4) + "</b></font><br>";
					}
					items[i] = 
							title +
							"<b>" + DateFormat.format(dateFormat,
									Long.valueOf(c.getString(1)).longValue()) +
							"</b>"+
							"<br><small><font color='#3596B9'><b>"+ context.getString(R.string.conversations) +": " + 	c.getString(3) +
							" &nbsp&nbsp&nbsp " + context.getString(R.string.total_sms) +": " + 
							c.getString(2) +
							"</b></font></small>" ;
					// key is the item text without markup, value is the backup number
					backupNums.put(AppUtils.stripHtml(items[i++]), c.getString(0));	
				} while (c.moveToNext());
				cl.setItems(items);
				cl.setBackupNums(backupNums);
			}
		} catch (Exception e) {
			items = new String[] {"EmptY"};
			cl.setItems(items);
		} finally{
			try{
				if (c != null) c.close();
				if (db != null) {
					 db.closeDatabase();
				}												
			}catch(Exception ex3){}
		}				
		return cl;
	}
	
	/**
	 * Returns column 0 of the cursor from getBackupName, or an empty string when there is no row
	 * or the value is null; an exception leaves the name as set so far and raises retryCount,
	 * which stops at 4.
	 */
	protected String getBackupName(String backupNum){
		String name = "";
		try {
			db = new SmsBackupDatabase(context); 
			if(db.openDatabase() == null){				
				name = "DBLocked";			
			}
			c = db.getBackupName(backupNum);
			if(c.getCount() != 0)
				name = c.getString(0);				
			if(name == null) name = "";
		} catch (Exception e) {
			if(retryCount < 4) retryCount++;
		} finally{
			try{
				if (c != null) c.close();
				if (db != null) {					
					 db.closeDatabase();
				}												
			}catch(Exception ex3){}
		}	
				
		return name;
	}

	public class ConversationList{
		String[] items;
		Map<String,String> backupNums;
		public void setItems(String[] items) {
			this.items = items;
		}
		public void setBackupNums(Map<String, String> backupNums) {
			this.backupNums = backupNums;
		}
		public String[] getItems() {
			return items;
		}
		public Map<String, String> getBackupNums() {
			return backupNums;
		}
		
	}

	protected void renameBackup(String newName,String backupNum){
		try{
			db = new SmsBackupDatabase(context);
			ContentValues contentvalues = new ContentValues();
			contentvalues.put("backupname", newName);
			if(db.openDatabase() != null){
				db.updateBackupNum(contentvalues, backupNum);
			}
		}catch(Exception ex2){}
		finally{			
			if (db != null) db.closeDatabase();
		}
	}
	
	/**
	 * Returns true only when the database opened and deleteBackup returned without throwing.
	 */
	protected boolean deleteBackups(String backupNums){
		boolean ret = false;		
		try {			
			db = new SmsBackupDatabase(context);
			if(db.openDatabase() != null){
				db.deleteBackup(backupNums);
				ret = true;
			}
		} catch (Exception ex2) {} 
		finally {
			try {
				if (db != null) db.closeDatabase();
				
			} catch (Exception ex3) {}
		}
		return ret;
	}

}
