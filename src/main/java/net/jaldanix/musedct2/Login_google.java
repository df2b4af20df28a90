/*
 * Signs the user in with Google through OAuth 2 in a WebView, then offers a registration form for
 * a service account. When the page reaches the localhost callback carrying a code, a worker thread
 * exchanges the code for a token and stores it in SharedPreferencesCredentialStore. It then
 * fetches the user's email and profile, and back on the UI thread it swaps in the form if the
 * email is verified. The OK button validates the form, saves account, password and nickname to the
 * same store, and sends a registration request with the natively encoded password; a W00016 answer
 * leads to a yes/no dialog that sends a password-change request instead. The shared credential
 * store carries state between these steps, and result codes become messages through ErrorMapping.
 */
package net.jaldanix.musedct2;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.api.client.auth.oauth2.draft10.AccessTokenResponse;
import com.google.api.client.googleapis.auth.oauth2.draft10.GoogleAccessProtectedResource;
import com.google.api.client.googleapis.auth.oauth2.draft10.GoogleAccessTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.draft10.GoogleAuthorizationRequestUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson.JacksonFactory;
import com.google.api.services.plus.Plus;
import com.google.api.services.plus.model.Person;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

import net.jaldanix.WebServices.ErrorMapping;
import net.jaldanix.WebServices.WebServicesApi;
import net.jaldanix.store.SharedPreferencesCredentialStore;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class Login_google extends Activity {

	/**
	 * Status code passed to genError for every exception in fetchGoogleEmail, whatever the cause.
	 */
	static final int HTTP_RESPONSE_503 = 503;
	
	private CheckBox m_chkIAgree;
	private Button m_butOK;
	
	private WebView webview;
	private SharedPreferences prefs;
	
	/**
	 * Name of the first Google account on the device whose name is an email address. It stays
	 * empty if there is none, and it is typed into the sign-in page's Email field after each page
	 * load.
	 */
	private String m_strGoogleAccount = "";
	/**
	 * Email held by the credential store. It is read in onCreate, refreshed by fetchGoogleEmail,
	 * and then used by dispatchAccount to fill the form.
	 */
	private String m_strGoogleMail;
	private Person profile;


	/* register variable declare */
	private InputMethodManager keyboard;
	private LinearLayout loginLayout;
	private LinearLayout LayoutForWeb;
	private RelativeLayout LayoutForRegister;
	private ScrollView login_scrollView;
	private EditText editEmail, editNickName, editPassword, editPasswordConfirm;

	private TextView txtTitle;
	private TextView txtErrorMessage;

	private static final int min_password = 6; // min word 6 
	private static final int max_password = 25; // max word 25
	private static final int min_nickName = 3; // min word 3
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login_google_2);

		loginLayout = (LinearLayout) findViewById(R.id.login_activity);
		LayoutForWeb = (LinearLayout) findViewById(R.id.LayoutForWeb);
		LayoutForRegister = (RelativeLayout) findViewById(R.id.LayoutForRegister);
		login_scrollView = (ScrollView)findViewById(R.id.login_scrollview);
		keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);	//control the keyboard to fold up or expand


		// A touch on any of these containers hides the soft keyboard through MyOnTouch.
		LayoutForRegister.setOnTouchListener( new MyOnTouch() );
		loginLayout.setOnTouchListener( new MyOnTouch() );
		login_scrollView.setOnTouchListener( new MyOnTouch() );
		
		// The sign-in page is shown first; the register form stays hidden until dispatchAccount
		// swaps the two layouts.
		LayoutForWeb.setVisibility(View.VISIBLE);
		LayoutForRegister.setVisibility(View.GONE);
		

		// Always true at this point, since the field starts empty, so the device accounts are
		// always scanned.
		if (m_strGoogleAccount.equals("")) {
			Pattern emailPattern = Patterns.EMAIL_ADDRESS;
			AccountManager manager = AccountManager.get(this);
			Account[] accounts = manager.getAccounts();

			for (Account account : accounts) {
				// Both checks must pass: an account whose name is not an email, or whose type is
				// not com.google, is skipped.
				if (emailPattern.matcher(account.name).matches()) {
					if (account.type.equals("com.google")) {
						m_strGoogleAccount = account.name;
						break; // use name of the first matching Google account
					}
				}
			}
		}
		
		
		
		// Logs disk and network access on the main thread. The VM policy kills the process when a
		// SQLite object is leaked, so such leaks show up at once.
		StrictMode
				.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites()
				.detectNetwork() // or .detectAll() for all detectable problems
				.penaltyLog().build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
				.detectLeakedSqlLiteObjects().penaltyLog()
				.penaltyDeath().build());
		
		webview = (WebView) findViewById(R.id.GooglePlus);
		webview.setVisibility(View.VISIBLE);
		webview.getSettings().setJavaScriptEnabled(true);
		// Focus is taken on press and release so the WebView holds it while the user works in the
		// page; returning false leaves the touch itself to the WebView.
		webview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});
		String CLIENT_ID = "YOUR_CLIENT_ID.apps.googleusercontent.com";
		String CALLBACK_URL = "http://localhost";
		// Builds the consent page URL for the email scope with localhost as the redirect. That
		// redirect is only detected by its prefix in onPageFinished.
		String AUTH_URL = new GoogleAuthorizationRequestUrl(CLIENT_ID,CALLBACK_URL, "https://www.googleapis.com/auth/userinfo.email").build();
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) 
			{
				Log.d("Login_google", "Url = " + url);
				// Runs on the UI thread after every page load, so it is only reached after
				// onCreate has returned and prefs is set. Only a localhost URL means the consent
				// flow has ended.
				if (url.startsWith("http://localhost")) {
					Log.d("Page Finished", "");
					if (url.indexOf("code=") != -1) 
					{

						String CALLBACK_URL = "http://localhost";
						final String code = url.substring(CALLBACK_URL.length() + 7, url.length());
						// The token exchange and the account requests go over the network: they run
						// off the UI thread, and what they bring is shown on it.
						new Thread(new Runnable() {
							public void run() {
								try 
								{
									// Exchanges the one-time code for tokens; the client id and
									// redirect match those used in AUTH_URL. An IOException from
									// this exchange ends in the sign-in failure dialog below.
									AccessTokenResponse token = new GoogleAccessTokenRequest.GoogleAuthorizationCodeGrant(
											new NetHttpTransport(),
											new JacksonFactory(),
											"YOUR_CLIENT_ID.apps.googleusercontent.com", "",/* CLIENT_SECRET */
											code, /* Authorization Code */
											"http://localhost" /* Redirect URL */
											).execute();

									Log.d("OAuthActivity", "token received");
									final SharedPreferencesCredentialStore credentialStore = SharedPreferencesCredentialStore.getInstance(prefs);
									// The token must be written before retrieveProfile runs,
									// because that method reads it back from the store rather than
									// taking it as an argument.
									credentialStore.write(token);
									
									// Reset first, so a failed or unverified email lookup leaves
									// the flag false and the form is not shown.
									credentialStore.setVerified(false);
									fetchGoogleEmail(token.accessToken);
									retrieveProfile();
									
									runOnUiThread(new Runnable() {
										public void run() {
											view.setVisibility(View.INVISIBLE);
											// Otherwise only the web view is hidden, and the
											// register form stays hidden.
											if( credentialStore.getVerified() == true )
												dispatchAccount(credentialStore.getGoogleEmail());
										}
									});
								} catch (IOException e) 
								{
									e.printStackTrace();
									runOnUiThread(new Runnable() {
										public void run() {
											// The dialog cannot be cancelled, so the user must
											// press OK, which closes the activity.
											new AlertDialog.Builder(Login_google.this)
													.setIcon(R.drawable.ic_information)
													.setTitle(R.string.cInformation)
													.setMessage(R.string.signInFail)
													.setCancelable(false)
													.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int id) {
															Login_google.this.finish();
														}
													})
													.show();
										}
									});
								}
							}
						}).start();
					} 
					else if (url.indexOf("error=") != -1)
					{
						// The consent was refused or failed, so the activity closes.
						view.setVisibility(View.INVISIBLE);							
						finish();
					}
				
				}
				
					// Runs for every finished page, callback pages included. The script fills the
					// element with id Email when the page has one.
					if( m_strGoogleAccount != null )
					{
						webview.loadUrl("javascript:document.getElementById('Email').value='"+m_strGoogleAccount+"';");
					}
			}  
		});
		// Starts the flow; the rest of onCreate runs before the first page finishes.
		webview.loadUrl(AUTH_URL);
		
		/* Account register */
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferencesCredentialStore credentialStore = SharedPreferencesCredentialStore.getInstance(prefs);
		m_strGoogleMail = credentialStore.getGoogleEmail();
		// Cleared at start; only the two success paths below set it back to true.
		credentialStore.setRegisterSuccess( false );
		
		txtTitle = (TextView)findViewById(R.id.lblTitle);
		editEmail = (EditText)findViewById(R.id.editInfo0);
		editNickName = (EditText)findViewById(R.id.editInfo1);
		editPassword = (EditText)findViewById(R.id.editInfo2);
		editPasswordConfirm = (EditText)findViewById(R.id.editInfo3);

		
		txtTitle.setText( getString( R.string.lblRegisterHermesDDSAccount ) );
		editEmail.setText(m_strGoogleMail);
		editEmail.setEnabled(false);
		editNickName.setInputType( InputType.TYPE_CLASS_TEXT );
		String[] arrayTmp;
		// The nickname defaults to the part before the first @, and an email without @ becomes the
		// whole nickname. A stored email is needed, since split is called on it.
		arrayTmp = m_strGoogleMail.split("@");
		editNickName.setText(arrayTmp[0]);		
		// The password variation masks the typed characters.
		editPassword.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
		editPasswordConfirm.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );

		m_chkIAgree = (CheckBox)findViewById(R.id.chkIAgree);
		TextView txtServiceTerm = (TextView)findViewById(R.id.txtServiceTerm);
		// Lets links inside the service terms text be followed by tapping.
		txtServiceTerm.setMovementMethod( LinkMovementMethod.getInstance() );
		txtErrorMessage = (TextView)findViewById(R.id.lblErrorMessage);
		txtErrorMessage.setVisibility(View.GONE);
		
		m_butOK = (Button)findViewById( R.id.butOK );
		m_butOK.setOnClickListener( ButtonClickListener );
		editPassword.requestFocus();
	}


	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	

    /**
     * Reads the token back from the credential store and builds a Plus client whose requests are
     * initialized by GoogleAccessProtectedResource. It then fetches the signed-in person as "me".
     * It is called on the worker thread, and any exception is only printed, leaving profile as it
     * was.
     */
    private void retrieveProfile() 
    {
		try 
		{
			JsonFactory jsonFactory = new JacksonFactory();
			HttpTransport transport = new NetHttpTransport();
			SharedPreferencesCredentialStore credentialStore = SharedPreferencesCredentialStore
					.getInstance(prefs);
			AccessTokenResponse accessTokenResponse = credentialStore.read();

			GoogleAccessProtectedResource protectedResource = new GoogleAccessProtectedResource(accessTokenResponse.accessToken, transport,
					jsonFactory, "YOUR_CLIENT_ID.apps.googleusercontent.com",
					"",  /* CLIENT_SECRET */ 	accessTokenResponse.refreshToken);

			Plus.Builder b = Plus.builder(transport, jsonFactory);
			b.setApplicationName("eLookMobileCam/1.4");
			b.setHttpRequestInitializer(protectedResource);
			Plus plus = b.build();
			profile = plus.people().get("me").execute();

		} catch (Exception ex) {
			ex.printStackTrace();

		}
	}
    
	/**
	 * Sends a GET to the userinfo endpoint with the token in the query. On HTTP 200 it stores the
	 * email and the verified flag in the credential store and in m_strGoogleMail. It blocks, so it
	 * runs off the UI thread. Other statuses leave the store unchanged, and exceptions are caught
	 * here and handed to genError instead of being rethrown.
	 */
	private void fetchGoogleEmail(String token) 
	{
		String gpUrl = "https://www.googleapis.com/oauth2/v1/userinfo?alt=json&access_token=" + token;
		SharedPreferencesCredentialStore credentialStore = SharedPreferencesCredentialStore.getInstance(prefs);
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(gpUrl);

		try {
			HttpResponse response = httpClient.execute(httpGet);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity resEntity = response.getEntity();
				// An empty 200 body goes to genError, just like a failure.
				if (resEntity == null)
					genError(response.getStatusLine().getStatusCode(),response.getStatusLine().toString());
				else {
					InputStream instream = resEntity.getContent();
					String jsonstr = convertStreamToString(instream);
					Log.e("jsonstr======", "" + jsonstr);
					instream.close();
					try {
						JSONObject jsonObj = new JSONObject(jsonstr);
						credentialStore.setGoogleEmail(jsonObj.getString("email"));
						m_strGoogleMail = credentialStore.getGoogleEmail();
						// verified_email must read exactly true or false. Any other value keeps
						// the flag as it was, which the caller has already set to false.
						if( jsonObj.getString("verified_email").equals("true") )
							credentialStore.setVerified( true );
						else if( jsonObj.getString("verified_email").equals("false") )
							credentialStore.setVerified( false );
							
						Log.e("email G+ ouathactivity", ""+ credentialStore.getGoogleEmail());
						

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (ClientProtocolException e) {
			try {
				genError( HTTP_RESPONSE_503, "Exception: ClientProtocolException");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} catch (IOException e) {
			try {
				genError(HTTP_RESPONSE_503, "Exception:IOException");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} catch (JSONException e) {
			try {
				genError(HTTP_RESPONSE_503, "Exception:JSONException");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} catch (Exception e) {
			try {
				genError(HTTP_RESPONSE_503, "Exception: Exception " + e.toString());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} finally {
			// Runs on success and failure alike, releasing the request's connection.
			httpGet.abort();
		}
		}
	 public static JSONObject genError(Integer code, String message)throws JSONException 
	    {
	    	// Builds text of the form {error: {code: "503", message: "..."}} and parses it;
	    	// org.json accepts the unquoted keys. A message holding a double quote breaks the text
	    	// and throws JSONException.
	    	return new JSONObject("{error: {code: \"" + code.toString()
					+ "\", message: \"" + message + "\"}}");
	    }
	 /**
	  * Reads the stream line by line and adds \n after each line, so non-empty text always ends
	  * with a newline. A read error stops reading and returns what was read so far. The stream is
	  * closed here in every case, and bytes are decoded with the platform default charset.
	  */
	 public static String convertStreamToString(InputStream is) 
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line = null;
			try 
			{
				while ((line = reader.readLine()) != null) 
				{
					sb.append(line + "\n");
				}
			
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			} 
			finally 
			{
				try 
				{
					is.close();
				} 
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			return sb.toString();
			}

	 /**
	  * Fills the form from m_strGoogleMail, which fetchGoogleEmail set just before, and swaps the
	  * web layout for the register layout. Must run on the UI thread.
	  */
	 private void dispatchAccount(String mail)
		{
		 	editEmail.setText(m_strGoogleMail);
		    
			String[] arrayTmp;
			
			arrayTmp = m_strGoogleMail.split("@");
			editNickName.setText(arrayTmp[0]);
			
			LayoutForWeb.setVisibility(View.GONE);
			LayoutForRegister.setVisibility(View.VISIBLE);
		}
	 
	
	 private void showYesNoDialog( String Title, String message )
		{
			// Yes sends the password-change request; No closes the activity.
			new AlertDialog.Builder(Login_google.this)
			.setTitle( R.string.cInformation )
			.setMessage( message )
			.setIcon( R.drawable.ic_information )
			.setPositiveButton( getString(android.R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface arg0, int arg1) {
							changeHermesDDSPassword();
						}
					})
			.setNegativeButton( getString(android.R.string.no), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick( DialogInterface arg0, int arg1) {
							Login_google.this.finish();
						}
					}).show();
		}
	 
	 private void changeHermesDDSPassword( )
		{
			// Sends the stored password, encoded by MD5Encode with an empty key, to Member_App_Up.
			// I00013 counts as success and closes the activity, a missing code shows a fixed
			// message, and any other code is shown through ErrorMapping.
			WebServicesApi wsChangePassword = new WebServicesApi( Login_google.this, "Member_App_Up" );
			SharedPreferencesCredentialStore credentialStore = SharedPreferencesCredentialStore.getInstance(prefs);
			String enPassword = MD5Encode.PasswordEncode( credentialStore.getPassword(), "" );
			String errorCode = wsChangePassword.webServiceRequest( enPassword ).getString("errorCode");
			if( errorCode == null )
			{
				txtErrorMessage.setVisibility(View.VISIBLE);
				txtErrorMessage.setTextColor( Color.RED );
				txtErrorMessage.setText( "Unkonwn error (errorCode=null)" );
				return;
			}
			else if( errorCode.equals("I00013") )
			{
				credentialStore.setRegisterSuccess( true );
				Login_google.this.finish();
			}
			else
			{
				txtErrorMessage.setVisibility(View.VISIBLE);
				txtErrorMessage.setTextColor( Color.RED );				
				txtErrorMessage.setText( ErrorMapping.getErrorCodeString( this, errorCode ) );
				
			}
		}
	/* Button Event Listener */
	private View.OnClickListener ButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The checks run in order and only the first failure is shown: the agreement box, both
			// password lengths within 6 to 25, equal passwords, then a nickname length of 3 to 25,
			// where max_password serves as the upper bound. A 5-character password fails the
			// length check before equality is tested.
			if( v == m_butOK )
			{
				// check for "I agree"
				if( m_chkIAgree.isChecked() == false )
				{
					new AlertDialog.Builder( Login_google.this )
							.setIcon( R.drawable.ic_information )
							.setTitle( R.string.cInformation )
							.setMessage( R.string.lblnotCheckagreement )
							.setPositiveButton( R.string.ok, null )
							.show();
				}
				// check password length
				else if( ( editPassword.getText().length() < min_password ) || ( editPassword.getText().length() > max_password ) ||
					     ( editPasswordConfirm.getText().length() < min_password ) || ( editPasswordConfirm.getText().length() > max_password ) )
				{
					txtErrorMessage.setVisibility(View.VISIBLE);
					txtErrorMessage.setTextColor( Color.RED );
					txtErrorMessage.setText( Login_google.this.getString( R.string.lblPasswordErrorLength ) );
				}
				else if( editPassword.getText().toString().equals( editPasswordConfirm.getText().toString() ) == false )
				{
					txtErrorMessage.setVisibility(View.VISIBLE);
					txtErrorMessage.setTextColor( Color.RED );					
					txtErrorMessage.setText( Login_google.this.getString( R.string.lblPasswordNotTheSame ) );									
				}
				else if( ( editNickName.getText().length() < min_nickName ) || ( editNickName.getText().length() > max_password ) )
				{
					txtErrorMessage.setVisibility(View.VISIBLE);
					txtErrorMessage.setTextColor( Color.RED );					
					txtErrorMessage.setText( Login_google.this.getString( R.string.lblnickNameErrorLength ) );
				}
				else
				{
					// The length checks used the raw text, but the values stored here are trimmed,
					// so padded input is saved shorter than it was checked.
					SharedPreferencesCredentialStore credentialStore = SharedPreferencesCredentialStore.getInstance(prefs);
					/* set preference */
					credentialStore.setAccount( editEmail.getText().toString().trim() );
					credentialStore.setPassword( editPassword.getText().toString().trim() );
					credentialStore.setNickName( editNickName.getText().toString().trim() );
					WebServicesApi wsMemberApp = new WebServicesApi( Login_google.this, "Member_App_Action" );
					String enPassword = MD5Encode.PasswordEncode( credentialStore.getPassword(), "" );
					String errorCodeMember =  wsMemberApp.webServiceRequest(enPassword).getString("errorCode");
					
					Log.d("register account", errorCodeMember );
					
					if( errorCodeMember.equals("W00016") )
					{                  
						// Stored again without trimming before the dialog asks about the password
						// change.
						credentialStore.setAccount( editEmail.getText().toString() );
						credentialStore.setNickName( editNickName.getText().toString() );
						showYesNoDialog( getString(R.string.app_name), ErrorMapping.getErrorCodeString( Login_google.this, errorCodeMember ) );
					}
					else if( errorCodeMember.lastIndexOf("I") == -1 )
					{
						// The account is cleared, so a failed registration leaves no account
						// saved.
						credentialStore.setAccount( "" );
						txtErrorMessage.setVisibility(View.VISIBLE);
						txtErrorMessage.setTextColor( Color.RED );
						txtErrorMessage.setText( ErrorMapping.getErrorCodeString( Login_google.this, errorCodeMember ) );
					}
					else
					{
						// Success is marked before the dialog, and OK then closes the activity.
						credentialStore.setRegisterSuccess( true );
						new AlertDialog.Builder( Login_google.this )
								.setIcon(R.drawable.ic_information)
								.setTitle(R.string.cInformation)
								.setMessage(R.string.lblhermesDDSidCreated)
								.setCancelable(false)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										Login_google.this.finish();
									}
								})
								.show();
	
					}
					
				}
			}
		}
	};
	

	public class MyOnTouch implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning false lets the touched view still handle the event; the handler only hides
			// the keyboard.
			return pageFlip( v, event );
		}
		
		public boolean pageFlip( View v, MotionEvent event ){
			
			switch( event.getAction() ) {
			case MotionEvent.ACTION_DOWN:
				if( event.getAction() == MotionEvent.ACTION_DOWN ){
					Log.d("onTouchEvent", "ACTION_DOWN");
					// Acts only when some view has focus and is attached to a window.
					// HIDE_NOT_ALWAYS does not hide a keyboard that was forced open.
					if( Login_google.this.getCurrentFocus() != null && Login_google.this.getCurrentFocus().getWindowToken() != null )
						keyboard.hideSoftInputFromWindow( Login_google.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
					

				}
				break;
			}
			return false;
		}
	}
}
