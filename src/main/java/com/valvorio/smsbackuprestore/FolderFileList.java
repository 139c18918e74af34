/*
 * Lets the user pick a backup to import from local storage, Gmail or Dropbox, or pick a folder
 * when started without extras. onCreate reads the "choice" extra, sets one mode flag and starts a
 * listing task. Each listing task adds rows to the shared fileList from its background thread
 * through addFileEntry, then builds a FileEntryAdapter for the shared listView on the UI thread. A
 * row click opens a folder, confirms and imports a database, or passes a text or CSV file to its
 * restorer. Gmail picks fetch, rename and Base64-decode message parts in a private temp directory,
 * and Dropbox picks run CleanupTask before DropboxDownloadTask.
 */
package com.valvorio.smsbackuprestore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Telephony;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.melletix.k9.mail.FetchProfile;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.MessagingException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This class displays list of folders and files
 */

@SuppressLint("NewApi")
public class FolderFileList extends Activity {

    /**
     * Rows shown by the list. Rows are appended only on the UI thread through addFileEntry, and
     * each new FileEntryAdapter is given this same list, so clearing it also empties what the
     * adapter shows.
     */
    private ArrayList<FileEntry> fileList;
    /**
     * Dropbox client created by whichever Dropbox task needs it first and reused after that.
     */
    private com.dropbox.core.v2.DbxClientV2 dbxClient;
    /**
     * Mode flags set from the "choice" extra in onCreate. At most one is set per launch, because
     * each check compares the same extra with a different value. The flags decide which files a
     * listing keeps and what a row click does.
     */
    private boolean importDbFromSdcard;
    private boolean importDbFromGmail;
    private boolean importTxtFromSdcard;
    private boolean importTxtFromGmail;
    private boolean importCsvFromSdcard;
    private boolean importCsvFromGmail;
    /**
     * Covers both the text and the CSV Dropbox choices; the extension passed through the tasks
     * tells them apart.
     */
    private boolean importFromDropbox;
    /**
     * Set only when the screen is started without extras. The listing then shows a bar that
     * returns the shown path, and no ad is loaded.
     */
    private boolean showUseThisFolder;
    /**
     * True after going up a folder, so the next listing reapplies the scroll state saved when a
     * folder was last opened. Opening a folder sets it false.
     */
    private boolean restoreListState;
    /**
     * Dropbox folder that holds the backups. DropboxListTask stores it as "" for the root or as a
     * path ending in "/", and DropboxDownloadTask puts it in front of the picked name.
     */
    private String dropboxDir;
    private FileEntryAdapter adapter;
    /**
     * List scroll state saved at the moment a folder row is clicked.
     */
    private Parcelable listState;
    private ListView listView;
    /**
     * Absolute path shown in the title while browsing locally. In Gmail and Dropbox modes it only
     * holds the prompt text shown as the title.
     */
    private String currentPath;
    /**
     * Path of the last decoded Gmail attachment. decodeAttachments writes it on the import task's
     * thread, and showImportResult later reads it to pass text or CSV backups to their restorers.
     */
    private String tempFilePath;
    /**
     * Message listing from GmailListTask. The entryType of each Gmail row is an index into its
     * subjects and messages lists.
     */
    private GmailBackup.MessageListing gmailBackups;

    /**
     * Makes sure the default-SMS-app check in onCreate runs only once per instance.
     */
    private boolean defaultSmsChecked;
    /**
     * Set once the dialog offering to give the default SMS role back has been shown, so later back
     * or up presses navigate instead of showing it again.
     */
    private boolean defaultSmsRestored;

    /**
     * Sets up the chosen mode and starts its listing. The default-SMS check then runs once,
     * followed by the title, ad and tracker setup; each of these steps swallows its own failures.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_folder_list);

        TextView titleTextView = (TextView) findViewById(R.id.pathtitletext);
        ImageView pathTitleIcon = (ImageView) findViewById(R.id.filelisttitleicon);
        // Default start folder. The sdcard modes replace it with the saved export directory when
        // that value is non-empty and is an existing directory.
        currentPath = AppUtils.getExportDir(this);
        fileList = new ArrayList<FileEntry>();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {

            // The sdcard modes start a LocalListTask at the chosen folder. That task then keeps
            // only folders and files with this mode's extension.
            if (bundle.getString("choice").contentEquals("import_db_sdcard")) {
                importDbFromSdcard = true;
                AppUtils prefs = new AppUtils(this);
                if (!prefs.getExportDir().contentEquals("") &&
                        new File(prefs.getExportDir()).isDirectory()) {
                    currentPath = prefs.getExportDir();
                }
                if (pathTitleIcon != null)
                    pathTitleIcon.setImageDrawable(getResources().getDrawable(R.drawable.sdcard));

                new LocalListTask().execute(currentPath);
            }

            if (bundle.getString("choice").contentEquals("import_txt_sdcard")) {
                importTxtFromSdcard = true;
                AppUtils prefs = new AppUtils(this);
                if (!prefs.getExportDir().contentEquals("") &&
                        new File(prefs.getExportDir()).isDirectory()) {
                    currentPath = prefs.getExportDir();
                }
                if (pathTitleIcon != null)
                    pathTitleIcon.setImageDrawable(getResources().getDrawable(R.drawable.sdcard));

                new LocalListTask().execute(currentPath);
            }

            if (bundle.getString("choice").contentEquals("import_csv_sdcard")) {
                importCsvFromSdcard = true;
                AppUtils prefs = new AppUtils(this);
                if (!prefs.getExportDir().contentEquals("") &&
                        new File(prefs.getExportDir()).isDirectory()) {
                    currentPath = prefs.getExportDir();
                }
                if (pathTitleIcon != null)
                    pathTitleIcon.setImageDrawable(getResources().getDrawable(R.drawable.sdcard));

                new LocalListTask().execute(currentPath);
            }

            // Gmail listings are flat, so the up button is hidden. The messages listed come from a
            // folder name read from preferences, with defaults of "Backups", "Text" and "CSV" for
            // the three modes, and currentPath becomes the prompt shown as the title.
            if (bundle.getString("choice").contentEquals("import_db_gmail")) {
                importDbFromGmail = true;
                ImageButton upImage = (ImageButton) findViewById(R.id.folderup);
                if( upImage != null) {
                    upImage.setVisibility(View.GONE);
                }
                new GmailListTask().execute(AppUtils.getStringPref(this,
                        "gmail_backups_folder","Backups"));
                currentPath = getString(R.string.select_backup_file);
                if (pathTitleIcon != null)
                    pathTitleIcon.setImageDrawable(getResources().getDrawable(R.drawable.gmail));
            }

            if (bundle.getString("choice").contentEquals("import_txt_gmail")) {
                importTxtFromGmail = true;
                ImageButton upImage = (ImageButton) findViewById(R.id.folderup);
                if( upImage != null) {
                    upImage.setVisibility(View.GONE);
                }
                new GmailListTask().execute(AppUtils.getStringPref(this,
                        "gmail_txt_backups","Text"));
                currentPath = getString(R.string.select_backup_file);
                if (pathTitleIcon != null)
                    pathTitleIcon.setImageDrawable(getResources().getDrawable(R.drawable.gmail));
            }

            if (bundle.getString("choice").contentEquals("import_csv_gmail")) {
                importCsvFromGmail = true;
                ImageButton upImage = (ImageButton) findViewById(R.id.folderup);
                if( upImage != null) {
                    upImage.setVisibility(View.GONE);
                }
                new GmailListTask().execute(AppUtils.getStringPref(this,
                        "gmail_csv_backups","CSV"));
                currentPath = getString(R.string.select_backup_file);
                if (pathTitleIcon != null)
                    pathTitleIcon.setImageDrawable(getResources().getDrawable(R.drawable.gmail));
            }

            // Dropbox modes also hide the up button. They pass the wanted extension to
            // DropboxListTask, which filters names by it and returns it, so the later download
            // knows which restorer to call.
            if (bundle.getString("choice") != null &&
                    bundle.getString("choice").contentEquals("import_txt_dropbox")) {
                importFromDropbox = true;
                ImageButton upImage = (ImageButton) findViewById(R.id.folderup);
                if( upImage != null) {
                    upImage.setVisibility(View.GONE);
                }
                currentPath = getString(R.string.select_backup_file);
                if (pathTitleIcon != null)
                    pathTitleIcon.setImageDrawable(getResources().getDrawable(R.drawable.dropbox));

                new DropboxListTask().execute(".txt");
            }

            if (bundle.getString("choice") != null &&
                    bundle.getString("choice").contentEquals("import_csv_dropbox")) {
                importFromDropbox = true;
                ImageButton upImage = (ImageButton) findViewById(R.id.folderup);
                if( upImage != null) {
                    upImage.setVisibility(View.GONE);
                }
                currentPath = getString(R.string.select_backup_file);
                if (pathTitleIcon != null)
                    pathTitleIcon.setImageDrawable(getResources().getDrawable(R.drawable.dropbox));

                new DropboxListTask().execute(".csv");
            }

            // On API 19 and above, when another app holds the default SMS role, its package is
            // saved under "default_sms_app" before a dialog is shown. The back handlers later
            // offer to give the role back to that saved package.
            try {
                if((Build.VERSION.SDK_INT>18)&&(!defaultSmsChecked)) {
                    defaultSmsChecked = true;
                    String defaultApp = Telephony.Sms.getDefaultSmsPackage(this);
                    if(defaultApp != null &&
                            !defaultApp.contentEquals("com.valvorio.smsbackuprestore")) {
                        AppUtils.setStringPref(this, "default_sms_app", defaultApp);
                        AppUtils.showRestoreDefaultDialog(this,
                                getString(R.string.restoreBtn));
                    }
                }
            } catch (Exception e) {}
        } else {
            // Without extras the screen works as a folder picker, and the "use this folder" bar
            // returns the chosen path.
            showUseThisFolder = true;
            File dir = new File(currentPath);
            if(dir != null) {
                try {
                    // If the default folder is not writable on API 19 and above, browsing starts
                    // at the parent of the app's external cache directory. If that lookup throws,
                    // it falls back to the export directory.
                    if (!dir.canWrite() && (Build.VERSION.SDK_INT>=19)) {
                        currentPath = getExternalCacheDir().getParent();
                    }
                } catch (Exception e) {
                    currentPath = AppUtils.getExportDir(this);
                }
            }
            // A start path left in SmsConstants.browseStartPath wins over the default and is
            // cleared here, so it applies to one launch only.
            if (SmsConstants.browseStartPath != null) {
                currentPath = SmsConstants.browseStartPath;
                SmsConstants.browseStartPath = null;
            }
            new LocalListTask().execute(currentPath);
        }

        if (titleTextView != null)
            titleTextView.setText(currentPath);

        try {
            // Ads appear only in import modes: the "ads" preference defaults to true, and the
            // folder picker never loads one. A failed load hides the ad view again.
            if( AppUtils.getBooleanPref(this, "ads",true) && !showUseThisFolder) {
                final NativeExpressAdView adView = (NativeExpressAdView) findViewById(R.id.adView);
                adView.setVisibility(View.VISIBLE);

                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                    }
                    @Override
                    public void onAdFailedToLoad(int i) {
                        try {
                            adView.setVisibility(View.GONE);
                        } catch(Exception e) { }
                    }
                });

                adView.loadAd(AppUtils.buildAdRequest());
            }
        } catch (Exception e) { }

        // Requests the app tracker from the application object; the returned tracker is not kept.
        try {
            ((AppBackupRestore) getApplication()).getTracker(AppBackupRestore.TrackerType.APP_TRACKER);
        } catch (Exception e) { }
    }

    /**
     * Takes a View so it can serve as a click handler. It closes the screen without setting a
     * result.
     */
    public void goBack(View v) {
        finish();
    }

    /**
     * Returns the title text, which mirrors currentPath, as the "path" extra with RESULT_OK. If
     * the title view is missing, nothing is returned and the screen stays open.
     */
    public void returnSelectedPath() {
        TextView titleTextView = (TextView) findViewById(R.id.pathtitletext);
        if (titleTextView == null) return;
        Intent intent = new Intent();
        intent.putExtra("path", titleTextView.getText().toString());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Up-button handler. On API 19 and above, while this app is the default SMS app, the first
     * press shows the hand-back dialog with the saved previous app (default "com.android.mms")
     * instead of moving up. Other presses, older versions and any exception, including a null
     * default package, go up one folder.
     */
    public void onClickBackOneStep(View v) {
        try {
            if (Build.VERSION.SDK_INT > 18) {
                if (Telephony.Sms.getDefaultSmsPackage(this).contentEquals("com.valvorio.smsbackuprestore") &&
                        !defaultSmsRestored) {
                    AppUtils.showSmsDefaultDialog(this,
                            AppUtils.getStringPref(this,"default_sms_app",
                                    "com.android.mms"));
                    defaultSmsRestored = true;
                } else {
                    goUpOneFolder();
                }
            } else {
                goUpOneFolder();
            }
        } catch (Exception e) {
            goUpOneFolder();
        }
    }

    /**
     * Sorts entries by name ignoring case, then rebuilds the same list with folders (entryType 1)
     * ahead of files, keeping name order inside each group. Example: [b.db, Zdir, a.db] sorts to
     * [a.db, b.db, Zdir] and becomes [Zdir, a.db, b.db]. The input list itself is changed and
     * returned; if a step throws, it is returned as far as it got.
     */
    private ArrayList<FileEntry> sortFoldersFirst(ArrayList<FileEntry> results) {
        ArrayList<FileEntry> folders;
        ArrayList<FileEntry> files;
        try {
            Collections.sort(results, fileNameComparator);
            folders = new ArrayList<FileEntry>();
            files = new ArrayList<FileEntry>();
            for (FileEntry result : results) {
                if(result.entryType == 1) {
                    folders.add(result);
                } else {
                    files.add(result);
                }
            }
            results.clear();
            for (FileEntry folder : folders) {
                results.add(folder);
            }
            for (FileEntry file : files) {
                results.add(file);
            }
            folders.clear();
            files.clear();
        } catch(Exception e) { }
        return results;
    }

    /**
     * Case-insensitive order by entry name, shared by all instances of the screen.
     */
    private static Comparator<FileEntry> fileNameComparator = new Comparator<FileEntry>() {
        public int compare(FileEntry f1, FileEntry f2) {
            return compareEntries(f1, f2);
        }

        public int compareEntries(FileEntry f1, FileEntry f2) {
            return f1.name.compareToIgnoreCase(f2.name);
        }
    };

    /**
     * Called from the listing tasks' background threads. The entry is created and appended inside
     * runOnUiThread, so fileList is only ever changed on the UI thread.
     */
    private void addFileEntry(final String name, final String description, final Drawable icon,
                              final int entryType) {
        runOnUiThread(new Runnable() {
            public void run() {
                FileEntry newEntry = new FileEntry();
                newEntry.name = name;
                newEntry.description = description;
                newEntry.icon = icon;
                newEntry.entryType = entryType;
                fileList.add(newEntry);
            }
        });
    }

    /**
     * Divides the byte count by the largest power of 1024 not above it and formats the result with
     * grouping and at most one decimal. Example: for 1536, log10(1536)/log10(1024) ≈ 1.06 gives
     * one group, and 1536/1024 = 1.5 gives "1.5 KB". For 1023 the ratio is 0.9998, so it stays
     * "1,023 B". Zero or negative sizes give "0" with no unit.
     */
    private static String formatFileSize(long size) {
        if (size <= 0) return "0";
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " +
                units[digitGroups];
    }

    /**
     * Drops the last path segment by splitting on runs of "/" and joining all but the last
     * non-empty part. Example: "/storage/emulated/0" splits to ["", "storage", "emulated", "0"]
     * and becomes "/storage/emulated"; "/storage" becomes "" and then "/". At "/" or "" the screen
     * finishes instead, and so does any exception.
     */
    private void goUpOneFolder() {
        try {
            if (!currentPath.contentEquals("/") && !currentPath.contentEquals("")) {
                String[] currentDirsArray = currentPath.split("/+");
                currentPath = "";
                for (int i = 0; i < currentDirsArray.length - 1; i++) {
                    if (!currentDirsArray[i].contentEquals("")) {
                        currentPath = currentPath + "/" + currentDirsArray[i];
                    }
                }
                // Clearing and rebinding right away stops the old folder's rows from showing while
                // the parent folder loads.
                fileList.clear();
                adapter.notifyDataSetChanged();
                listView.setAdapter(adapter);
                if (currentPath.contentEquals("")) currentPath += "/";
                new LocalListTask().execute(currentPath);
                TextView titleTextView = (TextView) findViewById(R.id.pathtitletext);
                if (titleTextView != null) titleTextView.setText(currentPath);
                // Set after the listing has started. The listing reads the flag only in
                // onPostExecute, on the UI thread, so it still sees this value.
                restoreListState = true;
                scrollToPathEnd();
            } else {
                finish();
            }
        } catch(Exception ex) {
            finish();
        }
    }

    /**
     * Scrolls the title bar fully right so the end of a long path stays visible. The scroll is
     * posted to the view's queue, so it runs after the new title text has been applied.
     */
    private void scrollToPathEnd() {
        final HorizontalScrollView scroll = (HorizontalScrollView) findViewById(R.id.scroll);
        if (scroll == null) return;

        new Thread(new Runnable() {
            public void run() {
                scroll.post(new Runnable() {
                    public void run() {
                        scroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                    }
                });
            }
        }).start();
    }

    /**
     * Asks before importing a database and names only the last path segment:
     * "/sdcard/backup/sms.db" shows "sms.db". Yes runs LocalImportTask on the full path, No just
     * closes, and the dialog cannot be cancelled by the back key or an outside touch.
     */
    private void confirmImport(final String dbFilePath) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setIcon(R.drawable.ic_launcher);
        dialogBuilder.setTitle(R.string.app_name);
        dialogBuilder.setCancelable(false);
        String[] pathNodes = dbFilePath.split("/");
        String dbFileName = pathNodes[pathNodes.length-1];
        dialogBuilder.setMessage(getString(R.string.ask_before_import, dbFileName))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // confirmed and continue.
                        dialog.dismiss();
                        new LocalImportTask().execute(dbFilePath);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // cancel and return
                        dialog.dismiss();
                    }
                });
        AlertDialog confirm = dialogBuilder.create();
        confirm.show();
    }

    /**
     * Handles the system back key like onClickBackOneStep: the first press while this app is the
     * default shows the hand-back dialog. Otherwise the flat Gmail and Dropbox modes leave the
     * screen and local modes go up one folder. A null default package here just compares unequal,
     * and exceptions are swallowed.
     */
    @Override
    public void onBackPressed() {
        try {
            if (Build.VERSION.SDK_INT > 18) {
                if ("com.valvorio.smsbackuprestore".equals(Telephony.Sms.getDefaultSmsPackage(this)) &&
                        !defaultSmsRestored) {
                    AppUtils.showSmsDefaultDialog(this,
                            AppUtils.getStringPref(this, "default_sms_app",
                                    "com.android.mms"));
                    defaultSmsRestored = true;
                } else {
                    if(importDbFromGmail || importTxtFromGmail || importCsvFromGmail ||
                            importFromDropbox) {
                        super.onBackPressed();
                    } else {
                        goUpOneFolder();
                    }
                }
            } else {
                if(importDbFromGmail || importTxtFromGmail || importCsvFromGmail || importFromDropbox) {
                    super.onBackPressed();
                } else {
                    goUpOneFolder();
                }
            }
        } catch (Exception e) {
            // Ignore exceptions
        }
    }

    /**
     * Confirmation for Gmail database imports. messageIndex is the row's index into gmailBackups
     * and is passed unchanged to GmailImportTask.
     */
    private void confirmGmailImport(final int messageIndex, String fileName) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setIcon(R.drawable.ic_launcher);
        dialogBuilder.setTitle(R.string.app_name);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setMessage(getString(R.string.ask_before_import, fileName))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // confirmed and continue.
                        dialog.dismiss();
                        new GmailImportTask().execute(messageIndex);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // cancel and return
                        dialog.dismiss();
                    }
                });
        AlertDialog confirm = dialogBuilder.create();
        confirm.show();
    }

    /**
     * Runs on GmailImportTask's background thread. The message body is fetched through the
     * message's own folder, and the parts are then renamed and decoded using the subject as the
     * file name. The result is false if the fetch throws MessagingException or decodeAttachments
     * reports a failure.
     */
    private boolean importGmailAttachment(Message message) {
        try {
            FetchProfile fetchProfile = new FetchProfile();
            fetchProfile.add(FetchProfile.Item.BODY);
            message.getFolder().fetch(Arrays.asList(message), fetchProfile, null);
            // The body parts are fetched into the private temp folder first, because
            // renameBodyParts and decodeAttachments both work only on files found there.
            renameBodyParts(message.getSubject());
            return decodeAttachments(message.getSubject());
        } catch (MessagingException ex) {
            // A failed fetch is a failed import
        }
        return false;
    }

    /**
     * Handles each file in "mdroidappstmp" whose name equals recordName. It reads the file,
     * Base64-decodes it into a "dec_"-prefixed sibling whose path goes to tempFilePath, and
     * deletes the source file either way. Database mode imports the decoded file only if
     * SmsDatabaseChecker accepts it, and the first rejected file returns false. Text and CSV modes
     * import nothing here; if no file matches, the result is true and tempFilePath is left
     * unchanged.
     */
    private boolean decodeAttachments(String recordName) {
        File mdroidFilesDir = getDir("mdroidappstmp", MODE_PRIVATE);
        FilenameFilter mdroidFileFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.contentEquals(recordName);
            }
        };
        File[] mdroidFiles = mdroidFilesDir.listFiles(mdroidFileFilter);

        for (File mdroidFile : mdroidFiles) {
            String attachmentPath = mdroidFile.toString();
            // Example: "<temp>/sms.txt" decodes to "<temp>/dec_sms.txt", which is the path the
            // text or CSV restorer later receives.
            tempFilePath = mdroidFile.getParent() + File.separator + "dec_" + mdroidFile.getName();
            byte[] decodedGmailBackup = null;
            try {
                decodedGmailBackup = Base64.decode(org.apache.commons.io.FileUtils.readFileToByteArray(
                        new File(attachmentPath)), Base64.DEFAULT);
            } catch (IOException e) {
                //Ignore exception
            }
            try {
                FileOutputStream fos = new FileOutputStream(new File(tempFilePath));
                fos.write(decodedGmailBackup);
                fos.close();
            } catch (Exception e) {
                //Ignore exception
            } finally {
                if (mdroidFile != null) {
                    mdroidFile.delete();
                }
            }
            if (importDbFromGmail) {
                if (new SmsDatabaseChecker().isSmsDatabase(tempFilePath)) {
                    new DatabaseBackup(this).importDatabase(tempFilePath);
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Runs after the fetch has written the parts and before decodeAttachments. The result of
     * renameTo is not checked, so a part that fails to rename is simply not matched by
     * decodeAttachments.
     */
    private void renameBodyParts(String recordName) {
        File mdroidFilesDir = getDir("mdroidappstmp", MODE_PRIVATE);
        FilenameFilter mdroidFileFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.startsWith("body");
            }
        };
        File[] bodyParts = mdroidFilesDir.listFiles(mdroidFileFilter);
        for (File bodyPart : bodyParts) {
            // Every file starting with "body" is renamed to the same name passed in.
            // decodeAttachments then looks for exactly that name.
            bodyPart.renameTo(new File(mdroidFilesDir.toString()+"/"+recordName));
        }
    }

    /**
     * Reports the activity start to Google Analytics unless the "analytics" preference (default
     * true) is off.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (AppUtils.getBooleanPref(this, "analytics",true))
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    /**
     * Reports the matching activity stop under the same preference check as onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (AppUtils.getBooleanPref(this, "analytics",true))
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * ListView Adapter
     */
    private class FileEntryAdapter extends ArrayAdapter<FileEntry> {

        /**
         * Holder of the row being bound. It is reassigned on every getView call, so it is only
         * meaningful within that call.
         */
        private FileRowHolder holder;
        /**
         * The same list object passed to the superclass, so getView reads exactly the rows the
         * adapter counts.
         */
        private ArrayList<FileEntry> entries;

        public FileEntryAdapter(Context context, int resource, ArrayList<FileEntry> items) {
            super(context, resource, items);
            entries = items;
        }

        /**
         * Reuses a recycled row and its FileRowHolder from the view tag, or inflates
         * folder_file_row and attaches a new holder. Binding copies the name, icon, description
         * and entryType into the holder. The click listeners read the clicked view's tag, so the
         * holder is how they learn a row's type and name. Any failure here finishes the activity.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            try {
                if (row == null) {
                    try {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        row = inflater.inflate(R.layout.folder_file_row, parent, false);
                    } catch(Exception ex) {
                        finish();
                        return row;
                    }

                    try {
                        holder = new FileRowHolder();
                        holder.icon = (ImageView) row.findViewById(R.id.folder_file_icon);
                        holder.nameView = (TextView) row.findViewById(R.id.file_folder_name);
                        holder.descriptionView = (TextView) row.findViewById(R.id.description);
                        row.setTag(holder);
                    } catch(Exception ex) {
                        finish();
                        return row;
                    }
                } else {
                    holder = (FileRowHolder) row.getTag();
                }

                FileEntry entry = entries.get(position);
                if (entry != null) {
                    holder.nameView.setTag(entry.name);
                    holder.icon.setBackgroundDrawable(entry.icon);
                    holder.nameView.setText(entry.name);
                    holder.descriptionView.setText(entry.description);
                    holder.entryType = entry.entryType;
                }
            } catch(Exception ex) {
                finish();
            }
            return row;
        }
    }

    /**
     * Wrapper object for the list view items.
     */
    static class FileRowHolder {
        TextView nameView;
        TextView descriptionView;
        ImageView icon;
        /**
         * Copy of the bound entry's entryType. The local click handler uses it to tell folders
         * from files, and the Gmail handler uses it to find the message.
         */
        int entryType;
    }

    /**
     * List view item entity
     */
    private static class FileEntry {
        protected String name;
        protected String description;
        protected Drawable icon;
        /**
         * In local listings 1 marks a folder and 0 a file. In Gmail listings it is the message's
         * index in the listing.
         */
        protected int entryType;
    }

    /**
     * Task to list local directory contents
     */
    class LocalListTask extends AsyncTask<String, Void, Void> {

        File dir;
        File[] files;

        /**
         * Runs on the UI thread, where runOnUiThread executes the block at once. It hides the
         * list, shows the loading bar and caches the list view in the shared field.
         */
        protected void onPreExecute() {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        listView = (ListView) findViewById(R.id.folder_file_lock_list);
                        if (listView != null) listView.setVisibility(View.GONE);
                        ProgressBar barLoading = (ProgressBar) findViewById(R.id.barloading);
                        if (barLoading != null) barLoading.setVisibility(View.VISIBLE);
                    } catch(Exception ex) {
                        // ignore exception
                    }
                }
            });
        }

        /**
         * Adds every subfolder of params[0] with its modified date and entryType 1. Files are
         * added only when their extension matches the active sdcard mode (.db, .txt or .csv), with
         * size, date and entryType 0. No mode flag is set in folder-picker mode, so only folders
         * appear there.
         */
        protected Void doInBackground(String... params) {
            dir = new File(params[0]);
            // listFiles returns null for an unreadable path or one that is not a directory, and
            // the listing then stays empty.
            files = dir.listFiles();

            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        addFileEntry(file.getName(), (String) DateFormat.format("MMM dd, yyyy kk:mm:ss",
                                file.lastModified()), getResources().getDrawable(R.drawable.directory_icon),
                                1);
                    } else {
                        if (importDbFromSdcard && file.getName().endsWith(".db")) {
                            addFileEntry(file.getName(), formatFileSize(file.length()) + ", " +
                                    (String) DateFormat.format("MMM dd, yyyy kk:mm:ss",
                                            file.lastModified()),
                                    getResources().getDrawable(R.drawable.file_icon),
                                    0);
                        }

                        if (importTxtFromSdcard && file.getName().endsWith(".txt")) {
                            addFileEntry(file.getName(), formatFileSize(file.length()) + ", " +
                                    (String) DateFormat.format("MMM dd, yyyy kk:mm:ss",
                                            file.lastModified()),
                                    getResources().getDrawable(R.drawable.file_icon),
                                    0);
                        }

                        if (importCsvFromSdcard && file.getName().endsWith(".csv")) {
                            addFileEntry(file.getName(), formatFileSize(file.length()) + ", " +
                                    (String) DateFormat.format("MMM dd, yyyy kk:mm:ss",
                                            file.lastModified()),
                                    getResources().getDrawable(R.drawable.file_icon),
                                    0);
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Adds the "use this folder" bar in picker mode and sorts fileList with folders first. It
         * then binds a new adapter and a click listener, restores the scroll state only when
         * coming back up, fades the list in and hides the loading bar.
         */
        protected void onPostExecute(final Void unused) {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if(showUseThisFolder) {
                            RelativeLayout useThisHolder = (RelativeLayout) findViewById(R.id.usethisfolder);
                            RelativeLayout useThisBar = (RelativeLayout) View.inflate(FolderFileList.this,
                                    R.layout.use_this_folder, null);
                            Button useButton = (Button) useThisBar.findViewById(R.id.usethisfolder);
                            useButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    returnSelectedPath();
                                }
                            });
                            // Removing old views first keeps repeated listings from stacking
                            // several bars.
                            useThisHolder.removeAllViews();
                            useThisHolder.addView(useThisBar);
                        }
                    } catch (Exception e) { }

                    fileList = sortFoldersFirst(fileList);

                    if (listView == null) {
                        listView = (ListView) findViewById(R.id.folder_file_lock_list);
                    }
                    adapter = new FileEntryAdapter(FolderFileList.this, R.layout.folder_file_row,
                            fileList);
                    if (listView != null && adapter != null) {
                        listView.setCacheColorHint(0);
                        listView.setAdapter(adapter);

                        if (listState != null && restoreListState) {
                            listView.onRestoreInstanceState(listState);
                        }

                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int position,
                                                    long id) {
                                // The row's holder carries its entry type: 1 opens the folder, and
                                // any other value is treated as a file of the current mode.
                                FileRowHolder entry = (FileRowHolder) view.getTag();
                                if (entry != null) {
                                    if (entry.entryType == 1) {
                                        // Folder clicks
                                        listState = listView.onSaveInstanceState();
                                        // The scroll state saved just above is what goUpOneFolder
                                        // later restores. Clearing before the new listing starts
                                        // keeps the two folders' rows apart.
                                        fileList.clear();
                                        // At the root the separator is already there, so the
                                        // folder "Music" gives "/Music" rather than "//Music".
                                        if (currentPath.contentEquals("/")) {
                                            currentPath = currentPath + entry.nameView.getText();
                                        } else {
                                            currentPath = currentPath + "/" + entry.nameView.getText();
                                        }

                                        TextView titleTextView = (TextView) findViewById(R.id.pathtitletext);
                                        if (titleTextView != null) titleTextView.setText(currentPath);

                                        // The new folder starts at the top rather than taking the
                                        // parent's saved scroll state.
                                        restoreListState = false;

                                        new LocalListTask().execute(currentPath);
                                        scrollToPathEnd();
                                    } else {
                                        // File clicks
                                        if (importDbFromSdcard) {
                                            AppUtils prefs = new AppUtils(FolderFileList.this);
                                            String importingFile = currentPath + "/" + entry.nameView.getText();
                                            // A copy named after the file plus "_MMddyyyy_kkmmss"
                                            // is made before the check. If the file is an SMS
                                            // database, the copy is deleted and the user is asked
                                            // to confirm. Otherwise the copy is renamed back over
                                            // the original and an import failure message is shown.
                                            String fileBackup = importingFile + "_" + DateFormat.format("MMddyyyy_kkmmss", System.currentTimeMillis());
                                            DatabaseBackup dbBackup = new DatabaseBackup(FolderFileList.this);

                                            dbBackup.copyFile(importingFile, fileBackup);

                                            if (new SmsDatabaseChecker().isSmsDatabase(importingFile)) {
                                                dbBackup.deleteFile(fileBackup);
                                                confirmImport(importingFile);
                                            } else {
                                                dbBackup.renameFile(fileBackup, importingFile);
                                                prefs.showSimpleDialog(getString(R.string.import_failed), getString(R.string.app_name), 1);
                                            }
                                        }

                                        // Text and CSV files are passed by full path straight to
                                        // their restorers, with no confirmation on this screen.
                                        if (importTxtFromSdcard) {
                                            String importingFile = currentPath + "/" + entry.nameView.getText();
                                            new SmsRestorer2(FolderFileList.this).checkFile(importingFile);
                                        }

                                        if (importCsvFromSdcard) {
                                            String importingFile = currentPath + "/" + entry.nameView.getText();
                                            new SmsCsvRestorer(FolderFileList.this).loadFile(importingFile);
                                        }
                                    }
                                }
                            }
                        });
                        try {
                            // The list is shown again only after it is fully bound, so the fade-in
                            // never shows a half-built list.
                            listView.setVisibility(View.VISIBLE);
                            Animation fade_in = AnimationUtils.loadAnimation(FolderFileList.this, R.anim.fade_in_2);
                            listView.startAnimation(fade_in);
                            ProgressBar barLoading = (ProgressBar)findViewById(R.id.barloading);
                            if (barLoading != null) barLoading.setVisibility(View.GONE);
                        } catch(Exception ex) {
                            // Ignore exception
                        }
                    }
                }
            });
        }
    }

    /**
     * Task to delete temporary files
     *
     */
    class CleanupTask extends AsyncTask<String, Void, String[]> {

        ProgressDialog progressDialog;

        /**
         * Shows an indeterminate "please wait" dialog while the temp files are deleted.
         */
        protected void onPreExecute() {
            runOnUiThread(new Runnable() {
                public void run() {
                    progressDialog = ProgressDialog.show(FolderFileList.this, null,
                            getString(R.string.please_wait), true);
                }
            });
        }

        /**
         * Deletes every entry in the private "mdroidappstmp" directory and in the app's files
         * directory, ignoring failures; a non-empty subdirectory is not removed by File.delete.
         * The parameters are returned unchanged for onPostExecute.
         */
        protected String[] doInBackground(String... params) {
            File mdroidFiles[];
            FilenameFilter mdroidFilesFilter = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return true;
                }
            };
            mdroidFiles = getDir("mdroidappstmp", MODE_PRIVATE).listFiles(mdroidFilesFilter);
            for (File mdroidFile : mdroidFiles) {
                try{
                    mdroidFile.delete();
                } catch (Exception e) { }
            }

            File extraFiles[];
            FilenameFilter extraFilesFilter = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return true;
                }
            };
            extraFiles = getFilesDir().listFiles(extraFilesFilter);
            for (File extraFile : extraFiles) {
                try{
                    extraFile.delete();
                } catch (Exception e) { }
            }

            return params;
        }

        protected void onPostExecute(String[] result) {
            handleResult(result);
        }

        /**
         * Dismisses the dialog. When the second parameter is "dropbox", it starts
         * DropboxDownloadTask with the third and fourth parameters as file name and extension.
         * Example: ("", "dropbox", "sms.txt", ".txt") downloads sms.txt into the just-emptied temp
         * directory.
         */
        protected void handleResult(final String[] result) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if(progressDialog != null) progressDialog.dismiss();
                    if(result[1].contentEquals("dropbox"))
                        new DropboxDownloadTask().execute(result[2], result[3]);
                }
            });
        }
    }

    /**
     * Task to list Gmail backups
     *
     */
    class GmailListTask extends AsyncTask<String, Void, Void> {

        ProgressDialog progressDialog;
        /**
         * Gmail access object created in the background step; only its listMessages result is
         * kept.
         */
        GmailBackup gmailService = null;
        AppUtils prefs = new AppUtils(FolderFileList.this);
        String[] backupNames = null;

        /**
         * Hides the list and shows a progress dialog whose Cancel button only closes the dialog
         * while the listing keeps running. If the dialog cannot be shown, the screen finishes.
         */
        protected void onPreExecute() {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        listView = (ListView) findViewById(R.id.folder_file_lock_list);
                        if (listView != null) listView.setVisibility(View.GONE);
                    } catch (Exception e) {
                        // Ignore exception
                    }
                    try {
                        progressDialog = new ProgressDialog(FolderFileList.this);
                        progressDialog.setMessage(getString(R.string.loading_backup_list) + ". " + getString(R.string.please_wait));
                        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        progressDialog.show();
                    } catch (Exception ex) {
                        finish();
                    }
                }
            });
        }

        /**
         * Picks the wanted extension from the mode flags, lists the messages in the folder
         * params[0] and adds a row, with size and date, for each subject ending in that extension.
         * If listMessages throws, gmailBackups stays unassigned, and showGmailList reports the
         * null listing as a connection error.
         */
        protected Void doInBackground(String... params) {
            try {
                String ext = importDbFromGmail ? ".db" : "";
                ext = importTxtFromGmail ? ".txt" : ext;
                ext = importCsvFromGmail ? ".csv" : ext;
                gmailService = new GmailBackup(FolderFileList.this);
                gmailBackups = gmailService.listMessages(params[0]);
                for (int i = 0; i < gmailBackups.getSubjects().size(); i++) {
                    if(gmailBackups.getSubjects().get(i).endsWith(ext)) {
                        // The row's entryType is the loop index i, which also indexes getSubjects,
                        // getSizes, getDates and getMessages. Sizes are parsed with Long.valueOf,
                        // so a non-numeric size ends the loop through the catch below.
                        addFileEntry(gmailBackups.getSubjects().get(i),
                                formatFileSize(Long.valueOf(gmailBackups.getSizes().get(i))) + ",   " + gmailBackups.getDates().get(i),
                                getResources().getDrawable(R.drawable.file_icon), i);
                    }
                }

            } catch (Exception ex) {
                // Ignore exception
            }
            return null;
        }

        protected void onPostExecute(final Void unused) {
            showGmailList(unused);
        }

        /**
         * Dismisses the dialog, reports a connection error when there is no listing, and returns
         * quietly when the folder has no messages. Otherwise it binds the rows, and when messages
         * exist but none match, the list is shown empty.
         */
        protected void showGmailList(final Void unused) {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        finish();
                    }

                    if (gmailBackups == null) {
                        prefs.showSimpleDialog(getString(R.string.connection_error, "Google"),
                                getString(R.string.app_name), 1);
                        return;
                    }

                    if (gmailBackups.getMessages().size() == 0) {
                        return;
                    }

                    if (listView == null) {
                        listView = (ListView) findViewById(R.id.folder_file_lock_list);
                    }
                    adapter = new FileEntryAdapter(FolderFileList.this, R.layout.folder_file_row, fileList);
                    adapter.notifyDataSetChanged();

                    if (listView != null && adapter != null) {
                        listView.setCacheColorHint(0);
                        listView.setAdapter(adapter);
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                                FileRowHolder entry = (FileRowHolder) view.getTag();
                                if (entry != null) {
                                    // Rows with an empty description are ignored. The cache is
                                    // cleared in the background before the import starts.
                                    if (!entry.descriptionView.getText().toString().contentEquals("")) {
                                        AppUtils.clearCacheInBackground(FolderFileList.this);
                                        if (importDbFromGmail) {
                                            // Database rows go through confirmGmailImport, while
                                            // text and CSV rows import without asking. The same
                                            // index picks the subject for the prompt and the
                                            // message for the import.
                                            confirmGmailImport(entry.entryType, gmailBackups.getSubjects().get(entry.entryType));
                                        }
                                        if (importTxtFromGmail) {
                                            new GmailImportTask().execute(entry.entryType);
                                        }
                                        if (importCsvFromGmail) {
                                            new GmailImportTask().execute(entry.entryType);
                                        }
                                    }
                                }
                            }
                        });
                    }
                    try {
                        listView.setVisibility(View.VISIBLE);
                    } catch (Exception ex) {
                        // ignore exception
                    }
                }
            });
        }
    }

    /**
     * Task to import all data types from Gmail
     *
     */
    class GmailImportTask extends AsyncTask<Integer, Void, Void> {

        ProgressDialog progressDialog;
        /**
         * Set by doInBackground and read only in database mode when the result is shown.
         */
        boolean importSucceeded;
        AppUtils prefs = new AppUtils(FolderFileList.this);

        protected void onPreExecute() {
            runOnUiThread(new Runnable() {
                public void run() {
                    progressDialog = new ProgressDialog(FolderFileList.this);
                    progressDialog.setMessage(getString(R.string.importing) + ". " + getString(R.string.please_wait));
                    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    progressDialog.show();
                }
            });
        }

        /**
         * Looks up the message in the shared listing and runs the fetch, rename and decode on this
         * background thread; in database mode the import also runs here.
         */
        protected Void doInBackground(Integer... params) {
            // The clicked row's entry type holds its message index.
            importSucceeded = importGmailAttachment(gmailBackups.getMessages().get(params[0]));

            return null;
        }

        protected void onPostExecute(final Void unused) {
            showImportResult(unused);
        }

        /**
         * Only database mode reports success or failure from importSucceeded. Text and CSV modes
         * ignore it and pass tempFilePath, the decoded file, to their restorer when it is set.
         */
        protected void showImportResult(final Void unused) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if(importDbFromGmail) {
                        if (importSucceeded) {
                            AppUtils.showDialogWithButtons(FolderFileList.this,
                                    getString(R.string.import_completed) + "\n\n" +
                                            getString(R.string.now_you_can_do_restore), null, 0,
                                    R.string.ok,0, true);
                        } else {
                            prefs.showSimpleDialog(getString(R.string.import_failed_gmail), getString(R.string.app_name), 1);
                        }
                    }

                    if (importTxtFromGmail) {
                        if(tempFilePath != null)
                            new SmsRestorer2(FolderFileList.this).checkFile(tempFilePath);
                    }

                    if (importCsvFromGmail) {
                        if(tempFilePath != null)
                            new SmsCsvRestorer(FolderFileList.this).loadFile(tempFilePath);
                    }
                }
            });
        }
    }

    /**
     * Task to import data from external storage
     *
     */
    class LocalImportTask extends AsyncTask<String, Void, Void> {

        ProgressDialog progressDialog;

        /**
         * Shows an indeterminate dialog for the length of the import.
         */
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(FolderFileList.this, "",
                    getString(R.string.importing) + ". " + getString(R.string.please_wait), true);
        }

        /**
         * Imports the database at params[0], which the click handler already checked with
         * SmsDatabaseChecker.
         */
        protected Void doInBackground(String... params) {
            new DatabaseBackup(FolderFileList.this).importDatabase(params[0]);
            return null;
        }

        protected void onProgressUpdate(Void... progress) { }

        protected void onPostExecute(Void result) {
            showImportDone(result);
        }

        /**
         * Always reports completion, because no result from importDatabase is examined.
         */
        protected void showImportDone(Void result) {
            if(progressDialog != null) progressDialog.dismiss();
            AppUtils.showDialogWithButtons(FolderFileList.this,
                    getString(R.string.import_completed) + "\n\n" +
                            getString(R.string.now_you_can_do_restore), null, 0, R.string.ok,0, true);
        }
    }

    /**
     * Task to download selected file from Dropbox to temporary directory
     */
    class DropboxDownloadTask extends AsyncTask<String, Void, String[]> {

        ProgressDialog progressDialog;
        /**
         * Temp file path the download writes to; showDownloadResult hands it to a restorer.
         */
        String localFilePath = null;

        protected void onPreExecute() {
            runOnUiThread(new Runnable() {
                public void run() {
                    progressDialog = new ProgressDialog(FolderFileList.this);
                    progressDialog.setMessage(getString(R.string.loading) + ". " + getString(R.string.please_wait));

                    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    progressDialog.show();
                }
            });
        }

        /**
         * params holds the picked file name and the extension. The file is written to the private
         * temp directory under the same name. Any failure, including one while closing the stream,
         * makes the result null.
         */
        protected String[] doInBackground(String... params) {
            String[] downloadResult = null;
            FileOutputStream downloadStream = null;

            if(dbxClient == null) dbxClient = AppUtils.getDropboxSession(FolderFileList.this);

            try {
                String tempFileDir = getDir("mdroidappstmp", MODE_PRIVATE).toString();
                File tempFile = new File(tempFileDir + File.separator + params[0]);
                localFilePath = tempFile.toString();
                downloadStream = new FileOutputStream(tempFile);
                if(dropboxDir.contentEquals("")) {
                    dropboxDir = "/";
                }
                // The file is fetched from the listed folder ("/" for the root) plus the listed
                // name into the temp file of the same name.
                dbxClient.files().download(dropboxDir + params[0]).download(downloadStream);
                // Returning the inputs on success lets the UI choose the restorer by extension.
                downloadResult = params;

            } catch (Exception e) {
                downloadResult = null;
            } finally {
                if(downloadStream != null) {
                    try {
                        downloadStream.close();
                    } catch (IOException e) {
                        // Ignore exception
                        downloadResult = null;
                    }
                }
            }
            return downloadResult;
        }

        protected void onPostExecute(String[] result) {
            showDownloadResult(result);
        }

        /**
         * A result ending in ".txt" goes to SmsRestorer2.checkFile and one ending in ".csv" to
         * SmsCsvRestorer.loadFile, both with localFilePath. A null result shows a Dropbox
         * connection error.
         */
        protected void showDownloadResult(final String[] downloadResult) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (downloadResult != null) {
                        if(downloadResult[1].contentEquals(".txt"))
                            new SmsRestorer2(FolderFileList.this).checkFile(localFilePath);
                        if(downloadResult[1].contentEquals(".csv"))
                            new SmsCsvRestorer(FolderFileList.this).loadFile(localFilePath);
                    } else {
                        AppUtils.showDialogWithButtons(FolderFileList.this,
                                getString(R.string.connection_error,
                                        getString(R.string.dropbox)), null, 0, R.string.ok, 0, false);
                    }
                }
            });
        }
    }

    /**
     * Task to list all Dropbox backups
     */
    class DropboxListTask extends AsyncTask<String, Void, String[]> {

        ProgressDialog progressDialog;
        /**
         * Loaded once per task and shared by every row it adds.
         */
        Drawable fileIcon;
        boolean clickListenerAttached = false;

        /**
         * Hides the list and shows a progress dialog whose Cancel button only closes the dialog.
         */
        protected void onPreExecute() {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        listView = (ListView) findViewById(R.id.folder_file_lock_list);
                        if (listView != null) listView.setVisibility(View.GONE);
                    } catch(Exception ex) {
                        // ignore exception
                    }

                    progressDialog = new ProgressDialog(FolderFileList.this);
                    progressDialog.setMessage(getString(R.string.loading_backup_list) + ". " + getString(R.string.please_wait));

                    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    progressDialog.show();
                }
            });
        }

        /**
         * Reads the date format preference, opens the session if needed, normalises the
         * "dropboxdir" preference and lists that folder without recursion. Each entry whose name
         * ends with params[0] has its metadata fetched for size and server-modified date. A failed
         * listing returns null before any row is added; otherwise params come back unchanged, so
         * the click handler knows the extension.
         */
        protected String[] doInBackground(String... params) {
            try {
                fileIcon = getResources().getDrawable(R.drawable.file_icon);
            } catch (Exception ex) {
                // ignore exception
            }

            try {
                final String dateFormat = AppUtils.getStringPref(FolderFileList.this,
                        "list_date_preference", "yyyy-MM-dd kk:mm:ss");
                if(dbxClient == null) dbxClient = AppUtils.getDropboxSession(FolderFileList.this);

                com.dropbox.core.v2.files.ListFolderResult files = null;
                try {
                    dropboxDir = AppUtils.getStringPref(FolderFileList.this, "dropboxdir", "");
                    if(dropboxDir.contentEquals("")) {
                        dropboxDir = "/";
                    } else {
                        // The preference can include the app folder prefix, which is removed:
                        // "/Apps/SMS Backup Restore/sms" becomes "/sms", then "/sms/" below. The
                        // bare prefix becomes "" and ends up as the root.
                        dropboxDir = dropboxDir.replaceFirst("/Apps/SMS Backup Restore", "");
                    }
                    // A trailing "/" is enforced for the download path. For example, "/sms" becomes
                    // "/sms/". The listing sends the folder without it, as Dropbox paths may not end in "/".
                    if(!dropboxDir.endsWith("/")) {
                        dropboxDir = dropboxDir + "/";
                    }
                    // The root is stored as "", the form the listing call takes for the root. The
                    // download turns it back into "/".
                    if(dropboxDir.contentEquals("/")) {
                        dropboxDir = "";
                    }
                    files = dbxClient.files().listFolderBuilder(dropboxDir.replaceFirst("/$", "")).withRecursive(false).withIncludeMediaInfo(false).start();
                } catch(Exception ex) {
                    return null;
                }

                List<com.dropbox.core.v2.files.Metadata> entries = null;
                try {
                    entries = files.getEntries();
                    if (files != null && !entries.isEmpty()) {
                        for (com.dropbox.core.v2.files.Metadata entry : entries) {
                            try {
                                if (entry.getName().endsWith(params[0])) {
                                    // The cast expects a file; a matching folder throws
                                    // ClassCastException and is skipped by the catch below.
                                    com.dropbox.core.v2.files.FileMetadata metadata = (com.dropbox.core.v2.files.FileMetadata) dbxClient.files().getMetadata(entry.getPathLower());
                                    addFileEntry(entry.getName(), formatFileSize(metadata.getSize()) + ",   " +
                                                    DateFormat.format(dateFormat, metadata.getServerModified()),
                                            fileIcon, 1);
                                }
                            } catch (Exception ex) {
                                // ignore exception
                            }

                        }
                    }
                } catch (Exception ex) {
                    // ignore exception
                }

            } catch (Exception ex) {
                // ignore exception
            }
            return params;
        }

        protected void onPostExecute(String[] result) {
            showListResult(result);
        }

        /**
         * Binds rows only when at least one backup matched; otherwise the list stays hidden after
         * the dialog closes. A row click runs CleanupTask with ("", "dropbox", name, extension),
         * and CleanupTask starts the download when it finishes.
         */
        protected void showListResult(final String[] result) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    if (!fileList.isEmpty()) {
                        if (listView == null) {
                            listView = (ListView) findViewById(R.id.folder_file_lock_list);
                        }
                        adapter = new FileEntryAdapter(FolderFileList.this, R.layout.folder_file_row, fileList);
                        adapter.notifyDataSetChanged();

                        if (listView != null && adapter != null) {
                            listView.setCacheColorHint(0);
                            listView.setAdapter(adapter);

                            if(!clickListenerAttached) {
                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        FileRowHolder entry = (FileRowHolder) view.getTag();
                                        if (entry != null) {
                                            new CleanupTask().execute("", "dropbox", entry.nameView.getText().toString(), result[0]);
                                        }
                                    }
                                });
                            }

                        }
                        try {
                            listView.setVisibility(View.VISIBLE);
                        } catch(Exception ex) {
                            // ignore exception
                        }
                    }
                }
            });
        }
    }

}
