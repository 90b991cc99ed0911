/*
 * Sends one POST built up in steps: the constructor fixes the URL and a loginKey header, the
 * setters fill in headers, form fields and files, and execute opens the connection through
 * HttpUtil.open, so serverBase and the 30-second timeouts apply here too. An empty file map sends
 * the fields urlencoded; any file entry switches the whole body to multipart. Results and failures
 * both come back in the returned HttpResponse2, so callers read statusCode before body.
 */
package com.jalsafen.utils.http;

import com.jalsafen.utils.AppLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One POST to a web service: form fields, optional files (sent as multipart/form-data) and
 * headers. The second constructor argument goes in the "loginKey" header unless the headers set
 * it. execute() never throws: a timeout answers 504, an unreachable server -1.
 */
public class HttpRequest {
	private final String url;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private final List<NameValuePair> params = new ArrayList<NameValuePair>();
	/**
	 * An entry with a null path still switches execute to multipart but is left out of the body.
	 */
	private final Map<String, String> files = new LinkedHashMap<String, String>();

	public HttpRequest(String url, String loginKey) {
		this.url = url;
		if (loginKey != null) {
			headers.put("loginKey", loginKey);
		}
	}

	/** A form field. */
	public class NameValuePair {
		public final String name;
		public final String value;

		/**
		 * NameValuePair is an inner class, so a pair is made from a request, as request.new
		 * NameValuePair(name, value).
		 */
		public NameValuePair(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}

	/** Status and body of the reply. */
	public static class Response {
		public int statusCode;
		/**
		 * Stays null when execute fails; for statuses of 400 and up it holds the error body.
		 */
		public String body;
	}

	/** The reply as most callers name it. */
	public static class HttpResponse2 extends Response {
	}

	/**
	 * Copies the list's elements, so later changes to the caller's list don't reach this request.
	 */
	public void setParams(List<NameValuePair> list) {
		params.clear();
		params.addAll(list);
	}

	/**
	 * Appends: a repeated name is sent twice in multipart, but in the urlencoded body the later
	 * value wins.
	 */
	public void addParams(List<NameValuePair> list) {
		params.addAll(list);
	}

	public void setFormParams(List<NameValuePair> list) {
		setParams(list);
	}

	/** Files to upload (form field name -> path of the file), as UIRzXykTwo passes its photo after its fields. */
	public void setFormParams(Map<String, String> map) {
		// Overloads are chosen by argument type: a List sets fields, and a Map replaces the files.
		setFiles(map);
	}

	/** Files to upload: form field name -> path of the file. */
	public void setFiles(Map<String, String> map) {
		files.clear();
		files.putAll(map);
	}

	public void setFileParams(Map<String, String> map) {
		setFiles(map);
	}

	public void setIdPhotoParams(Map<String, String> map) {
		setFiles(map);
	}

	public void setHeaders(Map<String, String> map) {
		// Merges into the existing headers rather than replacing them, unlike setParams and
		// setFiles.
		headers.putAll(map);
	}

	public void addHeaders(Map<String, String> map) {
		headers.putAll(map);
	}

	public HttpResponse2 execute() {
		HttpResponse2 result = new HttpResponse2();
		HttpURLConnection conn = null;
		try {
			conn = HttpUtil.open(url, null, null);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// A Content-Type in the header map is overwritten by the one set below.
			for (Map.Entry<String, String> h : headers.entrySet()) {
				conn.setRequestProperty(h.getKey(), h.getValue());
			}
			byte[] body;
			if (files.isEmpty()) {
				// A repeated name keeps its first position and its last value; e.g. a=1, b=2, a=3
				// sends a=3&b=2.
				Map<String, String> form = new LinkedHashMap<String, String>();
				for (NameValuePair p : params) {
					form.put(p.name, p.value);
				}
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				body = HttpUtil.encodeForm(form).getBytes("UTF-8");
			} else {
				String boundary = "----ttfzf" + System.nanoTime();
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				body = multipart(boundary);
			}
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			result.statusCode = conn.getResponseCode();
			result.body = HttpUtil.readBody(conn);
		} catch (SocketTimeoutException e) {
			AppLog.error("request timed out: " + url, e);
			result.statusCode = HttpURLConnection.HTTP_GATEWAY_TIMEOUT;
		} catch (IOException e) {
			AppLog.error("request failed: " + url, e);
			result.statusCode = -1;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return result;
	}

	/**
	 * Builds the body in memory: one part per field, with a null value as empty text, then one
	 * part per file with its full contents, then the closing boundary.
	 */
	private byte[] multipart(String boundary) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (NameValuePair p : params) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p.name + "\"\r\n\r\n"
					+ (p.value == null ? "" : p.value) + "\r\n").getBytes("UTF-8"));
		}
		for (Map.Entry<String, String> f : files.entrySet()) {
			if (f.getValue() == null) {
				continue;
			}
			File file = new File(f.getValue());
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f.getKey() + "\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			// Closed in finally even when reading fails.
			InputStream in = new FileInputStream(file);
			try {
				out.write(CommonUtil.readBytes(in));
			} finally {
				in.close();
			}
			out.write("\r\n".getBytes("UTF-8"));
		}
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		return out.toByteArray();
	}
}
