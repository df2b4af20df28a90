/*
 * Background thread reading a TCP socket and reporting to a Handler through Message.obj strings.
 * Normally each chunk read is decoded to a String and forwarded as is. While start_to_receive is
 * true, the next chunk begins a file of filesize bytes written to the app-private file file_path,
 * and reading continues with no timeout until the file is complete, then "RECEIVE_OVER" is sent.
 * "Timeout" is reported after repeated silence, and "Disconnected" on end of stream or an I/O
 * error, which also ends the thread.
 */
package net.jaldanix.musedct2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class tcpListener extends Thread {
	Socket adminskt;
	Handler hdlr;
	private int bytesRead;
	private int current;
	private FileOutputStream fileOutputStream;
	private BufferedOutputStream bufferedOutputStream;
	boolean			start_to_receive = false;
	String			file_path = "muse_temp.tdf";
	int				filesize = 0;
	private byte[]	mybytearray;	//buffer for file data
	long			crc32 = 0;		//CRC32 of the file data
	private boolean continue_receive = false;
	
	Context	context;
	
	public tcpListener(Socket skt, Handler htl, Context ctx) {
		adminskt = skt;
		hdlr = htl;
		context = ctx;
	}
	
	// A toast needs a looper thread: it is shown from the handler's thread, not this one.
	void showToast(final String txt) {
		hdlr.post(new Runnable() {
			public void run() {
				Toast.makeText(context, txt, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void run() {
		
		if (adminskt == null) {
			showToast("Null socket!");
			return;
		}
		try {
			// The 2 s timeout makes read return periodically, so interruption is checked and
			// silence can be counted.
			adminskt.setSoTimeout(2000);
		} catch (SocketException e1) {
			e1.printStackTrace();
		}		
		InputStream istrm;
		try {
			istrm = adminskt.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			showToast(e.getMessage());
			
			return;
		}
		
		byte[] ibuf = new byte[4096];
		String str;
		Message msg;
		int com_fail_cnt = 0;
		
		while (true){
			if (interrupted()){
				return;
			}
			
			try {
				int ret;
				ret = istrm.read(ibuf);
				// Any completed read resets the silence count, so only consecutive timeouts lead
				// to "Timeout".
				com_fail_cnt = 0;
				Log.d("TCP","start_to_receive = "+start_to_receive);
				
				if (interrupted()){
					Log.d("TCP","TCP interrupted!");
					return;
				}
				if (ret > 0) {
				
					if (start_to_receive ){
						Log.d("TCP","ret :"+ret);
						Log.d("TCP","1 :"+filesize);
						// A negative filesize counts as 0: nothing is written and RECEIVE_OVER is
						// not sent.
						int expected = Math.max(filesize, 0);
						Log.d("TCP","2 :"+file_path);
						Log.d("TCP","3");
						// MODE_PRIVATE replaces any earlier file of this name, so each transfer
						// starts empty.
						fileOutputStream = context.openFileOutput(file_path, Context.MODE_PRIVATE);
						Log.d("TCP","4");
						bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
						Log.d("MainAct","File path = " + file_path);
						System.out.println("Receiving...");
						// Bytes in the first chunk beyond the file size are dropped.
						int first = Math.min(ret, expected);
						bufferedOutputStream.write(ibuf,0,first);
						Log.d("TCP","5");
						current = first;
						Log.d("TCP","6");
						
						// keep reading without timeout until the whole file is written
						while (current < expected ) {
							Log.d("TCP","currnet = "+current);
							Log.d("TCP","filesize = "+filesize);
							continue_receive = true;
							adminskt.setSoTimeout(0);
							Log.d("TCP","continue_receive = "+continue_receive);
							
						// Capping the read at the bytes still missing leaves data after the file
						// unread; for filesize 10000 with a first chunk of 4096, reads add up to
						// 4096 and then 1808, stopping at 10000.
						bytesRead = istrm.read(ibuf, 0, Math.min(ibuf.length, expected - current));
						// If the peer closes mid-file, the file is closed, current stays below
						// filesize and RECEIVE_OVER is not sent.
						if (bytesRead < 0) {
							bufferedOutputStream.close();
							break;
						}
						bufferedOutputStream.write(ibuf,0,bytesRead);
						Log.d("TCP","7 :filesize ="+filesize);
						if (bytesRead >= 0) {
							Log.d("TCP","8");
							 current += bytesRead ;
							Log.d("TCP","9 : current = "+current);		
					}
						}
						
						if (current == filesize){
							Log.d("TCP","Receive over!!");
							bufferedOutputStream.flush();
							bufferedOutputStream.close();
							fileOutputStream.close();
							// Restores the 2 s timeout cleared during the transfer.
							adminskt.setSoTimeout(2000);
							start_to_receive = false;
							continue_receive = false;
							str = "RECEIVE_OVER";
							msg = new Message();
							msg.obj = str;
							hdlr.sendMessage(msg);

						}
					}
					else{ // start_to_receive == false
						
					str = new String(ibuf, 0, ret);
					msg = new Message();
					
					Log.d("TCP","receive str= "+str);
					
					if (str.contains("QUERY MRS ID")){

						// The message is still forwarded below, then the interrupted() check at
						// the top of the loop ends the thread.
						this.interrupt();
					}
					msg.obj = str;
					hdlr.sendMessage(msg);
					}
				} 
				else if (ret == -1) {
					str = "Disconnected";
					msg = new Message();
					msg.obj = str;
					hdlr.sendMessage(msg);
					return;
				}
			} catch (SocketTimeoutException e) {
				if(start_to_receive == true)
					Log.d("TCP","Time out when receive file.");
				else Log.d("TCP","Just time out.");
				
				// On the third consecutive timeout (about 6 s of silence at 2 s each)
				// "Timeout" is sent once and counting restarts.
				if (++com_fail_cnt > 2) {
					Log.d("TCP","Sending time out message.");
					com_fail_cnt = 0;
					str = "Timeout";
					msg = new Message();
					msg.obj = str;
					hdlr.sendMessage(msg);
				}
			} catch (IOException e) {
				// The connection was reset or the socket closed: no reply can come any more.
				str = "Disconnected";
				msg = new Message();
				msg.obj = str;
				hdlr.sendMessage(msg);
				return;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
