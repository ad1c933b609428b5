package com.mirafen.utils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mirafen.entities.User;
import com.mirafen.wsframework.BaseWS;
import com.mirafen.wsframework.UserWS;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * The connection to the snippet server: its path, the proxy and the session. Every call is an HTTP
 * POST of a JSON object to {server path}api/{method}; the answer is a JSON object with "code" (an
 * ErrorCodes name), "message" and "data" (see stubs/PROTOCOL.md).
 */
public class WebConnector {
	private static Logger log = Logger.getLogger(WebConnector.class);
	private static final WebConnector instance = new WebConnector();
	private static final Gson gson = new Gson();
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 30000;

	private static volatile String serverPath = null;
	private static volatile Proxy proxy = Proxy.NO_PROXY;

	/** The session the server gave at login, sent with every call. */
	private volatile String session = null;

	public static WebConnector get() {
		return instance;
	}

	/** The server's URL, ending with '/': the one set by the user, else the configured one. */
	public static String getServerPath() {
		return serverPath != null ? serverPath : AppConfig.get().getSiteBasePath();
	}

	public static void setServerPath(String path) {
		serverPath = path.endsWith("/") ? path : path + "/";
	}

	public static void setProxySettings(String host, int port) {
		proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
	}

	public boolean isLogged() {
		return session != null && BaseWS.getCurrentUser() != null;
	}

	public void setSession(String session) {
		this.session = session;
	}

	/**
	 * Keeps the current session when the server still knows it, else logs in again.
	 * @return the logged user, or null
	 */
	public User login(String user, String psw) {
		if (sessionIsAlive())
			return BaseWS.getCurrentUser();
		return new UserWS().loginUser(user, psw);
	}

	/**
	 * Keeps the current session when the server still knows it, else logs in again with the OneAll
	 * token.
	 * @return the logged user, or null
	 */
	public User loginWithOneAll(String identToken) {
		if (sessionIsAlive())
			return BaseWS.getCurrentUser();
		return new UserWS().loginUserWithOneAll(identToken);
	}

	private boolean sessionIsAlive() {
		return isLogged() && "OK".equals(codeOf(call("CurrentUser", new JsonObject())));
	}

	/** Forgets the session and the current user. */
	public void resetLoginStatus() {
		session = null;
		BaseWS.setCurrentUser(null);
	}

	/** @return true when a snippet server answers at the given URL */
	public boolean pingServer(String url) {
		return "OK".equals(codeOf(post(url.endsWith("/") ? url : url + "/", "Ping", new JsonObject(), null)));
	}

	/** Calls a method of the server; failures come back as an answer with their code. */
	public JsonObject call(String method, Object params) {
		return post(getServerPath(), method, params, session);
	}

	/** Reads a resource of the server, e.g. a picture, relative to {server path}api/. */
	public byte[] getBytes(String relativeUrl) throws IOException {
		HttpURLConnection c = open(getServerPath() + "api/" + relativeUrl, session);
		if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new IOException("The server answered " + c.getResponseCode() + " for " + relativeUrl);
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}

	private HttpURLConnection open(String url, String session) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(proxy);
		c.setConnectTimeout(CONNECT_TIMEOUT);
		c.setReadTimeout(READ_TIMEOUT);
		if (session != null)
			c.setRequestProperty("X-Session", session);
		return c;
	}

	private JsonObject post(String base, String method, Object params, String session) {
		try {
			HttpURLConnection c = open(base + "api/" + method, session);
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			try (OutputStream out = c.getOutputStream()) {
				out.write(gson.toJson(params).getBytes(StandardCharsets.UTF_8));
			}
			InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
			if (in == null)
				return error(ErrorCodes.UNKNOWN, "The server answered " + c.getResponseCode());
			try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
				JsonObject answer = gson.fromJson(reader, JsonObject.class);
				return answer == null ? error(ErrorCodes.UNKNOWN, "Empty answer to " + method) : answer;
			}
		} catch (SocketTimeoutException e) {
			log.warn("Timeout calling " + method + " on " + base);
			return error(ErrorCodes.TIMEOUT, e.toString());
		} catch (IOException e) {
			log.warn("Cannot call " + method + " on " + base + ": " + e);
			return error(ErrorCodes.COMMUNICATION_ERROR, e.toString());
		} catch (JsonParseException e) {
			return error(ErrorCodes.UNKNOWN, "Not an answer of a snippet server: " + e);
		}
	}

	private static JsonObject error(ErrorCodes code, String message) {
		JsonObject res = new JsonObject();
		res.addProperty("code", code.name());
		res.addProperty("message", message);
		return res;
	}

	private static String codeOf(JsonObject answer) {
		return answer.has("code") ? answer.get("code").getAsString() : "";
	}
}
