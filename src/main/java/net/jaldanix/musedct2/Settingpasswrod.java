/*
 * Lets the user change either the admin or the user password on a remote device over the socket
 * already held in adminActivity.admskt. Two checkboxes act as a mode switch, and the button builds
 * a pipe-separated command, wraps it in an XML envelope, writes it to the socket and shows a
 * blocking progress dialog. A tcpListener thread reads the same socket and hands replies to
 * tcpHandler as strings. cmdPending and cmdTimeout are shared between the click path and the
 * handler, and the listener thread lives from onCreate to onDestroy.
 */
package net.jaldanix.musedct2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Settingpasswrod extends Activity {

	public CheckBox chk_admin, chk_user;
	public EditText txt_curtAdmin, txt_Admin, txt_AdminConfirm,txt_curtUser, txt_User, txt_UserConfirm;
	public Button btn_ChangePwd;
	private ImageView imview_back, imview_title;
	/**
	 * Counts "Timeout" replies seen while a command is pending; it is reset to 0 only by an "OK"
	 * or "NG" reply.
	 */
	int cmdTimeout = 0;
	/**
	 * Set after each send and cleared by a reply or by the second timeout; "Timeout" messages that
	 * arrive while this is false are ignored.
	 */
	boolean cmdPending = false;
	/**
	 * Listener thread on the admin socket; it is created and started in onCreate and interrupted
	 * and joined in onDestroy.
	 */
	tcpListener tcpEar1;
	private InputMethodManager keyboard;
	private ScrollView m_scrlview;
	private ProgressDialog dlg;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_passwords);

		chk_admin = (CheckBox) findViewById(R.id.chk_Admin);
		chk_admin.setOnCheckedChangeListener(chkListener);
		chk_admin.setChecked(false);
		chk_user = (CheckBox) findViewById(R.id.chk_Client);
		chk_user.setOnCheckedChangeListener(chkListener);
		chk_user.setChecked(false);

		txt_curtAdmin = (EditText) findViewById(R.id.txt_curtAdmPwd);
		txt_Admin = (EditText) findViewById(R.id.txt_newAdmPwd);
		txt_AdminConfirm = (EditText) findViewById(R.id.txt_admPwdConfirm);
		
		txt_curtUser = (EditText) findViewById(R.id.txt_curtClientPwd);
		txt_User = (EditText) findViewById(R.id.txt_newClientPwd);
		txt_UserConfirm = (EditText) findViewById(R.id.txt_clientPwdConfirm);
		
		btn_ChangePwd = (Button) findViewById(R.id.btn_ChangePwd);
		btn_ChangePwd.setOnClickListener(btnClickListener);

		imview_title = (ImageView) findViewById(R.id.titleback2);
		imview_title.setOnClickListener(btnClickListener);
		imview_back = (ImageView) findViewById(R.id.titleback1);
		imview_back.setOnClickListener(btnClickListener);

		keyboard = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		m_scrlview = (ScrollView) findViewById(R.id.sclview);
		m_scrlview.setOnTouchListener(new MyOnTouch()); 
		
        // Checking admin after the listener is attached fires chkListener, so the form opens in
        // admin mode with the user fields cleared and disabled.
        chk_admin.setChecked(true);
        
        tcpEar1 = new tcpListener(adminActivity.admskt, tcpHandler, getApplicationContext());
        tcpEar1.start();
        
        dlg = new ProgressDialog(this);
	}

	/**
	 * Makes the two boxes behave as a radio pair, so exactly one stays checked. Unchecking admin
	 * re-checks user, and the user branch then enables its own fields and clears and disables the
	 * admin ones.
	 */
	private CompoundButton.OnCheckedChangeListener chkListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (buttonView ==chk_admin)
			{
				if (buttonView.isChecked()) {
					txt_curtAdmin.setEnabled(true);
					txt_Admin.setEnabled(true);
					txt_AdminConfirm.setEnabled(true);
					// The nested callback for chk_user sees it unchecked and calls
					// chk_admin.setChecked(true). That call does nothing because admin is already
					// checked, so the recursion stops here.
					chk_user.setChecked(false);
					txt_curtUser.setEnabled(false);
					txt_curtUser.setText("");
					txt_User.setEnabled(false);
					txt_User.setText("");
					txt_UserConfirm.setEnabled(false);
					txt_UserConfirm.setText("");
				}else{
					chk_user.setChecked(true);
				}
			}else if(buttonView ==chk_user)
			{
				if (buttonView.isChecked()) {
					txt_curtUser.setEnabled(true);
					txt_User.setEnabled(true);
					txt_UserConfirm.setEnabled(true);
					chk_admin.setChecked(false);
					txt_curtAdmin.setEnabled(false);
					txt_curtAdmin.setText("");
					txt_Admin.setEnabled(false);
					txt_Admin.setText("");
					txt_AdminConfirm.setEnabled(false);
					txt_AdminConfirm.setText("");
				}else{
					chk_admin.setChecked(true);
				}
				
			}
		}
	};
	
	private View.OnClickListener btnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == btn_ChangePwd){
				String curpin, newpin, confirmpin;
				String uicmd = "";
				//Admin
				if(chk_admin.isChecked())
				{
					curpin = txt_curtAdmin.getText().toString();
					newpin = txt_Admin.getText().toString();
					confirmpin = txt_AdminConfirm.getText().toString();
					// compareTo == 0 means an exact string match, so two empty fields also pass
					// and a blank new password is sent. The current password is not checked here;
					// a wrong value comes back as the "NG" reply.
					if (newpin.compareTo(confirmpin) == 0) {
						// For example, current "1111" and new "2222" give "CHANGE ADMIN
						// PASSWORD|1111|2222".
						uicmd = "CHANGE ADMIN PASSWORD|"+curpin+"|"+newpin;
						sendEMEMsg(makeEMECmd(uicmd));
						// Set even if the write failed, because sendEMEMsg swallows IOException;
						// the timeout path then ends the wait.
						cmdPending = true;
						dlg.setMessage(getString(R.string.museSendData));
						dlg.setIndeterminate(true);
						// The dialog is not cancelable, so the user cannot submit again while
						// waiting; only tcpHandler dismisses it.
						dlg.setCancelable(false);
						dlg.show();
					} else {
						doAdminPINmismatch();
					}
				}else if (chk_user.isChecked())
				{//Client
					curpin = txt_curtUser.getText().toString();
					newpin = txt_User.getText().toString();
					confirmpin = txt_UserConfirm.getText().toString();
					if (newpin.compareTo(confirmpin) == 0) {
						uicmd = "CHANGE USER PASSWORD|"+curpin+"|"+newpin;
						sendEMEMsg(makeEMECmd(uicmd));
						cmdPending = true;
						dlg.setMessage(getString(R.string.museSendData));
						dlg.setIndeterminate(true);
						dlg.setCancelable(false);
						dlg.show();
					} else {
						doUserPINmismatch();
					}
					
				}

			}else if (v == imview_title)
				finish();
			else if (v == imview_back)
				finish();
		}
	};
	
	/**
	 * Created on the main thread, so its replies run on the UI thread. Replies are matched by
	 * substring in the order Timeout, OK, NG, Disconnected, so a string containing more than one
	 * of these takes the first match.
	 */
	@SuppressLint("HandlerLeak")
	public Handler tcpHandler = new Handler()
    {
		@Override
        public void handleMessage(Message msg)
        {
			String str = (String)msg.obj;
			if (str.contains("Timeout"))
			{
				if(cmdPending == true){
					cmdTimeout++;
					// For example, the first Timeout raises the count to 1 and shows nothing. The
					// second raises it to 2, which dismisses the progress dialog, interrupts the
					// listener and shows the timeout alert.
					if(cmdTimeout >= 2){
						cmdPending = false;
						if(dlg.isShowing()){
							dlg.dismiss();
						}
						tcpEar1.interrupt();
						new AlertDialog.Builder(Settingpasswrod.this)
				        .setIcon(R.drawable.ic_information)        
				        .setTitle(getString(R.string.cInformation))                                  
				        .setMessage(getString(R.string.lblTimeout))        
				        .setCancelable(false)
				        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				            	if (tcpEar1 != null && tcpEar1.isAlive())
								{
				            		tcpEar1.interrupt();
								}
								// CLEAR_TOP with SINGLE_TOP returns to the existing MainActivity
								// and finishes the activities above it, this one included.
								Intent intent = new Intent(Settingpasswrod.this, MainActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 
								startActivity(intent);
				            }
				        })
				        .show();	
					}
				}
			}else if (str.contains("OK"))
			{
				cmdPending = false;
				cmdTimeout = 0;
				if(dlg.isShowing()){
					dlg.dismiss();
				}
				//Admin
				if(chk_admin.isChecked()){
					SharedPreferences Login_pass = getSharedPreferences("Login_pass",  MODE_PRIVATE);
					String tks[] = adminActivity.udpstr.split("\\|");
					String server_NameString = tks[MainActivity.udpField.NAME.value()];
					boolean isSavePass = Login_pass.getBoolean(server_NameString+"_isSave", false);
					if(isSavePass){
						SharedPreferences.Editor PE = Login_pass.edit();
						PE.putString(server_NameString, txt_Admin.getText().toString());
						// commit writes synchronously, so the saved password is on disk before the
						// success dialog appears.
						PE.commit();
					}
				}
				new AlertDialog.Builder(Settingpasswrod.this)
		        .setIcon(R.drawable.ic_information)        
		        .setTitle(getString(R.string.cInformation))                                  
		        .setMessage(getString(R.string.FuncSucceed))        
		        .setCancelable(false)
		        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	finish();
		            }
		        })
		        .show();
			}else if (str.contains("NG"))
			{
				cmdPending = false;
				cmdTimeout = 0;
				if(dlg.isShowing()){
					dlg.dismiss();
				}
				new AlertDialog.Builder(Settingpasswrod.this)
		        .setIcon(R.drawable.ic_information)        
		        .setTitle(getString(R.string.cInformation))                                  
		        .setMessage(getString(R.string.pwdnotcorrect))        
		        .setCancelable(false)
		        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            // Does nothing, so the activity stays open with its fields intact and the user
		            // can correct them and retry.
		            public void onClick(DialogInterface dialog, int which) {
		            }
		        })
		        .show();
			}else if (str.contains("Disconnected"))
			{
				if(dlg.isShowing()){
					dlg.dismiss();
				}
				new AlertDialog.Builder(Settingpasswrod.this)
				.setIcon(R.drawable.ic_information)        
				.setTitle(getString(R.string.cInformation))                                  
				.setMessage(getString(R.string.Disconnected))        
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (tcpEar1 != null && tcpEar1.isAlive())
						{
							tcpEar1.interrupt();
						}
						Intent intent = new Intent(Settingpasswrod.this, MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 
						startActivity(intent);
					}
				})
				.show();	
			}
        }
    };
    
	/**
	 * Writes straight to the shared socket stream using the platform default charset; a failed
	 * write is dropped silently.
	 */
	protected void sendEMEMsg(String str)
    {

		try {
			OutputStream ostrm = adminActivity.admskt.getOutputStream();
			ostrm.write(str.getBytes());
		}
		catch (IOException e)
		{
		}
    }
	
	@SuppressLint("SimpleDateFormat")
	protected String makeEMECmd(String str)
	{
		// Formats the current local time, which goes into the envelope's Time element.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String strTime = sdf.format(new Date());
		// The command is HTML-escaped into Description, and TagID, TagName, Type and Value are
		// left empty. For example, a new password "a<b" is sent as "a&lt;b".
		String val = String.format("<?xml version='1.0' encoding='UTF-8'?><UniMSG><AlarmSource>%s</AlarmSource><TagID>%s</TagID><TagName>%s</TagName><Type>%s</Type><Description>%s</Description><Time>%s</Time><Value>%s</Value></UniMSG>", "Muse Tools APP", "", "", "", TextUtils.htmlEncode(str), strTime, "");
		return val;
	}

	/**
	 * Shown instead of sending anything when the new and confirm fields differ.
	 */
	private void doAdminPINmismatch() {
		AlertDialog.Builder wd = new AlertDialog.Builder(this);
		wd.setIcon(R.drawable.ic_password);
		wd.setTitle(R.string.adminPassword);
		wd.setMessage(R.string.pinmismatch);
		wd.setPositiveButton(R.string.ok, null);
		wd.show();
	}

	private void doUserPINmismatch() {
		AlertDialog.Builder wd = new AlertDialog.Builder(this);
		wd.setIcon(R.drawable.ic_password);
		wd.setTitle(R.string.userPassword);
		wd.setMessage(R.string.pinmismatch);
		wd.setPositiveButton(R.string.ok, null);
		wd.show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating a menu, so the options menu has no items.
		return true;
	}
	 @Override
	    protected void onDestroy()
	    {
		 	// The thread is interrupted and then joined, so this waits for it to exit before the
		 	// reference is cleared; if the join is itself interrupted, the wait is abandoned.
		 	tcpEar1.interrupt();
			try {
				tcpEar1.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			tcpEar1=null;
	        super.onDestroy();
	    }
	 
	 /**
	  * Hides the soft keyboard when the scroll view is touched. It returns false, so the scroll
	  * view still handles the touch.
	  */
	 public class MyOnTouch implements View.OnTouchListener
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return pageFlip(v, event);
			}
			
			 public boolean pageFlip(View v, MotionEvent event) 
			{
				 switch (event.getAction()) {
		        case android.view.MotionEvent.ACTION_DOWN:
		            if (event.getAction() == MotionEvent.ACTION_DOWN) {
		                Log.d("onTouchEvent", "ACTION_DOWN");
		                // getCurrentFocus is null when no view has focus, and the keyboard is
		                // hidden only when a focused view with a window token exists.
		                if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
		                    keyboard.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		                }
		            }
		            break;
				 }
		        return false;
			}
		}

}
