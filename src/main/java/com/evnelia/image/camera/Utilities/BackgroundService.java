/*
 * Gives subclasses one pattern for each start request: check the network, run work() on an
 * AsyncTask thread, and stop the service once that work returns. Subclasses also share the
 * device-info helpers.
 */
package com.evnelia.image.camera.Utilities;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A service that, when the network is available, does its work off the main thread and then
 * stops itself; without network it stops at once.
 */
public abstract class BackgroundService extends Service {

	/** The service's work, run on a worker thread. */
	abstract void work();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (UtilityManager.isNetworkAvailable(this)) {
			new Work().execute();
		} else {
			stopSelf();
		}
		// START_NOT_STICKY means that if the process is killed, the service is not recreated until
		// something starts it again.
		return START_NOT_STICKY;
	}

	class Work extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			work();
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// onPostExecute runs on the main thread after work() returns, so every run that
			// finishes also ends the service.
			stopSelf();
		}
	}

	/** The OS version as UtilityManager.getSystemInfo writes it. */
	static String osVersion() {
		return System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
	}

	/** When the app was installed, as yyyy-MM-dd HH:mm:ss. */
	static String installDate(Context con) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(
				con.getPackageManager().getPackageInfo(con.getPackageName(), 0).firstInstallTime));
	}
}
