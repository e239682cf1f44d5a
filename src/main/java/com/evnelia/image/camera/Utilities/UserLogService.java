/*
 * Runs on BackgroundService's worker thread and does two independent steps. The first is
 * registration, retried on every run until the service accepts it. The second is uploading
 * whatever exception rows DBHelper hands out.
 */
package com.evnelia.image.camera.Utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.evnelia.image.camera.BusinessLogic.BusinessLogic;
import com.evnelia.image.camera.BusinessObjects.ExceptionBO;
import com.evnelia.image.camera.Dao.DBHelper;

/**
 * Registers the user with the web service once ("firsttime" becomes "2", from which on exceptions
 * are logged), then uploads the logged exceptions.
 */
public class UserLogService extends BackgroundService {

	@Override
	void work() {
		Context con = getApplicationContext();
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
			BusinessLogic logic = new BusinessLogic();
			// Until registration succeeds, LogException records nothing (as DBHelperTest shows),
			// so an exception thrown before then is never stored for upload.
			if (!prefs.getString("firsttime", "1").equals("2")) {
				if (logic.userInfo(Settings.Secure.getString(con.getContentResolver(), Settings.Secure.ANDROID_ID),
						con.getResources().getConfiguration().locale.getDisplayCountry(),
						osVersion(),
						String.valueOf(Build.VERSION.SDK_INT), Build.DEVICE, installDate(con), "Android")) {
					prefs.edit().putString("firsttime", "2").commit();
				}
			}

			DBHelper db = new DBHelper(con);
			ExceptionBO[] exceptions = db.getExceptions();
			if (exceptions != null && exceptions.length > 0) {
				// Sent rows are marked 1 and deleted; unsent ones go back to 3 for the next run.
				if (logic.syncException(exceptions)) {
					// Only rows handed out by getExceptions in this run (status 2) are changed, so
					// a row logged during the upload stays at 3 and goes out next time.
					db.updateExceptionStatus(1, true);
				} else {
					db.updateExceptionStatus(3, false);
				}
			}
		} catch (Exception e) {
			UtilityManager.LogException("UserLogService - work\n" + e.getLocalizedMessage(), con, e, "UserLogService");
		}
	}
}
