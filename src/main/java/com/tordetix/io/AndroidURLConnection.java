package com.tordetix.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP exchange: writing to openOutputStream() makes the request a POST with that body,
 * and openInputStream() reads the response body. An error status or an unreachable server
 * throws an IOException.
 */
public class AndroidURLConnection {
	private final HttpURLConnection conn;

	AndroidURLConnection(String url, int timeout) throws IOException {
		conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
	}

	public OutputStream openOutputStream() throws IOException {
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		return conn.getOutputStream();
	}

	public int getResponseCode() throws IOException {
		return conn.getResponseCode();
	}

	public InputStream openInputStream() throws IOException {
		return conn.getInputStream();
	}

	public void close() {
		conn.disconnect();
	}
}
