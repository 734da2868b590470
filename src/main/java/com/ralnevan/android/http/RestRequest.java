/*
 * Holds the parts of one HTTP call that RestClient reads when sending it; a new request is a GET
 * of the empty path, with no body and no headers.
 */
package com.ralnevan.android.http;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpEntity;

/**
 * One HTTP request for RestClient: method, path below the client's base URL, headers in the order
 * they were added, and an optional body.
 */
public class RestRequest {

	private String method = "GET";
	private String path = "";
	private HttpEntity entity;
	/**
	 * getHeaders returns this map itself, so changes made through it reach the request; RestClient
	 * sends the headers in its iteration order.
	 */
	private final Map<String, String> headers = new LinkedHashMap<String, String>();

	public void setMethod(String method) {
		this.method = method;
	}

	public String getMethod() {
		return method;
	}

	public void setEntity(HttpEntity entity) {
		this.entity = entity;
	}

	public HttpEntity getEntity() {
		return entity;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	/** A header added twice keeps its first position and the last value. */
	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public Map<String, String> getHeaders() {
		return headers;
	}
}
