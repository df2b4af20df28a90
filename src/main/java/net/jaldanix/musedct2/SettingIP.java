/*
 * Lets the user view and change a remote device's network settings (IP, mask, gateway and DNS, or
 * DHCP) and sends the change over the socket that adminActivity already holds open. onCreate fills
 * the form from the pipe-separated status string adminActivity.udpstr and starts a tcpListener
 * thread on the same socket, which reports back through tcpHandler. On commit, isIPValid checks
 * all four fields. After the user confirms, makeEMECmd wraps the command in an XML message,
 * sendEMEMsg writes it, and a spinner shows while cmdPending is set. tcpHandler ends the wait on
 * "OK", on a second "Timeout", or on "Disconnected", and in each case returns to MainActivity.
 */
package net.jaldanix.musedct2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingIP extends Activity {
	private CheckBox chk_UseDHCP;
	private TextView txtview_curtIP;
	
	private EditText txt_IP;
	private EditText txt_Mask;
	private EditText txt_Gateway;
	private EditText txt_DNS;

	private Button btn_commit;
	
	/**
	 * Set to true once a change is confirmed. From then on tcpHandler ignores "Disconnected"
	 * replies, so a link dropped after the command is sent does not raise the disconnect dialog.
	 */
	private boolean isRestart=false;

	private InputMethodManager keyboard;	//軟體鍵盤
	private ScrollView m_scrlview;
	
	private ImageView imview_title,imview_back;
	
	/**
	 * Checking DHCP disables all four address fields, and unchecking enables them again. Commit
	 * still reads and validates the disabled fields.
	 */
	private CheckBox.OnCheckedChangeListener chkListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(buttonView==chk_UseDHCP) {
				if(chk_UseDHCP.isChecked()) {
					txt_IP.setEnabled(false);
					txt_Mask.setEnabled(false);
					txt_Gateway.setEnabled(false);
					txt_DNS.setEnabled(false);
				}
				else {
					txt_IP.setEnabled(true);
					txt_Mask.setEnabled(true);
					txt_Gateway.setEnabled(true);
					txt_DNS.setEnabled(true);
				}
			}
		}
		
	};
	
	private View.OnClickListener btnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v==btn_commit) {
				// Each field is checked on its own, so every invalid field gets its error marker
				// in one pass instead of stopping at the first bad one.
				boolean isIP_IP=false;
				boolean isIP_Mask=false;
				boolean isIP_Gateway=false;
				boolean isIP_DNS=false;
				
				String nip = txt_IP.getText().toString();
				if(isIPValid(nip)) isIP_IP=true;
				else {
					isIP_IP=false;
					txt_IP.setError(getString(R.string.lblIsNotValid));
				}
				
				String nmsk = txt_Mask.getText().toString();
				if(isIPValid(nmsk)) isIP_Mask=true;
				else {
					isIP_Mask=false;
					txt_Mask.setError(getString(R.string.lblIsNotValid));
				}
				
				String ngw = txt_Gateway.getText().toString();
				if(isIPValid(ngw)) isIP_Gateway=true;
				else {
					isIP_Gateway=false;
					txt_Gateway.setError(getString(R.string.lblIsNotValid));
				}
				
				String ndns = txt_DNS.getText().toString();
				if(isIPValid(ndns)) isIP_DNS=true;
				else {
					isIP_DNS=false;
					txt_DNS.setError(getString(R.string.lblIsNotValid));
				}
				
				// The confirmation dialog appears only when all four fields pass. Cancel closes it
				// and sends nothing.
				if(isIP_IP && isIP_Mask && isIP_Gateway && isIP_DNS) {
					new AlertDialog.Builder(SettingIP.this)
					.setIcon(R.drawable.ic_information)
					.setTitle(R.string.cInformation)
					.setMessage(R.string.EnSureChangeIP)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) 
					{
									isRestart=true;
									if(chk_UseDHCP.isChecked()) {
										sendEMEMsg(makeEMECmd("CHANGE TO DHCP"));
										cmdPending=true;
									}
									else {
										String nnetmask = txt_Mask.getText().toString();
										String nipaddr = txt_IP.getText().toString();
										String ngway = txt_Gateway.getText().toString();
										String nDNS1 = txt_DNS.getText().toString();
										// The second DNS entry is a fixed constant and never comes
										// from the form.
										String nDNS2 = "168.95.192.1";
										
										String cmd = "CHANGE IP";
											cmd=cmd+"|"+nipaddr;
											cmd=cmd+"|"+nnetmask;
											cmd=cmd+"|"+ngway;
											cmd=cmd+"|"+nDNS1;
											cmd=cmd+"|"+nDNS2;
										
										sendEMEMsg(makeEMECmd(cmd));
										// Set after the send, so tcpHandler counts timeouts only
										// while this command is outstanding.
										cmdPending=true;
									}
									
									// The dialog cannot be cancelled, so it stays up until
									// tcpHandler dismisses it on a reply or on the second timeout.
									dlg.setMessage(getString(R.string.museSendData));
									dlg.setIndeterminate(true);
									dlg.setCancelable(false);
									dlg.show();	//轉圈圈顯示
								}
							}).setNegativeButton(R.string.cancel, null).show();
				}
			}
			else if(v==imview_title || v==imview_back) {
				finish();
			}
		}
	};

	/**
	 * Counts "Timeout" messages that arrive while a command is pending. It is reset only when "OK"
	 * arrives.
	 */
	int cmdTimeout=0;	//指令發出未回復次數
	boolean cmdPending=false;	//通知已發出指令
	tcpListener tcpEar1;
	@SuppressLint("HandlerLeak")
	public Handler tcpHandler = new Handler() {
		public void handleMessage(Message msg) {
			String result = (String)msg.obj;
			
			if(result.contains("Timeout")) {
				if(cmdPending) {
					cmdTimeout++;
					// cmdTimeout starts at 0: the first pending timeout makes it 1 and the app
					// keeps waiting, and the second makes it 2 and ends the wait. Timeouts with no
					// command pending are ignored.
					if(cmdTimeout>=2) {	//如果未收到回應達到兩次以上，則提示指令逾時!
						cmdPending=false;
						if(dlg.isShowing()) dlg.dismiss();	//停止轉圈圈
						tcpEar1.interrupt();
						new AlertDialog.Builder(SettingIP.this)
						.setIcon(R.drawable.ic_information)
						.setTitle(getString(R.string.cInformation))
						.setMessage(getString(R.string.lblTimeout))
						.setCancelable(false)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int which) 
						{
										if(tcpEar1!=null && tcpEar1.isAlive()) {
											tcpEar1.interrupt();
										}
										// CLEAR_TOP together with SINGLE_TOP brings back the
										// existing MainActivity and finishes the activities above
										// it, this one included, instead of creating a new
										// instance.
										Intent intent = new Intent(SettingIP.this,MainActivity.class);
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
										startActivity(intent);
									}
						}).show();
					}
				}
			}
			else if(result.contains("OK")) {
				cmdPending=false;
				cmdTimeout=0;
				if(dlg.isShowing()) dlg.dismiss();	//停止轉圈圈
				new AlertDialog.Builder(SettingIP.this)
				.setIcon(R.drawable.ic_information)
				.setTitle(getString(R.string.cInformation))
				.setMessage(getString(R.string.FuncSucceed))
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) 
				{
								if(tcpEar1!=null && tcpEar1.isAlive()) {
									tcpEar1.interrupt();
								}
								Intent intent = new Intent(SettingIP.this,MainActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								startActivity(intent);
							}
				}).show();
			}
			else if(!isRestart && result.contains("Disconnected")) {
				if(dlg.isShowing()) dlg.dismiss();	//停止轉圈圈
				new AlertDialog.Builder(SettingIP.this)
				.setIcon(R.drawable.ic_information)
				.setTitle(getString(R.string.cInformation))
				.setMessage(getString(R.string.Disconnected))
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) 
				{
								if(tcpEar1!=null && tcpEar1.isAlive()) {
									tcpEar1.interrupt();
								}
								Intent intent = new Intent(SettingIP.this,MainActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								startActivity(intent);
							}
				}).show();
			}
		}
	};
	
	private ProgressDialog dlg;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_ip);
		chk_UseDHCP=(CheckBox)findViewById(R.id.chk_DHCP);
		chk_UseDHCP.setOnCheckedChangeListener(chkListener);
		txtview_curtIP=(TextView)findViewById(R.id.txtCurIP);
		txt_IP=(EditText)findViewById(R.id.edIPAddr);
		txt_Mask=(EditText)findViewById(R.id.edNetMask);
		txt_Gateway=(EditText)findViewById(R.id.edDefGWay);
		txt_DNS=(EditText)findViewById(R.id.edDNS);
		btn_commit=(Button)findViewById(R.id.btn_OK);
		btn_commit.setOnClickListener(btnClickListener);
		imview_title=(ImageView)findViewById(R.id.titleback2);
		imview_title.setOnClickListener(btnClickListener);
		imview_back=(ImageView)findViewById(R.id.titleback1);
		imview_back.setOnClickListener(btnClickListener);
		
		keyboard=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		//取得螢幕捲軸物件實體
		m_scrlview = (ScrollView)findViewById(R.id.sclview);
		m_scrlview.setOnTouchListener(new MyOnTouch());	//觸控螢幕事件
		
		// The backslashes are needed because split takes a regex and "|" alone means alternation.
		// Field positions come from MainActivity.udpField. The IP field fills both the current-IP
		// label and the edit box.
		String[] tks = adminActivity.udpstr.split("\\|");
		
		txtview_curtIP.setText(tks[MainActivity.udpField.IP.value()]);
		txt_IP.setText(tks[MainActivity.udpField.IP.value()]);
		
		WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		DhcpInfo dinfo = wifi.getDhcpInfo();
		
		// Older devices report fewer fields; fall back to the phone's own DHCP info
		if(tks.length<14) {
			txt_Mask.setText(intToIp(dinfo.netmask));
			txt_Gateway.setText(intToIp(dinfo.gateway));
		}
		else {
			txt_Mask.setText(tks[MainActivity.udpField.MASK.value()]);
			txt_Gateway.setText(tks[MainActivity.udpField.GATEWAY.value()]);
			txt_DNS.setText(tks[MainActivity.udpField.DNS.value()].trim());
		}
		
		// setChecked(true) fires chkListener, which disables the address fields to match DHCP
		// mode.
		if(tks[MainActivity.udpField.DHCP.value()].trim().contains("TRUE")) chk_UseDHCP.setChecked(true);
		else chk_UseDHCP.setChecked(false);
		
		// The listener reads from the same socket that sendEMEMsg writes to, and it reports to
		// tcpHandler.
		tcpEar1 = new tcpListener(adminActivity.admskt,tcpHandler,getApplicationContext());
		tcpEar1.start();

		dlg = new ProgressDialog(SettingIP.this);
	}
	
	/**
	 * DhcpInfo ints hold the first octet in the low byte, so octets are taken from the low byte
	 * upward. For example, 0x0101A8C0 gives 192.168.1.1. Masking the top byte with 0xff also
	 * removes sign extension for first octets of 128 or more.
	 */
	public String intToIp(int address) {  
        return new StringBuilder().append(address & 0xff).append(".")
        		.append((address >> 8) & 0xff).append(".")
        		.append((address >> 16) & 0xff).append(".")
        		.append(address >> 24 & 0xff).toString();  
    }
	
	/**
	 * Writes the message as bytes in the platform default charset to the shared admin socket's
	 * stream. An IOException here produces no feedback.
	 */
	protected void sendEMEMsg(String msg) {
		try {
			OutputStream ostrm = adminActivity.admskt.getOutputStream();
			ostrm.write(msg.getBytes());
		}
		catch(IOException e) {
			
		}
	}

	@SuppressLint("SimpleDateFormat")
	protected String makeEMECmd(String description) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
		String strTime = sdf.format(new Date());
		String val=String.format("<?xml version='1.0' encoding='UTF-8'?>" +
				"<UniMSG>" +
				"<AlarmSource>%s</AlarmSource>" +
				"<TagID>%s</TagID>" +
				"<TagName>%s</TagName>" +
				"<Type>%s</Type>" +
				"<Description>%s</Description>" +
				"<Time>%s</Time>" +
				"<Value>%s</Value>" +
				"</UniMSG>",
				"Muse Tools APP","","","",TextUtils.htmlEncode(description),strTime,"");
		return val;
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
	
	@Override
	protected void onDestroy() {
		// Interrupting the listener and then joining it makes the thread finish before the
		// activity is torn down. The join blocks the UI thread until the thread exits.
		tcpEar1.interrupt();
		try {
			tcpEar1.join();
		}
		catch(InterruptedException e) {
			e.printStackTrace();
		}
		tcpEar1=null;
		super.onDestroy();
	}
	
	public boolean isIPValid(String IP)  {
		String regExpn = 
				"((25[0-5])|" +//250~255
				"(2[0-4]\\d)|" +//200~249
				"(1\\d\\d)|" +//100~199
				"([1-9]\\d)|" +//10~99
				"\\d)" +//0~9
			    "(\\.((25[0-5])|(2[0-4]\\d)|(1\\d\\d)|([1-9]\\d)|\\d)){3}";//three more octets, each preceded by "."
	     
	     Pattern pattern = Pattern
	     .compile(regExpn,Pattern.CASE_INSENSITIVE);
	     Matcher matcher = pattern.matcher(IP);
	     return matcher.matches();
	}
	
	/**
	 * Hides the soft keyboard when a touch starts on the scroll view. It returns false so the
	 * scroll view still handles the gesture.
	 */
	public class MyOnTouch implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return pageFlip(v,event);
		}
		
		public boolean pageFlip(View v,MotionEvent event) {
			 switch(event.getAction()){
			 case MotionEvent.ACTION_DOWN:
				 if (event.getAction() == MotionEvent.ACTION_DOWN) {
					 	Log.d("onTouchEvent", "ACTION_DOWN");
					 	if (getCurrentFocus() != null
					 			&& getCurrentFocus().getWindowToken() != null) {
					 				keyboard.hideSoftInputFromWindow(
					 						getCurrentFocus().getWindowToken(),
					 						InputMethodManager.HIDE_NOT_ALWAYS);
					 	}
				 }
				 break;
			 }
			return false;
		}
	}
}
