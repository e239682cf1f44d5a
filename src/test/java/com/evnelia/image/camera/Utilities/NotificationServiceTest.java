/*
 * Runs NotificationService against WebServiceStandIn, which serves the rows given to
 * StandInRun.start. A new notification must be stored in preferences, its icon saved to shared
 * storage and the next check set one day ahead. A notification that opens MainMenu must be posted,
 * and the next MainMenu launch shows it once. Without a network nothing is stored.
 */
package com.evnelia.image.camera.Utilities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.evnelia.image.camera.MainMenu;
import com.evnelia.image.camera.Manager.Constants;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import is.calnovio.pro.R;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/**
	 * Stops the web service and clears the proxy properties so the next test starts its own server
	 * on a new port.
	 */
	@After
	public void stop() {
		StandInRun.stop();
	}

	@Test
	public void newNotificationIsStoredPostedAndShownOnNextLaunch() throws Exception {
		Path icon = Files.createTempFile("icon", ".png");
		Files.write(icon, new byte[] { 1, 2, 3 });
		// Two tab-separated rows. The stored preferences must match the second row, which has 5 in
		// its second field, a link and the temp icon's file URI.
		StandInRun.start("1007\t3\tOld one\t\t\n1007\t5\tNew ghosts!\thttp://apps.example/g\t" + icon.toUri() + "\n");
		long before = System.currentTimeMillis();
		NotificationService service = StandInRun.launchAndRun(NotificationService.class);

		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(5, prefs.getLong("notificationid", 0));
		assertEquals("http://apps.example/g", prefs.getString("link", null));
		assertEquals(icon.toUri().toString(), prefs.getString("icon_link", null));
		// The icon's three bytes must come back unchanged from the saved_images file.
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(
				new File(Environment.getExternalStorageDirectory(), "saved_images/Image888.png").toPath()));
		long next = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(prefs.getString("notifytime", "")).getTime();
		// The next check must be 24 hours after the run started, within one minute: before +
		// 86,400,000 ms, give or take 60,000.
		assertTrue(Math.abs(next - before - 24L * 3600 * 1000) < 60_000);
		Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(Constants.SIMPLE_NOTFICATION_ID);
		assertEquals(MainMenu.class.getName(),
				shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());

		// next launch: MainMenu's dialog shows it, once; the check is not due for a day
		Robolectric.buildActivity(MainMenu.class).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New ghosts!", ((TextView) dialog.findViewById(R.id.txt_notify)).getText().toString());
		assertFalse(prefs.getBoolean("isnotification", true));
		// launchAndRun already drained the first launch's services, so these come only from the
		// second launch, and none may be NotificationService.
		for (Intent i = shadowOf((Application) app).getNextStartedService(); i != null; i = shadowOf((Application) app).getNextStartedService()) {
			assertNotEquals(NotificationService.class.getName(), i.getComponent().getClassName());
		}
	}

	@Test
	public void noNetworkSendsAndStoresNothing() throws Exception {
		StandInRun.start("1007\t5\tNew ghosts!\t\t\n");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		NotificationService service = StandInRun.launchAndRun(NotificationService.class);

		assertTrue(shadowOf(service).isStoppedBySelf());
		assertFalse(prefs.contains("notificationid"));
		assertFalse(prefs.contains("notifytime"));
		// isnotification is read with false as its default, so the service must not have set it
		// true.
		assertFalse(prefs.getBoolean("isnotification", false));
	}
}
