/*
 * Loads the native UniMD5 library once at class load and exposes PasswordEncode from it; a failed
 * load is only logged, so the class still initializes.
 */
package net.jaldanix.musedct2;

import android.util.Log;

public class MD5Encode {
	
	static final String m_TAG = "MD5Encode";
	
	static {
        try {
        	Log.i( m_TAG, "LoadLibrary   libUniMD5  Start" );
            System.loadLibrary("UniMD5" );
            Log.i( m_TAG, "LoadLibrary   libUniMD5   Succefuly" );
        } catch (UnsatisfiedLinkError e) {
        	Log.i( m_TAG, "LoadLibrary   libUniMD5  Error" );
        }
    }
	
	public static native String PasswordEncode( String string, String key );
}
