/*
 * Wraps one SharedPreferences object and maps each value to a fixed key. An OAuth token response
 * is saved and loaded as four entries, alongside two boolean flags and a set of account and device
 * strings. Every setter uses its own editor and calls commit, which writes synchronously, so a
 * value is stored by the time the call returns. getInstance makes a new wrapper each time.
 * Wrappers over the same preferences see the same data, because all state lives in the
 * preferences.
 */
package net.jaldanix.store;

import android.content.SharedPreferences;

import com.google.api.client.auth.oauth2.draft10.AccessTokenResponse;

/**
 * Keeps the Google token and the HermesDDS account fields in SharedPreferences. Strings default to "".
 */
public class SharedPreferencesCredentialStore {

	/**
	 * Preference keys. Renaming one leaves values saved under the old key unread.
	 */
	private static final String ACCESS_TOKEN = "access_token";
	private static final String EXPIRES_IN = "expires_in";
	private static final String REFRESH_TOKEN = "refresh_token";
	private static final String SCOPE = "scope";
	private static final String GOOGLE_EMAIL = "google_email";
	private static final String VERIFIED = "verified";
	private static final String REGISTER_SUCCESS = "register_success";
	private static final String ACCOUNT = "account";
	private static final String PASSWORD = "password";
	private static final String NICK_NAME = "nick_name";
	private static final String CLIENT_IP = "client_ip";
	private static final String DEVICE_NAME = "device_name";
	private static final String DEVICE_ID = "device_id";
	private static final String GREEN_CARD_SN = "green_card_sn";

	private final SharedPreferences prefs;

	private SharedPreferencesCredentialStore(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	/**
	 * Nothing is cached: each call wraps the given preferences afresh.
	 */
	public static SharedPreferencesCredentialStore getInstance(SharedPreferences prefs) {
		return new SharedPreferencesCredentialStore(prefs);
	}

	public void write(AccessTokenResponse accessTokenResponse) {
		// A missing expiresIn is stored as 0, which read cannot tell apart from a stored 0. All
		// four entries are written in one commit.
		prefs.edit().putString(ACCESS_TOKEN, accessTokenResponse.accessToken)
				.putLong(EXPIRES_IN, accessTokenResponse.expiresIn == null ? 0 : accessTokenResponse.expiresIn)
				.putString(REFRESH_TOKEN, accessTokenResponse.refreshToken)
				.putString(SCOPE, accessTokenResponse.scope).commit();
	}

	/**
	 * Returns a fully populated response even when nothing was written: missing strings come back
	 * as empty strings and expiresIn as 0, never null.
	 */
	public AccessTokenResponse read() {
		AccessTokenResponse accessTokenResponse = new AccessTokenResponse();
		accessTokenResponse.accessToken = prefs.getString(ACCESS_TOKEN, "");
		accessTokenResponse.expiresIn = prefs.getLong(EXPIRES_IN, 0);
		accessTokenResponse.refreshToken = prefs.getString(REFRESH_TOKEN, "");
		accessTokenResponse.scope = prefs.getString(SCOPE, "");
		return accessTokenResponse;
	}

	/**
	 * Shared by all the string getters. A key that was never written reads as the empty string.
	 */
	private String get(String key) {
		return prefs.getString(key, "");
	}

	/**
	 * Commits one key per call, so setting several fields performs several separate commits.
	 */
	private void set(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public String getGoogleEmail() { return get(GOOGLE_EMAIL); }
	public void setGoogleEmail(String googleEmail) { set(GOOGLE_EMAIL, googleEmail); }

	/**
	 * Both flags read as false until they are set.
	 */
	public boolean getVerified() { return prefs.getBoolean(VERIFIED, false); }
	public void setVerified(boolean verified) { prefs.edit().putBoolean(VERIFIED, verified).commit(); }

	public boolean getRegisterSuccess() { return prefs.getBoolean(REGISTER_SUCCESS, false); }
	public void setRegisterSuccess(boolean registerSuccess) { prefs.edit().putBoolean(REGISTER_SUCCESS, registerSuccess).commit(); }

	public String getAccount() { return get(ACCOUNT); }
	public void setAccount(String account) { set(ACCOUNT, account); }

	public String getPassword() { return get(PASSWORD); }
	public void setPassword(String password) { set(PASSWORD, password); }

	public String getNickName() { return get(NICK_NAME); }
	public void setNickName(String nickName) { set(NICK_NAME, nickName); }

	/**
	 * Read by WebServicesApi for the clientIp form field.
	 */
	public String getclientIp() { return get(CLIENT_IP); }
	public void setclientIp(String clientIp) { set(CLIENT_IP, clientIp); }

	public String getDeviceName() { return get(DEVICE_NAME); }
	public void setDeviceName(String deviceName) { set(DEVICE_NAME, deviceName); }

	public String getDeviceId() { return get(DEVICE_ID); }
	public void setDeviceId(String deviceId) { set(DEVICE_ID, deviceId); }

	public String getGreenCardSN() { return get(GREEN_CARD_SN); }
	public void setGreenCardSN(String greenCardSN) { set(GREEN_CARD_SN, greenCardSN); }
}
