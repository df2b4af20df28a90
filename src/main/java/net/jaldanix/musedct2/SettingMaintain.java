/*
 * Screen that sends maintenance commands (soft reset, hard reset, rename) to the device over the
 * shared admin socket as XML messages and reacts to the replies. Each command is wrapped by
 * makeEMECmd and written by sendEMEMsg. It then sets cmdPending and shows a blocking progress
 * dialog. A listener thread started in onCreate on the same socket posts strings to tcpHandler.
 * That handler counts "Timeout" notices while a command is pending and reads the Description of
 * other replies through getDescription. It then either returns to MainActivity or confirms the
 * rename. onDestroy interrupts and joins the listener, and touching the scroll view hides the soft
 * keyboard.
 */
package net.jaldanix.musedct2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SettingMaintain extends Activity {
	private Button btn_soft;
	private Button btn_hard;
	private Button btn_change_name;
	private ImageView imview_title;
	private ImageView imview_back;
	private EditText txt_MIOSB_name;

	/**
	 * Listener thread on adminActivity.admskt that reports through tcpHandler; it is interrupted
	 * on the second timeout, before returning to MainActivity, and in onDestroy.
	 */
	tcpListener tcpEar1;

	/**
	 * Counts "Timeout" messages received while cmdPending is true; reaching 2 abandons the
	 * command.
	 */
	int cmdTimeout = 0;
	boolean cmdPending = false;
	/**
	 * Set once a reset is confirmed, so that a "Disconnected" message is then handled as a reply
	 * instead of raising the disconnection alert.
	 */
	private boolean isRestart = false;

	/**
	 * Shared non-cancelable progress dialog, shown by every command and dismissed by tcpHandler on
	 * a reply or on the second timeout.
	 */
	private ProgressDialog dlg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_maintain);

		btn_soft = (Button) findViewById(R.id.btn_softreset);
		btn_soft.setOnClickListener(btnListener);
		btn_hard = (Button) findViewById(R.id.btn_hardreset);
		btn_hard.setOnClickListener(btnListener);

		imview_title = (ImageView) findViewById(R.id.titleback2);
		imview_title.setOnClickListener(btnListener);
		
		imview_back = (ImageView) findViewById(R.id.titleback1);
		imview_back.setOnClickListener(btnListener);

		// tcpHandler is a field initializer, so it already exists when the listener is built here.
		tcpEar1 = new tcpListener(adminActivity.admskt, tcpHandler,
				getApplicationContext());
		tcpEar1.start();

		btn_change_name = (Button) findViewById(R.id.btn_Change_MIOSB_Name);
		btn_change_name.setOnClickListener(btnListener);

		txt_MIOSB_name = (EditText) findViewById(R.id.txt_miosb_name);
		// Prefilled from adminActivity.museName, which is only overwritten after the device
		// answers a rename.
		txt_MIOSB_name.setText(adminActivity.museName);

		dlg = new ProgressDialog(this);
		// Both are used by MyOnTouch to hide the keyboard when the page is touched.
		keyboard = (InputMethodManager) SettingMaintain.this.getSystemService(Context.INPUT_METHOD_SERVICE);
		m_scrollView = (ScrollView)findViewById(R.id.scrollView1);
		m_scrollView.setOnTouchListener(new MyOnTouch());
	}

	private View.OnClickListener btnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == btn_soft) {
				AlertDialog.Builder sdlg = new AlertDialog.Builder(
						SettingMaintain.this);
				sdlg.setIcon(R.drawable.ic_config);
				sdlg.setTitle(R.string.softreset);
				sdlg.setMessage(R.string.lblRUsureSoft);
				sdlg.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						});
				sdlg.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Set before sending so the disconnect that may follow the reset
								// reaches the reply branch of tcpHandler.
								isRestart = true;
								String cmdDescb = "SOFT RESET";
								sendEMEMsg(makeEMECmd(cmdDescb));
								cmdPending = true;

								dlg.setMessage(getString(R.string.museSendData));
								dlg.setIndeterminate(true);
								dlg.setCancelable(false);
								dlg.show();
							}
						});
				sdlg.show();
			} else if (v == btn_hard) {
				AlertDialog.Builder sdlg = new AlertDialog.Builder(
						SettingMaintain.this);
				sdlg.setIcon(R.drawable.ic_config);
				sdlg.setTitle(R.string.hardreset);
				sdlg.setMessage(R.string.lblRUsureHard);
				sdlg.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						});
				sdlg.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								isRestart = true;
								String cmdDescb = "HARD RESET";
								sendEMEMsg(makeEMECmd(cmdDescb));
								cmdPending = true;
								dlg.setMessage(getString(R.string.museSendData));
								dlg.setIndeterminate(true);
								dlg.setCancelable(false);
								dlg.show();
							}
						});
				sdlg.show();
			} else if (v == imview_title || v == imview_back) {
				SettingMaintain.this.finish();
			} else if (v == btn_change_name) {
				// The new name follows a "|" after the command word; unlike the resets, no
				// confirmation dialog is shown first.
				String sendString = "CHANGE MG NAME|" + txt_MIOSB_name.getText().toString();
				sendEMEMsg(makeEMECmd(sendString));
				cmdPending = true;
				dlg.setMessage(getString(R.string.museSendData));
				dlg.setIndeterminate(true);
				dlg.setCancelable(false);
				dlg.show();
			}

		}
	};

	/**
	 * Writes the bytes in the platform default charset; an IOException is dropped, so callers
	 * still mark the command pending.
	 */
	protected void sendEMEMsg(String str) {
		try {
			OutputStream ostrm = adminActivity.admskt.getOutputStream();
			ostrm.write(str.getBytes());
		} catch (IOException e) {
		}
	}

	@SuppressLint("SimpleDateFormat")
	protected String makeEMECmd(String xmlstr) {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String strTime = sdf.format(new Date());
		// Only AlarmSource, Description and Time carry values. htmlEncode escapes markup
		// characters, so makeEMECmd("CHANGE MG NAME|A&B") puts "CHANGE MG NAME|A&amp;B" into
		// Description and a name cannot break the XML.
		String val = String
				.format("<?xml version='1.0' encoding='UTF-8'?><UniMSG><AlarmSource>%s</AlarmSource><TagID>%s</TagID><TagName>%s</TagName><Type>%s</Type><Description>%s</Description><Time>%s</Time><Value>%s</Value></UniMSG>",
						"Muse Tools APP", "", "", "", TextUtils.htmlEncode(xmlstr), strTime, "");

		return val;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu is inflated; returning true only lets the empty menu be shown.
		return true;
	}

	@Override
	protected void onDestroy() {
		// Interrupt then join blocks the UI thread until the listener exits, so it cannot post to
		// tcpHandler after the activity is gone.
		tcpEar1.interrupt();
		try {
			tcpEar1.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		tcpEar1 = null;
		super.onDestroy();
	}

	@SuppressLint("HandlerLeak")
	public Handler tcpHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Either a status notice containing "Timeout" or "Disconnected", or the XML text of a
			// reply.
			String str = (String) msg.obj;
			if (str.contains("Timeout")) {
				// Timeouts with no command pending are ignored. After a send, the first Timeout
				// makes cmdTimeout 1 and does nothing more. The second makes it 2, closes the
				// dialog, stops the listener and shows the alert.
				if (cmdPending == true) {
					cmdTimeout++;
					if (cmdTimeout >= 2) // Max timeout = 2 retry_interval
					{
						cmdPending = false;
						if (dlg.isShowing()) {
							dlg.dismiss();
						}
						tcpEar1.interrupt();
						new AlertDialog.Builder(SettingMaintain.this)
								.setIcon(R.drawable.ic_information)
								.setTitle(getString(R.string.cInformation))
								.setMessage(getString(R.string.lblTimeout))
								.setCancelable(false)
								.setPositiveButton(
										"OK",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int id) {
												if (tcpEar1 != null) {
													if (tcpEar1.isAlive())
														tcpEar1.interrupt();
												}
												Intent intent = new Intent(
														SettingMaintain.this,
														MainActivity.class);
												// CLEAR_TOP with SINGLE_TOP brings the existing
												// MainActivity forward and finishes the activities
												// above it, this one included, instead of creating a
												// new MainActivity.
												intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
												startActivity(intent);

											}
										}).show();
					}
				}
			} else {
				// Any non-timeout message comes here, unless it contains "Disconnected" and no
				// reset has been confirmed.
				if (isRestart || !str.contains("Disconnected")) {
					if (dlg.isShowing())
						dlg.dismiss();
					
					String res = getDescription(str);
					System.out.printf("Result: %s\n", res);
					
					// The Description is matched against the command texts sent above, so a reply
					// naming a reset leaves this screen.
					if (res.contains("HARD RESET") || res.contains("SOFT RESET")) {
						if (tcpEar1 != null) {
							if (tcpEar1.isAlive())
								tcpEar1.interrupt();
						}
						Context pc = SettingMaintain.this;
						Intent intent = new Intent(SettingMaintain.this,
								MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					} else if (res.contains("CHANGE MG NAME")) {
						// The name is read from the field when the reply arrives, not when the
						// command was sent.
						adminActivity.museName = txt_MIOSB_name.getText().toString();
						new AlertDialog.Builder(SettingMaintain.this)
								.setIcon(R.drawable.ic_information)
								.setTitle(getString(R.string.cInformation))
								.setMessage(getString(R.string.FuncSucceed))
								.setCancelable(false)
								.setPositiveButton(
										"OK",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int id) {
												
											}
										}).show();
					}

				} else {
					if (dlg.isShowing()) {
						dlg.dismiss();
					}
					new AlertDialog.Builder(SettingMaintain.this)
							.setIcon(R.drawable.ic_information)
							.setTitle(getString(R.string.cInformation))
							.setMessage(getString(R.string.Disconnected))
							.setCancelable(false)
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int id) {
											if (tcpEar1 != null) {
												if (tcpEar1.isAlive())
													tcpEar1.interrupt();
											}
											Intent intent = new Intent(
													SettingMaintain.this,
													MainActivity.class);
											intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
											startActivity(intent);
										}
									}).show();
				}
			}
		}
	};

	/**
	 * Returns the text of the first element whose local name equals "Description" in any letter
	 * case. For the message built for "SOFT RESET" it returns "SOFT RESET", with entities decoded,
	 * so "A&amp;B" comes back as "A&B". It returns "Error" if the parser cannot be set up, if
	 * parsing fails before the element, or if no such element exists.
	 */
	protected String getDescription(String xmlstr) {
		String result = "Error";
		XmlPullParserFactory fac;

		try {
			fac = XmlPullParserFactory.newInstance();
		} catch (XmlPullParserException e1) {
			System.out.println("1 " + e1.getMessage());
			return result;
		}
		fac.setNamespaceAware(true);

		XmlPullParser xpp;
		try {
			xpp = fac.newPullParser();
		} catch (XmlPullParserException e) {
			System.out.println("2 " + e.getMessage());
			return result;
		}

		try {
			xpp.setInput(new StringReader(xmlstr));
		} catch (XmlPullParserException e1) {
			System.out.println("3 " + e1.getMessage());
			return result;
		}

		try {
			// Skips the XML declaration and whitespace to the root start tag; text before it
			// throws and is caught below, leaving "Error".
			xpp.nextTag();
			int evType = xpp.getEventType();
			while (evType != XmlPullParser.END_DOCUMENT) {
				if (evType == XmlPullParser.START_TAG) {
					if (xpp.getName().compareToIgnoreCase("Description") == 0) {
						// The element's text; "" when it is empty.
						result = xpp.nextText();
						break;
					}
				}
				evType = xpp.next();
			}
		} catch (Exception e) {
			System.out.println("4 " + e.getMessage());
		}

		return result;
	}

	// ///////////////Keyboard handle///////////////////////////////////////////
	private InputMethodManager keyboard;
	private ScrollView m_scrollView;
	/**
	 * Hides the soft keyboard on each ACTION_DOWN over the scroll view, but only when a focused
	 * view with a window token exists.
	 */
	public class MyOnTouch implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return pageFlip(v, event);
		}

		public boolean pageFlip(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Log.d("onTouchEvent", "ACTION_DOWN");
					if (SettingMaintain.this.getCurrentFocus() != null
							&& SettingMaintain.this.getCurrentFocus().getWindowToken() != null)
					{
						keyboard.hideSoftInputFromWindow(SettingMaintain.this
								.getCurrentFocus().getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
				break;
			default:
				break;
			}

			// Returning false leaves the event unconsumed, so the scroll view still scrolls.
			return false;
		}

	}

}
