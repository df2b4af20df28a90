/*
 * Robolectric tests of SettingHermesDDS against a GatewayStub and a WebServiceStub. Each test
 * first logs in through adminActivity and then opens the screen, so the screen starts from what
 * the gateway holds. The tests check that enabling, disabling, device search and serial
 * registration reach both the web service and the gateway. They also check that each error shows
 * its message and leaves stored data unchanged. Waits poll the main looper because the app's
 * requests run on background threads.
 */
package net.jaldanix.musedct2;

import static net.jaldanix.musedct2.AppTestSupport.clickDialog;
import static net.jaldanix.musedct2.AppTestSupport.dialogMessage;
import static net.jaldanix.musedct2.AppTestSupport.waitFor;
import static net.jaldanix.musedct2.AppTestSupport.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import net.jaldanix.stub.GatewayStub;
import net.jaldanix.stub.WebServiceStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;

/** The HermesDDS settings screen against the gateway and web service stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CloudSettingsTest {
	/**
	 * Text of the dialog after a completed operation. The registration tests also expect it at the
	 * start of longer messages.
	 */
	private static final String SUCCESS = "Done successfully";
	private static final String OWNER = "owner@example.com";
	private GatewayStub gateway;
	private WebServiceStub cloud;
	private ActivityController<adminActivity> admin;
	private ActivityController<SettingHermesDDS> screen;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApp();
		gateway = AppTestSupport.startGateway();
		cloud = AppTestSupport.startCloud();
		// The account stores only the MD5 hex of the password, so the app must send the same
		// encoding to be accepted.
		cloud.addAccount(OWNER, "owner", md5("secret1"));
	}

	@After
	public void tearDown() {
		// Closes the screen first, then the admin activity it was opened over; the web service and
		// the gateway stop last.
		screen.pause().stop().destroy();
		admin.pause().stop().destroy();
		cloud.stop();
		gateway.stop();
		AppTestSupport.resetApp();
	}

	/** The encoding computed here independently of the app's native library. */
	static String md5(String text) throws Exception {
		// %032x left-pads with zeros to 32 hex digits. Signum 1 keeps a digest whose first byte is
		// 0x80 or more positive, so no minus sign is printed.
		byte[] sum = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, sum));
	}

	private void open() {
		admin = AppTestSupport.login(gateway, "admin");
		// The login runs first, so values the gateway holds, such as MRSENABLE, are in place when
		// the screen is created.
		screen = AppTestSupport.open(SettingHermesDDS.class);
	}

	private void type(int id, String text) {
		((EditText) screen.get().findViewById(id)).setText(text);
	}

	private String text(int id) {
		return ((EditText) screen.get().findViewById(id)).getText().toString();
	}

	private void enableWith(String account, String password, String device) {
		((CheckBox) screen.get().findViewById(R.id.ckHermesEnable)).setChecked(true);
		type(R.id.edHermesID, account);
		type(R.id.edHermesPWD, password);
		type(R.id.edDevId, device);
		screen.get().findViewById(R.id.btn_OK).performClick();
	}

	@Test
	public void disableReachesTheGateway() {
		// Starts enabled so the checkbox begins ticked and the change to FALSE can be seen at the
		// gateway.
		gateway.set("MRSENABLE", "TRUE");
		open();
		assertTrue(((CheckBox) screen.get().findViewById(R.id.ckHermesEnable)).isChecked());
		((CheckBox) screen.get().findViewById(R.id.ckHermesEnable)).setChecked(false);
		screen.get().findViewById(R.id.btn_OK).performClick();
		waitForDialog(SUCCESS);
		assertEquals("FALSE", gateway.get("MRSENABLE"));
	}

	@Test
	public void enableValidatesAddsTheDeviceAndConfiguresTheGateway() {
		open();
		assertEquals("MIOSB-0011223344AA", text(R.id.edDevId));
		// the account holds md5("secret1") computed by the test: Member_Validator passes only when
		// the app sends MD5Encode's encoding of the typed password
		enableWith(OWNER, "secret1", "Lab Gateway");
		waitForDialog(SUCCESS);
		assertEquals(OWNER, gateway.get("MRSID"));
		assertEquals("secret1", gateway.get("MRSPASSWORD"));
		assertEquals("Lab Gateway", gateway.get("MRSDEVICE"));
		assertEquals("TRUE", gateway.get("MRSENABLE"));
		// A gateway is added with role type 3, the type of the devices that the search test
		// expects to see listed.
		WebServiceStub.Device added = cloud.account(OWNER).devices.get(0);
		assertEquals("Lab Gateway", added.name);
		assertEquals(3, added.roleType);
	}

	@Test
	public void enableErrors() {
		// The name check ignores case: "front camera" clashes with "Front Camera".
		cloud.addDevice(cloud.account(OWNER), "Front Camera", 1);
		open();
		enableWith(OWNER, "secret1", "front camera");
		waitForDialog("Another device of this account already has that name");
		clickDialog(DialogInterface.BUTTON_POSITIVE);

		enableWith("nobody@example.com", "secret1", "Lab Gateway");
		waitForDialog("The account does not exist");
		clickDialog(DialogInterface.BUTTON_POSITIVE);

		enableWith(OWNER, "wrong-password", "Lab Gateway");
		waitForDialog("The password is not correct");
		// After the three failures, MRSENABLE is FALSE and the account still has only the camera.
		assertEquals("FALSE", gateway.get("MRSENABLE"));
		assertEquals(1, cloud.account(OWNER).devices.size());
	}

	@Test
	public void searchListsTheGatewaysAndPicksOne() {
		cloud.addDevice(cloud.account(OWNER), "Front Camera", 1);
		cloud.addDevice(cloud.account(OWNER), "Hall Gateway", 3);
		cloud.addDevice(cloud.account(OWNER), "Yard Gateway", 3);
		open();
		type(R.id.edHermesID, OWNER);
		screen.get().findViewById(R.id.btn_HDDSDevicesSearch).performClick();
		// With no password the check happens before any request, so the warning is already showing
		// right after the click.
		assertEquals("Please enter the password first", dialogMessage());

		type(R.id.edHermesPWD, "secret1");
		// Kept so the later device-list dialog can be told apart from this warning.
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		screen.get().findViewById(R.id.btn_HDDSDevicesSearch).performClick();
		// the requests run off the UI thread: nothing has answered yet
		assertSame(warning, ShadowAlertDialog.getLatestAlertDialog());
		waitFor("the device list", () -> ShadowAlertDialog.getLatestAlertDialog() != warning);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// Only the two role-3 devices are listed, in the order they were added; the camera with
		// role type 1 is left out.
		assertEquals(2, list.getListView().getAdapter().getCount());
		assertEquals("Hall Gateway", list.getListView().getAdapter().getItem(0));
		// Picks the second row, Yard Gateway, which OK copies into the device field.
		shadowOf(list).clickOnItem(1);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Yard Gateway", text(R.id.edDevId));
	}

	@Test
	public void unreachableServiceShowsItsText() {
		// With the service stopped before the click, the connection fails and ends in the
		// unreachable-server message.
		cloud.stop();
		open();
		type(R.id.edHermesID, OWNER);
		type(R.id.edHermesPWD, "secret1");
		screen.get().findViewById(R.id.btn_HDDSDevicesSearch).performClick();
		waitForDialog("Cannot reach the HermesDDS server");
	}

	@Test
	public void silentGatewayEndsInTheTimeoutDialog() throws Exception {
		// The box never answers after login, so the OK command waits until the app gives up. The
		// 45 s limit leaves more room than the 20 s default.
		admin = AppTestSupport.loginToBox(message -> null);
		screen = AppTestSupport.open(SettingHermesDDS.class);
		screen.get().findViewById(R.id.btn_OK).performClick();
		waitFor("the timeout", 45, () -> "The gateway did not answer".equals(dialogMessage()));
	}

	@Test
	public void scanWithoutAScannerAppLetsTheSerialBeTyped() {
		open();
		// With checkActivities(true), starting an activity that no app can handle throws, as on a
		// phone without a scanner. The app must then let the serial be typed.
		shadowOf(screen.get().getApplication()).checkActivities(true);
		type(R.id.edHermesID, OWNER);
		screen.get().findViewById(R.id.btn_RegisterSN).performClick();
		// Positive chooses scanning. With no scanner the serial dialog opens instead, and
		// fillSerialDialog completes it with a typed serial.
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		fillSerialDialog("GW-0002-2026", "Lab Gateway");
		assertEquals("Add this gateway to the account?", dialogMessage());
	}

	private void fillSerialDialog(String serial, String device) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog must come prefilled with the account typed on the screen.
		assertEquals(OWNER, ((EditText) dialog.findViewById(R.id.txt_DDSID)).getText().toString());
		((EditText) dialog.findViewById(R.id.txt_DDSPwd)).setText("secret1");
		((EditText) dialog.findViewById(R.id.txt_DDSName)).setText(device);
		// null leaves the serial field as the scan filled it.
		if (serial != null)
			((EditText) dialog.findViewById(R.id.txt_GreenCardSN)).setText(serial);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
	}

	private void registerSerial(boolean scanned, String serial, String device) {
		type(R.id.edHermesID, OWNER);
		screen.get().findViewById(R.id.btn_RegisterSN).performClick();
		if (scanned) {
			// Positive chooses scanning: the app must start the SCAN intent for a result, and the
			// test answers it with a QR result carrying the serial.
			clickDialog(DialogInterface.BUTTON_POSITIVE);
			Intent scan = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
			assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
			shadowOf(screen.get()).receiveResult(scan, android.app.Activity.RESULT_OK,
					new Intent().putExtra("SCAN_RESULT", serial).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
			shadowOf(Looper.getMainLooper()).idle();
			fillSerialDialog(null, device);
		} else {
			// Negative skips scanning, so the serial is typed into the dialog.
			clickDialog(DialogInterface.BUTTON_NEGATIVE);
			fillSerialDialog(serial, device);
		}
	}

	@Test
	public void scannedSerialRegistersANewGateway() {
		open();
		registerSerial(true, "GW-0002-2026", "Lab Gateway");
		assertEquals("Add this gateway to the account?", dialogMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// Registering this new serial is expected to give 24 months from today and the Gateway
		// Plus plan; the renewal test expects 12 months for the other serial.
		String endDate = LocalDate.now().plusMonths(24).toString();
		assertEquals(SUCCESS + "\nExpiry date: " + endDate + "\nService plan: Gateway Plus", dialogMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// Once the result dialog is closed, the app configures the gateway and shows a second
		// success message when the gateway answers.
		waitForDialog(SUCCESS);
		assertEquals("Lab Gateway", gateway.get("MRSDEVICE"));
		assertEquals("TRUE", gateway.get("MRSENABLE"));
		assertEquals("GW-0002-2026", cloud.account(OWNER).devices.get(0).serial);
	}

	@Test
	public void typedSerialRenewsAnExistingGateway() {
		WebServiceStub.Device hall = cloud.addDevice(cloud.account(OWNER), "Hall Gateway", 3);
		open();
		registerSerial(false, "GW-0001-2026", "Hall Gateway");
		String endDate = LocalDate.now().plusMonths(12).toString();
		// Renewal writes the serial onto the existing device instead of adding another.
		assertEquals(SUCCESS + "\nExpiry date: " + endDate + "\nService plan: Gateway Basic", dialogMessage());
		assertEquals("GW-0001-2026", hall.serial);
	}

	@Test
	public void serialErrors() {
		open();
		// None of the three errors adds a device or sets MRSDEVICE, as the last two asserts check.
		registerSerial(false, "CAM-0001-2026", "Lab Gateway");
		assertEquals("This serial number is not for a gateway", dialogMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);

		registerSerial(false, "XX-9999", "Lab Gateway");
		assertEquals("The serial number does not exist", dialogMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);

		// A two-character name is below the 3-character minimum.
		registerSerial(false, "GW-0001-2026", "AB");
		assertEquals("The device name must be 3 to 40 characters long", dialogMessage());
		assertTrue(cloud.account(OWNER).devices.isEmpty());
		assertEquals("", gateway.get("MRSDEVICE"));
	}
}
