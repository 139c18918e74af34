/*
 * Robolectric tests that drive the app's screens end to end: TestHost fills a phone SMS provider,
 * backups run from the main screen, and the helpers then read the backup SQLite tables
 * (smsbackupnum, sms, smsbackupinfo) straight from SmsBackupDatabase to check what was stored.
 * Restore, browse, rename and delete go through the screens that follow, and next() turns each
 * started intent into a live activity. The shared state is the application and a main screen built
 * lazily by home(). Each UI step is followed by TestHost.idle() before any assertion. Two provider
 * subclasses take over the "sms" authority in single tests to feed computed columns or refuse
 * writes.
 */
package com.valvorio.smsbackuprestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.valvorio.smsbackuprestore.TestHost.dialog;
import static com.valvorio.smsbackuprestore.TestHost.message;
import static com.valvorio.smsbackuprestore.TestHost.press;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Telephony;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowInstrumentation;

import host.SmsProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    /**
     * Base date in milliseconds for the seeded messages; later messages add 1000 or 2000 so their
     * date order is fixed.
     */
    private static final long T = 1500000000000L;
    private Application app;
    /**
     * Stays null until home() is first called, so tests that never touch the main screen never
     * create it; deleteBackupsAfterPreview reads this field directly later, which works only
     * because home() already ran.
     */
    private SmsBackupRestoreActivity home;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestHost.start();
        // offline: the cross-promo fetch and the ads stay off
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** The main screen, started on first use. */
    private SmsBackupRestoreActivity home() {
        // Robolectric's setup() takes the activity through create, start and resume, so its views
        // and dialogs exist before a test uses them.
        if (home == null) {
            home = Robolectric.buildActivity(SmsBackupRestoreActivity.class).setup().get();
            TestHost.idle();
        }
        return home;
    }

    /**
     * Clicks a row of a dialog's list with no view, passing the row as both position and id; this
     * suits plain dialog choices.
     */
    private static void choose(AlertDialog d, int row) {
        ListView list = d.getListView();
        list.performItemClick(null, row, row);
        TestHost.idle();
    }

    /**
     * Unlike choose, hands the handler a freshly built row view, so code that reads the clicked
     * view still gets one.
     */
    private static void click(ListView list, int row) {
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        TestHost.idle();
    }

    /**
     * Takes the next intent recorded by the application, which consumes it so each start is seen
     * once, checks its target class, and builds that activity from the same intent so its extras
     * reach it.
     */
    private <A extends Activity> A next(Class<A> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        A a = Robolectric.buildActivity(type, intent).setup().get();
        TestHost.idle();
        return a;
    }

    /** Backs up through the main screen's button, naming the backup (null keeps the default). */
    private void backup(String name) {
        home().OnClickDoBackup(null);
        TestHost.idle();
        // The naming dialog's custom view is the EditText that holds the proposed name.
        EditText input = (EditText) shadowOf(dialog()).getView();
        if (name != null) input.setText(name);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Two messages share a number and one is from a second number, so a backup of them counts 3
     * messages in 2 conversations.
     */
    private void putThreeMessages() {
        TestHost.putSms("5551234567", "hello Ann", T, 1);
        TestHost.putSms("5551234567", "hi back", T + 1000, 2);
        TestHost.putSms("5559876543", "from Bob", T + 2000, 1);
    }

    private RestoreActivity openRestore() {
        home().OnClickDoRestore(null);
        TestHost.idle();
        return next(RestoreActivity.class);
    }

    /**
     * Builds each row afresh from the adapter and reads the text of one view id, so the result
     * follows the adapter's data and its current order rather than what happens to be on screen.
     */
    private static List<String> rows(ListView list, int textId) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            out.add(((TextView) v.findViewById(textId)).getText().toString());
        }
        return out;
    }

    /**
     * Returns the first column of every result row as a string, and closes the cursor and the
     * database before returning.
     */
    private List<String> column(String sql) {
        SmsBackupDatabase db = new SmsBackupDatabase(app);
        Cursor c = db.openDatabase().rawQuery(sql, null);
        List<String> out = new ArrayList<String>();
        while (c.moveToNext()) out.add(c.getString(0));
        c.close();
        db.closeDatabase();
        return out;
    }

    private List<String> phoneBodies() {
        // Sorted by body so comparisons do not depend on the order in which messages were
        // inserted.
        Cursor c = app.getContentResolver().query(SmsConstants.SMS_URI, new String[] { "body" }, null, null, "body");
        List<String> out = new ArrayList<String>();
        while (c.moveToNext()) out.add(c.getString(0));
        c.close();
        return out;
    }

    private void deleteOnPhone(String where) {
        // A null selection deletes every message on the phone.
        app.getContentResolver().delete(SmsConstants.SMS_URI, where, null);
    }

    @Test
    public void backupCopiesEveryMessageUnderANewNumber() {
        putThreeMessages();
        home().OnClickDoBackup(null);
        TestHost.idle();
        AlertDialog ask = dialog();
        // With no earlier backup the proposed name is "Backup 1".
        assertEquals("Backup 1", ((EditText) shadowOf(ask).getView()).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Successful: 3\n", message());
        // One row per backup: number 1, 3 messages, 2 conversations (two addresses) and the
        // default name.
        assertEquals("[1/3/2/Backup 1]",
                column("select backup_num||'/'||totalsms||'/'||conversations||'/'||backupname from smsbackupnum").toString());
        // Each copied message carries the number of the backup it belongs to.
        assertEquals("[1, 1, 1]", column("select backup_num from sms").toString());
        assertEquals("[from Bob, hello Ann, hi back]", column("select body from sms order by body").toString());
        assertTrue(((TextView) home().findViewById(R.id.backupinfo)).getText().toString().startsWith("Backups: 1"));
        // OK leads on to the reminder about keeping a copy off the phone
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.internal_backup), message());

        // the next backup takes the next number and the next default name
        backup(null);
        assertEquals("Successful: 3\n", message());
        assertEquals("[Backup 1, Backup 2]", column("select backupname from smsbackupnum order by backup_num").toString());
        // Each backup keeps its own full copy: 3 rows for number 1 and 3 for number 2.
        assertEquals("[3, 3]", column("select count(*) from sms group by backup_num").toString());
    }

    @Test
    public void emptyStoreReportsZeroAndRestoreFindsNoBackup() {
        home().OnClickDoBackup(null);
        TestHost.idle();
        // With no messages there is no naming dialog; the completion dialog appears at once.
        AlertDialog d = dialog();
        assertEquals("Successful: 0\n", message());
        assertEquals(app.getString(R.string.backup_completed), shadowOf(d).getTitle().toString());
        // An empty backup leaves no entry in the backup list.
        assertTrue(column("select backup_num from smsbackupnum").isEmpty());

        home().OnClickDoRestore(null);
        TestHost.idle();
        assertTrue(message().startsWith(app.getString(R.string.no_backups_aviable)));
        // The restore screen is never started when there is nothing to restore.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aNewProviderColumnFailsOneBackupThenJoinsTheBackupTable() {
        // the phone gained a column after the app's first start had matched the tables
        AppUtils.setBooleanPref(app, "first_start", false);
        ContentValues v = TestHost.sms("5551234567", "dual sim", T, 1);
        // sub_id is a column the backup's sms table did not have when it was matched.
        v.put("sub_id", 2);
        app.getContentResolver().insert(SmsConstants.SMS_URI, v);
        backup(null);
        // The first attempt fails with a count of 0 and adds no backup entry.
        assertEquals("Successful: 0\n", message());
        assertTrue(column("select backup_num from smsbackupnum").isEmpty());
        backup(null);
        assertEquals("Successful: 1\n", message());
        // The retry succeeds and keeps the new column's value 2, so the column was added to the
        // backup table.
        assertEquals("[2]", column("select sub_id from sms").toString());
    }

    @Test
    public void disableadsNameTurnsAdsOffInsteadOfBackingUp() {
        putThreeMessages();
        // This name works as a command: it switches off the ads preference instead of creating a
        // backup.
        backup("disableads");
        assertFalse(AppUtils.getBooleanPref(app, "ads", true));
        assertTrue(column("select backup_num from smsbackupnum").isEmpty());
    }

    @Test
    public void restoreWholeBackupSkipsDuplicates() {
        putThreeMessages();
        backup(null);
        // Only "hello Ann" stays on the phone, so the restore should find it as a duplicate.
        deleteOnPhone("body != 'hello Ann'");
        // Restoring is offered only while this app is the default SMS app.
        TestHost.makeDefaultSmsApp();
        RestoreActivity restore = openRestore();
        ListView list = (ListView) restore.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        // The single backup is listed and already checked.
        assertTrue(list.isItemChecked(0));

        restore.onClickRestoreDoIt(null);
        TestHost.idle();
        AlertDialog summary = dialog();
        assertEquals(app.getString(R.string.restore_completed), shadowOf(summary).getTitle().toString());
        // Two messages are written back; the one still on the phone is counted as a duplicate and
        // skipped.
        assertEquals("Successful: 2\nSkipped as duplicates: 1\n", message());
        assertEquals("[from Bob, hello Ann, hi back]", phoneBodies().toString());
    }

    @Test
    public void restoreScreenAsksForTheDefaultSmsRole() {
        putThreeMessages();
        backup(null);
        // Another package holds the default SMS role when the restore screen opens.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.mms");
        openRestore();
        assertEquals(app.getString(R.string.set_default_sms_app), message());
        // The package that held the role is remembered under "default_sms_app".
        assertEquals("com.android.mms", AppUtils.getStringPref(app, "default_sms_app", null));
        press(DialogInterface.BUTTON_POSITIVE);
        Intent change = shadowOf(app).getNextStartedActivity();
        // Confirming asks the system to make this app's package the default SMS app.
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, change.getAction());
        assertEquals(app.getPackageName(), change.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
    }

    @Test
    public void renameBackupByLongClick() {
        putThreeMessages();
        backup(null);
        TestHost.makeDefaultSmsApp();
        RestoreActivity restore = openRestore();
        ListView list = (ListView) restore.findViewById(R.id.list);
        // Renames the same row twice in a row.
        for (String name : new String[] { "Holidays", "Trip" }) {
            View row = list.getAdapter().getView(0, null, list);
            // Calls the long-click listener directly with a freshly built row at position 0.
            list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
            AlertDialog ask = dialog();
            EditText input = (EditText) shadowOf(ask).getView();
            // the second rename starts from the first new name: the row still finds its backup
            assertEquals(name.equals("Trip") ? "Holidays" : "Backup 1", input.getText().toString());
            input.setText(name);
            press(DialogInterface.BUTTON_POSITIVE);
            assertEquals("[" + name + "]", column("select backupname from smsbackupnum").toString());
            // The row's text is refreshed and begins with the new name.
            assertTrue(rows(list, R.id.checked1).get(0).startsWith(name));
        }
    }

    @Test
    public void browseBackupAndConversation() {
        // The contact's number is stored with dashes, yet the conversation is shown as "Ann
        // (5551234567)", so the lookup matches despite the formatting.
        TestHost.putContact("Ann", "555-123-4567");
        putThreeMessages();
        backup(null);
        TestHost.makeDefaultSmsApp();
        RestoreActivity restore = openRestore();
        restore.onClickViewDoIt(null);
        RestoreViewActivity view = next(RestoreViewActivity.class);
        ListView list = (ListView) view.findViewById(R.id.restorelistview);
        View bar = view.findViewById(R.id.buttonsbotom);
        View viewButton = view.findViewById(R.id.view2);
        // Two conversations: Ann's number and Bob's.
        assertEquals(2, list.getAdapter().getCount());
        click(list, 0);

        // sorting by name drops the check and puts the number before "Ann"; a second tap turns it round
        view.onClickSortByAZ(null);
        // With no checked row the bottom button bar is hidden.
        assertEquals(View.GONE, bar.getVisibility());
        List<String> az = rows(list, R.id.checked2);
        assertTrue(az.get(0), az.get(0).startsWith("5559876543"));
        // "(2)" is the count of Ann's two messages.
        assertTrue(az.get(1), az.get(1).startsWith("Ann (5551234567)") && az.get(1).contains("(2)"));
        view.onClickSortByAZ(null);
        assertTrue(rows(list, R.id.checked2).get(0).startsWith("Ann"));

        click(list, 0);
        click(list, 1);
        // With two rows checked the bar shows, but the view button stays disabled.
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertFalse(viewButton.isEnabled());
        click(list, 1);
        // Unchecking row 1 leaves a single checked conversation, which enables viewing.
        assertTrue(viewButton.isEnabled());

        view.onClickViewPart(null);
        ConversationActivity conv = next(ConversationActivity.class);
        // The title uses the contact name followed by the number.
        assertEquals("Ann (5551234567)", ((TextView) conv.findViewById(R.id.titlebartext3)).getText().toString());
        ListView messages = (ListView) conv.findViewById(R.id.conversationlistview);
        List<String> texts = rows(messages, R.id.conversationtext);
        assertEquals(2, texts.size());
        // Received messages (type 1) are labelled with the contact's name, sent ones (type 2) with
        // the app's own label.
        assertTrue(texts.get(0), texts.get(0).startsWith("Ann: hello Ann"));
        assertTrue(texts.get(1), texts.get(1).startsWith(app.getString(R.string.me) + ": hi back"));

        // a message's actions: forward, copy, call, new message
        messages.performItemClick(null, 0, 0);
        TestHost.idle();
        AlertDialog actions = dialog();
        assertEquals(4, actions.getListView().getAdapter().getCount());
        // Row 2 is the call action, which opens the dialer on the message's number.
        choose(actions, 2);
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234567", dial.getDataString());
        messages.performItemClick(null, 0, 0);
        TestHost.idle();
        // Row 0 is forward, which sends the message body as plain text.
        choose(dialog(), 0);
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("hello Ann", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void restoreChosenConversations() {
        putThreeMessages();
        // A fourth conversation that the partial restore leaves out.
        TestHost.putSms("5550000000", "from Cy", T + 3000, 1);
        backup(null);
        // The phone starts empty, so every restored message is new.
        deleteOnPhone(null);
        TestHost.makeDefaultSmsApp();
        RestoreActivity restore = openRestore();
        restore.onClickViewDoIt(null);
        RestoreViewActivity view = next(RestoreViewActivity.class);
        ListView list = (ListView) view.findViewById(R.id.restorelistview);
        List<String> shown = rows(list, R.id.checked2);
        for (int i = 0; i < shown.size(); i++) {
            // Checks every conversation except Cy's, whatever position the sort gave it.
            if (!shown.get(i).startsWith("5550000000")) click(list, i);
        }
        view.onClickRestorePart(null);
        TestHost.idle();
        assertEquals("Successful: 3\n", message());
        assertEquals("[from Bob, hello Ann, hi back]", phoneBodies().toString());
        // The browse screen hands RESULT_OK back to the restore screen.
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());

        // the whole backup afterwards brings back only the conversation left out
        restore.onClickRestoreDoIt(null);
        TestHost.idle();
        // Three messages are already back, so only Cy's is written.
        assertEquals("Successful: 1\nSkipped as duplicates: 3\n", message());
        assertEquals("[from Bob, from Cy, hello Ann, hi back]", phoneBodies().toString());
    }

    @Test
    public void deleteBackupsAfterPreview() {
        putThreeMessages();
        backup("first");
        // Bob's message is gone before the second backup, so "second" holds 2 messages and "first"
        // holds 3.
        deleteOnPhone("address = '5559876543'");
        backup("second");
        home().OnClickDoManage(null);
        // Row 1 of the manage dialog opens the backup deletion screen.
        choose(dialog(), 1);
        DeleteBackupsActivity delete = next(DeleteBackupsActivity.class);
        ListView list = (ListView) delete.findViewById(R.id.deletelistview);
        List<String> shown = rows(list, R.id.checked2);
        assertEquals(2, shown.size());
        click(list, 0);
        click(list, 1);
        delete.onClickSortByAZ(null); // sorting drops the checks, so none lands on another backup
        assertEquals(View.GONE, delete.findViewById(R.id.buttonsbotom2).getVisibility());
        // Finds whichever row now holds "first" after the sort.
        int first = rows(list, R.id.checked2).get(0).startsWith("first") ? 0 : 1;
        click(list, first);
        assertEquals(View.VISIBLE, delete.findViewById(R.id.buttonsbotom2).getVisibility());

        delete.onClickView(null);
        DeleteViewActivity preview = next(DeleteViewActivity.class);
        // The preview shows the two conversations of "first".
        assertEquals(2, rows((ListView) preview.findViewById(R.id.deletelistview), R.id.conversationtext2).size());

        delete.onClickDoDelete(null);
        assertEquals(app.getString(R.string.ask_delete_backups), message());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.selected_backup_deleted), message());
        assertEquals("[second]", column("select backupname from smsbackupnum").toString());
        // Only the 2 messages of "second" are left in the backup.
        assertEquals("[2]", column("select count(*) from sms").toString());
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming the result dialog closes the deletion screen.
        assertTrue(delete.isFinishing());
        // back in front, the main screen counts what is left
        ShadowInstrumentation.getInstrumentation().callActivityOnRestart(home);
        String info = ((TextView) home.findViewById(R.id.backupinfo)).getText().toString();
        assertTrue(info, info.startsWith("Backups: 1"));
    }

    @Test
    public void deleteAllMessagesOnThePhone() {
        putThreeMessages();
        home().OnClickDoManage(null);
        // Row 0 of the manage dialog deletes the messages on the phone once confirmed.
        choose(dialog(), 0);
        assertEquals(app.getString(R.string.ask_delete_messages), message());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Deleted messages: 3", message());
        assertEquals(0, TestHost.smsCount());
    }

    @Test
    public void deleteBackupsWithNoBackupShowsTheNoBackupsDialog() {
        home().OnClickDoManage(null);
        choose(dialog(), 1);
        // Without backups, row 1 shows the no-backups dialog instead of opening a screen.
        assertTrue(message().startsWith(app.getString(R.string.no_backups_aviable)));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    /** The phone's SMS provider with cursors that also carry computed columns. */
    public static class ComputedColumnsSmsProvider extends SmsProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only a whole-table query with no projection is changed: the full column list gets
            // two SQL expressions appended, so the cursor carries columns that do not exist in the
            // table.
            if (projection == null && uri.getPathSegments().isEmpty()) {
                projection = AppUtils.appendToArray(AppUtils.appendToArray(allColumns(), "length(body)"), "upper(address)");
            }
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    /** The phone's SMS provider when this app may not write SMS: it refuses batches and deletes nothing. */
    public static class WriteProtectedSmsProvider extends SmsProvider {
        @Override
        public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) {
            // Every batch write fails with a SecurityException.
            throw new SecurityException("not allowed to write SMS");
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Reports that nothing was deleted and leaves the rows in place.
            return 0;
        }
    }

    @Test
    public void computedProviderColumnsStayOutOfTheBackup() {
        Robolectric.setupContentProvider(ComputedColumnsSmsProvider.class, "sms");
        putThreeMessages();
        backup(null);
        assertEquals("Successful: 3\n", message());
        // The backup still counts 3 messages with the extra expression columns present.
        assertEquals("[3]", column("select totalsms from smsbackupnum").toString());
    }

    @Test
    public void aBackupThatFailsKeepsNoneOfItsMessages() {
        putThreeMessages();
        // the newest message's subject holds bytes that the copy cannot read as text
        ContentValues photo = TestHost.sms("5559876543", "photo", T + 3000, 1);
        // The subject is stored as a byte array instead of text.
        photo.put("subject", new byte[] { 1, 2 });
        app.getContentResolver().insert(SmsConstants.SMS_URI, photo);
        backup(null);
        assertEquals("Successful: 0\n", message());
        // The failure undoes the whole backup: no message rows remain, not even those copied
        // before the bad one.
        assertEquals("[0]", column("select count(*) from sms").toString());

        // a backup list table kept from an older version, without the backup's name
        deleteOnPhone("body = 'photo'");
        SQLiteDatabase db = new SmsBackupDatabase(app).openDatabase();
        db.execSQL("DROP TABLE smsbackupnum");
        // Recreates the list table without the backupname column.
        db.execSQL("CREATE TABLE smsbackupnum (id INTEGER PRIMARY KEY, backup_num INTEGER, date INTEGER, totalsms INTEGER, conversations INTEGER)");
        db.close();
        backup(null);
        assertEquals("Successful: 0\n", message());
        // This backup fails too and again keeps no message rows.
        assertEquals("[0]", column("select count(*) from sms").toString());
    }

    @Test
    public void writesThePhoneRefusesAreNotReportedAsDone() {
        putThreeMessages();
        backup(null);
        Robolectric.setupContentProvider(WriteProtectedSmsProvider.class, "sms"); // an empty phone
        TestHost.makeDefaultSmsApp();
        openRestore().onClickRestoreDoIt(null);
        TestHost.idle();
        // All 3 refused writes are reported as failed, none as done.
        assertEquals("Successful: 0\nFailed: 3\n", message());

        // One message is put on the phone so there is something to delete.
        TestHost.putSms("5551234567", "hello Ann", T, 1);
        home().OnClickDoManage(null);
        choose(dialog(), 0);
        press(DialogInterface.BUTTON_POSITIVE);
        // The provider deleted nothing, so the count reported is 0.
        assertEquals("Deleted messages: 0", message());
    }

    @Test
    public void conversationWhoseFirstMessageHasNoAddress() {
        TestHost.putSms("5551234567", "hello Ann", T, 1);
        // No address, type 4, thread 1 and an earlier date, so in thread 1 it comes before the
        // message from Ann's number.
        ContentValues unsent = TestHost.sms(null, "not sent", T - 1000, 4);
        unsent.put("thread_id", 1);
        app.getContentResolver().insert(SmsConstants.SMS_URI, unsent);
        backup(null);
        // Opens the conversation directly with thread "1" of backup "1" as string extras.
        Intent intent = new Intent(app, ConversationActivity.class).putExtra("chosenconv", "1").putExtra("chosenbackup", "1");
        ConversationActivity conv = Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
        TestHost.idle();
        List<String> texts = rows((ListView) conv.findViewById(R.id.conversationlistview), R.id.conversationtext);
        assertEquals(2, texts.size());
        // The second message is labelled with its bare number, since no contact exists; the
        // addressless first message still shows.
        assertTrue(texts.get(1), texts.get(1).startsWith("5551234567: hello Ann"));
    }

    @Test
    public void failedDatabaseFileCopiesAreNotTakenForDone() {
        putThreeMessages();
        backup(null);
        // The last backup and restore dates, recorded before the failed copies.
        List<String> dates = column("select lastbackup||'/'||lastrestore from smsbackupinfo");
        File dir = new File(app.getFilesDir(), "exports");
        // A directory created at the export's target path blocks writing a file with that name.
        new File(dir, "taken.db").mkdirs(); // a folder holds the export's name
        AppUtils.setStringPref(app, "exportdir", dir.getPath());
        DatabaseBackup files = new DatabaseBackup(home());
        try {
            files.exportDatabase("taken.db");
            fail("the export reported no failure");
        } catch (Exception expected) {
        }
        // Importing a file that does not exist is expected to do nothing.
        files.importDatabase(new File(dir, "missing.db").getPath());
        // Neither failed copy changed the recorded dates.
        assertEquals(dates, column("select lastbackup||'/'||lastrestore from smsbackupinfo"));
    }
}
