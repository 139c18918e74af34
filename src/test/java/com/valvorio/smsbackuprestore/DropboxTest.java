/*
 * Tests the app's Dropbox linking and its Dropbox export and import under Robolectric, against a
 * local DropboxServer that keeps uploads in a temporary folder. setUp starts that server, points
 * DropboxUrlHandler at its port, clears the static sign-in state and adds two SMS. linkedPrefs
 * opens the Dropbox settings from the main settings screen, taps the account row and calls
 * allowInBrowser, which takes the SDK sign-in through the server's answer. Tests then pause and
 * resume the screen before checking the linked state. Uploads are checked with read on files under
 * the folder, and imports by the rows FolderFileList shows.
 */
package com.valvorio.smsbackuprestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.valvorio.smsbackuprestore.TestHost.dialog;
import static com.valvorio.smsbackuprestore.TestHost.message;
import static com.valvorio.smsbackuprestore.TestHost.openImport;
import static com.valvorio.smsbackuprestore.TestHost.press;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.core.android.AuthActivity;
import com.valvorio.smsbackuprestore.export.ExportActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import host.DropboxServer;
import host.DropboxUrlHandler;

@RunWith(RobolectricTestRunner.class)
public class DropboxTest {
    /**
     * Time of the first seeded message in epoch milliseconds; the second is 60000 ms (one minute)
     * later.
     */
    private static final long DATE = 1700000000000L;
    /**
     * JUnit makes a fresh temporary folder for each test and deletes it afterwards, so no upload
     * carries over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    /**
     * The "Apps/SMS Backup Restore" directory in tmp; read resolves paths against it, so
     * "sms/SMS_1.csv" is the upload into the Dropbox folder "/Apps/SMS Backup Restore/sms".
     */
    private File folder;
    private DropboxServer server;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        app = RuntimeEnvironment.getApplication();
        // Passing two names creates the nested directories Apps and then SMS Backup Restore inside
        // them.
        folder = tmp.newFolder("Apps", "SMS Backup Restore");
        // The display name given here is what the connected_as summary is expected to show once
        // linked.
        server = DropboxServer.start(folder, "Ann Example", "ann@example.com");
        DropboxUrlHandler.route(server.port());
        // These static fields keep their values from one test to the next, so the sign-in answer
        // and the pending flags an earlier test left are cleared.
        AuthActivity.result = null;
        SmsConstants.accountSetupPending = false;
        SmsConstants.dropboxResumePending = false;
        TestHost.putSms("+15551234567", "Lunch at noon?", DATE, 1);
        TestHost.putSms("+15551234567", "Yes, see you", DATE + 60000, 2);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * String.valueOf gives "null" for a missing summary instead of throwing, so a wrong state
     * fails the assertEquals and not with an exception.
     */
    private static String summary(DropboxPrefsActivity prefs, String key) {
        return String.valueOf(prefs.findPreference(key).getSummary());
    }

    /** Taps the preference row with this key. */
    private static void tapPref(DropboxPrefsActivity prefs, String key) {
        // onItemClick needs the row's position, so the root adapter is searched for the very
        // Preference object that has this key.
        PreferenceScreen screen = prefs.getPreferenceScreen();
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == prefs.findPreference(key)) {
                screen.onItemClick(null, null, i, i);
                // Runs posted work, such as showing the dialog the tap opens, before the test goes
                // on.
                TestHost.idle();
                return;
            }
        }
        // No row matched, so the key is not on this screen.
        throw new AssertionError(key);
    }

    /** With the connect dialog open: OK, the SDK's sign-in screen opens the Dropbox page, the user allows. */
    private void allowInBrowser() {
        press(DialogInterface.BUTTON_POSITIVE);
        // OK in the connect dialog should start the SDK's AuthActivity.
        Intent auth = shadowOf(app).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
        // Setting up AuthActivity with that intent makes it start the sign-in page, which is
        // recorded as the next started activity.
        ActivityController<AuthActivity> authScreen = Robolectric.buildActivity(AuthActivity.class, auth).setup();
        TestHost.idle();
        Intent page = shadowOf(app).getNextStartedActivity();
        // The server turns the page request into the answer intent; giving it to AuthActivity
        // through newIntent should make it finish.
        authScreen.newIntent(server.answerSignIn(page));
        assertTrue(authScreen.get().isFinishing());
    }

    /**
     * Reaches the Dropbox settings the way a user does, through the "dropbox_settings" row of the
     * main settings screen, then links the account.
     */
    private ActivityController<DropboxPrefsActivity> linkedPrefs() {
        PrefsActivity settings = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        settings.findPreference("dropbox_settings").performClick(settings.getPreferenceScreen());
        ActivityController<DropboxPrefsActivity> prefs =
                Robolectric.buildActivity(DropboxPrefsActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        tapPref(prefs.get(), "dropbox_connected");
        allowInBrowser();
        // The screen is paused and resumed after the sign-in, the same step the tests take before
        // they check the linked summary.
        prefs.pause().resume();
        TestHost.idle();
        return prefs;
    }

    private static ArrayList<String> rows(FolderFileList act) {
        // The list has no child views until it is measured and laid out; a 4000-pixel height gives
        // every test's rows room to be created.
        ListView list = act.findViewById(R.id.folder_file_lock_list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.file_folder_name)).getText().toString());
        }
        return names;
    }


    private String[] scheduledParams(String name) {
        // The alarm's parameters for a scheduled upload, led by the destination "3" these tests
        // upload to Dropbox with. The last entry reads the saved folder when called, so it must
        // follow any change to "dropboxdir".
        return new String[] { "3", name, "plain", "", "", "", "", "", "false", "", "", "",
                AppUtils.getStringPref(app, "dropboxdir", "") };
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(folder, path).toPath()), StandardCharsets.UTF_8);
    }

    /** Export to Dropbox while not linked: link first, come back, export a TXT, then import it from Dropbox. */
    @Test
    public void linksOnTheWayToExportThenImportsTheUpload() throws Exception {
        ActivityController<SmsBackupRestoreActivity> main = Robolectric.buildActivity(SmsBackupRestoreActivity.class).setup();
        TestHost.idle();
        // Opens the list of export targets; row 3 is Dropbox, picked here while no account is
        // linked.
        new BackupMenu(main.get()).showExportTargets(1);
        ListView targets = dialog().getListView();
        targets.performItemClick(null, 3, 3);
        TestHost.idle();
        // With no account linked, the app first asks to connect, and OK opens the Dropbox
        // settings.
        assertEquals(app.getString(R.string.not_connected, app.getString(R.string.dropbox_account)), message());
        press(DialogInterface.BUTTON_POSITIVE);

        Intent prefsIntent = shadowOf(app).getNextStartedActivity();
        ActivityController<DropboxPrefsActivity> prefs = Robolectric.buildActivity(DropboxPrefsActivity.class, prefsIntent).setup();
        // Opened this way, the settings screen shows its connect dialog straight away.
        assertEquals(app.getString(R.string.dropbox_connect_msg, app.getString(R.string.app_name)), message());
        allowInBrowser();
        prefs.pause().resume();
        TestHost.idle();
        assertEquals(app.getString(R.string.connected_as, "Ann Example"), summary(prefs.get(), "dropbox_connected"));
        assertTrue(AppUtils.getBooleanPref(app, "dropbox_connected", false));
        // Opened from the export path, the screen finishes once linked and returns to the main
        // screen. linkedPrefs opens it from settings, and there it stays open.
        assertTrue(prefs.get().isFinishing());

        // Resuming the main screen carries on with the export that was waiting, which asks for a
        // file name.
        main.pause().resume();
        TestHost.idle();
        ((EditText) shadowOf(dialog()).getView()).setText("Chat");
        press(DialogInterface.BUTTON_POSITIVE);
        Intent export = shadowOf(app).getNextStartedActivity();
        assertEquals(ExportActivity.class.getName(), export.getComponent().getClassName());
        TestHost.runExport(export);
        String uploaded = read("Chat.txt");
        assertTrue(uploaded, uploaded.contains("Lunch at noon?") && uploaded.contains("Yes, see you"));
        // The count in the success message is the two seeded messages.
        assertEquals(app.getString(R.string.successful, 2), message());

        // All SMS are deleted, so the count of 2 after the import can only come from the uploaded
        // file.
        app.getContentResolver().delete(SmsConstants.SMS_URI, null, null);
        FolderFileList list = openImport("import_txt_dropbox");
        assertEquals(Arrays.asList("Chat.txt"), rows(list));
        TestHost.tapRow(list, "Chat.txt");
        assertEquals(2, TestHost.smsCount());
    }

    /** Folder set on the settings screen; scheduled CSV and TXT uploads land there; the CSV import lists only CSVs; unlink. */
    @Test
    public void folderScheduledUploadsCsvImportAndUnlink() throws Exception {
        ActivityController<DropboxPrefsActivity> prefs = linkedPrefs();
        assertEquals(app.getString(R.string.connected_as, "Ann Example"), summary(prefs.get(), "dropbox_connected"));
        assertFalse(prefs.get().isFinishing());

        tapPref(prefs.get(), "dropbox_dir");
        // The fixed app-folder prefix is shown apart from the field, so the user types only the
        // subfolder.
        assertEquals("/Apps/SMS Backup Restore/",
                ((TextView) dialog().findViewById(R.id.exportpathprefix)).getText().toString());
        ((EditText) dialog().findViewById(R.id.exportpathfolder)).setText(" sms ");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("/Apps/SMS Backup Restore/sms", AppUtils.getStringPref(app, "dropboxdir", ""));
        assertEquals("/Apps/SMS Backup Restore/sms", summary(prefs.get(), "dropbox_dir"));

        new SmsExporter(app).startExport(scheduledParams("SMS_1.csv"), false);
        new SmsExporter2(app).startExport(scheduledParams("SMS_1.txt"), false);
        TestHost.idle();
        // Both scheduled uploads land in the chosen subfolder "sms".
        assertTrue(read("sms/SMS_1.csv").contains("Lunch at noon?"));
        assertTrue(read("sms/SMS_1.txt").contains("Yes, see you"));

        app.getContentResolver().delete(SmsConstants.SMS_URI, null, null);
        FolderFileList list = openImport("import_csv_dropbox");
        // Both files are in the folder, yet the CSV import lists only the CSV.
        assertEquals(Arrays.asList("SMS_1.csv"), rows(list));
        TestHost.tapRow(list, "SMS_1.csv");
        assertEquals(2, TestHost.smsCount());

        // Tapping the account row while linked offers to disconnect.
        tapPref(prefs.get(), "dropbox_connected");
        assertEquals(app.getString(R.string.disconnect_msg, app.getString(R.string.dropbox)), message());
        press(DialogInterface.BUTTON_POSITIVE);
        prefs.pause().resume();
        TestHost.idle();
        assertEquals(app.getString(R.string.connect_to_dropbox), summary(prefs.get(), "dropbox_connected"));
        // Unlinking removes the token from the "dropboxcred" preferences and clears the linked
        // flag.
        assertNull(AppUtils.getNamedStringPref(app, "dropboxcred", "dropbox_token", null));
        assertFalse(AppUtils.getBooleanPref(app, "dropbox_connected", true));

        // Linking again after an unlink must work the same way.
        tapPref(prefs.get(), "dropbox_connected");
        allowInBrowser();
        prefs.pause().resume();
        TestHost.idle();
        assertEquals(app.getString(R.string.connected_as, "Ann Example"), summary(prefs.get(), "dropbox_connected"));
    }

    /** A blank folder means the app folder's root; a token Dropbox no longer takes fails both uploads visibly. */
    @Test
    public void rootFolderUploadAndRejectedTokenReported() throws Exception {
        linkedPrefs();
        // A folder of just the app path with its last "/" means no subfolder, so the file lands at
        // the folder root.
        AppUtils.setStringPref(app, "dropboxdir", "/Apps/SMS Backup Restore/");
        new SmsExporter2(app).startExport(scheduledParams("Root.txt"), false);
        TestHost.idle();
        assertTrue(read("Root.txt").contains("Lunch at noon?"));
        assertEquals(Arrays.asList("Root.txt"), rows(openImport("import_txt_dropbox")));

        // The server no longer takes this token, so each upload from here on is refused.
        AppUtils.setNamedPref(app, "dropboxcred", "dropbox_token", "revoked");
        new SmsExporter2(app).startExport(scheduledParams("Late.txt"), false);
        TestHost.idle();
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(15); // the Dropbox export's notification id
        assertEquals(app.getString(R.string.connection_error, app.getString(R.string.dropbox)),
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The stored export request for ExportActivity, whose last entry sends it to Dropbox here.
        AppUtils.saveList(new ArrayList<>(Arrays.asList("1", "Late.csv", "3")), app, "backup_choices");
        TestHost.runExport(new Intent(app, ExportActivity.class));
        assertEquals(app.getString(R.string.connection_error, app.getString(R.string.dropbox)), message());
        // Only the earlier file is there, so neither Late.txt nor Late.csv was uploaded.
        assertEquals(Arrays.asList("Root.txt"), Arrays.asList(folder.list()));
    }

    /** Coming back to the linked screen later, with Dropbox out of reach, shows the linked account as it is. */
    @Test
    public void laterReturnShowsTheLinkedAccount() {
        ActivityController<DropboxPrefsActivity> prefs = linkedPrefs();
        // With the server stopped, no account lookup can succeed, so the summary has to come from
        // what was stored when linking.
        server.stop();
        prefs.pause().resume();
        TestHost.idle();
        assertEquals(app.getString(R.string.connected_as, "Ann Example"), summary(prefs.get(), "dropbox_connected"));
    }

    /** The screen is made anew while the browser signs in: OK in its connect dialog takes the answer the sign-in left. */
    @Test
    public void screenMadeAgainTakesTheSignInAnswer() {
        // Opened directly, not from the settings or the export path.
        ActivityController<DropboxPrefsActivity> first = Robolectric.buildActivity(DropboxPrefsActivity.class).setup();
        tapPref(first.get(), "dropbox_connected");
        allowInBrowser();
        // The screen is destroyed after the sign-in answer is left but before the screen has
        // handled it.
        first.pause().stop().destroy();

        ActivityController<DropboxPrefsActivity> prefs = Robolectric.buildActivity(DropboxPrefsActivity.class).setup();
        // The new screen does not yet show the link.
        assertEquals(app.getString(R.string.connect_to_dropbox), summary(prefs.get(), "dropbox_connected"));
        tapPref(prefs.get(), "dropbox_connected");
        // OK in the new screen's connect dialog takes the AuthActivity.result the sign-in left,
        // which setUp cleared before the test.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.connected_as, "Ann Example"), summary(prefs.get(), "dropbox_connected"));
        assertTrue(AppUtils.getBooleanPref(app, "dropbox_connected", false));
    }

    /** The app folder itself, written without its last "/", is the root: the export uploads there and the import lists it. */
    @Test
    public void appFolderWithoutSlashIsTheRoot() throws Exception {
        linkedPrefs();
        // The app folder path without its last "/" must count as the root, the same as with it.
        AppUtils.setStringPref(app, "dropboxdir", "/Apps/SMS Backup Restore");
        AppUtils.saveList(new ArrayList<>(Arrays.asList("1", "Top.csv", "3")), app, "backup_choices");
        TestHost.runExport(new Intent(app, ExportActivity.class));
        assertEquals(app.getString(R.string.successful, 2), message());
        assertTrue(read("Top.csv").contains("Lunch at noon?"));
        assertEquals(Arrays.asList("Top.csv"), rows(openImport("import_csv_dropbox")));
    }
}
