package com.facebook.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Facebook's sign-in and wall, which can't be had here: not the real service and
 * not its SDK. Signing in grants a session (a token and its expiry) for the app id asked; a post
 * needs a valid token of that app and is kept on an in-memory wall that a run can read back.
 */
public class Facebook {

	/** Sessions last as long as the long-lived tokens of the real service: 60 days. */
	public static final long SESSION_MILLIS = 60L * 24 * 60 * 60 * 1000;

	private static final Map<String, String> tokens = new HashMap<String, String>();
	private static final Map<String, List<String>> walls = new HashMap<String, List<String>>();
	private static int issued = 0;

	private final String appId;

	public Facebook(String appId) {
		this.appId = appId;
	}

	/** Signs in and returns the new session's token; its expiry is now plus SESSION_MILLIS. */
	public synchronized String signIn() {
		String token = "token-" + appId + "-" + (++issued);
		tokens.put(token, appId);
		return token;
	}

	/** Ends the session of this token: it can no longer post. */
	public synchronized void signOut(String token) {
		tokens.remove(token);
	}

	/** Posts the message on the wall, or refuses when the token is unknown, ended or expired. */
	public synchronized void post(String token, long expires, String message) throws Exception {
		if (token == null || !appId.equals(tokens.get(token)) || expires <= System.currentTimeMillis()) {
			throw new Exception("OAuthException: invalid or expired access token");
		}
		wall(appId).add(message);
	}

	/** The messages posted for this app id, oldest first. */
	public static synchronized List<String> wall(String appId) {
		if (!walls.containsKey(appId)) {
			walls.put(appId, new ArrayList<String>());
		}
		return walls.get(appId);
	}
}
