/*
 * Covers account registration from SettingHermesDDS's register button. setUp starts the gateway,
 * cloud and sign-in stubs, logs in, opens the settings screen, clicks register and builds
 * Login_google from the Intent that click started, pausing the settings screen. A test plays the
 * browser by handing the screen's WebViewClient a callback URL. The screen then exchanges the code
 * in the background, shows the register form and, on submit, creates or updates the account held
 * by WebServiceStub. tearDown destroys the screens in reverse order and then stops the stubs.
 */
package net.jaldanix.musedct2;

import static net.jaldanix.musedct2.AppTestSupport.clickDialog;
import static net.jaldanix.musedct2.AppTestSupport.dialogMessage;
import static net.jaldanix.musedct2.AppTestSupport.waitFor;
import static net.jaldanix.musedct2.AppTestSupport.waitForDialog;
import static net.jaldanix.musedct2.CloudSettingsTest.md5;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import net.jaldanix.stub.GatewayStub;
import net.jaldanix.stub.SignInStub;
import net.jaldanix.stub.WebServiceStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Creating a cloud account with Google sign-in, from SettingHermesDDS's register button. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	private static final String USER = "newbie@example.com";
	private GatewayStub gateway;
	private WebServiceStub cloud;
	private SignInStub google;
	private ActivityController<adminActivity> admin;
	private ActivityController<SettingHermesDDS> settings;
	private ActivityController<Login_google> login;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApp();
		gateway = AppTestSupport.startGateway();
		cloud = AppTestSupport.startCloud();
		google = new SignInStub();
		// The sign-in stub serves with its default keystore.
		google.start(SignInStub.DEFAULT_KEYSTORE);
		admin = AppTestSupport.login(gateway, "admin");
		settings = AppTestSupport.open(SettingHermesDDS.class);
		settings.get().findViewById(R.id.RgstrDDS).performClick();
		Intent register = shadowOf(settings.get()).getNextStartedActivity();
		settings.pause();
		login = Robolectric.buildActivity(Login_google.class, register).setup();
	}

	@After
	public void tearDown() {
		login.pause().stop().destroy();
		settings.pause().stop().destroy();
		admin.pause().stop().destroy();
		google.stop();
		cloud.stop();
		gateway.stop();
		AppTestSupport.resetApp();
	}

	/** Plays the browser: the sign-in page sends the user back to the callback URL. */
	private void callback(String query) {
		WebView web = (WebView) login.get().findViewById(R.id.GooglePlus);
		// The screen reads the result from the query of the finished page's URL; no page is
		// loaded.
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://localhost/?" + query);
	}

	/** The user signed in: the screen exchanges the code off the UI thread, then shows the form. */
	private void signIn(String code) {
		callback("code=" + code);
		waitForForm();
	}

	private void waitForForm() {
		waitFor("the register form", () -> login.get().findViewById(R.id.LayoutForRegister).getVisibility() == View.VISIBLE);
	}

	private String field(int id) {
		return ((TextView) login.get().findViewById(id)).getText().toString();
	}

	private void fill(String nickName, String password, String again, boolean agree) {
		((EditText) login.get().findViewById(R.id.editInfo1)).setText(nickName);
		((EditText) login.get().findViewById(R.id.editInfo2)).setText(password);
		((EditText) login.get().findViewById(R.id.editInfo3)).setText(again);
		((CheckBox) login.get().findViewById(R.id.chkIAgree)).setChecked(agree);
		login.get().findViewById(R.id.butOK).performClick();
	}

	@Test
	public void newAccountIsCreatedAndFilledIn() throws Exception {
		// issueCode registers a code for USER, which the screen then exchanges.
		callback("code=" + google.issueCode(USER, true));
		// the UI thread is back before the sign-in requests are answered
		assertEquals(View.GONE, login.get().findViewById(R.id.LayoutForRegister).getVisibility());
		waitForForm();
		assertEquals(USER, field(R.id.editInfo0));
		// The nickname is prefilled from the part of the address before the @.
		assertEquals("newbie", field(R.id.editInfo1));

		fill("newbie", "secret1", "secret1", true);
		assertEquals("The HermesDDS account was created", dialogMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// Confirming the dialog finishes the sign-in screen.
		assertTrue(login.get().isFinishing());
		WebServiceStub.Account account = cloud.account(USER);
		assertEquals("newbie", account.nickName);
		// The cloud keeps the MD5 of the password, as CloudSettingsTest.md5 computes it.
		assertEquals(md5("secret1"), account.password);

		// Once resumed, the settings screen holds the new account, its plain password and the
		// enable box checked.
		settings.resume();
		assertEquals(USER, ((EditText) settings.get().findViewById(R.id.edHermesID)).getText().toString());
		assertEquals("secret1", ((EditText) settings.get().findViewById(R.id.edHermesPWD)).getText().toString());
		assertTrue(((CheckBox) settings.get().findViewById(R.id.ckHermesEnable)).isChecked());
	}

	@Test
	public void existingAccountGetsTheNewPassword() throws Exception {
		// Preloads the account, so submitting finds that it exists and asks to change the
		// password.
		cloud.addAccount(USER, "newbie", md5("old-password"));
		signIn(google.issueCode(USER, true));
		fill("newbie", "secret2", "secret2", true);
		assertEquals("This account already exists. Change its password to the one just typed?", dialogMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(login.get().isFinishing());
		assertEquals(md5("secret2"), cloud.account(USER).password);
	}

	@Test
	public void formChecks() {
		signIn(google.issueCode(USER, true));
		fill("newbie", "secret1", "secret1", false);
		// Not agreeing is reported in a dialog, while the later checks write to the error label.
		assertEquals("Please agree to the terms of service", dialogMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);

		// "short" has 5 characters, one below the minimum of 6.
		fill("newbie", "short", "short", true);
		assertEquals("The password must be 6 to 25 characters long", field(R.id.lblErrorMessage));
		fill("newbie", "secret1", "secret2", true);
		assertEquals("The two passwords differ", field(R.id.lblErrorMessage));
		// "nb" has 2 characters, one below the nickname minimum of 3.
		fill("nb", "secret1", "secret1", true);
		assertEquals("The nickname must be 3 to 25 characters long", field(R.id.lblErrorMessage));
		// None of the refused submissions created an account.
		assertNull(cloud.account(USER));
	}

	@Test
	public void refusedCodeSaysSignInFailed() {
		// A code the stub never issued makes the exchange fail.
		callback("code=never-issued");
		waitForDialog("Sign-in failed");
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(login.get().isFinishing());
	}

	@Test
	public void errorCallbackClosesTheScreen() {
		// An error in the callback closes the screen at once, without a dialog.
		callback("error=access_denied");
		assertTrue(login.get().isFinishing());
	}
}
