/*
 * Builds a whole multipart/form-data body in memory, then POSTs it in one request and returns the
 * reply's lines. Each addField or addFile call appends one part opened by the random boundary.
 * send() appends the closing boundary, so every part must be added before it is called.
 */
package com.zallalix.boatbeacon;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A multipart/form-data POST: add fields and files, then send() returns the reply's lines.
 */
public class MultipartUploader {
	private static final String CRLF = "\r\n";
	private final String mUrl;
	private final String mCharset;
	/**
	 * A random boundary makes it unlikely that a field value or file happens to contain it.
	 */
	private final String mBoundary = "----FormBoundary" + UUID.randomUUID().toString().replace("-", "");
	/**
	 * The buffered body's size gives send() the exact length for fixed-length streaming.
	 */
	private final ByteArrayOutputStream mBody = new ByteArrayOutputStream();

	public MultipartUploader(String url, String charset) {
		mUrl = url;
		mCharset = charset;
	}

	public void addField(String name, String value) throws IOException {
		write("--" + mBoundary + CRLF
				+ "Content-Disposition: form-data; name=\"" + name + "\"" + CRLF
				+ "Content-Type: text/plain; charset=" + mCharset + CRLF + CRLF
				+ value + CRLF);
	}

	public void addFile(String name, File file) throws IOException {
		String type = URLConnection.guessContentTypeFromName(file.getName());
		write("--" + mBoundary + CRLF
				+ "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName() + "\"" + CRLF
				+ "Content-Type: " + (type != null ? type : "application/octet-stream") + CRLF + CRLF);
		// File bytes go in unchanged; only the headers and fields are encoded in mCharset.
		mBody.write(Utils.readFile(file));
		write(CRLF);
	}

	/**
	 * Posts the form. An HTTP error status throws IOException.
	 */
	public List<String> send() throws IOException {
		write("--" + mBoundary + "--" + CRLF);
		HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
		try {
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mBoundary);
			// The body is final here, so its size matches the bytes that writeTo sends.
			connection.setFixedLengthStreamingMode(mBody.size());
			OutputStream out = connection.getOutputStream();
			mBody.writeTo(out);
			out.close();

			List<String> lines = new ArrayList<String>();
			// The reply is decoded in the same charset as the form. An error status makes
			// getInputStream throw IOException.
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), mCharset));
			for (String line; (line = reader.readLine()) != null; ) {
				lines.add(line);
			}
			reader.close();
			return lines;
		} finally {
			// This runs whether sending or reading fails or not.
			connection.disconnect();
		}
	}

	private void write(String s) throws IOException {
		mBody.write(s.getBytes(mCharset));
	}
}
