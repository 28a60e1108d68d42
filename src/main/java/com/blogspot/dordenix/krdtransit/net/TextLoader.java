package com.blogspot.dordenix.krdtransit.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the text at one URL; download() gives null on any failure or a non-200 answer.
 */
public final class TextLoader {

	final String url;

	public TextLoader(String url) {
		this.url = url;
	}

	public String download() {
		HttpURLConnection con = null;
		try {
			// A URL that is not HTTP fails this cast, and the RuntimeException branch then gives
			// null.
			con = (HttpURLConnection) new URL(url).openConnection();
			// The same timeouts as the cache's downloads.
			con.setConnectTimeout(7500);
			con.setReadTimeout(15000);
			// No body is read for any status but 200.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = con.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int read;
			while ((read = in.read(buf)) != -1) {
				out.write(buf, 0, read);
			}
			in.close();
			// The body is decoded as UTF-8 whatever charset the server names.
			return out.toString("UTF-8");
		} catch (IOException | RuntimeException ex) {
			return null;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}
}
