/*
 * Posts a status update to Facebook from an editable dialog. onCreate builds the message from the
 * intent's extras, then opens the active session, which may show a login UI; the callback shows
 * the dialog once the session is open. If Share finds publish_actions missing, it requests the
 * permission, and the callback then returns with OPENED_TOKEN_UPDATED. That state is skipped so
 * the shown dialog stays and Share can be pressed again. onActivityResult must forward results to
 * the session so login and permission requests can complete.
 */
package jp.basicinc.douzo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.Arrays;
import java.util.List;

import jp.mbga.a12016162.R;

public class FacebookShareActivity extends Activity {
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	/**
	 * Static, so it is shared across instances. A missing extra becomes the text "null" when
	 * concatenated.
	 */
	private static String message = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		message = getIntent().getStringExtra("FACEBOOK_STATUS") + " " + getIntent().getStringExtra("FACEBOOK_URL");
		//セッションが確立されてない場合は認証ダイアログを表示
		Session.openActiveSession(this, true, new Session.StatusCallback() {
			@SuppressWarnings("deprecation")
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				//権限の追加で再度呼ばれた時は、表示中のダイアログをそのまま使う
				if (session.isOpened() && state != SessionState.OPENED_TOKEN_UPDATED) {
					final Dialog dialog = new Dialog(FacebookShareActivity.this, R.style.TranslucentDialogTheme);
					dialog.setTitle("");

					//画面の表示領域を取得
					Rect displayRectangle = new Rect();
				    Window window = FacebookShareActivity.this.getWindow();
				    window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

					LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View layout = inflater.inflate(R.layout.dialog_facebook,  null);
					// The dialog is at least 90% of the visible width and 70% of the height, so a
					// 1080x1776 frame gives at least 972x1243.
					layout.setMinimumWidth((int)(displayRectangle.width() * 0.9f));
					layout.setMinimumHeight((int)(displayRectangle.height() * 0.7f));
					dialog.setContentView(layout);
					EditText edit = (EditText)dialog.getWindow().findViewById(R.id.edt_facebook_message);
					edit.setText(message);

					//キャンセルをクリックした時の挙動
					Button btnCancel = (Button)dialog.getWindow().findViewById(R.id.btn_facebook_cancel);
					btnCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							FacebookShareActivity.this.finish();
						}
					});

					//シェアをクリックした時の挙動
					Button btnShare = (Button)dialog.getWindow().findViewById(R.id.btn_facebook_share);
					btnShare.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Session session = Session.getActiveSession();
							// Posts only with publish_actions; otherwise it only requests the
							// permission and the user must tap Share again.
							if (hasPublishPermission()) {
								//Graph APIでFeed投稿
								Request request = Request.newStatusUpdateRequest(Session.getActiveSession(), edit.getText().toString(), new Request.Callback() {
									@Override
									public void onCompleted(Response response) {
										// A failure only shows a toast; in both outcomes the
										// dialog closes and the activity ends.
										if (response.getError() != null) {
											Toast.makeText(getApplicationContext(), "Facebookへの投稿に失敗しました。", Toast.LENGTH_SHORT).show();
										}
										dialog.dismiss();
										FacebookShareActivity.this.finish();
									}
								});
								request.executeAsync();
							} else {
								//publish_actions権限を取る
								session.requestNewPublishPermissions(new Session.NewPermissionsRequest(FacebookShareActivity.this, PERMISSIONS));
							}
						}
					});

					dialog.getWindow().setSoftInputMode(
						    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

					//キー入力を無効化
					dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							boolean result = false;
							switch (keyCode) {
							case KeyEvent.KEYCODE_BACK:
								// Back falls through into the search case, so both keys are
								// consumed, but only back closes the dialog and the activity.
								dialog.dismiss();
								FacebookShareActivity.this.finish();
							case KeyEvent.KEYCODE_SEARCH:
								result = true;
								break;
							}
							return result;
						}
					});
					dialog.show();
				} else if (state.isClosed()) {
					//ログインがキャンセル、または失敗した場合は終了
					FacebookShareActivity.this.finish();
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Lets the session receive the results of the login and permission screens it started.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	private boolean hasPublishPermission() {
		Session session = Session.getActiveSession();
		// A null session counts as lacking the permission.
		return session != null && session.getPermissions().contains("publish_actions");
	}
}
