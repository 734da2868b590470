// Stand-in for the Facebook SDK's Graph API responses (com.facebook): the answer to a status update,
// with the post's id when it was posted, or an error saying why not.
package com.facebook;

public class Response {
	private final String message;
	private final String postId;
	private final String error;

	private Response(String message, String postId, String error) {
		this.message = message;
		this.postId = postId;
		this.error = error;
	}

	static Response posted(String message, String postId) {
		return new Response(message, postId, null);
	}

	static Response failed(String message, String error) {
		return new Response(message, null, error);
	}

	/**
	 * The status message the request carried.
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * The id of the post made, or null when nothing was posted.
	 */
	public String getPostId() {
		return postId;
	}

	/**
	 * Why nothing was posted, or null when the status was posted.
	 */
	public String getError() {
		return error;
	}
}
