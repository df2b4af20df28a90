// Stand-in for Google's sign-in service (a service these machines lack): an HTTPS server on
// 127.0.0.1:443 with the self-signed certificate that the build makes (target/signin/signin.jks).
// It answers the OAuth token request of the draft10 code grant (POST /o/oauth2/token: a token for
// a code it issued) and GET /oauth2/v1/userinfo?access_token= (the e-mail of that token's account).
// The JVM settings jdk.net.hosts.file and javax.net.ssl.trustStore point Google's host names here.
// A code stands for a user who signed in on the sign-in page: issueCode hands one out.
// Run: java stubs/server/net/jaldanix/stub/SignInStub.java [keystore] [e-mail]
package net.jaldanix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SignInStub {
	public static final String DEFAULT_KEYSTORE = "target/signin/signin.jks";
	private static final char[] PASSWORD = "changeit".toCharArray();

	/** code or token: the e-mail and whether it is verified */
	private final Map<String, String[]> codes = new HashMap<String, String[]>();
	private final Map<String, String[]> tokens = new HashMap<String, String[]>();
	private int issued;
	private HttpsServer server;

	public static void main(String[] args) throws Exception {
		SignInStub stub = new SignInStub();
		stub.start(args.length > 0 ? args[0] : DEFAULT_KEYSTORE);
		String code = stub.issueCode(args.length > 1 ? args[1] : "someone@example.com", true);
		System.out.println("Google sign-in stand-in at https://127.0.0.1:443; callback http://localhost/?code=" + code);
	}

	public void start(String keystore) throws IOException, GeneralSecurityException {
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(new File(keystore), PASSWORD), PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/o/oauth2/token", this::token);
		server.createContext("/oauth2/v1/userinfo", this::userinfo);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The user signed in on the sign-in page: the code the page hands to the callback URL. */
	public synchronized String issueCode(String email, boolean verified) {
		String code = "code-" + (++issued);
		codes.put(code, new String[] { email, String.valueOf(verified) });
		return code;
	}

	private static Map<String, String> form(String text) {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : text == null ? new String[0] : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return fields;
	}

	private void token(HttpExchange exchange) throws IOException {
		Map<String, String> fields = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String[] user;
		String token;
		synchronized (this) {
			// Unlike Google's token endpoint, client_id, client_secret and redirect_uri are never
			// checked: any request with grant_type authorization_code and an issued code gets a
			// token.
			user = "authorization_code".equals(fields.get("grant_type")) ? codes.remove(fields.get("code")) : null;
			token = "token-" + (++issued);
			if (user != null)
				tokens.put(token, user);
		}
		if (user == null)
			send(exchange, 400, "{\"error\":\"invalid_grant\"}");
		else
			send(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600,"
					+ "\"refresh_token\":\"refresh-" + token + "\"}");
	}

	private void userinfo(HttpExchange exchange) throws IOException {
		String[] user;
		synchronized (this) {
			// The token is read only from the query string, while Google also accepts it in an
			// Authorization: Bearer header. Tokens here never lapse, although the token reply
			// promises 3600 seconds.
			user = tokens.get(form(exchange.getRequestURI().getRawQuery()).get("access_token"));
		}
		if (user == null)
			send(exchange, 401, "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}");
		else
			send(exchange, 200, "{\"email\":\"" + user[0] + "\",\"verified_email\":" + user[1] + "}");
	}

	private static void send(HttpExchange exchange, int status, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
