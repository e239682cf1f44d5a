/*
 * Checks the scary screen, which shows a full-screen ghost with a scream and vibration either
 * after a timer or on a button press. Preferences written before each launch pick timed or button
 * mode and turn sound and vibration on. Timed waits use real sleeps followed by idling the main
 * looper to run what the timer posted. Back is refused while a scare is pending or showing, and
 * ghosts that fail to decode, failed zooms and leaving early must not stop the screen.
 */
package com.evnelia.image.camera.Modes;

import static com.evnelia.image.camera.Modes.AutomaticModeTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import host.Device;
import is.calnovio.pro.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScaryModeTest {
	private final List<MediaPlayer> players = new ArrayList<>();
	private Context app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Device.install(app);
		// Registered before any test launches the screen, so every MediaPlayer created lands in
		// players.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Sound and vibration are on for every test, which the scream check needs.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("scarysound", true).putBoolean("vibrate", true).commit();
	}

	private void assertGhostFillsScreenWithScream(ScaryMode scary, ImageView ghost) {
		assertEquals(View.VISIBLE, ghost.getVisibility());
		// The ghost fills the screen when its bitmap is as wide as the default display, and the
		// vibrator must have been run for 3000 ms.
		assertEquals(scary.getWindowManager().getDefaultDisplay().getWidth(),
				((BitmapDrawable) ghost.getDrawable()).getBitmap().getWidth());
		assertTrue(players.get(players.size() - 1).isPlaying());
		assertEquals(3000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	private void assertBackRefused(ScaryMode scary) {
		// While the ghost is pending or showing, back is refused with a toast and the activity
		// keeps running.
		scary.onBackPressed();
		assertEquals("Please Wait", ShadowToast.getTextOfLatestToast());
		assertFalse(scary.isFinishing());
	}

	@Test
	public void timerShowsGhostAfterTheSetSeconds() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("scarymode", true)
				.putString("inputtime", "time 3 sec selected").commit();
		ScaryMode scary = (ScaryMode) launch(R.id.scarymode, ScaryMode.class);
		ImageView ghost = scary.findViewById(R.id.scary_imageView);
		// In timed mode the save button starts disabled.
		assertFalse(scary.findViewById(R.id.scary_save).isEnabled());
		assertBackRefused(scary);
		// The timer follows real time: after 2500 ms no ghost is shown yet, and after another 1000
		// ms, 3500 in all, the 3 seconds have passed.
		Thread.sleep(2500);
		idle();
		assertNull(ghost.getDrawable());
		Thread.sleep(1000);
		idle();
		assertGhostFillsScreenWithScream(scary, ghost);
		// Once the ghost has appeared, back is accepted.
		scary.onBackPressed();
		assertTrue(scary.isFinishing());
	}

	@Test
	public void buttonShowsGhostForFiveSeconds() throws Exception {
		ScaryMode scary = (ScaryMode) launch(R.id.scarymode, ScaryMode.class);
		ImageView ghost = scary.findViewById(R.id.scary_imageView);
		scary.findViewById(R.id.scary_save).performClick();
		assertGhostFillsScreenWithScream(scary, ghost);
		assertBackRefused(scary);
		// 5200 ms gives the five-second display some margin before the test checks that the ghost
		// is hidden and the button is enabled again.
		Thread.sleep(5200);
		idle();
		assertEquals(View.INVISIBLE, ghost.getVisibility());
		assertTrue(scary.findViewById(R.id.scary_save).isEnabled());
	}

	@Test
	public void leavingBeforeTheGhostCancelsTheTimer() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("scarymode", true)
				.putString("inputtime", "time 3 sec selected").commit();
		// Built without a launch intent and destroyed at once; the test passes if idling after the
		// timer's time raises nothing.
		Robolectric.buildActivity(ScaryMode.class).setup().pause().stop().destroy();
		Thread.sleep(3500);
		idle();
	}

	@Test
	public void saveStillShowsTheGhostAfterAZoomFails() {
		ScaryMode scary = (ScaryMode) launch(R.id.scarymode, ScaryMode.class);
		camera(scary).release(); // the camera refuses the next zoom
		// The released camera makes zoom-in fail with a toast, and the save button must still run
		// the full ghost display.
		scary.findViewById(R.id.scary_zoomin).performClick();
		assertEquals("Cannot Zoom in Camera", ShadowToast.getTextOfLatestToast());
		scary.findViewById(R.id.scary_save).performClick();
		assertGhostFillsScreenWithScream(scary, scary.findViewById(R.id.scary_imageView));
	}

	@Test
	public void storedGhostThatNoLongerDecodesShowsTheDefault() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("scaryghost", true)
				.putInt("scaryghosts", R.layout.scary).commit();
		ScaryMode scary = (ScaryMode) launch(R.id.scarymode, ScaryMode.class);
		scary.findViewById(R.id.scary_save).performClick();
		assertGhostFillsScreenWithScream(scary, scary.findViewById(R.id.scary_imageView));
		// timed mode decodes the stored ghost while the screen starts
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("scarymode", true).commit();
		// The activity is only created and destroyed; the test passes if decoding the stored ghost
		// at startup raises nothing.
		Robolectric.buildActivity(ScaryMode.class).setup().destroy();
	}
}
