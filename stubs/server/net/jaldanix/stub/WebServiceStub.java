// Stand-in for the HermesDDS cloud web service (a server these machines lack). It keeps accounts
// and their devices as state, reads its serial numbers from serials.txt beside this file, and
// answers each action that WebServicesApi posts to http://127.0.0.1:8090/WebService/<action>
// with JSON computed from what it holds.
// Run: java stubs/server/net/jaldanix/stub/WebServiceStub.java [serials file]
package net.jaldanix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WebServiceStub {
	public static final String DEFAULT_SERIALS = "stubs/server/net/jaldanix/stub/serials.txt";
	public static final int PORT = 8090;

	public static class Account {
		public String nickName;
		public String password; // as the app sends it: MD5Encode's encoding
		public final List<Device> devices = new ArrayList<Device>();
	}

	public static class Device {
		public String name;
		public int roleType;
		public String oid;
		public String serial = "";
		public String endDate = "";
		public String servicePlan = "";
	}

	/** serial number: roleType, planPay, servicePlan, months */
	private final Map<String, String[]> serials = new HashMap<String, String[]>();
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private int nextOid = 1;
	private HttpServer server;

	public WebServiceStub(Path serialsFile) throws IOException {
		for (String line : Files.readAllLines(serialsFile)) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] fields = line.split(",");
			serials.put(fields[0], new String[] { fields[1], fields[2], fields[3], fields[4] });
		}
	}

	public static void main(String[] args) throws Exception {
		new WebServiceStub(Paths.get(args.length > 0 ? args[0] : DEFAULT_SERIALS)).start();
		System.out.println("HermesDDS web service stand-in at http://127.0.0.1:" + PORT + "/WebService/");
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
		server.createContext("/WebService/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized Account account(String email) {
		return accounts.get(email);
	}

	public synchronized Account addAccount(String email, String nickName, String password) {
		Account account = new Account();
		account.nickName = nickName;
		account.password = password;
		accounts.put(email, account);
		return account;
	}

	public synchronized Device addDevice(Account account, String name, int roleType) {
		Device device = new Device();
		device.name = name;
		device.roleType = roleType;
		device.oid = String.valueOf(nextOid++);
		account.devices.add(device);
		return device;
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String action = exchange.getRequestURI().getPath().substring("/WebService/".length());
		Map<String, Object> reply;
		synchronized (this) {
			reply = answer(action, form);
		}
		byte[] json = json(reply).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, json.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(json);
		}
	}

	private Map<String, Object> answer(String action, Map<String, String> form) {
		String email = form.getOrDefault("account", "");
		String value = form.getOrDefault("value", "");
		Account account = accounts.get(email);
		switch (action) {
		case "Member_App_Action":
			if (account != null)
				return code("W00016");
			if (email.isEmpty() || value.isEmpty())
				return code("W00003");
			addAccount(email, form.getOrDefault("nickName", ""), value);
			return code("I00001");
		case "Member_App_Up":
			if (account == null)
				return code("W00001");
			account.password = value;
			return code("I00013");
		case "Member_GW_AddDevice":
			if (account == null || !value.equals(email.split("@")[0]))
				return code("W00001");
			if (find(account, form.get("deviceName")) != null)
				return code("W00018");
			addDevice(account, form.get("deviceName"), 3);
			return code("I00006");
		default:
			break;
		}
		// the other actions sign in with the encoded password
		if (account == null)
			return code("W00001");
		if (!account.password.equals(value))
			return code("W00002");
		Map<String, Object> reply;
		String[] serial = serials.get(form.getOrDefault("greenCardSN", ""));
		switch (action) {
		case "Member_Validator":
			return code("I00018");
		case "Member_Device_List":
			reply = code("I00014");
			reply.put("memberCount", account.devices.size());
			for (int i = 0; i < account.devices.size(); i++) {
				Device device = account.devices.get(i);
				Map<String, Object> member = new LinkedHashMap<String, Object>();
				member.put("roleName", device.name);
				member.put("roleType", device.roleType);
				member.put("oid", device.oid);
				reply.put("member" + i, member);
			}
			return reply;
		case "Member_SN_Pay":
			if (serial == null)
				return code("W00020");
			reply = code("I00021");
			reply.put("roleType", Integer.parseInt(serial[0]));
			Map<String, Object> plan = new LinkedHashMap<String, Object>();
			plan.put("planPay", serial[1]);
			reply.put("plan0", plan);
			return reply;
		case "Member_App_SN_add":
		case "Member_App_SN_edit":
			if (serial == null)
				return code("W00020");
			if (serialUsed(form.get("greenCardSN")))
				return code("W00012");
			Device device;
			if (action.equals("Member_App_SN_add")) {
				if (find(account, form.get("deviceName")) != null)
					return code("W00018");
				device = addDevice(account, form.get("deviceName"), Integer.parseInt(serial[0]));
			} else {
				device = null;
				for (Device each : account.devices)
					if (each.oid.equals(form.get("deviceId")))
						device = each;
				if (device == null)
					return code("W00008");
			}
			device.serial = form.get("greenCardSN");
			device.servicePlan = serial[2];
			device.endDate = LocalDate.now().plusMonths(Integer.parseInt(serial[3])).toString();
			reply = code("I00023");
			Map<String, Object> registered = new LinkedHashMap<String, Object>();
			registered.put("endDate", device.endDate);
			registered.put("servicePlan", device.servicePlan);
			reply.put("device0", registered);
			return reply;
		default:
			return code("E00005");
		}
	}

	private boolean serialUsed(String serial) {
		for (Account each : accounts.values())
			for (Device device : each.devices)
				if (device.serial.equals(serial))
					return true;
		return false;
	}

	private static Device find(Account account, String name) {
		for (Device device : account.devices)
			if (device.name.equalsIgnoreCase(name))
				return device;
		return null;
	}

	private static Map<String, Object> code(String errorCode) {
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("errorCode", errorCode);
		return reply;
	}

	@SuppressWarnings("unchecked")
	private static String json(Object value) {
		if (value instanceof Map) {
			StringBuilder out = new StringBuilder("{");
			for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
				if (out.length() > 1)
					out.append(',');
				out.append(json(entry.getKey())).append(':').append(json(entry.getValue()));
			}
			return out.append('}').toString();
		}
		if (value instanceof Number)
			return value.toString();
		return "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
