package com.valvorio.smsbackuprestore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.widget.ListView;
import android.widget.TextView;

import com.valvorio.smsbackuprestore.export.ExportActivity;
import com.valvorio.smsbackuprestore.export.ExportService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephony;

import host.ContactsProvider;
import host.SmsProvider;
import host.StorageDocumentsProvider;

import java.util.List;

/** The host's parts for the tests and the start: providers, messages, contacts, the SMS role, the looper. */
public final class TestHost {
    private TestHost() {
    }

    /** Registers the SMS and contacts stand-ins and runs AsyncTasks inline on the calling thread. */
    public static void start() {
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Registers the host's external storage documents provider, which serves the folder trees. */
    public static void startStorageDocuments() {
        ProviderInfo documents = new ProviderInfo();
        documents.authority = StorageDocumentsProvider.AUTHORITY;
        documents.exported = true;
        documents.grantUriPermissions = true;
        documents.readPermission = documents.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(StorageDocumentsProvider.class).create(documents);
    }

    /** The folder-tree picker's answer when the user picks the primary storage and allows. */
    public static Intent primaryStorageTree() {
        return new Intent().setData(DocumentsContract.buildTreeDocumentUri(StorageDocumentsProvider.AUTHORITY, "primary:"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    }

    public static Uri putSms(String address, String body, long date, int type) {
        return RuntimeEnvironment.getApplication().getContentResolver().insert(SmsConstants.SMS_URI, sms(address, body, date, type));
    }

    /** A message's columns, as the SMS provider holds them. */
    public static ContentValues sms(String address, String body, long date, int type) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        values.put("type", type);
        return values;
    }

    public static void putContact(String name, String number) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
    }

    public static int smsCount() {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(SmsConstants.SMS_URI, null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    public static void makeDefaultSmsApp() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** Taps the row of the import list or folder picker that shows `name`, as the user does. */
    public static void tapRow(FolderFileList screen, String name) {
        ListView list = screen.findViewById(R.id.folder_file_lock_list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(R.id.file_folder_name);
            if (row.getText().toString().equals(name)) {
                list.performItemClick(list.getChildAt(i), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /** Installs an app with a launcher entry in the host's package manager. */
    public static void install(String pkg, String label, boolean system) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        pi.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(cn);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(cn, f);
    }

    /** Puts that app's screen in front, as the host's task list reports it. */
    public static void bringToFront(String pkg) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(pkg, pkg + ".Main");
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(List.of(task));
    }

    /** Runs everything posted to the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog shown last. */
    public static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a button of the dialog shown last. */
    public static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** The message of the dialog shown last. */
    public static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    /** Opens the import list or folder picker for this choice, as the menus do. */
    public static FolderFileList openImport(String choice) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FolderFileList.class).putExtra("choice", choice);
        FolderFileList list = Robolectric.buildActivity(FolderFileList.class, intent).setup().get();
        idle();
        return list;
    }

    public static int backupCount() {
        SmsBackupDatabase db = new SmsBackupDatabase(RuntimeEnvironment.getApplication());
        db.openDatabase();
        Cursor c = db.getBackupList();
        int n = c.getCount();
        c.close();
        db.closeDatabase();
        return n;
    }

    /** Opens the export screen from this intent, runs the ExportService it starts to its end and stops it. */
    public static Activity runExport(Intent screen) throws InterruptedException {
        Activity activity = Robolectric.buildActivity(ExportActivity.class, screen).setup().get();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<ExportService> service = Robolectric.buildService(ExportService.class, started)
                .create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 30000;
        while (!shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        idle();
        service.destroy();
        idle();
        return activity;
    }
}
