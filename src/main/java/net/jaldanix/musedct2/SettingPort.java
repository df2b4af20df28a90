/*
 * Lets the user change either the admin port or the user port of the remote service reached
 * through the socket held in adminActivity.admskt. onCreate shows the current values from
 * adminActivity's static port strings and starts a tcpListener on that same socket, which reports
 * back through tcpHandler. Commit validates the selected port, asks for confirmation, wraps the
 * command in a UniMSG XML envelope, writes it and marks it pending. The handler then maps the
 * Timeout, OK, BAD and Disconnected statuses to result dialogs. onDestroy interrupts and joins the
 * listener.
 */
package net.jaldanix.musedct2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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

public class SettingPort extends Activity {
	/**
	 * Set to true once the user confirms a change; from then on the handler ignores Disconnected
	 * statuses.
	 */
	private boolean isRestart = false;
	private TextView txtview_adminPort, txtview_userPort;
	private EditText txt_adminPort, txt_userPort;
	private CheckBox chk_adminPort, chk_userPort;
	private Button btn_commit;
	private ImageView imview_back, imview_title;
	private InputMethodManager keyboard;
	private ScrollView m_scrlview;
	private ProgressDialog dlg;
	tcpListener tcpEar1;
	/**
	 * Counts Timeout statuses received while a command is pending; it is reset only by OK or BAD.
	 */
	int cmdTimeout = 0;
	boolean cmdPending = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_port);
		chk_adminPort = (CheckBox)findViewById(R.id.chk_Admin);
		chk_adminPort.setOnCheckedChangeListener(chkListener);
		
		chk_userPort = (CheckBox)findViewById(R.id.chk_User);
		chk_userPort.setOnCheckedChangeListener(chkListener);
		
		txtview_adminPort = (TextView)findViewById(R.id.txtCurAdminPort);
		txtview_userPort = (TextView)findViewById(R.id.txtCurUserPort);
		
		txt_adminPort = (EditText)findViewById(R.id.edNewAdminPort);
		txt_userPort = (EditText)findViewById(R.id.edNewUserPort);
		
		btn_commit = (Button)findViewById(R.id.btn_OK);
		btn_commit.setOnClickListener(btnListener);
		
		txtview_adminPort.setText(adminActivity.adminport);
		txt_adminPort.setText(adminActivity.adminport);
		txtview_userPort.setText(adminActivity.userport);
		txt_userPort.setText(adminActivity.userport);
		
		imview_title = (ImageView)findViewById(R.id.titleback2);
    	imview_title.setOnClickListener(btnListener);
    	imview_back = (ImageView) findViewById(R.id.titleback1);
		imview_back.setOnClickListener(btnListener);
		
		keyboard = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		m_scrlview = (ScrollView)findViewById(R.id.sclview);
		m_scrlview.setOnTouchListener(new MyOnTouch());
		// This fires chkListener, which enables the admin field and unchecks and disables the user
		// field, so the form opens in admin mode.
		chk_adminPort.setChecked(true);
		
		// The listener reads the same socket that sendEMEMsg writes to, and it is started before
		// any command can be sent.
		tcpEar1 = new tcpListener(adminActivity.admskt, tcpHandler,getApplicationContext());
		tcpEar1.start();
		// Created once here and reused for every command; only the handler dismisses it.
		dlg = new ProgressDialog(SettingPort.this);
		
	}
	/**
	 * Keeps exactly one box checked. Unchecking admin rechecks user, and that callback enables the
	 * user field and disables the admin field; checking one side unchecks the other.
	 */
	private CompoundButton.OnCheckedChangeListener chkListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(buttonView == chk_adminPort)
			{
				if (buttonView.isChecked())
				{
					txt_adminPort.setEnabled(true);
					chk_userPort.setChecked(false);
					txt_userPort.setEnabled(false);
				}
				else
					chk_userPort.setChecked(true);
			}
			else if (buttonView == chk_userPort)
			{
				if (buttonView.isChecked())
				{
					txt_userPort.setEnabled(true);
					chk_adminPort.setChecked(false);
					txt_adminPort.setEnabled(false);
				}
				else
					chk_adminPort.setChecked(true);
			}
		}
		
		
	};
	private View.OnClickListener btnListener = new View.OnClickListener()
    {
    	@Override
    	public void onClick(View view)
    	{
    		if(view == btn_commit)
    		{
    			// Only the checked side is validated, so the other flag stays false and the test
    			// below passes only for the selected port.
    			boolean isNumber_adminPort = false, isNumber_userPort = false;
    			if (chk_adminPort.isChecked())
    			{
    				isNumber_adminPort = isNumberValid(txt_adminPort.getText().toString());
    				if (!isNumber_adminPort)
    					txt_adminPort.setError(getString(R.string.lblIsNotValid));
    			}
    			else if (chk_userPort.isChecked())
    			{
    				isNumber_userPort = isNumberValid(txt_userPort.getText().toString());
    				if (!isNumber_userPort)
    					txt_userPort.setError(getString(R.string.lblIsNotValid));
    			}
    			if ((chk_adminPort.isChecked()&&isNumber_adminPort)||(chk_userPort.isChecked()&&isNumber_userPort))
    			{
    				new AlertDialog.Builder(SettingPort.this)
        			.setIcon(R.drawable.ic_information)
        			.setTitle(R.string.cInformation)
        			.setMessage(R.string.EnSureChangeIP)
        			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int which) {
        					// Set before the command is written, so a disconnect caused by the
        					// change does not raise the Disconnected dialog.
        					isRestart = true;
        					String cmd;
        					if (chk_adminPort.isChecked())
        					{
        						// Entering 8080 sends the text "CHANGE ADMIN PORT|8080" as the
        						// Description of a UniMSG.
        						cmd = "CHANGE ADMIN PORT|"+txt_adminPort.getText().toString();
        						sendEMEMsg(makeEMECmd(cmd));
        						cmdPending = true;
        					}
        					else if (chk_userPort.isChecked())
        					{
        						cmd = "CHANGE USER PORT|"+txt_userPort.getText().toString();
        						sendEMEMsg(makeEMECmd(cmd));
        						cmdPending = true;
        					}
        					dlg.setMessage(getString(R.string.museSendData));
        					dlg.setIndeterminate(true);
        					// The dialog cannot be cancelled, so the user waits until the handler
        					// reports OK, BAD or a second timeout.
        					dlg.setCancelable(false);
            				dlg.show();
        				}
        			}).setNegativeButton(R.string.cancel, null).show();
    			}
    		}
    		else if ((view == imview_title)||(view == imview_back))
    		{
    			finish();
    		}
    	}
    };
    public class MyOnTouch implements View.OnTouchListener{
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			return pageFlip(view,event);
		}
    	// Hides the soft keyboard when the scroll view is touched.
    	public boolean pageFlip(View view,MotionEvent event)
    	{
    		switch(event.getAction()){
    		case MotionEvent.ACTION_DOWN:
    			if(event.getAction()==MotionEvent.ACTION_DOWN){
    				Log.d("onTouchEvent","ACTION_DOWN");
    				if (getCurrentFocus()!=null&&getCurrentFocus().getWindowToken()!=null) {
    					keyboard.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    				}
    			}
    			break;
    		}
    		// Returning false leaves the touch unconsumed, so the scroll view still scrolls.
    		return false;
    	}
    }
	@SuppressLint("HandlerLeak")
	public Handler tcpHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// The status is matched by substring in a fixed order: Timeout, OK, BAD, then
			// Disconnected. The first match wins.
			String Status = (String) msg.obj;
			if(Status.contains("Timeout"))
			{
				if(cmdPending)
				{
					cmdTimeout++;
					// Timeouts while nothing is pending are ignored. After a send, the first
					// timeout gives 1 and keeps waiting; the second gives 2 and abandons the
					// command.
					if(cmdTimeout >= 2)
					{
						cmdPending = false;
						if(dlg.isShowing())
							dlg.dismiss();
						tcpEar1.interrupt();
						new AlertDialog.Builder(SettingPort.this)
						.setIcon(R.drawable.ic_information)
						.setTitle(getString(R.string.cInformation))
						.setMessage(getString(R.string.lblTimeout))
						.setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if((tcpEar1 != null)&&(tcpEar1.isAlive()))
									tcpEar1.interrupt();
								Intent viewIntent = new Intent(SettingPort.this, MainActivity.class);
				    			// CLEAR_TOP with SINGLE_TOP returns to the existing MainActivity
				    			// instance and finishes the activities above it, including this
				    			// one.
				    			viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    			viewIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				    			startActivity(viewIntent);
								
							}
						})	
						.show();
					}
				}
			}
			else if(Status.contains("OK"))
			{
				cmdPending=false;
				cmdTimeout=0;
				if(dlg.isShowing())
					dlg.dismiss(); 
				new AlertDialog.Builder(SettingPort.this)
				.setIcon(R.drawable.ic_information)
				.setTitle(getString(R.string.cInformation))
				.setMessage(getString(R.string.FuncSucceed))
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if((tcpEar1 != null)&&(tcpEar1.isAlive()))
							tcpEar1.interrupt();
						Intent viewIntent = new Intent(SettingPort.this, MainActivity.class);
		    			viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    			viewIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    			startActivity(viewIntent);
						
					}
				})	
				.show();
			}
			else if(Status.contains("BAD"))
			{
				// A BAD reply shows the port-in-use message and stays on this screen with the
				// listener running, so the user can pick another port.
				cmdPending=false;
				cmdTimeout=0;
				if(dlg.isShowing())
					dlg.dismiss();
				new AlertDialog.Builder(SettingPort.this)
				.setIcon(R.drawable.ic_information)
				.setTitle(getString(R.string.cInformation))
				.setMessage(getString(R.string.PortUsed))
				.setCancelable(false)
				.setPositiveButton("OK", null)
				.show();
			}
			else if(!isRestart&&Status.contains("Disconnected"))
			{
				if(dlg.isShowing())
					dlg.dismiss();
				// Skips the dialog if the activity is already finishing, since showing one on a
				// finishing activity can fail.
				if (!SettingPort.this.isFinishing()) {
				new AlertDialog.Builder(SettingPort.this)
				.setIcon(R.drawable.ic_information)
				.setTitle(getString(R.string.cInformation))
				.setMessage(getString(R.string.Disconnected))
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if((tcpEar1 != null)&&(tcpEar1.isAlive()))
							tcpEar1.interrupt();
						Intent viewIntent = new Intent(SettingPort.this, MainActivity.class);
		    			viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    			viewIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    			startActivity(viewIntent);
					}
				})	
				.show();
				}
			}
		}
	};
	/**
	 * Writes the text with the platform default charset. A failed write is swallowed, so the
	 * progress dialog stays up until the handler receives a status.
	 */
	protected void sendEMEMsg(String aData)
	{
		try {
			OutputStream os = adminActivity.admskt.getOutputStream();
			os.write(aData.getBytes());
		} catch (IOException e) { }
	}
	// Make <UniMSG> data.
	@SuppressLint("SimpleDateFormat")
	protected String makeEMECmd(String Data)
	{
		// Timestamp in the device's default time zone, for example 2000-01-31 13:05:09 in 24-hour
		// form.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String strTime = sdf.format(new Date());
		// Data is HTML-escaped so characters such as < or & cannot break the XML; the | separator
		// passes through unchanged. Only AlarmSource, Description and Time carry values.
		String outputData = String.format("<?xml version='1.0' " +
      		   	   "encoding='UTF-8'?><UniMSG><AlarmSource>%s</AlarmSource><TagID>%s</TagID>" +
      		   	   "<TagName>%s</TagName><Type>%s</Type><Description>%s</Description>" +
      		   	   "<Time>%s</Time><Value>%s</Value></UniMSG>", "Muse Tools APP", "", "", "", TextUtils.htmlEncode(Data), strTime, "");
		return outputData;
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so the options menu has no items.
		return true;
	}
	@Override
	protected void onDestroy() {
		// Interrupts the listener and then blocks the UI thread in join until its run method
		// returns.
		tcpEar1.interrupt();
		try {
			tcpEar1.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		tcpEar1 = null;
		

		super.onDestroy();
	}
	public boolean isNumberValid(String num)
	{
		boolean isValid=false;
		// Rejects signs, spaces and leading zeros: "08080" fails, while "8080" passes. "0" matches
		// here but fails the range check below.
		String expression="(0|[1-9][0-9]*)";
		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(num);
		if(matcher.matches()){
			// Digit strings too long for an int are not valid ports.
			try {
				int number = Integer.valueOf(num);
				// Accepts 1 to 65535, so "65535" is valid and "65536" is not.
				if (number < 65536 && number > 0) isValid = true;
			} catch (NumberFormatException e) { }
		}
		return isValid;
	}
}
