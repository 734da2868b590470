/*
 * Static user queries built on SocialCall, plus the param and paging helpers that Leaderboard
 * shares. Each method wraps its listener in an anonymous SocialCall: onResult parses "result" into
 * User objects, and fail hands the Error on. getCurrentUser stores the user's id in SessionManager
 * before calling the listener, so the id is already set when the listener runs.
 */
package com.ralnevan.android.social.common;

import com.ralnevan.android.Error;
import com.ralnevan.android.SessionManager;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.User;
import com.ralnevan.android.utils.ErrorCode;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads platform users. Callbacks run on the main thread, except onError for a call made before
 * Ralnevan.initialize, which runs at once.
 */
public final class People {

	public interface OnGetUserComplete {
		void onSuccess(User user);

		void onError(Error error);
	}

	public interface OnGetUsersComplete {
		void onSuccess(ArrayList<User> users, PagingResult pagingResult);

		void onError(Error error);
	}

	private People() {
	}

	/**
	 * Reads the signed-in user and keeps its id in the SessionManager.
	 * @param fields the user fields wanted, or null for the server's default
	 */
	public static void getCurrentUser(String[] fields, final OnGetUserComplete listener) {
		// No try block is needed here, because fieldParams throws no checked exception, unlike the
		// put calls that the other methods chain onto it.
		new SocialCall(listener) {
			@Override
			void onResult(JSONObject result) throws JSONException {
				User user = toUser(result);
				// Runs only after parsing succeeded, so a bad answer never changes the stored id.
				SessionManager.getInstance().setUserId(user.getId());
				listener.onSuccess(user);
			}

			@Override
			void fail(Error error) {
				listener.onError(error);
			}
		}.send("people.getCurrentUser", fieldParams(fields));
	}

	/**
	 * Reads the users with the given ids (without prefix).
	 * @param fields the user fields wanted, or null for the server's default
	 */
	public static void getUsers(ArrayList<String> ids, String[] fields, final OnGetUsersComplete listener) {
		SocialCall call = new SocialCall(listener) {
			@Override
			void onResult(JSONObject result) throws JSONException {
				ArrayList<User> users = new ArrayList<User>();
				JSONArray list = result.getJSONArray("users");
				for (int i = 0; i < list.length(); i++) {
					users.add(toUser(list.getJSONObject(i)));
				}
				listener.onSuccess(users, toPagingResult(result));
			}

			@Override
			void fail(Error error) {
				listener.onError(error);
			}
		};
		try {
			// JSONArray keeps the ids in the list's order.
			call.send("people.getUsers", fieldParams(fields).put("ids", new JSONArray(ids)));
		} catch (JSONException e) {
			call.fail(new Error(ErrorCode.BAD_REQUEST, e));
		}
	}

	/** The params of a call asking for the given fields; none are named when fields is null. */
	static JSONObject fieldParams(String[] fields) {
		JSONObject params = new JSONObject();
		if (fields != null) {
			try {
				// Example: {"a","b"} gives {"fields":["a","b"]}, while an empty array sends
				// "fields": [] rather than leaving the key out.
				params.put("fields", new JSONArray(Arrays.asList(fields)));
			} catch (JSONException e) {
				// Rethrown unchecked, so callers of fieldParams need no try block.
				throw new IllegalArgumentException(e);
			}
		}
		return params;
	}

	/** The paging of a list answer, from its "start", "count" and "total". */
	static PagingResult toPagingResult(JSONObject response) throws JSONException {
		// All three values are required ints; if one is missing, SocialCall reports the answer as
		// BAD_REQUEST.
		return new PagingResult(response.getInt("start"), response.getInt("count"), response.getInt("total"));
	}

	private static User toUser(JSONObject json) throws JSONException {
		// The id is required, while the nickname is optional and becomes empty when absent.
		return new User(json.getString("id"), json.optString("nickname"));
	}
}
