package com.velretro.helpers;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Client of one web service. Each request goes to the service URL followed by the method name,
 * carries the headers added so far, and returns the response body. A response outside 2xx throws
 * an IOException with the status and the body.
 */
public class WebService {

	private String serviceUrl;
	private Map<String, String> headers = new LinkedHashMap<String, String>();

	public WebService(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	public void AddHeader(String name, String value) {
		headers.put(name, value);
	}

	public String webGet(String methodName) throws IOException {
		return request("GET", methodName, null, null);
	}

	public String webInvokeJson(String methodName, String json) throws IOException {
		return request("POST", methodName, json, "application/json");
	}

	public String webInvokeStringBody(String methodName, String body) throws IOException {
		return request("POST", methodName, body, "text/plain");
	}

	/**
	 * The object as Gson JSON, the form the services read.
	 */
	public static String Object(Object o) {
		return new Gson().toJson(o);
	}

	private String request(String verb, String methodName, String body, String contentType) throws IOException {
		URL url = new URL(serviceUrl + methodName);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setRequestMethod(verb);
			if (contentType != null)
				connection.setRequestProperty("Content-Type", contentType);
			for (Map.Entry<String, String> header : headers.entrySet())
				connection.setRequestProperty(header.getKey(), header.getValue());
			if (body != null) {
				connection.setDoOutput(true);
				OutputStream os = connection.getOutputStream();
				os.write(body.getBytes("UTF-8"));
				os.close();
			}
			int status = connection.getResponseCode();
			InputStream is = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			if (is != null) {
				Utils.CopyStream(is, response);
				is.close();
			}
			String text = response.toString("UTF-8");
			if (status < 200 || status > 299)
				throw new IOException("HTTP " + status + " from " + url + ": " + text);
			return text;
		} finally {
			connection.disconnect();
		}
	}
}
