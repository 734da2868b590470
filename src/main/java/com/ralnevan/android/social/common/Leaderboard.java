/*
 * Static leaderboard queries built on SocialCall. Each method makes an anonymous SocialCall: its
 * onResult turns the "result" JSON into LeaderboardTopScore objects, and its fail passes the Error
 * to the listener. A JSONException while building the params goes through the same fail, so the
 * listener hears of every outcome through onSuccess or onError.
 */
package com.ralnevan.android.social.common;

import com.ralnevan.android.Error;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.utils.ErrorCode;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads leaderboard scores. A user without a score gets error 404. Callbacks run on the main
 * thread, except onError for a call made before Ralnevan.initialize, which runs at once.
 */
public final class Leaderboard {

	public interface OnGetScoreComplete {
		void onSuccess(LeaderboardTopScore score);

		void onError(Error error);
	}

	public interface OnGetTopScoresListComplete {
		void onSuccess(ArrayList<LeaderboardTopScore> scores, PagingResult pagingResult);

		void onError(Error error);
	}

	private Leaderboard() {
	}

	/**
	 * Reads one user's score and rank.
	 * @param fields the score fields wanted, or null for the server's default
	 */
	public static void getScore(String leaderboardId, String userId, String[] fields,
			final OnGetScoreComplete listener) {
		// The call is built before sending so that the catch below can report a params error
		// through the same fail path.
		SocialCall call = new SocialCall(listener) {
			@Override
			void onResult(JSONObject result) throws JSONException {
				listener.onSuccess(toScore(result));
			}

			@Override
			void fail(Error error) {
				listener.onError(error);
			}
		};
		try {
			call.send("leaderboard.getScore",
					People.fieldParams(fields).put("leaderboardId", leaderboardId).put("userId", userId));
		} catch (JSONException e) {
			call.fail(new Error(ErrorCode.BAD_REQUEST, e));
		}
	}

	/**
	 * Reads a page of the best scores, best first.
	 * @param fields the score fields wanted, or null for the server's default
	 * @param option the page wanted, or null for the server's default
	 */
	public static void getTopScoresList(String leaderboardId, String[] fields, PagingOption option,
			final OnGetTopScoresListComplete listener) {
		SocialCall call = new SocialCall(listener) {
			@Override
			void onResult(JSONObject result) throws JSONException {
				ArrayList<LeaderboardTopScore> scores = new ArrayList<LeaderboardTopScore>();
				// A missing "scores" array or a bad entry throws, and SocialCall turns that into
				// BAD_REQUEST, so no partial list is ever delivered.
				JSONArray list = result.getJSONArray("scores");
				for (int i = 0; i < list.length(); i++) {
					scores.add(toScore(list.getJSONObject(i)));
				}
				listener.onSuccess(scores, People.toPagingResult(result));
			}

			@Override
			void fail(Error error) {
				listener.onError(error);
			}
		};
		try {
			JSONObject params = People.fieldParams(fields).put("leaderboardId", leaderboardId);
			if (option != null) {
				// Both fields are sent together; with no option, the params name no page and the
				// server chooses.
				params.put("start", option.start).put("count", option.count);
			}
			call.send("leaderboard.getTopScoresList", params);
		} catch (JSONException e) {
			call.fail(new Error(ErrorCode.BAD_REQUEST, e));
		}
	}

	private static LeaderboardTopScore toScore(JSONObject json) throws JSONException {
		// All three fields are required, so one score lacking userId, rank or displayValue fails
		// the whole answer.
		return new LeaderboardTopScore(json.getString("userId"), json.getInt("rank"), json.getString("displayValue"));
	}
}
