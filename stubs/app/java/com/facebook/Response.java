// Stand-in for the Facebook SDK's Graph API responses (com.facebook): the answer to a status update,
// with an error saying why nothing was posted, if so.
package com.facebook;

public class Response {
	private final String error;

	private Response(String error) {
		this.error = error;
	}

	static Response posted() {
		return new Response(null);
	}

	static Response failed(String error) {
		return new Response(error);
	}

	/**
	 * Why nothing was posted, or null when the status was posted.
	 */
	public String getError() {
		// A plain message here, where the SDK's getError gives a FacebookRequestError.
		return error;
	}
}
