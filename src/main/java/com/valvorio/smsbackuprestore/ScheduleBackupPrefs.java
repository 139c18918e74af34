/*
 * Preference screen for scheduled backups: repeat count, repeat unit, how long old backups are
 * kept, and a backup notification toggle. onCreate fills any unset list with its first entry value
 * and titles each list with its current choice. If a title cannot be resolved, it cancels the
 * alarm, removes the schedule preferences and closes. Every change listener calls scheduleBackup.
 * That method multiplies count by unit into milliseconds and passes the result, the keep policy
 * and the notification flag to AlarmScheduler, or cancels the alarm when scheduling is off.
 * showScheduleSummary then reports the interval in a toast.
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

public class ScheduleBackupPrefs extends PreferenceActivity {

    private AlarmScheduler scheduleManager;
    private AppUtils prefsHelper;
    private ListPreference repeatNumberPref;
    private ListPreference repeatAmountPref;
    private CheckBoxPreference notifPref;
    /**
     * Last known retention value, "Keep All" when none is stored; used whenever scheduleBackup
     * gets no override.
     */
    private String keepPolicy;
    private ListPreference keepOldPref;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.scheduleprefs);

        // With false, the XML defaults are applied only if they were never applied before, so
        // stored user choices stay.
        PreferenceManager.setDefaultValues(ScheduleBackupPrefs.this, R.xml.scheduleprefs, false);

        try{((AppBackupRestore)getApplication()).getTracker(AppBackupRestore.TrackerType.APP_TRACKER);}catch (Exception e){}

        prefsHelper = new AppUtils(ScheduleBackupPrefs.this);
        scheduleManager = new AlarmScheduler(ScheduleBackupPrefs.this);

        Preference myPref = findPreference("enable_schedule");
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // No changed value is passed, so the interval comes from the stored count and
                // unit, and a summary toast is requested.
                scheduleBackup("", false, false, null, true);
                return false;
            }
        });

        repeatNumberPref = (ListPreference) findPreference("repeatnumber");
        String numberValue = repeatNumberPref.getValue();
        if (numberValue == null) {
            // An unset list gets its first entry value stored, so the title lookup below has a
            // value to find.
            repeatNumberPref.setValue(repeatNumberPref.getEntryValues()[0].toString());
            numberValue = repeatNumberPref.getValue();
        }
        try {
            // findIndexOfValue returns -1 for a value not in the list, and indexing with it throws
            // into the reset path.
            repeatNumberPref.setTitle(repeatNumberPref.getEntries()[repeatNumberPref.findIndexOfValue(numberValue)]);
        } catch (Exception ex) {
            // Reset path: cancel alarm 0, drop the four schedule keys so defaults apply next time,
            // and close.
            scheduleManager.cancelAlarm(0);
            prefsHelper.removePreferences(new String[]{"enable_schedule", "repeatamount", "repeatnumber", "keepoldbackups"});
            finish();
        }
        repeatNumberPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String stringValue = newValue.toString();
                repeatNumberPref.setTitle(stringValue);
                repeatNumberPref.setSummary("");
                // The listener runs before the new value is stored, so the new count is passed in
                // with changedNumber set.
                scheduleBackup(stringValue, true, false, null, true);
                return true;
            }
        });

        repeatAmountPref = (ListPreference) findPreference("repeatamount");
        String amountValue = repeatAmountPref.getValue();
        if (amountValue == null) {
            repeatAmountPref.setValue(repeatAmountPref.getEntryValues()[0].toString());
            amountValue = repeatAmountPref.getValue();
        }
        try {
            repeatAmountPref.setTitle(repeatAmountPref.getEntries()[repeatAmountPref.findIndexOfValue(amountValue)]);
        } catch (Exception ex) {
            scheduleManager.cancelAlarm(0);
            prefsHelper.removePreferences(new String[]{"enable_schedule", "repeatamount", "repeatnumber", "keepoldbackups"});
            finish();
        }
        repeatAmountPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String value = newValue.toString();
                // The title shows the display entry that matches the new unit value.
                repeatAmountPref.setTitle(repeatAmountPref.getEntries()[repeatAmountPref.findIndexOfValue(value)]);
                repeatAmountPref.setSummary("");
                scheduleBackup(value, false, true, null, true);
                return true;
            }
        });

        notifPref = (CheckBoxPreference) findPreference("checkbox_backup_notif");
        notifPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Reschedules without a toast so the alarm carries the new notification flag.
                scheduleBackup("", false, false, null, false);
                return false;
            }
        });

        keepOldPref = (ListPreference) findPreference("keepoldbackups");
        String keepValue = keepOldPref.getValue();
        keepPolicy = keepOldPref.getValue();
        if (keepPolicy == null) {
            keepPolicy = "Keep All";
        }
        if (keepValue == null) {
            keepOldPref.setValue(keepOldPref.getEntryValues()[0].toString());
            keepValue = keepOldPref.getValue();
        }
        // Values containing a digit are day counts and get a day suffix; any other value is used
        // as the title directly.
        if(keepValue.matches(".*\\d.*")){
            String dayText;
            // The entry at index 1 takes the singular "day" and every other numeric entry the
            // plural.
            if(keepOldPref.findIndexOfValue(keepValue) == 1)
            {
                dayText = getString(R.string.day);
            }
            else
            {
                dayText = getString(R.string.days);
            }

            try {
                keepOldPref.setTitle(keepValue + " " + dayText);
            } catch (Exception ex) {
                scheduleManager.cancelAlarm(0);
                prefsHelper.removePreferences(new String[]{"enable_schedule", "repeatamount", "repeatnumber", "keepoldbackups"});
                finish();
            }
        }else{
            keepOldPref.setTitle(keepOldPref.getEntryValues()[0].toString());
        }

        keepOldPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String value = newValue.toString();
                // Index 0 gets no suffix, index 1 the singular day and any other index the plural
                // days.
                String postFix = keepOldPref.findIndexOfValue(newValue.toString())==0?"":keepOldPref.findIndexOfValue(newValue.toString())==1? " " + getString(R.string.day):" " + getString(R.string.days);
                keepOldPref.setTitle(value + postFix);
                keepOldPref.setSummary("");
                keepPolicy = value;
                // The new value goes in as the override, because the keep preference is not yet
                // stored when the listener runs.
                scheduleBackup("", false, false, value, false);
                return true;
            }
        });
    }


    /**
     * value is the new setting from a change listener, changedNumber and changedAmount say which
     * setting it replaces, keepOverride overrides the keep policy, and finish asks for the summary toast.
     * Change listeners run before the new value is stored, so it has to be passed in rather than
     * read back.
     */
    private void scheduleBackup(String value, boolean changedNumber, boolean changedAmount, String keepOverride, boolean finish){

        // The base of 1 ms stays when both changed flags are set, and then the duration > 100
        // check below skips scheduling.
        long duration = 1;
        if (prefsHelper.isScheduleEnabled()) {
            if (!changedNumber && !changedAmount) {
                // Example: stored count 2 with unit hours gives 2 × 3,600,000 = 7,200,000 ms.
                duration = prefsHelper.getLongPreference("repeatnumber") * prefsHelper.getIntervalMillis("repeatamount");
            }
            if (changedNumber && !changedAmount) {
                duration = Long.valueOf(value) * prefsHelper.getIntervalMillis("repeatamount");
            }
            if (!changedNumber && changedAmount) {
                duration = prefsHelper.getLongPreference("repeatnumber") * toMillis(value);
            }
            String keep = keepOverride != null ? keepOverride:keepPolicy;
            // Only intervals above 100 ms reach the scheduler; the toast still follows when
            // requested.
            if(duration>100){
                scheduleManager.scheduleBackup(duration,keep, notifPref.isChecked());
            }
            if(finish){
                showScheduleSummary(duration, true);
            }
        }else{
            // When scheduling is off, alarm 0 is cancelled and the disabled toast shows whatever
            // the finish flag says.
            scheduleManager.cancelAlarm(0);
            showScheduleSummary(1, false);
        }
    }

    /**
     * Maps a unit name to milliseconds, for example "hours" to 3,600,000; an unrecognized name
     * returns 1.
     */
    private long toMillis(String amount){
        long multi = 1;
        if(amount.contentEquals("minutes"))
            multi = 60 * 1000;
        if(amount.contentEquals("hours"))
            multi = 60 * 60 * 1000;
        if(amount.contentEquals("days"))
            multi = 24 * 60 * 60 * 1000;
        return multi;
    }

    /**
     * Breaks the interval into days, hours and minutes; leftover seconds are dropped. Example:
     * 93,600,000 ms gives 93,600 s, 1,560 min, 26 h and 1 day. Because 26 % 24 = 2, the text joins
     * "1 day and " with "2 hours ", and 0 leftover minutes are left out.
     */
    private void showScheduleSummary(long dur, boolean enabled){
        String message;
        if(enabled){
            final long secs = dur/1000;
            long mins = secs/60;
            long hours = mins/60;
            long days = hours/24;
            String mess = "";
            if(days != 0){
                if(hours % 24 != 0){
                    if(days == 1)
                        mess = days + " " + getString(R.string.day) + " " + getString(R.string.and) + " ";
                    else
                        mess = days + " " + getString(R.string.days) + " " + getString(R.string.and) + " ";
                }else{
                    if(days == 1)
                        mess = days + " " + getString(R.string.day) + " ";
                    else
                        mess = days + " " + getString(R.string.days) + " ";
                }
            }
            // Only the hours left over after whole days are shown, so 26 hours appears as 2.
            hours = hours % 24;
            if(hours != 0){
                if(hours == 1)
                    mess = mess + hours + " " + getString(R.string.hour) + " ";
                else
                    mess = mess + hours + " " + getString(R.string.hours) + " ";
            }
            mins = mins % 60;
            if(mins != 0){
                mess = mess + mins + " " + getString(R.string.minutes) + " ";
            }
            message = getString(R.string.scheduled_set_to_repeat, mess);
        }else{
            message = getString(R.string.scheduled_disabled);
        }
        prefsHelper.showToast(message, Gravity.BOTTOM, 20);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Reporting to Google Analytics happens only while the "analytics" preference is true,
        // which is its default.
        if (AppUtils.getBooleanPref(this, "analytics", true)) {
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (AppUtils.getBooleanPref(this, "analytics", true)) {
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        }
    }

}
