package com.jalsafen.utils.http;

import android.content.Context;

import com.jalsafen.utils.AppLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Posts forms to the app's web services and reads their replies, over HttpURLConnection.
 * The login key travels in the "loginKey" header. A timeout or an unreachable server is
 * WSError(36), any reply other than 200 is WSError(35).
 */
public class HttpUtil {
	/**
	 * When set (e.g. "http://127.0.0.1:40123"), it replaces scheme, host and port of every URL that
	 * HttpUtil and HttpRequest connect to; null means the URL as the code names it.
	 */
	public static volatile String serverBase;

	static final int TIMEOUT_MS = 30000;

	/** The URL to connect to: the path and query of url on serverBase when that is set. */
	static String resolve(String url) {
		String base = serverBase;
		if (base == null || url == null) {
			return url;
		}
		int scheme = url.indexOf("://");
		if (scheme < 0) {
			return url;
		}
		int path = url.indexOf('/', scheme + 3);
		String rest = path < 0 ? "/" : url.substring(path);
		if (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		return base + rest;
	}

	static String encodeForm(Map<String, ?> params) {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, ?> e : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(enc(e.getKey())).append('=').append(enc(e.getValue() == null ? "" : String.valueOf(e.getValue())));
			}
		}
		return sb.toString();
	}

	static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	static HttpURLConnection open(String url, String loginKey, String agent) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(resolve(url)).openConnection();
		conn.setConnectTimeout(TIMEOUT_MS);
		conn.setReadTimeout(TIMEOUT_MS);
		if (loginKey != null) {
			conn.setRequestProperty("loginKey", loginKey);
		}
		if (agent != null) {
			conn.setRequestProperty("User-Agent", agent);
		}
		return conn;
	}

	static String readBody(HttpURLConnection conn) throws IOException {
		InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
		return in == null ? "" : new String(CommonUtil.readBytes(in), "UTF-8");
	}

	/** Posts params as a form and returns the reply body. */
	public static String post(Map<String, ?> params, String loginKey, String url) throws WSError {
		return doPost(params, loginKey, null, url);
	}

	/** The same as post. */
	public static String request(Map<String, ?> params, String loginKey, String url) throws WSError {
		return doPost(params, loginKey, null, url);
	}

	/** Posts params as a form with the given client name as User-Agent. */
	public static String doPost(Map<String, ?> params, String loginKey, String agent, String url) throws WSError {
		AppLog.debug("post " + url);
		HttpURLConnection conn = null;
		try {
			conn = open(url, loginKey, agent);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			byte[] body = encodeForm(params).getBytes("UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			return reply(conn);
		} catch (IOException e) {
			AppLog.error("post failed: " + url, e);
			throw new WSError(36);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String reply(HttpURLConnection conn) throws IOException, WSError {
		int status = conn.getResponseCode();
		String body = readBody(conn);
		if (status == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
			throw new WSError(36);
		}
		if (status != HttpURLConnection.HTTP_OK) {
			throw new WSError(35);
		}
		return body;
	}

	/** GETs url + the encoded params and returns the reply body. */
	public static String getWithParams(String loginKey, String url, Map<String, ?> params) throws WSError {
		String full = url + encodeForm(params);
		HttpURLConnection conn = null;
		try {
			conn = open(full, loginKey, null);
			return reply(conn);
		} catch (IOException e) {
			AppLog.error("get failed: " + full, e);
			throw new WSError(36);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** GETs url and returns the whole reply body as a stream (e.g. an image). */
	public static InputStream doGet(String loginKey, String agent, String url) throws WSError {
		HttpURLConnection conn = null;
		try {
			conn = open(url, loginKey, agent);
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new WSError(status == HttpURLConnection.HTTP_GATEWAY_TIMEOUT ? 36 : 35);
			}
			return new ByteArrayInputStream(CommonUtil.readBytes(conn.getInputStream()));
		} catch (IOException e) {
			AppLog.error("get failed: " + url, e);
			throw new WSError(36);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** GETs url (e.g. to count a click on an advertisement) and returns the reply body. */
	public static String get(Context context, String url) throws WSError {
		return getWithParams(null, url, null);
	}
}
