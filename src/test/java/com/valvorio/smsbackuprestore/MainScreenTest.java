/*
 * Checks the main screen and a few parts started from it, using a main activity that setUp builds
 * and idles so its startup work is done before each test. The tests cover the title and backup
 * summary, the side menu's open, close, About, Help and Share actions, and the one-time offer to
 * hand the SMS role back to the previous app. They also cover the colour square's drawing, logging
 * of a push message and the hidden ad slot.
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

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.melletix.k9.view.ColorPickerBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private SmsBackupRestoreActivity activity;

    @Before
    public void setUp() {
        TestHost.start();
        activity = Robolectric.buildActivity(SmsBackupRestoreActivity.class).setup().get();
        TestHost.idle();
    }

    @Test
    public void startsWithTitleAndBackupInfo() {
        assertEquals(activity.getString(R.string.app_name),
                ((TextView) activity.findViewById(R.id.titlebartext)).getText().toString());
        String info = ((TextView) activity.findViewById(R.id.backupinfo)).getText().toString();
        // No backups exist in a fresh test, so the summary starts with "Backups: 0". The first
        // launch also clears "first_start".
        assertTrue(info, info.startsWith("Backups: 0"));
        assertFalse(AppUtils.getBooleanPref(activity, "first_start", true));
    }

    @Test
    public void sideMenuOpensAndCloses() {
        activity.findViewById(R.id.menubutton).performClick();
        assertNotNull(activity.findViewById(R.id.menu_about));
        // Tapping the padding beside the menu removes the menu views, so menu_about can no longer
        // be found. Choosing About also closes the menu, then shows a dialog.
        activity.findViewById(R.id.right_padding_menu).performClick();
        assertNull(activity.findViewById(R.id.menu_about));
        activity.findViewById(R.id.menubutton).performClick();
        activity.findViewById(R.id.menu_about).performClick();
        assertNull(activity.findViewById(R.id.menu_about));
        assertTrue(dialog().isShowing());
    }

    @Test
    public void sideMenuOpensHelpAndSharesTheApp() {
        activity.findViewById(R.id.menubutton).performClick();
        activity.findViewById(R.id.menu_help).performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        WebViewShow page = Robolectric.buildActivity(WebViewShow.class, help).setup().get();
        // The help screen's WebView is the first child of the content view, and it loads the
        // bundled help.html asset.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/help.html", shadowOf(web).getLastLoadedUrl());
        activity.findViewById(R.id.menubutton).performClick();
        activity.findViewById(R.id.menu_share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // Share starts a chooser wrapping a text intent whose text ends with "id=" and the app's
        // package name.
        Intent text = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + activity.getPackageName()));
    }

    @Test
    public void offersTheSmsRoleBackOnceWhenDefault() {
        // A stored previous default app plus this app being the default SMS app trigger the offer
        // on the next launch. Accepting it starts the system change request naming that stored
        // package.
        AppUtils.setStringPref(activity, "default_sms_app", "org.example.sms");
        TestHost.makeDefaultSmsApp();
        ActivityController<SmsBackupRestoreActivity> second = Robolectric.buildActivity(SmsBackupRestoreActivity.class).setup();
        activity = second.get();
        AlertDialog offer = dialog();
        assertEquals(activity.getString(R.string.restore_default_sms_app), message());
        press(AlertDialog.BUTTON_POSITIVE);
        Intent change = shadowOf(activity).getNextStartedActivity();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, change.getAction());
        assertEquals("org.example.sms", change.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        // After pause and resume the latest dialog is still the first offer, so no second offer
        // was shown.
        second.pause().resume();
        assertEquals(offer, dialog());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void colourBoxFromALayoutDrawsItsSquare() {
        ColorPickerBox box = new ColorPickerBox(activity, Robolectric.buildAttributeSet().build());
        box.setHue(120);
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        box.draw(new Canvas(bitmap));
        assertEquals(Color.WHITE, bitmap.getPixel(0, 0));
        assertEquals(Color.GREEN, bitmap.getPixel(359, 0));
        assertEquals(Color.BLACK, bitmap.getPixel(0, 359));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(361, 10));
    }

    @Test
    public void pushMessageIsLogged() {
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "sender")
                .putExtra("gcm.notification.body", "body text").putExtra("k", "v");
        // The service gets a messaging intent carrying a notification body. The test passes if any
        // log line under the service's tag contains that body.
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MyFirebaseMsgService")) {
            logged |= item.msg.contains("body text");
        }
        assertTrue(logged);
    }

    @Test
    public void emptyAdSlotIsHiddenWhenNoAdLoads() {
        // No ad loads in the test environment, so the ad slot must be GONE rather than leave empty
        // space.
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }
}
