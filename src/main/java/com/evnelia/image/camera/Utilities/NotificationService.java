/*
 * Runs through BackgroundService, so work() happens on a worker thread and only when the network
 * is up. It sends the device details and the last stored notification id, and accepts a reply only
 * if it is active and newer. An accepted reply has its text, link and icon saved in the
 * preferences and is posted as a system notification; the next check time is written last. Any
 * exception skips the remaining steps, including notifytime, and is logged.
 */
package com.evnelia.image.camera.Utilities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.evnelia.image.camera.BusinessLogic.BusinessLogic;
import com.evnelia.image.camera.BusinessObjects.NotificationParametersBO;
import com.evnelia.image.camera.BusinessObjects.NotificationsBO;
import com.evnelia.image.camera.MainMenu;
import com.evnelia.image.camera.Manager.Constants;

import is.calnovio.pro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Fetches the newest notification from the web service and keeps it in the preferences, where
 * UtilityManager.showNotification shows it on the next launch. It then stores the time of the next
 * check, a day later, as "notifytime".
 */
public class NotificationService extends BackgroundService {

	@Override
	void work() {
		Context con = getApplicationContext();
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
			SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// This is 0 when nothing was ever stored, so the first reply with any positive id is
			// accepted.
			long lastId = prefs.getLong("notificationid", 0);

			NotificationParametersBO params = new NotificationParametersBO();
			params.setMobile("Android");
			params.setUUID(Settings.Secure.getString(con.getContentResolver(), Settings.Secure.ANDROID_ID));
			params.setappId(Constants.APPID);
			params.setNotificationID(lastId);
			params.setCountry(con.getResources().getConfiguration().locale.getDisplayCountry());
			params.setOsVersion(osVersion());
			params.setApiLevel(String.valueOf(Build.VERSION.SDK_INT));
			params.setDevice(Build.DEVICE);
			params.setUserInstallationDate(installDate(con));

			NotificationsBO notification = new BusinessLogic().getNotifications(params);
			// The id check keeps a notification from being shown twice. With 3 stored and a reply
			// of 5, the reply is saved and 5 becomes the stored id, so a later reply of 5 is
			// ignored.
			if (notification != null && !notification.getInactive() && notification.getnotificationId() > lastId) {
				// An empty link or icon link is stored as "...", the same marker saveIcon returns
				// when the download fails.
				String link = notification.getlink().length() > 0 ? notification.getlink() : "...";
				String iconLink = notification.geticonlink().length() > 0 ? saveIcon(notification.geticonlink()) : "...";
				prefs.edit().putString("note", notification.getnotification()).putString("link", link)
						.putString("icon_link", iconLink).putBoolean("isnotification", true)
						.putLong("notificationid", notification.getnotificationId()).commit();
				postNotification(notification.getnotification());
			}

			Calendar next = Calendar.getInstance();
			// Calendar.add rolls over month and year ends, giving the same local time one day
			// later.
			next.add(Calendar.DATE, 1);
			prefs.edit().putString("notifytime", dateformat.format(next.getTime())).commit();
		} catch (Exception e) {
			UtilityManager.LogException("NotificationService - work\n" + e.getLocalizedMessage(), con, e,
					"NotificationService");
		}
	}

	/**
	 * Saves the icon behind the link where showNotification reads it; "..." (no icon) when it
	 * can't be fetched.
	 */
	private String saveIcon(String iconLink) {
		try {
			// The file always has the same name, so each new icon overwrites the previous one. The
			// value returned is the link itself, not the file path.
			File folder = new File(Environment.getExternalStorageDirectory().toString() + "/saved_images");
			folder.mkdirs();
			InputStream in = new URL(iconLink).openStream();
			OutputStream out = new FileOutputStream(new File(folder, "Image888.png"));
			byte[] buffer = new byte[4096];
			// read returns -1 at the end of the stream, which ends the copy.
			for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
			return iconLink;
		} catch (Exception e) {
			UtilityManager.LogException("NotificationService - saveIcon\n" + e.getLocalizedMessage(), getApplicationContext(), e,
					"NotificationService");
			return "...";
		}
	}

	private void postNotification(String text) {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainMenu.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder;
		// From API 26 a notification needs a channel. Creating one with an id that already exists
		// does not add a second channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel("notifications", Constants.AppName,
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, "notifications");
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(R.drawable.app_icon).setContentTitle(Constants.AppName).setContentText(text)
				.setContentIntent(open).setAutoCancel(true);
		// The fixed id means a newer notification replaces the one still showing instead of
		// stacking beside it.
		manager.notify(Constants.SIMPLE_NOTFICATION_ID, builder.build());
	}
}
