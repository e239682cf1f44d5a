/*
 * Keeps one Facebook session in memory and mirrors it in the default shared preferences, so a
 * handler created later can pick it up with restoreCredentials. Posting reloads the saved session,
 * signs in again when it is missing or expired, and then posts. Login and logout also relabel the
 * settings Preference passed in. Failures are caught and logged through
 * UtilityManager.LogException; a failed post is also reported in a toast.
 */
package com.evnelia.image.camera.Utilities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.evnelia.image.camera.Manager.Constants;
import com.facebook.standin.Facebook;

/**
 * Shares the app on the user's Facebook wall and keeps the Facebook session (token and expiry) in
 * the app's preferences.
 */
public class FacebookHandler {

	private static final String TOKEN = "fb_access_token";
	private static final String EXPIRES = "fb_access_expires";

	private Context con;
	private Activity activity;
	private Facebook facebook;
	private String accessToken = null;
	private long accessExpires = 0;

	public FacebookHandler(Context con, Activity activity) {
		this.con = con;
		this.activity = activity;
		facebook = new Facebook(Constants.fbappid);
	}

	public void restoreCredentials() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
		accessToken = prefs.getString(TOKEN, null);
		accessExpires = prefs.getLong(EXPIRES, 0);
	}

	public boolean isSessionValid() {
		// Expiry is a wall-clock time in milliseconds. The default 0 from an empty store, or any
		// time already passed, makes the session invalid.
		return accessToken != null && accessExpires > System.currentTimeMillis();
	}

	public void authorize(Preference logout) {
		try {
			signIn();
			// Reached only when signIn did not throw, so the label switches to logout only after a
			// session was saved.
			logout.setSummary(Constants.Messages.FBLOGOUTMSG);
			logout.setTitle("Logout (Facebook)");
		} catch (Exception e) {
			UtilityManager.LogException("FacebookHandler - authorize\n" + e.getLocalizedMessage(), con, e, "FacebookHandler");
		}
	}

	public void logout(Preference logout) {
		try {
			facebook.signOut(accessToken);
			accessToken = null;
			accessExpires = 0;
			// commit writes synchronously, so a handler built right after this sees no session. If
			// signOut throws, both the fields and the preferences keep the old session.
			PreferenceManager.getDefaultSharedPreferences(con).edit().remove(TOKEN).remove(EXPIRES).commit();
			logout.setSummary(Constants.Messages.FBLOGINMSG);
			logout.setTitle("Login (Facebook)");
		} catch (Exception e) {
			UtilityManager.LogException("FacebookHandler - logout\n" + e.getLocalizedMessage(), con, e, "FacebookHandler");
		}
	}

	public void PostMessage(String message) {
		if (!UtilityManager.isNetworkAvailable(con)) {
			Toast.makeText(activity, Constants.Messages.INTERNET, Toast.LENGTH_LONG).show();
			return;
		}
		try {
			// Reread from the preferences first, so a session saved by another handler instance is
			// used instead of signing in again.
			restoreCredentials();
			if (!isSessionValid()) {
				signIn();
			}
			facebook.post(accessToken, accessExpires, message);
			Toast.makeText(activity, "Posted on your Facebook wall", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(activity, "Failed to post on Facebook", Toast.LENGTH_SHORT).show();
			UtilityManager.LogException("FacebookHandler - PostMessage\n" + e.getLocalizedMessage(), con, e, "FacebookHandler");
		}
	}

	/** Signs in and saves the new session in the preferences. */
	private void signIn() {
		accessToken = facebook.signIn();
		accessExpires = System.currentTimeMillis() + Facebook.SESSION_MILLIS;
		PreferenceManager.getDefaultSharedPreferences(con).edit().putString(TOKEN, accessToken).putLong(EXPIRES, accessExpires).commit();
	}
}
