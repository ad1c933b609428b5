package com.mirafen.wsframework;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mirafen.entities.User;
import com.mirafen.utils.ErrorCodes;
import com.mirafen.utils.WebConnector;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the web-service classes: each instance keeps the outcome of its last call.
 */
public class BaseWS {
	protected static final Gson gson = new Gson();

	private static volatile User currentUser = null;
	private static volatile String identToken = null;

	private volatile ErrorCodes lastErrorCode = ErrorCodes.OK;
	private volatile String lastErrorMessage = "";

	/** The user of the current session, null when logged out. */
	public static User getCurrentUser() {
		return currentUser;
	}

	public static void setCurrentUser(User user) {
		currentUser = user;
	}

	/** The token that binds this program to a OneAll login. */
	public static String getIdentToken() {
		return identToken;
	}

	public static void setIdentToken(String token) {
		identToken = token;
	}

	public ErrorCodes getLastErrorCode() {
		return lastErrorCode;
	}

	public String getLastErrorMessage() {
		return lastErrorMessage;
	}

	/**
	 * Calls the server and records the outcome.
	 * @return the answer's data (JsonNull when it has none), or null when the call failed
	 */
	protected JsonElement call(String method, Object params) {
		JsonObject answer = WebConnector.get().call(method, params);
		try {
			lastErrorCode = ErrorCodes.valueOf(answer.get("code").getAsString());
		} catch (RuntimeException e) {
			lastErrorCode = ErrorCodes.UNKNOWN;
		}
		lastErrorMessage = answer.has("message") ? answer.get("message").getAsString() : "";
		if (lastErrorCode != ErrorCodes.OK)
			return null;
		return answer.has("data") ? answer.get("data") : JsonNull.INSTANCE;
	}

	/** Calls the server and converts the data; null when the call failed. */
	protected <T> T call(String method, Object params, Type type) {
		JsonElement data = call(method, params);
		if (data == null || data.isJsonNull())
			return null;
		try {
			return gson.fromJson(data, type);
		} catch (JsonParseException e) {
			lastErrorCode = ErrorCodes.UNKNOWN;
			lastErrorMessage = e.toString();
			return null;
		}
	}

	/** The parameters of a call from name, value pairs. */
	protected static Map<String, Object> params(Object... nameValues) {
		Map<String, Object> res = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < nameValues.length; i += 2)
			res.put((String) nameValues[i], nameValues[i + 1]);
		return res;
	}

	/**
	 * One page of results.
	 */
	public static class PaginatedList<T> {
		public List<T> list = new ArrayList<T>();
		/** How many results there are in all. */
		public int totNum;
		/** How many of them match only some of the terms. */
		public int totNumWithNonDefOperator;
		/** Tags of the found snippets. */
		public String[] relatedKeywords = new String[0];
		/** Each misspelled term mapped to comma-separated corrections. */
		public HashMap<String, String> misc = new HashMap<String, String>();
	}
}
