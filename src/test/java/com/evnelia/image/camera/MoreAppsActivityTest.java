/*
 * Opens the more-apps screen the way a user does, from MainMenu's button, and checks each of its
 * five list rows: the icon drawable, a non-empty label and the store page a tap opens. It then
 * checks that the back key closes the screen and starts MainMenu again.
 */
package com.evnelia.image.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import is.calnovio.pro.R;

@RunWith(RobolectricTestRunner.class)
public class MoreAppsActivityTest {

	@Test
	public void listsFiveAppsOpensStorePageAndGoesBack() throws Exception {
		// Device.install runs before any activity is built, so the camera features, storage folder
		// and sounds are in place when MainMenu sets up.
		host.Device.install(RuntimeEnvironment.getApplication());
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		menu.findViewById(R.id.moreapps).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		MoreAppsActivity more = Robolectric.buildActivity(MoreAppsActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		ListView list = more.getListView();
		String[] icons = { "ico_ezeequotes", "ico_ezeesms", "ico_snowfall", "ico_valentine", "ico_valenwallpaper" };
		String[] links = { "best.quotes.sayings.free", "com.sms.punch.collection", "newyear.live.wallpaper",
				"is.valentines.wallpapers.wishes", "is.valentinelivewallpaper.free" };
		assertEquals(5, list.getAdapter().getCount());
		for (int i = 0; i < 5; i++) {
			View row = list.getAdapter().getView(i, null, list);
			// ImageView has no public getter for the id given to setImageResource, so the test
			// reads the private mResource field where ImageView keeps it.
			int icon = (Integer) ReflectionHelpers.getField(row.findViewById(R.id.imgview_moresapps), "mResource");
			assertEquals(icons[i], more.getResources().getResourceEntryName(icon));
			assertFalse(((TextView) row.findViewById(R.id.txt_moreapps)).getText().toString().isEmpty());
			// Position and row id are both i. The tap must start an intent whose data is the store
			// page built from links[i].
			list.performItemClick(row, i, i);
			assertEquals("market://details?id=" + links[i], shadowOf(more).getNextStartedActivity().getDataString());
		}

		assertTrue(more.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(more.isFinishing());
		assertEquals(MainMenu.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
	}
}
