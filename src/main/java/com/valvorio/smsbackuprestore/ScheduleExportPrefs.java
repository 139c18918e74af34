/*
 * Settings screen for a scheduled SMS export: format, destination, repeat count and repeat unit,
 * plus an enable switch and a notification checkbox. onCreate loads the preference XML and fills
 * any missing list value with its first or second entry. It also shows each list's chosen entry as
 * that list's title. Every listener funnels into updateSchedule, which reads the enable flag. It
 * then either reschedules the export through AlarmScheduler, using repeat count times unit length,
 * or cancels it. showScheduleMessage turns the interval back into days, hours and minutes for a
 * toast.
 */
package com.valvorio.smsbackuprestore;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Gravity;

import com.google.android.gms.analytics.GoogleAnalytics;

public class ScheduleExportPrefs extends PreferenceActivity {

	/**
	 * The list fields are kept so that updateSchedule can read the current format and destination
	 * when a listener passes null for them.
	 */
	private ListPreference exportToPref, exportWherePref, repeatNumberPref,repeatAmountPref;	
    private CheckBoxPreference backupNotifPref;    
	private AlarmScheduler scheduleManager;	
	private AppUtils appUtils;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(R.xml.scheduleexportprefs);
		// With readAgain false, defaults from the XML are written only the first time, so later
		// visits keep the user's choices.
		PreferenceManager.setDefaultValues(this, R.xml.scheduleexportprefs, false);
        //Initialize Google analytics
        try {((AppBackupRestore)this.getApplication()).getTracker(AppBackupRestore.TrackerType.APP_TRACKER);} catch (Exception e) {}
		appUtils = new AppUtils(this);
		scheduleManager = new AlarmScheduler(this);		

		//Enable scheduled export pref
		Preference enableScheduled = findPreference("enable_schedule_export");
		// A CheckBoxPreference toggles and saves itself before the click listener runs, so
		// updateSchedule reads the new enable state and either schedules with the stored values or
		// cancels.
		enableScheduled.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {			
			public boolean onPreferenceClick(Preference preference) {
				updateSchedule("",false,false,null,null,true);
				return false;
			}
		});


		//Export sms to pref
		exportToPref = (ListPreference) findPreference("export_sms_to");		
		String currentExportVal = exportToPref.getValue();

		// A null value means nothing is stored yet; setValue saves the second entry value as the
		// default.
		if(currentExportVal == null)
		{
    		//Default to the second entry
			exportToPref.setValue((String) exportToPref.getEntryValues()[1]);
			currentExportVal = exportToPref.getValue();
		}
		
		try 
		{

			// findIndexOfValue returns -1 for a stored value missing from the entry values, which
			// makes this array lookup throw and sends control to the catch block.
			exportToPref.setTitle(exportToPref.getEntries()[exportToPref.findIndexOfValue(currentExportVal)]);

		}
		catch(Exception e)
		{
			// On that failure the scheduled alarm is cancelled, the enable flag, repeat unit and
			// this list's stored value are removed, and finish() closes the screen.
			scheduleManager.cancelAlarm(3);
			appUtils.removePreferences(new String[]{"enable_schedule_export","repeatamount_export","export_sms_to"});
			finish();
		}

		// onPreferenceChange runs before the new value is stored, so the listener hands newVal to
		// updateSchedule rather than letting it read exportToPref; returning true lets the value
		// be saved.
		exportToPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newVal) {

				String exportTo = newVal.toString();			     
				exportToPref.setTitle(exportToPref.getEntries()[exportToPref.findIndexOfValue(exportTo)]);

				updateSchedule("",false,false,exportTo,null,false);
				return true;
			}
		});
		
		//Export sms where pref
		exportWherePref = (ListPreference) findPreference("export_sms_where");		
		String currentWhereVal = exportWherePref.getValue();

		// Unlike the format list, the destination defaults to the first entry value.
		if(currentWhereVal == null)
		{
    		//Default to the first entry
			exportWherePref.setValue((String) exportWherePref.getEntryValues()[0]);
			currentWhereVal = exportWherePref.getValue();
		}
		
		try 
		{			
			exportWherePref.setTitle(exportWherePref.getEntries()[exportWherePref.findIndexOfValue(currentWhereVal)]);

		}
		catch(Exception e)
		{
			scheduleManager.cancelAlarm(3);
			appUtils.removePreferences(new String[]{"enable_schedule_export","repeatamount_export","export_sms_where"});
			finish();
		}

		exportWherePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newVal) {

				String exportWhere = newVal.toString();			     
				exportWherePref.setTitle(exportWherePref.getEntries()[exportWherePref.findIndexOfValue(exportWhere)]);
				
				// The new destination goes in as smsWhere while the format is read from
				// exportToPref; no toast is shown for this change.
				updateSchedule("",false,false,null,exportWhere,false);
				return true;
			}
		});
		
		
		//Repeat contents
		repeatNumberPref = (ListPreference) findPreference("repeatnumber_export");		
		String currentRepeatNumberVal = repeatNumberPref.getValue();
		
		if(currentRepeatNumberVal == null)
		{
			repeatNumberPref.setValue((String)repeatNumberPref.getEntryValues()[0]);
			currentRepeatNumberVal = repeatNumberPref.getValue();
		}
		
		try 
		{
			repeatNumberPref.setTitle(repeatNumberPref.getEntries()[repeatNumberPref.findIndexOfValue(currentRepeatNumberVal)]);
		}
		catch(Exception e)
		{
			scheduleManager.cancelAlarm(3);
			appUtils.removePreferences(new String[]{"enable_schedule_export","repeatamount_export","repeatnumber_export"});
			finish();
		}
		
		repeatNumberPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {			
			public boolean onPreferenceChange(Preference preference, Object newVal) {

				String currentRepeatNumberVal = newVal.toString();				
				repeatNumberPref.setTitle(repeatNumberPref.getEntries()[repeatNumberPref.findIndexOfValue(currentRepeatNumberVal)]);
				// The summary is cleared once the user has picked a count, leaving the title to
				// show the choice.
				repeatNumberPref.setSummary("");
				
				// repeatNumberChanged is true, so updateSchedule multiplies this new count by the
				// stored unit's interval instead of using the stored count.
				updateSchedule(currentRepeatNumberVal,true,false,null,null,true);
				return true;
			}
		});
		
		//Repeat wait time		
		repeatAmountPref = (ListPreference) findPreference("repeatamount_export");		
		String currentRepeatAmountVal = repeatAmountPref.getValue();

		if(currentRepeatAmountVal == null)
		{
			repeatAmountPref.setValue((String)repeatAmountPref.getEntryValues()[0]);
			currentRepeatAmountVal = repeatAmountPref.getValue();
		}
		
		try 
		{
			repeatAmountPref.setTitle(repeatAmountPref.getEntries()[repeatAmountPref.findIndexOfValue(currentRepeatAmountVal)]);
		}
		catch(Exception e)
		{
			scheduleManager.cancelAlarm(3);
			// Here the removed keys also include repeatnumber_export and keepoldbackups.
			appUtils.removePreferences(new String[]{"enable_schedule_export","repeatamount_export","repeatnumber_export","keepoldbackups"});
			finish();
		}
				
		
		repeatAmountPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {			
			public boolean onPreferenceChange(Preference preference, Object newVal) {

				String currentRepeatAmountVal = newVal.toString();				
				repeatAmountPref.setTitle(repeatAmountPref.getEntries()[repeatAmountPref.findIndexOfValue(currentRepeatAmountVal)]);
				repeatAmountPref.setSummary("");
				
				// updateSchedule converts this new unit value with toMillis, which recognises
				// minutes, hours and days, and multiplies it by the stored count.
				updateSchedule(currentRepeatAmountVal,false,true,null,null,true);
				return true;
			}
		});
		
		// Always Show backup status notifications checkbox
		backupNotifPref = (CheckBoxPreference) findPreference("checkbox_backup_notif_export");
		// The checkbox has already toggled when this runs, so the rescheduled alarm carries the
		// new notification flag; no toast is shown.
		backupNotifPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {			
			public boolean onPreferenceClick(Preference preference) {

				updateSchedule("",false,false,null,null,false);		

				return false;
			}
		});
	
	}
	
	/**
	 * numberOfUnits carries the new raw value of whichever of repeat count or unit just changed,
	 * and the two flags say which; callers set at most one flag. A null smsTo or smsWhere falls
	 * back to the lists' current values.
	 */
	private void updateSchedule(String numberOfUnits,boolean repeatNumberChanged,boolean repeatUnitChanged,String smsTo,String smsWhere, boolean showToast)
	{		
		// Starts at 1 so that, if no branch below sets it, it stays under the 100 threshold and no
		// alarm is scheduled.
		long millisToRepeat = 1;

		if(AppUtils.getBooleanPref(this, "enable_schedule_export", false)) 
		{
			
			if(!repeatNumberChanged && !repeatUnitChanged)
			{
				long repeatCount = appUtils.getLongPreference("repeatnumber_export");
				long unitMillis = appUtils.getIntervalMillis("repeatamount_export");				
		 		
				// Neither changed: both the count and the unit length come from stored
				// preferences.
				millisToRepeat = repeatCount * unitMillis;
			}
			
			if(repeatNumberChanged && !repeatUnitChanged)
			{
				// Long.valueOf throws NumberFormatException if the value is not a whole number.
				long newRepeatCount = Long.valueOf(numberOfUnits);
				long unitMillis = appUtils.getIntervalMillis("repeatamount_export");
				millisToRepeat = newRepeatCount * unitMillis;
			}
			
			if(!repeatNumberChanged && repeatUnitChanged)
			{
				long repeatCount = appUtils.getLongPreference("repeatnumber_export");				
				long newUnitMillis = toMillis(numberOfUnits);				
										
				// Example: a stored count of 3 with a new unit of minutes gives 3 × 60,000 =
				// 180,000 ms.
				millisToRepeat = repeatCount * newUnitMillis;
			}			
					
			if(smsTo == null)
			{
				smsTo= exportToPref.getValue();
			}
			if(smsWhere == null)
			{
				smsWhere = exportWherePref.getValue();
			}
			// Only an interval above 100 ms is handed to scheduleExport, together with format,
			// destination and the notification checkbox state.
			if(millisToRepeat > 100)
			{
				scheduleManager.scheduleExport(millisToRepeat, smsTo, smsWhere, backupNotifPref.isChecked());
			}
			
			// The toast reports millisToRepeat as computed, whether or not an alarm was scheduled.
			if(showToast)
			{
				showScheduleMessage(millisToRepeat,true);
			}

		}
		else 
		{
			// Disabling cancels the alarm and shows the disabled message whatever showToast says.
			scheduleManager.cancelAlarm(3);
			showScheduleMessage(1,false);
		}
		
	}

	
	/**
	 * Maps a unit name to its length in ms, and any other string yields 1. Example: days gives
	 * 1000*60*60*24 = 86,400,000, which fits in an int before widening to long.
	 */
	private long toMillis(String repeatAmount)
	{			
		long millis = 1;

		if(repeatAmount.contentEquals("minutes"))
		{
			millis = 1000*60;
		}
		
		if(repeatAmount.contentEquals("hours"))
		{
			millis = 1000*60*60;
		}
		
		if(repeatAmount.contentEquals("days"))
		{
			millis = 1000*60*60*24;
		}			
		
		return millis;
	}

	private void showScheduleMessage(long millis, boolean isEnabled) 
	{		
		String msg ="";
		if(isEnabled)
		{
			// Splits the interval into whole days, leftover hours and leftover minutes, dropping
			// seconds. Example: 93,600,000 ms gives 1,560 minutes, mins 0, hours 26, hrs 2, days
			// 1, so the text reads 1 day and 2 hours.
			long seconds = millis / 1000;
			long minutes = seconds / 60;		
			long mins = minutes%60;
			long hours = minutes / 60;
			long hrs = hours%24;
			long days = hours / 24;			
			String daysHours = "";
			String minHours = "";
			
			if(days != 0)
			{
				// The "and" joiner is added only when an hours part will follow.
				if(hrs != 0)
				{
			        //Days part, followed by hours
			    	if(days == 1)
			    	{
			    		daysHours = days + " " + getString(R.string.day) + " " + getString(R.string.and) + " ";
			    	}
			    	else
			    	{
			    		daysHours = days + " " + getString(R.string.days) + " " + getString(R.string.and) + " ";
			    	}
				}
				else
				{
			        //Days part only
			    	if(days == 1)
			    	{
			    		daysHours = days + " " + getString(R.string.day) + " ";
			    	}
			    	else
			    	{
			    		daysHours = days + " " + getString(R.string.days) + " ";
			    	}
				}
			
			}
				// Hours are appended after any days part and minutes come last; zero parts are
				// left out, so an interval under one minute gives an empty phrase.
				if(hrs != 0)
				{
			        //Hours part
			    	if(hrs == 1)
			    	{
			    		minHours = daysHours  + hrs + " " + getString(R.string.hour) + " ";
			    	}
			    	else
			    	{
			    		minHours = daysHours + hrs + " " + getString(R.string.hours) + " ";
			    	}
				}
				else
				{
					minHours = daysHours; 
				}
				
				if(mins != 0)
				{							
			        //Minutes part
			    	minHours = minHours + mins + " " + getString(R.string.minutes) + " ";
				}
			
			// The assembled phrase, trailing space included, is inserted into the
			// scheduled_export_set_to_repeat string.
			msg = getString(R.string.scheduled_export_set_to_repeat,minHours);
		}
		else
		{
			msg = getString(R.string.scheduled_export_disabled);
		}
		
		appUtils.showToast(msg, Gravity.BOTTOM, 40);

	
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    // Activity start and stop are reported to Google Analytics only while the analytics
	    // preference, true by default, is on.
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
