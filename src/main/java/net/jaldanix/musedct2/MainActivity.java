/*
 * Lists devices found by UDP broadcast discovery, or reaches one by typed IP address, then opens
 * adminActivity with that device's pipe-separated record and a password. onResume binds udpskt,
 * and list mode runs onMuseSearch: a udpListener feeds replies to udpMsgHandler and a udpSearch
 * ends in udpSearchEndHandler, which moves the collected records into allMuse for MuseAdapter. In
 * IP mode, OK runs onConnecting, whose PreLoginThread waits for any running search and starts a
 * targeted one ending in connectsendHandler. Horizontal swipes switch modes, and onStop saves the
 * mode and closes the socket.
 */
package net.jaldanix.musedct2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class MainActivity extends Activity {

	/**
	 * Intent extra key under which the chosen device's full pipe-separated record is passed to
	 * adminActivity.
	 */
	public static final String UDPSTR = "net.jaldanix.udp_string";
	/**
	 * Intent extra key for the password, typed or remembered, that goes with that record.
	 */
	public static final String ADMPWD = "net.jaldanix.admin_pwd";
	
	/**
	 * Static and shared by every instance; when it is true, onResume ends the whole process with
	 * System.exit before any socket is opened.
	 */
	public static boolean isPressback=false;//增加此訊號來處理按到back時，必須關閉所有Activity

	/**
	 * Positions of the fields in a discovery record once split on '|'; value() is the array index.
	 * A placeholder row is nine pipes followed by a label, which splits into ten parts with the
	 * label at NAME (9), so the list shows it as a name with every other field empty.
	 */
	public enum udpField {
		UNISVRUDP(0), DISCOVERY(1), IP(2), ADMINPORT(3), USERPORT(4), WEBPORT(5), COMPARM(6), MAC(7), STATUS(8), NAME(
				9), NEDID(10), UID(11), BTSTAT(12), MASK(13), GATEWAY(14), DNS(15), DHCP(16);

		private final int idx;

		udpField(int val) {
			this.idx = val;
		}

		public int value() {
			return idx;
		}
	}

	/**
	 * onConnecting sets LOGIN and cancelling the connect dialog sets DONE; PreLoginThread reads it
	 * only after waiting for the previous search, and only LOGIN starts the targeted search.
	 */
	private enum ThreadType {
		LOGIN, DONE
	}

	/**
	 * Index into allMuse of the row chosen for the OK button in list mode, -1 when none; preview
	 * is the row view highlighted for it and is reset together with it.
	 */
	private int m_position = -1;
	private View preview = null;
	private ImageButton m_btnAbout;
	private Button m_btnOK;
	private EditText m_pswd;
	private Button m_refresh;
	private EditText txt_IP;

	/**
	 * True in IP mode (typed address, login panel shown), false in list mode; saved as UseIP in
	 * onStop and read back in onCreate.
	 */
	private boolean isUseIP = false;
	boolean cmdPending = false;
	int cmdTimeout = 0;
	boolean isLogin = false;
	String museName = null;

	// socket related
	ArrayList<String> allMuse;
	/**
	 * Records gathered by udpMsgHandler during a search, kept apart from allMuse so the visible
	 * list changes only once, in udpSearchEndHandler; a record already present is not added again.
	 */
	ArrayList<String> allMuse_temp;
	ProgressDialog dlg;
	MuseAdapter museAdapter;

	ListView lstMuseList;
	private RelativeLayout m_Relativelogin;
	/**
	 * Touch-down position kept by lsnrMain so the swipe distance can be measured on ACTION_UP.
	 */
	private float m_fx0, m_fy0;

	tcpListener tcpEar;
	udpListener udpEar;
	/**
	 * Bound to UDP port 8011 with broadcast enabled in onResume and closed in onStop; shared by
	 * the listener thread and every udpSearch.
	 */
	DatagramSocket udpskt;
	String udpstr;
	/**
	 * Most recent udpSearch; PreLoginThread joins it so a connect search waits for a running
	 * discovery to finish.
	 */
	private udpSearch task;
	Socket admskt;
	private PreLoginThread preLoginThread;
	/**
	 * Set when the user cancels the connect dialog; connectsendHandler then only dismisses the
	 * dialog, opens neither adminActivity nor the failure alert, and clears the flag.
	 */
	private boolean IP_connect_Canceled=false;
	private Context m_context = null;
	private Tracker m_tracker = null;
	private double m_dSampleRate = 100.0;// in percentage.
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("main onCreate");

		// EasyTracker gets the context here so the activityStart and activityStop calls in onStart
		// and onStop can report this screen.
		m_context = this;// for Google Analytics...
		EasyTracker.getInstance().setContext(m_context);
		m_tracker = EasyTracker.getTracker();
		m_tracker.setSampleRate(m_dSampleRate);
		
		//檢查用戶是否是由online AD廣告進入
		Intent intent = getIntent();
		// When the activity is launched from a link, a utm_source parameter records the URI path
		// as the campaign; otherwise a referrer parameter is passed on as the referrer.
		Uri uri = intent.getData();
		if(uri!=null){
			if(uri.getQueryParameter("utm_source")!=null)
				EasyTracker.getTracker().setCampaign(uri.getPath());
			else if(uri.getQueryParameter("referrer")!=null)
				EasyTracker.getTracker().setReferrer(uri.getQueryParameter("referrer"));
				
		}
		
		// Must run before setContentView, because Android refuses window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 无Title
		setContentView(R.layout.activity_main);
		setTitle(R.string.title_activity_main);

		m_btnOK = (Button) findViewById(R.id.btnOK);
		m_btnOK.setOnClickListener(btnListener);
		m_pswd = (EditText) findViewById(R.id.txtUserPwd);

		m_refresh = (Button) findViewById(R.id.butRefresh);
		m_refresh.setOnClickListener(btnListener);
		allMuse_temp = new ArrayList<String>();
		scrl_1 = (LinearLayout) findViewById(R.id.scrl1);
		scrl_1.setOnTouchListener(lsnrMain);
		scrl_2 = (LinearLayout) findViewById(R.id.scrl2);
		scrl_2.setOnTouchListener(lsnrMain);
		txt_IP = (EditText) findViewById(R.id.txtIP);

		// Activity-private preferences bring back the last mode and typed address saved by onStop.
		spPreferences = getPreferences(Activity.MODE_PRIVATE);
		isUseIP = spPreferences.getBoolean("UseIP", false);
		txt_IP.setText(spPreferences.getString("ServerIP", ""));
		m_Relativelogin = (RelativeLayout) findViewById(R.id.Relativelogin);

		// Muse list setup
		lstMuseList = (ListView) findViewById(R.id.MuseList);
		// allMuse is the adapter's own backing list, so clearing the adapter, or editing allMuse
		// and calling notifyDataSetChanged, changes what the ListView shows.
		allMuse = new ArrayList<String>();
		museAdapter = new MuseAdapter(this, android.R.layout.simple_list_item_1, allMuse);
		lstMuseList.setAdapter(museAdapter);

		// About button setup
		m_btnAbout = (ImageButton) findViewById(R.id.btn_about);
		// Shows the app version read from the package manager; if it can't be read, the same
		// dialog appears without a version.
		m_btnAbout.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					PackageInfo packageInfo = getPackageManager().getPackageInfo(
							getPackageName(), 0);
					String myVerName = packageInfo.versionName;
					new AlertDialog.Builder(MainActivity.this)
							.setTitle("Muse Tools")
							.setMessage(
									"Muse Tools "
											+ myVerName
											+ "\n\nCopyright (c) 2015 Northwind Systems Ltd.\nAll Rights Reserved.")
							.setPositiveButton("OK", null).setIcon(R.drawable.ic_launcher).show();
				} catch (Exception e) {
					new AlertDialog.Builder(MainActivity.this)
							.setTitle("Muse Tools")
							.setMessage(
									"Copyright (c) 2015 Northwind Systems Ltd.")
							.setPositiveButton("OK", null).setIcon(R.drawable.ic_launcher).show();
				}
			}
		});

		keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		lstMuseList.setOnTouchListener(lsnrMain);
		lstMuseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
				// Tapping a placeholder row (searching or no server) does nothing. For a device,
				// Login_pass is keyed by its NAME field: the key itself holds the password and
				// NAME_isSave whether it is remembered.
				if (allMuse.get(position).equalsIgnoreCase(
						"|||||||||" + getString(R.string.lblNoServer))
						|| allMuse.get(position).equalsIgnoreCase(
								"|||||||||" + getString(R.string.lblSearching)))
					;
				else {
					final View passwordView = LayoutInflater.from(MainActivity.this).inflate(
							R.layout.item_login_password, null);
					final TextView txt_password;
					final CheckBox chk_rememberpass;
					final SharedPreferences Login_pass = getSharedPreferences("Login_pass",
							MODE_PRIVATE);
					chk_rememberpass = (CheckBox) passwordView.findViewById(R.id.savepassword);
					txt_password = (TextView) passwordView.findViewById(R.id.txtUserPwd);
					String[] arrayStr = allMuse.get(position).split("\\|");
					final String server_NameString = arrayStr[udpField.NAME.value()];

					Log.d("MAINACT", "server_NameString: " + server_NameString);

					final String val = Login_pass.getString(server_NameString, "");
					final boolean isSavePass = Login_pass.getBoolean(server_NameString + "_isSave",
							false);
					chk_rememberpass.setChecked(isSavePass);
					// Without a remembered password a dialog asks for one; with one, adminActivity
					// opens at once using the stored value.
					if (!isSavePass) {
						txt_IP.setText(arrayStr[udpField.IP.value()]);
						new AlertDialog.Builder(MainActivity.this)
								.setIcon(R.drawable.ic_information)
								.setTitle(R.string.lblEnterPassword).setView(passwordView)
								.setCancelable(false)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										String pass = txt_password.getText().toString();
										// Ticking the box stores the typed password and the flag;
										// unticking only clears the flag, so an older password
										// stays stored but is no longer used automatically.
										if (chk_rememberpass.isChecked()) {
											SharedPreferences.Editor PE = Login_pass.edit();
											PE.putString(server_NameString, txt_password.getText()
													.toString());
											PE.putBoolean(server_NameString + "_isSave", true);
											PE.commit();
										} else {
											SharedPreferences.Editor PE = Login_pass.edit();
											PE.putBoolean(server_NameString + "_isSave", false);
											PE.commit();
										}
										Intent loginIntent = new Intent();
										loginIntent.setClass(MainActivity.this,
												adminActivity.class);
										loginIntent.putExtra(UDPSTR, allMuse.get(position));
										loginIntent.putExtra(ADMPWD, pass);

										// Clearing the list-mode selection keeps a later OK press
										// from reusing this row.
										m_position = -1;
										preview = null;

										startActivity(loginIntent);
									}
								}).setNegativeButton(R.string.cancel, null).show();
					} else {
						Intent loginIntent = new Intent();
						loginIntent.setClass(MainActivity.this, adminActivity.class);
						txt_IP.setText(arrayStr[udpField.IP.value()]);
						loginIntent.putExtra(UDPSTR, allMuse.get(position));
						loginIntent.putExtra(ADMPWD, val);

						m_position = -1;
						preview = null;
						startActivity(loginIntent);
					}

				}
			}
		});
		// A long press always shows the password dialog, pre-filled with any stored password, so a
		// remembered one can be changed. Returning false for placeholders leaves them to the
		// ordinary click, which ignores them; returning true for devices consumes the press so
		// onItemClick doesn't also fire.
		lstMuseList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				if (allMuse.get(position).equalsIgnoreCase(
						"|||||||||" + getString(R.string.lblNoServer)))
					return false;
				else if (allMuse.get(position).equalsIgnoreCase(
						"|||||||||" + getString(R.string.lblSearching)))
					return false;
				else {
					final View passwordView = LayoutInflater.from(MainActivity.this).inflate(
							R.layout.item_login_password, null);
					final TextView txt_password;
					final CheckBox chk_rememberpass;
					final SharedPreferences Login_pass = getSharedPreferences("Login_pass",
							MODE_PRIVATE);
					chk_rememberpass = (CheckBox) passwordView.findViewById(R.id.savepassword);
					txt_password = (TextView) passwordView.findViewById(R.id.txtUserPwd);
					String[] arrayStr = allMuse.get(position).split("\\|");
					final String server_NameString = arrayStr[udpField.NAME.value()];

					Log.d("MAINACT", "server_NameString: " + server_NameString);

					final String val = Login_pass.getString(server_NameString, "");

					final boolean isSavePass = Login_pass.getBoolean(server_NameString + "_isSave",
							false);
					chk_rememberpass.setChecked(isSavePass);

					// Unlike the tap path, the stored password is shown even when its save flag is
					// off.
					txt_password.setText(val);
					txt_IP.setText(arrayStr[udpField.IP.value()]);
					new AlertDialog.Builder(MainActivity.this)
							.setIcon(R.drawable.ic_information)
							.setTitle(R.string.lblEnterPassword)
							.setView(passwordView)
							.setCancelable(false)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									String pass = txt_password.getText().toString();
									if (chk_rememberpass.isChecked()) {
										SharedPreferences.Editor PE = Login_pass.edit();
										PE.putString(server_NameString, txt_password.getText().toString());
										PE.putBoolean(server_NameString + "_isSave", true);
										PE.commit();
									} else {
										SharedPreferences.Editor PE = Login_pass.edit();
										PE.putBoolean(server_NameString + "_isSave", false);
										PE.commit();
									}
									Intent loginIntent = new Intent();
									loginIntent.setClass(MainActivity.this, adminActivity.class);
									loginIntent.putExtra(UDPSTR, allMuse.get(position));
									loginIntent.putExtra(ADMPWD, pass);

									m_position = -1;
									preview = null;
									startActivity(loginIntent);
								}
							}).setNegativeButton(R.string.cancel, null).show();
				}
				return true;
			}
		});

	} // onCreate

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		// Assumes the inflated menu has at least one item; the first one gets the info icon.
		menu.getItem(0).setIcon(android.R.drawable.ic_menu_info_details);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch( item.getItemId() ) {
		case R.id.menu_about:
			try {
				PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				String myVerName = packageInfo.versionName;

				new AlertDialog.Builder(this)
						.setTitle("Muse Tools")
						.setMessage(
								"Version "
										+ myVerName
										+ "\n\nCopyright (c) 2012 Northwind Systems Ltd.\nAll Rights Reserved.")
						.setPositiveButton("OK", null).setIcon(R.drawable.ic_launcher).show();
			} catch (Exception e) {
				new AlertDialog.Builder(this)
						.setTitle("Muse Tools")
						.setMessage(
								"Copyright (c) 2012 Northwind Systems Ltd.")
						.setPositiveButton("OK", null).setIcon(R.drawable.ic_launcher).show();
			}

			break;
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("MainActivity", "isPressback 1 = " + isPressback);
		/* 重新進入程式要檢查是否是由上一個adminActivity按到back才重新進入(此狀況要關閉程式) */
		if( isPressback ) {
			Log.d("MainActivity", "isPressback 2 = " + isPressback);
			System.exit(0);
		}
		// A fresh socket is needed on each resume because onStop closes the previous one; a
		// SocketException from binding is swallowed.
		try {
			udpskt = new DatagramSocket(8011);
			udpskt.setBroadcast(true);
		} catch( SocketException e ) {
		}
		// Restores the layout of the saved mode: IP mode shows the login panel and disables
		// refresh, list mode shows the list and starts a discovery at once.
		if( isUseIP ) {
			scrl_2.setVisibility(View.VISIBLE);
			m_refresh.setBackgroundColor(Color.parseColor("#383838"));
			m_refresh.setEnabled(false);
			scrl_1.setVisibility(View.GONE);
			m_Relativelogin.setVisibility(View.VISIBLE);
		} else {
			scrl_2.setVisibility(View.GONE);
			m_refresh.setBackgroundResource(R.drawable.but_refresh);
			m_refresh.setEnabled(true);
			scrl_1.setVisibility(View.VISIBLE);
			m_Relativelogin.setVisibility(View.GONE);

			// Do UDP search by default.
			onMuseSearch(null);
		}
		isLogin = false;
		System.out.println("main onResume");
	}

	@Override
	public void onPause() {
		System.out.println("main onPause");
		super.onPause();
	}

	@Override
	public void onStop() {
		System.out.println("main onStop");
		EasyTracker.getInstance().activityStop(this);// for Google Analytics...
		// Saves the mode and the IP field so onCreate can restore them next time.
		spPreferences = getPreferences(Activity.MODE_PRIVATE);
		spPreferences.edit().putBoolean("UseIP", isUseIP)
				.putString("ServerIP", txt_IP.getText().toString()).commit();

		// The listener is interrupted and given up to one second to end before the socket under it
		// is closed; onMuseSearch or onConnecting start a new one later.
		if( udpEar != null && udpEar.isAlive() ) {
			udpEar.interrupt();
			try {
				udpEar.join(1000);
			} catch( InterruptedException e ) {
			}
			udpEar = null;
		}
		udpskt.close();
		super.onStop();
	}

	public void showAlertDialog(String Title, String message) {
		new AlertDialog.Builder(this).setTitle(Title).setMessage(message)
				.setPositiveButton("OK", null).show();
	}

	public void showToast(String str) {
		Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Refresh stays disabled until udpSearchEndHandler turns it back on. A listener is started
	 * only if none is running, so replies keep reaching udpMsgHandler across searches. The
	 * searching placeholder becomes row 0, which udpSearchEndHandler later removes by index.
	 */
	public void onMuseSearch(MenuItem item) {
		m_refresh.setEnabled(false);
		if( udpEar == null || !udpEar.isAlive() ) {
			udpEar = new udpListener(udpskt, udpMsgHandler);
			udpEar.start();
		}
		museAdapter.clear();
		allMuse.add("|||||||||" + getString(R.string.lblSearching));// for UX
		allMuse_temp.clear();
		museAdapter.notifyDataSetChanged();

		task = new udpSearch(udpskt, udpSearchEndHandler, isUseIP);
		task.start();

	}

	/**
	 * The dialog can be cancelled with back but not by touching outside it; cancelling sets
	 * IP_connect_Canceled and marks preLoginThread DONE. A PreLoginThread still waiting on an
	 * earlier search is reused by setting it back to LOGIN instead of starting another.
	 */
	public void onConnecting() {
		dlg = new ProgressDialog(this);
		dlg.setMessage(getText(R.string.lblConnect));
		dlg.setIndeterminate(true);
		dlg.setCanceledOnTouchOutside(false);
		dlg.setCancelable(true);
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				IP_connect_Canceled = true;
				preLoginThread.tType = ThreadType.DONE;
			}
		});
		dlg.show();
		m_refresh.setEnabled(false);
		if( udpEar == null || !udpEar.isAlive() ) {
			udpEar = new udpListener(udpskt, udpMsgHandler);
			udpEar.start();
		}

		addUdp_str = null; // only this connect's own discovery may answer it
		if( preLoginThread != null && preLoginThread.isAlive() ) {
			preLoginThread.tType = ThreadType.LOGIN;
		} else {
			preLoginThread = new PreLoginThread();
			preLoginThread.tType = ThreadType.LOGIN;
			preLoginThread.start();
		}

	}

	/**
	 * Shows each pipe-separated record as two lines: its NAME field and its IP field.
	 */
	public class MuseAdapter extends ArrayAdapter<String> {

		private ArrayList<String> muses;

		public MuseAdapter(Context context, int textViewResourceId, List<String> objects) {
			super(context, textViewResourceId, objects);
			this.muses = (ArrayList<String>) objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A row is inflated from listitem only when no recycled view is supplied.
			if( v == null ) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.listitem, null);
			}
			String muse = muses.get(position);
			if( muse != null ) {
				TextView musename = (TextView) v.findViewById(R.id.museName);
				TextView museparm = (TextView) v.findViewById(R.id.museParms);
				if( musename != null ) {
					String[] arrayStr = muse.split("\\|");
					musename.setText(arrayStr[udpField.NAME.value()]);
				}
				if( museparm != null ) {
					// The loop leaves list as the IP field whenever the record splits into more
					// than two parts, and empty otherwise; for a placeholder the IP part is empty,
					// so only the label shows.
					String list = "";
					String[] arrayStr = muse.split("\\|");
					for( int i = 2; i < arrayStr.length; i++ )
						list = arrayStr[udpField.IP.value()];
					museparm.setText(list);
				}
			}
			return v;
		}
	}

	/**
	 * Receives each reply from udpListener on the main thread. Strings that split into fewer than
	 * ten parts, and so have no NAME field, are dropped. In IP mode the reply containing the typed
	 * address text becomes addUdp_str for connectsendHandler; in list mode each distinct reply is
	 * collected in allMuse_temp.
	 */
	@SuppressLint("HandlerLeak")
	public Handler udpMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String str = (String) msg.obj;

			System.out.printf("main: %s\n ", str);
			if( str == null || str.split("\\|").length <= udpField.NAME.value() )
				return;
			if( isUseIP ) {
				if( str.contains(txt_IP.getText().toString()) )
					addUdp_str = str;
			} else {
				if( allMuse_temp != null && !allMuse_temp.contains(str) )
					allMuse_temp.add(str);
			}

		}
	};
	/**
	 * Runs when the list-mode udpSearch ends. Row 0 is the searching placeholder from
	 * onMuseSearch; once it is removed, the collected records are appended. Example: two distinct
	 * replies give two rows, and none gives the single no-server placeholder.
	 */
	@SuppressLint("HandlerLeak")
	public Handler udpSearchEndHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			allMuse.remove(0); // remove the "searching" notice

			for( int i = 0; i < allMuse_temp.size(); i++ )
				allMuse.add(allMuse_temp.get(i));

			if( allMuse.size() == 0 )
				allMuse.add("|||||||||" + getString(R.string.lblNoServer));
			museAdapter.notifyDataSetChanged();

			m_refresh.setEnabled(true);
		}
	};

	/**
	 * Hides the soft keyboard on touch-down and returns false, so the touched view still handles
	 * the event as usual.
	 */
	public class MyOnTouch implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return pageFlip(v, event);
		}

		public boolean pageFlip(View v, MotionEvent event) {
			switch( event.getAction() ) {
			case MotionEvent.ACTION_DOWN:
				int action = event.getAction();
				if( action == MotionEvent.ACTION_DOWN ) {
					Log.d("onTouchEvent", "ACTION_DOWN");
					if( getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null ) {
						keyboard.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
				break;
			}
			return false;
		}
	}

	/**
	 * In IP mode, OK starts a connect to the typed address; in list mode it needs a row chosen
	 * through m_position and otherwise shows the no-server-chosen alert. Refresh starts a new
	 * discovery.
	 */
	private Button.OnClickListener btnListener = new Button.OnClickListener() {

		@Override
		public void onClick(View v) {
			if( v == m_btnOK ) {
				// The button is disabled while the press is handled and enabled again on every
				// path.
				m_btnOK.setEnabled(false);
				if( isUseIP ) {
					Connecting_ip = txt_IP.getText().toString();
					onConnecting();
					m_btnOK.setEnabled(true);
				} else {
					if( !isUseIP && m_position != -1 ) {
						Intent loginIntent = new Intent();
						loginIntent.setClass(MainActivity.this, adminActivity.class);
						String val = m_pswd.getText().toString();
						// Only asterisks are logged, one for each character of the PIN.
						System.out.printf("PIN=%s\n", val.replaceAll(".", "*"));
						String[] arrayStr = allMuse.get(m_position).split("\\|");
						txt_IP.setText(arrayStr[udpField.IP.value()]);
						loginIntent.putExtra(UDPSTR, allMuse.get(m_position));
						loginIntent.putExtra(ADMPWD, val);

						m_position = -1;
						preview.setBackgroundColor(Color.BLACK);
						preview = null;

						startActivity(loginIntent);
						m_btnOK.setEnabled(true);
					} else {
						new AlertDialog.Builder(MainActivity.this)
								.setIcon(R.drawable.ic_information)
								.setTitle(getString(R.string.cInformation))
								.setMessage(getString(R.string.lblNoServerChoosen))
								.setPositiveButton("OK", null).show();
						m_btnOK.setEnabled(true);
					}
				}
			} else if( v == m_refresh ) {
				onMuseSearch(null);
			}
		}
	};
	/**
	 * Address copied from the IP field when OK is pressed in IP mode; PreLoginThread passes it to
	 * the targeted udpSearch.
	 */
	String Connecting_ip;

	/**
	 * Record of the device reached in IP mode; onConnecting resets it to null and udpMsgHandler
	 * fills it when a reply contains the typed address.
	 */
	String addUdp_str;
	/**
	 * Keeps the last string it receives as addUdp_str.
	 */
	public Handler connectMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String str = (String) msg.obj;
			System.out.printf("main: %s\n ", str);

			Log.i("MainActivity", "str = " + str);
			Log.i("MainActivity", "str = " + str);
			if( addUdp_str.compareTo(str) != 0 )
				addUdp_str = str;
			Log.i("MainActivity", "addUdp_str = " + addUdp_str);
			super.handleMessage(msg);
		}
	};
	/**
	 * Runs when the connect-mode udpSearch ends. If addUdp_str holds a record, the typed address
	 * answered and adminActivity opens with it and the password field; otherwise a login-failed
	 * alert appears. Either way, a cancelled dialog suppresses the follow-up and clears the cancel
	 * flag.
	 */
	public Handler connectsendHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if( addUdp_str != null && addUdp_str != "" ) {
				Intent loginIntent = new Intent();
				loginIntent.setClass(MainActivity.this, adminActivity.class);
				String val = m_pswd.getText().toString();
				System.out.printf("PIN=%s\n", val.replaceAll(".", "*"));
				Log.i("MainActivity", "addUdp_str = " + addUdp_str);
				loginIntent.putExtra(UDPSTR, addUdp_str);
				loginIntent.putExtra(ADMPWD, val);

				dlg.dismiss();
				if(IP_connect_Canceled){
					IP_connect_Canceled = false;
					return;
				}
				
				startActivity(loginIntent);
			} else {
				dlg.dismiss();
				if(IP_connect_Canceled){
					IP_connect_Canceled = false;
					return;
				}
				new AlertDialog.Builder(MainActivity.this)
						.setIcon(R.drawable.ic_information)
						.setTitle(getString(R.string.cInformation))
						.setMessage(getString(R.string.sLoginFailed))
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						}).show();
			}

			super.handleMessage(msg);
		}
	};
	private SharedPreferences spPreferences;
	private InputMethodManager keyboard;
	private LinearLayout scrl_1;
	private LinearLayout scrl_2;

	/**
	 * Waits for any running search to finish so the targeted search doesn't overlap it on udpskt,
	 * then starts it only if the connect was not cancelled in the meantime (tType still LOGIN).
	 */
	private class PreLoginThread extends Thread implements Runnable {

		ThreadType tType = ThreadType.LOGIN;

		@Override
		public void run() {

			if( task != null && task.isAlive() ) {
				try {
					task.join();
				} catch( InterruptedException e ) {
					e.printStackTrace();
				}
			}

			switch( tType ) {
			case LOGIN:
				// Connecting_ip is passed as the target, and the end of this search goes to
				// connectsendHandler instead of udpSearchEndHandler.
				task = new udpSearch(udpskt, connectsendHandler, isUseIP, Connecting_ip);
				task.start();
				break;
			}
			super.run();
		}
	}

	/**
	 * Hides the keyboard on touch-down and turns horizontal swipes of more than 80 pixels into a
	 * mode switch. Down is consumed for the layouts so they receive the matching up, but not for
	 * the list, so its scrolling and item clicks still work.
	 */
	private View.OnTouchListener lsnrMain = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean pass = false;

			switch( event.getAction() ) {
			case MotionEvent.ACTION_DOWN: {
				Log.i("onTouch", "Down (" + event.getX() + "," + event.getY() + ")");
				m_fx0 = event.getX();
				m_fy0 = event.getY();

				int action = event.getAction();
				if( action == MotionEvent.ACTION_DOWN ) {
					Log.d("onTouchEvent", "ACTION_DOWN");
					if( getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null ) {
						keyboard.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
				if( v != lstMuseList ) {
					pass = true;
				}
				break;
			}
			case MotionEvent.ACTION_UP: {
				Log.i("onTouch", "Up (" + m_fx0 + "," + m_fy0 + ") ~ (" + event.getX() + ","
						+ event.getY() + ")");

				// Mostly vertical movement is left to scrolling. Example: down at (100,300) and up
				// at (220,310) gives |dy| 10 under |dx| 120, and 120 > 80, so list mode is chosen;
				// an up at (150,300) moves only 50 and changes nothing.
				if( Math.abs(event.getY() - m_fy0) > Math.abs(event.getX() - m_fx0) ) {
					Log.i("onTouch", "scroll up/down, no action");
				} else {
					// The finger moved right: leave IP mode for list mode, starting a discovery if
					// the list is empty.
					if(event.getX() - m_fx0 > 80 ) {
						Log.i("onTouch", "<-- scroll left");
						if(isUseIP){
							scrl_2.setVisibility(View.GONE);
							m_refresh.setBackgroundResource(R.drawable.but_refresh);
							m_refresh.setEnabled(true);
							scrl_1.setVisibility(View.VISIBLE);
							isUseIP = false;
							m_Relativelogin.setVisibility(View.GONE);
							// refresh the server list if it is empty
							if(allMuse==null) m_refresh.performClick();
							else if(allMuse.size()==0) m_refresh.performClick();
						}
						// Consuming the up event keeps the list from treating the swipe as an item
						// click.
						pass = true;
					} else if( m_fx0 - event.getX() > 80 ) {
						Log.i("onTouch", "scroll right -->");
						if(!isUseIP ){
							scrl_2.setVisibility(View.VISIBLE);
							m_refresh.setBackgroundColor(Color.parseColor("#383838"));
							m_refresh.setEnabled(false);
							scrl_1.setVisibility(View.GONE);
							isUseIP = true;
							m_Relativelogin.setVisibility(View.VISIBLE);
						}
						pass = true;
					} else {
						Log.d("", "listView click");
						Log.i("onTouch", "no action");
					}
				}
				break;
			}
			// Cancel and outside events are always consumed.
			case MotionEvent.ACTION_CANCEL:
				Log.i("onTouch", "Cancel");
				pass = true;
				break;
			case MotionEvent.ACTION_OUTSIDE:
				Log.i("onTouch", "Outside");
				pass = true;
				break;
			default:
				break;
			}

			return pass;
		}
	};

	@Override
	protected void onStart() {
		// Reports the screen start to Google Analytics; it is paired with activityStop in onStop.
		EasyTracker.getInstance().activityStart(this);// for Google Analytics...
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
