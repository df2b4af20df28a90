/*
 * Sends a fixed discovery datagram three times, one second apart, to port 8010, then tells the
 * handler it has finished with a message whose arg1 is 1. The target is a given IP when UseIP is
 * true; otherwise it is the system property "muse.discovery.address" if set, or else the broadcast
 * address.
 */
package net.jaldanix.musedct2;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class udpSearch extends Thread {
	DatagramSocket udpskt;
	Handler udphandler;
	boolean UseIP;
	String connectIP = "";
	
	public udpSearch(DatagramSocket skt, Handler hdl, boolean isUseIP) {
		udpskt = skt;
		udphandler = hdl;
		UseIP = isUseIP;
	}
	public udpSearch(DatagramSocket skt, Handler hdl, boolean isUseIP, String str) {
		udpskt = skt;
		udphandler = hdl;
		UseIP = isUseIP;
		connectIP = str;
	}

	public void run() {

		InetAddress bip = null;
		try {
			// broadcast address unless a target IP is given
			byte[] ibyte = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
			if (UseIP == false){
				
				// getByAddress and getByName are static, so calling them through the null bip
				// works.
				bip = System.getProperty("muse.discovery.address") == null ? bip.getByAddress(ibyte) : bip.getByName(System.getProperty("muse.discovery.address"));
				Log.i("udpSearch", "bip = " + bip );
			}
			else{
				bip = bip.getByName(connectIP);
				Log.i("udpSearch", "bip = " + bip );
			};
		} catch (IOException e) {}

		String d = "JALDANIX_UDP|DISCOVERY";

		if (bip != null) {

			// d is plain ASCII, so d.length() equals the byte count.
			DatagramPacket pkt = new DatagramPacket(d.getBytes(), d.length(), bip, 8010);
			
			for (int i = 0; i < 3; i++) {
				try {
						udpskt.send(pkt);
						System.out.println(new String(pkt.getData()));
				}
				catch (IOException e) {}

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {}
			}
		}

		// Sent whether or not any send succeeded, so the handler always learns the search has
		// ended.
		Message msg = new Message();
		msg.arg1 = 1;
		udphandler.sendMessage(msg);
	}
}
