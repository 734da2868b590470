package com.ralnevan.android.social.common;

import com.ralnevan.android.Error;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.net.JsonResponseHandler;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.utils.ApiClientFactory;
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
		try {
			JSONObject params = People.fieldParams(fields);
			params.put("leaderboardId", leaderboardId);
			params.put("userId", userId);
			ApiClientFactory.create(true).sendRequest("leaderboard.getScore", params, new JsonResponseHandler(listener) {
				@Override
				public void onSuccess(JSONObject response) {
					LeaderboardTopScore score;
					try {
						score = toScore(response);
					} catch (JSONException e) {
						listener.onError(new Error(ErrorCode.BAD_REQUEST, e));
						return;
					}
					listener.onSuccess(score);
				}

				@Override
				public void onFailure(Throwable throwable, String errorResponse) {
					listener.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, throwable));
				}

				@Override
				public void onError(Error error, JSONObject body) {
					listener.onError(error);
				}
			});
		} catch (JSONException e) {
			listener.onError(new Error(ErrorCode.BAD_REQUEST, e));
		} catch (SDKException e) {
			listener.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
		}
	}

	/**
	 * Reads a page of the best scores, best first.
	 * @param fields the score fields wanted, or null for the server's default
	 * @param option the page wanted, or null for the server's default
	 */
	public static void getTopScoresList(String leaderboardId, String[] fields, PagingOption option,
			final OnGetTopScoresListComplete listener) {
		try {
			JSONObject params = People.fieldParams(fields);
			params.put("leaderboardId", leaderboardId);
			if (option != null) {
				params.put("start", option.start);
				params.put("count", option.count);
			}
			ApiClientFactory.create(true).sendRequest("leaderboard.getTopScoresList", params,
					new JsonResponseHandler(listener) {
						@Override
						public void onSuccess(JSONObject response) {
							ArrayList<LeaderboardTopScore> scores = new ArrayList<LeaderboardTopScore>();
							PagingResult paging;
							try {
								JSONArray list = response.getJSONArray("scores");
								for (int i = 0; i < list.length(); i++) {
									scores.add(toScore(list.getJSONObject(i)));
								}
								paging = People.toPagingResult(response);
							} catch (JSONException e) {
								listener.onError(new Error(ErrorCode.BAD_REQUEST, e));
								return;
							}
							listener.onSuccess(scores, paging);
						}

						@Override
						public void onFailure(Throwable throwable, String errorResponse) {
							listener.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, throwable));
						}

						@Override
						public void onError(Error error, JSONObject body) {
							listener.onError(error);
						}
					});
		} catch (JSONException e) {
			listener.onError(new Error(ErrorCode.BAD_REQUEST, e));
		} catch (SDKException e) {
			listener.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
		}
	}

	private static LeaderboardTopScore toScore(JSONObject json) throws JSONException {
		return new LeaderboardTopScore(json.getString("userId"), json.getInt("rank"), json.getString("displayValue"));
	}
}
