/*
 * Lets the user turn the box's remote-service option on or off and set its member id, password and
 * device name, then sends the changes as one pipe-separated command over the admin socket held in
 * adminActivity.admskt. When the option is on, the commit first runs web-service steps on a worker
 * thread: validate the member, list the devices, then add this device. That thread reports to
 * handler, which sends the command, and the box's text reply comes back through tcpListener into
 * tcpHandler, which ends the flow with a dialog. A second path registers a serial number, scanned
 * as a QR code or typed, against an existing or new device, and on success commits the form
 * automatically. Before the web calls, the form's credentials are copied into
 * SharedPreferencesCredentialStore, and each request passes the MD5Encode form of the stored
 * password.
 */
package net.jaldanix.musedct2;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jaldanix.WebServices.ErrorMapping;
import net.jaldanix.WebServices.WebServicesApi;
import net.jaldanix.store.SharedPreferencesCredentialStore;

/**
 * The adminActivity static fields hermesEnable, hermesid and hermesdev hold the box's last known
 * settings. onCreate fills the form from them, and SendMessage2Box compares the form against them
 * and updates them, so only changed values go into a command.
 */
public class SettingHermesDDS extends Activity {
	private InputMethodManager keyboard;
	private ScrollView m_scrlview;
	/**
	 * Listener thread on the admin socket. It is started in onCreate and interrupted and joined in
	 * onDestroy, and its messages arrive in tcpHandler.
	 */
	tcpListener tcpEar1;
	private CheckBox chk_useHDDS;
	private EditText txt_HDDSdev, txt_HDDSid, txt_HDDSpwd;
	private Button DeviceSearch;
	private ImageView imview_back, imview_title;
	private Button btn_commit, registerDDS, btn_RegisterSN;
	private SharedPreferences prefs;
	private ProgressDialog dlg;
	private String client_IP;

	private SharedPreferencesCredentialStore credentialStore;

	/**
	 * Counts Timeout replies that arrive while a command is pending, and is reset to zero by a
	 * reply containing OK.
	 */
	int cmdTimeout = 0;
	int cmdOK = 0;
	/**
	 * Set by sendEMEMsg once a write returns, and cleared by an OK reply or by the second timeout.
	 * Timeout replies that arrive while it is false are ignored.
	 */
	boolean cmdPending = false;
	/**
	 * Filled in onCreate with the first device account of type com.google whose name matches the
	 * email pattern. It stays empty when there is none.
	 */
	private String m_strGoogleAccount = "";
	/**
	 * Decides what the OK reply's dialog does: when true it returns to MainActivity, when false it
	 * finishes this screen. While it is true, Disconnected replies are ignored.
	 */
	private boolean NeedtoRestart = false;
	/**
	 * Serial number from the QR scan. It is shown in the registration dialog and replaced by
	 * whatever is in that dialog's field when OK is pressed.
	 */
	private String GreenCardSN = "";
	/**
	 * Built after a successful serial edit or add from the success text, expiry date and service
	 * plan, then shown by RegisterGreenCardSuccess.
	 */
	private String success_message = "";
	/**
	 * Set just before RegisterGreenCardSuccess clicks btn_commit, so that click sends the settings
	 * at once without the web-service steps. The click handler clears it again.
	 */
	private boolean GreenCardSuccess = false;
	/**
	 * Index of the device picked in the search list. It is reset to 0 before the list is shown, so
	 * OK with no tap takes the preselected first entry.
	 */
	private int which_device = 0;

	// Request code for the QR code scanner
	private static final int CAMERA = 66;

	/**
	 * Routes every button and title-image click on the screen by comparing the clicked view with
	 * the stored widgets.
	 */
	private View.OnClickListener btnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == btn_commit) {

				// The field is assigned here because runnable reads credentialStore. Starting that
				// thread before this assignment would leave it null on the first commit.
				credentialStore = SharedPreferencesCredentialStore.getInstance(prefs);

				credentialStore.setAccount(txt_HDDSid.getText().toString());
				credentialStore.setPassword(txt_HDDSpwd.getText().toString());
				credentialStore.setclientIp(client_IP);

				// After a serial-number registration the service calls have already run, so the
				// command goes to the box directly.
				if (GreenCardSuccess) {
					SendMessage2Box();
					GreenCardSuccess = false;
				} else {
					if (txt_HDDSdev.getText().length() == 0) {
						txt_HDDSdev
								.setError(getString(R.string.DeviceIdEmpty));
					} else {
						// The button stays disabled until a failure dialog or cancelListener
						// re-enables it, which blocks a second commit while one is running.
						btn_commit.setEnabled(false);

						// Option on: the service steps run on a worker thread and report to
						// handler, which sends the command on success. The progress dialog stays
						// up until handler dismisses it.
						if (chk_useHDDS.isChecked()) {
							new Thread(runnable).start();
							dlg.setMessage(getString(R.string.museSendData));
							dlg.setIndeterminate(true);
							dlg.setCancelable(false);
							dlg.show();
						} else {
							String cmd;

							// Option off: if the box already has it off, only the bare CHANGE MRS
							// header is sent. Otherwise ENABLE MRS FALSE is appended and the
							// mirror field updated first, giving CHANGE MRS|ENABLE MRS|FALSE.
							cmd = "CHANGE MRS";
							if (adminActivity.hermesEnable
									.compareTo("FALSE") == 0) {
								sendEMEMsg(makeEMECmd(cmd));
							} else {
								cmd += "|ENABLE MRS|FALSE";
								adminActivity.hermesEnable = "FALSE";
								sendEMEMsg(makeEMECmd(cmd));
							}
						}
					}
				}

			} else if (v == imview_title || v == imview_back) {
				finish();
			} else if (v == registerDDS) {
				// Stores the client IP for the login screen and disables the button; onResume
				// re-enables it when this screen returns to the front.
				SharedPreferencesCredentialStore.getInstance(prefs)
						.setclientIp(client_IP);
				registerDDS.setEnabled(false);
				Intent intent = new Intent();
				intent.setClass(SettingHermesDDS.this, Login_google.class);
				startActivity(intent);
			} else if (v == btn_RegisterSN) {
				// Stays disabled until the scan result, the registration dialog's buttons or one
				// of its outcome paths re-enables it.
				btn_RegisterSN.setEnabled(false);
				new AlertDialog.Builder(SettingHermesDDS.this)
						.setIcon(R.drawable.ic_information)
						.setTitle(R.string.lblEnterSN)
						.setMessage(R.string.lblUseQRcode).setCancelable(false)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){@Override
							public void onClick(DialogInterface dialog, int which){
							// Asks an external scanner app for a QR code. Its answer returns
							// through onActivityResult with request code CAMERA.
							Intent intent = new Intent(
									"com.google.zxing.client.android.SCAN");
							intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
							try {
								startActivityForResult(intent, CAMERA);
							} catch (ActivityNotFoundException e) {
								// no QR code scanner on the phone: the serial number is typed
								RegisterGreenCard();
							}
						}})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Cancel skips scanning and opens the registration dialog
										// with GreenCardSN as it currently is.
										RegisterGreenCard();
									}
								}).show();
			}
		}
	};

	/**
	 * Handles text replies forwarded from tcpEar1, and the message object must be a String. The
	 * checks run in the order Timeout, OK, Disconnected, so a reply containing both Timeout and OK
	 * counts as a timeout.
	 */
	@SuppressLint("HandlerLeak")
	public Handler tcpHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String response = (String) msg.obj;

			if (response.contains("Timeout")) {
				// Only the second timeout gives up. With cmdTimeout at 0, the first Timeout makes
				// it 1 and nothing is shown; the next makes it 2, clears the pending flag and
				// shows the dialog.
				if (cmdPending) {
					cmdTimeout++;
					if (cmdTimeout >= 2) {
						cmdPending = false;
						if (dlg.isShowing())
							dlg.dismiss();
						// Stops the listener before the dialog so no further replies are handled.
						// The OK button checks again in case the thread is still alive.
						tcpEar1.interrupt();
						new AlertDialog.Builder(SettingHermesDDS.this)
								.setIcon(R.drawable.ic_information)
								.setTitle(
										getString(R.string.cInformation))
								.setMessage(getString(R.string.lblTimeout))
								.setCancelable(false)
								.setPositiveButton("OK",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												if (tcpEar1 != null) {
													if (tcpEar1.isAlive())
														tcpEar1.interrupt();
												}

												// CLEAR_TOP together with SINGLE_TOP brings back the
												// existing MainActivity instance and drops this
												// screen and anything above it from the task.
												Intent intent = new Intent(SettingHermesDDS.this,MainActivity.class);
												intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
												startActivity(intent);
											}
										}).show();
					}
				}
			} else if (response.contains("OK")) {
				// A reply containing OK ends the pending command and resets the timeout counter
				// before the success dialog appears.
				cmdPending = false;
				cmdTimeout = 0;
				if (dlg.isShowing())
					dlg.dismiss();
				if (NeedtoRestart) {
					// No dialog is built while the activity is finishing, since its window would
					// no longer be usable.
					if (!isFinishing()) {
						new AlertDialog.Builder(SettingHermesDDS.this)
								.setIcon(R.drawable.ic_information)
								.setTitle(
										getString(R.string.cInformation))
								.setMessage(getString(R.string.FuncSucceed))
								.setCancelable(false)
								.setPositiveButton("OK",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												if (tcpEar1 != null) {
													if (tcpEar1.isAlive())
														tcpEar1.interrupt();
												}
												
												Intent intent = new Intent(SettingHermesDDS.this, MainActivity.class);
												intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
												startActivity(intent);
											}
										}).show();
					}
				} else
					new AlertDialog.Builder(SettingHermesDDS.this)
							.setIcon(R.drawable.ic_information)
							.setTitle(
									getString(R.string.cInformation))
							.setMessage(getString(R.string.FuncSucceed))
							.setCancelable(false)
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											finish();
										}
									}).show();
			} else if (!NeedtoRestart && response.contains("Disconnected")) {
				// Reached only when NeedtoRestart is false and the reply mentions Disconnected.
				// The dialog then sends the user back to MainActivity after stopping the listener.
				if (dlg.isShowing())
					dlg.dismiss();
				new AlertDialog.Builder(SettingHermesDDS.this)
						.setIcon(R.drawable.ic_information)
						.setTitle(
								getString(R.string.cInformation))
						.setMessage(getString(R.string.Disconnected))
						.setCancelable(false)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										if (tcpEar1 != null) {
											if (tcpEar1.isAlive())
												tcpEar1.interrupt();
										}
										Intent intent = new Intent(SettingHermesDDS.this,MainActivity.class);
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
										startActivity(intent);
									}
								}).show();
			}
		}
	};

	/**
	 * Receives runnable's result as a Bundle whose value key holds either a marker or a
	 * web-service error code. It always dismisses the progress dialog first.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (dlg.isShowing())
				dlg.dismiss();
			Bundle data = msg.getData();
			String val = data.getString("value");
			String cmd = data.getString("cmd");

			// A new device was added, so the settings go to the box. The progress dialog is shown
			// again until tcpHandler handles the box's reply.
			if (val.equals("Add_New_Device")) {
				SendMessage2Box();
				dlg.setMessage(getString(R.string.museSendData));
				dlg.setIndeterminate(true);
				dlg.setCancelable(false);
				dlg.show();
			} else if (val.equals("Device_Exist")) {
				int roleType = data.getInt("roleType");
				// For role type 3 the user may confirm and send the settings anyway, or cancel and
				// get the commit button back. Any other role type only reports the duplicate name.
				if (roleType == 3) {
					new AlertDialog.Builder(SettingHermesDDS.this)
							.setIcon(R.drawable.ic_information)
							.setTitle(R.string.cInformation)
							.setMessage(
									R.string.lblMessageCameraNameDuplicate)
							.setOnCancelListener(cancelListener)
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											SendMessage2Box();
											dlg.setMessage(getString(R.string.museSendData));
											dlg.setIndeterminate(true);
											dlg.setCancelable(false);
											dlg.show();
										}
									})
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											btn_commit.setEnabled(true);
										}

									}).show();
				} else {
					new AlertDialog.Builder(SettingHermesDDS.this)
							.setIcon(R.drawable.ic_information)
							.setTitle(R.string.cInformation)
							.setMessage(R.string.lblMessageDeviceNameDuplicate)
							.setOnCancelListener(cancelListener)
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											btn_commit.setEnabled(true);
										}

									}).show();
				}
			} else if (!val.equals("I00018")) {
				// Any other value is shown as text from ErrorMapping, except I00018, for which no
				// dialog appears.
				new AlertDialog.Builder(SettingHermesDDS.this)
						.setIcon(R.drawable.ic_information)
						.setTitle(R.string.cInformation)
						.setMessage(
								ErrorMapping.getErrorCodeString(
										SettingHermesDDS.this, val))
						.setOnCancelListener(cancelListener)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										btn_commit.setEnabled(true);
									}

								}).show();
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_hermes_dds);

		// Allows network calls on the main thread. RegisterGreenCard calls the web services
		// straight from dialog click handlers, which run on that thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Cleared here so onResume fills the form only after a login started from this screen
		// reports success.
		SharedPreferencesCredentialStore.getInstance(prefs)
				.setRegisterSuccess(false);

		chk_useHDDS = (CheckBox) findViewById(R.id.ckHermesEnable);
		txt_HDDSid = (EditText) findViewById(R.id.edHermesID);
		txt_HDDSpwd = (EditText) findViewById(R.id.edHermesPWD);
		txt_HDDSdev = (EditText) findViewById(R.id.edDevId);

		btn_commit = (Button) findViewById(R.id.btn_OK);
		btn_commit.setOnClickListener(btnClickListener);

		imview_title = (ImageView) findViewById(R.id.titleback2);
		imview_title.setOnClickListener(btnClickListener);
		imview_back = (ImageView) findViewById(R.id.titleback1);
		imview_back.setOnClickListener(btnClickListener);

		registerDDS = (Button) findViewById(R.id.RgstrDDS);
		registerDDS.setOnClickListener(btnClickListener);

		btn_RegisterSN = (Button) findViewById(R.id.btn_RegisterSN);
		btn_RegisterSN.setOnClickListener(btnClickListener);

		keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		m_scrlview = (ScrollView) findViewById(R.id.sclview);
		// MyOnTouch hides the soft keyboard whenever the scrolling area is touched.
		m_scrlview.setOnTouchListener(new MyOnTouch());

		// The enable flag is held as the text TRUE or FALSE. Any value other than TRUE opens the
		// screen with the three fields disabled.
		if (adminActivity.hermesEnable.compareTo("TRUE") == 0) {
			chk_useHDDS.setChecked(true);

			txt_HDDSid.setEnabled(true);
			txt_HDDSpwd.setEnabled(true);
			txt_HDDSdev.setEnabled(true);
		} else {
			chk_useHDDS.setChecked(false);

			txt_HDDSid.setEnabled(false);
			txt_HDDSpwd.setEnabled(false);
			txt_HDDSdev.setEnabled(false);
		}

		// Keeps the three input fields and the serial button in step with the checkbox. The serial
		// button's visibility is set only here, when the box changes.
		chk_useHDDS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (!isChecked) {
					txt_HDDSid.setEnabled(false);
					txt_HDDSpwd.setEnabled(false);
					txt_HDDSdev.setEnabled(false);

					btn_RegisterSN.setVisibility(View.GONE);
				} else {
					txt_HDDSid.setEnabled(true);
					txt_HDDSpwd.setEnabled(true);
					txt_HDDSdev.setEnabled(true);

					btn_RegisterSN.setVisibility(View.VISIBLE);
				}
			}
		});

		// udpstr is a pipe-separated record. The MAC field, found at the MainActivity.udpField.MAC
		// index, is used below for the default device name.
		String udpstr = adminActivity.udpstr;
		String[] tks = udpstr.split("\\|");

		// The listener reads the same admin socket that sendEMEMsg writes to.
		tcpEar1 = new tcpListener(adminActivity.admskt, tcpHandler,
				getApplicationContext());
		tcpEar1.start();

		WifiManager wifi = (WifiManager) getApplicationContext()
				.getSystemService(WIFI_SERVICE);
		DhcpInfo dinfo = wifi.getDhcpInfo();

		// DhcpInfo holds the address as an int, and intToIp turns it into dotted form.
		client_IP = intToIp(dinfo.ipAddress);

		// m_strGoogleAccount starts empty, so this search runs on every creation. The break keeps
		// the first matching account.
		if (m_strGoogleAccount.equals("")) {
			Pattern emailPattern = Patterns.EMAIL_ADDRESS;
			Account[] accounts = AccountManager.get(this).getAccounts();
			for (Account account : accounts) {
				if (emailPattern.matcher(account.name).matches()
						&& account.type.equals("com.google")) {
					m_strGoogleAccount = account.name;
					break;
				}
			}
		}

		// A stored member id takes precedence over the account found on the device.
		if ("".equals(adminActivity.hermesid)) {
			txt_HDDSid.setText(m_strGoogleAccount);
		} else {
			txt_HDDSid.setText(adminActivity.hermesid);
		}

		txt_HDDSdev.setText(adminActivity.hermesdev);

		// With no stored device name, the default is the text MIOSB- followed by the MAC field of
		// udpstr.
		if (txt_HDDSdev.getText().toString().length() == 0)
			txt_HDDSdev.setText("MIOSB-"
					+ tks[MainActivity.udpField.MAC.value()]);

		// One dialog is created here and reused by the commit flow and by handler.
		dlg = new ProgressDialog(this);

		DeviceSearch = (Button) findViewById(R.id.btn_HDDSDevicesSearch);
		DeviceSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SearchDevices();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any non-null result for CAMERA is treated as a scan and opens the registration dialog
		// with its contents; resultCode plays no part.
		if (requestCode == CAMERA && data != null) {
			String contents = data.getStringExtra("SCAN_RESULT");
			String format = data.getStringExtra("SCAN_RESULT_FORMAT");
			Log.d("xZing", "contents: " + contents + " format: " + format);
			GreenCardSN = contents;
			RegisterGreenCard();
		} else {
			// Any other result, such as a scan closed with no data, only gives the serial button
			// back.
			btn_RegisterSN.setEnabled(true);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		// Re-enabled here because the register button disables itself before opening the login
		// screen.
		registerDDS.setEnabled(true);
		// When the store reports a successful registration, the stored account and password fill
		// the form and the option is switched on.
		if (SharedPreferencesCredentialStore.getInstance(prefs)
				.getRegisterSuccess()) {
			txt_HDDSid.setText(SharedPreferencesCredentialStore.getInstance(
					prefs).getAccount());
			txt_HDDSpwd.setText(SharedPreferencesCredentialStore.getInstance(
					prefs).getPassword());
			chk_useHDDS.setChecked(true);
		}
		super.onResume();
	}

	/**
	 * Writes the command bytes, in the platform default charset, to the admin socket. cmdPending
	 * is set only after the write returns, so after an IOException nothing is marked pending and
	 * no message is shown.
	 */
	protected void sendEMEMsg(String cmd) {
		try {
			OutputStream ostrm = adminActivity.admskt.getOutputStream();
			ostrm.write(cmd.getBytes());
			cmdPending = true;
		} catch (IOException e) {
		}
	}

	@SuppressLint("SimpleDateFormat")
	protected String makeEMECmd(String description) {
		String val;

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String strTime = sdf.format(new Date());

		// htmlEncode escapes characters such as < and & so the XML stays well formed. Pipe
		// separators pass through unchanged, so CHANGE MRS|ENABLE MRS|FALSE goes in exactly as
		// written.
		val = String
				.format("<?xml version='1.0' encoding='UTF-8'?>"
						+ "<UniMSG><AlarmSource>%s</AlarmSource>"
						+ "<TagID>%s</TagID><TagName>%s</TagName><Type>%s</Type>"
						+ "<Description>%s</Description><Time>%s</Time><Value>%s</Value></UniMSG>",
						"Muse Tools APP", "", "", "", TextUtils.htmlEncode(description), strTime, "");

		return val;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items, so the options menu is empty.
		return true;
	}

	@Override
	protected void onDestroy() {
		// Interrupting and then joining waits for the listener thread to end before the activity
		// goes away. An interrupt during the join is only printed.
		tcpEar1.interrupt();
		try {
			tcpEar1.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		tcpEar1 = null;

		super.onDestroy();
	}

	/**
	 * DhcpInfo keeps the first octet in the lowest byte, so bytes are read from low to high. For
	 * example, 0x0101A8C0 gives 0xC0, 0xA8, 0x01, 0x01, which is 192.168.1.1.
	 */
	public String intToIp(int address) {
		StringBuilder buf = new StringBuilder();
		buf.append(address & 0xff).append('.').append((address >> 8) & 0xff)
				.append('.').append((address >> 16) & 0xff).append('.')
				.append((address >> 24) & 0xff);
		return buf.toString();
	}

	/**
	 * Used by the device-search dialogs: cancelling one gives the search button back.
	 */
	private DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			DeviceSearch.setEnabled(true);
		}

	};

	/**
	 * Used by handler's result dialogs: cancelling one gives the commit button back.
	 */
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			btn_commit.setEnabled(true);
		}

	};

	/**
	 * Runs on the worker thread started by the commit click. It validates the member, finds the
	 * role type of a listed device with the same name, requests the device add, and posts exactly
	 * one Bundle to handler holding either a marker or the failing error code.
	 */
	Runnable runnable = new Runnable() {

		public void run() {

			String errorCodeValidator;
			// The argument is the MD5Encode form of the stored password with an empty second
			// value. The same argument is built for the other password-based requests in this
			// class.
			WebServicesApi appValidator = new WebServicesApi(
					SettingHermesDDS.this, "Member_Validator");
			Bundle bundleValidator = appValidator
					.webServiceRequest(MD5Encode.PasswordEncode(
							credentialStore.getPassword(), ""));
			errorCodeValidator = bundleValidator.getString("errorCode");

			// Only I00018 lets the flow continue; any other validator code goes to handler
			// unchanged.
			if (errorCodeValidator.equals("I00018")) {
				WebServicesApi DeviceList = new WebServicesApi(
						SettingHermesDDS.this, "Member_Device_List");
				Bundle bundleDeviceList = DeviceList
						.webServiceRequest(MD5Encode.PasswordEncode(
								credentialStore.getPassword(), ""));

				// memberCount gives how many bundles, named member0, member1 and so on, the loop
				// reads. A count of 0 leaves roleType at 0.
				int total_number = bundleDeviceList.getInt("memberCount");

				int roleType = 0;
				// The field is read on this worker thread. The comparison ignores case, so Cam1
				// matches cam1.
				String devNameString = txt_HDDSdev.getText().toString();
				for (int i = 0; i < total_number; i++) {
					if (devNameString
							.equalsIgnoreCase(bundleDeviceList
									.getBundle("member" + String.valueOf(i))
									.getString("roleName"))) {
						roleType = bundleDeviceList
								.getBundle("member" + String.valueOf(i))
								.getInt("roleType");
						break;
					}
				}

				credentialStore.setDeviceName(txt_HDDSdev.getText().toString());

				WebServicesApi addDevice = new WebServicesApi(
						SettingHermesDDS.this, "Member_GW_AddDevice");
				// Only the part of the member id before the first @ is sent, so abc@xyz becomes
				// abc. An id without @ is sent whole.
				Bundle bundle_ws = addDevice.webServiceRequest(txt_HDDSid
						.getText().toString().split("@")[0]);
				String strErrorCode = bundle_ws.getString("errorCode");

				// I00006 leads to the Add_New_Device marker, and W00018 to Device_Exist with the
				// role type found above. Every other code is forwarded for ErrorMapping.
				if (strErrorCode.equals("I00006")) {
					Log.i("", "Add device OK.");

					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString("value", "Add_New_Device");
					msg.setData(data);
					handler.sendMessage(msg);
				} else if (strErrorCode.equals("W00018")) {
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString("value", "Device_Exist");
					data.putInt("roleType", roleType);
					msg.setData(data);
					handler.sendMessage(msg);
				} else {
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString("value", strErrorCode);
					msg.setData(data);
					handler.sendMessage(msg);
				}
			} else {
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString("value", errorCodeValidator);
				msg.setData(data);
				handler.sendMessage(msg);
			}
		}
	};

	/**
	 * Touch listener for the scroll view. It always returns false so the scroll view still handles
	 * the touch itself.
	 */
	public class MyOnTouch implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return pageFlip(v, event);
		}

		// Hides the soft keyboard when the scroll view is touched
		public boolean pageFlip(View v, MotionEvent event) {
			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Log.d("onTouchEvent", "ACTION_DOWN");
					// Both checks avoid calling hideSoftInputFromWindow when there is no focused
					// view or the view has no window token.
					if (getCurrentFocus() != null) {
						if (getCurrentFocus().getWindowToken() != null) {
							keyboard.hideSoftInputFromWindow(
									getCurrentFocus().getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
						}
					}
				}
			}
			return false;
		}
	}

	/**
	 * Checks the device-name field after each edit: it sets an error on edDevId when
	 * isSpecialCharact fails and clears it otherwise. Edits to views with other ids are ignored.
	 */
	public class CustomTextWatcher implements TextWatcher {
		private View m_view;

		public CustomTextWatcher(View view) {
			m_view = view;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {

			switch (m_view.getId()) {
			case R.id.edDevId:
				boolean isSpecialCharacter01 = isSpecialCharact(s.toString());
				if (isSpecialCharacter01 == false) {
					txt_HDDSdev
							.setError(getString(R.string.strUnAcceptable));
				} else {
					txt_HDDSdev.setError(null);
				}
				break;
			}
		}

	}

	// Returns true when the input contains none of the disallowed characters
	public boolean isSpecialCharact(String inputstring) {
		boolean isSpecialChar;

		// Inside the negated class every later ^ is literal, so the caret is refused along with <
		// > ' " & \ / : ? * and |. The empty string matches and gives true, while cam:1 gives
		// false.
		String regExpn = "^[^<^>^'^\"^&^\\\\^/^:^?^\\*^|]*$";

		Pattern pattern = Pattern.compile(regExpn, Pattern.CASE_INSENSITIVE);

		Matcher matcher = pattern.matcher(inputstring);

		isSpecialChar = matcher.matches();

		return isSpecialChar;
	}

	/**
	 * Opens the serial-number dialog, prefilled from the form and the scanned serial. All work
	 * after OK runs in its click handler on the main thread, with a further dialog for each
	 * outcome.
	 */
	private void RegisterGreenCard() {
		LayoutInflater inflater = LayoutInflater.from(SettingHermesDDS.this);
		View snView = inflater
				.inflate(R.layout.activity_register_sn, null);
		final EditText GC_DDSID = (EditText) snView
				.findViewById(R.id.txt_DDSID);
		final EditText GC_DDSpwd = (EditText) snView
				.findViewById(R.id.txt_DDSPwd);
		final EditText GC_DDSName = (EditText) snView
				.findViewById(R.id.txt_DDSName);
		final EditText GC_SN = (EditText) snView
				.findViewById(R.id.txt_GreenCardSN);

		GC_DDSID.setText(txt_HDDSid.getText().toString());
		GC_DDSpwd.setText(txt_HDDSpwd.getText().toString());
		GC_DDSName.setText(txt_HDDSdev.getText().toString());
		GC_SN.setText(GreenCardSN);

		final SharedPreferencesCredentialStore credentialStore = SharedPreferencesCredentialStore
				.getInstance(prefs);

		// The form's values are stored now. On OK, the dialog's own id and password replace them.
		credentialStore.setAccount(txt_HDDSid.getText().toString());
		credentialStore.setPassword(txt_HDDSpwd.getText().toString());
		credentialStore.setclientIp(client_IP);

		btn_RegisterSN.setEnabled(false);

		new AlertDialog.Builder(SettingHermesDDS.this)
				.setIcon(R.drawable.ic_information)
				.setTitle(R.string.lblEnterSN).setView(snView)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						GreenCardSN = GC_SN.getText().toString();

						credentialStore.setGreenCardSN(GreenCardSN);

						credentialStore.setAccount(GC_DDSID.getText().toString());
						credentialStore.setPassword(GC_DDSpwd.getText().toString());

						String errorCodeSNEdit;

						// The dialog's name must be 3 to 40 characters inclusive. A two-letter
						// name, for example, shows lblDeviceNameErrorLength without any web call.
						if (GC_DDSName.getText().length() >= 3
								&& GC_DDSName.getText().length() <= 40) {
							String errorCodeSNPay;
							WebServicesApi snPay = new WebServicesApi(
									SettingHermesDDS.this, "Member_SN_Pay");
							Bundle bundleSNPay = snPay
									.webServiceRequest(MD5Encode
											.PasswordEncode(credentialStore.getPassword(),
													""));
							errorCodeSNPay = bundleSNPay
									.getString("errorCode");

							// With I00021, plan0's planPay and the top-level roleType are read.
							// Only roleType 3 with planPay "0" continues; every other pair shows
							// lblSNnotMIOSB and returns after re-enabling the button.
							if (errorCodeSNPay.equals("I00021")) {
								String strplanPay = bundleSNPay.getBundle(
										"plan0").getString("planPay");
								int Role_Type = bundleSNPay
										.getInt("roleType");

								if (Role_Type == 3 && strplanPay.equals("0")) {
								} else {
									new AlertDialog.Builder(
											SettingHermesDDS.this)
											.setIcon(R.drawable.ic_information)
											.setTitle(R.string.cInformation)
											.setMessage(R.string.lblSNnotMIOSB)
											.setPositiveButton(R.string.ok,
													null).show();
									btn_RegisterSN.setEnabled(true);
									return;
								}

								String errorCodeDeviceList;
								WebServicesApi deviceList = new WebServicesApi(
										SettingHermesDDS.this,
										"Member_Device_List");
								Bundle bundleDeviceList = deviceList
										.webServiceRequest(MD5Encode
												.PasswordEncode(
														credentialStore.getPassword(), ""));

								errorCodeDeviceList = bundleDeviceList
										.getString("errorCode");

								// With I00014, the device list is searched for the dialog's name,
								// ignoring case. Any other code is shown through ErrorMapping.
								if (errorCodeDeviceList.equals("I00014")) {
									int total_number = bundleDeviceList
											.getInt("memberCount");
									String DevName = GC_DDSName.getText()
											.toString();
									String role_name;
									int role_type = 1;
									String Oid = "";
									boolean isDeviceExist = false;
									// role_type is overwritten on every pass, but the break stops
									// at the match, so when isDeviceExist is true it holds the
									// matched device's type. It is read only in that case.
									for (int i = 0; i < total_number; i++) {
										role_type = bundleDeviceList
												.getBundle(
														"member"
																+ String.valueOf(i))
												.getInt("roleType");
										role_name = bundleDeviceList
												.getBundle(
														"member"
																+ String.valueOf(i))
												.getString("roleName");
										if (String.valueOf(DevName)
												.equalsIgnoreCase(
														String.valueOf(role_name))) {
											isDeviceExist = true;
											Oid = bundleDeviceList
													.getBundle(
															"member"
																	+ String.valueOf(i))
													.getString("oid");
											break;
										}
									}

									if (isDeviceExist) {
										// A matching device of role type 3 gets the serial through
										// the edit call, with its oid stored as the device id
										// first. A match of any other role type shows
										// lbltheSameName.
										if (role_type == 3) {
											credentialStore.setDeviceId(Oid);
											WebServicesApi snEdit = new WebServicesApi(
													SettingHermesDDS.this,
													"Member_App_SN_edit");
											Bundle bundleSNEdit = snEdit
													.webServiceRequest(MD5Encode
															.PasswordEncode(
																	credentialStore.getPassword(),
																	""));
											errorCodeSNEdit = bundleSNEdit
													.getString("errorCode");
											Log.i("pSettingHermesDDS",
													"errorCodeValidator = "
															+ errorCodeSNEdit);

											// I00023 copies the dialog's values into the form and
											// builds success_message from device0's endDate and
											// servicePlan. RegisterGreenCardSuccess then commits
											// the form.
											if (errorCodeSNEdit
													.equals("I00023")) {
												chk_useHDDS.setChecked(true);

												txt_HDDSid.setText(GC_DDSID
														.getText().toString());
												txt_HDDSpwd.setText(GC_DDSpwd
														.getText().toString());
												txt_HDDSdev.setText(GC_DDSName
														.getText().toString());

												Bundle device0 = bundleSNEdit
														.getBundle("device0");

												success_message = getString(R.string.FuncSucceed)
														+ "\n"
														+ getString(R.string.lblExpiryDate)
														+ device0.getString("endDate")
														+ "\n"
														+ getString(R.string.lblServicePlan)
														+ device0.getString("servicePlan");
												RegisterGreenCardSuccess();
											} else if (txt_HDDSdev.getText()
													.toString().length() >= 3
													&& txt_HDDSdev.getText()
															.toString()
															.length() <= 40) {
												// This length test reads the form's device field,
												// not the dialog's. Within 3 to 40 characters the
												// edit call's error code is shown; otherwise the
												// length message is.
												new AlertDialog.Builder(
														SettingHermesDDS.this)
														.setIcon(R.drawable.ic_information)
														.setTitle(
																R.string.cInformation)
														.setMessage(
																ErrorMapping
																		.getErrorCodeString(
																				SettingHermesDDS.this,
																				errorCodeSNEdit))
														.setPositiveButton(
																R.string.ok,
																null).show();
											} else {
												new AlertDialog.Builder(
														SettingHermesDDS.this)
														.setIcon(R.drawable.ic_information)
														.setTitle(
																R.string.cInformation)
														.setMessage(
																R.string.lblDeviceNameErrorLength)
														.setPositiveButton(
																R.string.ok,
																null).show();
											}
										} else {
											new AlertDialog.Builder(
													SettingHermesDDS.this)
													.setIcon(R.drawable.ic_information)
													.setTitle(
															R.string.cInformation)
													.setMessage(
															R.string.lbltheSameName)
													.setPositiveButton(
															R.string.ok, null)
													.show();
										}
									} else {
										// No listed device has the name, so the user must confirm
										// before the add call. That call stores the dialog's name
										// as the device name first.
										new AlertDialog.Builder(
												SettingHermesDDS.this)
												.setIcon(R.drawable.ic_information)
												.setTitle(R.string.cInformation)
												.setMessage(
														R.string.lbladdDevice)
												.setPositiveButton(
														R.string.ok,
														new DialogInterface.OnClickListener() {

															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																credentialStore.setDeviceName(GC_DDSName
																		.getText()
																		.toString());
																String errorCodeSNAdd;
																WebServicesApi snAdd = new WebServicesApi(
																		SettingHermesDDS.this,
																		"Member_App_SN_add");
																Bundle bundleSNAdd = snAdd
																		.webServiceRequest(MD5Encode
																				.PasswordEncode(
																						credentialStore.getPassword(),
																						""));
																errorCodeSNAdd = bundleSNAdd
																		.getString("errorCode");
																Log.i("pSettingHermesDDS",
																		"errorCodeValidator = "
																				+ errorCodeSNAdd);

																// Same outcomes as the edit call: I00023 fills the
																// form and commits; anything else shows the error
																// code or the length message.
																if (errorCodeSNAdd
																		.equals("I00023")) {
																	chk_useHDDS.setChecked(true);

																	txt_HDDSid
																			.setText(GC_DDSID
																					.getText()
																					.toString());
																	txt_HDDSpwd
																			.setText(GC_DDSpwd
																					.getText()
																					.toString());
																	txt_HDDSdev
																			.setText(GC_DDSName
																					.getText()
																					.toString());

																	Bundle device0 = bundleSNAdd
																			.getBundle("device0");

																	success_message = getString(R.string.FuncSucceed)
																			+ "\n"
																			+ getString(R.string.lblExpiryDate)
																			+ device0.getString("endDate")
																			+ "\n"
																			+ getString(R.string.lblServicePlan)
																			+ device0.getString("servicePlan");
																	RegisterGreenCardSuccess();
																} else if (txt_HDDSdev
																		.getText()
																		.toString()
																		.length() >= 3
																		&& txt_HDDSdev
																				.getText()
																				.toString()
																				.length() <= 40) {
																	new AlertDialog.Builder(
																			SettingHermesDDS.this)
																			.setIcon(R.drawable.ic_information)
																			.setTitle(
																					R.string.cInformation)
																			.setMessage(
																					ErrorMapping
																							.getErrorCodeString(
																									SettingHermesDDS.this,
																									errorCodeSNAdd))
																			.setPositiveButton(
																					R.string.ok,
																					null)
																			.show();
																} else {
																	new AlertDialog.Builder(
																			SettingHermesDDS.this)
																			.setIcon(R.drawable.ic_information)
																			.setTitle(
																					R.string.cInformation)
																			.setMessage(
																					R.string.lblDeviceNameErrorLength)
																			.setPositiveButton(
																					R.string.ok,
																					null)
																			.show();
																}
															}

														})
												.setNegativeButton(
														R.string.cancel, null)
												.show();
									}
								}
								else {
									new AlertDialog.Builder(
											SettingHermesDDS.this)
											.setIcon(R.drawable.ic_information)
											.setTitle(R.string.cInformation)
											.setMessage(
													ErrorMapping
															.getErrorCodeString(
																	SettingHermesDDS.this,
																	errorCodeDeviceList))
											.setPositiveButton(R.string.ok,
													null).show();
								}
							} else {
								new AlertDialog.Builder(SettingHermesDDS.this)
										.setIcon(R.drawable.ic_information)
										.setTitle(R.string.cInformation)
										.setMessage(
												ErrorMapping.getErrorCodeString(
														SettingHermesDDS.this,
														errorCodeSNPay))
										.setPositiveButton(R.string.ok, null)
										.show();
							}
							// Reached on every path after the length check except the early
							// return, which re-enables the button itself.
							btn_RegisterSN.setEnabled(true);
						} else {
							new AlertDialog.Builder(SettingHermesDDS.this)
									.setIcon(R.drawable.ic_information)
									.setTitle(R.string.cInformation)
									.setMessage(
											R.string.lblDeviceNameErrorLength)
									.setPositiveButton(R.string.ok, null)
									.show();
							btn_RegisterSN.setEnabled(true);
						}
					}

				})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Cancel changes nothing stored beyond what was written when the
								// dialog opened, and only gives the serial button back.
								btn_RegisterSN.setEnabled(true);
							}
						}).show();
	}

	/**
	 * OK sets GreenCardSuccess and clicks commit, so the values just filled into the form go to
	 * the box with no further web calls.
	 */
	private void RegisterGreenCardSuccess() {
		new AlertDialog.Builder(SettingHermesDDS.this)
				.setIcon(R.drawable.ic_information)
				.setTitle(getString(R.string.cInformation))
				.setMessage(success_message)
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								GreenCardSuccess = true;
								btn_commit.performClick();
							}
						}).show();
	}

	/**
	 * Looks up the member's devices of role type 3 and lets the user pick one as the device name.
	 */
	private void SearchDevices() {
		List<String> devList = new ArrayList<String>();

		// An empty password stops here with a warning, before anything is stored and before the
		// search button is disabled.
		if (txt_HDDSpwd.getText().toString().equals("")) {
			new AlertDialog.Builder(SettingHermesDDS.this)
					.setIcon(R.drawable.ic_information)
					.setTitle(R.string.cInformation)
					.setMessage(R.string.lblNoPasswordWarning)
					.setPositiveButton(android.R.string.ok, null).show();
		} else {
			DeviceSearch.setEnabled(false);
			// This local store hides the field of the same name, and the thread below reads this
			// local one.
			SharedPreferencesCredentialStore credentialStore = SharedPreferencesCredentialStore
					.getInstance(prefs);

			credentialStore.setAccount(txt_HDDSid.getText().toString());
			credentialStore.setPassword(txt_HDDSpwd.getText().toString());
			credentialStore.setclientIp(client_IP);

			// The web requests run off the UI thread; their answers are shown on it.
			new Thread(new Runnable() {
				public void run() {
					WebServicesApi appValidator = new WebServicesApi(
							SettingHermesDDS.this, "Member_Validator");
					Bundle bundleValidator = appValidator
							.webServiceRequest(MD5Encode.PasswordEncode(
									credentialStore.getPassword(), ""));

					String errorCodeValidator = bundleValidator.getString("errorCode");

					if (errorCodeValidator.equals("I00018")) {
						WebServicesApi DeviceList = new WebServicesApi(
								SettingHermesDDS.this, "Member_Device_List");
						Bundle bundleDeviceList = DeviceList
								.webServiceRequest(MD5Encode.PasswordEncode(
										credentialStore.getPassword(), ""));

						int total_number = bundleDeviceList.getInt("memberCount");
						String DevName = txt_HDDSdev.getText().toString();
						String role_name;
						int role_type = 1;
						boolean isDeviceExist = false;
						// Unlike the commit path, every role-3 device is collected whatever its
						// name. For example, members of types 3, 1, 3 give a list of two names.
						for (int i = 0; i < total_number; i++) {
							role_type = bundleDeviceList.getBundle(
									"member" + String.valueOf(i)).getInt("roleType");
							role_name = bundleDeviceList.getBundle(
									"member" + String.valueOf(i)).getString("roleName");
							if (role_type == 3) {
								devList.add(role_name);
								isDeviceExist = true;
							}
						}

						if (!isDeviceExist) {
							runOnUiThread(new Runnable() {
								public void run() {
									new AlertDialog.Builder(SettingHermesDDS.this)
											.setIcon(R.drawable.ic_information)
											.setTitle(R.string.cInformation)
											.setMessage(R.string.lblnoDeviceExist)
											.setOnCancelListener(onCancelListener)
											.setPositiveButton(android.R.string.ok,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															DeviceSearch.setEnabled(true);
														}
													}).show();
								}
							});
							// Returns after posting the dialog; its OK button or onCancelListener
							// re-enables the search button.
							return;
						}

						// The names are copied into an array because setSingleChoiceItems takes
						// one and both click handlers index into it.
						final String[] devicelist_tmp = new String[devList.size()];

						for (int i = 0; i < devList.size(); i++) {
							devicelist_tmp[i] = devList.get(i);
						}

						which_device = 0;
						runOnUiThread(new Runnable() {
							public void run() {
								new AlertDialog.Builder(SettingHermesDDS.this)
										.setIcon(R.drawable.ic_information)
										.setTitle(R.string.lblDeviceList).setCancelable(false)
										.setPositiveButton(android.R.string.ok,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog, int which) {
														// OK sets the field from which_device, which is 0
														// unless an entry was tapped.
														txt_HDDSdev
																.setText(devicelist_tmp[which_device]);
														DeviceSearch.setEnabled(true);
													}
												})
										.setSingleChoiceItems(devicelist_tmp, 0,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog, int which) {
														// Tapping an entry fills the field at once and
														// remembers its index for OK. The dialog cannot be
														// cancelled, so only OK closes it.
														which_device = which;
														txt_HDDSdev.setText(devicelist_tmp[which]);
														DeviceSearch.setEnabled(true);
													}
												}).show();
							}
						});

					} else {
						// Any validator code other than I00018 is shown through ErrorMapping, and
						// the search button comes back on OK or cancel.
						runOnUiThread(new Runnable() {
							public void run() {
								new AlertDialog.Builder(SettingHermesDDS.this)
										.setIcon(R.drawable.ic_information)
										.setTitle(R.string.cInformation)
										.setOnCancelListener(onCancelListener)
										.setMessage(
												ErrorMapping.getErrorCodeString(
														SettingHermesDDS.this,
														errorCodeValidator))
										.setPositiveButton(android.R.string.ok,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog, int which) {
														DeviceSearch.setEnabled(true);
													}
												}).show();
							}
						});
					}
				}
			}).start();
		}
	}

	/**
	 * Builds CHANGE MRS followed by label|value pairs for id, password, device name and the enable
	 * flag. Each is added only when it differs from the adminActivity copy, except the password,
	 * which is added whenever it is non-empty. A new password abc and name Cam2 give CHANGE
	 * MRS|CHANGE MRS MEMBER PASSWORD|abc|CHANGE MRS DEVICE NAME|Cam2.
	 */
	private void SendMessage2Box() {
		String cmd;
		boolean henable;
		String henablestring;

		cmd = "CHANGE MRS";

		String setid = txt_HDDSid.getText().toString();
		// Each mirror field is updated as soon as its part is appended, before anything is written
		// to the socket.
		if (setid.compareTo(adminActivity.hermesid) != 0) {
			cmd += "|CHANGE MRS MEMBER ID|" + setid;
			adminActivity.hermesid = setid;
		}

		String newpw = txt_HDDSpwd.getText().toString();
		if (newpw.length() > 0) {
			cmd += "|CHANGE MRS MEMBER PASSWORD|" + newpw;

		}

		String devid = txt_HDDSdev.getText().toString();
		if (devid.compareTo(adminActivity.hermesdev) != 0) {
			cmd += "|CHANGE MRS DEVICE NAME|" + devid;
			adminActivity.hermesdev = devid;
		}

		henable = chk_useHDDS.isChecked();
		if (henable)
			henablestring = "TRUE";
		else
			henablestring = "FALSE";
		// The flag is compared as the text TRUE or FALSE, and no ENABLE part is added when it
		// already matches.
		if (adminActivity.hermesEnable.compareTo(henablestring) != 0) {
			if (henable) {
				cmd += "|ENABLE MRS|TRUE";
				adminActivity.hermesEnable = "TRUE";
			} else {
				cmd += "|ENABLE MRS|FALSE";
				adminActivity.hermesEnable = "FALSE";
			}
		}

		sendEMEMsg(makeEMECmd(cmd));
	}
}
