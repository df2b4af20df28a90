/*
 * Drives each settings screen against a GatewayStub through an administration screen logged in as
 * "admin". A test opens one screen, fills its fields, presses its button, confirms any question
 * dialog and waits for the result dialog, then reads the values the gateway stored. screen and
 * admin are shared fields that tearDown destroys in that order, skipping those already gone, so a
 * test may null screen or replace admin. Some tests log in instead to a scripted box, whose reply
 * function returns null for silence, bytes to send or AppTestSupport.RESET.
 */
package net.jaldanix.musedct2;

import static net.jaldanix.musedct2.AppTestSupport.clickDialog;
import static net.jaldanix.musedct2.AppTestSupport.dialogMessage;
import static net.jaldanix.musedct2.AppTestSupport.waitFor;
import static net.jaldanix.musedct2.AppTestSupport.waitForDialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import net.jaldanix.stub.GatewayStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.CRC32;

/** The settings screens: passwords, network, ports, TDF file, time and maintenance. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
	/**
	 * The result dialog's message for every successful setting.
	 */
	private static final String SUCCESS = "Done successfully";
	private GatewayStub gateway;
	private ActivityController<adminActivity> admin;
	/**
	 * Set by open and destroyed by tearDown, so a test that destroys it itself must set it to
	 * null.
	 */
	private ActivityController<? extends Activity> screen;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApp();
		gateway = AppTestSupport.startGateway();
		admin = AppTestSupport.login(gateway, "admin");
	}

	@After
	public void tearDown() {
		if (screen != null)
			screen.pause().stop().destroy();
		// A test that ends admin without logging in again leaves it destroyed, and it must not be
		// destroyed twice.
		if (!admin.get().isDestroyed())
			admin.pause().stop().destroy();
		gateway.stop();
		AppTestSupport.resetApp();
	}

	private Activity open(Class<? extends Activity> type) {
		// Shadow checks for started activities then read from this screen.
		screen = AppTestSupport.open(type);
		return screen.get();
	}

	private void type(int id, String text) {
		((EditText) screen.get().findViewById(id)).setText(text);
	}

	private void click(int id) {
		screen.get().findViewById(id).performClick();
	}

	private void check(int id) {
		((CheckBox) screen.get().findViewById(id)).setChecked(true);
	}

	private String backToMain() {
		// Consumes the next started Intent and gives its class name, or null when nothing started.
		Intent intent = shadowOf(screen.get()).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	// Passwords

	@Test
	public void adminPasswordChangesAndTheRememberedPasswordFollows() {
		SharedPreferences saved = screenPrefs();
		// Seeds a remembered password under the gateway's name with its save flag. commit writes
		// it before the screen opens, so the test can see it follow the change.
		saved.edit().putString("MIOSB-Test", "admin").putBoolean("MIOSB-Test_isSave", true).commit();
		open(Settingpasswrod.class);
		type(R.id.txt_curtAdmPwd, "admin");
		type(R.id.txt_newAdmPwd, "s3cret");
		type(R.id.txt_admPwdConfirm, "s3cret");
		click(R.id.btn_ChangePwd);
		waitForDialog(SUCCESS);
		// The gateway stores the new admin password, and the remembered one is updated to match.
		assertEquals("s3cret", gateway.get("ADMINPASSWORD"));
		assertEquals("s3cret", saved.getString("MIOSB-Test", ""));
	}

	/**
	 * The same preferences file the change is expected to update.
	 */
	private SharedPreferences screenPrefs() {
		return admin.get().getSharedPreferences("Login_pass", Context.MODE_PRIVATE);
	}

	@Test
	public void userPasswordChanges() {
		open(Settingpasswrod.class);
		// Checking chk_Client makes the change apply to the user password; the admin password must
		// stay.
		check(R.id.chk_Client);
		type(R.id.txt_curtClientPwd, "user");
		type(R.id.txt_newClientPwd, "guest");
		type(R.id.txt_clientPwdConfirm, "guest");
		click(R.id.btn_ChangePwd);
		waitForDialog(SUCCESS);
		assertEquals("guest", gateway.get("USERPASSWORD"));
		assertEquals("admin", gateway.get("ADMINPASSWORD"));
	}

	@Test
	public void passwordErrors() {
		open(Settingpasswrod.class);
		type(R.id.txt_curtAdmPwd, "wrong");
		type(R.id.txt_newAdmPwd, "s3cret");
		type(R.id.txt_admPwdConfirm, "s3cret");
		click(R.id.btn_ChangePwd);
		waitForDialog("The current password is not correct");
		assertEquals("admin", gateway.get("ADMINPASSWORD"));

		// The confirmation now differs from the new password, so the screen refuses locally and
		// the dialog is there at once. The half-second pause gives a stray request time to reach
		// the gateway before the check that nothing changed.
		type(R.id.txt_curtAdmPwd, "admin");
		type(R.id.txt_admPwdConfirm, "other");
		click(R.id.btn_ChangePwd);
		assertEquals("The new password and its confirmation differ", dialogMessage());
		AppTestSupport.pause(500);
		assertEquals("admin", gateway.get("ADMINPASSWORD"));
	}

	@Test
	public void resetConnectionIsReportedAsDisconnected() throws Exception {
		// The login is replaced by one to a box that answers every message with RESET, so the
		// password request meets a closed connection.
		admin.pause().stop().destroy();
		AppTestSupport.resetApp();
		admin = AppTestSupport.loginToBox(message -> AppTestSupport.RESET);
		open(Settingpasswrod.class);
		type(R.id.txt_curtAdmPwd, "admin");
		click(R.id.btn_ChangePwd);
		waitForDialog("The gateway closed the connection");
		// The screen's TCP listener thread must end once the connection is closed.
		waitFor("the listener to end", () -> !((Settingpasswrod) screen.get()).tcpEar1.isAlive());
	}

	@Test
	public void screenWithoutAConnectionSaysSo() {
		// the administration screen has ended, and its connection with it
		admin.pause().stop().destroy();
		open(Settingpasswrod.class);
		// With no live connection the screen shows a toast instead of sending.
		waitFor("the toast", () -> "Null socket!".equals(ShadowToast.getTextOfLatestToast()));
	}

	// Network

	@Test
	public void staticAddressIsSentAndStored() {
		open(SettingIP.class);
		// The current address shown is the one the gateway reports.
		assertEquals("127.0.0.1", ((TextView) screen.get().findViewById(R.id.txtCurIP)).getText().toString());
		type(R.id.edIPAddr, "127.0.0.2");
		type(R.id.edNetMask, "255.255.0.0");
		type(R.id.edDefGWay, "127.0.0.3");
		type(R.id.edDNS, "127.0.0.4");
		click(R.id.btn_OK);
		// The positive button confirms the question dialog before anything is sent.
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		waitForDialog(SUCCESS);
		assertEquals("127.0.0.2", gateway.get("IP"));
		assertEquals("255.255.0.0", gateway.get("MASK"));
		assertEquals("127.0.0.3", gateway.get("GATEWAY"));
		assertEquals("127.0.0.4", gateway.get("DNS"));
		// Sending a static address also turns DHCP off on the gateway.
		assertEquals("FALSE", gateway.get("DHCP"));
		// Closing the success dialog sends the user back to MainActivity.
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(MainActivity.class.getName(), backToMain());
	}

	@Test
	public void dhcpIsSentAndStored() {
		open(SettingIP.class);
		check(R.id.chk_DHCP);
		click(R.id.btn_OK);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		waitForDialog(SUCCESS);
		assertEquals("TRUE", gateway.get("DHCP"));
	}

	@Test
	public void invalidAddressIsMarkedAndNothingSent() {
		open(SettingIP.class);
		// 300 exceeds 255, so the address is invalid. The empty DNS is marked too, while the valid
		// mask is not.
		type(R.id.edIPAddr, "300.1.1.1");
		type(R.id.edDNS, "");
		click(R.id.btn_OK);
		assertEquals("Not a valid address", ((EditText) screen.get().findViewById(R.id.edIPAddr)).getError());
		assertEquals("Not a valid address", ((EditText) screen.get().findViewById(R.id.edDNS)).getError());
		assertNull(((EditText) screen.get().findViewById(R.id.edNetMask)).getError());
		// No dialog appeared, so nothing was sent.
		assertNull(dialogMessage());
	}

	// Ports

	@Test
	public void adminPortChangesAndTheNextLoginUsesIt() {
		open(SettingPort.class);
		type(R.id.edNewAdminPort, "8014");
		click(R.id.btn_OK);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		waitForDialog(SUCCESS);
		assertEquals("8014", gateway.get("ADMINPORT"));
		// Both screens are closed and the app reset so the next login opens a new connection.
		// admskt is static, so its port shows which admin port that login used.
		screen.pause().stop().destroy();
		screen = null;
		admin.pause().stop().destroy();
		AppTestSupport.resetApp();
		admin = AppTestSupport.login(gateway, "admin");
		assertEquals(8014, adminActivity.admskt.getPort());
	}

	@Test
	public void userPortChanges() {
		open(SettingPort.class);
		check(R.id.chk_User);
		type(R.id.edNewUserPort, "8015");
		click(R.id.btn_OK);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		waitForDialog(SUCCESS);
		assertEquals("8015", gateway.get("USERPORT"));
		// Changing the user port leaves the admin port at its starting value.
		assertEquals("8012", gateway.get("ADMINPORT"));
	}

	@Test
	public void portErrors() throws Exception {
		open(SettingPort.class);
		// "80a" is not a number, so the field is marked and no dialog opens.
		type(R.id.edNewAdminPort, "80a");
		click(R.id.btn_OK);
		assertEquals("Not a valid address", ((EditText) screen.get().findViewById(R.id.edNewAdminPort)).getError());
		assertNull(dialogMessage());

		// Port 0 lets the system pick a free port, here bound on loopback and held open while the
		// screen tries to move the gateway onto it.
		try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			type(R.id.edNewAdminPort, String.valueOf(taken.getLocalPort()));
			click(R.id.btn_OK);
			clickDialog(DialogInterface.BUTTON_POSITIVE);
			waitForDialog("That port is already in use");
		}
		assertEquals("8012", gateway.get("ADMINPORT"));
	}

	// TDF file

	private EditText editor() {
		return (EditText) screen.get().findViewById(R.id.filecontent);
	}

	@Test
	public void tdfDownloadsEditsUploadsThenResets() {
		// Read before opening, since the screen downloads the file as it starts.
		String original = new String(gateway.tdf(), StandardCharsets.UTF_8);
		open(SettingEditTDF.class);
		waitFor("the TDF file", () -> editor().getText().toString().equals(original));

		// One added line makes the upload differ from what was downloaded.
		String edited = original + "Tag0004=DO-2,Siren,1\n";
		editor().setText(edited);
		click(R.id.btn_OK);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		waitForDialog(SUCCESS);
		// The uploaded file is compared byte for byte in UTF-8.
		assertArrayEquals(edited.getBytes(StandardCharsets.UTF_8), gateway.tdf());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(MainActivity.class.getName(), backToMain());
	}

	@Test
	public void tdfWithABadCrcIsRefused() throws Exception {
		// The CRC is taken over the same bytes the box will send, so only the +1 below makes it
		// wrong.
		byte[] file = "[TDF]\n".getBytes(StandardCharsets.UTF_8);
		CRC32 crc = new CRC32();
		crc.update(file);
		admin.pause().stop().destroy();
		AppTestSupport.resetApp();
		admin = AppTestSupport.loginToBox(message -> {
			if (message.contains("RECEIVE_REQUEST"))
				return AppTestSupport.reply("ReadyToSend", "~~MTU:RECEIVE_REQUEST~~|" + file.length + "|" + (crc.getValue() + 1));
			// Every other message gets null, meaning no answer.
			return message.contains("START_TO_RECEIVE") ? file : null;
		});
		open(SettingEditTDF.class);
		waitForDialog("Reading the TDF file from the gateway failed");
		assertEquals("", editor().getText().toString());
	}

	// Date and time

	private Spinner zones() {
		return (Spinner) screen.get().findViewById(R.id.spn_TimeZone);
	}

	/**
	 * Formats the gateway's clock in its own zone, to the minute, the precision the screen shows.
	 */
	private String boxClock() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		format.setTimeZone(TimeZone.getTimeZone(gateway.get("ZONE")));
		return format.format(gateway.now());
	}

	private void openTimeScreen() {
		open(SettingTime.class);
		// The NTP server field is filled from the answer to the date and time query, so text there
		// means the query has returned.
		waitFor("QUERY DATETIME", () -> ((EditText) screen.get().findViewById(R.id.txt_SycServer)).getText().length() > 0);
	}

	@Test
	public void queryFillsTheScreenAndNtpServerIsStored() {
		openTimeScreen();
		assertEquals("pool.ntp.org", ((EditText) screen.get().findViewById(R.id.txt_SycServer)).getText().toString());
		assertEquals("GMT+08:00 Taipei", zones().getSelectedItem());
		assertEquals(boxClock(), ((TextView) screen.get().findViewById(R.id.btn_Manual)).getText().toString());

		// The selection reaches the screen's listener only once the main looper idles. The gateway
		// is then expected to store Europe/Berlin for position 4.
		zones().setSelection(4);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		type(R.id.txt_SycServer, "ntp.example.org");
		click(R.id.btn_ChangeTime);
		waitForDialog(SUCCESS);
		assertEquals("Europe/Berlin", gateway.get("ZONE"));
		assertEquals("ntp.example.org", gateway.get("NTP"));
	}

	@Test
	public void manualDateAndTimeSetTheBoxClock() {
		openTimeScreen();
		check(R.id.chk_Manual);
		click(R.id.btn_Manual);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// updateDate counts months from 0, so this is 2 January 2030.
		date.updateDate(2030, 0, 2);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the date dialog's listener run and open the time picker.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(3, 4);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		click(R.id.btn_ChangeTime);
		waitForDialog(SUCCESS);
		assertEquals("2030-01-02 03:04", boxClock());
	}

	@Test
	public void phoneSyncSetsTheBoxClockToThePhones() {
		openTimeScreen();
		check(R.id.chk_Sync);
		// The phone's time is taken just before the setting is sent, to the minute.
		String phone = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		click(R.id.btn_ChangeTime);
		waitForDialog(SUCCESS);
		assertEquals(phone, boxClock());
	}

	@Test
	public void refusedTimeSettingShowsTheFailure() {
		openTimeScreen();
		// The gateway refuses an empty server, so the failure dialog appears and the stored value
		// stays.
		type(R.id.txt_SycServer, "");
		click(R.id.btn_ChangeTime);
		waitForDialog("Setting the time failed");
		assertEquals("pool.ntp.org", gateway.get("NTP"));
	}

	// Maintenance

	@Test
	public void newNameIsStoredAndDiscovered() {
		open(SettingMaintain.class);
		assertEquals("MIOSB-Test", ((EditText) screen.get().findViewById(R.id.txt_miosb_name)).getText().toString());
		// & and < check that the name passes through the request and the discovery record
		// unchanged.
		type(R.id.txt_miosb_name, "R&D <Lab>");
		click(R.id.btn_Change_MIOSB_Name);
		waitForDialog(SUCCESS);
		assertEquals("R&D <Lab>", adminActivity.museName);
		// The discovery record is split on | and the NAME field is read by its index.
		assertEquals("R&D <Lab>", gateway.record().split("\\|")[MainActivity.udpField.NAME.value()]);
	}

	@Test
	public void softResetReturnsToTheMainScreen() {
		open(SettingMaintain.class);
		click(R.id.btn_softreset);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor("MainActivity", () -> shadowOf(screen.get()).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), backToMain());
	}

	@Test
	public void hardResetRestoresFactorySettings() {
		// Moving the name off its starting value gives the hard reset something to restore.
		gateway.set("NAME", "Renamed");
		gateway.set("ADMINPASSWORD", "admin");
		open(SettingMaintain.class);
		click(R.id.btn_hardreset);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor("MainActivity", () -> shadowOf(screen.get()).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), backToMain());
		assertEquals("MIOSB-Test", gateway.get("NAME"));
	}

	// a box that never answers

	@Test
	public void silentBoxEndsInTheTimeoutDialog() throws Exception {
		// A box that never answers; its record is used to log in to it.
		String record = AppTestSupport.scriptedBox(message -> null);
		admin.pause().stop().destroy();
		AppTestSupport.resetApp();
		admin = AppTestSupport.login(record, "admin");
		open(SettingMaintain.class);
		click(R.id.btn_softreset);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// both listeners on the socket share its reads, so each waits twice as long
		waitFor("the timeout", 45, () -> "The gateway did not answer".equals(dialogMessage()));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(MainActivity.class.getName(), backToMain());
	}

	@Test
	public void unansweredTimeQueryEndsInTheTimeoutDialog() throws Exception {
		admin.pause().stop().destroy();
		AppTestSupport.resetApp();
		// The box is silent, so the time query the screen sends on opening never gets an answer.
		admin = AppTestSupport.loginToBox(message -> null);
		open(SettingTime.class);
		waitFor("the timeout", 45, () -> "The gateway did not answer".equals(dialogMessage()));
	}
}
