package net.jaldanix.musedct2;

import net.jaldanix.stub.GatewayStub;
import net.jaldanix.stub.SignInStub;
import net.jaldanix.stub.WebServiceStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app (MainActivity under Robolectric) with the gateway, web service and sign-in
 * stand-ins beside it, lets the discovery run, and prints what the screen holds. Run it as the
 * README says.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		AppTestSupport.resetApp();
		GatewayStub gateway = AppTestSupport.startGateway();
		WebServiceStub cloud = AppTestSupport.startCloud();
		SignInStub google = new SignInStub();
		google.start(SignInStub.DEFAULT_KEYSTORE);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		AppTestSupport.waitFor("the discovery", () -> main.get().findViewById(R.id.butRefresh).isEnabled());
		System.out.println("=== MainActivity shows:");
		for (String text : AppTestSupport.screenText(main.get()))
			System.out.println("  " + text);
		main.pause().stop().destroy();
		google.stop();
		cloud.stop();
		gateway.stop();
	}
}
