/*
 * Robolectric tests that drive the app's search, result export and manual insert screens, chaining
 * them the way the app does. Each step takes the intent the previous screen started and builds the
 * next activity from it. setUp starts the host and builds the main screen. twoBackups fills the
 * SMS provider and runs the app's own backup dialog twice, so search reads two named backups.
 * Every user action is followed by idling, so dialogs, toasts and provider writes are in place
 * before asserting. Insert tests change the default SMS package, and in one case the SMS provider,
 * to check the role prompts and how a dropped write is reported.
 */
package com.valvorio.smsbackuprestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.valvorio.smsbackuprestore.TestHost.dialog;
import static com.valvorio.smsbackuprestore.TestHost.message;
import static com.valvorio.smsbackuprestore.TestHost.press;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Search in the backups (all or chosen ones), export of the results, and inserting one SMS by hand. */
@RunWith(RobolectricTestRunner.class)
public class SearchInsertTest {
    /**
     * The main screen, built fresh for each test; helpers call its click handlers directly with a
     * null view.
     */
    private SmsBackupRestoreActivity main;

    @Before
    public void setUp() {
        TestHost.start();
        main = Robolectric.buildActivity(SmsBackupRestoreActivity.class).setup().get();
        TestHost.idle();
    }

    /** Two backups through the app's own backup: "First" with three messages, "Second" with one more. */
    private void twoBackups() {
        // The contact's number carries a dash while the messages use bare digits, so a search by
        // name finds these messages only if the app matches both forms.
        TestHost.putContact("Alice Smith", "555-1234");
        TestHost.putSms("5551234", "Lunch at noon?", 1000000000000L, 1);
        TestHost.putSms("5551234", "Sure, see you", 1000000100000L, 2);
        TestHost.putSms("5559876", "Lunch tomorrow", 1000000200000L, 1);
        // First copies three messages; Second is taken after a fourth is added, so later counts
        // add one message per backup for each match.
        backup("First");
        TestHost.putSms("5559876", "Dinner tonight", 1000000300000L, 1);
        backup("Second");
    }

    private void backup(String name) {
        // The backup prompt's custom view is an EditText; the name is typed there and the positive
        // button confirms.
        main.OnClickDoBackup(null);
        TestHost.idle();
        ((EditText) shadowOf(dialog()).getView()).setText(name);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    private SearchActivity openSearch() {
        main.OnClickDoSearch(null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Confirms the main screen started the search screen before building it from that intent.
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        TestHost.idle();
        return search;
    }

    private void check(Activity a, int id, boolean on) {
        CheckBox box = a.findViewById(id);
        // Clicks only when the state differs, so the box ends up at on instead of being toggled.
        if (box.isChecked() != on) box.performClick();
        TestHost.idle();
    }

    /** Types the text, taps Search and opens the results screen it starts (null if none). */
    private SearchResultActivity search(SearchActivity search, String text) {
        ((EditText) search.findViewById(R.id.txtutosearch)).setText(text);
        // When the input is refused, no activity starts and a message is shown, so a null intent
        // returns null and the caller reads the message.
        search.doSearch(null);
        Intent intent = shadowOf(search).getNextStartedActivity();
        if (intent == null) return null;
        SearchResultActivity results = Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
        TestHost.idle();
        return results;
    }

    private static List<String> rows(SearchResultActivity results) {
        ListView list = results.findViewById(R.id.searchreslistview);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is made straight from the adapter. Newlines become spaces so one
            // result reads as one line.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.searchtextresult)).getText().toString().replace('\n', ' '));
        }
        return rows;
    }

    private static String title(SearchResultActivity results) {
        return ((TextView) results.findViewById(R.id.titlebartext10)).getText().toString();
    }

    @Test
    public void searchesByNameNumberAndTextInAllBackups() {
        twoBackups();
        SearchActivity search = openSearch();

        SearchResultActivity byName = search(search, "Alice Smith");
        List<String> rows = rows(byName);
        // 4 = Alice's two messages in each of the two backups.
        assertEquals("Search complete. Found: 4", title(byName));
        assertTrue(rows.get(0), rows.get(0).startsWith("Alice Smith: Lunch at noon? Received: "));
        // The first row comes from the Second backup.
        assertTrue(rows.get(0), rows.get(0).contains("Backup: Second"));
        assertTrue(rows.get(1), rows.get(1).startsWith("Me: Sure, see you Sent: "));
        byName.finish();

        // 5559876 matches one message in First and two in Second, giving three rows.
        SearchResultActivity byNumber = search(search, "5559876");
        rows = rows(byNumber);
        assertEquals(3, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("5559876: Lunch tomorrow Received: "));
        assertTrue(rows.get(1), rows.get(1).startsWith("5559876: Dinner tonight"));

        // With name matching off, "lunch" matches message text, ignoring case: two messages in
        // each backup, four rows.
        check(search, R.id.searchContactName, false);
        rows = rows(search(search, "lunch"));
        assertEquals(4, rows.size());
        for (String row : rows) assertTrue(row, row.toLowerCase().contains("lunch"));
    }

    @Test
    public void tappedResultOffersItsActions() {
        twoBackups();
        SmsConstants.selectedNumber = "5550000"; // left by an earlier contact pick in Insert SMS
        SearchResultActivity results = search(openSearch(), "Alice Smith");
        ListView list = results.findViewById(R.id.searchreslistview);
        // Tapping a result opens four actions; the third dials the sender.
        list.performItemClick(null, 0, 0);
        AlertDialog actions = dialog();
        assertEquals(4, actions.getListView().getCount());
        assertEquals("Call 5551234", actions.getListView().getItemAtPosition(2));
        // Item 1 copies the message body to the clipboard.
        shadowOf(actions).clickOnItem(1);
        ClipboardManager clipboard = results.getSystemService(ClipboardManager.class);
        assertEquals("Lunch at noon?", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The row is tapped again to bring back the actions before choosing Call.
        list.performItemClick(null, 0, 0);
        shadowOf(dialog()).clickOnItem(2);
        Intent dial = shadowOf(results).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dialled number is the message's address, not the stale selectedNumber set above.
        assertEquals("tel:5551234", dial.getDataString());
    }

    @Test
    public void searchesInChosenBackupsOnly() {
        twoBackups();
        SearchActivity search = openSearch();
        // Unticking All Backups shows the backup list, which holds both backups.
        check(search, R.id.searchAllBackups, false);
        ListView backups = search.findViewById(R.id.searchlistview);
        assertEquals(View.VISIBLE, backups.getVisibility());
        assertEquals(2, backups.getCount());

        // No backup ticked yet, so the search is refused with the pick-a-backup prompt.
        assertNull(search(search, "Dinner"));
        assertEquals(search.getString(R.string.search_include_oneb), message());

        // List order is not assumed: First is found by its label, and the other row is 1 - first.
        int first = backups.getItemAtPosition(0).toString().contains("First") ? 0 : 1;
        backups.setItemChecked(first, true);
        SearchResultActivity inFirst = search(search, "Dinner");
        // Dinner exists only in Second, so First gives none, and the list shows a single
        // placeholder row.
        assertEquals("Search complete. No results", title(inFirst));
        assertEquals(List.of("No results. Try another search"), rows(inFirst));
        // Exporting empty results only toasts and starts no activity.
        inFirst.OnClickDoSearchExport(null);
        shadowOf(dialog()).clickOnItem(0);
        TestHost.idle();
        assertEquals("No results. Try another search", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(inFirst).getNextStartedActivity());
        inFirst.finish();

        backups.setItemChecked(first, false);
        backups.setItemChecked(1 - first, true);
        SearchResultActivity inSecond = search(search, "Dinner");
        assertEquals("Search complete. Found: 1", title(inSecond));
        assertTrue(rows(inSecond).get(0).contains("Backup: Second"));
    }

    @Test
    public void emptyTextOrNoFieldGetsThePrompt() {
        twoBackups();
        SearchActivity search = openSearch();
        // Text of only spaces counts as empty.
        assertNull(search(search, "  "));
        assertEquals(search.getString(R.string.search_enter_text), message());
        // With both the name and message fields unticked there is nowhere to search, so the
        // include prompt is shown.
        check(search, R.id.searchContactName, false);
        check(search, R.id.searchMessages, false);
        assertNull(search(search, "Lunch"));
        assertEquals(search.getString(R.string.search_include_cmess), message());
    }

    @Test
    public void exportsResultsSharedAndToTheExportFolder() throws Exception {
        twoBackups();
        SearchActivity search = openSearch();
        check(search, R.id.searchContactName, false);
        SearchResultActivity results = search(search, "Lunch");

        // Option 0 shares the results as a file.
        results.OnClickDoSearchExport(null);
        shadowOf(dialog()).clickOnItem(0);
        TestHost.idle();
        Intent chooser = shadowOf(results).getNextStartedActivity();
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream is a file URI. Its HTML holds only the lunch matches, with the sender
        // shown by contact name.
        String html = read(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
        assertTrue(html, html.contains("Lunch at noon?") && html.contains("Lunch tomorrow") && html.contains("Alice Smith"));
        assertFalse(html.contains("Dinner"));

        // Option 1 writes into the exportdir folder, pointed here at a fresh temp directory.
        File dir = Files.createTempDirectory("export").toFile();
        AppUtils.setStringPref(results, "exportdir", dir.getPath());
        results.OnClickDoSearchExport(null);
        shadowOf(dialog()).clickOnItem(1);
        TestHost.idle();
        ((EditText) shadowOf(dialog()).getView()).setText("lunch");
        // The typed name becomes the file name, lunch.html.
        press(AlertDialog.BUTTON_POSITIVE);
        html = read(new File(dir, "lunch.html"));
        // Splitting on "Lunch " gives one piece more than there are matches, so length - 1 = 4:
        // two messages in each backup.
        assertEquals(4, html.split("Lunch ").length - 1);
        assertEquals("Successful: 4", message().trim());
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private InsertSmsActivity openInsert() {
        main.OnClickInsert(null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        InsertSmsActivity insert = Robolectric.buildActivity(InsertSmsActivity.class, intent).setup().get();
        TestHost.idle();
        return insert;
    }

    private static long pickDate(InsertSmsActivity insert, int year, int month, int day, int hour, int minute) {
        // Months are zero-based as in Calendar, so 4 is May, which fits the "May 17, 2020" label
        // the first insert test checks.
        insert.getDateTime(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.datePicker1)).updateDate(year, month, day);
        TimePicker time = dialog.findViewById(R.id.timePicker1);
        time.setHour(hour);
        time.setMinute(minute);
        dialog.findViewById(R.id.ok).performClick();
        // OK closes the date-time dialog.
        assertFalse(dialog.isShowing());
        Calendar cal = Calendar.getInstance();
        // The expected time uses the default time zone with seconds zero. Milliseconds are left as
        // they are now, so callers compare within a minute.
        cal.set(year, month, day, hour, minute, 0);
        return cal.getTimeInMillis();
    }

    private static void fill(InsertSmsActivity insert, String number, String text) {
        ((EditText) insert.findViewById(R.id.mphone_num)).setText(number);
        ((EditText) insert.findViewById(R.id.messege_text)).setText(text);
    }

    /** The one row of content://sms with this body, as "address|type|read|date". */
    private static String smsRow(String body) {
        // Exactly one row must carry the body; the date is read as a long so the string holds the
        // raw milliseconds.
        Cursor c = main().getContentResolver().query(SmsConstants.SMS_URI,
                new String[] { "address", "type", "read", "date" }, "body = ?", new String[] { body }, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        String row = c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getLong(3);
        c.close();
        return row;
    }

    /**
     * A static method, so static smsRow can reach the application even though the instance field
     * of the same name is out of its reach.
     */
    private static android.content.Context main() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    @Test
    public void insertsSentAndReceivedMessages() {
        // Another package holds the SMS role, so opening Insert first asks to become the default
        // SMS app.
        org.robolectric.shadows.ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.mms");
        InsertSmsActivity insert = openInsert();
        assertEquals(insert.getString(R.string.set_default_sms_app), message());
        press(AlertDialog.BUTTON_POSITIVE);
        // Accepting starts the system's change-default action.
        assertEquals("android.provider.Telephony.ACTION_CHANGE_DEFAULT",
                shadowOf(insert).getNextStartedActivity().getAction());
        // The role is then granted directly through TestHost.
        TestHost.makeDefaultSmsApp();

        // "555-123 4567" is stored as 5551234567, with dash and space removed.
        fill(insert, "555-123 4567", "Sent by hand");
        long date = pickDate(insert, 2020, 4, 17, 13, 45);
        assertEquals("May 17, 2020  13:45", ((TextView) insert.findViewById(R.id.messege_mdate)).getText().toString());
        insert.OnClickInsertSms(null);
        TestHost.idle();
        assertEquals(insert.getString(R.string.insert_completed), message().trim());
        String[] row = smsRow("Sent by hand").split("\\|");
        assertEquals("5551234567", row[0]);
        // Sent messages are stored as type 2 and read 0.
        assertEquals("2", row[1]);
        assertEquals("0", row[2]);
        assertTrue(Math.abs(Long.parseLong(row[3]) - date) < 60000);

        Spinner type = insert.findViewById(R.id.to_or_from);
        // Position 1 switches to a received message, which reveals the mark-as-read box.
        type.setSelection(1);
        TestHost.idle();
        assertEquals(View.VISIBLE, insert.findViewById(R.id.mark_as_read).getVisibility());
        ((CheckBox) insert.findViewById(R.id.mark_as_read)).setChecked(true);
        fill(insert, "5557777", "Received by hand");
        insert.OnClickInsertSms(null);
        TestHost.idle();
        // Received, marked read: type 1, read 1.
        assertTrue(smsRow("Received by hand").startsWith("5557777|1|1|"));

        // The first back press shows the restore-default prompt instead of finishing; the second
        // one finishes.
        insert.onBackPressed();
        assertFalse(insert.isFinishing());
        assertEquals(insert.getString(R.string.restore_default_sms_app), message());
        insert.onBackPressed();
        assertTrue(insert.isFinishing());
    }

    /** The host's SMS provider as it answers an app that is not the default SMS app: it drops the write. */
    public static class WriteDroppingSmsProvider extends host.SmsProvider {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Every insert goes to the host provider's rejecting path.
            return rejectInsert(uri, values);
        }
    }

    @Test
    public void insertDroppedByTheHostIsReportedAsFailed() {
        // Inserts into the SMS provider are dropped from here on.
        Robolectric.setupContentProvider(WriteDroppingSmsProvider.class, "sms");
        org.robolectric.shadows.ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.mms");
        InsertSmsActivity insert = openInsert();
        press(AlertDialog.BUTTON_POSITIVE); // the user then declines the role in the host's dialog
        fill(insert, "5551234", "Not the default app");
        pickDate(insert, 2020, 1, 1, 10, 0);
        insert.OnClickInsertSms(null);
        TestHost.idle();
        // Nothing was written, and the message is the failed text filled in with the insert label.
        assertEquals(0, TestHost.smsCount());
        assertEquals(insert.getString(R.string.failed, insert.getString(R.string.insert)), message().trim());
    }

    @Test
    public void insertsWithTheNumberPickedFromContacts() {
        TestHost.makeDefaultSmsApp();
        TestHost.putContact("Bob Brown", "555 2222");
        TestHost.putContact("Alice Smith", "555 1111");
        InsertSmsActivity insert = openInsert();
        // The contact picker is started for a result with request code 123.
        insert.GetContacts(null);
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(insert).getNextStartedActivityForResult();
        assertEquals(123, pick.requestCode);
        GetContactForInsertActivity contacts = Robolectric.buildActivity(GetContactForInsertActivity.class, pick.intent).setup().get();
        TestHost.idle();
        ListView list = contacts.findViewById(R.id.contacts_list);
        assertEquals(2, list.getCount());
        // Alice comes first although she was added second, so the list is in name order.
        assertTrue(list.getItemAtPosition(0).toString().contains("Alice Smith"));
        list.performItemClick(null, 0, 0);
        assertTrue(contacts.isFinishing());
        // The picker's result is passed back by hand, with the picker's own code and intent.
        shadowOf(insert).receiveResult(pick.intent, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
        // The field takes the contact's number as stored, space included.
        assertEquals("555 1111", ((EditText) insert.findViewById(R.id.mphone_num)).getText().toString());

        ((EditText) insert.findViewById(R.id.messege_text)).setText("To Alice");
        pickDate(insert, 2021, 0, 2, 8, 5);
        insert.OnClickInsertSms(null);
        TestHost.idle();
        // Stored without the space, and as sent (type 2), the spinner's default.
        assertTrue(smsRow("To Alice").startsWith("5551111|2|"));
    }

    @Test
    public void insertWithoutNumberDateOrTextIsRefused() {
        TestHost.makeDefaultSmsApp();
        InsertSmsActivity insert = openInsert();
        fill(insert, "5551234", "No date yet");
        // Refused because no date has been picked yet.
        insert.OnClickInsertSms(null);
        pickDate(insert, 2020, 1, 1, 10, 0);
        fill(insert, "", "No number");
        insert.OnClickInsertSms(null);
        fill(insert, "5551234", "");
        insert.OnClickInsertSms(null);
        TestHost.idle();
        assertEquals(0, TestHost.smsCount());
        // Each refusal leaves no row, and no dialog is shown.
        assertNull(dialog());
    }
}
