/*
 * Shows the progress of an SMS export that ExportService runs, and reports its outcome. onCreate
 * starts the service when stored backup choices exist and the "backup_service_running" preference
 * marks no run. onResume registers a receiver for "valvorio.SMSBACKUP" broadcasts; these update
 * the progress views and, once an intent carries "finished", call showBackupResult.
 * showBackupResult reads lists through AppUtils.loadList, then either shares the exported file or
 * shows a dialog, and deletes the same-named files in the private "store" directory. The static
 * interstitial and SmsConstants.interstitialCount are shared by every instance and by the static
 * result methods.
 */
package com.valvorio.smsbackuprestore.export;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.valvorio.smsbackuprestore.AppBackupRestore;
import com.valvorio.smsbackuprestore.AppUtils;
import com.valvorio.smsbackuprestore.R;
import com.valvorio.smsbackuprestore.SmsConstants;

import java.io.File;
import java.util.ArrayList;

public class ExportActivity extends Activity {
    private AdView adView;
    private ProgressBar backupProgress;
    private TextView backupText;
    private TextView percentText;
    private TextView progressTotalText;
    /**
     * Loaded from "backup_choices" in onCreate; null means no export is pending.
     */
    private ArrayList<String> backupChoices;
    private BroadcastReceiver progressReceiver;
    /**
     * Static so the ad loaded in onCreate can be passed to the dialogs from the static
     * showBackupResult, and survives the activity being recreated.
     */
    private static InterstitialAd interstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s_backup_activity);
        // The tracker's return value is discarded, and any exception is swallowed so analytics
        // setup cannot stop the screen from opening.
        try {
            ((AppBackupRestore) getApplication())
                    .getTracker(AppBackupRestore.TrackerType.APP_TRACKER);
        } catch (Exception ignored) {
        }
        backupChoices = AppUtils.loadList(this, "backup_choices");
        if (backupChoices != null) {
            // When a run is already flagged, the service is not started again and the activity
            // only displays the progress it broadcasts.
            if (!AppUtils.getBooleanPref(this, "backup_service_running", false)) {

                try {
                    if (AppUtils.getBooleanPref(this, "ads", true)) {
                        // Interstitials are limited to while SmsConstants.interstitialCount is below 3.
                        // An existing ad is replaced only when it is missing or not yet loaded.
                        if (SmsConstants.interstitialCount < 3) {
                            if ((interstitialAd == null) || ((interstitialAd != null) && (!interstitialAd.isLoaded()))) {
                                interstitialAd = new InterstitialAd(this);
                                interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
                                interstitialAd.loadAd(AppUtils.buildAdRequest());
                            }
                        }


                    }
                } catch (Exception e) {
                }


                startService(new Intent(this, ExportService.class));
            }
        } else {
            // With no choices and no run flagged there is nothing to show, so the screen closes;
            // with a run flagged it stays open to display progress.
            if (!AppUtils.getBooleanPref(this, "backup_service_running", false)) {
                finish();
            }
        }
        setupAds();
    }


    @SuppressWarnings("deprecation")
    public void onClickCancel(View view) {
        // Clearing the flag matters: after this, goBack and onBackPressed finish instead of moving
        // the task back, and a later onCreate may start a new run.
        stopService(new Intent(this, ExportService.class));
        AppUtils.setBooleanPref(this, "backup_service_running", false);
        finish();
    }

    // Once the export has finished, either hands the exported file on or shows the result dialog.
    @SuppressWarnings("deprecation")
    public static void showBackupResult(final Activity activity) {
        try {
            ArrayList<String> summaries = AppUtils.loadList(activity,
                    "show_backup_sumary");
            ArrayList<String> failures = AppUtils.loadList(activity,
                    "show_backup_failed");
            ArrayList<String> choices = AppUtils.loadList(activity,
                    "backup_choices");

            // Index 0 of the choices is the export type (0 text, 1 CSV) and index 2 the
            // destination (0 share by e-mail). A null or short list throws, and the outer catch
            // then silently skips the result.
            int type = AppUtils.parseIntOr(choices.get(0), -1);
            int destination = AppUtils.parseIntOr(choices.get(2), -1);
            // Only destination 0 shares the exported file. Any other value, including the -1 parse
            // fallback, takes the dialog path.
            if (destination == 0) {
                // Either list being present means the service recorded an outcome; with both null
                // nothing is shared or cleared.
                if (summaries != null || failures != null) {
                    // Type 0 shares SmsBackup.txt and type 1 shares SmsBackup.csv; any other type
                    // shares nothing but still clears the stored lists below. For example, choices
                    // ["1", x, "0"] give type 1 and destination 0, so the CSV is shared.
                    if (type == 0) {
                        File file = new File(AppUtils.getBackupDir(activity)
                                + "/SmsBackup.txt");
                        if (file != null) {
                            AppUtils.shareFile(activity, file);
                        }
                    }
                    if (type == 1) {
                        File file = new File(AppUtils.getBackupDir(activity)
                                + "/SmsBackup.csv");
                        if (file != null) {
                            AppUtils.shareFile(activity, file);
                        }

                    }

                    // With "backup_choices" gone, a later onCreate loads null and, if no run is
                    // flagged, closes straight away.
                    try {
                        File file = new File(activity.getDir("store", Context.MODE_PRIVATE), "backup_choices");
                        file.delete();

                    } catch (Exception ignored) {
                    }
                    try {

                        File file2 = new File(activity.getDir("store", Context.MODE_PRIVATE), "show_backup_sumary");
                        file2.delete();

                        File file3 = new File(activity.getDir("store", Context.MODE_PRIVATE), "show_backup_failed");
                        file3.delete();
                    } catch (Exception ignored) {
                    }

                    // A height of 1 pixel aligned to the top collapses the progress container once
                    // the result is handled.
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, 1);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    RelativeLayout backupProgress = (RelativeLayout) activity.findViewById(R.id.backup_progress);
                    if (backupProgress != null) {
                        backupProgress.setLayoutParams(layoutParams);
                    }

                    if (AppUtils.getBooleanPref(activity, "vibration_key", true)) {
                        AppUtils.vibrate(100, activity);
                    }

                }
            } else {
                // Dialog path: a summary takes precedence over failures, and only each list's
                // first element is shown.
                if (summaries != null || failures != null) {

                    if (summaries != null) {
                            showResultDialog(activity, summaries.get(0), activity.getString(R.string.export_completed), 0, R.string.ok, 0, false, true, interstitialAd );
                            File file = new File(activity.getDir("store", Context.MODE_PRIVATE), "show_backup_sumary");
                            file.delete();

                            // Only the summary branch removes "backup_choices"; after a
                            // failure-only outcome the choices stay stored.
                            file = new File(activity.getDir("store", Context.MODE_PRIVATE), "backup_choices");
                            file.delete();
                    } else if (failures != null) {
                        showMessageDialog(activity, failures.get(0), activity.getString(R.string.app_name), 0, R.string.ok, false, interstitialAd);
                    }


                    // The failures file is removed on both dialog branches, and the summary file
                    // is already gone when a summary was shown.
                    File file = new File(activity.getDir("store", Context.MODE_PRIVATE), "show_backup_failed");
                    file.delete();

                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, 1);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    RelativeLayout backupProgress = (RelativeLayout) activity.findViewById(R.id.backup_progress);
                    if (backupProgress != null) {
                        backupProgress.setLayoutParams(layoutParams);
                    }

                    if (AppUtils.getBooleanPref(activity, "vibration_key", true)) {
                        AppUtils.vibrate(100, activity);
                    }
                    // The rating prompt follows only the dialog path, never the share path.
                    onResultShown(activity);
                }
            }
        } catch (Exception e) {
        }
    }

    // The result dialog; with showAd, a loaded interstitial follows it and is counted in
    // SmsConstants.interstitialCount, which caps the ads at 3 (as BackupController does).
    private static void showResultDialog(Activity activity, String message, String title, int icon,
            int positiveRes, int negativeRes, boolean finishOnOk, boolean showAd, InterstitialAd ad) {
        // The dialog is shown first, so an interstitial shown next appears on top of it.
        AppUtils.showDialogWithButtons(activity, message, title, icon, positiveRes, negativeRes, finishOnOk);
        // Every condition must hold. For example, with the count at 2 and a loaded ad, the ad
        // shows and the count becomes 3. Later calls then skip the ad, and onCreate stops loading
        // new ones.
        if (showAd && ad != null && ad.isLoaded() && SmsConstants.interstitialCount < 3
                && AppUtils.getBooleanPref(activity, "ads", true)) {
            ad.show();
            SmsConstants.interstitialCount++;
        }
    }

    // A one-button message dialog, followed by a loaded interstitial like the result dialog.
    private static void showMessageDialog(Activity activity, String message, String title, int icon,
            int positiveRes, boolean finishOnOk, InterstitialAd ad) {
        // Passes 0 as the negative button and always asks for the ad.
        showResultDialog(activity, message, title, icon, positiveRes, 0, finishOnOk, true, ad);
    }

    // After a shown result, the app's rating prompt gets its turn.
    private static void onResultShown(Activity activity) {
        new AppUtils(activity).promptRateApp(activity);
    }

    @SuppressWarnings("deprecation")
    public void OnClickMoreApps(View view) {
    }
    @SuppressWarnings("deprecation")
    private void setupAds() {
        // Ads are on unless the "ads" preference is false.
        if (AppUtils.getBooleanPref(this, "ads", true)) {
            try{
                // An "ad_type" of "1" uses the native view from the layout; any other value,
                // including the "0" default, builds a medium-rectangle banner in code.
                if((AppUtils.getStringPref(this, "ad_type", "0")).contentEquals("1")){
                    final NativeExpressAdView nativeAdView = (NativeExpressAdView) findViewById(R.id.adView);
                    nativeAdView.setVisibility(View.VISIBLE);
                    nativeAdView.setAdListener(new AdListener() {
                        @Override
                        public final void onAdFailedToLoad(final int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            // Hiding the view on failure avoids leaving an empty ad area.
                            nativeAdView.setVisibility(View.GONE);
                        }
                    });
                    nativeAdView.loadAd(AppUtils.buildAdRequest());
                }else{
                    // The banner is added into this placeholder, and the whole placeholder is
                    // hidden if the banner fails to load.
                    final RelativeLayout placeholder = (RelativeLayout) findViewById(R.id.placeforads);
                    adView = new AdView(this);
                    adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
                    adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                        }

                        @Override
                        public void onAdFailedToLoad(int errorNo) {
                            try {
                                placeholder.setVisibility(View.GONE);
                            } catch (Exception ignored) {
                            }
                        }
                    });
                    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    rlp.addRule(RelativeLayout.ALIGN_BOTTOM);
                    placeholder.addView(adView, rlp);
                    adView.loadAd(AppUtils.buildAdRequest());
                }
            } catch (Exception ignored) {
            }
        }
    }

    @SuppressWarnings("deprecation")
    public void goBack(View view) {
        // While an export runs, the task goes to the background instead of finishing, so this
        // screen can be returned to with its progress.
        if (AppUtils.getBooleanPref(this, "backup_service_running", false)) {
            moveTaskToBack(true);
        } else {
            finish();
            overridePendingTransition(R.anim.tr_from_left_to_right_2,
                    R.anim.fade_out_500);
        }
    }


    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        // Same rule as goBack, applied to the system back key.
        if (AppUtils.getBooleanPref(this, "backup_service_running", false)) {
            moveTaskToBack(true);
        } else {
            finish();
            overridePendingTransition(R.anim.tr_from_left_to_right_2,
                    R.anim.fade_out_500);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Analytics reporting is on unless the "analytics" preference is false; onStop checks the
        // same preference so starts and stops stay paired.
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

    @Override
    public void onPause() {
        try {
            if(adView != null){
                adView.pause();
            }
        } catch (Exception ignored) {
        }
        // Marks the screen as not in the foreground; onResume sets it back to true.
        AppUtils.setBooleanPref(this, "backup_act_running", false);
        try {
            // Wrapped in try because registration in onResume may have failed, leaving the
            // receiver null or unregistered.
            unregisterReceiver(progressReceiver);
        } catch (Exception ignored) {
        }
        super.onPause();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if(adView != null){
                adView.resume();
            }
        } catch (Exception ignored) {
        }
        AppUtils.setBooleanPref(this, "backup_act_running", true);
        try {
            IntentFilter filter = new IntentFilter("valvorio.SMSBACKUP");
            // A new receiver is created on every resume and paired with the unregister in onPause.
            progressReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {

                    if (intent != null) {

                        try {
                            // The first broadcast looks the views up lazily and fills them; if a
                            // lookup fails, the return abandons this broadcast, and the next one
                            // tries again.
                            if (backupText == null) {
                                backupText = (TextView) findViewById(R.id.backup_text);
                                backupText.setText(intent
                                        .getStringExtra("backupText"));
                            }
                            if (percentText == null) {
                                percentText = (TextView) findViewById(R.id.percent);
                                percentText.setText(intent
                                        .getStringExtra("percentText"));
                            }
                            if (progressTotalText == null) {
                                progressTotalText = (TextView) findViewById(R.id.progress_outoff_total);
                                progressTotalText.setText(intent
                                        .getStringExtra("progress_total"));
                            }
                            if (backupProgress == null) {
                                backupProgress = (ProgressBar) findViewById(R.id.backup_total);
                                backupProgress.setProgress(intent.getIntExtra(
                                        "progressInt", 0));
                            }
                        } catch (Exception e) {
                            return;
                        }
                        // Each view is set in its own try, so one failing update does not block
                        // the others or the "finished" check.
                        try {
                            backupText.setText(intent
                                    .getStringExtra("backupText"));
                        } catch (Exception e) {
                        }

                        try {
                            percentText.setText(intent
                                    .getStringExtra("percentText"));
                        } catch (Exception e) {
                        }
                        try {
                            progressTotalText.setText(intent
                                    .getStringExtra("progress_total"));
                        } catch (Exception e) {
                        }

                        try {
                            backupProgress.setProgress(intent.getIntExtra(
                                    "progressInt", 0));
                        } catch (Exception e) {
                        }
                        try {
                            // When the "finished" extra is true, the outcome the service stored is
                            // shown.
                            if (intent.getBooleanExtra("finished", false)) {
                                showBackupResult(ExportActivity.this);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            };
            registerReceiver(progressReceiver, filter);
            // Picks up an outcome stored while no receiver was registered, for example when the
            // export finished while the screen was paused.
            showBackupResult(this);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        try {
            if(adView != null){
                // Releases the banner created in setupAds; it stays null when the native view was
                // used.
                adView.destroy();
            }
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }


}
