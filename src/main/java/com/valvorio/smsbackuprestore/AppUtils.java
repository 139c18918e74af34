/*
 * Wraps the default preferences and named preference files, list files in the private "store"
 * folder, storage roots, folder-tree grants, dialogs, toasts and share intents. The storage
 * helpers build on each other: getStorageDirs lists the volume roots, and ensureDirectory and
 * isTempWritable probe plain file access. When plain access fails, findDocumentFile uses a
 * persisted tree grant, which showLollipopInfo or requestExportDirAccess asks for. Preference
 * writes use commit, so they finish on the calling thread. Each database helper opens its own
 * SmsBackupDatabase and closes it in finally.
 */
package com.valvorio.smsbackuprestore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.support.v4.provider.DocumentFile;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.google.android.gms.ads.AdRequest;

import org.apache.commons.io.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Preferences, files, dialogs and small helpers shared by the screens. The static side needs only a
 * Context; the instance side keeps the Context it was made with, which must be an Activity for the
 * dialog and view methods.
 */
@SuppressLint("NewApi")
public class AppUtils {
    private final Context context;

    public AppUtils(Context context) {
        this.context = context;
    }

    private static SharedPreferences prefs(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public static boolean getBooleanPref(Context ctx, String key, boolean def) {
        return prefs(ctx).getBoolean(key, def);
    }

    public static void setBooleanPref(Context ctx, String key, boolean value) {
        // commit writes synchronously and returns whether it succeeded; that result is dropped
        // here and in the other setters.
        prefs(ctx).edit().putBoolean(key, value).commit();
    }

    public static String getStringPref(Context ctx, String key, String def) {
        return prefs(ctx).getString(key, def);
    }

    public static void setStringPref(Context ctx, String key, String value) {
        prefs(ctx).edit().putString(key, value).commit();
    }

    public String getPrefString(String key, String def) {
        return getStringPref(context, key, def);
    }

    /**
     * Activity flags live in the default preference file with every other setting, so a flag key
     * must not clash with a setting key.
     */
    public static boolean getActivityFlag(Activity activity, String key) {
        return getBooleanPref(activity, key, false);
    }

    public static void setActivityFlag(Activity activity, String key, boolean value) {
        setBooleanPref(activity, key, value);
    }

    public static void removePrefs(Context ctx, String[] keys) {
        // All removals go through one editor and are applied in a single commit; keys that are
        // absent are simply ignored.
        SharedPreferences.Editor editor = prefs(ctx).edit();
        for (String key : keys) editor.remove(key);
        editor.commit();
    }

    public void removePreferences(String[] keys) {
        removePrefs(context, keys);
    }

    public long getLongPreference(String key) {
        // The number is kept as a string; a missing key gives 1, and a non-numeric value throws
        // NumberFormatException to the caller.
        return Long.parseLong(getStringPref(context, key, "1"));
    }

    /** Milliseconds of the unit ("minutes", "hours" or "days") stored under key; 1 for another unit. */
    public long getIntervalMillis(String key) {
        // A missing key counts as days, 86,400,000 ms. contentEquals needs an exact,
        // case-sensitive match, so "Hours" falls through to 1.
        String unit = getStringPref(context, key, "days");
        if (unit.contentEquals("minutes")) return DateUtils.MINUTE_IN_MILLIS;
        if (unit.contentEquals("hours")) return DateUtils.HOUR_IN_MILLIS;
        if (unit.contentEquals("days")) return DateUtils.DAY_IN_MILLIS;
        return 1;
    }

    public boolean isScheduleEnabled() {
        return getBooleanPref(context, "enable_schedule", false);
    }

    public boolean isGmailConnected() {
        return getBooleanPref(context, "connected_to_gmail", false);
    }

    public String getListDateFormat() {
        return getStringPref(context, "list_date_preference", "MMM dd, yyyy kk:mm");
    }

    /**
     * Named files are separate from the default preferences. Here a missing key reads as the empty
     * string, while getNamedStringPref lets the caller pick the default, null included.
     */
    public static String getNamedPref(Context ctx, String file, String key) {
        return ctx.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, "");
    }

    public static String getNamedStringPref(Context ctx, String file, String key, String def) {
        return ctx.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, def);
    }

    public static void setNamedPref(Context ctx, String file, String key, String value) {
        ctx.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /**
     * Removes the keys from the named file in one commit, like the overload that works on the
     * default file.
     */
    public static void removePrefs(Context ctx, String file, String[] keys) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        for (String key : keys) editor.remove(key);
        editor.commit();
    }

    public static String getCredential(Context ctx, String key, String def) {
        // Credentials are read from their own "credentials" preference file, not from the default
        // settings.
        return getNamedStringPref(ctx, "credentials", key, def);
    }

    public static void saveList(ArrayList<String> list, Context ctx, String name) {
        try {
            FileWriter writer = new FileWriter(new File(ctx.getDir("store", Context.MODE_PRIVATE), name));
            // Each item becomes one line, so newlines inside an item become spaces; otherwise
            // loadList would split it into several items. The file is overwritten whole, and an
            // IOException is not reported.
            for (String item : list) writer.write(item.replace("\n", " ") + "\n");
            writer.close();
        } catch (IOException e) {
        }
    }

    public static ArrayList<String> loadList(Context ctx, String name) {
        File file = new File(ctx.getDir("store", Context.MODE_PRIVATE), name);
        // Returns null, not an empty list, when the file is missing or cannot be read. A file
        // saved with no items gives an empty list.
        if (!file.exists()) return null;
        ArrayList<String> list = new ArrayList<String>();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) list.add(line);
            reader.close();
        } catch (IOException e) {
            return null;
        }
        return list;
    }

    /** The export folder; while none is set, the default one (the folder picker starts there). */
    public static String getExportDir(Context ctx) {
        return getStringPref(ctx, "exportdir", getDefaultExportDir(ctx));
    }

    public String getExportDir() {
        // Unlike the static overload, an unset folder reads here as the empty string, which
        // requestExportDirAccess treats as nothing to ask for.
        return getStringPref(context, "exportdir", "");
    }

    public static String getDefaultExportDir(Context ctx) {
        // Index 0 of getStorageDirs is always present (the primary root), so this gives a path
        // such as /storage/emulated/0/SmsExportDir.
        return getStorageDirs(ctx).get(0) + "/SmsExportDir";
    }

    /** A folder that other apps can read, where private files are copied before they are shared. */
    public static String getBackupDir(Context ctx) {
        File dir = ctx.getExternalCacheDir();
        // getExternalCacheDir returns null when shared storage is unavailable, and callers then
        // get null. The share subfolder is not created here.
        return dir == null ? null : dir.getAbsolutePath() + "/share";
    }

    /** Copies the file (making the target folder); a failed copy goes unreported, as the callers expect. */
    public static void copyFile(File src, File dst) {
        try {
            FileUtils.copyFile(src, dst);
        } catch (Exception e) {
        }
    }

    public static void deleteRecursive(File file, Context ctx) {
        // Children are removed first because File.delete fails on a non-empty folder. listFiles
        // returns null on an I/O error, hence the null check.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) for (File child : children) deleteRecursive(child, ctx);
        }
        // If a plain delete fails and the file is still there, removal is tried through
        // MediaStoreHelper instead.
        if (!file.delete() && file.exists()) new MediaStoreHelper(ctx.getContentResolver()).deleteFromMediaStore(file);
    }

    public static boolean ensureDirectory(Context ctx, String path) {
        File dir = new File(path);
        // True if the folder already exists or mkdirs made it and every missing parent. A path
        // naming an existing file gives false.
        return dir.isDirectory() || dir.mkdirs();
    }

    /** Storage roots: [0] the primary storage, then removable cards. */
    public static ArrayList<String> getStorageDirs(Context ctx) {
        ArrayList<String> dirs = new ArrayList<String>();
        dirs.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        // Other volumes are found through the app's external files folders. Index 0 is on primary
        // storage and is skipped, and null entries are volumes not available now.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] appDirs = ctx.getExternalFilesDirs(null);
            for (int i = 1; i < appDirs.length; i++) {
                if (appDirs[i] == null) continue;
                String path = appDirs[i].getAbsolutePath();
                int appDirStart = path.indexOf("/Android/");
                // The path is cut before "/Android/", so /storage/1234-ABCD/Android/data/pkg/files
                // becomes /storage/1234-ABCD. A path without that part is kept whole.
                dirs.add(appDirStart > 0 ? path.substring(0, appDirStart) : path);
            }
        }
        return dirs;
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isWritable(Context ctx, String filePath) {
        // Probes by creating the file and writing one byte, so an existing file at filePath is
        // overwritten. The result is true only if the probe could also be deleted.
        try {
            File probe = new File(filePath);
            FileOutputStream out = new FileOutputStream(probe);
            out.write(0);
            out.close();
            return probe.delete();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isTempWritable(Context ctx, String dirPath) {
        // The millisecond timestamp in the probe name keeps it from matching a real file in
        // dirPath.
        return isWritable(ctx, dirPath + "/tmpFile" + System.currentTimeMillis());
    }

    /**
     * The DocumentFile for a folder inside a tree granted with request 42, created on the way if
     * missing; null when no grant covers it.
     */
    public static DocumentFile findDocumentFile(String dirPath, Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return null;
        ArrayList<String> roots = getStorageDirs(ctx);
        // Only persisted write grants are checked. The grant's volume (empty for primary) must end
        // a storage root that dirPath starts with, as with root /storage/1234-ABCD and a tree id
        // starting with 1234-ABCD:.
        for (UriPermission permission : ctx.getContentResolver().getPersistedUriPermissions()) {
            if (!permission.isWritePermission()) continue;
            String volume = treeVolumePath(permission.getUri());
            for (String root : roots) {
                if (!dirPath.startsWith(root) || !root.endsWith(volume)) continue;
                DocumentFile doc = DocumentFile.fromTreeUri(ctx, permission.getUri());
                // Walks the path below the volume root one segment at a time, from the granted
                // tree's top folder, finding or creating each folder. The result matches dirPath
                // only when the grant covers the whole volume. Empty segments from leading or
                // doubled slashes are skipped.
                for (String part : dirPath.substring(root.length()).split("/")) {
                    if (doc == null) break;
                    if (part.length() == 0) continue;
                    DocumentFile next = doc.findFile(part);
                    doc = next != null ? next : doc.createDirectory(part);
                }
                // If a createDirectory call failed, doc is null and the next root or grant is
                // tried.
                if (doc != null) return doc;
            }
        }
        return null;
    }

    private static String treeVolumePath(Uri treeUri) {
        // Tree document ids have the form volume:relative/path, so "1234-ABCD:Backups" gives
        // "1234-ABCD". "primary" maps to the empty string, which every root ends with. An id
        // without a colon also gives "", because indexOf returns -1 and max clamps it to 0.
        String id = Uri.decode(treeUri.getLastPathSegment());
        String volume = id.substring(0, Math.max(0, id.indexOf(':')));
        return volume.contentEquals("primary") ? "" : volume;
    }

    public static DbxClientV2 getDropboxSession(Context ctx) {
        // The token comes from the "dropboxcred" file. If none was saved, null is passed as the
        // access token.
        return new DbxClientV2(new DbxRequestConfig("Sms-Backup-Restore"),
                getNamedStringPref(ctx, "dropboxcred", "dropbox_token", null));
    }

    /** Deletes the files in the app's cache folder, on a worker thread. */
    public static void clearCacheInBackground(final Context ctx) {
        // Runs on a new thread with no callback or result. deleteRecursive also tries to delete
        // the cache folder itself after its contents.
        new Thread(new Runnable() {
            public void run() {
                deleteRecursive(ctx.getCacheDir(), ctx);
            }
        }).start();
    }

    public static String[] appendToArray(String[] array, String item) {
        // copyOf pads the new last slot with null, which is then filled: [a, b] plus c gives [a,
        // b, c].
        String[] result = Arrays.copyOf(array, array.length + 1);
        result[array.length] = item;
        return result;
    }

    public static String[] removeFromArray(String[] array, String item) {
        List<String> list = new ArrayList<String>(Arrays.asList(array));
        // Only the first equal element is removed. An absent item gives back an equal copy.
        list.remove(item);
        return list.toArray(new String[0]);
    }

    public static ArrayList<String> removeDuplicates(ArrayList<String> list) {
        // LinkedHashSet keeps the first occurrence of each value in its original order: [a, b, a]
        // gives [a, b].
        return new ArrayList<String>(new LinkedHashSet<String>(list));
    }

    /** The same key for an HTML row and for the text it renders to. */
    public static String stripHtml(String html) {
        // Removes every whitespace character and no-break space, so "<b>Hi</b> there" and "Hi
        // there" both give "Hithere".
        return Html.fromHtml(html).toString().replaceAll("[\\s\\u00a0]", "");
    }

    public static int parseIntOr(String value, int def) {
        try {
            // A null value throws on trim and is caught like a bad number, so null, "" and "12a"
            // all give def, while " 12 " gives 12.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static float parseFloatOr(String value, float def) {
        try {
            return Float.parseFloat(value.trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static String getPackageIdFromUrl(String url) {
        Uri uri = Uri.parse(url);
        // getQueryParameter throws on opaque URIs such as mailto:x, hence the check. A link ending
        // in ?id=com.example.app gives com.example.app; a url without an id comes back unchanged.
        String id = uri.isHierarchical() ? uri.getQueryParameter("id") : null;
        return id != null ? id : url;
    }

    public static void showDialogWithButtons(final Activity activity, String message, String title, int icon,
            int positiveRes, int negativeRes, final boolean finishOnOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(message).setTitle(title);
        // icon acts as a flag: only the value 1 adds the launcher icon. A negativeRes of 0 means
        // no negative button.
        if (icon == 1) builder.setIcon(R.drawable.ic_launcher);
        builder.setPositiveButton(positiveRes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (finishOnOk) activity.finish();
            }
        });
        if (negativeRes != 0) builder.setNegativeButton(negativeRes, null);
        builder.show();
    }

    public void showSimpleDialog(String message, String title, int icon) {
        // An OK-only dialog that never finishes the activity.
        showDialogWithButtons((Activity) context, message, title, icon, R.string.ok, 0, false);
    }

    public void showDialogThenSetPref(String message, String title, int icon, String key, String value) {
        // The preference is written before the dialog shows, so it is saved even if the user never
        // presses OK.
        setStringPref(context, key, value);
        showSimpleDialog(message, title, icon);
    }

    public static void showHtmlMessageDialog(Activity activity, String message) {
        new AlertDialog.Builder(activity).setMessage(Html.fromHtml(message))
                .setPositiveButton(R.string.ok, null).show();
    }

    public static void showMessageFromBundle(Activity activity, Bundle bundle) {
        // The text must be stored under "show_message" and is rendered as HTML.
        showHtmlMessageDialog(activity, bundle.getString("show_message"));
    }

    public void showAboutDialog() {
        showAboutInfo((Activity) context);
    }

    public static void showAboutInfo(Activity activity) {
        // If the version name cannot be read, the about text gets an empty version.
        String version = "";
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        showDialogWithButtons(activity, activity.getString(R.string.about_text, version),
                activity.getString(R.string.app_name), 1, R.string.ok, 0, false);
    }

    public static void showRatingDialog(final Activity activity, String question, String title, int icon) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(question).setTitle(title);
        if (icon == 1) builder.setIcon(R.drawable.ic_launcher);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Yes opens the store page for this package. No opens a feedback email (type 0)
                // instead.
                openPlayPage(activity);
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                sendFeedbackEmail(activity, 0);
            }
        });
        builder.show();
    }

    private static void openPlayPage(Activity activity) {
        // With no app to handle market: links, the exception is swallowed and nothing happens.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (Exception e) {
        }
    }

    /** Every tenth start asks for a rating, until the user has answered once. */
    public void promptRateApp(Activity activity) {
        SharedPreferences p = prefs(activity);
        // launch_count only counts while rate_done is false. rate_done is set before the dialog
        // shows, so the dialog appears once, on the 10th counted start, whatever the user then
        // does.
        if (p.getBoolean("rate_done", false)) return;
        int launches = p.getInt("launch_count", 0) + 1;
        p.edit().putInt("launch_count", launches).commit();
        if (launches % 10 != 0) return;
        p.edit().putBoolean("rate_done", true).commit();
        showRatingDialog(activity, activity.getString(R.string.feedback_question),
                activity.getString(R.string.feedback), 1);
    }

    public static void sendFeedbackEmail(Activity activity, int type) {
        // ACTION_SENDTO with a bare mailto: URI is handled by email apps, and no recipient is set.
        // Type 1 picks the bug-report subject; any other type picks the feedback subject.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(type == 1 ? R.string.report_bug
                : R.string.feedback) + ": " + activity.getString(R.string.app_name));
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
        }
    }

    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_app)));
    }

    public static void shareFile(Activity activity, File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(file.getName().endsWith(".html") ? "text/html" : "text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.send_by_email)));
    }

    /** Explains the SD card access, then asks for a writable folder tree (request 42). */
    public static void showLollipopInfo(final Activity activity) {
        new AlertDialog.Builder(activity).setMessage(R.string.sd_card_lollipop_info)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The picked tree arrives in the activity's result with code 42.
                        // findDocumentFile sees it only after it is persisted.
                        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 42);
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    public static void showWritePermissions(Activity activity) {
        StringBuilder folders = new StringBuilder();
        for (UriPermission permission : activity.getContentResolver().getPersistedUriPermissions()) {
            // Each grant is shown by its decoded tree id, such as 1234-ABCD:Backups, on its own
            // line after the heading text.
            if (permission.isWritePermission()) folders.append("\n").append(Uri.decode(permission.getUri().getLastPathSegment()));
        }
        showDialogWithButtons(activity, activity.getString(R.string.write_access_granted) + folders,
                activity.getString(R.string.app_name), 1, R.string.ok, 0, false);
    }

    /** Asks to make this app the default SMS app, which `label` (restore or insert) needs. */
    public static void showRestoreDefaultDialog(final Activity activity, String label) {
        // Below KitKat there is no default SMS app role, so nothing is shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;
        new AlertDialog.Builder(activity).setTitle(label).setMessage(R.string.set_default_sms_app)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Asks the system to make this package the default SMS app; the system
                        // shows its own confirmation.
                        changeDefaultSmsApp(activity, activity.getPackageName());
                    }
                }).show();
    }

    /** Offers to give the default SMS role back to pkg. */
    public static void showSmsDefaultDialog(final Activity activity, final String pkg) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;
        new AlertDialog.Builder(activity).setMessage(R.string.restore_default_sms_app)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        changeDefaultSmsApp(activity, pkg);
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    private static void changeDefaultSmsApp(Activity activity, String pkg) {
        // ACTION_CHANGE_DEFAULT exists from KitKat on, and both callers return earlier on older
        // versions.
        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, pkg);
        activity.startActivity(intent);
    }

    public static void showToastCompat(final Context ctx, final String text, final int gravity, final int yOffset,
            final int duration) {
        // A toast needs a thread with a Looper. From an Activity it is posted to the UI thread;
        // any other context builds it on the calling thread, which must then have a Looper.
        if (ctx instanceof Activity) {
            ((Activity) ctx).runOnUiThread(new Runnable() {
                public void run() {
                    makeToast(ctx, text, gravity, yOffset, duration);
                }
            });
        } else {
            makeToast(ctx, text, gravity, yOffset, duration);
        }
    }

    private static void makeToast(Context ctx, String text, int gravity, int yOffset, int duration) {
        Toast toast = Toast.makeText(ctx, text, duration);
        // The x offset is always 0; only gravity and the y offset vary.
        toast.setGravity(gravity, 0, yOffset);
        toast.show();
    }

    public void showToast(String text, int gravity, int yOffset) {
        showToastCompat(context, text, gravity, yOffset, Toast.LENGTH_SHORT);
    }

    public void showToastWithDuration(String text, int gravity, int yOffset, int duration) {
        showToastCompat(context, text, gravity, yOffset, duration);
    }

    public static void setFont(TextView view, Context ctx) {
        // The asset font is loaded on first use and then reused from the static field for every
        // later view.
        if (SmsConstants.typeface == null) {
            SmsConstants.typeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/Exo2_Regular.ttf");
        }
        view.setTypeface(SmsConstants.typeface);
    }

    /**
     * Asks for a writable folder tree (request 42) when the export folder is on a removable card
     * that this app cannot write to and no grant covers it yet.
     */
    public void requestExportDirAccess(int requestCode) {
        String dir = getExportDir();
        // Each condition skips the request: no tree picker before Lollipop, no folder set, a
        // missing folder, a folder on primary storage, a folder writable with plain files, or a
        // grant that already covers it. Because || stops early, isTempWritable runs before
        // findDocumentFile, which may create folders through the grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || dir.length() == 0 || !new File(dir).isDirectory()
                || dir.startsWith(getStorageDirs(context).get(0)) || isTempWritable(context, dir)
                || findDocumentFile(dir, context) != null) return;
        ((Activity) context).startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), requestCode);
    }

    /** Shows the last backup time and the number of backups on the main screen. */
    public void updateBackupInfoView() {
        TextView info = (TextView) ((Activity) context).findViewById(R.id.backupinfo);
        // Screens without the backupinfo view are left alone. A database failure leaves the count
        // at 0 and is not reported.
        if (info == null) return;
        int count = 0;
        SmsBackupDatabase db = new SmsBackupDatabase(context);
        try {
            db.openDatabase();
            Cursor c = db.getBackupList();
            count = c.getCount();
            c.close();
        } catch (Exception e) {
        } finally {
            db.closeDatabase();
        }
        // backup_infos holds the last backup time as epoch milliseconds in a string; when it is
        // unset, "-" is shown.
        String last = getStringPref(context, "backup_infos", null);
        info.setText(context.getString(R.string.backup_info, count, last == null ? "-"
                : DateFormat.format(getListDateFormat(), Long.parseLong(last)).toString()));
    }

    /** Adds to the backup table every SMS provider column that it lacks. */
    public void syncSmsColumns(boolean afterFailure) {
        SmsBackupDatabase db = new SmsBackupDatabase(context);
        Cursor c = null;
        try {
            // The whole SMS provider is queried only to read its column names.
            c = context.getContentResolver().query(SmsConstants.SMS_URI, null, null, null, null);
            if (c == null) return;
            db.openDatabase();
            List<String> known = Arrays.asList(db.getSmsColumnNames());
            for (String column : c.getColumnNames()) {
                // Only names that are plain identifiers are added, so "thread_id" passes but
                // "sub-id" and "1x" are skipped. Failures are dropped, and the cursor and database
                // are closed in finally either way.
                if (!known.contains(column) && column.matches("[A-Za-z_][A-Za-z0-9_]*")) db.addSmsColumn(column);
            }
        } catch (Exception e) {
        } finally {
            if (c != null) c.close();
            db.closeDatabase();
        }
    }

    /** True when the backup database holds at least one backup. */
    public boolean checkDatabase() {
        SmsBackupDatabase db = new SmsBackupDatabase(context);
        try {
            db.openDatabase();
            return db.hasBackups();
        } catch (Exception e) {
            // A database that cannot be opened counts as having no backups.
            return false;
        } finally {
            db.closeDatabase();
        }
    }

    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service and no active network both give false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void vibrate(int ms, Context ctx) {
        Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        // The int is widened to milliseconds. Vibrating needs the VIBRATE permission.
        if (vibrator != null) vibrator.vibrate(ms);
    }

    public static boolean isPackageInstalled(String pkg, Activity activity) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is missing or not
            // visible to this app, which gives false.
            activity.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void showPromoDialog(final Activity activity, Drawable icon, String title, final String link,
            String gift, AdManager adManager, String description, String rating, String packageName) {
        // A null rating adds nothing; otherwise it goes on its own line under the description. If
        // no app can open the link on OK, nothing happens.
        new AlertDialog.Builder(activity).setIcon(icon).setTitle(title)
                .setMessage(description + (rating == null ? "" : "\n" + rating))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                        } catch (Exception e) {
                        }
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    public static AdRequest buildAdRequest() {
        // A default ad request with no targeting set.
        return new AdRequest.Builder().build();
    }
}
