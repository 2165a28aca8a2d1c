package com.tordetix.io;

import java.io.IOException;

/**
 * Opens connections by URL, in the manner of a J2ME connector, over Android's URL connections.
 */
public class Connector {

	/**
	 * Opens an HTTP connection to url. The connection both sends and receives, whatever mode is
	 * given; timeout, in milliseconds, applies to connecting and to each read.
	 */
	public static AndroidURLConnection open(String url, int mode, int timeout) throws IOException {
		return new AndroidURLConnection(url, timeout);
	}
}
