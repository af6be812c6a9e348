/*
 * Helpers for network state and for the encrypted strings the app sends and stores. The URL
 * builders encrypt their query text with getEncString, which keys MCrypt from a numeric index, and
 * append that index as "no" along with the device locale. getPrivateEncString and
 * getPrivateDecString form a pair tied to a private key kept in shared preferences: the name
 * stored under "user_enc_key" points to a second entry "user_enc_key_<name>", whose value
 * getDecPassword decrypts with index 9. That same decrypted value serves both as the private key
 * text and, parsed as a long, as the number that chooses the IV.
 */
package com.torrotix.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.torrotix.Common;
import com.torrotix.R;
import com.torrotix.widget.myLog;

import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

public class SecureNetworkUtil  {

	private static final String TAG = "SecureNetworkUtil";
	
	public SecureNetworkUtil() {
		
	}	
    
    @SuppressLint("InlinedApi")
    static public boolean isAirplaneMode(Context context) {
        try {
        	int status = 0;
        	if ( Build.VERSION.SDK_INT >= 17 ) {
        		status = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON);
        	} else {
        		status = Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON);
        	}
            return (status != 0);
        } catch (Settings.SettingNotFoundException e) {
            return false;
        }
    }

    static public boolean isWifiMode(Context context) {
    	ConnectivityManager manager=(ConnectivityManager) 
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        return manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
    }

    static public boolean isMobileMode(Context context) {
    	ConnectivityManager manager=(ConnectivityManager) 
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	
    	return manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected();
    }

    static public boolean isRoaming(Context context) {
    	TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

    	if ( telephonyManager.isNetworkRoaming() ) {
    		return true;
    	}
    	return false;
    }
    
    static public boolean isDualUsim() {
    	return false;
    }
    
    static public String getWifiMACAddress(Context context) {
    	WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

    	WifiInfo wInfo =  manager.getConnectionInfo();
    	return wInfo.getMacAddress();
    }
    
    static public String getMobileNetworkMACAddress() {
		return null;
    }
        
    /**
     * Builds secureUrl?enc=<encrypted plainParam>&no=<key>&country=<locale>, then appends
     * parameter after '&' as given; key 3 under an en_US locale gives ...&no=3&country=en_US. The
     * "no" value is the index that getDecString needs to reverse the encryption.
     */
    static public String getURLwithParams(Context context, String secureUrl, int key, String plainParam, String parameter ) throws Exception {    	
    	String country = Locale.getDefault().toString();
    	
    	String requestUrl = null; 
		String encTxt = getEncString(key, plainParam);
		
		requestUrl = secureUrl;
		requestUrl += "?enc=" + encTxt;
		requestUrl += "&no=" + String.valueOf(key);
		requestUrl += "&country=" + country;
		if ( !TextUtils.isEmpty(parameter) ) {
			requestUrl += "&" + parameter;
		}
		myLog.d(TAG, "getURLwithParams=" + requestUrl );
    	return requestUrl;
    }

	/**
	 * Same URL shape, but the encrypted text is built by Common.getEncryptStringFromLinkParams
	 * from the map and the sorted key array.
	 */
	static public String getURLwithParams(Context context, String secureUrl, int key, HashMap<String, String> param, String[] sorted, String parameter ) throws Exception {
		String country = Locale.getDefault().toString();

		String requestUrl = null;
		String paramTxt = Common.getEncryptStringFromLinkParams(param, sorted);
		String encTxt = getEncString(key, paramTxt);

		requestUrl = secureUrl;
		requestUrl += "?enc=" + encTxt;
		requestUrl += "&no=" + String.valueOf(key);
		requestUrl += "&country=" + country;
		if ( !TextUtils.isEmpty(parameter) ) {
			requestUrl += "&" + parameter;
		}
		myLog.d(TAG, "getURLwithParams=" + requestUrl );
		return requestUrl;
	}
    
    static public String getURLwithParams(Context context, String secureUrl, int key, String plainParam ) throws Exception {
    	return getURLwithParams(context, secureUrl, key, plainParam, null );
    }
    
    /**
     * The 16-character MCrypt key is the decimal index followed by the fixed suffix, cut at 16
     * characters: index 9 keeps 15 suffix characters and index 123 keeps 13. An int has at most 11
     * characters and the suffix has 16, so the cut never runs short.
     */
    static public String getEncString(int keyIndex, String queryString) throws Exception {
    	String keyStr = "!@#$%^1234567890";    	
    	String newkey = String.valueOf(keyIndex) + keyStr;    	
    	String keynum = newkey.substring(0, 16);
    	
		MCrypt mcrypt = new MCrypt(keynum);
		byte[] encoded = mcrypt.encrypt(queryString);
		return MCrypt.bytesToHex( encoded );
    }
    
    /**
     * Uses the same key derivation as getEncString; on a decryption error the trace is printed and
     * null is returned.
     */
    static public String getDecString(int keyIndex, String queryString) {
    	String keyStr = "!@#$%^1234567890";    	
    	String newkey = String.valueOf(keyIndex) + keyStr;    	
    	String keynum = newkey.substring(0, 16);
    	
		MCrypt mcrypt = new MCrypt(keynum);
		byte[] decoded = null;
		String decodedString = null;
		try {
			decoded = mcrypt.decrypt(queryString);
			decodedString = new String(decoded);
		} catch (Exception e) {			
			e.printStackTrace();
		}
		
		return decodedString;
    }
    
    // print necessary characters only 
    static public String getAsciiFilter(String line) {
    	StringBuilder sb = new StringBuilder(line.length());
    	for ( int i = 0 ; i < line.length(); i++) {
    		char c = line.charAt(i);
    		if ( c < 0x20 || c > 0x7e ) continue;
    		sb.append(c);
    	}
    	
    	return sb.toString();
    }
    
    /* ******************************************
     * The private key is used to Private AES Encryption
     ****************************************** */
    static public String getIV(Context context) {    	
	    // The IV text comes from MCrypt.getNewKey applied to the private key number, which is 9
	    // when no private key is stored.
	    String privKey = MCrypt.getNewKey(getPrivateKeyNumber(context));
	    String strIV = null;
	    
	    // Longer results are cut to 16 characters; shorter ones are left-padded with spaces by
	    // %16s, so "abc" becomes 13 spaces followed by "abc".
	    if ( privKey.length() > 16 ) {
	    	strIV = privKey.substring(0, 16); 
	    } else {
	    	strIV = String.format("%16s", privKey);
	    }
	    
	    strIV.replaceAll(" ", "0");
		return strIV;
    }
    
    /**
     * getPrivateDecString passes 9, the number getIV(context) uses when no private key is stored,
     * to read unmarked text while a key is set.
     */
    static public String getIV(Context context, int key) {
	    String privKey = MCrypt.getNewKey(key);
	    String strIV = null;
	    
	    if ( privKey.length() > 16 ) {
	    	strIV = privKey.substring(0, 16); 
	    } else {
	    	strIV = String.format("%16s", privKey);
	    }
	    
	    strIV.replaceAll(" ", "0");
		return strIV;
    }
	
	static public String getPrivateEncString(Context context, String text) throws Exception {		
		String strIV = getIV(context);
		
	    if ( !TextUtils.isEmpty(text) ) {		    
		    // Text over 2000 bytes only raises a warning toast; it is still encrypted.
		    if ( text.getBytes().length > 2000 ) {
		    	Toast.makeText(context, context.getResources().getString(R.string.enc_text_overflow_size), Toast.LENGTH_LONG).show();
		    }
		    myLog.d(TAG, "--- getPrivateEncString String size : " + text.getBytes().length + " byte");
	    }
	    
		MCrypt mcrypt = new MCrypt( strIV );		
		
		StringBuilder sb = new StringBuilder();
		String privateKey = getPrivateKey(context);
		
		if ( !TextUtils.isEmpty(privateKey) ) {
			// With a private key, the plaintext becomes text + PRIVATE_KEY_PART + key, so
			// decryption can confirm which key wrote it.
			sb.append( text + MCrypt.PRIVATE_KEY_PART );
			sb.append(privateKey);
			
			text = sb.toString();
		}
		
		byte[] encoded = mcrypt.encrypt( text.getBytes() );
		String encrypted = MCrypt.bytesToHex( encoded );
		
		// a "v" at a random position marks a message bound to a private key
		if ( !TextUtils.isEmpty(privateKey) ) {
			Random rnd = new Random();
			// pos ranges from 0 to length - 1, so the marker never ends the string;
			// getPrivateDecString removes every 'v' before decrypting.
			int pos = rnd.nextInt( encrypted.length() );
			StringBuilder sb2 = new StringBuilder();

			sb2.append( encrypted.substring(0, pos) );
			sb2.append("v");
			sb2.append( encrypted.substring(pos) );
			encrypted = sb2.toString();
		}
		
        myLog.d(TAG, "--- getPrivateEncString : " + encrypted);
		return encrypted;		
	}
	
	static public String getPrivateDecString(Context context, String queryString) {		
		String strIV = getIV(context);

		MCrypt mcrypt = new MCrypt(strIV);
		byte[] decoded = null;
		String decodedString = "";

		// Empty input returns the empty string without any attempt to decrypt.
		if ( TextUtils.isEmpty(queryString) ) {
			return decodedString;
		}

		boolean isUseOldProvider = false;
		
		try {
			String privateKey = getPrivateKey(context);
			
			// The 'v' marker chooses the path. With a key stored, a marked string is stripped and
			// checked against the key, and an unmarked one is decrypted with the index-9 IV
			// without a check. With no key stored, a marked string yields empty.
			int pos = queryString.indexOf("v");
			
			if ( !TextUtils.isEmpty(privateKey) ) {
				// existed private key message
				if ( pos > -1 ) {
					queryString = queryString.replaceAll("v", "");
				} else {
					isUseOldProvider = true;
					mcrypt = new MCrypt( getIV(context, 9) );
				}
			} else {
				if ( pos > -1 ) {// new version private message
					return decodedString;
				}
			}				
			
			decoded = mcrypt.decrypt(queryString);
			decodedString = new String(decoded);
			
			if ( TextUtils.isEmpty(decodedString) ) {
				return "";
			}
			
			if ( !TextUtils.isEmpty(privateKey) && !isUseOldProvider ) {
				// Everything from the first PRIVATE_KEY_PART onward is split off, and what remains
				// after removing that marker must equal the stored key; otherwise, or when no
				// marker is found, the result is empty.
				int key_pos = decodedString.indexOf( MCrypt.PRIVATE_KEY_PART );			
				if ( key_pos > -1 ) {
					String orig_key = decodedString.substring(key_pos);
					decodedString = decodedString.substring(0, key_pos);

					orig_key = orig_key.replaceAll(MCrypt.PRIVATE_KEY_PART, "");
					if ( !privateKey.equals(orig_key) ) { // ecrypt privateKey is not equal to real privateKey
						decodedString = "";
					}
				} else {
					decodedString = "";
				}
			}
			
		} catch (Exception e) {			
			// An exception raised before decodedString is reassigned leaves it empty.
			e.printStackTrace();
		}
		
		return decodedString;
	}
	
	static public long getPrivateKeyNumber(Context context) {
		// Defaults to 9 when no key name is stored, or when its password entry is missing or
		// decrypts to empty; a stored value must be numeric for parseLong.
		String key = Common.getSharedPreferencesString( "user_enc_key", context );
		String dec_key = "";
		long key_num = 9;
		if ( !TextUtils.isEmpty(key) ) {
			dec_key = getDecPassword(key, context);
			if ( !TextUtils.isEmpty(dec_key) ) {
				key_num = Long.parseLong(dec_key);
			}
		}
		
		return key_num;
	}
	
	static public String getPrivateKey(Context context) {
		String key = Common.getSharedPreferencesString( "user_enc_key", context );
		
		if ( !TextUtils.isEmpty(key) ) {
			String pass = getDecPassword(key, context);
			if ( !TextUtils.isEmpty(pass) ) {
				return pass;
			}
		}
		return "";
	}
	
	static private String getDecPassword(String key, Context context) {
		// The stored name selects the entry user_enc_key_<name>, whose value is decrypted with
		// index 9 and trimmed; any missing or empty step gives "".
		String password = Common.getSharedPreferencesString( "user_enc_key_" + key, context );
		String result = "";
		
		if ( !TextUtils.isEmpty(password) ) {
			password = getDecString(9, password);
			
			if ( !TextUtils.isEmpty(password) ) {
				password = password.trim();
				
				result = password;
			}
		}
		
		return result;
	}
}
