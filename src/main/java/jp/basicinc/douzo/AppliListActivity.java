/*
 * Shows the page named by the launching intent's "url" extra in a WebView that keeps the screen
 * on, behind a managed progress dialog that is removed when any page finishes loading. Tapped
 * links are not loaded in place. Instead, the link's query string is posted to an analytics
 * endpoint through GameFeatAsyncRequest, and only after a 200 reply is the link opened with an
 * external ACTION_VIEW intent. A load error hides the WebView and shows a managed alert whose OK
 * button closes the activity.
 */
package jp.basicinc.douzo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import jp.mbga.a12016162.R;

public class AppliListActivity extends Activity {

	/**
	 * Held so the anonymous listeners can start activities from this activity.
	 */
	AppliListActivity me;
	private WebView webView;
	/**
	 * Separate from the managed DIALOG_ID dialog; this one is shown only around the analytics
	 * POST.
	 */
	private ProgressDialog dialog;
	private String PROGRESS_MESSAGE = "Loading...";
	private static final int DIALOG_ID = 0;
	private static final int DIALOG_ERROR_UNKNOWN = 1;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//スリープ防止
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		me = this;

		// setup View
		this.setContentView(R.layout.ranking);
		webView = (WebView) findViewById(R.id.webview);
		dialog = new ProgressDialog(this);
		dialog.setMessage("Loading...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});
		// Consuming every key, back included, keeps the user from dismissing this dialog, so only
		// onFinish hides it.
		dialog.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				return true;
			}
		});
		// WebViewに表示させるページの設定
		WebViewClient wvc = new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				// Removes the managed DIALOG_ID spinner, not the field dialog; removal discards
				// it, so a later showDialog builds a fresh one.
				removeDialog(DIALOG_ID);
			}
			//アプリ起動のURL対応（このメソッドはonPageFinishedより先に呼び出される）
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				super.shouldOverrideUrlLoading(view, url);

				// A new request object per tap, because an AsyncTask can be executed only once.
				GameFeatAsyncRequest client = new GameFeatAsyncRequest(new GameFeatAsyncRequestListener() {
					//問い合わせOK(200)時の処理
					public void onSuccess() {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							intent.addCategory(Intent.CATEGORY_BROWSABLE);
							intent.setComponent(null);
							intent.setSelector(null);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							// Runs on the UI thread only after a 200 reply; on any failure onError
							// does nothing and the link is never opened.
							me.startActivity(intent);
					}

					//時間のかかる処理を開始する前に呼び出されます。
					public void onStart(){
						//onStart メソッド内にてローディング画面の表示を行っています。
	                    if(AppliListActivity.this.dialog.isShowing())
	                            AppliListActivity.this.dialog.hide();
	                    AppliListActivity.this.dialog.show();
					}

					//時間のかかる処理が終了した後に呼び出されます。
					public void onFinish(){
						//onFinish 内にてローディング画面を解除しています。
	                    if(AppliListActivity.this.dialog.isShowing())
	                            AppliListActivity.this.dialog.hide();
					}

					public void onError(){
					}
				});

				String apiUrl;
				// Both branches use the same endpoint, so the sandbox flag does not change where
				// the data goes.
				if(Douzo.DENA_IS_SANDBOX_MODE){
					apiUrl = "http://sp.mbga.jp/_sdk_casual_game_xpromo_analytics";
				}else{
					apiUrl = "http://sp.mbga.jp/_sdk_casual_game_xpromo_analytics";
				}
				// Without a '?', indexOf gives -1, so idx is 0 and the whole URL is posted. A link
				// ending in "?p=1&is_dev=1" posts "p=1&is_dev=1".
				int idx = url.indexOf("?")+1;
				String strParams = url.substring(idx);
				client.post(apiUrl, strParams);

				// Returning true stops the WebView from navigating, so the link opens only through
				// onSuccess.
				return true;
			}

			// エラーが発生した時の処理
			public void onReceivedError(WebView view, int errorCode,
					java.lang.String description, java.lang.String failingUrl) {
				view.setVisibility(WebView.INVISIBLE);// 非表示で
				showDialog(DIALOG_ERROR_UNKNOWN);
			}
		};

		//setup JavaScript
		webView.setWebViewClient(wvc);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		//ボタンイベント
		ImageView btn_close = (ImageView) findViewById(R.id.btn_close);
		// Any touch event, including the initial press, finishes the activity at once.
		btn_close.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				((ImageView) v).setImageResource(R.drawable.btn_close_r);
				finish();
				return true;
			}
		});

		// ダイアログの表示
		showDialog(DIALOG_ID);

		//intentからURLを取得
		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		//URLを設定して表示
		webView.loadUrl(url);
	}

	// /////////////////////////////////////////////////////////////////////////////////
	// / ダイアログ設定
	// / ** onCreateDialogをoverrideしてcreateDialogを呼ぶように
	// ///////////////////////////////////////////////////////////////////////////////////
	@Override
	protected Dialog onCreateDialog(int id) {
		// Called by showDialog the first time an id is shown; the result is cached until
		// removeDialog.
		return createDialog(id);

	}

	// /////////////////////////////////////////////////////////////////////////////////
	// / ダイアログ設定
	// ///////////////////////////////////////////////////////////////////////////////////
	private Dialog createDialog(int id) {
		// DIALOG_ID builds a spinner whose back and search keys stop the WebView and finish the
		// activity. Every other id builds the network-error alert.
		AlertDialog.Builder alertBuilder;
		Dialog dialog = null;
		String msg;

		switch (id) {
		case DIALOG_ID:
			final ProgressDialog d = new ProgressDialog(this);
			dialog = d;
			d.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			msg = PROGRESS_MESSAGE;
			d.setMessage(msg);
			d.setOnKeyListener(new OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					boolean result = false;

					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
					case KeyEvent.KEYCODE_SEARCH:
						result = true;
						// webView の読み込みをストップ
						webView.stopLoading();// ProgressDialogをキャンセルしてもwvは読み込み続けるので
						// activityを終了させる。
						finish();
						break;
					}
					return result;
				}
			});
			break;
		default:
			msg = "インターネットに接続できません。\nネットワーク状態を確認してください。";
			alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setMessage(msg);
			alertBuilder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Removes the still-managed spinner before finishing, since
							// onPageFinished may not have run after the error.
							removeDialog(DIALOG_ID);
							finish();
						}
					});
			dialog = alertBuilder.create();
		}
		return dialog;
	}
}
