/*
 * Produces a stable device id, hashes strings to uppercase hex MD5, and reads account, email and
 * network state from an Android Context. getDeviceId caches its result in Settings.System under a
 * fixed key, so later calls return the stored value instead of recomputing it. The stored value
 * comes from md5 over a concatenation of hardware and system identifiers.
 */
package com.lormebex.sdk.device;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceUtils {
	public static String getDeviceId(Context context) {
		final String Key = "SDKdId";
		// A stored non-empty value skips everything below, so the id stays the same across calls
		// and restarts until that setting is cleared.
		String deviceId = Settings.System.getString(context.getContentResolver(), Key);
		if (deviceId == null || deviceId.length() == 0) {
			try {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				String imei = tm.getDeviceId();
				String imsi = tm.getSimSerialNumber();
				String localMac = null;
				String bt = null;
				BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
				bt = bta.getAddress();
				WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				localMac = wm.getConnectionInfo().getMacAddress();
				if (localMac != null)
					localMac = localMac.replace(":", "");
				String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				String text = imei + imsi + bt + localMac + androidId;
				if (!TextUtils.isEmpty(text)) {
					deviceId = md5(text);
				} else {
					deviceId = UUID.randomUUID().toString();
				}
				// If this write throws, control jumps to the catch and the fallback id is returned
				// without being stored, so it is computed again on the next call.
				Settings.System.putString(context.getContentResolver(), Key, deviceId);
			} catch (Exception e) {
				e.printStackTrace();
				// Without phone state or Bluetooth, the id rests on ANDROID_ID alone.
				deviceId = md5(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + "");
			}
		}
		return deviceId;
	}

	public static String md5(String string) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		byte[] bytes = string.getBytes();
		md.update(bytes, 0, bytes.length);
		byte[] by = md.digest();
		String str = "";
		for (int j = 0; j < by.length; j++) {
			// Masking gives 0..255, and padding values up to 15 gives two digits per byte: byte 10
			// becomes 0a and byte -1 becomes ff. A 16-byte digest therefore yields 32 characters,
			// which are uppercased on return.
			int value = by[j] & 0xFF;
			if (value <= 15) {
				str += "0";
			}
			str += Integer.toHexString(value);
		}
		return str.toUpperCase();
	}

	public static List<Account> getEmailAccounts(Context context) {
		List<Account> accounts = new ArrayList<Account>();
		HashSet<String> found = new HashSet<String>();
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		Account[] accountArray = AccountManager.get(context).getAccounts();
		for (Account account : accountArray) {
			// Only the first account with each email-shaped name is kept, so the same address
			// registered under two account types appears once.
			if (emailPattern.matcher(account.name).matches() && !found.contains(account.name)) {
				accounts.add(account);
				found.add(account.name);
			}
		}
		return accounts;
	}

	public static boolean isValidEmail(String email) {
		Pattern p =Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
		Matcher m = p.matcher(email);
		return m.matches();
	}
	
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null) {
			return ni.isConnected();
		}
		return false;
	}

}
