/*
 * Lets the user write one SMS by hand and stores it in the system SMS provider. The form holds a
 * number, a body, a sent or received type, a date and time, and a read flag. The type spinner
 * keeps the chosen provider type in typeLabel's tag. The date dialog fills selectedMillis, and the
 * contact picker fills phoneField through onActivityResult. OnClickInsertSms starts SmsInsertTask
 * only once the form is complete; the task reads the form, probes the provider's columns, inserts
 * one row in the background and reports the outcome in a dialog.
 */
package com.valvorio.smsbackuprestore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@SuppressLint("NewApi")
public class InsertSmsActivity extends Activity
{
    private EditText phoneField;
    private EditText messageField;
    private TextView typeLabel, dateLabel;
    private CheckBox markAsReadBox;
    private Spinner smsTypeSpinner;
    
    /**
     * Chosen message time in epoch milliseconds. It stays 0 until the date dialog's OK button
     * runs, and while it is 0 OnClickInsertSms refuses to insert.
     */
    private long selectedMillis;
    private Dialog dateTimeDialog;
    
    private AppUtils appUtils;
    /**
     * onCreate sets defaultSmsChecked on its first check, and onResume shows its dialog only while
     * the flag is still false. backPressedHandled lets onBackPressed consume only one press.
     */
    private boolean defaultSmsChecked, backPressedHandled;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.insertsms);
	
	// The returned tracker is not kept, and any exception is swallowed so the screen still loads.
	try
	{
	    ((AppBackupRestore)getApplication()).getTracker
		(AppBackupRestore.TrackerType.APP_TRACKER);
	}
	catch (Exception e)
	{
	}
	
	typeLabel = (TextView)findViewById(R.id.sent_or_recedived);
	// Tag 0 is a placeholder until the spinner reports a selection and replaces it with a provider
	// type.
	typeLabel.setTag(Integer.valueOf(0));
	dateLabel = (TextView)findViewById(R.id.messege_mdate);
	
	messageField = (EditText)findViewById(R.id.messege_text);
	phoneField = (EditText)findViewById(R.id.mphone_num);
	
	markAsReadBox = (CheckBox)findViewById(R.id.mark_as_read);
	// Hidden at start because position 0 is the sent type, which has no read option.
	markAsReadBox.setVisibility(View.INVISIBLE);
	
	smsTypeSpinner = (Spinner)findViewById(R.id.to_or_from);
	ArrayAdapter<CharSequence> typeAdapter = ArrayAdapter.createFromResource
	    (this, R.array.sms_type, R.layout.spinner_layout);
	typeAdapter.setDropDownViewResource(R.layout.spinner_layout2);
	smsTypeSpinner.setAdapter(typeAdapter);
	smsTypeSpinner.setSelection(0);
	smsTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
	    {
		
		@Override
		public void onItemSelected(AdapterView<?> parent,
					   View view, int position, long id)
		{
		    // Positions follow the order of the sms_type array: 0 is sent and 1 is received.
		    switch (position)
		    {
			case 0:
			    try
			    {
				typeLabel.setText(R.string.sent);
				// The SMS provider's sent type (2); this tag is written unchanged into the
				// type column.
				typeLabel.setTag(Integer.valueOf(Telephony.Sms.MESSAGE_TYPE_SENT));
				markAsReadBox.setVisibility(View.INVISIBLE);
			    }
			    catch (Exception e)
			    {
			    }
			    break;
			
			case 1:
			    try
			    {
				typeLabel.setText(R.string.received);
				// The inbox type (1); only received messages offer the read checkbox, so it is
				// shown here and hidden for sent.
				typeLabel.setTag(Integer.valueOf(Telephony.Sms.MESSAGE_TYPE_INBOX));
				markAsReadBox.setVisibility(View.VISIBLE);
			    }
			    catch (Exception e)
			    {
			    }
			    break;
		    }
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
		}
	    });
	
	loadAdView();
	try
	{
	    // Default SMS app roles exist only above API 18, so older platforms skip this block.
	    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
	    {
		if (!defaultSmsChecked)
		{
		    defaultSmsChecked = true;
		    String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(this);
		    // When another app holds the SMS role, its package is saved under default_sms_app.
		    // onResume and onBackPressed later pass that package to the dialog that hands the role
		    // back.
		    if (defaultSmsPackage != null && !defaultSmsPackage.
			contentEquals("com.valvorio.smsbackuprestore"))
		    {
			AppUtils.setStringPref(this,
					       "default_sms_app",
					       defaultSmsPackage);
			AppUtils.showRestoreDefaultDialog
			    (this, getString(R.string.insert));
			
		    }
		}
	    }
	}
	catch (Exception e)
	{
	}
    }
    
    
    public void GetContacts(View view)
    {
	// Request code 123 is the only one onActivityResult acts on to fill the phone field.
	startActivityForResult(new Intent(this, GetContactForInsertActivity.class),
			       123);
    }
    
    public void OnClickInsertSms(View view)
    {
	try
	{
	    // Returns silently unless a date was picked and both the number and the body are
	    // non-empty.
	    if (selectedMillis <= 0 ||
		messageField.getText().toString().contentEquals("") ||
		phoneField.getText().toString().contentEquals(""))
	    {
		return;
	    }
	    new SmsInsertTask().execute();
	}
	catch (Exception e)
	{
	}
    }
    
    class SmsInsertTask extends AsyncTask<Void, Void, Void>
    {
	/**
	 * Snapshot of the form, filled on the UI thread by onPreExecute before doInBackground reads
	 * it.
	 */
	String phoneNumber = "", messageText = "";
	Object smsType = null;
	boolean markAsRead;
	ProgressDialog progressDialog;
	
	/**
	 * Set by doInBackground when the query, the insert or its id check fails, and read by
	 * showResult to choose which dialog to show.
	 */
	boolean failed;
	
	@Override
	protected Void doInBackground(Void... params)
	{
	    Cursor cursor = null;
	    try
	    {
		ContentResolver cr = getContentResolver();
		// Every row is queried here only to learn the provider's column names.
		cursor = cr.query(SmsConstants.SMS_URI, null, null, null, "date ASC");
		if (cursor != null)
		{
		    // Pick the column names this SMS provider supports
		    List<String> columnList = Arrays.asList(cursor.getColumnNames());
		    String ADDRESS = null, DATE = null, TYPE = null,
			BODY = null, READ = null, SEEN = null;
		    
		    if (ADDRESS == null && columnList.contains("address"))
		    {
			ADDRESS = "address";
		    }
		    
		    if (DATE == null && columnList.contains("date"))
		    {
			DATE = "date";
		    }
		    
		    if (TYPE == null && columnList.contains("type"))
		    {
			TYPE = "type";
		    }
		    
		    if (BODY == null)
		    {
			if (columnList.contains("body"))
			{
			    BODY = "body";
			}
			// When both columns exist, "message" wins because it is checked second.
			if (columnList.contains("message"))
			{
			    BODY = "message";
			}
		    }
		    
		    if (READ == null && columnList.contains("read"))
		    {
			READ = "read";
		    }
		    if (SEEN == null && columnList.contains("seen"))
		    {
			SEEN = "seen";
		    }
		    
		    // An insert is attempted only when address, date, type and body exist, plus at least
		    // one of read or seen.
		    if (ADDRESS != null && DATE != null && TYPE != null &&
			BODY != null && (READ != null || SEEN != null))
		    {
			ContentValues smsValue = new ContentValues();
			// Spaces are stripped here and dashes were removed in onPreExecute, so "555 12-34"
			// becomes "5551234".
			phoneNumber = phoneNumber.replaceAll(" ", "");
			smsValue.put(ADDRESS, phoneNumber);
			// Every value is stored as a string: selectedMillis 1500000000000 becomes
			// "1500000000000" and the sent tag 2 becomes "2".
			smsValue.put(DATE, String.valueOf(selectedMillis));
			smsValue.put(TYPE, String.valueOf(smsType));
			smsValue.put(BODY, messageText);
			
			// Read and seen both follow the checkbox state, even for a sent message, where the box
			// is hidden but still keeps its checked state.
			if (READ != null)
			    smsValue.put(READ, markAsRead ? "1" : "0");
			if (SEEN != null)
			    smsValue.put(SEEN, markAsRead ? "1" : "0");
			
			ArrayList<ContentProviderOperation> operations =
			    new ArrayList<ContentProviderOperation>();
			// A single insert goes through applyBatch on the "sms" authority, so the result array
			// has one entry at index 0.
			operations.add(ContentProviderOperation.newInsert
					     (SmsConstants.SMS_URI).withValues(smsValue).build());
			try
			{
			    // A provider that ignores the write (this app is not the default SMS app)
			    // answers with row id 0.
			    failed = ContentUris.parseId(cr.applyBatch("sms", operations)[0].uri) <= 0;
			}
			catch (Exception e)
			{
			    failed = true;
			}
			smsValue.clear();
			operations.clear();
			
		    }
		}
		else
		    failed = true;
	    }
	    catch (Exception e)
	    {
		failed = true;
	    }
	    finally
	    {
		if (cursor != null && !cursor.isClosed())
		{
		    cursor.close();
		}
		try
		{
		    // This delete runs after every attempt, whether it succeeded or not, and any error it
		    // throws is ignored.
		    getContentResolver().delete
			(Uri.parse("content://sms/conversations/-100"), null, null);
		}
		catch (Exception e2)
		{
		}
	    }
	    return null;
	}
	
	@Override
	protected void onPostExecute(Void result)
	{
	    showResult(result);
	}
	
	protected void showResult(Void result)
	{
	    // onPostExecute already runs on the main thread, so runOnUiThread runs this runnable
	    // immediately.
	    runOnUiThread(new Runnable()
		{
		    @Override
		    public void run()
		    {
			try
			{
			    if (progressDialog != null)
			    {
				progressDialog.dismiss();
			    }
			}
			catch (Exception e1)
			{
			}
			
			// Vibrates with the value 100 unless the vibration preference is off; the preference
			// defaults to on.
			if (AppUtils.getBooleanPref
			    (InsertSmsActivity.this, "vibration_key", true))
			{
			    AppUtils.vibrate(100,
					      InsertSmsActivity.this);
			}
			if (failed)
			{
			    AppUtils.showDialogWithButtons
				(InsertSmsActivity.this,
				 getString(R.string.failed,
					   getString(R.string.insert)) + "\n",
				 getString(R.string.app_name), 1,
				 R.string.ok, 0, false);
			}
			else
			{
			    AppUtils.showDialogWithButtons
				(InsertSmsActivity.this,
				 getString(R.string.insert_completed) + "\n",
				 getString(R.string.app_name), 1,
				 R.string.ok, 0, false);
			}
		    }
		});
	}
	
	@Override
	protected void onPreExecute()
	{
	    // onPreExecute runs on the main thread, so this runnable finishes before doInBackground
	    // starts and the snapshot is complete when it is read.
	    runOnUiThread(new Runnable()
		{
		    
		    @Override
		    public void run()
		    {
			phoneNumber = phoneField.getText().toString().replaceAll("-", "");
			messageText = messageField.getText().toString();
			// The tag holds the sent or inbox type, or 0 if the spinner has not fired yet.
			smsType = typeLabel.getTag();
			markAsRead = markAsReadBox.isChecked();
			
			progressDialog = ProgressDialog.show
			    (InsertSmsActivity.this, "", getString(R.string.please_wait), true);
		    }
		});
	    
	}
    }
    
    public void getDateTime(View view)
    {
	
	// A new dialog is built on every call, and the field always points to the newest one, which
	// the button handlers below check and dismiss.
	dateTimeDialog = new Dialog(InsertSmsActivity.this);
	dateTimeDialog.setContentView(R.layout.date_time_dialog);
	dateTimeDialog.setTitle("Date/Time");
	dateTimeDialog.show();
	Button cancelButton = (Button)dateTimeDialog.findViewById(R.id.cancel);
	cancelButton.setOnClickListener(new android.view.View.OnClickListener()
	    {
		public void onClick(View v)
		{
		    if (dateTimeDialog != null && dateTimeDialog.isShowing())
		    {
			dateTimeDialog.dismiss();
		    }
		}
	    });
	Button submitButton = (Button)dateTimeDialog.findViewById(R.id.ok);
	submitButton.setOnClickListener(new android.view.View.OnClickListener()
	    {
		public void onClick(View v)
		{
		    try
		    {
			if (dateTimeDialog != null && dateTimeDialog.isShowing())
			{
			    DatePicker datePicker =
				(DatePicker)dateTimeDialog.findViewById(R.id.datePicker1);
			    TimePicker timePicker =
				(TimePicker)dateTimeDialog.findViewById(R.id.timePicker1);
			    selectedMillis = pickerToMillis(datePicker, timePicker);
			    dateTimeDialog.dismiss();
			}
			// The pattern "kk" shows the hour of day on a 1 to 24 scale.
			dateLabel.setText(DateFormat.format("MMM dd, yyyy  kk:mm", selectedMillis));
		    }
		    catch (Exception e)
		    {
		    }
		}
	    });
    }
    
    public void goBack(View view)
    {
	finish();
    }
    
    private void loadAdView()
    {
	// Ads load unless the ads preference is off (it defaults to on). A failed load sets the view
	// to GONE so it takes no layout space.
	if (AppUtils.getBooleanPref(this, "ads", true))
	{
	    try
	    {
		final NativeExpressAdView adView = (NativeExpressAdView)findViewById(R.id.adView);
		adView.setVisibility(View.VISIBLE);
		adView.setAdListener(new AdListener()
		    {
			@Override
			public void onAdLoaded()
			{
			}
			
			@Override
			public void onAdFailedToLoad(int errorCode)
			{
			    try
			    {
				adView.setVisibility(View.GONE);
			    }
			    catch (Exception e1)
			    {
			    }
			}
		    });
		adView.loadAd(AppUtils.buildAdRequest());
	    }
	    catch (Exception e)
	    {
	    }
	}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
	getMenuInflater().inflate(R.menu.menufirst, menu);
	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
	
	switch (item.getItemId())
	{
	    case R.id.settingsprefs:
		startActivity(new Intent(this, PrefsActivity.class));
		
		break;
	    
	    case R.id.moreapps:
		try
		{
		    Intent moreAppsIntent = new Intent(Intent.ACTION_VIEW,
						   Uri.parse("market://search?q=pub:MDroid+Apps"));
		    moreAppsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
					Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		    startActivity(moreAppsIntent);
		}
		catch (Exception e)
		{
		}
		break;
	    
	    case R.id.aboutprefs:
		// AppUtils is created on first use and reused afterwards.
		if (appUtils == null)
		    appUtils = new AppUtils(this);
		appUtils.showAboutDialog();
		break;
	    
	    default:
		break;
	}
	return true;
    }
    
    /**
     * Combines the pickers' date and time in the default time zone. DatePicker and Calendar both
     * count months from zero, so the month is passed unchanged. Calendar.set does not clear
     * seconds or milliseconds, so picking 14:30 when the clock shows 17 seconds gives 14:30:17
     * plus the current milliseconds. Any exception returns the current time instead.
     */
    private static long pickerToMillis(DatePicker date, TimePicker time)
    {
	int day, month, year, hour, minute;
	Calendar cal;
	
	try
	{
	    day = date.getDayOfMonth();
	    month = date.getMonth();
	    year = date.getYear();
	    
	    hour = time.getCurrentHour();
	    minute = time.getCurrentMinute();
	    
	    cal = Calendar.getInstance();
	    cal.set(year, month, day, hour, minute);
	    
	    return cal.getTimeInMillis();
	}
	catch (Exception e)
	{
	    return System.currentTimeMillis();
	}
    }
    
    @Override
    protected void onResume()
    {
	super.onResume();
	try
	{
	    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
	    {
		String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(
		    InsertSmsActivity.this);
		
		// A null default package throws here and is caught. Otherwise the dialog offers the role
		// back to the saved package, or to the fallback package in the code if none was saved.
		if (defaultSmsPackage.contentEquals("com.valvorio.smsbackuprestore")
		    && !defaultSmsChecked)
		{
		    AppUtils.showSmsDefaultDialog(this, AppUtils.
					    getStringPref(this, "default_sms_app", "com.android.mms"));
		    defaultSmsChecked = true;
		}
	    }
	}
	catch (Exception e)
	{
	}
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
	// Only RESULT_OK for request 123 is handled; every other result is ignored.
	switch (resultCode)
	{
	    case Activity.RESULT_OK:
		switch (requestCode)
		{
		    case 123:
			try
			{
			    // Without extras the number falls back to SmsConstants.selectedNumber, turned
			    // into "" when null.
			    if (data == null || data.getExtras() == null)
			    {
				if (SmsConstants.selectedNumber == null)
				{
				    SmsConstants.selectedNumber = "";
				}
				phoneField.setText(SmsConstants.selectedNumber);
			    }
			    else
			    {
				phoneField.setText(data.getExtras().getString("number"));
			    }
			}
			catch (Exception e)
			{
			}
			break;
		}
		
		break;
	}
    }
    
    /**
     * While this app is the default SMS app, the first back press offers the default SMS role back and is
     * consumed; a later press finishes. An exception, for example a null default package, always
     * finishes.
     */
    @Override
    public void onBackPressed()
    {
	try
	{
	    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
	    {
		String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(
		    InsertSmsActivity.this);
		
		if (defaultSmsPackage.contentEquals("com.valvorio.smsbackuprestore")
		    && !backPressedHandled)
		{
		    AppUtils.showSmsDefaultDialog(this, AppUtils.
					    getStringPref(this, "default_sms_app", "com.android.mms"));
		    backPressedHandled = true;
		}
		else
		    super.onBackPressed();
	    }
	    else
		super.onBackPressed();
	}
	catch (Exception e)
	{
	    super.onBackPressed();
	}
	// Runs after every back press, including the first press that is consumed.
	AppUtils.clearCacheInBackground(this);
    }
    
    
    @Override
    public void onStart()
    {
	super.onStart();
	// Activity start and stop are reported to Google Analytics only while the analytics preference
	// is on; it defaults to on.
	if (AppUtils.getBooleanPref
	    (this, "analytics", true))
	    GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }
    
    @Override
    public void onStop()
    {
	// Checks the same preference as onStart so the start and stop reports come in pairs.
	super.onStop();
	if (AppUtils.getBooleanPref
	    (this, "analytics", true))
	    GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
    
}
