/*
 * These tests check that RankingActivity fetches a leaderboard and renders it as HTML, written
 * with loadDataWithBaseURL against the asset folder. Scores are ordered by value, the current
 * user's rank and row are marked, and nicknames are HTML-escaped. When the current user has no
 * score, or no server answers, a dialog appears whose OK finishes the activity.
 */
package jp.basicinc.douzo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.webkit.WebView;

import com.ralnevan.server.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import jp.mbga.a12016162.R;

@RunWith(RobolectricTestRunner.class)
public class RankingActivityTest {

	private static RankingActivity openRanking(String leaderboardId) {
		Intent intent = new Intent().putExtra("leader_board_id", leaderboardId);
		// The leaderboard is chosen by the leader_board_id extra.
		return Robolectric.buildActivity(RankingActivity.class, intent).setup().get();
	}

	@Test
	public void drawsTheRankingFromThePlatform() throws Exception {
		GameTestSupport.startGame();
		// User 1001 scores as "sb:1001" and is still matched as the current user, so the prefix is
		// ignored when matching. 1003 has no user entry.
		PlatformServer server = GameTestSupport.startServer("{\"current_user\":\"1001\","
				+ "\"users\":[{\"id\":\"1001\",\"nickname\":\"<Taro&Co>\"},{\"id\":\"1002\",\"nickname\":\"花子\"}],"
				+ "\"leaderboards\":{\"lb\":[{\"userId\":\"sb:1001\",\"value\":1200},"
				+ "{\"userId\":\"1002\",\"value\":3450},{\"userId\":\"sb:1003\",\"value\":800}]}}");
		try {
			RankingActivity ranking = openRanking("lb");
			ShadowWebView web = shadowOf((WebView) ranking.findViewById(R.id.webview));
			// The page is written only after the fetch answers, so the wait ends once it exists.
			GameTestSupport.await(() -> web.getLastLoadDataWithBaseURL() != null);

			assertEquals("file:///android_asset/", web.getLastLoadDataWithBaseURL().baseUrl);
			String html = web.getLastLoadDataWithBaseURL().data;
			// The current user's rank, 2, is shown in the text03 span.
			assertTrue(html, html.contains("<span class='text03'>2</span>"));
			// The nickname <Taro&Co> is escaped to &lt;Taro&amp;Co&gt;.
			assertTrue(html, html.contains("<td>&lt;Taro&amp;Co&gt;</td>\t\t\t\t\t\t<td align='right'>1200点</td>"));
			// By value: 3450 ranks 1, the player's 1200 ranks 2 in the player row, and 800 ranks 3
			// with an empty name because 1003 has no user.
			assertTrue(html, html.contains("<table id='table03' width='100%'>"
					+ "<tr><td>1</td><td>花子</td><td>3450点</td></tr>"
					+ "<tr class='player'><td>2</td><td>&lt;Taro&amp;Co&gt;</td><td>1200点</td></tr>"
					+ "<tr><td>3</td><td></td><td>800点</td></tr>\t\t\t\t</table>"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void noScoreAndNoServerShowTheirDialogsWhoseOkFinishes() throws Exception {
		GameTestSupport.startGame();
		// The only score belongs to 1002, so current user 1001 has none.
		PlatformServer server = GameTestSupport.startServer("{\"current_user\":\"1001\","
				+ "\"users\":[{\"id\":\"1001\",\"nickname\":\"Taro\"}],"
				+ "\"leaderboards\":{\"lb\":[{\"userId\":\"1002\",\"value\":10}]}}");
		try {
			assertErrorDialogFinishes(openRanking("lb"), "ランキング情報がありません。");
		} finally {
			server.stop();
		}
		// The server is stopped by now, so this open fails to connect and gets the other message.
		assertErrorDialogFinishes(openRanking("lb"), "インターネットに接続できません。");
	}

	private static void assertErrorDialogFinishes(RankingActivity ranking, String message) throws Exception {
		// The loading spinner is an AlertDialog too; the error dialog follows it.
		GameTestSupport.await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only the start of the message is compared.
		assertTrue(dialog.isShowing() && shadowOf(dialog).getMessage().toString().startsWith(message));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		GameTestSupport.await(ranking::isFinishing);
	}
}
