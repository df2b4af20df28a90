/*
 * Helpers shared by the Robolectric tests. They start the GatewayStub and WebServiceStub, reset
 * the app's static fields, log in through adminActivity, and run a scripted box on a local socket.
 * The app answers on background threads that post work to the main looper. So every wait
 * alternates between checking a condition and idling that looper, and the dialog helpers read the
 * latest AlertDialog through its shadow.
 */
package net.jaldanix.musedct2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.jaldanix.stub.GatewayStub;
import net.jaldanix.stub.WebServiceStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/** Drives the app as a user would: starts the gateway stand-in, waits with the main looper running. */
class AppTestSupport {

	static GatewayStub startGateway() throws IOException {
		GatewayStub gateway = new GatewayStub(Paths.get(GatewayStub.DEFAULT_SETTINGS));
		gateway.start();
		return gateway;
	}

	static WebServiceStub startCloud() throws IOException {
		WebServiceStub cloud = new WebServiceStub(Paths.get(WebServiceStub.DEFAULT_SERIALS));
		cloud.start();
		return cloud;
	}

	/**
	 * Resets the app's static state that a previous test may have left, and gives the phone the
	 * Wi-Fi DHCP answer a device has (this machine's loopback address).
	 */
	static void resetApp() {
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007F;
		dhcp.netmask = 0x000000FF;
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		// These static fields outlive any activity, so a value set in one test would otherwise
		// carry into the next.
		MainActivity.isPressback = false;
		adminActivity.isPressBack = false;
		adminActivity.admskt = null;
		adminActivity.hermesid = "";
		adminActivity.hermesdev = "";
		adminActivity.hermesEnable = "not specified";
	}

	/** Runs the main looper until the condition holds; fails after 20 s. */
	static void waitFor(String what, BooleanSupplier condition) {
		waitFor(what, 20, condition);
	}

	static void waitFor(String what, int seconds, BooleanSupplier condition) {
		// The deadline is computed in long and checked before each idle. A condition that already
		// holds never fails, even with 0 seconds; a false one at 0 seconds fails on the first
		// check.
		long deadline = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			// Idling runs the work posted to the main thread, and the sleep gives background
			// threads time to post more. One last idle after the loop runs work posted together
			// with the final result.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Keeps idling the main looper instead of blocking it. Like any wait it is capped at 20 s, so
	 * pause(30000) fails after 20 s.
	 */
	static void pause(long millis) {
		long end = System.currentTimeMillis() + millis;
		waitFor(millis + " ms", () -> System.currentTimeMillis() >= end);
	}

	/** The message of the newest AlertDialog still showing, or null. */
	static String dialogMessage() {
		// Only a dialog that is still showing and has a message counts. A dismissed dialog or one
		// with no message gives null, so waitForDialog keeps waiting.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog == null || !dialog.isShowing() || shadowOf(dialog).getMessage() == null)
			return null;
		return shadowOf(dialog).getMessage().toString();
	}

	static void waitForDialog(String message) {
		// Uses equals, so the whole message must match, not just its start.
		waitFor("dialog \"" + message + "\"", () -> message.equals(dialogMessage()));
	}

	static void clickDialog(int whichButton) {
		// A dialog must already exist. The idle afterwards runs the handlers the click posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(whichButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs in to the gateway through adminActivity, as MainActivity starts it. */
	static ActivityController<adminActivity> login(GatewayStub gateway, String password) {
		// After isLogin is true, also waits for the listener thread handling QUERY MRS ID to end,
		// so the gateway's MRS values are in place on return.
		ActivityController<adminActivity> admin = login(gateway.record(), password);
		waitFor("QUERY MRS ID", () -> !admin.get().tcpEar.isAlive());
		return admin;
	}

	static ActivityController<adminActivity> login(String record, String password) {
		Intent intent = new Intent();
		intent.putExtra(MainActivity.UDPSTR, record);
		intent.putExtra(MainActivity.ADMPWD, password);
		// setup() takes the activity through create, start, resume and visible, which begins the
		// login from the intent extras.
		ActivityController<adminActivity> admin = Robolectric.buildActivity(adminActivity.class, intent).setup();
		waitFor("login", () -> admin.get().isLogin);
		return admin;
	}

	/**
	 * Logs in to a scripted box that answers QUERY MRS ID (no cloud account) and each other message
	 * as the script says.
	 */
	static ActivityController<adminActivity> loginToBox(Function<String, byte[]> script) throws IOException {
		// QUERY MRS ID is answered here and never reaches the script, so a script only sees later
		// commands.
		ActivityController<adminActivity> admin = login(scriptedBox(message -> message.contains("QUERY MRS ID")
				? reply("OK", "QUERY MRS ID|:||FALSE") : script.apply(message)), "admin");
		waitFor("QUERY MRS ID", () -> !admin.get().tcpEar.isAlive());
		return admin;
	}

	/** A box's reply to a command. */
	static byte[] reply(String result, String description) {
		// The result and description are inserted without escaping, so a caller must pass text
		// that is already valid XML content.
		return ("<?xml version='1.0' encoding='UTF-8'?><UniMSG><Result>" + result + "</Result><Description>"
				+ description + "</Description></UniMSG>").getBytes(StandardCharsets.UTF_8);
	}

	/** A script's answer that resets the connection. */
	static final byte[] RESET = new byte[0];

	/**
	 * A box that accepts one login and then answers each later message with what the script
	 * returns for it (nothing for null). Returns the discovery record that points at it.
	 */
	static String scriptedBox(Function<String, byte[]> script) throws IOException {
		// Port 0 picks a free port, and a backlog of 1 queues one client. The server socket closes
		// right after the first accept, so an app that reconnects cannot reach this box again.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (Socket socket = server.accept()) {
				server.close();
				byte[] buffer = new byte[4096];
				// Each read is taken as one whole message, so a command must arrive in a single
				// chunk. The loop ends at end of stream or when the app closes the socket.
				for (int n; (n = socket.getInputStream().read(buffer)) > 0;) {
					String message = new String(buffer, 0, n, StandardCharsets.UTF_8);
					// A message containing <Password> is the login and always gets a bare OK
					// without reaching the script.
					byte[] reply = message.contains("<Password>")
							? "<?xml version='1.0' encoding='UTF-8'?><UniMSG><Result>OK</Result></UniMSG>".getBytes()
							: script.apply(message);
					// Compared by identity: only the RESET array itself resets the connection, not
					// any other empty array. Linger 0 makes the close send a reset instead of a
					// normal close.
					if (reply == RESET) {
						socket.setSoLinger(true, 0);
						break;
					}
					// A null answer sends nothing, leaving the app waiting for its own timeout.
					if (reply != null)
						socket.getOutputStream().write(reply);
				}
			} catch (IOException e) {
				// the app closed the connection
			}
		}).start();
		// The port of this server goes into the record; the other fields are constant.
		return "UNISVRUDP|DISCOVERY|127.0.0.1|" + server.getLocalPort()
				+ "|8013|8080|9600,8,N,1|0011223344BB|READY|Scripted|1|1|OFF|255.0.0.0|127.0.0.254|127.0.0.53|FALSE";
	}

	/** Opens a screen and returns its controller. */
	static <T extends Activity> ActivityController<T> open(Class<T> screen) {
		return Robolectric.buildActivity(screen).setup();
	}

	/** Every text a person sees on the screen, top to bottom. */
	static List<String> screenText(Activity activity) {
		return screenText(activity.getWindow().getDecorView());
	}

	static List<String> screenText(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	/**
	 * Skips a view that is not visible, together with its whole subtree. A view's own text comes
	 * before its children's, which gives depth-first order.
	 */
	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}
}
