/*
 * Drives the app-lock screens under Robolectric: LockAppList for first-run setup, the app list and
 * the lock switch, LockActivity as the password gate with its forgot-password path, and
 * LockAppService, which watches the app in front. All state sits in three shared-preference files:
 * "lockcreditionals" holds the password, question and answer, "lockappscreditionals" holds one
 * "locked" entry per package, and "applock" holds the "eord" switch. Tests seed these through
 * setCredentials and file(), click, then read them back. TestHost fakes installed apps, the app in
 * front and the latest dialog, and TestHost.idle runs the queued main-thread work so each click's
 * effects can be asserted.
 */
package com.valvorio.smsbackuprestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.valvorio.smsbackuprestore.TestHost.dialog;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
	/**
	 * Package names installed as fake apps; in lockAppFromListAndTurnLockOn BETA is installed with
	 * true as the third argument, and its row then shows the system_app label.
	 */
	private static final String ALPHA = "com.example.alpha", BETA = "com.example.beta";
	private Application app;

	@Before
	public void setUp() {
		TestHost.start();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void firstStartSetsPasswordAndQuestionThenPopupChangesPassword() {
		ActivityController<LockAppList> first = Robolectric.buildActivity(LockAppList.class).setup();
		AlertDialog d = dialog();
		ok(d, "1234", "4321");
		assertEquals(app.getString(R.string.password_not_match), ShadowToast.getTextOfLatestToast());
		// The "" default shows lockpass was never written, rather than written empty, after the
		// mismatch.
		assertEquals("", lockPrefs().getString("lockpass", ""));
		ok(dialog(), "1234", "1234");
		ok(dialog(), "Pet?", "rex");
		assertEquals("1234", lockPrefs().getString("lockpass", null));
		assertEquals("Pet?", lockPrefs().getString("secQuiestion", null));
		assertEquals("rex", lockPrefs().getString("secAnswer", null));
		assertTrue(first.get().isFinishing());
		Intent restart = shadowOf(app).getNextStartedActivity();
		assertTrue(restart.getBooleanExtra("firstSt", false));

		// The restarted screen shows the list; its settings popup changes the password alone.
		LockAppList list = Robolectric.buildActivity(LockAppList.class, restart).setup().get();
		TestHost.idle();
		// lock_settings_btn opens a popup whose content view has three children; the first leads
		// to a password dialog.
		list.findViewById(R.id.lock_settings_btn).performClick();
		ViewGroup menu = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
		assertEquals(3, menu.getChildCount());
		menu.getChildAt(0).performClick();
		AlertDialog pass = dialog();
		ok(pass, "5678", "5678");
		assertEquals("5678", lockPrefs().getString("lockpass", null));
		// The latest dialog is still the password one, so a change from the popup asks no new
		// question, keeps the list open and restarts nothing, unlike the first-run flow.
		assertSame(pass, dialog());
		assertFalse(list.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void laterStartsAskForThePasswordFirst() {
		setCredentials();
		TestHost.install(ALPHA, "Alpha", false);
		ActivityController<LockAppList> c = Robolectric.buildActivity(LockAppList.class).setup();
		ShadowActivity.IntentForResult gate = shadowOf(c.get()).getNextStartedActivityForResult();
		assertEquals(LockActivity.class.getName(), gate.intent.getComponent().getClassName());
		assertEquals(8, gate.requestCode);
		assertNull(((ListView) c.get().findViewById(R.id.app_lock_list)).getAdapter());
		// Pausing before the result and resuming after follows the order the host uses when the
		// gate returns, and the resume is what fills the list.
		c.pause();
		shadowOf(c.get()).receiveResult(gate.intent, Activity.RESULT_OK, null);
		c.resume();
		TestHost.idle();
		assertEquals(1, ((ListView) c.get().findViewById(R.id.app_lock_list)).getAdapter().getCount());

		ActivityController<LockAppList> other = Robolectric.buildActivity(LockAppList.class).setup();
		gate = shadowOf(other.get()).getNextStartedActivityForResult();
		shadowOf(other.get()).receiveResult(gate.intent, 100, null);
		assertTrue(other.get().isFinishing());
	}

	@Test
	public void lockAppFromListAndTurnLockOn() {
		setCredentials();
		TestHost.install(ALPHA, "Alpha", false);
		TestHost.install(BETA, "Beta", true);
		LockAppList a = startList();
		ListView list = a.findViewById(R.id.app_lock_list);
		assertEquals(2, list.getAdapter().getCount()); // this app itself is left out
		View beta = row(list, "Beta");
		assertEquals(app.getString(R.string.system_app), ((TextView) beta.findViewById(R.id.app_lock_type)).getText().toString());

		// Tapping a row's toggle writes "locked" under the package name and toasts the locked
		// string with the app's label.
		row(list, "Alpha").findViewById(R.id.toggleBtn).performClick();
		assertEquals("locked", file("lockappscreditionals").getString(ALPHA, null));
		assertEquals(app.getString(R.string.locked, "Alpha"), ShadowToast.getTextOfLatestToast());

		// Switching the lock on with one locked app stores eord=enabled and starts LockAppService
		// with the locked packages in "pNames".
		a.findViewById(R.id.titlelockappbtn).performClick();
		TestHost.idle();
		assertEquals("enabled", file("applock").getString("eord", null));
		Intent svc = shadowOf(app).getNextStartedService();
		assertEquals(LockAppService.class.getName(), svc.getComponent().getClassName());
		assertEquals(ALPHA, svc.getStringExtra("pNames"));
		// Two alarms are expected: one repeating every 3600000 ms (an hour) and one whose intent
		// carries command "e" with the same pNames.
		List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(alarmManager()).getScheduledAlarms();
		assertEquals(2, alarms.size());
		// Flags gathered across the whole list, so the test does not depend on the order the
		// alarms were scheduled in.
		boolean hourly = false, resume = false;
		for (ShadowAlarmManager.ScheduledAlarm al : alarms) {
			Intent i = shadowOf(al.operation).getSavedIntent();
			hourly |= al.getIntervalMs() == 3600000L;
			resume |= "e".equals(i.getStringExtra("command")) && ALPHA.equals(i.getStringExtra("pNames"));
		}
		assertTrue(hourly && resume);
	}

	@Test
	public void lockCannotBeTurnedOnWithoutLockedApps() {
		setCredentials();
		TestHost.install(ALPHA, "Alpha", false);
		LockAppList a = startList();
		ToggleButton lock = a.findViewById(R.id.titlelockappbtn);
		lock.performClick();
		assertFalse(lock.isChecked());
		assertEquals("Lock one or more apps, then turn the lock on", ShadowToast.getTextOfLatestToast());
		assertEquals("", file("applock").getString("eord", ""));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void lockedAppInFrontOpensPasswordScreenOnce() {
		// The service is built and given a start command directly, with screen_state false and two
		// watched packages joined by a comma.
		Robolectric.buildService(LockAppService.class,
				new Intent().putExtra("screen_state", false).putExtra("pNames", ALPHA + "," + BETA)).create().startCommand(0, 1);
		TestHost.bringToFront("com.example.open");
		TestHost.idle();
		// An app that is not in pNames in front starts nothing.
		assertNull(shadowOf(app).getNextStartedActivity());
		TestHost.bringToFront(BETA);
		// 600 ms of main-looper time lets the service's delayed work see BETA in front and open
		// LockActivity with pName set to that package.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Intent lock = shadowOf(app).getNextStartedActivity();
		assertEquals(LockActivity.class.getName(), lock.getComponent().getClassName());
		assertEquals(BETA, lock.getStringExtra("pName"));
		// The password screen (this app) in front, then the unlocked app again: no second prompt.
		TestHost.bringToFront(app.getPackageName());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		TestHost.bringToFront(BETA);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void passwordScreenRefusesWrongAndLetsRightThrough() {
		setCredentials();
		file("applock").edit().putString("eord", "enabled").commit();
		file("lockappscreditionals").edit().putString(ALPHA, "locked").putString(BETA, "locked").commit();
		LockActivity a = startLock();
		EditText pw = a.findViewById(R.id.lockpassword);
		pw.setText("0000");
		a.findViewById(R.id.lock_ok_btn).performClick();
		assertEquals(app.getString(R.string.incorrect_password), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		pw.setText("1234");
		a.findViewById(R.id.lock_ok_btn).performClick();
		TestHost.idle();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The service is told to resume with every locked app.
		ShadowAlarmManager.ScheduledAlarm al = shadowOf(alarmManager()).getNextScheduledAlarm();
		Intent i = shadowOf(al.operation).getSavedIntent();
		assertEquals("e", i.getStringExtra("command"));
		// The names come back in no fixed order from the prefs file, so they are sorted before
		// being compared with [ALPHA, BETA].
		List<String> names = new ArrayList<String>(List.of(i.getStringExtra("pNames").split(",")));
		Collections.sort(names);
		assertEquals(List.of(ALPHA, BETA), names);
	}

	@Test
	public void cancelOnPasswordScreenGoesHome() {
		setCredentials();
		LockActivity a = startLock();
		a.findViewById(R.id.lock_cancel_btn).performClick();
		assertTrue(a.isFinishing());
		assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void forgottenPasswordThroughSecurityAnswer() {
		setCredentials();
		LockActivity a = startLock();
		a.findViewById(R.id.lock_forgot).performClick();
		AlertDialog d = dialog();
		// The forgot dialog's second child shows the stored question, "Pet?".
		assertEquals("Pet?", ((TextView) ((LinearLayout) shadowOf(d).getView()).getChildAt(1)).getText().toString());
		ok(d, "cat");
		assertEquals(app.getString(R.string.incorrect_answer), ShadowToast.getTextOfLatestToast());
		// A wrong answer only toasts; the right one leads to a new-password dialog filled twice,
		// after which the password is replaced.
		ok(dialog(), "rex");
		ok(dialog(), "9999", "9999");
		assertEquals("9999", lockPrefs().getString("lockpass", null));
	}

	@Test
	public void unlockAppThenTurnLockOff() {
		setCredentials();
		TestHost.install(ALPHA, "Alpha", false);
		TestHost.install(BETA, "Beta", false);
		file("lockappscreditionals").edit().putString(ALPHA, "locked").putString(BETA, "locked").commit();
		file("applock").edit().putString("eord", "enabled").commit();
		LockAppList a = startList();
		ToggleButton lock = a.findViewById(R.id.titlelockappbtn);
		assertTrue(lock.isChecked());
		// locked_app_tglbtn is pressed before the Alpha row is looked up in the list.
		a.findViewById(R.id.locked_app_tglbtn).performClick();
		ListView list = a.findViewById(R.id.app_lock_list);
		row(list, "Alpha").findViewById(R.id.toggleBtn).performClick();
		TestHost.idle();
		// Unlocking removes the package's entry outright rather than storing another value, while
		// eord stays "enabled".
		assertFalse(file("lockappscreditionals").contains(ALPHA));
		assertEquals("enabled", file("applock").getString("eord", null));
		// Switching the lock off removes "eord", stops LockAppService and cancels every scheduled
		// alarm.
		lock.performClick();
		TestHost.idle();
		assertFalse(file("applock").contains("eord"));
		assertEquals(LockAppService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(shadowOf(alarmManager()).getScheduledAlarms().isEmpty());
	}

	/**
	 * The password, question and answer the other tests type: "1234", "Pet?", "rex".
	 */
	private void setCredentials() {
		lockPrefs().edit().putString("lockpass", "1234").putString("secQuiestion", "Pet?").putString("secAnswer", "rex").commit();
	}

	/**
	 * firstSt true is the extra the first-run restart carries; with it the list loads after idle
	 * without the password gate that laterStartsAskForThePasswordFirst meets when starting without
	 * it.
	 */
	private LockAppList startList() {
		LockAppList a = Robolectric.buildActivity(LockAppList.class,
				new Intent(app, LockAppList.class).putExtra("firstSt", true)).setup().get();
		TestHost.idle();
		return a;
	}

	private LockActivity startLock() {
		return Robolectric.buildActivity(LockActivity.class,
				new Intent(app, LockActivity.class).putExtra("pName", ALPHA)).setup().get();
	}

	/**
	 * Builds a fresh view for each position from the adapter and matches on app_lock_name; a label
	 * with no row fails the test.
	 */
	private static View row(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (name.equals(((TextView) v.findViewById(R.id.app_lock_name)).getText().toString()))
				return v;
		}
		throw new AssertionError("no row " + name);
	}

	private AlarmManager alarmManager() {
		return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}

	private SharedPreferences file(String name) {
		return app.getSharedPreferences(name, 0);
	}

	private SharedPreferences lockPrefs() {
		return file("lockcreditionals");
	}

	/** Types the texts into the dialog's fields in order and presses OK. */
	private static void ok(AlertDialog d, String... texts) {
		// Only direct children of the dialog's view are searched, so TextViews such as the
		// question label are skipped, and texts must have at least as many entries as there are
		// fields.
		ViewGroup form = (ViewGroup) shadowOf(d).getView();
		int t = 0;
		for (int i = 0; i < form.getChildCount(); i++) {
			if (form.getChildAt(i) instanceof EditText)
				((EditText) form.getChildAt(i)).setText(texts[t++]);
		}
		// Idling after the click lets the toast or the next dialog appear before the caller checks
		// it.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.idle();
	}
}
