/*
 * Runs the app under Robolectric as an interactive harness: start() builds fake external storage,
 * a default SMS app, a Dropbox replacement server and a GreenMail IMAP server, opens the launcher
 * screen or -Dactivity, then gives each comma-separated -Dclicks label to step(), settle() and
 * print() in turn. The screens deque holds the app's open activities with the front one at its
 * head, and requestCodes gives each the code it was started with, -1 for the first. settle() keeps
 * calling runServices, openScreens and closeScreens, which start services by hand, push screens
 * the app starts and pop finished ones with their results, until no new thread or work is left.
 * step() and print() both work on the same root, a popup before the front screen's dialog before
 * the activity itself.
 */
package com.valvorio.smsbackuprestore;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Telephony;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import static org.robolectric.Shadows.shadowOf;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import host.DropboxServer;
import host.DropboxUrlHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The start: runs the app under Robolectric, the Android host, as its launcher would, plays the host's
 * part between the app's screens (results, services, alarms, reboot, push, the apps in front, the Gmail
 * and Dropbox servers, the folder-tree picker) and prints the screen after each step of -Dclicks.
 * The steps and options are listed in the README. Run: mvn -q test -Dtest=AppStart [-Dclicks=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Registered on GreenMail and printed at start so they can be typed into the app's mail
     * settings.
     */
    private static final String USER = "you@example.com";
    private static final String PASSWORD = "secret";
    private final Application app = RuntimeEnvironment.getApplication();
    private final File dropboxFolder = new File("target/dropbox");
    /**
     * push and peek both use the head, so the head is the screen in front and iteration runs from
     * front to back.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * A negative code means the screen asked for no result; closeScreens then delivers none.
     */
    private final Map<ActivityController<? extends Activity>, Integer> requestCodes = new HashMap<>();
    /**
     * Keyed by class name, so each service class has one controller, reused for every start
     * command until it is stopped.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private DropboxServer dropbox;
    private GreenMail mail;
    /**
     * Raised before each onStartCommand, so start ids run 1, 2, 3 across all services.
     */
    private int startId;
    /**
     * The toast printed last; settle prints a toast only when the latest one is a different
     * object.
     */
    private Toast toast;

    @Test
    public void start() throws Exception {
        TestHost.start();
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the phone's clock shows today
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.mms");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A fresh folder every run, so the file list at the end shows only this run's files and
        // those put by -Dput.
        File storage = new File(System.getProperty("java.io.tmpdir"), "sdcard");
        FileUtils.deleteQuietly(storage);
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        TestHost.startStorageDocuments();
        FileUtils.deleteQuietly(dropboxFolder);
        dropbox = DropboxServer.start(dropboxFolder, "Your Name", USER);
        DropboxUrlHandler.route(dropbox.port());
        // -Dimap picks the port, 3143 by default, bound to the loopback address only.
        mail = new GreenMail(new ServerSetup(Integer.getInteger("imap", 3143), "127.0.0.1", ServerSetup.PROTOCOL_IMAP));
        mail.start();
        mail.setUser(USER, USER, PASSWORD);
        System.out.println("(IMAP server 127.0.0.1:" + mail.getImap().getPort() + ", user " + USER + ", password " + PASSWORD + ")");
        // Each option is name=value pairs; apps are given as label=package, hence the swapped
        // indexes in the install call.
        for (String[] contact : option("contacts")) TestHost.putContact(contact[0], contact[1]);
        for (String[] installed : option("apps")) TestHost.install(installed[1], installed[0], false);
        for (String[] put : option("put")) {
            FileUtils.writeStringToFile(new File(Environment.getExternalStorageDirectory(), put[0]), put[1], StandardCharsets.UTF_8);
        }
        String name = System.getProperty("activity");
        // Threads already running, such as the servers' own, so settle waits only for threads the
        // launch starts.
        Set<Thread> servers = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        // -Dactivity names a class relative to the app's package; -1 means no result is expected.
        open(name == null ? launcher() : new Intent().setClassName(app, app.getPackageName() + "." + name), -1);
        settle(servers);
        print();
        // Labels are split on commas and trimmed, so a label cannot contain a comma and blank
        // entries are skipped.
        for (String step : System.getProperty("clicks", "").split(",")) {
            String label = step.trim();
            if (label.isEmpty()) continue;
            Set<Thread> threads = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
            System.out.println("\n> " + label);
            String remark = step(label);
            if (!remark.isEmpty()) System.out.println("(" + remark + ")");
            settle(threads);
            print();
        }
        System.out.println("\n(files the app wrote)");
        for (File file : written()) System.out.println("  " + file.getPath() + "  " + Formatter.formatFileSize(app, file.length()));
        screenshot(top().getWindow().getDecorView());
        mail.stop();
        dropbox.stop();
    }

    /** Does one step and says why it did nothing, if it did nothing. */
    private String step(String label) throws Exception {
        Activity activity = top();
        View root = root();
        String[] named = label.split("=", 2);
        String value = named.length > 1 ? named[1] : "";
        // Once the front screen is finishing, only host events (ALARM, BOOT, PUSH=, FRONT=, FILE=)
        // still run.
        if (activity.isFinishing() && !label.matches("ALARM|BOOT|(PUSH|FRONT|FILE)=.*")) return "the app is closed";
        // "@=x" fills the first visible field, "@3=x" the third in tree order, the same numbering
        // print shows as <@n>, and "@name=x" the view with that id name. A number out of range
        // gives "no such field".
        if (label.startsWith("@")) {
            List<EditText> fields = new ArrayList<EditText>();
            fields(root, fields);
            String which = named[0].substring(1);
            int n = which.isEmpty() ? 1 : AppUtils.parseIntOr(which, 0);
            View field = which.matches("\\d*") ? (n >= 1 && n <= fields.size() ? fields.get(n - 1) : null)
                    : root.findViewById(activity.getResources().getIdentifier(which, "id", activity.getPackageName()));
            if (field == null) return "no such field";
            ((TextView) field).setText(value);
        } else if (label.equals("BACK")) {
            // Same order as root(): a popup is closed before a dialog, a dialog before the screen.
            Dialog dialog = dialog();
            PopupWindow popup = popup();
            if (popup != null) popup.dismiss();
            else if (dialog != null) dialog.onBackPressed();
            else activity.onBackPressed();
        } else if (label.equals("MENU") || label.startsWith("MENU=")) {
            // A fresh menu is built through the activity's own create and prepare callbacks. Plain
            // MENU prints the visible titles, and MENU=title selects the first item with that
            // title that the activity handles.
            RoboMenu menu = new RoboMenu(activity);
            activity.onCreateOptionsMenu(menu);
            activity.onPrepareOptionsMenu(menu);
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (label.equals("MENU") && item.isVisible()) System.out.println("[" + item.getTitle() + "]");
                else if (value.contentEquals(item.getTitle()) && activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item)) return "";
            }
            return label.equals("MENU") ? "" : "not in the menu";
        } else if (label.equals("ALARM")) {
            ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            // Copied first because a fired alarm may schedule or cancel alarms; interval/1000
            // prints seconds, e.g. 3600000 ms as 3600 s.
            for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
                ShadowPendingIntent pending = shadowOf(alarm.operation);
                System.out.println("(alarm: " + (pending.isBroadcast() ? "receiver " : "service ")
                        + pending.getSavedIntent().getComponent().getShortClassName() + ", every "
                        + alarm.interval / 1000 + " s, " + extras(pending.getSavedIntent()) + ")");
                alarms.fireAlarm(alarm);
            }
        } else if (label.equals("BOOT")) {
            AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            // Alarms do not survive a reboot on Android, so all are cancelled before
            // BOOT_COMPLETED lets the app's receivers schedule them again.
            for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(shadowOf(alarmManager).getScheduledAlarms())) {
                alarmManager.cancel(alarm.operation);
            }
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        } else if (named[0].equals("PUSH")) {
            // The app's service for the Firebase messaging action is found by resolving the action
            // inside the app's package, started with from=host and the message, run at once, and
            // then the launcher is opened with the same extra.
            Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
            ResolveInfo service = app.getPackageManager().resolveService(push, 0);
            app.startService(push.setClassName(app, service.serviceInfo.name).putExtra("from", "host").putExtra("show_message", value));
            runServices();
            app.startActivity(launcher().putExtra("show_message", value));
        } else if (named[0].equals("FRONT")) {
            // FRONT with no value brings this app itself to the front.
            TestHost.bringToFront(value.isEmpty() ? app.getPackageName() : value);
        } else if (named[0].equals("FILE")) {
            // Prints every written file of that name, in either root and any subfolder.
            for (File file : written()) {
                if (file.getName().equals(value)) System.out.println(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
            }
        } else {
            // The kind's own "~" stays on the text, so "TOGGLE~Alpha" gives kind TOGGLE, text
            // "Alpha" and a partial match; a bare "~Alpha" is partial too, and a bare "Alpha" must
            // match exactly.
            String kind = label.matches("(LONG|PICK|TOGGLE)~.*") ? label.substring(0, label.indexOf('~')) : "";
            String text = label.substring(kind.length());
            boolean part = text.startsWith("~");
            if (part) text = text.substring(1);
            if (kind.equals("PICK")) return pick(root, text) ? "" : "no such item";
            // Enabled views are searched first; searching again with disabled ones allowed tells
            // "disabled" apart from "not on the screen".
            View target = find(root, text, part, true);
            if (target == null) return find(root, text, part, false) == null ? "not on the screen" : "disabled, not tapped";
            // TOGGLE taps the first CompoundButton in the matched view's list row, or in the view
            // itself outside lists, when that button is clickable; otherwise the matched view is
            // tapped.
            if (kind.equals("TOGGLE")) {
                CompoundButton box = compound(row(target));
                if (box != null && box.isClickable()) target = box;
            }
            if (kind.equals("LONG")) longClick(target);
            else tap(target);
        }
        return "";
    }

    /** Lets the phone do what follows a step: a second passes, services run, screens open and close. */
    private void settle(Set<Thread> before) throws Exception {
        // One second of fake main-looper time, so work posted with delays up to that runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        boolean busy = true;
        // At most 600 rounds; a round with busy threads sleeps 100 ms, so waiting on threads stops
        // after about a minute of real time.
        for (int wait = 0; busy && wait < 600; wait++) {
            busy = false;
            // Work the step started on other threads or AsyncTask workers; idle pool workers, loopers and the
            // IMAP server's connections (the host's, which wait for the app) do not count.
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                String stack = Arrays.toString(thread.getValue());
                // A thread counts as busy when it is new since the step or is an AsyncTask worker,
                // and is not a daemon, not WAITING, not an idle pool worker parked in getTask, and
                // not a connection thread of the IMAP server.
                busy |= (!before.contains(thread.getKey()) || thread.getKey().getName().startsWith("AsyncTask"))
                        && !thread.getKey().isDaemon() && thread.getKey().getState() != Thread.State.WAITING
                        && !stack.contains("ThreadPoolExecutor.getTask") && !thread.getKey().getName().startsWith(mail.getImap().getName());
            }
            if (busy) Thread.sleep(100);
            TestHost.idle();
            // The non-short-circuit | runs all three each round, since a service may start a
            // screen and a closing screen may start a service.
            busy |= runServices() | openScreens() | closeScreens();
        }
        if (ShadowToast.getLatestToast() != toast) {
            toast = ShadowToast.getLatestToast();
            System.out.println("(toast: " + ShadowToast.getTextOfLatestToast() + ")");
        }
    }

    /** Runs each start command of a started service, and ends the services that are stopped. */
    private boolean runServices() throws Exception {
        boolean ran = false;
        Intent intent;
        // Each start intent gets onStartCommand on the one controller of its class; a class seen
        // for the first time is created with that intent.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
            }
            // The log count before the start, so only lines the command added are printed.
            int logs = ShadowLog.getLogs().size();
            System.out.println("(service " + intent.getComponent().getShortClassName() + " starts"
                    + (extras(intent).isEmpty() ? "" : ": " + extras(intent)) + ")");
            services.get(name).get().onStartCommand(intent, 0, ++startId);
            TestHost.idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogs().subList(logs, ShadowLog.getLogs().size())) {
                System.out.println("(log " + item.tag + ": " + item.msg + ")");
            }
            ran = true;
        }
        // stopService calls end and destroy the controller; a stop for a service never started
        // here is ignored.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> stopped = services.remove(intent.getComponent().getClassName());
            if (stopped != null) stopped.destroy();
        }
        // Iterates over a copy because stopped services are removed from the map during the loop.
        for (String name : new ArrayList<String>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) services.remove(name).destroy();
        }
        // Only starts count as work for settle; stops do not keep it waiting.
        return ran;
    }

    /** Brings the screens the app started to the front and answers what the host answers. */
    private boolean openScreens() throws Exception {
        boolean opened = false;
        ShadowActivity.IntentForResult next;
        // Polls the front screen; once open() pushes a new screen, later reads come from that new
        // one.
        while ((next = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            Intent intent = next.intent;
            opened = true;
            // The app's own screens open on top; everything else is answered as the host would
            // answer.
            if (open(intent, next.requestCode)) continue;
            System.out.println("(hands over to the host: " + intent + ")");
            if (Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT.equals(intent.getAction())) {
                // The host's role dialog, answered yes.
                ShadowTelephony.ShadowSms.setDefaultSmsPackage(intent.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
            } else if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(intent.getAction())) {
                // The folder-tree picker: the user picks the primary storage and allows.
                shadowOf(top()).callOnActivityResult(next.requestCode, Activity.RESULT_OK, TestHost.primaryStorageTree());
            } else if (intent.getData() != null && "www.dropbox.com".equals(intent.getData().getHost())) {
                // The browser's sign-in page: the user allows, and Dropbox's answer goes back to the screen that asked.
                screens.peek().newIntent(dropbox.answerSignIn(intent));
            }
            TestHost.idle();
        }
        return opened;
    }

    /** Opens the app's screen that the intent names on top; false when it is none of the app's. */
    private boolean open(Intent intent, int requestCode) throws Exception {
        // An intent that resolves to nothing, or to another package, gives false so openScreens
        // handles it as the host.
        ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
        if (resolved == null || !resolved.activityInfo.packageName.equals(app.getPackageName())) return false;
        // The screen below is paused and stopped before the new one is set up, so closeScreens
        // later only needs to restart it.
        if (!screens.isEmpty()) screens.peek().pause().stop();
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(resolved.activityInfo.name).asSubclass(Activity.class), intent).setup();
        // Kept so closeScreens knows whether and under which code to return a result.
        requestCodes.put(screen, requestCode);
        screens.push(screen);
        TestHost.idle();
        return true;
    }

    /**
     * Closes finished screens wherever they stand, but the last; the one below gets the result when it asked
     * for one, and comes to the front when the closed one was there.
     */
    private boolean closeScreens() {
        boolean closed = false;
        // A snapshot from front to back, so index i + 1 is the screen just below the one at i.
        List<ActivityController<? extends Activity>> stack = new ArrayList<>(screens);
        for (int i = 0; i < stack.size(); i++) {
            ActivityController<? extends Activity> done = stack.get(i);
            // The last screen is never removed, so top() always has an activity and print can
            // report the app as closed.
            if (!done.get().isFinishing() || screens.size() < 2) continue;
            boolean front = done == screens.peek();
            if (front) done.pause();
            screens.remove(done);
            int requestCode = requestCodes.remove(done);
            // E.g. a gate started with code 8 that finishes with RESULT_OK calls the screen
            // below's onActivityResult(8, RESULT_OK, data).
            if (requestCode >= 0 && i + 1 < stack.size()) {
                shadowOf(stack.get(i + 1).get()).callOnActivityResult(requestCode, shadowOf(done.get()).getResultCode(),
                        shadowOf(done.get()).getResultIntent());
            }
            // A closed front screen brings the one below back through restart and resume; a screen
            // that was not in front was already stopped by open(), so it is only destroyed.
            if (front) screens.peek().restart().resume();
            (front ? done.stop() : done).destroy();
            TestHost.idle();
            closed = true;
        }
        return closed;
    }

    private Activity top() {
        return screens.peek().get();
    }

    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** The open dialog of the screen in front that was shown last, if any. */
    private Dialog dialog() {
        // Searches from the newest shown dialog, and skips dialogs that are closed or belong to
        // screens behind the front.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && owner(shown.get(i).getContext()) == top()) return shown.get(i);
        }
        return null;
    }

    /** The popup window of the screen in front, if one shows. */
    private PopupWindow popup() {
        // Only the latest popup is checked, and only when it still shows and belongs to the front
        // screen.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        return popup != null && popup.isShowing() && owner(popup.getContentView().getContext()) == top() ? popup : null;
    }

    /**
     * Unwraps ContextWrappers, such as a dialog's themed context, until it reaches an Activity or
     * a context that wraps nothing.
     */
    private static Context owner(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) context = ((ContextWrapper) context).getBaseContext();
        return context;
    }

    /**
     * step() searches only this root, so the views of a screen under an open dialog or popup
     * cannot be reached.
     */
    private View root() {
        PopupWindow popup = popup();
        if (popup != null) return popup.getContentView();
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    private void print() {
        if (top().isFinishing()) {
            System.out.println("== (the app is closed)");
            return;
        }
        Dialog dialog = dialog();
        PopupWindow popup = popup();
        System.out.println("== " + top().getClass().getSimpleName());
        // A new counter per tree, so a dialog's fields number from @1 again, matching step(),
        // which counts within root() alone.
        dump(top().getWindow().getDecorView(), new int[1]);
        if (dialog != null) {
            System.out.println("== dialog");
            dump(dialog.getWindow().getDecorView(), new int[1]);
        }
        if (popup != null) {
            System.out.println("== popup");
            dump(popup.getContentView(), new int[1]);
        }
    }

    /**
     * Invisible views are skipped with their children; checkables get (on) or (off) after their
     * text.
     */
    private static void dump(View view, int[] fields) {
        if (view.getVisibility() != View.VISIBLE) return;
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        if (view instanceof Checkable) text += (text.isEmpty() ? "" : " ") + (((Checkable) view).isChecked() ? "(on)" : "(off)");
        String state = view.isEnabled() ? "" : " (disabled)";
        // Fields print as <@n> plus their id name when they have one; buttons, and clickable
        // textless views with a description, print in brackets with (disabled) when off.
        if (view instanceof EditText) {
            System.out.println("  <@" + ++fields[0] + (view.getId() != View.NO_ID ? " @" + view.getResources().getResourceEntryName(view.getId()) : "")
                    + "> " + text);
        } else if (view instanceof android.widget.Button || (text.isEmpty() && view.isClickable() && view.getContentDescription() != null)) {
            System.out.println("[" + (text.isEmpty() ? view.getContentDescription() : text) + "]" + state);
        } else if (!text.isEmpty()) {
            System.out.println("  " + text);
        }
        // Rows come from the adapter, so every row is printed, not just those laid out on screen.
        if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                // The list sets its rows' checks as it lays them out.
                if (row instanceof Checkable && list.getChoiceMode() != AbsListView.CHOICE_MODE_NONE) ((Checkable) row).setChecked(list.isItemChecked(i));
                dump(row, fields);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dump(((ViewGroup) view).getChildAt(i), fields);
        }
    }

    private static void fields(View view, List<EditText> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) found.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) fields(((ViewGroup) view).getChildAt(i), found);
        }
    }

    /**
     * The first visible view whose text or content description is label (with part: contains it), only
     * enabled ones if asked; a list is scrolled to the row that holds it.
     */
    private static View find(View view, String label, boolean part, boolean enabled) {
        // Depth first; the view itself is checked before its children, so a matching container
        // wins over a matching child.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (shows(view, label, part) && (view.isEnabled() || !enabled)) return view;
        // A row is first tested as a fresh adapter view, then the list scrolls to it and the real
        // child is searched, so the click goes to a view attached to the list.
        if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (find(list.getAdapter().getView(i, null, list), label, part, enabled) == null) continue;
                list.setSelection(i);
                // Measures and lays out the list at 480 by 800 or more, so the row selected before
                // is an actual child; e.g. after setSelection(30), position 30 is child 0.
                list.measure(View.MeasureSpec.makeMeasureSpec(Math.max(480, list.getWidth()), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(Math.max(800, list.getHeight()), View.MeasureSpec.EXACTLY));
                list.layout(list.getLeft(), list.getTop(), list.getLeft() + list.getMeasuredWidth(), list.getTop() + list.getMeasuredHeight());
                View row = list.getChildAt(i - list.getFirstVisiblePosition());
                return row == null ? null : find(row, label, part, enabled);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label, part, enabled);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Both the text and the content description are tried; empty ones never match, and an exact
     * match needs equal characters.
     */
    private static boolean shows(View view, String label, boolean part) {
        for (CharSequence text : new CharSequence[] { view instanceof TextView ? ((TextView) view).getText() : null,
                view.getContentDescription() }) {
            if (text != null && text.length() > 0 && (part ? text.toString().contains(label) : label.contentEquals(text))) return true;
        }
        return false;
    }

    /** Chooses the item that contains part in the spinner that holds it. */
    private static boolean pick(View view, String part) {
        // Depth first, the first visible spinner with an item whose text contains part; its
        // listener is called directly with the position and id.
        if (view instanceof AbsSpinner && view.getVisibility() == View.VISIBLE) {
            AbsSpinner spinner = (AbsSpinner) view;
            for (int i = 0; i < spinner.getCount(); i++) {
                if (!String.valueOf(spinner.getItemAtPosition(i)).contains(part)) continue;
                spinner.setSelection(i);
                spinner.getOnItemSelectedListener().onItemSelected(spinner, spinner.getSelectedView(), i, spinner.getItemIdAtPosition(i));
                return true;
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (pick(((ViewGroup) view).getChildAt(i), part)) return true;
        }
        return false;
    }

    /** The list row that holds view, or view itself outside lists. */
    private static View row(View view) {
        // Climbs parents to the view directly under an AdapterView.
        for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView) return row;
        }
        return view;
    }

    /**
     * Depth first, the first CompoundButton in or under view.
     */
    private static CompoundButton compound(View view) {
        if (view instanceof CompoundButton) return (CompoundButton) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CompoundButton found = compound(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** A row of a list is tapped through its list, any other view by itself. */
    private static void tap(View target) {
        View row = row(target);
        // A row, or a plain view inside it, goes through performItemClick so the list's item
        // listener fires; a separately clickable child, such as a toggle in the row, gets
        // performClick itself.
        if (row.getParent() instanceof AdapterView && !(target.isClickable() && target != row)) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            target.performClick();
        }
    }

    /**
     * Uses the list's long-click listener with position and id when the view is in a row and the
     * list has one; otherwise the view's own long click.
     */
    private static void longClick(View target) {
        View row = row(target);
        if (row.getParent() instanceof AdapterView && ((AdapterView<?>) row.getParent()).getOnItemLongClickListener() != null) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        } else {
            target.performLongClick();
        }
    }

    /**
     * "key=value, key=value" over all extras, or "" when the intent has none.
     */
    private static String extras(Intent intent) {
        StringBuilder text = new StringBuilder();
        Bundle extras = intent.getExtras();
        for (String key : extras == null ? new HashSet<String>() : extras.keySet()) {
            text.append(text.length() > 0 ? ", " : "").append(key).append('=').append(extras.get(key));
        }
        return text.toString();
    }

    /** -Dname="a=b;c=d" as pairs. */
    private static List<String[]> option(String name) {
        // Entries are split on ";" and those without "=" dropped, then split at the first "="
        // only, e.g. -Dput="a.txt=x=1" gives ["a.txt", "x=1"].
        List<String[]> pairs = new ArrayList<String[]>();
        for (String entry : System.getProperty(name, "").split(";")) {
            if (entry.contains("=")) pairs.add(entry.trim().split("=", 2));
        }
        return pairs;
    }

    /** The files on the external storage and in the Dropbox replacement's folder. */
    private List<File> written() {
        // Every file, recursively, under both roots that exist.
        List<File> files = new ArrayList<File>();
        for (File root : new File[] { Environment.getExternalStorageDirectory(), dropboxFolder }) {
            if (root.isDirectory()) files.addAll(FileUtils.listFiles(root, null, true));
        }
        return files;
    }

    /**
     * Any failure is printed instead of thrown, so a missing screenshot does not fail the run.
     */
    private static void screenshot(View root) {
        try {
            // At least 1 by 1, since a view that was never laid out has zero width and height.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/screen.png");
            FileOutputStream out = new FileOutputStream(png);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("\n(screen saved to " + png.getPath() + ")");
        } catch (Throwable e) {
            System.out.println("\n(no screenshot: " + e + ")");
        }
    }
}
