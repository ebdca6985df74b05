/*
 * The constructor opens the connection and takes its body stream. Each addFilePart then writes a
 * boundary, the part headers and the file bytes straight to that stream. finish writes the closing
 * boundary, closes the stream, then reads the status and the answer. Calls must go in order: the
 * constructor, any number of addFilePart, then finish once, after which the stream is closed and
 * the connection is gone. The charset encodes the part headers and also decodes the answer.
 */
package ru.telbemex.venturesomeclub.tools;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * A multipart/form-data POST: the constructor opens the request, addFilePart writes a file part,
 * finish() closes the body and returns the answer's lines.
 */
public class MultipartUtility {
	private static final String CRLF = "\r\n";
	/**
	 * "----" followed by the current time in hex; each part starts with "--" and this value.
	 */
	private final String boundary = "----" + Long.toHexString(System.currentTimeMillis());
	private final String charset;
	private final HttpURLConnection conn;
	private final OutputStream out;

	public MultipartUtility(String requestURL, String charset) throws IOException {
		this.charset = charset;
		conn = (HttpURLConnection) new URL(requestURL).openConnection();
		conn.setRequestMethod("POST");
		conn.setUseCaches(false);
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		// Getting the output stream connects, so request properties have to be set before this
		// line.
		out = conn.getOutputStream();
	}

	/**
	 * The Content-Type is guessed from the file name, else from the first bytes (the userpic temp
	 * file has no extension but is a JPEG).
	 */
	public void addFilePart(String fieldName, File file) throws IOException {
		// Buffered because guessContentTypeFromStream needs mark support; it peeks at the first
		// bytes and resets, so the whole file is still sent from its start.
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			String type = URLConnection.guessContentTypeFromName(file.getName());
			if (type == null)
				type = URLConnection.guessContentTypeFromStream(in);
			if (type == null)
				type = "application/octet-stream";
			// For a field "photo" and file "a.jpg" this writes the boundary line, then
			// Content-Disposition with name="photo" and filename="a.jpg", then Content-Type
			// image/jpeg and an empty line.
			write("--" + boundary + CRLF
					+ "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + file.getName() + "\"" + CRLF
					+ "Content-Type: " + type + CRLF + CRLF);
			byte[] buf = new byte[4096];
			int n;
			// Copies the file 4096 bytes at a time until read returns -1.
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
			// The CRLF ends the part's data; the next boundary line follows it.
			write(CRLF);
		} finally {
			in.close();
		}
	}

	/**
	 * Throws IOException when the server answers anything but 200.
	 */
	public List<String> finish() throws IOException {
		// The closing boundary carries a trailing "--".
		write("--" + boundary + "--" + CRLF);
		out.close();
		try {
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK)
				throw new IOException("Server returned status " + status);
			List<String> lines = new ArrayList<String>();
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), charset));
			String line;
			while ((line = reader.readLine()) != null)
				lines.add(line);
			reader.close();
			return lines;
		} finally {
			// Disconnects whether the status was 200, an error, or reading failed.
			conn.disconnect();
		}
	}

	private void write(String s) throws IOException {
		out.write(s.getBytes(charset));
	}
}
