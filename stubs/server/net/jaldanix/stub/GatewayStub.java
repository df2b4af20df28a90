// Stand-in for the gateway box (a device these machines lack). It answers the app's UDP discovery
// on port 8010 and its admin protocol over TCP, keeping the box's settings as state; factory
// settings and the first TDF file come from gateway.properties beside this file. It listens on
// loopback addresses only and sends nothing but replies.
// Run: java stubs/server/net/jaldanix/stub/GatewayStub.java [settings file]
package net.jaldanix.stub;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.zip.CRC32;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class GatewayStub {
	public static final String DEFAULT_SETTINGS = "stubs/server/net/jaldanix/stub/gateway.properties";
	static final int DISCOVERY_PORT = 8010;
	static final String[] UDP_FIELDS = { "IP", "ADMINPORT", "USERPORT", "WEBPORT", "COMPARM", "MAC", "STATUS",
			"NAME", "NEDID", "UID", "BTSTAT", "MASK", "GATEWAY", "DNS", "DHCP" };
	static final String REPLY = "<?xml version='1.0' encoding='UTF-8'?><UniMSG><Result>%s</Result><Description>%s</Description></UniMSG>";
	static final String END = "</UniMSG>";

	private final Path settingsFile;
	private final Properties settings = new Properties();
	private volatile byte[] tdf;
	private long clockOffset;
	private volatile boolean running;
	private DatagramSocket udp;
	private ServerSocket admin;
	private Socket client;

	public GatewayStub(Path settingsFile) throws IOException {
		this.settingsFile = settingsFile;
		factoryReset();
	}

	public static void main(String[] args) throws Exception {
		GatewayStub stub = new GatewayStub(Paths.get(args.length > 0 ? args[0] : DEFAULT_SETTINGS));
		stub.start();
		System.out.println("Gateway stand-in " + stub.get("NAME") + " at " + stub.get("IP") + ", admin port "
				+ stub.get("ADMINPORT"));
		Thread.currentThread().join();
	}

	private synchronized void factoryReset() throws IOException {
		settings.clear();
		try (InputStream in = new FileInputStream(settingsFile.toFile())) {
			settings.load(in);
		}
		tdf = Files.readAllBytes(settingsFile.resolveSibling(settings.getProperty("TDF")));
		clockOffset = 0;
	}

	public synchronized String get(String key) {
		return settings.getProperty(key);
	}

	public synchronized void set(String key, String value) {
		settings.setProperty(key, value);
	}

	public byte[] tdf() {
		return tdf;
	}

	/** The discovery reply: the 17 fields in MainActivity.udpField order. */
	public synchronized String record() {
		StringBuilder reply = new StringBuilder("UNISVRUDP|DISCOVERY");
		for (String field : UDP_FIELDS)
			reply.append('|').append(settings.getProperty(field));
		return reply.toString();
	}

	public synchronized void start() throws IOException {
		running = true;
		bind();
		new Thread(this::udpLoop, "gateway-udp").start();
		new Thread(this::adminLoop, "gateway-admin").start();
	}

	public void stop() {
		running = false;
		closeAll();
	}

	private synchronized void closeAll() {
		close(udp);
		close(admin);
		close(client);
	}

	private synchronized void bind() throws IOException {
		InetAddress ip = InetAddress.getByName(get("IP"));
		if (!ip.isLoopbackAddress())
			throw new IOException("the stand-in listens on loopback addresses only: " + ip);
		udp = new DatagramSocket(null);
		udp.setReuseAddress(true);
		udp.bind(new InetSocketAddress(ip, DISCOVERY_PORT));
		admin = new ServerSocket();
		admin.setReuseAddress(true);
		admin.bind(new InetSocketAddress(ip, Integer.parseInt(get("ADMINPORT"))));
	}

	/** Closes the connection and listens again with the settings as they are now. */
	private synchronized void restart() {
		closeAll();
		try {
			bind();
		} catch (IOException e) {
			System.err.println("gateway stand-in: " + e);
		}
		notifyAll();
	}

	private synchronized DatagramSocket udpSocket() throws InterruptedException {
		while (running && (udp == null || udp.isClosed()))
			wait(200);
		return udp;
	}

	private synchronized ServerSocket adminSocket() throws InterruptedException {
		while (running && (admin == null || admin.isClosed()))
			wait(200);
		return admin;
	}

	private void udpLoop() {
		byte[] buffer = new byte[1024];
		while (running) {
			try {
				DatagramSocket socket = udpSocket();
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
				if (request.equals("JALDANIX_UDP|DISCOVERY")) {
					byte[] reply = record().getBytes(StandardCharsets.UTF_8);
					socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
				}
			} catch (IOException | InterruptedException e) {
				// closed for a restart or stop: the loop picks up the new socket
			}
		}
	}

	private void adminLoop() {
		while (running) {
			try {
				Socket socket = adminSocket().accept();
				synchronized (this) {
					client = socket;
				}
				serve(socket);
			} catch (IOException | InterruptedException e) {
				// closed for a restart or stop
			}
		}
	}

	/** Frames what arrives by its closing tag, except the raw bytes of an upload. */
	private void serve(Socket socket) throws IOException {
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();
		ByteArrayOutputStream pending = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		boolean loggedIn = false;
		Upload upload = null;
		for (int n; (n = in.read(chunk)) > 0;) {
			pending.write(chunk, 0, n);
			while (true) {
				byte[] data = pending.toByteArray();
				int used;
				if (upload != null) {
					used = Math.min(data.length, upload.length - upload.bytes.size());
					upload.bytes.write(data, 0, used);
					if (upload.bytes.size() == upload.length) {
						reply(out, receiveTdf(upload), "~~MTU:SEND_REQUEST~~");
						upload = null;
					}
				} else {
					String text = new String(data, StandardCharsets.ISO_8859_1);
					int end = text.indexOf(END);
					if (end < 0)
						break;
					used = end + END.length();
					String message = new String(data, 0, used, StandardCharsets.UTF_8);
					if (!loggedIn) {
						loggedIn = get("ADMINPASSWORD").equals(text(message, "Password"));
						out.write(String.format("<?xml version='1.0' encoding='UTF-8'?><UniMSG><Result>%s</Result></UniMSG>",
								loggedIn ? "OK" : "NG").getBytes(StandardCharsets.UTF_8));
						if (!loggedIn) {
							socket.close();
							return;
						}
					} else {
						String command = text(message, "Description");
						if (command == null) // not well-formed: no command the box knows
							command = "";
						if (command.startsWith("~~MTU:SEND_REQUEST~~")) {
							upload = startUpload(out, command);
						} else if (command.equals("~~START_TO_RECEIVE~~")) {
							out.write(tdf);
						} else if (answer(out, command)) {
							restart();
							return;
						}
					}
				}
				byte[] rest = new byte[data.length - used];
				System.arraycopy(data, used, rest, 0, rest.length);
				pending.reset();
				pending.write(rest, 0, rest.length);
				if (rest.length == 0)
					break;
			}
		}
		socket.close();
	}

	private static class Upload {
		int length;
		String crc;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	}

	private Upload startUpload(OutputStream out, String command) throws IOException {
		String[] parts = command.split("\\|");
		Upload upload = new Upload();
		upload.length = Integer.parseInt(parts[1]);
		upload.crc = parts[2];
		if (upload.length > Integer.parseInt(get("TDFMAX"))) {
			reply(out, "DENIED", parts[0]);
			return null;
		}
		reply(out, "ACCEPTED", parts[0]);
		return upload;
	}

	private String receiveTdf(Upload upload) {
		CRC32 crc = new CRC32();
		crc.update(upload.bytes.toByteArray());
		if (!Long.toHexString(crc.getValue()).equalsIgnoreCase(upload.crc))
			return "NG";
		tdf = upload.bytes.toByteArray();
		return "OK";
	}

	/** Answers one command; returns true when the box restarts after it. */
	private boolean answer(OutputStream out, String command) throws IOException {
		String[] parts = command.split("\\|", -1);
		String name = parts[0];
		switch (name) {
		case "QUERY MRS ID":
			reply(out, "OK", name + "|" + get("MRSID") + ":" + get("MRSDEVICE") + "|" + get("MRSPASSWORD") + "|"
					+ get("MRSENABLE"));
			return false;
		case "CHANGE ADMIN PASSWORD":
		case "CHANGE USER PASSWORD":
			String key = name.contains("ADMIN") ? "ADMINPASSWORD" : "USERPASSWORD";
			boolean right = parts.length == 3 && parts[1].equals(get(key));
			if (right)
				set(key, parts[2]);
			reply(out, right ? "OK" : "NG", name);
			return false;
		case "CHANGE TO DHCP":
			set("DHCP", "TRUE");
			reply(out, "OK", name);
			return true;
		case "CHANGE IP":
			if (parts.length < 5 || !InetAddress.getByName(parts[1]).isLoopbackAddress()) {
				reply(out, "NG", name);
				return false;
			}
			set("IP", parts[1]);
			set("MASK", parts[2]);
			set("GATEWAY", parts[3]);
			set("DNS", parts[4]);
			set("DHCP", "FALSE");
			reply(out, "OK", name);
			return true;
		case "CHANGE ADMIN PORT":
		case "CHANGE USER PORT":
			if (!portFree(parts.length > 1 ? parts[1] : "")) {
				reply(out, "BAD", name);
				return false;
			}
			set(name.contains("ADMIN") ? "ADMINPORT" : "USERPORT", parts[1]);
			reply(out, "OK", name);
			return true;
		case "QUERY DATETIME":
			reply(out, "OK", name + "|" + get("ZONE") + "|" + get("NTP") + "|" + clock().format(now()));
			return false;
		case "CHANGE DATETIME":
			return setClock(out, parts);
		case "SET NTP SERVER":
			boolean valid = parts.length == 3 && knownZone(parts[1]) && !parts[2].isEmpty();
			if (valid) {
				set("ZONE", parts[1]);
				set("NTP", parts[2]);
			}
			reply(out, valid ? "OK" : "NG", name);
			return false;
		case "CHANGE MG NAME":
			if (parts.length > 1)
				set("NAME", parts[1]);
			reply(out, "OK", name);
			return false;
		case "HARD RESET":
			factoryReset();
			// fall through: a hard reset restarts like a soft one
		case "SOFT RESET":
			reply(out, "OK", name);
			return true;
		case "CHANGE MRS":
			for (int i = 1; i + 1 < parts.length; i += 2) {
				String field = parts[i].replace("CHANGE MRS MEMBER ID", "MRSID")
						.replace("CHANGE MRS MEMBER PASSWORD", "MRSPASSWORD").replace("CHANGE MRS DEVICE NAME", "MRSDEVICE")
						.replace("ENABLE MRS", "MRSENABLE");
				set(field, parts[i + 1]);
			}
			reply(out, "OK", name);
			return false;
		case "~~MTU:RECEIVE_REQUEST~~":
			CRC32 crc = new CRC32();
			crc.update(tdf);
			reply(out, "ReadyToSend", name + "|" + tdf.length + "|" + crc.getValue());
			return false;
		default:
			reply(out, "NG", "UNKNOWN COMMAND");
			return false;
		}
	}

	private boolean setClock(OutputStream out, String[] parts) throws IOException {
		boolean valid = parts.length == 3 && knownZone(parts[1]);
		if (valid) {
			SimpleDateFormat format = clock();
			format.setTimeZone(TimeZone.getTimeZone(parts[1]));
			try {
				Date date = format.parse(parts[2]);
				synchronized (this) {
					clockOffset = date.getTime() - System.currentTimeMillis();
				}
				set("ZONE", parts[1]);
			} catch (ParseException e) {
				valid = false;
			}
		}
		reply(out, valid ? "OK" : "NG", parts[0]);
		return false;
	}

	/** The box's clock, in its zone. */
	public synchronized Date now() {
		return new Date(System.currentTimeMillis() + clockOffset);
	}

	private SimpleDateFormat clock() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setLenient(false);
		format.setTimeZone(TimeZone.getTimeZone(get("ZONE")));
		return format;
	}

	private static boolean knownZone(String zone) {
		return java.util.Arrays.asList(TimeZone.getAvailableIDs()).contains(zone);
	}

	private boolean portFree(String port) {
		int number;
		try {
			number = Integer.parseInt(port);
		} catch (NumberFormatException e) {
			return false;
		}
		if (number <= 0 || number > 65535)
			return false;
		try (ServerSocket probe = new ServerSocket()) {
			probe.bind(new InetSocketAddress(InetAddress.getByName(get("IP")), number));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static void reply(OutputStream out, String result, String description) throws IOException {
		String text = description.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		out.write(String.format(REPLY, result, text).getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	/** The text of the message's first element of that name, as an XML parser reads it; null when the message is not well-formed. */
	private static String text(String message, String tag) {
		try {
			NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(message))).getElementsByTagName(tag);
			return elements.getLength() == 0 ? "" : elements.item(0).getTextContent();
		} catch (Exception e) {
			return null;
		}
	}

	private static void close(java.io.Closeable closeable) {
		try {
			if (closeable != null)
				closeable.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
