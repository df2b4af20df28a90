/*
 * Drives MainActivity under Robolectric against a local GatewayStub. Each test starts from a reset
 * app and a running GatewayStub, builds the activity and waits for its first discovery to finish.
 * It then works the gateway list, the connect-by-IP page, the UDP listener's lifecycle, the
 * password dialog or the about dialog. The helpers read results from views and from the shadow's
 * queue of started activities, where getNextStartedActivity consumes an Intent so each later check
 * sees only newer starts. tearDown takes the activity to destroy before stopping the gateway and
 * resetting again, so no listener or saved state reaches the next test.
 */
package net.jaldanix.musedct2;

import static net.jaldanix.musedct2.AppTestSupport.dialogMessage;
import static net.jaldanix.musedct2.AppTestSupport.waitFor;
import static net.jaldanix.musedct2.AppTestSupport.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import net.jaldanix.stub.GatewayStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.List;

/** Finding gateways, connecting by IP, logging in to a listed gateway, and the about dialog. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The gateway the activity discovers; each test's tearDown stops it.
	 */
	private GatewayStub gateway;
	private ActivityController<MainActivity> main;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApp();
		gateway = AppTestSupport.startGateway();
		// setup() runs create, start and resume, which begins the first search.
		main = Robolectric.buildActivity(MainActivity.class).setup();
		// Discovery runs off the main thread, so the list is read only after the search has ended.
		waitForSearch();
	}

	@After
	public void tearDown() {
		// Pause and stop end the UDP listener, as
		// listenerEndsWhileItsPortIsTakenAndListensAgainOnResume relies on, so no thread outlives
		// the test.
		main.pause().stop().destroy();
		gateway.stop();
		AppTestSupport.resetApp();
	}

	private void waitForSearch() {
		// The refresh button is disabled while a search runs, so its being enabled again is taken
		// as the end of the search.
		waitFor("the discovery", () -> main.get().findViewById(R.id.butRefresh).isEnabled());
	}

	private ListView list() {
		return (ListView) main.get().findViewById(R.id.MuseList);
	}

	private List<String> row(int position) {
		// Builds a fresh row view from the adapter and collects its visible text, so a gateway row
		// reads as its name followed by its address.
		return AppTestSupport.screenText(list().getAdapter().getView(position, null, list()));
	}

	private Intent tapRow() {
		// Clicks position 0. The result is null when the tap opened a dialog instead of an
		// activity, as with an unsaved password or the "No gateway found" row.
		list().performItemClick(null, 0, 0);
		return shadowOf(main.get()).getNextStartedActivity();
	}

	private Intent typePassword(String password, boolean remember) {
		// Works on the latest alert dialog, which must be the password prompt from a tapRow that
		// returned null.
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.txtUserPwd)).setText(password);
		((CheckBox) dialog.findViewById(R.id.savepassword)).setChecked(remember);
		// With remember checked, the next tap on the same gateway starts the login without asking.
		AppTestSupport.clickDialog(DialogInterface.BUTTON_POSITIVE);
		return shadowOf(main.get()).getNextStartedActivity();
	}

	@Test
	public void discoveryListsTheGatewayThenNoServerOnRefresh() {
		assertEquals(1, list().getAdapter().getCount());
		assertEquals(Arrays.asList("MIOSB-Test", "127.0.0.1"), row(0));

		// With the gateway stopped nothing answers the refresh, so the list falls back to a single
		// placeholder row that opens nothing.
		gateway.stop();
		main.get().findViewById(R.id.butRefresh).performClick();
		waitForSearch();
		assertEquals(1, list().getAdapter().getCount());
		assertEquals(Arrays.asList("No gateway found"), row(0));
		assertEquals(null, tapRow());
	}

	private void swipeToIpPage() {
		// The page's own touch listener is called directly with a down at x 300 and an up at x
		// 100, a leftward swipe that must bring the IP page into view.
		View page = main.get().findViewById(R.id.scrl1);
		long now = SystemClock.uptimeMillis();
		View.OnTouchListener swipe = shadowOf(page).getOnTouchListener();
		swipe.onTouch(page, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 100, 0));
		swipe.onTouch(page, MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 100, 0));
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.scrl2).getVisibility());
	}

	private Intent connectByIp(String ip, String password) {
		((EditText) main.get().findViewById(R.id.txtIP)).setText(ip);
		((EditText) main.get().findViewById(R.id.txtUserPwd)).setText(password);
		main.get().findViewById(R.id.btnOK).performClick();
		// The login Intent is started from a background thread, so peek, which does not consume,
		// is polled before the Intent is taken.
		waitFor("adminActivity", () -> shadowOf(main.get()).peekNextStartedActivity() != null);
		return shadowOf(main.get()).getNextStartedActivity();
	}

	@Test
	public void connectByIpOpensAdministrationWithTheGatewaysRecord() {
		swipeToIpPage();
		// System.out is captured only while connecting and restored in finally even if the connect
		// fails, so later output still reaches the console.
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		Intent login;
		try {
			login = connectByIp("127.0.0.1", "pin-4711");
		} finally {
			System.setOut(console);
		}
		assertEquals(adminActivity.class.getName(), login.getComponent().getClassName());
		// UDPSTR carries the gateway's discovery record exactly as the GatewayStub gives it.
		assertEquals(gateway.record(), login.getStringExtra(MainActivity.UDPSTR));
		assertEquals("pin-4711", login.getStringExtra(MainActivity.ADMPWD));
		// the password stays out of the device log
		assertFalse(printed.toString().contains("pin-4711"));
		// ShadowLog holds what went through android.util.Log, so both stdout and the device log
		// are checked.
		assertTrue(ShadowLog.getLogs().stream().noneMatch(entry -> entry.msg.contains("pin-4711")));
	}

	@Test
	public void connectByIpWhereNothingAnswersFailsEvenAfterASuccess() {
		swipeToIpPage();
		// The first connect succeeds and consumes its Intent, so the null check below concerns
		// only the second attempt.
		connectByIp("127.0.0.1", "admin");
		((EditText) main.get().findViewById(R.id.txtIP)).setText("127.0.0.9");
		main.get().findViewById(R.id.btnOK).performClick();
		waitForDialog("Login failed");
		assertEquals(null, shadowOf(main.get()).getNextStartedActivity());
	}

	@Test
	public void listenerEndsWhileItsPortIsTakenAndListensAgainOnResume() throws Exception {
		// The current listener thread is kept because resume puts a new one in udpEar.
		udpListener listening = main.get().udpEar;
		main.pause().stop();
		listening.join(); // the port is free once the listener has left its socket
		// Holding port 8011 while the activity resumes makes the new listener end. The search must
		// still finish, and try-with-resources frees the port before the next resume.
		try (DatagramSocket taken = new DatagramSocket(8011)) {
			main.start().resume();
			waitFor("the listener to end", 10, () -> !main.get().udpEar.isAlive());
			waitForSearch();
		}
		// A full stop and resume with the port free starts a listener that works, so the gateway
		// is listed again.
		main.pause().stop().start().resume();
		waitForSearch();
		assertEquals(Arrays.asList("MIOSB-Test", "127.0.0.1"), row(0));
	}

	@Test
	public void rememberedPasswordLogsInWithoutTheDialog() {
		// The first tap asks for the password, so no activity starts.
		assertEquals(null, tapRow());
		Intent login = typePassword("admin", true);
		assertEquals(gateway.record(), login.getStringExtra(MainActivity.UDPSTR));
		// AppTestSupport.login runs the administration screen with the password from the Intent,
		// proving it is the right one before it is relied on as remembered.
		ActivityController<adminActivity> admin = AppTestSupport.login(gateway, login.getStringExtra(MainActivity.ADMPWD));
		assertTrue(admin.get().isLogin);
		admin.pause().stop().destroy();

		// The second tap skips the dialog and starts the login directly with the saved password.
		Intent again = tapRow();
		assertEquals("admin", again.getStringExtra(MainActivity.ADMPWD));
	}

	@Test
	public void wrongPasswordGivesLoginFailed() {
		assertEquals(null, tapRow());
		Intent login = typePassword("wrong", false);
		// Built straight from the login Intent, so the wrong password reaches the gateway and the
		// failure dialog appears.
		ActivityController<adminActivity> admin = Robolectric.buildActivity(adminActivity.class, login).setup();
		waitForDialog("Login failed");
		assertTrue(!admin.get().isLogin);
		admin.pause().stop().destroy();
		// not remembered: the next tap asks again
		assertEquals(null, tapRow());
	}

	@Test
	public void aboutShowsTheVersionName() {
		main.get().findViewById(R.id.btn_about).performClick();
		// The button and the menu item show different texts that carry the same version name.
		assertTrue(dialogMessage().startsWith("Muse Tools 2.0.1\n"));
		shadowOf(main.get()).clickMenuItem(R.id.menu_about);
		assertTrue(dialogMessage().startsWith("Version 2.0.1\n"));
	}
}
