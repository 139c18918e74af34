/*
 * Settings screen that links a Dropbox account and picks a backup folder under the fixed
 * "/Apps/SMS Backup Restore/" prefix. Tapping the connected checkbox first unchecks it, and then
 * checkConnection chooses the connect or disconnect dialog from the stored "dropboxcred" values.
 * Connecting either stores a token the auth library already holds, or starts the OAuth screen and
 * sets awaitingAuth so that onResume picks the token up on return. Once a token is stored,
 * FetchAccountTask reads it, fetches the display name and marks the account connected. The chosen
 * folder is kept in the "dropboxdir" preference.
 */
package com.valvorio.smsbackuprestore;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

@SuppressLint("StringFormatInvalid")
public class DropboxPrefsActivity extends PreferenceActivity {

	/**
	 * Shared by the connect dialog, onResume and FetchAccountTask; the task reloads it from
	 * preferences before use.
	 */
	private String accessToken;
	private Preference connectedPref;
	private com.dropbox.core.v2.DbxClientV2 dropboxClient;
	private Preference dirPref;
	/**
	 * True only between starting the OAuth screen and the next onResume.
	 */
	private boolean awaitingAuth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.dropboxprefs);
		PreferenceManager.setDefaultValues(DropboxPrefsActivity.this,
				R.xml.dropboxprefs, false);
		try {
			((AppBackupRestore) this.getApplication())
					.getTracker(AppBackupRestore.TrackerType.APP_TRACKER);
		} catch (Exception e) {

		}
		connectedPref = findPreference("dropbox_connected");
		// The handler unchecks the box before asking, so the later steps must set it again: Cancel
		// or back in the disconnect dialog re-checks it, and a finished account fetch checks it.
		connectedPref
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference pref) {
						setConnectedState(false);
						checkConnection();
						return false;
					}

				});
		dirPref = findPreference("dropbox_dir");
		dirPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {
				// The stored folder, or "" when none is set, fills the dialog's edit field.
				if (AppUtils.getStringPref(DropboxPrefsActivity.this,
						"dropboxdir", "").contentEquals("")) {
					showPathDialog("");
				} else {
					showPathDialog(AppUtils.getStringPref(DropboxPrefsActivity.this,
							"dropboxdir", ""));
				}
				return false;
			}
		});

		// With no stored folder, the summary keeps the value set from the preference XML.
		if (!AppUtils.getStringPref(DropboxPrefsActivity.this, "dropboxdir",
				"").contentEquals("")) {
			dirPref.setSummary(AppUtils.getStringPref(DropboxPrefsActivity.this,
					"dropboxdir", ""));
		}

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A "firstrun" extra of "true" opens the connect or disconnect choice straight away,
			// as a checkbox tap would.
			if (extras.getString("firstrun").contentEquals("true")) {
				setConnectedState(false);
				checkConnection();
			}
		}
	}

	protected void checkConnection() {
		// The connect dialog opens only when key and token are both empty and the box is
		// unchecked; any stored credential leads to the disconnect dialog instead.
		if (AppUtils.getNamedPref(this, "dropboxcred",
				"dropbox_key").contentEquals("")
				&& AppUtils.getNamedPref(this, "dropboxcred",
						"dropbox_token").contentEquals("")
				&& ((CheckBoxPreference) connectedPref).isChecked() == false) {
			showConnectDialog();
		} else {
			showDisconnectDialog();
		}
	}

	/**
	 * Looks the checkbox up by key on each call; it is the same preference as connectedPref.
	 */
	private void setConnectedState(boolean connected) {
		CheckBoxPreference cbp = (CheckBoxPreference) this
				.findPreference("dropbox_connected");
		cbp.setChecked(connected);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// awaitingAuth is set just before the OAuth screen opens, so this branch runs once, when
		// the user returns from it.
		if (awaitingAuth) {
			awaitingAuth = false;
			// The finally block starts FetchAccountTask whenever the field holds a token, even if
			// storing it threw.
			try {
				accessToken = com.dropbox.core.android.Auth.getOAuth2Token();
				if (accessToken != null) {
					AppUtils.setNamedPref(DropboxPrefsActivity.this,
							"dropboxcred", "dropbox_token", accessToken);
				}
			} catch (Exception e) {
			} finally {
				if (accessToken != null) {
					new FetchAccountTask().execute();
				}
			}
		} else {
			// Outside the auth return, the summary is rebuilt from storage: with neither key nor
			// token stored it asks the user to connect, otherwise it shows the stored display name
			// and checks the box.
			if (AppUtils.getNamedStringPref(this,
					"dropboxcred", "dropbox_key", null) == null
					&& AppUtils.getNamedStringPref(this,
							"dropboxcred", "dropbox_token", null) == null) {
				setConnectedState(false);
				connectedPref.setSummary(getString(R.string.connect_to_dropbox));
			} else {
				connectedPref
						.setSummary(getString(
								R.string.connected_as,
								AppUtils.getNamedPref(
										this, "dropboxcred",
										"displayname")));
				setConnectedState(true);
			}
		}
	}

	private void showDisconnectDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setIcon(R.drawable.ic_launcher);
		alert.setTitle(R.string.app_name);
		alert.setMessage(
				getString(R.string.disconnect_msg,
						getString(R.string.dropbox))).setPositiveButton(
				getString(R.string.yes),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						disconnectDropbox();
						setConnectedState(false);
						dialog.dismiss();
					}
				}).setNegativeButton(getString(R.string.cancel),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel and back restore the checked state, because the click handler
						// unchecked the box before this dialog opened.
						dialog.dismiss();
						setConnectedState(true);
					}
				});
		alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_BACK)
						&& (event.getAction() == KeyEvent.ACTION_UP)
						&& !(event.isCanceled())) {
					dialog.cancel();
					setConnectedState(true);
					return true;
				}
				return false;
			}

		});
		alert.create().show();
	}

	private void disconnectDropbox() {
		// Removes every credential key and the SDK's kept sign-in answer, so checkConnection and
		// onResume both see a disconnected account afterwards.
		AppUtils.removePrefs(this, "dropboxcred", new String[] { "displayname",
				"dropbox_key", "dropbox_secret", "dropbox_token" });
		com.dropbox.core.android.AuthActivity.result = null;
		connectedPref.setSummary(getString(R.string.connect_to_dropbox));
		setConnectedState(false);
	}

	private void showConnectDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setIcon(R.drawable.ic_launcher);
		alert.setTitle(R.string.app_name);
		alert.setMessage(
				getString(R.string.dropbox_connect_msg,
						getString(R.string.app_name))).setPositiveButton(
				getString(R.string.ok),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The auth flow starts only when no token is available yet. A token the
						// auth library already holds is stored and its account fetched.
						accessToken = com.dropbox.core.android.Auth.getOAuth2Token();
						if (accessToken == null) {
							try {
								awaitingAuth = true;
								com.dropbox.core.android.Auth.startOAuth2Authentication(
										DropboxPrefsActivity.this,
										"YOUR_DROPBOX_APP_KEY");
							} catch (Exception e) {
							}
						} else {
							AppUtils.setNamedPref(DropboxPrefsActivity.this,
									"dropboxcred", "dropbox_token", accessToken);
							new FetchAccountTask().execute();
						}

					}
				}).setNegativeButton(getString(R.string.cancel),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel and back leave the box unchecked; the stored credentials stay
						// empty, as checkConnection required for this dialog.
						dialog.dismiss();
					}
				});
		alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_BACK)
						&& (event.getAction() == KeyEvent.ACTION_UP)
						&& !(event.isCanceled())) {
					dialog.cancel();
					return true;
				}
				return false;
			}

		});
		alert.create().show();
	}

	class FetchAccountTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Kept when the account request fails, so onPostExecute then stores and shows this default
		 * name.
		 */
		String userName = "YourDropboxUser";
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(DropboxPrefsActivity.this, null,
					getString(R.string.please_wait), true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Reads the token from preferences, which both callers fill before executing, so the
			// task does not depend on the field's earlier value.
			accessToken = AppUtils.getNamedStringPref(DropboxPrefsActivity.this,
					"dropboxcred", "dropbox_token", null);
			try {
				// The config carries a client identifier string; the client built here serves this
				// one account call.
				com.dropbox.core.DbxRequestConfig dbxRequestConfig = new com.dropbox.core.DbxRequestConfig("Sms-Backup-Restore");
				dropboxClient = new com.dropbox.core.v2.DbxClientV2(dbxRequestConfig, accessToken);
				// Any failure here, including a missing token, is swallowed, and the screen still
				// reports connected under the default name.
				userName = dropboxClient.users().getCurrentAccount().getName().getDisplayName();
				AppUtils.setNamedPref(DropboxPrefsActivity.this,
						"dropboxcred", "displayname", userName);
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
			}
			// Stored again here so that a name is saved even when the background request failed.
			AppUtils.setNamedPref(DropboxPrefsActivity.this,
					"dropboxcred", "displayname", userName);
			connectedPref.setSummary(getString(R.string.connected_as, userName));
			setConnectedState(true);
			// A pending account setup is turned into dropboxResumePending, and then this
			// screen closes.
			if (SmsConstants.accountSetupPending) {
				SmsConstants.accountSetupPending = false;
				SmsConstants.dropboxResumePending = true;
				DropboxPrefsActivity.this.finish();
			}
		}
	}

	private void showPathDialog(String currentExportPath) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setIcon(R.drawable.ic_launcher);
		alert.setTitle(getString(R.string.set_dropbox_path));
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View inp = inflater.inflate(R.layout.setexportpath, null);
		RadioButton rb = ((RadioButton) inp.findViewById(R.id.exportpathprefix));
		if (rb != null) {
			// The radio button only labels the prefix; its checked state is never read.
			rb.setText("/Apps/SMS Backup Restore/");
		}
		final EditText edt = ((EditText) inp.findViewById(R.id.exportpathfolder));
		if (edt != null) {
			// Only the part after the fixed prefix is editable. For example, "/Apps/SMS Backup
			// Restore/sms" shows as "sms".
			edt.setText(currentExportPath.replaceFirst("/Apps/SMS Backup Restore/", ""));
		}
		alert.setView(inp);
		alert.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The saved path is always the prefix plus the trimmed input: "  sms "
						// becomes "/Apps/SMS Backup Restore/sms", and empty input saves the prefix
						// alone.
						String val = "/Apps/SMS Backup Restore/" + edt.getText().toString().trim();
						AppUtils.setStringPref(DropboxPrefsActivity.this, "dropboxdir", val);
						dirPref.setSummary(val);
					}
				});
		alert.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
		AlertDialog ad = alert.create();
		ad.show();
		// The framework's own "alertTitle" view is looked up by name to shrink the long title; if
		// it is not found, the size is left as it is.
		TextView title = (TextView) ad.findViewById(getResources()
				.getIdentifier("alertTitle", "id", "android"));
		if (title != null) {
			title.setTextSize(15);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Start and stop are reported only while the "analytics" preference is on, which is its
		// default.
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

}
