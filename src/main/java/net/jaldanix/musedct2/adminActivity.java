/*
 * Runs the administration screen for one Muse device. It opens a TCP socket to the admin port
 * named in a pipe-separated discovery string, logs in as admin, and then sends commands wrapped in
 * UniMSG XML. onCreate, or onResume after a restore, starts ProgressThread, which runs doLogin off
 * the UI thread; doLogin connects the static admskt, starts a tcpListener and writes the login
 * XML. Replies and timeouts arrive as String messages on tcpHandler, which first completes the
 * login and queries the MRS settings, then reads later replies through getDescription. The do*
 * methods show dialogs whose OK buttons send commands over the same socket through makeEMECmd and
 * sendEMEMsg.
 */
package net.jaldanix.musedct2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The Handler fields below are created while the activity is built on the main thread, so
 * handleMessage runs on the UI thread even when a background thread posts to them.
 */
@SuppressLint("HandlerLeak")
public class adminActivity extends Activity 
{

    /**
     * Replaced each time a login is started, from onCreate or from onResume after a restore; only
     * the latest thread is referenced.
     */
    private ProgressThread progThread;
    
    // Receives the message sent when the login thread has finished
    
    final Handler progHandler = new Handler() 
    {
    	// Ignores the message ProgressThread posts after doLogin returns; the login result is
    	// handled in tcpHandler instead.
    	public void handleMessage(Message msg) 
    	{
        }
    };
    
    
    /**
     * Comes from the launching intent or the saved bundle; onResume reads its length, so it must
     * be non-null whenever wasLogin is true.
     */
    String adminPassword=null;
    private ProgressDialog dlg;
    /**
     * Static, so the connection outlives a recreated activity instance; doLogin reuses it when
     * non-null, and onDestroy closes it and sets it back to null.
     */
    public static Socket admskt;
    int theIndex = 0;
    int cmdType = 0;
    ListView lstMuseActions;
    /**
     * Set true only after doLogin writes the login request or records a connect timeout, and
     * cleared by any non-timeout reply; timeout messages are counted only while it is true.
     */
    boolean cmdPending = false;
    /**
     * Counts timeout messages: the first shows a waiting toast, and a count of 2 or more ends the
     * session.
     */
    int cmdTimeout = 0;
    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState.
     */
    public static final String CMDTYPE  = "net.jaldanix.cmdType";
    public static final String USERPORT = "net.jaldanix.userport";
	public static final String ADMINPORT = "net.jaldanix.adminport";
	public static final String HTTPPORT = "net.jaldanix.httpport";
	public static final String ISLOGIN = "net.jaldanix.islogin";
	/**
	 * Set when the device rejects the login; this class never clears it.
	 */
	public static boolean failed_login = false;
	/**
	 * Restored from the saved isLogin value; when true, onResume logs in again, because the
	 * recreated instance starts with isLogin false.
	 */
	boolean wasLogin;
	public static final String HERMESID = "net.jaldanix.hermesID";
	public static final String HERMESDEV = "net.jaldanix.hermesDev";
	public static final String HERMESENABLE = "net.jaldanix.hermesEnable";
	String httpport = "not specified";
	/**
	 * Format template for outgoing commands; makeEMECmd fills its seven %s slots in order: source,
	 * tag ID, tag name, type, description, time and value.
	 */
	public static final String UNIMSG_EME = "<?xml version='1.0' encoding='UTF-8'?><UniMSG><AlarmSource>%s</AlarmSource><TagID>%s</TagID><TagName>%s</TagName><Type>%s</Type><Description>%s</Description><Time>%s</Time><Value>%s</Value></UniMSG>";
	
	/**
	 * Device name taken from the NAME field of udpstr and shown in the title.
	 */
	public static String museName=null;
	
	/**
	 * Pipe-separated string whose fields are picked by the MainActivity.udpField indices, such as
	 * NAME, IP, ADMINPORT, USERPORT and WEBPORT.
	 */
	public static String udpstr;
	/**
	 * Last MRS member ID, device name and enable flag known to the screen; filled from the QUERY
	 * MRS ID reply and updated locally when doChangeHID sends a change.
	 */
	public static String hermesid = "";
	public static String hermesdev = "";
	/**
	 * doChangeHID compares this against the exact strings TRUE and FALSE; any other value,
	 * including the initial one, leaves the checkbox unchecked.
	 */
	public static String hermesEnable = "not specified";
	/**
	 * Replaced from udpstr in onCreate and by the port dialogs as soon as they send a change,
	 * before any reply confirms it.
	 */
	public static String userport = "not specified";
	public static String adminport = "not specified";
	/**
	 * When true, onResume finishes the screen.
	 */
	public static boolean isPressBack = false;
	ArrayList<String> btDevices;
	/**
	 * False until the device answers the login with an OK result; tcpHandler uses it to tell the
	 * login reply apart from later command replies.
	 */
	boolean isLogin;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		System.out.println("adminActivity: onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.admin_actions);
        btDevices = new ArrayList<String>();
        // A restored instance skips this block; its fields come from onRestoreInstanceState, which
        // runs before onResume, and onResume then starts the login again.
        if (savedInstanceState == null)
        {
            Intent intent = getIntent();
        	udpstr = intent.getStringExtra(MainActivity.UDPSTR);
        	adminPassword = intent.getStringExtra(MainActivity.ADMPWD);
        	System.out.printf("updstr from intent: %s\n", udpstr);
        	isLogin = false;
	        wasLogin = false;
	        System.out.println("adminActivity: onCreate1");
	        // split takes a regex, so the pipe must be escaped; an unescaped pipe would split
	        // between every character. The field indices then select the name and the three ports.
	        String[] tks = udpstr.split("\\|");
	        museName = tks[MainActivity.udpField.NAME.value()];
	        setTitle(museName + " Administration");
	        userport = tks[MainActivity.udpField.USERPORT.value()];
	        adminport = tks[MainActivity.udpField.ADMINPORT.value()];
	        httpport = tks[MainActivity.udpField.WEBPORT.value()];
	        System.out.println("adminActivity: onCreate2");
	        // The dialog cannot be cancelled and stays up until tcpHandler sees the login reply or
	        // a timeout.
	        dlg = new ProgressDialog(this);
	        dlg.setMessage(getText(R.string.museLogin));
	        dlg.setIndeterminate(true);
	        dlg.setCancelable(false);
	        dlg.show();    

	        m_btnAbout = (ImageButton) findViewById(R.id.btn_about);
			m_btnAbout.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
				    
				    // Shows the app version from the package manager; if the lookup throws, a
				    // dialog without the version is shown instead.
				    try 
				    {
				        PackageInfo packageInfo = getPackageManager()
				                .getPackageInfo(getPackageName(), 0);
				        String myVerName = packageInfo.versionName;
				        new AlertDialog.Builder(adminActivity.this)
				        .setTitle("Muse Tools")
				        .setMessage("Muse Tools " + myVerName +"\n\nCopyright (c) 2015 Sample Vendor Corp.\nAll Rights Reserved.")
				        .setPositiveButton("OK", null)
				        .setIcon(R.drawable.ic_launcher)
				        .show();
				    } 
				    catch (Exception e) 
				    {
				        new AlertDialog.Builder(adminActivity.this)
				        .setTitle("Muse Tools")
				        .setMessage("Copyright (c) 2015 Sample Vendor Corp.")
				        .setPositiveButton("OK", null)
				        .setIcon(R.drawable.ic_launcher)
				        .show();
				    }
				}                   
			});	
			Log.d("adminActivity", "OnCreate: wasLogin = "+wasLogin);
	        // Login runs on a separate thread, which keeps the socket connect, blocking for up to
	        // 10 seconds, off the UI thread.
	        progThread = new ProgressThread(progHandler);
			progThread.setDialog(dlg);
			progThread.start();
		}	
	}
	/**
	 * Writes the command to the admin socket with the platform default charset and returns at
	 * once; write errors are dropped, and any reply is handled later by tcpHandler.
	 */
	protected void sendEMEMsg(String str) 
	{
		try 
		{
			OutputStream ostrm = admskt.getOutputStream();
			ostrm.write(str.getBytes());
		} 
		catch (IOException e1) 
		{
		}    
	}
	/**
	 * Only the Description and Time slots carry data. For CHANGE USER PORT|8000, Description holds
	 * that text after HTML escaping, so characters such as < or & cannot break the XML, and Time
	 * holds the local time as yyyy-MM-dd HH:mm:ss.
	 */
	@SuppressLint("SimpleDateFormat")
	protected String makeEMECmd (String str)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String strTime = sdf.format(new Date());
        String val = String.format(UNIMSG_EME, 
                "Muse Tools APP",
                "",
                "",
                "",
                TextUtils.htmlEncode(str),
                strTime,
                ""
                );
        return val;
	}
	/**
	 * Description text of the last reply parsed after login.
	 */
	public static String res;
	/**
	 * Walks the XML events from the first tag and returns the text of the first element named
	 * Description, matched without regard to case. Returns Error when the parser cannot be built,
	 * the input cannot be set, no such element exists, or parsing fails before it is reached.
	 */
	protected String getDescription(String xmlstr) 
	{
		String result = "Error";
        XmlPullParserFactory fac;
        try 
        {
            fac = XmlPullParserFactory.newInstance();
        }
        catch (XmlPullParserException e) 
        {
            System.out.println("1 " +e.getMessage());
            return result;
        }
        fac.setNamespaceAware(true);
        XmlPullParser xpp;
        try 
        {
            xpp = fac.newPullParser();
        }
        catch (XmlPullParserException e) 
        {
            System.out.println("2 " +e.getMessage());
            return result;
        }

        try 
        {
            xpp.setInput ( new StringReader ( xmlstr ) );
        } 
        catch (XmlPullParserException e)
        {
            System.out.println("3 " +e.getMessage());
            return result;
        }

        try 
        {
            // nextTag skips the XML declaration and whitespace to reach the first start tag; input
            // without one throws, and the catch below handles it.
            xpp.nextTag();
            int evtype = xpp.getEventType();
            while (evtype != XmlPullParser.END_DOCUMENT) 
            {
                if(evtype == XmlPullParser.START_TAG) 
                {
                    String name = xpp.getName();
                    if (name.compareToIgnoreCase("Description")==0)
                    {
                        // nextText returns the element's text and throws if the element has child
                        // elements, which leaves the result as Error.
                        result = xpp.nextText();
                        break;
                    }
                }
                evtype = xpp.next();
            }
        }
        catch (Exception e) 
        {
            System.out.println("4 " +e.getMessage());
        }
        return result;
	}
	ActionListAdapter ALadapter;
	/**
	 * Renders each row from three parallel arrays indexed by position: icon, action name and
	 * detail. icons and details must be at least as long as actions, because the row count comes
	 * from the actions array passed to the superclass.
	 */
	public class ActionListAdapter extends ArrayAdapter<String>
	{
		private String[] actions;
		private String[] details;
		private int[] icons;	
		public ActionListAdapter(Context context, int iconId, int[] icons,
				String[] actions, String[] detail) 
		{
			// iconId is only the superclass row resource; getView always inflates its own
			// actionitem layout.
			super(context, iconId, actions);
			this.icons = icons;
			this.actions = actions;
			this.details = detail;			
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			// A row is inflated only when the list has no recycled view. A recycled row has its
			// fields overwritten below, except that a null action or detail leaves the recycled
			// text in place.
			if (v == null)
			{
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.actionitem, null);
			}	    	    	
			int icon = icons[position];
			String action = actions[position];
			String detail = details[position];
			ImageView aicon = (ImageView)v.findViewById(R.id.actionavatar);
			aicon.setImageResource(icon);
			if (action != null)
			{
				TextView actionname = (TextView) v.findViewById(R.id.actionName);
				if (actionname != null)
					actionname.setText(action);
			}
			if (detail != null)
			{
				TextView actiondetail = (TextView) v.findViewById(R.id.actionDetail);
				if (actiondetail != null)
					actiondetail.setText(detail);
			}
			return v;
		}
	}
    @Override
    public void onStart() 
    {
        super.onStart();
        System.out.println("adminActivity: onStart");
    }

    @Override
    public void onRestoreInstanceState(Bundle inState) 
    {
        super.onRestoreInstanceState(inState);
        // Reads back every value onSaveInstanceState wrote; udpstr must be present, because
        // museName is recomputed from it rather than saved.
        adminPassword = inState.getString(MainActivity.ADMPWD);
        udpstr = inState.getString(MainActivity.UDPSTR);
        // Holds the isLogin of the instance that saved the state; onResume uses it to decide
        // whether to log in again.
        wasLogin = inState.getBoolean(ISLOGIN);
        String[] tks = udpstr.split("\\|");
        museName = tks[MainActivity.udpField.NAME.value()];
        setTitle(museName + " Administration");
        userport = inState.getString(USERPORT);
        adminport = inState.getString(ADMINPORT);
        httpport = inState.getString(HTTPPORT);
        cmdType = inState.getInt(CMDTYPE);
        hermesid = inState.getString(HERMESID);
    	hermesdev = inState.getString(HERMESDEV);
    	hermesEnable = inState.getString(HERMESENABLE);
    }

    @Override
    public void onResume() 
    {
        super.onResume();
        System.out.println("adminActivity: onResume");
        // finish only schedules the close, so the list setup below still runs.
        if (isPressBack)
    		finish();
		lstMuseActions = (ListView) findViewById(R.id.lstAdminAction);		
		// Traditional Chinese strings are used only when the locale has both country TW and
		// language zh; any other locale, including another language in TW, gets the default
		// arrays.
		Locale l = Locale.getDefault();
		if (l.getCountry().equalsIgnoreCase("tw"))
		{
			if (l.getLanguage().equalsIgnoreCase("zh"))
				ALadapter = new ActionListAdapter(this, android.R.layout.simple_list_item_1,
							MuseActionStrings.icons, MuseActionStrings.actions_TW, MuseActionStrings.details_TW);
			else
				ALadapter = new ActionListAdapter(this, android.R.layout.simple_list_item_1,
						MuseActionStrings.icons, MuseActionStrings.actions, MuseActionStrings.details);
		}
		else
			ALadapter = new ActionListAdapter(this, android.R.layout.simple_list_item_1,
					MuseActionStrings.icons, MuseActionStrings.actions, MuseActionStrings.details);
		lstMuseActions.setAdapter(ALadapter);
		// Positions must match the order of the MuseActionStrings arrays: 0 opens Settingpasswrod,
		// 1 SettingIP, 2 SettingPort, 3 SettingEditTDF, 4 SettingTime, 5 SettingHermesDDS and 6
		// SettingMaintain; other positions do nothing.
		lstMuseActions.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position,
					long id) 
			{
				Intent nextIntent = new Intent();
				switch (position)
				{
				case 0:
					nextIntent.setClass(adminActivity.this, Settingpasswrod.class);
					startActivity(nextIntent);
					break;
				case 1:
					nextIntent.setClass(adminActivity.this, SettingIP.class);
					startActivity(nextIntent);
					break;
				case 2:
					nextIntent.setClass(adminActivity.this, SettingPort.class);
					startActivity(nextIntent);
					break;
				case 3:
					nextIntent.setClass(adminActivity.this, SettingEditTDF.class);
					startActivity(nextIntent);
					break;
				case 4:
					nextIntent.setClass(adminActivity.this, SettingTime.class);
					startActivity(nextIntent);
					break;
				case 5:
					nextIntent.setClass(adminActivity.this, SettingHermesDDS.class);
					startActivity(nextIntent);
					break;
				case 6:
					nextIntent.setClass(adminActivity.this, SettingMaintain.class);
					startActivity(nextIntent);
					break;
				default:
					break;
				}
			}
		});
		
		// A socket that was connected and has since been closed means the session is over, so the
		// screen closes instead of reusing it.
		if (admskt != null)
		{
			Log.d("", "admskt.isConnected()= "+admskt.isConnected());
			Log.d("", "admskt.isClosed()= "+admskt.isClosed());
			if (admskt.isConnected() && admskt.isClosed())
				finish();
		}
		Log.d("adminActivity", "wasLogin = "+wasLogin);
		// Only a restored instance that had logged in reconnects here; a fresh instance has
		// wasLogin false and starts its login in onCreate. An empty password skips the relogin.
		if (wasLogin && adminPassword.length()>0) 
		{
		    dlg = new ProgressDialog(this);
	        dlg.setMessage(getText(R.string.museLogin));
	        dlg.setIndeterminate(true);
	        dlg.setCancelable(false);
	        dlg.show();        
			Log.d("adminActivity", "OnResume: wasLogin = "+wasLogin);
			if (admskt!=null)
				Log.d("adminActivity", "OnResume: admskt.isConnected() = " + admskt.isConnected());		
			
	        progThread = new ProgressThread(progHandler);
			progThread.setDialog(dlg);
			progThread.start();
		}
    }
	/**
	 * Asks for confirmation before sending HARD RESET; Cancel returns to SettingMaintain. When a
	 * later reply's description contains HARD RESET or SOFT RESET, tcpHandler finishes the screen.
	 */
	protected void doHardReset(int icons) 
	{
		AlertDialog.Builder sdlg = new AlertDialog.Builder(this);
		sdlg.setIcon(icons);
		sdlg.setTitle(R.string.hardreset);
		sdlg.setMessage(R.string.RUSure);		        
		sdlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{
				Intent nextIntent = new Intent();
				nextIntent.setClass(adminActivity.this, SettingMaintain.class);
				startActivity(nextIntent);
			}
		});
		sdlg.setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{
				sendEMEMsg(makeEMECmd("HARD RESET"));
			}
		});									         
		sdlg.show();						
	}
	/**
	 * Same confirmation flow as doHardReset, except that Cancel only closes the dialog.
	 */
	protected void doSoftReset(int icons) 
	{
		AlertDialog.Builder sdlg = new AlertDialog.Builder(this);
		sdlg.setIcon(icons);
		sdlg.setTitle(R.string.softreset);
		sdlg.setMessage(R.string.RUSure);		        
		sdlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{
			}
		});
		sdlg.setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{
				sendEMEMsg(makeEMECmd("SOFT RESET"));
			}
		});									         
		sdlg.show();						
	}
	/**
	 * Shows the current admin port and an editor filled with it; OK sends CHANGE ADMIN PORT
	 * followed by a pipe and the entered text.
	 */
	protected void doChangeAdminPort(int icons) 
	{
		AlertDialog.Builder sdlg = new AlertDialog.Builder(this);
		sdlg.setIcon(icons);
		sdlg.setTitle(R.string.setAdminPort); 
		View pview = LayoutInflater.from(this).inflate(R.layout.changeport, null);
		TextView curPort = (TextView) pview.findViewById(R.id.txtCurPort);
		curPort.setText(adminport);
		final EditText newPort = (EditText) pview.findViewById(R.id.edNewPort);
		newPort.setText(adminport);
		sdlg.setView(pview);
		sdlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{
			}
		});
		sdlg.setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{
				String cmd = "CHANGE ADMIN PORT|" + newPort.getText().toString();
				sendEMEMsg(makeEMECmd(cmd));
				// The local value changes right away, without waiting for the device's reply, and
				// the open socket is not reconnected.
				adminport = newPort.getText().toString();
			}
		});									         
		sdlg.show();						
	}
	/**
	 * Works like doChangeAdminPort for the user port, except that Cancel opens SettingPort.
	 */
	protected void doChangeUserPort(int icons) 
	{
		AlertDialog.Builder sdlg = new AlertDialog.Builder(this);
		sdlg.setIcon(icons);
		sdlg.setTitle(R.string.setUserPort); 
		View pview = LayoutInflater.from(this).inflate(R.layout.changeport, null);
		TextView curPort = (TextView) pview.findViewById(R.id.txtCurPort);
		curPort.setText(userport);
		final EditText newPort = (EditText) pview.findViewById(R.id.edNewPort);
		newPort.setText(userport);
		sdlg.setView(pview);
		sdlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{
				Intent nextIntent = new Intent();
				nextIntent.setClass(adminActivity.this, SettingPort.class);
				startActivity(nextIntent);
			}
		});
		sdlg.setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{
				String cmd = "CHANGE USER PORT|" + newPort.getText().toString();
				sendEMEMsg(makeEMECmd(cmd));
				userport = newPort.getText().toString();
			}
		});									         
		sdlg.show();						
	}
	/**
	 * Sends the DHCP switch without a confirmation dialog.
	 */
	protected void doDHCP()
	{
		sendEMEMsg(makeEMECmd("CHANGE TO DHCP"));
	}
	/**
	 * Fills the current address from the IP field of udpstr and the netmask and gateway from this
	 * phone's Wi-Fi DHCP lease. OK sends CHANGE IP with the address, netmask and gateway joined by
	 * pipes; Cancel opens SettingIP.
	 */
	protected void doStaticIP(int icons) 
	{
		AlertDialog.Builder sdlg = new AlertDialog.Builder(this);
		sdlg.setIcon(icons);
		sdlg.setTitle(R.string.setStaticIP);
		View pview = LayoutInflater.from(this).inflate(R.layout.set_ip, null);
		TextView curip = (TextView) pview.findViewById(R.id.txtCurIP);
		String[] tks = udpstr.split("\\|");
		curip.setText(tks[MainActivity.udpField.IP.value()]);
		final EditText newip = (EditText) pview.findViewById(R.id.edIPAddr);
		newip.setText(tks[MainActivity.udpField.IP.value()]);
		WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE); 
		DhcpInfo dinfo = wifi.getDhcpInfo();
		final EditText netmask = (EditText) pview.findViewById(R.id.edNetMask);
		netmask.setText(intToIp(dinfo.netmask));
		final EditText gway = (EditText) pview.findViewById(R.id.edDefGWay);
		gway.setText(intToIp(dinfo.gateway));
		sdlg.setView(pview);
		sdlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{
				Intent nextIntent = new Intent();
				nextIntent.setClass(adminActivity.this, SettingIP.class);
				startActivity(nextIntent);
			}
		});
		sdlg.setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{
				String nipaddr = newip.getText().toString();
				String nnetmask = netmask.getText().toString();
				String ngway = gway.getText().toString();
				String cmd = "CHANGE IP|" + nipaddr + "|" + nnetmask + "|" + ngway;
				sendEMEMsg(makeEMECmd(cmd));
			}
		});									         
		sdlg.show();						
	}
	/**
	 * DhcpInfo stores the address with the first octet in the lowest byte, so bytes are read from
	 * low to high: 0x0101A8C0 gives 192.168.1.1. Masking each shift with 0xFF drops the sign bits
	 * that >> copies in when the top octet is 128 or more.
	 */
	public String intToIp(int i) 
	{       
		return ( i & 0xFF)    + "." +       
	           ((i >> 8) & 0xFF) + "." +       
	           ((i >> 16) & 0xFF) + "." +       
	           ( i >> 24 & 0xFF) ;  
	}	
	/**
	 * OK sends only what differs from the stored values, in this order: member ID, password,
	 * device name and enable flag, updating each stored value as it is sent. Cancel opens
	 * SettingHermesDDS.
	 */
	protected void doChangeHID(int icons) 
	{
		AlertDialog.Builder sdlg = new AlertDialog.Builder(this);
		sdlg.setIcon(icons);
		sdlg.setTitle(R.string.hermesSetID);
		View pview = LayoutInflater.from(this).inflate(R.layout.sethermesid, null);
		final TextView curid = (TextView) pview.findViewById(R.id.edHermesID);
		curid.setText(hermesid);
		final EditText newpwd = (EditText) pview.findViewById(R.id.edHermesPWD);
		final EditText pwdconf = (EditText) pview.findViewById(R.id.edHermesPWDC);
		final TextView curDevid = (TextView) pview.findViewById(R.id.edDevId);
		curDevid.setText(hermesdev);
		final CheckBox useHermes = (CheckBox) pview.findViewById(R.id.ckHermesEnable);
		if (hermesEnable.compareTo("TRUE")  == 0)
			useHermes.setChecked (true);
		else
			useHermes.setChecked (false);
		sdlg.setView(pview);
		sdlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{
				Intent nextIntent = new Intent();
				nextIntent.setClass(adminActivity.this, SettingHermesDDS.class);
				startActivity(nextIntent);
			}
		});
		final adminActivity activity = this;
		sdlg.setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{
				String setid = curid.getText().toString();
				if (setid.compareTo(hermesid) != 0)
				{
					String cmd = "CHANGE MRS MEMBER ID|" + setid;
					sendEMEMsg(makeEMECmd(cmd));
					hermesid = setid;
				}
				String newpw = newpwd.getText().toString();
				String pwdcf = pwdconf.getText().toString();
				// An empty password field means no change. A non-empty one is sent only if the
				// confirmation matches; a mismatch shows an alert, while the other changes are
				// still sent.
				if (newpw.length() > 0)
				{
					if (newpw.compareTo(pwdcf) != 0)
						pwdMissMatch();
					else
					{
						String cmd = "CHANGE MRS MEMBER PASSWORD|" + newpw;
						sendEMEMsg(makeEMECmd(cmd));
					}	
				}
				String devid = curDevid.getText().toString();
				if (devid.compareTo(hermesdev) != 0)
				{
					String cmd = "CHANGE MRS DEVICE NAME|" + devid;
					sendEMEMsg(makeEMECmd(cmd));
					hermesdev = devid;
				}
				boolean henable = useHermes.isChecked();
				String henablestring;
				if (henable)
					henablestring = "TRUE";
				else
					henablestring = "FALSE";
				// The flag is sent only when it differs; if hermesEnable holds anything but TRUE
				// or FALSE, either checkbox state counts as a change.
				if (hermesEnable.compareTo(henablestring) != 0)
				{
					String cmd;
					if (useHermes.isChecked())
					{
						cmd = "ENABLE MRS|TRUE";
						hermesEnable = "TRUE";
					}
					else
					{
						cmd = "ENABLE MRS|FALSE";
						hermesEnable = "FALSE";
					}
					sendEMEMsg(makeEMECmd(cmd));
				}
			}
            private void pwdMissMatch() 
			{
	        	AlertDialog.Builder wd = new AlertDialog.Builder(activity);
				wd.setIcon(R.drawable.ic_hermesdds); 
	    		wd.setTitle(R.string.hermesSetPwd);
	    		wd.setMessage(R.string.pinmismatch);
	    		wd.setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener()
	    		{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					}
	    		});
	       		wd.show();		
			}
		});									         
		sdlg.show();						
	}
	/**
	 * Sends CHANGE ADMIN PASSWORD with the current and new entries, separated by pipes, when the
	 * new entry equals its confirmation, which includes both being empty. The current password is
	 * not checked here, and a mismatch shows an alert and sends nothing.
	 */
	protected void doChangeAdminPassword(int icons) 
	{
		AlertDialog.Builder ab=new AlertDialog.Builder(this);
		ab.setIcon(icons);
		ab.setTitle(R.string.adminPassword);
		View pview = LayoutInflater.from(this).inflate(R.layout.changepassword, null);
		ab.setView(pview);

		final EditText curPin = (EditText)pview.findViewById(R.id.edCurPwd);
		final EditText newPin = (EditText)pview.findViewById(R.id.edPwd);
		final EditText confirmPin = (EditText)pview.findViewById(R.id.edPwdConfirm);
		final adminActivity activity = this;
		ab.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String curpin = curPin.getText().toString();
				String newpin = newPin.getText().toString();
				String confirmpin = confirmPin.getText().toString();

				if( newpin.compareTo(confirmpin) == 0)
				{
					String str = "CHANGE ADMIN PASSWORD|" + curpin + "|" + newpin;
					sendEMEMsg(makeEMECmd(str));
				}
				else
				{	
					doUserPINmismatch();
				}		
			}
            private void doUserPINmismatch()
			{
            	AlertDialog.Builder wd = new AlertDialog.Builder(activity);
				wd.setIcon(R.drawable.ic_password); 
	    		wd.setTitle(R.string.adminPassword); 
	    		wd.setMessage(R.string.pinmismatch);
	    		wd.setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener()
	    		{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					}
	    		});
	       		wd.show();		
			}
		});	
		ab.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		ab.show();	
	}
	/**
	 * Same flow as doChangeAdminPassword for the user password, except that Cancel opens
	 * Settingpasswrod.
	 */
	protected void doChangeUserPassword(int icons) 
	{
		AlertDialog.Builder ab=new AlertDialog.Builder(this);
		ab.setIcon(icons);
		ab.setTitle(R.string.userPassword);
		View pview = LayoutInflater.from(this).inflate(R.layout.changepassword, null);
		ab.setView(pview);

		final EditText curPin = (EditText)pview.findViewById(R.id.edCurPwd);
		final EditText newPin = (EditText)pview.findViewById(R.id.edPwd);
		final EditText confirmPin = (EditText)pview.findViewById(R.id.edPwdConfirm);
		final adminActivity activity = this;
		ab.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String curpin = curPin.getText().toString();
				String newpin = newPin.getText().toString();
				String confirmpin = confirmPin.getText().toString();

				if( newpin.compareTo(confirmpin) == 0)
				{
					String str = "CHANGE USER PASSWORD|" + curpin + "|" + newpin;
					sendEMEMsg(makeEMECmd(str));
				}
				else
				{	
					doUserPINmismatch();
				}		
			}
            private void doUserPINmismatch()
			{
            	AlertDialog.Builder wd = new AlertDialog.Builder(activity);
				wd.setIcon(R.drawable.ic_password); 
	    		wd.setTitle(R.string.userPassword); 
	    		wd.setMessage(R.string.pinmismatch);
	    		wd.setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener()
	    		{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					}
	    		});
	       		wd.show();		
			}
		});	
		ab.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Intent pwdIntent = new Intent();
		        pwdIntent.setClass(adminActivity.this, Settingpasswrod.class);
		        startActivity(pwdIntent);						
			}
		});
		ab.show();	
	}
	@Override
    public void onPause() 
    {
        System.out.println("adminActivity: onPause");
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
        
        // isLogin is saved under ISLOGIN; the restored instance reads it into wasLogin, which
        // makes onResume log in again.
        outState.putString(MainActivity.ADMPWD, adminPassword);
        outState.putString(MainActivity.UDPSTR, udpstr);
        outState.putBoolean(ISLOGIN, isLogin);
        outState.putInt(CMDTYPE, cmdType);
        outState.putString(HERMESID, hermesid);
    	outState.putString(HERMESDEV, hermesdev);
    	outState.putString(HERMESENABLE, hermesEnable);
    	outState.putString(USERPORT, userport);
        outState.putString(ADMINPORT, adminport);
        outState.putString(HTTPPORT, httpport);
    }

    @Override
    public void onStop() 
    {
        System.out.println("adminActivity: onStop");
        super.onStop();
    }
    void showAlertDialog(String Title, String message) 
    {
    	new AlertDialog.Builder(this)
        .setTitle(Title)
        .setMessage(message)
        .setPositiveButton("OK", null)
        .show();
   	}		
	void showToast(String str)
	{
		Toast.makeText(getApplicationContext(), str, 
				Toast.LENGTH_SHORT).show();	
	}
	tcpListener tcpEar;
	// Handles replies and timeouts coming from the Muse connection
	@SuppressLint("HandlerLeak")
	public  Handler tcpHandler = new Handler () 
	{
		public void handleMessage (Message msg)
		{
			// Every message here must carry a String in obj; text containing Timeout is treated as
			// a timeout and anything else as a reply.
			String str = (String)msg.obj;
			if (str.contains("Timeout"))
			{
				if (cmdPending)
				{
					cmdTimeout ++;
					// The first timeout shows a toast. Once cmdTimeout reaches 2, the progress
					// dialog is dismissed, the listener is interrupted, and an alert that cannot
					// be cancelled closes the screen on OK.
					if (cmdTimeout < 2)
						showToast ("Waiting for Muse response ...");
					else
					{ 
						if (dlg.isShowing())	
							dlg.dismiss();
						if (tcpEar != null)
							tcpEar.interrupt();
						new AlertDialog.Builder(adminActivity.this)
						.setIcon(R.drawable.ic_information)
						.setTitle(getString(R.string.cInformation))
						.setCancelable(false)
						.setMessage(getString(R.string.lblTimeout))
						.setPositiveButton("OK",new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								finish();
							}
						})
						.show();		
						showToast ("Command timeout! Muse disconnected.");
					}						
				}
			}
			else
			{
				// Any reply ends the pending state, so later timeouts are ignored until cmdPending
				// is set again.
				cmdPending = false;

				if(isLogin == false)
				{
					Log.d("adminActivity", "str = "+str);
					// The login counts as accepted only if the reply contains this exact OK
					// element; the first command sent afterwards asks for the MRS settings.
					if (str.contains("<UniMSG><Result>OK</Result></UniMSG>"))
					{
				        isLogin = true;
				        
				        if (dlg.isShowing())
				        {
				        	dlg.dismiss();
				        }
						sendEMEMsg(makeEMECmd("QUERY MRS ID"));
					}
					else
					{
						// Skips the failure alert if the screen is already closing.
						if(!isFinishing())
						{
							isLogin = false;
							getResources().getString(R.string.signInFail);
					        failed_login = true;
					        if (dlg.isShowing())dlg.dismiss();
					        
			        		new AlertDialog.Builder(adminActivity.this)
							.setIcon(R.drawable.ic_information)
							.setTitle(getString(R.string.cInformation))
							.setMessage(getString(R.string.sLoginFailed))
							.setPositiveButton("OK",new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									finish();
								}
							})
							.show();	
						}
					}
				}
				else
				{
					// Replies after login are read through their Description text.
					res = getDescription(str);
			        System.out.printf("Result: %s\n", res);
			        if (res.contains("QUERY MRS ID"))
			        {
			        	// The description is split on pipes: field 1 holds the member ID and
			        	// device name separated by colons, and field 3 holds the enable flag. For
			        	// QUERY MRS ID|abc:dev:2|x|TRUE, hermesid becomes abc, hermesdev becomes
			        	// dev:2 with its extra colon rejoined, and hermesEnable becomes TRUE.
			        	String[] tks = res.split("\\|");
			        	if (tks.length > 1)
			        	{
			        		String[] ids = tks[1].split("\\:");
			        		// split drops trailing empty strings, so a field made only of colons
			        		// yields an empty array and both values are cleared.
			        		if (ids.length == 0)
			        		{
			        			hermesid = "";
					        	hermesdev = "";
			        		}
			        		if (ids.length > 0)
			        			hermesid = ids[0];
			        		if (ids.length > 1)
			        		{
				        		hermesdev = ids[1];
			        			for (int i=2; i<ids.length; i++)
			        				hermesdev = hermesdev + ":" + ids[i];
			        		}			        		
			        	}
			        	if (tks.length > 3)
			        		hermesEnable = tks[3];
			        }
			        if (res.contains("HARD RESET") || res.contains("SOFT RESET"))
			        {
			        	finish();	
			        }
			        tcpEar.interrupt();
				}
			}
		}
	};   
	
	/**
	 * Runs on ProgressThread. Reuses an existing admskt, or else connects to the IP and admin port
	 * from udpstr with a 10 second limit. It then starts the listener once, writes the login XML
	 * with account admin and the given password, and marks the command pending.
	 */
	public void doLogin(String pwd)
	{
		String[] tks = udpstr.split("\\|");
		String ip = tks[MainActivity.udpField.IP.value()];
		String aPort = tks[MainActivity.udpField.ADMINPORT.value()];
		String errorMsgString = "";
		Log.d("adminActivity", "Get in doLogin.");
		Log.d("adminActivity", "before admskt = "+admskt);
		if (admskt != null)
		{
			// With a socket already open no connect is needed, and the progress dialog is
			// dismissed here instead of by the login reply.
			if (dlg.isShowing())dlg.dismiss();	
		}
		else
		{
			try 
			{
				Log.d("adminActivity", "ip = "+ip);
				Log.d("adminActivity", "aPort = "+aPort);
				admskt = new Socket();
				admskt.connect(new InetSocketAddress(InetAddress.getByName(ip), 
						Integer.parseInt(aPort)), 10*1000);
				Log.d("adminActivity", "middle admskt = "+admskt);
			}
			catch (NumberFormatException e) 
			{
			    e.printStackTrace();
			}
			catch (SocketTimeoutException e)
			{
				// Only a connect timeout is recorded; the cleanup below reports it through
				// tcpHandler instead of closing the screen.
				errorMsgString = "Timeout";
				e.printStackTrace();
			}
			catch (UnknownHostException e) 
			{
			    e.printStackTrace();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// A socket that failed to connect is dropped; a timeout is reported, anything else closes the screen
				if (admskt == null || !admskt.isConnected() || admskt.isClosed())
				{
					try 
					{
						admskt.close();
					} 
					catch (IOException e)
					{
						e.printStackTrace();
					}
					admskt = null;
					
					if (!errorMsgString.equals("Timeout"))
					{
						finish();
						return;
					}
					// cmdPending makes tcpHandler count the message. Starting cmdTimeout at 3
					// means the increment reaches 4, past the limit of 2, so the timeout alert
					// shows at once instead of the waiting toast.
					cmdPending = true;
					cmdTimeout = 3;
					Message msg = new Message();
					msg.obj = errorMsgString;
					tcpHandler.sendMessage(msg);
					return;
				}
			}
		}
		
		Log.d("adminActivity", "after admskt = "+admskt);
		Log.d("adminActivity", "before tcpEar = "+tcpEar);
		// The listener is created once per activity instance and bound to the current socket and
		// tcpHandler.
		if (tcpEar == null)
			try 
			{
				tcpEar = new tcpListener(admskt, tcpHandler, getApplicationContext());
				tcpEar.start();
			}
	    	catch (NumberFormatException e) 
			{
	    		showAlertDialog("Integer", "Invalid admin port");
			}
			catch (Exception e) 
			{
				Log.d("adminActivity", "tcpEar failed.");
			    e.printStackTrace();
			}
		Log.d("adminActivity", "after tcpEar = "+tcpEar);
		Log.d("adminActivity", "Start to send login message");
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance(); 
		OutputStream ostrm = null;
		try 
		{
			ostrm = admskt.getOutputStream ();
		} 
		catch (IOException e1) 
		{
			System.out.println (e1.getMessage());
		}    
		try 
		{
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    Document doc = db.newDocument();
		    doc.setXmlVersion("1.0");
		    Element item = doc.createElement("UniMSG");
		    Element child = doc.createElement("Account");
		    child.setTextContent("admin");
		    item.appendChild(child);
		    child = doc.createElement("Password");
		    child.setTextContent(pwd);
		    item.appendChild(child);
		    doc.appendChild(item);
		    TransformerFactory tff = TransformerFactory.newInstance();
		    Transformer tf = null;
			try 
			{
				tf = tff.newTransformer();
			} 
			catch (TransformerConfigurationException e) 
			{
				e.printStackTrace();
			}
			StringWriter sw = new StringWriter();
		    StreamResult sr = new StreamResult(sw);
		    DOMSource source = new DOMSource(doc);
			tf.transform(source, sr);		
		    String xmlString = sw.toString();
			// For an empty password, a fixed string with an explicit empty Password start and end
			// tag is sent instead of the serialized document.
			if(pwd.equalsIgnoreCase(""))
		    {
		    	xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><UniMSG><Account>admin</Account><Password></Password></UniMSG>";
		    }
			ostrm.write(xmlString.getBytes());
			// Marks the login as awaiting a reply, so timeout messages are counted from now on.
			cmdPending = true;
			Log.d("adminActivity", "End sending message.");
		} 
	    catch (ParserConfigurationException e) 
	    {    	
			System.out.println (e.getMessage());
		} 
	    catch (TransformerException e) 
	    {
			System.out.println (e.getMessage());
		} 
	    catch (IOException e1) 
	    {
	    	System.out.println (e1.getMessage());
		}    			
		catch (Exception e) 
		{
			e.printStackTrace();
		}		
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{		
		try 
        {
	        // Item id 2 is the id onOptionsItemSelected matches to show the about dialog.
	        menu.add(0,2,0,getString(R.string.menu_about)).setIcon(android.R.drawable.ic_menu_info_details);
        }
        catch (Exception e) 
        {
        }
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId ())
		{
			case 2:
			{
				try 
				{
					PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					String myVerName = packageInfo.versionName;
					new AlertDialog.Builder(this)
					.setTitle("Muse Tools")
					.setMessage("Version " + myVerName +"\n\nCopyright (c) 2012 Sample Vendor Corp.\nAll Rights Reserved.")
					.setPositiveButton("OK", null)
					.setIcon(R.drawable.ic_launcher)
					.show();
				} 
				catch (Exception e) 
				{
					new AlertDialog.Builder(this)
					.setTitle("Muse Tools")
					.setMessage("Copyright (c) 2012 Sample Vendor Corp.")
					.setPositiveButton("OK", null)
					.setIcon(R.drawable.ic_launcher)
					.show();
				}
				break;
			}	 
		}
		return super.onOptionsItemSelected(item);
	}	
	
	/**
	 * Runs doLogin on its own thread, then posts an empty message to the handler it was given,
	 * which is progHandler.
	 */
	public class ProgressThread extends Thread 
	{
		Handler mHandler;
		
		// Constructor with an argument that specifies Handler on main thread
		// to which messages will be sent by this thread.
		
		public ProgressThread(Handler h)
		{
		   mHandler = h;
		}
		
		public void setDialog(ProgressDialog _dialog) 
		{

			
		}
		@Override
		public void run() 
		{
			doLogin(adminPassword);		
			Message msg = mHandler.obtainMessage();
		    mHandler.sendMessage(msg);
		    
		}
	}
	private ImageButton m_btnAbout;
	/**
	 * Interrupts the listener and shuts down and closes the shared socket, then sets it to null so
	 * the next login opens a fresh connection; errors during shutdown are ignored.
	 */
	@Override
	protected void onDestroy()
	{		
		System.out.println("adminActivity: onDestroy");
		try
		{
			if (tcpEar != null)
			{
				if (tcpEar.isAlive())
					tcpEar.interrupt();
			}
			if (admskt != null)
			{
				admskt.shutdownInput();
				admskt.shutdownOutput();
				admskt.close();
				admskt = null;
			}	
		}
		catch(Exception e){}	
		super.onDestroy();
	}
	  /**
	   * Back sets the MainActivity back flag and finishes the screen; the default key handling
	   * still runs afterwards.
	   */
	  @Override
		public boolean onKeyDown(int keyCode, KeyEvent event) 
		{
			if (keyCode == KeyEvent.KEYCODE_BACK) 
			{
				Log.i("adminActivity", "BACK KEY is pressed.");
				MainActivity.isPressback = true;
				finish();
			}
			return super.onKeyDown(keyCode, event);
		}
}
