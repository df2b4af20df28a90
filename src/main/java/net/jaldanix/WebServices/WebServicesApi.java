/*
 * Builds a form-encoded body from the caller's value and the account fields read from the default
 * SharedPreferences, then posts it to the configured server URL with the action appended. It turns
 * the JSON reply into a Bundle. webServiceRequest runs form, then post, then toBundle. A network
 * failure and an unparsable reply each give a separate Bundle that carries only errorCode. Each
 * instance is bound to one Context and one action, and nothing else is shared between calls.
 */
package net.jaldanix.WebServices;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import net.jaldanix.musedct2.R;
import net.jaldanix.store.SharedPreferencesCredentialStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

/**
 * Calls one action of the HermesDDS web service: posts the request value and the stored account
 * fields as a form to WSServer + action, and returns the JSON reply as a Bundle (errorCode and the
 * action's fields). When the server can't be reached, errorCode is E00001; an unreadable reply gives
 * E00002.
 */
public class WebServicesApi {

	private final Context mContext;
	private final String mAction;

	public WebServicesApi(Context context, String action) {
		mContext = context;
		mAction = action;
	}

	public Bundle webServiceRequest(String value) {
		SharedPreferencesCredentialStore store = SharedPreferencesCredentialStore
				.getInstance(PreferenceManager.getDefaultSharedPreferences(mContext));
		// The store is read again on every call, so values saved elsewhere apply to the next
		// request. The order of this array is the order of the fields in the form.
		String[][] fields = { { "value", value }, { "account", store.getAccount() },
				{ "password", store.getPassword() }, { "nickName", store.getNickName() },
				{ "clientIp", store.getclientIp() }, { "deviceName", store.getDeviceName() },
				{ "deviceId", store.getDeviceId() }, { "greenCardSN", store.getGreenCardSN() } };
		String reply;
		try {
			// An UnsupportedEncodingException from form is also an IOException, as is an HTTP
			// error status thrown by getInputStream, so both also end in E00001.
			reply = post(mContext.getString(R.string.WSServer) + mAction, form(fields));
		} catch (IOException e) {
			return error("E00001");
		}
		try {
			return toBundle(new JSONObject(reply));
		} catch (JSONException e) {
			return error("E00002");
		}
	}

	/**
	 * Joins name=value pairs with '&' and URL-encodes only the values; names are written as given.
	 * A null value is sent as empty, e.g. {{"a","x y"},{"b",null}} gives a=x+y&b=.
	 */
	private static String form(String[][] fields) throws UnsupportedEncodingException {
		StringBuilder body = new StringBuilder();
		for (String[] field : fields) {
			if (body.length() > 0)
				body.append('&');
			body.append(field[0]).append('=')
					.append(URLEncoder.encode(field[1] == null ? "" : field[1], "UTF-8"));
		}
		return body.toString();
	}

	private static String post(String url, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Both limits are 10 seconds. A timeout surfaces as an IOException and so as E00001 in
			// webServiceRequest.
			connection.setConnectTimeout(10 * 1000);
			connection.setReadTimeout(10 * 1000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			// Copies in 4 KB chunks until read reports end of stream. The reply is always decoded
			// as UTF-8, whatever charset the server declares.
			for (int n; (n = in.read(chunk)) > 0;)
				buffer.write(chunk, 0, n);
			in.close();
			return buffer.toString("UTF-8");
		} finally {
			// Runs on success and on failure, so the connection is released even when writing or
			// reading throws.
			connection.disconnect();
		}
	}

	/**
	 * Copies each key by the runtime type of its value: nested objects become nested Bundles
	 * recursively, numbers go through putInt, booleans stay booleans, and anything else, such as
	 * an array, is stored as the string getString returns. E.g.
	 * {"errorCode":"0","count":2.7,"ok":true} gives errorCode "0", count 2, ok true.
	 */
	private static Bundle toBundle(JSONObject json) throws JSONException {
		Bundle bundle = new Bundle();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object item = json.get(key);
			if (item instanceof JSONObject)
				bundle.putBundle(key, toBundle((JSONObject) item));
			else if (item instanceof Number)
				bundle.putInt(key, ((Number) item).intValue());
			else if (item instanceof Boolean)
				bundle.putBoolean(key, (Boolean) item);
			else
				bundle.putString(key, json.getString(key));
		}
		return bundle;
	}

	/**
	 * Only errorCode is set, so a caller reading any other key gets the Bundle default.
	 */
	private static Bundle error(String errorCode) {
		Bundle bundle = new Bundle();
		bundle.putString("errorCode", errorCode);
		return bundle;
	}
}
