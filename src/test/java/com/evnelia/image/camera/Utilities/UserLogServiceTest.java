/*
 * Runs UserLogService against WebServiceStandIn. The first run registers the device once, and
 * later runs upload the exceptions stored by UtilityManager.LogException and empty DBHelper's
 * table. A failed upload keeps the rows for the next run, and with no network nothing is sent.
 */
package com.evnelia.image.camera.Utilities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.evnelia.image.camera.Dao.DBHelper;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import webservice.WebServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class UserLogServiceTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	@After
	public void stop() {
		StandInRun.stop();
	}

	@Test
	public void registersUserThenUploadsLoggedExceptions() throws Exception {
		StandInRun.start("");
		UserLogService service = StandInRun.launchAndRun(UserLogService.class);
		assertTrue(shadowOf(service).isStoppedBySelf());
		// After registering, firsttime holds "2", and the UUID sent is the ANDROID_ID that
		// Device.install sets.
		assertEquals("2", prefs.getString("firsttime", null));
		List<Map<String, String>> users = WebServiceStandIn.users();
		assertEquals(1, users.size());
		assertEquals("device-1", users.get(0).get("UUID"));
		assertEquals("Android", users.get(0).get("mobile"));

		UtilityManager.LogException("boom", app, new Exception("boom"), "MainMenu");
		StandInRun.launchAndRun(UserLogService.class);
		// The second run must not register again, so there is still one user.
		assertEquals(1, WebServiceStandIn.users().size());
		List<Map<String, String>> sent = WebServiceStandIn.exceptions();
		assertEquals(1, sent.size());
		assertEquals("MainMenu", sent.get(0).get("javaClass"));
		assertTrue(sent.get(0).get("message").startsWith("boom"));
		// getExceptions gives null once the uploaded rows are gone.
		assertNull(new DBHelper(app).getExceptions());
	}

	@Test
	public void failedSyncKeepsRowsForNextRun() throws Exception {
		StandInRun.start("");
		// Presetting firsttime to "2" skips registration, so only the exception upload is tested.
		prefs.edit().putString("firsttime", "2").commit();
		UtilityManager.LogException("boom", app, new Exception("boom"), "MainMenu");
		// Stopping the server before the run makes the upload fail while the network still counts
		// as up.
		WebServiceStandIn.stop();
		StandInRun.launchAndRun(UserLogService.class);
		StandInRun.stop();

		// A new server and store; the row kept from the failed run must now be sent.
		StandInRun.start("");
		StandInRun.launchAndRun(UserLogService.class);
		List<Map<String, String>> sent = WebServiceStandIn.exceptions();
		assertEquals("boom", sent.get(0).get("message").split("\n")[0]);
		assertNull(new DBHelper(app).getExceptions());
	}

	@Test
	public void noNetworkSendsNothing() throws Exception {
		StandInRun.start("");
		prefs.edit().putString("firsttime", "2").commit();
		UtilityManager.LogException("boom", app, new Exception("boom"), "MainMenu");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		UserLogService service = StandInRun.launchAndRun(UserLogService.class);
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertTrue(WebServiceStandIn.exceptions().isEmpty());
		assertEquals(1, new DBHelper(app).getExceptions().length);
	}
}
