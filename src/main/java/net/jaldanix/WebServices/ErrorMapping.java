/*
 * Turns a web service result code into a localized message: the code's letter picks the error,
 * warning or info table, and the code's position in that table indexes the matching string-array
 * resource.
 */
package net.jaldanix.WebServices;

import android.content.Context;

import net.jaldanix.musedct2.R;

public class ErrorMapping {
	
	/**
	 * String array for finding the Error string corresponding to the Error code. The string array options are 
	 * E00001~E00008
	 */
	private static final String[] ErrorString = { "E00001","E00002","E00003","E00004","E00005","E00006","E00007","E00008" };
	
	/**
	 * String array for finding the Warning string corresponding to the Warning code. The string array options are
	 * W00001~W00021
	 */
	private static final String[] WarnigString = { "W00001","W00002","W00003","W00004","W00005","W00006","W00007",
												   "W00008","W00009","W00010","W00011","W00012","W00013","W00014",
												   "W00015","W00016","W00017","W00018","W00019","W00020","W00021" };
	
	/**
	 * String array for finding the Info string corresponding to the Informaion code. The string array options are
	 * I00001~I00015
	 */
	private static final String[] InfoString = { "I00001","I00002","I00003","I00004","I00005","I00006","I00007",
												 "I00008","I00009","I00010","I00011","I00012","I00013","I00014",
												 "I00015" };
	
	
	/**
	 * Maps an error, warning or info code to its localized message.
	 */
	public static String getErrorCodeString( Context mContext, String errorCode )
	{
		int index = 0;
		// The branches are tried in the order E, W, I, and lastIndexOf matches the letter anywhere
		// in the code. errorCode must not be null.
		if( errorCode.lastIndexOf( "E" ) != -1 )
		{
			String[] strMappingErrorString = mContext.getResources().getStringArray( R.array.WebServicesError );
			for( String s : ErrorString )
			{
				// Position is the link: "W00003" is found at index 2 and returns the third entry
				// of WebServicesWarning, so each code table and its resource array must stay in
				// the same order.
				if( s.equals( errorCode ) )
					return strMappingErrorString[index];
				index++;
			}
		}
		else if( errorCode.lastIndexOf( "W" ) != -1 )
		{
			String[] strMappingErrorString = mContext.getResources().getStringArray( R.array.WebServicesWarning );
			for( String s : WarnigString )
			{
				if( s.equals( errorCode ) )
					return strMappingErrorString[index];
				index++;
			}
		}
		else if( errorCode.lastIndexOf( "I" ) != -1 )
		{
			String[] strMappingErrorString = mContext.getResources().getStringArray( R.array.WebServicesInfo );
			for( String s : InfoString )
			{
				if( s.equals( errorCode ) )
					return strMappingErrorString[index];
				index++;
			}
		}
		
		// Reached for an unknown letter or for a code missing from its table, such as "E00009".
		return mContext.getResources().getString( R.string.Code_not_found );
	}
}
