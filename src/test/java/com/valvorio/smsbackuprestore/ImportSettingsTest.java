/*
 * Checks importing from the export folder on external storage and the settings that steer it.
 * setUp creates a fresh "SmsExportDir" under the app's external files dir and stores it as
 * "exportdir", so exporters write there and the import lists read from there. Tests usually follow
 * one order: seed messages with putMessages, export with an exporter given sdcardParams, empty the
 * SMS provider, tap the file in an import list, then compare messages() with the snapshot taken
 * before. Other tests check refused files, duplicate skipping and the settings screen's folder,
 * date-format and navigation entries.
 */
package com.valvorio.smsbackuprestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.valvorio.smsbackuprestore.TestHost.dialog;
import static com.valvorio.smsbackuprestore.TestHost.message;
import static com.valvorio.smsbackuprestore.TestHost.openImport;
import static com.valvorio.smsbackuprestore.TestHost.press;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImportSettingsTest {
    /**
     * A fixed send time in epoch milliseconds. putMessages spaces its messages 61000 ms apart, so
     * they sort in a known order.
     */
    private static final long DATE = 1700000000000L;
    private Application app;
    private File dir;

    @Before
    public void setUp() {
        TestHost.start();
        app = RuntimeEnvironment.getApplication();
        dir = new File(app.getExternalFilesDir(null), "SmsExportDir");
        dir.mkdirs();
        AppUtils.setStringPref(app, "exportdir", dir.getPath());
    }

    /**
     * Renders every SMS as "address|body|date|type", sorted by date. Two snapshots then compare as
     * equal lists whatever order the import inserted the rows in.
     */
    private static List<String> messages() {
        List<String> rows = new ArrayList<>();
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(SmsConstants.SMS_URI, null, null, null, "date");
        while (c.moveToNext()) {
            rows.add(c.getString(c.getColumnIndex("address")) + "|" + c.getString(c.getColumnIndex("body"))
                    + "|" + c.getLong(c.getColumnIndex("date")) + "|" + c.getInt(c.getColumnIndex("type")));
        }
        c.close();
        return rows;
    }

    private void putMessages() {
        // The contact's name contains a comma and its number is written with spaces, unlike the
        // stored address. The bodies hold quotes, a comma, a tab and a double space.
        TestHost.putContact("Doe, Ann", "+1 555 123 4567");
        TestHost.putSms("+15551234567", "He said \"hi\", then left", DATE, 1);
        TestHost.putSms("+15551234567", "Sure, see you", DATE + 61000, 2);
        TestHost.putSms("+4470000000", "Tabs\tand  spaces", DATE + 122000, 1);
    }

    private static String[] sdcardParams(String name, String folder) {
        // Only the first entry, the file name (index 1) and the folder (index 9) are filled in.
        // All the other parameters of the exporters' string array are left empty.
        return new String[] { "1", name, "", "", "", "", "", "", "", folder };
    }

    @Test
    public void importsDbExportAndRefusesOtherFiles() throws Exception {
        SmsBackupDatabase db = new SmsBackupDatabase(app);
        db.openDatabase();
        ContentValues sms = TestHost.sms("+15551234567", "kept", DATE, 1);
        sms.put("backup_num", 1);
        db.insertSms(sms);
        ContentValues backup = new ContentValues();
        backup.put("backup_num", 1);
        backup.put("date", DATE);
        backup.put("totalsms", 1);
        backup.put("conversations", 1);
        backup.put("backupname", "Before reset");
        db.insertSmsBackupNum(backup);
        db.closeDatabase();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The database export writes "SMS_Backup.db" into the export folder. With notes.db written
        // next, the folder holds exactly two files, as asserted below.
        new DatabaseBackup(host).exportDatabase("SMS_Backup.db");
        db.openDatabase();
        db.deleteBackup("1");
        db.closeDatabase();
        assertEquals(0, TestHost.backupCount());
        File notDb = new File(dir, "notes.db");
        Files.write(notDb.toPath(), "not a database".getBytes());

        FolderFileList list = openImport("import_db_sdcard");
        // A file named .db that is not a database is refused with "import failed". It is also left
        // as it was, byte for byte, with no extra files added to the folder.
        TestHost.tapRow(list, "notes.db");
        assertEquals(app.getString(R.string.import_failed), message());
        assertEquals("not a database", new String(Files.readAllBytes(notDb.toPath())));
        assertEquals(2, dir.list().length);

        // A real database export asks for confirmation first, and after OK the deleted backup is
        // back.
        TestHost.tapRow(list, "SMS_Backup.db");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(message().startsWith(app.getString(R.string.import_completed)));
        assertEquals(1, TestHost.backupCount());
        db.openDatabase();
        Cursor c = db.getSmsByBackup(new String[] { "1", "3" });
        assertEquals("kept", c.getString(c.getColumnIndex("body")));
        c.close();
        db.closeDatabase();
    }

    @Test
    public void restoresTxtExportAndSkipsDuplicates() {
        putMessages();
        List<String> before = messages();
        new SmsExporter2(app).startExport(sdcardParams("SMS_1.txt", dir.getPath()), true);
        TestHost.idle();
        app.getContentResolver().delete(SmsConstants.SMS_URI, null, null);

        FolderFileList list = openImport("import_txt_sdcard");
        TestHost.tapRow(list, "SMS_1.txt");
        // The restore must reproduce every address, body, date and type exactly as they were
        // before the export.
        assertEquals(before, messages());
        assertTrue(message().startsWith(app.getString(R.string.successful, 3)));

        // Importing the same file again adds nothing. The result names all 3 messages as skipped
        // duplicates.
        TestHost.tapRow(list, "SMS_1.txt");
        assertEquals(3, TestHost.smsCount());
        assertTrue(message().contains(app.getString(R.string.skipped_due_duplicates, 3)));
    }

    @Test
    public void restoresCsvExport() {
        putMessages();
        List<String> before = messages();
        new SmsExporter(app).startExport(sdcardParams("SMS_1.csv", dir.getPath()), true);
        TestHost.idle();
        app.getContentResolver().delete(SmsConstants.SMS_URI, null, null);

        TestHost.tapRow(openImport("import_csv_sdcard"), "SMS_1.csv");
        assertEquals(before, messages());
    }

    @Test
    public void refusesTxtInAnotherFormat() throws Exception {
        putMessages();
        // The CSV exporter writes this file even though its name ends in .txt. It is listed by the
        // TXT import, which must refuse it just as it refuses the free-form notes file.
        new SmsExporter(app).startExport(sdcardParams("csv_as.txt", dir.getPath()), true);
        TestHost.idle();
        try (FileWriter w = new FileWriter(new File(dir, "notes.txt"))) {
            w.write("Shopping list\tmilk\n2 eggs");
        }
        FolderFileList list = openImport("import_txt_sdcard");
        for (String name : new String[] { "notes.txt", "csv_as.txt" }) {
            TestHost.tapRow(list, name);
            assertEquals(app.getString(R.string.import_failed), message());
        }
        // Neither refused file added messages, so the provider still holds only the 3 seeded ones.
        assertEquals(3, TestHost.smsCount());
    }

    /** Extra columns holding a space (TXT) or a comma (CSV) no longer line up: the fixed fields still restore. */
    @Test
    public void restoresRowsWhoseExtraColumnsDoNotLineUp() {
        ContentValues v = new ContentValues();
        v.put("address", "+15551234567");
        v.put("body", "with subject");
        v.put("date", DATE);
        v.put("type", 2);
        // The subject contains both a space and a comma, so it breaks the column layout of both
        // the TXT and the CSV export.
        v.put("subject", "Re: one, two");
        app.getContentResolver().insert(SmsConstants.SMS_URI, v);
        new SmsExporter2(app).startExport(sdcardParams("s.txt", dir.getPath()), true);
        new SmsExporter(app).startExport(sdcardParams("s.csv", dir.getPath()), true);
        TestHost.idle();
        String expected = "+15551234567|with subject|" + DATE + "|2";
        // Each kind starts from an empty provider and must restore exactly the one row with its
        // fixed fields. The kind is the assertion message, so a failure shows which format broke.
        for (String kind : new String[] { "txt", "csv" }) {
            app.getContentResolver().delete(SmsConstants.SMS_URI, null, null);
            TestHost.tapRow(openImport("import_" + kind + "_sdcard"), "s." + kind);
            assertEquals(kind, List.of(expected), messages());
        }
    }

    @Test
    public void settingsScreenChangesAreUsed() throws Exception {
        // Storage is reported as mounted so getStorageDirs can return the first storage directory
        // that the default export folder is built on.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A new user has no export folder yet: the default one is shown, and an import list opens on it.
        AppUtils.setStringPref(app, "exportdir", null);
        PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        assertEquals(AppUtils.getStorageDirs(app).get(0) + "/SmsExportDir", prefs.findPreference("exportdir").getSummary());
        // The default folder does not exist yet, so the TXT import list opens with no rows.
        assertEquals(0, ((ListView) openImport("import_txt_sdcard").findViewById(R.id.folder_file_lock_list)).getCount());

        // Export folder: Browse from the typed folder, open "Other" in the picker, use it, then OK.
        File other = new File(app.getExternalFilesDir(null), "Other");
        other.mkdirs();
        Files.write(new File(other, "b.db").toPath(), new byte[] { 1 });
        prefs.findPreference("exportdir").performClick(prefs.getPreferenceScreen());
        AlertDialog dialog = dialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(other.getParent());
        // The neutral "Browse" button starts the folder picker for result code 4, beginning from
        // the folder typed in the dialog. That folder is the parent of "Other", so "Other" appears
        // as a row.
        press(DialogInterface.BUTTON_NEUTRAL);
        ShadowActivity.IntentForResult browse = shadowOf(prefs).getNextStartedActivityForResult();
        assertEquals(4, browse.requestCode);
        FolderFileList picker = Robolectric.buildActivity(FolderFileList.class, browse.intent).setup().get();
        TestHost.idle();
        TestHost.tapRow(picker, "Other");
        find(picker.findViewById(R.id.usethisfolder), Button.class).performClick();
        // The picker's result is handed to the settings screen by hand, and the reopened dialog
        // must show the picked path. Only OK then stores it and updates the summary.
        prefs.onActivityResult(4, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        dialog = dialog();
        assertEquals(other.getPath(), find(dialog.getWindow().getDecorView(), EditText.class).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(other.getPath(), AppUtils.getStringPref(app, "exportdir", ""));
        assertEquals(other.getPath(), prefs.findPreference("exportdir").getSummary());
        // The import list now reads the new folder, where "b.db" was written.
        TestHost.tapRow(openImport("import_db_sdcard"), "b.db");

        // Date format: picked in the list, then a CSV export writes dates with it.
        ListPreference format = (ListPreference) prefs.findPreference("list_date_preference");
        format.performClick(prefs.getPreferenceScreen());
        AlertDialog choices = dialog();
        // Item 3 of the date list is the "yyyy-MM-dd kk:mm:ss" format, as the next assertion
        // checks.
        shadowOf(choices).clickOnItem(3);
        TestHost.idle();
        choices.dismiss(); // ListPreference posts its dismiss to the decor view, which Robolectric leaves queued
        TestHost.idle();
        assertEquals("yyyy-MM-dd kk:mm:ss", AppUtils.getStringPref(app, "list_date_preference", null));
        TestHost.putSms("+15551234567", "x", DATE, 1);
        new SmsExporter(app).startExport(sdcardParams("d.csv", other.getPath()), true);
        TestHost.idle();
        String csv = new String(Files.readAllBytes(new File(other, "d.csv").toPath()));
        // The second line of the CSV is the first message's line, and it must begin with DATE
        // formatted in the chosen pattern, followed by a comma.
        assertTrue(csv, csv.split("\n")[1].startsWith(
                android.text.format.DateFormat.format("yyyy-MM-dd kk:mm:ss", DATE) + ","));

        // The schedule screens open from here.
        Preference schedule = prefs.findPreference("schedule_export");
        schedule.performClick(prefs.getPreferenceScreen());
        assertEquals(ScheduleExportPrefs.class.getName(),
                shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());

        prefs.findPreference("disclaimer").performClick(prefs.getPreferenceScreen());
        assertEquals(app.getString(R.string.disclaimermessage), message());
    }

    /**
     * Depth-first search that returns v itself or its first descendant of the given type, or null
     * if there is none. It reaches the dialog's EditText and the picker's Button without knowing
     * their ids.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
