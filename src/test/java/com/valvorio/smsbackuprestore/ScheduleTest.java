/*
 * Robolectric tests that work the scheduled backup and export settings screens as a user would,
 * then check the alarm each schedule arms. A screen is reached from its row on the settings
 * screen, and rows are tapped or list entries picked. The shadow alarm manager then shows the
 * alarm's type, interval and the extras on its pending intent. Firing an alarm and idling runs the
 * matching receiver, after which the tests read the backup database, the export folder and the
 * posted notifications. setUp keeps the application and the alarm manager's shadow in fields that
 * every helper shares. Boot broadcasts check re-arming, and a swapped SMS provider checks a
 * failing backup.
 */
package com.valvorio.smsbackuprestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    /**
     * One day in milliseconds, 86,400,000. Being long keeps products such as 30 * DAY
     * (2,592,000,000) out of int overflow.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private Application app;
    private AlarmManager alarmManager;
    /**
     * Shadow of the same alarm manager, used to list, inspect and fire alarms; cancels made on the
     * real manager shrink its list.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        // Runs before anything else so each test begins from the host state it prepares.
        TestHost.start();
        app = RuntimeEnvironment.getApplication();
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        alarms = shadowOf(alarmManager);
    }

    /** Taps the preference row with this key, as a user would on the screen's list. */
    private static void tap(PreferenceActivity screen, String key) {
        // Adapter items are matched by key, and the list view is clicked at the same position i,
        // so adapter and list positions are taken to line up.
        ListAdapter rows = screen.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Object row = rows.getItem(i);
            if (row instanceof Preference && key.equals(((Preference) row).getKey())) {
                screen.getListView().performItemClick(null, i, rows.getItemId(i));
                // Idling lets any toast, dialog or alarm change caused by the click finish before
                // the caller asserts.
                TestHost.idle();
                return;
            }
        }
        // Reached only when no row carries the key, so a mistyped key fails the test instead of
        // doing nothing.
        fail("no preference " + key);
    }

    /** Opens a list preference and picks the entry with this value in its dialog. */
    private static void choose(PreferenceActivity screen, String key, String value) {
        tap(screen, key);
        // A tapped ListPreference opens its choice dialog, taken here as the most recent alert
        // dialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The dialog row for a value sits at that value's index in the preference's entry values,
        // so this index is the row to click.
        int index = ((ListPreference) screen.findPreference(key)).findIndexOfValue(value);
        dialog.getListView().performItemClick(null, index, index);
        TestHost.idle();
    }

    /** Opens a schedule screen the way the app does: from its row on the settings screen. */
    private static <T extends Activity> T openFromSettings(String key, Class<T> screen) {
        // The tap only records a started intent. It is checked against the expected class, and the
        // screen is then built from that same intent so its extras arrive.
        PrefsActivity settings = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        tap(settings, key);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Returns the one scheduled alarm whose pending intent targets this receiver, or null if none
     * does. A second match fails, so re-arming must replace the alarm and not add another.
     */
    private ScheduledAlarm alarmFor(Class<?> receiver) {
        ScheduledAlarm found = null;
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                assertNull("one alarm per receiver", found);
                found = alarm;
            }
        }
        return found;
    }

    /**
     * The intent saved in the alarm's pending intent; its extras carry the schedule settings to
     * the receiver.
     */
    private static Intent extras(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private SQLiteDatabase backupDb() {
        return new SmsBackupDatabase(app).openDatabase();
    }

    /**
     * Returns the first column of the first row as an int and closes the cursor. It is used with
     * COUNT(*), and also to read a plain column from a single-row table.
     */
    private static int count(SQLiteDatabase db, String sql, String... args) {
        Cursor c = db.rawQuery(sql, args);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void firedBackupAlarmMakesBackupPrunesOldOnesAndNotifies() {
        // Two messages, with types 1 and 2, that the scheduled backup should copy.
        TestHost.putSms("+15550001", "first", 1000L, 1);
        TestHost.putSms("+15550002", "second", 2000L, 2);
        // a backup made a month ago, with one message
        SQLiteDatabase db = backupDb();
        // Seeds backup 1 straight into the backup database: one message row, plus a header row
        // dated 30 days back, so a keep value of 7 prunes it.
        ContentValues old = new ContentValues();
        old.put("backup_num", 1);
        old.put("body", "old");
        db.insert("sms", null, old);
        // Clearing stops the header row from inheriting the message row's columns.
        old.clear();
        old.put("backup_num", 1);
        old.put("date", System.currentTimeMillis() - 30 * DAY);
        old.put("totalsms", 1);
        old.put("backupname", "old");
        db.insert("smsbackupnum", null, old);
        db.close();

        ScheduleBackupPrefs screen = openFromSettings("schedule_backup", ScheduleBackupPrefs.class);
        tap(screen, "enable_schedule");
        // The trailing space is part of the toast text and must match exactly.
        assertEquals("Backup scheduled to repeat every 1 day ", ShadowToast.getTextOfLatestToast());
        choose(screen, "keepoldbackups", "7");
        // a later change of the interval re-arms with the keep value chosen above
        choose(screen, "repeatnumber", "2");

        // Two setting changes still leave exactly one alarm for the receiver.
        ScheduledAlarm alarm = alarmFor(ScheduleBackupReceiver.class);
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // 2 * DAY = 172,800,000 ms: the repeat number 2 in the default day unit shown by the
        // toast.
        assertEquals(2 * DAY, alarm.interval);
        assertEquals("7", extras(alarm).getStringExtra("keepall"));
        assertTrue(extras(alarm).getBooleanExtra("notification", false));

        // Idling after the fire lets the receiver's backup finish before the database is reopened.
        alarms.fireAlarm(alarm);
        TestHost.idle();

        db = backupDb();
        Cursor backups = db.rawQuery("SELECT backup_num, totalsms, conversations, shedulebackup, backupname FROM smsbackupnum", null);
        assertEquals("the month-old backup is pruned, the new one kept", 1, backups.getCount());
        // The new backup takes number 2, after the seeded 1. It counts two messages and two
        // conversations (two addresses), is flagged as scheduled, and is named Scheduled backup 1.
        backups.moveToFirst();
        assertEquals(2, backups.getInt(0));
        assertEquals(2, backups.getInt(1));
        assertEquals(2, backups.getInt(2));
        assertEquals(1, backups.getInt(3));
        assertEquals("Scheduled backup 1", backups.getString(4));
        backups.close();
        // Pruning also removes the old backup's message rows, not just its header.
        assertEquals(0, count(db, "SELECT COUNT(*) FROM sms WHERE backup_num = 1"));
        assertEquals(1, count(db, "SELECT COUNT(*) FROM sms WHERE backup_num = 2 AND body = ? AND address = ?", "first", "+15550001"));
        assertEquals(1, count(db, "SELECT COUNT(*) FROM sms WHERE backup_num = 2 AND body = ? AND type = 2", "second"));
        // Read through count, which takes the first row's first column.
        assertEquals(2, count(db, "SELECT backupshedcount FROM smsbackupinfo"));
        db.close();

        // Exactly one notice, since the alarm carried the notification extra set to true.
        assertEquals(1, notifications().size());
        assertEquals("Scheduled backup completed", text(notifications().get(0)));
    }

    @Test
    public void untickedNotificationBoxBacksUpWithoutNotice() {
        TestHost.putSms("+15550001", "first", 1000L, 1);
        ScheduleBackupPrefs screen = openFromSettings("schedule_backup", ScheduleBackupPrefs.class);
        tap(screen, "enable_schedule");
        // The second tap turns notifications off and re-arms the alarm with that setting.
        tap(screen, "checkbox_backup_notif");

        ScheduledAlarm alarm = alarmFor(ScheduleBackupReceiver.class);
        // The default true means this passes only when the extra is present and false.
        assertEquals(false, extras(alarm).getBooleanExtra("notification", true));
        alarms.fireAlarm(alarm);
        TestHost.idle();

        SQLiteDatabase db = backupDb();
        // The backup is still made; only the notice is skipped.
        assertEquals(1, count(db, "SELECT COUNT(*) FROM smsbackupnum WHERE shedulebackup = 1"));
        db.close();
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void firedExportAlarmWritesTxtFileIntoTheExportFolderSettingsShows() throws Exception {
        TestHost.putContact("Alice", "+15550001");
        TestHost.putSms("+15550001", "Hello from the schedule", 1000L, 1);
        File folder = new File(AppUtils.getDefaultExportDir(app)); // none chosen: the one Settings shows

        ScheduleExportPrefs screen = openFromSettings("schedule_export", ScheduleExportPrefs.class);
        tap(screen, "enable_schedule_export");
        assertEquals("Export scheduled to repeat every 1 day ", ShadowToast.getTextOfLatestToast());

        ScheduledAlarm alarm = alarmFor(ScheduleExportReceiver.class);
        // Defaults: one day, text format, stored to sdcard.
        assertEquals(DAY, alarm.interval);
        assertEquals("txt", extras(alarm).getStringExtra("smsto"));
        assertEquals("sdcard", extras(alarm).getStringExtra("smswhere"));
        alarms.fireAlarm(alarm);
        TestHost.idle();

        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        // The folder holds exactly this one file, and its whole name must fit the pattern.
        assertTrue(files[0].getName(), files[0].getName().matches("SMS_\\d{8}_\\d{6}\\.txt"));
        String content = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        // The content starts with the tab-separated header, and the sender appears by contact
        // name, looked up from the number.
        assertTrue(content, content.startsWith("date\tSentOrReceived\taddress\tmessage\tthread_id\t"));
        assertTrue(content, content.contains("Alice"));
        assertTrue(content, content.contains("Hello from the schedule"));
        assertEquals(1, notifications().size());
        assertEquals("Scheduled export completed", text(notifications().get(0)));
    }

    @Test
    public void bootCompletedReArmsBothSchedules() {
        ScheduleBackupPrefs backup = openFromSettings("schedule_backup", ScheduleBackupPrefs.class);
        tap(backup, "enable_schedule");
        // Switching the unit to hours makes the interval 3600 * 1000 = 3,600,000 ms.
        choose(backup, "repeatamount", "hours");
        ScheduleExportPrefs export = openFromSettings("schedule_export", ScheduleExportPrefs.class);
        tap(export, "enable_schedule_export");
        choose(export, "export_sms_to", "csv");
        // One alarm per schedule.
        assertEquals(2, alarms.getScheduledAlarms().size());

        // a reboot drops every alarm
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarmManager.cancel(alarm.operation);
        }
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // The boot receiver must rebuild both alarms from the saved settings alone.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestHost.idle();

        ScheduledAlarm again = alarmFor(ScheduleBackupReceiver.class);
        assertEquals(3600 * 1000L, again.interval);
        // Keep All is the keep value when none was chosen, and notifications default to on.
        assertEquals("Keep All", extras(again).getStringExtra("keepall"));
        assertTrue(extras(again).getBooleanExtra("notification", false));
        again = alarmFor(ScheduleExportReceiver.class);
        assertEquals(DAY, again.interval);
        assertEquals("csv", extras(again).getStringExtra("smsto"));
        assertEquals("sdcard", extras(again).getStringExtra("smswhere"));
    }

    @Test
    public void turningSchedulesOffCancelsTheirAlarms() {
        ScheduleBackupPrefs backup = openFromSettings("schedule_backup", ScheduleBackupPrefs.class);
        tap(backup, "enable_schedule");
        ScheduleExportPrefs export = openFromSettings("schedule_export", ScheduleExportPrefs.class);
        tap(export, "enable_schedule_export");
        assertEquals(2, alarms.getScheduledAlarms().size());

        // A second tap on the same row turns the backup schedule off.
        tap(backup, "enable_schedule");
        assertEquals("Scheduled backup disabled", ShadowToast.getTextOfLatestToast());
        assertNull(alarmFor(ScheduleBackupReceiver.class));
        // Cancelling one schedule leaves the other's alarm in place.
        assertNotNull(alarmFor(ScheduleExportReceiver.class));
        tap(export, "enable_schedule_export");
        assertEquals("Scheduled export disabled", ShadowToast.getTextOfLatestToast());
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // nothing is re-armed after a reboot once both are off
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestHost.idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void aScheduledBackupThatFailsKeepsNothingAndSaysSo() {
        // Swaps in the SMS provider from BackupRestoreTest for the rest of this test.
        Robolectric.setupContentProvider(BackupRestoreTest.ComputedColumnsSmsProvider.class, "sms");
        TestHost.putSms("+15550001", "first", 1000L, 1);
        ScheduleBackupPrefs screen = openFromSettings("schedule_backup", ScheduleBackupPrefs.class);
        tap(screen, "enable_schedule");
        // the provider's computed columns stay out of the copy
        alarms.fireAlarm(alarmFor(ScheduleBackupReceiver.class));
        TestHost.idle();
        SQLiteDatabase db = backupDb();
        // The first backup succeeds and counts one message.
        assertEquals(1, count(db, "SELECT COUNT(*) FROM smsbackupnum WHERE totalsms = 1"));
        db.close();

        // the newest message's subject holds bytes that the copy cannot read as text
        ContentValues photo = TestHost.sms("+15550002", "photo", 3000L, 1);
        photo.put("subject", new byte[] { 1, 2 });
        app.getContentResolver().insert(SmsConstants.SMS_URI, photo);
        alarms.fireAlarm(alarmFor(ScheduleBackupReceiver.class));
        TestHost.idle();
        db = backupDb();
        // After the failed second run there is still one backup with one message, so the failed
        // attempt left no rows of its own.
        assertEquals(1, count(db, "SELECT COUNT(*) FROM smsbackupnum"));
        assertEquals(1, count(db, "SELECT COUNT(*) FROM sms"));
        db.close();
        // The notice is the failed text filled in with the backup label.
        assertEquals(app.getString(R.string.failed, app.getString(R.string.backBtn)), text(notifications().get(0)));
    }
}
