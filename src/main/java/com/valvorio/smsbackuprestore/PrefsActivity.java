/*
 * Builds the settings screen from the prefs XML and wires its click handlers: bug report, store
 * search, disclaimer, export folder and an ads checkbox. The export folder is the main flow.
 * showExportDirDialog pre-fills an EditText and offers storage-root radio buttons plus a Browse
 * button. OK runs validateExportDir and then saves the "exportdir" pref and refreshes the summary.
 * Two results come back through onActivityResult: request 4 carries a folder picked in
 * FolderFileList, and request 42 carries a document tree URI. For request 42, access to the tree
 * is persisted and the dialog reopens on pendingExportDir, the path remembered by the OK handler.
 */
package com.valvorio.smsbackuprestore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.provider.DocumentFile;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class PrefsActivity extends PreferenceActivity {

	private AppUtils appUtils;
	/**
	 * Kept as a field so the dialog's OK handler can update the summary after saving a new folder.
	 */
	private Preference pExportdir;
	/**
	 * Path from the last OK press, set before validation, so a later request-42 result can reopen
	 * the dialog on it.
	 */
	private String pendingExportDir;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
		// With readAgain false, the XML defaults are written only if default values have never
		// been set before, so existing user choices are kept.
		PreferenceManager.setDefaultValues(PrefsActivity.this, R.xml.prefs,
				false);
		appUtils = new AppUtils(PrefsActivity.this);

		Preference pReportBug = findPreference("report_bug");
		pReportBug.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showReportBugDialog(PrefsActivity.this);
				// Returning false leaves the click unconsumed, so the preference's default click
				// handling still runs.
				return false;
			}
		});

		Preference pMoreapps = findPreference("moreapps");
		pMoreapps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				// Any failure, such as no app handling the market: scheme, is swallowed, and the
				// click then does nothing.
				try {
					Intent myIntent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("market://search?q=pub:MDroid+Apps"));
					// NO_HISTORY keeps the store screen off the back stack once the user leaves
					// it.
					myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
							| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					startActivity(myIntent);
				} catch (Exception exc) {

				}
				return false;
			}
		});

		Preference pDisclaimer = findPreference("disclaimer");
		pDisclaimer.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				AppUtils.showDialogWithButtons(PrefsActivity.this,
						getString(R.string.disclaimermessage),
						getString(R.string.disclaimer), 1, R.string.ok, 0,
						false);
				return false;
			}
		});

		pExportdir = findPreference("exportdir");
		// The summary shows the stored export folder as AppUtils reads it, and OK in the dialog
		// keeps it current.
		pExportdir.setSummary(AppUtils
				.getExportDir(PrefsActivity.this));
		pExportdir.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				// The path is read fresh on every click, so the dialog opens on whatever an
				// earlier OK saved.
				showExportDirDialog(AppUtils
						.getExportDir(PrefsActivity.this));
				return false;
			}
		});

		CheckBoxPreference chkPreference = (CheckBoxPreference) findPreference("ads");
		chkPreference
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						try {
							// Only switching ads off shows the restart notice. The cast sits
							// inside the try, so a non-Boolean value is ignored rather than
							// crashing.
							if ((Boolean) newValue == false) {
								AppUtils.showDialogWithButtons(
										PrefsActivity.this,
										"\nAds are disabled. Restart the app!\n",
										null, 0, R.string.ok, 0, false);
							}
						} catch (Exception e) {

						}
						// Returning true lets the new checkbox value be stored in both directions.
						return true;
					}
				});

		pMoreapps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				try {
					Intent myIntent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("market://search?q=pub:MDroid+Apps"));
					myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
							| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					startActivity(myIntent);
				} catch (Exception exc) {

				}
				return false;
			}
		});
	}

	/**
	 * Builds and shows the export-folder dialog, starting from exportPath. Every exit path saves
	 * the pref only through the OK handler or validateExportDir.
	 */
	private void showExportDirDialog(String exportPath) {
		final String path;
		// A null path and the bare storage root both become the root with a trailing slash. For
		// example, a root of /sdcard becomes /sdcard/, while /sdcard/Backups is used as given.
		if (exportPath == null
				|| exportPath.contentEquals(Environment
						.getExternalStorageDirectory().toString())) {
			path = Environment.getExternalStorageDirectory().toString() + "/";
		} else
			path = exportPath;

		// When external storage is not mounted, no dialog is built and only the cannot-write toast
		// appears.
		if (AppUtils.isExternalStorageMounted()) {
			final AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setIcon(R.drawable.ic_launcher);
			alert.setTitle(getString(R.string.set_export_path));

			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			layout.setLayoutParams(layoutParams);			
			
			final EditText input = new EditText(this);
			input.setText(path);
			final ArrayList<String> storageDirs = AppUtils.getStorageDirs(this);

			// The heading is added only when there are at least two roots to choose between.
			if (storageDirs !=null && storageDirs.size()>1)
			{
				TextView titleSettings = new TextView(this);
				titleSettings.setText(R.string.chose_external_card);
				titleSettings.setTextSize(14);
				titleSettings.setPadding(15, 10, 15, 10);
				titleSettings.setTextColor(Color.WHITE);
				layout.addView(titleSettings);			
			}
			
			// One radio button for each of the first three storage roots
			RadioGroup rg = new RadioGroup(this);
			rg.setLayoutParams(new RadioGroup.LayoutParams(
					RadioGroup.LayoutParams.MATCH_PARENT,
					RadioGroup.LayoutParams.WRAP_CONTENT));
			rg.setOrientation(RadioGroup.VERTICAL);
			
			for (int i = 0; i < storageDirs.size(); i++) {
				if (i == 0) {
					RadioButton radioButton = new RadioButton(this);
					String defLabel = getString(R.string.default_storage);
					radioButton.setText(defLabel);
					radioButton.setLayoutParams(new RadioGroup.LayoutParams(
							RadioGroup.LayoutParams.WRAP_CONTENT,
							RadioGroup.LayoutParams.WRAP_CONTENT, 1.0f));
					radioButton.setTextColor(Color.WHITE);
					radioButton.setOnClickListener(new View.OnClickListener() {
					    public void onClick(View v) {
					    	// Picking a root replaces whatever was typed with that root plus
					    	// "/SmsExportDir".
					    	input.setText((storageDirs.get(0)) + "/SmsExportDir");
					    }
					});					
					rg.addView(radioButton);
					// Matching is a plain string prefix test against the current path. If several
					// roots match, the RadioGroup leaves the last one checked.
					if (path.startsWith(storageDirs.get(0))) {
						radioButton.setChecked(true);
					}					
				}
				if (i == 1) {
					String tfLabel = getString(R.string.external_storage) + " 1";
					RadioButton radioButton = new RadioButton(this);
					radioButton.setText(tfLabel);					
					radioButton.setLayoutParams(new RadioGroup.LayoutParams(
							RadioGroup.LayoutParams.WRAP_CONTENT,
							RadioGroup.LayoutParams.WRAP_CONTENT, 1.0f));
					radioButton.setTextColor(Color.WHITE);
					radioButton.setOnClickListener(new View.OnClickListener() {
					    public void onClick(View v) {
					    	input.setText((storageDirs.get(1)) + "/SmsExportDir");
					    }
					});
					rg.addView(radioButton);
					if (path.startsWith(storageDirs.get(1))) {
						radioButton.setChecked(true);	
					}					
				}
				if (i == 2) {
					String tfLabel = getString(R.string.external_storage) + " 2";
					RadioButton radioButton = new RadioButton(this);
					radioButton.setText(tfLabel);					
					radioButton.setLayoutParams(new RadioGroup.LayoutParams(
							RadioGroup.LayoutParams.WRAP_CONTENT,
							RadioGroup.LayoutParams.WRAP_CONTENT, 1.0f));
					radioButton.setTextColor(Color.WHITE);
					radioButton.setOnClickListener(new View.OnClickListener() {
					    public void onClick(View v) {
					    	input.setText((storageDirs.get(2)) + "/SmsExportDir");
					    }
					});
					rg.addView(radioButton);
					if (path.startsWith(storageDirs.get(2))) {
						radioButton.setChecked(true);		
					}					
				}		
			}	
			
		    if (input != null) {		    	
		    	// The field already holds path from above. It is set again only when
		    	// AppUtils.ensureDirectory returns true.
		    	if(AppUtils.ensureDirectory(this, path)){
		    		input.setText(path);
		    	}
		    }

		    layout.addView(rg);
		    layout.addView(input);
		    alert.setView(layout);

			alert.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// An empty field skips validation and falls through to saving an empty
							// exportdir.
							String path = input.getText().toString();
							try {
								if (!path.contentEquals("")) {
									pendingExportDir = path;

									// On false, validateExportDir has already shown its own
									// message, so nothing is saved here.
									if (!validateExportDir(path)) {
										return;
									}
								}
							} catch (Exception e) {
								// The dialog reopens with null, which resets it to the storage
								// root as handled at the top of this method.
								showExportDirDialog(null);
								AppUtils.showToastCompat(
										PrefsActivity.this,
										getString(R.string.cannot_write_to_folder),
										Gravity.CENTER,
										40,
										Toast.LENGTH_LONG);
								return;
							}
							AppUtils.setStringPref(PrefsActivity.this,
									"exportdir", path);
							pExportdir.setSummary(path);
						}
					});

			alert.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			alert.setNeutralButton(R.string.browse,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The current text is handed to the browser through a static field.
							// The chosen folder comes back in onActivityResult as request 4.
							SmsConstants.browseStartPath = input.getText().toString();
							startActivityForResult(new Intent(getApplicationContext(),
									FolderFileList.class), 4);
						}
					});

			AlertDialog exportDialog = alert.create();
			exportDialog.show();
			// The platform title view is looked up by resource name. If the lookup finds no view,
			// the title keeps its default size.
			int titleId = getResources()
					.getIdentifier("alertTitle", "id", "android");
			TextView titleView = (TextView) exportDialog
					.findViewById(titleId);
			if (titleView != null) {
				titleView.setTextSize(15);
			}
		} else {
			AppUtils.showToastCompat(PrefsActivity.this,
					getString(R.string.cannot_write_to_folder),
					Gravity.CENTER, 40, Toast.LENGTH_LONG);
		}
	}

	/**
	 * Returns true when the folder passes the temp-file write test, or when document access for it
	 * already exists. Otherwise it shows an explanation and returns false. An exception reaches
	 * the caller. A folder that passes the write test is not saved here; the caller saves it.
	 */
	@SuppressLint("NewApi")
	private boolean validateExportDir(final String path) {
		// Starts true, so a folder that passes the write test is accepted with nothing else done
		// here.
		boolean foundWritableExtSdCard = true;
		try {
			// Test if selected folder is writable with a temp file
			if (!AppUtils.isWritable(this, path + "/tmpFile")) {
				// API 19 and 20 only. The folder is rejected; the first app-specific folder on a
				// removable card (entries after the first) that passes the write test stops the
				// loop, and the info dialog offers that folder.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT
						&& android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
					foundWritableExtSdCard = false;
					File files[] = this.getExternalFilesDirs(null);
					if (files != null) {
						for (File file : files) {

							if (file != files[0] && AppUtils.isTempWritable(this, file.getPath())) {
								showSdCardKitkatInfo(file.getPath());
								break;
							}
						}
					}
				}

				else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					// On Lollipop and later, an existing folder is accepted only if AppUtils can
					// resolve a DocumentFile for it. In that case the pref is saved here as well
					// as by the caller.
					final File folder = new File(path);
					if (folder != null && folder.exists()) {
						if (AppUtils.findDocumentFile(path, this) == null) {
							AppUtils.showLollipopInfo(this);
							foundWritableExtSdCard = false;
						} else {
							AppUtils.setStringPref(this,
									"exportdir", path);
						}
					}
					// New folder: create it inside its parent
					else {
						final DocumentFile targetDocument = AppUtils
								.findDocumentFile(folder.getParent(), this);
						if (targetDocument == null) {
							AppUtils.showLollipopInfo(this);
							foundWritableExtSdCard = false;
						} else {

							// The folder is created through the document tree of its parent rather
							// than through java.io.File.
							targetDocument.createDirectory(folder.getName());
							AppUtils.setStringPref(this,
									"exportdir", path);
						}
					}

				} else {
					// Below KitKat there is no alternative to offer, so the folder is simply
					// rejected with a toast.
					Toast.makeText(this,
							getString(R.string.cannot_write_to_folder),
							Toast.LENGTH_LONG).show();
					foundWritableExtSdCard = false;
				}
			}
		} catch (Exception exc) {
			// The caller's catch reopens the dialog and shows the cannot-write toast.
			throw exc;
		}
		return foundWritableExtSdCard;
	}

	/**
	 * Shows an HTML dialog naming the writable app folder on the card. OK reopens the export
	 * dialog on path plus "/SmsExportDir". Any exception is swallowed, so in that case no dialog
	 * appears.
	 */
	private void showSdCardKitkatInfo(final String path) {
		try
		{
			
			String message;
			message = getString(R.string.sd_card_kitkat_info) + " ";
			message += getString(R.string.except_for_this_location) + ":";
			message += "<br><br><font color=\"#65C5E8\">" + path + "/</font>";
			message += "<br><br>";
			message += getString(R.string.use_to_this_location);
			message += "<br><br><small><font color=\"#8BAEBB\">(";
			message += getString(R.string.see_more_info_link) + ":<br>";
			message += "<a href=\"https://posts.example/kitkat-sd-card-info\">";
			message += "https://posts.example/kitkat-sd-card-info</a>";
			message += ")</font></small><br>";

			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setIcon(R.drawable.ic_launcher);
			alert.setTitle(R.string.app_name);
			// The message is built as HTML for the font colours, line breaks and anchor, so it is
			// passed through Html.fromHtml.
			alert.setMessage(Html.fromHtml(message));
			alert.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showExportDirDialog(path + "/SmsExportDir");
							dialog.dismiss();
						}
					});

			alert.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			AlertDialog dialog = alert.create();
			dialog.show();
			TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
			// The message view exists only after show(). Setting LinkMovementMethod is what makes
			// the anchor in the message clickable.
			messageView.setMovementMethod(LinkMovementMethod.getInstance());
		}
		catch(Exception exc){
			
		}	
	}

	/**
	 * Static and given the Activity explicitly. OK dismisses the dialog first and then hands off
	 * to AppUtils.sendFeedbackEmail with mode 1.
	 */
	private static void showReportBugDialog(final Activity activity) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		alert.setIcon(R.drawable.ic_launcher);
		alert.setTitle(R.string.app_name);
		alert.setMessage(activity.getString(R.string.report_bug_message))
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								AppUtils.sendFeedbackEmail(activity, 1);
							}
						});
		alert.create().show();
	}

	/**
	 * Handles two requests. Request 4 is the Browse result, whose "path" extra reopens the dialog
	 * on the picked folder. Request 42 is a document tree grant.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(final int requestCode, int resultCode,
			final Intent data) {
		if (requestCode == 4 && resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras();

			// Without extras nothing reopens, and the user stays on the preference list.
			if (bundle != null) {
				showExportDirDialog(bundle.getString("path"));
			}
		}
		try {
			if (resultCode == Activity.RESULT_OK
					&& requestCode == 42
					&& android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				// Read and write access to the tree are persisted so writes to it keep working
				// after a restart.
				Uri treeUri = data.getData();
				// persist access permission after restart
				getContentResolver()
						.takePersistableUriPermission(treeUri,
								Intent.FLAG_GRANT_READ_URI_PERMISSION |
				                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

				// Reopens the dialog on the path the user confirmed before the grant, so they can
				// press OK again on it.
				showExportDirDialog(pendingExportDir);
				AppUtils.showWritePermissions(PrefsActivity.this);
			}
		} catch (Exception exc) {

		}
	}
}
