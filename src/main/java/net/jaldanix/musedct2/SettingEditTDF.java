/*
 * Lets the user view and edit a TDF text file kept in app-private storage as muse.tdf, and
 * exchange it with the gateway over the shared admin socket. Outgoing commands are wrapped in a
 * UniMSG XML envelope and written straight to the socket. Replies arrive as strings from a
 * tcpListener thread through tcpHandler, which moves the exchange along. A download runs
 * RECEIVE_REQUEST, then ReadyToSend (size and CRC), then START_TO_RECEIVE, then RECEIVE_OVER, with
 * a CRC check before the file is shown. An upload runs SEND_REQUEST, then ACCEPTED (raw file
 * bytes), then OK, then SOFT RESET, then OK. The cmdPending and cmdTimeout fields are shared
 * between the UI callbacks and the handler and track whether a reply is still awaited.
 */
package net.jaldanix.musedct2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.CRC32;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SettingEditTDF extends Activity {
	private tcpListener tcpEar1;
	/**
	 * Counts Timeout messages received while a command is pending. Every reply branch resets it to
	 * 0.
	 */
	int cmdTimeout = 0;
	/**
	 * True between sending a command and getting a reply. Timeout messages are counted only while
	 * it is set.
	 */
	boolean cmdPending = false;
	private ProgressDialog dlg;
    private EditText fileContentEditText;
    private Button btn_LoadFromBox, btn_commit;
    private ImageView imview_back, imview_title;
    /**
     * Set once an upload or a reset is under way, so a later Disconnected message does not raise
     * the disconnect dialog.
     */
    private boolean isRestart = false;
    /**
     * Name of the file in the app's private files directory that holds the editor text and the
     * bytes exchanged with the gateway.
     */
    private String FILENAME = "muse.tdf";
		
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_edit_tdf);
 
        fileContentEditText = (EditText)findViewById(R.id.filecontent);
        // Any edit, including text set by ReadFile, marks the content as changed.
        fileContentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                isTDFchanged=true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        btn_LoadFromBox = (Button)findViewById(R.id.butRefresh);
        btn_LoadFromBox.setOnClickListener(btnClickListener);
        btn_commit = (Button)findViewById(R.id.btn_OK);
        btn_commit.setOnClickListener(btnClickListener);
        
        // The listener is started before the first request is sent, so the reply can reach
        // tcpHandler.
        tcpEar1= new tcpListener(adminActivity.admskt, tcpHandler, this);
        tcpEar1.start();
        
        imview_title = (ImageView)findViewById(R.id.titleback2);
        imview_title.setOnClickListener(btnClickListener);
        imview_back = (ImageView)findViewById(R.id.titleback1);
        imview_back.setOnClickListener(btnClickListener);

		// The dialog is not cancelable; only tcpHandler branches dismiss it. An unanswered request
		// therefore stays up until the second Timeout.
		dlg= new ProgressDialog(this);
		String cmd="~~MTU:RECEIVE_REQUEST~~";
		sendEMEMsg(makeEMECmd(cmd));
		cmdPending=true;
        dlg.setMessage(getString(R.string.museReceiveData));
        dlg.setIndeterminate(true);
        dlg.setCancelable(false);
        dlg.show();
    }
    private boolean isTDFchanged=false;
    /**
     * Back does not leave directly. It goes through the commit flow, which saves the editor text
     * and asks whether to send it; choosing Cancel there finishes the activity.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	Log.d("EditTDF", "Back1");
            btn_commit.performClick();
            Log.d("EditTDF", "Back2");
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
	@Override
	protected void onDestroy() {
		// Interrupts the listener thread and joins it so it stops before the activity goes away.
		// Clearing the reference makes the null checks in the dialog callbacks skip it.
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
	 * Returns the text between the last opening tag and the last closing tag of the given name.
	 * For example, ("<a><D>x|10|5</D></a>", "D") gives "x|10|5". With no opening tag it returns
	 * "". If the closing tag is missing or comes first, substring throws, the error is logged and
	 * "" is returned.
	 */
	public static String getXmlValue(String v_strIn, String v_strFieldName) {
		String strOut = "";
		if (v_strIn.lastIndexOf("<" + v_strFieldName + ">") == -1) {
		} else {
			try {
				strOut = v_strIn.substring(
						v_strIn.lastIndexOf("<" + v_strFieldName + ">")
								+ ("<" + v_strFieldName + ">").length(),
						v_strIn.lastIndexOf("</" + v_strFieldName + ">"));
			} catch (Exception e) {
				Log.e("getXmlValue", "v_strIn=" + v_strIn + ", v_strFieldName="
						+ v_strFieldName);
			}
		}

		return strOut;
	}

    /**
     * Writes the message bytes in the platform default charset to the shared admin socket. An
     * IOException is swallowed, so callers still set cmdPending and show the dialog; a lost write
     * then ends in the timeout path.
     */
    protected void sendEMEMsg(String message) {
        try {
            OutputStream ostrm = adminActivity.admskt.getOutputStream();
            ostrm.write(message.getBytes());
        } catch (IOException e) {
        }
    }
    /**
     * Wraps a command in the UniMSG envelope with a local timestamp and only the AlarmSource,
     * Description and Time fields filled. Description is HTML-escaped, so '<' becomes "&lt;",
     * while '|' separators pass through unchanged.
     */
    protected String makeEMECmd(String description) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String strTime = sdf.format( new Date()); 
        String val = String.format("<?xml version='1.0' encoding='UTF-8'?><UniMSG><AlarmSource>%s</AlarmSource><TagID>%s</TagID><TagName>%s</TagName><Type>%s</Type><Description>%s</Description><Time>%s</Time><Value>%s</Value></UniMSG>",
                "Muse Tools APP", "", "", "", TextUtils.htmlEncode(description), strTime, "");
        return val;
    }
    /**
     * Runs on the UI thread. The branches are tested in order and the first substring found wins,
     * so a string containing both "NG" and "OK" is treated as NG, and "Timeout" is checked before
     * every reply.
     */
    public Handler tcpHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
       		String str = (String)msg.obj;
       		if (str.contains("Timeout")) {
       			if (cmdPending) {
       				cmdTimeout++;
       				// A single Timeout is tolerated. The second one while pending gives up and
       				// offers a return to the main screen.
       				if (cmdTimeout >= 2) {
           				cmdPending=false;
           				if (dlg.isShowing()) { dlg.dismiss(); }
           				tcpEar1.interrupt();
        				new AlertDialog.Builder(SettingEditTDF.this)
        				.setIcon(R.drawable.ic_information)
        				.setTitle(getString(R.string.cInformation))
        				.setMessage(getString(R.string.lblTimeout))
        				.setCancelable(false)
        				.setPositiveButton("OK",
        						new DialogInterface.OnClickListener() {
        							@Override
        							public void onClick(
        									DialogInterface dialog,
        									int which) {
        								if (tcpEar1 != null && tcpEar1.isAlive()) {
        				   					tcpEar1.interrupt();
        								}
        			   					Intent intent = new Intent(SettingEditTDF.this, MainActivity.class);

        			   					// CLEAR_TOP with SINGLE_TOP reuses an existing
        			   					// MainActivity and finishes the activities above it, this
        			   					// one included.
        			   					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        			   					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        			   					startActivity(intent);
             							}
        						}).show();       					
               				}
       			}
       		} else if (str.contains("ACCEPTED")) {
       			cmdPending=false;       			
       			cmdTimeout=0;
       			if (dlg.isShowing()) { dlg.dismiss(); }
       	        // ACCEPTED answers SEND_REQUEST. The saved muse.tdf is then written to the socket
       	        // as raw bytes with no XML envelope, and isRestart keeps the following disconnect
       	        // silent.
       	        try {
       	        	isRestart=true;
       				OutputStream outputstream = adminActivity.admskt.getOutputStream();
       				File myFile = getBaseContext().getFileStreamPath(FILENAME);
       				if (myFile.exists()) {
       					// The file length is cast to int, so the buffer holds the whole file in
       					// one read.
       					byte[] mybytearray = new byte[(int) myFile.length()];
       					FileInputStream fis = new FileInputStream(myFile);
       					Log.d("MainAct", "1");
       					BufferedInputStream bis = new BufferedInputStream(fis, 1024);
       					Log.d("MainAct", "2");
       					bis.read(mybytearray, 0, mybytearray.length);
       					Log.d("MainAct", "3");
       					outputstream.write(mybytearray, 0, mybytearray.length);
       					Log.d("MainAct", "4");
       					outputstream.flush();
       					bis.close();
       					Log.d("MainAct", "5");
       				} else Log.e("Socket", "file doesn't exist!");
       			} catch (Exception e) {
       				Log.e("Socket", "Client: Error", e);
       			} finally {
        			Log.d("MainAct", "6");
       			}
       		} else if (str.contains("DENIED")) {
       			cmdPending=false;
       			cmdTimeout=0;
       			if (dlg.isShowing()) { dlg.dismiss(); }
				new AlertDialog.Builder(SettingEditTDF.this)
				.setIcon(R.drawable.ic_information)
				.setTitle(getString(R.string.cInformation))
				.setMessage(R.string.sendFileFailedInfo)
				.setCancelable(false)
				.setPositiveButton("OK",null)
				.show();       					
       		} else if (str.contains("NG")) {
       			cmdPending=false;
       			cmdTimeout=0;
       			if (dlg.isShowing()) { dlg.dismiss(); }
				new AlertDialog.Builder(SettingEditTDF.this)
				.setIcon(R.drawable.ic_information)
				.setTitle(getString(R.string.cInformation))
				.setMessage(R.string.sendFileFailed)
				.setCancelable(false)
				.setPositiveButton("OK",null)
				.show();       					
       		} else if (str.contains("OK")) {
       			//if last msg is "hard reset" or "soft reset", show "func succeed"; otherwise send a soft reset
       			cmdPending=false;
       			cmdTimeout=0;
       			if (dlg.isShowing()) { dlg.dismiss(); }
       			
       			// getDescription returns "Error" if the XML cannot be parsed, and that value takes
       			// the soft-reset path below.
       			String res=getDescription(str);
       			System.out.printf("Result: %s\n", res);
	       			
       			// An OK whose Description names a reset confirms the reset itself, so the flow
       			// ends here. Any other OK confirms the upload and triggers a SOFT RESET.
       			if (res.contains("HARD RESET") || res.contains("SOFT RESET") ) {
           			if (tcpEar1 != null && tcpEar1.isAlive()) {
	   					tcpEar1.interrupt();
					}
        			new AlertDialog.Builder(SettingEditTDF.this)
       					.setIcon(R.drawable.ic_information)
       					.setTitle(getString(R.string.cInformation))
       					.setMessage(R.string.FuncSucceed)
       					.setCancelable(false)
       					.setPositiveButton("OK",
       						new DialogInterface.OnClickListener() {
       							@Override
       							public void onClick(DialogInterface dialog,int which) {
       								if (tcpEar1 != null && tcpEar1.isAlive()) {
       				   					tcpEar1.interrupt();
       								}
       			   					Intent intent = new Intent(SettingEditTDF.this, MainActivity.class);
       			   					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
       			   					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
       			   					startActivity(intent);
       							}
       						}).show();  
       			} else {
       					isRestart=true;
		                //Send Soft Reset when OK        			
	                    String cmd="SOFT RESET";
	                    sendEMEMsg(makeEMECmd(cmd));
	                    dlg.setMessage(getString(R.string.museSendData));
	                    dlg.setIndeterminate(true);
	                    dlg.setCancelable(false);
	                    dlg.show();
       			}
       		} else if (str.contains("ReadyToSend")) {
       			cmdPending=true;
       			cmdTimeout=0;
       		    Log.d("EditTDF", "str = " + str);
       		    // The Description is split on '|'. The first token is skipped, the second is the
       		    // file size and the third is the CRC parsed as decimal. For example,
       		    // "X|512|305419896" gives fileSize 512 and crcValue 305419896. The hex form is
       		    // only what SEND_REQUEST sends.
       		    String strContain = getXmlValue(str, "Description");
       		    Log.d("EditTDF", "strContain = " + strContain);
       		    String[] tks = strContain.split("\\|");
       		    for (int i=0; i<tks.length; i++)
       		    	Log.d("EditTDF", "tks[" + i + "] = " + tks[i]);
       		    int fileSize = -1;
       		    long crcValue = 0;
       		    // Fewer than three tokens, or either number failing to parse, leaves fileSize at
       		    // -1 and reports a failure instead of starting the transfer.
       		    if (tks.length >= 3) {
       		    	try {
       		    		fileSize = Integer.valueOf(tks[1]);
       		    		crcValue = Long.valueOf(tks[2]);
       		    	} catch (NumberFormatException e) {
       		    		fileSize = -1;
       		    	}
       		    }
       		    if (fileSize < 0) {
       		    	Log.e("EditTDF", "Invalid ReadyToSend description: " + strContain);
       		    	cmdPending=false;
       		    	cmdTimeout=0;
       		    	if (dlg.isShowing()) { dlg.dismiss(); }
       		    	new AlertDialog.Builder(SettingEditTDF.this)
       		    	.setIcon(R.drawable.ic_information)
       		    	.setTitle(R.string.cInformation)
       		    	.setMessage(R.string.lblFileFromMIOSBfailed)
       		    	.setPositiveButton(R.string.ok, null)
       		    	.show();
       		    } else {
       		    	// The expected size and CRC are handed to the listener before START_TO_RECEIVE
       		    	// is sent. The RECEIVE_OVER branch later reads back the crc32 value and the
       		    	// file named by file_path.
       		    	tcpEar1.filesize = fileSize;
       		    	tcpEar1.crc32 = crcValue;
       		    	tcpEar1.start_to_receive = true;

       		    	String cmd="~~START_TO_RECEIVE~~";
       		    	sendEMEMsg(makeEMECmd(cmd));
       		    	Log.d("EditTDF", "START_TO_RECEIVE is sent.");
       		    }
       		} else if (str.contains("RECEIVE_OVER")) {
       			cmdPending=false;
       			cmdTimeout=0;
       			if (dlg.isShowing()) { dlg.dismiss(); }
				// The received file is read from private storage under the name the listener
				// holds, and its CRC32 is compared with the value from ReadyToSend. Only on a
				// match is it copied into muse.tdf and shown. The received file is deleted whether
				// or not it matches.
				File myFile = getBaseContext().getFileStreamPath(tcpEar1.file_path);
				byte[] mybytearray = new byte[(int) myFile.length()];
                try {
            	    FileInputStream fis = openFileInput(tcpEar1.file_path);
        		    BufferedInputStream bis = new BufferedInputStream(fis, 1024);
            		bis.read(mybytearray, 0, mybytearray.length);
        		    
            		CRC32 x = new CRC32();
            		x.update(mybytearray);
            		if (x.getValue() == tcpEar1.crc32) {
                   		Log.d("EditTDF", "str = " + str + ". The File is OK.");
            			//转存成muse.tdf
               			FileOutputStream fos = openFileOutput(FILENAME, MODE_PRIVATE);
                        fos.write(mybytearray);
                        fos.close();
                        //显示出来
                        ReadFile();
            		} else {
            	        new AlertDialog.Builder(SettingEditTDF.this)
            	        .setIcon(R.drawable.ic_information)
            	        .setTitle(R.string.cInformation)
            	        .setMessage(R.string.lblFileFromMIOSBfailed)
            	        .setPositiveButton(R.string.ok, null)
            	        .show();
                        Log.d("EditTDF", "x.getValue() = " + x.getValue());
                        Log.d("EditTDF", "tcpEar1.crc32 = " + tcpEar1.crc32);
            		}
            		myFile.delete();
					bis.close();
					fis.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
       		} else if (!isRestart && str.contains("Disconnected")) {
       			if (dlg.isShowing()) { dlg.dismiss(); }
       			if (!SettingEditTDF.this.isFinishing()) {
        			new AlertDialog.Builder(SettingEditTDF.this)
   					.setIcon(R.drawable.ic_information)
   					.setTitle(getString(R.string.cInformation))
   					.setMessage(getString(R.string.Disconnected))
   					.setCancelable(false)
   					.setPositiveButton("OK",
   						new DialogInterface.OnClickListener() {
   							@Override
   							public void onClick(DialogInterface dialog,int which) {
   								if (tcpEar1 != null && tcpEar1.isAlive()) {
   				   					tcpEar1.interrupt();
   								}
   			   					Intent intent = new Intent(SettingEditTDF.this, MainActivity.class);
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
	 * Pull-parses the message and returns the text of the first element named Description, matched
	 * without regard to case. For example, "<UniMSG><Description>SOFT RESET
	 * OK</Description></UniMSG>" gives "SOFT RESET OK". Any setup failure returns "Error", and a
	 * parse error before the element is reached also leaves "Error".
	 */
	protected String getDescription(String xmlstr) {
		String result = "Error";
		XmlPullParserFactory fac;
		try {
			fac = XmlPullParserFactory.newInstance();
		} catch (XmlPullParserException e) {
			System.out.println("1 " + e.getMessage());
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
		} catch (XmlPullParserException e) {
			System.out.println("3 " + e.getMessage());
			return result;
		}
		try {
			xpp.nextTag();
			int evType = xpp.getEventType();
			while (evType != XmlPullParser.END_DOCUMENT) {
				if (evType == XmlPullParser.START_TAG) {
					String theName = xpp.getName();
					if (theName.compareToIgnoreCase("Description") == 0) {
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
    /**
     * Shared by both buttons and both title images. The images act as commit, like the Back key.
     */
    private View.OnClickListener btnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if (v==imview_title || v==imview_back) {
	    		btn_commit.performClick();
	    	} else if (v==btn_LoadFromBox) {
                // Asks before downloading the file again. OK sends RECEIVE_REQUEST; Cancel reloads
                // the local muse.tdf into the editor.
                new AlertDialog.Builder(SettingEditTDF.this)
                .setIcon(R.drawable.ic_information)
                .setTitle(R.string.cInformation)
                .setCancelable(false)
                .setMessage(R.string.lblgetTDFfile)
                .setPositiveButton(R.string.ok,
                		new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
        		        		String cmd="~~MTU:RECEIVE_REQUEST~~";
        		        		sendEMEMsg(makeEMECmd(cmd));
        		        		cmdPending=true;
        		    	        dlg.setMessage(getString(R.string.museReceiveData));
        		    	        dlg.setIndeterminate(true);
        		    	        dlg.setCancelable(false);
        		    	        dlg.show();
							}
                		})
                	.setNegativeButton(R.string.cancel,
                			new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ReadFile();
								}
							})
                .show();
                
	    	} else if (v==btn_commit) {
        		try {
            		// The editor text is saved to muse.tdf before the confirmation. Choosing
            		// Cancel therefore keeps the local change but finishes without sending.
            		FileOutputStream fos = openFileOutput(FILENAME, MODE_PRIVATE);
            		fos.write(fileContentEditText.getText().toString().getBytes());
            		fos.close();
        		} catch (FileNotFoundException e1) {
        			e1.printStackTrace();
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
                
                new AlertDialog.Builder(SettingEditTDF.this)
                .setIcon(R.drawable.ic_information)
                .setTitle(R.string.cInformation)
                .setCancelable(false)
                .setMessage(R.string.lblSendTDF2MIOSB)
                .setPositiveButton(R.string.ok,
                		new DialogInterface.OnClickListener() {
							@SuppressWarnings({ "resource" })
							@Override
							public void onClick(DialogInterface dialog, int which) {
									File myFile = getBaseContext().getFileStreamPath(FILENAME);
									byte[] mybytearray = new byte[(int) myFile.length()];
			                        try {
			                            FileInputStream fis = new FileInputStream(myFile);
			            		    	BufferedInputStream bis = new BufferedInputStream(fis, 1024);
			            		    	bis.read(mybytearray, 0, mybytearray.length);
			            		    	CRC32 x = new CRC32();
			            		    	x.update(mybytearray);
			            		    	// Long.toHexString does not zero-pad, so a CRC of
			            		    	// 0x00ABCDEF is sent as "ABCDEF". A 1024-byte file gives a
			            		    	// command such as "~~MTU:SEND_REQUEST~~|1024|ABCDEF".
			            		    	String crc32Value = Long.toHexString(x.getValue()).toUpperCase();

			                		    String cmd="~~MTU:SEND_REQUEST~~|"+String.valueOf(myFile.length())+"|"+crc32Value;
			                		    sendEMEMsg(makeEMECmd(cmd));
			                    		cmdPending=true;
			                    	    dlg.setMessage(getString(R.string.museSendData));
			                    	    dlg.setIndeterminate(true);
			                    	    dlg.setCancelable(false);
			                    	    dlg.show();
			                		    bis.close();
			                        } catch (FileNotFoundException e) {
			                            e.printStackTrace();
			                        } catch (IOException e) {
			            				e.printStackTrace();
			            			}
							}
                		})
                	.setNegativeButton(R.string.cancel,
                			new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							})
                .show();
	    	}
		} 	
    };
    /**
     * Loads the whole of muse.tdf into the editor. If the file does not exist, the exception is
     * logged and the editor text is left unchanged.
     */
    private void ReadFile()  {
    	isTDFchanged=false;
		try {
	        FileInputStream fileInputStream=openFileInput(FILENAME);
	        byte[] input = new byte[fileInputStream.available()];
	        fileInputStream.read(input);        
	        fileInputStream.close();
	        fileContentEditText.setText(new String(input));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		//clean fileModified
    	isTDFchanged=false;
   	}
}
