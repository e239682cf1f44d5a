package com.evnelia.image.camera.Utilities;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.evnelia.image.camera.BusinessLogic.BusinessLogic;
import com.evnelia.image.camera.BusinessObjects.ExceptionBO;
import com.evnelia.image.camera.Dao.DBHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Registers the user with the web service once ("firsttime" becomes "2", from which on exceptions
 * are logged), then uploads the logged exceptions.
 */
public class UserLogService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (UtilityManager.isNetworkAvailable(this)) {
			new SendLog().execute();
		} else {
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	class SendLog extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			sendLog();
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			stopSelf();
		}
	}

	void sendLog() {
		Context con = getApplicationContext();
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
			BusinessLogic logic = new BusinessLogic();
			if (!prefs.getString("firsttime", "1").equals("2")) {
				String installDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(
						con.getPackageManager().getPackageInfo(con.getPackageName(), 0).firstInstallTime));
				if (logic.userInfouserInfo(Settings.Secure.getString(con.getContentResolver(), Settings.Secure.ANDROID_ID),
						con.getResources().getConfiguration().locale.getDisplayCountry(),
						System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")",
						String.valueOf(Build.VERSION.SDK_INT), Build.DEVICE, installDate, "Android")) {
					prefs.edit().putString("firsttime", "2").commit();
				}
			}

			DBHelper db = new DBHelper(con);
			ExceptionBO[] exceptions = db.getExceptions();
			if (exceptions != null && exceptions.length > 0) {
				// Sent rows are marked 1 and deleted; unsent ones go back to 3 for the next run.
				if (logic.syncException(exceptions)) {
					db.updateExceptionStatus(1, true);
				} else {
					db.updateExceptionStatus(3, false);
				}
			}
		} catch (Exception e) {
			UtilityManager.LogException("UserLogService - sendLog\n" + e.getLocalizedMessage(), con, e, "UserLogService");
		}
	}
}
