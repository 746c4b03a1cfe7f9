/*
 * Builds and sends a multipart/form-data POST to one URL and returns the reply body as text.
 * Callers fill textParams and fileParams through the add methods, then call send. send opens the
 * connection, then writes every file part, every text part and the closing boundary, in that
 * order. All of this goes through the shared connection and outputStream fields, which each send
 * reassigns.
 */
package com.drarono.cheguwen.utils.http;

import com.drarono.cheguwen.utils.net.ssl.SslUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class MultipartRequest {

	/**
	 * Every part starts with "--" plus this value, and the body closes with it followed by "--".
	 * This matches the Content-Type header set in openConnection.
	 */
	String boundary = "--------httppost123";
	HttpURLConnection connection;
	DataOutputStream outputStream;
	/**
	 * These are HashMaps, so parts go out in hash order rather than insertion order, and adding
	 * the same key again replaces the earlier value.
	 */
	Map<String, String> textParams = new HashMap<String, String>();
	Map<String, File> fileParams = new HashMap<String, File>();
	URL url;

	public MultipartRequest(String urlString) throws Exception {
		url = new URL(urlString);

	}

	public void addTextParam(String key, String value) {
		textParams.put(key, value);
	}

	public void addFileParam(String key, File value) {
		fileParams.put(key, value);
	}

	/**
	 * Returns null whenever the status code is not 200, even though the body has already been
	 * read. A connect timeout comes out as a RuntimeException with no message or cause.
	 */
	public String send(boolean isHttpsRequest, String headerKey,
			String headerValue) throws Exception {

		openConnection(isHttpsRequest, headerKey, headerValue);
		try {
			connection.connect();
		} catch (SocketTimeoutException e) {
			throw new RuntimeException();
		}

		outputStream = new DataOutputStream(connection.getOutputStream());

		writeFileParams();
		writeTextParams();
		writeTrailer();

		// Asking for the input stream sends the written body. The reply is then copied byte by
		// byte into memory before the status is checked.
		InputStream is = connection.getInputStream();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int b = 0;
		while ((b = is.read()) != -1) {
			baos.write(b);
		}

		String response = null;
		if (connection.getResponseCode() == 200) {
			response = baos.toString();
		}
		connection.disconnect();
		return response;
	}

	private void openConnection(boolean isHttpsRequest, String headerKey,
			String headerValue) throws Exception {

		connection = (HttpURLConnection) url.openConnection();
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		connection.setConnectTimeout(60 * 1000);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		// headerKey must not be null, because setRequestProperty rejects a null key.
		connection.setRequestProperty(headerKey, headerValue);
		// The cast needs an https URL: with isHttpsRequest true on an http URL, it throws
		// ClassCastException.
		if (isHttpsRequest) {
			((HttpsURLConnection) connection).setSSLSocketFactory(SslUtils.createSslContext()
					.getSocketFactory());
			((HttpsURLConnection) connection).setHostnameVerifier(SslUtils.createHostnameVerifier());
		}
	}

	private void writeTextParams() throws Exception {

		for (String key : textParams.keySet()) {
			String value = textParams.get(key);
			outputStream.writeBytes("--" + boundary + "\r\n");
			outputStream.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"\r\n");
			outputStream.writeBytes("\r\n");
			// Values are URL-encoded as UTF-8, so "a b&c" arrives as "a+b%26c" and the receiver
			// must decode it.
			outputStream.writeBytes( encodeUrl(value) + "\r\n");
		}
	}

	private void writeFileParams() throws Exception {

		for (String key : fileParams.keySet()) {

			File file = fileParams.get(key);

			outputStream.writeBytes("--" + boundary + "\r\n");
			// The filename is URL-encoded too, so "my photo.jpg" becomes "my+photo.jpg".
			outputStream.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"; filename=\""+ encodeUrl(file.getName()) + "\"\r\n");
			outputStream.writeBytes("Content-Type: " + getContentType(file) + "\r\n");
			outputStream.writeBytes("\r\n");
			outputStream.write(readFileBytes(file));
			outputStream.writeBytes("\r\n");
		}
	}

	private String getContentType(File file) throws Exception {

		return "application/octet-stream";
	}

	/**
	 * Loads the whole file into memory in 1024-byte chunks. A missing file throws
	 * FileNotFoundException out of send.
	 */
	private byte[] readFileBytes(File file) throws Exception {

		FileInputStream fis = new FileInputStream(file);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;

		while ((len = fis.read(buffer)) != -1) {
			baos.write(buffer, 0, len);
		}

		fis.close();

		return baos.toByteArray();
	}

	private void writeTrailer() throws Exception {

		outputStream.writeBytes("--" + boundary + "--" + "\r\n");
		outputStream.writeBytes("\r\n");
	}

	private String encodeUrl(String value) throws Exception {

		return URLEncoder.encode(value, "UTF-8");
	}
}
