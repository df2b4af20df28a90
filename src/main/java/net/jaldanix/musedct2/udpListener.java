package net.jaldanix.musedct2;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Passes each received datagram to the handler as a String until interrupted or the socket fails.
 */
public class udpListener extends Thread {
	DatagramSocket udpskt;
	Handler udpHandler;
	
	public udpListener(DatagramSocket skt, Handler hdl) {
		udpskt = skt;
		udpHandler = hdl;
	}

	public void run() {
		byte[] ibuf = new byte[1024];
		DatagramPacket pack = new DatagramPacket(ibuf, ibuf.length);
		Log.d("", "the length of the new pack = " + pack.getLength());
		
		try {
			// The 3 s timeout makes the loop check for interruption at least every 3 s.
			udpskt.setSoTimeout(3000);
		} catch (SocketException e1) {
			e1.printStackTrace();
		}
		
		Message msg = new Message();
		msg.obj = "Thread: udp listener started";
		System.out.printf("%s\n", msg.obj);

		while(true)
		{
			try {
				if (interrupted()) {
					return;
				}				
				udpskt.receive(pack);
				
				msg = new Message();
				// Datagrams longer than 1024 bytes arrive truncated to the buffer.
				msg.obj = new String(pack.getData(), 0, pack.getLength());
				System.out.printf("thread: %s\n", msg.obj);
				// receive() shrinks the packet length to the last datagram's size. Resetting it
				// lets the next one use the whole buffer.
				pack.setLength(ibuf.length);//the max is still ibuf length. 
				
				udpHandler.sendMessage(msg);
								
			} catch (SocketTimeoutException e) {
				// receive timed out; loop to check for interruption
			} catch (IOException e) {
				// the socket is closed or failed: no datagram can come any more
				return;
			}
		}
		
		
	}
}
