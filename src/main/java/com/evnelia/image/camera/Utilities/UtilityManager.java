/*
 * Collects static Android helpers for the app's UI and diagnostics: network and Wi-Fi checks,
 * local IP lookup, toasts and alert dialogs, and a builder for device debug text. Almost every
 * helper catches its own exceptions and passes them to LogException, which stores them through
 * DBHelper only after the "firsttime" preference reads "2". The notification dialog is driven by
 * shared preferences ("isnotification", "note", "icon_link", "link"), which other code must fill
 * before it is called. The remaining dialogs each open a store listing through an ACTION_VIEW
 * intent on the given Activity.
 */
package com.evnelia.image.camera.Utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evnelia.image.camera.BusinessObjects.ExceptionBO;
import com.evnelia.image.camera.Dao.DBHelper;

import is.calnovio.pro.R;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class UtilityManager {

	/**
	 * Returns true whenever ConnectivityManager reports any active network, without checking that
	 * it is connected. Any exception is logged and the method returns false.
	 */
	public static boolean isNetworkAvailable(Context cont) {
		boolean isnetAvail = false;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) cont
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager
					.getActiveNetworkInfo();
			if (activeNetworkInfo != null) { // an active network exists
				isnetAvail = true;
			} else {
				isnetAvail = false;
			}
		} catch (Exception ex) {
			UtilityManager.LogException(
					"UtilityManager - isNetworkAvailable\n"
							+ ex.getLocalizedMessage(), cont, ex,
					"UtilityManager");
		}
		return isnetAvail;
	}

	public static void MessageBox(Context cont, String msg) {
		Toast.makeText(cont, msg, Toast.LENGTH_LONG).show();
	}

	public static void MessageBoxShort(Context cont, String msg) {
		Toast.makeText(cont, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The OK listener does nothing; the dialog is dismissed by the platform when the button is
	 * pressed.
	 */
	public static void AlertDialog(Context cont, String msg) {
		AlertDialog alertDialog = new AlertDialog.Builder(cont).create();
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		});
		alertDialog.setMessage(msg);
		alertDialog.show();
	}

	/**
	 * Returns "" when no address is found or when an exception is caught. On Wi-Fi the address
	 * comes from WifiInfo; otherwise every network interface is scanned.
	 */
	public static String getLocalIpAddress(Context cont) {
		String ip = "";
		try {
			if (isWifiConnected(cont)) { // WIFI is connected
				WifiManager myWifiManager = (WifiManager) cont
						.getSystemService(Context.WIFI_SERVICE);
				WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();
				int myIp = myWifiInfo.getIpAddress();

				// the address holds the first octet in its lowest byte
				int intMyIp3 = (myIp >>> 24) & 0xFF;
				int intMyIp3mod = myIp & 0xFFFFFF;
				int intMyIp2 = intMyIp3mod >>> 16;
				int intMyIp2mod = intMyIp3mod & 0xFFFF;
				int intMyIp1 = intMyIp2mod >>> 8;
				int intMyIp0 = intMyIp2mod & 0xFF;
				ip = String.valueOf(intMyIp0) + "." + String.valueOf(intMyIp1)
						+ "." + String.valueOf(intMyIp2) + "."
						+ String.valueOf(intMyIp3);

			} else { // not on Wi-Fi: take the last non-loopback address
				for (Enumeration<NetworkInterface> en = NetworkInterface
						.getNetworkInterfaces(); en.hasMoreElements();) {
					NetworkInterface intf = en.nextElement();
					for (Enumeration<InetAddress> enumIpAddr = intf
							.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						// Each match overwrites ip, so the result is the last non-loopback address
						// seen across all interfaces, which may be an IPv6 address.
						if (!inetAddress.isLoopbackAddress()) {
							ip = inetAddress.getHostAddress();
						}
					}
				}
			}
		} catch (Exception ex) {
			UtilityManager.LogException(
					"UtilityManager - getLocalIpAddress\n"
							+ ex.getLocalizedMessage(), cont, ex,
					"UtilityManager");
		}
		return ip;
	}

	/**
	 * Checks only the Wi-Fi network type; a missing service or missing network info leaves the
	 * result false.
	 */
	public static boolean isWifiConnected(Context context) {
		boolean isWifiConnected = false;
		try {
			ConnectivityManager manager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = null;
			if (manager != null)
				info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (info != null)
				isWifiConnected = info.isConnected();

		} catch (Exception ex) {
			UtilityManager.LogException("UtilityManager - isWifiConnected\n"
					+ ex.getLocalizedMessage(), context, ex, "UtilityManager");
		}
		return isWifiConnected;
	}

	public static String getSystemInfo(Context con) {
		// This text is returned unchanged if the locale lookup throws. A later failure returns
		// whatever has been appended so far.
		String sysinfo = "Error getSystemInfo";
		try {
			String country = con.getResources().getConfiguration().locale
					.getDisplayCountry();

			sysinfo = "Debug-infos:";
			sysinfo += "\n OS Version: " + System.getProperty("os.version")
					+ "(" + android.os.Build.VERSION.INCREMENTAL + ")";
			// Build.VERSION.SDK is the string form of the API level.
			sysinfo += "\n OS API Level: " + android.os.Build.VERSION.SDK;
			sysinfo += "\n Device: " + android.os.Build.DEVICE;
			sysinfo += "\n Country: " + country;
			sysinfo += "\n Model (and Product): " + android.os.Build.MODEL
					+ " (" + android.os.Build.PRODUCT + ")";
		} catch (Exception ex) {
			UtilityManager.LogException(
					"getSystemInfo" + ex.getLocalizedMessage(), con, ex,
					"Utility");
		}
		return sysinfo;
	}

	/**
	 * Stores an exception as an ExceptionBO row with app version, debug info, class name, device
	 * ID and country. msg is extended with stack frames and truncated before it is stored. Every
	 * failure inside, including the database insert, is swallowed, so callers never see an error
	 * from logging.
	 */
	public static void LogException(String msg, Context con, Exception ex,
			String classnme) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(con);
		String _firsttime = prefs.getString("firsttime", "1");
		// With the default "1", nothing is stored until other code sets "firsttime" to "2".
		if (_firsttime.equals("2")) {
			DBHelper db = new DBHelper(con);
			try {
				String country = con.getResources().getConfiguration().locale
						.getDisplayCountry();
				ExceptionBO exp = new ExceptionBO();
				exp.setAppVersion(con.getPackageManager().getPackageInfo(
						con.getPackageName(), 0).versionName);
				exp.setDebugInfo(UtilityManager.getSystemInfo(con));
				exp.setJavaClass(classnme);
				// Only the first half of the stack frames is appended; 10 frames add 5 lines, and
				// 1 frame adds none.
				for (int i = 0; i < ex.getStackTrace().length / 2; ++i) {
					msg += "\n" + ex.getStackTrace()[i].toString();
				}
				// Caps the stored message at 3900 characters, stack lines included.
				msg = (msg.length() > 3900) ? msg.substring(0, 3900) : msg;
				exp.setMessage(msg);
				exp.setUUID(Settings.System.getString(con.getContentResolver(),
						Settings.Secure.ANDROID_ID));
				exp.setCountry(country);
				db.insertExeption(exp);
			} catch (Exception ex2) {
				// logging failures are ignored
			}
		}
	}

	/**
	 * Shows the dialog only when the "isnotification" preference is true.
	 */
	public static void showNotification(final Context con, final Activity activity) {
		if (PreferenceManager.getDefaultSharedPreferences(con).getBoolean("isnotification", false)) {
			String txt_button = "OK";
			// The flag is cleared before the dialog is built, so one set flag yields one display,
			// even if building the dialog later throws.
			PreferenceManager.getDefaultSharedPreferences(con).edit().putBoolean("isnotification", false).commit();
			LayoutInflater layoutInflater = LayoutInflater.from(activity);
			View view = layoutInflater.inflate(R.layout.notificationlayout, null);
			TextView txt_notify = (TextView) view.findViewById(R.id.txt_notify);
			txt_notify.setText(PreferenceManager.getDefaultSharedPreferences(con).getString("note", "Good news"));
			ImageView img_notify = (ImageView) view.findViewById(R.id.img_notify);
			// "..." marks a missing icon or link. A preference that is absent reads as "aa", which
			// counts as present.
			if (!PreferenceManager.getDefaultSharedPreferences(con).getString("icon_link", "aa").equals("...")) {
				// The image always comes from this fixed file under external storage; the value of
				// icon_link only decides whether it is loaded.
				img_notify.setImageURI(Uri.parse(Environment.getExternalStorageDirectory().toString() + "/saved_images/Image888.png"));
			}
			if (!PreferenceManager.getDefaultSharedPreferences(con).getString("link", "aa").equals("...")) {
				// The button label changes only when a link is present.
				txt_button = "Get it!";
			}
			AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(activity);
			myAlertDialog.setIcon(R.drawable.app_icon);
			myAlertDialog.setTitle("Best Quotes & Sayings");
			myAlertDialog.setView(view);
			myAlertDialog.setPositiveButton(txt_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The link is read again at click time, so a change made while the dialog is
					// open takes effect.
					if (!PreferenceManager.getDefaultSharedPreferences(con).getString("link", "aa").equals("...")) {
						Intent intent_link = new Intent(Intent.ACTION_VIEW);
						intent_link.setData(Uri.parse(PreferenceManager.getDefaultSharedPreferences(con).getString("link", "aa")));
						activity.startActivity(intent_link);
					}
				}
			});
			myAlertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			});
			myAlertDialog.create();
			myAlertDialog.show();
		}
	}

	/**
	 * play chooses the message: false for a locked feature, true for a reached listening limit.
	 * Both messages lead to the same store intent.
	 */
	public static void showProDialog(final Context con, final Activity activity,boolean play) {
		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(activity);
		myAlertDialog.setIcon(R.drawable.app_icon);
		myAlertDialog.setTitle("Buy Pro App");
		if(!play){
		myAlertDialog.setMessage("This feature is only available in pro application (Best Quotes & Sayings Pro). Please buy pro app to use all features of Best Quotes and Sayings");
		}else{
			myAlertDialog.setMessage("Limt to listen free quotes is reached, Please buy pro version (Best Quotes & Sayings pro) to use all features of Best Quotes and Sayings");
		}
		myAlertDialog.setPositiveButton("Buy Pro!", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
					Intent intent_buy = new Intent(Intent.ACTION_VIEW);
					intent_buy.setData(Uri.parse("market://details?id=best.quotes.sayings.pro"));
					activity.startActivity(intent_buy);
			}
		});
		myAlertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});
		myAlertDialog.create();
		myAlertDialog.show();
	}

	/**
	 * Offers the store listing of another app; Cancel only closes the dialog.
	 */
	public static void showEzeeSMSDialog(final Context con, final Activity activity) {
		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(activity);
		myAlertDialog.setIcon(R.drawable.app_icon);
		myAlertDialog.setTitle("Install Ezee SMS Collection");
		myAlertDialog.setMessage("Install Ezee SMS Collection, the largest offline sms collection.");
		myAlertDialog.setPositiveButton("Install", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
					Intent intent_install = new Intent(Intent.ACTION_VIEW);
					intent_install.setData(Uri.parse("market://details?id=com.sms.punch.collection"));
					activity.startActivity(intent_install);
			}
		});
		myAlertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});
		myAlertDialog.create();
		myAlertDialog.show();
	}
}
