/*
 * Launches MainMenu under Robolectric and checks what a launch leaves behind. That covers the
 * buttons wired up, the dialogs shown, the "ratecount" and "rate" preferences, the services
 * started, and the temporary pictures removed on exit.
 */
package com.evnelia.image.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.evnelia.image.camera.Utilities.NotificationService;
import com.evnelia.image.camera.Utilities.UserLogService;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import is.calnovio.pro.R;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void firstLaunchShowsMenuDialogsAndStartsServices() {
		// setup() drives the activity through create, start, resume and becoming visible, so
		// onCreate's dialogs and service starts have already run.
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		for (int id : new int[] { R.id.fbshreapp, R.id.automode, R.id.manualmode, R.id.gallery, R.id.scarymode,
				R.id.framemode, R.id.Appsgallery, R.id.settings, R.id.moreapps, R.id.exit }) {
			assertTrue(menu.findViewById(id).hasOnClickListeners());
		}
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Dialogs are checked in the order they were shown: the two first-run dialogs, then the
		// rate prompt.
		assertEquals("Whats New !!!", shadowOf((AlertDialog) shown.get(0)).getTitle().toString());
		assertEquals("Instructions", shadowOf((AlertDialog) shown.get(1)).getTitle().toString());
		assertNotNull(shown.get(2).findViewById(R.id.btn_rate_dialog));
		assertEquals(1, prefs().getInt("ratecount", 0));
		// getNextStartedService hands out started services in order and removes each one, so the
		// registration service must start before the notification service.
		assertEquals(UserLogService.class.getName(), shadowOf(menu).getNextStartedService().getComponent().getClassName());
		assertEquals(NotificationService.class.getName(), shadowOf(menu).getNextStartedService().getComponent().getClassName());

		// The next launch shows neither the first-run dialogs nor the rate prompt (count 1 to 2).
		ShadowDialog.reset();
		Robolectric.buildActivity(MainMenu.class).setup();
		// The preferences persist within the test, so this second activity sees the first-run
		// state as already done.
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		assertEquals(2, prefs().getInt("ratecount", 0));
	}

	@Test
	public void rateButtonStoresRateAndOpensStore() {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		Dialog rate = ShadowDialog.getLatestDialog();
		rate.findViewById(R.id.btn_rate_dialog).performClick();
		assertTrue(prefs().getBoolean("rate", false));
		Intent store = shadowOf(menu).getNextStartedActivity();
		// The store intent opens this app's package page, and the prompt is dismissed.
		assertEquals("market://details?id=is.calnovio.pro", store.getDataString());
		assertFalse(rate.isShowing());
	}

	@Test
	public void noThanksCountsBackToOneAndPromptReturnsAtFive() {
		// A count of 5 brings the prompt back, and declining resets the count to 1.
		prefs().edit().putInt("ratecount", 5).commit();
		Robolectric.buildActivity(MainMenu.class).setup();
		Dialog rate = ShadowDialog.getLatestDialog();
		assertTrue(rate.isShowing());
		rate.findViewById(R.id.btn_nothanks_dialog).performClick();
		assertEquals(1, prefs().getInt("ratecount", 0));
		assertFalse(rate.isShowing());
	}

	@Test
	public void exitDeletesTheTempPictures() throws Exception {
		// The exit button must delete these three files in TempGhost on external storage and then
		// finish the activity.
		File temp = new File(Environment.getExternalStorageDirectory(), "TempGhost");
		temp.mkdirs();
		String[] names = { "background.jpg", "overlay.png", "frame.png" };
		for (String name : names) {
			assertTrue(new File(temp, name).createNewFile());
		}
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		menu.findViewById(R.id.exit).performClick();
		for (String name : names) {
			assertFalse(new File(temp, name).exists());
		}
		assertTrue(menu.isFinishing());
	}
}
