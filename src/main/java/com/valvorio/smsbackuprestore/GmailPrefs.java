/*
 * Settings screen that connects the app to a Gmail IMAP mailbox and picks the mailbox folders its
 * exports use. onCreate loads the preference XML and sets up folder text preferences that trim and
 * check each new value, plus a connection checkbox that calls onConnectClicked. That method
 * branches on "server_authentication": "plain" runs a chain of server, protocol, email and
 * password dialogs ending in ImapLoginTask, while "xoauth" starts AccountManagerAuthActivity, and
 * onResume calls finishOAuthLogin once the static authPending flag is set. Connection state is
 * kept in shared preference flags ("connected_plain", "connected_xoauth2", "connected_to_gmail"),
 * which buildConnectionSummary reads and disconnect clears.
 */
package com.valvorio.smsbackuprestore;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melletix.k9.mail.MessagingException;
import com.valvorio.smsbackuprestore.mail.auth.AccountManagerAuthActivity;
import com.valvorio.smsbackuprestore.mail.auth.GoogleAuthHelper;
import com.valvorio.smsbackuprestore.mail.auth.OAuthClientConfig;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

@SuppressWarnings("deprecation")
public class GmailPrefs extends PreferenceActivity {

	/**
	 * Nothing in this class sets this true. onResume clears it and then finishes the OAuth flow,
	 * so each time it is raised the finish step runs only once.
	 */
	public static boolean authPending;
	/**
	 * Folder preferences for the export destinations. Each shows its current value as its title
	 * and a fixed description as its summary, and each has a change listener that stores the
	 * trimmed value itself.
	 */
	private EditTextPreference rootFolderPref, htmlFolderPref,
			backupsFolderPref, txtBackupsPref, csvBackupsPref;
	/**
	 * Checkbox showing whether an account is connected. Its checked state is set by the login and
	 * disconnect paths, not by the user's tap.
	 */
	private Preference gmailConnectedPref;
	/**
	 * chainDialogs makes the server dialog open the protocol dialog, and the protocol dialog open
	 * the email dialog. plainLoginPending tells ImapLoginTask whether a successful login should
	 * also set "connected_plain": startImapLogin sets it true and finishOAuthLogin sets it false.
	 */
	private boolean chainDialogs, plainLoginPending;
	private AppUtils prefsHelper;
	private ListPreference serverAuthPref;
	/**
	 * Captured by disconnect before the preference is removed, so RevokeTokenTask can still send
	 * the old token.
	 */
	private String oauthToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.gmailprefs);
		// With readAgain false, XML defaults are written only the first time, so values the user
		// already saved are kept.
		PreferenceManager.setDefaultValues(this, R.xml.gmailprefs, false);
		prefsHelper = new AppUtils(this);

		// Switching the auth method drops the current connection first. Returning true lets the
		// framework save the new choice.
		serverAuthPref = (ListPreference) findPreference("server_authentication");
		serverAuthPref
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						disconnect();
						return true;
					}
				});

		// Handle prefs that require user input.
		gmailConnectedPref = findPreference("gmail_connected");
		gmailConnectedPref
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						// The framework has already toggled the checkbox before this listener
						// runs. Flipping it back keeps the shown state unchanged until a login or
						// disconnect sets it.
						if (((CheckBoxPreference) gmailConnectedPref)
								.isChecked()) {
							((CheckBoxPreference) gmailConnectedPref)
									.setChecked(false);
						} else {
							((CheckBoxPreference) gmailConnectedPref)
									.setChecked(true);
						}
						onConnectClicked();
						return false;
					}
				});

		rootFolderPref = (EditTextPreference) findPreference("gmail_root_folder");
		// getText is null when nothing is stored yet. In that case the default folder name is
		// written and shown.
		String rootFolder = rootFolderPref.getText();
		if (rootFolder != null) {
			rootFolderPref.setTitle(rootFolder);
			rootFolderPref.setSummary(getString(R.string.root_folder_desc));
		} else {
			rootFolderPref.setText(getString(R.string.root_folder));
			rootFolderPref.setTitle(getString(R.string.root_folder));
			rootFolderPref.setSummary(getString(R.string.root_folder_desc));
		}
		rootFolderPref
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {

						// Only blank input is rejected. A valid value is stored trimmed through
						// setText, so "  SMS  " is saved as "SMS". Returning false below stops the
						// framework from also saving the untrimmed raw value. Blank input resets
						// to the default name and opens a prompt that can write the key again.
						if (isValidFolder(newValue.toString())) {

							rootFolderPref.setTitle(newValue.toString().trim());
							rootFolderPref
									.setText(newValue.toString().trim());
						} else {
							rootFolderPref
									.setText(getString(R.string.root_folder));
							rootFolderPref
									.setTitle(getString(R.string.root_folder));
							prefsHelper
									.showDialogThenSetPref(
											getString(R.string.gmail_enter_text,
													""
															+ getString(R.string.root_folder)),
											getString(R.string.app_name), 1,
											"gmail_root_folder",
											getString(R.string.root_folder));
						}
						// The summary is reset on both branches because the title now carries the
						// value.
						rootFolderPref.setSummary(getString(R.string.root_folder_desc));
						return false;
					}
				});

		// Same setup as the root folder, for the HTML export folder key.
		htmlFolderPref = (EditTextPreference) findPreference("gmail_html_folder");
		String htmlFolder = htmlFolderPref.getText();
		if (htmlFolder != null) {
			htmlFolderPref.setTitle(htmlFolder);
			htmlFolderPref
					.setSummary(getString(R.string.gmail_html_export_dir));
		} else {
			htmlFolderPref.setText(getString(R.string.html_folder));
			htmlFolderPref.setTitle(getString(R.string.html_folder));
			htmlFolderPref
					.setSummary(getString(R.string.gmail_html_export_dir));
		}
		htmlFolderPref
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {

						// Same trim-or-reset handling as the root folder listener.
						if (isValidFolder(newValue.toString())) {

							htmlFolderPref.setTitle(newValue.toString().trim());
							htmlFolderPref.setText(newValue.toString().trim());
						} else {
							htmlFolderPref
									.setText(getString(R.string.html_folder));
							htmlFolderPref
									.setTitle(getString(R.string.html_folder));
							prefsHelper
									.showDialogThenSetPref(
											getString(R.string.gmail_enter_text,
													"" + getString(R.string.html_folder)),
											getString(R.string.app_name), 1,
											"gmail_html_folder",
											getString(R.string.html_folder));

						}
						htmlFolderPref.setSummary(getString(R.string.gmail_html_export_dir));
						return false;
					}
				});

		// Same setup for the backups folder key.
		backupsFolderPref = (EditTextPreference) findPreference("gmail_backups_folder");
		String backupsFolder = backupsFolderPref.getText();
		if (backupsFolder != null) {
			backupsFolderPref.setTitle(backupsFolder);
			backupsFolderPref
					.setSummary(getString(R.string.gmail_backups_export_dir));
		} else {
			backupsFolderPref.setText(getString(R.string.backups_folder));
			backupsFolderPref.setTitle(getString(R.string.backups_folder));
			backupsFolderPref
					.setSummary(getString(R.string.gmail_backups_export_dir));
		}

		backupsFolderPref
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {

						if (isValidFolder(newValue.toString())) {

							backupsFolderPref.setTitle(newValue.toString()
									.trim());
							backupsFolderPref.setText(newValue.toString()
									.trim());
						} else {
							backupsFolderPref
									.setText(getString(R.string.backups_folder));
							backupsFolderPref
									.setTitle(getString(R.string.backups_folder));
							prefsHelper
									.showDialogThenSetPref(
											getString(R.string.gmail_enter_text,
													"" + getString(R.string.backups_folder)),
											getString(R.string.app_name), 1,
											"gmail_backups_folder",
											getString(R.string.backups_folder));
						}
						backupsFolderPref.setSummary(getString(R.string.gmail_backups_export_dir));
						return false;
					}
				});

		// Same setup for the text backups folder key.
		txtBackupsPref = (EditTextPreference) findPreference("gmail_txt_backups");
		String txtFolder = txtBackupsPref.getText();
		if (txtFolder != null) {
			txtBackupsPref.setTitle(txtFolder);
			txtBackupsPref
					.setSummary(getString(R.string.gmail_txt_backups));
		} else {
			txtBackupsPref.setText(getString(R.string.text_folder));
			txtBackupsPref.setTitle(getString(R.string.text_folder));
			txtBackupsPref
					.setSummary(getString(R.string.gmail_txt_backups));
		}

		txtBackupsPref
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {

						if (isValidFolder(newValue.toString())) {

							txtBackupsPref.setTitle(newValue.toString()
									.trim());
							txtBackupsPref.setText(newValue.toString()
									.trim());
						} else {
							// On blank input the prompt is opened before the default is written
							// back. The other folder listeners do these two steps in the opposite
							// order.
							prefsHelper
									.showDialogThenSetPref(
											getString(R.string.gmail_enter_text,
													"" + getString(R.string.text_folder)),
											getString(R.string.app_name), 1,
											"gmail_txt_backups",
											getString(R.string.text_folder));
							txtBackupsPref.setText(getString(R.string.text_folder));
							txtBackupsPref.setTitle(getString(R.string.text_folder));
						}
						txtBackupsPref.setSummary(getString(R.string.gmail_txt_backups));
						return false;
					}
				});

		// Same setup for the CSV backups folder key.
		csvBackupsPref = (EditTextPreference) findPreference("gmail_csv_backups");
		String csvFolder = csvBackupsPref.getText();
		if (csvFolder != null) {
			csvBackupsPref.setTitle(csvFolder);
			csvBackupsPref
					.setSummary(getString(R.string.gmail_csv_backups));
		} else {
			csvBackupsPref.setText(getString(R.string.csv_folder));
			csvBackupsPref.setTitle(getString(R.string.csv_folder));
			csvBackupsPref
					.setSummary(getString(R.string.gmail_csv_backups));
		}
		csvBackupsPref
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {

						if (isValidFolder(newValue.toString())) {

							csvBackupsPref.setTitle(newValue.toString()
									.trim());
							csvBackupsPref.setText(newValue.toString()
									.trim());
						} else {
							prefsHelper
									.showDialogThenSetPref(
											getString(R.string.gmail_enter_text,
													"" + getString(R.string.csv_folder)),
											getString(R.string.app_name), 1,
											"gmail_csv_backups",
											getString(R.string.csv_folder));
							csvBackupsPref.setText(getString(R.string.csv_folder));
							csvBackupsPref.setTitle(getString(R.string.csv_folder));
						}
						csvBackupsPref.setSummary(getString(R.string.gmail_csv_backups));
						return false;
					}
				});

		// During first-time account setup the connect flow starts as soon as the screen opens.
		// ImapLoginTask later closes the screen on success or clears this flag on failure.
		if (SmsConstants.accountSetupPending)
			onConnectClicked();

		// The checkbox is rebuilt from the stored flag, not from the preference's own saved state.
		if (AppUtils.getBooleanPref(this, "connected_to_gmail", false)) {
			((CheckBoxPreference) gmailConnectedPref).setChecked(true);
		} else {
			((CheckBoxPreference) gmailConnectedPref).setChecked(false);
		}
		gmailConnectedPref.setSummary(buildConnectionSummary());

	}

	/**
	 * Order of precedence: a plain login shows the stored email; otherwise xoauth together with
	 * "connected_xoauth2" shows the OAuth user; otherwise the prompt to connect. Any exception
	 * leaves the summary as an empty string.
	 */
	private String buildConnectionSummary() {

		String summary = "";
		try {
			// If user connected as plain-text, show user's email;
			// otherwise if user chose (and connected using) 'xoauth' then show
			// connected account. Default is prompt user to connect.
			if (AppUtils.getBooleanPref(this, "connected_plain", false)) {
				summary = getString(R.string.connected_as,
						AppUtils.getCredential(this, "login_email", ""));
			} else if (AppUtils
					.getStringPref(this, "server_authentication", "xoauth")
					.contentEquals("xoauth")
					&& AppUtils.getBooleanPref(this, "connected_xoauth2",
							false)) {
				summary = getString(R.string.connected_as, AppUtils
						.getStringPref(this, "oauth2_user", "user"));
			} else {
				summary = getString(R.string.connect_to_gmail);
			}
		} catch (Exception e) {
		}

		return summary;
	}

	/**
	 * Confirms disconnecting. Yes runs disconnect. Cancel re-checks the box and restores the
	 * summary, since the tap may have left it unchecked.
	 */
	private void showDisconnectDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle(R.string.app_name);
		builder.setMessage(getString(R.string.disconnect_msg, getString(R.string.gmail)))
				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								disconnect();
							}
						})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								if (!((CheckBoxPreference) gmailConnectedPref)
										.isChecked()) {
									((CheckBoxPreference) gmailConnectedPref)
											.setChecked(true);
									gmailConnectedPref
											.setSummary(buildConnectionSummary());
								}
							}
						});

		// Back is handled only on key-up of a press that was not canceled, and it cancels the
		// dialog. Every other key is passed on unconsumed.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {

				boolean consume = true;
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_UP
						&& !event.isCanceled()) {
					dialog.cancel();
				} else {
					consume = false;
				}

				return consume;
			}
		});

		builder.create().show();

	}


	/**
	 * Rejects only empty or whitespace-only names. "  " gives false, "a/b" gives true.
	 */
	private boolean isValidFolder(String s) {
		if (s.trim().contentEquals("")) {
			return false;
		}
		return true;
	}

	/*
	 * Clears all auth prefs and stored credentials of this account.
	 */
	private void disconnect() {
		
		// Read before the removals below. Once the preference is gone the token cannot be revoked.
		oauthToken = AppUtils.getStringPref(this, "oauth2_token", null);
		gmailConnectedPref.setSummary(getString(R.string.connect_to_gmail));
		// Credentials are cleared from the default preferences and from the "credentials" store.
		// Removing "server_authentication" makes later reads fall back to "xoauth".
		AppUtils.removePrefs(this, new String[] { "login_email",
				"login_password", "connected_plain" });
		AppUtils.removePrefs(this, "credentials", new String[] {
				"login_email", "login_password", "username", "oauth2_user",
				"oauth2_token", "oauth2_refresh_token" });
		AppUtils.removePrefs(this, new String[] { "login_email",
				"login_password", "connected_plain", "connected_to_gmail",
				"gmail_connected", "server_authentication",
				"connected_xoauth2", "oauth2_user", "oauth2_token",
				"oauth2_refresh_token" });

		((EditTextPreference) findPreference("login_email")).setText("");
		((EditTextPreference) findPreference("login_password")).setText("");
		((CheckBoxPreference) gmailConnectedPref).setChecked(false);
		// Only when a token existed: the helper invalidates it on the device first, then
		// RevokeTokenTask revokes it with the server in the background.
		if (oauthToken != null) {
			// Revoke the previously used token.
			new GoogleAuthHelper(GmailPrefs.this, new OAuthClientConfig(
					"YOUR_CLIENT_ID.apps.googleusercontent.com")).invalidateToken(oauthToken);

			new RevokeTokenTask().execute();
		}
	}

	/**
	 * Needs both a stored email and a password. If either is empty, an error dialog is shown and
	 * no login is attempted.
	 */
	private void startImapLogin() {
		String user = AppUtils.getCredential(this, "login_email", "");
		String pass = AppUtils.getCredential(this, "login_password", "");

		if (!user.contentEquals("") && !pass.contentEquals("")) {
			plainLoginPending = true;
			new ImapLoginTask().execute();
		} else {
			AppUtils.showDialogWithButtons(this,
					getString(R.string.imap_connect_error), null, 0, R.string.ok, 0, false);
		}
	}

	/**
	 * Offline, only a toast is shown. An existing plain login or xoauth connection leads to the
	 * disconnect dialog. A new plain login asks first for any non-default server or protocol. A
	 * new xoauth login opens the account picker.
	 */
	private void onConnectClicked() {

		if (AppUtils.isNetworkAvailable(this)) {

			if (AppUtils.getBooleanPref(this, "connected_plain", false)) {
				// User has plain-text login currently. Show a dialog.
				showDisconnectDialog();
			} else if (AppUtils.getStringPref(this, "server_authentication",
					"xoauth").contentEquals("plain")) {

				// Ask for server and protocol only if they differ from the
				// defaults, then for email address and password.
				if (!AppUtils.getStringPref(this, "server_address",
						"imap.gmail.com:993").contentEquals("imap.gmail.com:993")) {
					// User has entered a server address other than the default,
					// then ask them for the protocol and email address.
					chainDialogs = true;
					// Custom server runs the full chain: server, protocol, email, password.
					// Default server with a non-default protocol starts at protocol. When both are
					// defaults, only email and password are asked.
					showServerDialog();

				} else if (!AppUtils
						.getStringPref(this, "server_protocol", "+ssl+")
						.contentEquals("+ssl+")) {
					chainDialogs = true;
					showProtocolDialog();
				} else {
					showEmailDialog();
				}
			} else if (AppUtils.getStringPref(this, "server_authentication",
					"xoauth").contentEquals("xoauth")) {
				// No stored token and no xoauth2 flag means nothing is connected yet. The picker's
				// outcome is handled in onResume through authPending, not through a result
				// callback here.
				if (AppUtils.getStringPref(this, "oauth2_token", null) == null) {
					if (!AppUtils.getBooleanPref(this, "connected_xoauth2",
							false)) {
						// Launch the account picker.
						Intent i = new Intent(this,
								AccountManagerAuthActivity.class);
						startActivityForResult(i, 2);
					} else { // User has xoauth2 currently. Show a dialog.
						showDisconnectDialog();
					}
				} else {
					showDisconnectDialog();
				}
			}
		} else {
			// Show no connection message.
			Toast.makeText(this, getString(R.string.no_connection),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Prefilled with the stored or default address. A blank entry saves nothing and ends the
	 * chain.
	 */
	private void showServerDialog() {

		try {

			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(R.string.server_label);
			final EditText input = new EditText(this);
			input.setText(AppUtils.getStringPref(this, "server_address",
					"imap.gmail.com:993"));
			input.setPadding(20, 20, 20, 10);
			alert.setView(input);
			alert.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							try {
								String server = input.getText().toString()
										.trim();
								if (!server.contentEquals("")) {

									AppUtils.setStringPref(GmailPrefs.this, "server_address",
											server);
									if (chainDialogs) {
										showProtocolDialog();
									}
								}
							} catch (Exception e) {
							}
						}
					});
			alert.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();
						}
					});

			alert.show();
		} catch (Exception e) {
		}
	}

	private void showProtocolDialog() {
		try {
			final String[] protocolEntries = getResources().getStringArray(
					R.array.server_protocol_entries);
			final String[] protocolValues = getResources().getStringArray(
					R.array.server_protocol_entryValues);
			String currProtocol = AppUtils.getStringPref(this,
					"server_protocol", "+ssl+");
			// indexOf returns -1 when the stored value is not in the list, so no item starts
			// selected.
			int which = Arrays.asList(protocolValues).indexOf(currProtocol);

			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.protocol_label);
			alert.setSingleChoiceItems(protocolEntries, which,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int selectedIndex) {
							// Choosing an item saves it at once and closes the dialog. There is no
							// separate confirm button.
							AppUtils.setStringPref(GmailPrefs.this, "server_protocol",
									protocolValues[selectedIndex]);
							dialog.dismiss();
							if (chainDialogs) {
								showEmailDialog();
							}
						}
					});
			alert.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
						}
					});

			AlertDialog alertDialog = alert.create();
			// Keeps the soft keyboard shown when the dialog opens.
			alertDialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			alertDialog.show();
		} catch (Exception e) {
		}
	}

	private void showEmailDialog() {
		try {

			final AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(R.string.login_desc);
			final EditText input = new EditText(this);
			String currEmail = AppUtils.getCredential(this, "login_email", "");
			// The hint appears only when no email is stored, because stored text would hide it.
			if (currEmail.contentEquals("")) {
				input.setHint("Your email ...");
			}
			input.setText(currEmail);
			input.setPadding(20, 20, 20, 10);
			alert.setView(input);
			alert.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							try {
								String email = input.getText().toString()
										.trim();
								if (!email.contentEquals("")) {

									// Saved to the "credentials" store, which disconnect also
									// clears. The password prompt follows only after a non-blank
									// email.
									AppUtils.setNamedPref(GmailPrefs.this, "credentials",
											"login_email", email);
									showPasswordDialog();
								}
							} catch (Exception e) {
							}
						}
					});
			alert.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();
						}
					});

			final AlertDialog alertDialog = alert.create();
			alertDialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			alertDialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Custom password dialog built from a layout. A checkbox switches the field between plain and
	 * masked text.
	 */
	private void showPasswordDialog() {

		try {

			final Dialog dialog = new Dialog(this);

			try {
				// A window feature must be requested before setContentView. It is wrapped in try
				// so a failure there does not stop the dialog.
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			} catch (Exception e) {
			}

			dialog.setContentView(R.layout.password_dialog);
			dialog.getWindow().setBackgroundDrawableResource(
					R.drawable.transparent);

			((TextView) dialog.findViewById(R.id.title_text))
					.setText(R.string.password);
			final EditText passwordInput = (EditText) dialog
					.findViewById(R.id.editText1);
			passwordInput.setHint(R.string.password_desc);

			CheckBox showPass = (CheckBox) dialog.findViewById(R.id.checkBox1);
			showPass
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								passwordInput
										.setInputType(InputType.TYPE_CLASS_TEXT);
							} else {
								passwordInput
										.setInputType(InputType.TYPE_CLASS_TEXT
												| InputType.TYPE_TEXT_VARIATION_PASSWORD);
							}
						}
					});

			Button ok = (Button) dialog.findViewById(R.id.button1);

			ok.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {

					try {
						String password = passwordInput.getText().toString()
								.trim();
						// A blank password closes the dialog without saving or logging in.
						if (!password.contentEquals("")) {

							AppUtils.setNamedPref(GmailPrefs.this, "credentials",
									"login_password", password);
							startImapLogin();
						}
					} catch (Exception e) {
					}
					dialog.dismiss();
				}
			});

			Button cancel = (Button) dialog.findViewById(R.id.button2);
			cancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					dialog.dismiss();
				}
			});

			AppUtils.setFont((Button) dialog.findViewById(R.id.button1), this);
			AppUtils.setFont((Button) dialog.findViewById(R.id.button2), this);
			AppUtils.setFont((TextView) dialog.findViewById(R.id.title_text),
					this);
			AppUtils.setFont((EditText) dialog.findViewById(R.id.editText1),
					this);
			AppUtils.setFont((CheckBox) dialog.findViewById(R.id.checkBox1),
					this);

			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			dialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * The OAuth login counts as made only when both the token and the user name are non-empty. An
	 * IMAP login is tried either way, with plainLoginPending false so success never sets
	 * "connected_plain".
	 */
	private void finishOAuthLogin() {
		// Find out if connection was made properly. If so, set
		// user-info; else show error.
		String oauth2Token = AppUtils.getStringPref(this, "oauth2_token", null);
		String username = AppUtils.getStringPref(this, "oauth2_user", null);
		if (!TextUtils.isEmpty(oauth2Token) && !TextUtils.isEmpty(username)) {

			GoogleAuthHelper.storeToken(this, username, oauth2Token, null);
			gmailConnectedPref.setSummary(getString(R.string.connected_as, username));
			AppUtils.setBooleanPref(this, "connected_xoauth2", true);
			AppUtils.setBooleanPref(this, "connected_to_gmail", true);

			if (!((CheckBoxPreference) gmailConnectedPref).isChecked()) {
				((CheckBoxPreference) gmailConnectedPref).setChecked(true);
			}

		} else { // Show error
			AppUtils.showDialogWithButtons(this,
					getString(R.string.failed, "IMAP"), null, 0, R.string.ok, 0, false);
		}
		
		//Attempt connection
		plainLoginPending = false;
		new ImapLoginTask().execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared before the call so that resuming again does not repeat the finish step.
		if (authPending) {
			authPending = false;
			finishOAuthLogin();
		}
	}

	/**
	 * Background revocation of the token captured by disconnect. It is sent as an HTTP GET to
	 * Google's OAuth revoke endpoint with a 5-second connect timeout. Being offline or any error
	 * means it is silently skipped.
	 */
	class RevokeTokenTask extends AsyncTask<Void, Void, Void> {

		boolean online;

		@Override
		protected Void doInBackground(Void... params) {

			try {
				online = AppUtils.isNetworkAvailable(GmailPrefs.this);
				if (online) {
					URL revokeUrl = new URL("https://accounts.google.com/o/oauth2/revoke?token="
							+ oauthToken);
					HttpURLConnection urlConnection = (HttpURLConnection) revokeUrl
							.openConnection();
					urlConnection.setConnectTimeout(5000);
					urlConnection.setRequestMethod("GET");
					urlConnection.connect();
					// Opening the input stream makes the request actually go out. The response
					// body is not read.
					urlConnection.getInputStream();
				}
			} catch (Exception e) {
			}
			return null;
		}

	}

	/*
	 * Attempts login to the IMAP server to make sure user input values are
	 * correct.
	 */
	class ImapLoginTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Shows a progress dialog, tests the stored settings by opening the root folder over IMAP,
		 * then updates the flags and the checkbox. The dialog's Cancel button only dismisses the
		 * dialog.
		 */
		ProgressDialog progressDialog;

		boolean loginSucceeded;

		protected void onPreExecute() {

			GmailPrefs.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {

						progressDialog = new ProgressDialog(GmailPrefs.this);
						progressDialog.setMessage(getString(R.string.please_wait));
						progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
								getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});

						progressDialog.show();
					} catch (Exception e) {
					}
				}
			});
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Login is judged by whether GmailBackup can open the root folder. A null folder
				// or a MessagingException counts as failure.
				GmailBackup gmailBackup = new GmailBackup(GmailPrefs.this);        
				Object folder = gmailBackup.openFolder(rootFolderPref
						.getText());

				if (folder != null) {
					loginSucceeded = true;
				} else {
					loginSucceeded = false;
				}
			} catch (MessagingException e) {
				loginSucceeded = false;
			}

			return null;
		}

		protected void onPostExecute(Void result) {

			onLoginResult(result);
		}

		/**
		 * Success checks the box, sets "connected_to_gmail" (plus "connected_plain" for a plain
		 * login) and refreshes the summary. Failure shows the connect error and ends any pending
		 * first-time setup.
		 */
		protected void onLoginResult(Void result) {

			try {
				if (progressDialog != null)
					progressDialog.dismiss();
			} catch (Exception e) {
			}

			if (loginSucceeded) {
				((CheckBoxPreference) gmailConnectedPref).setChecked(true);
				if (plainLoginPending) {
					AppUtils.setBooleanPref(GmailPrefs.this, "connected_plain", true);
				}
				AppUtils.setBooleanPref(GmailPrefs.this, "connected_to_gmail", true);
				// The summary reads the flags just written.
				gmailConnectedPref.setSummary(buildConnectionSummary());
				// During first-time setup, a successful login closes this screen and returns to
				// the screen that opened it.
				if (SmsConstants.accountSetupPending) {
					finish();
				}
			} else {
				AppUtils.showDialogWithButtons(
						GmailPrefs.this,
						getString(R.string.imap_connect_error),
						null, 0, R.string.ok, 0, false);
				
				SmsConstants.accountSetupPending = false;
			}

		}

	}
}
