package com.valvorio.smsbackuprestore;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import host.DropboxServer;
import host.DropboxUrlHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The start: runs the app under Robolectric, the Android host, as its launcher would, and prints what the
 * screen shows. -Dclicks="Backup,OK" taps the views with those texts one after another (on the open dialog
 * first, then on the screen; BACK presses the back key; @name=text types text into the view with id name)
 * and prints the screen after each step. A screen of
 * the app that a tap starts opens on top, and a finished one gives way to the one below.
 * Run: mvn -q test -Dtest=AppStart [-Dclicks=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        TestHost.start();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.mms");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DropboxUrlHandler.route(DropboxServer.start(new File("target/dropbox"), "Your Name", "you@example.com").port());
        Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
        screens.push(Robolectric.buildActivity(SmsBackupRestoreActivity.class).setup());
        Activity activity = screens.peek().get();
        TestHost.idle();
        print(activity);
        String clicks = System.getProperty("clicks", "");
        Toast toast = null;
        for (String step : clicks.split(",")) {
            String label = step.trim();
            if (label.isEmpty()) continue;
            Dialog dialog = ShadowDialog.getLatestDialog();
            View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                    : activity.getWindow().getDecorView();
            View target = find(root, label);
            boolean back = label.equals("BACK");
            System.out.println("\n> tap \"" + label + "\"" + (target == null && !back && !label.startsWith("@") ? ": not on the screen" : ""));
            if (label.startsWith("@")) {
                String[] idText = label.substring(1).split("=", 2);
                TextView field = (TextView) root.findViewById(activity.getResources().getIdentifier(idText[0], "id", activity.getPackageName()));
                field.setText(idText.length > 1 ? idText[1] : "");
            } else if (back && dialog != null && dialog.isShowing()) dialog.onBackPressed();
            else if (back) activity.onBackPressed();
            else if (target != null) tap(target);
            TestHost.idle();
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() == null || !next.getComponent().getClassName().startsWith("com.valvorio")) {
                    System.out.println("(hands over to the host: " + next + ")");
                    if (Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT.equals(next.getAction())) {
                        // The host's role dialog, answered yes.
                        ShadowTelephony.ShadowSms.setDefaultSmsPackage(next.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
                    }
                    continue;
                }
                screens.peek().pause().stop();
                screens.push(Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup());
                TestHost.idle();
            }
            while (screens.size() > 1 && screens.peek().get().isFinishing()) {
                screens.pop().pause().stop().destroy();
                screens.peek().restart().resume();
                TestHost.idle();
            }
            activity = screens.peek().get();
            if (ShadowToast.getLatestToast() != toast) {
                toast = ShadowToast.getLatestToast();
                System.out.println("(toast: " + ShadowToast.getTextOfLatestToast() + ")");
            }
            print(activity);
        }
        try {
            View root = activity.getWindow().getDecorView();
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

    private static void print(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("== " + activity.getClass().getSimpleName());
        dump(activity.getWindow().getDecorView());
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            dump(dialog.getWindow().getDecorView());
        }
    }

    private static void dump(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof android.widget.EditText && view.getId() != View.NO_ID) {
            System.out.println("  <@" + view.getResources().getResourceEntryName(view.getId()) + "> " + ((TextView) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((view instanceof android.widget.Button ? "[" : "  ") + ((TextView) view).getText()
                    + (view instanceof android.widget.Button ? "]" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dump(((ViewGroup) view).getChildAt(i));
        }
    }

    /** A row of a list is tapped through its list, any other view by itself. */
    private static void tap(View target) {
        for (View row = target; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        target.performClick();
    }

    private static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
