/*
 * Runs the app's home screen, which holds the buttons for backup, restore, manage, search, export,
 * insert and import, each of which hands off to BackupController, BackupMenu or another activity.
 * onCreate registers the analytics tracker, turns on the analytics opt-out when the "analytics"
 * preference is off, shows any message passed in the "show_message" extra, and then calls
 * initialize. initialize loads ads, refreshes the backup info and requests access to an export
 * directory with request code 42. onResume finishes import actions that other code flagged in
 * SmsConstants, and onActivityResult routes returned paths and the granted directory tree to
 * BackupMenu.showExportPathDialog. OnClickShowPrefs and hideSideMenu add the side menu over the
 * main layout and remove it again.
 */
package com.valvorio.smsbackuprestore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.analytics.GoogleAnalytics;

/**
 * References an activity that manages backup of SMS messages.
 *
 * **/
@SuppressLint("NewApi")
public class SmsBackupRestoreActivity extends Activity {

    /**
     * Replaced on every tap of the backup button.
     */
    private BackupController backupController;
    /**
     * Set in initialize; handlers still create it when it is null before using it.
     */
    private AppUtils prefs;
    private AdManager adManager;
    /**
     * Set when the intent carries "show_message"; initialize then skips AdManager.
     */
    private boolean messageShown;
    /**
     * Keeps the default-SMS dialog to at most one showing per activity instance.
     */
    private boolean defaultSmsChecked;
    /**
     * Non-null and attached while the side menu is open; set to null when it is hidden.
     */
    private LinearLayout sideMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smsbackuprestore_3);
        TextView title = (TextView) findViewById(R.id.titlebartext);
        if (null != title) {
            title.setText(getString(R.string.app_name));
        }
        try {
            // Initializing for Google Analytics
            ((AppBackupRestore) getApplication()).getTracker(
                    AppBackupRestore.TrackerType.APP_TRACKER);
            // Disable analytics if user has set this in preferences.
            if (!AppUtils.getBooleanPref(this, "analytics", true) && !GoogleAnalytics.getInstance(this).getAppOptOut()) {
                GoogleAnalytics.getInstance(this).setAppOptOut(true);
            }
        } catch (Exception e) {/*ignore*/}
        Bundle bundle = null;
        try {
            bundle = getIntent().getExtras();
            if (null != bundle) {
                // messageShown must be set before initialize runs, because initialize reads it to
                // decide whether to load AdManager.
                if (null != bundle.getString("show_message")) {
                    messageShown = true;
                    AppUtils.showMessageFromBundle(this, bundle);
                }
            }
        } catch (Exception e) {/*ignore*/}
        initialize();
    }

    public void OnClickDoBackup(View v) {
        this.backupController = new BackupController(this);
        this.backupController.startBackup();
    }

    public void OnClickDoRestore(View v) {
        if (prefs == null) { prefs = new AppUtils(this);}
        // Restore opens only when checkDatabase reports saved backups; otherwise a dialog tells
        // the user to create one first.
        if (prefs.checkDatabase()) {
            new BackupMenu(this).openRestoreScreen();
        } else {
            AppUtils.showDialogWithButtons(this, getString(R.string.no_backups_aviable) +
                    ".\n" + getString(R.string.tap_to_create_backup) + "!",
                    getString(R.string.app_name), 1, R.string.ok, 0, false);
        }
    }

    public void OnClickDoManage(View v) {
        new BackupMenu(this).showDeleteOptions();
    }

    public void OnClickDoSearch(View v) {
        if (prefs == null) { prefs = new AppUtils(this); }
        // Search is gated the same way as restore, because it reads from the backup database.
        if (prefs.checkDatabase()) {
            startActivity(new Intent(this, SearchActivity.class));
        } else {
            AppUtils.showDialogWithButtons(this, getString(R.string.no_backups_aviable) +
                    ".\n" + getString(R.string.tap_to_create_backup) + "!",
                    getString(R.string.app_name), 1, R.string.ok, 0, false);
        }
    }

    public void OnClickShowExpOpt(View v) {
        new BackupMenu(this).showExportMenu();
    }

    public void OnClickInsert(View v) {
        startActivity(new Intent(this, InsertSmsActivity.class));
    }

    public void OnClickImport(View v) {
        new BackupMenu(this).showImportOptions();
    }

    public void OnClickShowSettings(View v) {
        startActivity(new Intent(this, PrefsActivity.class));
        //Apply animation to settings activity
        overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
    }

    public void OnClickShowAbout(View v) {
        if (prefs == null) { prefs = new AppUtils(this); }
        prefs.showAboutDialog();
    }

    public void OnClickMoreApps(View v) {
    }

    private void initialize() {
        // SmsConstants.interstitialCount is reset every time this screen is created.
        SmsConstants.interstitialCount = 0;
        if (!messageShown) {
            adManager = new AdManager(this);
            adManager.load();
        }
        prefs = new AppUtils(this);
        prefs.updateBackupInfoView();
        // The same request code 42 is handled in onActivityResult, where the returned tree
        // permission is persisted.
        prefs.requestExportDirAccess(42);
        // "first_start" defaults to true, so the column sync runs once and the flag is then stored
        // as false.
        if (AppUtils.getBooleanPref(this, "first_start", true)) {
            prefs.syncSmsColumns(false);
            AppUtils.setBooleanPref(this, "first_start", false);
            SmsConstants.firstStartDone = true;
        }
        prefs.promptRateApp(this);
        loadAds();
    }

    private void loadAds() {
        try {
            // The ad view is shown only when the "ads" preference is on and a network is
            // available; a failed load hides it again.
            if (AppUtils.getBooleanPref(this, "ads", true) && AppUtils.isNetworkAvailable(this)) {
                NativeExpressAdView adView = (NativeExpressAdView) findViewById(R.id.adView);
                adView.setVisibility(View.VISIBLE);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        try {adView.setVisibility(View.GONE);} catch (Exception e) {}
                    }
                    @Override
                    public void onAdLoaded() {
                    }
                });
                adView.loadAd(AppUtils.buildAdRequest());
            }
        } catch (Exception e) {}
    }

    /**
     * Handles the tapped menu item by its id, then toggles the side menu. A tap on a menu item
     * therefore also closes the open menu, and a null view only toggles it.
     */
    public void OnClickShowPrefs(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.menu_settings:
                    startActivity(new Intent(this, PrefsActivity.class));
                    overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
                    break;
                case R.id.menu_share:
                    AppUtils.shareApp(this);
                    break;
                case R.id.menu_five_star:
                    try {
                        Intent go = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.valvorio.smsbackuprestore"));
                        go.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        startActivity(go);
                    } catch (Exception e) {
                    }
                    break;
                case R.id.menu_feedback:
                    AppUtils.showRatingDialog(this, getString(R.string.feedback_question), getString(R.string.feedback), 1);
                    break;
                case R.id.menu_help:
                    startActivity(new Intent(this, WebViewShow.class));
                    break;
                case R.id.menu_about:
                    AppUtils.showAboutInfo(this);
                    break;
            }
        }
        try {
            RelativeLayout titleBar = (RelativeLayout) findViewById(R.id.maintitlebar);
            if (null != sideMenu && sideMenu.getParent() != null) {
                hideSideMenu();
            } else {
                sideMenu = (LinearLayout) View.inflate(this, R.layout.side_menu, null);
                RelativeLayout mainScreen = (RelativeLayout) findViewById(R.id.mainscreenlayout);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                // The top margin equals the title bar's measured height, so the menu opens below
                // the bar; before layout this height is 0.
                int startTop = titleBar.getMeasuredHeight();
                params.setMargins(0, startTop, 0, 0);
                mainScreen.addView(sideMenu, params);
                Animation slide = AnimationUtils.loadAnimation(this, R.anim.tr_from_left_to_right);
                sideMenu.startAnimation(slide);
                LinearLayout rightPadding = (LinearLayout) findViewById(R.id.right_padding_menu);
                // Tapping right_padding_menu closes the menu.
                rightPadding.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideSideMenu();
                    }
                });
            }
        } catch (Exception e) {}
    }

    /**
     * The slide-out animation starts, but the view is removed at once. sideMenu is nulled even if
     * removal throws, so the next toggle inflates a new menu.
     */
    private void hideSideMenu() {
        try {
            if (null != sideMenu && sideMenu.getParent() != null) {
                Animation slide = AnimationUtils.loadAnimation(this, R.anim.tr_from_right_to_left);
                sideMenu.startAnimation(slide);
                ((ViewManager)sideMenu.getParent()).removeView(sideMenu);
                sideMenu = null;
            }
        } catch (Exception e) {
            sideMenu = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menufirst, menu); // Inflate menu

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {// Handle the menu click
        switch (item.getItemId()) {
            // Shows the about dialog and then a second dialog with a fixed HTML message.
            case R.id.aboutprefs:
                if (prefs == null) { prefs = new AppUtils(this); }
                prefs.showAboutDialog();

                AppUtils.showHtmlMessageDialog(this, "Backup SMS messages now?");
                break;
            case R.id.settingsprefs:
                startActivity(new Intent(this, PrefsActivity.class));
                break;
            case R.id.moreapps:
                Intent go = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example+Developer"));
                go.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {startActivity(go);} catch (Exception ex) { }
                break;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The flag is cleared before dispatch, so the action runs once even if it fails.
            // pendingAction maps to import choices; for example, 2 becomes handleImportChoice(3),
            // and 0 becomes 4.
            if (SmsConstants.accountSetupPending) {
                SmsConstants.accountSetupPending = false; //Should fire once
                switch (SmsConstants.pendingAction) {
                    case 0:
                        new BackupMenu(this).handleImportChoice(4);
                        break;
                    case 1:
                        new BackupMenu(this).handleImportChoice(1);
                        break;
                    case 2:
                        new BackupMenu(this).handleImportChoice(3);
                        break;
                    case 3:
                        new BackupMenu(this).handleImportChoice(2);
                        break;
                    case 4:
                        new BackupMenu(this).handleImportChoice(5);
                        break;
                    case 5:
                        new BackupMenu(this).handleImportChoice(6);
                        break;
                    case 6:
                        new BackupMenu(this).handleImportChoice(7);
                        break;
                }
            }
            // Codes 8 and 9 are passed through unchanged. Here the flag is cleared only after the
            // dispatch, and any other pendingAction is dropped.
            if (SmsConstants.dropboxResumePending) {
                switch (SmsConstants.pendingAction) {
                    case 8:
                        new BackupMenu(this).handleImportChoice(8);
                        break;
                    case 9:
                        new BackupMenu(this).handleImportChoice(9);
                        break;
                }
                SmsConstants.dropboxResumePending = false;
            }
        } catch (Exception ex) {/*ignore*/}
        try {
            // Telephony.Sms.getDefaultSmsPackage exists from API 19, which is the first level
            // above JELLY_BEAN_MR2.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // When this app is the default SMS app, a dialog offers the package stored in
                // "default_sms_app". A null package throws, and the catch swallows it.
                if (Telephony.Sms.getDefaultSmsPackage(this).contentEquals("com.valvorio.smsbackuprestore")) {
                    if (!defaultSmsChecked) {
                        AppUtils.showSmsDefaultDialog(this, AppUtils.getStringPref(this, "default_sms_app", "com.android.mms"));
                        defaultSmsChecked = true;
                    }
                }
            }
        } catch (Exception e) {/*ignore*/}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Request codes map to export path modes: 2 gives 0, 3 gives 2, 9 gives 1 and 10 gives
            // 3, each with the returned "path" extra.
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                if (null != extras) {
                    switch (requestCode) {
                        case 2:
                            new BackupMenu(this).showExportPathDialog(0, extras.getString("path"));
                            break;
                        case 3:
                            new BackupMenu(this).showExportPathDialog(2, extras.getString("path"));
                            break;
                        case 9:
                            new BackupMenu(this).showExportPathDialog(1, extras.getString("path"));
                            break;
                        case 10:
                            new BackupMenu(this).showExportPathDialog(3, extras.getString("path"));
                            break;
                    }
                }
            }
        } catch (Exception e) {/*ignore*/}
        try {
            // 42 is the same value passed to prefs.requestExportDirAccess in initialize().
            if (resultCode == RESULT_OK && requestCode == 42) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Persisting the grant keeps access to the chosen tree across restarts; a mode
                    // of 0 is raised to 1 before the path dialog opens.
                    Uri treeUri = data.getData();
                    // Persist access permissions.
                    getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    if (SmsConstants.exportPathMode == 0) {
                        SmsConstants.exportPathMode = 1;
                    }
                    new BackupMenu(this).showExportPathDialog(SmsConstants.exportPathMode, null);
                    AppUtils.showWritePermissions(this);
                }
            }
        } catch (Exception e) {/*ignore*/}
    }

    @Override
    public void onBackPressed() {
        // The cache is cleared on every back press, including one that only closes the side menu.
        AppUtils.clearCacheInBackground(this);
        try {
            if (null != this.sideMenu && this.sideMenu.getParent() != null) {
                hideSideMenu();
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Refreshes the backup info when the user returns from another screen; prefs was set in
        // initialize.
        prefs.updateBackupInfoView();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (AppUtils.getBooleanPref(this, "analytics", true)) {
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }
    }

    @Override
    public void onStop() {
        // The stop is reported before super.onStop here, while onStart reports after
        // super.onStart.
        if (AppUtils.getBooleanPref(this, "analytics", true)) {
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        }
        super.onStop();
    }
}
