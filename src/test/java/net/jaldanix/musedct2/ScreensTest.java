/*
 * Checks under Robolectric that each screen inflates its layout, and that MD5Encode.PasswordEncode
 * gives fixed digests. A GatewayStub runs for every test because the administration screen logs in
 * to it. The settings screens are opened while that screen is alive and torn down before it.
 */
package net.jaldanix.musedct2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import net.jaldanix.stub.GatewayStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

/** Every screen opens with its layout; the native MD5 library loads and encodes. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private GatewayStub gateway;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApp();
		gateway = AppTestSupport.startGateway();
	}

	@After
	public void tearDown() {
		gateway.stop();
	}

	/**
	 * Builds the screen through setup and checks that one view from its layout exists, with the
	 * screen's name as the failure message. It then destroys the screen so the next one starts
	 * alone.
	 */
	private static <T extends Activity> void opens(Class<T> screen, Intent intent, int viewId) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		assertNotNull(screen.getSimpleName(), controller.get().findViewById(viewId));
		controller.pause().stop().destroy();
	}

	@Test
	public void everyScreenOpensWithItsLayout() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		assertNotNull(main.get().findViewById(R.id.MuseList));
		main.pause().stop().destroy();

		ActivityController<adminActivity> admin = AppTestSupport.login(gateway, "admin");
		assertNotNull(admin.get().findViewById(R.id.lstAdminAction));
		opens(Settingpasswrod.class, null, R.id.btn_ChangePwd);
		opens(SettingIP.class, null, R.id.edIPAddr);
		opens(SettingPort.class, null, R.id.edNewAdminPort);
		opens(SettingEditTDF.class, null, R.id.filecontent);
		opens(SettingTime.class, null, R.id.spn_TimeZone);
		opens(SettingHermesDDS.class, null, R.id.edHermesID);
		opens(SettingMaintain.class, null, R.id.txt_miosb_name);
		opens(Login_google.class, null, R.id.GooglePlus);
		opens(Settingtimer.class, null, R.id.ls_timer);
		// A new timer is asked for with index "-1" and DO and TO counts of 2, all passed as
		// strings.
		Intent newTimer = new Intent().putExtra("net.jaldanix.timer_index", "-1")
				.putExtra("net.jaldanix.timer_do_num", "2").putExtra("net.jaldanix.timer_to_num", "2");
		opens(Settingtimer_add_new.class, newTimer, R.id.ls_add_timer_option_DO);
		// An empty TimeSetForm list gives the delete screen nothing to list.
		opens(Settingtimer_delete.class, new Intent().putExtra("value", new ArrayList<TimeSetForm>()),
				R.id.ls_delete_timer_option);
		admin.pause().stop().destroy();
	}

	@Test
	public void passwordEncodeIsTheMd5OfTextAndKey() {
		// The two empty-text cases show that the key alone changes the digest. The last case uses
		// non-ASCII text, so how the text is turned into bytes is part of the result.
		assertEquals("d47674ac2c7e54972b55dccb0338e717", MD5Encode.PasswordEncode("", ""));
		assertEquals("0c9669ec677a29edba9daea8a68227df", MD5Encode.PasswordEncode("", "a"));
		assertEquals("06351a6c750070e4727455495a3796fa", MD5Encode.PasswordEncode("Hello", "World!"));
		// UTF-8 bytes of the text
		assertEquals("66c943a39d61cfb72be507d53f775c09", MD5Encode.PasswordEncode("密碼", ""));
	}
}
