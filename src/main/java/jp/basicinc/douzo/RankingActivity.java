/*
 * Shows a leaderboard ranking screen in a WebView. After the layout is set, it shows a spinner and
 * runs a chain of asynchronous social SDK calls: current user, that user's own score and rank on
 * the board named by the Intent extra "leader_board_id", the top 25 scores, then the profiles of
 * those scorers. Each call starts the next from its success callback and stores its result in
 * fields. drawRanking reads those fields to fill an HTML template, while any failure in the chain
 * removes the spinner and shows an OK dialog that closes the screen.
 */
package jp.basicinc.douzo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.User;
import com.ralnevan.android.social.common.Leaderboard;
import com.ralnevan.android.social.common.LeaderboardTopScore;
import com.ralnevan.android.social.common.People;

import java.util.ArrayList;

import jp.mbga.a12016162.R;

/**
 * ランキング画面
 */
public class RankingActivity extends Activity {

	private WebView webView;

	/**
	 * Message shown in the spinner dialog that createDialog builds for DIALOG_ID.
	 */
	private String PROGRESS_MESSAGE = "Loading...";
	/**
	 * Managed dialog ids passed to showDialog and removeDialog; createDialog turns each into a
	 * spinner or one of two alert messages.
	 */
	private final static int DIALOG_ID = 0;
	private final static int DIALOG_ERROR_UNKNOWN = 1;
	private final static int DIALOG_ERROR_404 = 2;

	/**
	 * Filled one step at a time by the callback chain; drawRanking reads all four, so it may only
	 * run after getCurrentUser and getSelfRanking have succeeded.
	 */
	private String currentUserName = null;
	private String currentUserId = null;
	private String currentUserScore = null;
	private int currentUserRank = 0;

	private String leaderBoardId;

	/**
	 * Profiles for the ids in arrRanks; drawRanking matches them to ranks by id, not by list
	 * position.
	 */
	private ArrayList<User> arrUsers;
	private ArrayList<LeaderboardTopScore> arrRanks;

	/**
	 * Lets the anonymous callbacks use the activity's package name as a log tag.
	 */
	RankingActivity me;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// スリープタイマーをオフ設定
		this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		me = this;

		setContentView(R.layout.ranking);

		webView = (WebView) this.findViewById(R.id.webview);

		ImageView btn_close = (ImageView) this.findViewById(R.id.btn_close);
		// Any touch event, not only a release, swaps in the pressed image and finishes; returning
		// false leaves the event unconsumed.
		btn_close.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				((ImageView) v).setImageResource(R.drawable.btn_close_r);
				finish();
				return false;
			}
		});

		// The spinner stays up until drawRanking or drawError removes it.
		showDialog(DIALOG_ID);

		// IntentからリーダーボードのID取得
		Intent intent = getIntent();
		leaderBoardId = intent.getStringExtra("leader_board_id");

		// Starts the chain; leaderBoardId is read first because every later leaderboard call uses
		// it.
		getCurrentUser();
	}

	private void getCurrentUser() {
		People.getCurrentUser(null, new People.OnGetUserComplete() {

			@Override
			public void onSuccess(User user) {
				currentUserName = user.getNickname();
				currentUserId = user.getId();
				getSelfRanking();
			}

			@Override
			public void onError(com.ralnevan.android.Error error) {
				drawError(error);
			}
		});
	}

	private void getSelfRanking() {
		// The score request runs only for a non-empty id; otherwise no callback fires and nothing
		// further is requested.
		if (currentUserId != null && currentUserId.length() > 0) {
			Leaderboard.getScore(leaderBoardId, currentUserId, null,
					new Leaderboard.OnGetScoreComplete() {

						@Override
						public void onSuccess(LeaderboardTopScore tScore) {
							// Rank and display value fill the header placeholders, not the list
							// rows.
							currentUserRank = tScore.getRank();
							currentUserScore = tScore.getDisplayValue();
							getAllRanking();
						}

						@Override
						public void onError(com.ralnevan.android.Error error) {
							drawError(error);
						}
					});
		}
	}

	private void getAllRanking() {
		PagingOption opt = new PagingOption();
		opt.start = 0;
		// Asks for entries from position 0 with a count of 25; no later page is requested, so the
		// list holds only what this one call returns.
		opt.count = 25;

		Leaderboard.getTopScoresList(leaderBoardId, null, opt,
				new Leaderboard.OnGetTopScoresListComplete() {

					@Override
					public void onSuccess(
							ArrayList<LeaderboardTopScore> rankings,
							PagingResult pageResult) {

						arrRanks = rankings;

						// ユーザー情報のID指定用パラメータ
						ArrayList<String> arrUserIds = new ArrayList<String>();

						for (LeaderboardTopScore tScore : arrRanks) {
							Log.d(me.getPackageName(), tScore.getUserId());
							String rawUserId = tScore.getUserId();
							// Example: "abc:123" has ':' at index 3, so "123" is kept; an id with
							// no ':' (index -1) or starting with ':' (index 0) is used whole.
							int index = rawUserId.indexOf(":");
							// ":"があれば、identifivationなIDなので
							// それ以降をIDに指定
							if (index > 0) {
								arrUserIds.add(rawUserId.substring(index + 1));
							} else {
								arrUserIds.add(rawUserId);
							}
						}

						// ランキングリストを表示するためにユーザー情報を取得
						People.getUsers(arrUserIds, null,
								new People.OnGetUsersComplete() {

									@Override
									public void onSuccess(
											ArrayList<User> users,
											PagingResult pageResult) {

										// Stored before drawing because drawRanking reads arrUsers
										// and arrRanks from fields rather than parameters.
										arrUsers = users;

										drawRanking();
									}

									@Override
									public void onError(
											com.ralnevan.android.Error error) {
										drawError(error);
									}
								});
					}

					@Override
					public void onError(com.ralnevan.android.Error error) {
						drawError(error);
					}
				});
	}

	private void drawRanking() {

		removeDialog(DIALOG_ID);

		// String.replace swaps every occurrence of each placeholder word, and the rows are then
		// appended to the filled header.
		String strHtml = RankingActivity.this.HTML_HEADER;

		// ここからランキングのリスト表示
		strHtml = strHtml.replace("self_name", TextUtils.htmlEncode(currentUserName));
		strHtml = strHtml.replace("self_rank", String.valueOf(currentUserRank));
		strHtml = strHtml.replace("self_score", currentUserScore);

		for (LeaderboardTopScore tScore : arrRanks) {

			String rawUserId = tScore.getUserId();
			String uid;
			int index = rawUserId.indexOf(":");
			// ":"があれば、identifivationなIDなので
			// それ以降をIDに指定
			if (index > 0) {
				uid = rawUserId.substring(index + 1);
			} else {
				uid = rawUserId;
			}

			String userName = "";

			// Linear search per row: 25 rows against 25 users is at most 625 comparisons; a rank
			// whose user is absent keeps the empty name.
			for (User user : arrUsers) {
				Log.d(me.getPackageName(), "getId : " + user.getId() + "/ uid : " + uid);
				if (user
						.getId().equals(uid)) {
					userName = user.getNickname();
					break;
				}
			}

			String tag = "<tr";
			// Gives the current user's row the class 'player' so the stylesheet can set it apart.
			if (uid.equals(currentUserId)) {
				tag += " class='player'>";
			} else {
				tag += ">";
			}
			// Example: rank 3, name "A&B", score "120" gives
			// <tr><td>3</td><td>A&amp;B</td><td>120点</td></tr>.
			tag += "<td>" + tScore.getRank() + "</td>";
			tag += "<td>" + TextUtils.htmlEncode(String.valueOf(userName)) + "</td>";
			tag += "<td>" + tScore.getDisplayValue() + "点</td>";
			tag += "</tr>";
			
			// HTML_HEADER ends inside the open table03 and HTML_FOOTER closes it, so rows must be
			// appended between the two.
			strHtml += tag;

		}
		strHtml += RankingActivity.this.HTML_FOOTER;

		webView.loadDataWithBaseURL("file:///android_asset/", strHtml,
				"text/html", "UTF-8", null);

	}

	private void drawError(com.ralnevan.android.Error error) {
		removeDialog(DIALOG_ID);

		// A null error or any code other than 404 falls through to the network message.
		if (error != null && error.getCode() == 404) {
			showDialog(DIALOG_ERROR_404);
		} else {
			showDialog(DIALOG_ERROR_UNKNOWN);
		}

	}

	/**
	 * Called by showDialog only when the id has no cached dialog; removeDialog drops that cache,
	 * so a later showDialog builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		return createDialog(id);
	}

	private Dialog createDialog(int id) {
		Dialog dialog = null;
		String msg = null;
		if (id == DIALOG_ID) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(this.PROGRESS_MESSAGE);
			// Back or Search while loading stops the WebView and closes the screen; other keys are
			// left to the dialog.
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					boolean eventConsumed = false;
					if (KeyEvent.KEYCODE_SEARCH == keyCode
							|| KeyEvent.KEYCODE_BACK == keyCode) {
						eventConsumed = true;
						webView.stopLoading();
						finish();
					}
					return eventConsumed;
				}

			});
			dialog = progressDialog;
		} else {

			switch (id) {
			case DIALOG_ERROR_404:
				msg = "ランキング情報がありません。\nゲームをプレイしてランキングに参加しましょう！";
	
				break;
			// Also reached for DIALOG_ERROR_UNKNOWN and for any id other than DIALOG_ID and
			// DIALOG_ERROR_404.
			default:
				msg = "インターネットに接続できません。\nネットワーク状態を確認してください。";
	
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(msg);
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Removes the spinner dialog as well before finish closes the
							// activity.
							removeDialog(DIALOG_ID);
							finish();
						}
					});
			dialog = builder.create();
		}

		return dialog;
	}

	/**
	 * Top of the page; table02 holds the self_rank, self_name and self_score placeholders, and the
	 * string ends with table03 open.
	 */
	private final String HTML_HEADER =
			  "<HTML>"
			+ "	<HEAD>"
			+ "	<TITLE>ランキング</TITLE>"
			+ "	<META HTTP-EQUIV='Content-Type' CONTENT='text/html; CHARSET=UTF-8' />"
			+ "	<META NAME='keywords' CONTENT='' />"
			+ "	<META NAME='description' CONTENT='' />"
			+ "	<META http-equiv='Content-Script-Type' content='text/javascript' />"
			+ "	<META http-equiv='Content-Style-Type' content='text/css' />"
			+ "	<LINK REL='StyleSheet' HREF='./ranking/css/reset.css' />"
			+ "	<LINK REL='StyleSheet' HREF='./ranking/css/style.css' />"
			+ "	</HEAD>"
			+ "	<body>"
			+ "	<div id='baselayout' align='center' style='width:100%;'>"
			+ "		<div id='header'>"
			+ "			<div class='w95pc' align='left'>"
			+ "				<p class='w30p'><img src='./ranking/img/header_logo.png' alt='ランキング ranking' class='w100p' /></p>"
			+ "			</div>"
			+ "		</div>"
			+ "		<!-- /header -->"
			+ "		<div id='contents'>"
			+ "			<div class='w95pc p30t' align='left'>"
			+ "				<table id='table01' width='100%'>"
			+ "					<tr>"
			+ "						<td class='w14p'><img src='./Icon@2x.png' alt='どうぞどうぞ' class='w100p' /></td>"
			+ "						<td><span class='text01'>どうぞどうぞ</span><br /><span class='text02'>累計得点ランキング</span></td>"
			+ "					</tr>"
			+ "				</table>"
			+ "			</div>"
			+ "			<div class='w95pc p30t' align='left'>"
			+ "				<table id='table02' width='100%'>"
			+ "					<tr>"
			+ "						<td colspan='2'><span class='text03'>self_rank</span><span class='text04'>位</span></td>"
			+ "					</tr>"
			+ "					<tr>"
			+ "						<td>self_name</td>"
			+ "						<td align='right'>self_score点</td>"
			+ "					</tr>"
			+ "				</table>"
			+ "			</div>"
			+ "			<div class='w95pc p15t p30b' align='left'>"
			+ "				<table id='table03' width='100%'>";

	/**
	 * Closes table03 and the surrounding layout, then adds the background image after the main
	 * layout div.
	 */
	private final String HTML_FOOTER = 
			  "				</table>"
			+ "			</div>"
			+ "		</div>"
			+ "		<!-- /contents -->"
			+ "		<div id='footer'>"
			+ "		</div>"
			+ "		<!-- /footer -->"
			+ "	</div>"
			+ "	<img src='./ranking/img/bg_2.png' id='bg'>"
			+ "</body>"
			+ "</HTML>";
}
