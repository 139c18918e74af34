/*
 * Shows a password lock screen. It can show the icon of the package named in the "pName" extra and
 * an ad banner that the "ads" preference controls. A correct password sets RESULT_OK and finishes;
 * before that, if the "eord" value under "applock" is "enabled", it starts LockAppsTask, which
 * passes the current locked-package list to LockScheduler. Cancel and back either return result
 * 100, when the "lunchFromApp" extra was true, or go to the home screen. A forgotten password can
 * be reset by answering the stored security question.
 */
package com.valvorio.smsbackuprestore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.Map;

public class LockActivity extends Activity {

	/**
	 * Stays false unless the "lunchFromApp" extra sets it, including when there are no extras; it
	 * decides whether cancel returns to the caller or goes home.
	 */
	private boolean launchedFromApp;
	private AdView adView;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lockview);
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			String pName = extras.getString("pName");
			if (pName != null) {
				// Any lookup failure, such as a package that is not installed, leaves the icon
				// view unchanged.
				try {
					PackageManager pm=getPackageManager();
					PackageInfo pi=pm.getPackageInfo(pName, PackageManager.GET_PERMISSIONS);
					if (pi != null) {
						ImageView appicon = (ImageView) findViewById(R.id.appicon);
						appicon.setBackgroundDrawable(pi.applicationInfo.loadIcon(pm));
					}
				} catch (Exception ex) {
				}
			}
			launchedFromApp = extras.getBoolean("lunchFromApp");
			try {
				// Ads default to on; when they are off, both the divider line and the ad view are
				// hidden.
				if(AppUtils.getBooleanPref(this, "ads", true)){
					adView = (AdView)this.findViewById(R.id.adView2);
					if (adView != null) {
						adView.loadAd(new AdRequest());
					}
				} else {
					findViewById(R.id.viewlineid).setVisibility(View.GONE);
					View adContainer = findViewById(R.id.adView2);
					if (adContainer != null) {
						adContainer.setVisibility(View.GONE);
					}
				}
			} catch(Exception ex){
			}
		}
	}

	public void onClickCheckPass(View v){
		AppUtils prefs = new AppUtils(this);
		EditText enteredPassword = (EditText) findViewById(R.id.lockpassword);
		if (enteredPassword != null) {
			String savedPassword = AppUtils.getNamedPref(this, "lockcreditionals", "lockpass");
			// The whole typed string is compared exactly, with case counted.
			if(enteredPassword.getText().toString().contentEquals(savedPassword)){
				if(AppUtils.getNamedPref(this, "applock", "eord").contentEquals("enabled")){
					// The task starts before finish(), and its callbacks still run afterwards with
					// this activity as the scheduler's context.
					new LockAppsTask().execute();
				}
				setResult(RESULT_OK);
				finish();
			} else {
				prefs.showToastWithDuration(getString(R.string.incorrect_password),Gravity.BOTTOM,40,Toast.LENGTH_SHORT);
			}
		}
	}

	public void onClickCancel(View v){
		if(launchedFromApp){
			// Result 100 lets the caller tell a cancelled lock apart from RESULT_OK.
			setResult(100);
			finish();
		} else {
			// Sends the user to the home screen instead of back to whatever lies under this lock.
			Intent homeIntent = new Intent(Intent.ACTION_MAIN);
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			homeIntent.addCategory(Intent.CATEGORY_HOME);
			startActivity(homeIntent);
			finish();
		}
	}

	public void forgetPassword(View v){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView questionLabel = new TextView(this);
		questionLabel.setText(getString(R.string.sec_quiestion));
		questionLabel.setPadding(5, 5, 5, 5);
		layout.addView(questionLabel);
		TextView question = new TextView(this);
		question.setText(AppUtils.getNamedPref(this, "lockcreditionals", "secQuiestion"));
		question.setBackgroundColor(Color.rgb(210, 210, 210));
		question.setTextColor(Color.rgb(80, 80, 80));
		question.setPadding(7, 5, 5, 5);
		question.setTextSize(14);
		layout.addView(question);
		TextView answerLabel = new TextView(this);
		answerLabel.setText(getString(R.string.sec_answer));
		answerLabel.setPadding(5, 5, 5, 5);
		layout.addView(answerLabel);
		final EditText answer = new EditText(this);
		layout.addView(answer);
		alert.setView(layout);
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String ans = answer.getText().toString();

				// A blank answer is rejected before any comparison, so an empty stored answer can
				// never match. Each wrong answer reopens the dialog through forgetPassword, which
				// does not use its View argument, so null is fine.
				if(!ans.contentEquals("")){
					if (AppUtils.getNamedPref(LockActivity.this, "lockcreditionals", "secAnswer").contentEquals(ans)) {
						// A correct answer opens the set-password dialog while this lock screen
						// stays open.
						LockAppList.showSetPasswordDialog(LockActivity.this);
					}else {
						AppUtils.showToastCompat(LockActivity.this, getString(R.string.incorrect_answer), Gravity.CENTER, 40, Toast.LENGTH_SHORT);
						forgetPassword(null);
					}

				} else {
					AppUtils.showToastCompat(LockActivity.this, getString(R.string.incorrect_answer), Gravity.CENTER, 40, Toast.LENGTH_SHORT);
					forgetPassword(null);
				}
			}
		});
		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();						
			}
		});
		alert.show();
	}

	@Override
	public void onBackPressed() {

		// Behaves the same as onClickCancel, so the back key goes to the same two outcomes.
		if(launchedFromApp){
			setResult(100);
			finish();
		} else {
			Intent homeIntent = new Intent(Intent.ACTION_MAIN);
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			homeIntent.addCategory(Intent.CATEGORY_HOME);
			startActivity(homeIntent);
			finish();
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Errors while tearing down the ad are ignored, since super.onDestroy has already run.
		try{
			if (adView != null) {
				adView.removeAllViews();
				adView.destroy();
			}
		}catch (Exception e) {
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Tracking starts and stops only while the "analytics" preference is set, and it defaults
		// to true.
		if (AppUtils.getBooleanPref(this, "analytics", true)) {
			EasyTracker.getInstance(this).activityStart(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (AppUtils.getBooleanPref(this, "analytics", true)) {
			EasyTracker.getInstance(this).activityStop(this);
		}
	}

	/** The locked packages (the keys of "lockappscreditionals"), comma-separated. */
	static String getLockedPackages(Context context) {
		Map<String, ?> lockedApps = context.getSharedPreferences("lockappscreditionals", Context.MODE_PRIVATE).getAll();
		// For example, keys a and b build "a,b," and the trailing comma is cut to give "a,b"; with
		// no keys the result is "". The order is the map's iteration order.
		String lockedAppsList = "";
		for (String s : lockedApps.keySet()) {
			lockedAppsList += s + ",";
		}
		if (lockedApps.size() > 0) {
			lockedAppsList = lockedAppsList.substring(0, lockedAppsList.length() - 1);
		}
		return lockedAppsList;
	}

	/**
	 * onPreExecute, on the UI thread, cancels id 1 and schedules "changed". The background step
	 * then sleeps 200 ms, and onPostExecute cancels id 1 again and schedules "e" with the locked
	 * list. This puts the two schedule calls at least 200 ms apart.
	 */
	class LockAppsTask extends AsyncTask<Void, Void, Void> {
		LockScheduler scheduler = new LockScheduler(LockActivity.this);

		protected Void pauseInBackground(Void... params) {
			try {
				// An interruption just ends the pause early, and the task still reaches
				// onPostExecute.
				Thread.sleep(200);
			} catch (InterruptedException e) {
				
			}
			return null;
		}

		protected void resumeLockService(Void result) {
			scheduler.cancel(1);
			scheduler.schedule(500L, "e", 0, getLockedPackages(LockActivity.this));
		}

		@Override
		protected Void doInBackground(Void... params) {
			return pauseInBackground(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			resumeLockService(result);
		}

		@Override
		protected void onPreExecute() {
			scheduler.cancel(1);
			scheduler.schedule(110L, "changed", 6, "");
		}

	}

}
