/*
 * Builds the app's menus for backing up, exporting, importing and deleting SMS as chains of
 * AlertDialogs on one Activity. Each choice leads to one of a few places: a filename prompt, the
 * export-folder prompt, an account-setup prompt, FolderFileList, ExportActivity, or one of three
 * AsyncTasks that start activities or run a database or Gmail export. When no export folder is
 * stored yet, SD-card exports pass through showExportPathDialog first. That dialog then calls the
 * same filename dialog or task that a stored folder would have led to directly. Text and CSV
 * exports do not run here: the format, filename and target are saved as the list "backup_choices"
 * and ExportActivity is started. State shared with other screens lives in static SmsConstants
 * fields: exportPathMode, pendingExportDir, pendingAction, accountSetupPending and
 * browseStartPath.
 */
package com.valvorio.smsbackuprestore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.valvorio.smsbackuprestore.export.ExportActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Each instance is bound to one Activity, and every method builds an AlertDialog or ProgressDialog
 * on it, so calls belong on the UI thread. The AsyncTasks are inner classes that read the outer
 * fields activity, context, prefs and loadingDialog.
 */
@SuppressLint("NewApi")
public class BackupMenu {

    /**
     * Rebuilt by the text, CSV and email export paths and then saved under "backup_choices" for
     * ExportActivity. The entries are strings in this order: a format code (0 text, 1 CSV), a
     * filename, and a target code (0 email, 1 SD card, 2 Gmail, 3 Dropbox).
     */
    private ArrayList<String> backupChoices;
    /**
     * Replaced with a new DeleteMessagesDialog each time the delete-SMS row is picked. The field
     * only keeps the latest one.
     */
    private DeleteMessagesDialog smsDeleter;
    /**
     * Assigned on the worker thread inside SdCardExportTask.doInBackground, then used at once for
     * the export.
     */
    private DatabaseBackup sdCardExporter;
    /**
     * Shared by every MenuActionTask: onPreExecute stores its dialog here and dismissLoading
     * closes whatever the field holds. If two tasks overlap, the field refers only to the later
     * dialog.
     */
    private ProgressDialog loadingDialog;
    private Activity activity;
    /**
     * The same object as activity. Some calls use one name and some the other, but both reach the
     * same Activity.
     */
    private Context context;
    /**
     * An AppUtils wrapper on the Activity. It answers the checks used before each action
     * (checkDatabase, isGmailConnected, getExportDir) and shows toasts and simple dialogs.
     */
    private AppUtils prefs;


    /**
     * Only stores the Activity and creates the AppUtils helper; nothing is shown until one of the
     * menu methods is called.
     */
    BackupMenu(Activity act) {

        this.activity = act;
        this.context = act;
        prefs = new AppUtils(context);

    }


    /**
     * Two rows. Row 0 opens the SMS delete confirmation from DeleteMessagesDialog. Row 1 opens
     * DeleteBackupsActivity through MenuActionTask(0), but only when prefs.checkDatabase() is
     * true; otherwise an OK dialog asks the user to create a backup first.
     */
    protected void showDeleteOptions() {

        String[] values = new String[]{
                context.getString(R.string.delete_sms),
                context.getString(R.string.delete_backups)

        };


        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.select_action);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.select_dialog_item, android.R.id.text1, values) {
            @Override

            // Use default ListView implementation as a base;
            // include image in additional views.
            public View getView(int position, View convertView, ViewGroup parent) {

                // super.getView recycles convertView, so the icon, size and padding below are set
                // again on every call rather than only once per row.
                View view = super.getView(position, convertView, parent);

                TextView tv = (TextView) view.findViewById(android.R.id.text1);
                if (tv != null) {
                    // Positions 0 and 1 keep the delete icon, and any other position gets resource
                    // 0, which setCompoundDrawablesWithIntrinsicBounds treats as no drawable. With
                    // two rows, every row shows the icon.
                    int i = R.drawable.delete;
                    switch (position) {
                        case 0:
                        case 1:
                            break;
                        default:
                            i = 0;
                            break;
                    }
                    tv.setCompoundDrawablesWithIntrinsicBounds(i, 0, 0, 0);
                    tv.setTextSize(17f);
                    float density = context.getResources().getDisplayMetrics().density;
                    // Converts 6 dp to pixels and truncates: density 2.0 gives (int) 12.6 = 12 px,
                    // and density 1.5 gives (int) 9.6 = 9 px.
                    tv.setCompoundDrawablePadding((int) (6.0f * density + 0.6f));
                }

                return view;
            }

        };

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dlg, int pos) {

                switch (pos) {

                    case 0:

                        smsDeleter = new DeleteMessagesDialog(context);
                        smsDeleter.showDeleteConfirmation();

                        break;

                    case 1:

                        // The no-backups dialog here uses the same message and arguments as the
                        // gates in showEmailSdGmailDialog and showSdGmailDialog.
                        if (!(prefs.checkDatabase())) {
                            AppUtils.showDialogWithButtons(
                                    activity,
                                    activity.getString(R.string.no_backups_aviable)
                                            + ".\n" + activity.getString(R.string.tap_to_create_backup)
                                            + "!", activity.getString(R.string.app_name), 1, R.string.ok,
                                    0, false);
                        } else {
                            // Action 0 of MenuActionTask starts DeleteBackupsActivity behind a
                            // short loading dialog.
                            new MenuActionTask().execute(0);
                        }
                        break;

                }

            }
        });


        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Three rows: import a backup, import from text, import from CSV. Each row passes its own
     * position (0, 1 or 2) to showImportSources, which uses it as the import type.
     */
    protected void showImportOptions() {
        String[] values = new String[]{
                context.getString(R.string.import_) + " " + context.getString(R.string.backupBtn),
                context.getString(R.string.import_sms_from_txt),
                context.getString(R.string.import_sms_from_csv)

        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.select_action);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.select_dialog_item, android.R.id.text1, values) {
            @Override

            // Use default ListView implementation as a base;
            // include image in additional views.
            public View getView(int position, View convertView, ViewGroup parent) {

                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view.findViewById(android.R.id.text1);
                if (tv != null) {
                    // Positions 0 to 2 keep the import icon, and anything else would get 0 (no
                    // drawable). With three rows, all of them show it.
                    int i = R.drawable.import_sms;
                    switch (position) {
                        case 0:
                        case 1:
                        case 2:
                            break;
                        default:
                            i = 0;
                            break;
                    }

                    tv.setCompoundDrawablesWithIntrinsicBounds(i, 0, 0, 0);

                    tv.setTextSize(17f);
                    float density = context.getResources().getDisplayMetrics().density;
                    tv.setCompoundDrawablePadding((int) (6.0f * density + 0.6f));
                }

                return view;
            }

        };

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dlg, int pos) {

                switch (pos) {

                    case 0:
                        showImportSources(0);
                        break;

                    case 1:
                        showImportSources(1);
                        break;

                    case 2:
                        showImportSources(2);
                        break;

                }

            }
        });

        AlertDialog alert = builder.create();
        alert.show();

    }


    /**
     * The order of menuOptions must match the switch below: item 0 shares the text, 1 copies it, 2
     * opens the dialer and 3 opens a message to phoneNumber. Items beyond 3 do nothing when
     * tapped. A 30 ms vibration follows the dialog unless the "vibration_key" preference is false;
     * it defaults to true.
     */
    protected void showSmsActions(String[] menuOptions, final String phoneNumber,
                                  final String smsText) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.message_action);
        builder.setItems(menuOptions, new DialogInterface.OnClickListener() {

            @SuppressWarnings("deprecation")
            public void onClick(DialogInterface dialog, int item) {

                switch (item) {

                    case 0:

                        // Any exception is caught and ignored, including the case where no app
                        // handles ACTION_SEND; the menu simply closes.
                        try {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, smsText);
                            sendIntent.setType("text/plain");
                            context.startActivity(sendIntent);
                        } catch (Exception e) {
                            // error
                        }

                        break;

                    case 1:

                        try {

                            // Android 3.0 (API 11) added android.content.ClipboardManager with
                            // ClipData. Older devices only have the text-only
                            // android.text.ClipboardManager, which is why both branches exist.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
                                        .getSystemService(Context.CLIPBOARD_SERVICE);
                                android.content.ClipData clip = android.content.ClipData.newPlainText(
                                        "SMS text message", smsText);
                                clipboard.setPrimaryClip(clip);

                            } else {

                                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
                                        .getSystemService(Context.CLIPBOARD_SERVICE);

                                clipboard.setText(smsText);
                            }

                            // The toast is inside the try, so it appears only when the copy did
                            // not throw.
                            prefs.showToastWithDuration(
                                    context.getString(R.string.copied_to_clipboard),
                                    Gravity.BOTTOM, 40, Toast.LENGTH_LONG);
                        } catch (Exception e) {
                            // error
                        }

                        break;

                    case 2:
                        try {
                            // ACTION_DIAL opens the dialer with the number filled in and does not
                            // place the call by itself.
                            Intent dialIntent = new Intent(Intent.ACTION_DIAL,
                                    Uri.parse("tel:" + phoneNumber));
                            context.startActivity(dialIntent);
                        } catch (Exception e) {
                            // error
                        }

                        break;

                    case 3:
                        try {
                            Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
                            smsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            smsIntent.setType("vnd.android-dir/mms-sms");
                            smsIntent.setData(Uri.parse("sms:"
                                    + phoneNumber));
                            context.startActivity(smsIntent);
                        } catch (Exception e) {
                            // error
                        }

                        break;

                }

            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                dialog.dismiss();

            }
        });


        AlertDialog alert = builder.create();
        alert.show();

        // Runs right after show(), so the vibration comes as the menu appears rather than on a
        // selection.
        if (AppUtils.getBooleanPref(activity, "vibration_key", true)) {
            AppUtils.vibrate(30, activity);
        }

    }

    /**
     * Asks for the filename of a database backup. exporttype 0 writes to the SD card through
     * SdCardExportTask, and 1 sends it through GmailExportTask. Callers reach case 0 only after an
     * export folder is set, either stored already or just chosen in showExportPathDialog.
     */
    private void showDbFilenameDialog(final int exporttype) {

        AlertDialog.Builder saveDbBuilder = new AlertDialog.Builder(context);
        saveDbBuilder.setIcon(R.drawable.ic_launcher);
        saveDbBuilder.setTitle(context.getString(R.string.app_name));
        saveDbBuilder.setMessage(R.string.enter_export_filename);

        final EditText sdDbFilename = new EditText(context);
        // The default name uses month, day, four-digit year, then hour, minute and second. "kk" is
        // the 1–24 hour, so midnight shows as 24 rather than 00.
        sdDbFilename.setText("SMS_backup_"
                + DateFormat.format("MMddyyyy_kkmmss", System.currentTimeMillis()));

        saveDbBuilder.setView(sdDbFilename);

        saveDbBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                String myFilename = sdDbFilename.getText().toString();

                // Blank or whitespace-only input becomes "SMS_Backup.db". Any other input keeps
                // its own spaces and gets ".db" appended, so "my backup " becomes "my backup .db".
                if (myFilename.trim().contentEquals("")) {
                    myFilename = "SMS_Backup.db";
                } else {
                    myFilename = myFilename + ".db";
                }


                switch (exporttype) {

                    case 0:

                        // Storage is checked again at OK time because the card can be unmounted
                        // while the prompt is open; in that case a short toast is shown instead.
                        if (AppUtils.isExternalStorageMounted()) {
                            new SdCardExportTask().execute(myFilename);
                        } else {
                            AppUtils.showToastCompat(activity,
                                    context.getString(R.string.no_external_storage), Gravity.BOTTOM, 40, Toast.LENGTH_SHORT);
                        }
                        break;

                    case 1:
                        // The first argument is passed to GmailBackup.sendBackup as the file type;
                        // "db" marks a database backup.
                        new GmailExportTask().execute("db", myFilename);
                        break;

                }

            }
        });

        saveDbBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                dialog.dismiss();

            }
        });

        saveDbBuilder.show();

    }

    /**
     * Collects the filename and target for a text export and hands them to ExportActivity through
     * backupChoices. exporttype 0 is the SD card, 1 Gmail and 3 Dropbox. The list is rebuilt when
     * the dialog opens, so the format code "0" is always its first entry.
     */
    private void showTextExportDialog(final int exporttype) {

        AlertDialog.Builder saveTxtBuilder = new AlertDialog.Builder(context);
        saveTxtBuilder.setIcon(R.drawable.ic_launcher);
        saveTxtBuilder.setTitle(context.getString(R.string.app_name));
        saveTxtBuilder.setMessage(R.string.enter_export_filename);

        final EditText sdTxtFilename = new EditText(context);
        sdTxtFilename.setText("SMS_"
                + DateFormat.format("MMddyyyy_kkmmss", System.currentTimeMillis()));

        saveTxtBuilder.setView(sdTxtFilename);

        backupChoices = new ArrayList<String>();
        backupChoices.add(String.valueOf(0));

        saveTxtBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                String myFilename = sdTxtFilename.getText().toString();
                // The extension is appended before the blank check. Empty or space-only input
                // gives ".txt" after trim and is replaced with "SMS_Text_Backup.txt". A name like
                // "notes" becomes "notes.txt".
                myFilename = myFilename + ".txt";

                if (myFilename.trim().contentEquals(".txt")) {
                    myFilename = "SMS_Text_Backup.txt";
                }


                // The filename is always the second entry because the format code was added when
                // the dialog was built.
                backupChoices.add(myFilename);

                // Each case appends the target code as the third entry: exporttype 0 adds "1", 1
                // adds "2" and 3 adds "3". The email target "0" is written only by
                // showExportTargets, which skips this dialog.
                switch (exporttype) {

                    case 0:
                        if (AppUtils.isExternalStorageMounted()) {
                            backupChoices.add(String.valueOf(1));
                        } else {
                            AppUtils.showToastCompat(activity,
                                    context.getString(R.string.no_external_storage), Gravity.BOTTOM, 40, Toast.LENGTH_SHORT);
                            // Returning here skips saveList and the start of ExportActivity, so
                            // nothing is exported when storage is missing at OK time.
                            return;
                        }
                        break;

                    case 1:

                        backupChoices.add(String.valueOf(2));

                        break;

                    case 3:

                        backupChoices.add(String.valueOf(3));

                        break;

                }

                // This must be saved before the activity starts, because the list is the only
                // export setting handed to ExportActivity here.
                AppUtils.saveList(backupChoices, activity, "backup_choices");

                activity.startActivity(new Intent(activity, ExportActivity.class));
                // The transition must follow startActivity immediately to apply to that launch.
                activity.overridePendingTransition(R.anim.tr_from_right_to_left_2,
                        R.anim.fade_out_500);

            }

        });

        saveTxtBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                dialog.dismiss();

            }
        });

        saveTxtBuilder.show();


    }

    /**
     * Works the same way as showTextExportDialog, but for CSV. The list starts with format code
     * "1", the extension is ".csv", and the blank-name default is "SMS_Text_Backup.csv".
     * exporttype 0, 1 and 3 again add target codes "1", "2" and "3".
     */
    private void showCsvExportDialog(final int exporttype) {

        AlertDialog.Builder saveCsvBuilder = new AlertDialog.Builder(context);
        saveCsvBuilder.setIcon(R.drawable.ic_launcher);
        saveCsvBuilder.setTitle(context.getString(R.string.app_name));
        saveCsvBuilder.setMessage(R.string.enter_export_filename);

        final EditText sdCsvFilename = new EditText(context);
        sdCsvFilename.setText("SMS_"
                + DateFormat.format("MMddyyyy_kkmmss", System.currentTimeMillis()));

        saveCsvBuilder.setView(sdCsvFilename);

        backupChoices = new ArrayList<String>();
        backupChoices.add(String.valueOf(1));

        saveCsvBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                String myFilename = sdCsvFilename.getText().toString();
                myFilename = myFilename + ".csv";

                // As in the text dialog, empty or whitespace-only input trims to ".csv" and gets
                // the default name; "sms" becomes "sms.csv".
                if (myFilename.trim().contentEquals(".csv")) {
                    myFilename = "SMS_Text_Backup.csv";
                }


                backupChoices.add(myFilename);

                switch (exporttype) {

                    case 0:
                        if (AppUtils.isExternalStorageMounted()) {
                            backupChoices.add(String.valueOf(1));
                        } else {
                            AppUtils.showToastCompat(activity,
                                    context.getString(R.string.no_external_storage), Gravity.BOTTOM, 40, Toast.LENGTH_SHORT);
                            return;
                        }

                        break;

                    case 1:

                        backupChoices.add(String.valueOf(2));

                        break;

                    case 3:

                        backupChoices.add(String.valueOf(3));

                        break;

                }

                AppUtils.saveList(backupChoices, activity, "backup_choices");

                activity.startActivity(new Intent(activity, ExportActivity.class));
                activity.overridePendingTransition(R.anim.tr_from_right_to_left_2,
                        R.anim.fade_out_500);

            }

        });

        saveCsvBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                dialog.dismiss();

            }
        });

        saveCsvBuilder.show();


    }

    /**
     * type is 0 for a database backup, 1 for text and 2 for CSV; it picks the dialog title and the
     * "choice" extra sent to FolderFileList. Each extra joins the format (db, txt, csv) and the
     * source (sdcard, gmail, dropbox), for example "import_csv_gmail".
     */
    private void showImportSources(final int type) {

        String[] values = new String[]{
                context.getString(R.string.sd_card),
                context.getString(R.string.gmail),
                context.getString(R.string.dropbox)

        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // For type 0 the list is cut to two rows, so position 2 (Dropbox) can only be picked for
        // types 1 and 2.
        if (type == 0) {
            builder.setTitle(R.string.import_backups_from);
            // backups can not be imported from Dropbox
            values = new String[]{
                    context.getString(R.string.sd_card),
                    context.getString(R.string.gmail)
            };
        }
        if (type == 1) {
            builder.setTitle(R.string.import_sms_from);
        }
        if (type == 2) {
            builder.setTitle(R.string.import_sms_from_csv);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.select_dialog_item, android.R.id.text1, values) {
            @Override

            // Use default ListView implementation as a base;
            // include image in additional views.
            public View getView(int position, View convertView, ViewGroup parent) {

                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view.findViewById(android.R.id.text1);
                if (tv != null) {
                    // Icons follow the fixed row order SD card, Gmail, Dropbox. The two-row list
                    // for backups gets the first two.
                    int i = 0;
                    switch (position) {
                        case 0:
                            i = R.drawable.sdcard;
                            break;
                        case 1:
                            i = R.drawable.gmail;
                            break;
                        case 2:
                            i = R.drawable.dropbox;
                            break;
                    }
                    tv.setCompoundDrawablesWithIntrinsicBounds(i, 0, 0, 0);
                    float density = context.getResources().getDisplayMetrics().density;
                    tv.setCompoundDrawablePadding((int) (6.0f * density + 0.6f));
                }

                return view;
            }

        };

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dlg, int pos) {

                switch (pos) {

                    case 0:

                        // The SD-card source needs no account check and goes straight to
                        // FolderFileList with the matching choice.
                        if (type == 0) {
                            Intent importSdDbIntent = new Intent(context, FolderFileList.class);
                            importSdDbIntent.putExtra("choice", "import_db_sdcard");
                            context.startActivity(importSdDbIntent);
                        }

                        if (type == 1) {
                            Intent importSdTxtIntent = new Intent(context, FolderFileList.class);
                            importSdTxtIntent.putExtra("choice", "import_txt_sdcard");
                            context.startActivity(importSdTxtIntent);
                        }

                        if (type == 2) {
                            Intent importSdCsvIntent = new Intent(context, FolderFileList.class);
                            importSdCsvIntent.putExtra("choice", "import_csv_sdcard");
                            context.startActivity(importSdCsvIntent);
                        }

                        break;

                    case 1:

                        if (type == 0) {
                            // Without a Gmail connection, each type opens the account prompt with
                            // its own number: 4 for a database, 5 for text and 7 for CSV.
                            // handleImportChoice uses the same numbers for the same Gmail imports.
                            if (prefs.isGmailConnected()) {
                                // The cache is cleared in the background before each Gmail listing
                                // opens. The SD-card and Dropbox paths do not clear it.
                                AppUtils.clearCacheInBackground(context);
                                Intent importGmailDbIntent = new Intent(context, FolderFileList.class);
                                importGmailDbIntent.putExtra("choice", "import_db_gmail");
                                context.startActivity(importGmailDbIntent);
                            } else {
                                showNotConnectedDialog(4);
                            }
                        }

                        if (type == 1) {
                            if (prefs.isGmailConnected()) {
                                AppUtils.clearCacheInBackground(context);
                                Intent importGmailTxtIntent = new Intent(context, FolderFileList.class);
                                importGmailTxtIntent.putExtra("choice", "import_txt_gmail");
                                context.startActivity(importGmailTxtIntent);
                            } else {
                                showNotConnectedDialog(5);
                            }
                        }

                        if (type == 2) {
                            if (prefs.isGmailConnected()) {
                                AppUtils.clearCacheInBackground(context);
                                Intent importGmailCsvIntent = new Intent(context, FolderFileList.class);
                                importGmailCsvIntent.putExtra("choice", "import_csv_gmail");
                                context.startActivity(importGmailCsvIntent);
                            } else {
                                showNotConnectedDialog(7);
                            }
                        }

                        break;

                    case 2:

                        // Dropbox uses the stored "dropbox_connected" flag, which defaults to
                        // false, instead of a prefs method. Type 0 cannot reach this case because
                        // its list has no Dropbox row.
                        if (AppUtils.getBooleanPref(activity, "dropbox_connected", false)) {

                            if (type == 1) {
                                Intent importDropboxTxtIntent = new Intent(context, FolderFileList.class);
                                importDropboxTxtIntent.putExtra("choice", "import_txt_dropbox");
                                context.startActivity(importDropboxTxtIntent);
                            }

                            if (type == 2) {
                                Intent importDropboxCsvIntent = new Intent(context, FolderFileList.class);
                                importDropboxCsvIntent.putExtra("choice", "import_csv_dropbox");
                                context.startActivity(importDropboxCsvIntent);
                            }

                        } else {
                            // Here the user only gets an OK dialog asking them to set up the
                            // account. This differs from Gmail, which offers to open the account
                            // screen.
                            AppUtils.showDialogWithButtons(
                                    activity,
                                    activity.getString(R.string.set_up_account,
                                            activity.getString(R.string.dropbox_account)),
                                    null, 0, R.string.ok, 0, false);
                        }

                        break;

                }

            }
        });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Target menu for the HTML export, whose rows are email, SD card and Gmail. Every row first
     * needs prefs.checkDatabase() to be true. The rows then map to MenuActionTask actions 1, 2 and
     * 3, which start ExportToHtmlActivity with "myexport" 0, 1 and 2.
     */
    private void showEmailSdGmailDialog() {

        String[] values = new String[]{
                context.getString(R.string.send_by_email),
                context.getString(R.string.sd_card),
                context.getString(R.string.gmail)

        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.export_to));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.select_dialog_item, android.R.id.text1, values) {
            @Override

            // Use default ListView implementation as a base;
            // include image in additional views.
            public View getView(int position, View convertView, ViewGroup parent) {

                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view.findViewById(android.R.id.text1);
                if (tv != null) {
                    int i = 0;
                    switch (position) {
                        case 0:
                            i = R.drawable.email;
                            break;
                        case 1:
                            i = R.drawable.sdcard;
                            break;
                        case 2:
                            i = R.drawable.gmail;
                            break;
                    }
                    tv.setCompoundDrawablesWithIntrinsicBounds(i, 0, 0, 0);
                    float density = context.getResources().getDisplayMetrics().density;
                    tv.setCompoundDrawablePadding((int) (6.0f * density + 0.6f));
                }

                return view;
            }

        };

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dlg, int pos) {

                // The database check comes before the row is looked at, so without a backup every
                // row gives the same no-backups dialog.
                if (prefs.checkDatabase()) {
                    switch (pos) {

                        case 0:

                            new MenuActionTask().execute(1);

                            break;

                        case 1:

                            if (AppUtils.isExternalStorageMounted()) {
                                if (prefs.getExportDir().contentEquals("")) {
                                    showExportPathDialog(2, AppUtils.getDefaultExportDir(activity));
                                } else {
                                    new MenuActionTask().execute(2);
                                }

                            } else {
                                AppUtils.showToastCompat(activity,
                                        context.getString(R.string.no_external_storage), Gravity.BOTTOM, 40, Toast.LENGTH_SHORT);
                            }
                            break;

                        case 2:

                            // Without a Gmail connection, the prompt uses number 3.
                            // handleImportChoice(3) runs the same MenuActionTask(3) afterwards.
                            if (prefs.isGmailConnected()) {
                                new MenuActionTask().execute(3);
                            } else {
                                showNotConnectedDialog(3);
                            }

                            break;
                    }

                } else {
                    AppUtils.showDialogWithButtons(
                            activity,
                            activity.getString(R.string.no_backups_aviable)
                                    + ".\n" + activity.getString(R.string.tap_to_create_backup)
                                    + "!", activity.getString(R.string.app_name), 1, R.string.ok,
                            0, false);
                }

            }
        });

        AlertDialog alert = builder.create();
        alert.show();

    }

    protected void showSdGmailDialog() {

        String[] values = new String[]{
                context.getString(R.string.sd_card),
                context.getString(R.string.gmail)

        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.export_to));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.select_dialog_item, android.R.id.text1, values) {
            @Override

            // Use default ListView implementation as a base;
            // include image in additional views.
            public View getView(int position, View convertView, ViewGroup parent) {

                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view.findViewById(android.R.id.text1);
                if (tv != null) {
                    int i = 0;
                    switch (position) {
                        case 0:
                            i = R.drawable.sdcard;
                            break;
                        case 1:
                            i = R.drawable.gmail;
                            break;
                    }
                    tv.setCompoundDrawablesWithIntrinsicBounds(i, 0, 0, 0);
                    float density = context.getResources().getDisplayMetrics().density;
                    tv.setCompoundDrawablePadding((int) (6.0f * density + 0.6f));
                }

                return view;
            }

        };

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dlg, int pos) {

                if (prefs.checkDatabase()) {
                    switch (pos) {

                        case 0:
                            if (AppUtils.isExternalStorageMounted()) {
                                if (prefs.getExportDir().contentEquals("")) {
                                    showExportPathDialog(0, AppUtils.getDefaultExportDir(activity));
                                } else {
                                    showDbFilenameDialog(0);
                                }

                            } else {
                                AppUtils.showToastCompat(activity,
                                        context.getString(R.string.no_external_storage), Gravity.BOTTOM, 40, Toast.LENGTH_SHORT);
                            }
                            break;

                        case 1:

                            if (prefs.isGmailConnected()) {
                                showDbFilenameDialog(1);
                            } else {
                                showNotConnectedDialog(1);
                            }

                            break;
                    }

                } else {
                    AppUtils.showDialogWithButtons(
                            activity,
                            activity.getString(R.string.no_backups_aviable)
                                    + ".\n" + activity.getString(R.string.tap_to_create_backup)
                                    + "!", activity.getString(R.string.app_name), 1, R.string.ok,
                            0, false);
                }

            }
        });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * format 1 is text and 2 is CSV. The rows are email, SD card, Gmail and Dropbox. Email builds
     * backupChoices directly with a fixed filename. The other rows open showTextExportDialog or
     * showCsvExportDialog with target 0, 1 or 3, after any folder or account step.
     */
    protected void showExportTargets(final int format) {


        String[] values = new String[]{
                context.getString(R.string.send_by_email),
                context.getString(R.string.sd_card),
                context.getString(R.string.gmail),
                context.getString(R.string.dropbox)

        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.export_to));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.select_dialog_item, android.R.id.text1, values) {
            @Override

            // Use default ListView implementation as a base;
            // include image in additional views.
            public View getView(int position, View convertView, ViewGroup parent) {

                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view.findViewById(android.R.id.text1);
                if (tv != null) {
                    int i = 0;
                    switch (position) {
                        case 0:
                            i = R.drawable.email;
                            break;
                        case 1:
                            i = R.drawable.sdcard;
                            break;
                        case 2:
                            i = R.drawable.gmail;
                            break;



                        case 3:
                            i = R.drawable.dropbox;
                            break;

                    }
                    tv.setCompoundDrawablesWithIntrinsicBounds(i, 0, 0, 0);
                    float density = context.getResources().getDisplayMetrics().density;
                    tv.setCompoundDrawablePadding((int) (6.0f * density + 0.6f));
                }

                return view;
            }

        };

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dlg, int pos) {

                switch (pos) {

                    case 0:

                        // Email skips the filename prompt. With format 1 the list becomes ["0",
                        // "SmsBackup.txt", "0"], and with format 2 it becomes ["1",
                        // "SmsBackup.csv", "0"].
                        backupChoices = new ArrayList<String>();

                        if (format == 1) {
                            backupChoices.add(String.valueOf(0));
                            backupChoices.add("SmsBackup.txt");
                        }

                        if (format == 2) {
                            backupChoices.add(String.valueOf(1));
                            backupChoices.add("SmsBackup.csv");
                        }

                        // The trailing "0" is the email target code and is added whatever the
                        // format is.
                        backupChoices.add(String.valueOf(0));
                        AppUtils.saveList(backupChoices, activity, "backup_choices");

                        activity.startActivity(new Intent(activity, ExportActivity.class));
                        activity.overridePendingTransition(R.anim.tr_from_right_to_left_2,
                                R.anim.fade_out_500);

                        break;


                    case 1:


                        if (AppUtils.isExternalStorageMounted()) {
                            if (format == 1) {
                                // This check looks for a missing "exportdir" string (null), while
                                // the database and HTML menus test getExportDir() for "". An empty
                                // folder saved by the folder prompt therefore counts as set here.
                                if (AppUtils.getStringPref(context, "exportdir", null) == null) {
                                    showExportPathDialog(1, AppUtils.getDefaultExportDir(activity));
                                } else {
                                    showTextExportDialog(0);
                                }

                            }
                            if (format == 2) {
                                if (AppUtils.getStringPref(context, "exportdir", null) == null) {
                                    showExportPathDialog(3, AppUtils.getDefaultExportDir(activity));
                                } else {
                                    showCsvExportDialog(0);
                                }
                            }
                        } else {
                            AppUtils.showToastCompat(activity,
                                    context.getString(R.string.no_external_storage), Gravity.BOTTOM, 40, Toast.LENGTH_SHORT);
                        }

                        break;

                    case 2:

                        if (prefs.isGmailConnected()) {

                            if (format == 1) {
                                showTextExportDialog(1);
                            }

                            if (format == 2) {
                                showCsvExportDialog(1);
                            }
                        } else {
                            // Gmail account prompts use 2 for text and 6 for CSV.
                            // handleImportChoice(2) and handleImportChoice(6) reopen the matching
                            // Gmail export dialogs.
                            if (format == 1) {
                                showNotConnectedDialog(2);
                            }
                            if (format == 2) {
                                showNotConnectedDialog(6);
                            }

                        }

                        break;


                    case 3:

                        // Dropbox exports use prompt types 8 and 9, the only ones whose message
                        // names the Dropbox account and that open DropboxPrefsActivity.
                        if (AppUtils.getBooleanPref(activity, "dropbox_connected", false) == true) {

                            if (format == 1) {
                                showTextExportDialog(3);
                            }

                            if (format == 2) {
                                showCsvExportDialog(3);
                            }

                        } else {

                            if (format == 1) {
                                showNotConnectedDialog(8);
                            }
                            if (format == 2) {
                                showNotConnectedDialog(9);
                            }

                        }

                        break;


                }

            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Top export menu with four rows: HTML, text, CSV, and database backups. The first three set
     * SmsConstants.exportPathMode before opening their target menu, and the database row goes to
     * showSdGmailDialog without changing it.
     */
    protected void showExportMenu() {

        // The cache clear is started in the background as the menu opens, before any row is
        // chosen.
        AppUtils.clearCacheInBackground(activity);

        String[] values = new String[]{
                activity.getString(R.string.sms_to_html),
                activity.getString(R.string.sms_to_txt),
                activity.getString(R.string.sms_to_csv),
                activity.getString(R.string.all_backups)

        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.expBtn) + " ?");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.select_dialog_item, android.R.id.text1, values) {
            @Override

            // Use default ListView implementation as a base;
            // include image in additional views.
            public View getView(int position, View convertView, ViewGroup parent) {

                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view.findViewById(android.R.id.text1);
                if (tv != null) {
                    int i = 0;
                    switch (position) {
                        case 0:
                            i = R.drawable.html_sms;
                            break;
                        case 1:
                            i = R.drawable.text_sms;
                            break;
                        case 2:
                            i = R.drawable.csv;
                            break;
                        case 3:
                            i = R.drawable.database;
                            break;
                    }
                    tv.setCompoundDrawablesWithIntrinsicBounds(i, 0, 0, 0);
                    float density = context.getResources().getDisplayMetrics().density;
                    tv.setCompoundDrawablePadding((int) (6.0f * density + 0.6f));
                }

                return view;
            }

        };

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dlg, int pos) {

                switch (pos) {

                    case 0:

                        // HTML uses its own three-row target menu rather than showExportTargets,
                        // so it has no Dropbox row.
                        SmsConstants.exportPathMode = 2;
                        showEmailSdGmailDialog();

                        break;

                    case 1:

                        // SmsConstants.exportPathMode is set to 2 for HTML, 1 for text and 3 for CSV
                        // before the target menu opens.
                        SmsConstants.exportPathMode = 1;
                        showExportTargets(1);

                        break;

                    case 2:

                        SmsConstants.exportPathMode = 3;
                        showExportTargets(2);

                        break;

                    case 3:

                        showSdGmailDialog();

                        break;

                }

            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Starts RestoreActivity through MenuActionTask(4), behind the same loading dialog as the
     * other task actions.
     */
    protected void openRestoreScreen() {

        new MenuActionTask().execute(4);
    }

    protected void showExportPathDialog(final int todo, String dir) {

        // The starting folder is settled in three steps, and later steps win. A null dir becomes
        // SmsExportDir on the first storage root. The bare storage root gets a trailing slash. A
        // folder left in SmsConstants.pendingExportDir overrides both.
        if (dir == null) {
            dir = AppUtils.getStorageDirs(activity).get(0) + "/SmsExportDir";
        }
        if (dir.contentEquals(Environment.getExternalStorageDirectory().toString())) {
            dir = Environment.getExternalStorageDirectory().toString() + "/";
        }
        // SmsConstants.pendingExportDir is cleared as soon as it is read. A folder stored there by
        // isPathWritable or showKitkatSdCardInfo therefore prefills only the next dialog.
        if (SmsConstants.pendingExportDir != null) {
            dir = SmsConstants.pendingExportDir;
            SmsConstants.pendingExportDir = null;
        }

        // When storage is not mounted, the dialog is not built at all and only a toast is shown.
        if (AppUtils.isExternalStorageMounted()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setIcon(R.drawable.ic_launcher);
            builder.setTitle(activity.getString(R.string.set_export_path));

            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));

            final EditText input = new EditText(activity);
            ArrayList<String> stDirs = AppUtils.getStorageDirs(activity);

            // The hint above the radio buttons appears only when there are two or more storage
            // roots.
            if (stDirs != null && stDirs.size() > 1) {
                TextView chose = new TextView(activity);
                chose.setText(R.string.chose_external_card);
                chose.setTextSize(14);
                chose.setPadding(15, 10, 15, 10);
                chose.setTextColor(Color.WHITE);
                layout.addView(chose);
            }
            final ArrayList<String> storageDirs = stDirs;
            final RadioGroup rg = new RadioGroup(activity);
            rg.setLayoutParams(new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.FILL_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));
            rg.setOrientation(RadioGroup.VERTICAL);

            // Only indices 0, 1 and 2 get a button: the default storage, then "external storage 1"
            // and "external storage 2". A fourth root would get no button. Each button replaces
            // the text field with its root plus "/SmsExportDir".
            for (int i = 0; i < storageDirs.size(); i++) {

                // A final copy of i is needed because the anonymous click listeners cannot capture
                // the changing loop variable.
                final int index = i;
                if (i == 0) {
                    RadioButton rb = new RadioButton(activity);
                    rb.setText(activity.getString(R.string.default_storage));
                    rb.setLayoutParams(new RadioGroup.LayoutParams(
                            RadioGroup.LayoutParams.WRAP_CONTENT,
                            RadioGroup.LayoutParams.WRAP_CONTENT, 1));
                    rb.setTextColor(Color.WHITE);
                    rb.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            input.setText(storageDirs.get(index) + "/SmsExportDir");
                        }
                    });
                    rg.addView(rb);
                    // A button starts checked when the start folder begins with its root. For
                    // example, a dir under the second root checks "external storage 1".
                    if (dir.startsWith(storageDirs.get(index))) {
                        rb.setChecked(true);
                    }

                }
                if (i == 1) {
                    RadioButton rb = new RadioButton(activity);
                    rb.setText(activity.getString(R.string.external_storage) + " 1");
                    rb.setLayoutParams(new RadioGroup.LayoutParams(
                            RadioGroup.LayoutParams.WRAP_CONTENT,
                            RadioGroup.LayoutParams.WRAP_CONTENT, 1));
                    rb.setTextColor(Color.WHITE);
                    rb.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            input.setText(storageDirs.get(index) + "/SmsExportDir");
                        }
                    });
                    rg.addView(rb);
                    if (dir.startsWith(storageDirs.get(index))) {
                        rb.setChecked(true);
                    }

                }
                if (i == 2) {
                    RadioButton rb = new RadioButton(activity);
                    rb.setText(activity.getString(R.string.external_storage) + " 2");
                    rb.setLayoutParams(new RadioGroup.LayoutParams(
                            RadioGroup.LayoutParams.WRAP_CONTENT,
                            RadioGroup.LayoutParams.WRAP_CONTENT, 1));
                    rb.setTextColor(Color.WHITE);
                    rb.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            input.setText(storageDirs.get(index) + "/SmsExportDir");
                        }
                    });
                    rg.addView(rb);
                    if (dir.startsWith(storageDirs.get(index))) {
                        rb.setChecked(true);
                    }

                }

            }

            if (input != null) {
                // The starting folder is ensured to exist before it is shown, so browsing or
                // saving can start from it.
                AppUtils.ensureDirectory(activity, dir);
                input.setText(dir);
            }

            layout.addView(rg);
            layout.addView(input);
            builder.setView(layout);
            // Kept so that a failed write check can reopen the dialog on the folder it first
            // showed, not on what the user typed.
            final String startDir = dir;
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {

                    String directory = input.getText().toString();

                    try {
                        // An empty field skips the write check entirely, and the empty string is
                        // then stored as "exportdir".
                        if (!directory.contentEquals("")) {
                            // A false result ends the handler without saving. isPathWritable has
                            // by then shown its own toast or info dialog, or reopened this dialog
                            // from the KitKat info box.
                            if (!isPathWritable(todo, directory)) {
                                return;
                            }
                        }
                    } catch (Exception e) {
                        showExportPathDialog(todo, startDir);
                        AppUtils.showToastCompat(activity,
                                activity.getString(R.string.cannot_write_to_folder), Gravity.CENTER,
                                40, Toast.LENGTH_LONG);
                        return;
                    }


                    // Saved even when isPathWritable already stored the same value on the Lollipop
                    // document path, so every accepted folder ends up here.
                    AppUtils.setStringPref(activity, "exportdir", directory);

                    if (AppUtils.isExternalStorageMounted()) {

                        switch (todo) {

                            case 0:

                                showDbFilenameDialog(0);

                                break;

                            case 1:

                                showTextExportDialog(0);

                                break;

                            case 2:

                                new MenuActionTask().execute(2);

                                break;

                            case 3:

                                showCsvExportDialog(0);

                                break;

                        }

                    } else {
                        AppUtils.showToastCompat(activity,
                                context.getString(R.string.no_external_storage), Gravity.BOTTOM, 40, Toast.LENGTH_SHORT);
                    }
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {

                    dialog.dismiss();

                }
            });

            // The neutral button leaves the dialog and lets FolderFileList pick the folder instead
            // of the text field.
            builder.setNeutralButton(R.string.browse, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {

                    if (AppUtils.isExternalStorageMounted()) {

                        // FolderFileList has no extra to read, so the typed path is handed over
                        // through this static field before it starts.
                        SmsConstants.browseStartPath = input.getText().toString();
                        switch (todo) {

                            case 0:

                                activity.startActivityForResult(new Intent(activity,
                                        FolderFileList.class), 2);

                                break;

                            case 1:

                                activity.startActivityForResult(new Intent(activity,
                                        FolderFileList.class), 9);

                                break;

                            case 2:

                                activity.startActivityForResult(new Intent(activity,
                                        FolderFileList.class), 3);

                                break;


                            case 3:

                                activity.startActivityForResult(new Intent(activity,
                                        FolderFileList.class), 10);
                                break;

                        }

                    } else {
                        AppUtils.showToastCompat(activity,
                                context.getString(R.string.no_external_storage), Gravity.BOTTOM, 40, Toast.LENGTH_SHORT);
                    }
                }
            });

            AlertDialog alert = builder.create();
            alert.show();


            // The title view is looked up by the platform's "alertTitle" id after show(), since it
            // exists only then. When the lookup fails, the result is null and the size is left as
            // it is.
            int titleId = activity.getResources().getIdentifier("alertTitle", "id",
                    "android");
            TextView titleTv = (TextView) alert.findViewById(titleId);
            if (titleTv != null) {
                titleTv.setTextSize(15);
            }


        } else {
            prefs.showToast(context.getString(R.string.no_external_storage),
                    Gravity.BOTTOM, 40);
        }

    }

    /**
     * Returns true when the probe write to directory succeeds. It also returns true on API 21 and
     * above when the folder is reachable through document access or can be created under a
     * reachable parent. Every false result shows a toast or info dialog first, and exceptions are
     * passed to the caller.
     */
    @SuppressLint("NewApi")
    private boolean isPathWritable(int todo, String directory) {

        try {
            // The probe uses the path directory + "/tmpFile"; only when it fails do the
            // version-specific branches below run.
            if (!AppUtils.isWritable(activity, directory + "/tmpFile")) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {


                    // On API 19–20 the app-specific external files directories on removable cards
                    // (the entries after the first) are probed. The first one that passes
                    // isTempWritable is shown in the SD-card info dialog. The method returns false
                    // either way.
                    File[] filesDirs = activity.getExternalFilesDirs(null);

                    if (filesDirs != null) {
                        for (final File filesDir : filesDirs) {

                            // filesDir != filesDirs[0] compares references, which skips the first
                            // array entry. The loop stops at the first later entry that passes
                            // isTempWritable.
                            if (filesDir != filesDirs[0] && AppUtils.isTempWritable(activity, filesDir.getPath())) {
                                showKitkatSdCardInfo(todo, filesDir.getPath());
                                return false;
                            }

                        }
                    }
                    // Even when no card location is found, the result is false, and no toast is
                    // shown on this branch.
                    return false;


                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                    // Below API 19 there is no other route, so a failed probe only shows the
                    // cannot-write toast.
                    Toast.makeText(activity, activity.getString(R.string.cannot_write_to_folder),
                            Toast.LENGTH_LONG).show();
                    return false;

                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    // On API 21 and above, an existing folder and a missing one take different
                    // paths to document access.
                    File folder = new File(directory);

                    if (folder != null && folder.exists()) {

                        android.support.v4.provider.DocumentFile folderDoc = AppUtils.findDocumentFile(directory, activity);
                        if (folderDoc == null) {

                            // no document access to the folder yet; remember it for the next dialog
                            AppUtils.showLollipopInfo(activity);
                            SmsConstants.pendingExportDir = directory;

                            return false;


                        } else {
                            // Saved here because the method returns true next, and the caller also
                            // saves the same value afterwards.
                            AppUtils.setStringPref(activity, "exportdir", directory);
                        }

                    } else {

                        // For a missing folder, the parent must resolve through findDocumentFile.
                        // A null result returns false without saving. Otherwise parentDoc.createDirectory is called with
                        // the folder's name, and the full path is saved.
                        android.support.v4.provider.DocumentFile parentDoc = AppUtils.findDocumentFile(folder.getParent(),
                                activity);
                        if (parentDoc == null) {
                            AppUtils.showLollipopInfo(activity);
                            return false;
                        }
                        // The return value of createDirectory is not checked; the path is saved as
                        // soon as the call returns.
                        parentDoc.createDirectory(folder.getName());
                        AppUtils.setStringPref(activity, "exportdir", directory);

                    }

                }


            }
        } catch (Exception e) {
            // The caller's catch reopens the dialog and shows the cannot-write toast.
            throw e;
        }

        // Reached after a successful probe or a successful Lollipop branch.
        return true;

    }

    /**
     * Shown on API 19–20 when the chosen folder fails. It offers rootPath + "/SmsExportDir" as
     * the folder, where rootPath is a writable entry from getExternalFilesDirs. Any exception while
     * building or showing the dialog is ignored.
     */
    private void showKitkatSdCardInfo(final int todo, final String rootPath) {

        try {
            // The message is HTML for Html.fromHtml: the offered folder appears in color, followed
            // by a note in small type with a clickable link.
            String message = activity.getString(R.string.sd_card_kitkat_info)
                    + " ";
            message += activity.getString(R.string.except_for_this_location) + ":<br><br>";
            message +=  "<font color=\"#65C5E8\">" + rootPath + "/" +
                    "</font><br><br>";
            message += activity.getString(R.string.use_to_this_location);
            message += "<br><br>";
            message += "<small><font color=\"#8BAEBB\">(" + activity.getString(R.string.see_more_info_link)
                    + ":<br>" + "<a href=\"https://storage-notes.example/posts/kitkat-sd-card\">" +
                    "https://storage-notes.example/posts/kitkat-sd-card</a>)</font></small><br>";


            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setIcon(R.drawable.ic_launcher);
            builder.setTitle(R.string.app_name);
            builder.setMessage(Html.fromHtml(message));
            builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {

                            // The folder goes into both SmsConstants.pendingExportDir and the dir argument.
                            // pendingExportDir overrides dir and is then cleared, so the dialog opens on
                            // this folder either way.
                            SmsConstants.pendingExportDir = rootPath + "/SmsExportDir";
                            // Reopens the folder prompt on the offered folder. Its OK button runs
                            // the write check again, so the offered folder is still probed before
                            // it is saved.
                            showExportPathDialog(todo, rootPath + "/SmsExportDir");
                            dialog.dismiss();
                        }
                    }
            );


            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {

                    dialog.dismiss();

                }
            });

            AlertDialog alert = builder.create();
            alert.show();
            TextView tv = (TextView) alert.findViewById(android.R.id.message);
            // LinkMovementMethod is set after show(), when the message view exists, so that the
            // link in the HTML text can be tapped.
            tv.setMovementMethod(LinkMovementMethod.getInstance());

        } catch (Exception e) {
        }

    }

    /**
     * Offers to open the account screen after an action failed for lack of a connection. Types 8
     * and 9 name Dropbox and open DropboxPrefsActivity with "firstrun" set to "true". Every other
     * type names Gmail and opens GmailPrefs.
     */
    @SuppressLint("StringFormatInvalid")
    private void showNotConnectedDialog(final int type) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.ic_launcher);
        // Only 8 and 9 choose the Dropbox text; any other number, even one the switch does not
        // handle, gets the Gmail message.
        if (type == 8 || type == 9) {
            builder.setMessage(activity.getString(R.string.not_connected, activity.getString(R.string.dropbox_account)));
        } else {
            builder.setMessage(activity.getString(R.string.not_connected, activity.getString(R.string.gmail_account)));
        }

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                // Each type writes its own value into SmsConstants.pendingAction before the account
                // screen opens. The values are not the type numbers: 1→1, 2→3, 3→2, 4→0, 5→4, 6→5,
                // 7→6, 8→8, 9→9. This table can't be reduced to pendingAction = type.
                switch (type) {

                    case 1:
                        SmsConstants.pendingAction = 1;
                        activity.startActivity(new Intent(activity, GmailPrefs.class));
                        break;

                    case 2:
                        SmsConstants.pendingAction = 3;
                        activity.startActivity(new Intent(activity, GmailPrefs.class));
                        break;

                    case 3:
                        SmsConstants.pendingAction = 2;
                        activity.startActivity(new Intent(activity, GmailPrefs.class));
                        break;

                    case 4:
                        SmsConstants.pendingAction = 0;
                        activity.startActivity(new Intent(activity, GmailPrefs.class));
                        break;

                    case 5:
                        SmsConstants.pendingAction = 4;
                        activity.startActivity(new Intent(activity, GmailPrefs.class));
                        break;

                    case 6:
                        SmsConstants.pendingAction = 5;
                        activity.startActivity(new Intent(activity, GmailPrefs.class));
                        break;

                    case 7:
                        SmsConstants.pendingAction = 6;
                        activity.startActivity(new Intent(activity, GmailPrefs.class));
                        break;

                    case 8:
                        SmsConstants.pendingAction = 8;
                        Intent dropboxTxtIntent = new Intent(activity, DropboxPrefsActivity.class);
                        dropboxTxtIntent.putExtra("firstrun", "true");
                        activity.startActivity(dropboxTxtIntent);
                        break;

                    case 9:
                        SmsConstants.pendingAction = 9;
                        Intent dropboxCsvIntent = new Intent(activity, DropboxPrefsActivity.class);
                        dropboxCsvIntent.putExtra("firstrun", "true");
                        activity.startActivity(dropboxCsvIntent);
                        break;

                }

                // Set after the switch for every type, even one without a matching case, so only
                // the "yes" button marks the setup as pending and cancel leaves the flag as it
                // was.
                SmsConstants.accountSetupPending = true;
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                dialog.dismiss();

            }
        });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * pos uses the showNotConnectedDialog type numbers, not the pendingAction values. Each case
     * reruns the action that opened that prompt: 1 Gmail database export, 2 Gmail text, 3 Gmail
     * HTML, 4, 5 and 7 Gmail imports, 6 Gmail CSV, 8 Dropbox text and 9 Dropbox CSV. Any other
     * value only clears the cache.
     */
    protected void handleImportChoice(int pos) {

        // The cache is cleared before every case, including the export cases.
        AppUtils.clearCacheInBackground(context);
        switch (pos) {

            case 1:

                showDbFilenameDialog(1);

                break;

            case 2:

                showTextExportDialog(1);

                break;

            case 3:

                new MenuActionTask().execute(3);

                break;

            case 4:

                Intent importGmaildbintent = new Intent(context, FolderFileList.class);
                importGmaildbintent.putExtra("choice", "import_db_gmail");
                context.startActivity(importGmaildbintent);

                break;

            case 5:

                Intent importGmailtxtintent = new Intent(context, FolderFileList.class);
                importGmailtxtintent.putExtra("choice", "import_txt_gmail");
                context.startActivity(importGmailtxtintent);

                break;

            case 6:

                showCsvExportDialog(1);

                break;

            case 7:

                Intent importGmailcsvintent = new Intent(context, FolderFileList.class);
                importGmailcsvintent.putExtra("choice", "import_csv_gmail");
                context.startActivity(importGmailcsvintent);

                break;

            case 8:

                showTextExportDialog(3);
                break;

            case 9:
                showCsvExportDialog(3);
                break;

        }

    }


    /**
     * Runs DatabaseBackup.exportDatabase off the UI thread with params[0] as the filename, behind
     * a progress dialog. The cancel button only closes the dialog; the export keeps running.
     */
    class SdCardExportTask extends AsyncTask<String, Void, Void> {

        ProgressDialog progress;
        /**
         * Starts as true and becomes false only if exportDatabase throws, so a normal return
         * counts as success.
         */
        boolean success = true;

        @Override
        protected void onPreExecute() {

            progress = new ProgressDialog(context);
            progress.setMessage(context.getString(R.string.exporting) + ". "
                    + context.getString(R.string.please_wait));

            // The negative button only closes the dialog and does not call cancel() on the task.
            progress.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });

            progress.show();

        }

        @Override
        protected Void doInBackground(String... params) {

            try {

                sdCardExporter = new DatabaseBackup(activity);
                sdCardExporter.exportDatabase(params[0]);

            } catch (Exception e) {

                success = false;
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void result) {

            if (progress != null) {
                progress.dismiss();
            }

            // Only a successful export shows the centered completion toast; a failure dismisses
            // the progress dialog with no message.
            if (success) {

                prefs.showToast(context.getString(R.string.export_completed), Gravity.CENTER, 0);

            }

        }

    }


    /**
     * Sends a backup through GmailBackup.sendBackup off the UI thread. The first parameter is the
     * file type and the second the filename, as shown by the call from showDbFilenameDialog with
     * ("db", name).
     */
    class GmailExportTask extends AsyncTask<String, Void, Void> {

        ProgressDialog progress;
        /**
         * Starts false, so only a true result from sendBackup counts as success; a false result or
         * an exception gives the error dialog.
         */
        boolean success = false;

        @Override
        protected void onPreExecute() {

            progress = new ProgressDialog(context);
            progress.setMessage(context.getString(R.string.exporting) + ". "
                    + context.getString(R.string.please_wait));

            progress.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });

            progress.show();

        }

        @Override
        protected Void doInBackground(String... params) {

            // export Gmail

            try {

                GmailBackup gmail = new GmailBackup(activity);
                // params[0] is the filetype, params[1] the filename
                success = gmail.sendBackup(params[0], params[1]);

            } catch (Exception e) {

                success = false;

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (progress != null) {
                progress.dismiss();
            }

            // A failure shows the connection-error dialog with "Google" filled into the string.
            // Success shows the same completion toast as the SD-card task.
            if (success == false) {

                prefs.showSimpleDialog(context.getString(R.string.connection_error, "Google"),
                        context.getString(R.string.app_name), 1);

            } else {
                prefs.showToast(context.getString(R.string.export_completed), Gravity.CENTER, 0);
            }

        }


    }


    /**
     * The one Integer parameter picks the activity to start: 0 DeleteBackupsActivity, 1 to 3
     * ExportToHtmlActivity with "myexport" 0, 1 or 2, and 4 RestoreActivity. Any other value
     * starts nothing and only dismisses the loading dialog.
     */
    class MenuActionTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected void onPreExecute() {

            // The last argument true makes the progress dialog indeterminate; it stays until
            // onPostExecute dismisses it.
            loadingDialog = ProgressDialog.show(activity, activity.getString(R.string.loading),
                    activity.getString(R.string.please_wait), true);

        }

        @Override
        protected Void doInBackground(Integer... params) {

            // Built before the switch because actions 1 to 3 share it and differ only in the
            // "myexport" extra.
            Intent intent = new Intent(activity, ExportToHtmlActivity.class);

            switch (params[0]) {

                case 0:
                    context.startActivity(new Intent(activity, DeleteBackupsActivity.class));
                    break;

                case 1:
                    intent.putExtra("myexport", 0);
                    context.startActivity(intent);
                    break;

                case 2:

                    // Storage is checked once more here for the SD-card HTML export. When it is
                    // missing, a toast is shown and no activity starts.
                    if (AppUtils.isExternalStorageMounted()) {
                        intent.putExtra("myexport", 1);
                        context.startActivity(intent);
                    } else {
                        AppUtils.showToastCompat(activity,
                                context.getString(R.string.no_external_storage), Gravity.BOTTOM, 40, Toast.LENGTH_SHORT);
                    }
                    break;

                case 3:
                    intent.putExtra("myexport", 2);
                    context.startActivity(intent);
                    break;

                case 4:

                    context.startActivity(new Intent(activity, RestoreActivity.class));

                    break;

            }

            return null;

        }

        @Override
        protected void onPostExecute(Void result) {

            // Runs on the UI thread once doInBackground returns, which is right after
            // startActivity was called, not when the started screen finishes.
            dismissLoading(result);

        }

        protected void dismissLoading(Void result) {

            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }

        }

    }


}
