/*
 * Lets the user mark launcher apps as locked and switch app locking on or off. onResume picks a
 * path. With no stored lock password, it runs first-time setup: a password dialog, then a security
 * question dialog, which restarts the activity with "firstSt" set. With a password but no
 * firstStart, it opens LockActivity for a result first. Only when firstStart is true does
 * setupViews run LoadAppsTask and show the list. Per-package lock state lives in the
 * "lockappscreditionals" named prefs and the global switch in "applock"/"eord". Changes to either
 * go through LockStateTask, LockScheduler and LockAppService.
 */
package com.valvorio.smsbackuprestore;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class LockAppList extends Activity
{
	private ListView appList;
	/**
	 * Static so the static dialog helpers and menu callback can reach it; it is rebuilt on each
	 * setupViews call.
	 */
	private static AppUtils appUtils;
	/**
	 * Set by onResume when first-time setup starts; the dialogs read it to chain password, then
	 * question, then restart; cleared when the question is saved or when the activity that started
	 * setup is destroyed.
	 */
	private static boolean pendingSetup;
	/**
	 * When true, onResume builds the list directly instead of asking LockActivity for the
	 * password.
	 */
	protected boolean firstStart;
	private ProgressDialog progressDialog;
	/**
	 * A null lockedApps means the list is showing installedApps; the row toggle handler uses this
	 * to decide which list a position indexes.
	 */
	private ArrayList<AppEntry> installedApps, lockedApps;
	private AppAdapter adapter;
	private CompoundButton lockToggle;
	private ActionMenu actionMenu;
	private boolean launchedFromApp;
	/**
	 * Activity that began first-time setup; the dialogs' cancel and Back handlers finish it when
	 * it is set.
	 */
	private static Activity currentActivity;
	private AdView adView;

	/**
	 * Packages listed here are never added to the app list, so this app cannot lock itself.
	 */
	private static final String[] ownPackages = { "com.valvorio.smsbackuprestore" };

	/**
	 * Only reads launch extras; the list is built later from onResume, after the password check.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lockapp);

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			launchedFromApp = extras.getBoolean("lunchFromApp");
			firstStart = extras.getBoolean("firstSt");
		}

	}

	/**
	 * Runs on every onResume while firstStart is true, so each resume reloads the apps and
	 * rebuilds the action menu.
	 */
	private void setupViews()
	{
		installedApps = new ArrayList<AppEntry>();

		appUtils = new AppUtils(this);

		// Reflects the stored global switch in the title toggle; the toggle is left as laid out
		// when the pref is not "enabled".
		if (AppUtils.getNamedPref(this, "applock", "eord").contentEquals("enabled"))
		{
			lockToggle = (CompoundButton) findViewById(R.id.titlelockappbtn);
			if (lockToggle != null)
				lockToggle.setChecked(true);
		}

		// Loads apps off the UI thread; the list appears in onPostExecute, so installedApps is
		// empty until then.
		new LoadAppsTask().execute();

		// The ids 1 to 3 given here are the values the switch in the listener below matches on.
		MenuItem lockPassword = new MenuItem(1, getString(R.string.pass_for_apps), getResources().getDrawable(R.drawable.password));
		MenuItem securityQuestion = new MenuItem(2, getString(R.string.sec_quiestion), getResources().getDrawable(R.drawable.lock_app));
		MenuItem help = new MenuItem(3, getString(R.string.helpBtn), getResources().getDrawable(R.drawable.help_quick));

		actionMenu = new ActionMenu(this);
		actionMenu.addItem(lockPassword);
		actionMenu.addItem(securityQuestion);
		actionMenu.addItem(help);
		actionMenu.setOnMenuItemSelectedListener(new ActionMenu.OnMenuItemSelectedListener()
		{

			@Override
			public void onMenuItemSelected(ActionMenu menu, int position, int menuId)
			{
				switch (menuId)
				{
				case 1:
					showSetPasswordDialog(LockAppList.this);
					break;
				case 2:
					showSecurityQuestionDialog(LockAppList.this);
					break;
				case 3:
					if (appUtils == null)
						appUtils = new AppUtils(LockAppList.this);
					appUtils.showSimpleDialog(LockAppList.this.getString(R.string.lock_app_help), LockAppList.this.getString(R.string.lock_ap) + " " + LockAppList.this.getString(R.string.helpBtn), 0);

					break;
				}

			}

		});

		// Ads follow the "ads" pref, which defaults to true; any failure here, such as a missing
		// view, is swallowed.
		try
		{
			adView = (AdView) findViewById(R.id.adView6);
			if(AppUtils.getBooleanPref(this, "ads", true)) // check if AD are enabled or disabled
			{
				if(adView != null)
				   adView.loadAd(new AdRequest()); // load Ads
			}
			else// ads disabled
			{
				findViewById(R.id.viewlineid).setVisibility(View.GONE);
				adView.setVisibility(View.GONE);
			}
		}catch (Exception e){}
	}

	/**
	 * Request 8 is the LockActivity launched from onResume. This callback runs before the next
	 * onResume, so RESULT_OK makes that resume call setupViews instead of asking again, and result
	 * 100 closes this screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		/*
		 * Result of the password screen: once accepted, the list is set up on resume
		 */

		if (requestCode == 8 && resultCode == Activity.RESULT_OK)
			firstStart = true;
		if (requestCode == 8 && resultCode == 100)
			finish();
	}

	/**
	 * Builds an AppEntry and appends it to installedApps unless the package is one of ownPackages.
	 */
	private void addApp(String name, String type, String packageName, Drawable icon)
	{
		if (isNotOwnPackage(packageName))
		{
			AppEntry app = new AppEntry(); // prepare app to be added
			app.setName(name);
			app.setType(type);
			app.setPackageName(packageName);
			app.setIcon(icon);
			installedApps.add(app); // add app to the list
		}
	}

	/**
	 * Returns null when the package manager does not know the package; the loading loop's catch
	 * then skips that app.
	 */
	protected static AppInfo loadAppInfo(String packageName, Context context)
	{
		AppInfo appInfo = new AppInfo();
		try
		{
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
			appInfo.label = pInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
			appInfo.packageName = pInfo.packageName;
			appInfo.icon = pInfo.applicationInfo.loadIcon(context.getPackageManager());
			appInfo.setPackageInfo(pInfo);
			return appInfo;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return null;
		}
	}

	public void onClickShowSettigns(View v)
	{
		actionMenu.show(v);
	}

	/**
	 * The click has already flipped the title toggle, so isChecked gives the state the user wants.
	 * Switching on requires at least one locked app and all three credentials. The task is run
	 * with 5 on enable paths and with 7 on disable paths.
	 */
	public void onClickEnableDisable(View v)
	{
		/*
		 * 1- check if the apps list contains any locked app,so we enable the
		 * app_lock function 2- check if the apps list contains any locked app,
		 * so we can enable/disable the lock credentials service
		 */

		lockToggle = (CompoundButton) v.findViewById(R.id.titlelockappbtn);

		// Locking can only be switched on when some listed package is marked "locked" in prefs.
		boolean anyLocked = false;
		for (AppEntry app : installedApps)
		{
			if (AppUtils.getNamedPref(this, "lockappscreditionals", app.packageName).contentEquals("locked"))
			{
				anyLocked = true;
				break;
			}
		}

		if (anyLocked)
		{
			if (lockToggle != null)
			{
				if (lockToggle.isChecked())
				{
					/* check if security password and question are set */
					if (isSecurityConfigured())
					{

						AppUtils.setNamedPref(this, "applock", "eord", "enabled");
						AppUtils.showToastCompat(this, getString(R.string.lock_protection) + " " + getString(R.string.enabled), Gravity.CENTER, 40, Toast.LENGTH_SHORT);

						// The service is started before the task is run with 5, so that its
						// scheduling follows a started service.
						startLockService();
						new LockStateTask()
								.execute(5);
					}
					else
					{
						// Without a password, question and answer, help is shown and the toggle is
						// set back off.
						appUtils.showSimpleDialog(this.getString(R.string.lock_app_help), this.getString(R.string.lock_ap) + " " + getString(R.string.helpBtn), 0);
						new LockStateTask().execute(7);
						((CompoundButton) v.findViewById(R.id.titlelockappbtn)).setChecked(false);

					}
				}
				else
				{

					// Removing "eord" is how "disabled" is stored; state 7 ends in stopLockService
					// once the task finishes.
					AppUtils.removePrefs(this, "applock", new String[] { "eord" });
					AppUtils.showToastCompat(this, getString(R.string.lock_protection) + " " + getString(R.string.disabled), Gravity.CENTER, 40, Toast.LENGTH_SHORT);
					new LockStateTask().execute(7);
				}
			}
		}
		else
		{
			// With nothing locked, the switch is forced off and a hint is shown, whatever the user
			// tapped.
			if (lockToggle != null)
				lockToggle.setChecked(false);
			AppUtils.removePrefs(this, "applock", new String[] { "eord" });

			AppUtils.showToastCompat(this, getString(R.string.lock_app_help2), Gravity.CENTER, 40, Toast.LENGTH_LONG);
		}

	}

	/**
	 * Setting lockedApps to null tells the row toggle handler that positions now index
	 * installedApps.
	 */
	public void onClickShowAllApps(View v)
	{
		if (installedApps != null)
		{
			installedApps = removeDuplicates(installedApps);
			lockedApps = null;
		}
		ToggleButton showAllApps = (ToggleButton) findViewById(R.id.all_app_tglbtn);
		ToggleButton showLockedApps = (ToggleButton) findViewById(R.id.locked_app_tglbtn);
		if (showAllApps != null)
			showAllApps.setChecked(true);
		if (showLockedApps != null)
			showLockedApps.setChecked(false);

		adapter = new AppAdapter(this, R.layout.app_lock_row, installedApps);
		appList.setAdapter(adapter);
	}

	/**
	 * Rebuilt from installedApps on every click, so apps locked or unlocked since the last click
	 * are reflected.
	 */
	public void onClickShowLockedApps(View v)
	{

		lockedApps = new ArrayList<AppEntry>();

		CompoundButton showAllApps = (ToggleButton) findViewById(R.id.all_app_tglbtn);
		CompoundButton showLockedApps = (ToggleButton) findViewById(R.id.locked_app_tglbtn);
		if (showLockedApps != null)
			showLockedApps.setChecked(true);
		if (showAllApps != null)
			showAllApps.setChecked(false);

		// filter installed app from the locked one
		for (AppEntry app : installedApps)
		{
			if ((AppUtils.getNamedPref(this, "lockappscreditionals", app.packageName)).contentEquals("locked"))
			{
				lockedApps.add(app);
			}
		}

		if (lockedApps != null)
		{
			lockedApps = removeDuplicates(lockedApps);
			adapter = new AppAdapter(this, R.layout.app_lock_row, lockedApps);
			appList.setAdapter(adapter);
		}
	}

	/**
	 * Static so it can be shown over any activity. Both fields must be non-empty and equal;
	 * otherwise a toast is shown and a fresh dialog opens. On success the password is stored as
	 * "lockpass" in "lockcreditionals". During first-time setup the question dialog follows.
	 */
	protected static void showSetPasswordDialog(final Activity activity)
	{
		final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		LinearLayout ll = new LinearLayout(activity);
		ll.setOrientation(LinearLayout.VERTICAL);
		int p = 5;

		alert.setTitle(R.string.app_lock_pass);

		TextView tw = new TextView(activity);
		tw.setText(activity.getString(R.string.new_pass));
		tw.setPadding(p, p, p, p);
		ll.addView(tw);// set new pass TextView as the first view

		final EditText passET = new EditText(activity);
		passET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		ll.addView(passET);// set pass EditText as the second View

		TextView tw2 = new TextView(activity);
		tw2.setText(activity.getString(R.string.new_pass_again));
		tw2.setPadding(p, p, p, p);
		ll.addView(tw2);// set new pass again TextView as the third view

		final EditText passET2 = new EditText(activity);
		passET2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		ll.addView(passET2);// set pass2 EditText as the fourth View

		alert.setView(ll);

		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				String password = passET.getText().toString();
				String passwordAgain = passET2.getText().toString();

				if (!password.contentEquals("") && !passwordAgain.contentEquals(""))
				{
					if (password.contentEquals(passwordAgain))
					{
						AppUtils.setNamedPref(activity, "lockcreditionals", "lockpass", password);
						AppUtils.showToastCompat(activity, activity.getString(R.string.save_seccess), Gravity.CENTER, 40, Toast.LENGTH_SHORT);

						if (pendingSetup)
							showSecurityQuestionDialog(currentActivity);
					}
					else
					{
						AppUtils.showToastCompat(activity, activity.getString(R.string.password_not_match), Gravity.CENTER, 40, Toast.LENGTH_SHORT);
						showSetPasswordDialog(activity);
					}
				}
				else
				{
					AppUtils.showToastCompat(activity, activity.getString(R.string.password_empty), Gravity.CENTER, 40, Toast.LENGTH_SHORT);
					showSetPasswordDialog(activity);
				}
			}
		});
		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.dismiss();
				if (currentActivity != null)
					currentActivity.finish();
			}
		});

		// Handles Back only on key release and when not canceled, consuming it by returning true;
		// every other key returns false so the dialog handles it normally.
		alert.setOnKeyListener(new DialogInterface.OnKeyListener()
		{

			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && !event.isCanceled())
				{
					dialog.cancel();
					if (currentActivity != null)
						currentActivity.finish();
				}
				else
					return false;

				return true;
			}
		});

		alert.show();

	}

	/**
	 * Keeps the first entry for each name and removes later ones in place, returning the same
	 * list. Example: names A, B, A become A, B. Two packages with the same label therefore show as
	 * one row.
	 */
	private ArrayList<AppEntry> removeDuplicates(ArrayList<AppEntry> appsList)
	{

		Set<String> names = new HashSet<String>();
		for (Iterator<AppEntry> i = appsList.iterator(); i.hasNext();)
		{
			if (!names.add(i.next().name))
			{
				i.remove();
			}
		}

		return appsList;
	}

	/**
	 * Prefilled with the stored question and answer so they can be edited. Both fields must be
	 * non-empty, or the dialog reopens. Any exception while building it is swallowed, so no dialog
	 * appears.
	 */
	private static void showSecurityQuestionDialog(final Activity activity)
	{
		try
		{
			final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			LinearLayout ll = new LinearLayout(activity);
			ll.setOrientation(LinearLayout.VERTICAL);
			int p = 5;

			TextView tw = new TextView(activity);
			tw.setText(activity.getString(R.string.sec_quiestion) + ":");
			tw.setPadding(p, p, p, p);
			ll.addView(tw);// set question TextView as the first view

			final EditText questionET = new EditText(activity);
			questionET.setText(AppUtils.getNamedPref(activity, "lockcreditionals", "secQuiestion"));
			ll.addView(questionET);// set question EditText as the second View

			TextView tw2 = new TextView(activity);
			tw2.setText(activity.getString(R.string.sec_answer) + ":");
			tw2.setPadding(p, p, p, p);
			ll.addView(tw2);// set answer TextView as the third view

			final EditText answerET = new EditText(activity);
			answerET.setText(AppUtils.getNamedPref(activity, "lockcreditionals", "secAnswer"));
			ll.addView(answerET);// set answer EditText as the fourth View

			alert.setView(ll);

			alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					String question = questionET.getText().toString();
					String answer = answerET.getText().toString();

					if (!question.contentEquals("") && !answer.contentEquals(""))
					{
						AppUtils.setNamedPref(activity, "lockcreditionals", "secQuiestion", question);
						AppUtils.setNamedPref(activity, "lockcreditionals", "secAnswer", answer);
						AppUtils.showToastCompat(activity, activity.getString(R.string.save_seccess), Gravity.CENTER, 40, Toast.LENGTH_SHORT);
						// This ends first-time setup. The activity restarts with its own intent
						// plus "firstSt", so the new instance lists apps without asking for the
						// password just set.
						if (pendingSetup)
						{
							pendingSetup = false;
							AppUtils.showToastCompat(activity, activity.getString(R.string.lock_app_help2), Gravity.CENTER, 40, Toast.LENGTH_LONG);

							Intent intent = activity.getIntent();
							intent.putExtra("firstSt", true);
							activity.finish();
							activity.startActivity(intent);
						}

					}
					else
					{
						AppUtils.showToastCompat(activity, activity.getString(R.string.empty_sec), Gravity.CENTER, 40, Toast.LENGTH_SHORT);
						showSecurityQuestionDialog(activity);
					}
				}
			});
			alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					dialog.dismiss();
					if (currentActivity != null)
						currentActivity.finish();
				}
			});

			alert.setOnKeyListener(new DialogInterface.OnKeyListener()
			{

				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
				{
					if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && !event.isCanceled())
					{
						dialog.cancel();
						if (currentActivity != null)
							currentActivity.finish();
					}
					else
						return false;

					return true;
				}
			});

			alert.show();
		}
		catch (Exception e) {}

	}

	/**
	 * Exact, case-sensitive comparison against each entry of ownPackages.
	 */
	private boolean isNotOwnPackage(String aPackage)
	{
		for (String ownPackage : ownPackages)
		{
			if (aPackage.contentEquals(ownPackage))
				return false;
		}

		return true;
	}

	/**
	 * Passes the current locked package list to the service as "pNames" and sets a repeating
	 * hourly schedule through LockScheduler.
	 */
	private void startLockService()
	{
		Intent serviceIntent = new Intent(LockAppList.this, LockAppService.class);
		serviceIntent.putExtra("screen_state", false);
		serviceIntent.putExtra("pNames", LockActivity.getLockedPackages(this));

		startService(serviceIntent);
		new LockScheduler(this).startRepeating(AlarmManager.INTERVAL_HOUR);
	}

	/**
	 * Cancels scheduler ids 1 and 2 before stopping the service.
	 */
	private void stopLockService()
	{

		LockScheduler scheduler = new LockScheduler(this);
		scheduler.cancel(1);
		scheduler.cancel(2);
		// stop the service
		stopService(new Intent(LockAppList.this, LockAppService.class));
	}

	/**
	 * True only when the question, the answer and the lock password are all non-empty.
	 */
	private boolean isSecurityConfigured()
	{
		return !AppUtils.getNamedPref(this, "lockcreditionals", "secQuiestion").contentEquals("") && !AppUtils.getNamedPref(this, "lockcreditionals", "secAnswer").contentEquals("")
				&& !AppUtils.getNamedPref(this, "lockcreditionals", "lockpass").contentEquals("");
	}

	/**
	 * An empty "lockpass" means setup has never finished, so the password dialog is shown and the
	 * setup state is recorded. Otherwise the password is checked first, unless firstStart is
	 * already set.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		if (!AppUtils.getNamedPref(this, "lockcreditionals", "lockpass").contentEquals(""))
		{
			if (!firstStart)
			{
				Intent intent = new Intent(LockAppList.this, LockActivity.class);
				intent.putExtra("lunchFromApp", launchedFromApp);
				startActivityForResult(intent, 8);
			}
			else
			{
				setupViews();
			}
		}
		else
		{
			showSetPasswordDialog(this);
			pendingSetup = true;
			currentActivity = this;
		}
	}
	
	/**
	 * Only the activity that began setup clears pendingSetup, so destroying another instance
	 * leaves a running setup intact.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A first setup left unfinished ends with its screen.
		if (currentActivity == this)
			pendingSetup = false;
		try {
			if(adView != null)
			{
				adView.removeAllViews();;
				adView.destroy();
			}
		} catch (Exception e){}
	}
	
	/**
	 * Analytics start and stop are both gated on the "analytics" pref, which defaults to true.
	 */
	@Override
	public void onStart() 
	{
		super.onStart();
		if(AppUtils.getBooleanPref(this, "analytics", true)) {
			EasyTracker.getInstance(this).activityStart(this);
		}
	}
	
	@Override
	public void onStop() 
	{
		super.onStop();
		if(AppUtils.getBooleanPref(this, "analytics", true)) {
			EasyTracker.getInstance(this).activityStop(this);
		}

	}	

	/* wrapper class */
	static class AppInfo
	{
		protected String label;
		protected String packageName;
		protected Drawable icon;
		protected PackageInfo packageInfo;

		protected void setPackageInfo(PackageInfo pInfo)
		{
			packageInfo = pInfo;
		}

		protected PackageInfo getPackageInfo()
		{
			return packageInfo;
		}
	}

	/**
	 * One list row: name is the key for duplicate removal, and packageName is the key in the lock
	 * prefs.
	 */
	public static class AppEntry
	{
		protected String name;
		protected String type;
		protected String packageName;
		protected Drawable icon;

		public String getName()
		{
			return name;
		}

		public void setName(String value)
		{
			name = value;
		}

		public String getType()
		{
			return type;
		}

		public void setType(String value)
		{
			type = value;
		}

		public String getPackageName()
		{
			return packageName;
		}

		public void setPackageName(String value)
		{
			packageName = value;
		}

		public Drawable getIcon()
		{
			return icon;
		}

		public void setIcon(Drawable value)
		{
			icon = value;
		}
	}

	/**
	 * Binds rows to a list and owns every row toggle. Each toggle is tagged with its position, so
	 * the handler can find the entry in installedApps, or in lockedApps when that list is shown.
	 */
	private class AppAdapter extends ArrayAdapter<AppEntry> implements CompoundButton.OnCheckedChangeListener
	{
		private ArrayList<AppEntry> items;
		/**
		 * Shared field reassigned on every getView call; only meaningful inside the current call.
		 */
		private ViewHolder holder;

		public AppAdapter(Context context, int textViewResourceId, ArrayList<AppEntry> objects)
		{
			super(context, textViewResourceId, objects);
			items = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			if (view == null)
			{
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.app_lock_row, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) view.findViewById(R.id.app_lock_icon);
				holder.nameView = (TextView) view.findViewById(R.id.app_lock_name);
				holder.typeView = (TextView) view.findViewById(R.id.app_lock_type);
				holder.toggle = (ToggleButton) view.findViewById(R.id.toggleBtn);
				view.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) view.getTag();
			}
			AppEntry appEntry = items.get(position);
			if (appEntry != null)
			{
				holder.toggle.setTag(position);

				// The listener is detached while the stored state is applied. Otherwise setChecked
				// on a recycled row would fire onCheckedChanged and lock or unlock the wrong
				// package.
				holder.toggle.setOnCheckedChangeListener(null);

				if ((AppUtils.getNamedPref(LockAppList.this, "lockappscreditionals", appEntry.getPackageName())).contentEquals("locked"))
				{
					holder.toggle.setChecked(true);
				}
				else
				{
					holder.toggle.setChecked(false);
				}
				holder.icon.setBackgroundDrawable(appEntry.getIcon());
				holder.nameView.setText(appEntry.getName());
				holder.typeView.setText(appEntry.getType());

				holder.toggle.setOnCheckedChangeListener(this);
			}
			return view;
		}

		/**
		 * Unchecking removes the package's pref and reschedules when locking is enabled. If no
		 * locked app remains, it also switches locking off, stops the service and removes "eord".
		 * Checking stores "locked" and reschedules when enabled.
		 */
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			AppEntry[] apps;
			int position = (Integer) buttonView.getTag();

			if (lockedApps == null)
				apps = installedApps.toArray(new AppEntry[installedApps.size()]);
			else
				apps = lockedApps.toArray(new AppEntry[installedApps.size()]);

			if (!buttonView.isChecked())
			{

				AppUtils.removePrefs(LockAppList.this, "lockappscreditionals", new String[] { apps[position].packageName });
				AppUtils.showToastCompat(LockAppList.this, getString(R.string.unlocked, apps[position].name), Gravity.CENTER, 40, Toast.LENGTH_SHORT);
				
				if (AppUtils.getNamedPref(LockAppList.this, "applock", "eord").contentEquals("enabled"))
					new LockStateTask().execute(5);

				lockToggle = (CompoundButton) findViewById(R.id.titlelockappbtn);
				boolean anyLocked = false;
				for (AppEntry app : installedApps)
				{
					if (AppUtils.getNamedPref(LockAppList.this, "lockappscreditionals", app.packageName).contentEquals("locked"))
					{
						anyLocked = true;
						break;
					}
				}

				if (!anyLocked)
				{
					if (lockToggle != null)
					{
						lockToggle.setChecked(false);
						stopLockService();
						AppUtils.removePrefs(LockAppList.this, "applock", new String[] { "eord" });
					}
				}
			}
			else
			{
				AppUtils.setNamedPref(LockAppList.this, "lockappscreditionals", apps[position].packageName, "locked");
				AppUtils.showToastCompat(LockAppList.this, getString(R.string.locked, apps[position].name), Gravity.CENTER, 40, Toast.LENGTH_SHORT);
				if (AppUtils.getNamedPref(LockAppList.this, "applock", "eord").contentEquals("enabled"))
					new LockStateTask().execute(5);
			}
		}
	}

	class ViewHolder
	{
		ImageView icon;
		TextView nameView;
		TextView typeView;
		ToggleButton toggle;
	}

	/**
	 * Run with 5 or 7. The background step cancels scheduler id 1, schedules with 60L and
	 * "changed" plus the state, then waits 70 ms. Afterwards it cancels id 1 again: state 5
	 * schedules with 500L and "e", and state 7 stops the service. Any other value only cancels id
	 * 1.
	 */
	class LockStateTask extends AsyncTask<Integer, Integer, Integer>
	{
		LockScheduler scheduler;

		public LockStateTask()
		{
			super();
			this.scheduler = new LockScheduler(LockAppList.this);
		}

		@Override
		protected Integer doInBackground(Integer... params)
		{
			return runTask(params);
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			applyResult(result);
		}

		@Override
		protected void onPreExecute()
		{

		}

		protected Integer runTask(Integer... params)
		{
			scheduler.cancel(1);

			// The locked package list is read at run time, so the schedule carries the prefs as
			// they are when the task runs.
			if (params[0] == 5)// enable
				scheduler.schedule(60L, "changed", 5, LockActivity.getLockedPackages(LockAppList.this));

			if (params[0] == 7) // disable
				scheduler.schedule(60L, "changed", 7, LockActivity.getLockedPackages(LockAppList.this));

			try
			{
				Thread.sleep(70);
			}
			catch (InterruptedException e)
			{}

			return params[0];
		}

		protected void applyResult(Integer state)
		{
			scheduler.cancel(1);
			if (state == 5)
				scheduler.schedule(500L, "e", 0, LockActivity.getLockedPackages(LockAppList.this));
			if (state == 7)
				stopLockService();
		}

	}

	/**
	 * onPreExecute hides the list and shows a progress dialog. The background step fills
	 * installedApps through addApp. showResults then removes duplicates, attaches a new adapter,
	 * shows the list and dismisses the dialog; its exceptions are swallowed.
	 */
	class LoadAppsTask extends AsyncTask<Void, Void, Void>
	{

		@Override
		protected Void doInBackground(Void... params)
		{

			return loadInstalledApps();
		}

		@Override
		protected void onPostExecute(Void result)
		{
			showResults(result);
		}

		protected void showResults(Void result)
		{
			try
			{

				// installedApps is read here only after the background fill has finished, because
				// onPostExecute runs after doInBackground returns.
				installedApps = removeDuplicates(installedApps);

				/*
				 * List of all installed application
				 */
				if (appList == null)
					appList = (ListView) findViewById(R.id.app_lock_list);
				/*
				 * Prepare the application with toggle button in each row
				 */
				adapter = new AppAdapter(LockAppList.this, R.layout.app_lock_row, installedApps);
				if (appList != null && adapter != null)
				{
					appList.setCacheColorHint(Color.TRANSPARENT);
					appList.setAdapter(adapter);
				}
				appList.setVisibility(View.VISIBLE);
				if (progressDialog != null)
					progressDialog.dismiss();

			}
			catch (Exception e) {}
		}

		@Override
		protected void onPreExecute()
		{
			try
			{
				appList = (ListView) findViewById(R.id.app_lock_list);
				if (appList != null)
					appList.setVisibility(View.GONE);
				progressDialog = ProgressDialog.show(LockAppList.this, getString(R.string.loading), getString(R.string.please_wait), true);

			}
			catch (Exception e) {}
		}

		/**
		 * Queries every activity with MAIN and LAUNCHER and sorts them by display label, so the
		 * list is alphabetical. An app with several launcher activities yields several entries,
		 * which showResults later reduces to the first per name.
		 */
		protected Void loadInstalledApps()
		{
			PackageManager packageManager = getPackageManager();
			Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);
			launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			final List<ResolveInfo> appsList = packageManager.queryIntentActivities(launcherIntent, 0);

			Collections.sort(appsList, new ResolveInfo.DisplayNameComparator(packageManager));

			/* loop within the list of all installed apps */
			for (ResolveInfo resInfo : appsList)
			{
				try
				{
					AppInfo app = loadAppInfo(resInfo.activityInfo.packageName, LockAppList.this);

					// The system flag on the package's ApplicationInfo decides which type label
					// the row shows.
					if ((app.getPackageInfo().applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM)
						addApp(app.label, getString(R.string.system_app), app.packageName, app.icon);
					else
						addApp(app.label, getString(R.string.third_party_app), app.packageName, app.icon);

				}
				catch (Exception e){}

			}

			// Void result; the work is the side effect on installedApps.
			return null;
		}
	}

}
