package com.mirafen.wsframework;

import com.google.gson.reflect.TypeToken;
import com.mirafen.entities.Group;
import com.mirafen.entities.User;
import com.mirafen.utils.ErrorCodes;
import com.mirafen.utils.WebConnector;

import java.util.ArrayList;
import java.util.List;

/**
 * Login, logout and the user's groups and channels.
 */
public class UserWS extends BaseWS {
	/** How long a OneAll login waits for the user to sign in, and how often it asks. */
	private static final long ONEALL_WAIT = 180000, ONEALL_POLL = 2000;

	private static volatile String username = null;
	private static volatile String password = null;

	/** What the server gives at login. */
	private static class LoginData {
		String session;
		User user;
	}

	/** The user name of the last login attempt. */
	public static String getUsername() {
		return username;
	}

	/** The password of the last login attempt. */
	public static String getPassword() {
		return password;
	}

	/**
	 * Starts a session.
	 * @return the logged user, or null when the login failed (the error says why)
	 */
	public User loginUser(String user, String psw) {
		username = user;
		password = psw;
		return startSession(call("Login", params("username", user, "password", psw), LoginData.class));
	}

	/**
	 * Starts a session for the user who signed in on the OneAll page with this token, asking the
	 * server until the user has signed in or the wait is over.
	 * @return the logged user, or null
	 */
	public User loginUserWithOneAll(String identToken) {
		long end = System.currentTimeMillis() + ONEALL_WAIT;
		while (true) {
			LoginData data = call("LoginOneAll", params("identToken", identToken), LoginData.class);
			if (data != null || getLastErrorCode() != ErrorCodes.NOT_LOGGED_IN || System.currentTimeMillis() > end)
				return startSession(data);
			try {
				Thread.sleep(ONEALL_POLL);
			} catch (InterruptedException e) {
				return startSession(null);
			}
		}
	}

	private User startSession(LoginData data) {
		if (data == null || data.user == null || !data.user.isValid()) {
			WebConnector.get().resetLoginStatus();
			return null;
		}
		WebConnector.get().setSession(data.session);
		setCurrentUser(data.user);
		return data.user;
	}

	/** Ends the session on the server and here. */
	public boolean logout() {
		call("Logout", params());
		WebConnector.get().resetLoginStatus();
		return getLastErrorCode() == ErrorCodes.OK;
	}

	/** @return the channels with those ids (an empty list when they can't be had) */
	public List<Group> getChannels(int[] ids) {
		List<Group> res = call("Channels", params("ids", ids), new TypeToken<List<Group>>() {}.getType());
		return res == null ? new ArrayList<Group>() : res;
	}

	/** @return the groups of the current user, or null */
	public List<Group> getUserGroups() {
		return call("UserGroups", params(), new TypeToken<List<Group>>() {}.getType());
	}

	/** @return the channels the current user is subscribed to, or null */
	public List<Group> getUserChannels() {
		return call("UserChannels", params(), new TypeToken<List<Group>>() {}.getType());
	}
}
