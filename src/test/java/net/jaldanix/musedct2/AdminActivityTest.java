/*
 * Robolectric tests for adminActivity after a password login. Each test starts from reset static
 * state and a running GatewayStub preloaded with three MRS values. It logs in, and afterwards
 * closes the activity and the gateway. The tests cover what the login copies into the activity's
 * static fields, which screen each menu row opens, how commands are encoded as XML, how a reply
 * and the back key are handled, the localised list, and the about texts.
 */
package net.jaldanix.musedct2;

import static net.jaldanix.musedct2.AppTestSupport.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import net.jaldanix.stub.GatewayStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

/** The administration menu after login, and its about. */
@RunWith(RobolectricTestRunner.class)
public class AdminActivityTest {
	private GatewayStub gateway;
	private ActivityController<adminActivity> admin;

	@Before
	public void setUp() throws Exception {
		// Static fields survive between tests in one JVM, so they are reset both before and after
		// each test.
		AppTestSupport.resetApp();
		gateway = AppTestSupport.startGateway();
		gateway.set("MRSID", "owner@example.com");
		gateway.set("MRSDEVICE", "Hall:East");
		gateway.set("MRSENABLE", "TRUE");
		// login returns only after the QUERY MRS ID exchange has finished, so the preloaded values
		// have been copied when a test begins.
		admin = AppTestSupport.login(gateway, "admin");
	}

	@After
	public void tearDown() {
		admin.pause().stop().destroy();
		gateway.stop();
		AppTestSupport.resetApp();
	}

	private ListView actions() {
		return (ListView) admin.get().findViewById(R.id.lstAdminAction);
	}

	@Test
	public void loginFillsTheCloudFieldsAndEachActionOpensItsScreen() {
		assertEquals("owner@example.com", adminActivity.hermesid);
		assertEquals("Hall:East", adminActivity.hermesdev);
		assertEquals("TRUE", adminActivity.hermesEnable);

		// The order matches the list rows: row i must start screens[i].
		Class<?>[] screens = { Settingpasswrod.class, SettingIP.class, SettingPort.class, SettingEditTDF.class,
				SettingTime.class, SettingHermesDDS.class, SettingMaintain.class };
		assertEquals(screens.length, actions().getAdapter().getCount());
		assertEquals("Change Password", actions().getAdapter().getItem(0));
		for (int i = 0; i < screens.length; i++) {
			// getNextStartedActivity removes the intent it returns, so each iteration sees only
			// the screen its own click started.
			actions().performItemClick(null, i, i);
			assertEquals(screens[i].getName(),
					shadowOf(admin.get()).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void commandsAreWellFormedXmlCarryingTheTextAsTyped() throws Exception {
		// Contains '|', '&' and '<', which must be escaped inside XML. Parsing fails, or the text
		// differs, if makeEMECmd inserts them raw.
		String command = "CHANGE ADMIN PASSWORD|a&b|<c>";
		org.w3c.dom.Document message = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(admin.get().makeEMECmd(command))));
		assertEquals(command, message.getElementsByTagName("Description").item(0).getTextContent());
	}

	@Test
	public void replyWithAnEmptyDescriptionIsTaken() throws Exception {
		// Drops the login from setUp and logs in again to a scripted box whose every reply has an
		// empty Description. The test passes only if the app stays logged in and open after
		// handling that reply.
		admin.pause().stop().destroy();
		AppTestSupport.resetApp();
		admin = AppTestSupport.login(AppTestSupport.scriptedBox(message -> AppTestSupport.reply("OK", "")), "admin");
		AppTestSupport.waitFor("the reply", () -> !admin.get().tcpEar.isAlive());
		assertTrue(admin.get().isLogin && !admin.get().isFinishing());
	}

	/**
	 * The zh-rTW qualifier selects Traditional Chinese resources. Each row must equal actions_TW
	 * at the same index.
	 */
	@Test
	@Config(qualifiers = "zh-rTW")
	public void actionsAreInChineseOnATaiwanesePhone() {
		ListAdapter adapter = actions().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			assertEquals(MuseActionStrings.actions_TW[i], adapter.getItem(i));
	}

	@Test
	public void backEndsTheApp() {
		// Calls the activity's onKeyDown handler directly with only a key-down event.
		admin.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(MainActivity.isPressback);
		assertTrue(admin.get().isFinishing());
	}

	@Test
	public void aboutShowsTheVersionName() {
		admin.get().findViewById(R.id.btn_about).performClick();
		assertTrue(dialogMessage().startsWith("Muse Tools 2.0.1\n"));
		// The about button and menu item 2 open different dialogs, and both must begin with the
		// version name followed by a newline.
		shadowOf(admin.get()).clickMenuItem(2);
		assertTrue(dialogMessage().startsWith("Version 2.0.1\n"));
	}
}
