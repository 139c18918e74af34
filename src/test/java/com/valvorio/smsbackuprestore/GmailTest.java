/*
 * Drives the app's Gmail backup, login and import paths in Robolectric against a GreenMail IMAP
 * server that each test starts with one user on a free port of 127.0.0.1. setUp starts the test
 * host and the server and sets "plain" authentication. tearDown stops the server and clears two
 * static pending flags. Tests either sign in through the settings screens and their dialogs
 * (answerLoginDialogs) or write the signed-in preferences directly (signIn). They then upload with
 * GmailBackup or an exporter and read the result from GreenMail's store through stored() and
 * attachment(). Several also import back through the import list and check the counts.
 */
package com.valvorio.smsbackuprestore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.valvorio.smsbackuprestore.TestHost.dialog;
import static com.valvorio.smsbackuprestore.TestHost.message;
import static com.valvorio.smsbackuprestore.TestHost.openImport;
import static com.valvorio.smsbackuprestore.TestHost.press;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.EditText;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.valvorio.smsbackuprestore.mail.auth.AccountManagerAuthActivity;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimePart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Gmail's IMAP server is stood in for by GreenMail on 127.0.0.1, set as the server address. */
@RunWith(RobolectricTestRunner.class)
public class GmailTest {
    /**
     * The user holds a '+', and the password holds a '+', a space and a '%'. A login that altered
     * any of these characters on the way would be refused by GreenMail.
     */
    private static final String USER = "me+sms@example.com";
    private static final String PASSWORD = "p+ss w%rd";
    private GreenMail server;
    private Application app;

    @Before
    public void setUp() {
        TestHost.start();
        app = RuntimeEnvironment.getApplication();
        // Port 0 together with dynamicPort() lets the server take a free port. Tests read it back
        // with getImap().getPort() whenever they build the "server_address" value.
        server = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort());
        server.start();
        server.setUser(USER, USER, PASSWORD);
        // Every test starts with "plain" authentication, so logins use the stored e-mail and
        // password. googleSignInStoresTheDeviceAccountToken switches this to "xoauth" for the
        // account-token path.
        AppUtils.setStringPref(app, "server_authentication", "plain");
    }

    @After
    public void tearDown() {
        server.stop();
        // These are static fields, so they are reset here. Otherwise one test's pending account
        // setup or login could still be set when the next test starts.
        SmsConstants.accountSetupPending = false;
        GmailPrefs.authPending = false;
    }

    /**
     * Writes the preferences a finished password login leaves behind, so a test can upload or list
     * without going through the dialogs. The empty protocol is the value a login through "None"
     * stores (asserted in connectsWithPasswordAfterARefusalThenDisconnects), which matches
     * GreenMail's plain IMAP.
     */
    private void signIn() {
        AppUtils.setStringPref(app, "server_address", "127.0.0.1:" + server.getImap().getPort());
        AppUtils.setStringPref(app, "server_protocol", "");
        // The e-mail and password go into the separate "credentials" preference file, not the
        // default preferences.
        AppUtils.setNamedPref(app, "credentials", "login_email", USER);
        AppUtils.setNamedPref(app, "credentials", "login_password", PASSWORD);
        AppUtils.setBooleanPref(app, "connected_to_gmail", true);
    }

    /** The messages stored in a folder of the server. */
    private List<StoredMessage> stored(String folder) throws Exception {
        // Reads straight from GreenMail's store rather than over IMAP. Folder names are full paths
        // with '/' between levels, such as "Root folder/Backups".
        return server.getManagers().getImapHostManager()
                .getFolder(server.getUserManager().getUser(USER), folder).getMessages();
    }

    private static MimePart attachment(MimeMessage message) throws Exception {
        // Takes the first body part of a multipart message and asserts it is marked as an
        // attachment. A message whose content is not multipart fails here with a
        // ClassCastException.
        MimePart part = (MimePart) ((MimeMultipart) message.getContent()).getBodyPart(0);
        assertEquals("attachment", part.getDisposition());
        return part;
    }

    /** Answers the plain login dialogs: server, protocol "None", e-mail, then the password. */
    private void answerLoginDialogs(String password) {
        // The server dialog already holds the address, so OK keeps it. The item at index 2 of the
        // next list is the "None" protocol, and the idle lets the e-mail dialog appear before it
        // is read.
        press(DialogInterface.BUTTON_POSITIVE);
        shadowOf(dialog()).clickOnItem(2);
        TestHost.idle();
        ((EditText) shadowOf(dialog()).getView()).setText(USER);
        press(DialogInterface.BUTTON_POSITIVE);
        // The password prompt is a custom Dialog with its own field and button, so it is found as
        // the latest dialog rather than through dialog() and press().
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText1)).setText(password);
        dialog.findViewById(R.id.button1).performClick();
        TestHost.idle();
    }

    @Test
    public void connectsWithPasswordAfterARefusalThenDisconnects() throws Exception {
        PrefsActivity settings = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        settings.findPreference("gmail_settings").performClick(settings.getPreferenceScreen());
        // The Gmail screen is built from the intent the settings screen started, as the app would
        // open it.
        GmailPrefs prefs = Robolectric.buildActivity(GmailPrefs.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals("SSL/TLS", ((ListPreference) prefs.findPreference("server_protocol")).getEntry());
        prefs.findPreference("server_address").performClick(prefs.getPreferenceScreen());
        ((EditText) dialog().findViewById(android.R.id.edit)).setText("127.0.0.1:" + server.getImap().getPort());
        press(DialogInterface.BUTTON_POSITIVE);
        CheckBoxPreference connected = (CheckBoxPreference) prefs.findPreference("gmail_connected");

        connected.performClick(prefs.getPreferenceScreen());
        // A wrong password leaves the box unchecked and the stored connected flag false, so the
        // retry below starts from a disconnected state.
        answerLoginDialogs("wrong");
        assertEquals(app.getString(R.string.imap_connect_error), message());
        assertFalse(connected.isChecked());
        assertFalse(AppUtils.getBooleanPref(app, "connected_to_gmail", false));

        connected.performClick(prefs.getPreferenceScreen());
        answerLoginDialogs(PASSWORD);
        assertTrue(connected.isChecked());
        assertTrue(AppUtils.getBooleanPref(app, "connected_to_gmail", false));
        assertEquals(app.getString(R.string.connected_as, USER), connected.getSummary());
        assertEquals("", AppUtils.getStringPref(app, "server_protocol", null));
        // The login opened (and so made) the root folder
        assertEquals(0, stored(app.getString(R.string.root_folder)).size());

        // Clicking the checked box asks for confirmation. OK disconnects, drops the stored
        // password and restores the "connect" summary.
        connected.performClick(prefs.getPreferenceScreen());
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(connected.isChecked());
        assertFalse(AppUtils.getBooleanPref(app, "connected_to_gmail", false));
        assertNull(AppUtils.getCredential(app, "login_password", null));
        assertEquals(app.getString(R.string.connect_to_gmail), connected.getSummary());
    }

    @Test
    public void importAsksToConnectFirstThenOpensTheGmailList() {
        AppUtils.setStringPref(app, "server_address", "127.0.0.1:" + server.getImap().getPort());
        ActivityController<SmsBackupRestoreActivity> main =
                Robolectric.buildActivity(SmsBackupRestoreActivity.class).setup();
        TestHost.idle();
        // With a server address but no login, the import choices lead to a settings activity being
        // started instead of the file list. The main activity is paused before that screen is
        // built, as it would be on a device.
        main.get().OnClickImport(null);
        shadowOf(dialog()).clickOnItem(0);
        shadowOf(dialog()).clickOnItem(1);
        press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(main.get()).getNextStartedActivity();
        main.pause();

        // The settings screen starts the login by itself and closes once it succeeds
        GmailPrefs prefs = Robolectric.buildActivity(GmailPrefs.class, settings).setup().get();
        answerLoginDialogs(PASSWORD);
        assertTrue(prefs.isFinishing());

        // Resuming the main activity after the successful login continues to the Gmail file list,
        // with "import_db_gmail" as the chosen source.
        main.resume();
        Intent list = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(FolderFileList.class.getName(), list.getComponent().getClassName());
        assertEquals("import_db_gmail", list.getStringExtra("choice"));
    }

    @Test
    public void folderNamesFromSettingsAndTypesPickTheFolder() throws Exception {
        signIn();
        GmailPrefs prefs = Robolectric.buildActivity(GmailPrefs.class).setup().get();
        // A root folder typed with spaces around it is stored trimmed, and a blank CSV folder
        // falls back to "CSV". The uploads below therefore land in "SMS/CSV" and "SMS/HTML".
        String[][] typed = { { "gmail_root_folder", " SMS " }, { "gmail_csv_backups", "  " } };
        for (String[] entry : typed) {
            prefs.findPreference(entry[0]).performClick(prefs.getPreferenceScreen());
            ((EditText) dialog().findViewById(android.R.id.edit)).setText(entry[1]);
            press(DialogInterface.BUTTON_POSITIVE);
        }
        assertEquals("CSV", AppUtils.getStringPref(app, "gmail_csv_backups", null));
        // sendBackup attaches these fixed-name files from the app's files dir, so the attachment
        // contents checked below are exactly these bytes.
        Files.write(new File(app.getFilesDir(), "SmsBackup.csv").toPath(), "a,b".getBytes());
        Files.write(new File(app.getFilesDir(), "SMS_Export.html").toPath(), "<p>hi</p>".getBytes());

        assertTrue(new GmailBackup(app).sendBackup("csv", "SMS_4.csv"));
        assertTrue(new GmailBackup(app).sendBackup("html", "SMS_4.html"));
        assertEquals("a,b", new String(attachment(stored("SMS/CSV").get(0).getMimeMessage())
                .getInputStream().readAllBytes()));
        assertEquals("<p>hi</p>", new String(attachment(stored("SMS/HTML").get(0).getMimeMessage())
                .getInputStream().readAllBytes()));
    }

    @Test
    public void uploadsDatabaseAndImportsItBack() throws Exception {
        signIn();
        SmsBackupDatabase db = new SmsBackupDatabase(app);
        db.openDatabase();
        ContentValues sms = new ContentValues();
        sms.put("address", "+15551234567");
        sms.put("body", "kept");
        sms.put("date", 1700000000000L);
        sms.put("type", 1);
        sms.put("backup_num", 1);
        db.insertSms(sms);
        // One backup row numbered 1, matching the SMS row's backup_num, is written so the database
        // holds a complete backup to upload.
        ContentValues backup = new ContentValues();
        backup.put("backup_num", 1);
        backup.put("date", 1700000000000L);
        backup.put("totalsms", 1);
        backup.put("conversations", 1);
        backup.put("backupname", "Before reset");
        db.insertSmsBackupNum(backup);
        db.closeDatabase();

        assertTrue(new GmailBackup(app).sendBackup("db", "SMS_1.db"));
        // Database uploads go to the "Backups" folder under the default root folder. The subject
        // and the attachment file name are both the name passed to sendBackup, and the sender is
        // the signed-in user.
        List<StoredMessage> sent = stored("Root folder/Backups");
        assertEquals(1, sent.size());
        assertEquals("SMS_1.db", sent.get(0).getMimeMessage().getSubject());
        assertEquals(USER, sent.get(0).getMimeMessage().getHeader("From", null));
        MimePart part = attachment(sent.get(0).getMimeMessage());
        assertEquals("SMS_1.db", part.getFileName());
        // The attachment must be the database file byte for byte, which is checked against the
        // "smsbackup" database after it was closed.
        assertArrayEquals(Files.readAllBytes(app.getDatabasePath("smsbackup").toPath()),
                part.getInputStream().readAllBytes());

        // Deleting backup 1 locally brings the count to 0. The later count of 1 can then only come
        // from the file imported back from the server.
        db.openDatabase();
        db.deleteBackup("1");
        db.closeDatabase();
        assertEquals(0, TestHost.backupCount());

        TestHost.tapRow(openImport("import_db_gmail"), "SMS_1.db");
        Thread.sleep(300); // the user reads the question while the click's cache clearing runs
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(message()
                .startsWith(app.getString(R.string.import_completed)));
        assertEquals(1, TestHost.backupCount());
    }

    @Test
    public void scheduledTextExportGoesUpAndImportsBack() throws Exception {
        TestHost.makeDefaultSmsApp();
        TestHost.putSms("+15551234567", "Sure, see you", 1700000000000L, 2);
        TestHost.putSms("+4470000000", "Tabs\tand  spaces", 1700000061000L, 1);
        signIn();
        // A CSV sits before the TXT in the same folder
        AppUtils.setStringPref(app, "gmail_csv_backups", "Text");
        Files.write(new File(app.getFilesDir(), "SmsBackup.csv").toPath(), "a,b".getBytes());
        assertTrue(new GmailBackup(app).sendBackup("csv", "SMS_1.csv"));
        // With "gmail_mark_as_read" on, the uploaded message must carry the SEEN flag.
        AppUtils.setBooleanPref(app, "gmail_mark_as_read", true);
        new SmsExporter2(app).startExport(new String[] { "2", "SMS_2.txt", "plain", "", USER, PASSWORD,
                "127.0.0.1:" + server.getImap().getPort(), "Root folder/Text", "true", "" }, true);
        TestHost.idle();

        StoredMessage sent = stored("Root folder/Text").get(1);
        assertEquals("SMS_2.txt", sent.getMimeMessage().getSubject());
        assertTrue(sent.getFlags().contains(jakarta.mail.Flags.Flag.SEEN));
        String text = new String(attachment(sent.getMimeMessage()).getInputStream().readAllBytes(), "UTF-8");
        // The tab and the double space in the body must come back unchanged from the UTF-8
        // attachment.
        assertTrue(text, text.contains("Tabs\tand  spaces"));

        // With the provider emptied, the count of 2 after the import comes only from the uploaded
        // TXT file.
        app.getContentResolver().delete(SmsConstants.SMS_URI, null, null);
        TestHost.tapRow(openImport("import_txt_gmail"), "SMS_2.txt");
        assertEquals(2, TestHost.smsCount());
    }

    @Test
    public void refusedLoginFailsUploadAndListing() {
        signIn();
        AppUtils.setNamedPref(app, "credentials", "login_password", "wrong");
        // A refused password makes sendBackup return false rather than throw.
        assertFalse(new GmailBackup(app).sendBackup("txt", "SMS_3.txt"));
        // A Google account's token renewed on the refusal does not make the refused upload or listing count
        Account account = new Account("me@gmail.com", "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        AccountManager.get(app).setAuthToken(account, "oauth2:https://mail.google.com/", "token-1");
        AppUtils.setNamedPref(app, "credentials", "oauth2_user", "me@gmail.com");
        assertFalse(new GmailBackup(app).sendBackup("txt", "SMS_3.txt"));
        AccountManager.get(app).setAuthToken(account, "oauth2:https://mail.google.com/", "token-2");
        // After a refused login, opening the Gmail list ends in the connection error named for
        // "Google", not in a list.
        openImport("import_txt_gmail");
        assertEquals(app.getString(R.string.connection_error, "Google"), message());
    }

    @Test
    public void googleSignInStoresTheDeviceAccountToken() {
        AppUtils.setStringPref(app, "server_authentication", "xoauth");
        Account account = new Account("me@gmail.com", "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        AccountManager.get(app).setAuthToken(account, "oauth2:https://mail.google.com/", "token-1");
        GmailPrefs prefs = Robolectric.buildActivity(GmailPrefs.class).setup().get();

        // Under "xoauth", tapping the box starts the account activity for a result instead of
        // showing login dialogs.
        prefs.findPreference("gmail_connected").performClick(prefs.getPreferenceScreen());
        Intent picker = shadowOf(prefs).getNextStartedActivityForResult().intent;
        assertEquals(AccountManagerAuthActivity.class.getName(), picker.getComponent().getClassName());
        // Running the account activity to idle, with one "com.google" account that holds a token,
        // stores that account's user and token. It also leaves the login marked pending for the
        // Gmail screen.
        Robolectric.buildActivity(AccountManagerAuthActivity.class, picker).setup();
        TestHost.idle();

        assertEquals("me@gmail.com", AppUtils.getStringPref(app, "oauth2_user", null));
        assertEquals("token-1", AppUtils.getStringPref(app, "oauth2_token", null));
        assertTrue(GmailPrefs.authPending);
    }

    /** The connection drops between the listing and the tap: the import is reported failed, and back leaves the list. */
    @Test
    public void droppedConnectionFailsTheImport() {
        signIn();
        assertTrue(new GmailBackup(app).sendBackup("db", "SMS_1.db"));
        FolderFileList list = openImport("import_db_gmail");
        // The server is stopped only after the list was built, so the listing succeeded and only
        // the download after the tap can fail.
        server.stop();
        TestHost.tapRow(list, "SMS_1.db");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.import_failed_gmail), message());
        list.onBackPressed();
        assertTrue(list.isFinishing());
    }
}
