/*
 * Tests exporting SMS as TXT, CSV and HTML, and the whole database, from the main screen's export
 * menu and from scheduled runs, under Robolectric. setUp adds one contact and four messages and
 * opens the main screen. pick, type and press then act on the latest dialog, and runExport or
 * TestHost.runExport carries the started ExportActivity and its ExportService to the end. Results
 * are read from files on external storage, from the stream in the share chooser, from a local
 * GreenMail IMAP server, or from stored summaries and notifications. Scheduled runs call
 * SmsExporter for CSV and SmsExporter2 for TXT directly with scheduledParams.
 */
package com.valvorio.smsbackuprestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.valvorio.smsbackuprestore.TestHost.dialog;
import static com.valvorio.smsbackuprestore.TestHost.message;
import static com.valvorio.smsbackuprestore.TestHost.press;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.valvorio.smsbackuprestore.export.ExportActivity;
import com.valvorio.smsbackuprestore.export.ExportService;

import jakarta.mail.internet.MimeMultipart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Export of messages as TXT, CSV, HTML and the database, shared or into the export folder, by hand or on schedule. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    private SmsBackupRestoreActivity main;
    /**
     * The SmsExportDir folder on external storage, which is where the export goes when the folder
     * the app proposes is accepted.
     */
    private File exportDir;

    @Before
    public void setUp() {
        TestHost.start();
        // Marks external storage as mounted, so the SD card destination can be picked.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestHost.putContact("Ann Lee", "+1 555 123 4567");
        // The last argument is the message type: the exports show 2 as Sent, 1 as Received and 3
        // as Draft. Ann's two messages share thread 1, Bob's is thread 2 and Carl's draft is
        // thread 3.
        TestHost.putSms("+15551234567", "Lunch today?", 1600000000000L, 2);
        TestHost.putSms("+15551234567", "Yes, at noon", 1600000100000L, 1);
        TestHost.putSms("5550001111", "Bob \"the\" builder", 1600000200000L, 1);
        TestHost.putSms("5552223333", "Carl's draft", 1600000300000L, 3);
        main = Robolectric.buildActivity(SmsBackupRestoreActivity.class).setup().get();
        TestHost.idle();
        exportDir = new File(Environment.getExternalStorageDirectory(), "SmsExportDir");
    }

    @Test
    public void txtIntoTheExportFolderChosenOnTheWay() throws Exception {
        // Opens the export menu. The first list picks the format and the second picks where the
        // export goes.
        main.OnClickShowExpOpt(null);
        pick(1); // SMS to TXT
        pick(1); // SD card: no export folder yet, so the folder dialog comes first
        // Made before browsing, so the picker lists it as its first row.
        File mine = new File(exportDir, "Mine");
        mine.mkdir();
        press(DialogInterface.BUTTON_NEUTRAL); // Browse, from the folder in the dialog
        // Browse starts FolderFileList for a result.
        ShadowActivity.IntentForResult browse = shadowOf(main).getNextStartedActivityForResult();
        FolderFileList picker = Robolectric.buildActivity(FolderFileList.class, browse.intent).setup().get();
        TestHost.idle();
        ListView folders = picker.findViewById(R.id.folder_file_lock_list);
        // The ListView has no items to click until populateItems fills it.
        shadowOf(folders).populateItems();
        shadowOf(folders).performItemClick(0); // "Mine"
        TestHost.idle();
        ViewGroup bar = picker.findViewById(R.id.usethisfolder);
        bar.getChildAt(0).findViewById(R.id.usethisfolder).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker was built apart from main, so its result is handed to main by hand.
        shadowOf(main).receiveResult(browse.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        TestHost.idle();
        press(DialogInterface.BUTTON_POSITIVE); // the folder dialog again, on the chosen folder
        type("mytxt");
        Activity export = runExport();
        // The chosen folder is saved as the export folder.
        assertEquals(mine.getPath(), AppUtils.getStringPref(main, "exportdir", null));
        String[] lines = read(new File(mine, "mytxt.txt")).split("\n");
        assertEquals(5, lines.length);
        assertTrue(lines[0].startsWith("date\tSentOrReceived\taddress\tmessage\tthread_id\t"));
        // Names are padded to 50 characters, which is the width the TXT column is checked against.
        String ann = pad("Ann Lee<+15551234567>");
        // 1600000000000 ms is 12:26:40 UTC. The rest of the line after "1600000000000 " (14
        // characters) is copied from the line itself, so only the part before it is checked.
        assertTrue(lines[3], lines[3].endsWith("12:26:40\t\t" + ann + "Sent\t\t\tLunch today?\t\t\t\t\t\t[! 1 null 1600000000000 "
                + lines[3].substring(lines[3].indexOf("1600000000000 ") + 14)));
        assertTrue(lines[4].contains(ann + "Received\t\tYes, at noon\t\t\t\t\t\t[! 1 "));
        assertTrue(lines[2].contains(pad("5550001111") + "Received\t\tBob \"the\" builder\t"));
        assertTrue(lines[1].contains(pad("5552223333") + "Draft\t\tCarl's draft\t"));
        // The count in the success message is the four seeded messages.
        assertEquals(main.getString(R.string.successful, 4), message());
    }

    @Test
    public void csvSharedByEmail() throws Exception {
        main.OnClickShowExpOpt(null);
        pick(2); // SMS to CSV
        // Row 0 shares the file through the system chooser.
        pick(0); // send by e-mail
        Activity export = runExport();
        File shared = sharedFile(export);
        // The shared file is SmsBackup.csv in the backup folder; no name was asked for.
        assertEquals(new File(AppUtils.getBackupDir(main), "SmsBackup.csv"), shared);
        String[] lines = read(shared).split("\n");
        assertEquals(5, lines.length);
        assertTrue(lines[0].startsWith("Date/Time,Number,Name,Type,Message,thread_id,"));
        // The date field is quoted because "Sep 13, 2020" has a comma, with a tab between the date
        // and the time.
        assertTrue(lines[3].startsWith("\"Sep 13, 2020\t12:26:40\",+15551234567,Ann Lee<+15551234567>,Sent,Lunch today?,1,"));
        assertTrue(lines[4].contains(",+15551234567,Ann Lee<+15551234567>,Received,\"Yes, at noon\",1,"));
        // CSV doubles the quotes inside a quoted field, so the body Bob "the" builder is written
        // as "Bob ""the"" builder".
        assertTrue(lines[2].contains(",5550001111,5550001111,Received,\"Bob \"\"the\"\" builder\",2,"));
        assertTrue(lines[1].contains(",Draft,Carl's draft,3,"));
        // the stored request and result are used up, so a new visit shares nothing again
        assertNull(AppUtils.loadList(main, "backup_choices"));
        assertNull(AppUtils.loadList(main, "show_backup_sumary"));
    }

    @Test
    public void csvUpToGmailIsTheCsvFile() throws Exception {
        // Port 0 with dynamicPort lets GreenMail take a free port, so the app is pointed at
        // whatever port getImap reports.
        GreenMail server = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort());
        server.start();
        try {
            String user = "me@example.com";
            server.setUser(user, user, "pw");
            // These preferences point the app's Gmail export at the local IMAP server with a plain
            // login.
            AppUtils.setStringPref(main, "server_authentication", "plain");
            AppUtils.setStringPref(main, "server_address", "127.0.0.1:" + server.getImap().getPort());
            AppUtils.setStringPref(main, "server_protocol", "");
            AppUtils.setNamedPref(main, "credentials", "login_email", user);
            AppUtils.setNamedPref(main, "credentials", "login_password", "pw");
            AppUtils.setBooleanPref(main, "connected_to_gmail", true);
            AppUtils.setStringPref(main, "gmail_root_folder", "SMS");
            main.OnClickShowExpOpt(null);
            pick(2); // SMS to CSV
            pick(2); // Gmail
            type("mailed");
            runExport();
            // The message lands in "SMS/CSV", which is the root folder "SMS" set above with a CSV
            // subfolder under it.
            List<StoredMessage> stored = server.getManagers().getImapHostManager()
                    .getFolder(server.getUserManager().getUser(user), "SMS/CSV").getMessages();
            // The first body part carries the CSV text.
            MimeMultipart parts = (MimeMultipart) stored.get(0).getMimeMessage().getContent();
            String csv = new String(parts.getBodyPart(0).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(csv.startsWith("Date/Time,Number,Name,Type,Message,thread_id,"));
            assertTrue(csv.contains(",Ann Lee<+15551234567>,Sent,Lunch today?,1,"));
            assertEquals(main.getString(R.string.successful, 4), message());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            server.stop();
        }
    }

    @Test
    public void htmlOfAWholeBackupIntoTheExportFolder() throws Exception {
        // With the export folder set beforehand, the SD card choice goes on without the folder
        // dialog.
        AppUtils.setStringPref(main, "exportdir", exportDir.getPath());
        // The null address makes a note that has no sender.
        ContentValues note = TestHost.sms(null, "Note to self", 1600000150000L, 3);
        note.put("thread_id", 1); // a draft in Ann's conversation, after her message
        main.getContentResolver().insert(SmsConstants.SMS_URI, note);
        backup();
        main.OnClickShowExpOpt(null);
        pick(0); // SMS to HTML
        pick(1); // SD card
        // The HTML export continues on ExportToHtmlActivity, which the menu starts.
        ExportToHtmlActivity list = Robolectric.buildActivity(ExportToHtmlActivity.class, nextStarted(main)).setup().get();
        list.onClickDoExport(null);
        TestHost.idle();
        type("whole");
        String html = read(new File(exportDir, "whole.html"));
        assertTrue(html.startsWith("<html>"));
        assertTrue(html.endsWith("</table></font></body></html>"));
        // The HTML escapes the quotes as &quot; and the apostrophe as &#39;.
        for (String body : new String[] { "Lunch today?", "Yes, at noon", "Bob &quot;the&quot; builder", "Carl&#39;s draft" }) {
            assertTrue(body, html.contains("<td>" + body + "</td>"));
        }
        // The sender cell says R.string.me for sent messages, the contact's name for received ones
        // and the draft label for drafts.
        assertTrue(html.contains("<td>" + main.getString(R.string.me) + "</td><td>Lunch today?</td>"));
        assertTrue(html.contains("<td>Ann Lee</td><td>Yes, at noon</td>"));
        assertTrue(html.contains("<td>" + main.getString(R.string.draft_message) + "</td><td>Note to self</td>"));
        // Five, counting the added note, and this message ends with a newline.
        assertEquals(main.getString(R.string.successful, 5) + "\n", message());
    }

    @Test
    public void htmlOfTwoChosenConversationsShared() throws Exception {
        TestHost.putSms("5552223333", "Carl calling", 1600000400000L, 1); // drafts alone list no conversation
        backup();
        main.OnClickShowExpOpt(null);
        pick(0); // SMS to HTML
        pick(0); // send by e-mail
        ExportToHtmlActivity list = Robolectric.buildActivity(ExportToHtmlActivity.class, nextStarted(main)).setup().get();
        list.onClickExportView(null);
        ExportViewActivity view = Robolectric.buildActivity(ExportViewActivity.class, nextStarted(list)).setup().get();
        TestHost.idle();
        ListView rows = view.findViewById(R.id.exporthtmllistview);
        // One row for each conversation: Ann's, Bob's and Carl's.
        assertEquals(3, rows.getCount());
        for (int i = 0; i < rows.getCount(); i++) {
            String row = (String) rows.getItemAtPosition(i);
            // Only Ann's and Bob's conversations are checked, so nothing of Carl's may reach the
            // shared HTML.
            if (row.contains("Ann Lee") || row.contains("5550001111")) rows.setItemChecked(i, true);
        }
        view.onClickExportPart(null);
        TestHost.idle();
        String html = read(sharedFile(view));
        assertTrue(html.contains("<td>Lunch today?</td>"));
        assertTrue(html.contains("<td>Yes, at noon</td>"));
        assertTrue(html.contains("<td>Bob &quot;the&quot; builder</td>"));
        assertFalse(html.contains("Carl"));
    }

    @Test
    public void databaseIntoTheExportFolder() throws Exception {
        backup();
        main.OnClickShowExpOpt(null);
        pick(3); // all backups
        pick(0); // SD card: no export folder yet, so OK on the folder proposed, which a new phone lacks
        press(DialogInterface.BUTTON_POSITIVE);
        type("mydb");
        // The database export is an SQLite file with an sms table. Ordered by date, it holds
        // exactly the four seeded messages.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(exportDir, "mydb.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT address, body FROM sms ORDER BY date", null);
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext()) rows.append(c.getString(0)).append(':').append(c.getString(1)).append('|');
        c.close();
        db.close();
        assertEquals("+15551234567:Lunch today?|+15551234567:Yes, at noon|5550001111:Bob \"the\" builder|"
                + "5552223333:Carl's draft|", rows.toString());
    }

    @Test
    public void anUnwritableExportFolderIsRefused() throws Exception {
        // A plain file, so no folder can be made at a path beneath it.
        File blocker = new File(Environment.getExternalStorageDirectory(), "afile");
        Files.write(blocker.toPath(), new byte[] { 1 });
        main.OnClickShowExpOpt(null);
        pick(2); // SMS to CSV
        pick(1); // SD card
        type(blocker.getPath() + "/sub");
        // The app shows the storage-access notice, saves no export folder and drops the pending
        // request.
        assertEquals(main.getString(R.string.sd_card_lollipop_info), message());
        assertNull(AppUtils.getStringPref(main, "exportdir", null));
        assertNull(AppUtils.loadList(main, "backup_choices"));
        press(DialogInterface.BUTTON_POSITIVE); // the app then asks for a writable folder tree
        Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
        // OK then asks the user to pick a folder tree through the system picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, ask.getAction());
    }

    @Test
    public void htmlIntoAFolderGrantedOnTheWayGoesOnAsHtml() throws Exception {
        // Starts the documents provider, so the folder-tree grant can be answered.
        TestHost.startStorageDocuments();
        backup();
        main.OnClickShowExpOpt(null);
        pick(0); // SMS to HTML
        pick(1); // SD card
        type(new File(Environment.getExternalStorageDirectory(), "Mine").getPath());
        press(DialogInterface.BUTTON_POSITIVE); // the app asks for the storage's folder tree
        // The picker's answer is handed to main with the primary storage tree granted.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                TestHost.primaryStorageTree());
        TestHost.idle();
        List<Dialog> shown = ShadowDialog.getShownDialogs(); // the folder dialog again, under the news of the grant
        ((AlertDialog) shown.get(shown.size() - 2)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        // After OK, the export goes on as HTML and not as another format.
        assertEquals(new ComponentName(main, ExportToHtmlActivity.class), nextStarted(main).getComponent());
    }

    @Test
    public void phoneNumbersAreNormalizedForTheContactLookup() {
        // Spaces, parentheses and hyphens are dropped, while "+", digits, letters, "@" and "." are
        // kept: "+1 (555) 123-45" becomes "+155512345". A null number gives "".
        assertEquals("+155512345", ExportService.normalizePhone("+1 (555) 123-45"));
        assertEquals("5551234", ExportService.normalizePhone("555 12 34"));
        assertEquals("ann@x.org", ExportService.normalizePhone(" ann @x.org"));
        assertEquals("Bank24", ExportService.normalizePhone("Bank24"));
        assertEquals("", ExportService.normalizePhone(null));
    }

    @Test
    public void cancelingASharedHtmlExportClosesTheCancelingDialog() throws Exception {
        backup();
        main.OnClickShowExpOpt(null);
        pick(0); // SMS to HTML
        pick(0); // send by e-mail
        ExportToHtmlActivity list = Robolectric.buildActivity(ExportToHtmlActivity.class, nextStarted(main)).setup().get();
        List<Runnable> background = new ArrayList<>();
        // AsyncTask work is queued instead of run, so the export is still pending while Cancel is
        // pressed.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        list.onClickDoExport(null);
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestHost.idle();
        Dialog canceling = ShadowDialog.getLatestDialog();
        // The canceling dialog stays up while the background work is still queued.
        assertTrue(canceling.isShowing());
        // Running the queued work lets the export finish; the share chooser is still started, and
        // the canceling dialog must close.
        background.forEach(Runnable::run);
        TestHost.idle();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(list).getNextStartedActivity().getAction());
        assertFalse(canceling.isShowing());
    }

    /** The service records each run's summary ahead of the earlier ones, and ends on a failure too. */
    @Test
    public void exportSummariesAreKeptAndAFailedExportEnds() throws Exception {
        // No export folder is set before this first run, and it ends in failure.
        AppUtils.saveList(new ArrayList<>(Arrays.asList("1", "mine.csv")), main, "backup_choices"); // no storage mounted
        assertTrue(runService());
        String failed = main.getString(R.string.failed, main.getString(R.string.sms_messages));
        assertEquals(Arrays.asList(failed), AppUtils.loadList(main, "show_backup_sumary"));

        AppUtils.setStringPref(main, "exportdir", exportDir.getPath());
        AppUtils.saveList(new ArrayList<>(Arrays.asList("1", "mine.csv", "1")), main, "backup_choices");
        assertTrue(runService());
        // The newer success comes before the earlier failure.
        assertEquals(Arrays.asList(main.getString(R.string.successful, 4), failed),
                AppUtils.loadList(main, "show_backup_sumary"));
    }

    /** A disk that takes no more bytes fails the export instead of reporting it complete. */
    @Test
    public void aFullDiskFailsTheExport() throws Exception {
        // Writes into /dev fail here, which stands for a disk that takes no more bytes.
        AppUtils.setStringPref(main, "exportdir", "/dev");
        AppUtils.saveList(new ArrayList<>(Arrays.asList("0", "full", "1")), main, "backup_choices");
        TestHost.runExport(new Intent(main, ExportActivity.class));
        // The failure shows as 0 successful and 4 failed in one message, not as a completed
        // export.
        assertEquals(main.getString(R.string.successful, 0) + " " + main.getString(R.string.failed, 4), message());

        new SmsExporter2(main).startExport(scheduledParams("1", "full", "/dev"), false);
        TestHost.idle();
        assertEquals(main.getString(R.string.failed, main.getString(R.string.sms_to_txt)), notice());
        // The scheduled run must release its wake lock even when it fails.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void scheduledCsvQuotesABodyWithQuotes() throws Exception {
        new SmsExporter(main).startExport(scheduledParams("1", "SMS_1.csv", exportDir.getPath()), true);
        TestHost.idle();
        // The scheduled CSV doubles the quotes inside a quoted body, like the manual export does.
        assertTrue(read(new File(exportDir, "SMS_1.csv")).contains(",Received,\"Bob \"\"the\"\" builder\",2,"));
    }

    /** Into the app's own files, or of a phone without messages: the scheduled export ends with its notice. */
    @Test
    public void scheduledExportsIntoTheAppOrOfNoMessagesEnd() {
        // The same two scheduled exports run twice: first with the seeded messages, then after
        // every message is deleted.
        for (boolean empty : new boolean[] { false, true }) {
            if (empty) main.getContentResolver().delete(SmsConstants.SMS_URI, null, null);
            // Destination "0" with an empty folder writes into the app's own files.
            new SmsExporter(main).startExport(scheduledParams("0", "SMS_1.csv", ""), false);
            TestHost.idle();
            // Each run must release its wake lock before the next one starts.
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
            assertEquals(main.getString(R.string.sheduled_export_completed), notice());
            new SmsExporter2(main).startExport(scheduledParams("0", "SMS_1.txt", ""), false);
            TestHost.idle();
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
            assertEquals(main.getString(R.string.sheduled_export_completed), notice());
        }
    }

    private void backup() {
        main.OnClickDoBackup(null);
        TestHost.idle();
        // OK on the name dialog keeps the name it proposes.
        press(DialogInterface.BUTTON_POSITIVE); // the backup's name
        TestHost.idle();
    }

    /** Types into the open dialog's text field and taps OK. */
    private static void type(String text) {
        findEdit(dialog().getWindow().getDecorView()).setText(text);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Searches depth-first and returns the first EditText it finds, or null if the tree has none.
     */
    private static EditText findEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    private static String pad(String name) {
        // Pads with spaces on the right up to 50 characters; a longer name is returned unchanged.
        StringBuilder s = new StringBuilder(name);
        while (s.length() < 50) s.append(' ');
        return s.toString();
    }

    private static Intent nextStarted(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails right here when nothing was started, instead of with a null pointer later.
        assertNotNull(intent);
        return intent;
    }

    private static void pick(int row) {
        // Clicks the row at this position in the latest dialog's list and lets the posted work
        // run.
        shadowOf(dialog()).clickOnItem(row);
        TestHost.idle();
    }

    /** Runs the export screen the menu asked for, and its ExportService to the end. */
    private Activity runExport() throws Exception {
        Intent started = nextStarted(main);
        // Makes sure the menu started ExportActivity and not some other screen.
        assertEquals(ExportActivity.class.getName(), started.getComponent().getClassName());
        return TestHost.runExport(started);
    }

    private static File sharedFile(Activity from) {
        Intent chooser = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, whose stream Uri carries the file's path.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        return new File(stream.getPath());
    }

    /** The alarm's parameters for a scheduled export: destination, file name, plain sign-in, SD card folder. */
    private static String[] scheduledParams(String destination, String name, String folder) {
        // Ten entries: the destination first and the SD card folder last.
        return new String[] { destination, name, "plain", "", "", "", "", "", "", folder };
    }

    /** The text of the app's notification, which is then cleared. */
    private String notice() {
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cleared after it is read, so the next call does not see this run's notification; null
        // when nothing was shown.
        Notification shown = shadowOf(manager).getNotification(4); // the scheduled export's notification id
        manager.cancelAll();
        return shown == null ? null : shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Runs ExportService on the stored choices, without its screen; says whether it stopped itself. */
    private static boolean runService() throws InterruptedException {
        // Creates the service and sends one start command (flags 0, start id 1). It works on its
        // own thread, so the loop polls every 100 ms, up to 15 seconds, until it stops itself.
        ServiceController<ExportService> service = Robolectric.buildService(ExportService.class).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 15000;
        while (!shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        boolean stopped = shadowOf(service.get()).isStoppedBySelf();
        // Destroyed whatever the outcome, so the next run starts on a fresh service.
        service.destroy();
        return stopped;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
