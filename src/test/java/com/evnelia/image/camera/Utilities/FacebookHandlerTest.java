/*
 * Checks the app's Facebook use against the Facebook class in com.facebook.standin. Sharing from
 * MainMenu posts a message on the wall of the app id in Constants, or shows a toast when there is
 * no network. The Settings logout preference toggles between login and logout and keeps that state
 * across new screens, and an expired session counts as logged out.
 */
package com.evnelia.image.camera.Utilities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.evnelia.image.camera.MainMenu;
import com.evnelia.image.camera.Manager.Constants;
import com.evnelia.image.camera.Settings;
import com.facebook.standin.Facebook;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import is.calnovio.pro.R;

@RunWith(RobolectricTestRunner.class)
public class FacebookHandlerTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Opens a new MainMenu, taps the share button and confirms the dialog. It then idles the main
	 * looper so that queued work, such as the result toast, runs before the checks.
	 */
	private void share() {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		menu.findViewById(R.id.fbshreapp).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Constants.Messages.FBSHAREAPP, shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void shareButtonPostsOnTheWall() {
		// The wall is a static list kept across tests, and wall returns that live list, so only
		// the growth from the count taken before is checked.
		List<String> wall = Facebook.wall(Constants.fbappid);
		int posted = wall.size();
		share();
		assertEquals(posted + 1, wall.size());
		assertEquals(Constants.Messages.fbmessagepost, wall.get(posted));
		assertEquals("Posted on your Facebook wall", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareWithoutNetworkSaysSo() {
		int posted = Facebook.wall(Constants.fbappid).size();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		share();
		assertEquals(posted, Facebook.wall(Constants.fbappid).size());
		assertEquals(Constants.Messages.INTERNET, ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Each call builds a fresh Settings, so with press false the title shows only what earlier
	 * clicks saved.
	 */
	private static Preference press(boolean press) {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		Preference logout = settings.findPreference("logout");
		if (press) {
			settings.onPreferenceClick(logout);
		}
		return logout;
	}

	@Test
	public void settingsLogsInThenOut() {
		// The first press logs in and turns the title to Logout. The second press logs out and
		// shows the logout toast.
		Preference pref = press(true);
		assertEquals("Logout (Facebook)", pref.getTitle().toString());
		assertEquals(Constants.Messages.FBLOGOUTMSG, pref.getSummary().toString());
		assertEquals("Logout (Facebook)", press(false).getTitle().toString());

		pref = press(true);
		assertEquals("Login (Facebook)", pref.getTitle().toString());
		assertEquals(Constants.Messages.FBLOGINMSG, pref.getSummary().toString());
		assertEquals(Constants.Messages.FBLOGUOTNottification, ShadowToast.getTextOfLatestToast());
		assertEquals("Login (Facebook)", press(false).getTitle().toString());
	}

	@Test
	public void expiredSessionCountsAsLoggedOut() {
		press(true);
		// An expiry stored one second in the past makes the saved session count as ended, so the
		// next press logs in again.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putLong("fb_access_expires", System.currentTimeMillis() - 1000).commit();
		assertEquals("Login (Facebook)", press(false).getTitle().toString());
		assertEquals("Logout (Facebook)", press(true).getTitle().toString());
	}
}
