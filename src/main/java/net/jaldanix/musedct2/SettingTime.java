package net.jaldanix.musedct2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SettingTime extends Activity  {

	// tcpSocket
	private tcpListener tcpEar1;
	// Timeout mechanism
    private int cmdTimeout=0;
    // Pending Command
    private boolean cmdPending=false;
    private ProgressDialog dlg;
    
    private String MIOSB_NTP;
    private String MIOSB_Time;
    private String MIOSB_Zone;
    private String MIOSB_Zone_Path;
   
    // layout components
    private EditText txt_ntpServer;
    private Button datetimeButton;
    private Button btn_ChangeTime;
    private Spinner time_zone;
    // use to handle checkbox
    private CheckBox chk_Manual;
    private CheckBox chk_NTP;
    private CheckBox chk_sync;
    // use to create spinner,the following 2 lines are used to read TimeZone name and path from resource file.
    private ArrayList<String> arrTimeZone;
    private ArrayList<String> arrTimeZone_path;
    // Adapter using to add timezone name and its path into spinner.
    private ArrayAdapter<String> for_timezone;
    
    // Date and time set the following.
    private String iYear;
    private String iMonth;
    private String iDay;
    private String iHour;
    private String iMinute;
    private String iYear_tmp;
    private String iMonth_tmp;
    private String iDay_tmp;
    
    private int index_of_timezone=0;
    private InputMethodManager keyboard;
    private ScrollView m_scrlview;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_time);
		
		Resources res = getResources();
		String[] arrStrings = res.getStringArray(R.array.TimeZone);
		String[] arrStrings_path = res.getStringArray(R.array.TimeZone_Path);		
		// Create array order to add item to spinner. 
		arrTimeZone = new ArrayList<String>(Arrays.asList(arrStrings));
		arrTimeZone_path = new ArrayList<String>(Arrays.asList(arrStrings_path));
		
		// activity component.
		chk_Manual = (CheckBox) findViewById(R.id.chk_Manual);
		// Listeners are attached before the boxes are set. This way the later
		// chk_NTP.setChecked(true) runs the listener and sets the enabled state of the button,
		// text field and spinner.
		chk_Manual.setOnCheckedChangeListener(chklistener);
		chk_Manual.setChecked(false);
		chk_NTP = (CheckBox) findViewById(R.id.chk_Auto);
		chk_NTP.setOnCheckedChangeListener(chklistener);
		chk_NTP.setChecked(false);
		chk_sync = (CheckBox) findViewById(R.id.chk_Sync);
		chk_sync.setOnCheckedChangeListener(chklistener);
		chk_sync.setChecked(false);
		
		// link a button to deal event of setting Muse time
		datetimeButton = (Button) findViewById(R.id.btn_Manual);
		datetimeButton.setOnClickListener(clickListener);
		btn_ChangeTime = (Button) findViewById(R.id.btn_ChangeTime);
		btn_ChangeTime.setOnClickListener(clickListener);
		txt_ntpServer = (EditText) findViewById(R.id.txt_SycServer);
	    time_zone = (Spinner) findViewById(R.id.spn_TimeZone);
	    // time zone adapter
	    for_timezone = new ArrayAdapter<String>(getBaseContext(),android.R.layout.simple_spinner_item);
		for_timezone.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    for(int i=0;i<arrTimeZone.size();i++){
	    	for_timezone.add(arrTimeZone.get(i));
	    }
	    time_zone.setAdapter(for_timezone);
	    time_zone.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view,
					int position, long id) {
				// Only recorded here. The zone is read from arrTimeZone_path when the NTP command
				// is built.
				index_of_timezone = position; // just record the current select index, it will be useful when using.
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				
			}   	
	    });
	    // Handle tcp client receving
	    tcpEar1 = new tcpListener(adminActivity.admskt, tcpHandler,getApplicationContext());
	    tcpEar1.start();
	    // Process Dialog setting
	    dlg = new ProgressDialog(this);
	     
	    // default NTP checked.
	 	chk_NTP.setChecked(true);
	 	// get keyboard
	 	keyboard = (InputMethodManager) SettingTime.this .getSystemService(Context.INPUT_METHOD_SERVICE);
	 	// Touch screen to get scrolllView
	 	m_scrlview = (ScrollView) findViewById(R.id.scrollView1);
	 	// ScrollView setting
	 	m_scrlview.setOnTouchListener(new MyOnTouch());
	 	// debug
	 	TimeZone tz = TimeZone.getDefault();
	 	Log.d("SettingTime","The TimeZone of the phone is: "+tz.getDisplayName());
	 	Log.d("SettingTime","The id of TimeZone is: "+tz.getID());
	 	// Query time from Muse OSB
	    String querytime = "QUERY DATETIME";
	    sendEMEMsg(makeEMECmd(querytime));
	    cmdPending = true;
	    // To prepare pop up dialog
	    dlg.setMessage(getString(R.string.museSendData));
	    dlg.setIndeterminate(true);
	    dlg.setCancelable(false);
	    // Not cancelable. Only a reply handled in tcpHandler dismisses it.
	    dlg.show();
	}

    private View.OnClickListener clickListener = new View.OnClickListener(){
    	public void onClick(View v){
    		if (v == btn_ChangeTime){ // If click the set up button, it will check which checkbox is checked, and get the corresponding parameters to send.
    			String send_message="";
    			if(chk_Manual.isChecked()){ // ID 1 checked
    				// The button text carries minutes only, so ":00" supplies the seconds. The
    				// zone comes from the last query reply or NTP send, not from the spinner,
    				// which is disabled in this mode.
    				MIOSB_Time = datetimeButton.getText().toString()+":00";
    				send_message = "CHANGE DATETIME|" + MIOSB_Zone_Path + "|" + MIOSB_Time; // change date time via MIOSB.
    				dlg.setMessage(getString(R.string.museSendData));
    				dlg.setIndeterminate(true);
    				dlg.setCancelable(false);
    				dlg.show();
    			}
    			else if(chk_NTP.isChecked()){ // ID 2 checked
    				MIOSB_NTP = txt_ntpServer.getText().toString();
    				// index_of_timezone indexes both lists, so the TimeZone and TimeZone_Path
    				// resource arrays must have the same length and order.
    				MIOSB_Zone_Path = arrTimeZone_path.get(index_of_timezone);
    				send_message = "SET NTP SERVER" + "|" + MIOSB_Zone_Path + "|" + MIOSB_NTP;
    				dlg.setMessage(getString(R.string.museSendData));
    				dlg.setIndeterminate(true);
    				dlg.setCancelable(false);
    				dlg.show();
    			}
    			else if(chk_sync.isChecked()){ // ID 3 checked
    				String formatString = "yyyy-MM-dd HH:mm:ss";
    				SimpleDateFormat sdfDateFormat = new SimpleDateFormat(formatString);
    				// Formatted in the phone's default time zone but sent with the device's zone
    				// path. The two zones may differ.
    				MIOSB_Time = sdfDateFormat.format(new Date()); // Using current time to instead
    				send_message = "CHANGE DATETIME|" + MIOSB_Zone_Path + "|" + MIOSB_Time; // change date time via MIOSB.
    				dlg.setMessage(getString(R.string.museSendData));
    				dlg.setIndeterminate(true);
    				dlg.setCancelable(false);
    				dlg.show();
    			}
    			
    			// send_message stays empty only if no box is checked, which the checkbox listener
    			// prevents.
    			sendEMEMsg(makeEMECmd(send_message)); // send parameters and cmd
    			cmdPending = true;
    		}
    		else if(v == datetimeButton){ // Pick a date and time manually
    			// Using the date and time get from MuseOSB to initialize the dialog
    			String[] tks = MIOSB_Time.split(" ");
    			String[] date_tks = tks[0].split("-");
    			iYear = date_tks[0];
    			iMonth = date_tks[1];
    			iDay = date_tks[2];
    			String[] time_tk = tks[1].split(":");
    			iHour = time_tk[0];
    			iMinute = time_tk[1];
    			// DatePicker months are 0-based, so a month of "03" becomes 2.
    			DatePickerDialog builder = new DatePickerDialog(SettingTime.this,dateSetListener,Integer.parseInt(iYear),Integer.parseInt(iMonth) - 1 ,Integer.parseInt(iDay));
    			builder.setButton(DatePickerDialog.BUTTON_POSITIVE, getString(R.string.ok), builder); 
    			builder.setButton(DatePickerDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener(){ 
    			 
    			@Override 
    			public void onClick(DialogInterface dialog, int which) { 
    			} 
    			}); 
    			builder.show();
    		}     		
    	}	
    };

    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener(){
    	@Override
    	public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
    	// Round monthOfYear value (cause it start from 0 rather than 1) and make the value to 2 numbers from
    		iYear_tmp = String.valueOf(year);
    		iMonth_tmp = String.format("%02d", monthOfYear+1);
    		iDay_tmp = String.format("%02d", dayOfMonth);
    		Log.d("Set Time","Get in Date set call back.");
    	// Set time
    		TimePickerDialog builder = new TimePickerDialog(SettingTime.this,timeSetListener,Integer.parseInt(iHour),Integer.parseInt(iMinute), true);
    		builder.setButton(DatePickerDialog.BUTTON_POSITIVE,getString(R.string.ok), builder);
    		builder.setButton(DatePickerDialog.BUTTON_NEGATIVE,getString(R.string.cancel), new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {	
    			}
    		});
    		builder.show();	
    }};
    
    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener(){
    	// Set time and show it.
    	@Override
    	public void onTimeSet(TimePicker view, int hourOfDay,int minute) {
    		iYear = iYear_tmp;
    		iMonth = iMonth_tmp;
    		iDay = iDay_tmp;
    		iHour = String.format("%02d", hourOfDay);
    		iMinute = String.format("%02d", minute);
    		Log.d("Set Time","Get in Time set call back.");
    		// Produces "yyyy-MM-dd HH:mm" with zero-padded fields. The Manual send appends ":00"
    		// to this text, and the picker parser reads it back.
    		String DateTime_to_Show = String.valueOf(iYear) + "-" + iMonth +"-"+ iDay +" "+ iHour +":"+ iMinute;
    		datetimeButton.setText(DateTime_to_Show);
    }};
    
    private CompoundButton.OnCheckedChangeListener chklistener = new CompoundButton.OnCheckedChangeListener() {

        // Keeps exactly one of the three boxes checked, like a radio group. Unchecking the only
        // checked box checks it again. When a box is cleared because another was checked, the else
        // branch sets it to false while it is already false, so no further change event fires and
        // there is no recursion.
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        	if(buttonView == chk_Manual){    // if ID 1 checked
        		if(isChecked){   // if ID 1 is checked
        			datetimeButton.setEnabled(true); // ID 1 button active
        			// Check the rest of checkbox
        			chk_NTP.setChecked(false); // ID 2 be unchecked 
        			txt_ntpServer.setEnabled(false); // The textedit of ntp server setting become inactive
        			time_zone.setEnabled(false); // The text view of time zone become inactive
        			chk_sync.setChecked(false); // ID 3 unchecked
        		}
        		else{   // if ID 1 is unchecked
        			if((chk_NTP.isChecked() == false) && (chk_sync.isChecked() == false)) // if all ID 1 ~ 3 are not checked,than set ID 1 to true.
        				chk_Manual.setChecked(true);
        			else
        				chk_Manual.setChecked(false);
        		}    		
        	}
        	else if(buttonView == chk_NTP){ // if ID 2 checked
        		if(isChecked){  // if ID 2 is checked
        			chk_Manual.setChecked(false); // ID 1 be unchecked
        			datetimeButton.setEnabled(false); // manually set button unable.
        			txt_ntpServer.setEnabled(true); // ntp text edit able.
        			time_zone.setEnabled(true); 	// time zone able.
        			chk_sync.setChecked(false); // ID 3 be unchecked 
        		}
        		else{  // if ID 2 is unchecked
        			if((chk_Manual.isChecked() == false) && (chk_sync.isChecked() == false))
        				chk_NTP.setChecked(true);
        			else
        				chk_NTP.setChecked(false);
        		}
        	}
        	else if(buttonView == chk_sync){ // if ID 3 checked
        		if(isChecked){ // if  ID 3 is checked
        			chk_Manual.setChecked(false); // ID 1 be unchecked
        			datetimeButton.setEnabled(false); // manually set button unable.
        			chk_NTP.setChecked(false); // ID 2 be unchecked 
        			txt_ntpServer.setEnabled(false); // ntp text view unable 
        			time_zone.setEnabled(false); // time zone unable
        		}
        		else{ // if  ID 3 is unchecked
        			if((chk_Manual.isChecked() == false) && (chk_NTP.isChecked() == false))
        				chk_sync.setChecked(true);
        			else
        				chk_sync.setChecked(false);
        		}
        	}
        }
    };         
    protected void sendEMEMsg(final String msg) {
        try {
            OutputStream ostrm = adminActivity.admskt.getOutputStream();                                    
            // Bytes use the platform default charset. An IOException is swallowed, so the caller
            // gets no signal that the send failed.
            ostrm.write(msg.getBytes());
        } catch(IOException e){
        }
    }
    @SuppressLint("SimpleDateFormat")
	protected String makeEMECmd(final String description){
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String strTime = sdf.format(new Date());
        // description is XML-escaped, so '<' or '&' in the NTP server text stays text. The
        // timestamp uses the phone's default time zone.
        String val = String.format("<?xml version='1.0' encoding='UTF-8'?><UniMSG><AlarmSource>%s</AlarmSource><TagID>%s</TagID><TagName>%s</TagName><Type>%s</Type><Description>%s</Description><Time>%s</Time><Value>%s</Value></UniMSG>",
                "Muse Tools APP", "", "", "", TextUtils.htmlEncode(description), strTime, "");
        return val;
    }

    @Override
	protected void onDestroy() {
        // Interrupts and then waits for the listener thread to finish before dropping the
        // reference. An interrupted join is only printed.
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
	public Handler tcpHandler = new Handler(){
    	public void handleMessage(Message msg){
            String sztmpStr = (String) msg.obj;
            // The checks run in this order, so a message containing more than one keyword (for
            // example both "OK" and "NG") is handled only by the first match.
            if (sztmpStr.contains("Timeout")){  //Receive Timeout message from tcpListener
                if (cmdPending){ //cmd is pending
                    cmdTimeout++;
                    // A timeout counts only while a command is pending. It takes two timeouts in a
                    // row to give up, and an OK or NG reply resets the count to 0.
                    if (cmdTimeout >= 2){
	                    	cmdPending = false;
	                    	if (dlg.isShowing()){
	                    		dlg.dismiss();
	                    	}
	                    	// Stops the listener as soon as the limit is hit. The OK handler
	                    	// interrupts it again only if it is still alive.
	                    	tcpEar1.interrupt();
	                    	new AlertDialog.Builder(SettingTime.this)
	                    	.setIcon(R.drawable.ic_information)
	                    	.setTitle(getString(R.string.cInformation))
		                    .setMessage(getString(R.string.lblTimeout))
		                    .setCancelable(false)
		                    .setPositiveButton("OK", new DialogInterface.OnClickListener(){
		                    	public void onClick(DialogInterface di, int i) {
		                    		if (tcpEar1 != null){
	                        		  if (tcpEar1.isAlive()){
	                        			  tcpEar1.interrupt();
	                        		  }
		                    		}
		                    		Intent iMain =new Intent(SettingTime.this,MainActivity.class);
		    	
		    			             iMain.setFlags(67108864);
		    			             iMain.addFlags(536870912);
		    			             startActivity(iMain);	
	                        	  }
                            }).show();
                    }
                }
            } else if (sztmpStr.contains("OK")) { // Receive OK message from tcpListener
	    	    cmdPending = false;
	    	    cmdTimeout = 0;
	    	    if (dlg.isShowing()){
	    		dlg.dismiss();
	    	    }
	    	    
	    	    // Both send commands end the activity once the success dialog is confirmed. A
	    	    // query reply only fills the fields.
	    	    if(sztmpStr.contains("CHANGE DATETIME") || sztmpStr.contains("SET NTP SERVER")) // Change time successful by MIOSB.
	    	    {
	    	    	// Use alert which consist of the return value from MIOSB.
	    	    	new AlertDialog.Builder(SettingTime.this)
	    	    	.setIcon(R.drawable.ic_information)
	    	    	.setTitle(getString(R.string.cInformation))
	                .setMessage(getString(R.string.FuncSucceed))
	                .setCancelable(false)
	                .setPositiveButton("OK", new DialogInterface.OnClickListener(){
	                    public void onClick(DialogInterface dialog, int which) {
	                    	SettingTime.this.finish();
	                    }
	                })
	                .show();
	    	    }
	    	    else if(sztmpStr.contains("QUERY DATETIME")){ 
	    	    	String des = getDescription(sztmpStr);
	    	    	// Expects at least four '|'-separated fields; field 0 is not used here. If
	    	    	// getDescription returns "Error", indexing tks[1] throws.
	    	    	String[] tks = des.split("\\|");
	    	    	MIOSB_Zone_Path = tks[1];
	    	    	MIOSB_NTP = tks[2];
	    	    	MIOSB_Time = tks[3];
	    	    	// compare and initialize time zoon spinner.
	    	    	if(MIOSB_Zone_Path.equals("GMT"))
	    	    		MIOSB_Zone_Path="Europe/Dublin";
	    	    	// If no path matches, index_of_timezone keeps its previous value (initially 0).
	    	    	// The line after the loop then overwrites MIOSB_Zone_Path with that entry, so
	    	    	// an unmatched zone is replaced by whichever entry is selected.
	    	    	for(int i=0;i<arrTimeZone_path.size();i++)
	    	    		if(arrTimeZone_path.get(i).equals(MIOSB_Zone_Path)){
	    	    			index_of_timezone = i;
	    	    			break;
	    	    		}
	    	    	// Also initial other componets
	    	    	txt_ntpServer.setText(MIOSB_NTP);
	    	    	// setSelection also fires onItemSelected, which records the same index.
	    	    	time_zone.setSelection(index_of_timezone);
	    	    	MIOSB_Zone_Path = arrTimeZone_path.get(index_of_timezone); //update timezone under default situation.
	    	    	// Drops the last three characters, ":ss". For example "…14:07:00" shows as
	    	    	// "…14:07", the form the picker parser and the manual send expect.
	    	    	datetimeButton.setText(MIOSB_Time.substring(0, MIOSB_Time.length()-3));
	    	    }
    	    }else if (sztmpStr.contains("NG")) { // Received NG message from tcpListener
	    	cmdPending = false;
	    	cmdTimeout = 0;
	    	if (dlg.isShowing()){
	    		dlg.dismiss();
	        }
	        new AlertDialog.Builder(SettingTime.this)
	        	.setIcon(R.drawable.ic_information)
	        	.setTitle(getString(R.string.cInformation))
                .setMessage(getString(R.string.lblUpdateTimeFailed))
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener(){
                	public void onClick(DialogInterface di, int i) {
                	}
                })
                .show();
	    }else if (sztmpStr.contains("Disconnected")) {
	        if (dlg.isShowing()){
	            dlg.dismiss();
	       	}	    	
	       	new AlertDialog.Builder(SettingTime.this)
	        	 .setIcon(R.drawable.ic_information)
	        	 .setTitle(getString(R.string.cInformation))
	             .setMessage(getString(R.string.Disconnected))
	             .setCancelable(false)
	             .setPositiveButton("OK", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface di, int i) {
                       if (tcpEar1 != null){
                           if (tcpEar1.isAlive()){
                        		  tcpEar1.interrupt();
                           }
                        }
                        Intent iMain =new Intent(SettingTime.this,MainActivity.class);
	
                        iMain.setFlags(67108864);
                        iMain.addFlags(536870912);
                        startActivity(iMain);
                      }
	                  })
	                  .show();
	    }
    }};
        
    public class MyOnTouch implements View.OnTouchListener {
        @Override
  		public boolean onTouch(View v, MotionEvent event){
            // Returns false so the ScrollView still scrolls after the keyboard is hidden.
            return pageFlip(v, event);
  		}     			

        public boolean pageFlip(View v, MotionEvent event){
        	switch(event.getAction()){
            	case MotionEvent.ACTION_DOWN:
    	            if(event.getAction() == MotionEvent.ACTION_DOWN){
    	                // Hide keyboard 
    	            	Log.d("onTouchEvent","ACTION_DOWN");
    	                // getCurrentFocus() can be null when no view has focus, and its window
    	                // token can be null when the view is not attached.
    	                if (SettingTime.this.getCurrentFocus()!=null && SettingTime.this.getCurrentFocus().getWindowToken()!=null) {  
    	                  keyboard.hideSoftInputFromWindow(SettingTime.this .getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
    	                }
    	            }
    	            break;
        		default:
        				break;
        	}
        	return false;
        }
    }

    /**
     * Returns the text of the first Description element, matched case-insensitively. Returns
     * "Error" if a parser cannot be made, parsing fails or no Description tag exists. An empty
     * element gives "".
     */
    protected String getDescription(String xmlstr) 
    { 
        String result="Error"; 
        XmlPullParserFactory fac; 
        try { 
             fac= XmlPullParserFactory.newInstance(); 
        } catch (XmlPullParserException e) { 
             
            System.out.println("1 "+e.getMessage()); 
            return result; 
        } 
        fac.setNamespaceAware(true);         
         
        XmlPullParser xpp; 
        try { 
            xpp=fac.newPullParser(); 
        } catch (XmlPullParserException e) { 
             
            System.out.println("2 "+e.getMessage()); 
            return result; 
        } 

        try { 
             xpp.setInput (new StringReader (xmlstr)); 
        } catch (XmlPullParserException e) { 
             
            System.out.println("3 "+e.getMessage()); 
            return result; 
        } 

        try{ 
        // Read until we find the Description tag 
        int evType; 
        // Skips the prolog and requires the first event to be a start tag. Otherwise the exception
        // path returns "Error".
        xpp.nextTag(); 
        evType=xpp.getEventType(); 
        while (evType != XmlPullParser.END_DOCUMENT){ 
             if (evType == XmlPullParser.START_TAG){ 
                  if (xpp.getName().compareToIgnoreCase("Description")==0){ 
                      result= xpp.nextText(); 
                      break; 
                  } 
             } 
             evType=xpp.next(); 
        } 
        } catch (Exception e) { 
             
            System.out.println("4 "+e.getMessage()); 
            return result; 
        } 
        return result; 
   }
}
